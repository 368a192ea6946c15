package it.sellatec.ellips.capi.certdb;

import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;

/**
 * Certificate store kept in one file opened with a PIN. The file is a 16-byte salt, an
 * HMAC-SHA256 keyed by PBKDF2(PIN, salt), then the items as java.util.Properties text; a wrong
 * PIN fails the MAC. The items live in memory: add and delete change memory until store(),
 * update writes through; the store keeps working if its file goes away.
 */
public class CertDB
{
  private static final Logger logger = Trace.getLogger("General");

  private final String path;
  /**
   * Kept for the life of the store, because every load and store derives the MAC key from it.
   */
  private final char[] pin;
  // keyed by the Base64 of the certificate's DER
  private final Map<String, CertDBItem> items = new LinkedHashMap<String, CertDBItem>();

  /** Opens the database file with its PIN, or with createNew writes a new empty one there. */
  public CertDB(String dbFilePath, String pin, boolean createNew) throws CertDBException
  {
    // An empty PIN is refused along with a null one.
    if (dbFilePath == null || pin == null || pin.isEmpty())
      throw new CertDBException("Cannot get database of Trusted CA: no path or PIN", 80000);
    this.path = dbFilePath;
    this.pin = pin.toCharArray();
    // With createNew, any existing file at the path is replaced by an empty store.
    if (createNew)
      store();
    else
      load();
  }

  private void load() throws CertDBException
  {
    byte[] data;
    try
    {
      data = Files.readAllBytes(new File(path).toPath());
    }
    catch (IOException e)
    {
      throw new CertDBException("Cannot read certificate database " + path, 80000, e);
    }
    // 48 bytes = 16 of salt + 32 of HMAC-SHA256; a shorter file cannot hold the header. A 48-byte
    // file has no count and fails below as damaged.
    if (data.length < 48)
      throw new CertDBException("Damaged certificate database " + path, 80001);
    byte[] body = Arrays.copyOfRange(data, 48, data.length);
    // The comparison is constant-time; a wrong PIN and an altered file cannot be told apart.
    if (!MessageDigest.isEqual(Arrays.copyOfRange(data, 16, 48), mac(Arrays.copyOfRange(data, 0, 16), body)))
      throw new CertDBException("Wrong PIN or damaged certificate database " + path, 80001);
    Properties p = new Properties();
    try
    {
      p.load(new ByteArrayInputStream(body));
      // A missing or non-numeric count or trust or type raises a RuntimeException, and the file is
      // reported as damaged (80001).
      int n = Integer.parseInt(p.getProperty("count"));
      for (int i = 0; i < n; i++)
      {
        // A bad stored certificate fails with 80010 from CertDBItem rather than 80001. A missing
        // name falls back to the certificate's own name.
        CertDBItem item = new CertDBItem(p.getProperty(i + ".name"), Base64.decode(p.getProperty(i + ".cert")));
        item.setTrust(Integer.parseInt(p.getProperty(i + ".trust")));
        item.setType(Integer.parseInt(p.getProperty(i + ".type")));
        item.setStatus(p.getProperty(i + ".status"));
        item.setSubject(p.getProperty(i + ".subject"));
        item.setIssuer(p.getProperty(i + ".issuer"));
        // A certificate stored twice keeps only its last entry.
        items.put(key(item), item);
      }
    }
    catch (IOException | RuntimeException e)
    {
      throw new CertDBException("Damaged certificate database " + path, 80001, e);
    }
    logger.debug("Opened certificate database {} with {} items", path, items.size());
  }

  /** Writes every item to the database file, through a temporary file beside it. */
  public void store() throws CertDBException
  {
    Properties p = new Properties();
    // Entries are renumbered from 0 in insertion order on every store.
    p.setProperty("count", Integer.toString(items.size()));
    int i = 0;
    for (CertDBItem item : items.values())
    {
      // The cert value is the map key itself, the Base64 of the DER.
      p.setProperty(i + ".cert", key(item));
      p.setProperty(i + ".trust", Integer.toString(item.getTrust()));
      p.setProperty(i + ".type", Integer.toString(item.getType()));
      String[] names = { "status", "name", "subject", "issuer" };
      String[] values = { item.getStatus(), item.getName(), item.getSubject(), item.getIssuer() };
      for (int j = 0; j < names.length; j++)
      {
        // Null attributes are left out, since Properties rejects null values; load then reads them
        // back as null.
        if (values[j] != null)
          p.setProperty(i + "." + names[j], values[j]);
      }
      i++;
    }
    File file = new File(path);
    // The old file is replaced only after the new one is fully written; a failed write leaves it
    // in place.
    File tmp = new File(path + ".new");
    try
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      p.store(body, "CertDB");
      byte[] salt = new byte[16];
      // A fresh salt on each store gives a new MAC key every time.
      new SecureRandom().nextBytes(salt);
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      out.write(salt);
      // Only the body is MACed. The salt is bound indirectly, because a changed salt derives a
      // different key.
      out.write(mac(salt, body.toByteArray()));
      body.writeTo(out);
      Files.write(tmp.toPath(), out.toByteArray());
      Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
    catch (IOException e)
    {
      tmp.delete();
      throw new CertDBException("Cannot write certificate database " + path, 80003, e);
    }
    logger.debug("Stored certificate database {} with {} items", path, items.size());
  }

