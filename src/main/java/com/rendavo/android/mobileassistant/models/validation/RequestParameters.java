/*
 * Collects device, app-version, locale and account details and packs them into the form parameters
 * each server request type sends. paramtersAsData picks a parameter set by URLRequest.RequestURL
 * and fills it from the getters below. Those getters read package info, system services, secure
 * settings and default shared preferences through the AppClass context. getAppVersion asks
 * URLRequest for the current base URL, so the reported version follows the resolved environment,
 * and getClientVer and getUserAgentVer build on it in turn. An instance keeps only a context and a
 * push app key read when it is created; every other value is recomputed on each call.
 */
package com.rendavo.android.mobileassistant.models.validation;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParameters
{
	
	private Context m_context = AppClass.getContext();
	/**
	 * Initialized after m_context because field initializers run in declaration order; moved above
	 * it, getAppID would receive a null context. It is read once per instance.
	 */
	private final String APP_KEY = PushManager.getAppID(m_context);
	public static final String PROPERTY_REG_ID = "registration_id";
	private final String DEVICE_TYPE = "GCM";

	private static final String className = RequestParameters.class.getSimpleName();
	private static final String[] DEBUG_TAG = new String[]
		{ className, "mm.validation.debug", "mm.debug" };
	private static final String[] ERROR_TAG = new String[]
		{ className, "mm.validation.error", "mm.debug" };
	private static final String[] DEBUG_PUSH_TAGS = new String[]
		{ className, "mm.c2dm.debug", "mm.debug" };

	public RequestParameters(Context context)
	{
		m_context = AppClass.getContext();

	}

	// Identifies app's version or current version.
	public String getAppVersion()
	{
		// There are three outcomes. With useDummy false, the result is the package versionName.
		// With useDummy true and a base URL containing "pp", it is also the versionName. Otherwise
		// it is the dummyVersion string. A missing or empty versionName also falls back to the
		// dummy. getBaseUrl runs setEnvironment, so the choice tracks the currently saved
		// environment.
		String dummyVal = m_context.getString(R.string.dummyVersion);
		boolean useDummy = m_context.getResources().getBoolean(R.bool.useDummy);
		URLRequest.setEnvironment();
		String baseUrl = URLRequest.getBaseUrl();
		if (!useDummy) {
			String val = null;
			try {
				val = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName;
				Logger.defaultLogger.log(DEBUG_TAG, "Version Name: {0}", val);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.defaultLogger.logThrown(e, "{0} versionName not found in package info", ERROR_TAG[1]);
			}
			if (StringUtils.isNotEmpty(val))
				return val;
			else
				return dummyVal;

		} else if (null != baseUrl && baseUrl.contains("pp")) {
			String val = null;
			try {
				val = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionName;
				Logger.defaultLogger.log(DEBUG_TAG, "Version Name: {0}", val);
			} catch (PackageManager.NameNotFoundException e) {
				Logger.defaultLogger.logThrown(e, "{0} versionName not found in package info", ERROR_TAG[1]);
			}
			if (StringUtils.isNotEmpty(val))
				return val;
			else
				return dummyVal;

		}
		return dummyVal;
	}
	
	
	/**
	 * Returns versionCode as text only when it is above 1, so code 45 gives "45". A code of 1 or
	 * 0, or a failed lookup, gives "0" and logs an error.
	 */
	public String getAppVersionNumber()
	{
		int val = 0;
		try {
			val = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.defaultLogger.logThrown(e, "{0} versionCode not found in package info", ERROR_TAG[1]);
		}
		if (val > 1)
		{
			return String.valueOf(val);
		}
		else
		{
			Logger.defaultLogger.log(ERROR_TAG, "versionCode blank. check package info");
			return String.valueOf(0);
		}
	}

	/**
	 * Splits getAppVersion on dots into exactly four ints, padding with 0 and ignoring extra
	 * parts. "3.2.45" gives {3,2,45,0}, and "1.2.3.4.5" gives {1,2,3,4}. A non-numeric part such
	 * as "45-beta" makes Integer.parseInt throw NumberFormatException, which is not caught here.
	 */
	public int[] getAppVersionAsFourInts()
	{
		String componentsWithRevision[] = getAppVersion().split("\\.");
		int retVal[] =
		{ 0, 0, 0, 0 };
		for (int i = 0; i < 4; i++) {
			if (i < componentsWithRevision.length)
				retVal[i] = Integer.parseInt(componentsWithRevision[i]);
		}
		return retVal;
	}


	/**
	 * Builds a new list on each call. PARTICIPANT, CONF_JOIN_INFO, EXCHANGE, COUNTRY_LIST and
	 * GET_WEBROOMS match no branch and get null, so callers must handle that. A null urlType
	 * throws NullPointerException at the first equals.
	 */
	public List<NameValuePair> paramtersAsData(URLRequest.RequestURL urlType)
	{
		List<NameValuePair> params;

		if (urlType.equals(URLRequest.RequestURL.VALIDATION)) {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "xml"));
			params.add(new BasicNameValuePair("unicode", "1"));
			params.add(new BasicNameValuePair("useragentver", getUserAgentVer()));
			params.add(new BasicNameValuePair("bValidateByConfCode", "1"));

		} else if (urlType.equals(URLRequest.RequestURL.CONF_INFO)) {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("os", getOSName()));
			params.add(new BasicNameValuePair("clientversion", getClientVer()));
			params.add(new BasicNameValuePair("ForceLang", getOSLang()));

		} else if (urlType.equals(URLRequest.RequestURL.DIALIN_LIST)) {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("types", "RP,LR,GL,GR,IL,IT,NC,NF,LC,PO"));
		} else if (urlType.equals(URLRequest.RequestURL.ELOQUA)) {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("elqFormName", "MMMobileReport"));
			params.add(new BasicNameValuePair("elqSiteId", "YOUR_ELOQUA_SITE_ID"));
			params.add(new BasicNameValuePair("leadSourceMostRecent1", "MobileMeet " + getAppVersion()));
			params.add(new BasicNameValuePair("mobileTypeOS1", "AndroidPhone " + getOsVersion()));
			params.add(new BasicNameValuePair("language1", getOSLang()));
		} else if (urlType.equals(URLRequest.RequestURL.EMAIL_TEMPLATE)) {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("format", "xml"));
			params.add(new BasicNameValuePair("strCC", "US"));
			params.add(new BasicNameValuePair("strLangCode", "en"));
			params.add(new BasicNameValuePair("unicode", "1"));
			params.add(new BasicNameValuePair("useragentver", getUserAgentVer()));

		}
		else if (urlType.equals(URLRequest.RequestURL.PUSH_REGISTER)) {
			
			// Push calls identify the user through accountLookup, which yields "" when no Google
			// account exists. The token is "" when no registration id has been saved.
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appKey", APP_KEY));
			params.add(new BasicNameValuePair("userKey", accountLookup()));
			params.add(new BasicNameValuePair("deviceType", DEVICE_TYPE));
			params.add(new BasicNameValuePair("token", getGCMToken()));
			params.add(new BasicNameValuePair("deviceId", getDeviceId()));
			
		}
		else if (urlType.equals(URLRequest.RequestURL.PUSH_UNTAG)) {
			
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appKey", APP_KEY));
			params.add(new BasicNameValuePair("userKey", accountLookup()));
		}
		else if (urlType.equals(URLRequest.RequestURL.PUSH_UNREGISTER)) {
			
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appKey", APP_KEY));
			params.add(new BasicNameValuePair("userKey", accountLookup()));
			params.add(new BasicNameValuePair("deviceType", DEVICE_TYPE));
			
		}
		else if (urlType.equals(URLRequest.RequestURL.PUSH_TAG)) {
			
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appKey", APP_KEY));
			params.add(new BasicNameValuePair("userKey", accountLookup()));
			
		}
		else if (urlType.equals(URLRequest.RequestURL.PUSH_GET_USER)) {
			
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("appKey", APP_KEY));
			params.add(new BasicNameValuePair("userKey", accountLookup()));
			
		}
		else if (urlType.equals(URLRequest.RequestURL.GET_REGEX)) {
			params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("platforms", "android"));
		} else {
			params = null;
		}
		return params;
	}

	/**
	 * Concatenates the userAgent resource, the client version, " (userid: ", the device id and
	 * ")". For client version "3.2.0" and id "abc", the string ends "3.2.0 (userid: abc)". If
	 * reading the telephony device id throws, for instance for lack of permission, Build.SERIAL is
	 * used instead.
	 */
	public String getUserAgent()
	{
		String prefix = AppClass.getContext().getString(R.string.userAgent);

		String clientVersion = getClientVer();
		String deviceId;

		try {
			TelephonyManager telephonyManager =
					(TelephonyManager)AppClass.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
			deviceId = telephonyManager.getDeviceId();
		} catch (Exception e) {
			deviceId = Build.SERIAL;
		}
		String result = prefix + clientVersion + " (userid: " + deviceId + ")";

		Logger.defaultLogger.log(DEBUG_TAG, "User agent: {0}", result);
		return result;
	}

	public String getLocation()
	{

		String country;
		try {
			// Any exception from the telephony lookup falls back to the default locale's country.
			country = ((TelephonyManager)m_context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkCountryIso();
		} catch (Exception e) {
			country = Locale.getDefault().getCountry();
		}

		Logger.defaultLogger.log(DEBUG_TAG, "Network Country Code: {0}", country);

		return country;
	}

	public String getOsVersion()
	{

		return Build.VERSION.RELEASE;
	}

	public String getOSLang()
	{
		return Locale.getDefault().getLanguage();
	}

	public String getOSName()
	{
		return "Android";
	}

	/**
	 * Gives "Android." followed by getClientVer, for example "Android.3.2.0"; VALIDATION and
	 * EMAIL_TEMPLATE send it as useragentver.
	 */
	public String getUserAgentVer()
	{

		String userAgentVer = getOSName() + "." + getClientVer();
		Logger.defaultLogger.log(DEBUG_TAG, "userAgentVer: {0}", userAgentVer);

		return userAgentVer;
	}

	public String getClientVer()
	{
		// The last occurrence of the versionCode text is replaced with "0". For example, name
		// "3.2.45" with code 45 gives "3.2.0", and name "4.4.4" with code 4 gives "4.4.0". When
		// the code is 1 or less the replacement is "0" for "0", so the name is unchanged.
		String ver = getAppVersion();
		String code = getAppVersionNumber();
		// lastIndexOf matches plain text, not a whole dotted part. Name "3.2.145" with code 45
		// gives "3.2.10". A code absent from the name, such as 7 in "2.0", leaves the name
		// unchanged.
		int at = ver.lastIndexOf(code);
		String last = at < 0 ? ver : ver.substring(0, at) + "0" + ver.substring(at + code.length());
		Logger.defaultLogger.log(DEBUG_TAG, "userAgentVer: {0}", last);

		return last;
	}

	public String getDeviceId()
	{
		// The ANDROID_ID secure setting, sent as deviceId by PUSH_REGISTER.
		return Settings.Secure.getString(m_context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	/**
	 * Prefers the Google account whose name equals the user's email, else the first Google
	 * account; a null email matches none. With no Google accounts checkEmail stays null and the
	 * dereference throws NullPointerException, which is caught, so the result stays "".
	 */
	public String accountLookup()
	{
		String account = "";
		try
		{
		AccountManager manager = AccountManager.get(m_context);
		Account[] accounts = manager.getAccountsByType("com.google");
		String email = UserManager.getInstance().getUserEmail();
		Account checkEmail = null;
		for(Account e: accounts)
		{
			if(e.name.equals(email))
				checkEmail = e;
		}
		if(checkEmail == null && accounts.length > 0)
			checkEmail = accounts[0];
		
		account = checkEmail.name;
		
		Logger.defaultLogger.log(DEBUG_PUSH_TAGS, "account found : " + account);
		}
		catch(NullPointerException e)
		{
			Logger.defaultLogger.logThrown(e, "{0} google account not found", DEBUG_PUSH_TAGS[1]);
		}
		
		return account;
	}

	public String getDeviceToken()
	{
		SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(m_context);
		// Reads a different key from getGCMToken and returns null, not "", when the key is absent.
		return prfs.getString("c2dm.registrationId", null);
	}
	
	public String getGCMToken()
	{
		SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(m_context);

		// Defaults to "" so a missing registration sends an empty token rather than null.
		return prfs.getString(PROPERTY_REG_ID, "");
	}
}
