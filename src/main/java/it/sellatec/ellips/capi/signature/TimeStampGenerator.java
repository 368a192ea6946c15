/*
 * Turns a stream of data into the DER bytes of an RFC 3161 time-stamp token through one static
 * call. The timestamp method reads the URL, digest algorithm, policy and network settings from the
 * options, hashes the stream, builds the request and posts it. Every failure surfaces as
 * CapiException: code 1001 for a missing URL, and 50053 for a refused TSA answer or an I/O error.
 */
package it.sellatec.ellips.capi.signature;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.tsp.TimeStampRequest;
import org.slf4j.Logger;

/**
 * Gets RFC 3161 time-stamps: digests the data, sends a request (with a nonce, asking for the TSA
 * certificate) to the TSA over HTTP, checks the response against the request and returns the
 * DER of the time-stamp token.
 */
public class TimeStampGenerator
{
  /**
   * Uses the same logger name as the detached-reference resolvers.
   */
  private static final Logger logger = Trace.getLogger("SignedEnvelope");

  private TimeStampGenerator()
  {
  }

  /**
   * The data is read once, through Util.digestStreams, and only its digest goes into the request
   * sent to the TSA.
   */
  public static byte[] timestamp(TimeStampOptions options, InputStream data) throws CapiException
  {
    // Checked before digesting, so a missing URL fails without reading the stream.
    if ((options == null) || (options.getTsaUrl() == null))
      throw new CapiException("No TSA URL", 1001);
    DigestAlgorithm da = options.getDigestAlgorithm();
    byte[] digest = Util.digestStreams(da.getId(), new InputStream[] { data });

    // new BigInteger(64, SecureRandom) gives a fresh non-negative nonce in the range 0 to 2^64-1
    // on each call.
    TimeStampRequest req = Client.buildRequest(options.getPolicy(), da.getId(), digest, true,
        new BigInteger(64, new SecureRandom()), true);

    // Null options config falls back to the shared HTTP.defaultConfig.
    NetworkConfig conf = (options.getNetworkConfig() == null) ? HTTP.defaultConfig : options.getNetworkConfig();
    try
    {
      logger.debug("Asking {} for a time-stamp", options.getTsaUrl());
      UrlReturn ret = new UrlClient(conf, logger).downloadUrl(options.getTsaUrl(), req.getEncoded(), "application/timestamp-query");
      // Any status other than the exact string "OK" is rejected, and the message includes that
      // status.
      if (!"OK".equals(ret.getStatus()))
        throw new CapiException("TSA " + options.getTsaUrl() + " answered " + ret.getStatus(), 50053);
      return DTSClient.tokenOf(req, ret.getData()).toByteArray(false, true);
    }
    catch (IOException e)
    {
      // Transport errors get the same code 50053 as a refused answer, with the cause kept.
      throw new CapiException("Error contacting TSA " + options.getTsaUrl() + ": " + e.getMessage(), 50053, e);
    }
  }
}
