package it.sellatec.ellips.capi.dts;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.cmp.PKIStatusInfo;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.tsp.TimeStampResp;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;

/** An RFC 3161 time-stamp token, read from a TimeStampToken (ContentInfo) DER or a whole TimeStampResp DER. */
public class TimeStampToken
{
  private final org.bouncycastle.tsp.TimeStampToken token;

  public TimeStampToken(byte[] der) throws CapiException
  {
    try
    {
      // Both forms are DER SEQUENCEs. A ContentInfo starts with its contentType OID, while a
      // TimeStampResp starts with its PKIStatusInfo SEQUENCE, so the first element tells them
      // apart.
      ASN1Sequence seq = ASN1Sequence.getInstance(der);
      if (seq.getObjectAt(0) instanceof ASN1ObjectIdentifier)
      {
        token = new org.bouncycastle.tsp.TimeStampToken(ContentInfo.getInstance(seq));
      }
      else
      {
        TimeStampResponse resp = new TimeStampResponse(der);
        token = resp.getTimeStampToken();
        // A rejection response parses cleanly but carries no token.
        if (token == null)
          throw new CapiException("Time-stamp response without token, status " + resp.getStatus(), 50023);
      }
    }
    catch (CapiException e)
    {
      // Rethrown unchanged so the catch below does not rewrap it as "Malformed".
      throw e;
    }
    catch (Exception e)
    {
      throw new CapiException("Malformed time-stamp token: " + e.getMessage(), 50023);
    }
  }

  /**
   * True when the token's message imprint is the digest of data (or equals data when isDigest). When tsaCert is
   * given, the token's signature must also verify with it.
   */
  public boolean compare(byte[] data, boolean isDigest, X509Certificate tsaCert) throws CapiException
  {
    try
    {
      byte[] imprint = token.getTimeStampInfo().getMessageImprintDigest();
      byte[] digest = data;
      if (!isDigest)
      {
        // Data is hashed with the token's own hash algorithm. With isDigest, the caller must have
        // used that same algorithm, or the lengths differ and the result is false.
        AlgorithmIdentifier alg = token.getTimeStampInfo().getHashAlgorithm();
        DigestCalculator calc = new JcaDigestCalculatorProviderBuilder().build().get(alg);
        calc.getOutputStream().write(data);
        calc.getOutputStream().close();
        digest = calc.getDigest();
      }
      // Only an imprint mismatch gives false. A hashing error or a failed signature check throws
      // 50023 instead.
      if (!Arrays.equals(imprint, digest))
        return false;
      if (tsaCert != null)
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(tsaCert));
      return true;
    }
    catch (Exception e)
    {
      throw new CapiException("Time-stamp token check failed: " + e.getMessage(), 50023);
    }
  }

  /** The TSA certificate carried in the token (needs a request made with certReq). */
  public X509Certificate getTSACert() throws CapiException
  {
    @SuppressWarnings("unchecked")
    Collection<X509CertificateHolder> certs = token.getCertificates().getMatches(token.getSID());
    if (certs.isEmpty())
      throw new CapiException("Time-stamp token carries no TSA certificate", 50023);
    try
    {
      // The first match is used.
      return new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
    }
    catch (Exception e)
    {
      throw new CapiException("Bad TSA certificate: " + e.getMessage(), 50023);
    }
  }

  /** The token itself, which gives its bytes through toByteArray. */
  public TimeStampToken getInternalTst()
  {
    // Returns this same object, not a copy.
    return this;
  }

  /** The DER of a granted TimeStampResp holding the token when asResponse, else the DER of the token. */
  public byte[] toByteArray(boolean asResponse) throws IOException
  {
    if (!asResponse)
      return token.getEncoded();
    // The status is always granted. The status of any response the token was read from is not
    // kept.
    ContentInfo ci = token.toCMSSignedData().toASN1Structure();
    return new TimeStampResp(new PKIStatusInfo(PKIStatus.granted), ci).getEncoded(ASN1Encoding.DER);
  }

  /** As toByteArray(asResponse), as DER bytes or, when der is false, as base64 text bytes. */
  public byte[] toByteArray(boolean asResponse, boolean der) throws IOException
  {
    byte[] b = toByteArray(asResponse);
    // Base64 with no line breaks.
    return der ? b : Base64.encode(b);
  }
}
