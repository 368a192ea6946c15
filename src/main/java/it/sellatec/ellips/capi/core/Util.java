package it.sellatec.ellips.capi.core;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;

import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

/** Static helpers: Base64, digests, time-stamp dates, quiet close. */
public class Util
{
  public Util()
  {
  }

  /** The UTF-8 bytes of a text (e.g. Base64 certificate text); null gives null. */
  public static byte[] getBytes(String s)
  {
    return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
  }

  public static byte[] base64Encode(byte[] data)
  {
    // ASCII Base64 bytes with no line breaks.
    return Base64.encode(data);
  }

  public static String base64EncodeStr(byte[] data)
  {
    return Base64.toBase64String(data);
  }

  /** Decodes Base64 text; whitespace and line breaks are ignored. */
  public static byte[] base64DecodeStr(String s) throws CapiException
  {
    if (s == null)
      throw new CapiException("Null Base64 data", 1001);
    try
    {
      // BouncyCastle's decoder skips whitespace. Any other non-Base64 character raises
      // DecoderException, which is reported as code 1002.
      return Base64.decode(s);
    }
    catch (DecoderException e)
    {
      throw new CapiException("Invalid Base64 data: " + e.getMessage(), 1002, e);
    }
  }

  /** Digest (JCA name such as "SHA1" or "SHA256") of the concatenated streams, read to their end. */
  public static byte[] digestStreams(String alg, InputStream[] streams) throws CapiException
  {
    try
    {
      // The algorithm is looked up before any stream is read, so an unknown name fails with 1002
      // and no stream is consumed.
      MessageDigest md = MessageDigest.getInstance(alg);
      byte[] buf = new byte[8192];
      // The streams are hashed in array order as one message and are not closed here. An empty
      // array gives the digest of zero bytes.
      for (int i = 0; i < streams.length; i++)
      {
        int n;
        while ((n = streams[i].read(buf)) != -1)
          md.update(buf, 0, n);
      }
      return md.digest();
    }
    catch (NoSuchAlgorithmException e)
    {
      throw new CapiException("Unknown digest algorithm " + alg, 1002, e);
    }
    catch (IOException e)
    {
      throw new CapiException("IO error digesting data: " + e.getMessage(), 50025, e);
    }
  }

  /** The generation time of an RFC 3161 token. */
  public static Date getDateFromTStamp(TimeStampToken token)
  {
    // The time written by the TSA; it is not checked here.
    return token.getTimeStampInfo().getGenTime();
  }

  public static void closeQuietly(Closeable c)
  {
    // Null is accepted and ignored. Close errors are dropped.
    if (c == null)
      return;
    try
    {
      c.close();
    }
    catch (IOException e)
    {
      // nothing to do
    }
  }
}
