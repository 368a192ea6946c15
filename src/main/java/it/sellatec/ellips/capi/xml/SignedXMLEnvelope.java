/*
 * Reads XML documents that carry XMLDSig/XAdES signatures, and writes new signatures. The stream
 * constructors parse with external entities and DTD loading turned off, register Id attributes,
 * and select only the outermost ds:Signature elements. parseNodeList then fills parallel arrays,
 * one slot per signer, indexed by position in that list; every getter requires status ST_PARSED
 * and checks the index. The int-mode constructor sets ST_SIGN, and the setData, setTransf*,
 * setDetachedURI and time-stamp setters stage the settings that the InputStream addSigner
 * consumes. The index-based addSigner co-signs a parsed envelope, and the counter-signature
 * constructor prepares a CounterSignature element that its own addSigner fills.
 */
package it.sellatec.ellips.capi.xml;

import esecurity.validator.parser.utils.OcspUtils;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.util.RFC4519InternalStyle;
import it.sellatec.ellips.capi.xades.XadesConstants;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;
import javax.swing.ProgressMonitor;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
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
import org.apache.xml.security.keys.keyresolver.KeyResolverException;
import org.apache.xml.security.signature.MissingResourceFailureException;
import org.apache.xml.security.signature.ObjectContainer;
import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.transforms.params.XPath2FilterContainer;
import org.apache.xml.security.transforms.params.XPathContainer;
import org.apache.xml.security.utils.XMLUtils;
import org.apache.xml.security.utils.resolver.ResourceResolverException;
import org.apache.xml.security.utils.resolver.ResourceResolverSpi;
import org.apache.xpath.XPathAPI;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.util.encoders.Base64;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;
import org.w3c.dom.Text;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSSerializer;

/**
 * This class manages SignedXML envelopes.
 */
public class SignedXMLEnvelope {
	/**
	 * The document element of the input stream.
	 */
	private Document parsedDoc=null;
	/**
	 * Parent node of each parsed top-level signature, indexed like signatureList. The co-signing
	 * addSigner appends the new signature under this parent in ENVELOPED add mode, so it sits
	 * beside the signature it joins.
	 */
	private Node[] dsParent=null;
	/**
	 * Per-signer Reference objects taken from each SignedInfo, in document order. parseNodeList
	 * fills it; getAddMode, the co-signing addSigner, getNumReference and getReferenceInfo read
	 * it.
	 */
	private Reference[][] reference;
	/**
	 * SignedInfo canonicalization URI given to every new MyXMLSignature. It also decides whether
	 * the omit-comments or with-comments canonicalizer runs over the output document in the
	 * enveloping, detached and counter-signing paths. The default keeps comments.
	 */
	private String canonicalizerOfSignedInfo="http://www.w3.org/2006/12/xml-c14n11#WithComments";
	/**
	 * NodeList which holds all Signature elements.
	 */
	private NodeList signatureList=null;
	/**
	 * href of the last xml-stylesheet processing instruction that could be parsed. When non-null,
	 * each signing path adds an extra reference to this URI, so the stylesheet is signed along
	 * with the data.
	 */
	private String referredStylesheet=null;
	/**
	 * The xml-stylesheet instruction, kept only when it sits in the document prolog. The
	 * enveloping and detached paths copy it into the ds:Object ahead of the imported content.
	 */
	private ProcessingInstruction nodeStylesheet=null;
	/**
	 * Empty until setBaseURI accepts an absolute URL. It is passed to MyXMLSignature and decides
	 * how setDetachedURI checks and stores references.
	 */
	private String baseUri="";
	/**
	 * Set only by the counter-signature constructor. The two addSigner families each reject the
	 * instance kind that is not theirs.
	 */
	private boolean isCounterSignedEnvelope=false;
	/**
	 * Detached element that only carries the ds and xades namespace declarations. XPathAPI uses it
	 * as the namespace context when the signature query runs.
	 */
	private Element nsctx=null;
	/**
	 * Either the TSA URL, or the marker "TSCLIENT" when a DTSClient was set. Any non-null value
	 * makes every signing path call addSignatureTimeStamp after signing.
	 */
	private String TSA=null;
	/**
	 * Resolver for https references. The constructors create it when an HttpsClient is given.
	 * setBaseURI and setDetachedURI refuse https URIs while it is null.
	 */
	private ResolverXMLDetachedHTTPS resolverDirectHTTPS=null;
	/**
	 * Digest URI used for every new reference and for the SigningCertificate digest. The sha1
	 * value selects rsa-sha1 / SHA1withRSA, and any other value selects rsa-sha256 /
	 * SHA256withRSA. Only setDigestAlg changes it.
	 */
	private String msgDigestToBeUsed="http://www.w3.org/2001/04/xmlenc#sha256";
	/**
	 * The ProgressMonitor passed in to the constructor.
	 */
	private ProgressMonitor progressMonitor=null;
	/**
	 * Notes passed along to the file resolver together with progressMonitor, for progress display.
	 */
	private String[] note=null;

	/**
	 * A list of ResourceResolverSpi objects.
	 */
	private List<ResourceResolverSpi> detachedResolvers=null;
	/**
	 * Lifecycle flag: -1 until a constructor finishes, ST_SIGN for the mode constructor, ST_PARSED
	 * once parsing (or counter-signature setup) has succeeded.
	 */
	private int status=-1;
	/**
	 * The Logger used by this class.
	 */
	private static final Logger logger=Trace.getLogger("SignedEnvelope");
	/** ENVELOPED mode */
	public static final int ENVELOPED =1;
	/** ENVELOPING mode */
	public static final int ENVELOPING=2;
	/** DETACHED mode */
	public static final int DETACHED  =3;
	public static final int CANONIC_INCLUDE=4;
	public static final int CANONIC_EXCLUDE=5;
	/**
	 * Returned by getAddMode when no co-signature can be added without changing what an existing
	 * signer covers.
	 */
	private static final int UNDEFINED=0;
	private static final int SIGNEDPROPERTIES=4;
	/**
	 * Every distinct signer certificate found in KeyInfo across all parsed signatures, regardless
	 * of signer index.
	 */
	private LinkedList<X509Certificate> certificates=new LinkedList<X509Certificate>();
	/**
	 * Certificates specific of each signer in the signedXMLDSIG envelope.
	 * Certificate list grouped by each SignerInfo.
	 */
	private HashMap<Integer,LinkedList<X509Certificate>> certsForSigner=new HashMap<Integer, LinkedList<X509Certificate>>();
	/**
	 * Revocation lists specific of each signer.
	 * CRL list grouped by each SignerInfo.
	 */
	private HashMap<Integer,LinkedList<CRL>> crlsForSigner=new HashMap<Integer, LinkedList<CRL>>();
	/**
	 * OCSP responses specific of each signer.
	 * OCSP response list grouped by each SignerInfo.
	 */
	private HashMap<Integer,LinkedList<BasicOCSPResp>> ocspsForSigner=new HashMap<Integer, LinkedList<BasicOCSPResp>>();


  /**
   * Raw text of xades:SigningTime for each signer, or null when the signer has none.
   */
  private String[] signingTime = null;

  /**
   * True when the signer's SignedSignatureProperties holds a SigningCertificate element. verify
   * checks this first.
   */
  private boolean[] signingCert = null;
  /**
   * True when a SigningCertificateV2 element is present. verify only uses it when signingCert is
   * false for the same signer.
   */
  private boolean[] signingCertV2 = null;

  /**
   * Algorithm URI of the CertDigest's DigestMethod. verify maps it back to a JCA name through
   * DigestAlgorithm.valueFromXadesId.
   */
  private String[] signingCertDigestMethod = null;
  /**
   * Base64 text of the CertDigest DigestValue. verify decodes it and compares it with a digest of
   * the KeyInfo certificate.
   */
  private String[] signingCertDigestValue = null;
  /**
   * For SigningCertificate this is the issuer DN text. For V2 it holds the base64 IssuerSerialV2
   * text instead, which verify does not read.
   */
  private String[] signingCertIssuerSerialName = null;
  /**
   * Decimal serial parsed from X509SerialNumber. It stays null when the text is not a number.
   */
  private BigInteger[] signingCertIssuerSerialNumber = null;

  /**
   * Entries come from MyXMLSignature.getId and are null for signatures without an Id.
   */
  private String[] idlist = null; // needed to find the ds:object signature
                                  // reference for XMLDSignature profile

  private String[] dnlist = null; // needed to find the ds:keyinfo subject name
                                  // of the signer

  private String[] certlist = null; // needed to find the ds:keyinfo cert of the
                                    // signer
  private boolean[] verifiedlist = null;/*
                                         * needed to find if a signature has been correctly
                                         * verified
                                         */

  private boolean referencedIsVerified[][] = null;/*
                                                   * needed to find if a referenced object has been
                                                   * correctly verified
                                                   */

  private String mimetype = "text/xml";

  /**
   * Accepted values are exactly "UTF-8" or the xmldsig base64 URI (checked in setData). Together
   * with mimetype, it decides whether addSigner parses its input as XML.
   */
  private String encoding = "UTF-8";

  /**
   * Capacity of the five transform arrays allocated by the mode constructor. Each setTransf* call
   * fails once transformNum reaches it, so at most five transforms can be staged.
   */
  private int maxTransformNum = 5; /* maximum number of transforms per reference */
  /**
   * Count of staged transforms, and the next free slot. Nothing here resets it, so staged
   * transforms apply to every later addSigner call on the instance.
   */
  private int transformNum = 0; /* needed to store number of found transforms */
  private String[] transformAlg = null; /*
                                         * needed to find transformation algorithm steps of
                                         * each reference
                                         */
  private String[] transformFilter = null; /*
                                            * needed to find transformation filter of each
                                            * reference. null is no filter applicable
                                            */
  private String[] transformFilterNSPrefix = null; /*
                                                    * needed to find transformation filter nsprefix of
                                                    * each reference. null is no filter applicable
                                                    */
  private String[] transformFilterNSUri = null; /*
                                                 * needed to find transformation filter nsuri of each
                                                 * reference. null is no filter applicable
                                                 */
  private String[] transformExpr = null; /*
                                          * needed to find transformation expression of each
                                          * reference
                                          */

  protected int signerIndexToBeCSigned = 0; // store the signerinfo to be
                                            // counter signed
  private MyXMLSignature signatureToBeCSigned = null; // store the signature to be
                                                      // counter signed
  protected Element counterSignatureElem = null; // store the counte signature
                                                 // candidate
  private String TSAhashAlgorithm = null; /* hash algorithm used in the time stamp request */
  private String TSApolicy = null; /* contains the TSA policy if not null */
  private boolean TSAcertReq = true; /* contains the true value if need a TSA certificate */
  private HttpsClient TSAhttps = null;/* contains the TSA https */
  /**
   * When set, getTimeStamp asks this client for the token instead of building and posting a
   * request.
   */
  private DTSClient TSAClient = null;

  /**
   * ENVELOPED, ENVELOPING or DETACHED for signing instances, -1 for parsed ones. addSigner
   * switches on it.
   */
  private int mode = -1;

  /**
   * Per signer, the ds:Signature elements of counter-signatures that reference this signer's
   * SignatureValue. Null means none were found. An ItemList with zero entries means
   * CounterSignature elements existed but all were rejected.
   */
  private ItemList[] counterSig = null;

  /**
   * Per signer, the SignatureTimeStamp elements found under UnsignedSignatureProperties, in
   * document order. Null when there are none.
   */
  private Element[][] signatureTimeStamp = null;

  /**
   * Values are the uppercased tail of the SignatureMethod URI after its last hyphen, e.g.
   * "SHA256".
   */
  private String[] digestlist = null;// needed to find the result of the
                                     // message-digest of envelope
  private String[] encdigestlist = null; /*
                                          * needed to find the result of the encrypted
                                          * message-digest of envelope
                                          */

  private Vector detachedURI = new Vector();
  /**
   * Total handed to the detached file resolver for progress when signing URIs without an input
   * stream.
   */
  private int tot;
  private String TSABasicAuthUser = null; /*
                                           * contains the TSA basic authentication Username if
                                           * not null
                                           */
  private String TSABasicAuthPassword = null; /*
                                               * contains the TSA basic authentication Password if
                                               * not null
                                               */

  private static final int ST_SIGN = 2;
  /**
   * Marks a fully parsed envelope or a prepared counter-signature. Only then do the getters and
   * the co-signing addSigner run.
   */
  private static final int ST_PARSED = 3;


  /**
   * NodeList backed by a growable Vector. The code can build result lists (lookForChilds,
   * counterSig) and later append to them, which the DOM's live NodeLists do not allow.
   */
  protected class ItemList implements NodeList
  {
    Vector cs = null;

    ItemList(Vector v)
    {
      cs = v;
    }

    @Override
    public Node item(int index)
    {
      // Index is not range-checked here; an out-of-range index throws
      // ArrayIndexOutOfBoundsException from the Vector.
      return (Node) cs.elementAt(index);
    }

    @Override
    public int getLength()
    {
      return cs.size();
    }

