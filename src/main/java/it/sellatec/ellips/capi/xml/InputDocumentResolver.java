/*
 * Lets XML signature code read in-memory documents by name. addDocument registers handlers in a
 * map keyed by name. engineCanResolveURI claims only URIs that exactly match a key, and
 * engineResolveURI asks the matching handler for a new stream on each call. Documents must be
 * added before the signature is processed, or their references are left to other resolvers.
 */
package it.sellatec.ellips.capi.xml;

import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.apache.xml.security.utils.resolver.ResourceResolverContext;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;

/**
 * Resolves a Reference URI equal to the name (getName()) of an added InputHandler to that
 * handler's data.
 */
public class InputDocumentResolver extends ResourceResolverSpi
{
  /**
   * Keyed by getName(); adding a second handler with the same name replaces the first.
   */
  private final Map<String, InputHandler> inputs = new HashMap<String, InputHandler>();

  public void addDocument(InputHandler input)
  {
    inputs.put(input.getName(), input);
  }

  @Override
  public boolean engineCanResolveURI(ResourceResolverContext context)
  {
    // Exact, case-sensitive match: no URL decoding and no resolution against the base URI.
    return (context.uriToResolve != null) && inputs.containsKey(context.uriToResolve);
  }

  @Override
  public XMLSignatureInput engineResolveURI(ResourceResolverContext context) throws ResourceResolverException
  {
    InputHandler input = inputs.get(context.uriToResolve);
    if (input == null)
    {
      Object[] args = { "No input named " + context.uriToResolve };
      throw new ResourceResolverException("generic.EmptyMessage", args, context.uriToResolve, context.baseUri);
    }
    try
    {
      // A new stream per resolution, so the same reference can be resolved more than once.
      XMLSignatureInput result = new XMLSignatureInput(input.getInputAsNewStream());
      // Carries the caller's secure-validation flag over to the input.
      result.setSecureValidation(context.secureValidation);
      result.setSourceURI(context.uriToResolve);
      return result;
    }
    catch (IOException e)
    {
      throw new ResourceResolverException(e, context.uriToResolve, context.baseUri, "generic.EmptyMessage");
    }
  }
}