  private byte[] mac(byte[] salt, byte[] body) throws CertDBException
  {
    try
    {
      byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
          .generateSecret(new PBEKeySpec(pin, salt, 10000, 256)).getEncoded();
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(key, "HmacSHA256"));
      return mac.doFinal(body);
    }
    catch (GeneralSecurityException e)
    {
      throw new CertDBException("Cannot check certificate database PIN", 80005, e);
    }
  }

  private static String key(CertDBItem item)
  {
    return key(item.getCertificate().getInternalCert());
  }

  private static String key(X509Certificate cert)
  {
    try
    {
      return Base64.toBase64String(cert.getEncoded());
    }
    catch (CertificateException e)
    {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Builds the item of a certificate (DER) that may be added: trust 2, type from the certificate.
   * Fails with 80010 for a bad certificate, 80011 if it is already stored, 80012 if it is
   * outside its validity period.
   */
  public CertDBItem canImport(byte[] derCert) throws CertDBException
  {
    // A bad certificate fails here with 80010. The item is not added; add must follow.
    CertDBItem item = new CertDBItem(null, derCert);
    if (items.containsKey(key(item)))
      throw new CertDBException("Certificate already in the database: " + item.getSubject(), 80011);
    try
    {
      // Validity is checked against the current time; both expired and not-yet-valid count as
      // 80012.
      item.getCertificate().getInternalCert().checkValidity();
    }
    catch (CertificateException e)
    {
      throw new CertDBException("Certificate outside its validity period: " + item.getSubject(), 80012, e);
    }
    return item;
  }

  public void add(CertDBItem item) throws CertDBException
  {
    if (items.containsKey(key(item)))
      throw new CertDBException("Certificate already in the database: " + item.getSubject(), 80011);
    // A copy is stored, so later changes to the caller's item reach the store only through update.
    // Nothing is written until store().
    items.put(key(item), item.copy());
  }

  /** The stored item of a certificate (DER), as a copy, or null. */
  public CertDBItem contains(byte[] derCert)
  {
    // The key is built straight from these bytes, so only the exact DER matches; Base64 or PEM
    // text is never found.
    CertDBItem item = items.get(Base64.toBase64String(derCert));
    return (item == null) ? null : item.copy();
  }

  /** Replaces the stored item of the same certificate and writes the file; false if not stored. */
  public boolean update(CertDBItem item) throws CertDBException
  {
    if (!items.containsKey(key(item)))
      return false;
    items.put(key(item), item.copy());
    // Writing the file here also persists any pending add or delete.
    store();
    return true;
  }

  public boolean delete(CertDBItem item)
  {
    // Removal is in memory only until store() or update.
    return items.remove(key(item)) != null;
  }

  /**
   * Checks that a certificate (DER or Base64) is trusted: it, or an issuer reached through the
   * stored certificates by signature, is a trust-2 item; every certificate up to it is in its
   * validity period and the certificate is no trust-0 item. Returns the trusted item; fails
   * with 80020.
   */
  public CertDBItem verify(byte[] cert) throws CapiException
  {
    // Base64 or PEM input is accepted here through Certificate.
    X509Certificate cur = new Certificate(cert).getInternalCert();
    CertDBItem item = items.get(key(cur));
    // The bound of size + 1 steps ends the walk even if stored certificates issue each other in a
    // cycle.
    for (int i = 0; i <= items.size(); i++)
    {
      try
      {
        // Every certificate on the path is checked, the trusted anchor included, before it is
        // returned.
        cur.checkValidity();
      }
      catch (CertificateException e)
      {
        throw new CertDBException("Certificate outside its validity period: " + name(cur), 80020, e);
      }
      // issuerOf never returns trust-0 items, so in practice this rejects only the starting
      // certificate. Trust values other than 0 and 2 just continue the walk.
      if (item != null && item.getTrust() == 0)
        throw new CertDBException("Certificate not trusted: " + name(cur), 80020);
      if (item != null && item.getTrust() == 2)
        return item;
      item = issuerOf(cur);
      // With no further issuer the walk stops and fails naming the last certificate reached.
      if (item == null)
        break;
      cur = item.getCertificate().getInternalCert();
    }
    throw new CertDBException("No trusted issuer for " + name(cur), 80020);
  }

  /** The issuers of a certificate found here by signature, nearest first, up to a self-signed one. */
  public List<X509Certificate> getChain(X509Certificate cert)
  {
    List<X509Certificate> chain = new ArrayList<X509Certificate>();
    CertDBItem issuer = issuerOf(cert);
    // A certificate already in the list ends the loop, so cycles stop. The certificate passed in
    // is not included.
    while (issuer != null && !chain.contains(issuer.getCertificate().getInternalCert()))
    {
      chain.add(issuer.getCertificate().getInternalCert());
      issuer = issuerOf(issuer.getCertificate().getInternalCert());
    }
    return chain;
  }

  // a stored, not untrusted certificate other than cert whose subject is cert's issuer and whose key signed cert
  private CertDBItem issuerOf(X509Certificate cert)
  {
    for (CertDBItem item : items.values())
    {
      X509Certificate c = item.getCertificate().getInternalCert();
      // Skipping the certificate itself makes a self-signed one have no issuer, which ends chains.
      // The first match in insertion order wins.
      if (item.getTrust() == 0 || c.equals(cert) || !c.getSubjectX500Principal().equals(cert.getIssuerX500Principal()))
        continue;
      try
      {
        cert.verify(c.getPublicKey());
        return item;
      }
      catch (GeneralSecurityException e)
      {
        // A name match with a different key is only logged and the search goes on.
        logger.debug("{} does not verify {}", name(c), name(cert));
      }
    }
    return null;
  }

  private static String name(X509Certificate cert)
  {
    return cert.getSubjectX500Principal().getName();
  }
}
