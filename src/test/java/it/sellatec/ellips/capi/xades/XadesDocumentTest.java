/*
 * Signs a small XML document, and other inputs, with XadesDocument from XadesSignatureOptions,
 * then checks the output by parsing it back with SignedXMLEnvelope and by reading its DOM. setUp
 * initialises Apache XML Security, starts the StandIn server, creates a CA and a signer whose
 * certificate names a CRL file and an OCSP path on that server, and writes that CRL so the server
 * can serve it. Most tests build options with opts, sign to a file with sign and chain these calls
 * to add further signatures; verifies, checks and fails are the shared assertions.
 */
package it.sellatec.ellips.capi.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sellatec.ellips.capi.TestPki;
import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.FileInputHandler;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.TimeStampOptions;
import it.sellatec.ellips.capi.xades.exception.XadesModeException;
import it.sellatec.ellips.capi.xml.CounterSignedXMLEnvelope;
import it.sellatec.ellips.capi.xml.SignedXMLEnvelope;
import it.sellatec.ellips.stubs.StandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.util.encoders.Base64;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Each test uses its own file names in the class's temporary folder. A chained signing reads the
 * file that the previous step wrote.
 */
public class XadesDocumentTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static TestPki.Id ca, signer;
  static StandIn standIn;
  /**
   * Namespaces of XML-DSig, XAdES 1.3.2 and the WS-Security utility schema, used for
   * namespace-aware lookups.
   */
  static final String DS = "http://www.w3.org/2000/09/xmldsig#", XADES = "http://uri.etsi.org/01903/v1.3.2#",
      WSU = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd";
  /**
   * The root Id D1 is the target for setXmlTargetID, and the empty sigs element is where
   * setXmlSignatureLocation puts a signature.
   */
  static final String DOC = "<doc Id=\"D1\"><title>Invoice</title><note>draft</note><total>100</total><sigs/></doc>";

  @BeforeClass
  public static void setUp() throws Exception
  {
    // The library must be initialised before the Canonicalizer, Transforms and XMLSignature calls
    // the tests make.
    org.apache.xml.security.Init.init();
    standIn = new StandIn(0, 0, tmp.newFolder("files"));
    standIn.start();
    ca = TestPki.ca("CN=Test CA,O=Test,C=IT");
    // The CRL and OCSP URLs go into the signer's certificate and point at this server; the LT test
    // expects revocation data from both.
    signer = TestPki.issue("CN=Mario Rossi,O=Test,C=IT", ca, false, standIn.getBaseUrl() + "/files/ca.crl", standIn.getBaseUrl() + "/ocsp");
    // The CRL is written to the path named in the certificate before any signing takes place.
    Files.write(new File(standIn.getFolder(), "ca.crl").toPath(), TestPki.crl(ca));
  }

  @AfterClass
  public static void tearDown()
  {
    standIn.stop();
  }

  static File file(String name, String content) throws Exception
  {
    File f = new File(tmp.getRoot(), name);
    Files.write(f.toPath(), content.getBytes("UTF-8"));
    return f;
  }

  static XadesSignatureOptions opts(File in, SignatureMode mode)
  {
    XadesSignatureOptions o = new XadesSignatureOptions();
    o.setInput(new FileInputHandler(in));
    o.setSignatureMode(mode);
    return o;
  }

  /** Signs as a caller does and writes the returned document into name. */
  static File sign(XadesSignatureOptions o, String name) throws Exception
  {
    // The input handler from the options also goes to the XadesDocument constructor; the last
    // argument is null.
    return write(new XadesDocument(o.getInput()).createXadesSignature(o, signer.cert, signer.keys.getPrivate(), null), name);
  }

  static File write(Document d, String name) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Serialises the DOM and stores it as UTF-8 text, so a further signing reads it from file like
    // any other input.
    XMLUtils.outputDOM(d, out);
    return file(name, out.toString("UTF-8"));
  }

  /** Parses a signed file again; each of its n signatures verifies with the signer's certificate. */
  static void verifies(File f, int n) throws Exception
  {
    // The temporary root as base URI lets relative references such as d1.txt resolve.
    SignedXMLEnvelope env = new SignedXMLEnvelope(new ByteArrayInputStream(Files.readAllBytes(f.toPath())),
        tmp.getRoot().toURI().toString());
    assertEquals(n, env.listSigners().length);
    for (int i = 0; i < n; i++)
      assertEquals(Util.base64EncodeStr(signer.cert.getEncoded()), env.verify(i).replaceAll("\\s", ""));
  }

  static Document dom(File f) throws Exception
  {
    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    // Namespace awareness is needed by getElementsByTagNameNS and getLocalName in the tests.
    dbf.setNamespaceAware(true);
    return dbf.newDocumentBuilder().parse(f);
  }

  static NodeList all(File f, String ns, String name) throws Exception
  {
    return dom(f).getElementsByTagNameNS(ns, name);
  }

  static void fails(XadesSignatureOptions o, String message, int code)
  {
    try
    {
      sign(o, "never.xml");
      fail("signed: " + message);
    }
    catch (CapiException e)
    {
      // Only a CapiException whose message contains the given text and whose code matches passes.
      // Any other exception becomes an AssertionError with it as cause, and a successful signing
      // reaches fail.
      assertTrue(e.getMessage(), e.getMessage().contains(message));
      assertEquals(code, e.getErrorCode());
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  // a key on a secure signature-creation device (QcSSCD statement) signs through verifiedSign with
  // the SHA-1 that the SignatureMethod declares
  @Test
  public void qcSscdCertificateSignsSha1ThroughVerifiedSign() throws Exception
  {
    // The qCStatements extension holds one QCStatement with the QcSSCD identifier.
    TestPki.Id qc = TestPki.issue("CN=Anna Verdi,O=Test,C=IT", ca, false, null, null, new Extension(Extension.qCStatements, false,
        new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)).getEncoded()));
    XadesSignatureOptions o = opts(file("q.xml", DOC), SignatureMode.ENVELOPED);
    o.setDigestAlgorithm(DigestAlgorithm.SHA1);
    File f = write(new XadesDocument(o.getInput()).createXadesSignature(o, qc.cert, qc.keys.getPrivate(), null), "q-signed.xml");
    SignedXMLEnvelope env = new SignedXMLEnvelope(new ByteArrayInputStream(Files.readAllBytes(f.toPath())), tmp.getRoot().toURI().toString());
    // Only the first signature is checked, against the qualified certificate rather than the usual
    // signer's.
    assertEquals(Util.base64EncodeStr(qc.cert.getEncoded()), env.verify(0).replaceAll("\\s", ""));
  }

  // enveloped signature with Id, signing time, target ID, location and transforms; with SHA-1 the
  // SigningCertificate digest must be SHA-1 too
  @Test
  public void envelopedWithOptionsAndTransformsVerifies() throws Exception
  {
    File xsl = file("t.xsl", "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"text\"/><xsl:template match=\"/\">T=<xsl:value-of select=\"//total\"/></xsl:template></xsl:stylesheet>");
    XadesSignatureOptions o = opts(file("a.xml", DOC), SignatureMode.ENVELOPED);
    o.setDigestAlgorithm(DigestAlgorithm.SHA1);
    o.setSignerId("S-A");
    o.setSigningTime(new Date(1500000000000L));
    o.setXmlTargetID("D1");
    o.setXmlSignatureLocation("sigs");
    // Three XPath 2 filters (intersect /doc, subtract /doc/note, union /doc/title), one XPath
    // filter that leaves out note, and an XSLT given by file path. The second Reference must hold
    // six transforms, one more than the five listed.
    o.setXmlTransforms(Arrays.asList(new XadesTransformation(Transforms.TRANSFORM_XPATH2FILTER, "intersect", "/doc", null, null),
        new XadesTransformation(Transforms.TRANSFORM_XPATH2FILTER, "subtract", "/doc/note", null, null),
        new XadesTransformation(Transforms.TRANSFORM_XPATH2FILTER, "union", "/doc/title", null, null),
        new XadesTransformation(Transforms.TRANSFORM_XPATH, "not(ancestor-or-self::note)"),
        new XadesTransformation(Transforms.TRANSFORM_XSLT, xsl.getPath())));
    File f = sign(o, "a-signed.xml");
    verifies(f, 1);
    Document d = dom(f);
    Element sig = (Element) d.getElementsByTagNameNS(DS, "Signature").item(0);
    assertEquals("S-A", sig.getAttribute("Id"));
    assertEquals("sigs", sig.getParentNode().getNodeName());
    assertEquals(6, ((Element) d.getElementsByTagNameNS(DS, "Reference").item(1)).getElementsByTagNameNS(DS, "Transform").getLength());
    // 1500000000000 ms falls on 13 or 14 July 2017 in any time zone, so only the prefix 2017-07-1
    // is checked.
    assertTrue(d.getElementsByTagNameNS(XADES, "SigningTime").item(0).getTextContent().startsWith("2017-07-1"));
    // With SHA-1 chosen, the CertDigest of SigningCertificate must name the SHA-1 XAdES id and
    // hold the SHA-1 of the signer's DER.
    Element certDigest = (Element) d.getElementsByTagNameNS(XADES, "CertDigest").item(0);
    assertEquals(DigestAlgorithm.SHA1.getXadesID(), ((Element) certDigest.getElementsByTagNameNS(DS, "DigestMethod").item(0)).getAttribute("Algorithm"));
    assertTrue(Arrays.equals(MessageDigest.getInstance("SHA-1").digest(signer.cert.getEncoded()),
        Base64.decode(certDigest.getElementsByTagNameNS(DS, "DigestValue").item(0).getTextContent())));
  }

  static void modeRefused(File in, SignatureMode mode, SignatureMode suggested) throws Exception
  {
    try
    {
      sign(opts(in, mode), "never.xml");
      fail(mode + " added");
    }
    catch (XadesModeException e)
    {
      // The refused mode must raise XadesModeException with the expected suggested mode, which may
      // be null.
      assertEquals(suggested, e.getSuggestedMode());
    }
  }

  // enveloped co-signature, and the modes checkCanAdd refuses on a signed document
  @Test
  public void coSignatureAndModeRules() throws Exception
  {
    // Signs b.xml enveloped, then signs that output enveloped again, so the file has two
    // signatures that verify.
    File f = sign(opts(sign(opts(file("b.xml", DOC), SignatureMode.ENVELOPED), "b1.xml"), SignatureMode.ENVELOPED), "b2.xml");
    verifies(f, 2);
    // On an enveloped signature, enveloping is refused with enveloped suggested. On an enveloping
    // or a detached-internal signature, enveloped is refused with detached-internal suggested.
    modeRefused(f, SignatureMode.ENVELOPING, SignatureMode.ENVELOPED);
    modeRefused(sign(opts(file("b3.xml", DOC), SignatureMode.ENVELOPING), "b3s.xml"), SignatureMode.ENVELOPED, SignatureMode.DETACHED_INTERNAL);
    modeRefused(sign(opts(file("b4.xml", DOC), SignatureMode.DETACHED_INTERNAL), "b4s.xml"), SignatureMode.ENVELOPED, SignatureMode.DETACHED_INTERNAL);
    // a whole-document reference without the subtract filter is broken by any new signature
    modeRefused(file("b5.xml", "<doc><ds:Signature xmlns:ds=\"" + DS + "\"><ds:SignedInfo><ds:Reference URI=\"\"><ds:Transforms>"
        + "<ds:Transform Algorithm=\"" + Transforms.TRANSFORM_ENVELOPED_SIGNATURE + "\"/></ds:Transforms></ds:Reference></ds:SignedInfo>"
        + "</ds:Signature></doc>"), SignatureMode.DETACHED_INTERNAL, null);
  }

  // enveloping signature of an XML file and of a text file with its MIME type
  @Test
  public void envelopingOfXmlAndOfText() throws Exception
  {
    verifies(sign(opts(file("c.xml", DOC), SignatureMode.ENVELOPING), "c-signed.xml"), 1);
    XadesSignatureOptions o = opts(file("c.txt", "first line\nsecond line\n"), SignatureMode.ENVELOPING);
    // The MIME type goes on ds:Object, whose text must equal the file unchanged, line feeds
    // included.
    o.setXmlMimetype("text/plain");
    File f = sign(o, "c-txt.xml");
    verifies(f, 1);
    Element obj = (Element) all(f, DS, "Object").item(0);
    assertEquals("text/plain", obj.getAttribute("MimeType"));
    assertEquals("first line\nsecond line\n", obj.getTextContent());
  }

  // detached signature with extra URIs: one Id per extra reference, DataObjectFormat inside
  // SignedDataObjectProperties
  @Test
  public void detachedWithExtraUris() throws Exception
  {
    XadesSignatureOptions o = opts(file("d.xml", DOC), SignatureMode.DETACHED);
    file("d1.txt", "one");
    file("d2.txt", "two");
    o.setDetachedURI(Arrays.asList("d1.txt", "d2.txt"));
    o.setBaseUri(tmp.getRoot().toURI().toString());
    File f = sign(o, "d-signed.xml");
    verifies(f, 1);
    NodeList refs = all(f, DS, "Reference");
    // Five Reference elements are expected, three of them with an Id and every Id unique; the one
    // whose URI is d.xml supplies docRef.
    assertEquals(5, refs.getLength());
    String docRef = null;
    java.util.Set<String> ids = new java.util.HashSet<String>();
    for (int i = 0; i < refs.getLength(); i++)
    {
      Element r = (Element) refs.item(i);
      if (r.hasAttribute("Id"))
        assertTrue(r.getAttribute("Id"), ids.add(r.getAttribute("Id")));
      if ("d.xml".equals(r.getAttribute("URI")))
        docRef = r.getAttribute("Id");
    }
    assertEquals(3, ids.size());
    Element dof = (Element) all(f, XADES, "DataObjectFormat").item(0);
    assertEquals("SignedDataObjectProperties", dof.getParentNode().getLocalName());
    assertEquals("SignedProperties", dof.getParentNode().getParentNode().getLocalName());
    // DataObjectFormat points at the document's Reference through #Id and holds text/xml.
    assertEquals("#" + docRef, dof.getAttribute("ObjectReference"));
    assertEquals("text/xml", dof.getTextContent());
  }

  // detached-internal signature, then a second one on the signed file; and one beside a signature of
  // an element, with no ds:Object to reference, which signs the whole document but the signatures
  @Test
  public void detachedInternalFirstAndSecond() throws Exception
  {
    File f = sign(opts(file("e.xml", DOC), SignatureMode.DETACHED_INTERNAL), "e1.xml");
    verifies(f, 1);
    // A second detached-internal signature over the first file must leave both verifiable.
    verifies(sign(opts(f, SignatureMode.DETACHED_INTERNAL), "e2.xml"), 2);
    XadesSignatureOptions o = opts(file("e3.xml", DOC), SignatureMode.ENVELOPED);
    o.setXmlTargetID("D1");
    o.setXmlSignatureLocation("sigs");
    // An enveloped signature of element D1 placed in sigs, then a detached-internal one over that
    // file; both must verify.
    verifies(sign(opts(sign(o, "e3s.xml"), SignatureMode.DETACHED_INTERNAL), "e4.xml"), 2);
  }

  /**
   * The path picks the signature to counter-sign, e.g. "0" for the first signature and "0:0" for
   * the first counter-signature of that one; id becomes the new signature's Id.
   */
  static XadesSignatureOptions counterSign(File in, String path, String id) throws Exception
  {
    XadesSignatureOptions o = opts(in, SignatureMode.ENVELOPED);
    o.setSignaturePath(path);
    o.setSignerId(id);
    return o;
  }

  /** Checks the i-th ds:Signature of d (one SignedXMLEnvelope does not reach) with the signer's certificate. */
  static boolean checks(Document d, int i) throws Exception
  {
    // A parsed DOM has no ID-typed attributes, so every Id and wsu:Id is marked as one.
    // Same-document references such as #Timestamp can then resolve when XMLSignature checks the
    // signature.
    NodeList l = d.getElementsByTagName("*");
    for (int j = 0; j < l.getLength(); j++)
    {
      Element e = (Element) l.item(j);
      if (e.hasAttribute("Id"))
        e.setIdAttribute("Id", true);
      if (e.hasAttributeNS(WSU, "Id"))
        e.setIdAttributeNS(WSU, "Id", true);
    }
    // An empty base URI; checkSignatureValue verifies with the public key of the signer's
    // certificate.
    return new XMLSignature((Element) d.getElementsByTagNameNS(DS, "Signature").item(i), "").checkSignatureValue(signer.cert);
  }

  // counter-signatures by signature path, one of them of a counter-signature; a path to no signature fails
  @Test
  public void counterSignaturesByPath() throws Exception
  {
    XadesSignatureOptions o = opts(file("f.xml", DOC), SignatureMode.ENVELOPED);
    o.setSignerId("S1");
    // S1 is signed enveloped, C1 counter-signs signature 0, and C2 counter-signs C1 through path
    // 0:0. The document still has only one top-level signature.
    File f = sign(counterSign(sign(counterSign(sign(o, "f1.xml"), "0", "C1"), "f2.xml"), "0:0", "C2"), "f3.xml");
    verifies(f, 1);
    SignedXMLEnvelope env = new SignedXMLEnvelope(new ByteArrayInputStream(Files.readAllBytes(f.toPath())));
    CounterSignedXMLEnvelope c1 = env.getCounterSignature(0);
    assertEquals(Util.base64EncodeStr(signer.cert.getEncoded()), c1.verify(0).replaceAll("\\s", ""));
    assertEquals(Util.base64EncodeStr(signer.cert.getEncoded()), c1.getCounterSignature(0).verify(0).replaceAll("\\s", ""));
    Document d = dom(f);
    // In document order the signatures are S1, C1 and C2, so item(2) is C2. It sits in a
    // CounterSignature element and its second Reference points at C1's SignatureValue Id.
    Element c2 = (Element) d.getElementsByTagNameNS(DS, "Signature").item(2);
    assertEquals("CounterSignature", c2.getParentNode().getLocalName());
    assertEquals("#SignatureValue-C1", ((Element) c2.getElementsByTagNameNS(DS, "Reference").item(1)).getAttribute("URI"));
    // Path 1 names a second top-level signature that does not exist; code 0 is expected.
    fails(counterSign(f, "1", "C3"), "Invalid Signature Path", 0);
  }

  // counter-signature of a signature made elsewhere: Target of the QualifyingProperties made for a
  // signature that has none (nor an Id), an indented counter-signature, and a path past the
  // counter-signatures
  @Test
  public void counterSignatureOfOtherDocuments() throws Exception
  {
    Document d = dom(file("g.xml", DOC));
    // A plain XML-DSig signature with neither Id nor QualifyingProperties, made directly with the
    // library over the whole document with the enveloped transform.
    XMLSignature xs = new XMLSignature(d, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA256);
    d.getDocumentElement().appendChild(xs.getElement());
    Transforms t = new Transforms(d);
    t.addTransform(Transforms.TRANSFORM_ENVELOPED_SIGNATURE);
    xs.addDocument("", t);
    xs.sign(signer.keys.getPrivate());
    d = dom(sign(counterSign(write(d, "g1.xml"), "0", "C1"), "g2.xml"));
    Element p1 = (Element) d.getElementsByTagNameNS(DS, "Signature").item(0);
    assertTrue(p1.hasAttribute("Id"));
    // Counter-signing gives that signature an Id and adds QualifyingProperties whose Target points
    // at it.
    assertEquals("#" + p1.getAttribute("Id"), ((Element) d.getElementsByTagNameNS(XADES, "QualifyingProperties").item(0)).getAttribute("Target"));
    Element c1 = (Element) d.getElementsByTagNameNS(DS, "Signature").item(1);
    // The whitespace before C1 checks that path 0:0 still finds the counter-signature among text
    // nodes; C2, at item(2), must then verify.
    c1.getParentNode().insertBefore(d.createTextNode("\n  "), c1);
    d = dom(sign(counterSign(write(d, "g3.xml"), "0:0", "C2"), "g4.xml"));
    assertTrue(checks(d, 2));
    // 0:1 points past the only counter-signature of signature 0.
    fails(counterSign(write(d, "g5.xml"), "0:1", "C3"), "Invalid Signature Path", 0);
  }

  static Document soap(File in) throws Exception
  {
    XadesSignatureOptions o = opts(in, SignatureMode.ENVELOPED);
    // The same signer and key as sign, through createSoapSignature with a null last argument.
    return new XadesDocument(o.getInput()).createSoapSignature(o, signer.cert, signer.keys.getPrivate(), null);
  }

  // SOAP WS-Security signature of Timestamp and Body; no wsu:Timestamp, or input that is no XML, fails
  @Test
  public void soapWsSecurity() throws Exception
  {
    // %s becomes the content of wsse:Security, either a wsu:Timestamp or nothing.
    String env = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:wsse=\""
        + "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd\" xmlns:wsu=\"" + WSU
        + "\"><soapenv:Header><wsse:Security>%s</wsse:Security></soapenv:Header><soapenv:Body><op>x</op></soapenv:Body></soapenv:Envelope>";
    Document d = dom(write(soap(file("h.xml", String.format(env, "<wsu:Timestamp/>"))), "h-signed.xml"));
    assertTrue(checks(d, 0));
    NodeList refs = d.getElementsByTagNameNS(DS, "Reference");
    assertEquals("#Timestamp", ((Element) refs.item(0)).getAttribute("URI"));
    // The second reference must point at the wsu:Id that the signing set on soapenv:Body, which
    // had no attributes in the input.
    assertEquals("#" + ((Element) d.getElementsByTagName("soapenv:Body").item(0)).getAttributeNS(WSU, "Id"), ((Element) refs.item(1)).getAttribute("URI"));
    try
    {
      soap(file("h2.xml", String.format(env, "")));
      fail("signed without wsu:Timestamp");
    }
    catch (CapiException e)
    {
      // A missing wsu:Timestamp gives code 1003; plain text input gives code 50025 below.
      assertEquals(1003, e.getErrorCode());
    }
    try
    {
      soap(file("h3.txt", "no xml"));
      fail("signed text as SOAP");
    }
    catch (CapiException e)
    {
      assertEquals(50025, e.getErrorCode());
    }
  }

  static XadesSignatureOptions timeStamped(String name, SignatureLevel level) throws Exception
  {
    XadesSignatureOptions o = opts(file(name, DOC), SignatureMode.ENVELOPED);
    o.setSignatureLevel(level);
    // Time-stamps are requested from the server's /tsa path.
    o.setTimeStampOptions(new TimeStampOptions(standIn.getBaseUrl() + "/tsa"));
    return o;
  }

  static String text(Document d, String name, int i)
  {
    return d.getElementsByTagNameNS(XADES, name).item(i).getTextContent();
  }

  // XAdES-T: the signature time-stamp from TimeStampGenerator covers the SignatureValue
  @Test
  public void levelTAddsSignatureTimeStamp() throws Exception
  {
    File f = sign(timeStamped("t.xml", SignatureLevel.T), "t-signed.xml");
    verifies(f, 1);
    Document d = dom(f);
    TimeStampToken tst = new TimeStampToken(new CMSSignedData(Base64.decode(text(d, "EncapsulatedTimeStamp", 0))));
    // The time-stamp's message imprint must equal the SHA-256 of the canonicalised SignatureValue
    // element.
    byte[] sv = Canonicalizer.getInstance(XadesConstants.canonicalizerWithCommURL).canonicalizeSubtree(d.getElementsByTagNameNS(DS, "SignatureValue").item(0));
    assertTrue(Arrays.equals(MessageDigest.getInstance("SHA-256").digest(sv), tst.getTimeStampInfo().getMessageImprintDigest()));
    // At level T only the TSA certificate is embedded.
    assertEquals(1, d.getElementsByTagNameNS(XADES, "EncapsulatedX509Certificate").getLength());
    assertEquals(Util.base64EncodeStr(standIn.getTsaCertificate().getEncoded()), text(d, "EncapsulatedX509Certificate", 0));
  }

  // XAdES-LT: chain, CRL and OCSP answer embedded, CRLValues before OCSPValues; no CertDB fails
  @Test
  public void levelLtEmbedsChainAndRevocationValues() throws Exception
  {
    // The store holds the CA certificate, which the chain and revocation data at level LT depend
    // on.
    CertDB db = new CertDB(new File(tmp.getRoot(), "lt.db").getPath(), TestPki.PIN, true);
    db.add(new CertDBItem(null, ca.cert.getEncoded()));
    db.store();
    XadesSignatureOptions o = timeStamped("lt.xml", SignatureLevel.LT);
    o.setIncludeCertificateChain(true);
    o.setCertdb(db);
    File f = sign(o, "lt-signed.xml");
    verifies(f, 1);
    Document d = dom(f);
    // Certificate values come with the TSA certificate first, then the CA.
    assertEquals(Util.base64EncodeStr(standIn.getTsaCertificate().getEncoded()), text(d, "EncapsulatedX509Certificate", 0));
    assertEquals(Util.base64EncodeStr(ca.cert.getEncoded()), text(d, "EncapsulatedX509Certificate", 1));
    Element rv = (Element) d.getElementsByTagNameNS(XADES, "RevocationValues").item(0);
    // CRLValues must be the first child of RevocationValues and OCSPValues the last.
    assertEquals("CRLValues", rv.getFirstChild().getLocalName());
    assertEquals("OCSPValues", rv.getLastChild().getLocalName());
    // The embedded CRL must be byte-equal to the file the server serves.
    assertEquals(Util.base64EncodeStr(Files.readAllBytes(new File(standIn.getFolder(), "ca.crl").toPath())), text(d, "EncapsulatedCRLValue", 0));
    BasicOCSPResp ocsp = new BasicOCSPResp(org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(Base64.decode(text(d, "EncapsulatedOCSPValue", 0))));
    // The embedded OCSP answer must be about the signer certificate's serial number.
    assertEquals(signer.cert.getSerialNumber(), ocsp.getResponses()[0].getCertID().getSerialNumber());
    o.setCertdb(null);
    // Without a CertDB, LT signing must fail with Empty CDB and code 50040.
    fails(o, "Empty CDB", 50040);
  }
}
