package it.sellatec.ellips.capi.net;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HTTP;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** Plain HTTP POST, with Basic authentication when a user is given. */
public class HTTP_URLConnection
{
  public HTTP_URLConnection()
  {
  }

  /** POSTs body and returns the response body; a status other than 2xx fails. */
  public byte[] doPost(String url, String contentType, byte[] body, String user, String password)
      throws IOException, CapiException
  {
    HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
    con.setRequestMethod("POST");
    con.setDoOutput(true);
    con.setRequestProperty("Content-Type", contentType);
    if (user != null)
      con.setRequestProperty("Authorization", HTTP.basicAuth(user, password));
    OutputStream out = con.getOutputStream();
    try
    {
      out.write(body);
    }
    finally
    {
      out.close();
    }
    return HTTP.readBody(con);
  }
}
