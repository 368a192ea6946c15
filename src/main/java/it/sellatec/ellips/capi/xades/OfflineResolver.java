package it.sellatec.ellips.capi.xades;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Keeps a signature off the network: it claims every reference to a remote resource
 * (a URI with a scheme other than file:) and refuses it, so that no default resolver fetches
 * it. Same-document references ("" and "#...") are left to Santuario's own resolvers.
 */
public class OfflineResolver extends ResourceResolverSpi
{
  @Override
  public boolean engineCanResolveURI(ResourceResolverContext context)
  {
    String uri = context.uriToResolve;
    if ((uri == null) || uri.isEmpty() || uri.startsWith("#"))
      return false;
    int colon = uri.indexOf(':');
    // colon > 1 asks for a scheme of two or more characters, so a drive letter like C: and
    // colon-free relative paths are not claimed. file: URIs are left to the file resolvers.
    return (colon > 1) && !uri.regionMatches(true, 0, "file:", 0, 5);
  }

  @Override
  public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException
  {
    // Every claimed URI ends here: the reference fails with this message and nothing is read.
    Object[] args = { "Offline: remote reference " + context.uriToResolve + " is not fetched" };
    throw new ResourceResolverException("generic.EmptyMessage", args, context.uriToResolve, context.baseUri);
  }
}
