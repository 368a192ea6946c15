/*
 * Downloads ETSI trusted service status lists, checks their signatures and brings the certificates
 * they publish into a CertDB store. A list of lists is parsed first (parseListOfTSL, or the older
 * parseListOfList) to get the national list pointers. Each pointer is then passed to
 * parseEUStateList, which walks every provider and service and maps each service status URI to one
 * of four configurable categories. It then imports, updates, downgrades or deletes the matching
 * database entries through importCert and updateCert. Downloads use the NetworkConfig held by the
 * factory, and the counts for each state list go into the reusable parsingResults object, which is
 * cleared when each list starts. The list-of-lists pointer and the read timeout live in static
 * fields of TSL, so they affect all instances.
 */
package it.sellatec.ellips.capi.tsl;

import it.sellatec.ellips.capi.certdb.CertDB;
import it.sellatec.ellips.capi.certdb.CertDBException;
import it.sellatec.ellips.capi.certdb.CertDBItem;
import it.sellatec.ellips.capi.core.CapiException;
import it.sellatec.ellips.capi.core.Certificate;
import it.sellatec.ellips.capi.core.Trace;
import it.sellatec.ellips.capi.core.Util;
import it.sellatec.ellips.capi.http.arubautils.NetworkConfig;
import it.sellatec.ellips.capi.http.arubautils.UrlClient;
import it.sellatec.ellips.capi.http.arubautils.UrlReturn;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.Proxy;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.bouncycastle.util.encoders.Hex;
import org.slf4j.Logger;

/**
 * Every parse call on an instance writes to the same parsingResults and reads the same category
 * arrays and network settings.
 */
public class TSLParserFactory {

	/**
	 * Static, so setLogger on any instance changes logging for every instance.
	 */
	private static Logger	logger		= Trace.getLogger("General");
	/**
	 * Passed unchanged to each TSL constructor; null unless setServiceTypeIDs is called.
	 */
	private String[]			serviceTypeIDs	= null;

