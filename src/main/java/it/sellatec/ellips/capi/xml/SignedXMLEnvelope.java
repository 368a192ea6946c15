package it.sellatec.ellips.capi.xml;

import internal.xmlsec.org.apache.xml.security.Init;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import internal.xmlsec.org.apache.xml.security.signature.Reference;
import internal.xmlsec.org.apache.xml.security.transforms.Transforms;
import internal.xmlsec.org.apache.xml.security.transforms.params.XPath2FilterContainer;
import internal.xmlsec.org.apache.xml.security.utils.XMLUtils;
import internal.xmlsec.org.apache.xml.security.utils.resolver.ResourceResolverSpi;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.ProvUtils;
import it.sellatec.ellips.capi.core.TokenSpi;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.HttpsClient;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ProgressMonitor;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.xpath.XPathAPI;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.ProcessingInstruction;

/**
 * This class manages SignedXML envelopes.
 */
public class SignedXMLEnvelope {
	/**
	 * The document element of the input stream.
	 */
	private Document parsedDoc=null;
	/**
	 * One entry per top-level signature, in the order of signatureList. It holds the node under
	 * which an enveloped co-signature is appended.
	 */
	private Node[] dsParent=null;
	/**
	 * reference[i] holds the references of signer i, in document order.
	 */
	private Reference[][] reference;
	private String canonicalizerOfSignedInfo="http://www.w3.org/2006/12/xml-c14n11#WithComments";
	/**
	 * NodeList which holds all Signature elements.
	 */
	private NodeList signatureList=null;
	private String referredStylesheet=null;
	private ProcessingInstruction nodeStylesheet=null;
	private String baseUri="";
	private boolean isCounterSignedEnvelope=false;
	private Element nsctx=null;
	/**
	 * When set, addSigner adds a signature timestamp after signing.
	 */
	private String TSA=null;
	private ResolverXMLDetachedHTTPS resolverDirectHTTPS=null;
	/**
	 * Digest used for every new reference. A sha1 URI also switches the signature algorithm to
	 * RSA-SHA1.
	 */
	private String msgDigestToBeUsed="http://www.w3.org/2001/04/xmlenc#sha256";
	/**
	 * The ProgressMonitor passed in to the constructor.
	 */
	private ProgressMonitor progressMonitor=null;
	private String[] note=null;

