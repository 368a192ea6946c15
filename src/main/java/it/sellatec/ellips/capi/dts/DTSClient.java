package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;

import java.io.IOException;
import java.math.BigInteger;

import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;

/** Time-stamp service client: POSTs RFC 3161 requests to one TSA URL. */
public class DTSClient
{
  private final String url;

  public DTSClient(String url)
  {
    this.url = url;
  }

  /** Requests a time-stamp over data; the response is checked against the request (imprint, nonce, status). */
  public TimeStampToken timeStamp(String policy, String hashAlgorithm, byte[] data, BigInteger nonce, boolean certReq)
      throws IllegalParamException, CapiException, IOException, InterruptedException
  {
    // data is always hashed here (isDigest false).
    TimeStampRequest req = Client.buildRequest(policy, hashAlgorithm, data, false, nonce, certReq);
    byte[] body = new HTTP_URLConnection().doPost(url, "application/timestamp-query", req.getEncoded(), null, null);
    // Thread.interrupted clears the flag. An interrupt during the POST surfaces only after the
    // response has arrived, and that response is discarded.
    if (Thread.interrupted())
      throw new InterruptedException("Time-stamp request interrupted");
    return tokenOf(req, body);
  }

  /** The token of a TSA's answer to req, once the answer is checked against req (imprint, nonce, status). */
  public static TimeStampToken tokenOf(TimeStampRequest req, byte[] body) throws CapiException, IOException
  {
    try
    {
      TimeStampResponse resp = new TimeStampResponse(body);
      // validate throws TSPException (reported as 50053) when a returned token does not match
      // req's imprint or nonce. A rejection without a token passes validate, so the null check
      // below reports the TSA's status.
      resp.validate(req);
      if (resp.getTimeStampToken() == null)
        throw new CapiException("TSA refused the request, status " + resp.getStatus() + ": " + resp.getStatusString(), 50053);
      // Re-read from the token's DER into this library's TimeStampToken.
      return new TimeStampToken(resp.getTimeStampToken().getEncoded());
    }
    catch (TSPException e)
    {
      throw new CapiException("Invalid time-stamp response: " + e.getMessage(), 50053);
    }
  }
}
