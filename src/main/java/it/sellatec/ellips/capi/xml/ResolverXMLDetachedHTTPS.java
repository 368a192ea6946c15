/*
 * Downloads remote detached references over https for Santuario. engineSetHttpsClient must be
 * called first, because without a client the resolver claims no URI. toURL turns a reference into
 * an absolute https URL, taken as given or resolved against an https base URI, and both engine
 * methods rely on it. Each resolution writes the response to a temporary file, reads it fully into
 * memory and then tries to delete the file.
 */
package it.sellatec.ellips.capi.xml;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.util.TmpFileUtils;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.slf4j.Logger;

/**
 * Resolves https: Reference URIs (or URIs relative to an https base URI) by downloading them
 * through the HttpsClient given with engineSetHttpsClient.
 */
public class ResolverXMLDetachedHTTPS extends ResourceResolverSpi
{
  private static final Logger logger = Trace.getLogger("SignedEnvelope");

  /**
   * Null until engineSetHttpsClient is called; while null, no URI is claimed.
   */
  private HttpsClient https = null;

  public void engineSetHttpsClient(HttpsClient https)
  {
    this.https = https;
  }

  @Override
  public boolean engineCanResolveURI(ResourceResolverContext context)
  {
    return (https != null) && (toURL(context.uriToResolve, context.baseUri) != null);
  }

  @Override
  public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException
  {
    String url = toURL(context.uriToResolve, context.baseUri);
    if ((https == null) || (url == null))
    {
      Object[] args = { "Not an https resource or no HttpsClient: " + context.uriToResolve };
      throw new ResourceResolverException("generic.EmptyMessage", args, context.uriToResolve, context.baseUri);
    }
    File tmp = null;
    try
    {
      tmp = TmpFileUtils.createTempFile("detached", ".tmp");
      if (logger.isDebugEnabled())
        logger.debug("[engineResolveURI] GET " + url);
      // doGet writes the body to the temp file's path; reading it all into memory lets the file be
      // removed before returning.
      https.doGet(url, tmp.getAbsolutePath(), false);
      XMLSignatureInput result = new XMLSignatureInput(Files.readAllBytes(tmp.toPath()));
      result.setSecureValidation(context.secureValidation);
      result.setSourceURI(url);
      return result;
    }
    catch (Exception e)
    {
      // Any failure, whether creating the file, downloading or reading, becomes a
      // ResourceResolverException.
      throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
    }
    finally
    {
      // Runs on both success and failure; the result of delete is not checked.
      if (tmp != null)
        tmp.delete();
    }
  }

  /** The absolute https URL a Reference URI names, or null. */
  private static String toURL(String uri, String baseUri)
  {
    if ((uri == null) || uri.isEmpty() || uri.startsWith("#"))
      return null;
    // Uses the same decoding as the file resolver: a relative reference has %3A turned back into
    // ':', and '+' is kept.
    String u = ResolverXMLDetachedFile.decodeURI(uri);
    if (u.regionMatches(true, 0, "https:", 0, 6))
      return u;
    // After decoding, a ':' means another scheme, so the URI is not claimed; a relative URI also
    // needs an https base.
    if ((u.indexOf(':') >= 0) || (baseUri == null) || !baseUri.regionMatches(true, 0, "https:", 0, 6))
      return null;
    try
    {
      return new URI(baseUri).resolve(new URI(null, null, u, null)).toString();
    }
    catch (Exception e)
    {
      return null;
    }
  }
}
