/*
 * The constructor makes the keys, certificates, TLS context and both servers, but nothing listens
 * until start(). One handler serves both ports, picks its answer by path, and turns any exception
 * into a 500 reply carrying the exception text. Each run makes new keys and certificates, so a
 * trust store written in an earlier run doesn't cover a later one. main writes the trust store
 * file before start(), so a caller that waits for the printed line finds the file already in
 * place.
 */
package it.sellatec.ellips.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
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
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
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
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * Stand-in, on 127.0.0.1, for the servers the library talks to:
 *   POST /tsa          a time-stamping authority (RFC 3161 over HTTP, application/timestamp-query, -reply);
 *   POST /ocsp         OCSP responders (application/ocsp-request, -response): every serial is "good";
 *   GET  /files/NAME   CRL distribution points and the web servers that publish trusted lists (TSL):
 *                      the file NAME of the served folder, 404 if missing.
 * It answers the same on an HTTP port and on an HTTPS port. At start it makes RSA keys and self-signed TSA,
 * OCSP and TLS certificates (the TLS one for IP address 127.0.0.1). A caller in the same JVM trusts the
 * HTTPS port through getSslContext(); main writes a PKCS#12 trust store holding the TLS certificate beside
 * the served folder, for a caller in another JVM.
 * Command line: StandIn HTTP_PORT HTTPS_PORT FOLDER (port 0 = any free port).
 */
public class StandIn
{
  public static final String TRUST_STORE = "standin-trust.p12", TRUST_STORE_PASSWORD = "standin";
  private final HttpServer server;
  private final HttpsServer httpsServer;
  private final File folder;
  private final PrivateKey tsaKey;
  private final X509Certificate tsaCert;
  private final PrivateKey ocspKey;
  private final X509Certificate ocspCert;
  private final X509Certificate tlsCert;
  private final SSLContext sslContext;
  private final AtomicLong tsaSerial = new AtomicLong(1);
  private volatile boolean tsaRefusing;

  public StandIn(int port, int httpsPort, File folder) throws Exception
  {
    this.folder = folder;
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair tsa = kpg.generateKeyPair();
    KeyPair ocsp = kpg.generateKeyPair();
    KeyPair tls = kpg.generateKeyPair();
    tsaKey = tsa.getPrivate();
    tsaCert = selfSigned(tsa, "CN=Stand-in TSA", KeyPurposeId.id_kp_timeStamping);
    ocspKey = ocsp.getPrivate();
    ocspCert = selfSigned(ocsp, "CN=Stand-in OCSP", KeyPurposeId.id_kp_OCSPSigning);
    tlsCert = selfSigned(tls, "CN=127.0.0.1", KeyPurposeId.id_kp_serverAuth);
    char[] pw = TRUST_STORE_PASSWORD.toCharArray();
    KeyStore keys = KeyStore.getInstance("PKCS12");
    keys.load(null, null);
    keys.setKeyEntry("tls", tls.getPrivate(), pw, new X509Certificate[] { tlsCert });
    KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    kmf.init(keys, pw);
    TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    tmf.init(trustStore());
    sslContext = SSLContext.getInstance("TLS");
    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
    HttpHandler handler = new HttpHandler()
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
    };
    server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", handler);
    httpsServer = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), httpsPort), 0);
    httpsServer.setHttpsConfigurator(new HttpsConfigurator(sslContext));
    httpsServer.createContext("/", handler);
  }

  public void start()
  {
    server.start();
    httpsServer.start();
  }

  public void stop()
  {
    server.stop(0);
    httpsServer.stop(0);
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

  public int getHttpsPort()
  {
    return httpsServer.getAddress().getPort();
  }

  /** Trusts the HTTPS port (its certificate is for 127.0.0.1), e.g. as HttpsURLConnection's default socket factory. */
  public SSLContext getSslContext()
  {
    return sslContext;
  }

  public File getFolder()
  {
    return folder;
  }

  public X509Certificate getTsaCertificate()
  {
    return tsaCert;
  }

  /** A PKCS#12 key store (password TRUST_STORE_PASSWORD) whose one certificate entry is the TLS certificate. */
  private KeyStore trustStore() throws Exception
  {
    KeyStore ks = KeyStore.getInstance("PKCS12");
    ks.load(null, null);
    ks.setCertificateEntry("standin", tlsCert);
    return ks;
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
    // The responder certificate is self-signed, not issued by the CA of the checked certificates.
    // A real responder is that CA or holds a certificate from it, while this one passes RFC 6960
    // responder checks only where the client trusts this certificate directly.
    BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(new JcaX509CertificateHolder(ocspCert).getSubject()));
    Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
    if (nonce != null)
      b.setResponseExtensions(new Extensions(nonce));
    // Neither the issuer hashes in each CertID nor any request signature are checked, so
    // certificates from any issuer come back good. An RFC 6960 responder may instead answer
    // unknown for issuers it does not serve.
    for (Req r : req.getRequestList())
      b.addResponse(r.getCertID(), CertificateStatus.GOOD);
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
    if (purpose == KeyPurposeId.id_kp_serverAuth)
      cb.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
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
    if (args.length != 3)
    {
      System.err.println("usage: StandIn httpPort httpsPort folder");
      System.exit(2);
    }
    File folder = new File(args[2]).getAbsoluteFile();
    StandIn s = new StandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), folder);
    File trust = new File(folder.getParentFile(), TRUST_STORE);
    OutputStream out = new FileOutputStream(trust);
    try
    {
      s.trustStore().store(out, TRUST_STORE_PASSWORD.toCharArray());
    }
    finally
    {
      out.close();
    }
    s.start();
    System.out.println("Stand-in listening: " + s.getBaseUrl() + " and https://127.0.0.1:" + s.getHttpsPort()
        + ": /tsa, /ocsp, /files/<name> from " + folder + "; trust store " + trust + " (password " + TRUST_STORE_PASSWORD + ")");
  }
}
