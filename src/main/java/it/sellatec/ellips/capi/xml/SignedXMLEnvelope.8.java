package it.sellatec.ellips.capi.xml;
import internal.xmlsec.org.apache.xml.security.c14n.CanonicalizationException;
import internal.xmlsec.org.apache.xml.security.c14n.Canonicalizer;
import internal.xmlsec.org.apache.xml.security.c14n.InvalidCanonicalizerException;
import internal.xmlsec.org.apache.xml.security.signature.MyXMLSignature;
import internal.xmlsec.org.apache.xml.security.signature.ObjectContainer;
import internal.xmlsec.org.apache.xml.security.signature.Reference;
import internal.xmlsec.org.apache.xml.security.signature.XMLSignatureException;
import internal.xmlsec.org.apache.xml.security.utils.resolver.ResourceResolverSpi;

import it.sellatec.ellips.capi.core.CRL;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.Client;
import it.sellatec.ellips.capi.dts.DTSClient;
import it.sellatec.ellips.capi.dts.util.IllegalParamException;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.net.HTTP_URLConnection;
import it.sellatec.ellips.capi.xades.XadesConstants;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.swing.ProgressMonitor;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cms.CMSException;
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
 * Holds the parsed or signed XML signature envelope together with per-signer data; the per-signer
 * arrays and maps are all indexed by signer position.
 */
public class SignedXMLEnvelope
{

  // logger
  private static final Logger logger = Trace.getLogger("SignedEnvelope");

  // Certificates for every signer
  private HashMap<Integer, LinkedList<X509Certificate>> certsForSigner = new HashMap<Integer, LinkedList<X509Certificate>>();
  /**
   * HashMap containing LinkedList of decoded CRL objects. One Linked List for every SignerInfo. Each LinkedList contains the
   * CRLs for the certificates chain of the signer.
   */
  // CRL for every signer
  private HashMap<Integer, LinkedList<CRL>> crlsForSigner = new HashMap<Integer, LinkedList<CRL>>();

  // Basic OCSP Responses for every signer
  private HashMap<Integer, LinkedList<BasicOCSPResp>> ocspsForSigner = new HashMap<Integer, LinkedList<BasicOCSPResp>>();

