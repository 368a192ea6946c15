package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

/**
 * Where and how to ask for an RFC 3161 time-stamp: the TSA URL, the digest of the imprint, an
 * optional policy OID and an optional network configuration (null means HTTP.defaultConfig).
 */
public class TimeStampOptions
{
  private String tsaUrl;
  /**
   * Digest of the imprint sent to the TSA, separate from the signature's own digest algorithm.
   */
  private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
  private String policy;
  private NetworkConfig networkConfig;

  /**
   * A null URL is accepted here but makes TimeStampGenerator.timestamp throw.
   */
  public TimeStampOptions(String tsaUrl)
  {
    this.tsaUrl = tsaUrl;
  }

  public String getTsaUrl()
  {
    return tsaUrl;
  }

  public DigestAlgorithm getDigestAlgorithm()
  {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm)
  {
    this.digestAlgorithm = digestAlgorithm;
  }

  public String getPolicy()
  {
    return policy;
  }

  public void setPolicy(String policy)
  {
    this.policy = policy;
  }

  public NetworkConfig getNetworkConfig()
  {
    return networkConfig;
  }

  public void setNetworkConfig(NetworkConfig networkConfig)
  {
    this.networkConfig = networkConfig;
  }
}
