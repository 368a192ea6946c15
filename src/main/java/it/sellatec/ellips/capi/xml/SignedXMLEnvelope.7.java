package it.sellatec.ellips.capi.xml;

import esecurity.validator.parser.utils.OcspUtils;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import java.math.BigInteger;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Vector;

import org.apache.xpath.XPathAPI;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parsed view of the signatures in one XML document. Every per-signer array and map is keyed by
 * the signer's position in signatureList, so the arrays must be allocated to that length before
 * checkXADES runs.
 */
public class SignedXMLEnvelope
{

	private static final Logger logger = Trace.getLogger("SignedEnvelope");


	/**
	 * Per-signer certificates from xades:CertificateValues. A signer's list is created on first
	 * use and holds no duplicates as judged by equals.
	 */
	private HashMap<Integer,LinkedList<X509Certificate>> certsForSigner = new HashMap<Integer,LinkedList<X509Certificate>>();
	private HashMap<Integer,LinkedList<CRL>> crlsForSigner = new HashMap<Integer,LinkedList<CRL>>();
	private HashMap<Integer, LinkedList<BasicOCSPResp>> ocspsForSigner = new HashMap<Integer,LinkedList<BasicOCSPResp>>(); 

	// XAdES
	private String signingTime[] = null;
	/**
	 * Set true or false only when SignedSignatureProperties is present. Otherwise the slot keeps
	 * whatever it held before.
	 */
	private boolean[] signingCert = null;
	private boolean[] signingCertV2 = null;
	/**
	 * The V1 and V2 SigningCertificate parsing both write these digest and issuer slots. When both
	 * are present, the V2 values replace the V1 ones.
	 */
	private String[] signingCertDigestMethod = null;
	private String[] signingCertDigestValue = null;
	/**
	 * For SigningCertificateV2 this holds the text of IssuerSerialV2, which is a base64 string,
	 * not an issuer name.
	 */
	private String[] signingCertIssuerSerialName = null;
	private BigInteger[] signingCertIssuerSerialNumber = null;
	
	/**
	 * A signer's slot is set whenever at least one xades:CounterSignature with a ds:Signature is
	 * found. It may hold an empty list if none of them reference the SignatureValue.
	 */
	private ItemList[] counterSig = null;
	private Element[][] signatureTimeStamp = null;
	private NodeList signatureList = null;

	
	/**
	 * Minimal NodeList over a Vector, so filtered results can be passed where DOM lists are
	 * expected. Indexing past the end throws, as Vector.elementAt does.
	 */
	protected class ItemList implements NodeList {

		Vector cs = null;

		ItemList(Vector v) {
			cs = v;
		}
		
		public Node item(int index) {
			return (Node)cs.elementAt(index);
		}
		
		public int getLength(){
			return cs.size();
		}
		
		public void add(Node n){
			cs.add(n);
		}
	}

	////////////////////////////////////////////////////////////////
	// UTILS
	////////////////////////////////////////////////////////////////
	private String getEncryptionAndDigestAlg(String sigMethod)
	{
		if (logger.isDebugEnabled()){
			print("[getEncryptionAndDigestAlg] SignatureMethodURI() " + sigMethod);
		}
		int p = sigMethod.lastIndexOf("#");
		if (p != -1 &&  p < sigMethod.length()-1){
			if (logger.isDebugEnabled()){
				print("[getEncryptionAndDigestAlg] Encryption-Digest: "+sigMethod.substring(p+1).toUpperCase());
			}	
			return sigMethod.substring(p+1).toUpperCase();
		}
		return null;
	}


	/**
	 * Returns the first element child whose qualified name ends with childEndWith, or null. Only
	 * direct children are searched. A suffix that includes a prefix, such as
	 * "xades:CertificateValues", only matches elements written with that exact prefix.
	 */
	private Node lookForChild(Node father, String childEndWith) throws Exception{
		if (father.hasChildNodes()){
			NodeList children = father.getChildNodes();		
			for (int i = 0; i < children.getLength(); i++) { 				
				int type = children.item(i).getNodeType();
				if (type != Node.ELEMENT_NODE) 
					continue;
				// match on the name suffix, so any namespace prefix is accepted
				if (children.item(i).getNodeName().endsWith(childEndWith)){
					return children.item(i);
				}
			}
		}		
		return null;
	}
	
