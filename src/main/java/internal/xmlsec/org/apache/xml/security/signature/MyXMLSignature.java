/*
 * Wraps a Santuario XMLSignature, either built new for a document or read from an existing
 * ds:Signature element, and hands all structure work (references, objects, resolvers, checking) to
 * it. Only the signing step is replaced: a JCA Signature from a chosen Provider signs, so keys
 * held by a token can be used. Add references with addDocument first, then call sign or
 * verifiedSign. These compute the digests, canonicalize SignedInfo, sign it, optionally check the
 * value against the KeyInfo certificate, and overwrite the ds:SignatureValue text.
 */
package internal.xmlsec.org.apache.xml.security.signature;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A ds:Signature held through Santuario's (final) XMLSignature, which it creates or reads.
 * Signing goes through a JCA Signature of a given Provider (token keys), not Santuario's mapper.
 */
public class MyXMLSignature
{
  private final XMLSignature signature;
  /**
   * Kept because keyInfoCertificate builds its own KeyInfo over the existing element and needs the
   * same base URI to resolve it.
   */
  private final String baseURI;

  /**
   * signatureMethodURI is only written into SignedInfo, while the value is computed with the
   * jcaAlgorithm later given to sign. The caller must make the two name the same algorithm.
   */
  public MyXMLSignature(Document doc, String baseURI, String signatureMethodURI, String canonicalizationMethodURI)
    throws XMLSecurityException
  {
    this.signature = new XMLSignature(doc, baseURI, signatureMethodURI, canonicalizationMethodURI);
    this.baseURI = baseURI;
  }

  /**
   * Reads an existing signature; nothing here checks its value.
   */
  public MyXMLSignature(Element signatureElem, String baseURI) throws XMLSignatureException, XMLSecurityException
  {
    this.signature = new XMLSignature(signatureElem, baseURI);
    this.baseURI = baseURI;
  }

  public Element getElement()
  {
    return signature.getElement();
  }

  public SignedInfo getSignedInfo()
  {
    return signature.getSignedInfo();
  }

  public String getId()
  {
    return signature.getId();
  }

  public void setId(String id)
  {
    signature.setId(id);
  }

  public KeyInfo getKeyInfo()
  {
    return signature.getKeyInfo();
  }

  public int getObjectLength()
  {
    return signature.getObjectLength();
  }

  public ObjectContainer getObjectItem(int i)
  {
    return signature.getObjectItem(i);
  }

  public void appendObject(ObjectContainer object) throws XMLSignatureException
  {
    signature.appendObject(object);
  }

  /**
   * Only the Reference is recorded here; its digest is computed at signing time, so the referenced
   * content must be final before sign is called.
   */
  public void addDocument(String uri) throws XMLSignatureException
  {
    signature.addDocument(uri);
  }

  public void addDocument(String uri, Transforms transforms) throws XMLSignatureException
  {
    signature.addDocument(uri, transforms);
  }

  public void addDocument(String uri, Transforms transforms, String digestURI) throws XMLSignatureException
  {
    signature.addDocument(uri, transforms, digestURI);
  }

  public void addDocument(String uri, Transforms transforms, String digestURI, String refId, String refType)
    throws XMLSignatureException
  {
    signature.addDocument(uri, transforms, digestURI, refId, refType);
  }

  /**
   * The resolver is used when references are dereferenced, during digesting and during
   * checkSignatureValue.
   */
  public void addResourceResolver(ResourceResolverSpi resolver)
  {
    signature.addResourceResolver(resolver);
  }

  /** Checks the SignatureValue and then every Reference (see SignedInfo.getVerificationResult). */
  public boolean checkSignatureValue(PublicKey key) throws XMLSignatureException
  {
    return signature.checkSignatureValue(key);
  }

