/*
 * Parses DER CRL bytes once with the JDK X.509 factory and keeps the resulting X509CRL. Empty
 * input fails with code 1001, unparsable input with 1002.
 */
package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

/** Wrapper of an X.509 CRL; two CRLs are equal when their encodings are equal. */
public class CRL
{
  private final X509CRL crl;

  public CRL(byte[] der) throws CapiException
  {
    if (der == null || der.length == 0)
      throw new CapiException("Null CRL data", 1001);
    try
    {
      // A missing X.509 factory (CertificateException) and a malformed CRL (CRLException) both map
      // to code 1002.
      crl = (X509CRL) CertificateFactory.getInstance("X.509").generateCRL(new ByteArrayInputStream(der));
    }
    catch (CertificateException e)
    {
      throw new CapiException("Invalid CRL: " + e.getMessage(), 1002, e);
    }
    catch (CRLException e)
    {
      throw new CapiException("Invalid CRL: " + e.getMessage(), 1002, e);
    }
  }

  public X509CRL getInternalCRL()
  {
    return crl;
  }

  @Override
  public boolean equals(Object o)
  {
    // X509CRL.equals compares the encoded forms
    return o instanceof CRL && crl.equals(((CRL) o).crl);
  }

  @Override
  public int hashCode()
  {
    // X509CRL's hash also comes from the encoding, so it agrees with equals.
    return crl.hashCode();
  }
}
