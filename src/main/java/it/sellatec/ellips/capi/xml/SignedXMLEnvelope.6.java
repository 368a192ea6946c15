package it.sellatec.ellips.capi.xml;

import internal.xmlsec.org.apache.xml.security.exceptions.XMLSecurityException;
import internal.xmlsec.org.apache.xml.security.keys.keyresolver.KeyResolverException;
import internal.xmlsec.org.apache.xml.security.signature.MissingResourceFailureException;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import internal.xmlsec.org.apache.xml.security.signature.Reference;
import internal.xmlsec.org.apache.xml.security.signature.XMLSignatureException;
import internal.xmlsec.org.apache.xml.security.transforms.Transforms;
import internal.xmlsec.org.apache.xml.security.transforms.params.XPath2FilterContainer;
import internal.xmlsec.org.apache.xml.security.transforms.params.XPathContainer;
import internal.xmlsec.org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import javax.swing.ProgressMonitor;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SignedXMLEnvelope {
	private static final Logger logger = Trace.getLogger("SignedEnvelope");

	// Collection of certificates
	private LinkedList<X509Certificate> certificates = new LinkedList<X509Certificate>();

	// Collections of certificates by signer index
	private HashMap<Integer, LinkedList<X509Certificate>> certsForSigner = new HashMap<Integer, LinkedList<X509Certificate>>();

	// signing-time signed attribute for each signer
	// null for no signing-time attribute present
	private String[] signingTime = null;

	// signing-certificate signed attribute present or not for each signer
	// ESS v1 or v2
	private boolean[] signingCert = null;

	// signing-certificate-v2 signed attribute present or not for each signer
	// ESS v2
	private boolean[] signingCertV2 = null;

	// signing-certificate-v2 digest method
	private String[] signingCertDigestMethod = null;

	// signing-certificate-v2 digest value
	private String[] signingCertDigestValue = null;

	// signing-certificate-v2 issuer and serial number indicated name
	private String[] signingCertIssuerSerialName = null;

	// signing-certificate-v2 issuer an serial number indicated value
	private BigInteger[] signingCertIssuerSerialNumber = null;

	// collection of counter signatures chains (chain = collection of signatures
	// one signed by another) for each signer
	private ItemList[] counterSig = null;

	// signature time-stamp elements for each signer
	private Element[][] signatureTimeStamp = null;

	// list of signature IDs
	private String[] idlist = null;
	// list of dsignatures parent nodes
	private Node[] dsParent = null;
	// list of signer's certificate DN
	private String[] dnlist = null;
	// list of certificates encoded base64
	private String[] certlist = null;
	// list of certified digest algs
	private String[] digestlist = null;
	// list of certified encryption/digest algs
	private String[] encdigestlist = null;
	// list of verification for each signer
	private boolean[] verifiedlist = null;
	// list of array of verification results for each reference
	private boolean[][] referencedIsVerified = null;

	// list of reference in each signer
	private Reference[][] reference = null;

	// list of transform filters in each signer
	private String[] transformFilter = null;

	private String baseUri = "";

	private ResolverXMLDetachedHTTPS resolverDirectHTTPS = null;

	private ProgressMonitor progressMonitor = null;

	private String[] note = null;

	private List<ResourceResolverSpi> detachedResolvers = null;

	// 3 created and parsed
	// -1 null
	private int status = -1;

	protected class ItemList implements NodeList {
		Vector cs = null;

		ItemList(Vector v) {
			cs = v;
		}

		public Node item(int index) {
			return (Node) cs.elementAt(index);
		}

		public int getLength() {
			return cs.size();
		}

		public void add(Node n) {
			cs.add(n);
		}
	}

	// copia le Transforms di Signature per contro-firmare
	private void copyTransforms(Transforms tIn, Transforms tOut, Document outDoc) throws CapiException {
		try {
			if (tIn == null)
				return;

			ItemList nList;
			Node n;

			// Transforms are copied in input order because the digest depends on the order they
			// are applied; unlisted algorithms fall through every branch and are silently not
			// copied.
			for (int t = 0; t < tIn.getLength(); t++) {

				String transformID = tIn.item(t).getURI();

				if (transformID.compareToIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2") == 0) {
					nList = lookForChilds(tIn.item(t).getElement(), "XPath");

					if (nList == null || nList.getLength() == 0)
						throw new CapiException("XML Transform parsing error", 50025);
					for (int i = 0; i < nList.getLength(); i++) {
						n = nList.item(i);

						// Only the first child's text is read, so the XPath element must hold its
						// expression as a single text node; an empty XPath element gives a null
						// child and ends in the generic copy error below.
						String xpathExpression = n.getFirstChild().getNodeValue(); // uno
																					// solo...

						String filter = ((Element) n).getAttribute("Filter");

						if (logger.isDebugEnabled())
							print("[addTrasf] XPATH Filter 2.0 filter: " + filter);

						if (logger.isDebugEnabled())
							print("[addTrasf] XPATH Filter 2.0 expr: " + xpathExpression);

						// The Filter attribute decides which XPath Filter 2.0 container is built;
						// any value other than subtract, intersect or union aborts with 50025.
						if (filter != null && filter.compareToIgnoreCase("subtract") == 0) {

							XPath2FilterContainer x2 = XPath2FilterContainer.newInstanceSubtract(outDoc,
									xpathExpression);

							x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");

							// devo lasciare la Transform!!!!!!!!!!
							tOut.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());

							if (logger.isDebugEnabled())
								print("[addTrasf] First Transform Filter 2 Subtract added...");
						} else if (filter != null && filter.compareToIgnoreCase("intersect") == 0) {
							XPath2FilterContainer x2 = XPath2FilterContainer.newInstanceIntersect(outDoc,
									xpathExpression);

							x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");

							// devo lasciare la Transform!!!!!!!!!!
							tOut.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());

							if (logger.isDebugEnabled())
								print("[addTrasf] First Transform Filter 2 Intersect added...");
						} else if (transformFilter[i] != null && transformFilter[i].compareToIgnoreCase("union") == 0) {
							XPath2FilterContainer x2 = XPath2FilterContainer.newInstanceUnion(outDoc, xpathExpression);

							x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");

							// devo lasciare la Transform!!!!!!!!!!
							tOut.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());

							if (logger.isDebugEnabled())
								print("[addTrasf] First Transform Filter 2 Union added...");
						} else
							throw new CapiException("XML Transform parsing error", 50025);
					}
				} else if (transformID.compareToIgnoreCase("http://www.w3.org/TR/1999/REC-xpath-19991116") == 0) {
					n = lookForChild(tIn.item(t).getElement(), "XPath");

					if (n == null)
						throw new CapiException("XML Transform parsing error", 50025);

					String xpathExpression = n.getFirstChild().getNodeValue(); // uno
																				// solo...

					XPathContainer xpathC = new XPathContainer(outDoc);
					xpathC.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
					xpathC.setXPath(xpathExpression);

					tOut.addTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", xpathC.getElement());

					if (logger.isDebugEnabled())
						print("[addTrasf] XPATH 1.0 Transform added...");
				} else if (transformID.compareToIgnoreCase("http://www.w3.org/TR/1999/REC-xslt-19991116") == 0)
					throw new CapiException("co-signature unsupported using XSLT Transform", 50025);
				else if (transformID.compareToIgnoreCase("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments") == 0
						|| transformID.compareToIgnoreCase("http://www.w3.org/TR/2001/REC-xml-c14n-20010315") == 0
						|| transformID.compareToIgnoreCase("http://www.w3.org/2006/12/xml-c14n11#WithComments") == 0
						|| transformID.compareToIgnoreCase("http://www.w3.org/2006/12/xml-c14n11") == 0
						|| transformID.compareToIgnoreCase("http://www.w3.org/2000/09/xmldsig#enveloped-signature") == 0
						|| transformID.compareToIgnoreCase("http://www.w3.org/2000/09/xmldsig#base64") == 0)
					tOut.addTransform(tIn.item(t).getURI());
			}

		} catch (Exception e) {
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);

			// Every failure, including the specific CapiExceptions thrown above, is reported to
			// callers as this one generic copy error with code 50025.
			throw new CapiException("XML Envelope transforms copy error", 50025);
		}
	}

	// check if the reference is over the signed data and
	// if the related Transforms is for ENVELOPED
	// to get the ADD MODE
	// for non reenvelope mode
	private int checkIsEnveloped(Transforms tras) throws CapiException {
		try {
			if (tras == null)
				return 0;
			for (int t = 0; t < tras.getLength(); t++) {
				String transformID = tras.item(t).getURI();

				if (transformID.compareToIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2") == 0) {
					// check if the XPath Filter 2.0 subtracts the Signature
					// elements
					String prefix = tras.item(t).getElement().getPrefix();
					if (logger.isDebugEnabled())
						print("[checkIsEnveloped] Transform item prefix: " + prefix);
					String queryExpr;
					// The query prefix is taken from the Transform element itself, assuming the
					// XPath text uses the same prefix for Signature as the Transform element does.
					if (prefix == null || prefix.compareTo("") == 0)
						queryExpr = "/descendant::Signature";
					else
						queryExpr = "/descendant::" + prefix + ":Signature";

					Node n = lookForChild(tras.item(t).getElement(), "XPath");

					if (n == null)
						continue;

					// Only an exact, case-insensitive match of the whole XPath text counts, so
					// "/descendant::ds:Signature" matches for a "ds" prefix but an equivalent
					// expression with extra whitespace or a different form does not, and the loop
					// goes on to the next transform.
					if (n.getFirstChild().getNodeValue().compareToIgnoreCase(queryExpr) == 0) {
						String sub = ((Element) n).getAttribute("Filter");
						if (sub != null && sub.equalsIgnoreCase("subtract"))
							return 1; // CounterSignature (ENVELOPED);
					}
				}

				// The enveloped-signature transform is checked after the filter2 test on every
				// transform, so a filter2 transform that does not subtract Signature elements does
				// not stop a later enveloped-signature transform from returning 2.
				if (transformID.compareToIgnoreCase("http://www.w3.org/2000/09/xmldsig#enveloped-signature") == 0)
					return 2; // CounterSignature signed data present (not
								// ENVELOPED)
			}
			return 0; // reference is not signed data
		} catch (Exception e) {
			throw new CapiException("XML Transforms parsing error", 50025);
		}
	}

	// get the ADD MODE for non reenvelope mode
	// 3 = DETACHED, 1 = ENVELOPED, 0 = undefined
	private int getAddMode(int signerInfoIndex) throws CapiException {
		// Starts as DETACHED and is only lowered by the first decisive reference; the loop stops
		// at the first reference that yields 0 or 1.
		int mode = 3;

		if (logger.isDebugEnabled())
			print("[getAddMode] default mode is DETACHED: checking ...");

		// il mode DETACHED si ha se nessuna Reference al contenuto
		// dell'envelope ha una Transform di tipo ENVELOPED

		for (int r = 0; r < reference[signerInfoIndex].length; r++) {
			String URI = reference[signerInfoIndex][r].getURI();

			// Only same-document references ("#id" or "") can indicate ENVELOPED; external URIs
			// never change the mode, so a signer with only external references stays DETACHED (3).
			if (URI.startsWith("#") || URI.equals("")) {
				if (logger.isDebugEnabled())
					print("[getAddMode] URI referred to data included into the envelope");

				Transforms t;

				try {
					if (logger.isDebugEnabled())
						print("[getAddMode] getting Transforms ...");
					t = reference[signerInfoIndex][r].getTransforms();
				} catch (Exception e) {
					if (logger.isDebugEnabled())
						logger.debug(e.getMessage(), e);

					if (logger.isDebugEnabled())
						print("[getAddMode] mode is undefined ...");

					mode = 0;
					break;
				}

				// check if the Transform of the reference is
				// ENVELOPED via XPath Filter 2.0 (1),
				// enveloped-signature (2) or
				// none of the above (0)
				int check = checkIsEnveloped(t);
				// An enveloped-signature transform on URI "" covers the whole document, so the
				// position of the signed data cannot be told apart and the mode is left undefined
				// (0) rather than guessed.
				if (check == 2 && URI.equals("")) {
					// trovate transform di tipo ENVELOPED,
					// pero' riferite a tutto il contenuto di
					// un file: non e' possibile determinare
					// la modalita' ENVELOPED

					if (logger.isDebugEnabled())
						print(
								"[getAddMode] mode is undefined : ENVELOPED but not using Xpath transform");

					mode = 0;
					break;
				}
				if (check == 1) {
					if (logger.isDebugEnabled())
						print("[getAddMode] mode is ENVELOPED");

					mode = 1;
					break;
				}
			}
		}
		// se nessuna delle Transform trovate riferite
		// al contenuto di un file e' ENVELOPED
		// allora il mode e' default DETACHED

		return mode;
	}

	public int getNumReference(int signerInfoIndex) throws CapiException {
		if (status != 3)
			throw new CapiException("No parsed enveloped", 50040);

		if (verifiedlist == null || dnlist == null || idlist == null || certlist == null || reference == null)
			throw new CapiException("No signer found", 50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length)
			throw new CapiException("Wrong signer index", 50010);

		// verifiedlist and reference are both sized from the same node list in parseNodeList, so
		// this second bound check repeats the one above.
		if (signerInfoIndex < reference.length) {
			return reference[signerInfoIndex].length;
		} else
			throw new CapiException("Wrong signer index", 50010);
	}

	public Reference getReferenceInfo(int signerInfoIndex, int referenceIndex) throws CapiException {
		if (status != 3)
			throw new CapiException("No parsed enveloped", 50040);

		if (verifiedlist == null || dnlist == null || idlist == null || certlist == null || reference == null)
			throw new CapiException("No signer found", 50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length)
			throw new CapiException("Wrong signer index", 50010);

		if (reference != null && signerInfoIndex < reference.length) {

			if (reference[signerInfoIndex] == null)
				return null;

			// An index past the end yields null instead of an error, but a negative referenceIndex
			// falls into the catch and is reported as a wrong signer index.
			if (referenceIndex >= reference[signerInfoIndex].length)
				return null;

			try {
				return reference[signerInfoIndex][referenceIndex];
			} catch (Exception e) {
				throw new CapiException("Wrong signer index", 50010);
			}
		} else
			throw new CapiException("Wrong signer index", 50010);
	}

	// esamina la nodelist degli elementi <Signature> e crea i bidimensional
	// array
	private void parseNodeList(NodeList nodeList) throws CapiException {
		// Every per-signer array below is sized to the node count and indexed by the same j, so
		// index j refers to the same Signature element in all of them.
		int sigOK = 0;
		int sigKO = 0;

		dnlist = new String[nodeList.getLength()];
		idlist = new String[nodeList.getLength()];
		certlist = new String[nodeList.getLength()];
		digestlist = new String[nodeList.getLength()];
		encdigestlist = new String[nodeList.getLength()];
		verifiedlist = new boolean[nodeList.getLength()];
		signingTime = new String[nodeList.getLength()];
		signingCertDigestMethod = new String[nodeList.getLength()];
		signingCertDigestValue = new String[nodeList.getLength()];
		signingCertIssuerSerialName = new String[nodeList.getLength()];
		signingCertIssuerSerialNumber = new BigInteger[nodeList.getLength()];
		signingCert = new boolean[nodeList.getLength()];
		signingCertV2 = new boolean[nodeList.getLength()];
		signatureTimeStamp = new Element[nodeList.getLength()][];
		counterSig = new ItemList[nodeList.getLength()];

		referencedIsVerified = new boolean[nodeList.getLength()][];

		reference = new Reference[nodeList.getLength()][];

		dsParent = new Node[nodeList.getLength()];

		if (logger.isDebugEnabled())
			print("[parseNodeList] parsing " + nodeList.getLength() + " XMLSignatures");

		for (int j = 0; j < nodeList.getLength(); j++) {
			if (logger.isDebugEnabled())
				print("[parseNodeList] start parsing XMLSignature " + j);

			Element signatureElem = (Element) nodeList.item(j);

			MyXMLSignature sig = null;

			try {
				sig = new MyXMLSignature(signatureElem, baseUri);
			} catch (XMLSignatureException e1) {
				if (logger.isDebugEnabled())
					logger.debug(e1.getMessage(), e1);

				throw new CapiException("XMLSignatureException", 50025);
			} catch (XMLSecurityException e1) {
				if (logger.isDebugEnabled())
					logger.debug(e1.getMessage(), e1);

				throw new CapiException("XMLSecurityException", 50025);
			} catch (Exception e) {
				if (logger.isDebugEnabled())
					logger.debug(e.getMessage(), e);

				throw new CapiException("XMLSignatureException", 50025);
			}

			X509Certificate cX509 = null;

			if (sig.getSignedInfo() == null)
				throw new CapiException("SignedInfo not found", 50025);

			if (sig.getKeyInfo() == null)
				throw new CapiException("KeyInfo not found", 50025);

			if (!sig.getKeyInfo().containsX509Data())
				throw new CapiException("X509Certificate not found", 50025);

			boolean certificateNotFound = false;

			try {
				// A missing or unresolvable certificate is not fatal: the signer is still
				// recorded, but its signature stays unverified and its DN and certificate entries
				// stay null.
				if ((cX509 = sig.getKeyInfo().getX509Certificate()) == null) {
					logger.error("X509Certificate not found");
					certificateNotFound = true;
				}
			} catch (KeyResolverException e1) {
				logger.error(e1.getMessage(), e1);

				certificateNotFound = true;
			}

			String sigMethod = sig.getSignedInfo().getSignatureMethodURI();

			if (sigMethod == null)
				throw new CapiException("SignatureMethodURI not found", 50025);

			digestlist[j] = getDigestAlg(sigMethod);
			encdigestlist[j] = getEncryptionAndDigestAlg(sigMethod);

			dsParent[j] = nodeList.item(j).getParentNode();

			idlist[j] = sig.getId();

			boolean verifySignature = false;

			// create a detached file resolver
			int nRef = sig.getSignedInfo().getLength();

			ResolverXMLDetachedFile resDetached = null;

			if (progressMonitor != null)
				resDetached = new ResolverXMLDetachedFile(progressMonitor, note, nRef);
			else
				resDetached = new ResolverXMLDetachedFile();

			// associate the resolver into the context of digest computation
			sig.getSignedInfo().addResourceResolver(resDetached);

			// associate a custom resolver into the context of digest computation
			if (detachedResolvers != null)
				for (ResourceResolverSpi resolver : detachedResolvers)
					sig.getSignedInfo().addResourceResolver(resolver);

			// associate the direct https resolver into the context of digest computation
			if (resolverDirectHTTPS != null)
				sig.getSignedInfo().addResourceResolver(resolverDirectHTTPS);

			if (!certificateNotFound) {
				// check digital signature value
				try {
					// keep base64 encoded signer's certificate
					certlist[j] = new String(Util.base64Encode(sig.getKeyInfo().getX509Certificate().getEncoded()));

					// load SignerInfo certificate
					if (!certificates.contains(sig.getKeyInfo().getX509Certificate()))
						certificates.add(cX509);

					if (certsForSigner.get(j) == null)
						certsForSigner.put(j, new LinkedList<X509Certificate>());

					if (!(certsForSigner.get(j).contains(cX509)))
						certsForSigner.get(j).add(cX509);

					// keep subject's DN
					Certificate crt = new Certificate(certlist[j].getBytes());

					dnlist[j] = crt.getSubjectDN();

					// A null subject DN from the decoded certificate aborts parsing of the whole
					// envelope, naming the signer with a 1-based index.
					if (dnlist[j] == null || certlist[j] == null)
						throw new CapiException("malformed X509Certificate for signer index " + (j + 1), 50025);
				} catch (CertificateEncodingException e) {
					throw new CapiException("CertificateEncodingException", 50025);
				} catch (KeyResolverException e) {
					throw new CapiException("KeyResolverException", 50025);
				}

				try {
					if (logger.isDebugEnabled())
						print("[parseNodeList] global validation of Signature...");

					verifySignature = sig.checkSignatureValue(cX509.getPublicKey());
				} catch (RuntimeException e) {
					// A user cancel from the progress monitor reaches here as a RuntimeException
					// with this exact message and is turned into its own code 50052 so callers can
					// tell it from a failure.
					if ("Interrupted by user".equals(e.getMessage()))
						throw new CapiException("Interrupted by user", 50052);

					if (logger.isDebugEnabled())
						logger.debug(e.getMessage(), e);

					throw new CapiException("RuntimeException" + e.getMessage(), 50025);
				} catch (XMLSignatureException ex) {
					// A checked signature exception is not fatal; the signer is just marked
					// unverified and parsing continues with its references.
					verifySignature = false;

					if (ex instanceof MissingResourceFailureException) {
						Exception e = null;
						e = ex.getOriginalException();

						if (logger.isDebugEnabled())
							print("[parseNodeList] Resource resolver failure: " + e.getMessage());
					}

					if (logger.isDebugEnabled())
						logger.debug(ex.getMessage(), ex);

					if (logger.isDebugEnabled())
						print("[parseNodeList] Reference validation exception: " + ex.getMessage());
				} catch (Exception e) {
					verifySignature = false;

					if (logger.isDebugEnabled())
						logger.debug(e.getMessage(), e);

					if (logger.isDebugEnabled())
						print("[parseNodeList] Reference validation exception: " + e.getMessage());
				}
			}

			reference[j] = new Reference[nRef];
			referencedIsVerified[j] = new boolean[nRef];
			String signedPropertiesURI = null;

			for (int r = 0; r < nRef; r++) {
				// Per-reference results are read after checkSignatureValue, which computes them;
				// if that check was skipped for a missing certificate, each entry stays false.
				referencedIsVerified[j][r] = false;

				if (logger.isDebugEnabled())
					print("[parseNodeList] setting each Reference ... ");
				// prendo i dati relativi alle Reference
				// per poterle anche riusare successivamente
				// scandendo la lista delle Reference
				try {
					Reference ref = sig.getSignedInfo().item(r);

					if (logger.isDebugEnabled())
						print("[parseNodeList] reference uri: " + ref.getURI());

					try {
						referencedIsVerified[j][r] = sig.getSignedInfo().getVerificationResult(r);

						if (logger.isDebugEnabled())
							print("[parseNodeList] validation of reference " + r + " is "
									+ referencedIsVerified[j][r]);
					} catch (XMLSecurityException ex) {
						verifySignature = false;

						if (logger.isDebugEnabled())
							logger.debug(ex.getMessage(), ex);

						if (logger.isDebugEnabled())
							print("[parseNodeList] Reference " + r + " is not valid: " + ex.getMessage());
					}

					reference[j][r] = ref;

					// Only a reference typed as an ETSI SignedProperties is remembered; if several
					// match, the last one wins and is passed to checkXADES for every Object.
					if (ref.getType().startsWith("http://uri.etsi.org/01903") && ref.getType().endsWith("#SignedProperties")) {
						signedPropertiesURI = ref.getURI();
					}
				} catch (XMLSecurityException e) {
					throw new CapiException("XMLSecurityException getting Reference", 50025);
				}
			}

			verifiedlist[j] = verifySignature;

			if (logger.isDebugEnabled())
				print("[parseNodeList] Certificate Subject DN: " + dnlist[j]);

			if (logger.isDebugEnabled())
				print("[parseNodeList] Signature is" + (verifySignature ? " " : " NOT ") + "valid");

			if (verifySignature)
				sigOK++;
			else
				sigKO++;

			int nObj = sig.getObjectLength();

			for (int obj = 0; obj < nObj; obj++) {
				Element item = sig.getObjectItem(obj).getElement();

				checkXADES(item, j, signedPropertiesURI);
			}

			if (logger.isDebugEnabled())
				print("[parseNodeList] end parsing XMLSignature " + j);
		}

		if (logger.isDebugEnabled())
			print("[parseNodeList] Valid signatures: " + sigOK + " out of " + nodeList.getLength());

		if (logger.isDebugEnabled())
			print("[parseNodeList] Not valid signatures: " + sigKO + " out of " + nodeList.getLength());
	}

	// estrai l'algoritmo di digest dal sigAlgo (se non riuscito ritorn null)
	private String getDigestAlg(String sigMethod) {
		// da:
		// http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha512
		// ricavo:
		// SHA512
		if (logger.isDebugEnabled())
			print("[getDigestAlg] SignatureMethodURI() " + sigMethod);

		int pos = sigMethod.lastIndexOf("-");

		if (pos != (-1) && pos < sigMethod.length() - 1) {
			if (logger.isDebugEnabled())
				print("[getDigestAlg] Digest: "
						+ ((String) sigMethod.substring(pos + 1)).toUpperCase());

			return ((String) sigMethod.substring(pos + 1)).toUpperCase();
		} else
			return null;
	}

}
