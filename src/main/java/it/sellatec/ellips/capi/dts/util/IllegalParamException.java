package it.sellatec.ellips.capi.dts.util;

import it.sellatec.ellips.capi.core.CapiException;

/** A time-stamp request parameter (hash algorithm, policy, digest) that cannot be used. */
public class IllegalParamException extends CapiException
{
  public IllegalParamException(String message)
  {
    // Uses code 1002, the same code Util uses for invalid Base64 or an unknown digest.
    super(message, 1002);
  }
}
