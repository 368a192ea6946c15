package it.sellatec.ellips.capi.http.arubautils;

/** Proxy and timeout settings for outgoing connections, every value held as text (null = not set). */
public class NetworkConfig
{
  /**
   * A host alone enables the proxy in UrlClient; the port then defaults to 80.
   */
  private String proxy;
  /**
   * The text is parsed with Integer.parseInt only when used. A non-numeric value fails there with
   * NumberFormatException, not when set.
   */
  private String proxyPort;
  private String userProxy;
  /**
   * Sent only when userProxy is set. Null is sent as an empty password.
   */
  private String passwordProxy;
  private String[] proxynohosts;
  /**
   * Parsed when used. "0" means no timeout, as in HttpURLConnection, and null leaves the
   * connection's default.
   */
  private String connectionTimeOut;
  private String readTimeOut;

  public NetworkConfig()
  {
  }

  public String getProxy()
  {
    return proxy;
  }

  public void setProxy(String proxy)
  {
    this.proxy = proxy;
  }

  public String getProxyPort()
  {
    return proxyPort;
  }

  public void setProxyPort(String proxyPort)
  {
    this.proxyPort = proxyPort;
  }

  public String getUserProxy()
  {
    return userProxy;
  }

  public void setUserProxy(String userProxy)
  {
    this.userProxy = userProxy;
  }

  public String getPasswordProxy()
  {
    return passwordProxy;
  }

  public void setPasswordProxy(String passwordProxy)
  {
    this.passwordProxy = passwordProxy;
  }

  /** Hosts reached without the proxy; an entry starting with "*" matches any host ending with the rest. */
  public String[] getProxynohosts()
  {
    return proxynohosts;
  }

  public void setProxynohosts(String[] proxynohosts)
  {
    this.proxynohosts = proxynohosts;
  }

  /** Milliseconds. */
  public String getConnectionTimeOut()
  {
    return connectionTimeOut;
  }

  public void setConnectionTimeOut(String connectionTimeOut)
  {
    this.connectionTimeOut = connectionTimeOut;
  }

  /** Milliseconds. */
  public String getReadTimeOut()
  {
    return readTimeOut;
  }

  public void setReadTimeOut(String readTimeOut)
  {
    this.readTimeOut = readTimeOut;
  }
}
