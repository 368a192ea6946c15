package it.sellatec.ellips.capi.xml;
import internal.xmlsec.org.apache.xml.security.c14n.implementations.Canonicalizer11;
import internal.xmlsec.org.apache.xml.security.c14n.implementations.Canonicalizer11_OmitComments;
import internal.xmlsec.org.apache.xml.security.c14n.implementations.Canonicalizer11_WithComments;
import internal.xmlsec.org.apache.xml.security.exceptions.XMLSecurityException;
import internal.xmlsec.org.apache.xml.security.keys.KeyInfo;
import internal.xmlsec.org.apache.xml.security.keys.content.X509Data;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import internal.xmlsec.org.apache.xml.security.signature.ObjectContainer;
import internal.xmlsec.org.apache.xml.security.signature.XMLSignatureException;
import internal.xmlsec.org.apache.xml.security.transforms.Transforms;
import internal.xmlsec.org.apache.xml.security.transforms.params.XPath2FilterContainer;
import internal.xmlsec.org.apache.xml.security.transforms.params.XPathContainer;
import internal.xmlsec.org.apache.xml.security.utils.XMLUtils;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.xades.XadesConstants;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class SignedXMLEnvelope {

	private static final Logger logger = Trace.getLogger("SignedEnvelope");

	private Document parsedDoc = null;
		
	//Signing parameters
	private String canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";
	private int transformNum = 0;
	private String[] transformAlg = null;
	private String[] transformFilter = null; //used if Transform Algorithm is http://www.w3.org/2002/06/xmldsig-filter2 contained in transformAlg. Handled values are: {"subtract", "intersect", "union"}
	private String[] transformFilterNSPrefix = null; //used if Transform Algorithm is http://www.w3.org/2002/06/xmldsig-filter2 contained in transformAlg.
	private String[] transformFilterNSUri = null; //used if Transform Algorithm is http://www.w3.org/2002/06/xmldsig-filter2 contained in transformAlg.
	private String[] transformExpr = null; //used if Transform Algorithm is http://www.w3.org/TR/1999/REC-xpath-19991116 or http://www.w3.org/2002/06/xmldsig-filter2 contained in transformAlg; for XSLT it is the stylesheet file path.
	
	/**Countersigned Envelope*/
	private boolean isCounterSignedEnvelope = false;
	private MyXMLSignature signatureToBeCSigned = null;
	/**Node of a Countersigned Envelope that receives the new countersignatures.
	 * Used by addSigner() for adding a new countersignature
	 * 
	 * */
	protected Element counterSignatureElem = null;
	
	//TimeStamp Authority used to add a TimeStamp to the signature
	private String TSA = null;
	
	private String msgDigestToBeUsed = "http://www.w3.org/2001/04/xmlenc#sha256";
	/**
	 * Parsing status of this XMLSignature object
	 * */
	private int status = -1;

	/**
	 * @description This function permits to add an other xml signature to the 
	 * previously xml signed document.<br>
	 * @param alias The alias of the certificate to be used for signing.
     * @param signerId The signer id or <i>null</i>.
     * @param sTime The sign-time or <i>null</i> for the current time.
     * @param out The output stream that will contain the result.
	 * @throws CapiException if <code>alias</code> is null or the countersignature cannot be created.
	 * @throws Exception generic error.
	 */
	public void addSigner(String alias, String signerId, Date sTime, OutputStream out) throws Exception {
	
		TokenSpi tk = ProvUtils.retriveTokenByAlias(alias);
		
		// Calls that share the same token are serialized, so a token is never used by two signings
		// at once.
		synchronized(tk){
			try {
				addSigner(tk, alias, signerId, sTime, out);
			}
			catch (CapiException ce){
				if(logger.isDebugEnabled()){
					logger.debug(ce.getMessage(), ce);
				}
				throw ce;
			}
			catch (Exception e) {
				if(logger.isDebugEnabled()){
					logger.debug(e.getMessage(), e);
				}
				// Non-Capi failures are hidden behind a generic code. Callers see only
				// CapiException.
				throw new CapiException("Internal error", 50050);
			}		
		}
	}
	
	/**
	 * @description This function permits to add an other xml signature to the 
	 * previously xml signed document.<br>
	 * @param tk The token to be used for signing;
	 * @param alias The alias of the certificate to be used for signing;
     * @param signerId The signer id or <i>null</i>;
     * @param sTime The sign-time or <i>null</i> for the current time;
     * @param out The output stream that will contain the result.
	 * @throws CapiException if <code>alias</code> is null or the countersignature cannot be created.
	 * @throws Exception generic error.
	 * 
	 */
	public void addSigner(TokenSpi tk, String alias, String signerId, Date sTime, OutputStream out) throws Exception {
		
		try{
			
			//	check alias
			if (alias == null) throw new CapiException("Null alias", 1001);	
			
			// Signing is allowed only once the envelope has reached parsing status 3.
			if(status != 3)
				throw new CapiException("No parsed envelope", 50040);
	
			if(!isCounterSignedEnvelope)
				throw new CapiException("This addSigner is unsuitable for SignedXMLSignature ", 50040);
			
			if(counterSignatureElem == null)
				throw new CapiException("No Countersigned envelope instantiated", 50040);
				
			//recupero il certificato del token
			X509Certificate cert = null;
			Certificate cert_int = null;
			PrivateKey privateKey = null;
					
			try{
				if(logger.isDebugEnabled()){
					print("[addSigner] getting credential from token...");
				}
				
				cert = new Certificate(Util.getBytes(tk.getCert(alias))).getInternalCert();
				
				cert_int = new Certificate(cert);

				if(logger.isDebugEnabled()){
					print("...cert ok");
				}
			
				privateKey = tk.getPrivateKey(alias);
				if(logger.isDebugEnabled()){
					print ("[addSigner] getting credential from token ok");
				}
			}
			catch(CapiException ce){
				if(logger.isDebugEnabled()){
					logger.debug(ce.getMessage(), ce);
				}
				throw ce;
			}
			catch(Exception e){
				if(logger.isDebugEnabled()){
					logger.debug(e.getMessage(), e);
				}
				throw new CapiException("Internal error", 50050);
			}

			if(logger.isDebugEnabled()){
				print("[addSigner] Adding countersignature to signer n. ");
			}
				
			// The SignatureMethod follows the digest setting. The SHA1 digest URI gives rsa-sha1,
			// and every other value gives rsa-sha256.
			MyXMLSignature csig = new MyXMLSignature(parsedDoc,"",(msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1")==0? "http://www.w3.org/2000/09/xmldsig#rsa-sha1":"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),canonicalizerOfSignedInfo);
			ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();			
			
			csig.getSignedInfo().addResourceResolver(resDetached);

			
			if(signerId!=null&&!signerId.equals(""))
					csig.setId(signerId);
			else{
				Random r = new Random();
				// When no signer id is given, a random non-negative number and the countersigned
				// signature's Id form a new Id. Math.abs of Integer.MIN_VALUE stays negative, so a
				// "-" can appear in that case.
				csig.setId(XadesConstants.labelPrefixCsigner + Math.abs(r.nextInt()) + "-" + signatureToBeCSigned.getId());
			}

			Element sv = null;

			// The countersignature covers the original signer's SignatureValue. Without one there
			// is nothing to reference.
			sv = (Element) lookForChild(signatureToBeCSigned.getElement(), "SignatureValue");
			

			if(sv==null){
				throw new CapiException("Countersignature error: no signature value for original signer",50025);
			}
					
			String svId = null;
			// getAttribute returns an empty string rather than null when the attribute is absent,
			// so the empty check is the one that fires. The reference added below needs a
			// resolvable Id on the original SignatureValue.
			if((svId=sv.getAttribute("Id"))==null||svId.equals("")){
				svId = XadesConstants.labelPrefixSignaturevalue + signatureToBeCSigned.getElement().getAttribute("Id");
				sv.setAttributeNS(null,"Id",svId);
				// The attribute must be registered as an ID so that the "#" + svId same-document
				// reference can be dereferenced during digesting. Setting the attribute alone does
				// not make it resolvable.
				sv.setIdAttribute("Id", true);
				
				if(logger.isDebugEnabled()){
					print("[addSigner] Signature Value Id setted to: " + svId);
				}			
			}
			else{
				if(logger.isDebugEnabled()){
					print("[addSigner] Signature Value Id is: " + svId);
				}
			}

			// This must run after the signature Id is fixed, because the QualifyingProperties
			// Target and the SignedProperties Id are built from it.
			addSignTime(sTime,csig,parsedDoc,cert);	
			
			//the countersignature references the SignatureValue of the original signer
			csig.addDocument("#" + svId, null, msgDigestToBeUsed);

			addKeyInfoAndReference(csig, cert, parsedDoc);  

			// The countersignature is appended to the document before signing, so that the
			// same-document references resolve against this tree.
			counterSignatureElem.appendChild(csig.getElement());
			Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
			
			// Both branches pick the JCA algorithm to match the SignatureMethod URI chosen when
			// csig was built: SHA1 pairs with rsa-sha1, and anything else pairs with rsa-sha256.
			if(!cert_int.isRsVerifyed()){
				if (msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0) {
					csig.sign(privateKey, ac_prov,"SHA1withRSA");
				}
				else {
					csig.sign(privateKey, ac_prov,"SHA256withRSA");
				}
			}
			else{
				csig.verifiedSign(privateKey, ac_prov, "SHA256withRSA");
			}

			// The timestamp is added after signing, since it covers the produced SignatureValue.
			if(TSA != null){
				addSignatureTimeStamp(csig,parsedDoc);
			}
			
			Canonicalizer11 c11 = null;
			// The comparison ignores case and matches only the plain c14n11 URI. Any other value,
			// including the default WithComments URI, selects the with-comments canonicalizer.
			if (canonicalizerOfSignedInfo.compareToIgnoreCase("http://www.w3.org/2006/12/xml-c14n11") == 0){
				c11 = new Canonicalizer11_OmitComments();
			}
			else{ 
				c11 = new Canonicalizer11_WithComments();
			}
			c11.engineCanonicalizeSubTree(parsedDoc);
			XMLUtils.outputDOM(parsedDoc, out);	
			// The caller's stream is closed here, so it cannot be written to after this call.
			out.close();
				
		}
		catch(CapiException ce){
			if(logger.isDebugEnabled()){
				logger.debug(ce.getMessage(), ce);
			}
			throw ce;			
		}
		catch(Exception e){
			if(logger.isDebugEnabled()){
				logger.debug(e.getMessage(), e);
			}
			// Any non-Capi failure during building, signing or output is reported as code 50025.
			throw new CapiException("CounterSignature encoding error", 50025);		
		}
	}
	
	/**
	 * Set the hash algorithm for the message.
     * @param digestAlg The hash algorithm: the SHA1 or SHA256 XML digest URI.
	 * @throws CapiException if <code>digestAlg</code> is an invalid value or null.
	 * 
	 * 
	 * */
	public void setDigestAlg(String digestAlg) throws CapiException{
		if (logger.isDebugEnabled()){
			print("Setting digest algorithm ...");
		}
		if (digestAlg == null){
			throw new CapiException("Null data", 1001);
		}
		if (digestAlg.compareToIgnoreCase("http://www.w3.org/2000/09/xmldsig#sha1") == 0){
			if (logger.isDebugEnabled()){
				print("set SHA1 digest");
			}
			msgDigestToBeUsed = "http://www.w3.org/2000/09/xmldsig#sha1";
		}
		else if (digestAlg.compareToIgnoreCase("http://www.w3.org/2001/04/xmlenc#sha256") == 0){
			if (logger.isDebugEnabled()){
				print("set SHA256 digest ");
			}
			msgDigestToBeUsed = "http://www.w3.org/2001/04/xmlenc#sha256";
		}
		else{
			throw new CapiException("Invalid digest algorithm", 1002);
		}
	}
	
	/**
	 * Adds the configured transforms in index order. Returns false when none are configured. A
	 * null algorithm entry stops the loop, so later entries are ignored. The filter, namespace and
	 * expression arrays are read at the same index as transformAlg.
	 */
	private boolean addTrasf(Document doc, Transforms transforms) throws Exception{
//	    aggiunta della variabili di riferimento delle istanze dei transform
	    XPath2FilterContainer x2 = null;
			
		if (transformNum == 0){
			return false;
		}
	
//	  	aggiunta delle trasformate
		for(int i=0;i < transformNum;i++){
			if (transformAlg[i] == null){
				break;
			}
			if (transformAlg[i].compareToIgnoreCase("http://www.w3.org/TR/1999/REC-xpath-19991116") == 0){
				XPathContainer xpathC = new XPathContainer(doc);
				xpathC.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
				xpathC.setXPath(transformExpr[i]);
				
				transforms.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xpathC.getElement());
				if (logger.isDebugEnabled()){
					print("[addTrasf] XPATH 1.0 Transform added...");
				}
			}
			else if((transformAlg[i].compareToIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2") == 0)){
				// A filter2 transform with no recognised filter mode falls through to the plain
				// addTransform below, without XPath parameters.
				if ((transformFilter[i] != null) && transformFilter[i].compareToIgnoreCase("subtract") == 0){
					x2 = XPath2FilterContainer.newInstanceSubtract(doc, transformExpr[i]);
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
					// An extra namespace binding is added only when both prefix and URI are set at
					// this index. The "ds" prefix is always bound.
					if ((transformFilterNSPrefix[i] != null) && (transformFilterNSUri[i] != null)){
						x2.setXPathNamespaceContext(transformFilterNSPrefix[i], transformFilterNSUri[i]);
					}
		
					transforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());
					if (logger.isDebugEnabled()){
						print("[addTrasf] First Transform Filter 2 Subtract added...");
					}
				}
				else if ((transformFilter[i] != null) && transformFilter[i].compareToIgnoreCase("intersect") == 0){
					x2 = XPath2FilterContainer.newInstanceIntersect(doc, transformExpr[i]);
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
					if ((transformFilterNSPrefix[i] != null) && (transformFilterNSUri[i] != null)){
						x2.setXPathNamespaceContext(transformFilterNSPrefix[i], transformFilterNSUri[i]);
					}
		
					transforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());
					if (logger.isDebugEnabled()){
						print("[addTrasf] First Transform Filter 2 Intersect added...");
					}
				}
				else if ((transformFilter[i] != null) && transformFilter[i].compareToIgnoreCase("union") == 0){
					x2 = XPath2FilterContainer.newInstanceUnion(doc, transformExpr[i]);
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
					if ((transformFilterNSPrefix[i] != null) && (transformFilterNSUri[i] != null)){
						x2.setXPathNamespaceContext(transformFilterNSPrefix[i], transformFilterNSUri[i]);
					}
		
					transforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());
					if (logger.isDebugEnabled()){
						print("[addTrasf] First Transform Filter 2 Union added...");
					}
				}
				else{
					//no known filter: the transform is added without parameters
					transforms.addTransform(transformAlg[i]);
					if (logger.isDebugEnabled()){
						print("[addTrasf] Transform "+transformAlg[i]+" added...");
					}
				}
			}
			else if((transformAlg[i].compareToIgnoreCase("http://www.w3.org/TR/1999/REC-xslt-19991116") == 0)){
				//	leggo il file contenente il foglio di trasformazione xslt..
				FileInputStream xslt = null;
				try{	
					// For XSLT, transformExpr holds a stylesheet file path. Its root element is
					// imported into the signed document before being used as the transform body.
					xslt = new FileInputStream(transformExpr[i]);
					
//					creo un DocumentBuilder secondo i parametri di default
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
//					specifico che i domnodes prodotti dovranno riconoscere i namespace
					dbf.setNamespaceAware(true);
//					nessuna entita' o DTD esterna viene caricata
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					// External entities and DTDs are disabled so that parsing the stylesheet loads
					// nothing beyond the file itself.
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document docxslt = db.parse(xslt);
					Node xslElem = docxslt.getDocumentElement();
					Node xslElemImported = doc.importNode(xslElem, true);
		
					transforms.addTransform("http://www.w3.org/TR/1999/REC-xslt-19991116",(Element) xslElemImported);
					xslt.close();
					if (logger.isDebugEnabled()){
						print("[addTrasf] XSLT transform added...");
					}
				}
				catch (Exception e){
					if (logger.isDebugEnabled()){
						print("[addTrasf] Transform XSLT error "+e.getMessage());
					}
					if (xslt != null){
						xslt.close();
					}
					throw e;
				}
			}
			else if (transformAlg[i] != null){
				transforms.addTransform(transformAlg[i]);
				if (logger.isDebugEnabled()){
					print("[addTrasf] Transform "+transformAlg[i]+" added...");
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Adds the signer certificate in KeyInfo and a reference to it, so the signer's certificate is
	 * covered by the signature. The KeyInfo Id is derived from the signature Id, which is
	 * generated from the clock if empty.
	 */
	private void addKeyInfoAndReference(MyXMLSignature sig, X509Certificate crt, Document doc) throws Exception{
	
		//		aggiungo la sezione KeyInfo con il certificato del firmatario
		//		e il relativo riferimento
		
		String signerid = sig.getId();
		// The same fallback Id scheme is used in addSignTime. Whichever method runs first fixes
		// the Id, and the other keeps it.
		if ((signerid == null) || "".equals(signerid)){
		    long time = System.currentTimeMillis();
			signerid = XadesConstants.labelPrefixSignerRnd + time;
			sig.setId(signerid);	
		}
				
		KeyInfo kInfo = sig.getKeyInfo();
		kInfo.setId("KeyInfo-" + signerid);
		
		X509Data x509Data = new X509Data(doc);
		x509Data.addCertificate(crt);
		kInfo.add(x509Data);
		sig.addDocument("#KeyInfo-" + signerid, null, msgDigestToBeUsed, null, null);	
	}
	
	/**
	 * Builds the XAdES QualifyingProperties object with SigningTime and SigningCertificate, then
	 * references SignedProperties with the XAdES SignedProperties type. A null sTime means the
	 * current time.
	 */
	private void addSignTime(Date sTime, MyXMLSignature sig, Document doc, X509Certificate cert) throws CapiException{
		
		try{
			String signerid = sig.getId();
			if ((signerid == null) || "".equals(signerid)){
			    long time = System.currentTimeMillis();
				signerid = XadesConstants.labelPrefixSignerRnd + time;
				sig.setId(signerid);
			}
			
				ObjectContainer obj = new ObjectContainer(doc);
				obj.setXPathNamespaceContext("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		
				Element qp = doc.createElement("xades:QualifyingProperties");
				// The xades prefix is declared explicitly because the elements are created without
				// a namespace through createElement.
				qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
				qp.setAttributeNS(null, "Target","#" + signerid);
		
				Element sp = doc.createElement("xades:SignedProperties");
				sp.setAttributeNS(null, "Id", XadesConstants.labelPrefixSignerProperties
				+ signerid);
				
				// This is registered as an ID so the SignedProperties reference added at the end
				// of this method resolves by "#" + Id.
				sp.setIdAttributeNS(null, "Id", true);
		
				Element ssp = doc.createElement("xades:SignedSignatureProperties");
				
				Element st = doc.createElement("xades:SigningTime");
				Date date = sTime;
				if (date == null){
					date = new java.util.Date();
				}
//			formatto della data YYYY-MM-DDTHH:mm:SS
			
				SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			
//			gestione del formatto di Z (2 cifre delle ore)
				
				String sdate = formatter.format(date);
				SimpleDateFormat tZoneParser = null;
				String xmlTZone = null;
				
					
			try{
				if (logger.isDebugEnabled()){
					print("[addSignTime]doing Z format..");
				}
				tZoneParser = new SimpleDateFormat("Z");
				String tZoneStr = tZoneParser.format(date);
				// The "Z" pattern yields a sign plus four digits, as in "+0100". The first three
				// characters and the last two are split by a colon to give the xsd:dateTime offset
				// "+01:00".
				xmlTZone = tZoneStr.substring(0, 3) + ":" + tZoneStr.substring(3,5);
			}
			catch (IllegalArgumentException e){
				if (logger.isDebugEnabled()){
					print("[addSignTime] catched Exception ..");
				}
				Calendar cal = new java.util.GregorianCalendar();
				cal.setTime(date);
		
				// Fallback path. ZONE_OFFSET is in milliseconds, so dividing by 3,600,000 gives
				// whole hours. 3,600,000 becomes 1, and a half-hour zone loses its minutes, which
				// is why ":00" is appended.
				int hour = cal.get(java.util.Calendar.ZONE_OFFSET) / (60 * 60 * 1000);
		
				java.text.DecimalFormat myFormatter = new java.text.DecimalFormat("00");
		
				if (hour >= 0){
					xmlTZone = "+" + myFormatter.format(hour) + ":00";
				}
				else{
					xmlTZone = "-" + myFormatter.format(hour) + ":00";
				}
			}
//			fine compilazione z di SigningTime
			if (logger.isDebugEnabled()){
				print ("[addSignTime] SigningTime is: "+ sdate + xmlTZone);
			}
			// The local time without zone is concatenated with the offset, for example
			// "2024-01-02T10:00:00" plus "+01:00".
			Text textNode = doc.createTextNode(sdate + xmlTZone);
			
			st.appendChild(textNode);
			
			Element elSigningCert = doc.createElement("xades:SigningCertificate");
			Element elCert = doc.createElement("xades:Cert");
			Element elCertDigest = doc.createElement("xades:CertDigest");
			Element elDigestMethod = doc.createElement("ds:DigestMethod");
			elDigestMethod.setAttributeNS(null, "Algorithm", msgDigestToBeUsed);
			Element elDigestValue = doc.createElement("ds:DigestValue");
			MessageDigest md = MessageDigest.getInstance("SHA256");
			md.update(cert.getEncoded());
			byte[] certDigest = md.digest();
			elDigestValue.appendChild(doc.createTextNode(new String(Util.base64Encode(certDigest)))); 
			
			Element elIssuerSerial = doc.createElement("xades:IssuerSerial");
			Element elX509IssuerName = doc.createElement("ds:X509IssuerName");
			elX509IssuerName.appendChild(doc.createTextNode(cert.getIssuerDN().toString()));
			Element elX509SerialNumber = doc.createElement("ds:X509SerialNumber");
			elX509SerialNumber.appendChild(doc.createTextNode(cert.getSerialNumber().toString(10)));
			
			//	struttura
			int tabCount = 0; //mi serve per i tab nel codice
			// tabCount is the indentation depth passed for each child. ++ goes one level deeper,
			// an unchanged value makes a sibling, and -- returns to the parent level.
			appendChild(obj, qp, ++tabCount, true, doc);
			    appendChild(qp, sp, ++tabCount, true, doc);
			        appendChild(sp, ssp, ++tabCount, true, doc);
			            appendChild(ssp, st, ++tabCount, false, doc);
			            appendChild(ssp, elSigningCert, tabCount, true, doc);
			                appendChild(elSigningCert, elCert, ++tabCount, true, doc);
			                    appendChild(elCert, elCertDigest, ++tabCount, false, doc);
			                        appendChild(elCertDigest, elDigestMethod, ++tabCount, false, doc);
			                        appendChild(elCertDigest, elDigestValue, tabCount, true, doc);
			                    appendChild(elCert, elIssuerSerial, --tabCount, true, doc);
			                        appendChild(elIssuerSerial, elX509IssuerName, ++tabCount, false, doc);
			                        appendChild(elIssuerSerial, elX509SerialNumber, tabCount, true, doc);

			sig.appendObject(obj);
			sig.addDocument("#" + XadesConstants.labelPrefixSignerProperties + signerid, null, msgDigestToBeUsed, null, "http://uri.etsi.org/01903#SignedProperties");	
		}
		catch (XMLSignatureException e){
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("An XMLSignatureException occurred adding sign-time", 50025);			
		}
		catch (XMLSecurityException e){
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("An XMLSecurityException occurred adding sign-time", 50025);			
		}
		catch (NoSuchAlgorithmException e){
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("NoSuchAlgorithmException occurred adding sign-time and signing certificate", 50025);			
		}
		catch (CertificateEncodingException e){
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(), e);
			}
			throw new CapiException("CertificateEncodingException occurred adding sign-time and signing certificate", 50025);			
		}
	}

}
