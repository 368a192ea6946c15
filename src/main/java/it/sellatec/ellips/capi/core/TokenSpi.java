package it.sellatec.ellips.capi.core;

import java.security.PrivateKey;

/** A holder of signing keys and their certificates, addressed by alias. */
public interface TokenSpi
{
  /** True when the token holds a key entry with this alias. */
  boolean containsAlias(String alias) throws CapiException;

  /** The certificate of the alias, Base64 of its DER encoding. */
  String getCert(String alias) throws CapiException;

  /**
   * The private key of the alias's key entry.
   */
  PrivateKey getPrivateKey(String alias) throws CapiException;
}
