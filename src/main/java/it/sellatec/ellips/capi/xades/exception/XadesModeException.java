package it.sellatec.ellips.capi.xades.exception;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.signature.SignatureMode;

/**
 * The requested signature mode cannot be added to the document without breaking its existing
 * signatures. The suggested mode is the one to retry with; null means no mode fits.
 */
public class XadesModeException extends CapiException
{
  private static final long serialVersionUID = 1L;

  private final SignatureMode suggestedMode;

  /**
   * Example message: "Signature mode ENVELOPED not allowed on this document, use DETACHED". With a
   * null suggestion the ", use" part is left out.
   */
  public XadesModeException(SignatureMode requestedMode, SignatureMode suggestedMode)
  {
    super("Signature mode " + requestedMode + " not allowed on this document"
        + ((suggestedMode == null) ? "" : ", use " + suggestedMode), 50026);
    this.suggestedMode = suggestedMode;
  }

  public SignatureMode getSuggestedMode()
  {
    return suggestedMode;
  }
}
