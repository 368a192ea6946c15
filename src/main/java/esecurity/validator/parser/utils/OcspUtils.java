package esecurity.validator.parser.utils;

import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.BasicOCSPResponse;
import org.bouncycastle.asn1.ocsp.OCSPResponse;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPException;
import org.bouncycastle.cert.ocsp.OCSPResp;

/** Decoding of OCSP values. */
public class OcspUtils
{
  /**
   * Only static helpers; no instances.
   */
  private OcspUtils()
  {
  }

  /** Reads a DER OCSPResponse (its basic response is returned) or a bare BasicOCSPResponse. */
  public static BasicOCSPResp getInstaceByBytes(byte[] der) throws OCSPException
  {
    ASN1Sequence seq = ASN1Sequence.getInstance(der);
    // an OCSPResponse starts with its ENUMERATED status, a BasicOCSPResponse with tbsResponseData
    if (seq.getObjectAt(0) instanceof ASN1Enumerated)
    {
      OCSPResp resp = new OCSPResp(OCSPResponse.getInstance(seq));
      // A response whose status is not successful carries no response bytes, so no basic response
      // comes back here and the status goes into the message.
      Object basic = resp.getResponseObject();
      if (!(basic instanceof BasicOCSPResp))
        throw new OCSPException("OCSP response without a basic response (status " + resp.getStatus() + ")");
      return (BasicOCSPResp) basic;
    }
    // A sequence whose first element is not ENUMERATED is read as a bare BasicOCSPResponse.
    return new BasicOCSPResp(BasicOCSPResponse.getInstance(seq));
  }
}
