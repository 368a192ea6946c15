/*
 * Opens a PKCS#12 file with a PIN and keeps the loaded KeyStore and the PIN. It answers alias,
 * certificate and private key lookups, and registers itself with ProvUtils once loading succeeds.
 * Failures surface as CapiException: 1001 for null input, 50050 for token errors, 1002 for a
 * missing entry.
 */
package it.sellatec.ellips.capi.core;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;

/**
 * A TokenSpi over a PKCS#12 file opened with its PIN. Opening a token registers it with
 * ProvUtils, so that ProvUtils.retriveTokenByAlias finds it.
 */
public class KeyStoreToken implements TokenSpi
{
  private static final Logger logger = Trace.getLogger("General");

  private final KeyStore keyStore;
  /**
   * The same PIN unlocks each private key entry in getPrivateKey, so entries must share the file's
   * password.
   */
  private final char[] pin;

  public KeyStoreToken(String path, String pin) throws CapiException
  {
    if (path == null || pin == null)
      throw new CapiException("Null token path or PIN", 1001);
    this.pin = pin.toCharArray();
    InputStream in = null;
    try
    {
      in = new FileInputStream(path);
      keyStore = KeyStore.getInstance("PKCS12");
      keyStore.load(in, this.pin);
    }
    catch (IOException e)
    {
      // a wrong PIN fails the integrity check of the file and surfaces as an IOException
      throw new CapiException("Cannot open token " + path + " (wrong PIN or unreadable file): " + e.getMessage(), 50050, e);
    }
    catch (GeneralSecurityException e)
    {
      throw new CapiException("Cannot open token " + path + ": " + e.getMessage(), 50050, e);
    }
    finally
    {
      // Runs in every case; the stream is still null if the file could not be opened.
      Util.closeQuietly(in);
    }
    logger.debug("Token opened: " + path);
    // Registration comes last, so only a fully loaded token is registered; a failed open throws
    // earlier and registers nothing.
    ProvUtils.addToken(this);
  }

  public boolean containsAlias(String alias) throws CapiException
  {
    try
    {
      // Only key entries count: an alias that holds just a trusted certificate gives false.
      return keyStore.isKeyEntry(alias);
    }
    catch (GeneralSecurityException e)
    {
      throw new CapiException("Token error: " + e.getMessage(), 50050, e);
    }
  }

  public String getCert(String alias) throws CapiException
  {
    try
    {
      X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
      if (cert == null)
        throw new CapiException("No certificate for alias " + alias, 1002);
      // The certificate is returned as Base64 text of its DER, not as an object.
      return Util.base64EncodeStr(cert.getEncoded());
    }
    catch (GeneralSecurityException e)
    {
      throw new CapiException("Token error: " + e.getMessage(), 50050, e);
    }
  }

  public PrivateKey getPrivateKey(String alias) throws CapiException
  {
    try
    {
      Key key = keyStore.getKey(alias, pin);
      // An unknown alias (null key) and a secret key both fail here with 1002.
      if (!(key instanceof PrivateKey))
        throw new CapiException("No private key for alias " + alias, 1002);
      return (PrivateKey) key;
    }
    catch (GeneralSecurityException e)
    {
      throw new CapiException("Token error: " + e.getMessage(), 50050, e);
    }
  }
}
