package it.sellatec.ellips.capi.http;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

/** A successful OCSP response, as received from a responder. */
public class OcspResponse
{
  private final BasicOCSPResp basic;

  /** Reads the DER of an OCSPResponse; a status other than successful fails. */
  public OcspResponse(byte[] der) throws IOException
  {
    OCSPResp resp = new OCSPResp(der);
    if (resp.getStatus() != OCSPResp.SUCCESSFUL)
      throw new IOException("OCSP response status " + resp.getStatus());
    try
    {
      basic = (BasicOCSPResp) resp.getResponseObject();
    }
    catch (OCSPException e)
    {
      throw new IOException("Bad OCSP response: " + e.getMessage(), e);
    }
    if (basic == null)
      throw new IOException("OCSP response without body");
  }

  public BasicOCSPResp getBasicOcspResponse()
  {
    return basic;
  }
}