	/**
	 * Default status URIs for each category. parseEUStateList checks the four arrays in the order
	 * trusted, warning, untrusted, remove and acts on the first array that holds the status, so a
	 * URI placed in two arrays is handled by the earlier one; the certificates of a URI found in
	 * none of them are ignored.
	 */
	private String[] toTrustedState		= { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted" };
	private String[] toWarningState		= { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel" };
	private String[] toUntrustState		= { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw" };
	private String[] toRemoveState		= { "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased", "http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn" };
	/**
	 * Passed negated as the last TSL constructor argument, so the default true passes false.
	 */
	private boolean 			bForceHTTPS = true;
	
	 
	/**
	 * Only the deprecated setProxyParams writes these proxy fields; downloads read their proxy
	 * settings from netConf.
	 */
	private boolean	bHasProxy		= false;
	private String		proxyhost		= "";
	private int			proxyport;
	private String		proxyrealm;
	private String		proxypwd;
	private String		proxyuserdomain;
	private String		proxyuser;
	private String[]	proxynohosts;
	@SuppressWarnings("unused")
	private Proxy			proxy			= null;
	
    /**
     * Handed to UrlClient and to every TSL built here; setNetworkConfig replaces the whole object.
     */
    private NetworkConfig netConf = new NetworkConfig();
    
    // variables used to hold results of the parsing operations
    public class ParsingResults {
    	/**
    	 * One counter for each known status URI, plus _other; UpdateParsingResultStatus increments
    	 * exactly one of these thirteen for each service.
    	 */
    	public int _supervisionceased = 0 ;
    	public int _undersupervision = 0 ;
    	public int _supervisionincessation = 0 ;
    	public int _supervisionrevoked = 0 ;
    	public int _setbynationallaw = 0 ;
    	public int _accreditationrevoked = 0 ;
    	public int _accreditationceased = 0 ;
    	public int _accredited = 0 ;
    	public int _granted = 0 ;
    	public int _deprecatedatnationallevel = 0 ;
    	public int _recognisedatnationallevel = 0 ;
    	public int _withdrawn = 0 ;    	
    	public int _other = 0;
    	
    	public int nProviders = 0;				/* number of ITSProviders */
    	public int nServices = 0;			 	/* number of services */
    	public int nErrors = 0;                 /* number of cdb errors */
    	public int nSkipped = 0;                 /* number of cdb skipped certs */
    	
    	/* number of services per trust category */
    	public int nTrusted = 0;
    	public int nWarning = 0;
    	public int nUntrusted = 0;
    	public int nRemove = 0;
    	
    	/**
    	 * Database items that were already present when met, whether they were updated, left
    	 * unchanged or deleted; certificates imported as new are not added here.
    	 */
    	public ArrayList <CertDBItem> parsed = new ArrayList<CertDBItem>(); 
    	
    	/**
    	 * Called at the start of each parseEUStateList, so results never span two lists; parsed is
    	 * cleared in place, so a reference a caller still holds to it is emptied too.
    	 */
    	public void Reset() {
        	_supervisionceased = 0 ;
        	_undersupervision = 0 ;
        	_supervisionincessation = 0 ;
        	_supervisionrevoked = 0 ;
        	_setbynationallaw = 0 ;
        	_accreditationrevoked = 0 ;
        	_accreditationceased = 0 ;
        	_accredited = 0 ;
        	_granted = 0 ;
        	_deprecatedatnationallevel = 0 ;
        	_recognisedatnationallevel = 0 ;
        	_withdrawn = 0 ;    	
        	_other = 0;
        	
        	nProviders = 0; 
        	nServices = 0; 
	        nErrors = 0;
	        nSkipped = 0;
    	
        	nTrusted = 0;
        	nWarning = 0;
        	nUntrusted = 0;
        	nRemove = 0;
        	
        	parsed.clear();
    	}
    	
    	/**
    	 * Classifies one service status twice. An exact match against the twelve known URIs picks
    	 * the status counter, and anything else goes to _other. Then membership in the four
    	 * category arrays picks nTrusted, nWarning, nUntrusted or nRemove. With the default
    	 * arrays, ".../granted" increments both _granted and nTrusted, while an unknown URI
    	 * increments _other and no category counter. status must not be null, because compareTo is
    	 * called on it.
    	 */
    	public void UpdateParsingResultStatus(String status, String[] toTrustedState, String[] toWarningState, String[] toUntrustedState, String[] toRemoveState) {

    		if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationrevoked") == 0)
    			_accreditationrevoked++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/undersupervision") == 0)
    			_undersupervision++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionceased") == 0)
    			_supervisionceased++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionincessation") == 0)
    			_supervisionincessation++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/supervisionrevoked") == 0)
    			_supervisionrevoked++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/setbynationallaw") == 0)
    			_setbynationallaw++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accreditationceased") == 0)
    			_accreditationceased++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/withdrawn") == 0)
    			_withdrawn++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/deprecatedatnationallevel") == 0)
    			_deprecatedatnationallevel++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/recognisedatnationallevel") == 0)
    			_recognisedatnationallevel++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/accredited") == 0)
    			_accredited++;
    		else if (status.compareTo("http://uri.etsi.org/TrstSvc/TrustedList/Svcstatus/granted") == 0)
    			_granted++;
    		else
    			_other++;
    		
			/* update counters */
			if (isStringContained(toTrustedState, status))     	nTrusted++;
			else if (isStringContained(toWarningState, status)) nWarning++;
			else if (isStringContained(toUntrustedState, status)) nUntrusted++;
			else if (isStringContained(toRemoveState, status)) nRemove++;
    	}
    	
    	/**
    	 * Each UpdateParsingResultStatus call increments exactly one of these thirteen counters,
    	 * so the sum is the number of services visited, not the number of certificates imported.
    	 */
    	public int GetTotalProcessed() {
    		return _supervisionceased+_recognisedatnationallevel+_deprecatedatnationallevel+_undersupervision+
    				_supervisionincessation+_supervisionrevoked+_setbynationallaw+_accreditationrevoked+
    				_accreditationceased+_accredited+_granted+_withdrawn+_other;
    	}
    	
    };
       
	/**
	 * Public and reused; read it after parseEUStateList returns and before the next parse resets
	 * it.
	 */
	public ParsingResults parsingResults = new ParsingResults();

	/**
	 * The array is stored by reference, so later changes made by the caller alter classification;
	 * the same holds for the three setters below.
	 */
	public void setUntrustedStates(String[] untrustState) {
		toUntrustState = untrustState;
	}

	public void setTrustedStates(String[] trustedState) {
		toTrustedState = trustedState;
	}

	public void setWarningStates(String[] warningState) {
		toWarningState = warningState;
	}

	public void setRemoveStates(String[] removeState) {
		toRemoveState = removeState;
	}

	/**
	 * Linear scan using compareTo, so matching is exact and case-sensitive; an empty array gives
	 * false.
	 */
	protected boolean isStringContained(String[] arrayStr, String curStr) {
		boolean bRet = false;
		for (int i = 0; i < arrayStr.length; i++) {
			if (arrayStr[i].compareTo(curStr) == 0) {
				bRet = true;
				break;
			}
		}
		return bRet;
	}
    
    public void setForceHTTPSConnections( boolean bVal )
    {
    	this.bForceHTTPS = bVal;
    }
    
    public boolean isForcedToHTTPSConnections( )
    {
    	return this.bForceHTTPS;
    }
    
    
	public void setServiceTypeIDs(String[] serviceTypeIDs) {
		this.serviceTypeIDs = serviceTypeIDs;
	}

	/**
	 * Writes a static field of TSL, which changes the list-of-lists pointer for every instance;
	 * parseListOfList() reads it.
	 */
	@Deprecated 
	public void setURL_ListOfList(TSLPointer uRL_ListOfList) {
		TSL.URL_ListOfList = uRL_ListOfList;
	}

	/**
	 * Copies host, port, user, password and the no-proxy list into netConf, splitting the no-proxy
	 * string on ';'. With hasProxy false only the host and port in netConf are cleared; a user,
	 * password or no-proxy list already set on it stays.
	 */
	@Deprecated 
	public void setProxyParams(boolean hasProxy, String proxyhost, int proxyport, String proxyrealm, String proxyuser, String proxypwd, String proxyuserdomain, String proxynonhosts) throws Exception {
		if (netConf == null)
			netConf = new NetworkConfig();
		if (hasProxy) {
			netConf.setProxy(proxyhost);
			netConf.setProxyPort("" + proxyport);
			bHasProxy = hasProxy;
			this.proxyhost = proxyhost;
			this.proxyport = proxyport;
			this.proxyrealm = proxyrealm;
			this.proxypwd = proxypwd;
			if (proxyuser != null)
				netConf.setUserProxy(proxyuser);
			if (proxypwd != null)
				netConf.setPasswordProxy(proxypwd);
			if (proxynonhosts != null)
				netConf.setProxynohosts(proxynonhosts.split(";"));
		} else {
			netConf.setProxy(null);
			netConf.setProxyPort(null);
			bHasProxy = false;
		}
	}
	
	/**
	 * Rejects null with false and keeps the current configuration.
	 */
	public boolean setNetworkConfig (NetworkConfig config )
	{
		if ( config == null ) {
			return false;
		} else {
			netConf = config;
			return true;
		}
	}
	
	public NetworkConfig getNetworkConfig( )
	{
		return netConf;
	}
	
	/**
	 * The millisecond value is stored as a decimal string, so 5000 becomes "5000"; nothing is set
	 * when netConf is null.
	 */
	public void setConnectionTimeout( int mSec )
	{
		if ( netConf != null )
			netConf.setConnectionTimeOut( String.format("%d", mSec) );
	}
	
	public void setReadTimeout( int mSec )
	{
		if ( netConf != null )
			netConf.setReadTimeOut( String.format("%d", mSec) );
	}
	
	public boolean HasProxy() {
		return bHasProxy;
	}

	/**
	 * Delegates to a static setting in TSL, so it applies to every TSL load, not only those made
	 * by this instance.
	 */
	public void setReadTO(int readTO) {
		TSL.setReadTO(readTO);
	}
	
	public int getReadTO() {
		return TSL.getReadTO();
	}

	/**
	 * Splits on ';' and trims each token; StringTokenizer drops empty tokens, so "a;;b " gives
	 * ["a","b"]. Null input gives an empty array.
	 */
	private String[] toHostArray(String hosts) {
		if (hosts == null)
			return new String[0];
		try {
			StringTokenizer tokenH = new StringTokenizer(hosts, ";");
			String[] ret = new String[tokenH.countTokens()];
			int i = 0;
			while (tokenH.hasMoreTokens()) {
				ret[i] = tokenH.nextToken().trim();
				i++;
			}
			return ret;
		}  catch (Exception e) {
			logger.debug(null, e);
			return new String[0];
		}
	}

	/**
	 * Reads the whole response into memory and wraps it in a ByteArrayInputStream, so reading or
	 * closing the stream needs no network. Returns null when netConf is missing, when the
	 * UrlClient status is anything but "OK", or when the download throws.
	 */
	private InputStream GetRemoteFile(String urlstr) {

		if ( netConf == null ) {
			logger.error("undefined network configuration");
			return null;
		}
		
		InputStream inputStream = null;
		try {

			UrlClient client = new UrlClient( netConf, logger);
			UrlReturn ret = client.downloadUrl( urlstr, null, null);
			if ( !ret.getStatus().equals("OK") )
				return null;

			inputStream = new ByteArrayInputStream( ret.getData() );

		} catch (Exception e) {
			logger.error( "remote download exception: "+e.getMessage() );
			return null;
		}

		return inputStream;
	}
	
	/**
	 * Downloads the URL and returns the lowercase hex of the digest computed by Util.digestStreams
	 * with "SHA256", so a 32-byte digest gives 64 characters. Each failure is logged and reported
	 * as an empty string instead of an exception, so callers detect errors by comparing with "".
	 */
	public String GetTSLHash( String tslUrl ) {
		try {

			InputStream tslInputStream = null;
			
			tslInputStream = GetRemoteFile( tslUrl );
			if ( tslInputStream == null ) {
				logger.error( "unable to get the remote "+tslUrl);
				return "";
			}
			
			try {
				byte[] hash = null;
				try {
					hash = Util.digestStreams("SHA256", new InputStream[] {tslInputStream});
				} catch (Exception e) {
					logger.error("error evaluating hash of " + tslUrl);
					return "";
				}
				
				return new String( Hex.encode(hash) );

			} finally {
				try {
					tslInputStream.close();
				} catch (Exception e) {
				}
			}
			

		} catch (Exception ex) {
			logger.error( String.format("error evaluating TSL hash: %s", ex.getMessage() ) );
			return "";
		}
	}
	
	/**
	 * Returns null for an empty URL or an invalid signature; otherwise returns the URL strings of
	 * the pointers found in the list of lists. A CapiException from TSL is logged and rethrown.
	 */
	@Deprecated
	public List <String>  parseListOfList( String EUTSLUrl ) throws CapiException
	{
		if ( EUTSLUrl == null || EUTSLUrl.length() == 0 )
			return null;
				
		TSL listOfLists = null;
		
		TSLPointer pointer = new TSLPointer();
		pointer.setUrl( EUTSLUrl );
		
		try {
			listOfLists = new TSL( pointer, netConf, serviceTypeIDs, !(this.bForceHTTPS) );

			/* update list only if signature is valid */
			if (listOfLists.isValidSignature() == false ) {
					return null;
			}
						
			Date issue = listOfLists.getIssueDate();
			int seq = listOfLists.getSequenceNumber();
			
			Vector <TSLPointer> locations = listOfLists.getTSLLocations();
			logger.info ( String.format ( "TSL issue date: %s\nTSL sequence number:%d\nNational TSL locations found:%d",
						issue.toString(),
						seq, locations.size() ) );
			
			List <String> nationalTSLLocations = new ArrayList <String>( );
			for ( int iLoc=0; iLoc<locations.size(); iLoc++ ) {
				nationalTSLLocations.add( locations.get(iLoc).getUrl() );
			}
			return nationalTSLLocations;			
		} catch (CapiException c) {
			print("[manageListOfList] Exception " + c.getMessage() + " code:" + c.getErrorCode() + " parsing TSL " + pointer.getUrl());
			throw c;
		}

		
	}
	
	/**
	 * Reads the static TSL.URL_ListOfList, so setURL_ListOfList must be called first. Unlike the
	 * String overload, it throws CapiException 3010 on an invalid signature instead of returning
	 * null.
	 */
	@Deprecated
	public Vector<TSLPointer> parseListOfList() throws CapiException {

		Vector<TSLPointer> locations = null;
		@SuppressWarnings("unused")
		TSL listOfLists = null;

		try {
			print("[manageListOfList] Parsing TSL " + TSL.URL_ListOfList);
			listOfLists = new TSL(TSL.URL_ListOfList, netConf, serviceTypeIDs);
			// Read before the signature check so that the signer's subject can go into the
			// exception message.
			X509Certificate cert = listOfLists.getTslSignerCertificate();
			if (!listOfLists.isValidSignature()) {
				// Authentication not valid
				throw new CapiException("NOT AUTHENTICATED EUROPEAN TSL signer: " + cert.getSubjectDN().getName(), 3010);
			}

			Date issue = listOfLists.getIssueDate();
			print("[manageListOfList] TSL issued at: " + issue.toString());

			int seq = listOfLists.getSequenceNumber();
			print("[manageListOfList] TSL sequence number: " + seq);
			
			locations = listOfLists.getTSLLocations();
			print("[manageListOfList] Found " + locations.size() + " TSL Locations");
			
			return locations;

		} catch (CapiException c) {
			print("[manageListOfList] Exception " + c.getMessage() + " code:" + c.getErrorCode() + " parsing TSL " + TSL.URL_ListOfList);
			throw c;
		}
	}

	/**
	 * Returns the TSLPointer objects themselves, ready to pass to parseEUStateList. Null means an
	 * empty URL, an invalid signature, or no locations returned by TSL; the summary is logged only
	 * when locations exist.
	 */
	public List<TSLPointer> parseListOfTSL(String EUTSLUrl ) throws CapiException
	{
		if ( EUTSLUrl == null || EUTSLUrl.length() == 0 )
			return null;
				
		TSL listOfLists = null;
		
		List <TSLPointer> nationalTSLLocations = null;
		TSLPointer pointer = new TSLPointer();
		pointer.setUrl( EUTSLUrl );
		
		try {
			listOfLists = new TSL( pointer, netConf, serviceTypeIDs, !(this.bForceHTTPS) );

			/* return nothing if the signature is not valid */
			if (listOfLists.isValidSignature() == false ) {
					return null;
			}
						
			Date issue = listOfLists.getIssueDate();
			int seq = listOfLists.getSequenceNumber();
			
			nationalTSLLocations = listOfLists.getTSLLocations();
			
			if ( nationalTSLLocations != null )
				logger.info ( String.format ( "TSL issue date: %s%nTSL sequence number:%d%nNational TSL locations found:%d%n",
						issue.toString(),
						seq, nationalTSLLocations.size() ) );
			
			return nationalTSLLocations;			
		} catch (CapiException c) {
			print("[manageListOfList] Exception " + c.getMessage() + " code:" + c.getErrorCode() + " parsing TSL " + pointer.getUrl());
			throw c;
		}
	}

	
	/**
	 * Opens the database with createnewdb and delegates to the CertDB overload.
	 */
	@Deprecated
	public int parseEULists (Vector<TSLPointer> locations, String cdbpath, String cdbpin, boolean createnewdb) throws Exception {

		CertDB cdb = new CertDB (cdbpath, cdbpin, createnewdb);
		if (cdb == null) {
			throw new CapiException("[parseEULists] Cannot get database of Trusted CA", 80000);
		}
		return parseEULists(locations, cdb, cdbpath, cdbpin );

	}
	

	/**
	 * Sums what parseEUStateList returns, the number of services visited in each list. An
	 * exception on one list is logged and the loop goes on, so one bad national list does not stop
	 * the rest. Each call resets parsingResults, so afterwards it holds only the counts of the
	 * last list.
	 */
	@Deprecated
	public int parseEULists(Vector<TSLPointer> locations, CertDB cdb, String cdbpath, String cdbpin ) {

		int memberStatesCerts = 0;

		for (int k = 0; k < locations.size(); k++) {

			try {
				memberStatesCerts += parseEUStateList(locations.elementAt(k), cdb, cdbpath, cdbpin);
			} catch (Exception e) {
				print("[parseEULists] Exception parsing State Member TSL - " + locations.elementAt(k) + " - " + e.getMessage());
			}

		}

		return memberStatesCerts;
	}
	
	
	@Deprecated
	public int parseEUStateList( TSLPointer pointer, String cdbpath, String cdbpin, boolean createnewdb ) throws Exception  {
		CertDB cdb = new CertDB (cdbpath, cdbpin, createnewdb);
		if (cdb == null) {
			throw new CapiException("[parseEUStateList] Cannot get database of Trusted CA", 80000);
		}	
		
		return parseEUStateList(pointer, cdb, cdbpath, cdbpin );
	}
	
	/**
	 * Loads one national list and applies its services to cdb. Returns 0 without touching
	 * parsingResults if any argument is null or empty; otherwise it resets parsingResults and
	 * returns GetTotalProcessed. cdbpath and cdbpin are needed to reopen the database after a
	 * certificate fails. Throws CapiException 3010 when the list signature is invalid, before any
	 * certificate is written.
	 */
	public int parseEUStateList( TSLPointer pointer, CertDB cdb, String cdbpath, String cdbpin) throws Exception, CapiException {
		
		if (pointer == null || 
			cdbpath == null || cdbpath.length() == 0 || 
			cdbpin == null || cdbpin.length() == 0 || 
			cdb == null)
			return 0;

			parsingResults.Reset();
			
			print("Parsing TSL " + pointer.getUrl());
			
			CertDBItem dbItem = null;

			// Negated HTTPS flag, as in the other TSL constructions.
			TSL tsl = new TSL(pointer, netConf, serviceTypeIDs, !(bForceHTTPS) );

			Date issue = tsl.getIssueDate();
			if (issue != null)
				print("TSL issued at: " + issue.toString());

			int seq = tsl.getSequenceNumber();
			print("[parse] TSL sequence number: " + seq);
			
			X509Certificate cert = tsl.getTslSignerCertificate();
			print("[parse] TSL signer: " + cert.getSubjectDN().getName());

			/* certificates are imported only from a TSL with a valid signature */
			if (!tsl.isValidSignature()) {
				print("[parse] TSL signature not valid " + pointer.getUrl());
				throw new CapiException("NOT AUTHENTICATED TSL signer: " + cert.getSubjectDN().getName(), 3010);
			}
						
			List<TrustServiceProvider> providers = tsl.getTrustServiceProvider();
			if (providers == null || providers.isEmpty()) {
				print("[parse] No TrustServiceProviders");
				print("[parse] Found 0 certificates in TSL " + pointer.getUrl());
			}
			else {

				print("Found " + providers.size() + " TrustServiceProviders");
				
				// nProviders is set once for this list, while nServices adds up across providers.
				parsingResults.nProviders = providers.size(); 
				Iterator<TrustServiceProvider> prov_iter = providers.iterator();
				while (prov_iter.hasNext()) {
					
					TrustServiceProvider provider = prov_iter.next();
					
					String provName = provider.getName();
					print("[parse] TSL provider: " + provName);

					List<TSPService> services = provider.getTSPService();
					
					print("[parse] Found " + services.size() + " TSL service");
					
					parsingResults.nServices += services.size(); 
					Iterator<TSPService> iter_service = services.iterator();
					while (iter_service.hasNext()) {

						TSPService service = iter_service.next();						
						String status = service.getStatus();

						/* Update status counters */
						parsingResults.UpdateParsingResultStatus(status, toTrustedState, toWarningState, toUntrustState, toRemoveState);
						
						print("[parse] TSL service: " + service.getName() );
						List<X509Certificate> srvCert = service.getCertificates();
						
						// The status was already counted above, so a service with no certificates
						// still adds to the totals.
						if (srvCert == null) {
							continue;
						} 
						
						// Trusted Service Providers
						if (isStringContained(toTrustedState, status)) {
							// Each certificate is looked up by its DER encoding. A new one is
							// imported with trust 2, and an existing one is set to trust 2 and
							// this status. A false result from either counts as skipped, for
							// example when an existing item already has trust 2 and the same
							// status.
							print("[parse] TSL service accredited certificate: found " + srvCert.size() + " certificates");
							for (int iCert = 0; iCert < srvCert.size(); iCert++) {
								try {
									
									dbItem = cdb.contains(srvCert.get(iCert).getEncoded());
									if (dbItem == null) {
										if (!importCert(cdb, srvCert.get(iCert).getEncoded(), status)) {
											parsingResults.nSkipped++;
										}
										
									} else { 
										if (!updateCert(cdb, dbItem, srvCert.get(iCert).getEncoded(), 2, status)) {
											parsingResults.nSkipped++;
										}
										// Recorded whether or not updateCert changed anything.
										parsingResults.parsed.add ( dbItem );
									} 
									
								} catch (Exception e) {
									
									// init cdb again 
									cdb = new CertDB (cdbpath, cdbpin, false);
									// The reopened database replaces only this local reference,
									// not the caller's CertDB object, and the loop carries on with
									// the next certificate.
									parsingResults.nErrors++;
									
								}
							}
						}
						
						// warning states: imported as trusted
						else if (isStringContained(toWarningState, status)) { 
							// Handled exactly like the trusted states; only the log text differs.
							print("[parse] TSL service unqualified certificate: found " + srvCert.size() + " certificates");
							for (int iCert = 0; iCert < srvCert.size(); iCert++) {
								try {
									dbItem = cdb.contains(srvCert.get(iCert).getEncoded());
									if (dbItem == null) {
										if (!importCert(cdb, srvCert.get(iCert).getEncoded(), status)) {
											parsingResults.nSkipped++;
										}
									} else { 
										if (!updateCert(cdb, dbItem, srvCert.get(iCert).getEncoded(), 2, status)) {
											parsingResults.nSkipped++;
										}
										parsingResults.parsed.add ( dbItem );
									} 
									
								} catch (Exception e) {
									
									// init cdb again 
									cdb = new CertDB (cdbpath, cdbpin, false);
									parsingResults.nErrors++;
									
								}								
							}
						}
						
						// untrusted states
						else if (isStringContained(toUntrustState, status)) {
							// A new certificate is first imported by importCert, which writes
							// trust 2, then looked up again and lowered to trust 0 with this
							// status; store runs only when that update succeeds, otherwise nErrors
							// grows. An existing item goes through updateCert with trust 0.
							print("[parse] TSL service accreditationrevoked certificate: found " + srvCert.size() + " certificates");
							for (int iCert = 0; iCert < srvCert.size(); iCert++) {
								try {
									dbItem = cdb.contains(srvCert.get(iCert).getEncoded());
									if (dbItem == null) {
										
										if (!importCert(cdb, srvCert.get(iCert).getEncoded(), status)) {
											parsingResults.nSkipped++;
										} else {
											
											dbItem = cdb.contains(srvCert.get(iCert).getEncoded());
											// set untrusted
											dbItem.setTrust(0);
											dbItem.setStatus(status);
											if (!cdb.update(dbItem)) {
												parsingResults.nErrors++;
											} else
												cdb.store();
											
										}
										
									} else { 
										
										// update 
										if (!updateCert(cdb, dbItem, srvCert.get(iCert).getEncoded(), 0, status)) {
											parsingResults.nSkipped++;
										}
										parsingResults.parsed.add ( dbItem );
										
									}
								} catch (Exception e) {
									
									// init cdb again
									cdb = new CertDB (cdbpath, cdbpin, false);
									parsingResults.nErrors++;
									
								}
							}
						}

						// states whose certificates are removed
						else if (isStringContained(toRemoveState, status)) {
							// An existing item is deleted and stored at once; a certificate not in
							// the database counts as skipped, and nothing is imported.
							print("[parse] TSL service accreditationceased certificate: found " + srvCert.size() + " certificates");
							for (int iCert = 0; iCert < srvCert.size(); iCert++) {
								try {
									
									// delete certificate
									dbItem = cdb.contains(srvCert.get(iCert).getEncoded());
									if (dbItem != null) {
										cdb.delete(dbItem);
										cdb.store();
										parsingResults.parsed.add ( dbItem );
									}
									else
										parsingResults.nSkipped++;
									
								} catch (Exception e) {
									
									// init cdb again 
									cdb = new CertDB (cdbpath, cdbpin, false);
									parsingResults.nErrors++;
									
								}
							}
						}										
					}
				}
				
			}

			// Counts services visited, not certificates written; the outcome for each certificate
			// shows in nSkipped, nErrors and parsed.
			return parsingResults.GetTotalProcessed() ;

	}
	
	/**
	 * Returns false and leaves the database untouched when the item already has a non-empty status
	 * equal to tslStatus and the requested trust. Otherwise it changes the differing fields and
	 * returns the result of cdb.update, without calling store itself. For example, an item with
	 * trust 2 and status .../granted, called with 0 and .../supervisionceased, gets both fields
	 * changed.
	 */
	private boolean updateCert(CertDB cdb, CertDBItem dbItem, byte[] certEnc, int newTrustStatus, String tslStatus) throws CertDBException, CapiException {
			
		boolean ret = false;

		if ((dbItem.getStatus() != null && !dbItem.getStatus().isEmpty()) &&
			(dbItem.getTrust() == newTrustStatus) && 
			(dbItem.getStatus().equals( tslStatus ))) {
			
			return false;
			
		} else {
			
			// see what is different ?
			
			if (dbItem.getTrust() != newTrustStatus) {
				dbItem.setTrust( newTrustStatus );
				ret = true;
			}
						
			// A null or empty stored status always counts as a change, even when the trust already
			// matches.
			if ((dbItem.getStatus() == null || dbItem.getStatus().isEmpty())|| 
					
				!(dbItem.getStatus().equals( tslStatus ))) {
				
				ret = true;
				dbItem.setStatus( tslStatus );
		
			}
			
			if ( ret ) {
				return cdb.update( dbItem );
			}
			
		}
		
		return ret;
	}
	
	
	/**
	 * Sets the static list-of-lists pointer, collects the locations, then parses each state list
	 * into the database; errors in the first step are logged and rethrown before any database is
	 * opened.
	 */
	@Deprecated
	public void updateCDB_EU_TSL(TSLPointer tsl_eu_addr, String cdbpath, String cdbpin, boolean createnewdb ) throws Exception {

		Vector<TSLPointer> locations = null;
		try {
			setURL_ListOfList(tsl_eu_addr);
			locations = parseListOfList();

		} catch (CapiException e) {
			print("[updateCDB_EU_TSL] CapiException parsing EU TSL locations: " + e.getMessage());
			throw e;
		} catch (Exception e) {
			print("[updateCDB_EU_TSL] Exception parsing EU TSL locations: " + e.getMessage());
			throw e;
		}

		try {
			parseEULists(locations, cdbpath, cdbpin, createnewdb );
		} catch (Exception e) {
			print("[updateCDB_EU_TSL] Exception parsing EU state TSL: " + e.getMessage());
			throw e;
		}
	}
	
	/**
	 * Imports with an empty status.
	 */
	private boolean importCert(CertDB db, byte[] crt ) throws CapiException {
		return importCert(db, crt, "");
	}
	
	/**
	 * Builds the database item through canImport. On error 80012 it falls back to an item built
	 * directly from the bytes with type 4, and any other canImport error returns false. Trust 2
	 * and the given status are then set for both paths, overriding what canImport or the fallback
	 * set. The item is added and stored at once.
	 */
	private boolean importCert(CertDB db, byte[] crt, String status) throws CapiException {

		try {
			CertDBItem certItem;
			try {
				certItem = db.canImport( crt );
			} catch (CapiException e) {
				if ( e.getErrorCode() != 80012 ) {
					print("[importCert] Error " + e.getErrorCode() + " on certificate: " + e.getMessage());
					return false;
				}

				/* on 80012 build the database item directly from the certificate */
				certItem = new CertDBItem( null, crt );
				certItem.setType(4);
				certItem.setTrust(2);
				certItem.setStatus( status );
			}

			certItem.setTrust(2);
			certItem.setStatus( status );

			// fill interesting fields
			Certificate capiCert = new Certificate( crt );

			certItem.setName( capiCert.getName() );
			certItem.setSubject( capiCert.getSubjectDN() );
			certItem.setIssuer( capiCert.getIssuerDN() );

			db.add(certItem);
			db.store();
			print("[importCert] successfully done.");
			return true;
			
		} catch (CapiException e) {

			print("[importCert] Error importing certificate: " + e.getMessage());

			int capi_err = e.getErrorCode();

			// The listed codes are rethrown, so the caller's catch reopens the database and counts
			// nErrors. Any other CapiException is reported as false, which callers count as
			// skipped, while runtime exceptions pass through uncaught.
			if (capi_err == 80000 || capi_err == 80003 || capi_err == 80004 
						|| capi_err == 80005 || capi_err == 80006 || capi_err == 80007) {
				
				// database error
				print("[importCert] restoring certDB...");
				throw e;
				
			} else {
				print("[importCert] Capi Exception " + e.getErrorCode() + " importing cert: " + e.getMessage());					
				return false;
			}
		}
	 }

	/**
	 * Sends all progress messages to the shared logger at debug level, with a class prefix.
	 */
	private void print(String s) {
		logger.debug("[TSLParserFactory] " + s);
	}
	
	public void setLogger ( Logger log )
	{
		logger = log;
	}
	
}
