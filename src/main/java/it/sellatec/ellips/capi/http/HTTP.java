package it.sellatec.ellips.capi.http;

import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.util.encoders.Base64;

/** Shared HTTP pieces: the default network configuration and Basic authentication. */
public class HTTP
{
  /** Used when no NetworkConfig is given: direct connections, default timeouts. */
  public static final NetworkConfig defaultConfig = new NetworkConfig();

  /** The value of an Authorization (or Proxy-Authorization) header for Basic authentication. */
  public static String basicAuth(String user, String password)
  {
    // A null password is sent as empty. For example, "user" and "pw" give "Basic dXNlcjpwdw==".
    String pair = user + ":" + (password == null ? "" : password);
    return "Basic " + Base64.toBase64String(pair.getBytes(StandardCharsets.UTF_8));
  }
}
