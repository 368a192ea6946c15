package it.sellatec.ellips.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in, on 127.0.0.1, for servers the library talks to that these machines cannot reach:
 *   POST /tsa          a time-stamping authority (RFC 3161 over HTTP, application/timestamp-query, -reply);
 *   POST /ocsp         OCSP responders (application/ocsp-request, -response): a serial is "good" unless
 *                      revoke(serial) was called for it;
 *   GET  /files/NAME   CRL distribution points and web servers publishing trusted lists (TSL):
 *                      the file NAME of the served folder, 404 if missing.
 * It makes RSA keys and self-signed TSA and OCSP certificates at start, or takes the first key entry
 * of a PKCS#12 file for both. Command line: StandIn PORT FOLDER [P12 PIN] (port 0 = any free port).
 */
public class StandIn
{
  private final HttpServer server;
  private final File folder;
  private final PrivateKey tsaKey;
  private final X509Certificate tsaCert;
  private final PrivateKey ocspKey;
  private final X509Certificate ocspCert;
  private final Map<BigInteger, Date> revoked = Collections.synchronizedMap(new HashMap<BigInteger, Date>());
  private final AtomicLong tsaSerial = new AtomicLong(1);
  private volatile boolean tsaRefusing;

  public StandIn(int port, File folder) throws Exception
  {
    this(port, folder, null, null);
  }

