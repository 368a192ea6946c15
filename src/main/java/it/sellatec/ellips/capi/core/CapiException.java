/*
 * Checked exception that pairs a message with an int code, read through getErrorCode; callers
 * print both.
 */
package it.sellatec.ellips.capi.core;

/** The library's checked error: a message plus a numeric error code. */
public class CapiException extends Exception
{
  private static final long serialVersionUID = 1L;

  private final int errorCode;

  public CapiException(String message)
  {
    // Message-only errors carry code 0.
    this(message, 0);
  }

  public CapiException(String message, int errorCode)
  {
    super(message);
    this.errorCode = errorCode;
  }

  public CapiException(String message, int errorCode, Throwable cause)
  {
    super(message, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return errorCode;
  }
}
