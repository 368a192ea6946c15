package it.sellatec.ellips.capi.xml;

import internal.xmlsec.org.apache.xml.security.Init;
import internal.xmlsec.org.apache.xml.security.c14n.implementations.Canonicalizer11;
import internal.xmlsec.org.apache.xml.security.c14n.implementations.Canonicalizer11_OmitComments;
import internal.xmlsec.org.apache.xml.security.c14n.implementations.Canonicalizer11_WithComments;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import internal.xmlsec.org.apache.xml.security.signature.ObjectContainer;
import internal.xmlsec.org.apache.xml.security.transforms.Transforms;
import internal.xmlsec.org.apache.xml.security.transforms.params.XPath2FilterContainer;
import internal.xmlsec.org.apache.xml.security.utils.XMLUtils;
import internal.xmlsec.org.apache.xml.security.utils.resolver.ResourceResolverException;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.xades.XadesConstants;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Vector;

import javax.swing.ProgressMonitor;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

public class SignedXMLEnvelope {

	private static final Logger logger = Trace.getLogger("SignedEnvelope");

	/**
	 * The C14Nalgorithm to apply to SignedInfo
	 */
	private String canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";

	/**
	 * The mimetype of the input file (LSB)
	 */
	private String mimetype = "text/xml";

	/**
	 * The encoding of the input file (LSB)
	 */
	private String encoding = "UTF-8";

	/**
	 * The reference to a stylesheet
	 */
	private String referredStylesheet = null;

	/**
	 * A reference to a stylesheet as the input has been a XML document with PI or a stylesheet has been used
	 */
	private ProcessingInstruction nodeStylesheet = null;

	/**
	 * The baseUri of current XML ENVELOPED document
	 */
	private String baseUri = "";

	/**
	 * Whether the envelope is a countersigned one
	 */
	private boolean isCounterSignedEnvelope = false;

	/**
	 * The TSA; when set, a signature timestamp is added
	 */
	private String TSA = null;

	/**
	 * The resolver used for detached URIs starting with https:
	 */
	private ResolverXMLDetachedHTTPS resolverDirectHTTPS = null;

	/**
	 * The digest algorithm to be used, it can be SHA256 or SHA1
	 */
	private String msgDigestToBeUsed = "http://www.w3.org/2001/04/xmlenc#sha256";

	/**
	 * The mode
	 */
	private int mode = -1;

	/**
	 * The URIs to be signed with DETACHED mode
	 */
	private Vector detachedURI = new Vector();

	/**
	 * Progress monitor handed to the detached resolver, if any
	 */
	private ProgressMonitor progressMonitor = null;

	/**
	 * Notes shown by the progress monitor
	 */
	private String[] note = null;

	private int tot;

	/**
	 * The status
	 */
	private int status = -1;

	/**
	 * Convenience overload that signs with no target Id and no explicit signature location, which
	 * for enveloped mode means the whole document with the signature placed in the root.
	 */
	public void addSigner(TokenSpi tk, String alias, String signerId, Date sTime,
			InputStream in, OutputStream out) throws CapiException, ResourceResolverException {
		addSigner(tk, alias, signerId, sTime, in, out, null, null);
	}

