/*
 * Validates moderator and participant conference codes against a remote service, caches each
 * result in a local database table keyed by conference code, fetches and formats dial-in number
 * lists into per-conference files, and posts push-registration and contact data. A lazily created
 * singleton owns one HTTP client and one cookie-holding context that every request shares, and the
 * public entry points that make requests call initClient first if it has not run yet. Helpers such
 * as httpRequester, xmlProcessor and the JSON parsers report trouble by writing a step code into a
 * private field instead of throwing. The validate methods reset that field to 0 before a sequence,
 * read it after each step, and stop on any code above 1. Results land in a
 * ValidationManagerResponse that is kept as the last response in memory and written or read
 * through storeTokenData and getTokenData.
 */
package com.rendavo.android.mobileassistant.models.validation;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.net.ConnectivityManager;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;

import com.rendavo.android.mobileassistant.WestIDActivity;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.DialinNumberResponse;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.ValidationResponseDBAdapter;
import com.rendavo.android.mobileassistant.models.ValidationResponseDbTable;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobileassistant.util.MMHttpClientPinned;
import com.rendavo.android.mobilemeet.R;

import daldario.common.crypto.HashUtil;
import daldario.util.StringUtil;
import daldario.log.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import javax.net.ssl.SSLHandshakeException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.lang.StringUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

/**
 * Only one instance exists, created by getInstance, so every non-static field below carries state
 * between all callers: a validation in progress, a background send started by sendEloquaData and a
 * push call all use the same client, context, step code and m_result.
 */
public class ValidationManager
{
	// Validation result codes
	public static final int VERIFICATION_SUCCESS = 0;
	/**
	 * Codes below VERIFICATION_FAILED (5) count as a usable validation. validateModerator stores
	 * the token for them and only sends push info while m_result is under 5. Codes 5 and up are
	 * failures, and a stored failure above 5 is returned from the cache by validateModerator until
	 * a refresh is forced.
	 */
	public static final int CALLME_VERIFICATION_FAILED = 1;
	public static final int PUSH_NOTIFICATIONS_VERIFICATION_FAILED = 2;
	public static final int CALL_ME_AND_PUSH_NOTIFICATIONS_VERIFICATION_FAILED = 3;
	public static final int CALL_ME_NOT_SUPPORTED = 4;
	public static final int VERIFICATION_FAILED = 5;
	/**
	 * Codes 6, 7 and 16 come from httpRequester's catch blocks (I/O error, protocol error, connect
	 * timeout). Code 7 is also set when an XML or JSON body cannot be parsed, so it covers both
	 * transport and content problems.
	 */
	public static final int VERIFICATION_FAILED_CONNECTION = 6;
	public static final int VERIFICATION_RESPONSE_ERROR = 7;
	public static final int VERIFICATION_SOFT_LOCK = 8;
	public static final int VERIFICATION_BAD_CREDENTIALS = 9;
	/**
	 * Codes 10, 11 and 14 are set only on the dial-in path by processDialinJson. getDialinNumbers
	 * returns early for any result of NO_DIALIN_LIST or above, and a 14 first triggers one more
	 * request through retryNumberLookup.
	 */
	public static final int NO_DIALIN_LIST = 10;
	public static final int BAD_DIALIN_INFO = 11;
	public static final int BAD_CLIENT  = 12;
	public static final int DUPLICATE_ACCOUNT  = 13;
	public static final int DIALIN_API_ERROR = 14;
	public static final int VERIFICATION_BAD_ACCOUNT_TYPE = 15;
	public static final int VERIFICATION_TIMED_OUT = 16;
	public static final int VERIFICATION_NEED_SIGN_IN = 17;
	
	/**
	 * Age in hours after which the cached dial-in file is fetched again. getDialinNumbers
	 * multiplies it out to 24*60*60*1000 = 86,400,000 ms and compares that with the age of the
	 * file.
	 */
	public static final int DIALIN_LIST_CACHE_THRESHOLD_HOURS 	= 24;
	public static final int AUTH_TOKEN_CACHE_THRESHOLD_MINUTES 	= 3;
	
	/**
	 * Simple class name, used as the first tag in each of the tag arrays below.
	 */
	private static final String className = ValidationManager.class.getSimpleName();
	/* Logger tags */
	public static final String DEBUG_TAGS[] = { className, "mm.validation.debug", "mm.debug" };
	/**
	 * Each tag array starts with the class name. Index 1 is passed as the first format argument of
	 * most logThrown calls, so it prefixes the error text. Some calls pass a whole array as the
	 * arguments instead, which fills {0}, {1} and {2} with its three entries.
	 */
	public static final String DEBUG_NUMBER_TAGS[] = { className, "mm.numberLookup.debug", "mm.debug" };
	public static final String DEBUG_PUSH_TAGS[] = { className, "mm.GCM.debug", "mm.debug" };
	public static final String DEBUG_LOGGER_TAGS[] = { className, "mm.configInfo.debug", "mm.debug"};
	public static final String INFO_TAGS[] = { className, "mm.validation.info", "mm.info" };
	public static final String WARNING_TAGS[] = { className, "mm.validation.warn", "mm.warning" };
	/**
	 * The device details are computed once, when the class is loaded, and the same string is
	 * attached to every error log entry after that.
	 */
	public static final String ERROR_TAGS[] = { className, "mm.validation.error", LoggerUtils.getDeviceDetails() };
	public static final String EXCEPTION_TAGS[] = { className, "mm.validation.exception", "mm.exception" };
	
	/** The one and only permitted instance of this class. */
	private static ValidationManager m_validationManagerInstance;
	/**
	 * Static because getInstance creates it together with the instance. It supplies the user
	 * agent, the push token, the location and the base parameter list for each request type.
	 */
	private static RequestParameters m_parameterHelper;
	
	/**
	 * Created by initClient with a 120 s connection timeout. httpRequester lowers it to 30 s when
	 * it retries and leaves it there; notifyServer and initClient set it back to 120 s.
	 */
	private HttpClient m_httpClient;	
	/**
	 * Holds the cookie store. sendEloquaData reads cookies from it after a request, which only
	 * works because every execute call passes this same context.
	 */
	private HttpContext m_httpContext;
	/**
	 * Overall outcome of the most recent validation or dial-in run, as one of the codes above.
	 * validateModerator reads it after its request steps to decide on push registration and on how
	 * the response is stored.
	 */
	public long m_result = 0;
	/**
	 * Row id found by the lookup in storeTokenData. -1 means no row for the conference code
	 * matched, and it is set back to -1 after a store so the next call starts from an insert.
	 */
	public long m_dbRowID = -1;
	/**
	 * Step-level error code written by the request and parse helpers. Callers set it to 0 before a
	 * sequence and read it after each step; the helpers never clear it themselves.
	 */
	private int m_validationResult;
	
	/**
	 * Holds the most recent background thread started by sendEloquaData; each call replaces the
	 * reference.
	 */
	private Thread m_thread;
	
	/**
	 * Values compared with the server's client.permission field. A moderator cache hit needs the
	 * elevated value and a participant cache hit needs the basic one; a basic stored permission
	 * also forces a full moderator login.
	 */
	public static final String 	CLIENT_PERMISSION_BASIC = "basic",
								CLIENT_PERMISSION_ELEVATED = "elevated";
	
	/**
	 * Joined as user:pass and Base64-encoded into the Basic Authorization header sent by
	 * notifyServer.
	 */
	private final String API_USER = "YOUR_API_USER";
	private final String API_PASS = "YOUR_API_PASS";
	/**
	 * Name of the private SharedPreferences file from which moderator validation reads the stored
	 * log keywords.
	 */
	public static final String PREFS_NAME = "IMM";
	
	/**
	 * Set by initClient. Each request path checks it and creates the client on first use.
	 */
	public boolean m_validationMgrInitialized = false;
	/**
	 * Last response kept in memory. It is replaced by the validate methods (by validateModerator
	 * only when storeInDB is set), by getTokenData when a row matches, and by
	 * setLastValidationResponse.
	 */
	private ValidationManagerResponse m_lastValidationResponse = null;
	/**
	 * Database adapter for the validationresponse table. storeTokenData and getTokenData open it,
	 * use it and close it within each call.
	 */
	private final ValidationResponseDBAdapter m_adapter = new ValidationResponseDBAdapter("validationresponse", ValidationResponseDbTable.getAllColumns());
	
	/**
	 * Private so that getInstance is the only way to obtain the manager.
	 */
	private ValidationManager () {
		
	}
	
	/**
	 * Synchronized so two threads racing on first use cannot create two instances. The first call
	 * also builds RequestParameters from the application instance, so AppClass must already be set
	 * up when this runs.
	 */
	public static synchronized ValidationManager getInstance() {
		
		if(m_validationManagerInstance == null){
			m_validationManagerInstance = new ValidationManager(); 
			m_parameterHelper = new RequestParameters(AppClass.getInstance());
		}
		
		return m_validationManagerInstance;
				
	}
	
