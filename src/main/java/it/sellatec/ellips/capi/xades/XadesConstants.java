package it.sellatec.ellips.capi.xades;

/**
 * URIs and Id prefixes shared by the XAdES and XMLDSig code. The prefixes become XML Id values.
 */
public final class XadesConstants
{
  /**
   * C14N 1.1 algorithm URIs. The WithComments one is the SignedInfo default in
   * XadesSignatureOptions.
   */
  public static final String canonicalizerWithCommURL = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
  public static final String canonicalizerOmitCommURL = "http://www.w3.org/2006/12/xml-c14n11";

  /**
   * Each prefix must begin like an XML Name (a letter, no colon), because the Ids built from them
   * must be valid.
   */
  public static final String labelPrefixSigner = "Signer-";
  public static final String labelPrefixSignerRnd = "Signature-";
  public static final String labelPrefixCsigner = "CounterSignature-";
  public static final String labelPrefixSignaturevalue = "SignatureValue-";
  public static final String labelPrefixSignerProperties = "SignedProperties-";
  public static final String labelPrefixObject = "Object-";

  private XadesConstants()
  {
  }
}
