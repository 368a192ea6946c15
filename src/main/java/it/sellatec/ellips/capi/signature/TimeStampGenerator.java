package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.slf4j.Logger;

/**
 * Gets RFC 3161 time-stamps: digests the data, sends a request (with a nonce, asking for the TSA
 * certificate) to the TSA over HTTP, checks the response against the request and returns the
 * DER of the time-stamp token.
 */
public class TimeStampGenerator
{
  private static final Logger logger = Trace.getLogger("TimeStampGenerator");

  private TimeStampGenerator()
  {
  }

  public static byte[] timestamp(TimeStampOptions options, InputStream data) throws CapiException
  {
    if ((options == null) || (options.getTsaUrl() == null))
      throw new CapiException("No TSA URL", 1001);
    DigestAlgorithm da = options.getDigestAlgorithm();
    byte[] digest = Util.digestStreams(da.getId(), new InputStream[] { data });

    TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
    gen.setCertReq(true);
    if (options.getPolicy() != null)
      gen.setReqPolicy(new ASN1ObjectIdentifier(options.getPolicy()));
    ASN1ObjectIdentifier digestOid = new DefaultDigestAlgorithmIdentifierFinder().find(da.getId()).getAlgorithm();
    TimeStampRequest req = gen.generate(digestOid, digest, new BigInteger(64, new SecureRandom()));

    NetworkConfig conf = (options.getNetworkConfig() == null) ? HTTP.defaultConfig : options.getNetworkConfig();
    try
    {
      logger.debug("Asking {} for a time-stamp", options.getTsaUrl());
      UrlReturn ret = new UrlClient(conf, logger).downloadUrl(options.getTsaUrl(), req.getEncoded(), "application/timestamp-query");
      if (!"OK".equals(ret.getStatus()))
        throw new CapiException("TSA " + options.getTsaUrl() + " answered " + ret.getStatus(), 50053);
      TimeStampResponse resp = new TimeStampResponse(ret.getData());
      resp.validate(req);
      if (resp.getTimeStampToken() == null)
        throw new CapiException("TSA refused the request: status " + resp.getStatus() + " " + resp.getStatusString(), 50053);
      return resp.getTimeStampToken().getEncoded();
    }
    catch (IOException e)
    {
      throw new CapiException("Error contacting TSA " + options.getTsaUrl() + ": " + e.getMessage(), 50053, e);
    }
    catch (TSPException e)
    {
      throw new CapiException("Invalid TSA response: " + e.getMessage(), 50053, e);
    }
  }
}
