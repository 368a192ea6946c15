package it.sellatec.ellips.capi.signature;

/**
 * Digest algorithms: the JCA name and the XMLDSig DigestMethod URI of each.
 */
public enum DigestAlgorithm
{
  /**
   * The URIs differ in namespace (xmldsig, xmlenc, xmldsig-more), and valueFromXadesId matches
   * them exactly.
   */
  SHA1("SHA-1", "http://www.w3.org/2000/09/xmldsig#sha1"),
  SHA256("SHA-256", "http://www.w3.org/2001/04/xmlenc#sha256"),
  SHA384("SHA-384", "http://www.w3.org/2001/04/xmldsig-more#sha384"),
  SHA512("SHA-512", "http://www.w3.org/2001/04/xmlenc#sha512");

  private final String id;
  private final String xadesId;

  DigestAlgorithm(String id, String xadesId)
  {
    this.id = id;
    this.xadesId = xadesId;
  }

  /** JCA name, for MessageDigest.getInstance. */
  public String getId()
  {
    return id;
  }

  /** XMLDSig DigestMethod URI. */
  public String getXadesID()
  {
    return xadesId;
  }

  /** The algorithm of a DigestMethod URI, or null if unknown. */
  public static DigestAlgorithm valueFromXadesId(String xadesId)
  {
    for (DigestAlgorithm da : values())
    {
      // equals(null) is false, so a null URI gives null.
      if (da.xadesId.equals(xadesId))
        return da;
    }
    return null;
  }
}
