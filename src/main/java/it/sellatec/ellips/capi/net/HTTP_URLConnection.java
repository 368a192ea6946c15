package it.sellatec.ellips.capi.net;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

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
    Map<String, String> headers = null;
    // Basic authentication only when user is not null. A null password is sent as empty.
    if (user != null)
      headers = Collections.singletonMap("Authorization", HTTP.basicAuth(user, password));
    // Goes through HttpsClient, so NetworkConfig's proxy and timeouts do not apply, and a non-2xx
    // status throws 50040.
    return new HttpsClient().doPost(url, contentType, new ByteArrayInputStream(body), headers);
  }
}
