package it.sellatec.ellips.capi.http.arubautils;

/** Result of a download: status "OK" with the body, or another status (such as "HTTP 404") without one. */
public class UrlReturn
{
  private final String status;
  private final byte[] data;

  /**
   * "OK" is the only status that comes with data.
   */
  public UrlReturn(String status, byte[] data)
  {
    this.status = status;
    this.data = data;
  }

  public String getStatus()
  {
    return status;
  }

  public byte[] getData()
  {
    return data;
  }
}
