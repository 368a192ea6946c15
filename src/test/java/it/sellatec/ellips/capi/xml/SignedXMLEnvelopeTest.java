package it.sellatec.ellips.capi.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.sellatec.ellips.capi.TestPki;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SignedXMLEnvelopeTest
{
  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();
  static TestPki.Id signer;

  static final String DOC = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><title>Invoice</title><total>100</total></doc>";

  @BeforeClass
  public static void setUp() throws Exception
  {
    TestPki.Id ca = TestPki.ca("CN=Test CA,O=Test,C=IT");
    signer = TestPki.issue("CN=Mario Rossi,O=Test,C=IT", ca, false, null, null);
    TestPki.token(tmp.getRoot(), "mario", signer, ca.cert);
  }

  static byte[] signEnveloped(String doc) throws Exception
  {
    SignedXMLEnvelope env = new SignedXMLEnvelope(SignedXMLEnvelope.ENVELOPED);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    env.addSigner("mario", "S1", new Date(), new ByteArrayInputStream(doc.getBytes("UTF-8")), out);
    return out.toByteArray();
  }

  @Test
  public void envelopedSignatureParsesAndVerifies() throws Exception
  {
    byte[] signed = signEnveloped(DOC);
    SignedXMLEnvelope parsed = new SignedXMLEnvelope(new ByteArrayInputStream(signed));
    assertEquals(1, parsed.listSigners().length);
    assertTrue(parsed.listSigners()[0].contains("Mario Rossi"));
    assertEquals(Util.base64EncodeStr(signer.cert.getEncoded()), parsed.verify(0).replaceAll("\\s", ""));

    String changed = new String(signed, "UTF-8").replace(">100<", ">900<");
    try
    {
      new SignedXMLEnvelope(new ByteArrayInputStream(changed.getBytes("UTF-8"))).verify(0);
      fail("a changed document verified");
    }
    catch (CapiException e)
    {
      assertTrue(e.getErrorCode() != 0);
    }
  }
}
