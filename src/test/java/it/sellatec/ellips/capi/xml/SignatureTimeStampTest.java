/*
 * Signs a small XML document with a XAdES SignatureTimeStamp, requesting the stamp through either
 * an HttpsClient or a DTSClient, and checks the result. setUp issues a certificate under a fresh
 * CA, stores it under the alias tsuser, and starts a StandIn server whose /tsa path is the
 * time-stamp endpoint; tearDown stops it. stampAndSignatureValue reparses the signed bytes, reads
 * the EncapsulatedTimeStamp as a plain RFC 3161 token and canonicalises SignatureValue, so a test
 * can compare the token's message imprint with a digest of exactly those bytes. Other tests read
 * the stamp back through the parser, check the parameter checks, and expect an unreachable or
 * refusing endpoint to end in a CapiException.
 */
package it.sellatec.ellips.capi.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sellatec.ellips.capi.TestPki;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.stubs.StandIn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.c14n.Canonicalizer;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/** XAdES SignatureTimeStamp of SignedXMLEnvelope, against the stand-in TSA. */
public class SignatureTimeStampTest
{
  /**
   * Created before setUp and deleted after the last test; it holds the token files and the StandIn
   * server's folder.
   */
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  /**
   * Shared by every test; silentOrRefusingTsaEndsInCapiException switches it to refusing and must
   * switch it back, since JUnit 4 gives no fixed test order.
   */
  static StandIn standIn;
  static String tsaUrl;

  static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><total>100</total></doc>";

  @BeforeClass
  public static void setUp() throws Exception
  {
    TestPki.Id ca = TestPki.ca("CN=TS CA,O=Test,C=IT");
    // The token sits under the temporary root, and sign later reaches it by the alias tsuser
    // alone.
    TestPki.token(tmp.getRoot(), "tsuser", TestPki.issue("CN=Anna Bianchi,O=Test,C=IT", ca, false, null, null), ca.cert);
    standIn = new StandIn(0, 0, tmp.newFolder());
    standIn.start();
    // Read only after start, so the URL points at the running server.
    tsaUrl = standIn.getBaseUrl() + "/tsa";
  }

  @AfterClass
  public static void tearDown()
  {
    standIn.stop();
  }

