/*
 * Exercises SignedXMLEnvelope signing and parsing in enveloped, enveloping and detached modes,
 * plus co-signing, counter-signing and XAdES unsigned properties. setUp builds one CA and two
 * end-entity identities, each kept in a token reachable by alias; every signature uses the fixed
 * WHEN time so the signing time can be checked exactly. Helpers sign into a byte array and reparse
 * it, compare the certificate verify returns with the expected one, and turn a CapiException into
 * its error code. edit parses signed output into a namespace-aware DOM, applies a change and
 * serialises it again, so a test can tamper with or extend a signature and then parse the result.
 */
package it.sellatec.ellips.capi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import it.sellatec.ellips.capi.TestPki;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.KeyStoreToken;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.concurrent.Callable;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.utils.XMLUtils;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.IssuerSerial;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignedXMLEnvelopeTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * The CA and the two signer identities shared by all tests; only the second one's token is kept,
   * for tests that hand a token in directly.
   */
  static TestPki.Id ca, mario, luigi;
  static KeyStoreToken luigiToken;
  /**
   * Fixed signing time; parsedEnvelopeReportsSignerReferencesAndAlgorithms checks getSigningTime
   * against these milliseconds.
   */
  static final Date WHEN = new Date(1700000000000L);
  /**
   * Full algorithm URIs as setDigestAlg takes them; getSignerDigestAlg reports short names such as
   * SHA1 instead.
   */
  static final String SHA1 = "http://www.w3.org/2000/09/xmldsig#sha1", SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256";
  static final String DS = "http://www.w3.org/2000/09/xmldsig#", XADES = "http://uri.etsi.org/01903/v1.3.2#";

  static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
      + "<doc xmlns:inv=\"urn:inv\"><title>Invoice</title><!--note--><inv:total>100</inv:total></doc>";

  @BeforeClass
  public static void setUp() throws Exception
  {
    // a quoted value and an e-mail address in the issuer: verify compares it through RFC4519InternalStyle
    ca = TestPki.ca("CN=Test CA,O=Acme\\, S.p.A.,E=ca@acme.it,C=IT");
    mario = TestPki.issue("CN=Mario Rossi,O=Test,C=IT", ca, false, null, null);
    luigi = TestPki.issue("CN=Luigi Bianchi,O=Test,C=IT", ca, false, null, null);
    TestPki.token(tmp.getRoot(), "sxe-mario", mario, ca.cert);
    luigiToken = TestPki.token(tmp.getRoot(), "sxe-luigi", luigi, ca.cert);
  }

  static byte[] sign(SignedXMLEnvelope env, String alias, String id, String doc) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // A null document passes a null stream, as detached signing does, where the data comes from
    // the URIs set on the envelope.
    env.addSigner(alias, id, WHEN, doc == null ? null : new ByteArrayInputStream(doc.getBytes("UTF-8")), out);
    return out.toByteArray();
  }

  static SignedXMLEnvelope parse(byte[] signed) throws Exception
  {
    return new SignedXMLEnvelope(new ByteArrayInputStream(signed));
  }

  static String b64(X509Certificate c) throws Exception
  {
    return Util.base64EncodeStr(c.getEncoded());
  }

  static void assertSigner(TestPki.Id who, SignedXMLEnvelope env, int i) throws Exception
  {
    // verify returns the signer certificate in Base64, whitespace stripped here, so equality
    // proves both that the signature checked and who signed.
    assertEquals(b64(who.cert), env.verify(i).replaceAll("\\s", ""));
  }

  static String contents(SignedXMLEnvelope env, int ref) throws Exception
  {
    // Bytes that reference ref of signature 0 digests once its transforms have run, read as UTF-8.
    return new String(env.getReferenceInfo(0, ref).getContentsAfterTransformation().getBytes(), "UTF-8");
  }

  static int code(Callable<?> call) throws Exception
  {
    try
    {
      call.call();
    }
    catch (CapiException e)
    {
      // Only a CapiException is caught; any other exception propagates and fails the test.
      return e.getErrorCode();
    }
    fail("no CapiException");
    // Never reached, since fail throws; it only satisfies the compiler.
    return 0;
  }

  interface Edit
  {
    void apply(Document d) throws Exception;
  }

  static Document dom(byte[] xml) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
  }

  /**
   * Parse, change and reserialise; a signature edited this way verifies again only if the edit
   * re-signs it.
   */
  static byte[] edit(byte[] xml, Edit e) throws Exception
  {
    Document d = dom(xml);
    e.apply(d);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    XMLUtils.outputDOM(d, out);
    return out.toByteArray();
  }

  static Element first(Document d, String ns, String name)
  {
    // First match in document order, or null when there is none.
    return (Element) d.getElementsByTagNameNS(ns, name).item(0);
  }

  @Test
  public void envelopedSignatureWithTransformsAndDigests() throws Exception
  {
    File xsl = tmp.newFile("total.xsl");
    Files.write(xsl.toPath(), ("<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">"
        + "<xsl:output method=\"text\"/><xsl:template match=\"/\">Total <xsl:value-of select=\"//*[local-name()='total']\"/>"
        + "</xsl:template></xsl:stylesheet>").getBytes("UTF-8"));

    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    env.setDigestAlg(SHA1);
    env.setCanonicOmitComm();
    // XPath 1 transform that keeps every node that neither is nor sits inside title; with comments
    // omitted as well, reference 1 keeps only the namespace declaration and inv:total.
    env.setTransfXpath1("not(ancestor-or-self::title)");
    env.setTransfCanonicOmitComm();
    SignedXMLEnvelope p = parse(sign(env, "sxe-mario", "S1", DOC));
    assertSigner(mario, p, 0);
    assertEquals("SHA1", p.getSignerDigestAlg(0));
    assertEquals(SHA1, p.getReferenceInfo(0, 1).getMessageDigestAlgorithm().getAlgorithmURI());
    assertEquals("<doc xmlns:inv=\"urn:inv\"><inv:total>100</inv:total></doc>", contents(p, 1));

    env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    env.setDigestAlg(SHA256);
    env.setCanonicWithComm();
    // XPath Filter 2 intersect with the inv prefix bound to urn:inv; only inv:total remains, and
    // canonicalisation moves the namespace declaration onto it.
    env.setTransfXpathFilter2("intersect", "//inv:total", "inv", "urn:inv");
    env.setTransfCanonicWithComm();
    p = parse(sign(env, "sxe-mario", "S1", DOC));
    assertSigner(mario, p, 0);
    assertEquals("SHA256", p.getSignerDigestAlg(0));
    assertEquals("<inv:total xmlns:inv=\"urn:inv\">100</inv:total>", contents(p, 1));

    // the stylesheet named by the document's xml-stylesheet PI is signed as one more reference
    env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    env.setTransfXSLT(xsl.getPath());
    // Inserts an xml-stylesheet PI whose href is the file URI of the stylesheet written above.
    String styled = DOC.replace("?><doc", "?><?xml-stylesheet type=\"text/xsl\" href=\"" + xsl.toURI() + "\"?><doc");
    p = parse(sign(env, "sxe-mario", "S1", styled));
    assertSigner(mario, p, 0);
    // Reference 1 is the XSLT output, the text Total 100, not the XML.
    assertEquals("Total 100", contents(p, 1));
    // One reference more than the three a plain enveloped signature has, as
    // parsedEnvelopeReportsSignerReferencesAndAlgorithms shows.
    assertEquals(4, p.getNumReference(0));
    // a later document without the PI must not carry the earlier stylesheet
    p = parse(sign(env, "sxe-mario", "S2", DOC));
    assertSigner(mario, p, 0);
    assertEquals(3, p.getNumReference(0));

    // targetid signs only the element with that ID, signature_location places the signature
    env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Token handed in; a1 is the target ID and Firme the element that receives the Signature.
    env.addSigner(luigiToken, "sxe-luigi", "S1", WHEN, new ByteArrayInputStream(
        "<doc><Atto ID=\"a1\"><total>100</total></Atto><note>x</note><Firme/></doc>".getBytes("UTF-8")), out, "a1", "Firme");
    String signed = out.toString("UTF-8");
    assertTrue(signed.contains("<Firme><ds:Signature"));
    // The note element lies outside a1, so changing it after signing must leave the signature
    // valid.
    p = parse(signed.replace("<note>x<", "<note>y<").getBytes("UTF-8"));
    assertSigner(luigi, p, 0);
    assertEquals("#a1", p.getReferenceInfo(0, 1).getURI());
  }

  @Test
  public void envelopingSignatureOfXmlAndOfText() throws Exception
  {
    SignedXMLEnvelope p = parse(sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPING), "sxe-mario", "S1", DOC));
    assertSigner(mario, p, 0);
    // In enveloping mode reference 0 carries the document itself.
    assertTrue(contents(p, 0).contains("<title>Invoice</title>"));

    // text given as Base64 and decoded by the base64 transform: the signed data is the original bytes
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPING);
    // MIME type and encoding URI of the enveloped data; with the base64 transform the digest
    // covers the decoded bytes.
    env.setData("text/plain", "http://www.w3.org/2000/09/xmldsig#base64");
    env.setTransfB64();
    // The input is Base64 text, so the check below sees the original string only if the transform
    // decoded it.
    p = parse(sign(env, "sxe-mario", "S1", Util.base64EncodeStr("Hello, world".getBytes("UTF-8"))));
    assertSigner(mario, p, 0);
    assertEquals("Hello, world", contents(p, 0));
  }

  @Test
  public void detachedSignatureOfTwoFiles() throws Exception
  {
    File dir = tmp.newFolder("detached");
    Files.write(new File(dir, "a.txt").toPath(), "first file".getBytes("UTF-8"));
    Files.write(new File(dir, "b.xml").toPath(), "<b>second</b>".getBytes("UTF-8"));
    String base = dir.toURI().toString();
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.DETACHED);
    // The two relative URIs below are resolved against this directory URI.
    env.setBaseURI(base);
    env.setDetachedURI("a.txt");
    env.setDetachedURI("b.xml");
    byte[] signed = sign(env, "sxe-mario", "S1", null);

    // The parser needs the same base URI to find the files again.
    SignedXMLEnvelope p = new SignedXMLEnvelope(new ByteArrayInputStream(signed), base);
    assertSigner(mario, p, 0);
    // The two files plus the two other references, so the files sit at indices 1 and 2.
    assertEquals(4, p.getNumReference(0));
    assertEquals("a.txt", p.getReferenceInfo(0, 1).getURI());
    // Tags are stripped because the contents of the XML file may come back canonicalised.
    assertEquals("second", contents(p, 2).replaceAll("<[^>]*>", ""));

    // Only a.txt changes after signing: its reference fails, b.xml still matches, and verify
    // throws 3010.
    Files.write(new File(dir, "a.txt").toPath(), "changed".getBytes("UTF-8"));
    SignedXMLEnvelope changed = new SignedXMLEnvelope(new ByteArrayInputStream(signed), base);
    assertFalse(changed.getReferenceIsVerified(0, 1));
    assertTrue(changed.getReferenceIsVerified(0, 2));
    assertEquals(3010, code(() -> changed.verify(0)));
  }

  @Test
  public void parsedEnvelopeReportsSignerReferencesAndAlgorithms() throws Exception
  {
    byte[] signed = sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-mario", "S1", DOC);
    // an https base URI needs the HttpsClient handed in with it
    SignedXMLEnvelope p = new SignedXMLEnvelope(new ByteArrayInputStream(signed), "https://127.0.0.1:1/docs/", new HttpsClient());
    assertEquals(1, p.listSigners().length);
    assertTrue(p.listSigners()[0].contains("CN=Mario Rossi"));
    assertEquals("S1", p.listSignersId()[0]);
    assertEquals(b64(mario.cert), p.getSignerCertificate(0).replaceAll("\\s", ""));
    assertSigner(mario, p, 0);
    assertEquals(3, p.getNumReference(0));
    // An empty URI marks the enveloped reference over the whole containing document.
    assertEquals("", p.getReferenceInfo(0, 1).getURI());
    for (int r = 0; r < 3; r++)
      assertTrue(p.getReferenceIsVerified(0, r));
    assertEquals("SHA256", p.getSignerDigestAlg(0));
    assertEquals("RSA-SHA256", p.getSignerEncDigestAlg(0));
    assertEquals("RSA", p.getSignerEncryptionAlg(0));
    // The signing time is a text timestamp with offset; parsed back it must equal WHEN to the
    // millisecond.
    assertEquals(WHEN.getTime(), OffsetDateTime.parse(p.getSigningTime(0)).toInstant().toEpochMilli());
    // Signature index 1, signature index -1 and reference index 3 are all out of range and all
    // give 50010.
    assertEquals(50010, code(() -> p.verify(1)));
    assertEquals(50010, code(() -> p.getSigningTime(-1)));
    assertEquals(50010, code(() -> p.getReferenceIsVerified(0, 3)));
  }

  @Test
  public void verifyChecksSignatureAndSigningCertificate() throws Exception
  {
    byte[] signed = sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-mario", "S1", DOC);
    // Changing the signed total after signing gives 3010, the same code as a changed detached
    // file.
    assertEquals(3010, code(() -> parse(new String(signed, "UTF-8").replace(">100<", ">900<").getBytes("UTF-8")).verify(0)));
    // another certificate in KeyInfo fails the SignedProperties' SigningCertificate before the signature value
    byte[] swapped = edit(signed, d -> first(d, DS, "X509Certificate").setTextContent(b64(luigi.cert)));
    assertEquals(50010, code(() -> parse(swapped).verify(0)));
    // Text that is not well-formed gives 50023, while a well-formed document without a signature
    // gives 50001.
    assertEquals(50023, code(() -> parse("<doc/".getBytes("UTF-8"))));
    assertEquals(50001, code(() -> parse("<doc/>".getBytes("UTF-8"))));

    // SigningCertificate and SigningCertificateV2 together, signed again
    byte[] both = edit(signed, d -> {
      byte[] der = mario.cert.getEncoded();
      // Issuer name from the CA subject plus the signer's serial; its DER in Base64 fills
      // IssuerSerialV2.
      IssuerSerial is = new IssuerSerial(new GeneralNames(new GeneralName(new JcaX509CertificateHolder(ca.cert).getSubject())),
          mario.cert.getSerialNumber());
      // The CertDigest is the SHA-256 of the signer certificate's DER encoding.
      Element v2 = (Element) d.importNode(dom(("<xades:SigningCertificateV2 xmlns:xades=\"" + XADES + "\" xmlns:ds=\"" + DS
          + "\"><xades:Cert><xades:CertDigest><ds:DigestMethod Algorithm=\"" + SHA256 + "\"/><ds:DigestValue>"
          + Util.base64EncodeStr(MessageDigest.getInstance("SHA-256").digest(der)) + "</ds:DigestValue></xades:CertDigest>"
          + "<xades:IssuerSerialV2>" + Util.base64EncodeStr(is.getEncoded()) + "</xades:IssuerSerialV2></xades:Cert>"
          + "</xades:SigningCertificateV2>").getBytes("UTF-8")).getDocumentElement(), true);
      first(d, XADES, "SignedSignatureProperties").appendChild(v2);
      // A freshly parsed DOM has no ID attributes, so the reference that points at
      // SignedProperties by Id could not be resolved without this.
      first(d, XADES, "SignedProperties").setIdAttribute("Id", true);
      MyXMLSignature sig = new MyXMLSignature(first(d, DS, "Signature"), "");
      for (int r = 0; r < sig.getSignedInfo().getLength(); r++)
        sig.getSignedInfo().item(r); // a parsed SignedInfo reads its references on demand
      // Appending SigningCertificateV2 changed SignedProperties, so digests and signature value
      // must be computed again or verification would fail.
      sig.sign(mario.keys.getPrivate(), null, "SHA256withRSA");
    });
    SignedXMLEnvelope p = parse(both);
    assertTrue(p.hasSigningCertificate(0));
    assertSigner(mario, p, 0);
  }

  static byte[] coSign(byte[] signed) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Index 0 adds a second signer alongside the existing signature rather than over new data.
    parse(signed).addSigner("sxe-luigi", "S2", WHEN, 0, out);
    SignedXMLEnvelope p = parse(out.toByteArray());
    assertEquals(2, p.listSigners().length);
    assertSigner(mario, p, 0);
    assertSigner(luigi, p, 1);
    return out.toByteArray();
  }

  @Test
  public void coSignEnvelopedAndEnveloping() throws Exception
  {
    byte[] enveloped = coSign(sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-mario", "S1", DOC));
    // Co-signing an enveloped signature keeps the original doc root.
    assertTrue(new String(enveloped, "UTF-8").startsWith("<doc"));

    // the enveloping signature is the root: both end up under a new Envelope root
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPING);
    env.setTransfXpathFilter2("union", "//title");
    byte[] enveloping = coSign(sign(env, "sxe-mario", "S1", DOC));
    assertTrue(new String(enveloping, "UTF-8").startsWith("<Envelope><ds:Signature"));
  }

  @Test
  public void counterSignature() throws Exception
  {
    SignedXMLEnvelope p = parse(sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-mario", "S1", DOC));
    // getCounterSignature returns an object even when there is none yet, ready for addSigner.
    assertFalse(p.hasCounterSignature(0));
    CounterSignedXMLEnvelope csx = p.getCounterSignature(0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Writes the whole envelope with the counter-signature to out; p in memory learns of it only
    // through setCounterSignature.
    csx.addSigner("sxe-luigi", "CS1", WHEN, out);
    p.setCounterSignature(0, csx);
    assertTrue(p.hasCounterSignature(0));

    p = parse(out.toByteArray());
    // The counter-signer is not listed as a top-level signer; it is reached through
    // getCounterSignature.
    assertEquals(1, p.listSigners().length);
    assertSigner(mario, p, 0);
    assertTrue(p.hasCounterSignature(0));
    CounterSignedXMLEnvelope cs = p.getCounterSignature(0);
    assertEquals("CS1", cs.listSignersId()[0]);
    assertSigner(luigi, cs, 0);
  }

  @Test
  public void xadesValidationDataIsReadBack() throws Exception
  {
    // The OCSP CertID uses a SHA-1 digest of the CA name and key with the signer's serial,
    // reported as good.
    DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1);
    JcaBasicOCSPRespBuilder ob = new JcaBasicOCSPRespBuilder(ca.keys.getPublic(), sha1);
    ob.addResponse(new CertificateID(sha1, new JcaX509CertificateHolder(ca.cert), mario.cert.getSerialNumber()), CertificateStatus.GOOD);
    // The response is signed with the CA key and carries WHEN as its production time.
    BasicOCSPResp ocsp = ob.build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.keys.getPrivate()), null, WHEN);
    byte[] crl = TestPki.crl(ca, luigi.cert.getSerialNumber());
    // The text ends with the closing QualifyingProperties tag, so the replace below inserts
    // UnsignedProperties just before it; being unsigned, they leave the signature valid.
    String unsigned = "<xades:UnsignedProperties><xades:UnsignedSignatureProperties><xades:CertificateValues>"
        + "<xades:EncapsulatedX509Certificate>" + b64(ca.cert) + "</xades:EncapsulatedX509Certificate></xades:CertificateValues>"
        + "<xades:RevocationValues><xades:CRLValues><xades:EncapsulatedCRLValue>" + Util.base64EncodeStr(crl)
        + "</xades:EncapsulatedCRLValue></xades:CRLValues><xades:OCSPValues><xades:EncapsulatedOCSPValue>"
        + Util.base64EncodeStr(new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, ocsp).getEncoded())
        + "</xades:EncapsulatedOCSPValue></xades:OCSPValues></xades:RevocationValues>"
        + "</xades:UnsignedSignatureProperties></xades:UnsignedProperties></xades:QualifyingProperties>";
    String signed = new String(sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-mario", "S1", DOC), "UTF-8");
    SignedXMLEnvelope p = parse(signed.replace("</xades:QualifyingProperties>", unsigned).getBytes("UTF-8"));
    assertSigner(mario, p, 0);
    assertTrue(p.hasSigningCertificate(0));
    // Exactly two: the signer certificate from KeyInfo and the CA certificate from
    // CertificateValues.
    assertEquals(2, p.getCertificates(0).size());
    assertTrue(p.getCertificates(0).contains(mario.cert) && p.getCertificates(0).contains(ca.cert));
    // The CRL read back lists the second identity's serial as revoked.
    assertEquals(luigi.cert.getSerialNumber(),
        p.getCRLS(0).get(0).getInternalCRL().getRevokedCertificates().iterator().next().getSerialNumber());
    assertEquals(ocsp, p.getBasicOCSPResponses(0).get(0));

    // getRawSignature returns the Signature element alone, without the document around it.
    Document raw = dom(p.getRawSignature(0));
    assertEquals("Signature", raw.getDocumentElement().getLocalName());
    assertEquals("S1", raw.getDocumentElement().getAttribute("Id"));
  }

  // a key on a secure signature-creation device (QcSSCD statement) signs through verifiedSign
  @Test
  public void qcSscdCertificateSignsThroughVerifiedSign() throws Exception
  {
    // The qcStatements extension carries only the QcSSCD statement.
    TestPki.Id qc = TestPki.issue("CN=Anna Verdi,O=Test,C=IT", ca, false, null, null, new Extension(Extension.qCStatements, false,
        new DERSequence(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD)).getEncoded()));
    TestPki.token(tmp.newFolder(), "sxe-anna", qc, ca.cert);
    assertSigner(qc, parse(sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-anna", "S1", DOC)), 0);

    // with SHA1 the value is computed with the rsa-sha1 its SignatureMethod declares, signing and counter-signing
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    env.setDigestAlg(SHA1);
    SignedXMLEnvelope p = parse(sign(env, "sxe-anna", "S1", DOC));
    assertSigner(qc, p, 0);
    CounterSignedXMLEnvelope csx = p.getCounterSignature(0);
    csx.setDigestAlg(SHA1);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    csx.addSigner("sxe-anna", "CS1", WHEN, out);
    assertSigner(qc, parse(out.toByteArray()).getCounterSignature(0), 0);
  }

  @Test
  public void tokenByAliasOrHandedIn() throws Exception
  {
    // Two tokens store different identities under the same alias; by alias alone the signer is the
    // one stored first.
    TestPki.token(tmp.newFolder(), "sxe-same", mario, ca.cert);
    KeyStoreToken second = TestPki.token(tmp.newFolder(), "sxe-same", luigi, ca.cert);
    assertSigner(mario, parse(sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-same", "S1", DOC)), 0);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Handing in the second token selects its identity despite the shared alias.
    new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED).addSigner(second, "sxe-same", "S1", WHEN,
        new ByteArrayInputStream(DOC.getBytes("UTF-8")), out);
    assertSigner(luigi, parse(out.toByteArray()), 0);
    try
    {
      // A token path that does not exist gives 50050, the same code as an alias that no token
      // holds.
      new KeyStoreToken(new File(tmp.getRoot(), "wrong").getPath(), "0000");
      fail("a missing token opened");
    }
    catch (CapiException e)
    {
      assertEquals(50050, e.getErrorCode());
    }
    try
    {
      sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED), "sxe-none", "S1", DOC);
      fail("signed with an alias no token holds");
    }
    catch (CapiException e)
    {
      assertEquals(50050, e.getErrorCode());
    }
  }
}
