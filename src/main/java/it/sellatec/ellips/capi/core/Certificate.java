package it.sellatec.ellips.capi.core;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.AttributeTypeAndValue;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.DecoderException;

/** Wrapper of an X.509 certificate, built from DER or from Base64/PEM text. */
public class Certificate
{
  private final X509Certificate cert;

  public Certificate(byte[] data) throws CapiException
  {
    if (data == null || data.length == 0)
      throw new CapiException("Null certificate data", 1001);
    byte[] der = data;
    // DER starts with a SEQUENCE tag; anything else is read as Base64 text, PEM armour allowed
    if ((data[0] & 0xff) != 0x30)
    {
      // Strips armour lines such as BEGIN/END CERTIFICATE. The Base64 decoder skips the line
      // breaks that are left.
      String text = new String(data, StandardCharsets.US_ASCII).replaceAll("-----[^-]*-----", "");
      try
      {
        der = Base64.decode(text);
      }
      catch (DecoderException e)
      {
        throw new CapiException("Invalid certificate encoding: " + e.getMessage(), 1002, e);
      }
    }
    try
    {
      // An X.509 CertificateFactory returns X509Certificate, so the cast holds.
      cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
    catch (CertificateException e)
    {
      throw new CapiException("Invalid certificate: " + e.getMessage(), 1002, e);
    }
  }

  /**
   * Wraps the certificate as given, with no check.
   */
  public Certificate(X509Certificate cert)
  {
    this.cert = cert;
  }

  public X509Certificate getInternalCert()
  {
    return cert;
  }

  /** Subject distinguished name as the JDK writes it ("CN=..., O=..., C=IT"). */
  public String getSubjectDN()
  {
    return cert.getSubjectX500Principal().toString();
  }

  /** Issuer distinguished name as the JDK writes it ("CN=..., O=..., C=IT"). */
  public String getIssuerDN()
  {
    return cert.getIssuerX500Principal().toString();
  }

  public X500Name getX500IssuerName()
  {
    // Built from the encoding, so attribute order and string types stay as in the certificate.
    return X500Name.getInstance(cert.getIssuerX500Principal().getEncoded());
  }

  /** The subject's common name, or the whole subject DN when it has no CN. */
  public String getName()
  {
    // Only the first RDN holding a CN is used when there are several.
    RDN[] cn = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(BCStyle.CN);
    if (cn.length == 0)
      return getSubjectDN();
    AttributeTypeAndValue[] atvs = cn[0].getTypesAndValues();
    int i = 0;
    // In a multi-valued RDN the CN need not come first. getRDNs returned this RDN because it holds
    // a CN, so the loop always finds one.
    while (!BCStyle.CN.equals(atvs[i].getType()))
      i++;
    ASN1Encodable value = atvs[i].getValue();
    // A non-string value is rendered by IETFUtils rather than as plain text.
    return value instanceof ASN1String ? ((ASN1String) value).getString() : IETFUtils.valueToString(value);
  }

  /** The SubjectKeyIdentifier extension value, or the RFC 5280 SHA-1 key identifier of the public key when absent. */
  public byte[] getSubjectKeyIdentifier()
  {
    byte[] ext = cert.getExtensionValue(Extension.subjectKeyIdentifier.getId());
    if (ext != null)
      return ASN1OctetString.getInstance(ASN1OctetString.getInstance(ext).getOctets()).getOctets();
    SubjectPublicKeyInfo spki = SubjectPublicKeyInfo.getInstance(cert.getPublicKey().getEncoded());
    return new BcX509ExtensionUtils().createSubjectKeyIdentifier(spki).getKeyIdentifier();
  }

  // Rs-verified = RSA key on a secure signature-creation device (QCStatements holds QcSSCD, ETSI EN 319 412-5): its output is checked after signing.
  public boolean isRsVerifyed()
  {
    // A non-RSA key is never rs-verified, whatever its QC statements say.
    if (!"RSA".equals(cert.getPublicKey().getAlgorithm()))
      return false;
    byte[] ext = cert.getExtensionValue(Extension.qCStatements.getId());
    if (ext == null)
      return false;
    // One unwrap here, because the extension's inner value is the SEQUENCE of statements.
    ASN1Sequence statements = ASN1Sequence.getInstance(ASN1OctetString.getInstance(ext).getOctets());
    for (int i = 0; i < statements.size(); i++)
    {
      // The statements may come in any order; any position counts.
      if (ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD.equals(QCStatement.getInstance(statements.getObjectAt(i)).getStatementId()))
        return true;
    }
    return false;
  }
}