  /** Digests the references, signs the canonical SignedInfo with jcaAlgorithm and writes ds:SignatureValue. */
  public void sign(PrivateKey key, Provider provider, String jcaAlgorithm)
    throws XMLSignatureException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    signAndWrite(key, provider, jcaAlgorithm, false);
  }

  /** Like sign, but first verifies the new value with the certificate in KeyInfo; fails when it does not verify. */
  public void verifiedSign(PrivateKey key, Provider provider, String jcaAlgorithm)
    throws XMLSignatureException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    signAndWrite(key, provider, jcaAlgorithm, true);
  }

  private void signAndWrite(PrivateKey key, Provider provider, String jcaAlgorithm, boolean verify)
    throws XMLSignatureException, NoSuchAlgorithmException, InvalidKeyException, SignatureException
  {
    SignedInfo si = signature.getSignedInfo();
    // Digests must be computed before canonicalizing, because the DigestValue elements are part of
    // SignedInfo and so part of the signed bytes.
    si.generateDigestValues();
    byte[] signedInfo = canonicalSignedInfo(si);
    // With a null provider the JCA searches its installed providers; a token key normally needs
    // the token's own provider.
    Signature s = (provider == null) ? Signature.getInstance(jcaAlgorithm) : Signature.getInstance(jcaAlgorithm, provider);
    s.initSign(key);
    s.update(signedInfo);
    byte[] value = s.sign();
    if (verify)
    {
      // The new value is checked with the public key of the KeyInfo certificate before anything is
      // written. This catches a key that does not match the certificate.
      X509Certificate cert = keyInfoCertificate();
      if (cert == null)
        throw new XMLSignatureException("empty", new Object[] { "No certificate in KeyInfo to verify the signature with" });
      // Only a public key is needed, so any installed provider is used here.
      Signature v = Signature.getInstance(jcaAlgorithm);
      v.initVerify(cert.getPublicKey());
      v.update(signedInfo);
      if (!v.verify(value))
        throw new XMLSignatureException("empty", new Object[] { "The signature value does not verify with the KeyInfo certificate" });
    }
    // Written only after any check passes, so a failed verifiedSign leaves the SignatureValue text
    // as it was.
    writeSignatureValue(value);
  }

  private static byte[] canonicalSignedInfo(SignedInfo si) throws XMLSignatureException
  {
    try
    {
      // Santuario's XMLSecurityException is wrapped so that callers only deal with
      // XMLSignatureException.
      return si.getCanonicalizedOctetStream();
    }
    catch (XMLSecurityException e)
    {
      throw new XMLSignatureException(e);
    }
  }

  // Same layout as Santuario: long values are wrapped between line breaks.
  private void writeSignatureValue(byte[] value) throws XMLSignatureException
  {
    Element sv = XMLUtils.selectDsNode(signature.getElement().getFirstChild(), "SignatureValue", 0);
    if (sv == null)
      throw new XMLSignatureException("empty", new Object[] { "No SignatureValue element" });
    // Old text is removed so that signing again replaces the value instead of appending to it.
    while (sv.hasChildNodes())
      sv.removeChild(sv.getFirstChild());
    String b64 = Base64.encode(value);
    // Example: a 2048-bit RSA value is 256 bytes, which gives 344 Base64 characters; that is more
    // than the default line length, so it is framed with line breaks unless line breaks are
    // switched off.
    if (b64.length() > Base64.BASE64DEFAULTLENGTH && !XMLUtils.ignoreLineBreaks())
      b64 = "\n" + b64 + "\n";
    sv.appendChild(sv.getOwnerDocument().createTextNode(b64));
  }

  // Reads an existing ds:KeyInfo without creating one (a SOAP signature carries a hand-made KeyInfo).
  private X509Certificate keyInfoCertificate() throws XMLSignatureException
  {
    Element ki = XMLUtils.selectDsNode(signature.getElement().getFirstChild(), "KeyInfo", 0);
    // A missing KeyInfo gives null, which verifiedSign turns into a failure.
    if (ki == null)
      return null;
    try
    {
      // Resolves the certificate from the KeyInfo content; a null result also fails verifiedSign.
      return new KeyInfo(ki, baseURI).getX509Certificate();
    }
    catch (XMLSecurityException e)
    {
      throw new XMLSignatureException(e);
    }
  }
}
