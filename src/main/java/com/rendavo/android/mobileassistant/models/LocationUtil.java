/*
 * Decides whether the device is outside a fixed set of blocked countries, in two steps, and
 * reports one result to a listener supplied by the caller. The first step compares the mobile
 * country code from the network operator with one blocked list. The second step reverse-geocodes a
 * recent last known location, or else waits for a fresh location update, and compares the country
 * code it finds with a second list. Both steps share instance flags that
 * locationVerificationResult reads on the handler thread to pick the value it reports. That value
 * is cached with a timestamp in private shared preferences, which isLocationCheckRequired reads to
 * skip repeat checks.
 */
package com.rendavo.android.mobileassistant.models;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Location Utility used to guarantee the user is inside a legal country
 *
 * Callers start a check with verifyLocationForVoipServices() and receive the
 * outcome through LocationUtilListener.onLocationUtilResult().
 */
public class LocationUtil implements LocationListener
{
	public static final String className = LocationUtil.class.getSimpleName();
	/**
	 * Most log calls pass this whole tag set, while the no-country-code branch of
	 * verifyLocationIsVoipEnabled logs under className alone.
	 */
	public static final String[] DEBUG_TAGS = new String[] {className, "mm.location.debug", "mm.debug"};
	
	/**
	 * number of milliseconds to wait for a new location if no usable last known location exists
	 */
	public static int LOCATION_MAX_DELAY = 20000;
	/**
	 * A minimum distance of zero means updates are delivered whatever the movement, so the first
	 * fix the provider produces reaches onLocationChanged.
	 */
	public static final float LOCATION_MIN_DISTANCE = 0.0f;
	//number of milliseconds between updates
	public static final int LOCATION_MIN_TIME = 1000;
	
	/**
	 * 6 * 60 * 1000 = 360000 ms. This serves both as the cache lifetime of a good result and as
	 * the maximum age of a usable last known location.
	 */
	public static final int LOCATION_CHECK_COOLDOWN = 1000 * 60 * 6; // 6 minutes
	
	public static final String LOCATION_UTIL_SHARED_PREFERENCES_NAME = "com.rendavo.android.mobileassistant.models.locationutil";
	/**
	 * Holds the check time in milliseconds; 0 means no check has been recorded, which is also what
	 * resetLocationCheck writes.
	 */
	public static final String LOCATION_CHECK_DATE_PREFERENCE = "com.rendavo.android.mobileassistant.models.locationcheckdate";
	/**
	 * Stores the result as an enum ordinal, so reordering EVerificationResult would change the
	 * meaning of values already saved on devices.
	 */
	public static final String LOCATION_CHECK_RESULT_PREFERENCE = "com.rendavo.android.mobileassistant.models.locationcheckresult";
	
	/**
	 * True when the operator's country code was read and is not on the blocked mobile list; set by
	 * phase1 before phase2 runs.
	 */
	private boolean m_phase1Result = false;
	/**
	 * Set by verifyLocationIsVoipEnabled: false when the reverse lookup fails, true when it finds
	 * an allowed country. A blocked match leaves it unchanged.
	 */
	private boolean m_phase2Result = false;
	
	/**
	 * Set true only in onLocationChanged, and it stays true for the rest of this instance's life.
	 * It tells the result logic whether the location came from a live update or from a last known
	 * fix.
	 */
	private boolean m_locationUpdated = false;
	
	/**
	 * Cleared after the first notification, so each verification call notifies the listener at
	 * most once.
	 */
	private LocationUtilListener m_listener;
	private LocationManager		m_locationManager;
	
	/**
	 * Posted with LOCATION_MAX_DELAY when phase2 has to wait for updates, and removed by
	 * onLocationChanged. If it runs, it stops updates, caches LU_noLocation and reports
	 * LU_noLocation.
	 */
	private Runnable m_timeoutRunnable = new Runnable()
	{
		public void run()
		{
			m_locationManager.removeUpdates(LocationUtil.this);
			setLastCheck(System.currentTimeMillis(), EVerificationResult.LU_noLocation);
			locationVerificationResult(EVerificationResult.LU_noLocation, new Location(""));
		}
	};
	
