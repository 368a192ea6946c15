/*
 * Downloads a Trust Service Status List (TSL) XML document, checks its XML signature against the
 * trusted certificates of the TSLPointer it came from, and extracts the list metadata. From a list
 * of lists it then extracts pointers to other lists; from any other list it extracts trust service
 * providers and their service certificates. Constructors first save the list to a temporary file,
 * whose path is kept in tslTemporaryFileName; verifyXMLSignature reads that file and returns the
 * signed content, which parseTSL walks with the getChild and getChildren helpers. A static
 * initializer builds three shared TSLPointer objects with their certificate databases. Parsing a
 * list flagged by bIsItalianTSL can add certificates to the shared list-of-lists database, so that
 * state outlives the instance.
 */
package it.sellatec.ellips.capi.tsl;

import org.apache.xml.security.signature.Reference;
import org.apache.xml.security.signature.XMLSignatureInput;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.dts.TimeStampToken;
import it.sellatec.ellips.capi.http.HttpsClient;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;
import it.sellatec.ellips.capi.xml.SignedXMLEnvelope;
import it.sellatec.ellips.util.TmpFileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.util.encoders.Base64;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.Streams;
import org.slf4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TSL {
    private static Logger logger = Trace.getLogger("General");

    // EUROPEAN TSL XML TAGs  ----------------------------------------------------------
    protected String xmlSchemeInformation = "SchemeInformation";
    /**
     * Tag names are compared case-insensitively against DOM qualified node names. They are
     * instance fields rather than constants because parseTSL prepends the document's namespace
     * prefix to each of them once it knows the prefix.
     */
    protected String xmlSchemeOperatorName = "SchemeOperatorName";
    protected String xmlSchemeName = "SchemeName";
    protected String xmlTSLType = "TSLType";
    protected String xmlTSLSequenceNumber = "TSLSequenceNumber";
    protected String xmlIssueDate = "ListIssueDateTime";
    protected String xmldateTime = "dateTime";
    protected String xmlroot = "TrustServiceStatusList";
    protected String xmlTrustServiceProviderList = "TrustServiceProviderList";
    protected String xmlTrustServiceProvider = "TrustServiceProvider";
    protected String xmlTSPInformation = "TSPInformation";
    protected String xmlTSPName = "TSPName";
    protected String xmlName = "Name";
    protected String xmlTSPServices = "TSPServices";
    protected String xmlTSPService = "TSPService";
    protected String xmlServiceInformation = "ServiceInformation";
    protected String xmlServiceName = "ServiceName";
    protected String xmlServiceStatus = "ServiceStatus";
    protected String xmlServiceTypeIdentifier = "ServiceTypeIdentifier";
    protected String xmlServiceDigitalIdentity = "ServiceDigitalIdentity";
    protected String xmldigitalId = "DigitalId";
    protected String xmlX509Certificate = "X509Certificate";

    // Pointer to other TSLs
    protected String xmlPointersToOtherTSL = "PointersToOtherTSL";
    protected String xmlOtherTSLPointer = "OtherTSLPointer";
    protected String xmlTSLLocation = "TSLLocation";
    protected String xmlAdditionalInformation = "AdditionalInformation";
    protected String xmlOtherInformation = "OtherInformation";

    protected String prefix = "";   // prefisso del namespace dei tag TSL (es. tsl)

    // HASH algorithms
    public static final String HASH_ALG_SHA256 = "SHA256";
    /**
     * verifySignerCertificateDigest checks for this exact string with equals. Any other value,
     * including HASH_ALG_SHA256, "SHA1" or null, selects SHA256.
     */
    public static final String HASH_ALG_SHA1 = "SHA-1";

    // TSL and EUTSL Qualified Namespace
    public static final String tslQualifiedName = "xmlns:tsl";
    /**
     * parseTSL compares this with the namespace URI of the root element, ignoring case. Only a
     * prefixed element in this namespace makes it rewrite the tag fields with the prefix.
     */
    public static final String tslNS = "http://uri.etsi.org/02231/v2#";

    // TSL type URIs
    public static final String typeEUlistofthelists = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUlistofthelists";
    public static final String typeEUgeneric = "http://uri.etsi.org/TrstSvc/TrustedList/TSLType/EUgeneric";

    // SERVICE STATUS URIs
    public static final String accredited = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited";
    public static final String accreditationceased = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased";
    public static final String accreditationrevoked = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked";
    public static final String undersupervision = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision";

    public static final String granted = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted";
    public static final String deprecatedatnationallevel = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel";
    public static final String recognisedatnationallevel = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel";
    public static final String supervisionceased = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased";

    public static final String supervisionincessation = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation";
    public static final String supervisionrevoked = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked";
    public static final String setbynationallaw = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw";
    public static final String withdrawn = "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn";

    /**
     * parseService keeps a service only when its ServiceStatus text equals one of these twelve
     * URIs, ignoring case. A service with any other status is dropped even if its type matches.
     */
    protected String[] serviceStatusList = {accredited,accreditationceased,accreditationrevoked,undersupervision,granted,deprecatedatnationallevel,
            recognisedatnationallevel, supervisionceased, supervisionincessation, supervisionrevoked, setbynationallaw, withdrawn};

    /**
     * This is the default filter applied to ServiceTypeIdentifier. Constructors replace it through
     * setServiceTypeIDs when the caller passes a non-null array, and the single-argument
     * constructor always swaps in its own four-entry list.
     */
    protected String[] serviceTypeIDs =
            {"http://uri.etsi.org/TrstSvc/Svctype/CA/QC","http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST","http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC"};

    public static String[] CNS_serviceTypeIDs =
            {"http://uri.etsi.org/TrstSvc/Svctype/IdV"};

    /**
     * This stays null until parseTSL finds a TrustServiceProviderList in a list that is not a list
     * of lists. It therefore remains null for a list of lists and for a list with no provider
     * list.
     */
    private Vector<TrustServiceProvider> trustServiceProviders = null;
    /**
     * This is set when TSLType equals typeEUlistofthelists. It selects the pointer-parsing branch
     * of parseTSL and is the only condition under which getTSLLocations returns a value.
     */
    private boolean bIsEuropeanTSL = false;
    /**
     * The constructors set this when the list URL equals URL_DSList or URL_DSList2. It makes
     * parseTSL also harvest the list-of-lists signer certificates published in this list.
     */
    private boolean bIsItalianTSL = false;
    /**
     * This holds the pointers parsed from a list of lists. It stays null for other lists and when
     * the list has no usable pointers.
     */
    private Vector<TSLPointer> TSLLocations = null;
    /**
     * This is the timeout in milliseconds for both connecting and reading in getFile. It is
     * static, so a change through setReadTO affects every instance; the default of 100000 ms is
     * 100 seconds. It is not used by the NetworkConfig download path.
     */
    static int readTO = 100000;
    /**
     * This is read only by getFile, the path taken when no HttpsClient is given. Only the
     * five-argument constructor assigns it.
     */
    private Proxy proxy = null;
    /**
     * verifyXMLSignature resets this to false and sets it to true once the first signature
     * verifies and its signing time has been read. That happens before the references and the
     * signer's trust are checked.
     */
    private boolean bIsSigned = false;
    /**
     * This is set only after parseTSL returns. The signer-certificate getters throw until it is
     * true.
     */
    private boolean bIsParsed = false;
    /**
     * This is the path of the downloaded copy of the list. A loadDocument overload writes it;
     * verifyXMLSignature reads the file; the constructors' finally blocks delete it. A download
     * must therefore come before verification on the same instance.
     */
    private String tslTemporaryFileName = null;
    /**
     * This is the signing time of the first signature. It is taken from the signature timestamp
     * when one can be read, otherwise from the XML signing time, and it may stay null.
     */
    public Date signDate = null;
    /**
     * This is filled from the certificate that se.verify(0) reports for the first signature. The
     * single-argument constructor never verifies, so there it stays null.
     */
    private X509Certificate tslSignerCertificate = null;

    /**
     * These shared pointers carry the trusted-certificate databases built in the static block. The
     * newer constructors swap a caller's pointer for one of these when the URLs match ignoring
     * case, so verification uses these databases.
     */
    public static TSLPointer URL_ListOfList;
    public static TSLPointer URL_DSList;
    public static TSLPointer URL_DSList2;

    /**
     * The constructors set this right after verifyXMLSignature returns. The public setter can
     * overwrite it at any time.
     */
    private boolean validSignature = false;

    /**
     * These five fields hold list metadata that parseTSL fills through the private setters before
     * it walks providers or pointers.
     */
    private String schemeName = null;
    private String schemeOper = null;
    private String type = null;
    private int seqNumber = 0;
    private Date issueDate = null;

    static {
        // The initializer fills two certificate databases: one for URL_ListOfList and one shared
        // by both national list pointers. Each embedded certificate sits in its own try block, so
        // a rejected certificate is logged and the next one is still imported. A failure to create
        // a temporary file or a CertDB leaves the block early with only a log entry, and any
        // pointer not yet reached keeps no database.
        File tmp = null;
        try {
            URL_ListOfList = new TSLPointer();
            URL_DSList = new TSLPointer();
            URL_DSList2 = new TSLPointer();

            // Both national pointers get the same URL. A constructor's check against either one
            // therefore compares with that single value, and both pointers later receive the same
            // database object.
            URL_DSList.setUrl("https://eidas.agid.gov.it/TL/TSL-IT.xml");
            URL_DSList2.setUrl("https://eidas.agid.gov.it/TL/TSL-IT.xml");
            URL_ListOfList.setUrl("https://ec.europa.eu/tools/lotl/eu-lotl.xml");

            // Only the generated path is used. The empty file itself is deleted before CertDB is
            // opened on that path.
            tmp = TmpFileUtils.createTempFile("tmp","cdb");
            tmp.delete();

            CertDB db = new CertDB(tmp.getAbsolutePath(), "temporaneo", true);
            CertDBItem ci = null;
            try {
                String b64 = "MIIF0DCCBLigAwIBAgIEOrZQizANBgkqhkiG9w0BAQUFADB/MQswCQYDVQQGEwJCTTEZMBcGA1UEChMQUXVvVmFkaXMgTGltaXRlZDElMCMGA1UECxMcUm9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTEuMCwGA1UEAxMlUXVvVmFkaXMgUm9vdCBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTAeFw0wMTAzMTkxODMzMzNaFw0yMTAzMTcxODMzMzNaMH8xCzAJBgNVBAYTAkJNMRkwFwYDVQQKExBRdW9WYWRpcyBMaW1pdGVkMSUwIwYDVQQLExxSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MS4wLAYDVQQDEyVRdW9WYWRpcyBSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAv2G1lVO6V/z68mcLOhrfEYBklbTRvM16z/Ypli4kVEAkOPcahdxYTMukJ0KX0J+DisPkBgNbAKVRHnAEdOLB1Dqr1607BxgFjv2DrOpm2RgbaIr1VxqYuvXtdj182d6UajtLF8HVj71lODqV0D1VNk7feVcxKh7YWWVJWCCYfqtffp/p1k3sg3Spx2zY7ilKhSoGFPlU5tPaZQeLYzcS19Dsw3sgQUSj7cugF+FxZc4dZjH3dgEZyH0DWLaVSR2mEiboxgx24ONmy+pdpibu5cxfvWenAScOospUxbF6lR1xHkopigPcakXBpBlebzbNw6Kwt/5cOOJSvPhEQ+aQuwIDAQABo4ICUjCCAk4wPQYIKwYBBQUHAQEEMTAvMC0GCCsGAQUFBzABhiFodHRwczovL29jc3AucXVvdmFkaXNvZmZzaG9yZS5jb20wDwYDVR0TAQH/BAUwAwEB/zCCARoGA1UdIASCAREwggENMIIBCQYJKwYBBAG+WAABMIH7MIHUBggrBgEFBQcCAjCBxxqBxFJlbGlhbmNlIG9uIHRoZSBRdW9WYWRpcyBSb290IENlcnRpZmljYXRlIGJ5IGFueSBwYXJ0eSBhc3N1bWVzIGFjY2VwdGFuY2Ugb2YgdGhlIHRoZW4gYXBwbGljYWJsZSBzdGFuZGFyZCB0ZXJtcyBhbmQgY29uZGl0aW9ucyBvZiB1c2UsIGNlcnRpZmljYXRpb24gcHJhY3RpY2VzLCBhbmQgdGhlIFF1b1ZhZGlzIENlcnRpZmljYXRlIFBvbGljeS4wIgYIKwYBBQUHAgEWFmh0dHA6Ly93d3cucXVvdmFkaXMuYm0wHQYDVR0OBBYEFItLbe3TKbkGGew5Oanwl4Rqy+/fMIGuBgNVHSMEgaYwgaOAFItLbe3TKbkGGew5Oanwl4Rqy+/foYGEpIGBMH8xCzAJBgNVBAYTAkJNMRkwFwYDVQQKExBRdW9WYWRpcyBMaW1pdGVkMSUwIwYDVQQLExxSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5MS4wLAYDVQQDEyVRdW9WYWRpcyBSb290IENlcnRpZmljYXRpb24gQXV0aG9yaXR5ggQ6tlCLMA4GA1UdDwEB/wQEAwIBBjANBgkqhkiG9w0BAQUFAAOCAQEAitQUtf70mpKnGdSkfnIYj9lofFIk3WdvOXrEql494liwTXCYhGHoG+NpGA7O+0dQoE7/8CQfvbLO9Sf87C9TqnN7Az10buYWnuulLsS/VidQK2K6vkscPFVcQR0kvoIgR13VRH56FmjffU1RcHhXHTMe/QKZnAzNCgVPx7uOpHX6Sm2xgI4JVrmcGmD+XcHXetwReNDWXcG31a0ymQM6isxUJTkxgXsTIlG6Rmyhu576BGxJJnSP0nPrzDCi5upZIof4l/UO/erMkqQWxFIY6iHOsfHmhIHluqmGKPJDWl0Snawe2ajlCmqnf6CHKc/yiU3U7MXi5nrQNiOKSnQ2+Q==";
                // Each certificate goes through the same steps: the Base64 text is decoded to
                // bytes, canImport builds the item, trust level 2 is set and the item is added. A
                // CapiException at any step skips only this certificate.
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }

            try{
                String b64 = "MIIFjjCCBHagAwIBAgIUIBhwLg4/l5vcFjA30Du20n1cSyIwDQYJKoZIhvcNAQEFBQAwfzELMAkGA1UEBhMCQk0xGTAXBgNVBAoTEFF1b1ZhZGlzIExpbWl0ZWQxJTAjBgNVBAsTHFJvb3QgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkxLjAsBgNVBAMTJVF1b1ZhZGlzIFJvb3QgQ2VydGlmaWNhdGlvbiBBdXRob3JpdHkwHhcNMTIwNDE2MTMxOTE4WhcNMjEwMzE3MTgzMzMzWjCBkjELMAkGA1UEBhMCTkwxIDAeBgNVBAoTF1F1b1ZhZGlzIFRydXN0bGluayBCLlYuMSgwJgYDVQQLEx9Jc3N1aW5nIENlcnRpZmljYXRpb24gQXV0aG9yaXR5MTcwNQYDVQQDEy5RdW9WYWRpcyBFVSBJc3N1aW5nIENlcnRpZmljYXRpb24gQXV0aG9yaXR5IEcyMIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAptA1axMi6cc+oSTu9htnLRqQxnJl9FyGTCt3vG5A83hHNX4RhrAfY49DMADBLgRwOwqbHrl6GRwTCcbfBOK28gqOQXWOecqwfk1ELFSGTkiNJp6pqdzBRYZISEPgbfvPv1myotKSn9JLHM1mqhDlVhrM89wVmLFn/wMCRPkcPqbdko0lMQCZEa9UV0XL3axA6hw/vi84QuCAW6+2grv+BKQ5Hcg+ASTPyAxbkFmBu6ftyzbCdVdbggnRTI0Tqz6QP7NNC0W3fWTPva60+jnSuq4eHTZke4oFIa5/d5teBVdrKs97k5JuvQnx7vDDJwLVKh/cA3s/RLx+gzS/kR8fy4LnL2INOvjAEhopEq/AIozyDaNblku4ozv9U64B+kggxznGZRy/F37qWTOoVmWLGbMGBAV0EuMy+zf19qVg6Pmlha6IvkCoLIH1Rn1CCchRIZssi9EitsitionsemIPG0iYrplb2eY9AMuFNn2XhPbDGGLQeWzc2O7YAMnqnWPLrYfAlbwA581D4lgtPMUYTY4ejgJ3dbTq23PqMsR1RRTv3Z8e4OLXx8YY9zwnCG+iN+hoGBvwaDMy53PRP8BL2II6t03wQOWVkNaS2hi7UZKu2ubIczZkvjHVJHIWOsmvYkxM5slZk6XS61t3e3A5sniJOU0N7i10zQhC8qFSwtMCAwEAAaOB7TCB6jAPBgNVHRMBAf8EBTADAQH/MDoGCCsGAQUFBwEBBC4wLDAqBggrBgEFBQcwAYYeaHR0cDovL29jc3AucXVvdmFkaXNnbG9iYWwuY29tMBEGA1UdIAQKMAgwBgYEVR0gADAOBgNVHQ8BAf8EBAMCAQYwHwYDVR0jBBgwFoAUi0tt7dMpuQYZ7Dk5qfCXhGrL798wOAYDVR0fBDEwLzAtoCugKYYnaHR0cDovL2NybC5xdW92YWRpc2dsb2JhbC5jb20vcXZyY2EuY3JsMB0GA1UdDgQWBBTg+A751LXyf0kjtsN5x6M1H4Z6iDANBgkqhkiG9w0BAQUFAAOCAQEABTk3BgNBPt3jxfN1r7VHu4wGfE0Jhm/DTnwKtdKeaclcmLIoP36l+kkMlKdk7ER2bm6qIvPdwRIPPh+05LM0zEV6h4xsJen/2f0xccvp1Xbrz9IdOoA2wFylV6KivxJn5nsUmYZVUdE00wM+0g+MhD/EtpuSMI24WWhKufOAAljnUz3/0CN8vMrDh4KOYQh60JjCJRVWPQVSNqaGB0nJLHXD9t5tpw4GExQPQtZVYX2A5iuYyXnKemPySad+ZPk6gXUS5yVCcuve9ZzwGXWLuV3IyE6S7T7bZjQCIqrRoAIzhtNIR7DtlIkI81udhxatzv6dpQb81imXrUIMdxhKDA==";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }

            try{
                String b64 = "MIIHSDCCBTCgAwIBAgIQHaaUHzn5vENUk+T/aHIefTANBgkqhkiG9w0BAQsFADAxMQswCQYDVQQGEwJFUzERMA8GA1UECgwIRk5NVC1SQ00xDzANBgNVBAMMBklTQSBDQTAeFw0xNDEyMTkwODQyMzlaFw0xODEyMTkwODQyMzlaMEwxCzAJBgNVBAYTAkJFMRwwGgYDVQQKDBNFVVJPUEVBTiBDT01NSVNTSU9OMR8wHQYDVQQDDBYoU0lHTikgQUdOSUVTWktBIEJBSk5PMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAog6nQQcoPlHOrwXYDD+wj38lwn1zbalTTJL7yW3N7OgO9/eSCIY5nGgfnslapC36vSO9RbSxW3cV4CJCf2nGZdsZHxNJpf4IG4CEsByui30UGFANtBPlFj/r5avf0OrDGKTI2H/6sN2swgs43grcRFQ5yt/ZPhOIgjXjzK4s36IFMBG1GGRQUSDJo+uv3cbuBcNjdFro3Zmm9TypDv194f1NwXRbFOon1WtaIsJNKzw4+MKCAyD9BBVATQxGLYeCT2tZt3DFbSSXZbBfSnfwGe7eMc99S12Hr/MwAPJhUwZZpienadVNlMNWxwutxcDO5HrmOdtxv8Vh9MKlAwvN4QIDAQABo4IDPzCCAzswWwYDVR0RBFQwUoEcQUdOSUVTWktBLkJBSk5PQEVDLkVVUk9QQS5FVaQyMDAxFDASBgkrBgEEAaxmAQIMBUJBSk5PMRgwFgYJKwYBBAGsZgEBDAlBR05JRVNaS0EwCQYDVR0TBAIwADAOBgNVHQ8BAf8EBAMCBkAwHQYDVR0OBBYEFIe8EqP5sxbiNrSKwgNC00FsSfkjMB8GA1UdIwQYMBaAFEft+GPwma9e/n4OXFjL/uI1N6a9MIHgBgNVHSAEgdgwgdUwgcgGCisGAQQBrGYDBAEwgbkwKQYIKwYBBQUHAgEWHWh0dHA6Ly93d3cuY2VydC5mbm10LmVzL2RwY3MvMIGLBggrBgEFBQcCAjB/DH1RdWFsaWZpZWQgY2VydGlmaWNhdGUuIFVuZGVyIHRoZSB1c2FnZSBjb25kaXRpb25zIGFzc2VydGVkIGluIHRoZSBGTk1ULVJDTSBDUFMgKDEwNiwgSm9yZ2UgSnVhbiBzdHJlZXQsMjgwMDksIE1hZHJpZCwgU3BhaW4pLjAIBgYEAIswAQEwgYYGCCsGAQUFBwEBBHoweDBBBggrBgEFBQcwAYY1aHR0cDovL29jc3BJU0FjYS5jZXJ0LmZubXQuZXMvb2NzcElTQWNhL09jc3BSZXNwb25kZXIwMwYIKwYBBQUHMAKGJ2h0dHA6Ly93d3cuY2VydC5mbm10LmVzL2NlcnRzL0lTQUNBLmNydDBGBggrBgEFBQcBAwQ6MDgwCAYGBACORgEBMAsGBgQAjkYBAwIBDzAVBgYEAI5GAQIwCxMDRVVSAgECAgECMAgGBgQAjkYBBDCBzAYDVR0fBIHEMIHBMIG+oIG7oIG4hoGIbGRhcDovL2xkYXBJU0FjYS5jZXJ0LmZubXQuZXMvQ049Q1JMMSxjbj1JU0ElMjBDQSxvPUZOTVQtUkNNLEM9RVM/Y2VydGlmaWNhdGVSZXZvY2F0aW9uTGlzdDtiaW5hcnk/YmFzZT9vYmplY3RjbGFzcz1jUkxEaXN0cmlidXRpb25Qb2ludIYraHR0cDovL3d3dy5jZXJ0LmZubXQuZXMvY3Jsc19JU0FjYS9DUkwxLmNybDANBgkqhkiG9w0BAQsFAAOCAgEAd2CyyRljkbR+hxMwnjwzNE9q6nw29uLWx4c/kWfWGNxyjO/mbE2KhgXfUm7e441Ih87PX1p8jpTeOhtfvL8CxmsqyDg56GBNq5NprbagpmKHiNCP77baZiLMFfEvc915ktLlYQEH+wIe5i0gMPmRWjA2urB/M+fXwLgqQdOEe4e0NSLr7YJqHeL1sWQsS4r1zK8ZGv1uJ0v+vAmYXwFtaYYht/c9X+QtVxYaflDcBVnPBxj3xUG7vQHe7g5/RPX4vvzAZNV9d5IBk+sCX05dRfRqsym4qw1sw4j0W2nxAfQwk3bfW6NP5SgOHfC9sh2LrC3F/wlvePY8piTXFUkRzlsEb8zWM2vfz3QRNgGbxCz3DY3kFavdEL/gnNHOg5Q4tn2TVV7YfXLEgu7zN+IqBOdlAtbJXEu60FiF9Cs35IGqwWlbeOK8QvogFYDxlgIPrs3ijEA1WHyY+GH1mofSA7u30wEvooCzohFf4DBv06I4q9aCNBnTo4yki1yFhBm71r60hlAas6aK6TZ+NUoFWwPypMP617SlHdy8QlFx1s3V+rIt2hxUUGddid/FXDKtuUCRqKqx6x8J8bI7DecZsCS7ijPCApjJ84HB8UASRzdGtEwc97hvnAqXjpCS/tHAVcVvmP3isNDu4WtV2LQfL/TIY8zMxUebv/E5JyB3KAw=";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }

            try{
                String b64 ="MIIGgDCCBGigAwIBAgIUWH+El24rfQt9YeTtrAZC9UzssuQwDQYJKoZIhvcNAQEFBQAwgZIxCzAJBgNVBAYTAk5MMSAwHgYDVQQKExdRdW9WYWRpcyBUcnVzdGxpbmsgQi5WLjEoMCYGA1UECxMfSXNzdWluZyBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTE3MDUGA1UEAxMuUXVvVmFkaXMgRVUgSXNzdWluZyBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBHMjAeFw0xNTEyMDQxMjA5MzVaFw0xODEyMDQxMjA5MjRaMHkxCzAJBgNVBAYTAkJFMRAwDgYDVQQIEwdCcnVzc2VsMRIwEAYDVQQHEwlFdHRlcmJlZWsxHDAaBgNVBAoTE0V1cm9wZWFuIENvbW1pc3Npb24xEzARBgNVBAsTCkRHIENPTk5FQ1QxETAPBgNVBAMMCEVDX0NORUNUMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAtXQoPmP4DPSZDKuHcecqX6durKKczAuiEimbZAuuOgMQ9P7g2EIWrACuwNLXKxFXikxOSJWg+nYytJ/ty+1njYa8Nmhp4MYc4UoF3WzQCiz63atK9AuNOMrODBaAGrQNYqXyuEet+i5NaibRYPEtptXzoY0Pif6Zv3qauBlCJnf7kbGkHq9sh8sEXnMaWGjm0EHna8NTh1LjnzCb6N2capQDt+RRrUiBee3YMST3Fo3kKQTKaBvvcYAJ4Mgs/9+Dvwm52dIaMc1vaP1MN2dUW45EWDKtaRfV9flkAy0iT8P8qvUkyGn1XBXnM/gyohOq9cSaP09vPMX6ArmFPlQSiwIDAQABo4IB5DCCAeAwWAYDVR0gBFEwTzAIBgYEAIswAQIwQwYKKwYBBAG+WAGDEDA1MDMGCCsGAQUFBwIBFidodHRwOi8vd3d3LnF1b3ZhZGlzZ2xvYmFsLm5sL2RvY3VtZW50ZW4wJAYIKwYBBQUHAQMEGDAWMAoGCCsGAQUFBwsCMAgGBgQAjkYBATB0BggrBgEFBQcBAQRoMGYwKgYIKwYBBQUHMAGGHmh0dHA6Ly9vY3NwLnF1b3ZhZGlzZ2xvYmFsLmNvbTA4BggrBgEFBQcwAoYsaHR0cDovL3RydXN0LnF1b3ZhZGlzZ2xvYmFsLmNvbS9xdmV1Y2FnMi5jcnQwRgYKKoZIhvcvAQEJAQQ4MDYCAQGGMWh0dHA6Ly90c2EwMS5xdW92YWRpc2dsb2JhbC5jb20vVFNTL0h0dHBUc3BTZXJ2ZXIwEwYKKoZIhvcvAQEJAgQFMAMCAQEwDgYDVR0PAQH/BAQDAgZAMB8GA1UdIwQYMBaAFOD4DvnUtfJ/SSO2w3nHozUfhnqIMDsGA1UdHwQ0MDIwMKAuoCyGKmh0dHA6Ly9jcmwucXVvdmFkaXNnbG9iYWwuY29tL3F2ZXVjYWcyLmNybDAdBgNVHQ4EFgQUQX94XsDFzQFNiSGpboQqB53MiyAwDQYJKoZIhvcNAQEFBQADggIBAJfRbSpp2RTfVtyu4G1TDVXE6RgoIQ5XrUASAmhDWktT5PJReSg5INMFxi3jSPAO7p29bEU32wllZGPVN+A9b2SZmhHyYx9ZoBTMekKlx0qHkU4FfcicIznXo9EVplMtgjplqRltiLqxwXU5uIxKJ2R6BJwjokUWcpei1ifs14SgAve8firXwiG1kFcoClfLjyj4SuDFxT+0e/dhfGfQMfvVBp4xa5tOGYDS7kzf7xvftYlPHW1AbEzjuPmViGgen8ZD/WkuqzdygizOocFQNshGH/mFnQxT4ILAubWJX5gcvmjaZ9N/Lxh041Ra2s8YK5l1DHBcZzz6y2j9OhxPgCvzz3/71DsiGVaK/TO5HxJNcjKlkBblXE4dgy3wqjpUzqkVltC+Xli23Ljny4tenz0QNOx3SQBA1R/hZE5QKD0L0wOc4Np1VxGZbCWGFqta8KKhEA19KlW03Yix9aqe86iNKoJm3n/4BBgdYGu5c+DnqKWj3D7NnxCVZwuLOKzWSCEisl2kHdgnZ3Qix5Vc5QYWexSHeQfCuJAARCDvhdnOidUyiZRnQ6R4VHt0GgNQcYKrmz+UdEroSeQCuSvXIh+LIEJpayWSo9vxi3OgO2IRSi+7Kh5h7LAfWcIwpVY8u0BpRoNJg5xMjvF49GDJc1QeKdlqCBm05N4c2d5t5/aa";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }


            try {
                String b64 = "MIIGgTCCBGmgAwIBAgIUeaHFHm5f58zYv20JfspVJ3hossYwDQYJKoZIhvcNAQEFBQAwgZIxCzAJBgNVBAYTAk5MMSAwHgYDVQQKExdRdW9WYWRpcyBUcnVzdGxpbmsgQi5WLjEoMCYGA1UECxMfSXNzdWluZyBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eTE3MDUGA1UEAxMuUXVvVmFkaXMgRVUgSXNzdWluZyBDZXJ0aWZpY2F0aW9uIEF1dGhvcml0eSBHMjAeFw0xMzEwMzAxMjI3MTFaFw0xNjEwMzAxMjI3MTFaMHoxCzAJBgNVBAYTAkJFMRAwDgYDVQQIEwdCcnVzc2VsMRIwEAYDVQQHEwlFdHRlcmJlZWsxHDAaBgNVBAoTE0V1cm9wZWFuIENvbW1pc3Npb24xFDASBgNVBAsTC0luZm9ybWF0aWNzMREwDwYDVQQDDAhFQ19ESUdJVDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAJgkkqvJmZaknQC7c6H6LEr3dGtQ5IfOB3HAZZxOZbb8tdM1KMTO3sAifJC5HNFeIWd0727uZj+V5kBrUv36zEs+VxiN1yJBmcJznX4J2TCyPfLk2NRELGu65VwrK2Whp8cLLANc+6pQn/5wKh23ehZm21mLXcicZ8whksUGb/h8p6NDe1cElD6veNc9CwwK2QT0G0mQiEYchqjJkqyY8HEak8t+CbIC4Rrhyxh3HI1fCK0WKS9JjbPQFbvGmfpBZuLPYZYzP4UXIqfBVYctyodcSAnSfmy6tySMqpVSRhjRn4KP0EfHlq7Ec+H3nwuqxd0M4vTJlZm+XwYJBzEFzFsCAwEAAaOCAeQwggHgMFgGA1UdIARRME8wCAYGBACLMAECMEMGCisGAQQBvlgBgxAwNTAzBggrBgEFBQcCARYnaHR0cDovL3d3dy5xdW92YWRpc2dsb2JhbC5ubC9kb2N1bWVudGVuMCQGCCsGAQUFBwEDBBgwFjAKBggrBgEFBQcLAjAIBgYEAI5GAQEwdAYIKwYBBQUHAQEEaDBmMCoGCCsGAQUFBzABhh5odHRwOi8vb2NzcC5xdW92YWRpc2dsb2JhbC5jb20wOAYIKwYBBQUHMAKGLGh0dHA6Ly90cnVzdC5xdW92YWRpc2dsb2JhbC5jb20vcXZldWNhZzIuY3J0MEYGCiqGSIb3LwEBCQEEODA2AgEBhjFodHRwOi8vdHNhMDEucXVvdmFkaXNnbG9iYWwuY29tL1RTUy9IdHRwVHNwU2VydmVyMBMGCiqGSIb3LwEBCQIEBTADAgEBMA4GA1UdDwEB/wQEAwIGQDAfBgNVHSMEGDAWgBTg+A751LXyf0kjtsN5x6M1H4Z6iDA7BgNVHR8ENDAyMDCgLqAshipodHRwOi8vY3JsLnF1b3ZhZGlzZ2xvYmFsLmNvbS9xdmV1Y2FnMi5jcmwwHQYDVR0OBBYEFDc3hgIFJTDamDEeQczI7Lot4uaVMA0GCSqGSIb3DQEBBQUAA4ICAQAZ8EZ48RgPimWY6s4LjZf0M2MfVJmNh06Jzmf6fzwYtDtQLKzIDk8ZtosqYpNNBoZIFICMZguGRAP3kuxWvwANmrb5HqyCzXThZVPJTmKEzZNhsDtKu1almYBszqX1UV7IgZp+jBZ7FyXzXrXyF1tzXQxHGobDV3AEE8vdzEZtwDGpZJPnEPCBzifdY+lrrL2rDBjbv0VeildgOP1SIlL7dh1O9f0T6T4ioS6uSdMt6b/OWjqHadsSpKry0A6pqfOqJWAhDiueqgVB7vus6o6sSmfG4SW9EWW+BEZ510HjlQU/JL3PPmf+Xs8s00sm77LJ/T/1hMUuGp6TtDsJe+pPBpCYvpm6xu9GL20CsArFWUeQ2MSnE1jsrb00UniCKslcM63pU7I0VcnWMJQSNY28OmnFESPK6s6zqoN0ZMLhwCVnahi6pouBwTb10M9/Anla9xOT42qxiLr14S2lHy18aLiBSQ4zJKNLqKvIrkjewSfW+00VLBYbPTmtrHpZUWiCGiRS2SviuEmPVbdWvsBUaq7OMLIfBD4nin1FlmYnaG9TVmWkwVYDsFmQepwPDqjPs4efAxzkgUFHWn0gQFbqxRocKrCsOvCDHOHORA97UWcThmgvr0Jl7ipvP4Px//tRp08blfy4GMzYls5WF8f6JaMrNGmpfPasd9NbpBNp7A==";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }
            try {
                String b64 = "MIIGIjCCBQqgAwIBAgIDEuw1MA0GCSqGSIb3DQEBCwUAME4xCzAJBgNVBAYTAkxVMRYwFAYDVQQKEw1MdXhUcnVzdCBTLkEuMScwJQYDVQQDEx5MdXhUcnVzdCBHbG9iYWwgUXVhbGlmaWVkIENBIDIwHhcNMTUwNjI2MDgzOTAwWhcNMTgwNjI2MDgzOTAwWjCCASExCzAJBgNVBAYTAkZSMQswCQYDVQQHEwJMVTEnMCUGA1UEChMeRXVyb3BlYW4gQ29tbWlzc2lvbiBMdXhlbWJvdXJnMRMwEQYDVQQLEwowOTQ5MzgzMzQyMScwJQYDVQQDEx5QaGlsaXBwZSBKZWFuIFJlbmF1ZCBTY2huZWlkZXIxEjAQBgNVBAQTCVNjaG5laWRlcjEdMBsGA1UEKhMUUGhpbGlwcGUgSmVhbiBSZW5hdWQxHTAbBgNVBAUTFDEwMzAzOTY0MjEwMDUxNzM1NTA5MS4wLAYJKoZIhvcNAQkBFh9QaGlsaXBwZS5zY2huZWlkZXJAZWMuZXVyb3BhLmV1MRwwGgYDVQQMExNQcm9mZXNzaW9uYWwgUGVyc29uMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqPe/8PxHct9t5mYusk70ZSqhLUDooOZOx+PvGzWtCtnjoRgKDVfT/5E0QJXo6mYPNOyPPW08g9/fA5Q7CHxvtB1SapHdcEX7UDl1e1KlIQF8U+VnYKcnnh90LM01qx1nKvdOoGouI4wmZ88tZveavQeJ5ynHwYARRay5Osm2sUdqnheEZMKLjIuwdd8ivD6pB0+l/vJU26wsN4rgSo9tEjF7GMt/kutHXLMuqCxoCNflOkuWtMuTbxAuAwSQcperWgy4WuE39jQqLMp2x0JnQit3fKh/e36T9BJby1zxeqkZnCTrxgkKhUrnROm5nbjhjEUPVhPl76L79pyCoY6wSwIDAQABo4ICMjCCAi4wDAYDVR0TAQH/BAIwADBiBggrBgEFBQcBAQRWMFQwIwYIKwYBBQUHMAGGF2h0dHA6Ly9vY3NwLmx1eHRydXN0Lmx1MC0GCCsGAQUFBzAChiFodHRwOi8vY2EubHV4dHJ1c3QubHUvTFRHUUNBMi5jcnQwggEeBgNVHSAEggEVMIIBETCCAQMGCCuBKwEBCgMBMIH2MIHHBggrBgEFBQcCAjCBuhqBt0x1eFRydXN0IFF1YWxpZmllZCBDZXJ0aWZpY2F0ZSBvbiBTU0NEIENvbXBsaWFudCB3aXRoIEVUU0kgVFMgMTAxIDQ1NiBRQ1ArIGNlcnRpZmljYXRlIHBvbGljeS4gS2V5IEdlbmVyYXRpb24gYnkgQ1NQLiBTb2xlIEF1dGhvcmlzZWQgVXNhZ2U6IFN1cHBvcnQgb2YgUXVhbGlmaWVkIEVsZWN0cm9uaWMgU2lnbmF0dXJlLjAqBggrBgEFBQcCARYeaHR0cHM6Ly9yZXBvc2l0b3J5Lmx1eHRydXN0Lmx1MAgGBgQAizABATAiBggrBgEFBQcBAwQWMBQwCAYGBACORgEBMAgGBgQAjkYBBDALBgNVHQ8EBAMCBkAwHwYDVR0jBBgwFoAU75a/fWU6VbTScPgM7Eri8ycGmlIwMwYDVR0fBCwwKjAooCagJIYiaHR0cDovL2NybC5sdXh0cnVzdC5sdS9MVEdRQ0EyLmNybDARBgNVHQ4ECgQIRwFCfpjvc7YwDQYJKoZIhvcNAQELBQADggEBAGs5hvi6PQMFQIt3xQI9ScwctWsEV6Dq3ife/bZ6UiTg5DPnm5fWTcfsbYff54PB9BcdjoTGrLCG6dD6Uyn6Qq2oD2Y9L6EuZnCtwzKWbzrVc7+aJ/n4bF/puxpMvjNnuYUlxQH6yfsAoNpS1Xk2euqF+cQeaZt+AqdfYnLdiRBlyxUXtQYg8ROhHTIcmJNZu+qTzDSOLhBv3vyrgPwPY/KKMMQPbYBDdh4C2ltqCo9Qe0LDJvlomkqOXDbV/y5FgI2OjlF1eX9jxFnAEjI5xkpIYnLHT2QAdmy7RPlBku4LwM8qEWpRQK6EoRomaeD48fwhS8Y7vk+KvCXzfsRs4SA=";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }
            try {
                String b64 = "MIID/TCCAuWgAwIBAgIQEAAAAAAAWcxEUPr16SDrtzANBgkqhkiG9w0BAQUFADAzMQswCQYDVQQGEwJCRTETMBEGA1UEAxMKQ2l0aXplbiBDQTEPMA0GA1UEBRMGMjAxMzExMB4XDTEzMDcyNDAxNDUzMVoXDTE4MDcxODIzNTk1OVowbzELMAkGA1UEBhMCQkUxIjAgBgNVBAMTGU1hYXJ0ZW4gT3R0b3kgKFNpZ25hdHVyZSkxDjAMBgNVBAQTBU90dG95MRYwFAYDVQQqEw1NYWFydGVuIEpvcmlzMRQwEgYDVQQFEws4MzEyMTQyNDEwMjCBnzANBgkqhkiG9w0BAQEFAAOBjQAwgYkCgYEAjbr1T8USYkuh4X+Yi+coykq7mbF8PjgyjWQ28uODqRCkynuqJz468tCIYxsM/+/QdqEFq4Z5Z1YDbBYb5KsxfBmkzr9D+Gt49iWVt9Ig+FhngbOexwCW108t6Q/+NAo6gwl6IKkzv2wpEJIwtc51VFzvM+WkE1mNmclphYRTL5UCAwEAAaOCAVMwggFPMB8GA1UdIwQYMBaAFLws1Y0dT3YXfAzva5To9R51FmNhMG4GCCsGAQUFBwEBBGIwYDA2BggrBgEFBQcwAoYqaHR0cDovL2NlcnRzLmVpZC5iZWxnaXVtLmJlL2JlbGdpdW1yczIuY3J0MCYGCCsGAQUFBzABhhpodHRwOi8vb2NzcC5laWQuYmVsZ2l1bS5iZTBEBgNVHSAEPTA7MDkGB2A4CQEBAgEwLjAsBggrBgEFBQcCARYgaHR0cDovL3JlcG9zaXRvcnkuZWlkLmJlbGdpdW0uYmUwOQYDVR0fBDIwMDAuoCygKoYoaHR0cDovL2NybC5laWQuYmVsZ2l1bS5iZS9laWRjMjAxMzExLmNybDAOBgNVHQ8BAf8EBAMCBkAwEQYJYIZIAYb4QgEBBAQDAgUgMBgGCCsGAQUFBwEDBAwwCjAIBgYEAI5GAQEwDQYJKoZIhvcNAQEFBQADggEBAHNRipzOD4aXB7Oo4FgfBbWgPkmUGTqkz2jK9U2tEWUbyQrhirgqhxK6YMAHBvzL+7BHouMEAuxycZG3ozAfEDRZiznFWyqS8QlnHUe0ThaAvs8v5wYOUO7lJ6vnaNLLvQj7W3L5kCnEva5h0Jh9wMytlNp89dd02l7MD4BsidXoMN21AE8su39tBmNayLF6YrFLe3Zob4fQCuIEbx/pj3kYIVC4WM7uuDx+QpEJdNBtB41o2q2JJFqusRP7W0phkxX7sPtYkot6RXLdgaZNoB4YIRwGozIvcegydRVqpcYrvFSoppNHQqd8ZNzswjGzqBhlWYPsxdjjsxJiUyk7T1c=";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }
            try {
                String b64 = "MIIH9jCCBt6gAwIBAgIQevrCNQpIXiCh355eXjwtpjANBgkqhkiG9w0BAQsFADCBuzELMAkGA1UEBhMCUFQxLDAqBgNVBAoTI0RpZ2l0YWxTaWduIC0gQ2VydGlmaWNhZG9yYSBEaWdpdGFsMR8wHQYDVQQLExZTeW1hbnRlYyBUcnVzdCBOZXR3b3JrMTUwMwYDVQQLEyxDbGFzcyAyIE1hbmFnZWQgUEtJIEluZGl2aWR1YWwgU3Vic2NyaWJlciBDQTEmMCQGA1UEAxMdRGlnaXRhbFNpZ24gUXVhbGlmaWVkIENBIC0gRzMwHhcNMjAwOTI1MDAwMDAwWhcNMjMwOTI1MjM1OTU5WjCCAZAxCzAJBgNVBAYTAlJPMRwwGgYDVQQKFBNFVVJPUEVBTiBDT01NSVNTSU9OMRkwFwYDVQRhFBBWQVRCRS0wOTQ5MzgzMzQyMT0wOwYDVQQLEzRDZXJ0aWZpY2F0ZSBQcm9maWxlIC0gUXVhbGlmaWVkIENlcnRpZmljYXRlIC0gTWVtYmVyMUUwQwYDVQQLEzxUZXJtcyBvZiB1c2UgYXQgaHR0cHM6Ly93d3cuZGlnaXRhbHNpZ24ucHQvRUNESUdJVEFMU0lHTi9ycGExIjAgBgNVBAsUGUVudGl0bGVtZW50IC0gRUMgT0ZGSUNJQUwxKzApBgkqhkiG9w0BCQEWHGFkcmlhbi5jcm9pdG9ydUBlYy5ldXJvcGEuZXUxETAPBgNVBAQUCENST0lUT1JVMRowGAYDVQQqFBFDT05TVEFOVElOLUFEUklBTjEdMBsGA1UECxQUUmVtb3RlUVNDRE1hbmFnZW1lbnQxIzAhBgNVBAMUGkNPTlNUQU5USU4tQURSSUFOIENST0lUT1JVMIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAutg6RcTrmbtcPoxGSoMC1O5+151zAdaw21AklQOnkEMKC8aa5d4utJ3nfiQVIGRd6tFGu8hb8osuxzYEb6ycz5y/OiRVUkr96Gi7LzEv/lIFduIAQMmr+FATvolw+QBuId8WJJaVW04/h+DrEPmbXmx8AoNrrSTeJcQanm5gZy5jaDT/fD3cJYpedkAE9XaiLmfv4LnvOvnAHuIVeY+LXvrdLVFtSCn7Y37b0GwVWTUCkvhwY1xoJm1fgM/OLxfN0SFBHFihRPD2qPHdnu/CxH4/CLvEZM2IjJAPgUxIwbJy32IuiIfadTAeHavzNM1ND/sQnKypeDH1WiaeMPsw4QIDAQABo4IDHDCCAxgwCQYDVR0TBAIwADBzBgNVHR8EbDBqMGigZqBkhmJodHRwOi8vb25zaXRlY3JsLnRydXN0d2lzZS5jb20vRGlnaXRhbFNpZ25DZXJ0aWZpY2Fkb3JhRGlnaXRhbFF1YWxpZmllZENlcnRpZmljYXRlRzMvTGF0ZXN0Q1JMLmNybDAOBgNVHQ8BAf8EBAMCBkAwbgYDVR0gBGcwZTBJBgtghkgBhvhFAQcXAjA6MDgGCCsGAQUFBwIBFixodHRwczovL3d3dy5kaWdpdGFsc2lnbi5wdC9FQ0RJR0lUQUxTSUdOL2NwczANBgtghkgBhvhFAQcsAjAJBgcEAIvsQAECMB0GA1UdDgQWBBRF9Lg2cLhB8QApjl2qjMeSz7Q3JDAfBgNVHSMEGDAWgBT7Xo5CnCOoffQbjFx8Oxir2dn3QDAnBgNVHREEIDAegRxhZHJpYW4uY3JvaXRvcnVAZWMuZXVyb3BhLmV1MIHmBggrBgEFBQcBAwSB2TCB1jAVBggrBgEFBQcLAjAJBgcEAIvsSQEBMBUGCCsGAQUFBwsCMAkGBwQAi+xJAQIwCAYGBACORgEBMAgGBgQAjkYBBDATBgYEAI5GAQYwCQYHBACORgEGATB9BgYEAI5GAQUwczA2FjBodHRwczovL3d3dy5kaWdpdGFsc2lnbi5wdC9FQ0RJR0lUQUxTSUdOL2Nwcy9kZHATAlBUMDkWM2h0dHBzOi8vd3d3LmRpZ2l0YWxzaWduLnB0L0VDRElHSVRBTFNJR04vY3BzL2RkcF9lbhMCRU4wHQYDVR0lBBYwFAYIKwYBBQUHAwIGCCsGAQUFBwMEMIGkBggrBgEFBQcBAQSBlzCBlDApBggrBgEFBQcwAYYdaHR0cDovL3N0ZC1vY3NwLnRydXN0d2lzZS5jb20wZwYIKwYBBQUHMAKGW2h0dHA6Ly9vbnNpdGVjcmwudHJ1c3R3aXNlLmNvbS9EaWdpdGFsU2lnbkNlcnRpZmljYWRvcmFEaWdpdGFsUXVhbGlmaWVkQ2VydGlmaWNhdGVHMy9jYS5jcnQwDQYJKoZIhvcNAQELBQADggEBAF36+WqrFO9d+DnaWN6u+3I+L5GzNZszQ7ojgJBgECIuuM52D1Yiu6a8GlUvnwVFQVJ3jahn7wF0NtKsl4gx43xcuWL4npatQ6Lptt5Zhx9r7e8/gxCwTqSf3wM3obzj0VS2oXNqsbkt4yho+tmdyrbUv43vmrFzV0e95ULtdPV/z9illmd6fBPkMA2ZPZJlufa63loSOK54By40FNX3NIUvsrd9Qp8BN5kgeFzuLTibZA5GSF/hfgbECyDlNOcSRDRNc8qN58S91VgGfLRBvZRgWIyNqZl9fpzc+8qM+iiHkocQl7mFuhKcENmN+EE+VXKIqPjovE5z7QKq0GOmPZw=";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(ex.getMessage(), ex);
            }

            // The database object is already built and stays usable through the pointer. This only
            // removes whatever file exists at its temporary path.
            tmp.delete();

            URL_ListOfList.setCacerts(db);

            // A second, separate database is built so that list-of-lists signers and national list
            // signers are trusted independently of each other.
            tmp = TmpFileUtils.createTempFile("tmp","cdb");
            tmp.delete();

            db = new CertDB(tmp.getAbsolutePath(), "temporaneo", true);

            try {
                String b64 = "MIIFKjCCBBKgAwIBAgIQVkqok9BKNUimK+WoejQSZDANBgkqhkiG9w0BAQsFADCBgzELMAkGA1UEBhMCSVQxJjAkBgNVBAoMHUFnZW56aWEgcGVyIGwnSXRhbGlhIERpZ2l0YWxlMRowGAYDVQQFDBFWQVRJVC05NzczNTAyMDU4NDENMAsGA1UEAwwEQWdJRDEhMB8GCSqGSIb3DQEJARYSaXRfdHNsQGFnaWQuZ292Lml0MB4XDTE2MDQyNjA4MTQyM1oXDTI2MTIzMTA4MTQyM1owgYMxCzAJBgNVBAYTAklUMSYwJAYDVQQKDB1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTEaMBgGA1UEBQwRVkFUSVQtOTc3MzUwMjA1ODQxDTALBgNVBAMMBEFnSUQxITAfBgkqhkiG9w0BCQEWEml0X3RzbEBhZ2lkLmdvdi5pdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBALlwpg71q4cV9X1cE+2ydlVhTrFWkzUjYbkiwugPPhknt6CDYwATS1Er20ttwEqlnQ+4YYuzVa7SWpijue6XNNKGQm7OEm1Hoyv64vqOPOD0rZD4cmaTmikHlYWsZJRta++A6r3LFvasD+g6fIzfi4QiX/Rt5lZLn5z25B4qJ2bVIqbH5lPHBb1YsdmMHl7IpZXNltAX1mHAoGDTNG4WiBJiEcus/0VPTC7BgIZMmcmGqpFywCwVR8l2Kd4pUQSFGJIf5pxCClIVIvMHBQ8X3kFAjlsR1aZknvhgvlQ+m26SR659qPPNfvYcgHXm9a/OlpsxCQBWiN9bPBzHhI8xtjUCAwEAAaOCAZYwggGSMA8GA1UdEwEB/wQFMAMBAf8wDgYDVR0PAQH/BAQDAgEGMB0GA1UdDgQWBBQQblejCQGUNLDtGclWwzjkDxJiQzA5BgNVHR8EMjAwMC6gLKAqhihodHRwczovL2VpZGFzLmFnaWQuZ292Lml0L2NybC9JVF9DUkwuY3JsMIHZBgNVHSAEgdEwgc4wCgYIKwYBBQUHAgEwgb8GAytMEDCBtzA5BggrBgEFBQcCARYtaHR0cHM6Ly9laWRhcy5hZ2lkLmdvdi5pdC9jcHMvSVRfQ1BTX0FHSUQucGRmMHoGCCsGAQUFBwICMG4wJBYdQWdlbnppYSBwZXIgbCdJdGFsaWEgRGlnaXRhbGUwAwIBARpGQ0EgdXNlZCBpbiBJdGFseSBieSB0aGUgZ292ZXJubWVudCBib2R5IEFnZW56aWEgcGVyIGwnSXRhbGlhIERpZ2l0YWxlLjAfBgNVHSMEGDAWgBQQblejCQGUNLDtGclWwzjkDxJiQzAYBggrBgEFBQcBAwQMMAowCAYGBACORgEEMA0GCSqGSIb3DQEBCwUAA4IBAQAnV0ZVkfIDHNpJgzGp0uG/eVfNTeb1TRfjgF5yCgJCFfYMQ2NOQWw36wKgWvnjaq6+eNjgv/Ww1CE6A2Ygo8Dw/6l0amH+YoXiLMLOc5R9ZXg4FhmZX8qhZo7Nx15HpCTo219OL6twVqWOwii/6ABE+lh1YUcADk/+NZDvzByD471WD4LhdQvnTKdn4PItofxAcu97/tUUHuMDKwOdM//VVHmxiezClPd4yDDZv3Xh16n2muQx4O3SqeFPbab3U4GrqPzpiEmk0dUPeyMqrH+vThjVYnA/hWjQ2Xj1o5PR01RgUzoUHynpJt0yfi53kCcWRgATtSuBsuMCqYfIHxqJ";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }

            try {
                String b64 = "MIIFUjCCBDqgAwIBAgIQEK7utqGYkEyYnrNc0XlTLzANBgkqhkiG9w0BAQsFADCBgzELMAkGA1UEBhMCSVQxJjAkBgNVBAoMHUFnZW56aWEgcGVyIGwnSXRhbGlhIERpZ2l0YWxlMRowGAYDVQQFDBFWQVRJVC05NzczNTAyMDU4NDENMAsGA1UEAwwEQWdJRDEhMB8GCSqGSIb3DQEJARYSaXRfdHNsQGFnaWQuZ292Lml0MB4XDTE2MDQyNzA4NTM0MloXDTIxMDExMjA4NTM0MlowgbQxCzAJBgNVBAYTAklUMSYwJAYDVQQKDB1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTEvMC0GA1UECwwmSXRhbGlhbiBUcnVzdGVkIExpc3QgTWFuYWdlbWVudCBPZmZpY2UxGjAYBgNVBAUMEVZBVElULTk3NzM1MDIwNTg0MQ0wCwYDVQQDDARBZ0lEMSEwHwYJKoZIhvcNAQkBFhJpdF90c2xAYWdpZC5nb3YuaXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDQf3nLh9d4BwwuuF4Z0m9APKF+SqYc+nySjnyqNDevHc4989STgw4StRaI+QWr7eYvV+qLv9KKR57zfcOib37zKVGmdaXx33S3iy3cxLms2xtjvz2/YYOqdAaWdPP90VnnoSXndaGDb1RUgeisHiHfC1LZEdReYE9j4jVCwg0C8QHafKnBCXU5oKGl0BHLvc/1hhvglz3JqpF1TvJjcucHLRUoX4psJabWVhsBmb2+cFAO5PQIUDz1FbLY6hPcnRhp6CDkyTCztITfg4R4SegaXc9MXGGl0z+xHoDhd0LQoxXFLC0ZaOgZGxz4wQRYmboILy/rbU82wTf/AXIYJ5BrAgMBAAGjggGNMIIBiTAJBgNVHRMEAjAAMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQUunUq6QVK5Y31PcP5ihoQKOU7jqgwEQYDVR0lBAowCAYGBACRNwMAMDkGA1UdHwQyMDAwLqAsoCqGKGh0dHBzOi8vZWlkYXMuYWdpZC5nb3YuaXQvY3JsL0lUX0NSTC5jcmwwgcYGA1UdIASBvjCBuzAKBggrBgEFBQcCATCBrAYDK0wQMIGkMDkGCCsGAQUFBwIBFi1odHRwczovL2VpZGFzLmFnaWQuZ292Lml0L2Nwcy9JVF9DUFNfQUdJRC5wZGYwZwYIKwYBBQUHAgIwWzAkFh1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTADAgEBGjNDZXJ0aWZpY2F0ZSB1c2FibGUgdG8gdmFsaWRhdGUgSXRhbGlhbiBUcnVzdGVkIExpc3QwHwYDVR0jBBgwFoAUEG5XowkBlDSw7RnJVsM45A8SYkMwGAYIKwYBBQUHAQMEDDAKMAgGBgQAjkYBBDANBgkqhkiG9w0BAQsFAAOCAQEAnsiB+TUDBkVMsqjT2RLMZgOEi/IJsJqK7YBvl1+1Piu5sKyuyeSJsTMPYJsraen284m1ZVC9qsog47QxAXL1K621R9kU5HMUSKiimbDvSOiHNnWWWLbabk+gzSxMPhxzFlLnGZ4hxKVrnfuIZJH0JibMNXq1S1WAEInq4iGUdYvegYLz8i946riCbSYUtB0GDbKn6KQlux/GR7nwaImetqZM4cHLmCxShn6wS1s1NaQjBsgwUtxq14PbFlaH0whmytWmL7sW52mAcyzhAbkxA80dPj+er7zz/GskJe5Rle3lzFKAKznhD3QYms84iy3UjnXeSuKSXQw10sKtbNVeSw==";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }
            try {
                String b64 = "MIIFUjCCBDqgAwIBAgIQN05etZHKmECSK/TenCUl0DANBgkqhkiG9w0BAQsFADCBgzELMAkGA1UEBhMCSVQxJjAkBgNVBAoMHUFnZW56aWEgcGVyIGwnSXRhbGlhIERpZ2l0YWxlMRowGAYDVQQFDBFWQVRJVC05NzczNTAyMDU4NDENMAsGA1UEAwwEQWdJRDEhMB8GCSqGSIb3DQEJARYSaXRfdHNsQGFnaWQuZ292Lml0MB4XDTE2MDQyNzA5MjA0NloXDTIxMDUxMjA5MjA0NlowgbQxCzAJBgNVBAYTAklUMSYwJAYDVQQKDB1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTEvMC0GA1UECwwmSXRhbGlhbiBUcnVzdGVkIExpc3QgTWFuYWdlbWVudCBPZmZpY2UxGjAYBgNVBAUMEVZBVElULTk3NzM1MDIwNTg0MQ0wCwYDVQQDDARBZ0lEMSEwHwYJKoZIhvcNAQkBFhJpdF90c2xAYWdpZC5nb3YuaXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDJtzPKirZAlfG2RjE+cA83AYSxJC4pgFZFhr750Z56bEZ9UjMTajcTBKg6VhZxRU+R2z6sbj2o3OV4s8eDhgK6MI66xC78CoTwQk0ths+oiobvSvPIGuF91NkbLR7leEurWnaYid8nWYDHX6ok5+p3wK/LTjnYIQok10DYl0f0BIGCPrMmRnZr1BKijh+XhmJLpPxiYSwMfxM6itJ2mSUquhN2BxxerB8nptD5o8UVrLKmepCMYycFAZ5qSf/GqMKUrh8Yy3GvDGJfxJm7vPqKcj+g/oCBIm0YOA24RieahqlZDLdmio57XqEFyV4E5ye6rjFPoKu2v9HxAgvn9MFxAgMBAAGjggGNMIIBiTAJBgNVHRMEAjAAMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQUAt+oGvjGL3RLbqTgdl6KPs3z/zQwEQYDVR0lBAowCAYGBACRNwMAMDkGA1UdHwQyMDAwLqAsoCqGKGh0dHBzOi8vZWlkYXMuYWdpZC5nb3YuaXQvY3JsL0lUX0NSTC5jcmwwgcYGA1UdIASBvjCBuzAKBggrBgEFBQcCATCBrAYDK0wQMIGkMDkGCCsGAQUFBwIBFi1odHRwczovL2VpZGFzLmFnaWQuZ292Lml0L2Nwcy9JVF9DUFNfQUdJRC5wZGYwZwYIKwYBBQUHAgIwWzAkFh1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTADAgEBGjNDZXJ0aWZpY2F0ZSB1c2FibGUgdG8gdmFsaWRhdGUgSXRhbGlhbiBUcnVzdGVkIExpc3QwHwYDVR0jBBgwFoAUEG5XowkBlDSw7RnJVsM45A8SYkMwGAYIKwYBBQUHAQMEDDAKMAgGBgQAjkYBBDANBgkqhkiG9w0BAQsFAAOCAQEBQnxvuiuL507lhU/KdytchoLNdPS23IUT8OGBnJHzDYzGEVsHuEEo7TVuqRNhKpTe/MmKVGLAL7LzaigcHYSngux0F+20fZCW3o8NOc9OQNz8K8XhrOLIuzmiPvHRgjluMWaVU6QZkHEJu0ncQuErr+cGCV41SniCSff4DeoFYZt4wqiFra2Lh9geUkFmGyw39vdGcub8k24xRQUZ3CBWylS9GxGCicr/gAGnlvFbt6byWd9xpytVG0pnwiIkG08dVwly/zW/Zka++C+xsbrcFBzivu8zQmyKGs4ykU5WoaSIL/U6jv1yxrR4pPhq73KfBCwojqAX2gJjxtlQX/q0Mg==";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }
            try {
                String b64 = "MIIExjCCA66gAwIBAgIQNdl1lNG2dU22NkLLterPzzANBgkqhkiG9w0BAQsFADA7MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNpbyBTaWN1cmV6emEwHhcNMTAwNTIwMDgzOTQ2WhcNMjAwNTE3MDgzOTQ2WjBbMQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEQMA4GA1UEKhMHVWZmaWNpbzESMBAGA1UEBBMJU2ljdXJlenphMRQwEgYDVQQFEws5NzEwMzQyMDU4MDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAI6sLMeL0AXS/zG30Nvh+mmtimUFvIVLeFZLaqg47bi5d7E1/IpkQnAwTyTT4yJGfrYrIrPnAK13wLcB4Za0WhYlBueW69uNHXhpkueIiGO9Wfeasx9T5tYcnrOUsoQTigTx3zcwY36DETwNqECu0uVH7K0al51s53SE5eVbQKMgJKa/uvP6hLxcvDdilsv9kyR4oNWOxlFeCSxl2aMVzs4zpSyNnmHwt2mQAgbzREnVvcjwOKAgRH9Kg6z5WiWsM2rNGRIeEkUIzHIxoc5WxkdNrBHppa79cmUCEIuBIE2ZtaNjOIVXvzYwkLq5TpgD5rSauUQZO3nduZxiPHVWmrMCAwEAAaOCAaQwggGgMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgZAMCgGA1UdCQQhMB8wHQYIKwYBBQUHCQExERgPMjAxMDA1MTMyMjAwMDBaMEEGA1UdHwQ6MDgwNqA0oDKGMGh0dHBzOi8vYXBwbGljYXppb25pLmNuaXBhLmdvdi5pdC9UU0wvSVRfVFNMLmNybDCBsAYDVR0gBIGoMIGlMIGiBgMrTBAwgZowJgYIKwYBBQUHAgEWGmh0dHA6Ly93d3cuZGlnaXRwYS5nb3YuaXQvMHAGCCsGAQUFBwICMGQwDhYHRGlnaXRQQTADAgEBGlJLZXlzIHVzZWQgdG8gZ2VuZXJhdGUgY2VydGlmaWNhdGVzIHRvIHN1YnNjcmliZSBuYXRpb25hbCBUcnVzdCBTZXJ2aWNlIHN0YXR1cyBMaXN0MB0GA1UdDgQWBBRIk1ErMuBTlDGOEariH5O7InkS7TAfBgNVHSMEGDAWgBS5A9dz6beQZDceQKN59MYviqnwqjAgBgNVHREEGTAXgRVJVF9UU0xAZGlnaXRwYS5nb3YuaXQwDQYJKoZIhvcNAQELBQADggEBACsvm2YLT0bB2Rgk5W1iG9mMYZCWE7rA+1h6Y9DmxS5zwdzFlwCr7EQ7DbWElQD0glq0hYO5COP6Z0YRhQsn2LypxLrzpWN/qhDBvA8Tol4/MPUqYznU1yBttt3aopqn0GR5iGlTCCYhDF3G8qj4sgOUsG6kJ/TGVbFiV9YRyUBUv7+3FN9ed95mtV2Cy0NVuG1JDSGot60qZfekHn1ZCg1KdaGnoYzk7Dzh2yio0/fEBPP9+r8sVCJCuujQYx+M5qQB/NHyAGXMUS//F3/4qhZAElz5/D/kN6Q3eYTtw04XIShGt89pbGsP7lXmvSLHSKPz98xBFQLqEwJn1QcWDLE=";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }
            try {
                String b64 = "MIIEdzCCA1+gAwIBAgIQBSTQoxxf8UaYEMZNtexORDANBgkqhkiG9w0BAQsFADA7MQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTEaMBgGA1UEAxMRVWZmaWNpbyBTaWN1cmV6emEwHhcNMTQwMjEwMTE0MjM5WhcNMjAxMjMxMTE0MjM5WjBbMQswCQYDVQQGEwJJVDEQMA4GA1UEChMHRGlnaXRQQTESMBAGA1UEBBMJU2ljdXJlenphMRAwDgYDVQQqEwdVZmZpY2lvMRQwEgYDVQQFEws5NzEwMzQyMDU4MDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAIPOYhltsTauooCfL6ggktmvRogcxVMRHPh7R9PifTJQBSR67L23u7bp4lY+Vd9w9h60z0rzp+vNvNgc12zXcgHcoue2VdFEJTlptElj3t3OICulC4QA4vFEUuFp2fKxEIr0KdzvLlHfcHYBhC4flx9k0hdpbfkjn+hwC/WOusj7JBMXgl3P1PSjKWpXNhVOnvrr+m6AbmERazIk7aBCSy6joz+QrRgCLiXRuqJxV3FirlQnmLB8np4Mebd+JwwwTgcT6hhx+f8s31cv7HFQDeIUd1i2aTCg04OrpuawZVmZjgGNHj+79YGouuQfCys7jW6t0Lety6LsonaSxHpAQgECAwEAAaOCAVUwggFRMAwGA1UdEwEB/wQCMAAwDgYDVR0PAQH/BAQDAgZAMD8GA1UdHwQ4MDYwNKAyoDCGLmh0dHBzOi8vYXBwbGljYXppb25pLmNuaXBhLmdvdi5pdC9UU0wvdGVzdC5jcmwwga4GA1UdIASBpjCBozCBoAYDK0wQMIGYMCYGCCsGAQUFBwIBFhpodHRwOi8vd3d3LmRpZ2l0cGEuZ292Lml0LzBuBggrBgEFBQcCAjBiMA4WB0RpZ2l0UEEwAwIBARpQQ0EgdXNlZCB0byBnZW5lcmF0ZSBjZXJ0aWZpY2F0ZXMgdG8gc3Vic2NyaWJlIG5hdGlvbmFsIFRydXN0IFNlcnZpY2Ugc3RhdHVzIExpc3QwHQYDVR0OBBYEFIZ211SuCQDJ//4sjSI7DacHi7EaMCAGA1UdEQQZMBeBFUlUX1RTTEBkaWdpdHBhLmdvdi5pdDANBgkqhkiG9w0BAQsFAAOCAQEBNSU/P4X7Dllqg4tXIrxsAjlQrSS0Znt6et8+zW21GI8QmYSq0R8qHjFQs+dfl5B/qmftebhVpVe6vSzyJndKWycMtdMX0gkC2o66Wpl6fMZ55voYCF8ZTqBDcqMMvCt8o9TzlIPdcaWUZmlj3QfH+nGiC2/3cY4ZK9IWtWrYlZYk7tQGA1RCvQFLz3Uy9kbK5XcpF5prPCwQ/f5VjZBfWut2TuqO3NUbQ0RUK5JPDHiInV7VwN9sMj5nbRfhOiMH5AENLU8/x9Mk7V9YsXXEXq/Qms8I/yk7HejSn0Rd/DurIUUP8UbBM3GCv5cAYoea1R3sG52tMZUxke88uOCLkg==";
                ci = db.canImport(Base64.decode(b64));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(null, ex);
            }
            try {
                String b64 = "MIIFUTCCBDmgAwIBAgIQZTsBHXHnMEWLMsMhC1buxjANBgkqhkiG9w0BAQsFADCBgzELMAkGA1UEBhMCSVQxJjAkBgNVBAoMHUFnZW56aWEgcGVyIGwnSXRhbGlhIERpZ2l0YWxlMRowGAYDVQQFDBFWQVRJVC05NzczNTAyMDU4NDENMAsGA1UEAwwEQWdJRDEhMB8GCSqGSIb3DQEJARYSaXRfdHNsQGFnaWQuZ292Lml0MB4XDTIwMTIwMTA5MzQ0MVoXDTI2MDExNDA5MzQ0MVowgbMxCzAJBgNVBAYTAklUMSYwJAYDVQQKDB1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTEvMC0GA1UECwwmSXRhbGlhbiBUcnVzdGVkIExpc3QgTWFuYWdlbWVudCBPZmZpY2UxGTAXBgNVBAUMEFZBVElULTk3NzM1MDIwNTgxDTALBgNVBAMMBEFnSUQxITAfBgkqhkiG9w0BCQEWEml0X3RzbEBhZ2lkLmdvdi5pdDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCCAQoCggEBAKxsC/kmEJJO7/hcupCbonzR0UBxgO2Qud6/M4kvAE1NyRdd6soE6wLFSUcIoZCw6by31ddfaNTJbFkevNDUS31u2ycsOqMobPm/uTOTNpDhMLrsncY5O8aSGNYYMVn9Og2AtDhYDdkqnWR4jigzgTSJ/Fk5PFJarFZ/tk+kl3jLvrI9qOP861yQ+QCc/I+C04ugcpDONwkoWukZJtHayVrOoUZwgQGHBVFeD4nFbdZFH33le9YHN9vg7lczdTbLsYhEJp0WUwMsewC/NuPJ/grpr7hj6UcM4h4qEC/eS5d63pZHnwXqvgMW1AN6P38sSbXdd+45hDDcxVBhQ/JH5M8CAwEAAaOCAY0wggGJMAkGA1UdEwQCMAAwCwYDVR0PBAQDAgbAMB0GA1UdDgQWBBSGmjb0h4WtXP3TDc0Njk9qZcpSNDARBgNVHSUECjAIBgYEAJE3AwAwOQYDVR0fBDIwMDAuoCygKoYoaHR0cHM6Ly9laWRhcy5hZ2lkLmdvdi5pdC9jcmwvSVRfQ1JMLmNybDCBxgYDVR0gBIG+MIG7MAoGCCsGAQUFBwIBMIGsBgMrTBAwgaQwOQYIKwYBBQUHAgEWLWh0dHBzOi8vZWlkYXMuYWdpZC5nb3YuaXQvY3BzL0lUX0NQU19BR0lELnBkZjBnBggrBgEFBQcCAjBbMCQWHUFnZW56aWEgcGVyIGwnSXRhbGlhIERpZ2l0YWxlMAMCAQEaM0NlcnRpZmljYXRlIHVzYWJsZSB0byB2YWxpZGF0ZSBJdGFsaWFuIFRydXN0ZWQgTGlzdDAfBgNVHSMEGDAWgBQQblejCQGUNLDtGclWwzjkDxJiQzAYBggrBgEFBQcBAwQMMAowCAYGBACORgEEMA0GCSqGSIb3DQEBCwUAA4IBAQFLLVVR81eBCxGXEDtvpltOERl7r/WbolQ62qYd2YfRCf7Xj9Qb65ZayvVtb9XQLO3h6sGFpKZ5tyXiA9HVbt+om9J+ezxaYMhWomNntJ2oi8g2rk3DV9jhkBxTwLrkFjU9yQokHzFBE4jy9OBciktmGZ22EOL03CAQD0OVc7ukr9zI8ICw5DL5t/v8o86Stu3y1DuvyZ519xRNJ6CZTTYiaD9iFOHma+VDbUy4yzZ642Z2FnUxxLxZZAnjJe1iKND6OGApxnB512So63VFLtPTcC26js10j6MFR+A7evqbWsVZTx1mlA0uQIro7c/NbZodboJ27jqJwwnLcsBqyPZG";
                // Decoding the byte form of the string gives the same bytes as the String overload
                // used for the other certificates.
                ci = db.canImport(Base64.decode(b64.getBytes()));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(ex.getMessage(), ex);
            }
            try {
                String b64 = "MIIFUjCCBDqgAwIBAgIQdoEx8tMJRESZrx3ITwK2dzANBgkqhkiG9w0BAQsFADCBgzELMAkGA1UEBhMCSVQxJjAkBgNVBAoMHUFnZW56aWEgcGVyIGwnSXRhbGlhIERpZ2l0YWxlMRowGAYDVQQFDBFWQVRJVC05NzczNTAyMDU4NDENMAsGA1UEAwwEQWdJRDEhMB8GCSqGSIb3DQEJARYSaXRfdHNsQGFnaWQuZ292Lml0MB4XDTIwMTIwMTA5NDA1MVoXDTI2MDUxNDA5NDA1MVowgbQxCzAJBgNVBAYTAklUMSYwJAYDVQQKDB1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTEvMC0GA1UECwwmSXRhbGlhbiBUcnVzdGVkIExpc3QgTWFuYWdlbWVudCBPZmZpY2UxGjAYBgNVBAUMEVZBVElULTk3NzM1MDIwNTg0MQ0wCwYDVQQDDARBZ0lEMSEwHwYJKoZIhvcNAQkBFhJpdF90c2xAYWdpZC5nb3YuaXQwggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDQN3R97HGAIkPLE0SZVMnIgQrG2gmfUvvbfDbvTpx2Ng1qHFV+gSo4cKwR5uP3qycCA2kAkR8HoSqE9t/UGz3XEbaFaBCvRXXGNhREYHnUTW3TcfS2lv+QhY5fug84wkeetEOBBGE81zio+sZVRzRT7hHak8sGv26VOzLW6Jgt6q4M+r+4Q6dGKde9bjQxnlL9CpWSadImrKXUog3ar7Diy7CLTtQoBI6FnYili2oBGJIh9rM3uHyWZ+2/ctQtl9GB2M/vCBixyoySG52j/HLzsxEAtwnnuOzKx3d3JoegGGotvoqg/+Lj/sB/EBpYU1o/jToLFyVa/V7Q+uuQwGYBAgMBAAGjggGNMIIBiTAJBgNVHRMEAjAAMAsGA1UdDwQEAwIGwDAdBgNVHQ4EFgQUAAiTuMDCn+3Th5/SnfZ9MbLpCM4wEQYDVR0lBAowCAYGBACRNwMAMDkGA1UdHwQyMDAwLqAsoCqGKGh0dHBzOi8vZWlkYXMuYWdpZC5nb3YuaXQvY3JsL0lUX0NSTC5jcmwwgcYGA1UdIASBvjCBuzAKBggrBgEFBQcCATCBrAYDK0wQMIGkMDkGCCsGAQUFBwIBFi1odHRwczovL2VpZGFzLmFnaWQuZ292Lml0L2Nwcy9JVF9DUFNfQUdJRC5wZGYwZwYIKwYBBQUHAgIwWzAkFh1BZ2VuemlhIHBlciBsJ0l0YWxpYSBEaWdpdGFsZTADAgEBGjNDZXJ0aWZpY2F0ZSB1c2FibGUgdG8gdmFsaWRhdGUgSXRhbGlhbiBUcnVzdGVkIExpc3QwHwYDVR0jBBgwFoAUEG5XowkBlDSw7RnJVsM45A8SYkMwGAYIKwYBBQUHAQMEDDAKMAgGBgQAjkYBBDANBgkqhkiG9w0BAQsFAAOCAQEBbM/KmjgWRWE05eorBsjURkwxrrpYiZTLTmTxHOPyKVEYp9qLs95ffAWBnCNnDVx/ZM5N2VLeUDnWL+eJMx6ohaS1Rfk0/+jnxJnThHU9LWdu6NdZIjh8cDG2NKwKMhGJmr2qKXn6vpmV4GSTAJT0Y3C6utpGVxyuJz7oyNayqiXilLWghIq4LBAgrt9iIvykSTvGkvqtRP6yhq5h41lzRhbpbdryZcdDirqlrakPHqMpbeZYybWhu9yfTrPJ5ws99cRDLOOoNNVqjbmxfc240B/aCf+U4zLPjP0IAb2EY4e45YBURdho+xhLX6bUL7GgZsynnTx2089HJPqKmLqeqg==";
                ci = db.canImport(Base64.decode(b64.getBytes()));
                ci.setTrust(2);
                db.add(ci);
            } catch (CapiException ex) {
                logger.error(ex.getMessage(), ex);
            }


            tmp.delete();

            // Both national pointers share this one database object, so a certificate added
            // through either pointer is seen by both.
            URL_DSList.setCacerts(db);
            URL_DSList2.setCacerts(db);
        } catch (CertDBException ex) {
            logger.error(null, ex);
        } catch (CapiException ex) {
            logger.error(null, ex);
        } catch (IOException ex) {
            logger.error(null, ex);
        } finally {
            // This removes a leftover temporary file from a failed step. Any exception here is
            // swallowed, including the one raised when tmp was never assigned.
            try{
                if(tmp.exists())
                    tmp.delete();
            }catch (Exception e){

            }
        }
    }

    /**
     * @deprecated Usare TSL(TSLPointer, NetworkConfig, String[], boolean)
     */
    @Deprecated
    public TSL(TSLPointer docuri, HttpsClient https) throws CapiException{
       // Delegates with untrusted HTTPS off, the default service-type filter and no proxy,
       // reaching the five-argument constructor through the four-argument one.
       this(docuri, https, false, null);
    }

    /**
     * @deprecated Usare TSL(TSLPointer, NetworkConfig, String[], boolean)
     */
    @Deprecated
    public TSL(TSLPointer docuri, HttpsClient https, boolean useUntrustedHttps)  throws CapiException{
        // Delegates with no service-type override, so the default three-entry filter stays in
        // force.
        this(docuri, https, useUntrustedHttps, null);
    }


    /**
     * @deprecated Usare TSL(TSLPointer, NetworkConfig, String[], boolean)
     */
    @Deprecated
    public TSL(TSLPointer tslPointer, HttpsClient https, boolean useUntrustedHttps, String[] _serviceTypeIDs)
            throws CapiException {
       // Delegates without a proxy, so getFile opens direct connections when no HttpsClient is
       // given.
       this(tslPointer, https, useUntrustedHttps, _serviceTypeIDs, null);
    }

    /**
     * This constructor parses the list directly from its URL, with no temporary file and no
     * signature check. validSignature and tslSignerCertificate are therefore never set, while
     * bIsParsed still becomes true.
     */
    @Deprecated
    public TSL(TSLPointer tslPointer) throws CapiException {

        if(tslPointer == null || tslPointer.getUrl() == null || tslPointer.getUrl().trim().length() == 0)
            throw new CapiException("Null URL", 1001);


        // The filter is replaced with the three default service types plus IdV, so
        // identity-verification services are kept as well.
        String[] serviceTypeIDs = {
                "http://uri.etsi.org/TrstSvc/Svctype/CA/QC",
                "http://uri.etsi.org/TrstSvc/Svctype/TSA/QTST",
                "http://uri.etsi.org/TrstSvc/Svctype/TSA/TSS-QC",
                "http://uri.etsi.org/TrstSvc/Svctype/IdV"
        };
        this.setServiceTypeIDs(serviceTypeIDs);

        // This uses exact equals without first swapping in the static pointer, so a URL that
        // differs only in letter case is not flagged as the national list here.
        if(tslPointer.getUrl().equals(URL_DSList.getUrl()) || tslPointer.getUrl().equals(URL_DSList2.getUrl())){
            bIsItalianTSL = true;
        }

        Document document = null;
        try {
            // carico la TSL senza verificarne la firma
            document = loadDocument(tslPointer.getUrl());
            // parseTSL receives the whole Document, whose single child must be the list element.
            // Passing true means bForceHTTPS is false in parseTSLPointer, so pointer URLs keep
            // their scheme.
            this.parseTSL(document, true);
            bIsParsed = true;

        } catch (CapiException e) {
            logger.error("Exception in TSL: " + e.getMessage());
            logger.error(null,e);
            throw e ;
        }
        catch (ParserConfigurationException p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("ParserConfigurationException "+p.getMessage()+" loading " + tslPointer.getUrl(), 50022);
        }
        catch (IOException p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("IOException "+p.getMessage()+" loading " + tslPointer.getUrl(), 50025);
        }
        catch (SAXException p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("SAXException "+p.getMessage()+" loading " + tslPointer.getUrl(), 50025);
        }
        catch (Exception p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("Exception "+p.getMessage()+" loading " + tslPointer.getUrl(), 50040);
        }
        finally {
            try{
                File tmpFile = new File(tslTemporaryFileName);
                if(tmpFile.exists())
                    tmpFile.delete();
            }catch (Exception e){

            }
        }
    }



    /**
     * This deprecated constructor works in two phases: download to the temporary file, then
     * signature verification and parsing of the signed content. Each phase maps its failures to
     * CapiException with its own codes.
     */
    @Deprecated
    public TSL(TSLPointer tslPointer, HttpsClient https, boolean useUntrustedHttps, String[] _serviceTypeIDs, Proxy httpUrlConnectionProxy)
            throws CapiException {

        if(tslPointer == null || tslPointer.getUrl() == null || tslPointer.getUrl().trim().length() == 0)
            throw new CapiException("Null URL", 1001);

        // A null array keeps the default three-entry serviceTypeIDs.
        if(_serviceTypeIDs != null) {
            this.setServiceTypeIDs(_serviceTypeIDs);
        }

        // The proxy matters only when https is null, because only getFile reads it.
        if(httpUrlConnectionProxy != null) {
            proxy = httpUrlConnectionProxy;
        }

        // The flag keeps the temporary file after a successful download, since verifyXMLSignature
        // still has to read it; after a failed download the finally block removes it.
        boolean loaded = false;
        try {
            // NON Verifico firma sulla TSL - LA verifico dopo
            logger.debug("loadingDocument " + tslPointer.getUrl());
            // The list is downloaded to tslTemporaryFileName and parsed once to prove it is
            // well-formed XML. That parse result is discarded, and the content actually used comes
            // later from the signature.
            loadDocument(tslPointer.getUrl(), https, useUntrustedHttps);
            loaded = true;
        } catch (CapiException e) {
            logger.error("Exception in TSL: " + e.getMessage());
            logger.error(null,e);
            // Every download CapiException is rewrapped with code 50022 and the URL, so the caller
            // loses the original error code.
            throw new CapiException("CapiException "+e.getMessage()+" loading " + tslPointer.getUrl(), 50022);
        }
        catch (ParserConfigurationException p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("ParserConfigurationException "+p.getMessage()+" loading " + tslPointer.getUrl(), 50022);
        }
        catch (IOException p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("IOException "+p.getMessage()+" loading " + tslPointer.getUrl(), 50025);
        }
        catch (SAXException p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("SAXException "+p.getMessage()+" loading " + tslPointer.getUrl(), 50025);
        }
        catch (Exception p) {
            logger.error("Exception in TSL: " + p.getMessage());
            logger.error(null,p);
            throw new CapiException("Exception "+p.getMessage()+" loading " + tslPointer.getUrl(), 50040);
        }
        finally {
            File tmpFile = new File(tslTemporaryFileName);
            try{
                if(!loaded && tmpFile.exists())
                    tmpFile.delete();
            }catch (Exception e){

            }
        }

        try {
            // Only the content referenced by the verified signature is parsed, not the raw file.
            // validSignature is set before parsing, but a parsing error still makes the
            // constructor throw.
            Document document = verifyXMLSignature(tslPointer);
            validSignature = true;
            parseTSL(document, useUntrustedHttps);
            bIsParsed = true;

        }
        catch (CapiException e) {
            logger.error("Exception in TSL: " + e.getMessage());
            logger.error(null,e);
            throw new CapiException("Exception in TSL: " + e.getMessage(), 50040);

        } catch(SAXException sxe) {
            logger.error("SAXException: " + sxe.getMessage());
            logger.error(null,sxe);

            // The wrapped inner exception, when present, is only printed. The thrown CapiException
            // carries the outer SAXException message.
            Exception  x = sxe;

            if (sxe.getException() != null) {
                x = sxe.getException();
            }
            x.printStackTrace();
            throw new CapiException(sxe.getMessage(), 50040);

        } catch (ParserConfigurationException pce) {
            logger.error("ParserConfigurationException: " + pce.getMessage());
            logger.error(null,pce);

            throw new CapiException(pce.getMessage(), 50040);

        } catch (Exception e) {
            logger.error("Exception: " + e.getMessage());
            logger.error(null,e);

            throw new CapiException(e.getMessage(), 50040);

        } finally {
            // Reaching this phase means the download succeeded and set the path. The copy is
            // deleted whether verification passed or failed.
            File tmpFile = new File(tslTemporaryFileName);
            try{
                if(tmpFile.exists())
                    tmpFile.delete();
            }catch (Exception e){

            }
        }
    }

    /**
     * This deprecated NetworkConfig constructor never sets bIsItalianTSL and always passes false
     * to parseTSL. As a result, HTTP pointer locations are always rewritten to HTTPS here.
     */
    @Deprecated
    public TSL(TSLPointer tslPointer, NetworkConfig netConf, String[] _serviceTypeIDs) throws CapiException {
        // A null netConf is rejected with the same "Null URL" error as a missing or blank URL.
        if(tslPointer == null || tslPointer.getUrl() == null || tslPointer.getUrl().trim().length() == 0 || netConf == null)
            throw new CapiException("Null URL", 1001);

        // The caller's pointer is swapped for the static one with the same URL, ignoring case, so
        // its prebuilt cacerts are used for the signer check. A pointer whose URL matches none of
        // the static pointers must bring its own database, or the signer must appear in its
        // not-importable SKI list.
        if(tslPointer.getUrl().compareToIgnoreCase(URL_DSList.getUrl()) == 0){
            tslPointer = URL_DSList;
        } else if(tslPointer.getUrl().compareToIgnoreCase(URL_DSList2.getUrl()) == 0){
            tslPointer = URL_DSList2;
        } else if(tslPointer.getUrl().compareToIgnoreCase(URL_ListOfList.getUrl()) == 0){
            tslPointer = URL_ListOfList;
        }

        if(_serviceTypeIDs != null) {
            this.setServiceTypeIDs(_serviceTypeIDs);
        }

        try {
            logger.debug("loadingDocument " + tslPointer.getUrl());
            // loadDocument reports every download or parse failure as false instead of throwing,
            // so false is turned into an exception here.
            if(!loadDocument(tslPointer.getUrl(),netConf)){
                 //il caricamento del documento non è andato a buon fine
                throw new CapiException("Exception downloading TSL: " + tslPointer.getUrl() , 50040);
            }
            Document document = verifyXMLSignature(tslPointer);
            validSignature = true;
            parseTSL(document, false);
            bIsParsed = true;

        } catch (CapiException ex) {
            logger.error("CapiException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException("Exception in TSL: " + ex.getMessage(), 50040);
        } catch (SAXException ex) {
            logger.error("SAXException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } catch (ParserConfigurationException ex) {
            logger.error("ParserConfigurationException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } catch (IOException ex) {
            logger.error("IOException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } finally {
            // Skipping a null path avoids creating a File from null when no temporary file was
            // made.
            if(tslTemporaryFileName != null)
                new File(tslTemporaryFileName).delete();
        }

    }

    /**
     * This is the current constructor. It swaps in a static pointer when the URL matches, flags
     * the national list, downloads through UrlClient, verifies the first signature against the
     * pointer's trusted certificates and parses the signed content.
     */
    public TSL(TSLPointer tslPointer, NetworkConfig netConf, String[] _serviceTypeIDs, boolean bUseUntrustedHttps) throws CapiException {
        if(tslPointer == null || tslPointer.getUrl() == null || tslPointer.getUrl().trim().length() == 0 || netConf == null)
            throw new CapiException("Null URL", 1001);

        if(tslPointer.getUrl().compareToIgnoreCase(URL_DSList.getUrl()) == 0){
            tslPointer = URL_DSList;
        } else if(tslPointer.getUrl().compareToIgnoreCase(URL_DSList2.getUrl()) == 0){
            tslPointer = URL_DSList2;
        } else if(tslPointer.getUrl().compareToIgnoreCase(URL_ListOfList.getUrl()) == 0){
            tslPointer = URL_ListOfList;
        }
        if(_serviceTypeIDs != null) {
            this.setServiceTypeIDs(_serviceTypeIDs);
        }

        // The pointer was swapped just above, so a URL differing only in letter case from the
        // national list has become URL_DSList and passes this exact comparison.
        if(tslPointer.getUrl().equals(URL_DSList.getUrl()) || tslPointer.getUrl().equals(URL_DSList2.getUrl())){
            bIsItalianTSL = true;
        }
        try {
            logger.debug("loadingDocument " + tslPointer.getUrl());
            if(!loadDocument(tslPointer.getUrl(),netConf)){
                //il caricamento del documento non è andato a buon fine
                throw new CapiException("Exception downloading TSL: " + tslPointer.getUrl() , 50040);
            }
      Document document = verifyXMLSignature(tslPointer);
            validSignature = true;
      parseTSL(document, bUseUntrustedHttps);
            bIsParsed = true;
        } catch (CapiException ex) {
            logger.error("CapiException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException("Exception in TSL: " + ex.getMessage(), 50040);
        } catch (SAXException ex) {
            logger.error("SAXException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } catch (ParserConfigurationException ex) {
            logger.error("ParserConfigurationException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } catch (IOException ex) {
            logger.error("IOException: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } catch (Exception ex) {
            logger.error("Exception: " + ex.getMessage());
            logger.error(null, ex);
            throw new CapiException(ex.getMessage(), 50040);
        } finally {
            File tmpFile = new File(tslTemporaryFileName);
            try{
                if(tmpFile.exists())
                    tmpFile.delete();
            }catch (Exception e){

            }
        }

    }


    /**
     * parseTSL throws on a structurally invalid list and otherwise fills the metadata fields in a
     * fixed order: type, sequence number, scheme operator, scheme name, then issue date. It then
     * branches. A list of lists yields TSLLocations. Any other list yields trustServiceProviders,
     * after an Italian-flagged list has also pushed its list-of-lists signer certificates into
     * URL_ListOfList's database. It mutates the tag fields, so it must run only once per instance.
     */
    private void parseTSL(Node root, boolean bUseUntrustedHTTPS) throws Exception {
        // The node passed in must have exactly one child node of any type. A top-level comment or
        // processing instruction next to the list element makes the count two and rejects the
        // document.
        if (!verifyChildNum(root, 1, 1)) {// ho un solo children di root
            logger.debug("Invalid signature: invalid root child num");
            throw new Exception("Invalid signature: TSL root children number");
        }
        // il child è TrustServiceStatusList
        Node node = root.getFirstChild();
        logger.debug("node.getNodeName(): " + (node == null ? "n/a" : node.getNodeName()));
        logger.debug("node.getNamespaceURI(): " + node.getNamespaceURI());
        logger.debug("node.getPrefix(): " + node.getPrefix());

        // The prefix is applied only when the element carries a non-empty prefix and its namespace
        // equals tslNS ignoring case. An unprefixed default-namespace document keeps the bare tag
        // names.
        if(node.getPrefix()!= null&&
                !node.getPrefix().trim().equals("") &&
                node.getNamespaceURI().compareToIgnoreCase(tslNS) == 0){
            // A prefix such as "tsl" becomes "tsl:", so xmlTSLType turns into "tsl:TSLType". That
            // matches what getNodeName returns for the children. A second call would prefix the
            // fields again, which is why each constructor calls this only once.
            String prefix = node.getPrefix()+":";
            logger.debug("Using prefix namespace: "+prefix);

            xmlSchemeInformation = prefix + xmlSchemeInformation;
            xmlSchemeOperatorName = prefix + "SchemeOperatorName";
            xmlSchemeName  = prefix + xmlSchemeName;
            xmlTSLType = prefix + xmlTSLType;
            xmlTSLSequenceNumber = prefix + xmlTSLSequenceNumber;
            xmlIssueDate = prefix + xmlIssueDate;
            xmldateTime = prefix + xmldateTime;
            xmlroot = prefix + xmlroot;
            xmlTrustServiceProviderList = prefix + xmlTrustServiceProviderList;
            xmlTrustServiceProvider = prefix + xmlTrustServiceProvider;
            xmlTSPInformation = prefix + xmlTSPInformation;
            xmlTSPName = prefix + xmlTSPName;
            xmlName = prefix + xmlName;
            xmlTSPServices = prefix + xmlTSPServices;
            xmlTSPService = prefix + xmlTSPService;
            xmlServiceInformation = prefix + xmlServiceInformation;
            xmlServiceName = prefix + xmlServiceName;
            xmlServiceStatus = prefix + xmlServiceStatus;
            xmlServiceTypeIdentifier = prefix + xmlServiceTypeIdentifier;
            xmlServiceDigitalIdentity = prefix + xmlServiceDigitalIdentity;
            xmldigitalId = prefix + xmldigitalId;
            xmlX509Certificate = prefix + xmlX509Certificate;
            xmlPointersToOtherTSL = prefix + xmlPointersToOtherTSL;
            xmlOtherTSLPointer = prefix + xmlOtherTSLPointer;
            xmlTSLLocation = prefix + xmlTSLLocation;
            xmlAdditionalInformation = prefix + xmlAdditionalInformation;
            xmlOtherInformation = prefix + xmlOtherInformation;

        } else{
            logger.debug("Not using prefix namespace");
        }

        // The element's qualified name must equal xmlroot ignoring case, with the prefix already
        // applied. Any other root element ends in the exception at the bottom of the method.
        if (node != null && node.getNodeName().compareToIgnoreCase(xmlroot) == 0) {
            Node info = getChild(node, xmlSchemeInformation);
            if (info == null) {
                logger.debug("Invalid format: " + xmlSchemeInformation + " not found in " + xmlroot + " children");
                throw new Exception("Invalid format: " + xmlSchemeInformation + " not found in " + xmlroot
                        + " children");
            }

            // QUI BISOGNA ESTRARRE IL TIPO DI TSL ---------------------------------------------------
            Node type = getChild(info, xmlTSLType);
            if (type == null) {
                logger.debug("Invalid signature: " + xmlTSLType + " not Signed");
                throw new Exception("Invalid signature: " + xmlTSLType + " not Signed");
            }

            // The TSLType value is the element's first child node, normally its text.
            String typeString = type.getFirstChild().getNodeValue();
            logger.debug("TSL type is: " + typeString);
            this.setType(typeString);
            // Only the list-of-lists URI sets bIsEuropeanTSL. Any other TSLType, including
            // typeEUgeneric, takes the provider branch.
            if (typeString.compareToIgnoreCase(typeEUlistofthelists) == 0) {
                bIsEuropeanTSL = true;
            }
            // QUI BISOGNA ESTRARRE LA SEQUENCE NUMBER DI TSL -------------------------------------------------

            Node seq = getChild(info, xmlTSLSequenceNumber);
            if (seq == null) {
                logger.debug("Invalid format: " + xmlTSLSequenceNumber + " not found in " + xmlSchemeInformation
                        + " children");
                throw new Exception("Invalid format: " + xmlTSLSequenceNumber + " not found in " + xmlSchemeInformation
                        + " children");
            }

            String seqString = seq.getFirstChild().getNodeValue();
            logger.debug("TSL Sequence number is: " + seqString);

            int sequence = 0;
            try {
                // The text must be a plain decimal integer. "5" gives 5, while "five" or " 5" with
                // a space is rejected as not numeric.
                sequence = Integer.parseInt(seqString);
            } catch (Exception e) {
                logger.debug("Invalid format: " + xmlTSLSequenceNumber + " is not numeric");
                throw new Exception("Invalid format: " + xmlTSLSequenceNumber + " is not numeric");
            }
            this.setSequenceNumber(sequence);
            // QUI BISOGNA CERCARE SCHEMEOPER NAME-----------------------------------------------------------------------
            Node schemeOper = getChild(info, xmlSchemeOperatorName);
            if (schemeOper == null) {
                logger.debug("Invalid format: " + xmlSchemeOperatorName + " not found in " + xmlSchemeInformation
                        + " children");
                throw new Exception("Invalid format: " + xmlSchemeOperatorName + " not found in " + xmlSchemeInformation
                        + " children");
            }

            Node schemeOperName = getChild(schemeOper, xmlName);
            if (schemeOperName == null) {
                logger.debug("Invalid format: " + xmlName + " not found in " + xmlSchemeOperatorName + " children");
                throw new Exception("Invalid format: " + xmlName + " not found in " + xmlSchemeOperatorName
                        + " children");
            }

            // getChild returns the first Name in document order, so when several Name elements are
            // present, only the first is kept.
            String schemeOperNameString = schemeOperName.getFirstChild().getNodeValue();
            logger.debug("TSL schemeOperName is: " + schemeOperNameString);
            this.setSchemeOper(schemeOperNameString);

            // QUI BISOGNA CERCARE SCHEMENAME -----------------------------------------------------------------------------------
            Node scheme = getChild(info, xmlSchemeName);
            if (scheme == null) {
                logger.debug("Invalid format: " + xmlSchemeName + " not found in " + xmlSchemeInformation + " children");
                throw new Exception("Invalid format: " + xmlSchemeName + " not found in " + xmlSchemeInformation
                        + " children");
            }
            Node schemeName = getChild(scheme, xmlName);

            if (schemeName == null) {
                logger.debug("Invalid format: " + xmlName + " not found in " + xmlSchemeName + " children");
                throw new Exception("Invalid format: " + xmlName + " not found in " + xmlSchemeName + " children");
            }

            String schemeNameString = schemeName.getFirstChild().getNodeValue();
            logger.debug("TSL schemeOperName is: " + schemeNameString);
            this.setSchemeName(schemeNameString);

            // QUI BISOGNA CERCARE ISSUEDATE ----------------------------------------------------------------------
            Node issueD = getChild(info, xmlIssueDate);
            if (issueD == null) {
                logger.debug("Invalid format: " + xmlIssueDate + " not found in " + xmlSchemeInformation + " children");
                throw new Exception("Invalid format: " + xmlIssueDate + " not found in " + xmlSchemeInformation
                        + " children");
            }

            String issueDString = issueD.getFirstChild().getNodeValue();
            logger.debug("TSL issue date is: " + issueDString);

            // An unparsable issue date is not fatal. parseXMLTime returns null for formats it does
            // not know, and any exception also leaves issueDate null.
            try {
                logger.debug("parse TSL issue date...");
                this.setIssueDate(parseXMLTime(issueDString));
            } catch (Exception e) {
                logger.error("Exception parsing TSL issued date: " + e.getMessage());
                this.setIssueDate(null);
            }

            // ricerca dei trusted signers della lista ITALIANA
            // se la lista è di tipo ITALIANA cerco anche i trusted signers della lista di liste
            if (!bIsEuropeanTSL) {
                // A national list also publishes pointers whose certificates sign the list of
                // lists. Their Base64 texts are collected, and those certificates are added to
                // URL_ListOfList's shared database. Later list-of-lists verifications in the same
                // JVM then accept those signers.
                if(bIsItalianTSL) {
                    List<String> listOfListTrustCertificates = new ArrayList<String>();
                    // The returned pointers are used only for the null check. The certificate
                    // texts come back through the list argument, which parseTSLPointer clears and
                    // then fills.
                    if(parseTSLPointer(info,(!bUseUntrustedHTTPS),listOfListTrustCertificates) != null
                            && !listOfListTrustCertificates.isEmpty()) {

                        //Aggiungo certificati trusted nel certdb di IT TSL List of list
                        CertDB              db;
                        db = URL_ListOfList.getCacerts();
                        if(db != null){
                            for(int iCert = 0; iCert < listOfListTrustCertificates.size(); iCert++){
                                try{
                                    // A certificate that canImport rejects with a CertDBException,
                                    // or for which it returns null, is skipped so the others can
                                    // still be added.
                                    CertDBItem trustedEUCert = db.canImport(Base64.decode(listOfListTrustCertificates.get(iCert)));
                                    if(trustedEUCert != null){
                                        trustedEUCert.setTrust(2);
                                        db.add(trustedEUCert);
                                    }
                                }catch(CertDBException e){
                                    //x ora ignoro
                                }
                            }
                            // The same database object is stored back on the shared pointer,
                            // keeping the certificates just added.
                            URL_ListOfList.setCacerts(db);
                        }
                    }
                    else {
                        logger.error("No certificates found to trust the list of lists!");
                    }
                }

                // QUI BISOGNA CERCARE TUTTI I TrustServiceProviders ---------------------------------------------------------
                Node tspList = getChild(node, xmlTrustServiceProviderList);
                if (tspList == null) {
                    trustServiceProviders = null;
                    logger.error("No trustServiceProviders in TSL");
                    return;
                }
                // ho tanti TrustServiceProvider
                Vector<Node> tspProv = getChildren(tspList, xmlTrustServiceProvider);
                // getChildren returns null when the element has no child nodes at all, and an
                // empty vector when none match. Both cases leave trustServiceProviders null.
                if (tspProv == null || tspProv.size() == 0) {
                    logger.error("No trustServiceProviders in TSL");
                    return;
                }

                logger.debug("Found " + tspProv.size() + " TrustServiceProvider items");
                // The vector is created before the loop because parseTrustServiceProvider appends
                // to it directly.
                trustServiceProviders = new Vector<TrustServiceProvider>();
                for (int i = 0; i < tspProv.size(); i++) {
                    Node prov = tspProv.elementAt(i);
                    parseTrustServiceProvider(prov);
                }
                // The certificate total feeds only the debug log below.
                int cerNum = 0;
                for (int i = 0; i < trustServiceProviders.size(); i++) {
                    logger.debug("-----");
                    logger.debug(i + "-TrustServiceProvider: " + trustServiceProviders.elementAt(i).getName());
                    Vector<TSPService> v = trustServiceProviders.elementAt(i).getTSPService();
                    for (int j = 0; j < v.size(); j++) {
                        if (v.elementAt(j).getCertificates() != null && v.elementAt(j).getCertificates().size() > 0) {
                            cerNum += v.elementAt(j).getCertificates().size();
                        }
                    }
                }
                logger.debug("Found totally " + cerNum + " certificate items in the TSL");
            } else {

                // QUI BISOGNA CERCARE TUTTI I PointersToOtherTSL ---------------------------------------------------------
                TSLLocations = parseTSLPointer(info,(!bUseUntrustedHTTPS),null);
                if(TSLLocations == null)
                    logger.debug("No TSL pointer parsed!");
            }

        } else {
            logger.debug("Invalid format: " + xmlroot + " not found as root");

            throw new Exception("Invalid format: " + xmlroot + " not found as root");

        }

    }

    /**
     * parseTSLPointer returns null when PointersToOtherTSL or all OtherTSLPointer entries are
     * missing; otherwise it returns a vector that may be empty. For each pointer with a
     * TSLLocation, the first OtherInformation whose MimeType is the TSL XML type yields one
     * TSLPointer. That TSLPointer gets its own certificate database built from the pointer's
     * ServiceDigitalIdentities, plus a list of SKIs for certificates that could not be imported.
     */
    private Vector<TSLPointer> parseTSLPointer(Node info,boolean bForceHTTPS,List<String> parsedCertificateTxt) {

        Vector<TSLPointer> intTSLLocations = new Vector<TSLPointer>();

        // ricerca dei puntatori alle altre TSL e dei relativi certificati dei firmatari

        Node pointerList = getChild(info, xmlPointersToOtherTSL);
        if (pointerList == null) {
            intTSLLocations = null;
            logger.error("No TSLLocations in TSL");
            return null;
        }
        // ho tanti xmlOtherTSLPointer
        Vector<Node> otpointer = getChildren(pointerList, xmlOtherTSLPointer);
        if (otpointer == null || otpointer.size() == 0) {
            logger.error("No TSLLocations in TSL");
            return null;
        }

        // The caller's list is cleared only once pointers exist, so on a null return it keeps its
        // previous contents.
        if(parsedCertificateTxt!=null)
            parsedCertificateTxt.clear();

        logger.debug("Found " + otpointer.size() + " xmlOtherTSLPointer items");

        for (int i = 0; i < otpointer.size(); i++) {
            Node o = otpointer.elementAt(i);
            Node loc = getChild(o, xmlTSLLocation);
            if(loc != null) {

                String locString = loc.getFirstChild().getNodeValue();
                logger.debug("location is: " + locString);
                Node addInf = getChild(o, xmlAdditionalInformation);
                if(addInf != null) {
                    Vector<Node> oifos = getChildren(addInf, xmlOtherInformation);
                    if(oifos != null && oifos.size() != 0) {
                        for(int j = 0; j < oifos.size(); j++) {
                            Node oi = oifos.elementAt(j);
                            // The regular expression accepts "MimeType" or any prefixed form such
                            // as "tsl:MimeType", ignoring case, because matches() must cover the
                            // whole node name.
                            Node mt = getChildMatchregEX(oi,"MimeType|.*:MimeType");
                            if(mt != null) {
                                String mymeTypeString = mt.getFirstChild().getNodeValue();
                                logger.debug("mymeType is: " + mymeTypeString);
                                // Only pointers to XML lists are turned into TSLPointer objects. A
                                // pointer advertised with any other MimeType is skipped.
                                if(mymeTypeString.compareToIgnoreCase("application/vnd.etsi.tsl+xml") == 0) {
                                    TSLPointer pointer = null;
                                    // The identities are looked up on the pointer element itself,
                                    // not on the OtherInformation entry, by the same
                                    // prefix-tolerant pattern.
                                    Node ServiceDigitalIdentities = getChildMatchregEX(otpointer.elementAt(i), "ServiceDigitalIdentities|.*:ServiceDigitalIdentities");
                                    Vector<Node> certificates = getChildren(ServiceDigitalIdentities,xmlServiceDigitalIdentity);

                                    pointer = new TSLPointer();
                                    File tmp = null;
                                    CertDB db = null;
                                    try{
                                        // Each pointer gets its own database, opened lazily on the
                                        // first certificate. If the pointer has no certificates,
                                        // db stays null, and verifyXMLSignature can then accept
                                        // only signers listed in the not-importable SKI list.
                                        tmp = TmpFileUtils.createTempFile("tmp", "cdb");
                                        tmp.delete();
                                        for(Node ncert : certificates) {
                                            Node digitalId = getChild(ncert,xmldigitalId);
                                            Node x509Certificate = getChild(digitalId,xmlX509Certificate);
                                            try{

                                                if(db == null)
                                                    db = new CertDB(tmp.getAbsolutePath(), "temporaneo", true);

                                                // The Base64 text is recorded before the import is
                                                // attempted, so certificates this database cannot
                                                // import still reach the caller's list.
                                                if(parsedCertificateTxt !=null)
                                                    parsedCertificateTxt.add(x509Certificate.getTextContent());

                                                CertDBItem itemo = db.canImport(Base64.decode(x509Certificate.getTextContent()));
                                                // An item whose type is 1 is not added to the
                                                // database. Instead, its subject key identifier is
                                                // Base64-encoded and stored for verifyXMLSignature
                                                // to match against the signer.
                                                if(itemo.getType() == 1){
                                                    pointer.getNot_importable_ski().add(new String(Base64.encode(itemo.getCertificate().getSubjectKeyIdentifier())));
                                                }else{
                                                    db.add(itemo);
                                                }
                                            }catch (CapiException e){
                                                logger.debug("Cannot Import cert url {}", locString);
                                                Certificate c = new Certificate(Base64.decode(x509Certificate.getTextContent()));
                                                pointer.getNot_importable_ski().add(new String(Base64.encode(c.getSubjectKeyIdentifier())));
                                            }
                                        }
                                        tmp.delete();
                                    } catch (Exception ex) {
                                        // On any other failure, continue moves on to the next
                                        // OtherInformation entry of the same pointer, so a later
                                        // entry can still produce a TSLPointer.
                                        logger.error(ex.getMessage(), ex);
                                        continue;
                                    } finally {
                                        if(tmp!=null)
                                            tmp.delete();
                                    }

                                    if(bForceHTTPS && locString.startsWith("http://")) {
                                        locString = locString.replace("http://", "https://");
                                    }

                                    logger.debug("Valid TSL location: " + locString);

                                    pointer.setUrl(locString);
                                    pointer.setCacerts(db);
                                    // After a pointer is added, the break below leaves the
                                    // OtherInformation loop, so each OtherTSLPointer yields at
                                    // most one TSLPointer.
                                    intTSLLocations.add(pointer);
                                    // ne ho trovato uno, mi fermo
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return intTSLLocations;
    }

    /**
     * A provider without TSPServices, or with no TSPService children, is skipped without an error.
     * A provider whose services are all rejected by parseService is still added, with an empty
     * service vector.
     */
    private void parseTrustServiceProvider(Node prov) throws Exception {
        Node TSPsrvs = getChild(prov, xmlTSPServices);
        if (TSPsrvs == null) {
            logger.debug("Invalid format: " + xmlTSPServices + " not found in " + xmlTrustServiceProvider
                    + " children");
            return;
        }
        // ho tanti TSPService
        Vector<Node> tspService = getChildren(TSPsrvs, xmlTSPService);
        if (tspService == null || tspService.size() == 0) {
            logger.debug("Invalid format: " + xmlTSPService + " not found in " + xmlTSPServices + " children");
            return;
        }
        // The provider name is the text of the first Name under TSPInformation/TSPName. It is read
        // once for the log and again for the TrustServiceProvider.
        Node in = getChild(prov, xmlTSPInformation);
        Node n = getChild(in, xmlTSPName);

        Node name = getChild(n, xmlName);
        logger.debug(name.getFirstChild().getNodeValue() + " has " + tspService.size() + " " + xmlTSPService + " items");

        Vector<TSPService> trustServices = new Vector<TSPService>();
        TSPService srv = null;
        for (int i = 0; i < tspService.size(); i++) {
            Node service = tspService.elementAt(i);
            srv = parseService(service);
            if (srv != null) {
                trustServices.add(srv);
            }
        }
        TrustServiceProvider tsp = new TrustServiceProvider();
        tsp.setName(name.getFirstChild().getNodeValue());
        tsp.setTSPService(trustServices);
        trustServiceProviders.add(tsp);

    }

    /**
     * parseService returns a TSPService only when three conditions hold. The type must match
     * serviceTypeIDs, the status must match serviceStatusList (both ignoring case), and at least
     * one certificate must parse. Otherwise it returns null, and the caller leaves the service
     * out.
     */
    private TSPService parseService(Node service) throws Exception {

        Node si = getChild(service, xmlServiceInformation);
        if (si == null) {
            logger.debug("Invalid format: " + xmlServiceInformation + " not found in " + xmlTSPService + " children");
            return null;
        }

        Node sti = getChild(si, xmlServiceTypeIdentifier);
        if (sti == null) {
            logger.debug("Invalid format: " + xmlServiceTypeIdentifier + " not found in " + xmlServiceInformation
                    + " children");
            return null;
        }
        logger.debug("Checking " + sti.getNodeName() + ": " + sti.getFirstChild().getNodeValue());

        // A first child with no node value, for example an element rather than text, means the
        // service cannot be classified.
        if (sti.getFirstChild().getNodeValue() == null) {
            return null;
        }
        // controllo se il ServiceTypeIdentifier è tra quelli gestiti
        for (int i = 0; i < serviceTypeIDs.length; i++) {
            // For example, a type of ".../Svctype/TSA/QTST" matches the second default entry and
            // goes on to the name, status and certificate checks. A type not in the list runs
            // through the loop and ends in null.
            if (sti.getFirstChild().getNodeValue().compareToIgnoreCase(serviceTypeIDs[i]) == 0) {
                logger.debug("Valid " + xmlServiceTypeIdentifier);
                Node sn = getChild(si, xmlServiceName);
                if (sn == null) {
                    logger.debug("Invalid format: " + xmlServiceName + " not found");
                    // continue tries the next type ID. Because the same value is compared again,
                    // the service normally ends as null.
                    continue;
                }
                Node sname = getChild(sn, xmlName);
                if (sname == null) {
                    logger.debug("Invalid format: " + xmlName + " not found");
                    continue;
                }
                Node sstatus = getChild(si, xmlServiceStatus);
                if (sstatus == null) {
                    logger.debug("Invalid format: " + xmlServiceStatus + " not found");
                    continue;
                }

                logger.debug("Checking " + xmlServiceStatus + ": " + sstatus.getFirstChild().getNodeValue());
                // For example, a status of ".../Svcstatus/granted" matches entry five and, when
                // certificates are present, returns the service at once. An unlisted status never
                // matches.
                for (int j = 0; j < this.serviceStatusList.length; j++) {
                    if (sstatus.getFirstChild().getNodeValue()
                            .compareToIgnoreCase(this.serviceStatusList[j]) == 0) {
                        logger.debug("Status has to be managed ...")  ;

                        Vector<X509Certificate>  crts = getCertificates(si);
                        if (crts == null || crts.size() <= 0) {
                            logger.debug("No X509Certificates supplied");
                            // continue only moves to the next status entry. With distinct statuses
                            // no later entry matches, so the service normally ends as null.
                            continue;
                        }

                        logger.debug("Found " + crts.size() + " X509Certificates");

                        TSPService serv = new TSPService();
                        serv.setName(sname.getFirstChild().getNodeValue());
                        serv.setCertificates(crts);
                        serv.setStatus(sstatus.getFirstChild().getNodeValue());
                        logger.debug("Added TSPService Name: " + sname.getFirstChild().getNodeValue());
                        return serv;

                    }
                }

            }
        }

        return null;
    }

    /**
     * Only the first ServiceDigitalIdentity is read, and only the first X509Certificate of each
     * DigitalId. DigitalIds holding other identity forms add nothing. The result is null when
     * there is no identity element, and it may be empty when nothing parses.
     */
    private Vector<X509Certificate> getCertificates(Node si) throws Exception {
        // mi cerco i digital identity (che sono i certificati)
        Node sdi = getChild(si, xmlServiceDigitalIdentity);
        if (sdi == null) {
            logger.debug("Invalid format: " + xmlServiceDigitalIdentity + " not found in " + xmlServiceInformation
                    + " children");
            return null;
        }
        // trovo 1 o piu' certificati
        Vector<Node> dis = getChildren(sdi, xmldigitalId);
        if (dis == null || dis.size() == 0) {
            logger.debug("Invalid format: " + xmldigitalId + " not found in " + xmlServiceDigitalIdentity
                    + " children");
            return null;
        }

        Vector<X509Certificate> certificates = new Vector<X509Certificate>();

        for (int i = 0; i < dis.size(); i++) {
            Node di = dis.elementAt(i);

            Node crt = getChild(di, xmlX509Certificate);
            if (crt != null) {

                String crtB64 = crt.getFirstChild().getNodeValue();
                try {
                    // A certificate that fails to parse is logged and skipped, and the others are
                    // still collected.
                    certificates.add(new Certificate(Util.getBytes(crtB64)).getInternalCert());
                } catch (CapiException e) {
                    logger.debug("Exception parsing certificate: " + e.getMessage()+";"+e.getErrorCode());
                    logger.debug(null,e);
                }
            }
        }

        return certificates;
    }

    /*
     * Search for a child with a specific name.
     */
    private static Node getChild(Node node, String childName) {
        // getChild returns the first child whose qualified name equals childName ignoring case, or
        // null. Text nodes are named "#text" and so never match a tag name.
        NodeList childrenList = node.getChildNodes();
        int children = childrenList.getLength();

        if (children <= 0)
            return null;

        for(int i = 0; i < children; i++) {
            Node currNode = childrenList.item(i);
            if (currNode.getNodeName().compareToIgnoreCase(childName) == 0) {
                return (currNode);
            }
        }
        return null;
    }
    /**
     * The pattern is compiled for each child and must match the whole node name. For example,
     * "tsl:MimeType" matches ".*:MimeType", while "MimeTypeX" matches neither alternative.
     */
    private static Node getChildMatchregEX(Node node, String regEX) {
        NodeList childrenList = node.getChildNodes();
        int children = childrenList.getLength();

        if (children <= 0)
            return null;

        for(int i = 0; i < children; i++) {
            Node currNode = childrenList.item(i);
            Pattern p = Pattern.compile(regEX,Pattern.CASE_INSENSITIVE);
            Matcher m = p.matcher(currNode.getNodeName());
            if (m.matches())  {
                return (currNode);
            }
        }
        return null;
    }
    /*
     * Collect all children with the same name
     */
    private Vector<Node> getChildren(Node node, String childName) {
        // getChildren returns null when the node has no child nodes at all, and an empty vector
        // when children exist but none match. Callers check for both cases.
        Vector<Node> v = new Vector<Node>();
        NodeList childrenList = node.getChildNodes();
        int children = childrenList.getLength();

        if (children <= 0)
            return null;

        for (int i = 0; i < children; i++) {
            Node currNode = childrenList.item(i);
            if (currNode.getNodeName().compareToIgnoreCase(childName) == 0) {
                v.add(currNode);
            }
        }
        return v;
    }

    /*
     * Verify number of children.
     */
    private static boolean verifyChildNum(Node currentNode, int minChild, int maxChild) {
        // All child node types count, including whitespace text nodes, so indented content around
        // the list element adds to the total.
        int iChildNumber = currentNode.getChildNodes().getLength();
        if (iChildNumber >= minChild && iChildNumber <= maxChild)
            return true;
        else
            return false;
    }

    /* Save the ServiceTypeIdentifier. */
    private void setServiceTypeIDs(String[] value) {
        // The caller's array is stored itself, not a copy, so later changes to that array alter
        // the filter used by parseService.
        serviceTypeIDs = value;
    }

    /**
     * getFile opens a connection to urlstr, through the proxy when one is set, applies readTO as
     * both the connect and the read timeout, and returns the open stream, which the caller must
     * close. Every failure, including a malformed URL, becomes a CapiException with code 50040.
     */
    private InputStream getFile(String urlstr, boolean useUntrustedHttps) throws CapiException {
        try {
            InputStream inputstream = null;
            URLConnection urlCon = null;
            logger.debug("retrieving data from URL "+urlstr);
            URL url = new URL(urlstr);
            if(url.getProtocol().compareToIgnoreCase("https") == 0 && useUntrustedHttps){
                logger.debug("UNTRUST Https ...");
                // When untrusted HTTPS is requested, the trust manager checks nothing and reports
                // no accepted issuers, so the connection proceeds with whatever certificate chain
                // the server presents.
                TrustManager[] trustAllCerts = new TrustManager[]{
                        new X509TrustManager() {
                            public X509Certificate[] getAcceptedIssuers() {
                                return null;
                            }
                            public void checkClientTrusted(X509Certificate[] certs, String authType) {
                            }
                            public void checkServerTrusted(X509Certificate[] certs, String authType) {
                            }
                        }
                };

                // Install the all-trusting trust manager
                SSLContext sslContext = SSLContext.getInstance("SSL");
                sslContext.init(null, trustAllCerts, new SecureRandom());
                SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

                logger.debug("opening connection to URL "+url);
                if(proxy != null) {
                    logger.debug("passing through proxy .."+proxy.toString());
                    urlCon = url.openConnection(proxy);
                }else
                    urlCon = url.openConnection();
                ((HttpsURLConnection)urlCon).setSSLSocketFactory(sslSocketFactory);
            } else {
                // Without the untrusted flag, an https connection uses the JVM's default trust
                // settings.
                if(url.getProtocol().compareToIgnoreCase("https") == 0){
                    logger.debug("TRUST Https ...");
                }

                logger.debug("opening connection to URL "+url);
                if(proxy != null) {
                    logger.debug("passing through proxy .."+proxy.toString());
                    urlCon = url.openConnection(proxy);
                }else
                    urlCon = url.openConnection();
            }

            urlCon.setDoInput(true);
            // Caching is turned off so that every call fetches the list again instead of reusing a
            // cached response.
            urlCon.setUseCaches(false);
            // A readTO of 0 means no timeout for URLConnection, so a stalled server would block
            // this call indefinitely.
            urlCon.setReadTimeout(readTO);
            urlCon.setConnectTimeout(readTO);
            logger.debug("getting input stream ");
            inputstream = urlCon.getInputStream();
            return inputstream;
        }
        catch (Exception e) {
            logger.debug("Exception: " + e.getMessage());
            logger.debug(null,e);
            throw new CapiException(e.getMessage(), 50040);
        }
    }

    /**
     * Pointers are returned only for a list of lists. Even then they may be null when the list had
     * no usable pointers.
     */
    public Vector<TSLPointer> getTSLLocations()  {
        if (bIsEuropeanTSL) {
            return TSLLocations;
        } else {
            return null;
        }
    }
    /**
     * verifyXMLSignature checks only the first signature in the file at tslTemporaryFileName. It
     * reads the signer certificate and the signing time, then requires every reference to verify.
     * It returns the signed content of the last internal reference that parses as XML. Finally,
     * the signer must be trusted by pointer's database or appear in its not-importable SKI list. A
     * file with no signature fails with code 50001.
     */
    protected Document verifyXMLSignature(TSLPointer pointer) throws CapiException {

        Document document = null;
        FileInputStream fis = null;

        // The flag is reset first, so a failed verification never leaves an earlier true value in
        // place.
        bIsSigned = false;

        SignedXMLEnvelope se = null;
        String[] signers = null;

        try {
            fis = new FileInputStream(tslTemporaryFileName);
        }
        catch (FileNotFoundException e2) {
            throw new CapiException("tslTemporaryFileName not found", 50040);
        }

        // The whole envelope is read from the stream here. The stream can therefore be closed in
        // the finally block while se is still used below.
        try {
            se = new SignedXMLEnvelope(fis);
            signers = se.listSigners();
        } catch ( CapiException e){
            throw e;
        }
        finally {
            try {
                fis.close();
            }
            catch (IOException e) {
            }
        }

        if ((signers!=null) && (signers.length > 0)) {
            logger.debug("Checking first TSL signature");
            try {
                // verify(0) checks signature 0 and returns the signer certificate in a form whose
                // bytes Certificate can parse. A failure throws and is wrapped below with code
                // 0xbc2.
                String cer = se.verify(0);

                tslSignerCertificate = new Certificate(cer.getBytes()).getInternalCert();
                logger.debug("TSL signature verified successfully.");
                logger.debug("Signed TSL. TSL signer: "+ tslSignerCertificate.getSubjectX500Principal());

                TimeStampToken tst = null;
                signDate = null;

                try {
                    // The first signature timestamp is preferred. Its token is re-encoded and
                    // parsed with BouncyCastle's TimeStampResponse to get the time. Any failure
                    // clears signDate so that the signing time is tried next.
                    if(se.getNumSignatureTimeStamp(0) > 0){
                        tst = (se.getSignatureTimeStamp(0,0));
                        if(tst != null) {
                            ByteArrayInputStream tstis = new ByteArrayInputStream(tst.getInternalTst().toByteArray(true));
                            signDate = Util.getDateFromTStamp(new TimeStampResponse(tstis).getTimeStampToken());
                            tstis.close();
                            logger.debug("TSL TimeStamped signTime: " + signDate.toString());
                        }
                    }
                } catch(Exception e) {
                    tst = null;
                    signDate = null;
                }
                // The fallback is the SigningTime string, parsed by parseXMLTime. An unparsable
                // value leaves signDate null without failing verification.
                if (signDate==null){
                    String signDateStr = se.getSigningTime(0);
                    if (signDateStr!=null) {
                    try {
                            logger.debug("[verifyXMLSignature] parse TSL signTime: " + signDateStr);
                        signDate = parseXMLTime(signDateStr);
                        logger.debug("TSL signTime: " + signDate.toString());
                    } catch (Exception e) {
                         logger.debug("Unable to parse SignTime: "+e.getMessage());
                    }
                    }
                }
                String type;

                int numRef = se.getNumReference(0);
                logger.debug("TSL signature has " + numRef + " Reference items...");
                // The signature is marked as signed here, before the reference loop and the trust
                // check, either of which can still throw.
                bIsSigned = true;

                // All references of signature 0 must verify. The first one that fails throws,
                // whatever its URI.
                for (int r = 0; r < numRef; r++) {
                    boolean isVerified = se.getReferenceIsVerified(0, r);
                    logger.debug(r + " Reference verification is " + isVerified);
                    if (!isVerified) {
                        logger.debug("reference item " + r + " verification failed");
                        throw new CapiException("reference item " + r + " verification failed ", 0xbc2);
                    }
                    Reference ref = se.getReferenceInfo(0, r);
                    type = ref.getType();
                    logger.debug("Reference Type is " + type);

                    String uri = ref.getURI();
                    // Only same-document references are considered: an empty URI meaning the whole
                    // document, "#id", or "'#xpointer(". Any other URI, such as "other.xml", is
                    // treated as external and skipped.
                    if (!uri.startsWith("#") && !uri.startsWith("'#xpointer(") && (!(uri.compareTo("") == 0))) {
                        logger.debug("reference item is an external resource!!");
                        // reference to external resource
                        continue;
                    }

                    // References to SignedProperties or to a "#KeyInfo-" element are skipped. That
                    // way the returned document is the signed list rather than signature metadata.
                    if (((uri.compareTo("") != 0) && (uri.startsWith("#SignedProperties") || uri.startsWith("#xpointer(id('SignedProperties") || (type.endsWith("#SignedProperties")) || uri.startsWith("#KeyInfo-")))) {
                        logger.debug("reference item is referred to signedProperties ... ");
                        // reference to signedproperties or to the signer's KeyInfo
                        continue;

                    }

                    XMLSignatureInput Xin = ref.getContentsAfterTransformation();
                    logger.debug("Reference getContentsAfterTransformation is initialized: " + Xin.isInitialized());
                    byte buf[];
                    document = null;
                    // A namespace-aware factory is needed so that parseTSL can read getPrefix and
                    // getNamespaceURI. External entities and external DTD loading are turned off
                    // for the referenced content.
                    DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
                    documentBuilderFactory.setNamespaceAware(true);
                    // disabilito le entità esterne (XXE)
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
                    // Transformed content comes either as an octet stream or as bytes produced by
                    // getBytes. Either form is parsed as a standalone XML document.
                    if (Xin.isOctetStream()) {
                        logger.debug("Reference getContentsAfterTransformation is an octectstream..");
                        document = documentBuilder.parse(Xin.getOctetStream());
                    } else if ((buf = Xin.getBytes()) != null) {
                        logger.debug("Reference getContentsAfterTransformation is a bytearray");
                        document = documentBuilder.parse(new ByteArrayInputStream(buf));
                    }
                    // document is reset for every reference that reaches the parsing step. The
                    // method therefore returns the content of the last such reference, or null if
                    // that reference produced nothing.
                    if (document != null) {
                        logger.debug("Found signed data");
                    } else  {
                        continue;
                    }
                }

                // verifica i certificati del firmatario
                try {

                    // verifica firma con trust signer
                    if(pointer.getCacerts() == null)
                        throw new CapiException("No trusted certificates for " + pointer.getUrl(), 0xbc2);
                    // The signer certificate is checked against the pointer's trusted database. A
                    // missing database raises a CapiException too, and that sends control to the
                    // SKI fallback below.
                    pointer.getCacerts().verify(cer.getBytes());

                }catch (CapiException ex){
                    // accetto comunque i firmatari con certificato non importabile
                    String ski = new String(Base64.encode(new Certificate(cer.getBytes()).getSubjectKeyIdentifier()));

                    // The SKI is encoded the same way parseTSLPointer stores it, so a signer
                    // listed there is accepted even when there is no database or the certificate
                    // database check fails.
                    if(pointer.getNot_importable_ski() == null || !pointer.getNot_importable_ski().contains(ski))
                        throw new CapiException("Invalid certificate ", 0xbc2);

                }

                return document;
            } catch (CapiException ce){
                logger.debug(null, ce);
                throw ce;
            } catch (Exception e) {
                logger.debug("TSL has an invalid signature");
                logger.debug(null, e);

                throw new CapiException("Exception verifying TSL signature " + e.getMessage(), 0xbc2);

            }
        } else {
            logger.debug("No signers found. TSL is not signed");
            throw new CapiException("TSL is not signed", 50001);
        }

    }

    /**
     * parseXMLTime tries three UTC patterns in turn and returns null, rather than throwing, when
     * none fits. A value ending in "ss'Z'" fits the first pattern and one ending in ".SSS'Z'" fits
     * the second. A numeric offset such as "+01:00" is rewritten to "+0100" so that the Z pattern
     * of the third attempt can read it.
     */
    public static Date parseXMLTime(String signTime) throws Exception{
        DateFormat df = null;
        Date date = null;
        try{
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            df.setTimeZone(TimeZone.getTimeZone( "Zulu" ));
            date = df.parse(signTime);
            return date;
        }catch(Exception e){

        }

        try{
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            df.setTimeZone(TimeZone.getTimeZone( "Zulu" ));
            date = df.parse(signTime);
            return date;
        }catch(Exception e){

        }

        try{
            df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            df.setTimeZone(TimeZone.getTimeZone( "Zulu" ));
            // The regular expression removes the colon from a signed hh:mm offset, for example
            // "-05:30" becomes "-0530", since SimpleDateFormat's Z pattern expects the offset
            // without a colon.
            date = df.parse(signTime.replaceAll("([\\+\\-]\\d\\d):(\\d\\d)", "$1$2"));
            return date;
        }catch(Exception eEnd){
            logger.debug("Exception parsing TSL issue date: " + eEnd.getMessage());
            return null;
        }
    }

    /**
     *
     * @return true if the TSL document has been signed.
     * @throws CapiException
     */
    public boolean isTslSigned() throws CapiException {

        // This reflects only the last verifyXMLSignature run. It is false for the single-argument
        // constructor, which never verifies.
        if (bIsSigned != true)  {
            logger.debug("TSL is not signed");
            return false;
        } else {
            logger.debug("TSL is signed");
            return true;
        }
    }

    /**
     * @return the X.509 certificate of the TSL signer
     * @throws CapiException
     */
    public X509Certificate getTslSignerCertificate() throws CapiException {
        // After the single-argument constructor this returns null, because the list is parsed but
        // no signature is verified.
        if (bIsParsed != true)  {
            logger.debug("TSL not Parsed");
            throw new CapiException("TSL not Parsed", 50022);
        }

        return tslSignerCertificate ;
    }

    /**
     * Verifies the hex digest of the TSL signer certificate.
     * @param digestAlg HASH_ALG_SHA1, otherwise SHA256 is used
     * @param hexSignerCertHash expected digest in hex
     * @return true if the digest matches
     */
    public boolean verifySignerCertificateDigest(String digestAlg, String hexSignerCertHash) throws CapiException {
        // The signer certificate's DER encoding is hashed and compared with the expected hex
        // string, ignoring case. For example, "SHA-1" selects SHA1 and anything else selects
        // SHA256. A list parsed without verification fails with code 30005, since it has no signer
        // certificate.
        if (bIsParsed != true)
        {
            logger.debug("TSL not Parsed");
            throw new CapiException("TSL not Parsed", 50022);
        }

        if( tslSignerCertificate == null ){
            throw new CapiException("No signer certificate", 30005);
        }

        byte hash[];
        try{
            if (HASH_ALG_SHA1.equals(digestAlg))
            hash = Util.digestStreams("SHA1", new InputStream[]{new ByteArrayInputStream(tslSignerCertificate.getEncoded())});
        else
            // Predefinito SHA256
            hash = Util.digestStreams("SHA256", new InputStream[]{new ByteArrayInputStream(tslSignerCertificate.getEncoded())});
        }catch(CertificateEncodingException e){
            e.printStackTrace();
            throw new CapiException("Wrong signer certificate format", 30005);
        }

        // Hex.encode gives lowercase hex, and compareToIgnoreCase lets callers pass the expected
        // digest in either case.
        if(hexSignerCertHash.compareToIgnoreCase(new String(Hex.encode(hash))) == 0) {
            logger.debug("AUTHENTICATED TSL signer: " + tslSignerCertificate.getSubjectDN().getName());
            return true;
        }
        else {
            logger.debug("NOT AUTHENTICATED EUROPEAN TSL signer: " + tslSignerCertificate.getSubjectDN().getName());
            return false;
        }
    }

    /**
     * Set the read timeout to a specified timeout. If no bytes received within the timeout timespan
     * an exception is thrown.
     * <p>
     * The property defined by this method is a class property and therefore set for every instance
     * of this class.
     * @param timeout read timeout in milliseconds, 0 means no timeout
        */
    public static void setReadTO(int timeout) {
        readTO = timeout;
    }
    /**
     * Get the current settings for the read timeout.
     * @return read timeout in milliseconds.
        */
    public static int getReadTO() {
        return readTO;
    }

    /**
     * The string is parsed as a system identifier, which here is either the list URL or the
     * temporary file path. External entities and external DTD loading are turned off, and the
     * parse is namespace-aware to support prefix detection.
     */
    protected static Document loadDocument (String docuri)
            throws ParserConfigurationException, SAXException, IOException{
        DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
        documentBuilderFactory.setNamespaceAware(true);
        // disabilito le entità esterne (XXE)
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        DocumentBuilder documentBuilder = documentBuilderFactory.newDocumentBuilder();
// parse the document
        return documentBuilder.parse (docuri);
    }

    /**
     * This loader reserves a temporary path, records it in tslTemporaryFileName and deletes the
     * empty file, so the download writes a fresh one. It then downloads through the HttpsClient or
     * through getFile, and parses the saved copy to prove it is XML. It returns nothing; every
     * failure is thrown.
     */
    protected void loadDocument (String docuri,HttpsClient httpsclient, boolean useUntrustedHttps)
            throws CapiException,ParserConfigurationException, SAXException, IOException{
        Document document = null;
        File tmpFile = null;
        try {
            tmpFile = TmpFileUtils.createTempFile("TSL", ".tmp");
            logger.debug("Temporary saving TSL in: "+tmpFile.getAbsolutePath());
            tslTemporaryFileName = tmpFile.getAbsolutePath();
        }catch (Exception e) {
            throw new CapiException(e.getMessage() , 50040);
        }finally {
            if(tmpFile!=null){
                tmpFile.delete();
            }
        }

        if(httpsclient != null){
            logger.debug("downloading TSL using HttpsClient");
            try {
                httpsclient.doGet(docuri, tslTemporaryFileName, false);
            }catch (CapiException e){
                throw e;
            }catch (Exception e) {
                logger.debug(null, e);
                throw new CapiException(e.getMessage() , 50040);
            }
        }else{
            logger.debug("downloading TSL using using javax.net.ssl.HttpsURLConnection");

            InputStream is = null;
            FileOutputStream fos = null;

            try {
                // verifico che l'URL sia valido
                new URL(docuri);
            }catch (MalformedURLException e) {
                throw new CapiException("MalformedURLException: "+docuri , 50040);
            }

            try {
                is = getFile(docuri, useUntrustedHttps);
                fos = new FileOutputStream(tslTemporaryFileName);
                // The whole response is copied to the temporary file until the end of the stream.
                // Both streams are closed in the finally block, and any close error is ignored.
                Streams.pipeAll(is,fos);
            }catch (CapiException e1){
                throw e1;
            }catch (Exception e1){
                throw new CapiException("Exception: "+e1.getMessage() , 50040);
            }finally{
                if(is != null){
                    try {
                        is.close();
                    }catch (Exception e1) {

                    }
                }
                if(fos != null){
                    try {
                        fos.close();
                    }catch (Exception e1) {

                    }
                }
            }
        }

        // A parse error here propagates as a SAXException or IOException to the constructor, which
        // wraps it with its own code.
        document = loadDocument(tslTemporaryFileName);

        if(document == null)
            throw new CapiException("Null tslDocument", 50040);
    }

    /**
     * This loader returns false, rather than throwing, for a null or empty URL, a null config, a
     * status other than "OK", or any exception, including a saved copy that fails to parse. It
     * returns true only when the file is written and parses. The temporary file is kept so that
     * verifyXMLSignature can read it.
     */
    protected boolean loadDocument (String docURI, NetworkConfig netConfig)
            throws CapiException, ParserConfigurationException, SAXException, IOException{


        if (docURI == null || docURI.length() == 0 || netConfig == null) {
            return false;
        }

        File tmpFile = null;
        OutputStream outStream = null;

        try
        {
            // creo il file temporaneo
            try {
                tmpFile = TmpFileUtils.createTempFile("TSL", ".tmp");
                logger.debug("Temporary saving TSL in: "+tmpFile.getAbsolutePath());
                tslTemporaryFileName = tmpFile.getAbsolutePath();
            }catch (Exception e) {
                throw new CapiException(e.getMessage() , 50040);
            }

            // scarico i dati dell' URL
            UrlClient client;
            client = new UrlClient(netConfig);
            byte data[];
            UrlReturn ret;
            // The status must equal "OK" exactly. Any other status returns false before anything
            // is written.
            ret = client.downloadUrl(docURI, null, null);
            if (!ret.getStatus().equals("OK"))
            {
                return false;
            }

            data = ret.getData();

            // The full byte array is written in one call, replacing the empty temporary file
            // created above.
            outStream = new FileOutputStream(tmpFile);
            // salvo
            outStream.write(data);

            // verifico che il documento salvato sia valido
            if(loadDocument(tslTemporaryFileName) == null)
                throw new CapiException("Null tslDocument", 50040);


        }catch (Exception e) {
            logger.error("Error downloading TSL: " + docURI);
            logger.error(e.getMessage());
            return false;
        } finally {
            // chiudo il file
            if (outStream != null)
            {
                // The stream is closed in the finally block. An IOException from close is not
                // caught here and propagates to the caller.
                outStream.close();
            }
        }
        return true;

    }

    // SCHEMENAME
    private void setSchemeName(String n) {
        schemeName = n;
    }
    public String getSchemeName() {
        return schemeName;
    }

    // SCHEMEOPER
    private void setSchemeOper(String n) {
        schemeOper = n;
    }
    public String getSchemeOper() {
        return schemeOper;
    }

    // TSLTYPE
    private void setType(String n) {
        type = n;
    }
    public String getType() {
        return type;
    }

    // TSL SEQUENCENUMBER
    private void setSequenceNumber(int n) {
        seqNumber = n;
    }
    public int getSequenceNumber() {
        return seqNumber;
    }

    // TSL  ISSUE DATE
    private void setIssueDate(Date n) {
        issueDate = n;
    }
    /**
     * The issue date is null when the ListIssueDateTime text matches none of parseXMLTime's
     * formats.
     */
    public Date getIssueDate() {
        return issueDate;
    }

    // TSL  SIGN TIME
    public Date getSignTime() {
        // The sign time is null when neither a readable timestamp nor a parsable signing time was
        // found, and always null after the single-argument constructor.
        return signDate;
    }

    // TrustServiceProvider

    public Vector<TrustServiceProvider> getTrustServiceProvider() {
        // The internal vector itself is returned. It is null for a list of lists and for a list
        // without providers.
        return trustServiceProviders;
    }

    public boolean isValidSignature() {
        return validSignature;
    }

    /**
     * This overrides the flag the constructor set after verification, so isValidSignature reports
     * whatever was set last.
     */
    public void setValidSignature(boolean validSignature) {
        this.validSignature = validSignature;
    }
}