    public void add(Node n)
    {
      cs.add(n);
    }

  }

	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param baseURI the URI to set as CWD for verification of relative URIs
	 * @param https an HTTPS wrapper (if HTTPS is needed)
	 * @param progMonitor for showing progress status
	 * @param notes notes
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,String baseURI,HttpsClient https,ProgressMonitor progMonitor,String notes[]) throws CapiException {
		// Same as the full constructor, but with no custom detached resolvers.
		this(infile, baseURI,https,progMonitor,notes,null);
	}

	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param baseURI the URI to set as CWD for verification of relative URIs
	 * @param https an HTTPS wrapper (if HTTPS is needed)
	 * @param progMonitor for showing progress status
	 * @param notes notes
	 * @param detachedResolvers a list of ResourceResolverSpi objects.
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,String baseURI,HttpsClient https,ProgressMonitor progMonitor,String notes[],List<ResourceResolverSpi>detachedResolvers) throws CapiException {
		// Kept at -1 throughout construction, so a partly built object never passes the ST_PARSED
		// checks.
		status=-1;
		// The security provider and the XML security library are initialized before any parser or
		// signature object is created.
		ProvUtils.initializeSecurityProvider();
		Init.init();
		if (logger.isDebugEnabled()) {
			print("done init..");
		}
		if (logger.isDebugEnabled()) {
			print("loading XML envelope...");
		}

		try {
			// Namespace awareness is required by getElementsByTagNameNS and by the XPath query
			// below. The four features stop the parser from fetching external entities or DTDs. A
			// parser that rejects any of them makes construction fail with code 50040.
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			try {
				dbf.setNamespaceAware(true);
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			} catch (ParserConfigurationException se){
				if (logger.isDebugEnabled())
					logger.debug(se.getMessage(),se);
				throw new CapiException("XML SAXNotRecognized", 50040);
			}
			// The flag is constant, so the document is always parsed here.
			boolean isValidated=false;
			if (!isValidated) {
				// parse the document
				try {
					DocumentBuilder db=dbf.newDocumentBuilder();
					// Every parse failure, whatever its cause, is reported as code 50023.
					parsedDoc=db.parse(infile);
				} catch (Exception e){
					if (logger.isDebugEnabled())
						logger.debug(e.getMessage(),e);
					throw new CapiException("Envelope format unknown or not implemented",
												50023);
				}
			}

		 	/*
			 * Check if the envelope has Id attribute and force the type in order to be found.
			 */
			String doc_id=parsedDoc.getDocumentElement().getAttribute("Id");
			if (doc_id!=null && !doc_id.equals(""))
				parsedDoc.getDocumentElement().setIdAttribute("Id", true);
			/*
			 * Id attribute is optional.
			 * Force the type in order to be found.
			 */
			NodeList listXades=parsedDoc.getElementsByTagName("xades:SignedProperties");
			for (int i=0;i<listXades.getLength();i++){
				String aid=((Element)listXades.item(i)).getAttribute("Id");
				if (aid!=null && !aid.equals(""))
					((Element)listXades.item(i)).setIdAttribute("Id", true);
			}
			NodeList listXades2=parsedDoc.getElementsByTagName("SignedProperties");
			for (int i=0;i<listXades2.getLength();i++){
				String aid=((Element)listXades2.item(i)).getAttribute("Id");
				if (aid!=null && !aid.equals(""))
					((Element)listXades2.item(i)).setIdAttribute("Id", true);
			}
			NodeList listXade3=parsedDoc.getElementsByTagNameNS("http://uri.etsi.org/01903/v1.3.2#", "SignedProperties");
			for (int i=0;i<listXade3.getLength();i++){
				String aid=((Element)listXade3.item(i)).getAttribute("Id");
				if (aid!=null && !aid.equals("")){
					((Element)listXade3.item(i)).setIdAttribute("Id", true);
				}
			}
			/*
			 * The Object attribute 'Id' is optional.
			 * Force the type here.
			 */
			NodeList listDSobject=parsedDoc.getElementsByTagName("ds:Object");
			for (int i=0;i<listDSobject.getLength();i++){
				String aid=((Element)listDSobject.item(i)).getAttribute("Id");
				if (aid!=null && !aid.equals(""))
					((Element)listDSobject.item(i)).setIdAttribute("Id", true);
			}
			/*
			 * The Revision Tag contains an ID attribute.
			 */
			NodeList listRevision=parsedDoc.getElementsByTagName("Revision");
			for (int i=0;i<listRevision.getLength();i++){
				String aid=((Element)listRevision.item(i)).getAttribute("ID");
				if (aid!=null && !aid.equals(""))
					((Element)listRevision.item(i)).setIdAttribute("ID", true);
			}
			/*
			 * The Atto TAG contains an ID.
			 */
			Node atto=parsedDoc.getElementsByTagName("Atto").item(0);
			if (atto!=null){
				String aid=((Element)atto).getAttribute("ID");
				if (aid!=null && !aid.equals(""))
					((Element)atto).setIdAttribute("ID", true);
			} else {  	//case when helper Atto is not present.
				// When there is no Atto element, the Revision pass runs again and the Atto lookup
				// is repeated on the unchanged document.
				listRevision=parsedDoc.getElementsByTagName("Revision");
				for (int i=0;i<listRevision.getLength();i++){
					String aid=((Element)listRevision.item(i)).getAttribute("ID");
					if (aid!=null && !aid.equals(""))
						((Element)listRevision.item(i)).setIdAttribute("ID", true);
				}
				atto=parsedDoc.getElementsByTagName("Atto").item(0);
				if (atto!=null){
					String aid=((Element)atto).getAttribute("ID");
					if (aid!=null && !aid.equals(""))
						((Element)atto).setIdAttribute("ID", true);
				}
			}

			// do recursive PIs (stylesheet dump)
			lookForPI(parsedDoc);
			XPathAPI xpathSupport=new XPathAPI();

			nsctx=parsedDoc.createElement("nsctx");
			nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
			nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.3.2#");

			try {
				// Excluding signatures that have a ds:Signature ancestor keeps nested
				// counter-signatures out of the signer list. Each public signerInfoIndex is a
				// position in this list.
				signatureList=xpathSupport.selectNodeList(parsedDoc,"//ds:Signature[not(ancestor::ds:Signature)]",nsctx);
			} catch (TransformerException e) {
				throw new CapiException("TransformerException getting Signature Nodes",50001);
			}

			// A document without a top-level signature is rejected with code 50001 before anything
			// else is stored.
			if (signatureList.getLength()==0)
				throw new CapiException("Envelope not signed",50001);
			// job extra, save progress monitor and extra resolvers
			if (https!=null) {
				// The https resolver has to exist before setBaseURI, which rejects an https base
				// URI while the resolver is still null.
				resolverDirectHTTPS=new ResolverXMLDetachedHTTPS();
				resolverDirectHTTPS.engineSetHttpsClient(https);
			}
			if (baseURI!=null)
				setBaseURI(baseURI);
			// The progress monitor, notes and custom resolvers are stored before parseNodeList,
			// which attaches resolvers built from them to every signature.
			progressMonitor=progMonitor;
			note=notes;
			this.detachedResolvers=detachedResolvers;
		}
		catch (CapiException se){
			throw se;
		}

		// A failure while parsing any one signature aborts the whole construction.
		parseNodeList(signatureList);
		// status becomes ST_PARSED only after every signature has parsed. addSigner uses it as the
		// "envelope parsed" flag, and until then it stays -1.
		status=ST_PARSED;
	}

	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param baseURI the URI to set as CWD for verification of relative URIs
	 * @param https an HTTPS wrapper (if HTTPS is needed)
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,String baseURI,HttpsClient https) throws CapiException {
		// No progress monitor, notes or custom resolvers.
		this(infile, baseURI,https,null,null,null);
	}



	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param baseURI the URI to set as CWD for verification of relative URIs
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,String baseURI) throws CapiException {
		// No HTTPS wrapper, so https base URIs are rejected.
		this(infile, baseURI,null);
	}
	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param https an HTTPS wrapper (if HTTPS is needed)
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,HttpsClient https) throws CapiException {
		// No base URI; relative references resolve without one.
		this(infile, null,https);
	}

	/**
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile) throws CapiException {
		// No base URI and no HTTPS wrapper.
		this(infile, null,null);
	}

	/**
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param detachedResolvers a list of ResourceResolverSpi objects.
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,List<ResourceResolverSpi>detachedResolvers) throws CapiException {
		// Only custom resolvers are supplied; they join the default file resolver for every
		// signature.
		this(infile, null,null,null,null,detachedResolvers);
	}
	
	private void lookForPI(Document doc) {
		//extract the various processing instructions
		dumpPI(doc);
	}

	/**
	 * Depth-first walk over every node. Each processing instruction, including ones nested inside
	 * elements, reaches dumpXmlStylesheetPI, so the last parsable stylesheet href in document
	 * order wins.
	 */
	private void dumpPI(Node node) {
		switch (node.getNodeType()){
		case Node.PROCESSING_INSTRUCTION_NODE:
			dumpXmlStylesheetPI((ProcessingInstruction)node);
			break;
		default:
			break;
		}
		NodeList list=node.getChildNodes();
		for (int i=0;i<list.getLength();i++) {
			dumpPI(list.item(i));
		}
	}

	/**
	 * Extracts the double-quoted href value. For data `type="text/xsl" href="a.xsl"`, the text
	 * after "href=" is `"a.xsl"`, the quotes are at 0 and 6, and the result is "a.xsl". An empty
	 * value ("") or a single-quoted href is skipped, and any earlier value is kept.
	 */
	private void dumpXmlStylesheetPI(ProcessingInstruction node) {
		if (logger.isDebugEnabled()) {
			print("[dumpProcesssInstruction] PI: target="+node.getTarget());
		}
		if (logger.isDebugEnabled()) {
			print("[dumpProcesssInstruction] PI: data="+node.getData());
		}
		if (node.getTarget().startsWith("xml-stylesheet")){
			//		check if it is in prolog to add it to the
			//signature later.
			Node parent=node.getParentNode();
			// Only a prolog instruction is remembered as a node, because the enveloping and
			// detached paths recreate it in front of the signed content.
			if (parent!=null && parent.getNodeType()==Node.DOCUMENT_NODE)
				this.nodeStylesheet=node;
			//		dump out the stylesheet href=value
			int idx=-1;
			if ((idx=node.getData().indexOf("href="))<0) {
				if (logger.isDebugEnabled()) {
					print("[dumpProcesssInstruction] error parsing stylesheet href");
				}
				return;
			}
			// skip until "
			String style=node.getData().substring(idx+5);
			if ((idx=style.indexOf("\""))<0) {
				if (logger.isDebugEnabled()) {
					print("[dumpProcesssInstruction] error parsing stylesheet href");
				}
				return;
			}
			int idx2=style.indexOf("\"",idx+1);
			if (idx2<=idx+1) {
				if (logger.isDebugEnabled()) {
					print("[dumpProcesssInstruction] error parsing stylesheet href");
				}
				return;
			}
			referredStylesheet=style.substring(idx+1,idx2);
			if (logger.isDebugEnabled()) {
				print("[dumpProcesssInstruction] stylesheet href setted to: "+referredStylesheet);
			}
		}
	}
	
	/**
	 * Adds a co-signature to the signer at signerInfoIndex and writes the envelope to out.
	 * The signing time is set to the current date.
	 * @param alias
	 * @param signerId
	 * @param withSigningTime
	 * @param signerInfoIndex
	 * @param out
	 * @throws CapiException
	 * @deprecated replaced by {@link #addSigner(String, String, Date, int, OutputStream)}
	 */
	
	@Deprecated
	public void addSigner(String alias,String signerId,boolean withSigningTime,int signerInfoIndex,OutputStream out) throws CapiException {
		// The boolean is not consulted; the current date is always used as signing time.
		addSigner(alias, signerId, new Date(), signerInfoIndex, out);
	}

	/**
	 * Adds a co-signature to the signer at signerInfoIndex and writes the envelope to out.
	 * @param alias
	 * @param signerId
	 * @param sTime
	 * @param signerInfoIndex
	 * @param out
	 * @throws CapiException
	 */
	public void addSigner(String alias,String signerId,Date sTime,int signerInfoIndex,OutputStream out) throws CapiException {
		// Co-signing needs an envelope parsed by a stream constructor. A counter-signature
		// instance is refused even though its status is also ST_PARSED.
		if (alias==null)
			throw new CapiException("Null alias",1001);
		if (status!=ST_PARSED)
			throw new CapiException("No parsed enveloped",50040);
		if (isCounterSignedEnvelope)
			throw new CapiException("This addSigner is unsuitable for CounterSignature ",50040);
		// getNumReference also validates signerInfoIndex. A signer without references is refused
		// with code 50010.
		if (this.getNumReference(signerInfoIndex)<=0)
			throw new CapiException("signer has no references",50010);
		// getAddMode inspects the existing references. UNDEFINED means the new signature could not
		// be placed without invalidating that signer.
		int addMode=getAddMode(signerInfoIndex);
		if (addMode==UNDEFINED)
			throw new CapiException("Cannot add signer without altering previous signer: TRANSFORM_ENVELOPED_SIGNATURE used",
									50026);
		if (addMode==ENVELOPED) {
			if (logger.isDebugEnabled()) {
				print("[addSigner] adding sign in Enveloped mode");
			}
		} else {
			if (logger.isDebugEnabled()) {
				print("[addSigner] adding sign in Detached mode: previous is Enveloping or Detached");
			}
		}
		X509Certificate cert=null;
		Certificate cert_int=null;
		PrivateKey privateKey=null;
		// retrive credentials
		TokenSpi tk=ProvUtils.retriveTokenByAlias(alias);
		try {
			if (logger.isDebugEnabled()) {
				print("[addSigner] getting credential from token...");
			}
			// The certificate is round-tripped through the Certificate wrapper. cert_int is kept
			// only for its isRsVerifyed flag, which chooses between sign and verifiedSign below.
			cert=new Certificate(Util.getBytes(tk.getCert(alias))).getInternalCert();
			cert_int=new Certificate(cert);
			if (logger.isDebugEnabled()) {
				print("...cert ok");
			}
			privateKey=tk.getPrivateKey(alias);
			if (logger.isDebugEnabled()) {
				print("[addSigner] getting credential from token ok");
			}
		} catch (CapiException e){
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(),e);
			}
			throw e;
		}
		catch (Exception e){
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(),e);
			}
			throw new CapiException("Internal error",50050);
		}

		if (logger.isDebugEnabled()) {
			print("[addSigner] Adding co-signer to signer n. "+signerInfoIndex+" ...");
		}

		try {
			// The signature method follows msgDigestToBeUsed: the sha1 digest URI gives rsa-sha1,
			// anything else gives rsa-sha256. getJcaSignatureAlg applies the same rule, so both
			// choices stay aligned.
			MyXMLSignature sig=new MyXMLSignature(this.parsedDoc,baseUri,
						msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1")==0?
								"http://www.w3.org/2000/09/xmldsig#rsa-sha1":
								"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",canonicalizerOfSignedInfo);
			// Lets references to local files resolve while digests are computed.
			ResolverXMLDetachedFile resDetached=new ResolverXMLDetachedFile();
			sig.getSignedInfo().addResourceResolver(resDetached);
			if (addMode==ENVELOPED){
				if (logger.isDebugEnabled()) {
					print("[addSigner] Adding XML ENVELOPED signature..");
				}
				// In ENVELOPED add mode the new signature joins the same parent as the signature
				// being co-signed. The subtract filter written below then removes both signatures
				// from the digested content.
				dsParent[signerInfoIndex].appendChild(sig.getElement());
			} else {
				if (logger.isDebugEnabled()) {
					print("[addSigner] Adding XML DETACHED signature..");
				}
				String rootName=this.parsedDoc.getDocumentElement().getTagName();
				// A document has exactly one root. When the root is itself a Signature, the new
				// signature cannot be appended beside it. The old root is therefore moved (so its
				// registered Ids stay) and wrapped, together with the new one, in a new Envelope
				// element that replaces it.
				if ( (rootName.endsWith(":Signature"))||(rootName.compareToIgnoreCase("Signature")==0)
					 ){
					Node oldroot=this.parsedDoc.getDocumentElement();
					Node root=this.parsedDoc.createElement("Envelope");
					this.parsedDoc.replaceChild(root,oldroot);
					root.appendChild(oldroot);
					root.appendChild(sig.getElement());
				} else {
					// Otherwise the new signature becomes the last child of the existing root.
					this.parsedDoc.getDocumentElement().appendChild(sig.getElement());
				}
			}
			// The Id is set before addSignTime, because the QualifyingProperties Target and the
			// SignedProperties Id are derived from it. Without it, addSignTime generates one.
			if (signerId!=null)
				sig.setId(signerId);
			// Adds the XAdES object holding the signing time and signing certificate, together
			// with a reference to its SignedProperties.
			this.addSignTime(sTime, sig, this.parsedDoc, cert);
			if (logger.isDebugEnabled()) {
				print("[addSigner] Adding References and Transforms ...");
			}
			// Copies every content reference of the co-signed signer. That signer's own
			// SignedProperties and KeyInfo references are skipped, because addSignTime and
			// addKeyInfoAndReference create fresh ones for the new signature.
			for (int r=0;r<this.reference[signerInfoIndex].length;r++)
			{
				// ignore SignedProperties and KeyInfo references
				if ( (this.reference[signerInfoIndex][r].getType().startsWith("http://uri.etsi.org/01903") &&
					 this.reference[signerInfoIndex][r].getType().endsWith("#SignedProperties"))|| (this.reference[signerInfoIndex][r].getURI().startsWith("#KeyInfo-")) )
					continue;
				String URI=this.reference[signerInfoIndex][r].getURI();
				Transforms transforms=this.reference[signerInfoIndex][r].getTransforms();
				if (transforms!=null && transforms.getLength()>0) {
					// The copied transforms are owned by parsedDoc, so their elements can be
					// inserted into the new SignedInfo.
					Transforms copiedTransforms=new Transforms(this.parsedDoc);
					// When the original reference subtracts its signatures with an XPath Filter
					// 2.0 transform, the copy subtracts every ds:Signature descendant. All
					// signatures, including the new one, stay outside the digest.
					if (checkIsEnveloped(transforms)==ENVELOPED) {
						if (logger.isDebugEnabled()) {
							print("[addSigner] Adding Transform Enveloped multisigner ...");
						}
						XPath2FilterContainer x2=XPath2FilterContainer.newInstanceSubtract(this.parsedDoc, "/descendant::ds:Signature");
						x2.setXPathNamespaceContext("ds","http://www.w3.org/2000/09/xmldsig#");
						copiedTransforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2",x2.getElement());
					} else {
						// Other transform chains are rebuilt one by one. copyTransforms fails on
						// XSLT and on unknown filter types.
						copyTransforms(transforms,copiedTransforms,this.parsedDoc);
					}
					// The copy uses the current digest URI, not the digest method of the original
					// reference.
					sig.addDocument(URI,copiedTransforms,this.msgDigestToBeUsed);
				} else sig.addDocument(URI,null,this.msgDigestToBeUsed);
			}
			if (this.referredStylesheet!=null) {
				sig.addDocument(referredStylesheet,null,this.msgDigestToBeUsed);
			}

			// The KeyInfo reference is added last, after the content references.
			this.addKeyInfoAndReference(sig, cert, this.parsedDoc);
			
			// The provider is chosen for this key; both signing calls below use it and the same
			// JCA algorithm.
			Provider ac_prov=ProvUtils.retriveBestProviderForKey(privateKey);
			// When the certificate reports isRsVerifyed, verifiedSign is used, with the same
			// algorithm as sign.
			if (!cert_int.isRsVerifyed())
				sig.sign(privateKey, ac_prov, getJcaSignatureAlg());
			else
				sig.verifiedSign(privateKey, ac_prov, getJcaSignatureAlg());
			// The time stamp covers the SignatureValue, so it can only be requested after signing.
			if (this.TSA!=null)
				this.addSignatureTimeStamp(sig, this.parsedDoc);

			// The whole modified document is written out, and out is closed here, so the caller
			// cannot append to it.
			XMLUtils.outputDOM(this.parsedDoc,out);
			out.close();
		} catch (CapiException e){
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(),e);
			}
			throw e;
		}
		catch (Exception e){
			if (logger.isDebugEnabled()) {
				logger.debug(e.getMessage(),e);
			}
			// Any failure other than a CapiException is reported as code 50025.
			throw new CapiException("An encoding or IO error during envelope operation occurred",50025);
		}

	}
	
  
  /**
   * Prepares a counter-signature of signerSig inside origDoc, working directly on the caller's
   * Document. sigList holds the counter-signatures that already exist; when it is not empty they
   * are parsed like top-level signatures, so the getters describe them.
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
    
    // Parsing is skipped for a null or empty list. The per-signer arrays then stay null, and the
    // getters report "No signer found".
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
      // A signature without an Id gets the signer prefix followed by its index, e.g. index 0
      // becomes prefix+"0". The QualifyingProperties Target and the SignatureValue Id built later
      // depend on it.
      if( (signerId = signatureToBeCSigned.getId()) == null 
        || signerId.equals("") ) {
        signerId = XadesConstants.labelPrefixSigner + signerIndexToBeCSigned;
        signatureToBeCSigned.getElement().setAttributeNS(null,"Id",signerId);
      }
      
      // Finds the first ds:Object whose child name ends in QualifyingProperties; that element is
      // reused rather than duplicated.
      int nObj = signatureToBeCSigned.getObjectLength();
      for( int obj = 0; obj < nObj; obj++ ) {
        if( (qp = (Element)lookForChild(signatureToBeCSigned.getObjectItem(obj).getElement(),"QualifyingProperties")) != null )
          break;
      }
      
      // With no XAdES object present, a complete QualifyingProperties, UnsignedProperties,
      // UnsignedSignatureProperties, CounterSignature chain is built with the xades prefix and
      // added to the signature as a new ds:Object.
      if( qp == null ) {
        if( logger.isDebugEnabled() )
          print("[init] ds:Object not found: creating now...");
        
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
        String Prefix = null;
        // New elements copy the naming style of the existing QualifyingProperties. If it declares
        // the XAdES namespace as default they get no prefix; otherwise they get its prefix plus a
        // colon. "xades:QualifyingProperties" gives "xades:", and an unprefixed element without
        // that default gives "".
        String attrDef = qp.getAttribute("xmlns");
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
        
        // Missing intermediate elements are created. Every branch ends by appending a new, empty
        // CounterSignature, and counterSignatureElem points at it for addSigner to fill.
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
            counterSignatureElem = parsedDoc.createElement(Prefix+"CounterSignature");
            usp.appendChild(counterSignatureElem);
          }
        }
      }
      
      if( logger.isDebugEnabled() )
        print("[init] Empty CounterSignature element added");
        
      // Marks the object as ready, but only the counter-signing addSigner accepts it.
      status = ST_PARSED;
      isCounterSignedEnvelope = true;
      return;
    
    } catch( Exception e ) {
      if( logger.isDebugEnabled() )
        logger.debug(e.getMessage(),e);
      // Every failure inside this block, including DOM errors, is reported as code 50025.
      throw new CapiException("CounterSignature encoding error",50025);
    }
  }

  public SignedXMLEnvelope( int mode ) throws CapiException {
      // Signing instance with no HTTPS resolver.
      this(mode, null);
  }
  /**
   * Creates a signing instance for one mode. Any value other than ENVELOPED, ENVELOPING or
   * DETACHED is refused with code 1002.
   */
  public SignedXMLEnvelope( int mode, HttpsClient https ) throws CapiException {
    status = -1;
    if( mode != ENVELOPING && mode != ENVELOPED && mode != DETACHED )
      throw new CapiException("mode: "+mode+" not allowed",1002);
    this.mode = mode;
    // The transform arrays are allocated here only. The setTransf* methods therefore work only on
    // instances built by this constructor, which their ST_SIGN check also enforces.
    transformAlg = new String[maxTransformNum];
    transformExpr = new String[maxTransformNum];
    transformFilter = new String[maxTransformNum];
    transformFilterNSPrefix = new String[maxTransformNum];
    transformFilterNSUri = new String[maxTransformNum];
   
    status = ST_SIGN;
    ProvUtils.initializeSecurityProvider();
    
    // Needed before setBaseURI or setDetachedURI accept https URIs, and before detached https
    // references can be resolved.
    if( https != null ) {
      //< inizializzo ResolverXMLDetachedHTTPS
      resolverDirectHTTPS = new ResolverXMLDetachedHTTPS();
      resolverDirectHTTPS.engineSetHttpsClient(https);
    }
  }
  
  /**
   * Only affects signing instances. An input is parsed as XML only when mimetype is text/xml
   * (case-insensitive) and encoding is exactly "UTF-8"; any other pair makes addSigner read the
   * stream as lines of text. The values are also written as the MimeType and Encoding of the
   * ds:Object.
   */
  public void setData( String mimetype, String encoding ) throws CapiException {
    if( status != ST_SIGN )
      throw new CapiException("No signature mode specified",50040);
    if( mimetype == null || encoding == null )
      throw new CapiException("Null data",1001);
    if( encoding.compareTo("UTF-8") != 0 &&  encoding.compareTo("http://www.w3.org/2000/09/xmldsig#base64") != 0 )
      throw new CapiException("Invalid encoding",1002);
    this.mimetype = mimetype;
    this.encoding = encoding;
    if( logger.isDebugEnabled() )
      print("[setData] Mimetype: "+mimetype);
    if( logger.isDebugEnabled() )
      print("[setData] Encoding: "+encoding);
  }
  
  /**
   * A null URI leaves the current base unchanged. The value must be an absolute URL, because new
   * URL throws for a relative one. An https base is refused until the https resolver exists.
   */
  public void setBaseURI( String uri ) throws CapiException {
    if( uri == null )
      return;
    // URI SOLO HTTPS
    if( uri.toLowerCase().startsWith("https:") && resolverDirectHTTPS == null )
      throw new CapiException("URI is HTTPS, setHttpsResolver has to be called before...",50040);
    try {
      new URL(uri);
    } catch( Exception e ) {
      if( logger.isDebugEnabled() )
        logger.debug(e.getMessage(),e);
      throw new CapiException("Invalid BaseURI",1002);
    }
    
    baseUri = uri;
  }
  
  /**
   * Percent-encodes the whole string with URLEncoder's form rules, then turns the "+" used for
   * spaces into "%20". For example "dir/a b.xml" becomes "dir%2Fa%20b.xml", since slashes are
   * encoded too. Null or empty input is returned unchanged.
   */
  private String encodeURI( String uri ) throws CapiException {
    if( uri == null || uri.equals("") )
      return uri;
    
    try { 
      return URLEncoder.encode( uri, "UTF-8" ).replaceAll( "\\+", "%20" );
    } catch( UnsupportedEncodingException usee ) { 
      throw new CapiException("UnsupportedEncodingException for uri: "+uri,1002); 
    } 
  }

  /**
   * No status check: this can be called on any instance. It changes both the SignedInfo
   * canonicalization method and the canonicalizer run before output.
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

  /**
   * Each setTransf* call fills the next slot, so call order is the order in which the transforms
   * appear in the reference.
   */
  public void setTransfB64() throws CapiException {
    if( status != ST_SIGN )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    transformAlg[transformNum]   = "http://www.w3.org/2000/09/xmldsig#base64";
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfB64] done.");
  }

  /**
   * The value is added as a transform URI without parameters.
   */
  public void setTransfCanonicWithComm() throws CapiException {
    if( status != ST_SIGN )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    transformAlg[transformNum]   = XadesConstants.canonicalizerWithCommURL;
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfCanonicWithComm] done.");
  }

  public void setTransfCanonicOmitComm() throws CapiException {
    if( status != ST_SIGN )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
    transformAlg[transformNum]   = XadesConstants.canonicalizerOmitCommURL;
    transformNum++;
    if( logger.isDebugEnabled() )
      print("[setTransfCanonicOmitComm] done.");
  }

  /**
   * Stores an XPath 1.0 expression; addTrasf wraps it in an XPath container with the ds prefix
   * bound.
   */
  public void setTransfXpath1( String xpathExpr ) throws CapiException {
    if( status != ST_SIGN )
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

  /**
   * Same as the four-argument form, with no extra namespace binding.
   */
  public void setTransfXpathFilter2(String xpathFilter, String xpathExpr) throws CapiException {
	  setTransfXpathFilter2(xpathFilter, xpathExpr, null, null);
  }
  
  /**
   * addTrasf builds an XPath Filter 2.0 container only when the filter is subtract, intersect or
   * union (case-insensitive); any other filter adds the algorithm without parameters. The extra
   * prefix binding is applied only when both prefix and URI are non-null.
   */
  public void setTransfXpathFilter2( String xpathFilter, String xpathExpr, String xpathNSPrefix, String xpathNSUri ) throws CapiException {
    if( status != ST_SIGN )
      throw new CapiException("No signature mode specified",50040);
    if( transformNum >= maxTransformNum )
      throw new CapiException("Too many transforms",50040);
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

  /**
   * The value is a file path. addTrasf opens and parses it when signing, so a missing file only
   * fails at that point.
   */
  public void setTransfXSLT( String xslStyleSheet ) throws CapiException {
    if( status != ST_SIGN )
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
    // Sets up time stamping through a TSA URL posted with the given HttpsClient. Only SHA-1,
    // SHA-256 and MD5 (any letter case) are accepted as hash names. These settings stay until
    // another call replaces them.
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
    // The hash name and policy are passed to the client without checks here. TSA receives a
    // placeholder value only so that the "TSA != null" checks fire, while getTimeStamp takes the
    // TSAClient branch first.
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
    // Returns the internal array itself, so changes by the caller are visible in later calls. An
    // entry is null when that signer's certificate could not be read.
    if( status != ST_PARSED )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
        throw new CapiException("No signer found",50010);
    
    return dnlist;
  }

  /**
   * Same checks as listSigners; entries are null for signatures without an Id.
   */
  public String[] listSignersId() throws CapiException {
    if( status != ST_PARSED )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
    	throw new CapiException("No signer found",50010);
        
    return idlist;
  }
  
  @Deprecated
  public String[] listCertificates() throws CapiException {
    // Returns base64 DER certificates per signer, again as the internal array.
    if( status != ST_PARSED )
      throw new CapiException("No parsed enveloped",50040);
    if( verifiedlist == null || dnlist == null || idlist == null || certlist == null )
      throw new CapiException("No signer found",50010);
    if( referencedIsVerified == null )
        throw new CapiException("No signer found",50010);
    
    return certlist;
  }
  
  /**
   * Checks the signer's XAdES signing-certificate binding and its signature, and returns the
   * base64 certificate. With SigningCertificate, the stored digest must match a digest of the
   * KeyInfo certificate and the issuer names must be equal. With only SigningCertificateV2, only
   * the digest is compared. A signer with neither property skips both checks.
   */
  public String verify( int signerInfoIndex ) throws CapiException {
    if( status != ST_PARSED )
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
      // A SigningCertificate element without both DigestMethod and DigestValue is refused instead
      // of being treated as absent.
      if( signingCertDigestMethod[signerInfoIndex] == null || signingCertDigestValue[signerInfoIndex] == null ) {
        throw new CapiException("Missing Signing Certificate Digest inside SignedProperties",50010);
      }
      try {
        // Maps the XAdES digest URI back to a JCA algorithm name. The DER encoding of the KeyInfo
        // certificate is digested and compared with the decoded DigestValue.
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
        // The stored issuer text is parsed with RFC4519InternalStyle and compared, as an X500Name,
        // with the issuer of the certificate. A parse failure is reported like a mismatch.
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
    
    // The result of parseNodeList's check of the whole signature, which includes digest checks of
    // all references. A false value gives code 3010 even when the certificate checks above passed.
    if( verifiedlist[signerInfoIndex] == false ) {
      if( logger.isDebugEnabled() )
        print("[verify] Signer n. "+signerInfoIndex+" has an invalid signature");
      throw new CapiException("Invalid signature",3010);
    }
    
    if( signerInfoIndex >= certlist.length )
      throw new CapiException("Wrong signer index",50010);

    // Not null at this point, because a signer whose certificate could not be read was never
    // marked verified.
    return certlist[signerInfoIndex];
  }
  
  //Per XADES BES o superiore con TimeStamp
  public String getSigningTime( int signerInfoIndex ) throws CapiException {
    // signingTime is allocated by parseNodeList, so it is null only when nothing has been parsed.
    // The returned entry is null when the signer has no SigningTime.
    if( status != ST_PARSED || signingTime == null )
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

  
  /**
   * Also true when counter-signature elements were found but none referenced this signer's
   * SignatureValue, since checkXADES still stores an empty list then.
   */
  public boolean hasCounterSignature(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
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
    // Always returns null.
    return null;
  }
  
  /**
   * Reports the per-reference digest result stored by parseNodeList. A negative referenceIndex
   * reaches the array access and comes back as "Wrong signer index".
   */
  public boolean getReferenceIsVerified(int signerInfoIndex, int referenceIndex)
    throws CapiException {
    if (status != ST_PARSED) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length))
      throw new CapiException("Wrong signer index", 50010);
    if (referencedIsVerified[signerInfoIndex] == null)
      throw new CapiException("Wrong signer index", 50010);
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
    // Always returns null.
    return null;
  }
  
  /**
   * Decodes one stored SignatureTimeStamp and checks it against the signer's canonicalized
   * SignatureValue. A signer without time stamps, or an index out of range, gives null rather than
   * an exception. A missing token, an unexpected encoding or a mismatch gives code 50023.
   */
  public TimeStampToken getSignatureTimeStamp(int signerInfoIndex, int sigTimeStampIndex)
    throws CapiException {
    if (status != ST_PARSED) {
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
    // The default canonicalizer applies when the time stamp element has no CanonicalizationMethod
    // child.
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
      // An absent or empty Encoding is accepted. Otherwise the value must start with the ETSI
      // namespace base and end in "#DER", as the "…/v1.2.2#DER" value written by
      // addSignatureTimeStamp does.
      if ((encodAtt != null) && (!encodAtt.isEmpty()) && ((!encodAtt.startsWith("http://uri.etsi.org/01903")) || (!encodAtt.endsWith("#DER")))) {
        if (logger.isDebugEnabled()) {
          print("[getSignatureTimeStamp] Wrong TimeStamp Encoding. " + encodAtt + " Expected DER encoding.");
        }
        throw new CapiException("Wrong TimeStamp Encoding. Expected DER encoding.", 50023);
      }
      // Only the first child of EncapsulatedTimeStamp is read, so the base64 text must be a single
      // text node.
      String PemTimeStamp = encTimeStamp.getFirstChild().getNodeValue();
      new Util();
      byte[] tstampDER = Util.base64DecodeStr(PemTimeStamp);
      TimeStampToken tst = new TimeStampToken(tstampDER);
      
      // The SignatureValue is taken from the top-level signature at this index. Its canonical
      // bytes are what the token must cover, matching how addSignatureTimeStamp built them.
      org.w3c.dom.Element sv = (org.w3c.dom.Element)lookForChild(signatureList.item(signerInfoIndex), "SignatureValue");
      byte[] canonicalized = org.apache.xml.security.c14n.Canonicalizer.getInstance(canonic).canonicalizeSubtree(sv);
      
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
  
  /**
   * Returns the canonicalized SignatureValue of the signer, with the default with-comments
   * canonicalizer. It returns null, not the bytes, when the signer has no SignatureTimeStamp.
   */
  public byte[] getSignature(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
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
    
    String canonic = XadesConstants.canonicalizerWithCommURL;
    try
    {
      org.w3c.dom.Element sv = (org.w3c.dom.Element)lookForChild(signatureList.item(signerInfoIndex), "SignatureValue");
      return org.apache.xml.security.c14n.Canonicalizer.getInstance(canonic).canonicalizeSubtree(sv);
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
   * Like getSignatureTimeStamp, but returns the raw DER token without comparing it to the
   * signature value. The canonicalizer is read only for logging.
   */
  public byte[] getTimeStamp(int signerInfoIndex, int sigTimeStampIndex)
    throws CapiException {
    if (status != ST_PARSED) {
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
      return Util.base64DecodeStr(PemTimeStamp);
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
  
  /**
   * Zero when the signer has no time stamps; an index outside the parsed list throws.
   */
  public int getNumSignatureTimeStamp(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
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
    if (signatureTimeStamp[signerInfoIndex] == null) {
      return 0;
    }
    return signatureTimeStamp[signerInfoIndex].length;
  }
  
  /**
   * Wraps this signer in a CounterSignedXMLEnvelope that shares this object's parsedDoc, together
   * with the counter-signatures already found, which may be null. Changes made through the
   * returned object land in the same Document.
   */
  public CounterSignedXMLEnvelope getCounterSignature(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= verifiedlist.length)) {
      throw new CapiException("Wrong signer index", 50010);
    }
    if ((counterSig != null) && (signerInfoIndex < counterSig.length)) {
      org.w3c.dom.Element signatureElem = (org.w3c.dom.Element)signatureList.item(signerInfoIndex);
      MyXMLSignature sig;
      try
      {
        // An empty base URI is used, because only the element itself is needed.
        sig = new MyXMLSignature(signatureElem, "");
      }
      catch (Exception e) {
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
  
  /**
   * Brings counterSig in line after csx has added a counter-signature to the shared document. The
   * first child of csx's CounterSignature element whose name ends with "Signature" is recorded.
   * The index must match the one csx was built for, and a missing Signature gives code 50025.
   */
  public void setCounterSignature(int signerInfoIndex, CounterSignedXMLEnvelope csx)
    throws CapiException {
    if (status != ST_PARSED) {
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
    if (signerInfoIndex != csx.signerIndexToBeCSigned) {
      throw new CapiException("Signer index mismatch CounterSignedXMLEnvelope", 50010);
    }
    if (counterSig[signerInfoIndex] == null) {
      Vector vs = new Vector();
      if (logger.isDebugEnabled()) {
        print("[setCounterSignature] Adding first countersignature to signer n. " + signerInfoIndex + " ...");
      }
      org.w3c.dom.Node n;
      try {
        n = lookForChild(csx.counterSignatureElem, "Signature");
      } catch (Exception e) {
        throw new CapiException("CounterSignature resynch error", 50025);
      }
      if (n != null) {
        vs.add(n);
      } else {
        throw new CapiException("CounterSignature resynch error", 50025);
      }
      counterSig[signerInfoIndex] = new ItemList(vs);
      return;
    }
    
    // Always true here, since the null case returned above; the new counter-signature is appended
    // to the existing list.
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
  
  /**
   * Unlike verify, this returns the base64 certificate without checking the signature. The entry
   * is null when the certificate could not be read.
   */
  public String getSignerCertificate(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= certlist.length))
      throw new CapiException("Wrong signer index", 50010);
    return certlist[signerInfoIndex];
  }
  
  /**
   * Needs a parsed envelope; returns values such as "SHA256", or null when the SignatureMethod URI
   * had no hyphen.
   */
  public String getSignerDigestAlg(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null) || (digestlist == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= digestlist.length))
      throw new CapiException("Wrong signer index", 50010);
    return digestlist[signerInfoIndex];
  }
  
  /**
   * Returns the uppercased fragment of the SignatureMethod URI, e.g. "RSA-SHA256".
   */
  public String getSignerEncDigestAlg(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null) || (encdigestlist == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= encdigestlist.length))
      throw new CapiException("Wrong signer index", 50010);
    return encdigestlist[signerInfoIndex];
  }
  
  /**
   * Takes the part before the last hyphen of the stored fragment, so "RSA-SHA256" gives "RSA" and
   * "ECDSA-SHA512" gives "ECDSA". A fragment without a hyphen, or one ending in a hyphen, is
   * returned unchanged.
   */
  public String getSignerEncryptionAlg(int signerInfoIndex)
    throws CapiException {
    if (status != ST_PARSED) {
      throw new CapiException("No parsed enveloped", 50040);
    }
    if ((verifiedlist == null) || (dnlist == null) || (idlist == null) || (certlist == null) || (referencedIsVerified == null) || (encdigestlist == null)) {
      throw new CapiException("No signer found", 50010);
    }
    
    if ((signerInfoIndex < 0) || (signerInfoIndex >= encdigestlist.length))
      throw new CapiException("Wrong signer index", 50010);
    int pos = encdigestlist[signerInfoIndex].lastIndexOf("-");
    if ((pos == -1) || (pos >= encdigestlist[signerInfoIndex].length() - 1)) {
      return encdigestlist[signerInfoIndex];
    }
    if (logger.isDebugEnabled())
      print("[getSignerEncryptionAlg] Encryption-Alg: " + encdigestlist[signerInfoIndex].substring(0, pos).toUpperCase());
    return encdigestlist[signerInfoIndex].substring(0, pos).toUpperCase();
  }
  
  /**
   * Only a DETACHED signing instance accepts it. The monitor, notes and total are used by the file
   * resolver when addSigner signs detached URIs without an input stream.
   */
  public void setProgressMonitor(javax.swing.ProgressMonitor progMonitor, String[] notes, int total)
    throws CapiException {
    if ((status != ST_SIGN) || (mode != DETACHED)) {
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
   * Stages a URI that addSigner will reference when called with a null input stream. Without a
   * base URI only absolute http, https or file URLs are accepted. With a base URI the reference
   * must resolve against it and be a legal URI path, and it is stored percent-encoded by
   * encodeURI, e.g. "a b.xml" becomes "a%20b.xml".
   */
  public void setDetachedURI(String referenceURI)
    throws CapiException {
    if ((status != ST_SIGN) || (mode != DETACHED)) {
      throw new CapiException("DETACHED mode has to be used", 50040);
    }
    if (referenceURI == null) {
      throw new CapiException("Null URI", 1001);
    }
    
    if ((baseUri == null) || (baseUri.equals(""))) {
      if (((referenceURI.toLowerCase().startsWith("http:")) || (referenceURI.toLowerCase().startsWith("file:")) || (referenceURI.toLowerCase().startsWith("https:"))))
      {

        if ((referenceURI.toLowerCase().startsWith("https:")) && (resolverDirectHTTPS == null))
          throw new CapiException("URI is HTTPS, setHttpsResolver has to be called before...", 50040);
        try {
          // Built only to validate the URL; a malformed one becomes code 1002.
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
        // Both objects only validate the reference: the URL resolved against the base, and the URI
        // path form.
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
  

  /**
   * Uses no signer Id and the current date.
   */
  @Deprecated
  public void addSigner(String alias, InputStream in, OutputStream out)
    throws CapiException, ResourceResolverException
  {
    addSigner(alias, null, new Date(), in, out);
  }
  

  /**
   * The boolean is not consulted; the current date is always used.
   */
  @Deprecated
  public void addSigner(String alias, String signerId, boolean withSigningTime, InputStream in, OutputStream out)
    throws CapiException, ResourceResolverException
  {
    addSigner(alias, signerId, new Date(), in, out);
  }

	/**
	 * Signs the whole document in ENVELOPED mode and places the signature at the end of the root
	 * element.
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
		// Only instances built with a mode accept this overload.
		if (status != ST_SIGN) {
			throw new CapiException("No mode specified", 50040);
		}
		if (alias == null) {
			throw new CapiException("Null alias", 1001);
		}
		if (isCounterSignedEnvelope) {
			throw new CapiException("This addSigner is unsuitable for CounterSignature ", 50040);
		}
		// Reset so that only a stylesheet instruction in this call's input, found by lookForPI
		// below, adds a stylesheet reference or instruction to the output.
		referredStylesheet = null;
		nodeStylesheet = null;
		Document doc = null;
		X509Certificate cert = null;
		Certificate cert_int = null;
		PrivateKey privateKey = null;
		try {
			if(logger.isDebugEnabled())print("[addSigner] getting credential from token..."); 
			// The certificate is read through the Certificate wrapper; cert_int's isRsVerifyed
			// flag chooses the signing call later.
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
		if (logger.isDebugEnabled())
			print("[addSigner] Parsing XML document...");
		DocumentBuilder db;
		try {
			// The mode constructor does not initialize the XML security library, so it is done
			// here before parsing.
			Init.init();
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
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
				if ((mode == DETACHED) && (detachedURI.size() > 0)) {
					throw new CapiException("Invalid detached URI",1002);
				}
				// Non-XML or base64 input is not parsed, and doc stays null. ENVELOPED then
				// refuses it, while ENVELOPING and DETACHED read the stream as text.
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
				// A null stream is only valid for DETACHED with staged URIs. An empty Document
				// then serves as the holder for the signature.
				if ((mode != DETACHED) || (detachedURI.size() <= 0)) {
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
			case ENVELOPED: { // enveloped
				if (logger.isDebugEnabled())
					print("[addSigner] generating XML ENVELOPED Signature...");

				// An enveloped signature needs a parsed XML document to sit inside.
				if (doc == null)
					throw new CapiException("Mimetype: " + mimetype + " Enveloped Signature requires text/xml",
							50025);

				try {
					MyXMLSignature sig = new MyXMLSignature(doc, baseUri,
							msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
									: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
							canonicalizerOfSignedInfo);
					
					// Marks Revision and Atto ID attributes, so a targetid reference "#id" can
					// find those elements.
					NodeList listRevision = doc.getElementsByTagName("Revision");
					for (int i = 0; i < listRevision.getLength(); i++) {
						String aid = ((Element) listRevision.item(i)).getAttribute("ID");
						if(aid!=null && !aid.equals(""))
							((Element) listRevision.item(i)).setIdAttribute("ID", true);	
					}
					
					Element atto = (Element)doc.getElementsByTagName("Atto").item(0);
					if(atto!=null) {
						String aid = atto.getAttribute("ID");
						if(aid!=null && !aid.equals(""))
							atto.setIdAttribute("ID", true);	
					}
										
					// Without signature_location, the signature goes before a trailing whitespace
					// text node of the root, so the closing indentation stays at the end, and
					// otherwise it is appended. With a location, the first element of that name
					// gets the signature before its last child. If no element has that name, the
					// resulting exception surfaces as code 50025.
					if(signature_location==null) {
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
						doc.getElementsByTagName(signature_location)
							.item(0)
							.insertBefore(
									sig.getElement(),
									((Element)doc.getElementsByTagName(signature_location).item(0)).getLastChild());
					}
					// Subtracting every ds:Signature descendant keeps this and any later signature
					// out of the digested content. Staged transforms are appended after this
					// filter by addTrasf.
					Transforms transforms = new Transforms(doc);
					XPath2FilterContainer x2 = XPath2FilterContainer.newInstanceSubtract(
							doc, "/descendant::ds:Signature");
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");

					transforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2", x2.getElement());
					addTrasf(doc, transforms);
					if (signerId != null)
						sig.setId(signerId);
					addSignTime(sTime, sig, doc, cert);
					// With targetid only the element with that ID is referenced; otherwise the
					// empty URI covers the whole document. Both use the same transform chain.
					if (targetid != null)
						sig.addDocument("#" + targetid, transforms, msgDigestToBeUsed);
					else
						sig.addDocument("", transforms, msgDigestToBeUsed);
					if (referredStylesheet != null) {
						sig.addDocument(referredStylesheet, null, msgDigestToBeUsed);
					}
					addKeyInfoAndReference(sig, cert, doc);
					Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
					// Certificates flagged by isRsVerifyed sign through verifiedSign, with the same
					// algorithm as sign.
					if (!cert_int.isRsVerifyed())
						sig.sign(privateKey, ac_prov, getJcaSignatureAlg());
					else
						sig.verifiedSign(privateKey, ac_prov, getJcaSignatureAlg());
					if (TSA != null) {
						addSignatureTimeStamp(sig, doc);
					}
					if(logger.isDebugEnabled())
						print("[addSigner] doc.getXmlVersion() " + doc.getXmlVersion()); 
					if(logger.isDebugEnabled())
						print("[addSigner] doc.getXmlEncoding() " + doc.getXmlEncoding()); 
					// Writes the signed input document itself; out is closed afterwards.
					XMLUtils.outputDOM(doc, out, true);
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
			case ENVELOPING: { // enveloping
				if (logger.isDebugEnabled()) print("[addSigner] generating XML ENVELOPING Signature");
				try {
					// Enveloping output is a new document whose root is the Signature, with the
					// signed content inside a ds:Object.
					Document signedDoc = db.newDocument();
					MyXMLSignature sig = new MyXMLSignature(signedDoc, baseUri,
							msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
																										: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
							canonicalizerOfSignedInfo);
					signedDoc.appendChild(sig.getElement());
					ObjectContainer obj = new ObjectContainer(signedDoc);
					long time = System.currentTimeMillis();
					// The object Id is the object prefix plus the current time in milliseconds,
					// and the content reference below points at it.
					String objectId = XadesConstants.labelPrefixObject + time;
					obj.setId(objectId);
					obj.setMimeType(mimetype);
					obj.setEncoding(encoding);
					obj.setXPathNamespaceContext("xmlns:ds",
							"http://www.w3.org/2000/09/xmldsig#");
					if (doc != null) {
						if(logger.isDebugEnabled())print("[addSigner] XML ENVELOPING Object is XML text");	

						if (nodeStylesheet != null) {
							obj.appendChild(signedDoc.createProcessingInstruction(nodeStylesheet.getTarget(),
									nodeStylesheet.getData()));
						}
						// XML input is copied into the object as a deep import of its root
						// element, after the prolog stylesheet instruction when there is one.
						Node elem = signedDoc.importNode(doc.getDocumentElement(), true);
						obj.appendChild(elem);
					} else {
						if(logger.isDebugEnabled())print("[addSigner] XML ENVELOPING Object is Base64 encoded");	
						// Non-XML input is read with the platform default charset, one line at a
						// time, and each line is stored with "\n" appended. Line endings are
						// therefore normalized and a final newline is always present.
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
					// With no staged transforms the reference is added without a Transforms
					// element.
					if (!addTrasf(signedDoc, transforms))
						transforms = null;
					// The reference uses the xpointer form of the object Id, a form checkXADES
					// also accepts when matching references.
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
						sig.sign(privateKey, ac_prov, getJcaSignatureAlg());
					else
						sig.verifiedSign(privateKey, ac_prov, getJcaSignatureAlg());
					
					if (TSA != null) {
						addSignatureTimeStamp(sig, signedDoc);
					}
					// Before writing, the canonicalizer matching canonicalizerOfSignedInfo is run
					// over the finished document.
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
			case DETACHED: // detached
				if (logger.isDebugEnabled())
					print("[addSigner] generating XML DETACHED Signature...");
				try {
					if (in != null) {
						// Detached with an input stream: a new document with an unnamespaced
						// Envelope root holds a ds:Object with the content, and the signature is a
						// sibling after it that references the object by "#" plus its Id.
						Document signedDoc = db.newDocument();
						MyXMLSignature sig = new MyXMLSignature(signedDoc, baseUri,
								msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
										: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
								canonicalizerOfSignedInfo);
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
						Node root = signedDoc.createElement("Envelope");
						signedDoc.appendChild(root);
						ObjectContainer obj = new ObjectContainer(signedDoc);
						long time = System.currentTimeMillis();
						// The object Id is "ToBeSigned" plus the current time in milliseconds.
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
							// Non-XML input is read line by line with the platform charset, with
							// "\n" appended to each line, as in the enveloping path.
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
						// The signature is attached to the Envelope before signing, so the "#"
						// reference to the object can be resolved within the same document.
						root.appendChild(sig.getElement());
						Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
						if (!cert_int.isRsVerifyed())
							sig.sign(privateKey, ac_prov, getJcaSignatureAlg());
						else
							sig.verifiedSign(privateKey, ac_prov, getJcaSignatureAlg());
						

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
						// Detached without an input stream: the signature becomes the root of the
						// empty holder document and references every staged URI.
						MyXMLSignature sig = new MyXMLSignature(doc, baseUri,
								msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "http://www.w3.org/2000/09/xmldsig#rsa-sha1"
										: "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",
								canonicalizerOfSignedInfo);
						// With a progress monitor set, the file resolver reports progress against
						// the total from setProgressMonitor.
						ResolverXMLDetachedFile resDetached = null;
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
						doc.appendChild(sig.getElement());
						Transforms transforms = new Transforms(doc);
						if (!addTrasf(doc, transforms))
							transforms = null;			
						// Each staged URI gets its own reference with the same transforms; an
						// https URI needs the https resolver, otherwise code 50025.
						for (int i = 0; i < detachedURI.size(); i++) {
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
							sig.sign(privateKey, ac_prov, getJcaSignatureAlg());
						else
							sig.verifiedSign(privateKey, ac_prov, getJcaSignatureAlg());
						if (TSA != null) {
							addSignatureTimeStamp(sig, doc);
						}
						XMLUtils.outputDOM(doc, out, true);
						out.close();
					}
				} catch (RuntimeException e) {
					// A RuntimeException carrying exactly this message becomes code 50052; any
					// other becomes 50025 with its message appended.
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
		// Looks up the token for the alias and signs without a target Id or signature location.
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
		// The boolean is not consulted; the current date is always used.
		addSigner(alias, signerId, new Date(), out);
	}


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
	
		// Counter-signs with the token for the alias. Callers using the same token object through
		// this method are serialized by the lock. Exceptions that are not CapiExceptions become
		// code 50050.
		TokenSpi tk = ProvUtils.retriveTokenByAlias(alias);
		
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
		
		// Fills the CounterSignature element prepared by the counter-signature constructor with a
		// new signature over the target signer's SignatureValue, signs it, and writes the whole
		// shared document to out.
		try{
			
			//	check alias
			if (alias == null) throw new CapiException("Null alias", 1001);	
			
			if(status != ST_PARSED)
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
				
			// The counter-signature is built on the shared parsedDoc with an empty base URI, since
			// its only content reference points inside the document.
			MyXMLSignature csig = new MyXMLSignature(parsedDoc,"",(msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1")==0? "http://www.w3.org/2000/09/xmldsig#rsa-sha1":"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"),canonicalizerOfSignedInfo);
			ResolverXMLDetachedFile resDetached = new ResolverXMLDetachedFile();			
			
			csig.getSignedInfo().addResourceResolver(resDetached);

			
			// A missing Id becomes the counter-signer prefix, a random non-negative number, a
			// hyphen and the target signature's Id, so repeated counter-signatures of one signer
			// get distinct Ids.
			if(signerId!=null&&!signerId.equals(""))
					csig.setId(signerId);
			else{
				Random r = new Random();
				csig.setId(XadesConstants.labelPrefixCsigner + Math.abs(r.nextInt()) + "-" + signatureToBeCSigned.getId());
			}

			Element sv = null;

			// The SignatureValue of the target signer is what gets signed. Without one there is
			// nothing to counter-sign.
			sv = (Element) lookForChild(signatureToBeCSigned.getElement(), "SignatureValue");
			

			if(sv==null){
				throw new CapiException("Countersignature error: no signature value for original signer",50025);
			}
					
			String svId = null;
			// A same-document reference needs the SignatureValue to carry a registered ID. When
			// absent, one is built from the signature-value prefix and the signer's Id and marked
			// as an ID. checkXADES later accepts only counter-signatures referencing that Id.
			if((svId=sv.getAttribute("Id"))==null||svId.equals("")){
				svId = XadesConstants.labelPrefixSignaturevalue + signatureToBeCSigned.getElement().getAttribute("Id");
				sv.setAttributeNS(null,"Id",svId);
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

			addSignTime(sTime,csig,parsedDoc,cert);	
			
			//the countersignature references the SignatureValue of the original signer
			csig.addDocument("#" + svId, null, msgDigestToBeUsed);

			addKeyInfoAndReference(csig, cert, parsedDoc);  

			// The counter-signature is inserted before signing, so "#svId" and the KeyInfo and
			// SignedProperties references resolve within parsedDoc.
			counterSignatureElem.appendChild(csig.getElement());
			Provider ac_prov = ProvUtils.retriveBestProviderForKey(privateKey);
			
			// Both branches use the JCA algorithm of the SignatureMethod URI chosen when csig was built.
			if (!cert_int.isRsVerifyed())
				csig.sign(privateKey, ac_prov, getJcaSignatureAlg());
			else
				csig.verifiedSign(privateKey, ac_prov, getJcaSignatureAlg());

			// A time stamp, when configured, covers the counter-signature's own SignatureValue and
			// is stored under its own QualifyingProperties.
			if(TSA != null){
				addSignatureTimeStamp(csig,parsedDoc);
			}
			
			Canonicalizer11 c11 = null;
			if (canonicalizerOfSignedInfo.compareToIgnoreCase("http://www.w3.org/2006/12/xml-c14n11") == 0){
				c11 = new Canonicalizer11_OmitComments();
			}
			else{ 
				c11 = new Canonicalizer11_WithComments();
			}
			// The matching canonicalizer is run over the whole document, which is then written and
			// the stream closed.
			c11.engineCanonicalizeSubTree(parsedDoc);
			XMLUtils.outputDOM(parsedDoc, out);	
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
		// Accepts the SHA-1 or SHA-256 XML digest URI in any letter case and stores it in
		// canonical form. The choice also sets the RSA signature method and the SigningCertificate
		// digest of later signatures; other values give code 1002.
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

	// The JCA algorithm of the SignatureMethod built for msgDigestToBeUsed: SHA1 pairs with
	// rsa-sha1, anything else with rsa-sha256.
	private String getJcaSignatureAlg() {
		// SHA1withRSA for the sha1 digest URI, SHA256withRSA for everything else.
		return msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1") == 0 ? "SHA1withRSA" : "SHA256withRSA";
	}
	
	/**
	 * Appends the staged transforms to transforms, in staging order, building their parameter
	 * elements in doc. Returns false when none are staged, so callers can omit the Transforms
	 * element. The loop stops at the first empty slot.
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
			// Algorithm names are compared case-insensitively against the URIs stored by the
			// setTransf* methods.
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
				// The filter type picks the XPath Filter 2.0 factory. The ds prefix is always
				// bound, and the caller's extra prefix only when both prefix and URI were given.
				if ((transformFilter[i] != null) && transformFilter[i].compareToIgnoreCase("subtract") == 0){
					x2 = XPath2FilterContainer.newInstanceSubtract(doc, transformExpr[i]);
					x2.setXPathNamespaceContext("ds", "http://www.w3.org/2000/09/xmldsig#");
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
					// The stylesheet file is parsed without external entities or external DTDs.
					// Its root element is imported into doc and becomes the XSLT transform's
					// content.
					xslt = new FileInputStream(transformExpr[i]);
					
//					creo un DocumentBuilder secondo i parametri di default
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
//					specifico che i domnodes prodotti dovranno riconoscere i namespace
					dbf.setNamespaceAware(true);
//					nessuna entita' o DTD esterna viene caricata
					dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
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
					// The file is closed and the original exception rethrown, so the calling
					// addSigner reports its own error code.
					if (xslt != null){
						xslt.close();
					}
					throw e;
				}
			}
			else if (transformAlg[i] != null){
				// Base64 and canonicalization transforms take no parameters and are added by URI
				// only.
				transforms.addTransform(transformAlg[i]);
				if (logger.isDebugEnabled()){
					print("[addTrasf] Transform "+transformAlg[i]+" added...");
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Puts the signer's certificate into KeyInfo and adds a reference to it, so the certificate is
	 * covered by the signature. A signer without an Id first gets the random-signer prefix plus
	 * the current time. The KeyInfo Id "KeyInfo-"+Id is the form the co-signing addSigner skips
	 * when copying references.
	 */
	private void addKeyInfoAndReference(MyXMLSignature sig, X509Certificate crt, Document doc) throws Exception{
	
		//		aggiungo la sezione KeyInfo con il certificato del firmatario
		//		e il relativo riferimento
		
		String signerid = sig.getId();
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
	 * Adds a ds:Object with xades:QualifyingProperties whose SignedProperties record the signing
	 * time and the signing certificate (digest, issuer DN, decimal serial), then a reference of
	 * the ETSI SignedProperties type to it. parseNodeList relies on that Type to find the
	 * SignedProperties URI, which checkXADES compares against the element's Id.
	 */
	private void addSignTime(Date sTime, MyXMLSignature sig, Document doc, X509Certificate cert) throws CapiException{
		
		try{
			// The Target attribute and the SignedProperties Id both derive from the signer Id, so
			// a missing one is generated here first.
			String signerid = sig.getId();
			if ((signerid == null) || "".equals(signerid)){
			    long time = System.currentTimeMillis();
				signerid = XadesConstants.labelPrefixSignerRnd + time;
				sig.setId(signerid);
			}
			
				ObjectContainer obj = new ObjectContainer(doc);
				obj.setXPathNamespaceContext("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
		
				Element qp = doc.createElement("xades:QualifyingProperties");
				qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
				qp.setAttributeNS(null, "Target","#" + signerid);
		
				Element sp = doc.createElement("xades:SignedProperties");
				sp.setAttributeNS(null, "Id", XadesConstants.labelPrefixSignerProperties
				+ signerid);
				
				// Registered as an ID so the "#"+Id reference added at the end resolves during
				// signing.
				sp.setIdAttributeNS(null, "Id", true);
		
				Element ssp = doc.createElement("xades:SignedSignatureProperties");
				
				Element st = doc.createElement("xades:SigningTime");
				Date date = sTime;
				// A null sTime means the current time.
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
				// The "Z" pattern gives e.g. "+0100", which the substrings turn into "+01:00".
				tZoneParser = new SimpleDateFormat("Z");
				String tZoneStr = tZoneParser.format(date);
				xmlTZone = tZoneStr.substring(0, 3) + ":" + tZoneStr.substring(3,5);
			}
			catch (IllegalArgumentException e){
				if (logger.isDebugEnabled()){
					print("[addSignTime] catched Exception ..");
				}
				// Fallback: the offset is taken from the calendar's ZONE_OFFSET in whole hours
				// only, with ":00" appended, so a +1h zone gives "+01:00".
				Calendar cal = new java.util.GregorianCalendar();
				cal.setTime(date);
		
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
			Text textNode = doc.createTextNode(sdate + xmlTZone);
			
			st.appendChild(textNode);
			
			Element elSigningCert = doc.createElement("xades:SigningCertificate");
			Element elCert = doc.createElement("xades:Cert");
			Element elCertDigest = doc.createElement("xades:CertDigest");
			Element elDigestMethod = doc.createElement("ds:DigestMethod");
			elDigestMethod.setAttributeNS(null, "Algorithm", msgDigestToBeUsed);
			Element elDigestValue = doc.createElement("ds:DigestValue");
			// The certificate digest uses the same digest URI as the references, mapped to its JCA
			// name, and is stored base64-encoded under that DigestMethod.
			MessageDigest md = MessageDigest.getInstance(DigestAlgorithm.valueFromXadesId(msgDigestToBeUsed).getId());
			md.update(cert.getEncoded());
			byte[] certDigest = md.digest();
			elDigestValue.appendChild(doc.createTextNode(new String(Util.base64Encode(certDigest)))); 
			
			Element elIssuerSerial = doc.createElement("xades:IssuerSerial");
			Element elX509IssuerName = doc.createElement("ds:X509IssuerName");
			// Issuer as returned by getIssuerDN().toString(); verify later parses this text back
			// into an X500Name.
			elX509IssuerName.appendChild(doc.createTextNode(cert.getIssuerDN().toString()));
			Element elX509SerialNumber = doc.createElement("ds:X509SerialNumber");
			elX509SerialNumber.appendChild(doc.createTextNode(cert.getSerialNumber().toString(10)));
			
			//	struttura
			int tabCount = 0; //mi serve per i tab nel codice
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
			// The Type marks this reference as covering SignedProperties. The co-signing addSigner
			// skips references of this Type when copying.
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


	// copia le Transforms di Signature per contro-firmare
	private void copyTransforms(Transforms tIn, Transforms tOut, Document outDoc) throws CapiException {
		// Rebuilds the transforms of an existing reference in outDoc for a co-signature.
		// Canonicalization, enveloped-signature and base64 are copied by URI, and XPath transforms
		// are rebuilt from their expressions. Any other transform URI is left out, and XSLT is
		// refused.
		try {
			if (tIn == null)
				return;

			ItemList nList;
			Node n;

			for (int t = 0; t < tIn.getLength(); t++) {

				String transformID = tIn.item(t).getURI();

				if (transformID.compareToIgnoreCase("http://www.w3.org/2002/06/xmldsig-filter2") == 0) {
					// Each XPath child of a Filter 2.0 transform becomes its own Filter 2.0
					// transform in the output, with only the ds prefix bound.
					nList = lookForChilds(tIn.item(t).getElement(), "XPath");

					if (nList == null || nList.getLength() == 0)
						throw new CapiException("XML Transform parsing error", 50025);
					for (int i = 0; i < nList.getLength(); i++) {
						n = nList.item(i);

						// Only the first child text node of the XPath element is read as the
						// expression.
						String xpathExpression = n.getFirstChild().getNodeValue(); // uno
																					// solo...

						String filter = ((Element) n).getAttribute("Filter");

						if (logger.isDebugEnabled())
							print("[addTrasf] XPATH Filter 2.0 filter: " + filter);

						if (logger.isDebugEnabled())
							print("[addTrasf] XPATH Filter 2.0 expr: " + xpathExpression);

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
						} else if (filter != null && filter.compareToIgnoreCase("union") == 0) {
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
					// XPath 1.0 transforms are rebuilt from the first XPath child only.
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

			// Every failure, including the CapiExceptions thrown above, is reported as a copy
			// error with code 50025.
			throw new CapiException("XML Envelope transforms copy error", 50025);
		}
	}

	// check if the reference is over the signed data and
	// if the related Transforms is for ENVELOPED
	// to get the ADD MODE
	// for non reenvelope mode
	private int checkIsEnveloped(Transforms tras) throws CapiException {
		// Returns 1 (ENVELOPED) for an XPath Filter 2.0 subtract of exactly
		// "/descendant::<prefix>:Signature", where the prefix is taken from the Transform element.
		// It returns 2 for the enveloped-signature transform and 0 otherwise. For a Transform
		// element with prefix "ds" the expression must be "/descendant::ds:Signature", matched
		// ignoring letter case but not whitespace. The first matching transform decides.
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
					if (prefix == null || prefix.compareTo("") == 0)
						queryExpr = "/descendant::Signature";
					else
						queryExpr = "/descendant::" + prefix + ":Signature";

					// Only the first XPath child of each Filter 2.0 transform is examined.
					Node n = lookForChild(tras.item(t).getElement(), "XPath");

					if (n == null)
						continue;

					if (n.getFirstChild().getNodeValue().compareToIgnoreCase(queryExpr) == 0) {
						String sub = ((Element) n).getAttribute("Filter");
						if (sub != null && sub.equalsIgnoreCase("subtract"))
							return ENVELOPED; // CounterSignature (ENVELOPED);
					}
				}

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
		// Decides how a co-signature can be added to the signer. DETACHED is the default. Only
		// same-document references ("" or "#…") are examined, in order, and the first decisive one
		// wins: a subtract-all-signatures filter gives ENVELOPED, while enveloped-signature on the
		// whole document, or unreadable transforms, give UNDEFINED.
		int mode = DETACHED;

		if (logger.isDebugEnabled())
			print("[getAddMode] default mode is DETACHED: checking ...");

		// il mode DETACHED si ha se nessuna Reference al contenuto
		// dell'envelope ha una Transform di tipo ENVELOPED

		for (int r = 0; r < reference[signerInfoIndex].length; r++) {
			String URI = reference[signerInfoIndex][r].getURI();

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

					mode = UNDEFINED;
					break;
				}

				// check if the Transform of the reference is
				// ENVELOPED via XPath Filter 2.0 (1),
				// enveloped-signature (2) or
				// none of the above (0)
				int check = checkIsEnveloped(t);
				// An enveloped-signature transform on the whole-document reference would also
				// remove the new signature from the old signer's view. Such a reference cannot be
				// matched by a shared filter, so adding is refused.
				if (check == 2 && URI.equals("")) {
					// trovate transform di tipo ENVELOPED,
					// pero' riferite a tutto il contenuto di
					// un file: non e' possibile determinare
					// la modalita' ENVELOPED

					if (logger.isDebugEnabled())
						print(
								"[getAddMode] mode is undefined : ENVELOPED but not using Xpath transform");

					mode = UNDEFINED;
					break;
				}
				// An enveloped-signature transform on a "#id" reference is not decisive here, and
				// the scan continues.
				if (check == ENVELOPED) {
					if (logger.isDebugEnabled())
						print("[getAddMode] mode is ENVELOPED");

					mode = ENVELOPED;
					break;
				}
			}
		}
		// se nessuna delle Transform trovate riferite
		// al contenuto di un file e' ENVELOPED
		// allora il mode e' default DETACHED

		return mode;
	}

	/**
	 * Number of references in the signer's SignedInfo, counting the SignedProperties and KeyInfo
	 * references.
	 */
	public int getNumReference(int signerInfoIndex) throws CapiException {
		if (status != ST_PARSED)
			throw new CapiException("No parsed enveloped", 50040);

		if (verifiedlist == null || dnlist == null || idlist == null || certlist == null || reference == null)
			throw new CapiException("No signer found", 50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length)
			throw new CapiException("Wrong signer index", 50010);

		if (signerInfoIndex < reference.length) {
			return reference[signerInfoIndex].length;
		} else
			throw new CapiException("Wrong signer index", 50010);
	}

	/**
	 * An index past the end returns null; a negative one reaches the array and is reported as
	 * "Wrong signer index".
	 */
	public Reference getReferenceInfo(int signerInfoIndex, int referenceIndex) throws CapiException {
		if (status != ST_PARSED)
			throw new CapiException("No parsed enveloped", 50040);

		if (verifiedlist == null || dnlist == null || idlist == null || certlist == null || reference == null)
			throw new CapiException("No signer found", 50010);

		if (signerInfoIndex < 0 || signerInfoIndex >= verifiedlist.length)
			throw new CapiException("Wrong signer index", 50010);

		if (reference != null && signerInfoIndex < reference.length) {

			if (reference[signerInfoIndex] == null)
				return null;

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
		// Rebuilds every per-signer array at the size of nodeList, dropping earlier parse results.
		// Each signature is built, checked against its KeyInfo certificate, has its references
		// recorded, and has its ds:Objects scanned by checkXADES. A missing SignedInfo, KeyInfo or
		// X509Data aborts the whole parse, while an invalid signature is only recorded as not
		// verified.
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
		// A slot stays null until checkXADES finds counter-signatures or time stamps for that
		// signer.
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
				// The base URI set so far resolves relative references during verification.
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
				// A missing or unreadable certificate does not abort: the signer stays unverified,
				// with null certificate and DN entries.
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

			// Both names derive from the SignatureMethod URI: "…#rsa-sha256" gives "SHA256" and
			// "RSA-SHA256".
			digestlist[j] = getDigestAlg(sigMethod);
			encdigestlist[j] = getEncryptionAndDigestAlg(sigMethod);

			dsParent[j] = nodeList.item(j).getParentNode();

			idlist[j] = sig.getId();

			boolean verifySignature = false;

			// create a detached file resolver
			int nRef = sig.getSignedInfo().getLength();

			ResolverXMLDetachedFile resDetached = null;

			// Resolvers are tried in the order added: the file resolver, the caller's custom
			// resolvers, then the https resolver.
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

					// The certificate is recorded under this signer's index, ahead of any
					// CertificateValues added later by checkXADES.
					if (certsForSigner.get(j) == null)
						certsForSigner.put(j, new LinkedList<X509Certificate>());

					if (!(certsForSigner.get(j).contains(cX509)))
						certsForSigner.get(j).add(cX509);

					// keep subject's DN
					Certificate crt = new Certificate(certlist[j].getBytes());

					dnlist[j] = crt.getSubjectDN();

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

					// Checks the signature value and reference digests with the KeyInfo public
					// key. Only a true result marks the signer verified.
					verifySignature = sig.checkSignatureValue(cX509.getPublicKey());
				} catch (RuntimeException e) {
					// A RuntimeException with exactly this message becomes code 50052 and aborts
					// the parse; any other RuntimeException aborts with 50025.
					if ("Interrupted by user".equals(e.getMessage()))
						throw new CapiException("Interrupted by user", 50052);

					if (logger.isDebugEnabled())
						logger.debug(e.getMessage(), e);

					throw new CapiException("RuntimeException" + e.getMessage(), 50025);
				} catch (XMLSignatureException ex) {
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

			// Each reference is recorded with its own digest result; a reference whose result
			// cannot be read also marks the whole signature unverified.
			for (int r = 0; r < nRef; r++) {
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

					// The reference whose Type is the ETSI SignedProperties type names the
					// SignedProperties that checkXADES must accept; if several exist, the last one
					// wins.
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

			// Every ds:Object is scanned, so a signer's XAdES data may come from any of them.
			int nObj = sig.getObjectLength();

			for (int obj = 0; obj < nObj; obj++) {
				checkXADES(sig.getObjectItem(obj).getElement(), j, signedPropertiesURI);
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

		// Returns the uppercased text after the last hyphen: "…#rsa-sha256" gives "SHA256",
		// "…#rsa-sha1" gives "SHA1". A URI without a hyphen, or ending with one, gives null.
		int pos = sigMethod.lastIndexOf("-");

		if (pos != (-1) && pos < sigMethod.length() - 1) {
			if (logger.isDebugEnabled())
				print("[getDigestAlg] Digest: "
						+ sigMethod.substring(pos + 1).toUpperCase());

			return sigMethod.substring(pos + 1).toUpperCase();
		} else
			return null;
	}


	////////////////////////////////////////////////////////////////
	// UTILS
	////////////////////////////////////////////////////////////////
	private String getEncryptionAndDigestAlg(String sigMethod)
	{
		// Returns the uppercased fragment after the last '#': "…#rsa-sha256" gives "RSA-SHA256".
		// Without a '#', or with nothing after it, the result is null.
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
	 * Returns the first element child, in document order, whose qualified name ends with the given
	 * text, or null. Any prefix is accepted, but a short suffix can also match a longer name, e.g.
	 * "Properties" would match SignedProperties and UnsignedProperties. father must not be null.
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
	 * Like lookForChild, but collects all matches. It returns null when father has no children at
	 * all, and an empty list when children exist but none match, so callers check both.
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
		
		// Collects XAdES data for signer index from one ds:Object. This covers signing time and
		// signing-certificate data, embedded certificates, CRLs and OCSP responses,
		// counter-signatures that reference this signer's SignatureValue, and signature time
		// stamps. An object without QualifyingProperties is skipped. SignedProperties other than
		// the referenced ones abort the parse.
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
						// Only the first text child of SigningTime is stored.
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
									// A serial that is not a decimal number leaves the entry null;
									// verify then refuses the signer's SigningCertificate.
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
						if (cert != null && sc == null){ // with SigningCertificate too, verify reads its data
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
								// The base64 IssuerSerialV2 text is stored in the issuer-name
								// slot; verify compares only the digest on the V2 path.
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

			// A default XAdES namespace on QualifyingProperties changes how the counter-signature
			// XPath below binds its prefixes.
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
			// These names carry the literal "xades:" prefix, so embedded certificates and
			// revocation values are found only when written with that prefix.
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
				XPathAPI xpath = new XPathAPI();	
				// verifica se il namespace di default è quello relativo alle firme xades, se è così
				// modifica a mano
				if (attrDef != null && attrDef.startsWith("http://uri.etsi.org/01903")){
					if (logger.isDebugEnabled()){
						print("[checkXADES] UnsignedSignatureProperties has Default namespace URI !!");
					}
					Node cloneUspNS = usp.cloneNode(true); 
					((Element)cloneUspNS).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades",attrDef);
					((Element)cloneUspNS).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
					((Element)cloneUspNS).setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi","http://www.w3.org/2001/XMLSchema-instance");
					((Element)cloneUspNS).setAttribute("xsi:schemaLocation", "http://www.w3.org/2000/09/xmldsig# https://www.w3.org/TR/2002/REC-xmldsig-core-20020212/xmldsig-core-schema.xsd");
					cs = xpath.selectNodeList(usp, "xades:CounterSignature[ds:Signature]", cloneUspNS);	
				} else {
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
								// The SignatureValue comes from the top-level signature at the
								// same index. A counter-signature is kept only if one of its
								// references is "#svId" or "#xpointer(id('svId'))".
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
							// A counter-signature that cannot be parsed is skipped, not reported
							// as an error.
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
				// The list is stored even when every candidate was rejected, which makes
				// hasCounterSignature true with zero entries.
				counterSig[index] = new ItemList(vs);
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
			// Every child of UnsignedSignatureProperties whose name ends in SignatureTimeStamp is
			// kept, in document order.
			sts = lookForChilds(usp, "SignatureTimeStamp");

			if (sts != null && sts.getLength() != 0){
				if (logger.isDebugEnabled()){
					print("[checkXADES] Signer " + index + " has: " + sts.getLength() + " SignatureTimeStamps");
				}
				signatureTimeStamp[index] = new Element[sts.getLength()];
				for ( int i = 0; i < sts.getLength(); i++){
					signatureTimeStamp[index][i] = (Element)sts.item(i);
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
	 * Decodes each base64 xades:EncapsulatedX509Certificate and adds it to the signer's
	 * certificate list unless an equal certificate is already there. A decoding failure propagates
	 * and is reported by checkXADES.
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
					if(!certsForSigner.get(index).contains(cert.getInternalCert())) {
						certsForSigner.get(index).add(cert.getInternalCert());
					}
				}
			}
		}
	}

	/**
	 * Looks for OCSP and CRL containers, each with the literal "xades:" prefix; either may be
	 * absent.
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
	 * Each base64 xades:EncapsulatedOCSPValue is decoded through OcspUtils and added to the
	 * signer's list unless an equal response is already present.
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
	 * Each base64 xades:EncapsulatedCRLValue becomes a CRL, and equal CRLs are kept once per
	 * signer.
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
	

  /**
   * Time stamps the canonicalized signature value and adds it to the signature as a
   * xades:SignatureTimeStamp unsigned property
   * 
   * @throws CapiException
   */
  private void addSignatureTimeStamp(MyXMLSignature sig, Document doc) throws CapiException
  {
    // Time-stamps the canonicalized SignatureValue of an already signed sig and stores the token
    // as a new xades:SignatureTimeStamp under UnsignedSignatureProperties, creating any missing
    // parents. The references made by this class cover the content, KeyInfo and SignedProperties,
    // not this unsigned branch, so adding it after signing leaves the signature valid.
    final String s = "[addSignatureTimeStamp] ";

    String signerId = null;
    Element addingSigTimeStamp = null; // element in the signature structure
                                       // where to put the time stamp

    byte[] timeStampToken;

    if (logger.isDebugEnabled())
      print(s + "getting Time Stamp Token from TSA ...");

    timeStampToken = null;

    try
    {
      // analyze the Signature structure
      Element sv = (Element) lookForChild(sig.getElement(), "SignatureValue");

      // The SignatureValue needs an Id, built from the signature-value prefix and the signature's
      // Id when missing, so the time stamp can be tied to it.
      String svId = sv.getAttribute("Id");
      if (svId == null || svId.equals(""))
      {
        svId = XadesConstants.labelPrefixSignaturevalue + sig.getElement().getAttribute("Id");
        sv.setAttributeNS(null, "Id", svId);
        sv.setIdAttribute("Id", true);
        logger.info("[addSigner] Signature Value Id setted to: " + svId);
      }
      else
        logger.info("[addSigner] Signature Value Id is: " + svId);

      // we have to canonicalize signatureValue element to time stamp it and not the byte array

      Canonicalizer canonicalizer = Canonicalizer.getInstance(XadesConstants.canonicalizerWithCommURL);
      // The canonical bytes of the SignatureValue element are stamped rather than the raw
      // signature bytes; getSignatureTimeStamp rebuilds the same bytes to check a token.
      byte[] canonicalizedsigValue = canonicalizer.canonicalizeSubtree(sv);

      // get the time stamp token from the TSA
      timeStampToken = getTimeStamp(canonicalizedsigValue);
    }
    catch (CapiException e)
    {
      // Every failure while getting the token becomes code 50053, and a CapiException keeps only
      // its message.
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

    if (timeStampToken == null)
      throw new CapiException("An error occurred getting Time Stamp Token from TSA", 50053);

    if (logger.isDebugEnabled())
      print(s + "Time Stamp Token received from TSA.");

    Util util = new Util();
    String tstampPEM = util.base64EncodeStr(timeStampToken);

    if (logger.isDebugEnabled())
      print(s + "Time Stamp Token has been base64 encoded.");

    // the node QualifyingProperties
    Element qp;

    if (logger.isDebugEnabled())
      print(s + "SignatureTimeStamp node preparing ...");

    try
    {

      // check the Id attribute
      signerId = sig.getId();
      if (signerId == null || signerId.equals(""))
      {
        long time = System.currentTimeMillis();
        signerId = XadesConstants.labelPrefixSignerRnd + time;
        sig.setId(signerId);
      }

      // check if the signature already contains the ds:Object element with
      // xades:QualifyingProperties element

      int nObj = sig.getObjectLength();

      // An existing QualifyingProperties in any ds:Object is reused, so the time stamp joins the
      // signed properties built by addSignTime.
      qp = null;
      for (int j = 0; j < nObj; j++)
      {
        ObjectContainer object = sig.getObjectItem(j);
        qp = (Element) lookForChild(object.getElement(), "QualifyingProperties");
        if (qp != null)
          break;
      }

      if (qp == null)
      {
        // create structure if not already present
        if (logger.isDebugEnabled())
          print(s + "ds:Object not found: creating now...");

        // No XAdES object exists yet: the full chain is built with the xades prefix and attached
        // in a new ds:Object.
        qp = doc.createElement("xades:QualifyingProperties");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xades", "http://uri.etsi.org/01903/v1.3.2#");
        qp.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:xsi",
            "http://www.w3.org/2001/XMLSchema-instance");
        qp.setAttribute("xsi:schemaLocation",
            "http://uri.etsi.org/01903/v1.3.2# http://uri.etsi.org/01903/v1.3.2/XAdES.xsd");
        qp.setAttributeNS(null, "Target", "#" + signerId);

        Element up = doc.createElement("xades:UnsignedProperties");
        qp.appendChild(up);
        Element usp = doc.createElement("xades:UnsignedSignatureProperties");
        up.appendChild(usp);
        addingSigTimeStamp = doc.createElement("xades:SignatureTimeStamp");
        usp.appendChild(addingSigTimeStamp);

        ObjectContainer obj = new ObjectContainer(doc);
        obj.setXPathNamespaceContext("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        obj.appendChild(qp);
        sig.getElement().appendChild(obj.getElement());
      }
      else
      {
        // if already present analyze its content
        // and therefore the insert point of the time stamp
        // find element UnsignedProperties
        Node up = lookForChild(qp, "UnsignedProperties");
        if (up == null)
        {
          // add structure if not already present
          if (logger.isDebugEnabled())
            print(s + "UnsignedProperties not found: creating now...");

          up = doc.createElement("xades:UnsignedProperties");
          qp.appendChild(up);
          Element usp = doc.createElement("xades:UnsignedSignatureProperties");
          up.appendChild(usp);
          addingSigTimeStamp = doc.createElement("xades:SignatureTimeStamp");
          usp.appendChild(addingSigTimeStamp);
        }
        else
        {
          // find element UnsignedSignatureProperties
          Node usp = lookForChild(up, "UnsignedSignatureProperties");
          if (usp == null)
          {
            if (logger.isDebugEnabled())
              print(s + "UnsignedSignatureProperties not found: creating now...");
            // create structure if not already present
            usp = doc.createElement("xades:UnsignedSignatureProperties");
            up.appendChild(usp);
            addingSigTimeStamp = doc.createElement("xades:SignatureTimeStamp");
            usp.appendChild(addingSigTimeStamp);
          }
          else
          {
            // Existing time stamps are kept, and each call appends one more SignatureTimeStamp.
            addingSigTimeStamp = doc.createElement("xades:SignatureTimeStamp");
            usp.appendChild(addingSigTimeStamp);
          }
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

    try
    {

      if (logger.isDebugEnabled())
        print(s + "setting CanonicalizationMethod...");
      // let's go on with the EncapsulatedTimeStamp
      Element can = doc.createElement("ds:CanonicalizationMethod");
      // The CanonicalizationMethod and the Encoding written here are read back by
      // getSignatureTimeStamp and getTimeStamp.
      can.setAttributeNS(null, "Algorithm", "http://www.w3.org/2006/12/xml-c14n11#WithComments");
      addingSigTimeStamp.appendChild(can);

      if (logger.isDebugEnabled())
        print(s + "setting EncapsulatedTimeStamp...");

      Element encTimeStamp = doc.createElement("xades:EncapsulatedTimeStamp");
      encTimeStamp.setAttributeNS(null, "Encoding", "http://uri.etsi.org/01903/v1.2.2#DER");
      addingSigTimeStamp.appendChild(encTimeStamp);

      if (logger.isDebugEnabled())
        print(s + "setting Base64TimeStamp...to: " + tstampPEM);
      Text textNode = doc.createTextNode(tstampPEM);
      encTimeStamp.appendChild(textNode);
      if (logger.isDebugEnabled())
        print(s + "SignatureTimeStamp generated.");
    }
    catch (Exception e)
    {
      if (logger.isDebugEnabled())
        print(s + "Error generating SignatureTimeStamp" + e.getMessage());
      logger.debug(e.getMessage(), e);
      throw new CapiException("Error generating SignatureTimeStamp", 50023);
    }

    return;

  }

  /**
   * Obtains a DER time-stamp token for message. A DTSClient, when set, handles the whole exchange.
   * Otherwise a request is built with a random 64-bit nonce, posted to TSA (through the
   * HttpsClient if set, else plain HTTP), and the response is reduced to its token.
   */
  private byte[] getTimeStamp(byte[] message) throws CapiException
  {
    final String s = "[getTimeStamp] ";

    BigInteger nonce = new BigInteger(64, new Random());

    ByteArrayInputStream TSReq = null;

    String tsr = null;
    try
    {

      if (TSAClient != null)
      {
        // The DTSClient result is re-encoded with the same toByteArray(false, true) call used on
        // the HTTP response below.
        return TSAClient.timeStamp(TSApolicy, TSAhashAlgorithm, message, nonce, TSAcertReq).toByteArray(false, true);
      }

      Client cli = new Client();
      // The request is returned base64-encoded and decoded before posting.
      tsr = cli.getRequest(TSApolicy, TSAhashAlgorithm, message, false, nonce, TSAcertReq);

      if (logger.isDebugEnabled())
        print(s + "generated TSReq");

      TSReq = new ByteArrayInputStream(Util.base64DecodeStr(tsr));

    }
    catch (IllegalParamException e)
    {
      throw new CapiException("Error generating TSReq", 50040);
    }
    catch (CapiException e)
    {
      if (logger.isDebugEnabled())
        print(s + "Error generating TSReq");
      throw e;
    }
    catch (IOException e)
    {
      throw new CapiException("Error sending TSReq", 50040);
    }
    catch (InterruptedException e)
    {
      // Restores the thread's interrupt flag before reporting the failure.
      Thread.currentThread().interrupt();
      throw new CapiException("Error sending TSReq", 50040);
    }

    byte[] XMLSignatureTS = null;

    if (logger.isDebugEnabled())
      print(s + "trying send TSA Request ...");

    try
    {

      if (TSAhttps != null)
      {
        XMLSignatureTS = TSAhttps.doPost(TSA, "application/timestamp-query", TSReq, null);
      }
      else
      {
        HTTP_URLConnection u = new HTTP_URLConnection();
        XMLSignatureTS = u.doPost(TSA, "application/timestamp-query", Util.base64DecodeStr(tsr), TSABasicAuthUser,
            TSABasicAuthPassword);
      }
      // the answer is a TimeStampResp: keep its token only, as the DTSClient path does
      if ((XMLSignatureTS != null) && (XMLSignatureTS.length > 0))
        XMLSignatureTS = new TimeStampToken(XMLSignatureTS).toByteArray(false, true);

    }
    catch (CapiException c)
    {
      if (logger.isDebugEnabled())
        print(s + "Error sending TSReq");
      throw c;
    }
    catch (Exception c)
    {
      c.printStackTrace();
      if (logger.isDebugEnabled())
        print(s + "Error sending TSReq");
      // Posting failures that are not CapiExceptions become code 91007 with the cause's message.
      throw new CapiException("Exception posting TSReq using HTTP_URLConnection: " + c.getMessage(), 91007);
    }

    // An empty or missing answer gives code 50040.
    if ((XMLSignatureTS == null) || (XMLSignatureTS.length == 0))
      throw new CapiException("Null response from TSA", 50040);

    if (logger.isDebugEnabled())
      print(s + "received Time Stamp Token form TSA.");

    return XMLSignatureTS;

  }

  protected void print(String s)
  {
    // All debug output goes through the class logger with this prefix; callers check
    // isDebugEnabled first.
    logger.debug("[SignedXMLEnvelope] " + s);
  }

  /**
   * Inserts an indentation text node, then the child, and, for the last child, a closing text
   * node, so the parent's end tag lines up.
   */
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

  private static void appendChild(Node parentNode, Node childNode, int tabCount, boolean isLastNode, Document doc)
  {
    // Same layout as the ObjectContainer version, for plain DOM parents.
    Node[] nodes = getNodes(tabCount, isLastNode, doc);
    parentNode.appendChild(nodes[0]);
    parentNode.appendChild(childNode);
    if (isLastNode)
    {
      parentNode.appendChild(nodes[1]);
    }
  }

  /**
   * Builds a text node of newline plus tabCount tabs, and, when isLastNode, a second one with one
   * tab fewer. With tabCount 3 the nodes hold "\n\t\t\t" and "\n\t\t". The second slot is null for
   * non-last children.
   */
  private static Node[] getNodes(int tabCount, boolean isLastNode, Document doc)
  {
    Node n1, n2 = null;
    String s1, s2;
    String n = "\n";
    for (int t = 0; t < tabCount; t++)
    {
      n = n.concat("\t");
    }
    s1 = n;
    n1 = doc.createTextNode(s1);
    if (isLastNode)
    {
      n = "\n";
      if (isLastNode)
      {
        for (int t = 0; t < tabCount - 1; t++)
        {
          n = n.concat("\t");
        }
      }
      else
      {
        n = s1;
      }
      s2 = n;
      n2 = doc.createTextNode(s2);
    }
    Node[] nodes = new Node[2];
    nodes[0] = n1;
    nodes[1] = n2;
    return nodes;
  }

  /**
   * Serializes the signature element at the given index, with no XML declaration, into UTF-8 bytes.
   */
  public byte[] getRawSignature(int index)
  {
    // Serializes the top-level signature at index with the document's DOM Load/Save serializer,
    // without an XML declaration, as UTF-8 bytes. There is no status or range check here.
    DOMImplementationLS impl = (DOMImplementationLS) parsedDoc.getImplementation();
    LSSerializer serializer = impl.createLSSerializer();
    serializer.getDomConfig().setParameter("xml-declaration", false);
    return serializer.writeToString(signatureList.item(index)).getBytes(StandardCharsets.UTF_8);
  }

  // -------------------------------------------------------------------------------------------
  // certificates, CRLs and BasicOCSPResp retrieving methods
  // -------------------------------------------------------------------------------------------

  /**
   * Return the list fo certificates for the specified signer.
   * 
   * @param signerInfoIdex the index of the signer to retrieve certificates from
   * @return a LinkedList of X509Certificate objects
   * @throws Exception if an error occurs
   */
  public LinkedList<X509Certificate> getCertificates(int signerInfoIdex) throws Exception
  {
    // Returns the internal list for the signer, or null when no certificate was recorded for that
    // index.
    return certsForSigner.get(signerInfoIdex);
  }

  /**
   * Returns a list of decoded CRL objects.
   * 
   * @param signerInfoIdex the index of the signer to retrieve CRLs from
   * @return a LinkedList of CRL objects
   * @throws CapiException if a CAPI level error occurs
   * @throws CRLException if a format erro occurs
   * @throws CMSException if a cms format error occurs
   */
  public LinkedList<CRL> getCRLS(int signerInfoIdex) throws CapiException, CRLException, CMSException
  {
    // Returns the signer's decoded CRLs, or null when the signer had no xades:CRLValues.
    return crlsForSigner.get(signerInfoIdex);
  }

  /**
   * Return a list of decoded BasicOCSPResp object contained in the envelope
   * 
   * @param signerInfoIdex the index of the signer to retrieve Basic OCSP Responses from
   * @return a LinkedList of BasicOCSPResp objects
   * @throws CMSException if a cms format error occurs
   * @throws CRLException if a format erro occurs
   */
  public LinkedList<BasicOCSPResp> getBasicOCSPResponses(int signerInfoIdex) throws CMSException, CRLException
  {
    // Returns the signer's OCSP responses, or null when none were embedded.
    return ocspsForSigner.get(signerInfoIdex);
  }

  /**
   * Returns true if a signing certificate property was found for the signer
   * 
   * @param signerInfoIndex the index of the signer
   * @return true if a SigningCertificate or SigningCertificateV2 is found, false otherwise
   */
  public boolean hasSigningCertificate(int signerInfoIndex)
  {
    // Reads the flag arrays allocated by parseNodeList, so it needs a parsed envelope and an index
    // within the signer list.
    return (signingCert[signerInfoIndex] || signingCertV2[signerInfoIndex]);
  }

}
