/*
 * Collects long-term validation data for a certificate. resolve asks the CertDB for the issuer
 * chain, then walks from the certificate up that chain. Through UrlClient it downloads the CRLs
 * named in each certificate's distribution points and, where the issuer is known, the OCSP answer
 * of the certificate's AIA responder. The walk stops at the first self-signed certificate. Any
 * download that does not answer OK, and any OCSP answer that is not a successful response, aborts
 * the whole resolve with an exception.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.OcspResponse;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1IA5String;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.slf4j.Logger;

/**
 * Gathers the validation data of a certificate: its issuers from a CertDB, and for it and each
 * issuer but a self-signed root the CRLs of its CRL distribution points and the OCSP answer of
 * its AIA OCSP responder, fetched over HTTP through a NetworkConfig.
 */
public class LTResourceResolver
{
  private final NetworkConfig conf;
  private final Logger logger;
  private final CertDB certdb;

  public LTResourceResolver(NetworkConfig conf, Logger logger, CertDB certdb)
  {
    this.conf = conf;
    this.logger = logger;
    this.certdb = certdb;
  }

  /** The issuer chain of cert (without cert), and the CRLs and OCSP responses of cert and its issuers. */
  public LTResource resolve(X509Certificate cert) throws IOException, CertificateException, CapiException
  {
    // Without a CertDB there is no chain, and so no issuer for OCSP, so resolution fails at once
    // with code 50040.
    if (certdb == null)
      throw new CapiException("Empty CDB : Unable to resolv CERT Status", 50040);
    List<X509Certificate> chain = certdb.getChain(cert);
    List<CRL> crls = new ArrayList<CRL>();
    List<OcspResponse> ocsps = new ArrayList<OcspResponse>();

    X509Certificate cur = cert;
    // The bound is inclusive: step 0 handles cert itself and step i handles chain entry i-1. A
    // chain of two issuers therefore gives three steps (cert, chain[0], chain[1]) unless a
    // self-signed certificate stops the walk earlier.
    for (int i = 0; i <= chain.size(); i++)
    {
      if (i > 0)
        cur = chain.get(i - 1);
      // A self-signed certificate, whose subject equals its issuer, ends the walk: neither it nor
      // anything after it in the chain gets CRLs or OCSP.
      if (cur.getSubjectX500Principal().equals(cur.getIssuerX500Principal()))
        break;
      for (String url : crlUrls(cur))
      {
        CRL crl = new CRL(download(url, null, null));
        // Every distribution point URL is still downloaded; only a CRL that CRL.equals finds
        // already listed is skipped.
        if (!crls.contains(crl))
          crls.add(crl);
      }
      String ocspUrl = ocspUrl(cur);
      // OCSP needs the issuer of cur, which is chain.get(i). On the last step, when i equals
      // chain.size(), there is no issuer, so that certificate gets CRLs only.
      if ((ocspUrl != null) && (i < chain.size()))
        ocsps.add(new OcspResponse(download(ocspUrl, ocspRequest(cur, chain.get(i)), "application/ocsp-request")));
    }
    return new LTResource(chain, crls, ocsps);
  }

  private byte[] ocspRequest(X509Certificate cert, X509Certificate issuer) throws CertificateException, IOException, CapiException
  {
    try
    {
      // The request identifies cert by SHA-1 hashes of the issuer's name and public key plus
      // cert's serial number, as an OCSP CertificateID requires.
      CertificateID id = new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
          new JcaX509CertificateHolder(issuer), cert.getSerialNumber());
      return new OCSPReqBuilder().addRequest(id).build().getEncoded();
    }
    catch (OperatorCreationException e)
    {
      throw new CapiException("Cannot build OCSP request: " + e.getMessage(), 50040, e);
    }
    catch (OCSPException e)
    {
      throw new CapiException("Cannot build OCSP request: " + e.getMessage(), 50040, e);
    }
  }

  private byte[] download(String url, byte[] body, String contentType) throws IOException
  {
    logger.debug("Fetching validation data from {}", url);
    UrlReturn ret = new UrlClient(conf, logger).downloadUrl(url, body, contentType);
    // Turns UrlClient's non-OK status, such as "HTTP 500", into an IOException, so one failing URL
    // aborts resolve.
    if (!"OK".equals(ret.getStatus()))
      throw new IOException(url + " answered " + ret.getStatus());
    return ret.getData();
  }

  // the first http(s) URI of each CRL distribution point
  private static List<String> crlUrls(X509Certificate cert) throws IOException
  {
    List<String> urls = new ArrayList<String>();
    byte[] ext = cert.getExtensionValue(Extension.cRLDistributionPoints.getId());
    if (ext == null)
      return urls;
    for (DistributionPoint dp : CRLDistPoint.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getDistributionPoints())
    {
      DistributionPointName name = dp.getDistributionPoint();
      // Points named only relative to the CRL issuer, or with no name at all, give no URL.
      if ((name == null) || (name.getType() != DistributionPointName.FULL_NAME))
        continue;
      for (GeneralName gn : GeneralNames.getInstance(name.getName()).getNames())
      {
        String url = httpUri(gn);
        if (url != null)
        {
          urls.add(url);
          // Only the first http(s) name of each point is taken, so a point that lists an ldap URI
          // and then an http one still yields the http one.
          break;
        }
      }
    }
    return urls;
  }

  private static String ocspUrl(X509Certificate cert) throws IOException
  {
    byte[] ext = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
    if (ext == null)
      return null;
    for (AccessDescription ad : AuthorityInformationAccess.getInstance(JcaX509ExtensionUtils.parseExtensionValue(ext)).getAccessDescriptions())
    {
      String url = httpUri(ad.getAccessLocation());
      // Access descriptions of other methods, such as CA issuers, are skipped even when they hold
      // an http URI.
      if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp) && (url != null))
        return url;
    }
    return null;
  }

  private static String httpUri(GeneralName gn)
  {
    if (gn.getTagNo() != GeneralName.uniformResourceIdentifier)
      return null;
    String uri = ASN1IA5String.getInstance(gn.getName()).getString();
    // The prefix test ignores case and accepts both http and https; other schemes, such as ldap,
    // give null.
    return uri.toLowerCase().startsWith("http") ? uri : null;
  }
}
