package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDB;

import java.util.List;
import java.util.Vector;

/**
 * Where a trusted list (MIME type application/vnd.etsi.tsl+xml) lives and who may sign it: the
 * certificates of the CertDB (none when it is null) and the Base64 subject key identifiers
 * of signers the CertDB could not take.
 */
public class TSLPointer
{
  private String url = null;
  private CertDB cacerts = null;
  /**
   * Never replaced: callers add to the list the getter returns, and Vector synchronizes each call.
   */
  private final List<String> notImportableSki = new Vector<String>();

  public TSLPointer()
  {
  }

  public String getUrl()
  {
    return url;
  }

  public void setUrl(String url)
  {
    this.url = url;
  }

  public CertDB getCacerts()
  {
    return cacerts;
  }

  public void setCacerts(CertDB cacerts)
  {
    this.cacerts = cacerts;
  }

  public List<String> getNot_importable_ski()
  {
    return notImportableSki;
  }

  /**
   * Only the URL, which is null until set.
   */
  @Override
  public String toString()
  {
    return url;
  }
}
