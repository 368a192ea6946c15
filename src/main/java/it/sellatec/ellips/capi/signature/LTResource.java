/*
 * Holds, unchanged, the three lists that LTResourceResolver.resolve gathers for one certificate:
 * the issuer chain, and the CRLs and OCSP responses of the certificate and its issuers up to the
 * first self-signed one. The getters return the same list objects.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.http.OcspResponse;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * Validation data gathered for one certificate: its issuer chain, CRLs and OCSP responses.
 */
public class LTResource
{
  private final List<X509Certificate> certs;
  private final List<CRL> crls;
  private final List<OcspResponse> ocsps;

  public LTResource(List<X509Certificate> certs, List<CRL> crls, List<OcspResponse> ocsps)
  {
    this.certs = certs;
    this.crls = crls;
    this.ocsps = ocsps;
  }

  public List<X509Certificate> getCerts()
  {
    return certs;
  }

  public List<CRL> getCrls()
  {
    return crls;
  }

  public List<OcspResponse> getOcsps()
  {
    return ocsps;
  }
}