	/**
	 * A list of ResourceResolverSpi objects.
	 */
	private List<ResourceResolverSpi> detachedResolvers=null;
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
	private static final int UNDEFINED=0;
	private static final int SIGNEDPROPERTIES=4;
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

	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param baseURI the URI to set as CWD for verification of relative URIs
	 * @param https an HTTPS wrapper (if HTTPS is needed)
	 * @param progMonitor for showing progress status
	 * @param notes notes
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,String baseURI,HttpsClient https,ProgressMonitor progMonitor,String notes[]) throws CapiException {
		// The constructor with detachedResolvers set to null performs the whole parse.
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
		// A null baseURI keeps the empty default, so relative references resolve against nothing.
		if (baseURI!=null)
			setBaseURI(baseURI);
		status=-1;
		// The security provider and the XML security library must be initialised before any
		// signature object is built.
		ProvUtils.initializeSecurityProvider();
		Init.init();
		if (logger.isDebugEnabled()) {
			print("done init..");
		}
		if (logger.isDebugEnabled()) {
			print("loading XML envelope...");
		}

		try {
			DocumentBuilderFactory dbf=DocumentBuilderFactory.newInstance();
			try {
				dbf.setNamespaceAware(true);
				// External general and parameter entities and external DTDs are switched off, so
				// parsing never fetches outside resources. As a side effect no ID attribute types
				// come from a DTD, which is why Id attributes are declared by hand further down.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd",false);
			} catch (ParserConfigurationException se){
				if (logger.isDebugEnabled())
					logger.debug(se.getMessage(),se);
				throw new CapiException("XML SAXNotRecognized", 50040);
			}
			boolean isValidated=false;
			if (!isValidated) {
				// parse the document
				try {
					DocumentBuilder db=dbf.newDocumentBuilder();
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
			// Same-document references such as "#id" are resolved through getElementById. That
			// only finds attributes marked as type ID, and without a DTD nothing is marked. Each
			// element a reference may point at has to be registered here, before any signature is
			// read.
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
			// Namespace-aware lookup, which matches SignedProperties in the v1.3.2 namespace
			// whatever prefix it uses.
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

			// This element is never inserted into the tree. It only supplies the ds and xades
			// prefix bindings used by the XPath expressions.
			nsctx=parsedDoc.createElement("nsctx");
			nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:ds","http://www.w3.org/2000/09/xmldsig#");
			nsctx.setAttributeNS("http://www.w3.org/2000/xmlns/","xmlns:xades","http://uri.etsi.org/01903/v1.3.2#");

			try {
				// Only outermost Signature elements count as signers. A Signature nested inside
				// another one (for example a countersignature) is left out, so index i in every
				// per-signer array refers to the i-th top-level signature.
				signatureList=xpathSupport.selectNodeList(parsedDoc,"//ds:Signature[not(ancestor::ds:Signature)]",nsctx);
			} catch (TransformerException e) {
				throw new CapiException("TransformerException getting Signature Nodes",50001);
			}

			if (signatureList.getLength()==0)
				throw new CapiException("Envelope not signed",50001);
			// job extra, save progress monitor and extra resolvers
			if (https!=null) {
				resolverDirectHTTPS=new ResolverXMLDetachedHTTPS();
				resolverDirectHTTPS.engineSetHttpsClient(https);
			}
			progressMonitor=progMonitor;
			note=notes;
			this.detachedResolvers=detachedResolvers;
		}
		catch (CapiException se){
			throw se;
		}

		parseNodeList(signatureList);
		// status becomes DETACHED only after every signature has parsed. addSigner uses it as the
		// "envelope parsed" flag, and until then it stays -1.
		status=SignedXMLEnvelope.DETACHED;
	}

	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param baseURI the URI to set as CWD for verification of relative URIs
	 * @param https an HTTPS wrapper (if HTTPS is needed)
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,String baseURI,HttpsClient https) throws CapiException {
		this(infile, baseURI,https,null,null,null);
	}



	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param baseURI the URI to set as CWD for verification of relative URIs
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,String baseURI) throws CapiException {
		this(infile, baseURI,null);
	}
	/** Parses an XMLDSIG signed envelope.
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param https an HTTPS wrapper (if HTTPS is needed)
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,HttpsClient https) throws CapiException {
		this(infile, null,https);
	}

	/**
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile) throws CapiException {
		this(infile, null,null);
	}

	/**
	 * @param infile an input stream containing the XMLDSIG Envelope
	 * @param detachedResolvers a list of ResourceResolverSpi objects.
	 * @throws CapiException on parser error of envelope or it has no signature(s) or any organic error.
	 */
	public SignedXMLEnvelope(InputStream infile,List<ResourceResolverSpi>detachedResolvers) throws CapiException {
		this(infile, null,null,null,null,detachedResolvers);
	}
	
	private void lookForPI(Document doc) {
		//extract the various processing instructions
		dumpPI(doc);
	}

	/**
	 * Walks the whole tree depth-first, so PIs inside elements are inspected as well as those in
	 * the prolog.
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
			// Only a stylesheet PI in the prolog (parent is the document) is kept as a node. The
			// href is recorded for any xml-stylesheet PI found, and the last one seen wins.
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
		// withSigningTime is ignored, and the current time is always used.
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
		if (alias==null)
			throw new CapiException("Null alias",1001);
		if (status!=SignedXMLEnvelope.DETACHED)
			throw new CapiException("No parsed enveloped",50040);
		if (isCounterSignedEnvelope)
			throw new CapiException("This addSigner is unsuitable for CounterSignature ",50040);
		// A signer with no references leaves nothing to co-sign, so it is refused before any
		// credential is read.
		if (this.getNumReference(signerInfoIndex)<=0)
			throw new CapiException("signer has no references",50010);
		int addMode=getAddMode(signerInfoIndex);
		// UNDEFINED means the previous signer used a transform that adding a new signature would
		// break, so the operation is refused.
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
			// The token's certificate is re-parsed into an X509Certificate for the KeyInfo, and
			// wrapped again in cert_int for the isRsVerifyed check.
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
			// The RSA signature algorithm follows the digest: a sha1 digest gives rsa-sha1, and
			// any other digest gives rsa-sha256. SignedInfo is canonicalised with C14N 1.1 with
			// comments.
			MyXMLSignature sig=new MyXMLSignature(this.parsedDoc,baseUri,
						msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1")==0?
								"http://www.w3.org/2000/09/xmldsig#rsa-sha1":
								"http://www.w3.org/2001/04/xmldsig-more#rsa-sha256",canonicalizerOfSignedInfo);
			ResolverXMLDetachedFile resDetached=new ResolverXMLDetachedFile();
			sig.getSignedInfo().addResourceResolver(resDetached);
			if (addMode==ENVELOPED){
				if (logger.isDebugEnabled()) {
					print("[addSigner] Adding XML ENVELOPED signature..");
				}
				// In enveloped mode the new signature becomes a sibling of the previous signer's
				// Signature, under the same parent.
				dsParent[signerInfoIndex].appendChild(sig.getElement());
			} else {
				if (logger.isDebugEnabled()) {
					print("[addSigner] Adding XML DETACHED signature..");
				}
				String rootName=this.parsedDoc.getDocumentElement().getTagName();
				// A document has exactly one root. When the root is itself a Signature, the new
				// signature cannot be appended beside it. The old root is therefore cloned and
				// wrapped, together with the new one, in a new Envelope element that replaces it.
				if ( (rootName.endsWith(":Signature"))||(rootName.compareToIgnoreCase("Signature")==0)
					 ){
					Node oldroot=this.parsedDoc.getDocumentElement();
					Node dsClone=this.parsedDoc.getDocumentElement().cloneNode(true);
					// The wrapper element is created without a namespace.
					Node root=this.parsedDoc.createElement("Envelope");
					root.appendChild(dsClone);
					root.appendChild(sig.getElement());
					this.parsedDoc.replaceChild(root,oldroot);
				} else {
					this.parsedDoc.getDocumentElement().appendChild(sig.getElement());
				}
			}
			if (signerId!=null)
				sig.setId(signerId);
			// The signing time goes into the signed properties and must exist before sign()
			// computes the digests.
			this.addSignTime(sTime, sig, this.parsedDoc, cert);
			if (logger.isDebugEnabled()) {
				print("[addSigner] Adding References and Transforms ...");
			}
			// The new signature reuses the previous signer's data references. The previous
			// SignedProperties and KeyInfo references belong to that signer and are skipped.
			// addSignTime and addKeyInfoAndReference add this signer's own references.
			for (int r=0;r<this.reference[signerInfoIndex].length;r++)
			{
				// ignore SignedProperties and KeyInfo references
				if ( (this.reference[signerInfoIndex][r].getType().startsWith("http://uri.etsi.org/01903") &&
					 this.reference[signerInfoIndex][r].getType().endsWith("#SignedProperties"))|| (this.reference[signerInfoIndex][r].getURI().startsWith("#KeyInfo-")) )
					continue;
				String URI=this.reference[signerInfoIndex][r].getURI();
				Transforms transforms=this.reference[signerInfoIndex][r].getTransforms();
				if (transforms!=null && transforms.getLength()>0) {
					Transforms copiedTransforms=new Transforms(this.parsedDoc);
					// An enveloped-signature transform would only remove the new Signature. It is
					// replaced by an XPath Filter 2 subtract of every ds:Signature, so the digest
					// leaves out all signatures, including ones added later, and earlier
					// signatures stay valid.
					if (checkIsEnveloped(transforms)==ENVELOPED) {
						if (logger.isDebugEnabled()) {
							print("[addSigner] Adding Transform Enveloped multisigner ...");
						}
						XPath2FilterContainer x2=XPath2FilterContainer.newInstanceSubtract(this.parsedDoc, "/descendant::ds:Signature");
						x2.setXPathNamespaceContext("ds","http://www.w3.org/2000/09/xmldsig#");
						copiedTransforms.addTransform("http://www.w3.org/2002/06/xmldsig-filter2",x2.getElement());
					} else {
						copyTransforms(transforms,copiedTransforms,this.parsedDoc);
					}
					// The new reference uses the same URI, with transforms copied or rewritten,
					// and is digested with the configured algorithm.
					sig.addDocument(URI,copiedTransforms,this.msgDigestToBeUsed);
				} else sig.addDocument(URI,null,this.msgDigestToBeUsed);
			}
			// The prolog stylesheet is referenced too, so the rendering of the data is covered by
			// the signature.
			if (this.referredStylesheet!=null) {
				sig.addDocument(referredStylesheet,null,this.msgDigestToBeUsed);
			}

			this.addKeyInfoAndReference(sig, cert, this.parsedDoc);
			
			Provider ac_prov=ProvUtils.retriveBestProviderForKey(privateKey);
			// When the certificate reports isRsVerifyed, verifiedSign is used, always with
			// SHA256withRSA, whatever digest is configured.
			if (!cert_int.isRsVerifyed())
			{
				if (msgDigestToBeUsed.compareTo("http://www.w3.org/2000/09/xmldsig#sha1")==0 )
					sig.sign(privateKey,ac_prov,"SHA1withRSA");
				else
					sig.sign(privateKey,ac_prov,"SHA256withRSA");
			}
			else sig.verifiedSign(privateKey,ac_prov,"SHA256withRSA");
			// The timestamp is taken over the finished signature value, so it has to come after
			// signing.
			if (this.TSA!=null)
				this.addSignatureTimeStamp(sig, this.parsedDoc);

			XMLUtils.outputDOM(this.parsedDoc,out);
			// The caller's stream is closed here on success, so out cannot be written to after
			// this call.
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
			throw new CapiException("An encoding or IO error during envelope operation occurred",50025);
		}

	}
	
}
