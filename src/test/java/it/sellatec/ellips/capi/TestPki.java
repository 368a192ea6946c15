/*
 * Builds a throwaway PKI for tests. keys makes RSA pairs; issue, and ca for self-signed roots,
 * wraps them in SHA256withRSA certificates; crl signs revocation lists with an issuer's key; token
 * stores a certificate and its chain in a PKCS#12 file opened as a KeyStoreToken. The Ids returned
 * by ca or issue are passed back in as issuers, so chains are built top-down: first a CA, then
 * what it issues. Every key entry and file uses PIN, and serial numbers come from one static
 * counter.
 */
package it.sellatec.ellips.capi;

import it.sellatec.ellips.capi.core.KeyStoreToken;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Keys, certificates, CRLs and PKCS#12 tokens made at run time for the tests.
 */
public class TestPki
{
  public static final String PIN = "1234";
  /**
   * Seeded with the current time and incremented for each certificate, so serials within one run
   * never repeat.
   */
  private static long serial = System.currentTimeMillis();

  /** One key pair and its certificate. */
  public static class Id
  {
    public KeyPair keys;
    public X509Certificate cert;
  }

  public static KeyPair keys() throws Exception
  {
    KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
    // Every Id gets a fresh 2048-bit RSA pair.
    g.initialize(2048);
    return g.generateKeyPair();
  }

  /** A self-signed CA. */
  public static Id ca(String dn) throws Exception
  {
    return issue(dn, null, true, null, null);
  }

  /**
   * A certificate for dn issued by issuer (self-signed when null); crlUrl and ocspUrl, when given, go into the CRL
   * distribution point and AIA extensions; extra extensions are added as given.
   */
  public static Id issue(String dn, Id issuer, boolean isCa, String crlUrl, String ocspUrl, Extension... extra) throws Exception
  {
    Id id = new Id();
    id.keys = keys();
    X500Name subject = new X500Name(dn);
    // Takes the issuer name from the issuer certificate's own subject, so it matches that
    // certificate exactly; a self-signed certificate names itself.
    X500Name issuerName = issuer == null ? subject : new JcaX509CertificateHolder(issuer.cert).getSubject();
    // A self-signed certificate is signed with its own new private key, any other certificate with
    // the issuer's key.
    PrivateKey signKey = issuer == null ? id.keys.getPrivate() : issuer.keys.getPrivate();
    Date now = new Date();
    // Valid from one hour ago (3600000 ms) to 365 days ahead (365 × 86400000 ms), so small clock
    // skew does not make a fresh certificate not yet valid.
    X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial++),
        new Date(now.getTime() - 3600000L), new Date(now.getTime() + 365L * 86400000L), subject, id.keys.getPublic());
    JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
    // Every certificate gets a subject key identifier derived from its public key.
    b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(id.keys.getPublic()));
    // Critical, with cA true and no path-length limit.
    if (isCa)
      b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
    if (crlUrl != null)
      b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
          new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl))), null, null) }));
    if (ocspUrl != null)
      b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
          AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
    // Extra extensions are added after the built-in ones, each with its own criticality.
    for (Extension e : extra)
      b.addExtension(e);
    id.cert = new JcaX509CertificateConverter().getCertificate(b.build(signer(signKey)));
    return id;
  }

  /** A CRL of issuer revoking the given serials. */
  public static byte[] crl(Id issuer, BigInteger... revoked) throws Exception
  {
    Date now = new Date();
    X509v2CRLBuilder b = new X509v2CRLBuilder(new JcaX509CertificateHolder(issuer.cert).getSubject(), now);
    // Next update is one day (86400000 ms) after this update.
    b.setNextUpdate(new Date(now.getTime() + 86400000L));
    for (BigInteger s : revoked)
      b.addCRLEntry(s, now, CRLReason.keyCompromise);
    return b.build(signer(issuer.keys.getPrivate())).getEncoded();
  }

  /** Writes id and its chain into a PKCS#12 file under alias and opens it as a token (which registers it). */
  public static KeyStoreToken token(File dir, String alias, Id id, X509Certificate... chain) throws Exception
  {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    // Loading with null creates an empty store.
    ks.load(null, null);
    // The leaf goes at index 0, followed by the chain in the order given, which should run up
    // toward the root.
    X509Certificate[] all = new X509Certificate[chain.length + 1];
    all[0] = id.cert;
    System.arraycopy(chain, 0, all, 1, chain.length);
    // The key entry and the file are both protected with PIN, which is also what the token is
    // opened with.
    ks.setKeyEntry(alias, id.keys.getPrivate(), PIN.toCharArray(), all);
    File f = new File(dir, alias + ".p12");
    FileOutputStream out = new FileOutputStream(f);
    ks.store(out, PIN.toCharArray());
    // Closed before the token is opened, so the file is fully written.
    out.close();
    return new KeyStoreToken(f.getPath(), PIN);
  }

  private static ContentSigner signer(PrivateKey key) throws Exception
  {
    // The same algorithm signs both certificates and CRLs.
    return new JcaContentSignerBuilder("SHA256withRSA").build(key);
  }
}
