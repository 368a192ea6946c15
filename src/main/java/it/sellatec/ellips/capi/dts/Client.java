/*
 * Builds RFC 3161 time-stamp requests: buildRequest maps a hash name to its OID, hashes the data
 * or checks the length of a supplied digest, sets the certificate-request flag and an optional
 * policy OID, and generates the request. getRequest returns that request's DER as Base64 text,
 * while DTSClient calls buildRequest directly so it keeps the request to check the response
 * against.
 */
package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.dts.util.IllegalParamException;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.util.encoders.Base64;

/** Builds RFC 3161 TimeStampReq messages. */
public class Client
{
  public Client()
  {
  }

  /**
   * Returns the base64 DER of a TimeStampReq over data (hashed with hashAlgorithm, a JCA name such as
   * "SHA-256", unless isDigest says data is the digest already); policy is an OID or null.
   */
  public String getRequest(String policy, String hashAlgorithm, byte[] data, boolean isDigest, BigInteger nonce,
      boolean certReq) throws IllegalParamException, IOException
  {
    return Base64.toBase64String(buildRequest(policy, hashAlgorithm, data, isDigest, nonce, certReq).getEncoded());
  }

  /** The TimeStampReq that getRequest encodes. */
  public static TimeStampRequest buildRequest(String policy, String hashAlgorithm, byte[] data, boolean isDigest,
      BigInteger nonce, boolean certReq) throws IllegalParamException
  {
    // Upper-casing makes the match case-insensitive, so "sha-256" is accepted but "SHA256" without
    // the hyphen is not; null becomes empty and ends in the unknown-algorithm error.
    String name = hashAlgorithm == null ? "" : hashAlgorithm.toUpperCase();
    ASN1ObjectIdentifier alg;
    if (name.equals("SHA-1"))
      alg = TSPAlgorithms.SHA1;
    else if (name.equals("SHA-256"))
      alg = TSPAlgorithms.SHA256;
    else if (name.equals("SHA-384"))
      alg = TSPAlgorithms.SHA384;
    else if (name.equals("SHA-512"))
      alg = TSPAlgorithms.SHA512;
    else if (name.equals("MD5"))
      alg = TSPAlgorithms.MD5;
    else
      throw new IllegalParamException("Unknown hash algorithm: " + hashAlgorithm);
    byte[] digest;
    try
    {
      MessageDigest md = MessageDigest.getInstance(name);
      digest = isDigest ? data : md.digest(data);
      // A supplied digest must already have the algorithm's length, for example 32 bytes for
      // SHA-256; a digest computed here always does.
      if (digest.length != md.getDigestLength())
        throw new IllegalParamException("Digest length does not match " + hashAlgorithm);
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new IllegalParamException("Unsupported hash algorithm: " + hashAlgorithm);
    }
    TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
    gen.setCertReq(certReq);
    // An empty policy is treated like null, and the request then carries no policy.
    if (policy != null && policy.length() > 0)
    {
      try
      {
        gen.setReqPolicy(new ASN1ObjectIdentifier(policy));
      }
      catch (IllegalArgumentException e)
      {
        // Text that is not a valid dotted OID is reported as a parameter error rather than as an
        // IllegalArgumentException.
        throw new IllegalParamException("Policy is not an OID: " + policy);
      }
    }
    return gen.generate(alg, digest, nonce);
  }
}
