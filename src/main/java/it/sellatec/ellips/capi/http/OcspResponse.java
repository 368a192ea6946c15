package it.sellatec.ellips.capi.http;

import esecurity.validator.parser.utils.OcspUtils;

import java.io.IOException;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/** A successful OCSP response, as received from a responder. */
public class OcspResponse
{
  private final BasicOCSPResp basic;

  /** Reads the DER of an OCSPResponse through OcspUtils; a status other than successful fails. */
  public OcspResponse(byte[] der) throws IOException
  {
    try
    {
      basic = OcspUtils.getInstaceByBytes(der);
    }
    catch (Exception e)
    {
      // Every failure, including a status other than successful, becomes an IOException that keeps
      // the cause.
      throw new IOException("Bad OCSP response: " + e.getMessage(), e);
    }
  }

  public BasicOCSPResp getBasicOcspResponse()
  {
    return basic;
  }
}