	/**
	 * Replaces both the client and the context each time it runs, which also discards any cookies
	 * gathered by earlier requests.
	 */
	public void initClient()
	{
				
		// Create and initialize HTTP context
		m_httpContext = new BasicHttpContext();
		// A fresh cookie store lives in the context, so cookies set by one request are sent with
		// later requests made through the same context.
		m_httpContext.setAttribute(ClientContext.COOKIE_STORE, new BasicCookieStore());

		// Create a MMHttpClient object		
		m_httpClient = new MMHttpClientPinned(m_parameterHelper.getUserAgent());

		// Set the connection timeout 
		HttpConnectionParams.setConnectionTimeout(m_httpClient.getParams(), 120000);
		// Set last, so the lazy checks elsewhere only see true once both the client and the
		// context exist.
		m_validationMgrInitialized = true;
	}
	
	
	/**
	 * Validates a moderator and returns a response that is either the cached one or freshly built.
	 * strRoom names the wanted web room, and null lets the server or the stored data choose.
	 * forceRefresh only bypasses the early return for stored failures; the freshness test still
	 * applies. storeInDB decides whether the response becomes the last response in memory, while
	 * the database write at the end happens either way. Requests run in sequence: a challenge, the
	 * login with a hashed password, then the conference info.
	 */
	public  ValidationManagerResponse validateModerator(String strConferenceCode, String strPassword, boolean useMobileNum, boolean sendPushInfo, 
															boolean forceRefresh, boolean storeInDB, String strRoom)
	{
		String strServerConf = null;
		String strConfCode = null;
		String strServerToken = null;
		String strSessionID = strRoom;
		String strLogin = strConferenceCode;
		String strPasswd = strPassword;
		String strServerChallenge = null;
		String strFName = null;
		String strLName = null;
		String validationMessage = null;
		
		String clientPermission = null;
		String emailToken = null;
		String shortInvitationUrl = null;
		String participantId = null;
		String ownerId = null;
		boolean callMe = true;
		boolean pushEnabled = false;
		boolean dualPasscodeEnabled = false;
		boolean voipEnabled = false;
		String participantSyncCode = null;
		long securityEnabled = 0;
		long phonePacEnabled = 0;
		long phonePac2Enabled = 0;
		long passwordRequired = 0;
		long wifiRequired = 0;
		String backgroundColor = null;
		String logoPath = null;
		boolean brandingEnabled = false;
		long logoTimestamp = 0;
		long tokenExpiration = 0;
		long tokenTimestamp = 0;
		String videoServer = null;
		String videoToken = null;
		String athenaServer = null;
		String athenaToken = null;
		String athenaViewerToken = null;
		boolean disclaimerEnabled = false;
		String disclaimerUrl = null;
		String disclaimerTitle = null;
		String disclaimerBody = null;
		String disclaimerLinkText = null;
		boolean removePauseEnabled = false;
		String storeUrl = null;
		String currentStaticID = null;
		
		ValidationManagerResponse validationResponse = new ValidationManagerResponse();
	
		// the stored response is updated in place
		validationResponse = getTokenData(strConferenceCode);
		// Replaces the password loaded from the stored row with the one supplied, so the response
		// returned or stored by this call carries the current password.
		validationResponse.setPassword(strPassword);
		// Time of the last successful conference-info fetch. A blank response has 0 here, so it
		// always fails the freshness test below.
		long 			cached_timestamp = validationResponse.getTimestamp();
		long			current_time = System.currentTimeMillis();
		
		// A stored failure code above 5 short-circuits: the cached failure goes back to the caller
		// with no network traffic unless forceRefresh is set.
		if(!forceRefresh && validationResponse.getValidationResult() > 5)
		{
			return validationResponse;
		}
		else if(strRoom == null || !strRoom.equals(validationResponse.getSessionIdString()) ||
				((current_time - cached_timestamp) >= (3*60*1000)) || 
				 validationResponse.getServerTokenString() == null || !validationResponse.getClientPermissionString().equals(CLIENT_PERMISSION_ELEVATED) ) 
		{
						
	        // Refresh path. Any one of these leads here: no room or a different room, a cache at
	        // least 180,000 ms (3 min) old, no stored token, or a permission other than elevated.
	        // Example: data cached at 10:00:00 and asked for at 10:02:59 with the same room and an
	        // elevated token comes from the cache; at 10:03:00 it is fetched again.
	        m_result = 0;
	        
	        // Clears the step code so a code left by an earlier call cannot stop this run.
	        setValidationResult(0);
	        
	        // If not initialized, create the HTTP client
	        if(!m_validationMgrInitialized)
	        {
	        	initClient();
	        }
	        
	        // An empty push token only triggers a registration request; this run goes on
	        // afterwards whether or not a token has arrived.
	        String gcmToken = m_parameterHelper.getGCMToken();
	        Logger.defaultLogger.log(DEBUG_TAGS, "the device token {0}", gcmToken);
	        if (gcmToken.isEmpty())
	        {
	        	PushManager.GCMRegister();
	        	Logger.defaultLogger.log(DEBUG_TAGS, "no GCM token found... registering device with GCM");
	        }

	        // tokenExpiryTime stays 0 when the stored row has no token timing. Since 0 is always
	        // earlier than now, that forces the full challenge login below.
	        long cachedExpiration = 0;
	        long tokenExpiryTime = 0;
	        if (validationResponse.getTokenTimestamp() > 0 && validationResponse.getTokenExpiration() > 0)
	        {
	        	Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
	        	calendar.setTimeInMillis(validationResponse.getTokenTimestamp());
	        	String date = DateFormat.format("MM-dd-yyyy HH:24", calendar).toString(); 
	        	Logger.defaultLogger.log(DEBUG_TAGS, "stored token time is: {0}", date);
	        	
	        	cachedExpiration = validationResponse.getTokenTimestamp();
	        	// The expiration is kept in hours. A token stamped at T with expiration 8 expires
	        	// at T + 8*3,600,000 = T + 28,800,000 ms.
	        	cachedExpiration = cachedExpiration +(validationResponse.getTokenExpiration() * 60 * 60 * 1000);
	        	tokenExpiryTime = cachedExpiration;
	        	calendar = Calendar.getInstance(Locale.ENGLISH);
	        	calendar.setTimeInMillis(cachedExpiration);
	        	date = DateFormat.format("MM-dd-yyyy HH:24", calendar).toString(); 
	        	Logger.defaultLogger.log(DEBUG_TAGS, "stored token expiration is: {0}", date);
	        }
	        
	        // Accounts with getWestIDEnabled set renew through WestIDActivity.Renew and skip the
	        // challenge exchange entirely. A code with no matching account counts as not flagged.
	        RendavoAccount account = AccountManager.getInstance().findAccountByConferenceCode(strConferenceCode);
	        boolean isWestIDEnabled = false;
	        if (account != null)
	        {
	        	isWestIDEnabled = account.getWestIDEnabled();
	        }
	        if (isWestIDEnabled)
	        {
	        	Logger.defaultLogger.log(DEBUG_TAGS, "token expired, renewing via West ID");
	        	// The renewed response replaces the cached object. Its email token becomes the
	        	// auth token for the conference-info request, and its room is used even when the
	        	// caller named one.
	        	validationResponse = WestIDActivity.Renew.renew(strConferenceCode, useMobileNum);
	        	strServerToken = validationResponse.getEmailTokenString();
	        	strSessionID = validationResponse.getSessionIdString();
	        }
	        else if( (validationResponse.getClientPermissionString() != null && 
					validationResponse.getClientPermissionString().equals(CLIENT_PERMISSION_BASIC) ) || 
					(validationResponse.getEmailTokenString() == null && tokenExpiryTime > 0) || 
					tokenExpiryTime < current_time || validationResponse.getValidationResult() > 5) 
			{
				// Full login. It is taken when the stored permission is basic, when an expiry
				// exists but no email token does, when the expiry has passed or was never stored,
				// or when the stored result is a failure above 5.
				Logger.defaultLogger.log(DEBUG_TAGS, "token expired");
				
				// For a room that is not the moderator's main one and that has a usable static ID,
				// that ID is sent as the login instead of the conference code. The text "null" is
				// rejected here just like a real null.
				if(validationResponse.getIsUniqueID() && validationResponse.getStaticID() != null && !validationResponse.getStaticID().equals("null")) {
					strLogin = validationResponse.getStaticID();
				}
				
				String reqStr = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.VALIDATION);
		        Logger.defaultLogger.log(DEBUG_TAGS, "First Request String: {0}", reqStr);
		        // The login goes in at index 1 of the base parameter list and the hashed password
		        // later at index 2. The base list therefore needs at least one entry before the
		        // login.
		        List<NameValuePair> params = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.VALIDATION);
		        params.add(1, new BasicNameValuePair("strLogin", strLogin));
		        
		        for (NameValuePair param: params)
		        {
		        	Logger.defaultLogger.log(DEBUG_TAGS, "first req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
		        }
		        
		        //POST the request and receive results as an InputStream
		        InputStream page = httpRequester(reqStr, params); 
		    	
		    	// httpRequester returns null and sets a step code when it fails. Any code above 1
		    	// ends the validation here and keeps that code as the result.
		    	long reqResult = getValidationResult();
		    	if(reqResult > 1){
		    		m_result = reqResult;
		    		validationResponse.setValidationResult(m_result);
		    		Logger.defaultLogger.log(ERROR_TAGS, "callme verification failed");
		    		Logger.defaultLogger.log(ERROR_TAGS, "mresult = {0}", m_result);
		    		validationResponse.setValidationMessage("callme verification failed");
		    		// storeInDB only decides whether this response becomes the last response in
		    		// memory; nothing is written to the database on this early exit.
		    		if(storeInDB){
		    			m_lastValidationResponse = validationResponse;
		    		}
		    		return validationResponse;
		    	}
		    	
		        //Process the xml response
		    	Map<String, String> xmlResponse = xmlProcessor(page);
		    	
		    	// The first round trip only fetches a challenge, and no password has been sent
		    	// yet. Without a challenge the login is treated as refused.
		    	strServerChallenge = xmlResponse.get(DemeterResponse.getResponseType(DemeterResponse.ResponseType.SERVERCHALLENGE_RESPONSE));
		    	
				// Only continue if the server returned a password challenge
				if(strServerChallenge != null) 
				{
					// The password sent is an HMAC over "challenge,login", so the same parameter
					// list is posted a second time with it inserted right after the login.
					String strTempPasswd = pinHasher(strServerChallenge, strLogin, strPasswd);
					
					// Add the keys and values to the request as a POST string
					params.add(2, new BasicNameValuePair("strPassword", strTempPasswd));
					
					Logger.defaultLogger.log(DEBUG_TAGS, "Second Request String: {0}", reqStr);

			        for (NameValuePair param: params)
			        {
			        	Logger.defaultLogger.log(DEBUG_TAGS, "second req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
			        }
				    
					//POST the request and receive results as an InputStream
					page = httpRequester(reqStr, params);
					reqResult = getValidationResult();
			    	if(reqResult > 1){
			    		m_result = reqResult;
			    		validationResponse.setValidationResult(m_result);
			    		validationResponse.setValidationMessage("callme verification failed");
			    		if(storeInDB){
			    			m_lastValidationResponse = validationResponse;
			    		}
			    		return validationResponse;
			    	}
			    		
					xmlResponse = xmlProcessor(page);
					// The second reply carries the auth token, plus optionally the room, the owner
					// id, a status code, an error message and the token expiration.
					strServerToken = xmlResponse.get(DemeterResponse.getResponseType(DemeterResponse.ResponseType.AUTHTOKEN_RESPONSE));
					
					// Room resolution when the caller named none: a room that is not the main one
					// keeps the room stored from the last run, and otherwise the server's web room
					// code is used.
					if(strRoom == null)
					{
						if(validationResponse.getIsUniqueID()) 
						{
							strSessionID = validationResponse.getSessionIdString();
						}
						else
						{
							strSessionID = xmlResponse.get(DemeterResponse.getResponseType(DemeterResponse.ResponseType.WEB_ROOM_CODE_RESPONSE));
						}
					}
					// strConfCode holds the owner id for the moment. Once conference info arrives
					// it is copied to ownerId and then overwritten with the audio conference code.
					strConfCode = xmlResponse.get(DemeterResponse.getResponseType(DemeterResponse.ResponseType.OWNER_ID));
					// On this path strServerConf holds the server's status code. If no token comes
					// back, it decides the failure code in the else branch further down.
					strServerConf = xmlResponse.get(DemeterResponse.getResponseType(DemeterResponse.ResponseType.SCODE_RESPONSE));
					validationMessage = xmlResponse.get(DemeterResponse.getResponseType(DemeterResponse.ResponseType.ACE_ERROR_MESSAGE));
					String expiration = xmlResponse.get(DemeterResponse.getResponseType(DemeterResponse.ResponseType.TOKEN_EXPIRATION));
					if (expiration != null)
					{
						// Long.valueOf throws on a non-numeric expiration. The timestamp taken
						// here is what the expiry check on the next call adds the hours to.
						tokenExpiration = Long.valueOf(expiration);
						tokenTimestamp = System.currentTimeMillis();
						validationResponse.setTokenExpiration(tokenExpiration);
						validationResponse.setTokenTimestamp(tokenTimestamp);
					}
					Logger.defaultLogger.log(DEBUG_TAGS, "-------expiry------ {0}", expiration);
					
					Logger.defaultLogger.log(DEBUG_TAGS, "-------scode------ {0}", strServerConf);
				}
				else
				{
					// No challenge means the login was refused outright. m_result becomes 5 and
					// strServerToken stays null, so the conference-info request is skipped and the
					// null strServerConf maps to VERIFICATION_FAILED below.
					m_result = 5;
				}
			}
	
			else 
			{	
				// The cached token is still valid. Integer division gives whole minutes, so
				// 150,000 ms remaining is logged as 2.
				Logger.defaultLogger.log(DEBUG_TAGS, "token not expired: --> minutes remaining {0}", ((tokenExpiryTime - current_time) / 60000));
				
				// The stored email token stands in as the auth token for the conference-info
				// request, and a caller-named room is kept.
				strServerToken = validationResponse.getEmailTokenString();
				if(strRoom == null)
				{
					strSessionID = validationResponse.getSessionIdString();
				}
			}
			
			// Conference info is requested only when both a token and a room are known. If either
			// one is missing, control goes to the failure mapping below.
			if(strServerToken != null && strSessionID != null) 
			{
				//request conference specific info
		        String reqStr3 = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.CONF_INFO);
		        Logger.defaultLogger.log(DEBUG_TAGS, "Third Request String: {0}",reqStr3);
		        // authToken goes at the end of the list and room at index 1, just ahead of the
		        // base parameters' later entries.
		        List<NameValuePair> params = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.CONF_INFO);
		        params.add(new BasicNameValuePair("authToken", strServerToken));
		        params.add(1, new BasicNameValuePair("room", strSessionID));
		        
		        for (NameValuePair param: params)
		        {
		        	Logger.defaultLogger.log(DEBUG_TAGS, "third req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
		        }
		        
		        //POST the request and an InputStream
			    InputStream page2 = httpRequester(reqStr3, params);    
				long reqResult = getValidationResult();
		    	if(reqResult > 1){
		    		m_result = reqResult;
		    		validationResponse.setValidationResult(m_result);
		    		validationResponse.setValidationMessage("callme verification failed");
		    		if(storeInDB)
		    		{
		    			m_lastValidationResponse = validationResponse;
		    		}
		    		return validationResponse;
		    	}
				//Process the json response
				Map<String, Object> jsonResponse = processDemeterJson(page2);
				// For flagged accounts an unparseable reply gets one more try with the same
				// parameters after the step code is cleared. Its result is not checked with
				// getValidationResult, only through the parsed map.
				if(isWestIDEnabled && jsonResponse == null)
				{
					m_result = 0;
					validationResponse.setValidationResult(m_result);
					reqStr3 = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.CONF_INFO);
			        Logger.defaultLogger.log(DEBUG_TAGS, "DNS Error Retry");
			        Logger.defaultLogger.log(DEBUG_TAGS, "Third Request String: {0}",reqStr3);
			        for (NameValuePair param: params)
			        {
			        	Logger.defaultLogger.log(DEBUG_TAGS, "third req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
			        }
			        
			        page2 = httpRequester(reqStr3, params);
			        jsonResponse = processDemeterJson(page2);
				}
				// A null map, even after the retry, or any reply holding an "error" key ends the
				// run with code 5.
				if(jsonResponse == null || jsonResponse.containsKey("error"))
				{
		    		validationResponse.setValidationResult(5);
		    		validationResponse.setValidationMessage("callme verification failed due to IOException during json parsing");
		    		if(storeInDB)
		    		{
		    			m_lastValidationResponse = validationResponse;
		    		}
		    		return validationResponse;
				}
				// A deny code marks the client version or OS as not allowed. Code 12 (BAD_CLIENT)
				// is returned together with the link from client.launchurl, and nothing is written
				// to the database.
				if (jsonResponse.containsKey("client.denycode"))
				{
					Object denyCode = jsonResponse.get("client.denycode");
					Logger.defaultLogger.log(ERROR_TAGS, "client version or OS not allowed. code: {0}", denyCode);
					validationResponse.setValidationResult(12);
					storeUrl = stringValueOrNullForKey(jsonResponse, "client.launchurl");
					validationResponse.setStoreUrl(storeUrl);
					validationResponse.setValidationMessage("callme verification failed due to bad client version or OS");
					if(storeInDB)
		    		{
		    			m_lastValidationResponse = validationResponse;
		    		}
					return validationResponse;
				}
					
				// Keys containing "pin" are kept out of the debug log; all other keys and values
				// are logged.
				for (String key: jsonResponse.keySet())
				{
					if (!key.contains("pin"))
					{
						Logger.defaultLogger.log(DEBUG_TAGS, "CONF_INFO key: {0} -> {1}", key, jsonResponse.get(key).toString());
					}
				}
				
				// The owner ID from the validation response wins over the one from the conference info
				if(strConfCode == null) 
				{
					ownerId = stringValueOrNullForKey(jsonResponse, "owner_id");
				} 
				else 
				{
					ownerId = strConfCode;
				}
				
				// Values are read through stringValueOrNullForKey, so an absent key gives null and
				// a number such as 1 becomes "1". That is why the flags below are compared with
				// the strings "1" or "0".
				String callMeStr = stringValueOrNullForKey(jsonResponse, "audio.selfdialout.moderator.enabled");
				Logger.defaultLogger.log(DEBUG_TAGS, "-------callMeDemeter------ {0}", callMeStr);
				
				strServerConf = stringValueOrNullForKey(jsonResponse, "server.conf");
				Logger.defaultLogger.log(DEBUG_TAGS, "-------serverName--------- {0}", strServerConf);
				
		        // Audio conference code
		        strConfCode = stringValueOrNullForKey(jsonResponse, "moderator.audioconferencecode");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------confCode----------- {0}", strConfCode);
		        
		        // Room
		        String strTempRoom = stringValueOrNullForKey(jsonResponse, "webroom");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------webroom-----------{0}", strTempRoom);
		        // The room and token the server reports replace the ones used for the request,
		        // even when they are null. From here on the stored token is the conference token,
		        // not the auth token that was sent.
		        strSessionID = strTempRoom;
		        
		        // Server conference token
		        strServerToken = stringValueOrNullForKey(jsonResponse, "token.conference");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.confernece----------- {0}", strServerToken);
		        
		        strFName = stringValueOrNullForKey(jsonResponse, "moderator.firstname");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.firstname----------- {0}", strFName);
		        
		        strLName = stringValueOrNullForKey(jsonResponse, "moderator.lastname");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.lastname----------- {0}", strLName);
		        
		        clientPermission = stringValueOrNullForKey(jsonResponse, "client.permission");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------client.permission----------- {0}", clientPermission);
		        
		        String dialinLocal = stringValueOrNullForKey(jsonResponse, "audio.dialin.local");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------audio.dialin.local----------- {0}", dialinLocal);
		        
		        emailToken = stringValueOrNullForKey(jsonResponse, "token.lobby");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.lobby----------- {0}", emailToken);
		        
		        shortInvitationUrl = stringValueOrNullForKey(jsonResponse, "conference.shortinvitation.url");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------conference.shortinvitation.url----------- {0}", shortInvitationUrl);
		        
		        String invitationUrl = stringValueOrNullForKey(jsonResponse, "conference.invitation.url");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------conference.invitation.url----------- {0}", invitationUrl);
		        
		        participantId = stringValueOrNullForKey(jsonResponse, "participant.id");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------participant.id----------- {0}", participantId);
		        
		        String voipenabled = stringValueOrNullForKey(jsonResponse, "audio.account.voip.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------audio.account.voip.enabled----------- {0}", voipenabled);
		        
		        String pushenabled = stringValueOrNullForKey(jsonResponse, "audio.bridge.push.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------audio.bridge.push.enabled----------- {0}", pushenabled);
		        
		        String dualPasscode = stringValueOrNullForKey(jsonResponse, "moderator.dual.passcode.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.dual.passcode.enabled----------- {0}", dualPasscode);
		        
		        participantSyncCode = stringValueOrNullForKey(jsonResponse, "participant.synccode");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------participant.synccode----------- {0}", participantSyncCode);
		        
		        String security = stringValueOrNullForKey(jsonResponse, "audio.security.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------audio.security.enabled----------- {0}", security);
		        
		        String phonePac = stringValueOrNullForKey(jsonResponse, "moderator.phone.pac.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.phone.pac.enabled----------- {0}", phonePac);
		        
		        String phonePac2 = stringValueOrNullForKey(jsonResponse, "moderator.phone.pac.secondary.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.phone.pac.secondary.enabled----------- {0}", phonePac2);
		        
		        String passReq = stringValueOrNullForKey(jsonResponse, "moderator.icmm.pinprotected.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.icmm.pinprotected.enabled----------- {0}", passReq);
		        
		        String voipWifiReq = stringValueOrNullForKey(jsonResponse, "audio.icmm.wifionly.voip.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.voip.wifirequired----------- {0}", voipWifiReq);
		        
		        backgroundColor = stringValueOrNullForKey(jsonResponse, "background_icmm_color");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.branding.color----------- {0}", backgroundColor);
		        
		        logoPath = stringValueOrNullForKey(jsonResponse, "logo_icmm");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.logo----------- {0}", logoPath);
		        
		        String defaultLogoEnabled = stringValueOrNullForKey(jsonResponse, "icmm.defaultlogo.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.defaultlogo.enabled----------- {0}", defaultLogoEnabled);
		        
		        String logoTimestampString = stringValueOrNullForKey(jsonResponse, "brand.lastmodified");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------brand.lastmodified----------- {0}", logoTimestampString);
		        
		        videoServer = stringValueOrNullForKey(jsonResponse, "server.video");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------server.video----------- {0}", videoServer);
		        
		        videoToken = stringValueOrNullForKey(jsonResponse, "token.video");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.video----------- {0}", videoToken);
		        
		        athenaServer = stringValueOrNullForKey(jsonResponse, "server.athena");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------server.athena----------- {0}", athenaServer);
		        
		        athenaToken = stringValueOrNullForKey(jsonResponse, "token.athena");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.athena----------- {0}", athenaToken);
		        
		        athenaViewerToken = stringValueOrNullForKey(jsonResponse, "token.athena.viewer");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.athena.viewer----------- {0}", athenaViewerToken);
		        
		        String disclaimerEnabledString = stringValueOrNullForKey(jsonResponse, "disclaimer.moderator.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.moderator.enabled----------- {0}", disclaimerEnabledString);
		        
		        disclaimerUrl = stringValueOrNullForKey(jsonResponse, "disclaimer.url.moderator");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.url.moderator----------- {0}", disclaimerUrl);
		        
		        disclaimerTitle = stringValueOrNullForKey(jsonResponse, "disclaimer.title");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.title----------- {0}", disclaimerTitle);
		        
		        disclaimerBody = stringValueOrNullForKey(jsonResponse, "disclaimer.body");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.body----------- {0}", disclaimerBody);
		        
		        disclaimerLinkText = stringValueOrNullForKey(jsonResponse, "disclaimer.link");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.link----------- {0}", disclaimerLinkText);
		        
		        String removePauseString = stringValueOrNullForKey(jsonResponse, "icmm.dialin.removepause.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.dialin.removepause.enabled----------- {0}", removePauseString);
		        
		        currentStaticID = stringValueOrNullForKey(jsonResponse, "moderator.login");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.login----------- {0}", currentStaticID);
		        
		        String isMainRoom = stringValueOrNullForKey(jsonResponse, "moderator.main.room");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.main.room----------- {0}", isMainRoom);
		        
				// If the conference is not set up for callback, flag it but still validate
				if("0".equals(callMeStr)) 
		        {
	        		m_result = CALLME_VERIFICATION_FAILED;
		        }
				// Only the exact string "1" enables dial-out; null or any other value turns it
				// off.
				callMe = "1".equals(callMeStr);
				// An empty short URL is rebuilt by appending the room to the full invitation URL.
				// For example, invitation text "abc/" and room "123" give "abc/123". A null short
				// URL is kept as null.
				if ("".equals(shortInvitationUrl))
				{
					shortInvitationUrl = invitationUrl + strTempRoom;
				}
				pushEnabled = "1".equals(pushenabled);
				dualPasscodeEnabled = "1".equals(dualPasscode);
				voipEnabled = "1".equals(voipenabled);
				// security alone accepts the text "null" and reads it as 0. The other numeric
				// flags go straight to Long.valueOf, which throws NumberFormatException for null
				// or non-numeric text, and this method does not catch it.
				securityEnabled = "null".equals(security) ? 0 : Long.valueOf(security);
				phonePacEnabled = Long.valueOf(phonePac);
				phonePac2Enabled = Long.valueOf(phonePac2);
				passwordRequired = Long.valueOf(passReq);
				wifiRequired = Long.valueOf(voipWifiReq);
				// Branding is on exactly when the default logo is off, meaning
				// icmm.defaultlogo.enabled is "0".
				brandingEnabled = "0".equals(defaultLogoEnabled);
				disclaimerEnabled = "1".equals(disclaimerEnabledString);
				removePauseEnabled = "1".equals(removePauseString);
				logoTimestamp = Long.valueOf(logoTimestampString);
				
				// Parsed values are copied onto the response. Most of these fields have matching
				// columns that getTokenData reads back on the next call.
				validationResponse.setConfCode(strConfCode);
				validationResponse.setOwnerId(ownerId);
				validationResponse.setDialOutEnabled(callMe);
				validationResponse.setServerTargetName(strServerConf);
				validationResponse.setServerTokenString(strServerToken);
				validationResponse.setSessionIdString(strSessionID);
				validationResponse.setFName(strFName);
				validationResponse.setLName(strLName);
				validationResponse.setClientPermissionString(clientPermission);
				validationResponse.setEmailTokenString(emailToken);
				validationResponse.setShortUrl(shortInvitationUrl);
				// This timestamp is what the 3-minute freshness test at the top compares against.
				validationResponse.setTimestamp(System.currentTimeMillis());
				validationResponse.setParticipantId(participantId);
				validationResponse.setParticipantSynccode(participantSyncCode);
				validationResponse.setVoipEnabled(voipEnabled);
				validationResponse.setDualPasscodeEnabled(dualPasscodeEnabled);
				validationResponse.setPushEnabled(pushEnabled);
				validationResponse.setSecurityEnabled(securityEnabled);
				validationResponse.setPhonePacEnabled(phonePacEnabled);
				validationResponse.setPhonePac2Enabled(phonePac2Enabled);
				validationResponse.setPasswordRequired(passwordRequired);
				validationResponse.setWifiRequired(wifiRequired);
				validationResponse.setBackgroundColor(backgroundColor);
				validationResponse.setLogoPath(logoPath);
				validationResponse.setBrandingEnabled(brandingEnabled);
				validationResponse.setLogoTimestamp(logoTimestamp);
				validationResponse.setVideoServerString(videoServer);
				validationResponse.setVideoTokenString(videoToken);
				validationResponse.setAthenaServerString(athenaServer);
				validationResponse.setAthenaTokenString(athenaToken);
				validationResponse.setAthenaViewerTokenString(athenaViewerToken);
				validationResponse.setDisclaimerEnabled(disclaimerEnabled);
				validationResponse.setDisclaimerUrl(disclaimerUrl);
				validationResponse.setDisclaimerTitle(disclaimerTitle);
				validationResponse.setDisclaimerBody(disclaimerBody);
				validationResponse.setDisclaimerLinkText(disclaimerLinkText);
				validationResponse.setRemovePauseEnabled(removePauseEnabled);
				validationResponse.setStaticID(currentStaticID);
				
				//string is 1 if it is the moderators main room
				if(isMainRoom.equals("1")) {
			    	validationResponse.setIsUniqueID(false);
			    } else {
			    	validationResponse.setIsUniqueID(true);
			    }

				if ("0".equals(defaultLogoEnabled) && logoPath != null)
				{
					Logger.defaultLogger.log(DEBUG_TAGS, "Making the request to get the logo");
					String logoSize = BrandManager.getInstance().getSize();
					
					//60acde sized logo will be 60acde_000.png
					String logoFileName = logoPath.substring(logoPath.lastIndexOf("/") + 1, logoPath.lastIndexOf("?"));
					// With size "L", "logo.png" becomes "logo_L.png". replace then swaps every
					// occurrence of the old name in the full path.
					String sizedLogoFileName = logoFileName.replace(".png", "") + "_" + logoSize + ".png";
					String sizedLogoPath = logoPath.replace(logoFileName, sizedLogoFileName);
					Logger.defaultLogger.log(DEBUG_TAGS, "the logo path for validation manager is: {0} : confcode = {1}", sizedLogoPath, strConfCode);
					// The remote logo is only saved when the base URL differs from the fixed lobby
					// address in this comparison.
					if (!"https://lobby.example/gcc/".equals(URLRequest.getBaseUrl()))
					{
						BrandManager.getInstance().saveRemoteLogo(sizedLogoPath, strConfCode);
					}
				}
				
				// Non-empty keyword lists from the server replace the local and remote log filter
				// keywords; empty or missing ones leave them as they are.
				String localKeywords = stringValueOrNullForKey(jsonResponse, "client.log.local.keywords");
				String atlasKeywords = stringValueOrNullForKey(jsonResponse, "client.log.remote.keywords");
				if (StringUtils.isNotEmpty(localKeywords))
				{
					LoggerUtils.replaceLocalLogTargetKeywords(localKeywords, AppClass.getInstance());
				}
				if (StringUtils.isNotEmpty(atlasKeywords))
				{
					LoggerUtils.replaceAtlasLogTargetKeywords(atlasKeywords, AppClass.getInstance());
				}
				
				// Stored keywords are read after the replace calls above. The default keyword
				// lists, joined by spaces, serve as the fallback when nothing is stored.
				SharedPreferences settings = AppClass.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
				
				// we want to get the fresh keywords now, we can use the defaults if there were none saved before              
				String distributionKeyword_text = StringUtil.join(LoggerUtils.DEFAULT_LOCAL_KEYWORDS, " ");
				String atlasKeywords_text = StringUtil.join(LoggerUtils.DEFAULT_REMOTE_KEYWORDS, " ");
				String distributionKey = "client.log.local.keywords";
				String atlasKey = "client.log.remote.keywords";
	
				String keywords = settings.getString(distributionKey, distributionKeyword_text);
				String atlaskeywords = settings.getString(atlasKey, atlasKeywords_text);
	
				//Only worry if the keyword was not empty
				if ((StringUtils.isNotEmpty(atlasKeywords) && !atlasKeywords.equals(atlaskeywords)) ||
						(StringUtils.isNotEmpty(localKeywords)  && !localKeywords.equals(keywords)))
				{
					// Loggers are reconfigured only when a non-empty server value differs from
					// what the preferences now hold.
					Logger.defaultLogger.log(DEBUG_LOGGER_TAGS, "Demeter Keywords changed, update the local filters");
					LoggerUtils.configureLoggers(AppClass.getInstance());
				}
				else
				{
					Logger.defaultLogger.log(DEBUG_LOGGER_TAGS, "Demeter Keywords did not change, keep the local log filter");
				}
		        
			}
			else   
			{	
				// Failure mapping when no token or no room was available. Flagged accounts only
				// set VERIFICATION_NEED_SIGN_IN when no room was ever resolved, and otherwise keep
				// m_result as it is. Other accounts map the challenge reply's status code: -120
				// gives soft lock, -115 or 8667 bad credentials, -130 response error, 8311 bad
				// account type, and anything else a plain failure.
				if(isWestIDEnabled)
				{
					if(validationResponse.getSessionIdString() == null)
					{
						m_result = VERIFICATION_NEED_SIGN_IN;
					}
				}
				else if(strServerConf == null)
				{
					m_result = VERIFICATION_FAILED;
				}
				else if(strServerConf.equals("-120")) 
				{
					m_result = VERIFICATION_SOFT_LOCK;
				} 
				else if(strServerConf.equals("-115") || strServerConf.equals("8667")) 
				{
					m_result = VERIFICATION_BAD_CREDENTIALS;
				}
				else if(strServerConf.equals("-130")) 
				{
					m_result = VERIFICATION_RESPONSE_ERROR;
				} 
				else if(strServerConf.equals("8311"))//bad account type
				{
					m_result = VERIFICATION_BAD_ACCOUNT_TYPE;
					if(validationMessage != null)
					{
						Logger.defaultLogger.log(ERROR_TAGS, "the error message from ACE is: {0}", validationMessage);
					}
					
				}
				else
				{
					if(validationMessage != null)
					{
						Logger.defaultLogger.log(ERROR_TAGS, "the error message from ACE is: {0}", validationMessage);
					}
					m_result = VERIFICATION_FAILED;//unknown error code from Demeter
				}
			}
			
			Logger.defaultLogger.log(INFO_TAGS, "-------m_result------ {0}", m_result);
			
			// Set before the push step. The push step may change the code on the response but
			// leaves m_result alone, so the storage choice below still uses the code from before
			// push.
			validationResponse.setValidationResult(m_result);
			if(storeInDB)
			{
				m_lastValidationResponse = validationResponse;
			}

		    // Only an empty conference code counts as failure 5 here; a null code passes this
		    // check.
		    if("".equals(validationResponse.getConfCode()))
		    {
		    	m_result = 5;
		    	validationResponse.setValidationResult(m_result);
		    	validationResponse.setValidationMessage("callme verification failed due to null return values");
		    	if(storeInDB)
		    	{
		    		m_lastValidationResponse = validationResponse;
		    	}
		    	return validationResponse;
		    }
		    else if (sendPushInfo && m_result <5)
		    {
				// The push outcome folds into the result. With m_result 1 (dial-out off), success
				// keeps 1 and failure gives 3. With m_result 0, success keeps 0 and failure gives
				// 2. Push turned off for the account counts as a failure.
				boolean result = false;
				if (validationResponse.isPushEnabled())
				{
			        String pushRequestString = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_REGISTER);
			        // The conference code goes to the push server as the registration tag.
			        Map<String,Object> pushResult = notifyServer(AppClass.getInstance(), pushRequestString, strConferenceCode);
					Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "sending registration to push server");
											
					if(pushResult != null)
					{
			
						String pushSuccess = stringValueOrNullForKey(pushResult, "success");
						String pushFailure = stringValueOrNullForKey(pushResult, "error");	
						
						Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "result = {0}", pushSuccess);
			
						if ("true".equals(pushSuccess))
						{						
							result = true;
						}
						else
						{
							// A server error message turns push off on the response and becomes
							// its message. A reply with no success flag and no error still counts
							// as a failure.
							if (pushFailure != null)
							{
								Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "error = {0}", pushFailure);
								validationResponse.setPushEnabled(false);
								validationResponse.setValidationMessage(pushFailure);
							}
						}
					}	
				}
				else
				{
					Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "push not enabled for this account");
				}
				if (result)
				{								
					Logger.defaultLogger.log(INFO_TAGS, "-------result------ {0}", result);
					
					if (m_result == 1)
					{
			    		validationResponse.setValidationResult(1);		    		
					}
				}
				else
				{
					Logger.defaultLogger.log(INFO_TAGS, "-------result------ {0}", result);
					
					if(m_result == 1)
					{
						validationResponse.setValidationResult(3);		    		
					}
					else
					{
						validationResponse.setValidationResult(2);
					}
					
				}
			}
			
		    // store the token in the local DB, or the error code if the account was not valid
		    
		   if(m_result < 5)
		    {
		    	// Results below 5 store the token, even when the response now carries 2 or 3 from
		    	// the push step.
		    	Logger.defaultLogger.log(INFO_TAGS, "The account was validated, storing");
		    	storeTokenData(validationResponse);
		    } else if (!isWestIDEnabled)
		    {
		    	Logger.defaultLogger.log(INFO_TAGS, "The account was not valid, storing error code");
		    	// A failure is stored with token "0" because storeTokenData skips responses whose
		    	// token is null. The stored failure code then short-circuits later calls until a
		    	// refresh is forced. Flagged accounts store nothing on failure.
		    	validationResponse.setServerTokenString("0");
		    	storeTokenData(validationResponse);
		    }
			
		} else 
		{
			// Cache hit: the stored response, with the password just set, goes back unchanged and
			// nothing is written.
			return validationResponse;
		}

		return validationResponse;
	}

	/**
	 * Validates a participant by conference code alone. A PARTICIPANT request returns the web
	 * room, then a CONF_INFO request returns the conference details. Every exit makes the response
	 * the last response in memory. Only the path that reaches full conference parsing writes to
	 * the database, and it does so even when the token turns out empty.
	 */
	public ValidationManagerResponse validateParticipant(String strConferenceCode, boolean forceRefresh)
	{
		String confCode = null;
		String strServerToken = null;
		String strServerConf = null;
		String strSessionID = null;
		boolean callMe = true;
		String fName = null;
		String lName = null;
		String clientPermission = null;
		String participantId = null;
		boolean voipEnabled = false;
		String participantSynccode = null;
		long securityEnabled = 0;
		long wifiRequired = 0;
		String backgroundColor = null;
		String logoPath = null;
		boolean brandingEnabled = false;
		long logoTimestamp = 0;
		String videoServer = null;
		String videoToken = null;
		String athenaServer = null;
		String athenaToken = null;
		String athenaViewerToken = null;
		boolean disclaimerEnabled = false;
		String disclaimerUrl = null;
		String disclaimerTitle = null;
		String disclaimerBody = null;
		String disclaimerLinkText = null;
		boolean removePauseEnabled = false;
		String storeUrl = null;
		
		// the response object holds everything for storage and retrieval in the DB
		
       	ValidationManagerResponse validationResponse = new ValidationManagerResponse();
		
       	// forceRefresh skips the database read entirely, so the blank response, with timestamp 0,
       	// fails the freshness test below.
       	if(!forceRefresh)
       	{
       		validationResponse = getTokenData(strConferenceCode);
       	}
       	
		long cached_timestamp = validationResponse.getTimestamp();
		long current_time = System.currentTimeMillis();
		
		// A cache hit needs a fetch under 180,000 ms old, a stored token, and basic permission.
		if((current_time - cached_timestamp) < (3*60*1000) && validationResponse.getServerTokenString() != null && 
				validationResponse.getClientPermissionString().equals(CLIENT_PERMISSION_BASIC) ) {
			m_lastValidationResponse = validationResponse;
			return validationResponse;
		}
    
		m_result = 0;
		setValidationResult(0);
	    
		// If not initialized, create the HTTP client
	    if(!m_validationMgrInitialized)
	    {
	    	initClient();
	    }
	    
	    String reqStr = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PARTICIPANT);
	    
	    Logger.defaultLogger.log(DEBUG_TAGS, "Part Request: {0}", reqStr);
	    // This request starts from an empty list instead of the base parameters. It carries only
	    // the user name and the flag asking the server to validate by conference code.
	    List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(0, new BasicNameValuePair("user.userName", strConferenceCode));
	    params.add(new BasicNameValuePair("bValidateByConfCode","1"));
	    for (NameValuePair param: params)
        {
        	Logger.defaultLogger.log(DEBUG_TAGS, "first req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
        }
	    InputStream page = httpRequester(reqStr, params);
	    
	    long reqResult = getValidationResult();	
	    Logger.defaultLogger.log(DEBUG_TAGS, "Part Request result code: {0}", reqResult);
	    if(reqResult > 1){
	    	m_result = reqResult;
	    	validationResponse.setValidationResult(m_result);
	    	validationResponse.setValidationMessage("callme verification failed for participant");
	    	m_lastValidationResponse = validationResponse;
	    	return validationResponse;
	    }
	
	    //Process the InputStream and save the new WebRoom session id
	    String webRoomCode = processWebRoomJson(page);
	    
	    // processWebRoomJson returns null and sets a step code when the reply holds a known error
	    // string, so the step code is checked again after parsing.
	    Logger.defaultLogger.log(DEBUG_TAGS, "participant validation got webroomcode: '" + webRoomCode + "'");
	    
	    reqResult = getValidationResult();	
	    Logger.defaultLogger.log(DEBUG_TAGS, "Part Request result code: {0}", reqResult);
	    if(reqResult == VERIFICATION_BAD_ACCOUNT_TYPE){
	    	m_result = reqResult;
	    	validationResponse.setValidationResult(m_result);
	    	validationResponse.setValidationMessage("verification failed due to non res plus account type");
	    	m_lastValidationResponse = validationResponse;
	    	return validationResponse;
	    }
	    else if(reqResult > 1){
	    	m_result = reqResult;
	    	validationResponse.setValidationResult(m_result);
	    	validationResponse.setValidationMessage("callme verification failed for participant");
	    	m_lastValidationResponse = validationResponse;
	    	return validationResponse;
	    }

        if(webRoomCode != null){
        	
        	    String reqStr2 = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.CONF_INFO);
			    List<NameValuePair> params2 = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.CONF_INFO);
			   
			    Logger.defaultLogger.log(DEBUG_TAGS, "Part Request: {0}", reqStr2);
			    // user.userName goes at index 0 and room at index 1, ahead of the base parameters.
			    // No auth token is sent on this path.
			    params2.add(0, new BasicNameValuePair("user.userName", strConferenceCode));				    
			    params2.add(1, new BasicNameValuePair("room", webRoomCode));
			    for (NameValuePair param: params2)
		        {
		        	Logger.defaultLogger.log(DEBUG_TAGS, "second req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
		        }
			    
			    //POST the request and receive results as an InputStream
			    InputStream page2 = httpRequester(reqStr2, params2);
				
				reqResult = getValidationResult();
				Logger.defaultLogger.log(DEBUG_TAGS, "Part Request result code: {0}", reqResult);
		    	if(reqResult > 1){
		    		m_result = reqResult;
		    		validationResponse.setValidationResult(m_result);
		    		m_lastValidationResponse = validationResponse;
		    		return validationResponse;
		    	}
				//Process the json response
				Map<String, Object> jsonResponse = processDemeterJson(page2);
				// Unlike the moderator path, a null map gives VERIFICATION_RESPONSE_ERROR (7), and
				// an "error" key in the reply is not checked.
				if (jsonResponse == null)
				{
					m_result = VERIFICATION_RESPONSE_ERROR;
					validationResponse.setValidationResult(m_result);
					m_lastValidationResponse = validationResponse;
					return validationResponse;
				}
				if (jsonResponse.containsKey("client.denycode") )
				{
					Object denyCode = jsonResponse.get("client.denycode");
					Logger.defaultLogger.log(ERROR_TAGS, "client version or OS not allowed. code: {0}", denyCode);
					validationResponse.setValidationResult(12);
					storeUrl = stringValueOrNullForKey(jsonResponse, "client.launchurl");
					validationResponse.setStoreUrl(storeUrl);
					validationResponse.setValidationMessage("callme verification failed due to bad client version or OS");
					m_lastValidationResponse = validationResponse;
					return validationResponse;
				}

				String callMeStr = stringValueOrNullForKey(jsonResponse, "audio.selfdialout.participant.enabled");
				Logger.defaultLogger.log(DEBUG_TAGS, "-------callMeDemeter------{0}", callMeStr);
				
				strServerConf = stringValueOrNullForKey(jsonResponse, "server.conf");
				Logger.defaultLogger.log(DEBUG_TAGS, "-------serverName---------{0}", strServerConf);
				
			    // Audio conference code
			    confCode = stringValueOrNullForKey(jsonResponse, "moderator.audioconferencecode");
			    Logger.defaultLogger.log(DEBUG_TAGS, "-------confCode-----------{0}", confCode);
			    
			    fName = stringValueOrNullForKey(jsonResponse, "moderator.firstname");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.firstname----------- {0}", fName);
		        
		        lName = stringValueOrNullForKey(jsonResponse, "moderator.lastname");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.lastname----------- {0}", lName);
				
			    // Server conference token
			    strServerToken = stringValueOrNullForKey(jsonResponse, "token.conference");
			    Logger.defaultLogger.log(DEBUG_TAGS, "-------token.confernece-----------{0}", strServerToken);
			    
			    // Room
			    String strTempRoom = stringValueOrNullForKey(jsonResponse, "webroom");
			    Logger.defaultLogger.log(DEBUG_TAGS, "-------webroom-----------{0}", strTempRoom);
			    // A missing web room leaves strSessionID null instead of overwriting it with null.
			    if(strTempRoom != null)
			    {
			        strSessionID = strTempRoom;
			    }
			    
			    String emailToken = stringValueOrNullForKey(jsonResponse, "token.lobby");
			    Logger.defaultLogger.log(DEBUG_TAGS, "-------token.lobby-----------{0}", emailToken);
			    
			    clientPermission = stringValueOrNullForKey(jsonResponse, "client.permission");
			    Logger.defaultLogger.log(DEBUG_TAGS, "-------client.permission-----------{0}", clientPermission);
		        
		        participantId = stringValueOrNullForKey(jsonResponse, "participant.id");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------participant.id----------- {0}", participantId);
		        
		        String voipenabled = stringValueOrNullForKey(jsonResponse, "audio.account.voip.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------audio.account.voip.enabled----------- {0}", voipenabled);
		        
		        participantSynccode = stringValueOrNullForKey(jsonResponse, "participant.synccode");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------participant.synccode----------- {0}", participantSynccode);
		        
		        String security = stringValueOrNullForKey(jsonResponse, "audio.security.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------audio.security.enabled----------- {0}", security);
		        
		        String voipWifiReq = stringValueOrNullForKey(jsonResponse, "audio.icmm.wifionly.voip.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.voip.wifirequired----------- {0}", voipWifiReq);
		        
		        backgroundColor = stringValueOrNullForKey(jsonResponse, "background_icmm_color");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.branding.color----------- {0}", backgroundColor);
		        
		        logoPath = stringValueOrNullForKey(jsonResponse, "logo_icmm");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.logo----------- {0}", logoPath);
		        
		        String defaultLogoEnabled = stringValueOrNullForKey(jsonResponse, "icmm.defaultlogo.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.defaultlogo.enabled----------- {0}", defaultLogoEnabled);
		        
		        String logoTimestampString = stringValueOrNullForKey(jsonResponse, "brand.lastmodified");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------brand.lastmodified----------- {0}", logoTimestampString);
		        
		        videoServer = stringValueOrNullForKey(jsonResponse, "server.video");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------server.video----------- {0}", videoServer);
		        
		        videoToken = stringValueOrNullForKey(jsonResponse, "token.video");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.video----------- {0}", videoToken);
		        
		        athenaServer = stringValueOrNullForKey(jsonResponse, "server.athena");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------server.athena----------- {0}", athenaServer);
		        
		        athenaToken = stringValueOrNullForKey(jsonResponse, "token.athena");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.athena----------- {0}", athenaToken);
		        
		        athenaViewerToken = stringValueOrNullForKey(jsonResponse, "token.athena.viewer");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------token.athena.viewer----------- {0}", athenaViewerToken);
		        
		        String disclaimerEnabledString = stringValueOrNullForKey(jsonResponse, "disclaimer.participant.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.participant.enabled----------- {0}", disclaimerEnabledString);
		        
		        disclaimerUrl = stringValueOrNullForKey(jsonResponse, "disclaimer.url.participant");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.url.participant----------- {0}", disclaimerUrl);
		        
		        disclaimerTitle = stringValueOrNullForKey(jsonResponse, "disclaimer.title");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.title----------- {0}", disclaimerTitle);
		        
		        disclaimerBody = stringValueOrNullForKey(jsonResponse, "disclaimer.body");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.body----------- {0}", disclaimerBody);
		        
		        disclaimerLinkText = stringValueOrNullForKey(jsonResponse, "disclaimer.link");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------disclaimer.link----------- {0}", disclaimerLinkText);
		        
		        String removePauseString = stringValueOrNullForKey(jsonResponse, "icmm.dialin.removepause.enabled");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------icmm.dialin.removepause.enabled----------- {0}", removePauseString);
		        
		        String isMainRoom = stringValueOrNullForKey(jsonResponse, "moderator.main.room");
		        Logger.defaultLogger.log(DEBUG_TAGS, "-------moderator.main.room----------- {0}", isMainRoom);
		        
		        callMe = "1".equals(callMeStr);
		        voipEnabled = "1".equals(voipenabled);
		        securityEnabled = "null".equals(security) ? 0 : Long.valueOf(security);
		        wifiRequired = Long.valueOf(voipWifiReq);
		        brandingEnabled = "0".equals(defaultLogoEnabled);
		        logoTimestamp = Long.valueOf(logoTimestampString);
		        disclaimerEnabled = "1".equals(disclaimerEnabledString);
		        removePauseEnabled = "1".equals(removePauseString);
		        
		        validationResponse.setConfCode(confCode);
		        validationResponse.setDialOutEnabled(callMe);
		        validationResponse.setServerTargetName(strServerConf);
		        validationResponse.setFName(fName);
		        validationResponse.setLName(lName);
		        validationResponse.setServerTokenString(strServerToken);
		        validationResponse.setSessionIdString(strSessionID);
		        // The conference token is stored in the email-token field as well; the token.lobby
		        // value read above is only logged.
		        validationResponse.setEmailTokenString(strServerToken);
		        validationResponse.setClientPermissionString(clientPermission);
		        validationResponse.setTimestamp(System.currentTimeMillis());
		        validationResponse.setParticipantId(participantId);
		        validationResponse.setVoipEnabled(voipEnabled);
		        validationResponse.setParticipantSynccode(participantSynccode);
		        validationResponse.setSecurityEnabled(securityEnabled);
		        validationResponse.setWifiRequired(wifiRequired);
		        validationResponse.setBackgroundColor(backgroundColor);
		        validationResponse.setLogoPath(logoPath);
		        validationResponse.setBrandingEnabled(brandingEnabled);
		        validationResponse.setLogoTimestamp(logoTimestamp);
		        validationResponse.setVideoServerString(videoServer);
		        validationResponse.setVideoTokenString(videoToken);
		        validationResponse.setAthenaServerString(athenaServer);
		        validationResponse.setAthenaTokenString(athenaToken);
		        validationResponse.setAthenaViewerTokenString(athenaViewerToken);
		        validationResponse.setDisclaimerEnabled(disclaimerEnabled);
		        validationResponse.setDisclaimerUrl(disclaimerUrl);
		        validationResponse.setDisclaimerTitle(disclaimerTitle);
		        validationResponse.setDisclaimerBody(disclaimerBody);
		        validationResponse.setDisclaimerLinkText(disclaimerLinkText);
		        validationResponse.setRemovePauseEnabled(removePauseEnabled);
		        if(isMainRoom.equals("1")) {
		        	validationResponse.setIsUniqueID(false);
		        } else {
		        	validationResponse.setIsUniqueID(true);
		        }
		        
		        Logger.defaultLogger.log(INFO_TAGS, "The account was validated");
		        // An empty conference token lowers the result to 5, yet the response is still
		        // stored below with that code.
		        if(strServerToken.length() < 1){
		        	setValidationResult(VERIFICATION_FAILED);
		        	m_result = VERIFICATION_FAILED;
		        }
		        
		        validationResponse.setValidationResult(m_result);
		        m_lastValidationResponse = validationResponse;
		        storeTokenData(validationResponse);
		        return validationResponse;
			}
			else 
			{	
				// By this point any step code above 1 has already returned, so this branch ends
				// with VERIFICATION_BAD_CREDENTIALS. That happens, for example, when the reply
				// array held no string element.
				m_result = getValidationResult();
				if(m_result == 7)
				{
					validationResponse.setValidationResult(m_result);
					m_lastValidationResponse = validationResponse;
					return validationResponse;
				}
				else if(m_result == VERIFICATION_BAD_ACCOUNT_TYPE)
				{
					m_result = VERIFICATION_BAD_ACCOUNT_TYPE;
					validationResponse.setValidationResult(m_result);
					m_lastValidationResponse = validationResponse;
					return validationResponse;
				}
				else if(m_result == VERIFICATION_TIMED_OUT)
				{
					m_result = VERIFICATION_TIMED_OUT;
					validationResponse.setValidationResult(m_result);
					m_lastValidationResponse = validationResponse;
					return validationResponse;
				}
				else
				{
					m_result = VERIFICATION_BAD_CREDENTIALS;
					validationResponse.setValidationResult(m_result);
					m_lastValidationResponse = validationResponse;
					return validationResponse;
					
				}
				
			}
	}

	/**
	 * Moderator validation with no room named; only the numeric result code from the response is
	 * returned.
	 */
	public long login(String strLogin, String strPasswd, boolean useMobileNum, boolean sendPushInfo, boolean forceRefresh, boolean storeInDB)
	{
		ValidationManagerResponse validationResponse = validateModerator(strLogin, strPasswd, useMobileNum, sendPushInfo, forceRefresh, storeInDB, null);
		return validationResponse.getValidationResult();
	}

	/**
	 * Posts params URL-encoded as UTF-8 on the shared client and context, and returns the body
	 * stream, or null with the step code set. An SSL handshake failure skips the retry: the
	 * rethrown exception is an IOException and lands in the outer catch as
	 * VERIFICATION_FAILED_CONNECTION. Any other failure waits 7 s, lowers the connection timeout
	 * to 30 s and tries once more, and a second failure goes to the outer catches. A malformed URL
	 * fails in the HttpPost constructor with IllegalArgumentException.
	 */
	public InputStream httpRequester(String reqString, List<NameValuePair> params)
	{

		InputStream page = null;
		
		String userAgent = m_parameterHelper.getUserAgent();
		
		try{
			// Create HTTP POST
			HttpPost httpPost = new HttpPost(reqString);
			httpPost.addHeader("User-Agent", userAgent);
			// no-cache,no-store asks any cache along the way neither to serve nor to keep a copy
			// of the reply.
			httpPost.addHeader("Cache-Control", "no-cache,no-store");
			
			// The client follows redirects, including ones that loop back to an earlier address.
			// The same setting is applied again before the retry.
			HttpClientParams.setRedirecting(m_httpClient.getParams(), true); // Enable redirects
			m_httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true); 
			
	        // Add your data 

	        httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));


		    try {
		        //POST the request
		    	HttpResponse response = m_httpClient.execute(httpPost, m_httpContext);
		    	//TODO deal with 302 redirects here as well. 
		        page = response.getEntity().getContent();
		    } catch (SSLHandshakeException e) {
		    	throw e;
		    } catch(Exception ex){
		    	String msg = ex.getMessage();
		    	
		    	try{
		    		// The 7 s pause comes before the retry. If the sleep is interrupted, the
		    		// original failure is logged and the retry still runs.
		    		Thread.sleep(7000);
		    	}catch (Exception e){
		    		Logger.defaultLogger.logThrown(ex, "{0} http retry error {1}",ERROR_TAGS[1], msg);
		    	}
		    	
		    	Logger.defaultLogger.logThrown(ex, " {0} -- connection error, trying one more time", DEBUG_TAGS[1]);
		    	HttpConnectionParams.setConnectionTimeout(m_httpClient.getParams(), 30000);
		    	m_httpClient.getParams().setParameter("http.protocol.allow-circular-redirects", true);
		    	HttpResponse response = m_httpClient.execute(httpPost, m_httpContext);
		        page = response.getEntity().getContent();
		    }
	    
		} catch (UnsupportedEncodingException e) {
			String msg = e.getMessage();
			Logger.defaultLogger.logThrown(e, "{0} unsupportedEncodingException {1}",ERROR_TAGS[1], msg);
	        setValidationResult(VERIFICATION_FAILED);
	    } catch (ClientProtocolException e) {
	        String msg = e.getMessage();
	        Logger.defaultLogger.logThrown(e, "{0} clientprotocolexception {1}",ERROR_TAGS[1], msg);
	    	setValidationResult(VERIFICATION_RESPONSE_ERROR);
	    } catch (ConnectTimeoutException  e) {
	        String msg = e.getMessage();
	        Logger.defaultLogger.logThrown(e, "{0} ConnectTimeoutException {1}",ERROR_TAGS[1], msg);
	    	setValidationResult(VERIFICATION_TIMED_OUT);
	    } catch (IOException e) {
	        String msg = e.getMessage();
	        Logger.defaultLogger.logThrown(e, "{0} IOException {1}",ERROR_TAGS[1], msg);
	    	setValidationResult(VERIFICATION_FAILED_CONNECTION);
	    } catch (IllegalArgumentException e) {
	    	String msg = e.getMessage();
			Logger.defaultLogger.logThrown(e, "{0} illegalArgumentException {1}",ERROR_TAGS[1], msg);
	    	setValidationResult(VERIFICATION_FAILED);
		}

	    return page;
	}
	
	/**
	 * Parses the XML body with XMLHandler and flattens its responses into a map from name to
	 * message. Entries with a null name or message are dropped, and a repeated name keeps its last
	 * value. Any failure, including a null stream, sets VERIFICATION_RESPONSE_ERROR and returns
	 * the map without the failed body's entries, usually empty but never null.
	 */
	public Map<String, String> xmlProcessor(InputStream page)
	{
		Map<String, String> xmlResponse = new HashMap<String, String>();
		try
		{
			InputStreamReader isr = new InputStreamReader(page);
			InputSource is = new InputSource(isr);
			
		    SAXParserFactory factory = SAXParserFactory.newInstance();
	 
		    SAXParser saxParser = factory.newSAXParser();
	 
		    XMLReader xmlReader = saxParser.getXMLReader();
		    
		    // Do not resolve external entities
		    try {
		    	// Turning off external entities stops the parser from fetching or inlining outside
		    	// resources that the document names. A parser that lacks these features throws,
		    	// and is then used as it is.
		    	xmlReader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xmlReader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (SAXException e) {
		    	// the parser does not support these features
		    }
	 
		    // Create handler to handle XML Tags
		    XMLHandler theXMLHandler = new XMLHandler();
		    xmlReader.setContentHandler(theXMLHandler);
		    xmlReader.parse(is);
	        
	        List<DemeterResponse> responses = theXMLHandler.getResponses();
	        
	        for(DemeterResponse res : responses)
	        {
	        	String name = res.getResponseName();
	        	String value = res.getMessage();
	        	if(value != null && name != null) {
		        	xmlResponse.put(name,value);
		        }
	        	String logIt = "xml name: " + name + " value: " + value;
	        	Logger.defaultLogger.log(DEBUG_TAGS,  logIt);
	        }
		}
		catch(Exception e)
		{
			setValidationResult(VERIFICATION_RESPONSE_ERROR);
			Logger.defaultLogger.logThrown(e, "{0} IOException processing XML {1}",ERROR_TAGS[1], e.getLocalizedMessage());
		}
		
		return xmlResponse;
	}
	
	/**
	 * Reads the whole body, parses it as a JSON array and returns its first string element as the
	 * web room code. Known error prefixes in that string set a step code and return null: 8311 bad
	 * account type, 8667 or 8307 bad credentials, 8310 a plain failure. Any other string over 6
	 * characters that contains ":" is also a plain failure. Parse errors set
	 * VERIFICATION_RESPONSE_ERROR and return null.
	 */
	private String processWebRoomJson(InputStream inputStream){
		
		String retrieved_json = null;
	
		//Put the json into a string
		BufferedReader rd = new BufferedReader(new InputStreamReader(inputStream));
	    String line = "";
	    StringBuffer json = new StringBuffer("");
	    String line_separator = System.getProperty("line.separator");
	    try {
	    	while ((line = rd.readLine()) != null) {
	    		// The platform line separator is added back after each line; the JSON parser
	    		// treats it as whitespace.
	    		json.append(line+line_separator);
	    	}
	    } 
	    catch (IOException e) {
	        setValidationResult(VERIFICATION_RESPONSE_ERROR);
	    	Logger.defaultLogger.logThrown(e, "{0} IOException parsing webroom String",ERROR_TAGS[1]);
	    }

	    try{
		    rd.close();
	    } catch (IOException e){
	        setValidationResult(VERIFICATION_RESPONSE_ERROR);
	    	Logger.defaultLogger.logThrown(e, "{0} IOException Closing webroom String",ERROR_TAGS[1]);
	    }
	    
	    try{
	    	retrieved_json = json.toString();
	    	Logger.defaultLogger.log(DEBUG_TAGS, retrieved_json);

	    } catch (Exception e){
	    	Logger.defaultLogger.logThrown(e, "{0} IOException converting webroom String",ERROR_TAGS[1]);
	    }
	    
	    //we now have the raw json response
	    ObjectMapper  mapper = new ObjectMapper ();
	      
	    //now pull any string values from the root of the json object. will return the first one
	    
	    String returnValue = null;
	    Object[] result = null;

	    try {
	         result = mapper.readValue(retrieved_json, Object[].class);
	        // Both branches take the first element whose class is String and skip numbers, maps
	        // and lists. For ["12345", {...}] the result is "12345", and an empty array leaves it
	        // null with no step code set.
	        if(result.length >=2) {
	        for (Object o : result) {
	          if (o.getClass() == String.class) {
	            // Found a string
	             returnValue = o.toString();
	             Logger.defaultLogger.log(DEBUG_TAGS, "Found a string {0}", o.toString());
	             break;
	            } else {
	              // not a string
	              Logger.defaultLogger.log(DEBUG_TAGS, "Found something else {0}", o.toString());
	            }
	          }
	        }else if (result.length == 1)
	        {
	          	// single object
	          for (Object o : result) {
	          if (o.getClass() == String.class) {
	              // Found a string
	              returnValue = o.toString();
	              Logger.defaultLogger.log(DEBUG_TAGS, "Found a string {0}", o.toString());
	              break;
	              } else {
	                // not a string
	                Logger.defaultLogger.log(DEBUG_TAGS, "Found something else {0}", o.toString());
	              }
	            }
	          }
	         
	        if(returnValue != null && returnValue.startsWith("8311")) {
	        	Logger.defaultLogger.log(INFO_TAGS, "Found an ACE error code we look for {0}", returnValue);
	        	setValidationResult(VERIFICATION_BAD_ACCOUNT_TYPE);
	        	return null;
	        }
	        if(returnValue != null && (returnValue.startsWith("8667") || returnValue.startsWith("8307"))) {
	        	Logger.defaultLogger.log(INFO_TAGS, "Found an ACE error code we look for {0}", returnValue);
	        	setValidationResult(VERIFICATION_BAD_CREDENTIALS);
	        	return null;
	        }
	        if(returnValue != null && returnValue.startsWith("8310")) {
	        	Logger.defaultLogger.log(INFO_TAGS, "Found an ACE error code we look for {0}", returnValue);
	        	setValidationResult(VERIFICATION_FAILED);
	        	return null;
	        } 
	        // For example, "ERR:12345" (9 characters with a colon) fails, while a plain "123456"
	        // passes as a room code.
	        if (returnValue != null && returnValue.length() > 6 && returnValue.contains(":")) {
	        	Logger.defaultLogger.log(INFO_TAGS, "Found unknown ACE error {0}", returnValue);
	        	setValidationResult(VERIFICATION_FAILED);
	        	return null;
	        }
	        
	    } catch (JsonParseException e) {
	    	Logger.defaultLogger.logThrown(e, "{0} JsonParseException processing JSON",ERROR_TAGS[1]);
	    	setValidationResult(VERIFICATION_RESPONSE_ERROR);
	    	
	    } catch (JsonMappingException e) {
	    	Logger.defaultLogger.logThrown(e, "{0} JsonMappingException processing JSON",ERROR_TAGS[1]);
	    	setValidationResult(VERIFICATION_RESPONSE_ERROR);
	    	
	    } catch (IOException e) {
	    	Logger.defaultLogger.logThrown(e, "{0} IOException processing JSON",ERROR_TAGS[1]);
	    	setValidationResult(VERIFICATION_RESPONSE_ERROR);
	    	
	    }
	    return returnValue;
	}

	/*
	 * This method processes the JSON response from DEMETER and returns it as a Map,
	 * or null if it could not be parsed.
	 */
	public Map<String, Object> processDemeterJson(InputStream json)
	{	
	    // Standard JSON mapper object
	    ObjectMapper  mapper = new ObjectMapper ();
	    // JSON data map
	    Map<String, Object> theDataMap = null;
	    // Jackson maps the top-level JSON object into a map, with nested objects as maps and
	    // numbers as Integer, Long or Double. A top-level array or a malformed body raises an
	    // exception that is an IOException, so the map stays null and the step code is set.
	    try
	    {
	    	// Map all the JSON key/value pairs
			theDataMap = mapper.readValue(json, Map.class);
		} 
	    catch (IOException e) 
		{
	    	Logger.defaultLogger.logThrown(e, "{0} exception processing JSON: {1}",ERROR_TAGS[1], e.getLocalizedMessage());
	    	setValidationResult(VERIFICATION_RESPONSE_ERROR);
		}
	    return theDataMap;
	}

	//Password hashing code: HmacMD5 of the server challenge and login, keyed with the hashed pin
	protected String pinHasher(String magicString, String numID, String pinText)
	{
		// Magic string and numeric ID are joined with a comma
		StringBuffer buffer = new StringBuffer().append(magicString).append(",").append(numID);
		
		//Take the pin and get the md5 hash of it.
		String hashedPin = HashUtil.md5Hex(pinText).toUpperCase();
	
		//Derive the HmacMD5 key from the hashed pin
		byte[] hashedPinBytes = HashUtil.hmacKey(hashedPin, "HmacMD5");
	
		//Hash the challenge string with the key
		String base64EncodedPin =  HashUtil.hmacBase64(hashedPinBytes, buffer.toString());
	
		// Example: challenge "X1" and login "123" give the message "X1,123", signed with a key
		// taken from the uppercase hex MD5 of the pin. The Base64 text returned here is what is
		// sent as strPassword.
		return base64EncodedPin;
	}
	
	// Get the WiFi connection status
	public boolean isWifiOn()
	{
		// Checks only the Wi-Fi network entry; connected and still connecting both count as on.
		ConnectivityManager connMan = null;
		connMan = (ConnectivityManager) AppClass.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(connMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting())
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Returns the step code last written by a helper. Being private, only this class's own methods
	 * read it.
	 */
	private int getValidationResult() {
		return m_validationResult;
	}

	private void setValidationResult(int mValidationResult) {
		this.m_validationResult = mValidationResult;
	}
	
	/**
	 * Can be null before any validation or matching cache read has happened.
	 */
	public ValidationManagerResponse getLastValidationResponse() 
	{
		return m_lastValidationResponse;
	}
	
	public void setLastValidationResponse(ValidationManagerResponse lastResponse)
	{
		this.m_lastValidationResponse = lastResponse;
	}
	
	/**
	 * Refreshes the dial-in list for a conference code into a private file named after the code
	 * plus ".txt", one "label|number" line per entry, unless that file is under 24 hours old.
	 * Returns 0 on success or when the cache is fresh, the step code when it is 10 or more, and
	 * NO_DIALIN_LIST when any exception occurs during the fetch or write.
	 */
	public int getDialinNumbers(String conferenceCode)
	{
		String countryLanguage = null;
		// 99 is only a starting value; every path overwrites it before returning.
		int result = 99;
		
		m_result = 0;
		setValidationResult(0);
		
		long cacheTime = DIALIN_LIST_CACHE_THRESHOLD_HOURS*60*60*1000;

		File f_numberlookup = AppClass.getInstance().getFileStreamPath(conferenceCode+".txt");
		Log.i("number debug", "number file path is "+ f_numberlookup.getAbsolutePath());
		// lastModified is 0 for a missing file, so the age equals the current epoch time and the
		// list is always fetched. Example: a file written 25 hours ago is 90,000,000 ms old, above
		// 86,400,000, so it is fetched again.
		long timeSinceList = f_numberlookup.lastModified();
		long currentTime = System.currentTimeMillis();
		if((currentTime - timeSinceList) > cacheTime)
		{	
			if(!m_validationMgrInitialized)
			{
				initClient();
			}
			
			String reqStr = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.DIALIN_LIST);
	        Logger.defaultLogger.log(DEBUG_TAGS, "Dialin Number Request String: {0}",reqStr);
	        List<NameValuePair> params = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.DIALIN_LIST);
	        // The conference code goes in at index 0, ahead of the base parameters.
	        params.add(0, new BasicNameValuePair("conferenceCode", conferenceCode));
		    for (NameValuePair param: params)
	        {
	        	Logger.defaultLogger.log(DEBUG_TAGS, "number req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
	        }

		    Map<String, DialinNumberResponse> dialinNumberList;
		    FileOutputStream fos = null;
		    //TODO this should never get hit but two requests in a row are needed sometimes due to the way demeter handles number lookups 
		    
			try{
		        //POST the request and receive results as an InputStream
			    InputStream page = httpRequester(reqStr, params);
				//Process the json response and put it in a HashMap
				dialinNumberList = processDialinJson(page);
				
				result = getValidationResult();
				// A reply starting with "<" or an error code -500 yields DIALIN_API_ERROR, which
				// gets exactly one more request. The step code is read again after it.
				if(result == DIALIN_API_ERROR)
				{
					//call again
					dialinNumberList = retryNumberLookup(conferenceCode);
				}
				result = getValidationResult();
				// Codes 10 and up end the run before the file is opened, so an old list survives a
				// failed refresh with its timestamp unchanged, and the next call tries again.
				if (result >= NO_DIALIN_LIST)
				{
					Logger.defaultLogger.log(INFO_TAGS, "Dial in number request result {0}", String.valueOf(result));
					return result;
				}

				// MODE_PRIVATE truncates any old list before the new lines are written.
				fos = AppClass.getInstance().openFileOutput(conferenceCode+".txt", Context.MODE_PRIVATE);

		        String name;
		        String number;
		        String formattedNumber;

			    // Keys are the array indices as strings, but a HashMap keeps no order, so lines
			    // may be written in any order.
			    for (String key: dialinNumberList.keySet())
			    {
			    		DialinNumberResponse value = dialinNumberList.get(key);
			    		number = value.getPhoneNumber();
			    		String phoneNumber = number;
			    		countryLanguage = value.getCountry();
			    		String type = value.getType();
			    		formattedNumber = value.getFormattedPhoneNumber();
			    		String AusCode = value.getNumberPrefix();
			    		String city = value.getCity();
			    		
			    		// Label choice: types RP and LR take fixed localized labels. Any other
			    		// type uses the country text, with " All Cities" dropped or "Korea
			    		// (South)" rewritten.
			    		if ("RP".equals(type)) {
			    			//deal with the primary toll free number
			    			name = AppClass.getInstance().getString(R.string.PHONESprimaryTollFree);
					    } else if ("LR".equals(type)) {
					    	//same for the primary toll number
					    	name = AppClass.getInstance().getString(R.string.PHONESprimaryToll);
					    } else if (countryLanguage.contains("All Cities")) {
			    			name = countryLanguage.replace(" All Cities", "");
			    		} else if (countryLanguage.contains("Korea")) {
			    			name = countryLanguage.replace("Korea (South)", "South Korea");
			    		} else {
			    			name = countryLanguage;
			    		}	
					    
					    // Without a city: types IT and GR lose their dashes, and for prefix 91
					    // also parentheses and spaces. PO and GL get "+prefix " in front of the
					    // number with its first prefix removed, so PO with prefix 61 and number
					    // 611800 gives "+61 1800". Other types use the formatted number with
					    // dashes turned into spaces.
					    if(city == null || "".equals(city))
					    {
					    	if ("IT".equals(type) || "GR".equals(type)) {
					    		if (AusCode.equals("91")) {
					    			number = number.replace("-", "").replace("(", "").replace(")", "").replace(" ", "");
					    		} else {
					    			number = number.replace("-", "");	
					    		}
							} else if ("PO".equals(type) || "GL".equals(type)) {
								number = "+" + AusCode + " " + number.replaceFirst(AusCode, "");
							} else {
								number = formattedNumber.replace("-", " ");
							}

					    } else
						{
							Logger.defaultLogger.log(DEBUG_NUMBER_TAGS, "city was not null : {0}", city);
				
							// Prefix 65: a number that starts with 6565, or is longer than 8
							// characters and starts with 65, loses its first 65 and gets "+65 " in
							// front. So 6565551234 becomes "+65 65551234".
							if("65".equals(AusCode)){
								if (number.startsWith("6565")){
									number = "+" + AusCode + " " + number.replaceFirst(AusCode, "");
								} else if (number.length() > 8 && number.startsWith("65")) {
									number = "+" + AusCode + " " + number.replaceFirst(AusCode, "");
								} else {
									number = formattedNumber.replace("-", " ");
								}
							} else if ("91".equals(AusCode) && number.startsWith("1800") || "81".equals(AusCode) && number.startsWith("0120") && number.length() == 10) {
								number = number;
							} else if ("86".equals(AusCode) && (number.startsWith("800") || number.startsWith("400"))) {
								number = number;
							} else if ("36".equals(AusCode) && number.startsWith("06")) {
								// The prefix replaces the leading trunk digits with no space in
								// between, so prefix 36 and "0612345" give "+3612345".
								number = "+" + AusCode + number.replaceFirst("06", "");
							} else if ("52".equals(AusCode) && number.startsWith("01")) {
								number = "+" + AusCode + number.replaceFirst("01", "");
							} else if ("7".equals(AusCode) && number.startsWith("8")) {
								number = "+" + AusCode + number.replaceFirst("8", "");
							} else if (number.startsWith("0")) {
								// A leading 0 is dropped after "+prefix ", so prefix 44 and
								// "02079" give "+44 2079". Prefix 39 keeps the 0, giving "+39
								// 02079".
								if (AusCode.equals("39")) {
									number = "+" + AusCode + " " + number;
								} else {
									number = "+" + AusCode + " " + number.replaceFirst("0", "");	
								}
							} else {
					    		// Otherwise the prefix is removed once from the formatted number,
					    		// along with pluses and dashes. If what is left still starts with
					    		// the prefix, the prefix is removed again. Example: prefix 44 and
					    		// "+44-44-1234" give "441234", which starts with 44, so the number
					    		// becomes "+44 1234". Without that repeat the number is the
					    		// formatted number with dashes as spaces.
					    		String replaceAusCode = formattedNumber.replaceFirst(AusCode, "");
					    		String removeAdditionalPlus = replaceAusCode.replace("+", "");
					    		String removeAdditionalDashes = removeAdditionalPlus.replace("-", "");
					    		boolean AusCodeMarked = removeAdditionalDashes.startsWith(AusCode);
							    if(AusCodeMarked){
							    	String formatedNumberRemovedAusCode = formattedNumber.replaceFirst(AusCode, "");
							    	String formatedNumberReplacedPlus = formatedNumberRemovedAusCode.replace("+", "");
							    	String formatedNumberReplacedDashes = formatedNumberReplacedPlus.replace("-", "");
							    	String formattedNumberRemoveAusCodeAgain = formatedNumberReplacedDashes.replaceFirst(AusCode, "");
									number = "+" + AusCode + " " + formattedNumberRemoveAusCodeAgain;
							    				    		
							    } else {
						    		number = formattedNumber.replace("-", " ");
							    }
					    			
					    	}
						}
					    
				    	// The logging arrays are built only when the info level is enabled.
				    	if(Logger.defaultLogger.isLoggable(INFO_TAGS)){
				    		Object logInfo1[] = {city, phoneNumber, formattedNumber, AusCode};
				    		Object logInfo[] = {city, type, countryLanguage, formattedNumber, number};
				    		Logger.defaultLogger.log(INFO_TAGS, "city = '{0}', number = '{1}', formattedNumber = '{2}', numberPrefix = '{3}'", logInfo1);
				    		if(city == null || "".equals(city)){
				    			Logger.defaultLogger.log(INFO_TAGS, "found a {1} number : {2} {3} ==> {4}", logInfo);
				    		} else {
				    			Logger.defaultLogger.log(INFO_TAGS, "found a {0} {1} number : {2} {3} ==> {4}", logInfo);
				    		}
				    	}
					    // If scrubbing changes the number, the text it removed is added to the
					    // label. For instance, if "555 0100 x2" were scrubbed to "555 0100", the
					    // line would read "Name x2|555 0100".
					    String strippedNumber = UtilityManager.getInstance().scrubTextFromNumber(number);
					    
					    String savedNumber;
					    
					    if (number.equals(strippedNumber))
					    {
					    	savedNumber = name+"|"+number+"\n";
					    }
					    else
					    {
					    	String strippedMatch = number.replace(strippedNumber, "");
					    	String strippedName = name + strippedMatch;
					    	Logger.defaultLogger.log(DEBUG_NUMBER_TAGS, "the number changed to {0}", strippedNumber);
					    	Logger.defaultLogger.log(DEBUG_NUMBER_TAGS, "the label changed to {0}", strippedName);
					    	savedNumber = strippedName+"|"+strippedNumber+"\n";
					    }
					    // getBytes uses the platform's default charset.
					    fos.write(savedNumber.getBytes());
					    Logger.defaultLogger.log(INFO_TAGS, savedNumber);

			    }
				fos.close();
			} catch (Exception e){
				// Any exception, including one from a null stream after a failed request or from
				// an empty body, ends with NO_DIALIN_LIST. A file opened for writing is closed and
				// deleted, so no partial list is left behind to pass as fresh.
				Logger.defaultLogger.logThrown(e, "{0} {1} getDialinNumbersError - parsing final Dial-in results {2}" ,ERROR_TAGS);
				result = NO_DIALIN_LIST;
				if (fos != null)
				{
					try {
						fos.close();
					} catch (IOException ioe) {
						Logger.defaultLogger.logThrown(ioe, "{0} could not close Dial-in file", ERROR_TAGS[1]);
					}
					AppClass.getInstance().deleteFile(conferenceCode+".txt");
				}
			}
			
		}
		else
		{
			result = 0;
			Logger.defaultLogger.log(DEBUG_TAGS, "Didn't need to get a new dialin list, returning OK");
			
		}
		return result;
	}
	
	/**
	 * Sends the same dial-in request again and parses the reply. The step code is not cleared
	 * before this attempt, so the caller sees whatever code remains after it.
	 */
	private Map<String, DialinNumberResponse> retryNumberLookup(String conferenceCode)
	{
		Logger.defaultLogger.log(DEBUG_TAGS, "Didn't get a dialin list, retrying...");
		String reqStr = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.DIALIN_LIST);
        Logger.defaultLogger.log(DEBUG_TAGS, "Dialin Number Request String: {0}",reqStr);
        List<NameValuePair> params = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.DIALIN_LIST);
        params.add(0, new BasicNameValuePair("conferenceCode", conferenceCode));
	    for (NameValuePair param: params)
        {
        	Logger.defaultLogger.log(DEBUG_TAGS, "number req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
        }

        //POST the request and receive results as an InputStream
	    InputStream page = httpRequester(reqStr, params);
	    //second pass
		return processDialinJson(page);
	}
	
	/**
	 * Reads the body into one string and turns a JSON array of number objects into a map keyed
	 * "0", "1", and so on. The first object that has both errorCode and errorMessage stops
	 * parsing: -100 or -400 give BAD_DIALIN_INFO, -500 gives DIALIN_API_ERROR, and any other code
	 * gives NO_DIALIN_LIST. Entries parsed before that object stay in the map that is returned.
	 */
	private Map<String, DialinNumberResponse> processDialinJson(InputStream page)
	{
		Map<String, DialinNumberResponse> dialinNumberList = new HashMap<String, DialinNumberResponse>();
		String jsonParsed = null;
	    String line = "";
	    StringBuffer json = new StringBuffer("");
		InputStreamReader isr = new InputStreamReader(page);
	    BufferedReader rd = new BufferedReader(isr);
	    
	    String line_separator = System.getProperty("line.separator");
	    try {
	    	while ((line = rd.readLine()) != null) {
	    		json.append(line+line_separator);
	    	}
	    } 
	    catch (IOException e) {
	        setValidationResult(NO_DIALIN_LIST);
	    	Logger.defaultLogger.logThrown(e, "{0} {1} processDialinJson - IOException parsing Dial-in String {2}",ERROR_TAGS);
	    }

	    try{
		    rd.close();
	    } catch (IOException e){
	        setValidationResult(NO_DIALIN_LIST);
	    	Logger.defaultLogger.logThrown(e, "{0} {1} processDialinJson -  IOException Closing Dial-in String {2}",ERROR_TAGS);
	    }
	    
    	JSONArray  jsonArray = null;
        try
        {
        	jsonParsed = json.toString();
        	Logger.defaultLogger.log(INFO_TAGS, jsonParsed);

			// Only the first character is checked. An empty body makes charAt throw, which is not
			// a JSONException and surfaces in the caller's catch.
			if (String.valueOf(jsonParsed.charAt(0)).equals("<")) //a string or xml was returned
			{
				setValidationResult(DIALIN_API_ERROR);
				return dialinNumberList;
			}
			else
			{
				jsonArray = new JSONArray(jsonParsed);

				for(int i =0; i < jsonArray.length(); i++)
				{
					JSONObject obj = jsonArray.getJSONObject(i);
					DialinNumberResponse dialinNumber = new DialinNumberResponse();

					String errorCode = stringValueOrNullForKey(obj, "errorCode");
					String errorMessage = stringValueOrNullForKey(obj, "errorMessage");
					String countryCode, type, phoneNumber, formattedPhoneNumber, country, city, numberPrefix = "";

					if(errorCode != null && errorMessage != null)
					{
						Logger.defaultLogger.log(DEBUG_TAGS, "-------errorCode------{0}", errorCode);
						Logger.defaultLogger.log(DEBUG_TAGS, "-------errorMessage------{0}", errorMessage);
						
						if("-100".equals(errorCode) || "-400".equals(errorCode)){
							setValidationResult(BAD_DIALIN_INFO);
						}else if("-500".equals(errorCode)){
							setValidationResult(DIALIN_API_ERROR);
						}else{
							setValidationResult(NO_DIALIN_LIST);
						}
						return dialinNumberList;
						
					}else{
						countryCode 			= stringValueOrNullForKey(obj, "countryCode");
						type 					= stringValueOrNullForKey(obj, "type");
						phoneNumber 			= stringValueOrNullForKey(obj, "phoneNumber");
						formattedPhoneNumber 	= stringValueOrNullForKey(obj, "formattedPhoneNumber");
						country 				= stringValueOrNullForKey(obj, "country");
						city 					= stringValueOrNullForKey(obj, "city");
						numberPrefix			= stringValueOrNullForKey(obj, "numberPrefix");
							
						dialinNumber.setCountryCode(countryCode);
						dialinNumber.setType(type);
						dialinNumber.setPhoneNumber(phoneNumber);
						dialinNumber.setFormattedPhoneNumber(formattedPhoneNumber);
						dialinNumber.setCountry(country);
						dialinNumber.setCity(city);
						dialinNumber.setNumberPrefix(numberPrefix);

						// Each entry is stored under its array index as a string.
						dialinNumberList.put(String.valueOf(i), dialinNumber);

					}

				}
			}
        	
        } catch (JSONException e) {
        	setValidationResult(NO_DIALIN_LIST);
        	Logger.defaultLogger.logThrown(e, "{0} {1}  processDialinJson - JSONException processing Dial-in JSON results {2}",ERROR_TAGS);
        } 
	    
	    Logger.defaultLogger.log(INFO_TAGS, "The dialin list was received");
	    return dialinNumberList;
	}
	
	
	/**
	 * Posts the user's name, email, stored owner id, conference code and location on a background
	 * thread, and only once the user setup flag is set. The thread sends through httpRequester on
	 * the shared client, then searches the cookie store for an ELQSTATUS cookie and logs when its
	 * value is OK. Failures inside the thread are only logged.
	 */
	public void sendEloquaData(final String strConferenceCode)
	{
	
		UserManager userManager = UserManager.getInstance();
		Name userName = userManager.getUserName();
		String userFname = userName.getFirstName();
		String userLname = userName.getLastName();
		String userEmail = userManager.getUserEmail();
		//getStored ownerID
		ValidationManagerResponse account = getTokenData(strConferenceCode);
		String userOwnerId = null;
		if (account != null && account.getOwnerId() != null)
		{
			userOwnerId = account.getOwnerId();
		}
		
		if(userManager.getUserSetupFlag())// make sure info has been collected
		{
			// get the location, uppercase it. if its null use the OS language, uppercased
			String location = m_parameterHelper.getLocation();
			
			if(location != null)
			{
				location = location.toUpperCase();
			}
			else
			{
				location = m_parameterHelper.getOSLang().toUpperCase();
			}
			
			final String reqStr = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.ELOQUA);
			Logger.defaultLogger.log(DEBUG_TAGS, "Eloqua Host: {0}",reqStr);
	        Logger.defaultLogger.log(DEBUG_TAGS, "Sending Eloqua Data");
	        final List<NameValuePair> postParametersEloqua = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.ELOQUA);
	        postParametersEloqua.add(new BasicNameValuePair("firstName", userFname));
	        postParametersEloqua.add(new BasicNameValuePair("lastName", userLname));
	        postParametersEloqua.add(new BasicNameValuePair("emailAddress", userEmail));
	        if (userOwnerId != null)
	        {
	        	// Index 5 assumes the list holds at least five entries here: the base parameters
	        	// plus the three just appended.
	        	postParametersEloqua.add(5, new BasicNameValuePair("ownerNumber1", userOwnerId));
	        }
	        if (strConferenceCode != null)
	        {
	        	postParametersEloqua.add(new BasicNameValuePair("conferenceCode1", strConferenceCode));
	        }
	        
	        postParametersEloqua.add(new BasicNameValuePair("country", location));
	        
			for (NameValuePair param: postParametersEloqua)
	        {
	        	Logger.defaultLogger.log(DEBUG_TAGS, "eloqua req nvp '{0}' -> '{1}'", param.getName(), param.getValue());
	        }
	        
	        // The URL and the parameter list are final so the thread can read them. The thread
	        // also creates the client itself if needed.
	        m_thread = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					try {
						if(!m_validationMgrInitialized)
						{
							initClient();
						}
						
						httpRequester(reqStr, postParametersEloqua);

						// This is the store placed in the shared context by initClient, so cookies
						// from earlier requests are searched as well.
						BasicCookieStore cookieStore = (BasicCookieStore) m_httpContext.getAttribute(ClientContext.COOKIE_STORE);
						List<Cookie> checkCookies = cookieStore.getCookies();
						for (Cookie cookie: checkCookies)
						{
							if("ELQSTATUS".equals(cookie.getName()))
							{
								Logger.defaultLogger.log(DEBUG_TAGS, "Eloqua Cookie: '{0}' ==> '{1}' ", cookie.getName(), cookie.getValue());
								if("OK".equals(cookie.getValue())){
									Logger.defaultLogger.log(DEBUG_TAGS, "Eloqua data sent!");
								}
							}
						}

					} catch (Exception e) {
						Logger.defaultLogger.logThrown(e, "{0} Unable to send Eloqua data", ERROR_TAGS[1]);
					}
				}
			});

			m_thread.start();
		}
	}
	
	/**
	 * Starts one background send for each account that has a conference ID. An
	 * IllegalStateException stops the loop and skips the remaining accounts.
	 */
	public void resendEloquaData()
	{
		try{
			TreeSet<RendavoAccount> accounts = AccountManager.getInstance().getAccounts();
			//loop through accounts and send the data for each conference code
			if(accounts.size() > 0) {
				Iterator<RendavoAccount> i = accounts.iterator();
				while(i.hasNext()) {
					RendavoAccount account = i.next(); 
					String conferenceCode = account.getConferenceID();
					if(conferenceCode != null)
					{
						sendEloquaData(conferenceCode);
					}
				}
			}
		}catch(IllegalStateException e){
			Logger.defaultLogger.logThrown(e, "{0} IllegalStateException eloqua data not sent", ERROR_TAGS[1]);
		}
	}
	
	/**
	 * Updates or inserts the row for the response's conference code. A response with a null token
	 * is ignored, which is why failed validations are stored with token "0". The adapter is opened
	 * for writing and always closed in finally.
	 */
	public synchronized void storeTokenData(ValidationManagerResponse token)
	{
		if(!(token.getServerTokenString() == null)) 
		{
			try
	        {
	                  
				m_adapter.open();
				
				// Create the values to be stored in the DB
				ContentValues cv = m_adapter.createContentValues(token);
				// These ContentValues are only logged, so removing passwd keeps the password out
				// of the debug log. The adapter builds its own values from the token for the
				// write.
				cv.remove("passwd");
				Logger.defaultLogger.log(DEBUG_TAGS, cv.toString());
				// sqlEscapeString quotes the code. A null code becomes the bare word null, and
				// "conferencecode=null" matches no row, so an insert follows.
				String whereClause = "conferencecode="
						+ (token.getConfCode() == null ? "null" : DatabaseUtils.sqlEscapeString(token.getConfCode()));
	            
				Cursor cur = m_adapter.fetchAllObjects(whereClause, null);         

	        	if(cur!=null)
	        	{
	        		cur.moveToFirst();
	        		
	        		while(!cur.isAfterLast())
	        		{
	        			String usr = cur.getString(cur.getColumnIndexOrThrow("conferencecode"));
			    		
	        			if (usr == null) { 
			    			// do nothing
	        			} else {
	        				// When several rows match, the last one read decides which row is
	        				// updated.
	        				m_dbRowID = cur.getLong(cur.getColumnIndexOrThrow("_id"));
	        				Logger.defaultLogger.log(DEBUG_TAGS, "Found a row {0}", String.valueOf(m_dbRowID));
	        			}
	        		
	        			cur.moveToNext();
	        		}
	        		cur.close();
	        	}

	            //If the stored row doesn't exist, insert object. Else, update.
	            if(m_dbRowID > -1){
	            	m_adapter.updateObject(m_dbRowID, token);
	            	Logger.defaultLogger.log(DEBUG_TAGS, "Updating a row {0}",  String.valueOf(m_dbRowID));
	            } else{
	            	long rowID = m_adapter.insertObject(token);
	            	Logger.defaultLogger.log(DEBUG_TAGS, "Inserting a row {0}",  String.valueOf(rowID));
	            }
	                  
	            // Reset so the next call starts again from "no row found".
	            m_dbRowID = -1;

	        }
	        catch(SQLException e)
	        {
	        	Logger.defaultLogger.logThrown(e, "{0} Could not store token for {1}",ERROR_TAGS[1], token.getConfCode());
	        }
	        finally
	        {
	            m_adapter.close();
	        }
		}
	}
	
	/**
	 * Loads the stored response for a conference code. It returns a blank response, with timestamp
	 * 0 and no token, when the database cannot be opened, the query fails or no row matches. A
	 * matching row also becomes the last response in memory. Text flags are true only for "1", and
	 * numeric columns holding the text "null" read as 0.
	 */
	public synchronized ValidationManagerResponse getTokenData(String conf_id)
	{
		ValidationManagerResponse token = new ValidationManagerResponse();

		try{
			m_adapter.read();
		}catch (Exception ex){
			Logger.defaultLogger.logThrown(ex, "{0} could not open connection to the Validation Response DB, fetching new token",DEBUG_TAGS[1]);
			m_adapter.close();
			return token;
		}
		Cursor cur = null;
		
		try {
			// String.valueOf turns a null conf_id into "null", which is then quoted, so the query
			// looks for that literal text.
			String clause = "conferencecode=" + DatabaseUtils.sqlEscapeString(String.valueOf(conf_id));

			cur = m_adapter.fetchAllObjects(clause, null);         
		}catch(Exception ex){
			Logger.defaultLogger.logThrown(ex, "{0} could not open cursor for the Validation Response DB, fetching new token",DEBUG_TAGS[1]);
			m_adapter.close();
			return token;
		}

		try
		{
			if(cur!=null)
			{
				cur.moveToFirst();

				while(!cur.isAfterLast())
				{
					String usr = cur.getString(cur.getColumnIndexOrThrow("conferencecode"));
			    		
	        		if (usr == null) { 
	        			// do nothing
	        		} else {
	        			token.setConfCode(conf_id);
	        			String dialOut = cur.getString(cur.getColumnIndexOrThrow("dialoutenabled"));
	        			token.setDialOutEnabled("1".equals(dialOut));
	        			token.setServerTargetName(cur.getString(cur.getColumnIndexOrThrow("targetserver")));
	        			token.setServerTokenString(cur.getString(cur.getColumnIndexOrThrow("token")));
	        			token.setSessionIdString(cur.getString(cur.getColumnIndexOrThrow("sessionid")));
	        			token.setFName(cur.getString(cur.getColumnIndexOrThrow("fname")));
	        			token.setLName(cur.getString(cur.getColumnIndexOrThrow("lname")));
	        			token.setClientPermissionString(cur.getString(cur.getColumnIndexOrThrow("clientpermission")));
	        			token.setEmailTokenString(cur.getString(cur.getColumnIndexOrThrow("emailtoken")));
	        			token.setShortUrl(cur.getString(cur.getColumnIndexOrThrow("shorturl")));
	        			Long timestamp = Long.valueOf(cur.getString(cur.getColumnIndexOrThrow("timestamp")));
	        			token.setTimestamp(timestamp);
	        			token.setParticipantId(cur.getString(cur.getColumnIndexOrThrow("participantid")));
	        			String voip = cur.getString(cur.getColumnIndexOrThrow("voipenabled"));
	        			token.setVoipEnabled("1".equals(voip));
	        			String pushenabled = cur.getString(cur.getColumnIndexOrThrow("pushenabled"));
	        			token.setPushEnabled("1".equals(pushenabled));
	        			String dualPassEnabled = cur.getString(cur.getColumnIndexOrThrow("dualpasscodeenabled"));
	        			token.setDualPasscodeEnabled("1".equals(dualPassEnabled));
	        			token.setParticipantSynccode(cur.getString(cur.getColumnIndexOrThrow("participantsynccode")));
	        			token.setSecurityEnabled(cur.getLong(cur.getColumnIndexOrThrow("securityenabled")));
	        			token.setPhonePacEnabled(cur.getLong(cur.getColumnIndexOrThrow("phonepacenabled")));
	        			token.setPhonePac2Enabled(cur.getLong(cur.getColumnIndexOrThrow("phonepac2enabled")));
	        			token.setPasswordRequired(cur.getLong(cur.getColumnIndexOrThrow("passwordrequired")));
	        			token.setWifiRequired(cur.getLong(cur.getColumnIndexOrThrow("wifirequired")));
	        			token.setBackgroundColor(cur.getString(cur.getColumnIndexOrThrow("backgroundcolor")));
	        			token.setLogoPath(cur.getString(cur.getColumnIndexOrThrow("logopath")));
	        			String brandingEnabled = cur.getString(cur.getColumnIndexOrThrow("brandingenabled"));
	        			token.setBrandingEnabled("1".equals(brandingEnabled));
	        			token.setPassword(cur.getString(cur.getColumnIndexOrThrow("passwd")));
	        			String logoTimestamp = cur.getString(cur.getColumnIndexOrThrow("logotimestamp"));
	        			token.setLogoTimestamp("null".equals(logoTimestamp) ? 0 : cur.getLong(cur.getColumnIndexOrThrow("logotimestamp")));
	        			String tokenTimestamp = cur.getString(cur.getColumnIndexOrThrow("tokentimestamp"));
	        			token.setTokenTimestamp("null".equals(tokenTimestamp) ? 0 : cur.getLong(cur.getColumnIndexOrThrow("tokentimestamp")));
	        			String tokenExpiration = cur.getString(cur.getColumnIndexOrThrow("tokenexpiration"));
	        			token.setTokenExpiration("null".equals(tokenExpiration) ? 0 : cur.getLong(cur.getColumnIndexOrThrow("tokenexpiration")));
	        			String validationResult = cur.getString(cur.getColumnIndexOrThrow("validationresult"));
	        			token.setValidationResult("null".equals(validationResult) ? 0 : cur.getLong(cur.getColumnIndexOrThrow("validationresult")));
	        			token.setVideoServerString(cur.getString(cur.getColumnIndexOrThrow("videoserver")));
	        			token.setVideoTokenString(cur.getString(cur.getColumnIndexOrThrow("videotoken")));
	        			token.setAthenaServerString(cur.getString(cur.getColumnIndexOrThrow("athenaserver")));
	        			token.setAthenaTokenString(cur.getString(cur.getColumnIndexOrThrow("athenatoken")));
	        			token.setAthenaViewerTokenString(cur.getString(cur.getColumnIndexOrThrow("athenaviewertoken")));
	        			String disclaimerEnabled = cur.getString(cur.getColumnIndexOrThrow("disclaimerenabled"));
	        			token.setDisclaimerEnabled("1".equals(disclaimerEnabled));
	        			token.setDisclaimerUrl(cur.getString(cur.getColumnIndexOrThrow("disclaimerurl")));
	        			token.setDisclaimerTitle(cur.getString(cur.getColumnIndexOrThrow("disclaimertitle")));
	        			token.setDisclaimerBody(cur.getString(cur.getColumnIndexOrThrow("disclaimerbody")));
	        			token.setDisclaimerLinkText(cur.getString(cur.getColumnIndexOrThrow("disclaimerlink")));
	        			String removePause = cur.getString(cur.getColumnIndexOrThrow("removepause"));
	        			// removepause and isuniqueid count as true for any value other than "0",
	        			// including a null column, unlike the other flags, which need "1".
	        			token.setRemovePauseEnabled(!"0".equals(removePause));
	        			String ownerId = cur.getString(cur.getColumnIndexOrThrow("ownerid"));
	        			// The text "null" in ownerid is kept as is; any other value is read again
	        			// from the column.
	        			token.setOwnerId("null".equals(ownerId) ? "null" : cur.getString(cur.getColumnIndexOrThrow("ownerid")));
	        			token.setStaticID(cur.getString(cur.getColumnIndexOrThrow("staticid")));
	        			token.setIsUniqueID(!"0".equals(cur.getString(cur.getColumnIndexOrThrow("isuniqueid"))));
	 
	        			// passwd is removed only from this logged copy; the token keeps the
	        			// password.
	        			ContentValues cv = m_adapter.createContentValues(token);
	    				cv.remove("passwd");
	    				Logger.defaultLogger.log(DEBUG_TAGS, cv.toString());
	        			m_lastValidationResponse = token;
	        		}
	        		
    				cur.moveToNext();
				}
				cur.close();
			}
		} 
		catch (SQLException e)
	    {
        Logger.defaultLogger.logThrown(e, "{0} error fetching token for {1}",ERROR_TAGS[1], conf_id);
	 
		} catch (IllegalStateException ex){
			Logger.defaultLogger.logThrown(ex, "{0} error querying DB for {1}",ERROR_TAGS[1], conf_id);
		}
		finally
		{
		    // Close connections
			m_adapter.close();
		}
		return token;
	}
	
	/**
	 * Deletes the stored rows for a conference code using a bound parameter, and on success also
	 * deletes the cached dial-in file for that code. Returns false for a null or empty code, or
	 * when the adapter reports the delete did not succeed.
	 */
	public synchronized boolean removeStoredAccountData(String confCode)
	{
		boolean result = false;
		if(confCode != null && confCode.length() > 0){
			try{
				m_adapter.open();
				String whereClause = "conferencecode=?";
				
				result = m_adapter.deleteManyObjects(whereClause, new String[]{confCode});
			}catch (SQLException e){
				Logger.defaultLogger.logThrown(e, "{0} unable to delete data for conf code: {1}",ERROR_TAGS[1], confCode);
			}
			finally
			{
			    // Close connections
				m_adapter.close();
			}
			if(result)//everything was success if true
			{
				File fileForConf = AppClass.getInstance().getFileStreamPath(confCode+".txt");
				fileForConf.delete();
			}
		}
		return result;
	}
	
	/**
	 * Returns the mapped value's toString, so JSON 1 becomes "1" and true becomes "true"; an
	 * absent key gives null.
	 */
	private String stringValueOrNullForKey(Map<String, Object> dataInfo, String key) 
	{
		if (dataInfo.containsKey(key)) 
		{
			return  dataInfo.get(key).toString();
		} 
		else 
		{
			return null;
		}
	}

	/**
	 * getString turns the value into text, then every "null" substring is removed. A JSON null
	 * becomes "", and text such as "nullable" would become "able".
	 */
	private String stringValueOrNullForKey(JSONObject obj, String key) 
	{
		if (obj.has(key)) 
		{
			try 
			{
				return obj.getString(key).replace("null", "");
			} 
			catch (JSONException e) 
			{
				Logger.defaultLogger.logThrown(e, "JSON return value could not be parsed --> {0}",key);
				return null;
			}
		} 
		else 
		{
			return null;
		}
	}
	
	/**
	 * Posts one of the push requests (register, untag, unregister, tag or get user), chosen by
	 * comparing reqStr with each request URL, and returns the parsed JSON reply. param is the
	 * tags, the tag or the token depending on the request, and is not sent for get user. An
	 * unknown URL, registration with no device token, or any I/O failure returns null. Only a
	 * connection timeout gets a retry, with a 30 s timeout.
	 */
	public Map<String, Object> notifyServer (Context context, String reqStr, String param) {
		
		Map<String, Object> theDataMap = null;
		String param2 = null;
		
		// param2 always ends up equal to param.
		if (param == null) {
			param2 = null;
		} else {
			param2 = param;
		}
		
		if(!m_validationMgrInitialized)
		{
			initClient();
		}
		
		String userAgent = m_parameterHelper.getUserAgent();
		
		// Create HTTP POST
		HttpPost httpPost = new HttpPost(reqStr);
		httpPost.addHeader("User-Agent", userAgent);
		
		// Resets the timeout to 120 s, undoing any 30 s value left by an earlier retry in
		// httpRequester.
		HttpClientParams.setRedirecting(m_httpClient.getParams(), true); // Enable redirects
		// Set the connection timeout 
		HttpConnectionParams.setConnectionTimeout(m_httpClient.getParams(), 120000);
	
	        //check to see which url was passed
	        try
	        {
	        	if(reqStr.equals(URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_REGISTER))){
		        	
					Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "Sending registration info to my application server");
					
					String token = m_parameterHelper.getGCMToken();
					
					if (token == null || token.isEmpty()) {
						Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "there was no device token to register!");
						return null;//has to be done before the post. 
					}
					
					// Tags are added only when a param was given. UrlEncodedFormEntity is built
					// without a charset here, so the library default applies, unlike
					// httpRequester, which passes UTF-8.
					final List <NameValuePair> registrationData = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.PUSH_REGISTER);
					if (param2 != null)
					{
						registrationData.add(new BasicNameValuePair("tags", param2));
					}

				    httpPost.setEntity(new UrlEncodedFormEntity(registrationData));
				    
					for (NameValuePair pair: registrationData)
			        {
			        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "push req nvp '{0}' -> '{1}'", pair.getName(), pair.getValue());
			        }
		        	}else	if(reqStr.equals(URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_UNTAG))){
		        		Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "Sending untag info to my application server");
						
						List <NameValuePair> info = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.PUSH_UNTAG);
					
						info.add(new BasicNameValuePair("tag", param2));

					    httpPost.setEntity(new UrlEncodedFormEntity(info));
					    
					    for (NameValuePair pair: info)
				        {
				        	Logger.defaultLogger.log(DEBUG_TAGS, "push req nvp '{0}' -> '{1}'", pair.getName(), pair.getValue());
				        }
			        }else if(reqStr.equals(URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_UNREGISTER))) {
			        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "Sending device deregistration info to my application server");
						
						List <NameValuePair> info = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.PUSH_UNREGISTER);
						
						info.add(new BasicNameValuePair("token", param2));

					    httpPost.setEntity(new UrlEncodedFormEntity(info));
					    
					    for (NameValuePair pair: info)
				        {
				        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "push req nvp '{0}' -> '{1}'", pair.getName(), pair.getValue());
				        }
			        }else if(reqStr.equals(URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_TAG))) {
			        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "Sending tag info to my application server");
							
							List <NameValuePair> info = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.PUSH_TAG);
							
							info.add(new BasicNameValuePair("tag", param2));
			
						    httpPost.setEntity(new UrlEncodedFormEntity(info));
						    
						    for (NameValuePair pair: info)
					        {
					        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "push req nvp '{0}' -> '{1}'", pair.getName(), pair.getValue());
					        }
			        }else if(reqStr.equals(URLRequest.commandNameFoRequestType(URLRequest.RequestURL.PUSH_GET_USER))) {
			        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "getting user information from my application server");
							
							List <NameValuePair> info = m_parameterHelper.paramtersAsData(URLRequest.RequestURL.PUSH_GET_USER);
			
						    httpPost.setEntity(new UrlEncodedFormEntity(info));
						    
						    for (NameValuePair pair: info)
					        {
					        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "push req nvp '{0}' -> '{1}'", pair.getName(), pair.getValue());
					        }
			        }else{
			        	return null;
			        }
		
	        	// set authentication data
	        	byte[] authBytes = (API_USER+":"+API_PASS).getBytes();
	        	String basicAuth = new String(Base64.encode(authBytes, Base64.NO_WRAP));
	        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "Auth Header set");
	        	httpPost.addHeader("Authorization", "Basic "+ basicAuth);
	        	
	        	Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "making the post");
	        	InputStream inpstream;
			    try {
			        //POST the request
			        HttpResponse response = m_httpClient.execute(httpPost, m_httpContext);
									
					Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "Http Response = {0}", response.getStatusLine());
					inpstream = response.getEntity().getContent();
			    } catch (SSLHandshakeException e) {
			    	Logger.defaultLogger.logThrown(e, "{0} SSLHandShakeException", DEBUG_PUSH_TAGS[1]);
			    	throw e;
			    } catch (ConnectTimeoutException e) { 
			    	
			    	Logger.defaultLogger.logThrown(e, "{0} connection timed out, trying one more time", DEBUG_PUSH_TAGS[1]);
			    	HttpConnectionParams.setConnectionTimeout(m_httpClient.getParams(), 30000);
			    	
			        HttpResponse response = m_httpClient.execute(httpPost, m_httpContext);
			        inpstream = response.getEntity().getContent();
			    }
			    // Guard against empty pages
			    if(inpstream!=null){
			    	// A reply that is not a JSON object also gives a null map, with the step code
			    	// set by processDemeterJson.
			    	theDataMap = processDemeterJson(inpstream);
			    }
	        }
	        catch (IOException e)
	        {
	        	Logger.defaultLogger.logThrown(e, "IO Exception registering for Push");
	        	return null;
	        }
	    
		return theDataMap;
	}

}
