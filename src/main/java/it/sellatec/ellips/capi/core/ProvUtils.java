package it.sellatec.ellips.capi.core;

import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** Provider set-up, the tokens opened so far, and the provider able to sign with a key. */
public class ProvUtils
{
  /**
   * Tokens in the order they were opened. The first match wins, so an alias held by two tokens
   * resolves to the earlier one. All access goes through the class lock of the synchronized
   * methods.
   */
  private static final List<TokenSpi> tokens = new ArrayList<TokenSpi>();

  private ProvUtils()
  {
  }

  /** Registers the BouncyCastle provider, once. */
  public static synchronized void initializeSecurityProvider()
  {
    // Checking by name means a second call adds no second instance. addProvider puts the new
    // provider last in preference order.
    if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null)
      Security.addProvider(new BouncyCastleProvider());
  }

  /** Called by a token when it is opened. */
  static synchronized void addToken(TokenSpi token)
  {
    tokens.add(token);
  }

  /** The first opened token holding a key entry with this alias. */
  public static synchronized TokenSpi retriveTokenByAlias(String alias) throws CapiException
  {
    if (alias == null)
      throw new CapiException("Null alias", 1001);
    for (int i = 0; i < tokens.size(); i++)
    {
      if (tokens.get(i).containsAlias(alias))
        return tokens.get(i);
    }
    throw new CapiException("No token holds alias " + alias, 50050);
  }

  /** The first installed provider whose SHA-256 Signature accepts the key for signing. */
  public static Provider retriveBestProviderForKey(PrivateKey key) throws CapiException
  {
    if (key == null)
      throw new CapiException("Null private key", 1001);
    String keyAlg = key.getAlgorithm();
    // For example, "EC" gives "SHA256withECDSA" and "RSA" gives "SHA256withRSA". Any other key
    // algorithm name is used as it is.
    String alg = "SHA256with" + ("EC".equals(keyAlg) ? "ECDSA" : keyAlg);
    Provider[] providers = Security.getProviders();
    for (int i = 0; i < providers.length; i++)
    {
      try
      {
        // initSign is the test. A provider that lacks the algorithm or rejects the key throws and
        // is skipped. Providers are tried in Security's preference order.
        Signature.getInstance(alg, providers[i]).initSign(key);
        return providers[i];
      }
      catch (GeneralSecurityException e)
      {
        // this provider cannot use the key, try the next one
      }
    }
    throw new CapiException("No provider can sign with a " + keyAlg + " key", 50050);
  }
}
