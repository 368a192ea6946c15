/*
 * Performs one HTTP GET or POST per call. For each host it chooses between the configured proxy
 * and a direct connection, and it applies the configured timeouts. It returns the body with status
 * OK, or only a status text for a non-2xx answer instead of throwing. The NetworkConfig is read on
 * every call, so later changes to it apply to later downloads.
 */
package it.sellatec.ellips.capi.http.arubautils;

import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;

/** Downloads URLs through the proxy and with the timeouts of a NetworkConfig. */
public class UrlClient
{
  private final NetworkConfig config;
  private final Logger logger;

  public UrlClient(NetworkConfig config)
  {
    this(config, Trace.getLogger("General"));
  }

  public UrlClient(NetworkConfig config, Logger logger)
  {
    this.config = config;
    this.logger = logger;
  }

  /** GETs url, or POSTs body with contentType when body is not null. */
  public UrlReturn downloadUrl(String url, byte[] body, String contentType) throws IOException
  {
    URL u = new URL(url);
    boolean useProxy = config.getProxy() != null && !noProxy(u.getHost());
    HttpURLConnection con;
    if (useProxy)
    {
      // A proxy without a port uses 80; a port or timeout text that is not a number makes
      // Integer.parseInt throw NumberFormatException.
      int port = config.getProxyPort() == null ? 80 : Integer.parseInt(config.getProxyPort());
      con = (HttpURLConnection) u.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(config.getProxy(), port)));
      if (config.getUserProxy() != null)
        con.setRequestProperty("Proxy-Authorization", HTTP.basicAuth(config.getUserProxy(), config.getPasswordProxy()));
    }
    else
    {
      // NO_PROXY ignores any JVM-wide proxy settings, so hosts in the no-proxy list and configs
      // without a proxy always connect directly.
      con = (HttpURLConnection) u.openConnection(Proxy.NO_PROXY);
    }
    if (config.getConnectionTimeOut() != null)
      con.setConnectTimeout(Integer.parseInt(config.getConnectionTimeOut()));
    if (config.getReadTimeOut() != null)
      con.setReadTimeout(Integer.parseInt(config.getReadTimeOut()));
    logger.debug((body == null ? "GET " : "POST ") + url + (useProxy ? " via proxy " + config.getProxy() : ""));
    if (body != null)
    {
      con.setRequestMethod("POST");
      con.setDoOutput(true);
      if (contentType != null)
        con.setRequestProperty("Content-Type", contentType);
      OutputStream out = con.getOutputStream();
      try
      {
        out.write(body);
      }
      finally
      {
        out.close();
      }
    }
    int code = con.getResponseCode();
    // A non-2xx status is logged and returned as, for example, "HTTP 404" with null data, so
    // callers must check the status before using the data.
    if (code / 100 != 2)
    {
      logger.debug("HTTP status " + code + " from " + url);
      return new UrlReturn("HTTP " + code, null);
    }
    InputStream in = con.getInputStream();
    try
    {
      return new UrlReturn("OK", Streams.readAll(in));
    }
    finally
    {
      in.close();
    }
  }

  private boolean noProxy(String host)
  {
    if (config.getProxynohosts() == null)
      return false;
    for (String h : config.getProxynohosts())
    {
      // A "*" entry matches by case-insensitive suffix, so "*.b" matches host "a.b"; any other
      // entry must equal the whole host, ignoring case.
      if (h.startsWith("*") ? host.toLowerCase().endsWith(h.substring(1).toLowerCase()) : host.equalsIgnoreCase(h))
        return true;
    }
    return false;
  }
}