  static byte[] sign(SignedXMLEnvelope env) throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // The signing time is the current time; the time stamp is requested inside this call, so a TSA
    // failure surfaces here as a CapiException, which assertCode relies on.
    env.addSigner("tsuser", "S1", new Date(), new ByteArrayInputStream(DOC.getBytes("UTF-8")), out);
    return out.toByteArray();
  }

  static SignedXMLEnvelope overHttp() throws Exception
  {
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    // URL, imprint digest SHA-256, policy OID 1.2.3.4.5.9 and a true flag that asks for the TSA
    // certificate, sent through an HttpsClient.
    env.setSignatureTimeStampParams(tsaUrl, "SHA-256", "1.2.3.4.5.9", true, new HttpsClient());
    return env;
  }

  /** The EncapsulatedTimeStamp as a plain RFC 3161 token reads it, and the canonicalised SignatureValue. */
  static Object[] stampAndSignatureValue(byte[] signed) throws Exception
  {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Without namespace awareness getElementsByTagNameNS below would find neither element.
    f.setNamespaceAware(true);
    Document d = f.newDocumentBuilder().parse(new ByteArrayInputStream(signed));
    Node enc = d.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "EncapsulatedTimeStamp").item(0);
    Node sv = d.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "SignatureValue").item(0);
    // Canonical XML 1.1 with comments over the SignatureValue element alone: these bytes are what
    // the tests expect the TSA to have stamped.
    byte[] c14n = Canonicalizer.getInstance("http://www.w3.org/2006/12/xml-c14n11#WithComments").canonicalizeSubtree(sv);
    // Index 0 holds the TimeStampToken, index 1 the canonical bytes; callers cast each one.
    return new Object[] { new TimeStampToken(new CMSSignedData(Util.base64DecodeStr(enc.getTextContent()))), c14n };
  }

  /**
   * Passes only if signing throws a CapiException with the given code; the AssertionError from
   * fail is an Error, not an Exception, so neither catch below swallows it.
   */
  static void assertCode(int code, SignedXMLEnvelope env)
  {
    try
    {
      sign(env);
      fail("signed without a time stamp");
    }
    catch (CapiException e)
    {
      assertEquals(e.getMessage(), code, e.getErrorCode());
    }
    catch (Exception e)
    {
      throw new AssertionError(e);
    }
  }

  @Test
  public void httpsClientStampsCanonicalisedSignatureValue() throws Exception
  {
    Object[] got = stampAndSignatureValue(sign(overHttp()));
    TimeStampToken tst = (TimeStampToken) got[0];
    // Checks the token's signature against the certificate the StandIn server signs with.
    tst.validate(new JcaSimpleSignerInfoVerifierBuilder().build(standIn.getTsaCertificate()));
    // The imprint must equal the SHA-256 of the canonicalised SignatureValue, the same algorithm
    // passed to setSignatureTimeStampParams.
    assertArrayEquals(MessageDigest.getInstance("SHA-256").digest((byte[]) got[1]),
        tst.getTimeStampInfo().getMessageImprintDigest());
    assertEquals("1.2.3.4.5.9", tst.getTimeStampInfo().getPolicy().getId());
  }

  @Test
  public void dtsClientStampsCanonicalisedSignatureValue() throws Exception
  {
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    // This form takes no URL, because the DTSClient carries it; SHA-1, no policy, and false so no
    // certificate is asked for.
    env.setSignatureTimeStampParams("SHA-1", null, false, new DTSClient(tsaUrl));
    Object[] got = stampAndSignatureValue(sign(env));
    TimeStampToken tst = (TimeStampToken) got[0];
    assertArrayEquals(MessageDigest.getInstance("SHA-1").digest((byte[]) got[1]),
        tst.getTimeStampInfo().getMessageImprintDigest());
    // getMatches(null) selects every certificate, so an empty result means the token carries none.
    assertTrue("certReq false yet certificates sent", tst.getCertificates().getMatches(null).isEmpty());
  }

  @Test
  public void readsBackSignatureTimeStamp() throws Exception
  {
    byte[] signed = sign(overHttp());
    SignedXMLEnvelope parsed = new SignedXMLEnvelope(new ByteArrayInputStream(signed));
    parsed.verify(0);
    assertEquals(1, parsed.getNumSignatureTimeStamp(0));
    // getSignature returns the same canonical SignatureValue bytes that the token's imprint
    // covers.
    assertArrayEquals((byte[]) stampAndSignatureValue(signed)[1], parsed.getSignature(0));
    assertTrue(parsed.getSignatureTimeStamp(0, 0).compare(parsed.getSignature(0), false, standIn.getTsaCertificate()));
    new TimeStampToken(new CMSSignedData(parsed.getTimeStamp(0, 0)));
    // An index past the one stamp gives null rather than an exception.
    assertNull(parsed.getSignatureTimeStamp(0, 1));

    // a time stamp over another SignatureValue is refused
    String other = new String(signed, "UTF-8").replaceFirst("(<ds:SignatureValue[^>]*>\\s*)", "$1AAAA");
    try
    {
      // Prefixing AAAA to the Base64 text changes the SignatureValue, so the stored imprint no
      // longer matches it and reading the stamp fails with 50023.
      new SignedXMLEnvelope(new ByteArrayInputStream(other.getBytes("UTF-8"))).getSignatureTimeStamp(0, 0);
      fail("a time stamp of another SignatureValue was accepted");
    }
    catch (CapiException e)
    {
      assertEquals(50023, e.getErrorCode());
    }

    // With no time-stamp parameters set, the signature carries no stamp and index 0 already gives
    // null.
    SignedXMLEnvelope plain = new SignedXMLEnvelope(new ByteArrayInputStream(sign(new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED))));
    assertEquals(0, plain.getNumSignatureTimeStamp(0));
    assertNull(plain.getSignatureTimeStamp(0, 0));
  }

  @Test
  public void timeStampParamsAreChecked() throws Exception
  {
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    // Each row holds URL, digest name and the expected error code as a string; both digests are
    // refused by the setter itself.
    String[][] bad = { { tsaUrl, "SHA-512", "1002" }, { tsaUrl, null, "1001" } };
    for (String[] b : bad)
    {
      try
      {
        env.setSignatureTimeStampParams(b[0], b[1], null, true, new HttpsClient());
        fail("accepted " + b[0] + " " + b[1]);
      }
      catch (CapiException e)
      {
        assertEquals(Integer.parseInt(b[2]), e.getErrorCode());
      }
    }
    // An unparsable policy OID passes the setter and fails only when signing, with 50053.
    env.setSignatureTimeStampParams(tsaUrl, "SHA-1", "not an OID", true, new HttpsClient());
    assertCode(50053, env);
  }

  @Test
  public void silentOrRefusingTsaEndsInCapiException() throws Exception
  {
    // Started and stopped at once to get a URL where nothing listens any more.
    StandIn gone = new StandIn(0, 0, tmp.getRoot());
    gone.start();
    String goneUrl = gone.getBaseUrl() + "/tsa";
    gone.stop();
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    env.setSignatureTimeStampParams(goneUrl, "SHA-256", null, true, new HttpsClient());
    assertCode(50053, env);
    env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    env.setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(goneUrl));
    assertCode(50053, env);

    // HttpsClient and DTSClient alike must turn a refusal into the same code 50053 as an
    // unreachable endpoint.
    standIn.setTsaRefusing(true);
    try
    {
      assertCode(50053, overHttp());
      env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
      env.setSignatureTimeStampParams("SHA-256", null, true, new DTSClient(tsaUrl));
      assertCode(50053, env);
    }
    finally
    {
      // Restored in finally, so a failed assertion above cannot leave the shared server refusing
      // for later tests.
      standIn.setTsaRefusing(false);
    }
  }
}
