package it.sellatec.ellips.capi.xml;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import internal.xmlsec.org.apache.xml.security.utils.resolver.ResourceResolverException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.xades.XadesConstants;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.Vector;

public class SignedXMLEnvelope {
  private static final org.slf4j.Logger logger = Trace.getLogger("SignedEnvelope");
  
  private org.w3c.dom.Document parsedDoc = null;
  private ItemList[] counterSig = null;
  private org.w3c.dom.Element[][] signatureTimeStamp = (org.w3c.dom.Element[][])null;
  private String[] idlist = null;
  private String[] dnlist = null;
  private String[] certlist = null;
  private String[] digestlist = null;
  private String[] encdigestlist = null;
  private boolean[] verifiedlist = null;
  private boolean[][] referencedIsVerified = (boolean[][])null;
  private org.w3c.dom.NodeList signatureList = null;
  private String baseUri = "";
  
  private ResolverXMLDetachedHTTPS resolverDirectHTTPS = null;
  private int mode = -1;
  private Vector detachedURI = new Vector();
  private javax.swing.ProgressMonitor progressMonitor = null;
  private String[] note = null;
  private int tot;
  private int status = -1;
  
  /**
   * A NodeList backed by a Vector, so counter signatures can be appended after parsing. item
   * throws for an index outside 0..size-1.
   */
  protected class ItemList
    implements org.w3c.dom.NodeList {
    Vector cs = null;
    
    ItemList(Vector v) {
      cs = v;
    }
    
    public org.w3c.dom.Node item(int index) {
      return (org.w3c.dom.Node)cs.elementAt(index);
    }
    
    public int getLength() {
      return cs.size();
    }
    
    public void add(org.w3c.dom.Node n) {
      cs.add(n);
    }
  }
  
