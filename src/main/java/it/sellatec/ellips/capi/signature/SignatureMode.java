package it.sellatec.ellips.capi.signature;

/**
 * Where the signature sits with respect to the signed data.
 */
public enum SignatureMode
{
  /**
   * XadesSignatureOptions defaults to ENVELOPED, and XadesModeException may suggest another of
   * these.
   */
  ENVELOPED, ENVELOPING, DETACHED, DETACHED_INTERNAL
}