	/**
	 * Add a signer
	 * @param tk a Token passed from JVMxml
	 * @param alias of the signer
	 * @param signerId
	 * @param sTime the signing time
	 * @param in InputStream 
	 * @param out OutputStream
	 * @param targetid Id of element to be signed in ENVELOPED mode
	 * @param signature_location name of the element that receives the signature in ENVELOPED mode
	 * @throws CapiException
	 * @throws ResourceResolverException
	 */
	public void addSigner(TokenSpi tk, String alias, String signerId, Date sTime,
			InputStream in, OutputStream out, String targetid, String signature_location) throws CapiException,
			ResourceResolverException {
		// Signing requires status 2, which is reached only after a mode has been chosen; any other
		// status is rejected before the token is touched.
		if (status != 2) {
			throw new CapiException("No mode specified", 50040);
		}
		if (alias == null) {
			throw new CapiException("Null alias", 1001);
		}
		// Countersigned envelopes need a different addSigner; this one only creates new top-level
		// signatures.
		if (isCounterSignedEnvelope) {
			throw new CapiException("This addSigner is unsuitable for CounterSignature ", 50040);
		}
		Document doc = null;
		X509Certificate cert = null;
		Certificate cert_int = null;
		PrivateKey privateKey = null;
		try {
			if(logger.isDebugEnabled())print("[addSigner] getting credential from token..."); 
			cert = new Certificate(Util.getBytes(tk.getCert(alias))).getInternalCert();
			cert_int=new Certificate(cert);
			if(logger.isDebugEnabled())print("...cert ok"); 
			privateKey = tk.getPrivateKey(alias);
			if(logger.isDebugEnabled())print("[addSigner] getting credential from token ok"); 

		} catch (CapiException e) {
			if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
			throw e;
		} catch (Exception e) {
			if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
			throw new CapiException("Internal error",50050);
		}
		// Credentials are read before parsing, so a bad alias or token fails without consuming the
		// input stream.
		if (logger.isDebugEnabled() && logger.isDebugEnabled())
			print("[addSigner] Parsing XML document...");
		DocumentBuilder db;
		try {
			// The Apache XML Security library must be initialised before transforms,
			// canonicalizers or signatures are built from it.
			Init.init();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required so that ds: elements and XPath namespace contexts
			// match by namespace URI.
			dbf.setNamespaceAware(true);
			// XXE attack prevention
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			db = dbf.newDocumentBuilder();
			if (in != null) {
				if (logger.isDebugEnabled())
					print("[addSigner] supplied InputStream ...");
				// mode 3: detached
				if ((mode == 3) && (detachedURI.size() > 0)) {
					throw new CapiException("Invalid detached URI",1002);
				}
				// Only UTF-8 text/xml input is parsed into a DOM. Any other mimetype or encoding
				// leaves doc null and is later wrapped as text, or rejected in enveloped mode.
				if (mimetype.compareToIgnoreCase("text/xml") == 0
						&& encoding.compareTo("UTF-8") == 0) { // parsing if input InputStream is xml
					if (logger.isDebugEnabled())
						print("[addSigner] parsing xml UTF-8 InputStream ..."); 
					doc = db.parse(in);
					lookForPI(doc);
				}
			} else {
				if (logger.isDebugEnabled())
					print("[addSigner] null InputStream ...");
				// A null stream is allowed only for detached mode with at least one URI, in which
				// case the signature is built in a fresh empty document.
				if ((mode != 3) || (detachedURI.size() <= 0)) {
					throw new CapiException("Null input file", 1001);
				} else
					doc = db.newDocument();	
			}
		} catch (Exception e) {
			if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
			throw new CapiException("Envelope format unknown or not implemented",
					50023);
		}
		switch (mode) {
			case 1: { // enveloped
				if (logger.isDebugEnabled())
					print("[addSigner] generating XML ENVELOPED Signature...");

				// Enveloped signing needs a parsed DOM to insert into, so non-XML input ends here.
				if (doc == null)
					throw new CapiException("Mimetype: " + mimetype + " Enveloped Signature requires text/xml",
							50025);

				try {
					// The signature method follows the digest: the xmldsig sha1 digest URI selects
					// rsa-sha1, and every other value selects rsa-sha256.
					MyXMLSignature sig = new MyXMLSignature(doc, baseUri,
							msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
									: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
							canonicalizerOfSignedInfo);
					
					// Revision elements that carry a non-empty ID attribute have it registered as
					// a DOM ID so that a "#id" reference, such as the targetid one, can resolve to
					// them; an element without the attribute is left alone.
					NodeList listXades = doc.getElementsByTagName("Revision");
					for (int i = 0; i < listXades.getLength(); i++) {
						String aid = ((Element) listXades.item(i)).getAttribute("ID");
						if(aid!=null && !aid.equals(""))
							((Element) listXades.item(i)).setIdAttribute("ID", true);	
					}
					
					// Only the first Atto element is considered. Its ID is registered as a DOM ID
					// for the same reason, and a missing element or an empty ID is skipped.
					Element atto = (Element)doc.getElementsByTagName("Atto").item(0);
					if(atto!=null) {
						String aid = atto.getAttribute("ID");
						if(aid!=null && !aid.equals(""))
							atto.setIdAttribute("ID", true);	
					}
										
					if(signature_location==null) {
						// The signature goes before a trailing text node of the root so the
						// closing whitespace or newline stays after it; without a trailing text
						// node it is appended as the last child.
						if(doc.getDocumentElement().getLastChild()!=null && doc.getDocumentElement().getLastChild().getNodeType()==Node.TEXT_NODE) {
							doc.getDocumentElement().insertBefore(
									sig.getElement(),
									doc.getDocumentElement().getLastChild());
						}
						else {
							doc.getDocumentElement().insertBefore(
									sig.getElement(),
									null);
						}						
					}
					else {
						// With an explicit location the signature goes before the last child of
						// the first element with that tag name; the element must exist.
						doc.getElementsByTagName(signature_location)
							.item(0)
							.insertBefore(
									sig.getElement(),
									((Element)doc.getElementsByTagName(signature_location).item(0)).getLastChild());
					}
					Transforms transforms = new Transforms(doc);
					// The XPath Filter 2.0 subtract transform removes every ds:Signature from the
					// digested content, so this signature and any earlier ones placed in the
					// document do not change the digest of the enveloped reference.
					XPath2FilterContainer x2 = XPath2FilterContainer.newInstanceSubtract(
							doc, "/descendant::ds:Signature");
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");

					transforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());
					addTrasf(doc, transforms);
					if (signerId != null)
						sig.setId(signerId);
					// Enveloped mode passes sTime through as given, unlike the other modes, which
					// substitute the current time when it is null.
					addSignTime(sTime, sig, doc, cert);
					// Without a targetid the reference URI is "", meaning the whole document minus
					// the filtered signatures.
					if (targetid != null)
						sig.addDocument("#" + targetid, transforms, msgDigestToBeUsed);
					else
						sig.addDocument("", transforms, msgDigestToBeUsed);
					// A referenced stylesheet is signed as an extra reference with no transforms,
					// so changing the stylesheet invalidates the signature.
					if (referredStylesheet != null) {
						sig.addDocument(referredStylesheet, null, msgDigestToBeUsed);
					}
					addKeyInfoAndReference(sig, cert, doc);
					Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
					// Certificates flagged by isRsVerifyed always sign with SHA256withRSA through
					// verifiedSign, whatever digest is configured.
					if (!cert_int.isRsVerifyed()) {
						if (msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0)
							sig.sign(privateKey,ac_prov, "SHA1withRSA");
						else
							sig.sign(privateKey,ac_prov, "SHA256withRSA");
					}else {
						sig.verifiedSign(privateKey,ac_prov, "SHA256withRSA");
					}
					// The signature timestamp is added after signing because it covers the
					// computed signature value.
					if (TSA != null) {
						addSignatureTimeStamp(sig, doc);
					}
					if(logger.isDebugEnabled())
						print("[addSigner] doc.getXmlVersion() " + doc.getXmlVersion()); 
					if(logger.isDebugEnabled())
						print("[addSigner] doc.getXmlEncoding() " + doc.getXmlEncoding()); 
					XMLUtils.outputDOM(doc, out, true);
					// The caller's output stream is closed here once the document is written.
					out.close();
				} catch (CapiException e) {
					if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
					throw e;
				} catch (Exception e) {
					if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
					throw new CapiException(
							"An encoding or IO error during envelope operation occurred",
							50025);
				}
				break;
			}
			case 2: { // enveloping
				if (logger.isDebugEnabled()) print("[addSigner] generating XML ENVELOPING Signature");
				try {
					Document signedDoc = db.newDocument();
					MyXMLSignature sig = new MyXMLSignature(signedDoc, baseUri,
							msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
																										: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
							canonicalizerOfSignedInfo);
					signedDoc.appendChild(sig.getElement());
					ObjectContainer obj = new ObjectContainer(signedDoc);
					// The object Id is the label prefix plus the current milliseconds, for example
					// prefix plus 1700000000000. Two envelopes built within the same millisecond
					// get the same Id.
					long time = System.currentTimeMillis();
					String objectId = XadesConstants.labelPrefixObject + time;
					obj.setId(objectId);
					obj.setMimeType(mimetype);
					obj.setEncoding(encoding);
					obj.setXPathNamespaceContext("xmlns:ds",
							"http://www.w3.org/2000/09/xmldsig#");
					if (doc != null) {
						if(logger.isDebugEnabled())print("[addSigner] XML ENVELOPING Object is XML text");	

						// An xml-stylesheet processing instruction found in the input is copied
						// into the object ahead of the content, so it stays under the signed
						// reference.
						if (nodeStylesheet != null) {
							obj.appendChild(signedDoc.createProcessingInstruction(nodeStylesheet.getTarget(),
									nodeStylesheet.getData()));
						}
						// importNode copies the parsed root into the output document; nodes cannot
						// be appended across documents without it.
						Node elem = signedDoc.importNode(doc.getDocumentElement(), true);
						obj.appendChild(elem);
					} else {
						if(logger.isDebugEnabled())print("[addSigner] XML ENVELOPING Object is Base64 encoded");	
						// Non-XML input is read line by line with the platform default charset,
						// and every line ends up terminated by "\n". Original CR/LF endings and a
						// missing final newline are therefore not preserved in the signed text.
						BufferedReader dis = new BufferedReader(new InputStreamReader(in));
						StringBuffer fBuf = new StringBuffer();
						String line;
						while ((line = dis.readLine()) != null) {
							fBuf.append(line + "\n");
						}
						in.close();
						obj.addText(fBuf.toString());
					}
					sig.appendObject(obj);
					Transforms transforms = new Transforms(signedDoc);
					// When addTrasf adds nothing, the reference is created with no transforms at
					// all rather than with an empty list.
					if (!addTrasf(signedDoc, transforms))
						transforms = null;
					// The xpointer id() form lets the reference resolve to the Object by its Id
					// inside the signature itself.
					sig.addDocument("#xpointer(id('" + objectId + "'))", transforms, msgDigestToBeUsed);
					if (signerId != null) {
						sig.setId(signerId);
					}
					if (sTime != null) {
						addSignTime(sTime, sig, signedDoc, cert);
					} else {
						addSignTime(new Date(), sig, signedDoc, cert);
					}
					if (referredStylesheet != null) {
						sig.addDocument(referredStylesheet, null, msgDigestToBeUsed);
					}
					addKeyInfoAndReference(sig, cert, signedDoc);
					Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
					if (!cert_int.isRsVerifyed())
					{
						if (msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0)
							sig.sign(privateKey,ac_prov, "SHA1withRSA");
						else
							sig.sign(privateKey, ac_prov,"SHA256withRSA");
					}else {
						sig.verifiedSign(privateKey,ac_prov, "SHA256withRSA");
					}
					
					if (TSA != null) {
						addSignatureTimeStamp(sig, signedDoc);
					}
					// The plain c14n11 URI selects comment omission, and any other value,
					// including the default WithComments URI, keeps comments. The whole document
					// is canonicalised after signing and before output.
					Canonicalizer11 c11 = null;
					if (canonicalizerOfSignedInfo.compareToIgnoreCase("http://www.w3.org/2006/12/xml-c14n11") == 0)
						c11 = new Canonicalizer11_OmitComments();
					else
						c11 = new Canonicalizer11_WithComments();
					c11.engineCanonicalizeSubTree(signedDoc);
					XMLUtils.outputDOM(signedDoc, out, true);
					out.close();
				} catch (CapiException e) {
					if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
					throw e;
				} catch (Exception e) {
					if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
					throw new CapiException(
							"An encoding or IO error during envelope operation occurred",
							50025);
				}
				break;
			}
			case 3: // detached
				if (logger.isDebugEnabled())
					print("[addSigner] generating XML DETACHED Signature...");
				try {
					if (in != null) {
						Document signedDoc = db.newDocument();
						MyXMLSignature sig = new MyXMLSignature(signedDoc, baseUri,
								msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
										: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
								canonicalizerOfSignedInfo);
						// The file resolver lets the signature dereference detached resources
						// while the signature is being computed.
						ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();
						sig.getSignedInfo().addResourceResolver(resDetached);
						if (signerId != null) {
							sig.setId(signerId);
						}
						if (sTime != null) {
							addSignTime(sTime, sig, signedDoc, cert);
						} else {
							addSignTime(new Date(), sig, signedDoc, cert);
						}
						// Detached output with a stream puts the content object and the signature
						// as siblings under an Envelope root, and the reference points to the
						// object by "#" plus its Id.
						Node root = signedDoc.createElement("Envelope");
						signedDoc.appendChild(root);
						ObjectContainer obj = new ObjectContainer(signedDoc);
						long time = System.currentTimeMillis();
						String objectId = "ToBeSigned" + time;
						obj.setId(objectId);
						obj.setXPathNamespaceContext("xmlns:ds",
								"http://www.w3.org/2000/09/xmldsig#");
						obj.setMimeType(mimetype);
						obj.setEncoding(encoding);
						if (doc != null) {
							if (nodeStylesheet != null) {
								obj.appendChild(signedDoc.createProcessingInstruction(nodeStylesheet.getTarget(),
										nodeStylesheet.getData()));
							}
							Node elem = signedDoc.importNode(doc.getDocumentElement(), true);
							obj.appendChild(elem);
						} else {
							BufferedReader dis = new BufferedReader(new InputStreamReader(in));
							StringBuffer fBuf = new StringBuffer();
							String line;
							while ((line = dis.readLine()) != null) {
								fBuf.append(line + "\n");
							}
							in.close();
							obj.addText(fBuf.toString());
						}
						root.appendChild(obj.getElement());
						Transforms transforms = new Transforms(signedDoc);
						if (!addTrasf(signedDoc, transforms))
							transforms = null;
						sig.addDocument("#" + objectId, transforms, msgDigestToBeUsed);
						if (referredStylesheet != null) {
							sig.addDocument(referredStylesheet, null, msgDigestToBeUsed);
						}
						addKeyInfoAndReference(sig, cert, signedDoc);
						// The signature is attached to the tree before signing so that the
						// same-document reference to the object can be resolved.
						root.appendChild(sig.getElement());
						Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
						if (!cert_int.isRsVerifyed())
						{
							if (msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0)
								sig.sign(privateKey,ac_prov, "SHA1withRSA");
							else
								sig.sign(privateKey,ac_prov, "SHA256withRSA");
						}else {
							sig.verifiedSign(privateKey,ac_prov, "SHA256withRSA");
						}
						

						if (TSA != null) {
							addSignatureTimeStamp(sig, signedDoc);
						}
						Canonicalizer11 c11 = null;
						if (canonicalizerOfSignedInfo.compareToIgnoreCase("http://www.w3.org/2006/12/xml-c14n11") == 0)
							c11 = new Canonicalizer11_OmitComments();
						else
							c11 = new Canonicalizer11_WithComments();
						c11.engineCanonicalizeSubTree(signedDoc);
						XMLUtils.outputDOM(signedDoc, out, true);
						out.close();
					}
					else {
						MyXMLSignature sig = new MyXMLSignature(doc, baseUri,
								msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
										: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
								canonicalizerOfSignedInfo);
						ResolverXMLDetachedFile resDetached = null;
						// With a progress monitor, the resolver receives the notes and total so it
						// can report progress over the detached resources.
						if (progressMonitor != null)
							resDetached = new ResolverXMLDetachedFile(progressMonitor, note, tot);
						else
							resDetached = new ResolverXMLDetachedFile();
						sig.getSignedInfo().addResourceResolver(resDetached);
						if (signerId != null) {
							sig.setId(signerId);
						}
						if (sTime != null) {
							addSignTime(sTime, sig, doc, cert);
						} else {
							addSignTime(new Date(), sig, doc, cert);
						}
						// With no input stream, doc is the fresh empty document and the signature
						// becomes its root element.
						doc.appendChild(sig.getElement());
						Transforms transforms = new Transforms(doc);
						if (!addTrasf(doc, transforms))
							transforms = null;			
						for (int i = 0; i < detachedURI.size(); i++) {
							// Each https: URI needs the HTTPS resolver that callers must set
							// beforehand; without it signing fails before any reference is added.
							if (((String) detachedURI.get(i)).toLowerCase().startsWith("https:")) {
								if (resolverDirectHTTPS == null)
									throw new CapiException("Set ResolverHTTPS to retrieve resource",
											50025);
								sig.addResourceResolver(resolverDirectHTTPS);
								if(logger.isDebugEnabled())print("[addSigner] added ResolverDirectHTTPS for ..."); 
							}
							sig.addDocument((String) detachedURI.get(i), transforms, msgDigestToBeUsed);

						}
						if (referredStylesheet != null) {
							sig.addDocument(referredStylesheet, null, msgDigestToBeUsed);
						}
						addKeyInfoAndReference(sig, cert, doc);
						Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
						if (!cert_int.isRsVerifyed())
						{
							if (msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0)
								sig.sign(privateKey,ac_prov, "SHA1withRSA");
							else
								sig.sign(privateKey,ac_prov, "SHA256withRSA");
						} else {
							sig.verifiedSign(privateKey,ac_prov, "SHA256withRSA");
						}					
						if (TSA != null) {
							addSignatureTimeStamp(sig, doc);
						}
						XMLUtils.outputDOM(doc, out, true);
						out.close();
					}
				} catch (RuntimeException e) {
					// A RuntimeException with the message "Interrupted by user", coming from the
					// progress-aware resolver, becomes error code 50052 so callers can tell a
					// cancellation from a failure.
					if ("Interrupted by user".equals(e.getMessage()))
						throw new CapiException("Interrupted by user", 50052);
					if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
					throw new CapiException("RuntimeException" + e.getMessage(), 50025);
				} catch (ResourceResolverException r) {
					if(logger.isDebugEnabled())logger.debug(r.getMessage(), r);
					throw r;
				} catch (CapiException e) {
					if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
					throw e;
				} catch (Exception e) {
					if(logger.isDebugEnabled())logger.debug(e.getMessage(), e);
					throw new CapiException(
							"An encoding or IO error during envelope operation occurred",
							50025);
				}
		}
	}

	/**
	 * Add a signer
	 * @param alias of the signer
	 * @param signerId
	 * @param sTime the signing time
	 * @param in InputStream 
	 * @param out OutputStream
	 * @throws CapiException
	 * @throws ResourceResolverException
	 */
	public void addSigner(String alias, String signerId, Date sTime,
			InputStream in, OutputStream out) throws CapiException,
			ResourceResolverException {
		// The token is looked up from the alias alone, and the same alias then selects the
		// certificate and key inside that token.
		TokenSpi tk = ProvUtils.retriveTokenByAlias(alias);
		addSigner(tk, alias, signerId, sTime, in, out);	
	}
	/**
	 * Add a signer
	 * @param alias of the signer
	 * @param signerId
	 * @param withSigningTime
	 * @param out OutputStream
	 * @throws Exception
	 */
	@Deprecated
	public void addSigner(String alias, String signerId, boolean withSigningTime,
		OutputStream out) throws Exception {
		addSigner(alias, signerId, new Date(), out);
	}

}
