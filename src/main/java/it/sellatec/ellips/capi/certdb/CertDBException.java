package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;

/**
 * Failure of the certificate database. Codes: 80000 cannot open, 80001 wrong PIN or damaged file,
 * 80003 cannot write, 80005 crypto failure, 80010 bad certificate, 80011 already present,
 * 80012 certificate outside its validity period (an item may still be built by hand),
 * 80020 certificate not trusted.
 */
public class CertDBException extends CapiException
{
  private static final long serialVersionUID = 1L;

  /**
   * The codes reach callers through CapiException.getErrorCode; 80010 comes from CertDBItem.
   */
  public CertDBException(String message, int errorCode)
  {
    super(message, errorCode);
  }

  public CertDBException(String message, int errorCode, Throwable cause)
  {
    super(message, errorCode, cause);
  }
}
