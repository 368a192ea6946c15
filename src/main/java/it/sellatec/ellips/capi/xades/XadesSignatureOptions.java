/*
 * Holds every setting of one XAdES signing call as a mutable bean with no validation and no
 * copying. Each field starts either at the default listed in the class comment or at null/false.
 * Setters store exactly what they receive, including null, so passing null to setSignatureMode or
 * setDigestAlgorithm replaces the default with null. Lists and the Date are held by reference, so
 * later changes to them, made by the caller or through a getter, show in these options.
 */
package it.sellatec.ellips.capi.xades;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.datahandlers.inputs.InputHandler;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.signature.DigestAlgorithm;
import it.sellatec.ellips.capi.signature.SignatureLevel;
import it.sellatec.ellips.capi.signature.SignatureMode;
import it.sellatec.ellips.capi.signature.TimeStampOptions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Options of one XAdES signing call. Defaults: enveloped, BES, SHA-256,
 * C14N 1.1 with comments for SignedInfo, no detached URIs.
 */
public class XadesSignatureOptions
{
  /**
   * No default: stays null until setInput is called.
   */
  private InputHandler input;
  private SignatureMode signatureMode = SignatureMode.ENVELOPED;
  private SignatureLevel signatureLevel = SignatureLevel.BES;
  private DigestAlgorithm digestAlgorithm = DigestAlgorithm.SHA256;
  /**
   * A canonicalization URI from XadesConstants; the default keeps comments, while
   * canonicalizerOmitCommURL drops them.
   */
  private String canonicalizerOfSignedInfo = XadesConstants.canonicalizerWithCommURL;
  private String signaturePath;
  private TimeStampOptions timeStampOptions;
  private NetworkConfig networkConfig;
  private CertDB certdb;
  /**
   * False unless set.
   */
  private boolean includeCertificateChain;
  private String xmlMimetype;
  private String xmlEncoding;
  private String baseUri;
  private String signerId;
  private Date signingTime;
  /**
   * Starts null, unlike detachedURI, so readers must handle null as well as an empty list.
   */
  private List<XadesTransformation> xmlTransforms;
  private String xmlTargetID;
  /**
   * Starts as an empty ArrayList, so getDetachedURI returns null only after setDetachedURI(null).
   */
  private List<String> detachedURI = new ArrayList<String>();
  private String xmlSignatureLocation;

  /**
   * Returns the stored handler itself.
   */
  public InputHandler getInput()
  {
    return input;
  }

  public void setInput(InputHandler input)
  {
    this.input = input;
  }

  public SignatureMode getSignatureMode()
  {
    return signatureMode;
  }

  public void setSignatureMode(SignatureMode signatureMode)
  {
    this.signatureMode = signatureMode;
  }

  public SignatureLevel getSignatureLevel()
  {
    return signatureLevel;
  }

  public void setSignatureLevel(SignatureLevel signatureLevel)
  {
    this.signatureLevel = signatureLevel;
  }

  public DigestAlgorithm getDigestAlgorithm()
  {
    return digestAlgorithm;
  }

  public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm)
  {
    this.digestAlgorithm = digestAlgorithm;
  }

  public String getCanonicalizerOfSignedInfo()
  {
    return canonicalizerOfSignedInfo;
  }

  public void setCanonicalizerOfSignedInfo(String canonicalizerOfSignedInfo)
  {
    this.canonicalizerOfSignedInfo = canonicalizerOfSignedInfo;
  }

  /** "i[:j...]", zero-based: the signature (and counter-signatures) to counter-sign. */
  public String getSignaturePath()
  {
    return signaturePath;
  }

  public void setSignaturePath(String signaturePath)
  {
    this.signaturePath = signaturePath;
  }

  public TimeStampOptions getTimeStampOptions()
  {
    return timeStampOptions;
  }

  public void setTimeStampOptions(TimeStampOptions timeStampOptions)
  {
    this.timeStampOptions = timeStampOptions;
  }

  /** Null means HTTP.defaultConfig. */
  public NetworkConfig getNetworkConfig()
  {
    return networkConfig;
  }

  public void setNetworkConfig(NetworkConfig networkConfig)
  {
    this.networkConfig = networkConfig;
  }

  public CertDB getCertdb()
  {
    return certdb;
  }

  public void setCertdb(CertDB certdb)
  {
    this.certdb = certdb;
  }

  public boolean isIncludeCertificateChain()
  {
    return includeCertificateChain;
  }

  public void setIncludeCertificateChain(boolean includeCertificateChain)
  {
    this.includeCertificateChain = includeCertificateChain;
  }

  public String getXmlMimetype()
  {
    return xmlMimetype;
  }

  public void setXmlMimetype(String xmlMimetype)
  {
    this.xmlMimetype = xmlMimetype;
  }

  public String getXmlEncoding()
  {
    return xmlEncoding;
  }

  public void setXmlEncoding(String xmlEncoding)
  {
    this.xmlEncoding = xmlEncoding;
  }

  public String getBaseUri()
  {
    return baseUri;
  }

  public void setBaseUri(String baseUri)
  {
    this.baseUri = baseUri;
  }

  public String getSignerId()
  {
    return signerId;
  }

  public void setSignerId(String signerId)
  {
    this.signerId = signerId;
  }

  /** Null means now. */
  public Date getSigningTime()
  {
    // The Date is returned by reference, so mutating it changes the stored signing time.
    return signingTime;
  }

  /**
   * Stores the caller's Date object; changing it afterwards changes these options.
   */
  public void setSigningTime(Date signingTime)
  {
    this.signingTime = signingTime;
  }

  /**
   * Returns the list as set, possibly null.
   */
  public List<XadesTransformation> getXmlTransforms()
  {
    return xmlTransforms;
  }

  public void setXmlTransforms(List<XadesTransformation> xmlTransforms)
  {
    this.xmlTransforms = xmlTransforms;
  }

  /** Id (without '#') of the element to sign. */
  public String getXmlTargetID()
  {
    return xmlTargetID;
  }

  public void setXmlTargetID(String xmlTargetID)
  {
    this.xmlTargetID = xmlTargetID;
  }

  /**
   * Returns the live field: adding to this list adds detached URIs to these options.
   */
  public List<String> getDetachedURI()
  {
    return detachedURI;
  }

  /**
   * Replaces the list by reference, so later changes the caller makes to it show through here.
   */
  public void setDetachedURI(List<String> detachedURI)
  {
    this.detachedURI = detachedURI;
  }

  /** Tag name of the element that receives an enveloped signature. */
  public String getXmlSignatureLocation()
  {
    return xmlSignatureLocation;
  }

  public void setXmlSignatureLocation(String xmlSignatureLocation)
  {
    this.xmlSignatureLocation = xmlSignatureLocation;
  }
}