  public StandIn(int port, File folder, String p12, char[] pin) throws Exception
  {
    this.folder = folder;
    if (p12 == null)
    {
      KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
      kpg.initialize(2048);
      KeyPair tsa = kpg.generateKeyPair();
      KeyPair ocsp = kpg.generateKeyPair();
      tsaKey = tsa.getPrivate();
      tsaCert = selfSigned(tsa, "CN=Stand-in TSA", KeyPurposeId.id_kp_timeStamping);
      ocspKey = ocsp.getPrivate();
      ocspCert = selfSigned(ocsp, "CN=Stand-in OCSP", KeyPurposeId.id_kp_OCSPSigning);
    }
    else
    {
      KeyStore ks = KeyStore.getInstance("PKCS12");
      InputStream in = new FileInputStream(p12);
      try
      {
        ks.load(in, pin);
      }
      finally
      {
        in.close();
      }
      String alias = null;
      for (Enumeration<String> e = ks.aliases(); e.hasMoreElements() && alias == null;)
      {
        String a = e.nextElement();
        if (ks.isKeyEntry(a))
          alias = a;
      }
      if (alias == null)
        throw new IllegalArgumentException("no key entry in " + p12);
      tsaKey = ocspKey = (PrivateKey) ks.getKey(alias, pin);
      tsaCert = ocspCert = (X509Certificate) ks.getCertificate(alias);
    }
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", new HttpHandler()
    {
      public void handle(HttpExchange ex) throws IOException
      {
        String path = ex.getRequestURI().getPath();
        File f = new File(StandIn.this.folder, path.startsWith("/files/") ? path.substring(7) : "");
        try
        {
          if (path.equals("/tsa"))
            reply(ex, 200, "application/timestamp-reply", timeStamp(read(ex)));
          else if (path.equals("/ocsp"))
            reply(ex, 200, "application/ocsp-response", ocsp(read(ex)));
          else if (path.startsWith("/files/") && !path.contains("..") && f.isFile())
            reply(ex, 200, path.endsWith(".crl") ? "application/pkix-crl" : path.endsWith(".xml") ? "application/xml"
                : "application/octet-stream", Files.readAllBytes(f.toPath()));
          else
            reply(ex, 404, "text/plain", ("not found: " + path).getBytes("UTF-8"));
        }
        catch (Exception e)
        {
          reply(ex, 500, "text/plain", String.valueOf(e).getBytes("UTF-8"));
        }
      }
    });
  }

  public void start()
  {
    server.start();
  }

  public void stop()
  {
    server.stop(0);
  }

  public int getPort()
  {
    return server.getAddress().getPort();
  }

  /** http://127.0.0.1:PORT, to which /tsa, /ocsp and /files/name are appended. */
  public String getBaseUrl()
  {
    return "http://127.0.0.1:" + getPort();
  }

  public File getFolder()
  {
    return folder;
  }

  public X509Certificate getTsaCertificate()
  {
    return tsaCert;
  }

  public X509Certificate getOcspCertificate()
  {
    return ocspCert;
  }

  /** From now on the OCSP responder answers "revoked" (key compromise, now) for this serial. */
  public void revoke(BigInteger serial)
  {
    revoked.put(serial, new Date());
  }

  /** When set, the TSA rejects every request. */
  public void setTsaRefusing(boolean refusing)
  {
    tsaRefusing = refusing;
  }

  private byte[] timeStamp(byte[] body) throws Exception
  {
    DigestCalculator sha256 = new JcaDigestCalculatorProviderBuilder().build()
        .get(new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256));
    TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder()
        .build("SHA256withRSA", tsaKey, tsaCert), sha256, new ASN1ObjectIdentifier("1.2.3.4.5.1"));
    tokenGen.addCertificates(new JcaCertStore(Collections.singletonList(tsaCert)));
    TimeStampResponseGenerator gen = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
    TimeStampRequest req;
    try
    {
      req = new TimeStampRequest(body);
    }
    catch (Exception e)
    {
      return gen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "bad request").getEncoded();
    }
    if (tsaRefusing)
      return gen.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.systemFailure, "refused").getEncoded();
    return gen.generate(req, BigInteger.valueOf(tsaSerial.getAndIncrement()), new Date()).getEncoded();
  }

  private byte[] ocsp(byte[] body) throws Exception
  {
    OCSPReq req;
    try
    {
      req = new OCSPReq(body);
    }
    catch (Exception e)
    {
      return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null).getEncoded();
    }
    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(ocspCert).getSubject()));
    Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (nonce != null)
      b.setResponseExtensions(new Extensions(nonce));
    for (Req r : req.getRequestList())
    {
      Date when = revoked.get(r.getCertID().getSerialNumber());
      b.addResponse(r.getCertID(), when == null ? CertificateStatus.GOOD : new RevokedStatus(when, CRLReason.keyCompromise));
    }
    return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, b.build(new JcaContentSignerBuilder("SHA256withRSA")
        .build(ocspKey), new X509CertificateHolder[] { new JcaX509CertificateHolder(ocspCert) }, new Date())).getEncoded();
  }

  private static X509Certificate selfSigned(KeyPair kp, String dn, KeyPurposeId purpose) throws Exception
  {
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder cb = new JcaX509v3CertificateBuilder(new X500Name(dn), BigInteger.valueOf(now),
        new Date(now - 3600000L), new Date(now + 3650L * 86400000L), new X500Name(dn), kp.getPublic());
    cb.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
    cb.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
    return new JcaX509CertificateConverter().getCertificate(cb.build(new JcaContentSignerBuilder("SHA256withRSA")
        .build(kp.getPrivate())));
  }

  private static byte[] read(HttpExchange ex) throws IOException
  {
    InputStream in = ex.getRequestBody();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buf = new byte[4096];
    for (int n; (n = in.read(buf)) > 0;)
      out.write(buf, 0, n);
    return out.toByteArray();
  }

  private static void reply(HttpExchange ex, int code, String type, byte[] body) throws IOException
  {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, body.length);
    OutputStream out = ex.getResponseBody();
    out.write(body);
    out.close();
  }

  public static void main(String[] args) throws Exception
  {
    if (args.length != 2 && args.length != 4)
    {
      System.err.println("usage: StandIn port folder [p12 pin]");
      System.exit(2);
    }
    StandIn s = args.length == 4 ? new StandIn(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3].toCharArray())
        : new StandIn(Integer.parseInt(args[0]), new File(args[1]));
    s.start();
    System.out.println("Stand-in listening: " + s.getBaseUrl() + "/tsa, /ocsp, /files/<name> from " + args[1]);
  }
}
