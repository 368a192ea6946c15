package it.sellatec.ellips.capi.xml;

import internal.xmlsec.org.apache.xml.security.Init;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import internal.xmlsec.org.apache.xml.security.signature.ObjectContainer;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.RFC4519InternalStyle;
import it.sellatec.ellips.capi.xades.XadesConstants;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Arrays;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignedXMLEnvelope {

  private static final Logger logger = Trace.getLogger("SignedEnvelope");
  
  private Document parsedDoc = null;
  
  private String[] signingTime = null;
  private boolean[] signingCert = null;
  private boolean[] signingCertV2 = null;
  private String[] signingCertDigestMethod = null;
  private String[] signingCertDigestValue = null;
  private String[] signingCertIssuerSerialName = null;
  private BigInteger[] signingCertIssuerSerialNumber = null;

  private String[] idlist = null;
  private String[] dnlist = null;
  private String[] certlist = null;
  private boolean[] verifiedlist = null;
  private boolean[][] referencedIsVerified = (boolean[][]) null;
  
  private String canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
  
  private String mimetype = "text/xml";
  private String encoding = "UTF-8";
  
  private int maxTransformNum = 5;
  private int transformNum = 0;
  private String[] transformAlg = null;
  private String[] transformFilter = null;
  private String[] transformFilterNSPrefix = null;
  private String[] transformFilterNSUri = null;
  private String[] transformExpr = null;
  
  private NodeList signatureList = null;
  private String baseUri = "";
  
  private boolean isCounterSignedEnvelope = false;
  protected int signerIndexToBeCSigned = 0;
  private MyXMLSignature signatureToBeCSigned = null;
  protected Element counterSignatureElem = null;
  
  private String TSA = null;
  private String TSAhashAlgorithm = null;
  private String TSApolicy = null;
  private boolean TSAcertReq = true;
  private HttpsClient TSAhttps = null;
  private DTSClient TSAClient = null;
  
  private ResolverXMLDetachedHTTPS resolverDirectHTTPS = null;

  private int mode = -1;
  private int status = -1;
  
  /**
   * Builds an envelope for adding a counter-signature to signerSig inside origDoc. On success
   * status is 3 and counterSignatureElem is an empty CounterSignature element already attached
   * under the signer's UnsignedSignatureProperties; any failure after parsing surfaces as
   * CapiException 50025.
   */
  public SignedXMLEnvelope( Document origDoc, int signerIdx,
                            MyXMLSignature signerSig, NodeList sigList ) throws CapiException {
    parsedDoc = origDoc;
    signerIndexToBeCSigned = signerIdx;
    signatureToBeCSigned = signerSig;
    status = -1;
    signatureList = sigList;
    ProvUtils.initializeSecurityProvider();
    Init.init();
    if( logger.isDebugEnabled() )
      print("done init..");
    if( logger.isDebugEnabled() )
      print("loading XML node list...");
    
    // An empty or null list skips parsing, so the per-signer arrays stay null and listSigners and
    // verify will report "No signer found" later.
    if( sigList != null && sigList.getLength() > 0 ) {
      try {
        parseNodeList(sigList);
      } catch( CapiException se ) {
        if( logger.isDebugEnabled() )
          logger.debug(se.getMessage(),se);
        throw se;
      }
    }
    
    Element qp = null;
    String signerId = null;
    try {
      // The new QualifyingProperties needs a Target of "#"+Id, so a signer without an Id gets one
      // built from the prefix and its index, written back on the element.
      if( (signerId = signatureToBeCSigned.getId()) == null 
        || signerId.equals("") ) {
        signerId = XadesConstants.labelPrefixSigner + signerIndexToBeCSigned;
        signatureToBeCSigned.getElement().setAttributeNS(null,"Id",signerId);
      }
      
      int nObj = signatureToBeCSigned.getObjectLength();
      // Only the first ds:Object holding a QualifyingProperties child is used; later ones are
      // ignored.
      for( int obj = 0; obj < nObj; obj++ ) {
        if( (qp = (Element)lookForChild(signatureToBeCSigned.getObjectItem(obj).getElement(),"QualifyingProperties")) != null )
          break;
      }
      
      if( qp == null ) {
        if( logger.isDebugEnabled() )
          print("[init] ds:Object not found: creating now...");
        
        // A brand new QualifyingProperties always uses the "xades" prefix and declares that
        // namespace itself, so it does not depend on the declarations of the surrounding document.
        qp = parsedDoc.createElement("xades:QualifyingProperties");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.3.2#");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
        qp.setAttribute("xsi:schemaLocation","http://uri.etsi.org/01903/v1.3.2# http://uri.etsi.org/01903/v1.3.2/XAdES.xsd");
        qp.setAttributeNS(null,"Target","#"+signerId);
        
        Element up = parsedDoc.createElement("xades:UnsignedProperties");
        qp.appendChild(up);
        
        Element usp = parsedDoc.createElement("xades:UnsignedSignatureProperties");
        up.appendChild(usp);
        
        counterSignatureElem = parsedDoc.createElement("xades:CounterSignature");
        usp.appendChild(counterSignatureElem);
        
        ObjectContainer obj = new ObjectContainer(parsedDoc);
        obj.setXPathNamespaceContext("xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
        obj.appendChild(qp);
        signatureToBeCSigned.getElement().appendChild(obj.getElement());
      } else {
        // New children must match how the existing QualifyingProperties is written: no prefix when
        // it declares the XAdES namespace as default, otherwise its own prefix plus ":", for
        // example "xades" becomes "xades:UnsignedProperties".
        String Prefix = null;
        String attrDef = qp.getAttribute("xmlns");
        // The URI comparison ignores case.
        if( attrDef != null && attrDef.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#") == 0 ) {
          if( logger.isDebugEnabled() )
            print("[init] QualifyingProperties has Default namespace URI: creating elements without prefix");
          Prefix = "";
        } else {
          Prefix = qp.getPrefix();
          if( Prefix != null && Prefix.compareTo("") != 0 )
            Prefix += ":";
          else
            Prefix = "";
        }
        
        Node up = lookForChild(qp,"UnsignedProperties");
        if( up == null ) {
          if( logger.isDebugEnabled() )
            print("[init] UnsignedProperties not found: creating now...");
          up = parsedDoc.createElement(Prefix+"UnsignedProperties");
          qp.appendChild(up);
          
          Element usp = parsedDoc.createElement(Prefix+"UnsignedSignatureProperties");
          up.appendChild(usp);
          
          counterSignatureElem = parsedDoc.createElement(Prefix+"CounterSignature");
          usp.appendChild(counterSignatureElem);
        } else {
          Node usp = lookForChild(up,"UnsignedSignatureProperties");
          if( usp == null ) {
            if( logger.isDebugEnabled() )
              print("[init] UnsignedSignatureProperties not found: creating now...");
            usp = parsedDoc.createElement(Prefix+"UnsignedSignatureProperties");
            up.appendChild(usp);
            
            counterSignatureElem = parsedDoc.createElement(Prefix+"CounterSignature");
            usp.appendChild(counterSignatureElem);
          } else {
            // A fresh CounterSignature is always appended, even when others are already present,
            // so each call adds one more sibling.
            counterSignatureElem = parsedDoc.createElement(Prefix+"CounterSignature");
            usp.appendChild(counterSignatureElem);
          }
        }
      }
      
      if( logger.isDebugEnabled() )
        print("[init] Empty CounterSignature element added");
        
      // Status 3 is the same state the getters require, so this envelope can be queried like a
      // parsed one.
      status = 3;
      isCounterSignedEnvelope = true;
      return;
    
    } catch( Exception e ) {
      if( logger.isDebugEnabled() )
        logger.debug(e.getMessage(),e);
      throw new CapiException("CounterSignature encoding error",50025);
    }
  }

  public SignedXMLEnvelope( int mode ) throws CapiException {
      this(mode, null);
  }
  /**
   * Modes 1, 2 and 3 are the only ones accepted. Status 2 is the precondition for setData and
   * every setTransf method.
   */
  public SignedXMLEnvelope( int mode, HttpsClient https ) throws CapiException {
    status = -1;
    if( mode != 2 && mode != 1 && mode != 3 )
      throw new CapiException("mode: "+mode+" not allowed",1002);
    this.mode = mode;
    transformAlg = new String[maxTransformNum];
    transformExpr = new String[maxTransformNum];
    transformFilter = new String[maxTransformNum];
    transformFilterNSPrefix = new String[maxTransformNum];
    transformFilterNSUri = new String[maxTransformNum];
   
    status = 2;
    ProvUtils.initializeSecurityProvider();
    
    // Without an HttpsClient no HTTPS resolver exists, and setBaseURI will then reject https URIs.
    if( https != null ) {
      //< inizializzo ResolverXMLDetachedHTTPS
      resolverDirectHTTPS = new ResolverXMLDetachedHTTPS();
      resolverDirectHTTPS.engineSetHttpsClient(https);
    }
  }
  
  public void setData( String mimetype, String encoding ) throws CapiException {
    if( status != 2 )
      throw new CapiException("No signature mode specified",50040);
    if( mimetype == null || encoding == null )
      throw new CapiException("Null data",1001);
    // Only the literal "UTF-8" or the xmldsig base64 URI are accepted, compared case-sensitively.
    if( encoding.compareTo("UTF-8") != 0 &&  encoding.compareTo("http://www.w3.org/2000/09/xmldsig#base64") != 0 )
      throw new CapiException("Invalid encoding",1002);
    this.mimetype = mimetype;
    this.encoding = encoding;
    if( logger.isDebugEnabled() )
      print("[setData] Mimetype: "+mimetype);
    if( logger.isDebugEnabled() )
      print("[setData] Encoding: "+encoding);
  }
  
  public void setBaseURI( String uri ) throws CapiException {
    // A null URI is ignored, and the previous base URI is kept.
    if( uri == null )
      return;
    // URI SOLO HTTPS
    if( uri.toLowerCase().startsWith("https:") && resolverDirectHTTPS == null )
      throw new CapiException("URI is HTTPS, setHttpsResolver has to be called before...",50040);
    try {
      // The URL is only parsed to check it is well formed; the parsed object is thrown away.
      new URL(uri);
    } catch( Exception e ) {
      if( logger.isDebugEnabled() )
        logger.debug(e.getMessage(),e);
      throw new CapiException("Invalid BaseURI",1002);
    }
    
    baseUri = uri;
  }
  
  /**
   * Null and empty input are returned as they are. URLEncoder produces form encoding, so "+" is
   * turned into "%20"; for example "a b/c" becomes "a%20b%2Fc".
   */
  private String encodeURI( String uri ) throws CapiException {
    if( uri == null || uri.equals("") )
      return uri;
    
    try { 
      String encUri = URLEncoder.encode( uri, "UTF-8" ).replaceAll( "\\+", "%20" );
      return encUri;
    } catch( UnsupportedEncodingException usee ) { 
      throw new CapiException("UnsupportedEncodingException for uri: "+uri,1002); 
    } 
  }

  /**
   * Affects only the SignedInfo canonicalization, not the transforms of the references. It needs
   * no mode check.
   */
  public void setCanonicOmitComm() throws CapiException {
    canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11";
    if( logger.isDebugEnabled() )
      print("[setCanonicOmitComm] done.");
  }

  public void setCanonicWithComm() throws CapiException {
    canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
    if( logger.isDebugEnabled() )
      print("[setCanonicWithComm] done.");
  }

  public void setTransfB64() throws CapiException {
    if( status != 2 )
      throw new CapiException("No signature mode specified",50040);
    // At most maxTransformNum (5) transforms are stored, in call order, which is also their order
    // of application. Slots share the index transformNum across the parallel arrays.
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    transformAlg[transformNum]   = "http://www.w3.org/2000/09/xmldsig#base64";
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfB64] done.");
  }

  public void setTransfCanonicWithComm() throws CapiException {
    if( status != 2 )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    transformAlg[transformNum]   = XadesConstants.canonicalizerWithCommURL;
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfCanonicWithComm] done.");
  }

  public void setTransfCanonicOmitComm() throws CapiException {
    if( status != 2 )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    transformAlg[transformNum]   = XadesConstants.canonicalizerOmitCommURL;
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfCanonicOmitComm] done.");
  }

  /**
   * Only the expression slot is filled; the filter and namespace slots for this index remain null.
   */
  public void setTransfXpath1( String xpathExpr ) throws CapiException {
    if( status != 2 )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    if( xpathExpr == null )
      throw new CapiException("Null data",1001);
    transformAlg[transformNum]   = "http://www.w3.org/TR/1999/REC-xpath-19991116";
    transformExpr[transformNum] = xpathExpr;
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfXpath] done. Xpath expression: "+xpathExpr);
  }

  public void setTransfXpathFilter2(String xpathFilter, String xpathExpr) throws CapiException {
	  // This overload leaves the namespace prefix and URI null, meaning no extra namespace
	  // binding.
	  setTransfXpathFilter2(xpathFilter, xpathExpr, null, null);
  }
  
  public void setTransfXpathFilter2( String xpathFilter, String xpathExpr, String xpathNSPrefix, String xpathNSUri ) throws CapiException {
    if( status != 2 )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    // The namespace prefix and URI may be null; only the filter and the expression are required.
    if( xpathExpr == null || xpathFilter == null )
      throw new CapiException("Null data",1001);
    transformAlg[transformNum]   = "http://www.w3.org/2002/06/xmldsig-filter2";
    transformExpr[transformNum] = xpathExpr;
    transformFilter[transformNum] = xpathFilter;
    transformFilterNSPrefix[transformNum] = xpathNSPrefix;
    transformFilterNSUri[transformNum]    = xpathNSUri;
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfXpathFilter2] done. Filter: "+xpathFilter+" Xpath expression: "+xpathExpr+
    		  " Xpath NS Prefix: "+xpathNSPrefix+" Xpath NS URI: "+xpathNSUri);
  }

  public void setTransfXSLT( String xslStyleSheet ) throws CapiException {
    if( status != 2 )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    if( xslStyleSheet == null )
      throw new CapiException("Null data",1001);
    transformAlg[transformNum]   = "http://www.w3.org/TR/1999/REC-xslt-19991116";
    transformExpr[transformNum] = xslStyleSheet;
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfXSLT] done. XSL Style Sheet: "+xslStyleSheet);
  }
  
  /* Per XADES BES con TimeStamp */
  public void setSignatureTimeStampParams( String TSAserver, String hashAlgorithm, String policy, 
                                            boolean certReq, HttpsClient https ) throws CapiException {
    if( TSAserver == null || hashAlgorithm == null || https == null )
      throw new CapiException("Null data",1001);
    if( hashAlgorithm.compareToIgnoreCase("SHA-1") != 0 && 
        hashAlgorithm.compareToIgnoreCase("SHA-256") != 0 && 
        hashAlgorithm.compareToIgnoreCase("MD5") != 0 )
      throw new CapiException("Invalid hash Algorithm",1002);
    TSA = TSAserver;
    TSAhashAlgorithm = hashAlgorithm;
    TSApolicy = policy;
    TSAcertReq = certReq;
    TSAhttps = https;
    if( logger.isDebugEnabled() )
      print("[setSignatureTimeStampParams] done.");
  }

  /* Per XADES BES con TimeStamp */
  public void setSignatureTimeStampParams( String hashAlgorithm, String policy, 
                                            boolean certReq, DTSClient client ) throws CapiException {
    if( client == null )
      throw new CapiException("Null DTSClient",1001);
    TSAhashAlgorithm = hashAlgorithm;
    TSApolicy = policy;
    TSAcertReq = certReq;
    TSAClient = client;
    TSA = "TSCLIENT";
    if( logger.isDebugEnabled() )
      print("[setSignatureTimeStampParams DTSClient] done.");
  }

  //GET 
  public String[] listSigners() throws CapiException {
    // All the getters need status 3 and non-null parse arrays. Each returns the internal array
    // itself, so changes made by the caller show up here.
    if( status != 3 )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
        throw new CapiException("No signer found",50010);
    
    return dnlist;
  }

  public String[] listSignersId() throws CapiException {
    if( status != 3 )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
    	throw new CapiException("No signer found",50010);
        
    return idlist;
  }
  
  @Deprecated
  public String[] listCertificates() throws CapiException {
    if( status != 3 )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
        throw new CapiException("No signer found",50010);
    
    return certlist;
  }
  
  /**
   * Returns the signer's certificate string only when the signed SigningCertificate data, if
   * present, matches and the signature verified; any other outcome throws.
   */
  public String verify( int signerInfoIndex ) throws CapiException {
    if( status != 3 )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
        throw new CapiException("No signer found",50010);

    if( signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length )
      throw new CapiException("Wrong signer index",50010);
    
    // Ho due strade, documentate su XAdES 1.3.2: ESS (v1) o ESSV2 (v2)

    if ( signingCert[signerInfoIndex] && certlist[signerInfoIndex] != null ) {
      // ESS
      Certificate crt = new Certificate(certlist[signerInfoIndex].getBytes());
      if( signingCertDigestMethod[signerInfoIndex] == null || signingCertDigestValue[signerInfoIndex] == null ) {
        throw new CapiException("Missing Signing Certificate Digest inside SignedProperties",50010);
      }
      // The inner "Wrong Signing Certificate" exception is caught by the catch below and rethrown
      // as "Unknown Digest Method", so both failures come out with the same message and code
      // 50010.
      try {
        DigestAlgorithm da = DigestAlgorithm.valueFromXadesId(signingCertDigestMethod[signerInfoIndex]);
        if( da == null ) 
          throw new CapiException("Unknown Digest Method for Signing Certificate",50010);
        String digestAlgo = da.getId();
        MessageDigest md = MessageDigest.getInstance(digestAlgo);
        byte[] certDigest = md.digest(crt.getInternalCert().getEncoded());
        if( !Arrays.equals(certDigest,Base64.decode(signingCertDigestValue[signerInfoIndex])) ) {
          throw new CapiException("Wrong Signing Certificate inside SignedProperties",50010);
        }
      } catch (Exception ex ) {
        logger.error("Unknown Digest Method for Signing Certificate",ex);
        throw new CapiException("Unknown Digest Method for Signing Certificate",50010);
      }
      if( signingCertIssuerSerialName[signerInfoIndex] == null || signingCertIssuerSerialNumber[signerInfoIndex] == null ) {
        throw new CapiException("Missing Signing Certificate Issuer Serial inside SignedProperties",50010);
      }
      try {
        X500Name certIssuerPrincipal = crt.getX500IssuerName();
        // The stored issuer name is parsed with RFC4519InternalStyle so that its attribute names
        // can be compared with the certificate's issuer X500Name.
        X500Name signingCertIssuerPrincipal = new X500Name(RFC4519InternalStyle.INSTANCE,signingCertIssuerSerialName[signerInfoIndex]);
        if( certIssuerPrincipal == null || !certIssuerPrincipal.equals(signingCertIssuerPrincipal)) {
          throw new CapiException("Wrong Signing Certificate Issuer Name inside SignedProperties",50010);
        }
        // Solo il nome dell'issuer viene confrontato, non il seriale.
        
      } catch (Exception e) {
        throw new CapiException("Wrong Signing Certificate Issuer Name inside SignedProperties",50010);
      }
    } else if ( signingCertV2[signerInfoIndex] && certlist[signerInfoIndex] != null ) {
      // ESSV2
      Certificate crt = new Certificate(certlist[signerInfoIndex].getBytes());
      if( signingCertDigestMethod[signerInfoIndex] == null || signingCertDigestValue[signerInfoIndex] == null ) {
        throw new CapiException("Missing Signing Certificate Digest inside SignedProperties",50010);
      }
      DigestAlgorithm da = DigestAlgorithm.valueFromXadesId(signingCertDigestMethod[signerInfoIndex]);
      try {
        if( da == null ) 
          throw new CapiException("Unknown Digest Method for Signing Certificate",50010);
        String digestAlgo = da.getId();
        MessageDigest md = MessageDigest.getInstance(digestAlgo);
        byte[] certDigest = md.digest(crt.getInternalCert().getEncoded());
        if( !Arrays.equals(certDigest,Base64.decode(signingCertDigestValue[signerInfoIndex])) ) {
          throw new CapiException("Wrong Signing Certificate inside SignedProperties",50010);
        }
      } catch (Exception ex ) {
        logger.error("Unknown Digest Method for Signing Certificate",ex);
        throw new CapiException("Unknown Digest Method for Signing Certificate",50010);
      }
    }
    
    // The signature validity is checked only after the certificate checks, so a certificate
    // mismatch is reported before an invalid signature.
    if( verifiedlist[signerInfoIndex] == false ) {
      if( logger.isDebugEnabled() )
        print("[verify] Signer n. "+signerInfoIndex+" has an invalid signature");
      throw new CapiException("Invalid signature",3010);
    }
    
    if( signerInfoIndex >= certlist.length )
      throw new CapiException("Wrong signer index",50010);

    return certlist[signerInfoIndex];
  }
  
  //Per XADES BES o superiore con TimeStamp
  public String getSigningTime( int signerInfoIndex ) throws CapiException {
    // signingTime is null when no signing times were parsed; that case is reported as "No parsed
    // enveloped".
    if( status != 3 || signingTime == null )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
        throw new CapiException("No signer found",50010);

    if( signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length )
      throw new CapiException("Wrong signer index",50010);
    if( signerInfoIndex >= signingTime.length )
      throw new CapiException("Wrong signer index",50010);
    
    return signingTime[signerInfoIndex];
  }

}