  /**
   * Requires status 3 and the signer lists to be populated. The signer index must fit both
   * verifiedlist and counterSig.
   */
  public boolean hasCounterSignature(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length))
      throw new CapiException("Wrong signer index", 50010);
    if ((counterSig == null) || (signerInfoIndex >= counterSig.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    if (counterSig[signerInfoIndex] != null) {
      return true;
    }
    return false;
  }
  
  @Deprecated
  public java.io.InputStream getReference(int signerInfoIndex, int referenceIndex)
    throws CapiException {
    return null;
  }
  
  /**
   * The signer index is range-checked explicitly. A negative reference index is caught below and
   * reported as a wrong signer index.
   */
  public boolean getReferenceIsVerified(int signerInfoIndex, int referenceIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length))
      throw new CapiException("Wrong signer index", 50010);
    if (referencedIsVerified[signerInfoIndex] == null)
      throw new CapiException("Wrong signer index", 50010);
    // Only the upper bound is checked here. The catch handles negative values.
    if (referenceIndex >= referencedIsVerified[signerInfoIndex].length) {
      throw new CapiException("Wrong reference index", 50010);
    }
    try {
      return referencedIsVerified[signerInfoIndex][referenceIndex];
    } catch (Exception e) {
      throw new CapiException("Wrong signer index", 50010);
    }
  }
  
  @Deprecated
  public java.io.InputStream getReferenceInputStream(int signerInfoIndex, int referenceIndex)
    throws CapiException {
    return null;
  }
  
  /**
   * Returns null when the signer has no timestamps or the index is out of range. It throws when a
   * timestamp exists but is malformed or does not match.
   */
  public TimeStampToken getSignatureTimeStamp(int signerInfoIndex, int sigTimeStampIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    if ((signatureTimeStamp == null) || (signerInfoIndex >= signatureTimeStamp.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    
    if (signatureTimeStamp[signerInfoIndex] == null) {
      return null;
    }
    if ((sigTimeStampIndex < 0) || (sigTimeStampIndex >= signatureTimeStamp[signerInfoIndex].length))
      return null;
    // When the timestamp carries no CanonicalizationMethod child, this default is used, so the
    // imprint is checked against SignatureValue canonicalized this way.
    String canonic = XadesConstants.canonicalizerWithCommURL;
    try {
      org.w3c.dom.Element cm = (org.w3c.dom.Element)lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex], "CanonicalizationMethod");
      if (cm != null) {
        canonic = cm.getAttribute("Algorithm");
        if (logger.isDebugEnabled())
          print("[getSignatureTimeStamp] Canonicalizer: " + canonic);
      } else if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Using Default Canonicalizer: " + canonic);
      }
      org.w3c.dom.Element encTimeStamp = (org.w3c.dom.Element)lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex], "EncapsulatedTimeStamp");
      if (encTimeStamp == null) {
        if (logger.isDebugEnabled()) {
          print("[getSignatureTimeStamp] Missing EncapsulatedTimeStamp");
        }
        throw new CapiException("Missing EncapsulatedTimeStamp", 50023);
      }
      String encodAtt = encTimeStamp.getAttribute("Encoding");
      // An absent or empty Encoding attribute is accepted as DER. Any other value must both start
      // with the ETSI 01903 namespace prefix and end with "#DER", or it is rejected.
      if ((encodAtt != null) && (!encodAtt.isEmpty()) && ((!encodAtt.startsWith("http://uri.etsi.org/01903")) || (!encodAtt.endsWith("#DER")))) {
        if (logger.isDebugEnabled()) {
          print("[getSignatureTimeStamp] Wrong TimeStamp Encoding. " + encodAtt + " Expected DER encoding.");
        }
        throw new CapiException("Wrong TimeStamp Encoding. Expected DER encoding.", 50023);
      }
      // An EncapsulatedTimeStamp with no text child throws here, and the generic catch below turns
      // that into "Error parsing SignatureTimeStamp".
      String PemTimeStamp = encTimeStamp.getFirstChild().getNodeValue();
      new Util();
      byte[] tstampDER = Util.base64DecodeStr(PemTimeStamp);
      TimeStampToken tst = new TimeStampToken(tstampDER);
      
      // The token is bound to the signature by canonicalizing this signer's SignatureValue element
      // with the timestamp's own method and comparing it against the token. A mismatch is reported
      // as an error rather than as a null return.
      org.w3c.dom.Element sv = (org.w3c.dom.Element)lookForChild(signatureList.item(signerInfoIndex), "SignatureValue");
      byte[] canonicalized = internal.xmlsec.org.apache.xml.security.c14n.Canonicalizer.getInstance(canonic).canonicalizeSubtree(sv);
      
      // A failed comparison throws, so a returned token has always matched this signer's
      // SignatureValue.
      if (!tst.compare(canonicalized, false, null)) {
        if (logger.isDebugEnabled()) {
          print("[getSignatureTimeStamp] SignatureTimeStamp does not match signature value");
        }
        throw new CapiException("SignatureTimeStamp does not match signature value.", 50023);
      }
      if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] SignatureTimeStamp parsed.");
      }
      return tst;
    } catch (CapiException e) {
      if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
      }
      logger.debug(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
      }
      logger.debug(e.getMessage(), e);
      throw new CapiException("Error parsing SignatureTimeStamp", 50023);
    }
  }
  
  public byte[] getSignature(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    if ((signatureTimeStamp == null) || (signerInfoIndex >= signatureTimeStamp.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    
    // Returns null for a signer without signature timestamps, even though the signature itself
    // exists.
    if (signatureTimeStamp[signerInfoIndex] == null) {
      return null;
    }
    
    // The default canonicalizer is always used here, regardless of any CanonicalizationMethod
    // inside the timestamps. The bytes can therefore differ from what getSignatureTimeStamp
    // compares.
    String canonic = XadesConstants.canonicalizerWithCommURL;
    try
    {
      org.w3c.dom.Element sv = (org.w3c.dom.Element)lookForChild(signatureList.item(signerInfoIndex), "SignatureValue");
      byte[] canonicalized = internal.xmlsec.org.apache.xml.security.c14n.Canonicalizer.getInstance(canonic).canonicalizeSubtree(sv);
      return canonicalized;
    } catch (CapiException e) {
      if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
      }
      logger.debug(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
      }
      logger.debug(e.getMessage(), e);
      throw new CapiException("Error parsing SignatureTimeStamp", 50023);
    }
  }
  
  /**
   * Returns the raw decoded DER of the token without checking it against SignatureValue. The
   * encoding checks still apply.
   */
  public byte[] getTimeStamp(int signerInfoIndex, int sigTimeStampIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    if ((signatureTimeStamp == null) || (signerInfoIndex >= signatureTimeStamp.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    
    if (signatureTimeStamp[signerInfoIndex] == null) {
      return null;
    }
    // An index out of range yields null instead of an exception, as in getSignatureTimeStamp.
    if ((sigTimeStampIndex < 0) || (sigTimeStampIndex >= signatureTimeStamp[signerInfoIndex].length))
      return null;
    String canonic = XadesConstants.canonicalizerWithCommURL;
    try {
      org.w3c.dom.Element cm = (org.w3c.dom.Element)lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex], "CanonicalizationMethod");
      if (cm != null) {
        canonic = cm.getAttribute("Algorithm");
        if (logger.isDebugEnabled())
          print("[getSignatureTimeStamp] Canonicalizer: " + canonic);
      } else if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Using Default Canonicalizer: " + canonic);
      }
      
      org.w3c.dom.Element encTimeStamp = (org.w3c.dom.Element)lookForChild(signatureTimeStamp[signerInfoIndex][sigTimeStampIndex], "EncapsulatedTimeStamp");
      if (encTimeStamp == null) {
        if (logger.isDebugEnabled()) {
          print("[getSignatureTimeStamp] Missing EncapsulatedTimeStamp");
        }
        throw new CapiException("Missing EncapsulatedTimeStamp", 50023);
      }
      String encodAtt = encTimeStamp.getAttribute("Encoding");
      if ((encodAtt != null) && (!encodAtt.isEmpty()) && ((!encodAtt.startsWith("http://uri.etsi.org/01903")) || (!encodAtt.endsWith("#DER")))) {
        if (logger.isDebugEnabled()) {
          print("[getSignatureTimeStamp] Wrong TimeStamp Encoding. " + encodAtt + " Expected DER encoding.");
        }
        throw new CapiException("Wrong TimeStamp Encoding. Expected DER encoding.", 50023);
      }
      String PemTimeStamp = encTimeStamp.getFirstChild().getNodeValue();
      new Util();
      byte[] tstampDER = Util.base64DecodeStr(PemTimeStamp);
      // Nothing is parsed, so these bytes may not form a valid token even when the call succeeds.
      return tstampDER;
    }
    catch (CapiException e)
    {
      if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
      }
      logger.debug(e.getMessage(), e);
      throw e;
    } catch (Exception e) {
      if (logger.isDebugEnabled()) {
        print("[getSignatureTimeStamp] Error parsing SignatureTimeStamp" + e.getMessage());
      }
      logger.debug(e.getMessage(), e);
      throw new CapiException("Error parsing SignatureTimeStamp", 50023);
    }
  }
  
  public int getNumSignatureTimeStamp(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    if ((signatureTimeStamp == null) || (signerInfoIndex >= signatureTimeStamp.length))
      throw new CapiException("Wrong signer index", 50010);
    // A signer with no timestamp array counts as having zero timestamps, not as an error.
    if (signatureTimeStamp[signerInfoIndex] == null) {
      return 0;
    }
    return signatureTimeStamp[signerInfoIndex].length;
  }
  
  public CounterSignedXMLEnvelope getCounterSignature(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    // The counter signature list is indexed in parallel with signatureList. The signature element
    // is re-wrapped on every call, so each call returns a new envelope over the same parsed
    // document.
    if ((counterSig != null) && (signerInfoIndex < counterSig.length)) {
      org.w3c.dom.Element signatureElem = (org.w3c.dom.Element)signatureList.item(signerInfoIndex);
      MyXMLSignature sig;
      try
      {
        sig = new MyXMLSignature(signatureElem, "");
      }
      catch (Exception e) {
        // Any failure to wrap the signature element is reported as a wrong index.
        throw new CapiException("Wrong signer index", 50010);
      }
      CounterSignedXMLEnvelope csx = new CounterSignedXMLEnvelope(parsedDoc, signerInfoIndex, sig, counterSig[signerInfoIndex]);
      
      if (logger.isDebugEnabled()) {
        print("[getCounterSignature] done.");
      }
      return csx;
    }
    throw new CapiException("Wrong signer index", 50010);
  }
  
  public void setCounterSignature(int signerInfoIndex, CounterSignedXMLEnvelope csx)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    if ((counterSig == null) || (signerInfoIndex >= counterSig.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    // The envelope must have been built for this same signer. Otherwise its counter signature
    // would be attached under the wrong signature.
    if (signerInfoIndex != csx.signerIndexToBeCSigned) {
      throw new CapiException("Signer index mismatch CounterSignedXMLEnvelope", 50010);
    }
    // The first counter signature for a signer creates the list. Later ones are appended in
    // insertion order.
    if (counterSig[signerInfoIndex] == null) {
      Vector vs = new Vector();
      if (logger.isDebugEnabled()) {
        print("[setCounterSignature] Adding first countersignature to signer n. " + signerInfoIndex + " ...");
      }
      org.w3c.dom.Node n;
      try {
        // Only the Signature child of the counter signature element is stored. Without one,
        // nothing is changed and a resynch error is thrown.
        n = lookForChild(csx.counterSignatureElem, "Signature");
      } catch (Exception e) {
        throw new CapiException("CounterSignature resynch error", 50025);
      }
      if (n != null) {
        vs.add(n);
      } else {
        throw new CapiException("CounterSignature resynch error", 50025);
      }
      ItemList s = new ItemList(vs);
      counterSig[signerInfoIndex] = s;
      return;
    }
    
    if (counterSig[signerInfoIndex] != null)
    {
      if (logger.isDebugEnabled()) {
        print("[setCounterSignature] Adding another countersignature to signer " + signerInfoIndex + " ...");
      }
      org.w3c.dom.Node n;
      try {
        n = lookForChild(csx.counterSignatureElem, "Signature");
      } catch (Exception e) {
        throw new CapiException("CounterSignature resynch error", 50025);
      }
      if (n != null) {
        counterSig[signerInfoIndex].add(n);
      } else {
        throw new CapiException("CounterSignature resynch error", 50025);
      }
    }
  }
  
  public String getSignerCertificate(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    // Bounds are taken from certlist itself, not verifiedlist.
    if ((signerInfoIndex < 0) || (signerInfoIndex >= certlist.length))
      throw new CapiException("Wrong signer index", 50010);
    return certlist[signerInfoIndex];
  }
  
  public String getSignerDigestAlg(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null) || (digestlist == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= digestlist.length))
      throw new CapiException("Wrong signer index", 50010);
    return digestlist[signerInfoIndex];
  }
  
  public String getSignerEncDigestAlg(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null) || (encdigestlist == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= encdigestlist.length))
      throw new CapiException("Wrong signer index", 50010);
    return encdigestlist[signerInfoIndex];
  }
  
  public String getSignerEncryptionAlg(int signerInfoIndex)
    throws CapiException {
    if (status != 3) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null) || (encdigestlist == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= encdigestlist.length))
      throw new CapiException("Wrong signer index", 50010);
    // The encryption algorithm is taken as the part of the combined name before its last '-',
    // upper-cased. For example, "rsa-sha256" gives "RSA". With no '-', or with '-' as the last
    // character, the whole string is returned unchanged.
    int pos = encdigestlist[signerInfoIndex].lastIndexOf("-");
    if ((pos == -1) || (pos >= encdigestlist[signerInfoIndex].length() - 1)) {
      return encdigestlist[signerInfoIndex];
    }
    if (logger.isDebugEnabled())
      print("[getSignerEncryptionAlg] Encryption-Alg: " + encdigestlist[signerInfoIndex].substring(0, pos).toUpperCase());
    return encdigestlist[signerInfoIndex].substring(0, pos).toUpperCase();
  }
  
  /**
   * Allowed only while status is 2 and mode is 3, before the envelope reaches the parsed state.
   */
  public void setProgressMonitor(javax.swing.ProgressMonitor progMonitor, String[] notes, int total)
    throws CapiException {
    if ((status != 2) || (mode != 3)) {
      throw new CapiException("DETACHED mode has to be used", 50040);
    }
    if (progMonitor == null) {
      throw new CapiException("Null ProgressMonitor", 1001);
    }
    progressMonitor = progMonitor;
    note = notes;
    tot = total;
  }
  
  /**
   * Same state rule as setProgressMonitor. Each accepted URI is appended in call order.
   */
  public void setDetachedURI(String referenceURI)
    throws CapiException {
    if ((status != 2) || (mode != 3)) {
      throw new CapiException("DETACHED mode has to be used", 50040);
    }
    if (referenceURI == null) {
      throw new CapiException("Null URI", 1001);
    }
    
    // Without a base URI, only absolute http, https or file URIs are accepted.
    if ((baseUri == null) || (baseUri.equals(""))) {
      if (((referenceURI.toLowerCase().startsWith("http:")) || (referenceURI.toLowerCase().startsWith("file:")) || (referenceURI.toLowerCase().startsWith("https:"))))
      {

        // An https URI is refused until the HTTPS resolver has been set.
        if ((referenceURI.toLowerCase().startsWith("https:")) && (resolverDirectHTTPS == null))
          throw new CapiException("URI is HTTPS, setHttpsResolver has to be called before...", 50040);
        try {
          // The URL is built only to reject malformed input. The original string is what gets
          // stored.
          URL url = new URL(referenceURI);
        } catch (Exception e) {
          if (logger.isDebugEnabled())
            logger.debug(e.getMessage(), e);
          throw new CapiException("Invalid URI", 1002);
        }
        detachedURI.addElement(referenceURI);
      } else {
        throw new CapiException("Invalid URI", 1002);
      }
    } else {
      if (logger.isDebugEnabled()) {
        print("[setDetachedURI] BaseURI configured: " + baseUri);
      }
      try {
        // With a base URI, the reference is resolved against it and also parsed as a URI path, so
        // invalid relative forms fail here. The stored value is the encoded form, not the original
        // string.
        URL url = new URL(new URL(baseUri), referenceURI);
        URI uri = new URI(null, null, null, 0, referenceURI, null, null);
        referenceURI = encodeURI(referenceURI);
        if (logger.isDebugEnabled())
          print("[setDetachedURI] escaped referenceURI: " + referenceURI);
      }
      catch (Exception e) {
        if (logger.isDebugEnabled()) {
          logger.debug(e.getMessage(), e);
        }
        throw new CapiException("Invalid URI", 1002);
      }
      detachedURI.addElement(referenceURI);
    }
  }
  

  @Deprecated
  public void addSigner(String alias, InputStream in, OutputStream out)
    throws CapiException, ResourceResolverException
  {
    // Delegates with a null signer id and the current time as signing time.
    addSigner(alias, null, new Date(), in, out);
  }
  

  @Deprecated
  public void addSigner(String alias, String signerId, boolean withSigningTime, InputStream in, OutputStream out)
    throws CapiException, ResourceResolverException
  {
    // The withSigningTime flag is not passed on. The current time is always used.
    addSigner(alias, signerId, new Date(), in, out);
  }
}