  /**
   * Time stamps the canonicalized signature value and adds it to the signature as a
   * xades:SignatureTimeStamp unsigned property
   * 
   * @throws CapiException
   */
  private void addSignatureTimeStamp(MyXMLSignature sig, Document doc) throws CapiException
  {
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

      String svId = sv.getAttribute("Id");
      // Both a null and an empty Id are treated as missing; the generated Id is the prefix
      // followed by the signature element Id, and it is registered as an ID attribute so it can be
      // found by reference.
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

      Canonicalizer signed = Canonicalizer.getInstance(XadesConstants.canonicalizerWithCommURL);
      // The subtree is canonicalized after the Id attribute has been set, so the time stamped
      // bytes include that Id; changing the Id later would make the token cover different bytes.
      byte[] canonicalizedsigValue = signed.canonicalizeSubtree(sv);

      // get the time stamp token from the TSA
      timeStampToken = getTimeStamp(canonicalizedsigValue);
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

    // A null token is only possible here if the time stamp call returned null without throwing.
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
      // A missing signature Id is replaced by a prefix plus the current time in milliseconds,
      // because the QualifyingProperties Target attribute below must point to it as "#" + Id.
      if (signerId == null || signerId.equals(""))
      {
        long time = System.currentTimeMillis();
        signerId = XadesConstants.labelPrefixSignerRnd + time;
        sig.setId(signerId);
      }

      // check if the signature already contains the ds:Object element with
      // xades:QualifyingProperties element

      int nObj = sig.getObjectLength();

      qp = null;
      // Only the first ds:Object holding a QualifyingProperties child is used; any later ones are
      // ignored.
      for (int j = 0; j < nObj; j++)
      {
        ObjectContainer object = sig.getObjectItem(j);
        qp = (Element) lookForChild(object.getElement(), "QualifyingProperties");
        if (qp != null)
          break;
      }

      // Each branch below creates only the levels that are missing, and every branch ends with a
      // new SignatureTimeStamp appended as the last child of UnsignedSignatureProperties, so
      // addingSigTimeStamp is never null after this block.
      if (qp == null)
      {
        // create structure if not already present
        if (logger.isDebugEnabled())
          print(s + "ds:Object not found: creating now...");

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
            // An existing UnsignedSignatureProperties element keeps its previous children, and the
            // new time stamp is added after them.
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
      // This algorithm URI is the same one used for the SignedInfo canonicalizer default, and it
      // declares how the time stamped SignatureValue is to be canonicalized.
      can.setAttributeNS(null, "Algorithm", "http://www.w3.org/2006/12/xml-c14n11#WithComments");
      addingSigTimeStamp.appendChild(can);

      if (logger.isDebugEnabled())
        print(s + "setting EncapsulatedTimeStamp...");

      Element encTimeStamp = doc.createElement("xades:EncapsulatedTimeStamp");
      // The token bytes are DER and are stored base64 encoded in the text node below.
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

  private byte[] getTimeStamp(byte[] message) throws CapiException
  {
    final String s = "[getTimeStamp] ";

    // The nonce is a random 64-bit non-negative value (0 to 2^64-1) sent in the request, so each
    // time stamp request carries its own value.
    BigInteger nonce = new BigInteger(64, new Random());

    ByteArrayInputStream TSReq = null;

    String tsr = null;
    try
    {

      // When a DTS client is configured it builds, sends and parses the request itself, and its
      // token is returned directly; the HTTP request path below is skipped entirely.
      if (TSAClient != null)
      {
        return TSAClient.timeStamp(TSApolicy, TSAhashAlgorithm, message, nonce, TSAcertReq).toByteArray(false, true);
      }

      Client cli = new Client();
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
      throw new CapiException("Error sending TSReq", 50040);
    }

    byte[] XMLSignatureTS = null;

    if (logger.isDebugEnabled())
      print(s + "trying send TSA Request ...");

    try
    {

      // The configured HTTPS client takes the request as a stream, while the plain connection
      // below takes the decoded bytes again and may add basic authentication credentials.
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
      throw new CapiException("Exception posting TSReq using HTTP_URLConnection: " + c.getMessage(), 91007);
    }

    // An empty body is treated the same as no body, so callers never receive a zero-length token.
    if ((XMLSignatureTS == null) || (XMLSignatureTS.length == 0))
      throw new CapiException("Null response from TSA", 50040);

    if (logger.isDebugEnabled())
      print(s + "received Time Stamp Token form TSA.");

    return XMLSignatureTS;

  }

  private Document parsedDoc = null;

  private String[] signingTime = null;

  private boolean[] signingCert = null;
  private boolean[] signingCertV2 = null;

  private String[] signingCertDigestMethod = null;
  private String[] signingCertDigestValue = null;
  private String[] signingCertIssuerSerialName = null;
  private BigInteger[] signingCertIssuerSerialNumber = null;

  private ItemList[] counterSig = null;

  private Element[][] signatureTimeStamp = null;

  private String[] idlist = null; // needed to find the ds:object signature
                                  // reference for XMLDSignature profile

  private Node[] dsParent = null; // ds:Signature parent is needed to find the
                                  // ds:object signature reference for XMLDSignature
                                  // profile

  private String[] dnlist = null; // needed to find the ds:keyinfo subject name
                                  // of the signer

  private String[] certlist = null; // needed to find the ds:keyinfo cert of the
                                    // signer

  private String[] digestlist = null;// needed to find the result of the
                                     // message-digest of envelope
  private String[] encdigestlist = null; /*
                                          * needed to find the result of the encrypted
                                          * message-digest of envelope
                                          */
  private boolean[] verifiedlist = null;/*
                                         * needed to find if a signature has been correctly
                                         * verified
                                         */

  private boolean referencedIsVerified[][] = null;/*
                                                   * needed to find if a referenced object has been
                                                   * correctly verified
                                                   */

  private Reference reference[][]; /*
                                    * needed to find informations about the referenced
                                    * objects
                                    */
  private String canonicalizerOfSignedInfo = "http://www.w3.org/2006/12/xml-c14n11#WithComments";

  private String mimetype = "text/xml";

  private String encoding = "UTF-8";

  /**
   * This is the upper limit on transforms read for each reference; transformNum counts the
   * transforms actually found.
   */
  private int maxTransformNum = 5; /* maximum number of transforms per reference */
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

  private NodeList signatureList = null;

  private String referredStylesheet = null;
  private ProcessingInstruction nodeStylesheet = null;

  private String baseUri = "";

  private boolean isCounterSignedEnvelope = false; // false initially

  protected int signerIndexToBeCSigned = 0; // store the signerinfo to be
                                            // counter signed
  private MyXMLSignature signatureToBeCSigned = null; // store the signature to be
                                                      // counter signed
  protected Element counterSignatureElem = null; // store the counte signature
                                                 // candidate

  private Element nsctx = null;

  private String TSA = null; /*
                              * contains the TSA URL used to time stamp the signature if
                              * not null
                              */
  private String TSAhashAlgorithm = null; /* hash algorithm used in the time stamp request */
  private String TSApolicy = null; /* contains the TSA policy if not null */
  private boolean TSAcertReq = true; /* contains the true value if need a TSA certificate */
  private HttpsClient TSAhttps = null;/* contains the TSA https */
  private String TSABasicAuthUser = null; /*
                                           * contains the TSA basic authentication Username if
                                           * not null
                                           */
  private String TSABasicAuthPassword = null; /*
                                               * contains the TSA basic authentication Password if
                                               * not null
                                               */
  private DTSClient TSAClient = null;

  private ResolverXMLDetachedHTTPS resolverDirectHTTPS = null;

  private String msgDigestToBeUsed = "http://www.w3.org/2001/04/xmlenc#sha256"; /*
                                                                                 * initialized to sha 256
                                                                                 * for default
                                                                                 */

  private int mode = -1;

  private Vector detachedURI = new Vector();

  private ProgressMonitor progressMonitor = null;

  private String[] note = null;
  private int tot;

  private List<ResourceResolverSpi> detachedResolvers = null;

  private int status = -1;

  /**
   * Status values used to tell whether the envelope was built by signing or by parsing; -1 means
   * neither has happened yet.
   */
  private static final int ST_SIGN = 2;
  private static final int ST_PARSED = 3;

  protected void print(String s)
  {
    logger.debug("[SignedXMLEnvelope] " + s);
  }

  /**
   * Wraps a Vector as a NodeList so that counter signatures can be kept per signer; item throws
   * for an index out of range.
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

  /**
   * Inserts a newline and tab indentation before the child, plus a closing indentation when it is
   * the last child, so the serialized XML keeps a readable layout.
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
    Node[] nodes = getNodes(tabCount, isLastNode, doc);
    parentNode.appendChild(nodes[0]);
    parentNode.appendChild(childNode);
    if (isLastNode)
    {
      parentNode.appendChild(nodes[1]);
    }
  }

  /**
   * For example, with tabCount 2 and isLastNode true this returns "\n\t\t" before the node and
   * "\n\t" after it; when isLastNode is false the second entry is null.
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
        // The closing indentation is one tab shallower than the child, so that the parent's end
        // tag lines up with its start tag.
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
   * Serializes the signature element at the given index; the string is turned into bytes with the
   * platform default charset, not the encoding field.
   */
  public byte[] getRawSignature(int index)
  {
    String serNode;
    DOMImplementationLS impl = (DOMImplementationLS) parsedDoc.getImplementation();
    LSSerializer serializer = impl.createLSSerializer();
    serNode = serializer.writeToString(signatureList.item(index));
    return serNode.getBytes();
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
    // Returns null when no certificates were stored for this index.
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
    // Returns null when no CRLs were stored for this index.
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
    // Returns null when no OCSP responses were stored for this index.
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
    // Both arrays must have been filled for this index, otherwise this throws a
    // NullPointerException or an index exception.
    return (signingCert[signerInfoIndex] || signingCertV2[signerInfoIndex]);
  }

}
