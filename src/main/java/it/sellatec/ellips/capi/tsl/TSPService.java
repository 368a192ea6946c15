package it.sellatec.ellips.capi.tsl;

import java.security.cert.X509Certificate;
import java.util.Vector;

/**
 * One service of a trust service provider: its name, its current status URI and its certificates.
 */
public class TSPService
{
  private String name = null;
  private String status = null;
  /**
   * Starts empty. The setter keeps the Vector it is given, not a copy, so it is null only if set
   * to null.
   */
  private Vector<X509Certificate> certificates = new Vector<X509Certificate>();

  public TSPService()
  {
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getStatus()
  {
    return status;
  }

  public void setStatus(String status)
  {
    this.status = status;
  }

  public Vector<X509Certificate> getCertificates()
  {
    return certificates;
  }

  public void setCertificates(Vector<X509Certificate> certificates)
  {
    this.certificates = certificates;
  }
}
