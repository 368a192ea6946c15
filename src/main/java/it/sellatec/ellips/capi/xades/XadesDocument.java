/*
 * Builds XAdES signatures (detached, enveloped, enveloping, detached-internal and
 * counter-signatures) and WS-Security SOAP signatures over one input that the constructor parses
 * into current_doc, recording any xml-stylesheet reference as it goes. createXadesSignature first
 * checks that the requested mode fits the signatures already present. One generate method then
 * builds a MyXMLSignature into current_sig with its SignedProperties, data references and KeyInfo,
 * and sign() computes the value. Afterwards the signature timestamp, certificate values and
 * revocation values are appended under UnsignedSignatureProperties. The qualifying-property
 * helpers find or lazily create the QualifyingProperties chain inside a ds:Object of the
 * signature, so they depend on current_sig and its Id being set first. Detached, enveloping and,
 * without prior signatures, detached-internal modes build a new document and leave it in
 * current_doc, so the returned Document need not be the parsed input.
 */
package it.sellatec.ellips.capi.xades;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.c14n.implementations.Canonicalizer11;
import org.apache.xml.security.c14n.implementations.Canonicalizer11_OmitComments;
import org.apache.xml.security.c14n.implementations.Canonicalizer11_WithComments;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.X509Data;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.resolver.ResourceResolverException;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.HTTP;
import it.sellatec.ellips.capi.http.OcspResponse;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.LTResource;
import it.sellatec.ellips.capi.signature.LTResourceResolver;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.TimeStampGenerator;
import it.sellatec.ellips.capi.xades.exception.XadesModeException;
import it.sellatec.ellips.capi.xml.InputDocumentResolver;
import it.sellatec.ellips.capi.xml.ResolverXMLDetachedFile;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class XadesDocument
{
	private static final Logger logger = Trace.getLogger("SignedEnvelope");
	/**
	 * Parsed input, or null when the input did not parse as XML; generate methods may replace it
	 * with the signed output, and both create methods return whatever it holds at the end.
	 */
	private Document current_doc = null;
	/**
	 * Namespace-aware builder made in the constructor; it is reused to create the empty output
	 * documents of the detached, enveloping and detached-internal modes.
	 */
	private DocumentBuilder db;
	/**
	 * Element used only as the namespace context for XPathAPI, binding the ds and xades prefixes;
	 * it is created from current_doc but never inserted into the tree.
	 */
	private Element nsctx = null;
	/**
	 * Value of the href in an xml-stylesheet processing instruction; when non-null every XAdES
	 * mode adds an extra reference with this URI so the stylesheet is covered by the signature.
	 */
	private String referredStylesheet = null;
	/**
	 * Set only for a stylesheet instruction that is a direct child of the document node;
	 * enveloping and detached-internal modes copy it into the ds:Object in front of the imported
	 * root.
	 */
	private ProcessingInstruction nodeStylesheet = null;
	/**
	 * Base URI used when existing Signature elements are wrapped as MyXMLSignature during
	 * counter-signature lookup; it stays the empty string.
	 */
	private String baseUri = "";
	/**
	 * True only after the input parsed; detached mode uses it to choose text/xml or
	 * application/octet-stream as the DataObjectFormat MimeType.
	 */
	private boolean isXml = false;

	private int transformNum = 0;

	private String[] transformFilterNSPrefix = null;
	private String[] transformFilterNSUri = null;
	/**
	 * The signature under construction; every generate method assigns it, and sign() plus the
	 * unsigned-property helpers called afterwards in the create methods operate on it.
	 */
	private MyXMLSignature current_sig = null;
	/**
	 * Top-level ds:Signature elements found by checkCanAdd; generateDetachedInternal reads its
	 * length, so checkCanAdd has to run on the same document before that method.
	 */
	private NodeList currentSignatureList = null;
	/**
	 * The pattern ends in a literal Z, so the text is a UTC time only because the constructor sets
	 * this formatter's zone to GMT; it serves the wsu:Created and wsu:Expires values.
	 */
	SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
	/**
	 * Id of the SOAP body, taken in the constructor from wsu:Id or plain Id; createSoapSignature
	 * generates one when neither exists and signs the reference "#" + bodyId.
	 */
	private String bodyId = "";
	
	/**
	 * Set an existing XML Document as base
	 * 
	 */
	public XadesDocument(InputHandler in) throws CapiException
	{
		InputStream ins = null;
		try
		{
			// A fresh stream is opened for parsing and closed in the finally block whatever
			// happens.
			ins = in.getInputAsNewStream();

			// The XML security library must register its algorithms, transforms and resolvers
			// before any signature, canonicalizer or Transforms object is built.
			Init.init(); // Init library
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Namespace awareness is required because signatures are later located by the ds
			// namespace through XPath and canonicalization depends on namespace bindings.
			dbf.setNamespaceAware(true);
			// These four features stop the parser from loading external DTDs and resolving
			// external entities, so parsing reads only the supplied stream.
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			db = dbf.newDocumentBuilder();

			// Parse and I/O errors are only logged here, leaving current_doc null and isXml false,
			// so non-XML input can still be signed in detached or enveloping form; other failures
			// reach the outer catch and code 50023.
			try
			{
				current_doc = db.parse(ins);
				// traverse document searching for stylesheet PIs
				lookForPI(current_doc);
				// Registering every Id attribute as a DOM ID lets "#id" references made later
				// resolve through getElementById during digesting.
				setIdObject(current_doc);
				isXml = true;
				// getElementsByTagName compares the qualified name literally, so only a body
				// written with the soapenv prefix is found here.
				NodeList bodyElements = current_doc.getElementsByTagName("soapenv:Body");
				
				if(bodyElements !=null && bodyElements.getLength()>0)
				{
					Element bodyElem = (Element)bodyElements.item(0);
					
					// The wsu namespaced Id is preferred; a plain Id attribute is used only when
					// the namespaced one is absent.
					if(bodyElem != null && bodyElem.hasAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Id"))
					{
					
		            	bodyId = bodyElem.getAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Id");
		            }
					else if(bodyElem != null && bodyElem.hasAttribute("Id"))
					{
						bodyId = bodyElem.getAttribute("Id");
					}
				}
				// Ok parsing, I know is an XML
			}
			catch (SAXException ex)
			{
				logger.error(ex.getMessage(), ex);
			}
			catch (IOException ex)
			{
				logger.error(ex.getMessage(), ex);
			}

			// Must be set before createSoapSignature formats any timestamp, otherwise the trailing
			// Z would label local time as UTC.
			formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("Envelope format unknown or not implemented", 50023);
		}
		finally
		{
			Util.closeQuietly(ins);
		}
	}

	/**
	 * Picks counter-signing when a signature path is given, otherwise checks and dispatches on the
	 * signature mode, then signs. For levels other than BES it adds a timestamp when timestamp
	 * options exist, and beyond T it resolves certificates, CRLs and OCSP responses for the TSA
	 * and the signer, writing them as unsigned properties.
	 */
	public Document createXadesSignature(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert, java.security.PrivateKey privateKey, Provider prov) throws CapiException
	{
		MyXMLSignature signatureToBeCSigned = null;
		// The path is a colon-separated list of indexes, for example "0:1" for the second
		// counter-signature of the first top-level signature; a path that resolves to nothing
		// fails with "Invalid Signature Path".
		if ((options.getSignaturePath() != null) && !(options.getSignaturePath().isEmpty()))
		{
			signatureToBeCSigned = retriveToCounterSignerSignature(options);
			if (signatureToBeCSigned == null)
				throw new CapiException("Invalid Signature Path");
		}

		if (signatureToBeCSigned == null)
		{
			// checkCanAdd also fills currentSignatureList, which the detached-internal branch
			// reads.
			checkCanAdd(current_doc, options.getSignatureMode());
			if (options.getSignatureMode() == SignatureMode.DETACHED)
				generateDetached(options, x509Cert);
			else if (options.getSignatureMode() == SignatureMode.ENVELOPED)
				generateEnveloped(options, x509Cert);
			else if (options.getSignatureMode() == SignatureMode.ENVELOPING)
				generateEnveloping(options, x509Cert);
			else if (options.getSignatureMode() == SignatureMode.DETACHED_INTERNAL)
				generateDetachedInternal(options, x509Cert);
			else
				throw new CapiException("Invalid Xades Mode", 50026);

		}
		else
		{
			generateCounterSignature(options, x509Cert, signatureToBeCSigned);
		}

		// The contains checks below keep each certificate, CRL and OCSP response once; when
		// nothing is collected, as at BES without includeCertificateChain, the three add methods
		// at the end write nothing.
		LinkedList<java.security.cert.X509Certificate> lstCertOnEncapsulatedCert = new LinkedList<java.security.cert.X509Certificate>();
		LinkedList<org.bouncycastle.cert.ocsp.BasicOCSPResp> lstOcspResp = new LinkedList<org.bouncycastle.cert.ocsp.BasicOCSPResp>();

		// The signature value is computed before any unsigned property exists: the timestamp is
		// taken over the finished SignatureValue, and the later additions go outside
		// SignedProperties.
		LinkedList<CRL> lstCrlResp = new LinkedList<CRL>();
		// 1: FIRMO...
		sign(x509Cert, privateKey, prov, options);
		Certificate curret_tsa_cert = null;
		// At level T the timestamp is added and its TSA certificate kept, but the TSA chain is
		// resolved only for levels above T.
		if ((options.getSignatureLevel() != SignatureLevel.BES) && (options.getTimeStampOptions() != null))
		{
			curret_tsa_cert = addSignatureTimeStamp(current_sig, current_doc, options);
			if (curret_tsa_cert != null)
			{
				// The TSA certificate itself goes into CertificateValues, ahead of any resolved
				// chain certificates.
				if (!lstCertOnEncapsulatedCert.contains(curret_tsa_cert.getInternalCert()))
					lstCertOnEncapsulatedCert.add(curret_tsa_cert.getInternalCert());

				if (((options.getSignatureLevel() != SignatureLevel.BES) && (options.getSignatureLevel() != SignatureLevel.T)))
				{
					try
					{
						// Without a configured network setting, the HTTP default configuration is
						// used for the certificate and revocation lookups.
						NetworkConfig conf = options.getNetworkConfig();
						if (conf == null)
							conf = HTTP.defaultConfig;
						LTResourceResolver resolver_tsa = new LTResourceResolver(conf, logger, options.getCertdb());
						LTResource resolvedResource = resolver_tsa.resolve(curret_tsa_cert.getInternalCert());

						for (java.security.cert.X509Certificate cert : resolvedResource.getCerts())
						{
							// Non devo aggiungere doppioni
							if (!lstCertOnEncapsulatedCert.contains(cert))
								lstCertOnEncapsulatedCert.add(cert);
						}

						for (CRL crl : resolvedResource.getCrls())
						{
							// Non devo aggiungere doppioni
							if (!lstCrlResp.contains(crl))
								lstCrlResp.add(crl);
						}

						for (OcspResponse ocsp : resolvedResource.getOcsps())
						{
							// Non devo aggiungere doppioni
							if (!lstOcspResp.contains(ocsp.getBasicOcspResponse()))
							{
								lstOcspResp.add(ocsp.getBasicOcspResponse());

							}
						}
					}
					catch (CertificateEncodingException ex)
					{
						logger.error(ex.getMessage(), ex);
						throw new CapiException("Unable to resolv CERT Status", 50040,ex);
					}
					catch (IOException ex)
					{
						logger.error(ex.getMessage(), ex);
						throw new CapiException("Unable to resolv CERT Status", 50040,ex);
					}
					catch (CertificateException ex)
					{
						logger.error(ex.getMessage(), ex);
						throw new CapiException("Unable to resolv CERT Status", 50040,ex);
					}
				}
			}
		}

		// The signer's chain is resolved for levels above T, or at any level when
		// includeCertificateChain is set; a missing certificate database fails with code 50040.
		if (((options.getSignatureLevel() != SignatureLevel.BES) && (options.getSignatureLevel() != SignatureLevel.T)) || options.isIncludeCertificateChain())
		{
			try
			{
				if (options.getCertdb() == null)
					throw new CapiException("Empty CDB : Unable to resolv CERT Status", 50040);

				NetworkConfig conf = options.getNetworkConfig();
				if (conf == null)
					conf = HTTP.defaultConfig;
				LTResourceResolver resolver = new LTResourceResolver(conf, logger, options.getCertdb());
				LTResource resolvedResource = resolver.resolve(x509Cert);
				for (java.security.cert.X509Certificate cert : resolvedResource.getCerts())
				{
					// Non devo aggiungere solo doppioni
					if (!lstCertOnEncapsulatedCert.contains(cert))
						lstCertOnEncapsulatedCert.add(cert);
				}

				for (CRL crl : resolvedResource.getCrls())
				{
					// Non devo aggiungere solo doppioni
					if (!lstCrlResp.contains(crl))
						lstCrlResp.add(crl);
				}

				for (OcspResponse ocsp : resolvedResource.getOcsps())
				{
					// Non devo aggiungere solo doppioni
					if (!lstOcspResp.contains(ocsp.getBasicOcspResponse()))
					{
						lstOcspResp.add(ocsp.getBasicOcspResponse());

					}
				}

			}
			catch (CertificateEncodingException ex)
			{
				logger.error(ex.getMessage(), ex);
				throw new CapiException("Unable to resolv CERT Status", 50040,ex);
			}
			catch (IOException ex)
			{
				logger.error(ex.getMessage(), ex);
				throw new CapiException("Unable to resolv CERT Status", 50040,ex);
			}
			catch (CertificateException ex)
			{
				logger.error(ex.getMessage(), ex);
				throw new CapiException("Unable to resolv CERT Status", 50040,ex);
			}
		}
		// Certificates come first, then RevocationValues with CRLValues before OCSPValues; each
		// call returns without change when its list is empty.
		addXadesCertificateValues(current_sig, current_doc, lstCertOnEncapsulatedCert);
		addCRLValues(current_sig, current_doc, lstCrlResp);
		addOCSPValues(current_sig, current_doc, lstOcspResp);

		return current_doc;
	}

	/**
	 * Signs a SOAP message in WS-Security style rather than XAdES: it needs a wsu:Timestamp (code
	 * 1003 otherwise) and a wsse:Security header. It stamps Created and Expires, adds a
	 * BinarySecurityToken and puts the signature in the header, referring to the token through a
	 * SecurityTokenReference. It signs "#Timestamp" with exclusive canonicalization and the body;
	 * its value lists stay empty.
	 */
	public Document createSoapSignature(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert, java.security.PrivateKey privateKey, Provider prov) throws CapiException, CertificateEncodingException
	{
		logger.debug("[addSigner] generating SOAP ENVELOPED Signature...");
		

		// For a null document checkCanAdd returns at once, so the null check after it still
		// applies.
		checkCanAdd(current_doc, options.getSignatureMode());
		if (current_doc == null)
			throw new CapiException("Mimetype: " + options.getXmlMimetype() + " Enveloped Signature requires text/xml", 50025);

		// Only the first element with the literal qualified name wsu:Timestamp is used.
		NodeList timestampElements = current_doc.getElementsByTagName("wsu:Timestamp");
		if (timestampElements != null && timestampElements.getLength() > 0)
		{
			Element timestamp = (Element) timestampElements.item(0);
			// The Id is fixed to "Timestamp" and flagged as a DOM ID so the "#Timestamp" reference
			// added below resolves; the wsu namespace is declared on the element itself.
			timestamp.setAttribute("Id", "Timestamp");
			timestamp.setIdAttribute("Id", true);
			timestamp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:wsu", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd");


			// Expiry is creation plus 1000 * 60 * 60 = 3,600,000 ms, one hour later.
			Date date = new Date();
			Date date_hour = new Date(date.getTime() + (1000 * 60 * 60));

			Element created = current_doc.createElement("wsu:Created");

			created.setTextContent(formatter.format(date));
			Element expires = current_doc.createElement("wsu:Expires");
			expires.setTextContent(formatter.format(date_hour));
			timestamp.appendChild(created);
			timestamp.appendChild(expires);

			// appendChild on a node already in the tree moves it, so the Timestamp ends up as the
			// last child of the Security header before the token and the signature are appended
			// after it.
			current_doc.getElementsByTagName("wsse:Security").item(0).appendChild(timestamp);
			// Setto il token x509certificate
			Element binarySecurityToken = current_doc.createElement("wsse:BinarySecurityToken");
			binarySecurityToken.setAttribute("EncodingType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-soap-message-security-1.0#Base64Binary");
			binarySecurityToken.setAttribute("ValueType", "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-x509-token-profile-1.0#X509v3");
			binarySecurityToken.setAttribute("Id", "X509Token");
			binarySecurityToken.setIdAttribute("Id", true);
			// The token text is the Base64 of the certificate's DER encoding; its Id "X509Token"
			// is what the KeyInfo reference "#X509Token" points to.
			binarySecurityToken.setTextContent(new String(Base64.encode(x509Cert.getEncoded())));

			current_doc.getElementsByTagName("wsse:Security").item(0).appendChild(binarySecurityToken);

			try
			{
				// RSA-SHA1 is chosen only for the SHA1 digest option; every other option signs
				// with RSA-SHA256.
				MyXMLSignature sig = new MyXMLSignature(current_doc, options.getBaseUri(),
						(options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", // NON MODIFICARE CHIAMATA DEFAULT
						options.getCanonicalizerOfSignedInfo());

				current_sig = sig;

				// The signature element is placed in the Security header after the token, so
				// header order is Timestamp, BinarySecurityToken, Signature.
				current_doc.getElementsByTagName("wsse:Security").item(0).appendChild(sig.getElement());

				NodeList bodyElements = current_doc.getElementsByTagName("soapenv:Body");
				Element bodyElem = null;
				// An existing wsu:Id or Id on the body is flagged as a DOM ID; otherwise a
				// "wsuid-body-" plus random UUID value is written to an attribute named wsu:Id and
				// flagged, and bodyId is updated for the reference.
				if(bodyElements !=null && bodyElements.getLength()>0)
				{
					bodyElem = (Element)bodyElements.item(0);
					
					if(bodyElem != null && bodyElem.hasAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Id"))
					{
						bodyElem.setIdAttributeNS("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd","Id",true);
					}
					else if(bodyElem != null && bodyElem.hasAttribute("Id"))
					{
						bodyElem.setIdAttribute("Id", true);
					}
					else
					{
						
						bodyId = "wsuid-body-" + UUID.randomUUID().toString();
						bodyElem.setAttribute("wsu:Id", bodyId);
						bodyElem.setIdAttribute("wsu:Id", true);
					}	
				}
				
				// A message without a soapenv:Body element fails with code 50025.
				if(bodyElem == null)
					throw new CapiException("Element soap:body not found in document!", 50025);
				
				((Element) current_doc.getElementsByTagName("wsu:Timestamp").item(0)).setIdAttribute("Id", true);
				sig.addResourceResolver(new OfflineResolver());

				Element keyInfo = current_doc.createElement("ds:KeyInfo");
				sig.getElement().insertBefore(keyInfo, sig.getElement().getLastChild());

				Element tokenRefToken = current_doc.createElement("wsse:SecurityTokenReference");
				Element tokenRef = current_doc.createElement("wsse:Reference");

				keyInfo.appendChild(tokenRefToken);
				tokenRefToken.appendChild(tokenRef);
				tokenRef.setAttribute("URI","#X509Token");


				// Transform, referance
				Transforms transforms = new Transforms(current_doc);
				// Only the Timestamp reference carries exclusive canonicalization; the body
				// reference is added without explicit transforms.
				transforms.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#");
				sig.addDocument("#Timestamp", transforms);
				sig.addDocument("#" + bodyId);
			}
			catch (Exception e)
			{
				if (logger.isDebugEnabled())
					logger.debug(e.getMessage(), e);
				if (e instanceof CapiException)
					throw (CapiException) e;
				else
					throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
			}

			// The lists stay empty, so the add calls after sign() write no certificate or
			// revocation values for SOAP signatures.
			LinkedList<java.security.cert.X509Certificate> lstCertOnEncapsulatedCert = new LinkedList<java.security.cert.X509Certificate>();
			LinkedList<org.bouncycastle.cert.ocsp.BasicOCSPResp> lstOcspResp = new LinkedList<org.bouncycastle.cert.ocsp.BasicOCSPResp>();

			LinkedList<CRL> lstCrlResp = new LinkedList<CRL>();
			// 1: FIRMO...
			sign(x509Cert, privateKey, prov, options);

			addXadesCertificateValues(current_sig, current_doc, lstCertOnEncapsulatedCert);
			addOCSPValues(current_sig, current_doc, lstOcspResp);
			addCRLValues(current_sig, current_doc, lstCrlResp);

			return current_doc;
		}
		else
		{
			throw new CapiException("Timestamp Element not found!", 1003);
		}
	}

	/**
	 * Computes the signature value over the prepared current_sig. A certificate flagged by
	 * isRsVerifyed uses verifiedSign, any other sign; the digest option chooses SHA1 or SHA256.
	 * Every failure is mapped to code 50025.
	 */
	private void sign(java.security.cert.X509Certificate x509Cert, java.security.PrivateKey privateKey, Provider prov, XadesSignatureOptions options) throws CapiException
	{
		try
		{
			// The certificate is wrapped only to read isRsVerifyed, which selects between the two
			// signing calls.
			Certificate cert = new Certificate(x509Cert.getEncoded());
			String algorithm = (options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "SHA1withRSA" : "SHA256withRSA";
			if (cert.isRsVerifyed() == false)
				current_sig.sign(privateKey, prov, algorithm);
			else
				current_sig.verifiedSign(privateKey, prov, algorithm);
			return;
		}
		catch (XMLSignatureException ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
		catch (NoSuchAlgorithmException ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
		catch (InvalidKeyException ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
		catch (SignatureException ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
		catch (CertificateEncodingException ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
	}

	// DETACHED xades -A Add a New signature element at the bottom with
	// embedded doc and sign all doc
	private void generateDetachedInternal(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert) throws CapiException
	{
		logger.debug("[addSigner] generating XML DETACHED Signature...");
		InputStream in = null;
		// A new empty document is the default target; the branch with prior signatures replaces it
		// with current_doc, and current_doc is set from it only when the whole method succeeds.
		Document signedDoc = db.newDocument();

		try
		{
			in = options.getInput().getInputAsNewStream();
			// This mode requires parsed XML input and fails with code 50050 otherwise.
			if (current_doc == null)
			{
				throw new CapiException("Unable make Dethaced Interna if XML file",50050);
			}
			// The count comes from checkCanAdd; with prior signatures the new signature is added
			// to the existing tree instead of wrapping the input in a fresh document.
			if (currentSignatureList.getLength() > 0)
			{
				//se ci sono signature precedenti devo firmare il file originale come enveloped
				MyXMLSignature sig = new MyXMLSignature(current_doc, options.getBaseUri(),
						(options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", // NON MODIFICARE CHIAMATA DEFAULT
						options.getCanonicalizerOfSignedInfo());

				current_sig = sig;

				signedDoc = current_doc;
				
				// A root named Signature, with or without a prefix, cannot take a sibling
				// signature, so the branch below wraps it in a new Envelope root.
				String rootName = current_doc.getDocumentElement().getTagName();
				if (rootName.endsWith(":Signature") || (rootName.compareToIgnoreCase("Signature") == 0))
				{
					// caso particolare in cui l'elemento radice della seconda
					// firma, quella da aggiungere internal è un <Signature>
					// senza
					// wrapping, ma la prima firma è wrapped
					// creo un elemento generat <Envelope> che mantiene
					// <Signature> 1 (clonandolo) e inserico <Signature> 2 in
					// <Envelope>

					Node oldroot = current_doc.getDocumentElement();
					// The deep clone keeps the original signature with all its children; the
					// original root is then swapped for the Envelope that holds the clone followed
					// by the new signature.
					Node dsClone = current_doc.getDocumentElement().cloneNode(true); //con true clona anche gli eventuali figli
					Node root = current_doc.createElement("Envelope");
					root.appendChild(dsClone);
					root.appendChild(sig.getElement());

					// After the swap the Id attributes in the cloned tree are registered again so
					// references into the old signature resolve against the new root.
					current_doc.replaceChild(root, oldroot);

					// register Id attributes for URI dereferencing
					setIdObject(current_doc);
					
					
				}
				else
				{
					current_doc.getDocumentElement().appendChild(sig.getElement());
					
				}

				ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();
				
				sig.getSignedInfo().addResourceResolver(resDetached);

				// The signer Id must be set before addXadesAttribute, because that method
				// otherwise generates one and the SignedProperties Id and reference are derived
				// from it.
				if (options.getSignerId() != null)
				{
					sig.setId(options.getSignerId());
				}

				if (options.getSigningTime() != null)
				{
					addXadesAttribute(options, options.getSigningTime(), sig, signedDoc, x509Cert);
				}
				else
				{
					addXadesAttribute(options, new Date(), sig, signedDoc, x509Cert);
				}

				// Transform
				Transforms transforms = new Transforms(signedDoc);

				// addTrasf returns false when no transforms are configured; a null Transforms then
				// gives the reference no Transforms element.
				if (addTrasf(signedDoc, transforms, options.getXmlTransforms()) == false)
				{
					transforms = null;
				}
				
				
				// With a target Id the reference is "#" + that Id, for example target "doc1" gives
				// "#doc1", carrying the configured transforms.
				if(options.getXmlTargetID() !=null)
					sig.addDocument("#"+options.getXmlTargetID(), transforms, options.getDigestAlgorithm().getXadesID(), null, null);
				else
				{
					// Without a target ID, the reference points at a ds:Object that is either a
					// direct child of the root ("#id") or inside a root-level Signature (xpointer
					// form). If neither is found the URI stays empty and the whole document is
					// referenced, all signatures subtracted as in the enveloped mode.
					String dsObjectId = "";
					
					// lookForChild matches the first direct child element whose qualified name
					// ends with the suffix, so "ds:Object" or a plain "Object" both qualify.
					Node dsObjectNode = lookForChild (current_doc.getDocumentElement(), "Object");
					if (dsObjectNode != null && dsObjectNode.hasAttributes() && dsObjectNode.getAttributes().getNamedItem ("Id") != null) //trovata
						dsObjectId = '#'+dsObjectNode.getAttributes().getNamedItem ("Id").getTextContent();
					else 
					{
						Node dsSignatureNode = lookForChild (current_doc.getDocumentElement(), "Signature");
						if (dsSignatureNode != null)
						{
							dsObjectNode = lookForChild (dsSignatureNode, "Object");
							if (dsObjectNode != null  && dsObjectNode.hasAttributes() && dsObjectNode.getAttributes().getNamedItem ("Id") != null) //trovata
								dsObjectId = "#xpointer(id('"+dsObjectNode.getAttributes().getNamedItem ("Id").getTextContent()+"'))";
						}
					}
					
					if (dsObjectId.isEmpty())
						transforms = signaturesSubtracted(signedDoc, options);
					sig.addDocument(dsObjectId, transforms, options.getDigestAlgorithm().getXadesID(), null, null);
				}
				
				// The stylesheet reference is added without transforms, after the data reference.
				if (referredStylesheet != null)
				{
					//riaggiungo la stylesheet, poi aggiungo l'output
					sig.addDocument(referredStylesheet, null, options.getDigestAlgorithm().getXadesID());
				} 

				// KeyInfo carries only the signer's certificate; addKeyInfo also adds a reference
				// to it so it is signed.
				LinkedList<java.security.cert.X509Certificate> lstCertOnKeyInfo = new LinkedList<java.security.cert.X509Certificate>();
				lstCertOnKeyInfo.add(x509Cert);
				addKeyInfo(sig, lstCertOnKeyInfo, signedDoc, options);
				
				// Re-appending an element already in the tree only moves it, so in both branches
				// the signature ends as the last child of the current root after its content was
				// built.
				current_doc.getDocumentElement().appendChild(sig.getElement());

			}


			else
			{
				// modalità originale
				MyXMLSignature sig = new MyXMLSignature(signedDoc, options.getBaseUri(), (options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
						options.getCanonicalizerOfSignedInfo());

				
				current_sig = sig;

				ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();
				sig.getSignedInfo().addResourceResolver(resDetached);

				if (options.getSignerId() != null)
				{
					sig.setId(options.getSignerId());
				}

				if (options.getSigningTime() != null)
				{
					addXadesAttribute(options, options.getSigningTime(), sig, signedDoc, x509Cert);
				}
				else
				{
					addXadesAttribute(options, new Date(), sig, signedDoc, x509Cert);
				}

				// The fresh document gets a root named Envelope, without namespace, that will hold
				// the data object and then the signature.
				Node root = signedDoc.createElement("Envelope");
				signedDoc.appendChild(root);

				// Parse the signed document and add a copy of its root as
				// object
				// in a
				// new fresh document with a dummy root named Envelope
				ObjectContainer obj = new ObjectContainer(signedDoc);
				// The object Id is "ToBeSigned" followed by the current time in milliseconds, and
				// the reference below uses "#" plus that Id.
				long time = System.currentTimeMillis();
				String objectId = "ToBeSigned" + time;
				obj.setId(objectId);
				obj.setXPathNamespaceContext("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

				if (current_doc != null)
				{
					if (nodeStylesheet != null)
					{
						obj.appendChild(signedDoc.createProcessingInstruction(nodeStylesheet.getTarget(), nodeStylesheet.getData()));
					}
					// importNode makes a deep copy of the input root in the new document, so
					// current_doc is left untouched until it is replaced at the end.
					Node elem = signedDoc.importNode(current_doc.getDocumentElement(), true);
					obj.appendChild(elem);
				}
				else
				{
					BufferedReader dis = new BufferedReader(new InputStreamReader(in));
					StringBuilder fBuf = new StringBuilder();
					String line = null;
					while ((line = dis.readLine()) != null)
					{
						fBuf.append(line.concat("\n"));
					}
					in.close();
					obj.addText(fBuf.toString());
				}

				
				
				// The object is the first child of Envelope; the signature is appended after it
				// once its references and KeyInfo exist.
				root.appendChild(obj.getElement());

				
				
				// Create a Transforms object, corresponding to the
				// Transforms element
				// in the
				// signature
				Transforms transforms = new Transforms(signedDoc);
				if (addTrasf(signedDoc, transforms, options.getXmlTransforms()) == false)
				{
					transforms = null;
				}

				// Finally add a reference to the data object identified
				// by objectId, with the requested transforms.
				sig.addDocument("#" + objectId, transforms, options.getDigestAlgorithm().getXadesID());
				if (referredStylesheet != null)
				{
					sig.addDocument(referredStylesheet, null, options.getDigestAlgorithm().getXadesID());
				}
				LinkedList<java.security.cert.X509Certificate> lstCertOnKeyInfo = new LinkedList<java.security.cert.X509Certificate>();
				lstCertOnKeyInfo.add(x509Cert);
				addKeyInfo(sig, lstCertOnKeyInfo, signedDoc, options);

				root.appendChild(sig.getElement());
			}

			// When the SignedInfo canonicalizer is exactly the c14n 1.1 URI, the comments-omitting
			// variant is used; any other value selects the with-comments variant.
			Canonicalizer11        c11 = null;
			if( options.getCanonicalizerOfSignedInfo().compareToIgnoreCase("http://www.w3.org/2006/12/xml-c14n11") == 0) 
			{
				c11 = new Canonicalizer11_OmitComments();
			}
			else
			{
				//default XADES-A Canonicalizer
				c11 = new Canonicalizer11_WithComments();
			}

			c11.engineCanonicalizeSubTree(signedDoc);
		}
		catch (RuntimeException e)
		{
			if ("Interrupted by user".equals(e.getMessage()))
				throw new CapiException("Interrupted by user", 50052);
			else
			{
				if (logger.isDebugEnabled())
					logger.debug(e.getMessage(), e);
				throw new CapiException("RuntimeException" + e.getMessage(), 50025);
			}
		}
		catch (ResourceResolverException r)
		{
			if (logger.isDebugEnabled())
				logger.debug(r.getMessage(), r);
			throw new CapiException("Unable to retry resource ", 50050,r);
		}
		catch (CapiException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw (e);
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
		finally
		{
			Util.closeQuietly(in);
		}
		// In the prior-signatures branch signedDoc is current_doc itself, so this assignment
		// changes nothing there.
		current_doc = signedDoc;
		
	}

	/**
	 * Adds a DataObjectFormat with MimeType to SignedDataObjectProperties for the reference
	 * "#ref_id". It must follow addXadesAttribute, which creates SignedProperties with its Id.
	 */
	private void addXadesDataObjectFormat(MyXMLSignature sig, Document doc, String ref_id, String MimeType) throws CapiException
	{

		// SignedDataObjectProperties is found or created under SignedProperties, which is itself
		// created on demand with the signer Id.
		Element sdop = (Element) retriveXadesSignedDataObjectProperties(sig, doc);
		Element dataObjectFormat = doc.createElement("xades:DataObjectFormat");
		// The ObjectReference must equal the Id given to the data reference; for ref_id "r-doc-S1"
		// it is "#r-doc-S1".
		dataObjectFormat.setAttribute("ObjectReference", "#" + ref_id);
		sdop.appendChild(dataObjectFormat);
		Element mimeType = doc.createElement("xades:MimeType");
		dataObjectFormat.appendChild(mimeType);
		Text textNode = doc.createTextNode(MimeType);
		mimeType.appendChild(textNode);
	}

	// DETACHED xades -T Don't changes document. This is a detached
	// signature
	private void generateDetached(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert) throws CapiException
	{
		logger.debug("[addSigner] generating XML DETACHED Signature...");
		InputStream in = null;
		try
		{
			in = options.getInput().getInputAsNewStream();
			// Detached output is a new document whose root is the signature itself, appended below
			// once the XAdES properties exist.
			current_doc = db.newDocument();
			MyXMLSignature sig = new MyXMLSignature(current_doc, options.getBaseUri(),
					(options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", // NON MODIFICARE CHIAMATA DEFAULT
					options.getCanonicalizerOfSignedInfo());

			current_sig = sig;
			ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();
			// The input handler is registered with this resolver, and the main reference below
			// uses the input's name as its URI.
			InputDocumentResolver inpResolver = new InputDocumentResolver();
			
			inpResolver.addDocument(options.getInput());
			sig.getSignedInfo().addResourceResolver(resDetached);
			sig.getSignedInfo().addResourceResolver(inpResolver);

			// As in the other modes, the signer Id has to exist before addXadesAttribute builds
			// the SignedProperties Id from it.
			if (options.getSignerId() != null)
			{
				sig.setId(options.getSignerId());
			}

			if (options.getSigningTime() != null)
			{
				addXadesAttribute(options, options.getSigningTime(), sig, current_doc, x509Cert);
			}
			else
			{
				addXadesAttribute(options, new Date(), sig, current_doc, x509Cert);
			}
			current_doc.appendChild(sig.getElement());

			
			// Create a Transforms object, corresponding to the
			// Transforms element
			// in the
			// signature
			Transforms transforms = new Transforms(current_doc);
			if (addTrasf(current_doc, transforms, options.getXmlTransforms()) == false)
			{
				transforms = null;
			}

			// Each extra detached URI gets its own reference with Id "r-id-" plus its 1-based
			// position, so the third URI gets "r-id-3", all sharing the same transforms.
			for (int i = 0; i < options.getDetachedURI().size(); i++)
			{
				// to sign sig image files...
				sig.addDocument(options.getDetachedURI().get(i), transforms, options.getDigestAlgorithm().getXadesID(), "r-id-" + (i + 1), "");

			}

			// Finally add a reference to the data object identified by the
			// detached. The reference is transformed (c14n)
			String signerid = retriveSignerID(sig);
			// The main reference Id is "r-doc-" plus the signer Id, and the DataObjectFormat added
			// next points to exactly that Id.
			sig.addDocument(options.getInput().getName(), transforms, options.getDigestAlgorithm().getXadesID(), "r-doc-" + signerid, "");
			// isXml is true only when the constructor parsed the input, so unparsable input is
			// labelled application/octet-stream.
			if (isXml)
			{
				addXadesDataObjectFormat(sig, current_doc, "r-doc-" + signerid, "text/xml");
			}
			else
			{
				addXadesDataObjectFormat(sig, current_doc, "r-doc-" + signerid, "application/octet-stream");

			}

			if (referredStylesheet != null)
			{
				//riaggiungo la stylesheet, poi aggiungo l'output
				sig.addDocument(referredStylesheet, null, options.getDigestAlgorithm().getXadesID());
			}

			LinkedList<java.security.cert.X509Certificate> lstCertOnKeyInfo = new LinkedList<java.security.cert.X509Certificate>();
			lstCertOnKeyInfo.add(x509Cert);
			addKeyInfo(sig, lstCertOnKeyInfo, current_doc, options);
		}
		catch (RuntimeException e)
		{
			if ("Interrupted by user".equals(e.getMessage()))
				throw new CapiException("Interrupted by user", 50052);
			else
			{
				if (logger.isDebugEnabled())
					logger.debug(e.getMessage(), e);
				throw new CapiException("RuntimeException" + e.getMessage(), 50025);
			}
		}
		catch (ResourceResolverException r)
		{
			if (logger.isDebugEnabled())
				logger.debug(r.getMessage(), r);
			throw new CapiException("Unable to retry resource ", 50050,r);
		}
		catch (CapiException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw (e);
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
		finally
		{
			Util.closeQuietly(in);
		}
	}

	/**
	 * Returns the first direct child element whose qualified name ends with the given suffix, or
	 * null when the node has no children or none match; it never descends further.
	 */
	private Node lookForChild(Node father, String childEndWith)
	{

		if (father.hasChildNodes())
		{
			NodeList children = father.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				int type = children.item(i).getNodeType();
				if (type == Node.ELEMENT_NODE && children.item(i).getNodeName().endsWith(childEndWith))
				{
					return children.item(i);
				}
			}
		}
		return null;
	}

	/**
	 * Writes nothing for a null or empty list; otherwise it creates one new CertificateValues
	 * under UnsignedSignatureProperties, creating that chain if needed, with one Base64 DER entry
	 * per certificate in list order.
	 */
	private void addXadesCertificateValues(MyXMLSignature sig, Document doc, LinkedList<java.security.cert.X509Certificate> lstCert) throws CapiException
	{
		if ((lstCert != null) && (lstCert.size() > 0))
		{

			if (logger.isDebugEnabled())
				logger.debug("[addCertificateValues] Add Additional  X509Certificate Values...");
			Node unsignedSignatureProperties = retriveUnsignedSignaturePropertiesNode(sig, doc, true);

			Element certificateValues = doc.createElement("xades:CertificateValues");
			unsignedSignatureProperties.appendChild(certificateValues);

			for (java.security.cert.X509Certificate cert : lstCert)
			{
				Element eCert;
				try
				{
					eCert = doc.createElement("xades:EncapsulatedX509Certificate");

					String eCertPEM = Util.base64EncodeStr(cert.getEncoded());

					Text textNode = doc.createTextNode(eCertPEM);
					eCert.appendChild(textNode);
					certificateValues.appendChild(eCert);
				}
				catch (CertificateEncodingException ex)
				{
					logger.error(ex.getMessage(), ex);
					// A certificate that cannot be encoded aborts the whole addition with code
					// 50050.
					throw new CapiException("Unable To Encode Cert", 50050);
				}
			}
		}

	}

	/**
	 * Reuses an existing RevocationValues child so CRLValues and OCSPValues end up in the same
	 * container; any failure is reported as code 50025.
	 */
	private Node retriveXadesRevocationValues(MyXMLSignature sig, Document doc) throws CapiException
	{
		try
		{
			Node unsignedSignatureProperties = retriveUnsignedSignaturePropertiesNode(sig, doc, true);
			Element rv = (Element) lookForChild(unsignedSignatureProperties, "RevocationValues");
			if (rv == null)
			{
				rv = doc.createElement("xades:RevocationValues");
				unsignedSignatureProperties.appendChild(rv);
			}
			return rv;
		}
		catch (Exception ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("An error occurred adding retriveXadesRevocationValues", 50025);
		}

	}

	/**
	 * Writes nothing for a null or empty list; otherwise it appends one CRLValues to
	 * RevocationValues holding the Base64 encoding of each CRL in order.
	 */
	private void addCRLValues(MyXMLSignature sig, Document doc, LinkedList<CRL> lstCrl) throws CapiException
	{
		if ((lstCrl != null) && (lstCrl.size() > 0))
		{

			if (logger.isDebugEnabled())
				logger.debug("[addCertificateValues] Add Additional  X509Certificate Values...");
			Element rv = (Element) retriveXadesRevocationValues(sig, doc);
			Element crlValues = doc.createElement("xades:CRLValues");
			rv.appendChild(crlValues);

			for (CRL crl : lstCrl)
			{
				Element eCrl;
				try
				{
					eCrl = doc.createElement("xades:EncapsulatedCRLValue");

					String eCrlPEM = Util.base64EncodeStr(crl.getInternalCRL().getEncoded());

					Text textNode = doc.createTextNode(eCrlPEM);
					eCrl.appendChild(textNode);
					crlValues.appendChild(eCrl);
				}
				catch (CRLException ex)
				{
					logger.error(ex.getMessage(), ex);
					throw new CapiException("Unable To Encode Cert", 50050);
				}
			}
		}

	}

	/**
	 * Same shape as the CRL case: one OCSPValues appended to RevocationValues with the Base64
	 * encoding of each basic OCSP response.
	 */
	private void addOCSPValues(MyXMLSignature sig, Document doc, LinkedList<BasicOCSPResp> lstOcsp) throws CapiException
	{
		if ((lstOcsp != null) && (lstOcsp.size() > 0))
		{

			if (logger.isDebugEnabled())
				logger.debug("[addCertificateValues] Add Additional  X509Certificate Values...");
			Element rv = (Element) retriveXadesRevocationValues(sig, doc);
			Element ocspValues = doc.createElement("xades:OCSPValues");
			rv.appendChild(ocspValues);

			for (BasicOCSPResp ocsp : lstOcsp)
			{
				Element eOcsp;
				try
				{
					eOcsp = doc.createElement("xades:EncapsulatedOCSPValue");

					String eOcspPEM = Util.base64EncodeStr(ocsp.getEncoded());

					Text textNode = doc.createTextNode(eOcspPEM);
					eOcsp.appendChild(textNode);
					ocspValues.appendChild(eOcsp);
				}
				catch (IOException ex)
				{
					logger.error(ex.getMessage(), ex);
					throw new CapiException("Unable To Encode Cert", 50050);
				}
			}
		}

	}

	/**
	 * Gets a TSA token over the canonicalized SignatureValue, writes it into a new
	 * SignatureTimeStamp under UnsignedSignatureProperties and returns the TSA certificate from
	 * the token for the CertificateValues list.
	 */
	private Certificate addSignatureTimeStamp(MyXMLSignature sig, Document doc, XadesSignatureOptions options) throws CapiException
	{
		Element addingSigTimeStamp = null;
		if (logger.isDebugEnabled())
			logger.debug("[addSignatureTimeStamp] getting Time Stamp Token from TSA ...");
		byte[] timeStampToken = null;

		try
		{
			// SignatureValue exists only after sign(), which is why createXadesSignature calls
			// this method afterwards; an existing Id is kept.
			Element sv = (Element) lookForChild(sig.getElement(), "SignatureValue");

			// Set SignatureValue Id.
			
			String svId = sv.getAttribute("Id");
			if ((svId != null) && !(svId.equals("")))
			{
				logger.info("[addSigner] Signature Value Id is: " + svId);
			}
			else
			{
				// Without an Id the SignatureValue gets a prefix from XadesConstants plus the
				// signature element's Id, flagged as a DOM ID so it can be referenced.
				svId = XadesConstants.labelPrefixSignaturevalue + sig.getElement().getAttribute("Id");
				sv.setAttributeNS(null, "Id", svId);
				sv.setIdAttribute("Id", true);
				logger.info("[addSigner] Signature Value Id setted to: " + svId);
			}

			// Only the SignatureValue subtree is canonicalized, with the XadesConstants
			// with-comments algorithm, and those bytes are what gets timestamped.
			byte[] canonicalizedsigValue = Canonicalizer.getInstance(XadesConstants.canonicalizerWithCommURL).canonicalizeSubtree(sv);
			timeStampToken = getTimeStamp(canonicalizedsigValue, options);

		}
		catch (CapiException e)
		{
			throw new CapiException(e.getMessage(), 50053);
		}
		catch (CanonicalizationException e)
		{
			throw new CapiException("CanonicalizationException generating Time Stamp Token", 50053);
		}
		catch (InvalidCanonicalizerException e)
		{
			throw new CapiException("InvalidCanonicalizerException generating Time Stamp Token", 50053);
		}
		catch (Exception e)
		{
			throw new CapiException("InvalidCanonicalizerException generating Time Stamp Token", 50053);
		}

		// A null token from the generator is treated as a TSA failure with code 50053.
		if (timeStampToken == null)
			throw new CapiException("An error occurred getting Time Stamp Token from TSA", 50053);
		if (logger.isDebugEnabled())
			logger.debug("[addSignatureTimeStamp] Time Stamp Token received from TSA.");
		new Util();
		String tstampPEM = Util.base64EncodeStr(timeStampToken);
		if (logger.isDebugEnabled())
			logger.debug("[addSignatureTimeStamp] Time Stamp Token has been base64 encoded.");

		if (logger.isDebugEnabled())
			logger.debug("[addSignatureTimeStamp] SignatureTimeStamp node preparing ...");

		Node usp = retriveUnsignedSignaturePropertiesNode(sig, doc, true);
		
		addingSigTimeStamp = doc.createElement("xades:SignatureTimeStamp");
		usp.appendChild(addingSigTimeStamp);

		try
		{
			if (logger.isDebugEnabled())
				logger.debug("[addSignatureTimeStamp] setting CanonicalizationMethod...");
			
			Element can = doc.createElement("ds:CanonicalizationMethod");
			// The algorithm URI recorded here tells verifiers how the timestamped SignatureValue
			// bytes were produced.
			can.setAttributeNS(null, "Algorithm", "http://www.w3.org/2006/12/xml-c14n11#WithComments");
			addingSigTimeStamp.appendChild(can);

			if (logger.isDebugEnabled())
				logger.debug("[addSignatureTimeStamp] setting EncapsulatedTimeStamp...");
			Element encTimeStamp = doc.createElement("xades:EncapsulatedTimeStamp");
			encTimeStamp.setAttributeNS(null, "Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
			addingSigTimeStamp.appendChild(encTimeStamp);

			if (logger.isDebugEnabled())
				logger.debug("[addSignatureTimeStamp] setting Base64TimeStamp...to: " + tstampPEM);
			Text textNode = doc.createTextNode(tstampPEM);
			encTimeStamp.appendChild(textNode);

			if (logger.isDebugEnabled())
				logger.debug("[addSignatureTimeStamp] SignatureTimeStamp generated.");
			// The token is parsed again only to extract the TSA certificate; a parse failure
			// becomes code 50023 after the timestamp element was already appended.
			TimeStampToken token = new TimeStampToken(timeStampToken);
			return new Certificate(token.getTSACert());
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug("[addSignatureTimeStamp] Error generating SignatureTimeStamp" + e.getMessage());
			logger.debug(e.getMessage(), e);
			throw new CapiException("Error generating SignatureTimeStamp", 50023);
		}

	}

	/**
	 * Returns the signature's UnsignedSignatureProperties after giving the signature an Id if it
	 * lacks one. Without any QualifyingProperties it builds the full chain in a new ds:Object when
	 * create is true; if UnsignedProperties is missing it adds it with its child. If
	 * UnsignedProperties exists, its UnsignedSignatureProperties child is returned as found, null
	 * included.
	 */
	private Node retriveUnsignedSignaturePropertiesNode(MyXMLSignature sig, Document doc, boolean create) throws CapiException
	{
		String signerId = null;
		Node usp = null;
		
		try
		{
			if (((signerId = sig.getId()) == null) || (signerId.equals("")))
			{
				// The fallback Id is a prefix from XadesConstants plus the current time in
				// milliseconds.
				long time = System.currentTimeMillis();
				signerId = XadesConstants.labelPrefixSignerRnd + time;

				sig.setId(signerId);
			}

			int nObj = sig.getObjectLength();
			Element qp = null;
			// Only the first ds:Object that directly contains a QualifyingProperties element is
			// used.
			for (int obj = 0; obj < nObj; obj++)
			{
				qp = (Element) lookForChild(sig.getObjectItem(obj).getElement(), "QualifyingProperties");
				if (qp != null)
				{
					break;
				}
			}

			if (qp == null)
			{
				// Crea Elementi
				if (create)
				{

					if (logger.isDebugEnabled())
						logger.debug("[addSignatureTimeStamp] ds:Object not found: creating now...");
					qp = doc.createElement("xades:QualifyingProperties");
					qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
					qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
					qp.setAttribute("xsi:schemaLocation", "http://uri.etsi.org/01903/v1.3.2# http://uri.etsi.org/01903/v1.3.2/XAdES.xsd");
					// Target is "#" plus the signature Id, tying the properties to this signature.
					qp.setAttributeNS(null, "Target", "#" + signerId);

					Element up = doc.createElement("xades:UnsignedProperties");
					qp.appendChild(up);
					usp = doc.createElement("xades:UnsignedSignatureProperties");
					up.appendChild(usp);

					// append dei ns per xml-c14n
					ObjectContainer obj = new ObjectContainer(doc);
					obj.setXPathNamespaceContext("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
					obj.appendChild(qp);
					// The new object goes directly under the signature element, after any objects
					// already there.
					sig.getElement().appendChild(obj.getElement());
					return usp;
				}
				else
				{
					return null;
				}
			}
			else
			{
				Node up = lookForChild(qp, "UnsignedProperties");
				if (up == null)
				{
					// Crea Elementi
					if (create)
					{
						if (logger.isDebugEnabled())
							logger.debug("[addSignatureTimeStamp] UnsignedProperties not found: creating now...");
						up = doc.createElement("xades:UnsignedProperties");
						qp.appendChild(up);
						usp = doc.createElement("xades:UnsignedSignatureProperties");
						up.appendChild(usp);
						return usp;
					}
					else
					{
						return null;
					}
				}
				else
				{
					usp = lookForChild(up, "UnsignedSignatureProperties");
					return usp;
				}

			}

		}
		catch (XMLSignatureException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("XMLSignatureException adding signature time stamp", 50025);
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("An error occurred adding signature time stamp", 50025);
		}

	}

	/**
	 * Feeds the bytes to the timestamp generator as a stream and returns its result unchanged,
	 * which may be null; the caller checks for that.
	 */
	private byte[] getTimeStamp(byte[] message, XadesSignatureOptions options) throws CapiException
{
		InputStream is = null;
		byte[] ts = null;
		try
		{
			is = new ByteArrayInputStream(message);
			ts = TimeStampGenerator.timestamp(options.getTimeStampOptions(), is);
		}
		finally
		{
			Util.closeQuietly(is);
		}

		return ts;
	}

	/**
	 * Wraps an existing Signature element and returns the UnsignedSignatureProperties from the
	 * first object holding QualifyingProperties, or null when any step of that chain is missing.
	 */
	private Element retriveUnsignedPropertyElement(Element signature) throws XMLSecurityException
	{
		Element qp = null;
		Node usp = null;
		MyXMLSignature father_signature = new MyXMLSignature(signature, baseUri);
		int nObj = father_signature.getObjectLength();
		for (int obj = 0; obj < nObj; obj++)
		{
			qp = (Element) lookForChild(father_signature.getObjectItem(obj).getElement(), "QualifyingProperties");
			if (qp != null)
			{
				break;

			}
		}

		String Prefix = null;

		if (qp != null)
		{
			String attrDef = qp.getAttribute("xmlns");
			if ((attrDef != null) && (attrDef.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#")) == 0)
			{
				logger.debug("[init] QualifyingProperties has Default namespace URI: creating elements without prefix");
				Prefix = "";
			}
			else
			{
				Prefix = qp.getPrefix();
				if ((Prefix == null) || (Prefix.compareTo("") == 0))
				{
					Prefix = "";
				}
				else
				{
					Prefix = Prefix + ":";
				}
			}

			Node up = lookForChild(qp, "UnsignedProperties");
			if (up != null)
			{
				usp = lookForChild(up, "UnsignedSignatureProperties");
			}
		}

		return (Element) usp;

	}

	/**
	 * Ensures the signature to be countersigned has QualifyingProperties, UnsignedProperties and
	 * UnsignedSignatureProperties, creating whichever are missing. It then always appends a new,
	 * empty CounterSignature element and returns it.
	 */
	private Element retriveCounterSignatureElement(XadesSignatureOptions options, Document parsedDoc, MyXMLSignature signatureToBeCSigned) throws XMLSecurityException
	{
		int nObj = signatureToBeCSigned.getObjectLength();
		
		Element qp = null;

		Element counterSignatureElem = null;
		
		for (int obj = 0; obj < nObj; obj++)
		{
			qp = (Element) lookForChild(signatureToBeCSigned.getObjectItem(obj).getElement(), "QualifyingProperties");
			if (qp != null)
			{
				break;
			}
		}
		// With no QualifyingProperties a complete xades-prefixed chain is built in a new
		// ds:Object; retriveSignerID gives the target signature an Id first when it has none.
		if (qp == null)
		{

			logger.debug("[init] ds:Object not found: creating now...");
			qp = parsedDoc.createElement("xades:QualifyingProperties");
			qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
			qp.setAttributeNS(null, "Target", "#" + retriveSignerID(signatureToBeCSigned));

			Element up = parsedDoc.createElement("xades:UnsignedProperties");
			qp.appendChild(up);
			Element usp = parsedDoc.createElement("xades:UnsignedSignatureProperties");
			up.appendChild(usp);

			counterSignatureElem = parsedDoc.createElement("xades:CounterSignature");
			usp.appendChild(counterSignatureElem);

			ObjectContainer obj = new ObjectContainer(parsedDoc);
			obj.setXPathNamespaceContext("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
			obj.appendChild(qp);
			signatureToBeCSigned.getElement().appendChild(obj.getElement());
		}
		else
		{
			String Prefix = null;

			// A default namespace equal to the XAdES URI means children are created without
			// prefix; otherwise the existing element's prefix is reused, so under
			// "xades:QualifyingProperties" the new child is "xades:UnsignedProperties".
			String attrDef = qp.getAttribute("xmlns");
			if ((attrDef != null) && (attrDef.compareToIgnoreCase("http://uri.etsi.org/01903/v1.3.2#")) == 0)
			{
				logger.debug("[init] QualifyingProperties has Default namespace URI: creating elements without prefix");
				Prefix = "";
			}
			else
			{
				Prefix = qp.getPrefix();
				if ((Prefix == null) || (Prefix.compareTo("") == 0))
				{
					Prefix = "";
				}
				else
				{
					Prefix = Prefix + ":";
				}
			}

			Node up = lookForChild(qp, "UnsignedProperties");
			if (up == null)
			{
				logger.debug("[init] UnsignedProperties not found: creating now...");
				up = parsedDoc.createElement(Prefix + "UnsignedProperties");
				qp.appendChild(up);

				Element usp = parsedDoc.createElement(Prefix + "UnsignedSignatureProperties");
				up.appendChild(usp);

				counterSignatureElem = parsedDoc.createElement(Prefix + "CounterSignature");
				usp.appendChild(counterSignatureElem);

			}
			else
			{
				Node usp = lookForChild(up, "UnsignedSignatureProperties");
				if (usp == null)
				{
					logger.debug("[init] UnsignedSignatureProperties not found: creating now...");
					usp = parsedDoc.createElement(Prefix + "UnsignedSignatureProperties");
					up.appendChild(usp);

					counterSignatureElem = parsedDoc.createElement(Prefix + "CounterSignature");
					usp.appendChild(counterSignatureElem);

				}
				else
				{

					// An existing UnsignedSignatureProperties keeps its earlier children, and the
					// new CounterSignature is appended after them.
					counterSignatureElem = parsedDoc.createElement(Prefix + "CounterSignature");
					usp.appendChild(counterSignatureElem);

				}

			}
		}

		return counterSignatureElem;
	}

	/**
	 * Builds the counter-signature in current_doc inside a new CounterSignature element of the
	 * target signature. It references the target's SignatureValue by Id, plus its own
	 * SignedProperties and KeyInfo; the caller signs it afterwards as current_sig.
	 */
	private void generateCounterSignature(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert, MyXMLSignature signatureToBeCSigned) throws CapiException
	{
		try
		{
			 Element counterSignatureElem =  retriveCounterSignatureElement(options, current_doc, signatureToBeCSigned);
			
			 MyXMLSignature csig = new MyXMLSignature(current_doc, "", (options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
					: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",options.getCanonicalizerOfSignedInfo());

			current_sig = csig;

			ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();

	
			csig.getSignedInfo().addResourceResolver(resDetached);
	
			// Without a configured Id the counter-signature Id is a XadesConstants prefix, a
			// random int and "-" plus the target signature's Id.
			if ((options.getSignerId() != null) && !(options.getSignerId().equals("")))
			{
				csig.setId(options.getSignerId());
			}
			else
			{

				Random r = new Random();
				csig.setId(XadesConstants.labelPrefixCsigner + Math.abs(r.nextInt()) + "-" + signatureToBeCSigned.getId());
			}

			// A target without a SignatureValue child cannot be countersigned and fails with code
			// 50025.
			Element sv = (Element) lookForChild(signatureToBeCSigned.getElement(), "SignatureValue");
			if (sv == null)
			{
				throw new CapiException("Countersignature error: no signature value for original signer", 50025);
			}
			// Set SignatureValue Id.
			String svId = null;

			// The same Id rule as for the timestamp applies, so a SignatureValue that already has
			// an Id keeps it and both features reference the same element.
			if (((svId = sv.getAttribute("Id")) != null) && !(svId.equals("")))
			{
				logger.debug("[addSigner] Signature Value Id is: " + svId);
			}
			else
			{
				svId = XadesConstants.labelPrefixSignaturevalue + signatureToBeCSigned.getElement().getAttribute("Id");
				sv.setAttributeNS(null, "Id", svId);
				sv.setIdAttribute("Id", true);
				logger.debug("[addSigner] Signature Value Id setted to: " + svId);
			}
	
			// addXadesAttribute adds the SignedProperties reference itself, so references come in
			// the order SignedProperties, target SignatureValue, KeyInfo.
			if (options.getSigningTime() != null)
			{
				addXadesAttribute(options, options.getSigningTime(), csig, current_doc, x509Cert);
			}
			else
			{
				addXadesAttribute(options, new Date(), csig, current_doc, x509Cert);
			}
			csig.addDocument("#" + svId, null, options.getDigestAlgorithm().getXadesID());

			LinkedList<java.security.cert.X509Certificate> lstCertOnKeyInfo = new LinkedList<java.security.cert.X509Certificate>();
			lstCertOnKeyInfo.add(x509Cert);
			addKeyInfo(csig, lstCertOnKeyInfo, current_doc, options);
	
			// The finished structure is placed inside the target's CounterSignature before
			// createXadesSignature computes its value.
			counterSignatureElem.appendChild(csig.getElement());
	
			return;
		}
		catch (CapiException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw e;
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("CounterSignature encoding error", 50025);
		}
	
	}

	private void generateSoapSignature(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert, String bodyId) throws CapiException
{
		

	}

	// ENVELOPED xades -T
	private void generateEnveloped(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert) throws CapiException
	{
		logger.debug("[addSigner] generating XML ENVELOPED Signature...");
		
			// Enveloped mode needs parsed XML input and fails with code 50025 otherwise.
			if (current_doc == null)
				throw new CapiException("Mimetype: " + options.getXmlMimetype() + " Enveloped Signature requires text/xml", 50025);
			try
			{
				MyXMLSignature sig = new MyXMLSignature(current_doc, options.getBaseUri(),
						(options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", // NON MODIFICARE CHIAMATA DEFAULT
						options.getCanonicalizerOfSignedInfo());

				current_sig = sig;
		
				// "ID" attributes, in upper case, on every Revision element and on the first Atto
				// element are flagged as DOM IDs; setIdObject only registers attributes named
				// "Id".
				NodeList listXades = current_doc.getElementsByTagName("Revision");
		
				for (int i = 0; i < listXades.getLength(); i++)
				{
					String aid = ((Element) listXades.item(i)).getAttribute("ID");
					if ((aid != null) && !(aid.equals("")))
					{
						((Element) listXades.item(i)).setIdAttribute("ID", true);

					}
				}

				Element atto = (Element) current_doc.getElementsByTagName("Atto").item(0);
				if (atto != null)
				{
					String aid = atto.getAttribute("ID");
					if ((aid != null) && !(aid.equals("")))
					{

						atto.setIdAttribute("ID", true);

					}
				}
		
				ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();

		
				sig.getSignedInfo().addResourceResolver(resDetached);

				// The signer Id must be set before addXadesAttribute derives the SignedProperties
				// Id from it.
				if (options.getSignerId() != null)
				{
					sig.setId(options.getSignerId());
				}

				if (options.getSigningTime() != null)
				{
					addXadesAttribute(options, options.getSigningTime(), sig, current_doc, x509Cert);

				}
				else
				{
					addXadesAttribute(options, new Date(), sig, current_doc, x509Cert);
				}

				// Without a location the signature becomes the last child of the root, but in
				// front of a trailing text node so closing whitespace stays after it; insertBefore
				// with null simply appends.
				if (options.getXmlSignatureLocation() == null)
				{
					if ((current_doc.getDocumentElement().getLastChild() != null) && (current_doc.getDocumentElement().getLastChild().getNodeType() == Node.TEXT_NODE))
					{
						// 3 = Node.TEXT_NODE
						current_doc.getDocumentElement().insertBefore(sig.getElement(), current_doc.getDocumentElement().getLastChild());
					}
					else
					{
						current_doc.getDocumentElement().insertBefore(sig.getElement(), null);
					}
				}
				else
				{

					// With a location the first element of that tag name receives the signature
					// before its last child, or as its only child when it is empty.
					current_doc.getElementsByTagName(options.getXmlSignatureLocation()).item(0).insertBefore(sig.getElement(),
							current_doc.getElementsByTagName(options.getXmlSignatureLocation()).item(0).getLastChild());
				}
		
				// Create a Transforms object, corresponding to the Transforms
				// element in the signature
				Transforms transforms = signaturesSubtracted(current_doc, options);
		
				// document reference : id empty
				
				
				if(options.getXmlTargetID() !=null)
					sig.addDocument("#" + options.getXmlTargetID(), transforms, options.getDigestAlgorithm().getXadesID());
				else
					sig.addDocument("", transforms, options.getDigestAlgorithm().getXadesID());
				
				
		
				if (referredStylesheet != null)
				{
					//riaggiungo la stylesheet, poi aggiungo l'output
					sig.addDocument(referredStylesheet, null, options.getDigestAlgorithm().getXadesID());
				}

				LinkedList<java.security.cert.X509Certificate> lstCertOnKeyInfo = new LinkedList<java.security.cert.X509Certificate>();
				lstCertOnKeyInfo.add(x509Cert);
				addKeyInfo(sig, lstCertOnKeyInfo, current_doc, options);

				return;

			}
			catch (CapiException e)
			{
				if (logger.isDebugEnabled())
					logger.debug(e.getMessage(), e);
				throw e;
			}
			catch (Exception e)
			{
				if (logger.isDebugEnabled())
					logger.debug(e.getMessage(), e);
				throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
			}


		}

	/**
	 * Resolves a colon-separated index path to an existing signature: the first index selects
	 * among signatures not nested in another ds:Signature, in document order, and further indexes
	 * descend through counter-signatures. Null means no match, including a missing document or an
	 * out-of-range index.
	 */
	private MyXMLSignature retriveToCounterSignerSignature(XadesSignatureOptions options) throws CapiException
	{
		NodeList signatureList = null;

		String[] arrPath = options.getSignaturePath().split(":");
		int livello = 1;

		try
		{
			if (current_doc == null)
			{
				return null;
			}
		
			//cerca sequenza di elementi Signature
			new org.apache.xpath.XPathAPI();
		
			try
			{
				// The namespace context binds ds and xades so the XPath expression can name
				// ds:Signature.
				nsctx = current_doc.createElement("nsctx");
				nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
				nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");

				signatureList = org.apache.xpath.XPathAPI.selectNodeList(current_doc, "//ds:Signature[not(ancestor::ds:Signature)]", nsctx);
			}
			catch (TransformerException e)
			{
				throw new CapiException("TransformerException getting Signature Nodes", 50001);

			}
			
			if (signatureList.getLength() <= 0)
				return null;
			// Non-numeric path segments throw NumberFormatException, which is not converted to a
			// CapiException; a negative index makes item return null.
			int index = Integer.parseInt(arrPath[0]);
			if (signatureList.item(index) == null)
				return null;
			


			// A single-segment path such as "2" returns the third top-level signature itself.
			if (livello == arrPath.length) //if only one signature
			{	
				return new MyXMLSignature((Element) signatureList.item(index), baseUri);
			}
		
			return cercaControFirma(options, (Element) signatureList.item(index), arrPath, livello + 1);
		}


		catch (XMLSecurityException ex)
		{
			// A failure wrapping the Signature element is logged and returned as null, so the
			// caller reports an invalid path.
			logger.error(ex.getMessage(), ex);
			return null;
		}


	}

	/**
	 * Takes one more path step per call, with livello as the 1-based position of the segment to
	 * use. For "0:1:0" the top-level call picks signature 0, this method then takes
	 * CounterSignature 1 of it, and a second call takes CounterSignature 0 of that one and returns
	 * its Signature.
	 */
	private MyXMLSignature cercaControFirma(XadesSignatureOptions options, Element signature, String[] arrPath, int livello) throws CapiException, XMLSecurityException
	{
		LinkedList<Node> signatureList = null;
		
		if (signature != null)
		{	
			Element usp_elem = retriveUnsignedPropertyElement(signature);
			
			// A signature without UnsignedSignatureProperties or without CounterSignature children
			// ends the search with null.
			if (usp_elem != null)
				signatureList = retriveChildsList(usp_elem, "CounterSignature");
			if (signatureList == null || signatureList.isEmpty())
				return null;

			int index = Integer.parseInt(arrPath[livello-1]);
			// An index past the end names no counter-signature.
			if (index >= signatureList.size() || signatureList.get(index) == null)
				return null;
			

			// trovato....
			if (livello == arrPath.length)
			{
				// The signature is the first Signature element child of CounterSignature.
				return new MyXMLSignature((Element) lookForChild(signatureList.get(index), "Signature"), baseUri);
			}

			return cercaControFirma(options, (Element) lookForChild(signatureList.get(index), "Signature"), arrPath, livello + 1);

		}
		else
		{
			return null;
		}
	}

	/**
	 * Collects every direct child element whose qualified name ends with the suffix, in document
	 * order; the result is an empty list, never null, when nothing matches.
	 */
	private LinkedList<Node> retriveChildsList(Element father, String endWith)
	{
		LinkedList<Node> signatureList = new LinkedList<Node>();
		if (father.hasChildNodes())
		{
			NodeList children = father.getChildNodes();
			for (int i = 0; i < children.getLength(); i++)
			{
				int type = children.item(i).getNodeType();
				if (type == Node.ELEMENT_NODE && children.item(i).getNodeName().endsWith(endWith))
				{

					signatureList.add(children.item(i));
				}
			}
		}
		return signatureList;
	}

	private void generateEnveloping(XadesSignatureOptions options, java.security.cert.X509Certificate x509Cert) throws CapiException
	{
		logger.debug("[addSigner] generating XML ENVELOPING Signature");
		
		// The enveloping output is a new document whose root is the signature element.
		Document signedDoc = db.newDocument();
		
		try
		{
		
		
		
			MyXMLSignature sig = new MyXMLSignature(signedDoc, options.getBaseUri(),
					(options.getDigestAlgorithm() == DigestAlgorithm.SHA1) ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1" : "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256", // NON MODIFICARE CHIAMATA DEFAULT
					options.getCanonicalizerOfSignedInfo());

			current_sig = sig;
			
			signedDoc.appendChild(sig.getElement());
		
			// Parse the signed document and add a copy of its root as object
			// in
			ObjectContainer obj = new ObjectContainer(signedDoc);
			long time = System.currentTimeMillis();
			// The object Id is a XadesConstants prefix plus the current time in milliseconds;
			// MimeType and Encoding attributes come straight from the options.
			String objectId = XadesConstants.labelPrefixObject + time;
			
			obj.setId(objectId); 
			
			obj.setMimeType(options.getXmlMimetype());

			obj.setEncoding(options.getXmlEncoding());

			// append dei ns per xml-c14n
			obj.setXPathNamespaceContext("xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
			
			// XML input is embedded as an imported copy of its root, preceded by the
			// document-level stylesheet instruction if one was found.
			if (current_doc != null)
			{
				logger.debug("[addSigner] XML ENVELOPING Object is XML text");
				if (nodeStylesheet != null)
				{
					obj.appendChild(signedDoc.createProcessingInstruction(nodeStylesheet.getTarget(), nodeStylesheet.getData()));
				}
				Node elem = signedDoc.importNode(current_doc.getDocumentElement(), true);
				obj.appendChild(elem);
			}
			else
			{
				logger.debug("[addSigner] XML ENVELOPING Object is Base64 encoded");
				StringBuilder fBuf = new StringBuilder();
				InputStream in = options.getInput().getInputAsNewStream();
		
				try
				{
					// Non-XML input is decoded with the platform default charset and re-joined
					// with "\n" after each line, so "a\r\nb" becomes "a\nb\n".
					BufferedReader dis = new BufferedReader(new InputStreamReader(in));
					String line = null;
					while ((line = dis.readLine()) != null)
					{
						fBuf.append(line.concat("\n"));
					}
				}
				finally
				{
					if (in != null)
						in.close();
				}

				obj.addText(fBuf.toString());
		
			}
			// The object must be part of the signature before the xpointer reference to its Id is
			// added.
			sig.appendObject(obj);
		
			Transforms transforms = new Transforms(signedDoc);

			if (addTrasf(signedDoc, transforms, options.getXmlTransforms()) == false)
			{
				transforms = null;
			}

		
			// add a reference to the data object identified
			// by the fragment "labelPrefixObject + time",
			// with the requested transforms.
			sig.addDocument("#xpointer(id('" + objectId + "'))", transforms, options.getDigestAlgorithm().getXadesID());


			// Here the signer Id is set after the data reference, which still precedes
			// addXadesAttribute, the step that builds the SignedProperties Id from it.
			if (options.getSignerId() != null)
			{
				sig.setId(options.getSignerId());
			}

			if (options.getSigningTime() != null)
			{
				addXadesAttribute(options, options.getSigningTime(), sig, signedDoc, x509Cert);
			}
			else
			{
				addXadesAttribute(options, new Date(), sig, signedDoc, x509Cert);
			}
			if (referredStylesheet != null)
			{
				//riaggiungo la stylesheet, poi aggiungo l'output
				sig.addDocument(referredStylesheet, null, options.getDigestAlgorithm().getXadesID());
			}
		
			LinkedList<java.security.cert.X509Certificate> lstCertOnKeyInfo = new LinkedList<java.security.cert.X509Certificate>();
			lstCertOnKeyInfo.add(x509Cert);
			addKeyInfo(sig, lstCertOnKeyInfo, signedDoc, options);

		}
		catch (CapiException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw e;
		}
		catch (Exception e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("An encoding or IO error during envelope operation occurred", 50025);
		}
		// current_doc is replaced only when every step succeeded, since failures leave the method
		// through the catch blocks.
		current_doc = signedDoc;

	}

	// Called at init to look for stylesheet processing instructions
	private void lookForPI(Document doc)
	{
		dumpPI(doc);
	}

	// Called for figure PIs nodes in DOM tree
	private void dumpPI(Node node)
	{
		// Depth-first walk over the whole tree; each processing instruction is inspected, so when
		// several stylesheet instructions exist the last one in document order wins.
		switch (node.getNodeType())
		{
		case Node.PROCESSING_INSTRUCTION_NODE:
			dumpXmlStylesheetPI((ProcessingInstruction) node);
			break;
		default:
			break;
		}

		NodeList list = node.getChildNodes();

		for (int i = 0; i < list.getLength(); i++)
			dumpPI(list.item(i));
	}

	// Records the xml-stylesheet PI and the href it refers to
	private void dumpXmlStylesheetPI(ProcessingInstruction node)
	{
		if (logger.isDebugEnabled())
			logger.debug("[dumpProcesssInstruction] PI: target=" + node.getTarget());
		if (logger.isDebugEnabled())
			logger.debug("[dumpProcesssInstruction] PI: data=" + node.getData());
		// Only instructions whose target starts with xml-stylesheet are considered.
		if (node.getTarget().startsWith("xml-stylesheet"))
		{
			Node parent = node.getParentNode();
			// The node is remembered only when it sits directly under the document node, while the
			// href below is recorded wherever the instruction appears.
			if (parent != null && parent.getNodeType() == Node.DOCUMENT_NODE)
			{
				this.nodeStylesheet = node;
			}

			// The href is the text between the first two double quotes after "href="; for data
			// type="text/xsl" href="style.xsl" the quotes are at 0 and 10 of the remainder, giving
			// style.xsl.
			int idx = -1;
			if ((idx = node.getData().indexOf("href=")) < 0)
			{
				if (logger.isDebugEnabled())
					logger.debug("[dumpProcesssInstruction] error parsing stylesheet href");
				return;
			}

			String style = node.getData().substring(idx + 5);
			if ((idx = style.indexOf("\"")) < 0)
			{
				if (logger.isDebugEnabled())
					logger.debug("[dumpProcesssInstruction] error parsing stylesheet href");
				return;
			}
			int idx2 = style.indexOf("\"", idx + 1);
			// An empty value, href="", puts the closing quote right after the opening one and is
			// rejected, as is an href quoted with single quotes only.
			if (idx2 <= idx + 1)
			{
				if (logger.isDebugEnabled())
					logger.debug("[dumpProcesssInstruction] error parsing stylesheet href");
				return;
			}

			this.referredStylesheet = style.substring(idx + 1, idx2);
			if (logger.isDebugEnabled())
				logger.debug("[dumpProcesssInstruction] stylesheet href setted to: " + this.referredStylesheet);
		}
	}

	/**
	 * Returns the first xades:QualifyingProperties found anywhere under the signature, matched by
	 * literal qualified name. Otherwise it creates one with the xades and xsi declarations,
	 * schemaLocation and Target in a new ds:Object appended to the signature.
	 */
	private Node retriveXadesQualifyingProperties(MyXMLSignature sig, Document doc) throws CapiException
	{
		try
		{
			// The signer Id is fixed first because the Target attribute of newly created
			// properties is "#" plus it.
			String signerid = retriveSignerID(sig);

			if (sig.getElement().getElementsByTagName("xades:QualifyingProperties").getLength() > 0)
			{	
				return sig.getElement().getElementsByTagName("xades:QualifyingProperties").item(0);
			}
			
			ObjectContainer obj = new ObjectContainer(doc);
			obj.setXPathNamespaceContext("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");

			Element qp = doc.createElement("xades:QualifyingProperties");

			qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");

			qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
			qp.setAttribute("xsi:schemaLocation", "http://uri.etsi.org/01903/v1.3.2# http://uri.etsi.org/01903/v1.3.2/XAdES.xsd");
			qp.setAttributeNS(null, "Target", "#" + signerid);

			// The properties are indented one tab inside the new object, with closing whitespace
			// after them.
			appendChild(obj, qp, 1, true, doc);

			sig.appendObject(obj);
			return qp;
		}
		catch (XMLSecurityException ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("CertificateEncodingException occurred adding sign-time and signing certificate", 50025);
		}

	}

	/**
	 * Returns the signature's Id, first assigning one made of a XadesConstants prefix and the
	 * current milliseconds when the Id is null or empty.
	 */
	private String retriveSignerID(MyXMLSignature sig)
	{
		String signerid = sig.getId();
		if ((signerid == null) || ("".equals(signerid)))
		{
			long time = System.currentTimeMillis();
			signerid = XadesConstants.labelPrefixSignerRnd + time;
			sig.setId(signerid);
		}
		return signerid;
	}

	/**
	 * Reuses an existing xades:SignedProperties; otherwise its Id is a XadesConstants prefix plus
	 * the signer Id, flagged as a DOM ID so the SignedProperties reference from addXadesAttribute
	 * resolves.
	 */
	private Node retriveXadesSignedProperties(MyXMLSignature sig, Document doc) throws CapiException
	{
		String signerid = retriveSignerID(sig);

		Element qp = (Element) retriveXadesQualifyingProperties(sig, doc);
		if (qp.getElementsByTagName("xades:SignedProperties").getLength() > 0)
			return qp.getElementsByTagName("xades:SignedProperties").item(0);

		Element sp = doc.createElement("xades:SignedProperties");
		sp.setAttributeNS(null, "Id", XadesConstants.labelPrefixSignerProperties + signerid);
		sp.setIdAttributeNS(null, "Id", true);

		appendChild(qp, sp, 2, true, doc);

		return sp;
	}

	/**
	 * The element is appended at the end of SignedProperties, so calling it after
	 * addXadesAttribute places it after SignedSignatureProperties.
	 */
	private Node retriveXadesSignedDataObjectProperties(MyXMLSignature sig, Document doc) throws CapiException
	{
		Element qp = (Element) retriveXadesQualifyingProperties(sig, doc);
		if (qp.getElementsByTagName("xades:SignedDataObjectProperties").getLength() > 0)
			return qp.getElementsByTagName("xades:SignedDataObjectProperties").item(0);

		Element sop = doc.createElement("xades:SignedDataObjectProperties");
		appendChild((Element) retriveXadesSignedProperties(sig, doc), sop, 3, true, doc);

		return sop;
	}

	// Called by Enveloping, Enveloped, Detached methods
	private void addXadesAttribute(XadesSignatureOptions options, Date sTime, MyXMLSignature sig, Document doc, java.security.cert.X509Certificate cert) throws CapiException
	{
		try
		{
			String signerid = retriveSignerID(sig);
			Element sp = (Element) retriveXadesSignedProperties(sig, doc);

			Element ssp = doc.createElement("xades:SignedSignatureProperties");

			// SignTime

			Element st = doc.createElement("xades:SigningTime");

			// A null time means the current time.
			Date date = sTime;
			if (date == null)
			{
				date = new Date();
			}
			
			// This local formatter shadows the GMT field formatter, so the time is written in the
			// JVM's default zone and the zone offset is appended separately.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
			String sdate = formatter.format(date);

			SimpleDateFormat _tzf = null;
			String xmlTZone = null;

			try
			{
				if (logger.isDebugEnabled())
					logger.debug("[addSignTime]doing Z format..");
				// The Z pattern yields offsets such as "+0100", and inserting a colon after the
				// hour turns it into "+01:00".
				_tzf = new SimpleDateFormat("Z");
				String tZoneStr = _tzf.format(date);
				xmlTZone = tZoneStr.substring(0, 3) + ":" + tZoneStr.substring(3, 5);
			}
			catch (IllegalArgumentException e)
			{
				if (logger.isDebugEnabled())
					logger.debug("[addSignTime] catched Exception ..");
				// The fallback uses only the zone's raw offset in whole hours, for example
				// 3,600,000 ms giving "+01:00"; daylight saving and minute offsets are not
				// included.
				Calendar cal = new GregorianCalendar();
				cal.setTime(date);
				int hour = cal.get(Calendar.ZONE_OFFSET) / 3600000;

				DecimalFormat myFormatter = new DecimalFormat("00");
				if (hour >= 0)
					xmlTZone = "+" + myFormatter.format(hour) + ":00";
				else
					xmlTZone = "-" + myFormatter.format(hour) + ":00";
			}

			if (logger.isDebugEnabled())
				logger.debug("[addSignTime] SigningTime is: " + sdate + xmlTZone);
			Text textNode = doc.createTextNode(sdate + xmlTZone);
			st.appendChild(textNode);

			// Signing Cert

			Element elSigningCert = doc.createElement("xades:SigningCertificate");
			Element elCert = doc.createElement("xades:Cert");
			Element elCertDigest = doc.createElement("xades:CertDigest");
			Element elDigestMethod = doc.createElement("ds:DigestMethod");


			elDigestMethod.setAttributeNS(null, "Algorithm", options.getDigestAlgorithm().getXadesID());
			Element elDigestValue = doc.createElement("ds:DigestValue");

			// The certificate digest uses the configured algorithm that DigestMethod states.
			MessageDigest md = MessageDigest.getInstance(options.getDigestAlgorithm().getId());
			md.update(cert.getEncoded());
			byte[] certDigest = md.digest();
			elDigestValue.appendChild(doc.createTextNode(new String(Util.base64Encode(certDigest))));

			Element elIssuerSerial = doc.createElement("xades:IssuerSerial");
			Element elX509IssuerName = doc.createElement("ds:X509IssuerName");

			// The issuer is written from getIssuerDN().toString() and the serial number in
			// decimal.
			elX509IssuerName.appendChild(doc.createTextNode(cert.getIssuerDN().toString()));
			Element elX509SerialNumber = doc.createElement("ds:X509SerialNumber");
			elX509SerialNumber.appendChild(doc.createTextNode(cert.getSerialNumber().toString(10)));

			// Indentation depth: SignedSignatureProperties at 4 tabs, SigningTime and
			// SigningCertificate at 5, Cert at 6, CertDigest and IssuerSerial at 7, and their
			// children at 8.
			int tabCount = 3;

			// SignedSignatureProperties

			tabCount++;
			appendChild(sp, ssp, tabCount, true, doc);

			// SignedSignatureProperties/SignTime

			tabCount++;
			appendChild(ssp, st, tabCount, false, doc);

			appendChild(ssp, elSigningCert, tabCount, true, doc);
			tabCount++;
			appendChild(elSigningCert, elCert, tabCount, true, doc);
			tabCount++;
			appendChild(elCert, elCertDigest, tabCount, false, doc);
			tabCount++;
			appendChild(elCertDigest, elDigestMethod, tabCount, false, doc);
			appendChild(elCertDigest, elDigestValue, tabCount, true, doc);
			tabCount--;
			appendChild(elCert, elIssuerSerial, tabCount, true, doc);
			tabCount++;
			appendChild(elIssuerSerial, elX509IssuerName, tabCount, false, doc);
			appendChild(elIssuerSerial, elX509SerialNumber, tabCount, true, doc);

			// The reference has no Id of its own, and its Type URI marks it as the
			// SignedProperties reference.
			sig.addDocument("#" + XadesConstants.labelPrefixSignerProperties + signerid, null, options.getDigestAlgorithm().getXadesID(), null, "http://uri.etsi.org/01903#SignedProperties");

		}
		catch (NoSuchAlgorithmException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("NoSuchAlgorithmException occurred adding sign-time and signing certificate", 50025);

		}
		catch (CertificateEncodingException e)
		{
			if (logger.isDebugEnabled())
				logger.debug(e.getMessage(), e);
			throw new CapiException("CertificateEncodingException occurred adding sign-time and signing certificate", 50025);
		}
		catch (XMLSignatureException ex)
		{
			if (logger.isDebugEnabled())
				logger.debug(ex.getMessage(), ex);
			throw new CapiException("CertificateEncodingException occurred adding sign-time and signing certificate", 50025);
		}


	}

	// Appends a child preceded (and, if last, followed) by indentation text
	private static void appendChild(Node parentNode, Node childNode, int tabCount, boolean isLastNode, Document doc)
	{
		// The child is preceded by a newline and tabCount tabs; a last child is also followed by
		// one with a tab less, so that the parent's closing tag lines up.
		Node[] nodes = getNodes(tabCount, isLastNode, doc);
		parentNode.appendChild(nodes[0]);
		parentNode.appendChild(childNode);
		if (isLastNode)
		{
			parentNode.appendChild(nodes[1]);
		}
	}

	// Creates the indentation text nodes placed before and after a child
	private static Node[] getNodes(int tabCount, boolean isLastNode, Document doc)
	{
		// For tabCount 3 and a last node this gives "\n\t\t\t" before the child and "\n\t\t" after
		// it; for other nodes the second entry stays null.
		String s1 = "\n";
		for (int t = 0; t < tabCount; t++)
		{
			s1 = s1.concat("\t");
		}

		Node n1 = doc.createTextNode(s1);

		Node n2 = null;
		if (isLastNode)
		{
			String s2 = "\n";
			if (isLastNode)
				for (int t = 0; t < (tabCount - 1); t++)
				{
					s2 = s2.concat("\t");
				}
			else
			{
				s2 = s1;

			}
			n2 = doc.createTextNode(s2);
		}

		Node[] nodes = new Node[2];
		nodes[0] = n1;
		nodes[1] = n2;
		return nodes;
	}

	/**
	 * A subtract filter that excludes all signatures, existing and new, from the digest, followed by
	 * the caller's transforms; checkCanAdd recognises this exact expression later.
	 */
	private Transforms signaturesSubtracted(Document doc, XadesSignatureOptions options) throws Exception
	{
		Transforms transforms = new Transforms(doc);
		// The subtract expression and the ds prefix binding must stay exactly as written, because
		// checkCanAdd compares the filter text with "/descendant::ds:Signature" to recognise
		// enveloped signatures.
		XPath2FilterContainer x2 = XPath2FilterContainer.newInstanceSubtract(doc, "/descendant::ds:Signature");
		x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
		transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, x2.getElement());
		// The return value is not needed here since the Transforms already holds the subtract
		// filter.
		addTrasf(doc, transforms, options.getXmlTransforms());
		return transforms;
	}

	/**
	 * Appends the configured transforms in list order and returns false only for a null or empty
	 * list. A null entry stops processing of the remaining entries, and an entry with a null
	 * algorithm is skipped, so a list holding only such entries still returns true with nothing
	 * added.
	 */
	private boolean addTrasf(Document doc, Transforms transforms, List<XadesTransformation> xadesTransformations) throws Exception
	{
		XPath2FilterContainer x2 = null;

		if ((xadesTransformations == null) || (xadesTransformations.isEmpty()))
			return false;
		for (XadesTransformation xadesTransformation : xadesTransformations)
		{
			if (xadesTransformation == null)
				break;

			// Algorithm URIs are compared ignoring case; XPath 1.0 transforms always get the ds
			// prefix bound.
			if ((xadesTransformation.getAlgorithm() != null) && (xadesTransformation.getAlgorithm().compareToIgnoreCase(Transforms.TRANSFORM_XPATH)) == 0)
			{

				XPathContainer xpathC = new XPathContainer(doc);
				xpathC.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");

				xpathC.setXPath(xadesTransformation.getValue());
				transforms.addTransform(Transforms.TRANSFORM_XPATH, xpathC.getElement());
				if (logger.isDebugEnabled())
					logger.debug("[addTrasf] XPATH 1.0 Transform added...");
			}

			else if ((xadesTransformation.getAlgorithm() != null) && (xadesTransformation.getAlgorithm().compareToIgnoreCase(Transforms.TRANSFORM_XPATH2FILTER)) == 0)
			{
				// The filter name chooses subtract, intersect or union ignoring case, and an extra
				// prefix is bound only when both prefix and URI are present.
				if ((xadesTransformation.getFilter() != null) && (xadesTransformation.getFilter().compareToIgnoreCase("subtract")) == 0)
				{
					x2 = XPath2FilterContainer.newInstanceSubtract(doc, xadesTransformation.getValue());
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
					if ((xadesTransformation.getNsPrefix() != null) && (xadesTransformation.getNsUri() != null))
						x2.setXPathNamespaceContext(xadesTransformation.getNsPrefix(), xadesTransformation.getNsUri());
					transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, x2.getElement());
					if (logger.isDebugEnabled())
						logger.debug("[addTrasf] First Transform Filter 2 Subtract added...");
				}
				else if ((xadesTransformation.getFilter() != null) && (xadesTransformation.getFilter().compareToIgnoreCase("intersect")) == 0)
				{
					x2 = XPath2FilterContainer.newInstanceIntersect(doc, xadesTransformation.getValue());
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
					if ((xadesTransformation.getNsPrefix() != null) && (xadesTransformation.getNsUri() != null))
						x2.setXPathNamespaceContext(xadesTransformation.getNsPrefix(), xadesTransformation.getNsUri());
					transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, x2.getElement());
					if (logger.isDebugEnabled())
						logger.debug("[addTrasf] First Transform Filter 2 Intersect added...");
				}
				else if ((xadesTransformation.getFilter() != null) && (xadesTransformation.getFilter().compareToIgnoreCase("union")) == 0)
				{
					x2 = XPath2FilterContainer.newInstanceUnion(doc, xadesTransformation.getValue());
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
					if ((xadesTransformation.getNsPrefix() != null) && (xadesTransformation.getNsUri() != null))
						x2.setXPathNamespaceContext(xadesTransformation.getNsPrefix(), xadesTransformation.getNsUri());
					transforms.addTransform(Transforms.TRANSFORM_XPATH2FILTER, x2.getElement());
					if (logger.isDebugEnabled())
						logger.debug("[addTrasf] First Transform Filter 2 Union added...");
				}
				else
				{
					// unknown or missing filter: add the bare algorithm
					transforms.addTransform(xadesTransformation.getAlgorithm());
					if (logger.isDebugEnabled())
						logger.debug("[addTrasf] Transform " + xadesTransformation.getAlgorithm() + " added...");
				}
			}
			else if ((xadesTransformation.getAlgorithm() != null) && (xadesTransformation.getAlgorithm().compareToIgnoreCase(Transforms.TRANSFORM_XSLT)) == 0)
			{
				FileInputStream xslt = null;
				try
				{
					// For XSLT the value is a local file path; the stylesheet is parsed and its
					// root imported into the target document as the transform's content.
					xslt = new FileInputStream(xadesTransformation.getValue());
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					dbf.setNamespaceAware(true);
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
					dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
					DocumentBuilder db = dbf.newDocumentBuilder();
					Document docxslt = db.parse(xslt);
					Node xslElem = docxslt.getDocumentElement();
					Node xslElemImported = doc.importNode(xslElem, true);
					transforms.addTransform(Transforms.TRANSFORM_XSLT, (Element) xslElemImported);
					xslt.close();
					if (logger.isDebugEnabled())
						logger.debug("[addTrasf] XSLT transform added...");
				}
				catch (Exception e)
				{
					if (logger.isDebugEnabled())
						logger.debug("[addTrasf] Transform XSLT error " + e.getMessage());
					// On failure the stream is closed and the original exception is rethrown to
					// the caller.
					if (xslt != null)
						xslt.close();
					throw e;
				}
			}
			else
			{
				// Any other algorithm URI is added as a plain transform without parameters.
				if (xadesTransformation.getAlgorithm() != null)
				{
					transforms.addTransform(xadesTransformation.getAlgorithm());
					if (logger.isDebugEnabled())
						logger.debug("[addTrasf] Transform " + xadesTransformation.getAlgorithm() + " added...");
				}
			}
		}

		return true;

	}

	/**
	 * Adds an X509Data with the given certificates to the signature's KeyInfo, gives KeyInfo the
	 * Id "KeyInfo-" plus the signer Id and references it, so the signing certificate is covered by
	 * the signature.
	 */
	private void addKeyInfo(MyXMLSignature sig, LinkedList<java.security.cert.X509Certificate> lstCertOnKeyInfo, Document doc, XadesSignatureOptions options) throws CapiException, XMLSignatureException
	{
		String signerid = retriveSignerID(sig);
		if ((lstCertOnKeyInfo != null) && (lstCertOnKeyInfo.size() > 0))
		{
			if ((signerid == null) || ("".equals(signerid)))
			{
				long time = System.currentTimeMillis();
				signerid = XadesConstants.labelPrefixSignerRnd + time;
				sig.setId(signerid);
			}

			KeyInfo kInfo = sig.getKeyInfo();
			kInfo.setId("KeyInfo-" + signerid);

			X509Data x509Data = new X509Data(doc);
			for (java.security.cert.X509Certificate cert : lstCertOnKeyInfo)
			{
				try
				{
					x509Data.addCertificate(cert);
				}
				catch (XMLSecurityException ex)
				{
					logger.error(ex.getMessage(), ex);
					// A certificate the library cannot add stops the method with code 50050.
					throw new CapiException("Unable To Encode Cert", 50050);
				}
			}
			kInfo.add(x509Data);

			sig.addDocument("#KeyInfo-" + signerid, null, options.getDigestAlgorithm().getXadesID(), null, null);
		}
	}

	// Same as above, appending through the ObjectContainer
	private static void appendChild(ObjectContainer obj, Node node, int tabCount, boolean isLastNode, Document doc)
	{
		Node[] nodes = getNodes(tabCount, isLastNode, doc);
		obj.appendChild(nodes[0]);
		obj.appendChild(node);
		if (isLastNode)
		{
			obj.appendChild(nodes[1]);
		}
	}

	/**
	 * Decides whether a signature in the given mode may join those already present. No document or
	 * no top-level signature means anything goes, while a Signature root refuses ENVELOPED and
	 * suggests DETACHED_INTERNAL. Otherwise the first whole-document reference decides: ENVELOPED
	 * only if it carries the signaturesSubtracted filter, no mode at all otherwise; without such a
	 * reference ENVELOPED is refused.
	 */
	private void checkCanAdd(Document current_doc, SignatureMode mode) throws CapiException
	{
		if (current_doc == null)
			return;

		try
		{
			Element nsctx2 = current_doc.createElement("nsctx");
			nsctx2.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
			nsctx2.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");

			// The list is kept in a field because generateDetachedInternal needs the same
			// top-level signatures.
			currentSignatureList = org.apache.xpath.XPathAPI.selectNodeList(current_doc, "//ds:Signature[not(ancestor::ds:Signature)]", nsctx2);
			if (currentSignatureList.getLength() == 0)
				return;

			String rootName = current_doc.getDocumentElement().getTagName();
			if ((rootName.endsWith(":Signature") || (rootName.compareToIgnoreCase("Signature") == 0)) && (mode == SignatureMode.ENVELOPED))
			{
				throw new XadesModeException(mode, SignatureMode.DETACHED_INTERNAL);

			}
			else
			{
				for (int i = 0; i < currentSignatureList.getLength(); i++)
				{
					Node sig = currentSignatureList.item(i);
					Node signedInfo = lookForChild((Element) sig, "SignedInfo");
					List<Node> references = retriveChildsList((Element) signedInfo, "Reference");
					for (Node ref : references)
					{
						String URI = ((Element) ref).getAttribute("URI");
						// DOM getAttribute returns the empty string for a missing attribute, so a
						// reference without URI also counts as a whole-document reference.
						if ((URI != null) && (URI.equals("")))
						{
							// the first reference to the whole document decides the mode
							boolean bTrovataTrasformEnveloped = false;
							Node trasforms = lookForChild((Element) ref, "Transforms");
							if (trasforms != null)
							{
								List<Node> lstTrasforms = retriveChildsList((Element) trasforms, "Transform");
								if (lstTrasforms.size() > 0)
								{
									for (Node transform : lstTrasforms)
									{
										String strAlgorithm = ((Element) transform).getAttribute("Algorithm");
										// Only the exact filter2 algorithm URI, Filter value
										// "subtract" and expression text
										// "/descendant::ds:Signature" are recognised; any other
										// way of excluding signatures is treated as not enveloped.
										if (strAlgorithm.equals("http://www.w3.org/2002/06/xmldsig-filter2"))
										{
											Node xPath = lookForChild((Element) transform, "XPath");
											String filter = ((Element) xPath).getAttribute("Filter");
											if (filter.equals("subtract"))
												if (((Element) xPath).getTextContent().equals("/descendant::ds:Signature"))
												{
													bTrovataTrasformEnveloped = true;
												}
										}
									}
								}
							}
							if (bTrovataTrasformEnveloped == false)
							{
								// A whole-document reference without that filter covers the
								// earlier content including signatures, so no new signature mode
								// is offered.
								throw new XadesModeException(mode, null);

							}
							else
							{
								if (mode != SignatureMode.ENVELOPED)
								{
									throw new XadesModeException(mode, SignatureMode.ENVELOPED);
								}
								return;
							}
						}
					}
				}
				// When no signature references the whole document, ENVELOPED would alter data
				// signed by reference, so DETACHED_INTERNAL is suggested instead and other modes
				// pass.
				if (mode == SignatureMode.ENVELOPED)
				{
					throw new XadesModeException(mode, SignatureMode.DETACHED_INTERNAL);

				}
				else
				{
					return;
				}
			}
		}
		catch (TransformerException e)
		{
			throw new CapiException("TransformerException getting Signature Nodes", 50001);

		}
	}
	/**
	 * Flags every attribute named Id, without namespace, on any element as a DOM ID so "#id"
	 * references resolve; namespaced ones such as wsu:Id do not match this XPath.
	 */
	private void setIdObject(Document doc) throws XPathExpressionException
	{
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();
		XPathExpression expr = xpath.compile("descendant-or-self::*/@Id");
		NodeList nodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Attr attr = (Attr) nodes.item(i);
			attr.getOwnerElement().setIdAttributeNode(attr, true);	
		}
	}
}