	/**
	 * Like lookForChild but collects every match in document order. It returns null when father
	 * has no children, and an empty list when it has children but none match, so callers check
	 * both.
	 */
	private ItemList lookForChilds(Node father, String childEndWith) throws Exception{
		ItemList c = null;
		if (father.hasChildNodes()){				
			c = new ItemList(new Vector());
			NodeList children = father.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) { 				
				int type = children.item(i).getNodeType();
				if (type != Node.ELEMENT_NODE) 
					continue;
				// match on the name suffix, so any namespace prefix is accepted
				if (children.item(i).getNodeName().endsWith(childEndWith)){
					c.add(children.item(i));
				}
			}
		}		
		return c;
	}
	
	////////////////////////////////////////////////////////////////
	// Finds all XAdES string information and digest algo identifier
	// 
	// signedPropertiesURI is the reference URI to which the
	// SignedProperties element must be referred to
	////////////////////////////////////////////////////////////////
	private void checkXADES(Element obj, int index, String signedPropertiesURI) throws CapiException{		
		
		Node st = null;
		Node sc = null;
		Node sc2 = null;
		Node cert = null;
		Node certDigest = null;
		Node certIssuerSerial = null;
		Node certDigestMethod = null;
		Node certDigestValue = null;
		Node certIssuerSerialName = null;
		Node certIssuerSerialNumber = null;
		Node qp = null;  // qualifyingProperties
		String attrDef = null;

		try{  
		
			// Looks for SignedSinginTime obj element
			if (logger.isDebugEnabled()){
				print("[checkXADES] finding SigningTime...");
			}
			qp = lookForChild(obj, "QualifyingProperties");
			if (qp == null)
				return;

			Node sp = lookForChild(qp, "SignedProperties");
			if (sp != null){
				/* check che il riferimento al SignedProperties sia quello vero */
				String spID = ((Element)sp).getAttribute("Id");

				if (logger.isDebugEnabled()){
					print("[checkXADES] Signed Properties Id: " + spID);
				}

				// The SignedProperties Id must be referenced by the Signature in one of two forms.
				// For Id "sp1", the accepted URIs are "#sp1" and "#xpointer(id('sp1'))".
				if (spID == null){
								throw new CapiException("SignedProperties not referenced by Signature", 50025);
				}
				
				// signedPropertiesURI
				if (!(("#" + spID).equals(signedPropertiesURI) || 
						("#xpointer(id('" + spID + "'))").equals(signedPropertiesURI))){
					throw new CapiException("SignedProperties different from those are referenced by Signature", 50025);
				}
				
				Node ssp = lookForChild(sp,	"SignedSignatureProperties");
				if (ssp != null){
					st = lookForChild(ssp, "SigningTime");
					if (st != null){
						// getFirstChild assumes a text node. An empty SigningTime element throws,
						// and the outer catch turns that into "SigningTime encoding error".
						signingTime[index] = st.getFirstChild().getNodeValue();
						if (logger.isDebugEnabled()){
							print("[checkXADES] Found Signing Time for Signer n. " + index + " : " + signingTime[index]);
						}
					}
					sc = lookForChild(ssp, "SigningCertificate");
					if (sc != null){
						signingCert[index] = true;
						if (logger.isDebugEnabled()){
							print("[checkXADES] Found Signing Certificate for Signer n. " + index);
						}
						cert = lookForChild(sc, "Cert");
						if (cert != null){
							if (logger.isDebugEnabled()){
								print("[checkXADES] Found Cert for Signer n. " + index);
							}
							certDigest = lookForChild(cert, "CertDigest");
							if (certDigest != null){
								if (logger.isDebugEnabled()){
									print("[checkXADES] Found CertDigest for Signer n. " + index);
								}
								certDigestMethod = lookForChild(certDigest, "DigestMethod");
								
								if (certDigestMethod != null && 
										(certDigestMethod.hasAttributes()) &&
										(certDigestMethod.getAttributes().getNamedItem("Algorithm")) != null){

									signingCertDigestMethod[index] = certDigestMethod.getAttributes().getNamedItem("Algorithm").getNodeValue();
									if (logger.isDebugEnabled()){
										print("[checkXADES] Found CertDigest Method for Signer n. " + index + " : " + signingCertDigestMethod[index]);
									}									
								}
								certDigestValue = lookForChild(certDigest, "DigestValue");
								if (certDigestValue != null){							
									signingCertDigestValue[index] = certDigestValue.getFirstChild().getNodeValue();
									if (logger.isDebugEnabled()){
										print("[checkXADES] Found CertDigest Value for Signer n. " + index + " : " + signingCertDigestValue[index]);
									}									
								}
							}
							certIssuerSerial = lookForChild(cert, "IssuerSerial");
							if (certIssuerSerial != null){
								if (logger.isDebugEnabled()){
									print("[checkXADES] Found IssuerSerial for Signer n. " + index);
								}
								certIssuerSerialName = lookForChild(certIssuerSerial, "X509IssuerName");
								if (certIssuerSerialName != null){							
									signingCertIssuerSerialName[index] = certIssuerSerialName.getFirstChild().getNodeValue();
									if (logger.isDebugEnabled()){
										print("[checkXADES] Found IsserSerial Name for Signer n. " + index + " : " + signingCertIssuerSerialName[index]);
									}									
								}
								certIssuerSerialNumber = lookForChild(certIssuerSerial, "X509SerialNumber"); 
								if (certIssuerSerialNumber != null){
									// A serial number that is not a decimal integer is skipped,
									// and the slot is left unset instead of failing the whole
									// signature.
									try{
										signingCertIssuerSerialNumber[index] = new BigInteger(certIssuerSerialNumber.getFirstChild().getNodeValue());
										if (logger.isDebugEnabled()){
											print("[checkXADES] Found IsserSerial Number for Signer n. " + index + " : " + signingCertIssuerSerialNumber[index]);
										}			
									}catch(Exception e){
										// silently ignore
									}
								}
							}
						}
					} else {
						signingCert[index] = false;
					}     		
					
					sc2 = lookForChild(ssp, "SigningCertificateV2");
					if (sc2 != null){
						signingCertV2[index] = true;
						if (logger.isDebugEnabled()){
							print("[checkXADES] Found Signing Certificate V2 for Signer n. " + index + " : " + signingTime[index]);
						}
						cert = lookForChild(sc2, "Cert");
						if (cert != null){
							if (logger.isDebugEnabled()){
								print("[checkXADES] Found Cert for Signer n. " + index);
							}
							certDigest = lookForChild(cert, "CertDigest");
							if (certDigest != null){
								if (logger.isDebugEnabled()){
									print("[checkXADES] Found CertDigest for Signer n. " + index);
								}
								certDigestMethod = lookForChild(certDigest, "DigestMethod");
								
								if (certDigestMethod != null && 
										(certDigestMethod.hasAttributes()) &&
										(certDigestMethod.getAttributes().getNamedItem("Algorithm")) != null){

									signingCertDigestMethod[index] = certDigestMethod.getAttributes().getNamedItem("Algorithm").getNodeValue();
									if (logger.isDebugEnabled()){
										print("[checkXADES] Found CertDigest Method for Signer n. " + index + " : " + signingCertDigestMethod[index]);
									}									
								}
								certDigestValue = lookForChild(certDigest, "DigestValue");
								if (certDigestValue != null){							
									signingCertDigestValue[index] = certDigestValue.getFirstChild().getNodeValue();
									if (logger.isDebugEnabled()){
										print("[checkXADES] Found CertDigest Value for Signer n. " + index + " : " + signingCertDigestValue[index]);
									}									
								}
							}
							certIssuerSerial = lookForChild(cert, "IssuerSerialV2");
							if (certIssuerSerial != null){
								signingCertIssuerSerialName[index] =  certIssuerSerial.getFirstChild().getNodeValue(); // encoding in base64 (certIssuerSerial formato DER)
								if (logger.isDebugEnabled()){
									print("[checkXADES] Found IssuerSerialV2 for Signer n. " + index);
								}									
							}
						}
					} else {
						signingCertV2[index] = false;
					}     		
				}
			}
		}catch(Exception e){
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(),e);
			}
			throw new CapiException("SigningTime encoding error", 50025);
		}
			
		Node usp = null;
		try{

			// getAttribute gives the default namespace declared on QualifyingProperties, if any.
			// It is used below to decide how the xades and ds prefixes are resolved in XPath.
			attrDef = ((Element)qp).getAttribute("xmlns");
			Node up = lookForChild(qp, "UnsignedProperties");
			if (up == null)
				return;

			usp = lookForChild(up, "UnsignedSignatureProperties");
			if (usp == null)
				return;

			// parse xades certificates
			if (logger.isDebugEnabled()){
				print("[checkXADES] finding xades:CertificateValues...");
			}
			Node xadesCertificateValues = lookForChild(usp, "xades:CertificateValues");
			parseCertificateValues(index, xadesCertificateValues);
			
			if (logger.isDebugEnabled()){
				print("[checkXADES] finding <xades:RevocationValues>...");
			}
			Node xadesRevocationValues = lookForChild(usp, "xades:RevocationValues");
			parseRevocationValues(index, xadesRevocationValues);			
				
			
			// Counterfirme
			if (logger.isDebugEnabled()){
				print("[checkXADES] finding CounterSignatures...");
			}
			NodeList cs = null; 
			Node c = lookForChild(usp, "CounterSignature");
			
			// verifica se il nodo espanso CounterSignature è firma o CounterSignature
			if (c != null && lookForChild(c, "Signature")!= null){
				// Counter-signatures are only looked for when the first CounterSignature child
				// wraps a Signature. The XPath then selects every such CounterSignature.
				XPathAPI xpath = new XPathAPI();	
				// verifica se il namespace di default è quello relativo alle firme xades, se è così
				// modifica a mano
				if (attrDef != null && attrDef.startsWith("http://uri.etsi.org/01903")){
					if (logger.isDebugEnabled()){
						print("[checkXADES] UnsignedSignatureProperties has Default namespace URI !!");
					}
					// When xades is the default namespace, there is no "xades" prefix to resolve.
					// A deep clone gets explicit xades and ds declarations and serves only as the
					// namespace context, so the document itself is not modified.
					Node cloneUspNS = usp.cloneNode(true); 
					((Element)cloneUspNS).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades",attrDef);
					((Element)cloneUspNS).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
					((Element)cloneUspNS).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
					((Element)cloneUspNS).setAttribute("xsi:schemaLocation", "http://www.w3.org/2000/09/xmldsig# https://www.w3.org/TR/2002/REC-xmldsig-core-20020212/xmldsig-core-schema.xsd");
					cs = xpath.selectNodeList(usp, "xades:CounterSignature[ds:Signature]", cloneUspNS);	
				} else {
					// Here the prefixes are resolved against the declarations visible from
					// QualifyingProperties.
					cs = xpath.selectNodeList(usp, "xades:CounterSignature[ds:Signature]", qp);	
				}
			}

			if (cs != null && cs.getLength() != 0){				
				if (logger.isDebugEnabled()){
					print("[checkXADES] Signer " + index + " has: " + cs.getLength() + " Contersignatures");
				}
				Node n = null;
				Vector vs = new Vector();

				for ( int i = 0; i < cs.getLength(); i++){
					if (logger.isDebugEnabled()){
						print("[checkXADES] parsing Countersignature element n. " + i +" ...");
					}
					n = lookForChild(cs.item(i), "Signature");

					if (n == null){
						if (logger.isDebugEnabled()){
							print("[checkXADES] CounterSignature error: missing Signature element");
						}
					}
					else {
						MyXMLSignature csig = null;
						String svId = null;
						boolean isCSReferredToSignatureValue = false;
						try {								
							// Verify that CounterSignature is actually referencing SignatureValue
							{
								if (logger.isDebugEnabled()){
									print("[checkXADES] Verifying Countersignature is referred to SignatureValue");
								}
								csig = new MyXMLSignature((Element)n, "");
								// A counter-signature must reference the SignatureValue of this
								// same signer. That requires signatureList to be set before this
								// method runs.
								Element sv = (Element)lookForChild(signatureList.item(index), "SignatureValue");
								if (sv == null){
									if (logger.isDebugEnabled()){
										print("[checkXADES] Cannot find signatureValue the countersignature is referred to");
									}	
									continue; 
								}
								// il signatureValue della CounterSignature deve avere l'Id, se no non posso sapere a quale 
								// signatureValue riferisce
								if ((svId = sv.getAttribute("Id")) == null || svId.equals("")){
									if (logger.isDebugEnabled()){
										print("[checkXADES] missing signatureValue Id for signatureValue the countersignature is referred to");
									}	
									continue;
								}
								if (logger.isDebugEnabled()){
									print("[checkXADES] Referred SignatureValue has Id: " + svId);
								}	
								int cRef = csig.getSignedInfo().getLength();
								for (int r = 0; r < cRef; r++){
									String referenceURI = csig.getSignedInfo().item(r).getURI();
									if (logger.isDebugEnabled()){
										print("[checkXADES] CounterSignature ReferenceURI is: " + referenceURI);
									}
									// The same two URI forms accepted for SignedProperties are
									// accepted here. One matching Reference is enough.
									if (referenceURI.compareTo("#"+svId) == 0 || referenceURI.compareTo("#xpointer(id('"+svId+"'))") == 0){
										if (logger.isDebugEnabled()){
											print("[checkXADES] CounterSignature is referred to Signature Value");
										}									
										isCSReferredToSignatureValue = true;
										break;								
									}
								}
							}
						}catch (Exception e) {
							if (logger.isDebugEnabled()){
								print("CounterSignature encoding error: " + e.getMessage());
							}
							// A counter-signature that cannot be parsed is dropped on its own and
							// does not fail the signer.
							continue;
						}
						if (!isCSReferredToSignatureValue){
							if (logger.isDebugEnabled()){
								print("[checkXADES] CounterSignature is not referred to Signature Value");
							}
						} else {
							vs.add(n);
						}
					}					
				}
				ItemList s = new ItemList(vs);
				counterSig[index] = s;
			} else {
				if (logger.isDebugEnabled()){
					print("[checkXADES] Signer " + index + " has not Contersignatures in xades namespace");
				}
			}
			
		} catch (CapiException e){
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(),e);
			}
			throw e;
		}
		catch (Exception e) {
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(),e);
			}
			throw new CapiException("CounterSignature encoding error", 50025);
		}	

		
		//
		// parse TimeStamp
		//
		// find any signature timestamps
		ItemList sts = null;
		try {
			if (logger.isDebugEnabled()){
				print("[checkXADES] finding SignatureTimeStamp...");
			}
			// usp is non-null here, because the method returned earlier when
			// UnsignedSignatureProperties was absent.
			sts = lookForChilds(usp, "SignatureTimeStamp");

			if (sts != null && sts.getLength() != 0){
				if (logger.isDebugEnabled()){
					print("[checkXADES] Signer " + index + " has: " + sts.getLength() + " SignatureTimeStamps");
				}
				Element ts = null;
				// Timestamps are kept as raw elements in document order. The slot is only assigned
				// when at least one is present.
				signatureTimeStamp[index] = new Element[sts.getLength()];
				for ( int i = 0; i < sts.getLength(); i++){
					ts = (Element)sts.item(i);
					signatureTimeStamp[index][i] = ts;
				}
			} else {
				if (logger.isDebugEnabled()){
					print("[checkXADES] Signer " + index + " has not SignatureTimeStamps");
				}				
			}			
		}
		catch (Exception e) {
			if (logger.isDebugEnabled()){
				logger.debug(e.getMessage(),e);
			}
			throw new CapiException("SignatureTimeStamp encoding error", 50025);
		}					
	}

	
	/**
	 * Each EncapsulatedX509Certificate text is base64-decoded into a certificate. A decode or
	 * parse error propagates and becomes "CounterSignature encoding error" in checkXADES.
	 */
	private void parseCertificateValues(int index, Node xadesCertificateValues) throws Exception {
		if (xadesCertificateValues != null) {
			ItemList list = lookForChilds(xadesCertificateValues, "xades:EncapsulatedX509Certificate");
			if (list != null) {
				
				for ( int i = 0; i < list.getLength(); i++){
					Node node = list.item(i);
					String scert = node.getTextContent();
					Certificate cert= new Certificate(Base64.decode(scert));
					if(certsForSigner.get(index) == null) {
						certsForSigner.put(index, new LinkedList<X509Certificate>());
					}
					// Deduplicates by the X509Certificate's equals, so the same certificate
					// repeated in the XML is stored once.
					if(!certsForSigner.get(index).contains(cert.getInternalCert())) {
						certsForSigner.get(index).add(cert.getInternalCert());
					}
				}
			}
		}
	}

	/**
	 * Processes OCSP values before CRLs. Either group may be absent, and a null node is ignored.
	 */
	private void parseRevocationValues(int index, Node xadesRevocationValues) throws Exception{
		if (xadesRevocationValues == null) {
			return;
		}
		Node xadesOCSPValues = lookForChild(xadesRevocationValues, "xades:OCSPValues");
		if (xadesOCSPValues != null) {
			parseOCSPValues(index, xadesOCSPValues);
		}
		
		Node xadesCRLValues = lookForChild(xadesRevocationValues, "xades:CRLValues");
		if (xadesCRLValues != null) {
			parseCRLValues(index, xadesCRLValues);
		}
	}
	
	/**
	 * Each EncapsulatedOCSPValue is base64-decoded into a BasicOCSPResp. Duplicates, as judged by
	 * equals, are stored once per signer.
	 */
	private void parseOCSPValues(int index, Node xadesOCSPValue) throws Exception{
		if (xadesOCSPValue == null) {
			return;
		}
		
		ItemList list = lookForChilds(xadesOCSPValue, "xades:EncapsulatedOCSPValue");
		if (list != null) {
			
			for ( int i = 0; i < list.getLength(); i++){
				Node node = list.item(i);
				String socsp = node.getTextContent();
				BasicOCSPResp resp = OcspUtils.getInstaceByBytes(Base64.decode(socsp));
				if(ocspsForSigner.get(index) == null) {
					ocspsForSigner.put(index, new LinkedList<BasicOCSPResp>());
				}
				if(!ocspsForSigner.get(index).contains(resp)) {
					ocspsForSigner.get(index).add(resp);
				}
			}
		}
	}
	
	/**
	 * Each EncapsulatedCRLValue is base64-decoded into a CRL. Duplicates are dropped using the
	 * CRL's equals.
	 */
	private void parseCRLValues(int index, Node xadesCRLValues) throws Exception{
		if (xadesCRLValues == null) {
			return;
		}
		
		ItemList list = lookForChilds(xadesCRLValues, "xades:EncapsulatedCRLValue");
		if (list != null) {
			for ( int i = 0; i < list.getLength(); i++){
				Node node = list.item(i);
				String scrl = node.getTextContent();
				CRL crl = new CRL(Base64.decode(scrl));
				if(crlsForSigner.get(index) == null) {
					crlsForSigner.put(index, new LinkedList<CRL>());
				}
				if(!crlsForSigner.get(index).contains(crl)) {
					crlsForSigner.get(index).add(crl);
				}
			}
		}
	}
	
}
