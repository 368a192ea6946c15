package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.io.Streams;

/** Shared HTTP pieces: the default network configuration and response reading. */
public class HTTP
{
  /** Used when no NetworkConfig is given: direct connections, default timeouts. */
  public static final NetworkConfig defaultConfig = new NetworkConfig();

  /** The value of an Authorization (or Proxy-Authorization) header for Basic authentication. */
  public static String basicAuth(String user, String password)
  {
    String pair = user + ":" + (password == null ? "" : password);
    return "Basic " + Base64.toBase64String(pair.getBytes(StandardCharsets.UTF_8));
  }

  /** Reads the whole response body; a status other than 2xx fails with code 50040. */
  public static byte[] readBody(HttpURLConnection con) throws IOException, CapiException
  {
    int code = con.getResponseCode();
    if (code / 100 != 2)
      throw new CapiException("HTTP status " + code + " from " + con.getURL(), 50040);
    InputStream in = con.getInputStream();
    try
    {
      return Streams.readAll(in);
    }
    finally
    {
      in.close();
    }
  }
}
