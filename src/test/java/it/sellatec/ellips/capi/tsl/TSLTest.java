/*
 * Builds ETSI trusted-list XML as strings, signs it with SignedXMLEnvelope as the list operator,
 * writes it into the StandIn server's folder and checks what TSL and TSLParserFactory make of it.
 * setUp starts the server and creates a root CA, an operator certificate issued by that CA with a
 * signing token under alias tslop, and six certificates from separate TestPki.ca calls that serve
 * as service identities; every test relies on this shared static state. The XML is composed from
 * the inside out: svc makes one service, national wraps services in one provider, lotl makes
 * pointers, and list adds the common SchemeInformation. sign, serve and pointer then turn the XML
 * into a downloadable TSLPointer whose CertDB holds the chosen anchors.
 */
package it.sellatec.ellips.capi.tsl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sellatec.ellips.capi.TestPki;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.xml.SignedXMLEnvelope;
import it.sellatec.ellips.stubs.StandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;


/** Trusted lists made, signed with SignedXMLEnvelope and served from the stand-in at run time. */
public class TSLTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * ST is the prefix of every ServiceStatus value; svc appends the status word, so "granted"
   * becomes ST + "granted".
   */
  static final String PIN = TestPki.PIN, ST = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/";
  /**
   * A fixed signing time for every addSigner call, so getSignTime can be compared with an exact
   * value instead of the clock.
   */
  static final Date SIGNED = new Date(1700000000000L);
  static StandIn server;
  static TestPki.Id ca, op;
  /**
   * One certificate per service in the widest test (stateListUpdatesTheCertDBByServiceStatus uses
   * indexes 0 to 5); distinct certificates let assertions tell the services apart.
   */
  static X509Certificate[] qc = new X509Certificate[6];
  /**
   * Default network settings passed to every four-argument TSL constructor call.
   */
  static NetworkConfig nc = new NetworkConfig();

  @BeforeClass
  public static void setUp() throws Exception
  {
    // Files written to this folder are fetched at base URL + /files/name, the URL that serve
    // returns.
    server = new StandIn(0, 0, tmp.newFolder("files"));
    server.start();
    ca = TestPki.ca("CN=TSL Root,O=Test,C=XX");
    op = TestPki.issue("CN=TSL Operator,O=Test,C=XX", ca, false, null, null);
    // Stores the operator key and chain under alias tslop at the temporary root; sign passes this
    // alias to addSigner.
    TestPki.token(tmp.getRoot(), "tslop", op, ca.cert);
    for (int i = 0; i < qc.length; i++)
      qc[i] = TestPki.ca("CN=QC CA " + i + ",O=Test,C=XX").cert;
  }

  @AfterClass
  public static void tearDown()
  {
    server.stop();
  }

  /** One TSPService; no DigitalId when c is null. */
  static String svc(String type, String status, X509Certificate c) throws Exception
  {
    // When c is null, ServiceDigitalIdentity is left empty. The Name is the type and status joined
    // by a space, e.g. svc("CA/QC", "granted", x) is named "CA/QC granted", the name the first
    // test asserts.
    return "<TSPService><ServiceInformation><ServiceTypeIdentifier>http://uri.etsi.org/TrstSvc/Svctype/" + type
        + "</ServiceTypeIdentifier><ServiceName><Name xml:lang=\"en\">" + type + " " + status + "</Name></ServiceName>"
        + "<ServiceDigitalIdentity>" + (c == null ? "" : "<DigitalId><X509Certificate>" + Base64.toBase64String(c.getEncoded())
        + "</X509Certificate></DigitalId>") + "</ServiceDigitalIdentity><ServiceStatus>" + ST + status
        + "</ServiceStatus></ServiceInformation></TSPService>";
  }

  /** A national list with one provider of these services. */
  static String national(String... services)
  {
    StringBuilder b = new StringBuilder();
    for (String s : services)
      b.append(s);
    // The EUgeneric type marks a national list with no pointers in SchemeInformation, and every
    // given service goes into the single provider TSP A.
    return list("EUgeneric", "", "<TrustServiceProviderList><TrustServiceProvider><TSPInformation><TSPName>"
        + "<Name xml:lang=\"en\">TSP A</Name></TSPName></TSPInformation><TSPServices>" + b
        + "</TSPServices></TrustServiceProvider></TrustServiceProviderList>");
  }

  /** A list of lists: national lists aa.xml and bb.xml at http://127.0.0.1:port and a PDF to be ignored. */
  static String lotl(int port) throws Exception
  {
    // Three pointers in the order aa.xml, x.pdf, bb.xml. Each lists both the root and the operator
    // certificate as identities, and each has a MIME type, application/pdf only for x.pdf, so two
    // pointers are expected back (see assertPointers).
    String p = "";
    for (String name : new String[] { "aa.xml", "x.pdf", "bb.xml" })
      p += "<OtherTSLPointer><ServiceDigitalIdentities><ServiceDigitalIdentity><DigitalId><X509Certificate>"
          + Base64.toBase64String(ca.cert.getEncoded()) + "</X509Certificate></DigitalId></ServiceDigitalIdentity>"
          + "<ServiceDigitalIdentity><DigitalId><X509Certificate>" + Base64.toBase64String(op.cert.getEncoded())
          + "</X509Certificate></DigitalId></ServiceDigitalIdentity></ServiceDigitalIdentities>"
          + "<TSLLocation>http://127.0.0.1:" + port + "/files/" + name + "</TSLLocation><AdditionalInformation>"
          + "<OtherInformation><ns3:MimeType xmlns:ns3=\"http://uri.etsi.org/02231/v2/additionaltypes#\">"
          + (name.endsWith(".pdf") ? "application/pdf" : "application/vnd.etsi.tsl+xml")
          + "</ns3:MimeType></OtherInformation></AdditionalInformation></OtherTSLPointer>";
    // For a list of lists the pointers sit inside SchemeInformation and the body is empty.
    return list("EUlistofthelists", "<PointersToOtherTSL>" + p + "</PointersToOtherTSL>", "");
  }

  static String list(String type, String inInfo, String body)
  {
    // Every list gets sequence number 42, scheme name XX:Test list, operator Test Operator and the
    // issue time the first test checks. The root carries Id tsl.
    return "<TrustServiceStatusList xmlns=\"http://uri.etsi.org/02231/v2#\" Id=\"tsl\"><SchemeInformation>"
        + "<TSLSequenceNumber>42</TSLSequenceNumber><TSLType>http://uri.etsi.org/TrstSvc/TrustedList/TSLType/" + type
        + "</TSLType><SchemeOperatorName><Name xml:lang=\"en\">Test Operator</Name></SchemeOperatorName>"
        + "<SchemeName><Name xml:lang=\"en\">XX:Test list</Name></SchemeName>"
        + "<ListIssueDateTime>2024-01-02T03:04:05Z</ListIssueDateTime>" + inInfo + "</SchemeInformation>" + body
        + "</TrustServiceStatusList>";
  }

  /** Signs xml enveloped as the operator (signing time SIGNED) with env, or a plain enveloped envelope when null. */
  static byte[] sign(String xml, SignedXMLEnvelope env) throws Exception
  {
    // A given env lets a caller preset options such as time-stamping. The XML is read as UTF-8 and
    // signed under tslop with time SIGNED, and the signed bytes are returned.
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    (env == null ? new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED) : env).addSigner("tslop", "S1", SIGNED,
        new ByteArrayInputStream(xml.getBytes("UTF-8")), out);
    return out.toByteArray();
  }

  static String serve(String name, byte[] data) throws Exception
  {
    // Writing again replaces an earlier file of the same name. The returned URL uses the server's
    // plain-http base URL.
    Files.write(new File(server.getFolder(), name).toPath(), data);
    return server.getBaseUrl() + "/files/" + name;
  }

  /** A pointer at url whose CertDB trusts these certificates. */
  static TSLPointer pointer(String url, X509Certificate... trusted) throws Exception
  {
    TSLPointer p = new TSLPointer();
    p.setUrl(url);
    // Each pointer gets its own store, named with System.nanoTime so that several pointers in one
    // test never share a file. In these tests true is passed for a new path and false when a
    // stored file is reopened.
    CertDB db = new CertDB(new File(tmp.getRoot(), "trust" + System.nanoTime()).getPath(), PIN, true);
    for (X509Certificate c : trusted)
      db.add(db.canImport(c.getEncoded()));
    p.setCacerts(db);
    return p;
  }

  static void assertFails(TSLPointer p)
  {
    try
    {
      // Only a CapiException with code 50040 passes. Any other exception propagates and fails the
      // test, and a successful parse reaches fail.
      new TSL(p, nc, null, false);
      fail("accepted " + p.getUrl());
    }
    catch (CapiException e)
    {
      assertEquals(50040, e.getErrorCode());
    }
  }

  static String ski(X509Certificate c) throws Exception
  {
    // Base64 of the SubjectKeyIdentifier extension value, the form compared with
    // getNot_importable_ski entries.
    return Base64.toBase64String(SubjectKeyIdentifier.fromExtensions(new JcaX509CertificateHolder(c).getExtensions())
        .getKeyIdentifier());
  }

  static String hex(String alg, byte[] data) throws Exception
  {
    // Lowercase hex. signerCertificateDigest upper-cases one result to show that the comparison
    // ignores case.
    return Hex.toHexString(MessageDigest.getInstance(alg).digest(data));
  }

  @Test
  public void nationalListIsDownloadedVerifiedAndParsed() throws Exception
  {
    // Of the five services, only CA/QC granted with qc[0] and TSA/QTST withdrawn with qc[2] are
    // expected to remain. The CA/PKC service, the unknown status bogus and the service without a
    // certificate are all dropped, as the size of 2 below asserts.
    String url = serve("it.xml", sign(national(svc("CA/QC", "granted", qc[0]), svc("CA/PKC", "granted", qc[1]),
        svc("TSA/QTST", "withdrawn", qc[2]), svc("CA/QC", "bogus", qc[3]), svc("CA/QC", "granted", null)), null));
    // Only the root CA is in the pointer's store, yet the list signed with the operator key is
    // accepted and the operator is reported as signer.
    TSL t = new TSL(pointer(url, ca.cert), nc, null, false);
    assertEquals(TSL.typeEUgeneric, t.getType());
    assertEquals(42, t.getSequenceNumber());
    assertEquals("XX:Test list", t.getSchemeName());
    assertEquals("Test Operator", t.getSchemeOper());
    assertEquals(TSL.parseXMLTime("2024-01-02T03:04:05Z"), t.getIssueDate());
    assertEquals(SIGNED, t.getSignTime());
    assertTrue(t.isTslSigned());
    assertEquals(op.cert, t.getTslSignerCertificate());
    // A national list carries no pointers, so getTSLLocations gives null rather than an empty
    // list.
    assertNull(t.getTSLLocations());
    assertEquals(1, t.getTrustServiceProvider().size());
    assertEquals("TSP A", t.getTrustServiceProvider().get(0).getName());
    Vector<TSPService> s = t.getTrustServiceProvider().get(0).getTSPService();
    assertEquals(2, s.size());
    assertEquals("CA/QC granted", s.get(0).getName());
    assertEquals(TSL.granted, s.get(0).getStatus());
    assertEquals(qc[0], s.get(0).getCertificates().get(0));
    assertEquals(TSL.withdrawn, s.get(1).getStatus());
    assertEquals(qc[2], s.get(1).getCertificates().get(0));
  }

  @Test
  public void untrustedSignerChangedListAndUnsignedListFail() throws Exception
  {
    byte[] signed = sign(national(svc("CA/QC", "granted", qc[0])), null);
    // Trusting only qc[0], which did not sign, must make the download fail.
    TSLPointer p = pointer(serve("a1.xml", signed), qc[0]);
    assertFails(p);
    // A pointer with no CertDB at all fails with the same code.
    TSLPointer noStore = new TSLPointer();
    noStore.setUrl(p.getUrl());
    assertFails(noStore);
    // Adding the operator's SKI to getNot_importable_ski of the same pointer makes the list
    // accepted, although its store still holds only qc[0].
    p.getNot_importable_ski().add(ski(op.cert));
    assertEquals(op.cert, new TSL(p, nc, null, false).getTslSignerCertificate());
    // Replacing one provider name in the signed bytes breaks the signature, so the list fails even
    // with the root trusted.
    assertFails(pointer(serve("a2.xml", new String(signed, "UTF-8").replace("TSP A", "TSP B").getBytes("UTF-8")), ca.cert));
    // An unsigned list fails too.
    assertFails(pointer(serve("a3.xml", national(svc("CA/QC", "granted", qc[0])).getBytes("UTF-8")), ca.cert));
  }

  @Test
  public void signerCertificateDigest() throws Exception
  {
    TSL t = new TSL(pointer(serve("b.xml", sign(national(svc("CA/QC", "granted", qc[0])), null)), ca.cert), nc, null, false);
    byte[] der = op.cert.getEncoded();
    // Digests of the operator's DER: the right algorithm and certificate give true in either hex
    // case, while a SHA-256 value under the SHA-1 id, or the root's digest, gives false.
    assertTrue(t.verifySignerCertificateDigest(TSL.HASH_ALG_SHA1, hex("SHA-1", der)));
    assertTrue(t.verifySignerCertificateDigest(TSL.HASH_ALG_SHA256, hex("SHA-256", der).toUpperCase()));
    assertFalse(t.verifySignerCertificateDigest(TSL.HASH_ALG_SHA1, hex("SHA-256", der)));
    assertFalse(t.verifySignerCertificateDigest(TSL.HASH_ALG_SHA256, hex("SHA-256", ca.cert.getEncoded())));
  }

  /** Pointers of a list of lists: MIME type filter, https rewriting, trust of each pointer. */
  static void assertPointers(List<TSLPointer> l, String scheme) throws Exception
  {
    // Two of the three pointers survive because x.pdf's MIME type filters it out, and order is
    // kept, so aa.xml comes first.
    assertEquals(2, l.size());
    // lotl writes http URLs, so the expected scheme shows whether the caller's settings rewrote
    // them to https.
    assertEquals(scheme + "://127.0.0.1:" + server.getPort() + "/files/aa.xml", l.get(0).getUrl());
    assertTrue(l.get(1).getUrl().endsWith("/files/bb.xml"));
    // contains returns the item or null: each pointer's store holds the root, while the operator
    // certificate is only recorded by SKI as not importable.
    assertNotNull(l.get(0).getCacerts().contains(ca.cert.getEncoded()));
    assertNull(l.get(0).getCacerts().contains(op.cert.getEncoded()));
    assertEquals(l.get(0).getNot_importable_ski().get(0), ski(op.cert));
  }

  @Test
  public void listOfListsGivesTheNationalListPointers() throws Exception
  {
    String url = serve("lotl.xml", sign(lotl(server.getPort()), null));
    TSL t = new TSL(pointer(url, ca.cert), nc, null, false);
    assertEquals(TSL.typeEUlistofthelists, t.getType());
    assertNull(t.getTrustServiceProvider());
    // A last constructor argument of false yields https pointers, and true keeps them http.
    assertPointers(t.getTSLLocations(), "https");
    assertPointers(new TSL(pointer(url, ca.cert), nc, null, true).getTSLLocations(), "http");

    // URL_ListOfList is static and shared. It is replaced by a pointer that trusts the root so the
    // factory accepts the local list, and the finally block restores it for later tests.
    TSLPointer builtIn = TSL.URL_ListOfList;
    TSL.URL_ListOfList = pointer(url, ca.cert);
    try
    {
      TSLParserFactory f = new TSLParserFactory();
      // The factory rewrites to https until setForceHTTPSConnections(false) is called.
      assertPointers(f.parseListOfTSL(url), "https");
      f.setForceHTTPSConnections(false);
      assertPointers(f.parseListOfTSL(url), "http");
      // parseListOfList returns the same pointers as URL strings, bb.xml second and in plain http
      // now that forcing is off.
      List<String> urls = f.parseListOfList(url);
      assertEquals(2, urls.size());
      assertEquals(server.getBaseUrl() + "/files/bb.xml", urls.get(1));
    }
    finally
    {
      TSL.URL_ListOfList = builtIn;
    }
  }

  @Test
  public void prefixedListOfListsKeepsItsPointers() throws Exception
  {
    // Adds the tsl: prefix to every element whose name starts with a capital letter and binds the
    // namespace to that prefix, e.g. <TSLType> becomes <tsl:TSLType>; ns3:MimeType starts in
    // lowercase and keeps its own prefix. The pointers must still be found.
    String xml = lotl(server.getPort()).replaceAll("<(/?)([A-Z])", "<$1tsl:$2").replace("xmlns=", "xmlns:tsl=");
    String url = serve("lotl-tsl.xml", sign(xml, null));
    assertPointers(new TSL(pointer(url, ca.cert), nc, null, true).getTSLLocations(), "http");
  }

  @Test
  public void stateListUpdatesTheCertDBByServiceStatus() throws Exception
  {
    String path = new File(tmp.getRoot(), "d.cdb").getPath();
    CertDB cdb = new CertDB(path, PIN, true);
    CertDBItem old = cdb.canImport(qc[0].getEncoded());
    // qc[0] is stored with trust 0 first, so its granted service must raise the trust to 2.
    old.setTrust(0);
    cdb.add(old);
    // qc[4] is already in the store, and its withdrawn service must remove it; qc[5] is withdrawn
    // without being stored.
    cdb.add(cdb.canImport(qc[4].getEncoded()));
    cdb.store();
    String url = serve("d.xml", sign(national(svc("CA/QC", "granted", qc[0]), svc("CA/QC", "granted", qc[1]),
        svc("CA/QC", "recognisedatnationallevel", qc[2]), svc("CA/QC", "undersupervision", qc[3]),
        svc("CA/QC", "withdrawn", qc[4]), svc("CA/QC", "withdrawn", qc[5])), null));
    TSLParserFactory f = new TSLParserFactory();
    // The expected return of 6 equals nServices below.
    assertEquals(6, f.parseEUStateList(pointer(url, ca.cert), cdb, path, PIN));
    TSLParserFactory.ParsingResults r = f.parsingResults;
    // Tallies in array order: 1 provider and 6 services; by status 2 granted, 1 recognised at
    // national level, 1 under supervision and 2 withdrawn; then 2 trusted, 1 warning, 1 untrusted,
    // 2 to remove, 1 skipped, 0 errors and 2 parsed entries.
    assertArrayEquals(new int[] { 1, 6, 2, 1, 1, 2, 2, 1, 1, 2, 1, 0, 2 }, new int[] { r.nProviders, r.nServices, r._granted,
        r._recognisedatnationallevel, r._undersupervision, r._withdrawn, r.nTrusted, r.nWarning, r.nUntrusted, r.nRemove,
        r.nSkipped, r.nErrors, r.parsed.size() });
    CertDB reopened = new CertDB(path, PIN, false);
    // After reopening from disk, granted and recognised-at-national-level certificates must have
    // trust 2 and the one under supervision trust 0, each keeping its service status. Both
    // withdrawn certificates must be absent.
    int[] trust = { 2, 2, 2, 0 };
    String[] status = { TSL.granted, TSL.granted, TSL.recognisedatnationallevel, TSL.undersupervision };
    for (int i = 0; i < 4; i++)
    {
      CertDBItem item = reopened.contains(qc[i].getEncoded());
      assertEquals(trust[i], item.getTrust());
      assertEquals(status[i], item.getStatus());
    }
    assertNull(reopened.contains(qc[4].getEncoded()));
    assertNull(reopened.contains(qc[5].getEncoded()));
    try
    {
      // Opening with a different PIN must throw CertDBException with code 80001.
      new CertDB(path, "0000", false);
      fail("the CertDB opened with a wrong PIN");
    }
    catch (CertDBException e)
    {
      assertEquals(80001, e.getErrorCode());
    }
  }

  /** Over the stand-in's HTTPS port: updateCDB_EU_TSL (through the 3-argument TSL constructor) always rewrites http: pointers to https:. */
  @Test
  public void listOfListsUpdatesTheCertDBFromTwoNationalLists() throws Exception
  {
    // The default socket factory is JVM-wide. It is swapped for one from the server's SSL context
    // so https downloads can reach the local HTTPS port, and both it and URL_ListOfList are
    // restored in finally.
    SSLSocketFactory sf = HttpsURLConnection.getDefaultSSLSocketFactory();
    TSLPointer builtIn = TSL.URL_ListOfList;
    HttpsURLConnection.setDefaultSSLSocketFactory(server.getSslContext().getSocketFactory());
    try
    {
      // aa.xml and bb.xml are the names the list of lists points to. Each has one granted service
      // on a different certificate.
      serve("aa.xml", sign(national(svc("CA/QC", "granted", qc[0])), null));
      serve("bb.xml", sign(national(svc("TSA/QTST", "granted", qc[1])), null));
      // The pointers are built on the HTTPS port, so the https rewrite still leads to a listening
      // port.
      TSLPointer p = pointer(serve("lotl-e.xml", sign(lotl(server.getHttpsPort()), null)), ca.cert);
      TSL.URL_ListOfList = p;
      TSLParserFactory f = new TSLParserFactory();
      String path = new File(tmp.getRoot(), "e1.cdb").getPath();
      // Parsing the two national lists into a fresh store is expected to return 2.
      assertEquals(2, f.parseEULists(new Vector<TSLPointer>(f.parseListOfTSL(p.getUrl())), new CertDB(path, PIN, true), path, PIN));
      String path2 = new File(tmp.getRoot(), "e2.cdb").getPath();
      // updateCDB_EU_TSL must reach the same result in a second store; both stores are then
      // reopened and must give trust 2 for both certificates.
      f.updateCDB_EU_TSL(p, path2, PIN, true);
      for (String cdb : new String[] { path, path2 })
      {
        CertDB db = new CertDB(cdb, PIN, false);
        assertEquals(2, db.contains(qc[0].getEncoded()).getTrust());
        assertEquals(2, db.contains(qc[1].getEncoded()).getTrust());
      }
    }
    finally
    {
      TSL.URL_ListOfList = builtIn;
      HttpsURLConnection.setDefaultSSLSocketFactory(sf);
    }
  }

  @Test
  public void tslHash() throws Exception
  {
    byte[] data = national(svc("CA/QC", "granted", qc[0])).getBytes("UTF-8");
    TSLParserFactory f = new TSLParserFactory();
    // The hash is the SHA-256 hex of the served bytes, which are unsigned here. A missing file
    // yields the empty string rather than an exception.
    assertEquals(hex("SHA-256", data), f.GetTSLHash(serve("f.xml", data)));
    assertEquals("", f.GetTSLHash(server.getBaseUrl() + "/files/missing.xml"));
  }

  @Test
  public void olderConstructorsReadAFileUrlAndDownloadThroughHttpsClient() throws Exception
  {
    String url = serve("g.xml", sign(national(svc("CA/QC", "granted", qc[0])), null));
    // A file: URI read through the one-argument constructor still parses the services but reports
    // the list as neither signed nor validly signed.
    TSL t = new TSL(pointer(new File(server.getFolder(), "g.xml").toURI().toString()));
    assertEquals("TSP A", t.getTrustServiceProvider().get(0).getName());
    assertFalse(t.isTslSigned());
    assertFalse(t.isValidSignature());
    // The download and verification must work both with an explicit HttpsClient and with null.
    for (HttpsClient client : new HttpsClient[] { new HttpsClient(), null })
    {
      t = new TSL(pointer(url, ca.cert), client);
      assertTrue(t.isTslSigned());
      assertEquals(op.cert, t.getTslSignerCertificate());
      assertEquals(TSL.granted, t.getTrustServiceProvider().get(0).getTSPService().get(0).getStatus());
    }
  }

  @Test(timeout = 30000)
  public void factoryNetworkSettingsReachTheDownload() throws Exception
  {
    byte[] data = "<x/>".getBytes("UTF-8");
    // viaProxy uses the reserved .invalid domain, which cannot resolve, so it can only succeed
    // when requests go through a proxy at the server's port.
    String url = serve("h.xml", data), hash = hex("SHA-256", data), viaProxy = "http://tsl.invalid/files/h.xml";
    // silent accepts connections (backlog 1) but never answers; closed yields a local port where
    // nothing listens.
    ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
    closed.close();
    try
    {
      TSLParserFactory f = new TSLParserFactory();
      NetworkConfig proxied = new NetworkConfig();
      proxied.setProxy("127.0.0.1");
      proxied.setProxyPort("" + server.getPort());
      // setNetworkConfig returns false for null and true for the proxied config, which then routes
      // viaProxy through the server.
      assertFalse(f.setNetworkConfig(null));
      assertTrue(f.setNetworkConfig(proxied));
      assertEquals(hash, f.GetTSLHash(viaProxy));

      f.setProxyParams(true, "127.0.0.1", closed.getLocalPort(), null, null, null, null, "127.0.0.1");
      assertTrue(f.HasProxy());
      assertEquals(hash, f.GetTSLHash(url));
      assertEquals("", f.GetTSLHash(viaProxy));
      f.setProxyParams(true, "127.0.0.1", server.getPort(), null, null, null, null, null);
      assertEquals(hash, f.GetTSLHash(viaProxy));
      f.setProxyParams(false, null, 0, null, null, null, null, null);
      assertFalse(f.HasProxy());
      assertEquals(hash, f.GetTSLHash(url));

      // The 300 ms read timeout against the silent socket must end the download with an empty hash
      // well inside the test's 30 s limit.
      f.setConnectionTimeout(2000);
      f.setReadTimeout(300);
      assertEquals("", f.GetTSLHash("http://127.0.0.1:" + silent.getLocalPort() + "/files/h.xml"));
    }
    finally
    {
      silent.close();
    }
  }

  @Test
  public void timeStampedListGivesTheTimeStampAsSignTime() throws Exception
  {
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    // Time-stamps through the server's /tsa path with SHA-256. The sign time read back must then
    // be the time-stamp's time and not SIGNED.
    env.setSignatureTimeStampParams(server.getBaseUrl() + "/tsa", "SHA-256", null, true, new HttpsClient());
    // Rounded down to whole seconds so that a time-stamp time without milliseconds, taken in the
    // same second, still passes; e.g. 12345 ms becomes 12000.
    long before = System.currentTimeMillis() / 1000 * 1000;
    String url = serve("ts.xml", sign(national(svc("CA/QC", "granted", qc[0])), env));
    Date signTime = new TSL(pointer(url, ca.cert), nc, null, false).getSignTime();
    assertTrue(signTime + " is not the time stamp", signTime.getTime() >= before && signTime.getTime() <= System.currentTimeMillis());
  }
}
