package it.sellatec.ellips.capi.signature;

/**
 * XAdES levels: BES, T (signature time-stamp) and LT (T plus the certificate chain and
 * revocation values of signer and TSA).
 */
public enum SignatureLevel
{
  /**
   * Declared in order of increasing content: T adds to BES, LT adds to T.
   */
  BES, T, LT
}