	/**
	 * The no-argument Handler binds to the Looper of the constructing thread, so LocationUtil must
	 * be created on a thread that has one. All listener callbacks and the timeout run on that
	 * thread.
	 */
	private final Handler m_handler = new Handler();
	
	/**
	 * Static and shared by every instance; the constructor fills both lists through
	 * buildNamesLists and buildCodesLists.
	 */
	public static final ArrayList<String>	FORBIDDEN_COUNTRY_CODES = new ArrayList<String>();
	public static final ArrayList<String>	FORBIDDEN_MOBILE_COUNTRY_CODES = new ArrayList<String>();
	
	public LocationManager getLocationManager() {
		return m_locationManager;
	}



	/**
	 * The Callback API for LocationUtil
	 */
	public static interface LocationUtilListener
	{
		/**
		 * phase1Result and phase2Result are the raw flags at the time of reporting. The provider
		 * is the location's provider name, or the text "null" when the location has none.
		 */
		void onLocationUtilResult(EVerificationResult result, boolean phase1Result, boolean phase2Result,String provider);
	}



	/**
	 * 
	 * Method to determine if we have to check for country
	 */
	public static boolean isLocationCheckRequired()
	{
		// Returns true when there is no cached date, when the cached result is anything but
		// LU_goodLocation, or when the cooldown has passed. Example: a good result saved 5 minutes
		// ago gives an elapsed time of 300000 ms, which is below 360000, so it returns false.
		long lastCheckDate = getLastCheckDate();

		// Have we ever done a check ?
		if(lastCheckDate == 0)
		{
			return true;
		}

		EVerificationResult lastCheckResult = getLastCheckResult();

		if(lastCheckResult !=  EVerificationResult.LU_goodLocation)
		{
			return true;
		}

		long now = System.currentTimeMillis();
		long elapsed = now - lastCheckDate;

		if(elapsed >= LOCATION_CHECK_COOLDOWN)
		{
			return true;
		}

		return false;
	}
	/**
	 * Method to cleanup preferences 
	 */
	public void resetLocationCheck(){
	
		Context context = AppClass.getInstance().getApplicationContext();
		// Writing -1 and 0 makes getLastCheckResult return LU_noLocation and
		// isLocationCheckRequired return true.
		SharedPreferences preferences = context.getSharedPreferences(LOCATION_UTIL_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();

		editor.putInt(LOCATION_CHECK_RESULT_PREFERENCE, -1);
		editor.putLong(LOCATION_CHECK_DATE_PREFERENCE, 0);
		editor.commit();
		

	}
	/**
	 * Method to get last cached result of location check.
	 * 
	 * Last result is cached between user sessions.
	 * 
	 * @return
	 * 			Last location check result or LU_noLocation if none exists.
	 */
	public static EVerificationResult getLastCheckResult()
	{
		Context context = AppClass.getInstance().getApplicationContext();
		SharedPreferences preferences = context.getSharedPreferences(LOCATION_UTIL_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		int lastCheckResult = preferences.getInt(LOCATION_CHECK_RESULT_PREFERENCE, -1);

		Logger.defaultLogger.log(DEBUG_TAGS, "getLastCheckResult() -- " + lastCheckResult);
		// Accepts only ordinals from 0 to 2. The -1 default, or any stray value, falls through to
		// LU_noLocation.
		if(lastCheckResult >= EVerificationResult.LU_goodLocation.ordinal() && lastCheckResult <= EVerificationResult.LU_noLocation.ordinal())
		{
			return EVerificationResult.values()[lastCheckResult];
		}

		return EVerificationResult.LU_noLocation;
	}

	/**
	 * Method to set last cached result of location check.
	 *  
	 * @param date
	 * 			Time of the last check in milliseconds.
	 * 
	 * @param result
	 * 			Result of last check.
	 */
	public static void setLastCheck(long date, EVerificationResult result)
	{
		Logger.defaultLogger.log(DEBUG_TAGS, "setLastCheck() date: " + date + " result:" + result);
		Context context = AppClass.getInstance().getApplicationContext();
		SharedPreferences preferences = context.getSharedPreferences(LOCATION_UTIL_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
		Editor editor = preferences.edit();

		// commit writes synchronously, so a following getLastCheckResult on this thread sees the
		// new value.
		editor.putInt(LOCATION_CHECK_RESULT_PREFERENCE, result.ordinal());
		editor.putLong(LOCATION_CHECK_DATE_PREFERENCE, date);
		editor.commit();
	}

	/**
	 * Method to get last cached time of location check.
	 * 
	 * Last time is cached between user sessions.
	 * 
	 * @return
	 * 			Time of the last location check in milliseconds or 0 if none exists.
	 */
	private static long getLastCheckDate()
	{
		Context context = AppClass.getInstance().getApplicationContext();
		SharedPreferences preferences = context.getSharedPreferences(LOCATION_UTIL_SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);

		long result = preferences.getLong(LOCATION_CHECK_DATE_PREFERENCE, 0);
		Logger.defaultLogger.log(DEBUG_TAGS, "getLastCheckDate() -- " + result);
		return result;
	}
	
	/**
	 * Standard Constructor
	 */
	public LocationUtil()
	{
		// Called on every construction, so each new instance appends to the static lists before
		// requesting the location service.
		buildNamesLists();
		buildCodesLists();
		m_locationManager = (LocationManager) AppClass.getInstance().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
	}
	
	
	/**
	 * Entries are compared with String.equals against the geocoder's country code, so the match is
	 * case-sensitive.
	 */
	public void buildNamesLists()
	{
		FORBIDDEN_COUNTRY_CODES.add("SA");		// Saudi Arabia
		FORBIDDEN_COUNTRY_CODES.add("SAU");
		FORBIDDEN_COUNTRY_CODES.add("YE");		// Yemen
		FORBIDDEN_COUNTRY_CODES.add("YEM");
		FORBIDDEN_COUNTRY_CODES.add("OM");		// Oman
		FORBIDDEN_COUNTRY_CODES.add("OMN");
		FORBIDDEN_COUNTRY_CODES.add("QA");		// Qatar
		FORBIDDEN_COUNTRY_CODES.add("QAT");
		FORBIDDEN_COUNTRY_CODES.add("BH");		// Bahrain
		FORBIDDEN_COUNTRY_CODES.add("BHR");
		FORBIDDEN_COUNTRY_CODES.add("KW");		// Kuwait
		FORBIDDEN_COUNTRY_CODES.add("KWT");
		FORBIDDEN_COUNTRY_CODES.add("IQ");		// Irak
		FORBIDDEN_COUNTRY_CODES.add("IRQ");
		FORBIDDEN_COUNTRY_CODES.add("LB");		// Lebanon
		FORBIDDEN_COUNTRY_CODES.add("LBN");
		FORBIDDEN_COUNTRY_CODES.add("IR");		// Iran
		FORBIDDEN_COUNTRY_CODES.add("IRN");
		FORBIDDEN_COUNTRY_CODES.add("SY");		// Syria
		FORBIDDEN_COUNTRY_CODES.add("SYR");
		FORBIDDEN_COUNTRY_CODES.add("JO");		// Jordan
		FORBIDDEN_COUNTRY_CODES.add("JOR");
		FORBIDDEN_COUNTRY_CODES.add("EG");		// Egypt
		FORBIDDEN_COUNTRY_CODES.add("EGY");
		FORBIDDEN_COUNTRY_CODES.add("DZ");		// Algeria
		FORBIDDEN_COUNTRY_CODES.add("DZA");
		FORBIDDEN_COUNTRY_CODES.add("AE");		// United Arab Emirates
		FORBIDDEN_COUNTRY_CODES.add("ARE");
		FORBIDDEN_COUNTRY_CODES.add("TR");		// Turkey
		FORBIDDEN_COUNTRY_CODES.add("TUR");
		FORBIDDEN_COUNTRY_CODES.add("AM");		// Armenia
		FORBIDDEN_COUNTRY_CODES.add("ARM");
		FORBIDDEN_COUNTRY_CODES.add("AZ");		// Azerbaijan
		FORBIDDEN_COUNTRY_CODES.add("AZE");
		FORBIDDEN_COUNTRY_CODES.add("BY");		// Belarus
		FORBIDDEN_COUNTRY_CODES.add("BLR");
		FORBIDDEN_COUNTRY_CODES.add("EE");		// Estonia
		FORBIDDEN_COUNTRY_CODES.add("EST");
		FORBIDDEN_COUNTRY_CODES.add("GE");		// Georgia
		FORBIDDEN_COUNTRY_CODES.add("GEO");
		FORBIDDEN_COUNTRY_CODES.add("KZ");		// Kazakhstan
		FORBIDDEN_COUNTRY_CODES.add("KAZ");
		FORBIDDEN_COUNTRY_CODES.add("KG");		// Kyrgyzstan (Kirghiz Republic)
		FORBIDDEN_COUNTRY_CODES.add("KGZ");
		FORBIDDEN_COUNTRY_CODES.add("LV");		// Latvia
		FORBIDDEN_COUNTRY_CODES.add("LVA");
		FORBIDDEN_COUNTRY_CODES.add("LT");		// Lithuania
		FORBIDDEN_COUNTRY_CODES.add("LTU");
		FORBIDDEN_COUNTRY_CODES.add("MD");		// Moldova
		FORBIDDEN_COUNTRY_CODES.add("MDA");
		FORBIDDEN_COUNTRY_CODES.add("TJ");		// Tajikistan
		FORBIDDEN_COUNTRY_CODES.add("TJK");
		FORBIDDEN_COUNTRY_CODES.add("TM");		// Turkmenistan
		FORBIDDEN_COUNTRY_CODES.add("TKM");
		FORBIDDEN_COUNTRY_CODES.add("UA");		//Ukraine
		FORBIDDEN_COUNTRY_CODES.add("UAR");
		FORBIDDEN_COUNTRY_CODES.add("UZ");		// Uzbekistan
		FORBIDDEN_COUNTRY_CODES.add("UZB");	
		FORBIDDEN_COUNTRY_CODES.add("KP");	// Korea, North
		FORBIDDEN_COUNTRY_CODES.add("PK");		// Pakistan
		FORBIDDEN_COUNTRY_CODES.add("PAK");
		FORBIDDEN_COUNTRY_CODES.add("CN");		// China
		FORBIDDEN_COUNTRY_CODES.add("CHN");
	}

	/**
	 * Each entry is compared with the first three characters of the network operator string in
	 * phase1.
	 */
	public void buildCodesLists()
	{
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("420");
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("421");
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("422");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("427");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("426");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("419");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("418");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("415");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("432");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("417");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("416");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("602");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("603");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("424");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("430");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("431");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("286");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("283");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("400");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("257");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("248");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("282");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("401");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("437");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("247");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("246");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("259");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("436");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("438");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("255");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("434");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("467");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("460");	
		FORBIDDEN_MOBILE_COUNTRY_CODES.add("461");	
	}
	
	/**
	 * Start the verification process
	 * 
	 * @param listener
	 * 		Callback object to notify the results of the verification
	 * 
	 * @param slow
	 * 		If true, wait up to 30 seconds for a new location instead of 20
	 */
	public void verifyLocationForVoipServices(LocationUtilListener listener, boolean slow) 
	{
		// LOCATION_MAX_DELAY is static, so this assignment also changes the timeout that any other
		// instance schedules later.
		m_listener = listener;
		if(slow == true)
			LOCATION_MAX_DELAY = 30000;
		else
			LOCATION_MAX_DELAY = 20000;
		
		// Phase 1 : use the network operator data to guess where we are. It usually gives us the country
		phase1();
	}
	
	
	public void phase1()
	{
		String mcc;
		
		TelephonyManager telephonyManager = (TelephonyManager) AppClass.getInstance().getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// The operator string begins with the three-digit mobile country code. Anything shorter
		// than three characters, including an empty string when the device is not registered,
		// counts as a failed phase 1. Example: "31026" gives mcc "310", which is not listed, so
		// the result is true.
		String networkOperator = telephonyManager.getNetworkOperator();
		if (networkOperator != null && networkOperator.length() >= 3) {
			mcc = networkOperator.substring(0, 3);
			Logger.defaultLogger.log(DEBUG_TAGS, "phase1: mcc == " + mcc);
			m_phase1Result = true;
			
			for (String forbiddenMobileCountryCode : FORBIDDEN_MOBILE_COUNTRY_CODES)
			{
				if (forbiddenMobileCountryCode.equals(mcc))
				{
					Logger.defaultLogger.log(DEBUG_TAGS, "phase1: networkOperator matched forbidden");
					m_phase1Result = false;
					break;
				}
			}
		}
		else
		{
			Logger.defaultLogger.log(DEBUG_TAGS, "phase1: networkOperator == null");
			m_phase1Result = false;
		}
		
		// phase2 always follows, whatever phase1 decided; the phase 1 flag only affects how the
		// final result is chosen.
		phase2();
	}

	
	public void phase2()
	{
		List<String> enabledProviders = new ArrayList<String>();
		// Without coarse location permission the list stays empty, and control drops straight to
		// the LU_noLocation report at the end.
		if (AppClass.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
			enabledProviders = m_locationManager.getAllProviders();
		}
		if(enabledProviders.isEmpty() == false)
		{
			Location locationProvider = null;
			// We'll try to get a last known location, if it's not too old
			for (String provider : enabledProviders)
			{
				Logger.defaultLogger.log(DEBUG_TAGS, "phase2: available provider: " + provider);
				if (AppClass.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					locationProvider = m_locationManager.getLastKnownLocation(provider);
				}
				if(locationProvider == null)
				{
					Logger.defaultLogger.log(DEBUG_TAGS, "phase2: no last known location for " + provider);
					continue;
				}

				// We got a last known location for this provider
				// Don't get it anymore
				Logger.defaultLogger.log(DEBUG_TAGS,"Location ="+locationProvider.toString());
				// Age is compared with LOCATION_CHECK_COOLDOWN. Example: a fix taken 7 minutes ago
				// is 420000 ms old, which is more than 360000, so it is discarded.
				if((new Date().getTime() - locationProvider.getTime()) > LOCATION_CHECK_COOLDOWN)
				{
					Logger.defaultLogger.log(DEBUG_TAGS, "phase2: location too old, discarding " + provider);
					locationProvider = null;
					continue;
				}
				verifyLocationIsVoipEnabled(locationProvider);
				
				break;
			}
			// If we couldn't find a suitable location, request location updates
			if(locationProvider == null)
			{
				// set criteria for a fine, low-power location
				Criteria criteria = new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				criteria.setHorizontalAccuracy(Criteria.ACCURACY_LOW);
				criteria.setSpeedRequired(false);
				criteria.setBearingRequired(false);
				criteria.setAltitudeRequired(false);
				if (AppClass.getContext().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED){
					// With enabledOnly set to true, getBestProvider considers only enabled
					// providers. When it finds none, the code registers for every listed provider
					// except the passive one. The first fix from any of them removes all of these
					// registrations at once, because removeUpdates(this) unregisters this listener
					// from every provider.
					String bestProvider = m_locationManager.getBestProvider(criteria, true);
					if(bestProvider == null || bestProvider.isEmpty())
					{
						for (String provider : enabledProviders)
						{
							if(provider.equals(LocationManager.PASSIVE_PROVIDER))
								continue;
							Logger.defaultLogger.log(DEBUG_TAGS, "phase2: requesting new location for " + provider);
							m_locationManager.requestLocationUpdates(provider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, this);
						}
					}
					else
					{
						Logger.defaultLogger.log(DEBUG_TAGS, "phase2: requesting best location for " + bestProvider);
						m_locationManager.requestLocationUpdates(bestProvider, LOCATION_MIN_TIME, LOCATION_MIN_DISTANCE, this);
					}

					// Give up if no location update arrives within LOCATION_MAX_DELAY
					m_handler.postDelayed(m_timeoutRunnable, LOCATION_MAX_DELAY);
				}
				// Returns without a result; the outcome arrives later through onLocationChanged or
				// through m_timeoutRunnable.
				return;
			}
		}
		// Reached when no provider is available, and also after a last known location has been verified
		Logger.defaultLogger.log(DEBUG_TAGS, "phase2: location provider == null");
		// On the last-known path this synchronous write comes before the queued runnable from
		// verifyLocationIsVoipEnabled runs. That runnable then overwrites the cache with its own
		// result unless it is LU_noLocation. The second report queued here finds m_listener
		// already null, so it does not notify the listener again.
		setLastCheck(System.currentTimeMillis(), EVerificationResult.LU_noLocation);
		locationVerificationResult(EVerificationResult.LU_noLocation, new Location(""));
	}
	

	/**
	 * Use the location metadata to determine via a reverse lookup the countries where we are
	 * 
	 * @param loc
	 * 		Location data
	 */
	private void verifyLocationIsVoipEnabled(Location loc)
	{
		try {				
	         Geocoder gcd = new Geocoder(AppClass.getInstance().getApplicationContext(), Locale.getDefault());
	         // maxResults is 1, so only the closest address is checked. Geocoder may throw
	         // IOException, for example when its backend is unreachable; that case lands in the
	         // catch block.
	         List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
	         if (addresses.isEmpty())
	        {
	        	Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: reverse geocode addresses empty!");
	        	Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: phase1 result :" + m_phase1Result);
	        	Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: phase2 result :" + m_phase2Result);
	        	// When the lookup yields nothing, phase 2 is false, so both branches below come
	        	// down to phase 1 alone: good if phase 1 passed, illegal otherwise.
	        	m_phase2Result = false;
	        	
	        	if(m_locationUpdated == true)
	        	{
	        		if(!m_phase1Result && !m_phase2Result)
	        		{
	        			locationVerificationResult(EVerificationResult.LU_illegalLocation, loc);
	        		}
	        		else
	        		{
	        			locationVerificationResult(EVerificationResult.LU_goodLocation, loc);
	        		}
	        	}
	        	else
	        	{
	        		if(m_phase1Result)
	        		{
	        			locationVerificationResult(EVerificationResult.LU_goodLocation, loc);
	        		}
	        		else
	        		{
	        			locationVerificationResult(EVerificationResult.LU_illegalLocation, loc);
	        		}
	        	}
	        	return;
	        }
	        String cc = addresses.get(0).getCountryCode();
	        if (cc == null || cc.length() == 0)
	        {
	        	Logger.defaultLogger.log(className, "verifyLocationIsVoipEnabled: address #0 has no country code!");
	        	Logger.defaultLogger.log(className, "verifyLocationIsVoipEnabled: phase1 result :" + m_phase1Result);
	        	Logger.defaultLogger.log(className, "verifyLocationIsVoipEnabled: phase2 result :" + m_phase2Result);
	        	m_phase2Result = false;
	        	
	        	if(m_locationUpdated == true)
	        	{
	        		if(!m_phase1Result && !m_phase2Result)
	        		{
	        			locationVerificationResult(EVerificationResult.LU_illegalLocation, loc);
	        		}
	        		else
	        		{
	        			locationVerificationResult(EVerificationResult.LU_goodLocation, loc);
	        		}
	        	}
	        	else
	        	{
	        		if(m_phase1Result)
	        		{
	        			locationVerificationResult(EVerificationResult.LU_goodLocation, loc);
	        		}
	        		else
	        		{
	        			locationVerificationResult(EVerificationResult.LU_illegalLocation, loc);
	        		}
	        	}
	        	return;
	        }
	        Logger.defaultLogger.log(DEBUG_TAGS, "phase2: cc == " + cc);
	        
	        // A blocked match reports LU_illegalLocation right away, without touching
	        // m_phase2Result or the "location.clicked" preference.
	        for(String forbiddenCountryCode : FORBIDDEN_COUNTRY_CODES)
	        {
	        	if(forbiddenCountryCode.equals(cc))
	        	{
	        		locationVerificationResult(EVerificationResult.LU_illegalLocation, loc);
	        		return;
	        	}
	        }
		}
		catch(Exception e )
		{
          e.printStackTrace();
    	  Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: exception!");
    	  Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: phase1 result :" + m_phase1Result);
    	  Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: phase2 result :" + m_phase2Result);
    	  // Unlike the empty-address cases, a failed phase 1 on the last-known path gives
    	  // LU_noLocation here rather than LU_illegalLocation, so that result is not cached.
    	  m_phase2Result = false;
    	  if(m_locationUpdated == true)
      	  {
      		if(!m_phase1Result && !m_phase2Result)
      		{
      			locationVerificationResult(EVerificationResult.LU_illegalLocation, loc);
      		}
      		else
      		{
      			locationVerificationResult(EVerificationResult.LU_goodLocation, loc);
      		}
      	  }
      	  else
      	  {
      		  if(m_phase1Result)
          		{
          			locationVerificationResult(EVerificationResult.LU_goodLocation, loc);
          		}
          		else
          		{
          			locationVerificationResult(EVerificationResult.LU_noLocation, loc);
          		}
      	  }
          	return;
		}
		
        m_phase2Result = true;
        Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: no problems found!");
        Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: phase1 result :" + m_phase1Result);
    	Logger.defaultLogger.log(DEBUG_TAGS, "verifyLocationIsVoipEnabled: phase2 result :" + m_phase2Result);
        // This writes to the app's default preferences, not to this class's own preference file,
        // so resetLocationCheck does not clear it.
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext()).edit();
        editor.remove("location.clicked");
        editor.putLong("location.clicked", 0);
        editor.commit();
        
        // m_phase2Result was just set to true, so this condition is false and the result here is
        // always LU_goodLocation.
        if(!m_phase1Result && !m_phase2Result)
        {
        	locationVerificationResult(EVerificationResult.LU_illegalLocation, loc);
      	}
        else
        {
        	locationVerificationResult(EVerificationResult.LU_goodLocation, loc);
        }
	}
	///////////////////////////////
	// Location Listener Callbacks
	///////////////////////////////
	/**
	 * Send the Location Verification result to the registered listener
	 * @param result
	 * 			The result of the check
	 */
	private void locationVerificationResult(final EVerificationResult result, final Location loc)
	{
		// Posting defers caching and notification to the handler's thread, after the current call
		// stack returns, including the rest of phase2.
		m_handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				// Every result except LU_noLocation is cached
				if(result != EVerificationResult.LU_noLocation)
				{
					// LU_noLocation is not written here. Cases that need it cached write it
					// themselves, as m_timeoutRunnable and phase2 do.
					setLastCheck(System.currentTimeMillis(), result);
				}
				// Notification aux écouteurs
				if (m_locationUpdated == false && m_phase1Result == true)
				{
					if (m_listener != null)
					{
						m_listener.onLocationUtilResult(EVerificationResult.LU_goodLocation , m_phase1Result, m_phase2Result,loc.getProvider() != null? loc.getProvider():"null");
						m_listener = null;
					}
				}
				// Notification aux écouteurs
				else
				{
					if (m_listener != null)
					{
						m_listener.onLocationUtilResult(result, m_phase1Result, m_phase2Result, loc.getProvider() != null? loc.getProvider():"null");
						m_listener = null;
					}
				}
			}
		});
	}
	
	/**
	 * The declaration order sets the ordinals 0, 1 and 2 that setLastCheck stores and
	 * getLastCheckResult range-checks.
	 */
	public static enum EVerificationResult
	{
		LU_goodLocation,
		LU_illegalLocation,
		LU_noLocation,
	}
	
	@Override
	public void onLocationChanged(Location location) {
		
		Logger.defaultLogger.log(DEBUG_TAGS,"Location ="+location.toString());
		// The timeout is cancelled and updates are removed before verification starts, so a late
		// timeout cannot report LU_noLocation and further fixes do not verify again.
		m_locationUpdated = true;
		m_handler.removeCallbacks(m_timeoutRunnable);
		m_locationManager.removeUpdates(this);
		verifyLocationIsVoipEnabled(location);
	}

	@Override
	public void onProviderDisabled(String provider) {
		Logger.defaultLogger.log(DEBUG_TAGS, "onProviderDisabled: " + provider);
	}

	@Override
	public void onProviderEnabled(String provider) {
		Logger.defaultLogger.log(DEBUG_TAGS, "onProviderEnabled: " + provider);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		Logger.defaultLogger.log(DEBUG_TAGS, "onStatusChanged: " + provider + "int: " + status);
	}
}
