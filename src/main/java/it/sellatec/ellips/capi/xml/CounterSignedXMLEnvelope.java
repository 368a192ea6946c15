package it.sellatec.ellips.capi.xml;

import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import it.sellatec.ellips.capi.core.CapiException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * The counter-signatures of one signer of a parsed envelope; addSigner adds a new one.
 */
public class CounterSignedXMLEnvelope extends SignedXMLEnvelope
{
  /**
   * Adds nothing to the parent constructor. The type alone marks this as the counter-signatures of
   * signerIdx.
   */
  public CounterSignedXMLEnvelope(Document origDoc, int signerIdx, MyXMLSignature signerSig, NodeList sigList) throws CapiException
  {
    super(origDoc, signerIdx, signerSig, sigList);
  }
}
