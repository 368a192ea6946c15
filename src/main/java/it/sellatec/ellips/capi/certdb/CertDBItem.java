package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;

import java.security.cert.X509Certificate;

/**
 * One certificate of a CertDB with its attributes. Trust: 2 trusted (the default), 0 untrusted.
 * Type: 1 end entity, 2 intermediate CA, 3 self-signed CA, 4 imported by hand. Status: the ETSI
 * service status URI it came with, if any.
 */
public class CertDBItem
{
  private final Certificate cert;
  /**
   * New items are trusted until setTrust changes them.
   */
  private int trust = 2;
  private int type;
  private String status = null;
  private String name;
  private String subject;
  private String issuer;

  /** Builds the item of a certificate (DER or Base64); a null name takes the certificate's. */
  public CertDBItem(String name, byte[] derCert) throws CertDBException
  {
    try
    {
      cert = new Certificate(derCert);
    }
    catch (CapiException e)
    {
      throw new CertDBException("Invalid certificate: " + e.getMessage(), 80010, e);
    }
    X509Certificate x = cert.getInternalCert();
    // getBasicConstraints is -1 for a non-CA certificate. Self-signed is judged by subject equal
    // to issuer only; the signature is not checked.
    if (x.getBasicConstraints() < 0)
      type = 1;
    else
      type = x.getSubjectX500Principal().equals(x.getIssuerX500Principal()) ? 3 : 2;
    this.name = (name != null) ? name : cert.getName();
    subject = cert.getSubjectDN();
    issuer = cert.getIssuerDN();
  }

  /**
   * The copy shares the Certificate object and duplicates only the attributes, so changing a
   * copy's attributes does not touch the original.
   */
  CertDBItem copy()
  {
    CertDBItem c = new CertDBItem(cert, name);
    c.trust = trust;
    c.type = type;
    c.status = status;
    c.subject = subject;
    c.issuer = issuer;
    return c;
  }

  /**
   * Skips DER parsing and type derivation; copy sets every attribute itself.
   */
  private CertDBItem(Certificate cert, String name)
  {
    this.cert = cert;
    this.name = name;
  }

  public Certificate getCertificate()
  {
    return cert;
  }

  public int getTrust()
  {
    return trust;
  }

  public void setTrust(int trust)
  {
    this.trust = trust;
  }

  public int getType()
  {
    return type;
  }

  public void setType(int type)
  {
    this.type = type;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getSubject()
  {
    return subject;
  }

  public void setSubject(String subject)
  {
    this.subject = subject;
  }

  public String getIssuer()
  {
    return issuer;
  }

  public void setIssuer(String issuer)
  {
    this.issuer = issuer;
  }
}
