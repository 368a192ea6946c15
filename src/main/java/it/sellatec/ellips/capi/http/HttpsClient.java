package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.core.CapiException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.bouncycastle.util.io.Streams;

/** HTTPS (and plain HTTP) client; https URLs use the JVM's default trust and client keys. */
public class HttpsClient
{
  public HttpsClient()
  {
  }

  private HttpURLConnection open(String url) throws IOException
  {
    // Proxy and timeouts come from the JVM defaults, not from a NetworkConfig.
    return (HttpURLConnection) new URL(url).openConnection();
  }

  /** POSTs body with the given content type (and extra request headers, may be null); returns the response body. */
  public byte[] doPost(String url, String contentType, InputStream body, Map<String, String> headers)
      throws IOException, CapiException
  {
    HttpURLConnection con = open(url);
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", contentType);
    if (headers != null)
      for (Map.Entry<String, String> h : headers.entrySet())
        con.setRequestProperty(h.getKey(), h.getValue());
    OutputStream out = con.getOutputStream();
    try
    {
      // body is read to its end but not closed; the caller closes it.
      Streams.pipeAll(body, out);
    }
    finally
    {
      out.close();
    }
    return readBody(con);
  }

  /** GETs url into destFile, replacing it or, when append, adding to its end. */
  public void doGet(String url, String destFile, boolean append) throws IOException, CapiException
  {
    // The whole body is read into memory before destFile is opened, so a failed request leaves
    // destFile untouched.
    byte[] data = readBody(open(url));
    OutputStream out = new FileOutputStream(destFile, append);
    try
    {
      out.write(data);
    }
    finally
    {
      out.close();
    }
  }

  /** Reads the whole response body; a status other than 2xx fails with code 50040. */
  private static byte[] readBody(HttpURLConnection con) throws IOException, CapiException
  {
    int code = con.getResponseCode();
    // 200–299 passes. A 3xx that HttpURLConnection did not follow fails here too.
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
