package com.rendavo.android.mobileassistant.util;

import android.util.Log;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.models.validation.URLRequest;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import daldario.log.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decides whether a dialing code may be used for a conference. It does this by mapping the code to
 * a country abbreviation and checking it against a per-conference list fetched from the server.
 */
public class CountryUtils {

	private final static String className = "CountryUtils";
	private static final String[] DEBUG_TAGS = { className, "mm.countryutils.debug", "mm.debug" };
	
	/**
	 * This map caches the downloaded country list for each conference code. It gains entries only
	 * in isCountryCodeValid, which also removes an entry whose download failed.
	 */
	private static Map<String, ArrayList<String>> validCountriesByConfCode = Collections.synchronizedMap(new HashMap<String, ArrayList<String>>());
	/**
	 * This set holds the conference codes whose most recent country list download ended in an
	 * error.
	 */
	private static Set<String> failedCountryListConfCodes = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Checks if the input countryCode maps to a country in the valid country list of the
	 * conference and returns true/false based on whether it is included.
	 * The list is downloaded once per conference code and cached, unless its download failed.
	 * 
	 * @param countryCode - International dialing code we are checking.
	 * @param confternceCode - Conference code the valid country list belongs to.
	 * 
	 * 
	 * @return true if the valid country list contains the country of the input countryCode,
	 * or if the countryCode is "1"
	 */
	public static boolean isCountryCodeValid(String countryCode, String confternceCode) {
		// The check and the download run under one lock, so a conference code is never downloaded
		// twice at the same time even when several threads ask. The lock is held for the whole
		// network round trip, though, so a caller checking any other conference code waits until
		// that download ends. A list whose download failed is used for this call but is not
		// kept, so a later call downloads it again. Callers can tell the
		// two cases apart only through requestFailedForConfCode.
		ArrayList<String> validCountries;
		synchronized (validCountriesByConfCode) {
			if (!validCountriesByConfCode.containsKey(confternceCode)) {
				//Do the country list request
				validCountriesByConfCode.put(confternceCode, downloadCallMeCountryList(confternceCode));
			}
			// The entry was put above, so it is present here. downloadCallMeCountryList never returns
			// null, so validCountries is never null.
			validCountries = validCountriesByConfCode.get(confternceCode);
			if (requestFailedForConfCode(confternceCode)) {
				validCountriesByConfCode.remove(confternceCode);
			}
		}
		//Do the lookup
		String countryAbv = getCountryAbv(countryCode);

		Logger defaultLogger = Logger.defaultLogger;
		// Logging comes after the download, so the logged list is the one the check below uses.
		defaultLogger.log(DEBUG_TAGS, "isCountryCodeValid() checking countryCode: {0}", countryCode);
		defaultLogger.log(DEBUG_TAGS, "isCountryCodeValid() validCountries: {0}", validCountries.toString());
		// An exact "1" is accepted whatever the downloaded list holds. Any other code passes only
		// when its upper-cased abbreviation is in the list. So the server's payload entries must
		// be upper-case to match. For example, "49" becomes "DE", and it passes only if the
		// payload contains "DE". countryCode must not be null, or equals() throws here.
		return (validCountries.contains(countryAbv) || countryCode.equals("1"));
	}

	/**
	 * Returns true only after a download for this code failed and before a new download for it
	 * begins. A code that was never requested gives false.
	 */
	public static boolean requestFailedForConfCode(String confCode) {
		// A synchronized set locks on itself, so this block uses the same monitor as the set's own
		// methods.
		synchronized (failedCountryListConfCodes) {
			return failedCountryListConfCodes.contains(confCode);
		}
		
	}

	/**
	 * Provides the upper-case country abbreviation associated with the country dialing code
	 * Ex. '1' returns 'US'
	 * @param countryCode
	 * @return countryabv
	 */
	private static String getCountryAbv(String countryCode) {
		// The map is filled once in the static block and only read after that. The lock serializes
		// those reads.
		synchronized (countryCallingCodeByCountryCode) {
			//This is a map of (CountryDialCode:CountryAbv) ex. 1:us
			String countryAbv = countryCallingCodeByCountryCode.get(countryCode);
			//if we can't determine country, "RETURN_FALSE" is returned
			String countryAbvUpper = "RETURN_FALSE";
			try {
				countryAbvUpper = countryAbv.toUpperCase();
			} catch (NullPointerException e) {
			}
			return countryAbvUpper;
		}
	}

	/**
	 * Sends URL request for the list of country codes available for the conference
	 * @return ArrayList of valid country codes
	 */
	private static ArrayList<String> downloadCallMeCountryList(String confCode) {

		// Used only to build the User-Agent header.
		RequestParameters mRequestParameters = new RequestParameters(AppClass.getInstance());
		
		// The failure mark is cleared before each attempt, so requestFailedForConfCode reflects
		// only the most recent download for this code. Between this point and the end of the
		// request, it reports false.
		synchronized (failedCountryListConfCodes) {
			//we'll track if this has failed before but if it has, retry
			failedCountryListConfCodes.remove(confCode);
		}

		//~~~~~~~~~~~ Prepare the request ~~~~~~~~~~~~~//

		final ArrayList<String> validCountries = new ArrayList<String>();
		String asyncRequestURL = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.COUNTRY_LIST);
		String conferenceCode;
		String authToken;

		// This call sits outside the try below. Anything it throws goes straight to
		// isCountryCodeValid while that method still holds the map lock, and nothing is cached for
		// the code.
		authToken = ValidationManager.getInstance().getTokenData(confCode).getEmailTokenString();
		conferenceCode = confCode;
		final String userAgent = mRequestParameters.getUserAgent();


		try {
			ArrayList<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("authToken", authToken));
			data.add(new BasicNameValuePair("conferenceCode", conferenceCode));

			final HttpPost post = new HttpPost(asyncRequestURL);

			// The header matches the form-encoded body set below, which carries the auth token and
			// the conference code.
			post.setHeader("Content-Type", "application/x-www-form-urlencoded");
			post.setHeader("Accept", "*/*");
			post.addHeader("User-Agent", userAgent);

			post.setEntity(new UrlEncodedFormEntity(data));

			
			// The request runs on a new thread so the network call stays off the calling thread.
			// On Android's main thread, a network call would throw NetworkOnMainThreadException.
			// The join() below still blocks the caller until the thread ends, so the method stays
			// synchronous from the caller's side.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					InputStream inputStream;
					//Create the http client. It will be used to send the hhtp request and receive the response.
					HttpClient httpClient = new MMHttpClientPinned();
					try {
						// This is New Relic's instrumented form of httpClient.execute(post). It
						// sends the same request and records it for monitoring.
						HttpResponse httpResponse = ApacheInstrumentation.execute(httpClient, post);

						inputStream = httpResponse.getEntity().getContent();
						// The body is decoded as UTF-8 whatever charset the response declares.
						InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");

						BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
						StringBuilder builder = new StringBuilder();

						try {
							String line;
							synchronized (this) {
								while ((line = bufferedReader.readLine()) != null) {
									// Each line gets a "\n" in place of its original line ending.
									// The JSON parser treats that as whitespace.
									builder.append(line).append("\n");
								}
							}
						} catch (IOException e) {
							// The IOException is rethrown after the finally block below has run.
							// The outer catch then marks the conference code as failed.
							throw e;
						} finally {
							bufferedReader.close();
						}
						String responseString = builder.toString();

						//~~~~~~~~~~~~ Parse the result string ~~~~~~~~~~~~~//

						JSONObject jsonResult = null;
						try {
							// A body that is not valid JSON is logged and leaves the list empty.
							// This path marks the conference code as failed.
							jsonResult = JSONObjectInstrumentation.init(responseString);
						} catch (Exception e) {
							synchronized (failedCountryListConfCodes) {
								failedCountryListConfCodes.add(confCode);
							}
							Logger.defaultLogger.logThrown(e);
							return;
						}

						// getString throws JSONException when "retCode" is missing. That exception
						// is caught below and marks this conference code as failed.
						String resultStatus = jsonResult.getString("retCode");

						// The payload is read before retCode is checked. A response without a
						// "payload" array therefore throws JSONException even when retCode is not
						// "0", and it is marked as failed through the catch below.
						JSONArray countryCodes = jsonResult.getJSONArray("payload");

						// Only retCode "0" counts as success. On success, each array element is
						// added as a string in server order, and duplicates are kept.
						if (resultStatus.equals("0")) {
							for (int i = 0; i < countryCodes.length(); i++) {
								/*
								* Here we manipulate the validCountries list. This list needs to be atomicly upated.
								*/
								synchronized (validCountries) {
									validCountries.add(countryCodes.getString(i));
								}
							}
							return;
						} else {
							// Any retCode other than "0" marks the conference code as failed, and
							// the list stays empty.
							String errorMessage = "Failed: Request returned and error code.  code: " + resultStatus;
							Log.d("COUNTRY_CALL_ME_LIST", errorMessage);
							synchronized (failedCountryListConfCodes) {
								failedCountryListConfCodes.add(confCode);
							}
							// Throwing here sends control to the JSONException handler below,
							// which adds the code again. The set ignores the duplicate, so the
							// code is recorded once.
							throw new JSONException(errorMessage);
						}

					} catch (JSONException e) {
						synchronized (failedCountryListConfCodes) {
							failedCountryListConfCodes.add(confCode);
						}
						Logger.defaultLogger.logThrown(e);
						return;
					} catch (Exception e) {
						synchronized (failedCountryListConfCodes) {
							failedCountryListConfCodes.add(confCode);
						}
						Logger.defaultLogger.logThrown(e);
						return;
					} finally {
						// Each download creates its own client, and its connection manager is
						// shut down here even when the request or the reading fails. That is why
						// the client is never reused.
						httpClient.getConnectionManager().shutdown();
					}
				}
			});
			thread.start();
					
			// The thread's writes to validCountries are visible here once join() returns, because
			// a completed thread happens-before the return from join(). If the wait is
			// interrupted, the InterruptedException lands in the catch below and the list is
			// returned as it stands at that moment.
			thread.join();
			
		} catch (Exception e) {
			// Exceptions raised while building the request or waiting for the thread end up here.
			// The caller then receives the list in whatever state it is, often empty, and it is
			// still cached by isCountryCodeValid.
			Logger.defaultLogger.logThrown(e);
			return validCountries;
		}

		return validCountries;

	}
	
	/**
	 * Map of international dialing codes to country abbreviations
	 */
	private static final Map<String, String> countryCallingCodeByCountryCode;
	static {
		//The international dialing code is the key and the lower-case
		//abbreviation of the phone country is the value
	    countryCallingCodeByCountryCode = new HashMap<String, String>();
	    // Keys are dialing codes written as bare digits, with no "+" and no leading zeros. "+49"
	    // or "0049" will not match. Several entries share a key, such as "1", "7" and "44". A
	    // HashMap keeps one value per key, so for a shared key only the last put in this block
	    // takes effect.
	    countryCallingCodeByCountryCode.put("247", "ac"); // Ascension
	    countryCallingCodeByCountryCode.put("376", "ad"); // Andorra
	    countryCallingCodeByCountryCode.put("971", "ae"); // United Arab Emirates - AE
	    countryCallingCodeByCountryCode.put("93", "af");  // Afghanistan
	    countryCallingCodeByCountryCode.put("1", "ag");   // Antigua & Barbuda
	    countryCallingCodeByCountryCode.put("1", "ai");   // Anguilla
	    countryCallingCodeByCountryCode.put("355", "al");  // Albania
	    countryCallingCodeByCountryCode.put("374", "am");  // Armenia
	    countryCallingCodeByCountryCode.put("599", "an");  // Netherlands Antilles
	    countryCallingCodeByCountryCode.put("244", "ao");   // Angola
	    countryCallingCodeByCountryCode.put("672", "aq");   // Antarctica
	    countryCallingCodeByCountryCode.put("54", "ar");   // Argentina - AR
	    countryCallingCodeByCountryCode.put("1", "as");   // American Samoa
	    countryCallingCodeByCountryCode.put("43", "at");   // Austria - AT
	    countryCallingCodeByCountryCode.put("61", "au");  // Australia - AU
	    countryCallingCodeByCountryCode.put("297", "aw");   // Aruba
	    countryCallingCodeByCountryCode.put("358", "ax");   // Aland Islands
	    countryCallingCodeByCountryCode.put("994", "az");   // Azerbaijan
	    countryCallingCodeByCountryCode.put("387", "ba");   // Bosnia & Herzegovina
	    countryCallingCodeByCountryCode.put("1", "bb");   // Barbados
	    countryCallingCodeByCountryCode.put("880", "bd");   // Bangladesh
	    countryCallingCodeByCountryCode.put("32", "be");   // Belgium - BE
	    countryCallingCodeByCountryCode.put("226", "bf");   // Burkina Faso
	    countryCallingCodeByCountryCode.put("359", "bg");   // Bulgaria - BG
	    countryCallingCodeByCountryCode.put("973", "bh");   // Bahrain
	    countryCallingCodeByCountryCode.put("257", "bi");  // Burundi
	    countryCallingCodeByCountryCode.put("229", "bj");   // Benin
	    countryCallingCodeByCountryCode.put("1", "bm");   // Bermuda
	    countryCallingCodeByCountryCode.put("673", "bn");   // Brunei
	    countryCallingCodeByCountryCode.put("591", "bo");   // Bolivia
	    countryCallingCodeByCountryCode.put("55", "br");   // Brazil - BR
	    countryCallingCodeByCountryCode.put("1", "bs");   // Bahamas
	    countryCallingCodeByCountryCode.put("975", "bt");   // Bhutan
	    countryCallingCodeByCountryCode.put("267", "bw");   // Botswana
	    countryCallingCodeByCountryCode.put("375", "by");   // Belarus
	    countryCallingCodeByCountryCode.put("501", "bz");   // Belize
	    countryCallingCodeByCountryCode.put("1", "ca");  // Canada - CA
	    countryCallingCodeByCountryCode.put("243", "cd");   // Congo - Kinshasa
	    countryCallingCodeByCountryCode.put("236", "cf");   // Central African Republic
	    countryCallingCodeByCountryCode.put("242", "cg");   // Congo
	    countryCallingCodeByCountryCode.put("41", "ch");   // Switzerland - CH
	    countryCallingCodeByCountryCode.put("225", "ci");   // Ivory Coast (Côte d'Ivoire)
	    countryCallingCodeByCountryCode.put("682", "ck");   // Cook Islands
	    countryCallingCodeByCountryCode.put("56", "cl");   // Chile - CL
	    countryCallingCodeByCountryCode.put("237", "cm");   // Cameroon
	    countryCallingCodeByCountryCode.put("86", "cn");   // China
	    countryCallingCodeByCountryCode.put("57", "co");  // Colombia - CO
	    countryCallingCodeByCountryCode.put("506", "cr");   // Costa Rica
	    countryCallingCodeByCountryCode.put("53", "cu");   // Cuba
	    countryCallingCodeByCountryCode.put("238", "cv");   // Cape Verde
	    countryCallingCodeByCountryCode.put("357", "cy");   // Cyprus
	    countryCallingCodeByCountryCode.put("420", "cz");  // Czech Republic
	    countryCallingCodeByCountryCode.put("49", "de");  // Germany - DE
	    countryCallingCodeByCountryCode.put("253", "dj");   // Djibouti
	    countryCallingCodeByCountryCode.put("45", "dk");   // Denmark - DK
	    countryCallingCodeByCountryCode.put("1", "dm");   // Dominica
	    countryCallingCodeByCountryCode.put("1", "do");  // Dominican Republic - DO
	    countryCallingCodeByCountryCode.put("213", "dz");   // Algeria
	    countryCallingCodeByCountryCode.put("593", "ec");   // Ecuador
	    countryCallingCodeByCountryCode.put("372", "ee");   // Estonia - EE
	    countryCallingCodeByCountryCode.put("20", "eg");   // Egypt - EG
	    countryCallingCodeByCountryCode.put("291", "er");   // Eritrea
	    countryCallingCodeByCountryCode.put("34", "es");  // Spain - ES
	    countryCallingCodeByCountryCode.put("251", "et");   // Ethiopia
	    countryCallingCodeByCountryCode.put("358", "fi");   // Finland - FI
	    countryCallingCodeByCountryCode.put("679", "fj");   // Fiji
	    countryCallingCodeByCountryCode.put("500", "fk");   // Falkland Islands (Malvinas)
	    countryCallingCodeByCountryCode.put("691", "fm");   // Micronesia
	    countryCallingCodeByCountryCode.put("298", "fo");   // Faroe Islands
	    countryCallingCodeByCountryCode.put("33", "fr");  // France - FR
	    countryCallingCodeByCountryCode.put("241", "ga");   // Gabon
	    countryCallingCodeByCountryCode.put("44", "gb");  // United Kingdom - GB
	    countryCallingCodeByCountryCode.put("1", "gd");   // Grenada
	    countryCallingCodeByCountryCode.put("995", "ge");   // Georgia
	    countryCallingCodeByCountryCode.put("594", "gf");   // French Guiana
	    countryCallingCodeByCountryCode.put("233", "gh");   // Ghana
	    countryCallingCodeByCountryCode.put("350", "gi");   // Gibraltar
	    countryCallingCodeByCountryCode.put("299", "gl");   // Greenland
	    countryCallingCodeByCountryCode.put("220", "gm");   // Gambia
	    countryCallingCodeByCountryCode.put("224", "gn");   // Guinea
	    countryCallingCodeByCountryCode.put("590", "gp");   // Guadeloupe
	    countryCallingCodeByCountryCode.put("240", "gq");   // Equatorial Guinea
	    countryCallingCodeByCountryCode.put("30", "gr");  // Greece - GR
	    countryCallingCodeByCountryCode.put("502", "gt");   // Guatemala
	    countryCallingCodeByCountryCode.put("1", "gu");   // Guam
	    countryCallingCodeByCountryCode.put("245", "gw");   // Guinea-Bissau
	    countryCallingCodeByCountryCode.put("592", "gy");   // Guyana
	    countryCallingCodeByCountryCode.put("852", "hk");   // Hong Kong
	    countryCallingCodeByCountryCode.put("504", "hn");   // Honduras
	    countryCallingCodeByCountryCode.put("385", "hr");   // Croatia
	    countryCallingCodeByCountryCode.put("509", "ht");   // Haiti
	    countryCallingCodeByCountryCode.put("36", "hu");   // Hungary - HU
	    countryCallingCodeByCountryCode.put("62", "id");   // Indonesia - ID
	    countryCallingCodeByCountryCode.put("353", "ie");   // Ireland - IE
	    countryCallingCodeByCountryCode.put("972", "il");   // Israel - IL
	    countryCallingCodeByCountryCode.put("91", "in");   // India - IN
	    countryCallingCodeByCountryCode.put("246", "io");   // British Indian Ocean Territory
	    countryCallingCodeByCountryCode.put("964", "iq");   // Iraq
	    countryCallingCodeByCountryCode.put("98", "ir");   // Iran, Islamic Republic of
	    countryCallingCodeByCountryCode.put("354", "is");   // Iceland
	    countryCallingCodeByCountryCode.put("39", "it");   // Italy - IT
	    countryCallingCodeByCountryCode.put("1", "jm");   // Jamaica
	    countryCallingCodeByCountryCode.put("962", "jo");   // Jordan
	    countryCallingCodeByCountryCode.put("81", "jp");   // Japan - JP
	    countryCallingCodeByCountryCode.put("254", "ke");   // Kenya
	    countryCallingCodeByCountryCode.put("996", "kg");   // Kyrgyzstan
	    countryCallingCodeByCountryCode.put("855", "kh");  // Cambodia
	    countryCallingCodeByCountryCode.put("686", "ki");   // Kiribati
	    countryCallingCodeByCountryCode.put("269", "km");   // Comoros
	    countryCallingCodeByCountryCode.put("1", "kn");   // Saint Kitts and Nevis
	    countryCallingCodeByCountryCode.put("850", "kp");  // North Korea
	    countryCallingCodeByCountryCode.put("82", "kr");   // Korea, Republic of
	    countryCallingCodeByCountryCode.put("965", "kw");  // Kuwait
	    countryCallingCodeByCountryCode.put("1", "ky");   // Cayman Islands
	    countryCallingCodeByCountryCode.put("7", "kz");    // Kazakhstan
	    countryCallingCodeByCountryCode.put("856", "la");   // Lao People's Democratic Republic
	    countryCallingCodeByCountryCode.put("961", "lb");   // Lebanon
	    countryCallingCodeByCountryCode.put("1", "lc");   // Saint Lucia
	    countryCallingCodeByCountryCode.put("423", "li");   // Liechtenstein
	    countryCallingCodeByCountryCode.put("94", "lk");  // Sri Lanka
	    countryCallingCodeByCountryCode.put("231", "lr");   // Liberia
	    countryCallingCodeByCountryCode.put("266", "ls");   // Lesotho
	    countryCallingCodeByCountryCode.put("370", "lt");   // Lithuania - LT
	    countryCallingCodeByCountryCode.put("352", "lu");   // Luxembourg
	    countryCallingCodeByCountryCode.put("371", "lv");   // Latvia - LV
	    countryCallingCodeByCountryCode.put("218", "ly");   // Libya
	    countryCallingCodeByCountryCode.put("212", "ma");   // Morocco
	    countryCallingCodeByCountryCode.put("377", "mc");   // Monaco
	    countryCallingCodeByCountryCode.put("373", "md");   // Moldova
	    countryCallingCodeByCountryCode.put("382", "me");   // Montenegro
	    countryCallingCodeByCountryCode.put("261", "mg");   // Madagascar
	    countryCallingCodeByCountryCode.put("692", "mh");   // Marshall Islands
	    countryCallingCodeByCountryCode.put("389", "mk");   // Macedonia
	    countryCallingCodeByCountryCode.put("223", "ml");   // Mali
	    countryCallingCodeByCountryCode.put("95", "mm");   // Myanmar
	    countryCallingCodeByCountryCode.put("976", "mn");   // Mongolia
	    countryCallingCodeByCountryCode.put("853", "mo");  // Macao
	    countryCallingCodeByCountryCode.put("1", "mp");   // Northern Mariana Islands
	    countryCallingCodeByCountryCode.put("596", "mq");   // Martinique
	    countryCallingCodeByCountryCode.put("222", "mr");   // Mauritania
	    countryCallingCodeByCountryCode.put("1", "ms");   // Montserrat
	    countryCallingCodeByCountryCode.put("356", "mt");   // Malta
	    countryCallingCodeByCountryCode.put("230", "mu");   // Mauritius
	    countryCallingCodeByCountryCode.put("960", "mv");   // Maldives
	    countryCallingCodeByCountryCode.put("265", "mw");   // Malawi
	    countryCallingCodeByCountryCode.put("52", "mx");   // Mexico - MX
	    countryCallingCodeByCountryCode.put("60", "my");  // Malaysia - MY
	    countryCallingCodeByCountryCode.put("258", "mz");   // Mozambique
	    countryCallingCodeByCountryCode.put("264", "na");   // Namibia
	    countryCallingCodeByCountryCode.put("687", "nc");   // New Caledonia
	    countryCallingCodeByCountryCode.put("227", "ne");   // Niger
	    countryCallingCodeByCountryCode.put("234", "ng");  // Nigeria
	    countryCallingCodeByCountryCode.put("505", "ni");   // Nicaragua
	    countryCallingCodeByCountryCode.put("31", "nl");  // Netherlands - NL
	    countryCallingCodeByCountryCode.put("47", "no");  // Norway - NO
	    countryCallingCodeByCountryCode.put("977", "np");   // Nepal
	    countryCallingCodeByCountryCode.put("674", "nr");   // Nauru
	    countryCallingCodeByCountryCode.put("683", "nu");   // Niue
	    countryCallingCodeByCountryCode.put("64", "nz");   // New Zealand - NZ
	    countryCallingCodeByCountryCode.put("968", "om");   // Oman
	    countryCallingCodeByCountryCode.put("507", "pa");   // Panama
	    countryCallingCodeByCountryCode.put("51", "pe"); // Peru - PE
	    countryCallingCodeByCountryCode.put("689", "pf");   // French Polynesia
	    countryCallingCodeByCountryCode.put("675", "pg");   // Papua New Guinea
	    countryCallingCodeByCountryCode.put("63", "ph");   // Philippines - PH
	    countryCallingCodeByCountryCode.put("92", "pk");  // Pakistan
	    countryCallingCodeByCountryCode.put("48", "pl");  // Poland - PL
	    countryCallingCodeByCountryCode.put("508", "pm");   // St. Pierre and Miquelon
	    countryCallingCodeByCountryCode.put("1", "pr");  // Puerto Rico - PR
	    countryCallingCodeByCountryCode.put("970", "ps");   // Palestinian Territory
	    countryCallingCodeByCountryCode.put("351", "pt");   // Portugal
	    countryCallingCodeByCountryCode.put("680", "pw");   // Palau
	    countryCallingCodeByCountryCode.put("595", "py");   // Paraguay
	    countryCallingCodeByCountryCode.put("974", "qa");   // Qatar
	    countryCallingCodeByCountryCode.put("262", "re");   // Réunion
	    countryCallingCodeByCountryCode.put("40", "ro");   // Romania - RO
	    countryCallingCodeByCountryCode.put("381", "rs");   // Serbia (Srbija)
	    countryCallingCodeByCountryCode.put("7", "ru");  // Russia RU
	    countryCallingCodeByCountryCode.put("250", "rw");   // Rwanda
	    countryCallingCodeByCountryCode.put("966", "sa");  // Saudi Arabia
	    countryCallingCodeByCountryCode.put("677", "sb");   // Solomon Islands
	    countryCallingCodeByCountryCode.put("248", "sc");   // Seychelles
	    countryCallingCodeByCountryCode.put("249", "sd");   // Sudan
	    countryCallingCodeByCountryCode.put("46", "se");  // Sweden - SE
	    countryCallingCodeByCountryCode.put("65", "sg");  // Singapore - SG
	    countryCallingCodeByCountryCode.put("290", "sh");   // Saint Helena
	    countryCallingCodeByCountryCode.put("386", "si");   // Slovenia
	    countryCallingCodeByCountryCode.put("421", "sk");   // Slovakia
	    countryCallingCodeByCountryCode.put("232", "sl");   // Sierra Leone
	    countryCallingCodeByCountryCode.put("378", "sm");   // San Marino
	    countryCallingCodeByCountryCode.put("221", "sn");   // Senegal
	    countryCallingCodeByCountryCode.put("252", "so");   // Somalia
	    countryCallingCodeByCountryCode.put("597", "sr");   // Suriname
	    countryCallingCodeByCountryCode.put("239", "st");   // São Tomé and Príncipe
	    countryCallingCodeByCountryCode.put("503", "sv");   // El Salvador - SV
	    countryCallingCodeByCountryCode.put("1", "sx");   // Sint Maarten
	    countryCallingCodeByCountryCode.put("963", "sy");   // Syria, Arab Rep.
	    countryCallingCodeByCountryCode.put("268", "sz");   // Swaziland
	    countryCallingCodeByCountryCode.put("1", "tc");
	    countryCallingCodeByCountryCode.put("235", "td");   // Chad
	    countryCallingCodeByCountryCode.put("228", "tg");   // Togo
	    countryCallingCodeByCountryCode.put("66", "th");   // Thailand - TH
	    countryCallingCodeByCountryCode.put("992", "tj");   // Tajikistan
	    countryCallingCodeByCountryCode.put("690", "tk");   // Tokelau
	    countryCallingCodeByCountryCode.put("993", "tm");   // Turkmenistan
	    countryCallingCodeByCountryCode.put("216", "tn");   // Tunisia
	    countryCallingCodeByCountryCode.put("676", "to");   // Tonga
	    countryCallingCodeByCountryCode.put("90", "tr");  // Turkey
	    countryCallingCodeByCountryCode.put("1", "tt");   // Trinidad & Tobago
	    countryCallingCodeByCountryCode.put("688", "tv");   // Tuvalu
	    countryCallingCodeByCountryCode.put("886", "tw");  // Taiwan
	    countryCallingCodeByCountryCode.put("255", "tz");   // Tanzania
	    countryCallingCodeByCountryCode.put("380", "ua");   // Ukraine - UA
	    countryCallingCodeByCountryCode.put("256", "ug");   // Uganda
	    countryCallingCodeByCountryCode.put("44", "gb");  // United Kingdom - GB
	    countryCallingCodeByCountryCode.put("1", "us");  // United States - US
	    countryCallingCodeByCountryCode.put("598", "uy");   // Uruguay
	    countryCallingCodeByCountryCode.put("998", "uz");   // Uzbekistan
	    countryCallingCodeByCountryCode.put("379", "va");   // Holy See (Vatican City State)
	    countryCallingCodeByCountryCode.put("1", "vc");
	    countryCallingCodeByCountryCode.put("58", "ve");
	    countryCallingCodeByCountryCode.put("1", "vg");   // Virgin Islands (British)
	    countryCallingCodeByCountryCode.put("1", "vi");   // Virgin Islands (U.S)
	    countryCallingCodeByCountryCode.put("84", "vn");   // Vietnam
	    countryCallingCodeByCountryCode.put("678", "vu");   // Vanuatu
	    countryCallingCodeByCountryCode.put("681", "wf");   // Wallis and Futuna
	    countryCallingCodeByCountryCode.put("685", "ws");   // Samoa
	    countryCallingCodeByCountryCode.put("967", "ye");  // Yemen
	    countryCallingCodeByCountryCode.put("27", "za");  // South Africa
	    countryCallingCodeByCountryCode.put("260", "zm");   // Zambia
	    countryCallingCodeByCountryCode.put("263", "zw");   // Zimbabwe
	}
	
	/**
	 * A list of county abbreviations to real country names
	 */
	private static final Map<String, String> countryCodeByName;
	static {
		// Keys are upper-case abbreviations, the same form getCountryAbv returns. Lookups in a
		// HashMap match keys exactly, including case and spaces.
		countryCodeByName = new HashMap<String, String>();
	
		countryCodeByName.put("AF","Afghanistan");
		countryCodeByName.put("AL","Albania");
		countryCodeByName.put("DZ","Algeria");
		countryCodeByName.put("AS","American Samoa");
		countryCodeByName.put("AD","Andorra");
		countryCodeByName.put("AO","Angola");
		countryCodeByName.put("AI","Anguilla");
		countryCodeByName.put("AQ","Antarctica");
		countryCodeByName.put("AG","Antigua and Barbuda");
		countryCodeByName.put("AR","Argentina");
		countryCodeByName.put("AM","Armenia");
		countryCodeByName.put("AW","Aruba");
		countryCodeByName.put("AU","Australia");
		countryCodeByName.put("AT","Austria");
		countryCodeByName.put("AZ","Azerbaijan");
		countryCodeByName.put("BS","Bahamas");
		countryCodeByName.put("BH","Bahrain");
		countryCodeByName.put("BD","Bangladesh");
		countryCodeByName.put("BB","Barbados");
		countryCodeByName.put("BY","Belarus");
		countryCodeByName.put("BE","Belgium");
		countryCodeByName.put("BZ","Belize");
		countryCodeByName.put("BJ","Benin");
		countryCodeByName.put("BM","Bermuda");
		countryCodeByName.put("BT","Bhutan");
		countryCodeByName.put("BO","Bolivia");
		countryCodeByName.put("BA","Bosnia and Herzegovina");
		countryCodeByName.put("BW","Botswana");
		countryCodeByName.put("BR","Brazil");
		countryCodeByName.put("IO","British Indian Ocean Territory");
		countryCodeByName.put("VG","British Virgin Islands");
		countryCodeByName.put("BN","Brunei");
		countryCodeByName.put("BG","Bulgaria");
		countryCodeByName.put("BF","Burkina Faso");
		countryCodeByName.put("BI","Burundi");
		countryCodeByName.put("KH","Cambodia");
		countryCodeByName.put("CM","Cameroon");
		countryCodeByName.put("CA","Canada");
		countryCodeByName.put("CV","Cape Verde");
		countryCodeByName.put("KY","Cayman Islands");
		countryCodeByName.put("CF","Central African Republic");
		countryCodeByName.put("TD","Chad");
		countryCodeByName.put("CL","Chile");
		countryCodeByName.put("CN","China");
		countryCodeByName.put("CX","Christmas Island");
		countryCodeByName.put("CC","Cocos Islands");
		countryCodeByName.put("CO","Colombia");
		countryCodeByName.put("KM","Comoros");
		countryCodeByName.put("CK","Cook Islands");
		countryCodeByName.put("CR","Costa Rica");
		countryCodeByName.put("HR","Croatia");
		countryCodeByName.put("CU","Cuba");
		countryCodeByName.put("CW","Curacao");
		countryCodeByName.put("CY","Cyprus");
		countryCodeByName.put("CZ","Czech Republic");
		countryCodeByName.put("CD","Democratic Republic of the Congo");
		countryCodeByName.put("DK","Denmark");
		countryCodeByName.put("DJ","Djibouti");
		countryCodeByName.put("DM","Dominica");
		countryCodeByName.put("DO","Dominican Republic");
		countryCodeByName.put("TL","East Timor");
		countryCodeByName.put("EC","Ecuador");
		countryCodeByName.put("EG","Egypt");
		countryCodeByName.put("SV","El Salvador");
		countryCodeByName.put("GQ","Equatorial Guinea");
		countryCodeByName.put("ER","Eritrea");
		countryCodeByName.put("EE","Estonia");
		countryCodeByName.put("ET","Ethiopia");
		countryCodeByName.put("FK","Falkland Islands");
		countryCodeByName.put("FO","Faroe Islands");
		countryCodeByName.put("FJ","Fiji");
		countryCodeByName.put("FI","Finland");
		countryCodeByName.put("FR","France");
		countryCodeByName.put("PF","French Polynesia");
		countryCodeByName.put("GA","Gabon");
		countryCodeByName.put("GM","Gambia");
		countryCodeByName.put("GE","Georgia");
		countryCodeByName.put("DE","Germany");
		countryCodeByName.put("GH","Ghana");
		countryCodeByName.put("GI","Gibraltar");
		countryCodeByName.put("GR","Greece");
		countryCodeByName.put("GL","Greenland");
		countryCodeByName.put("GD","Grenada");
		countryCodeByName.put("GU","Guam");
		countryCodeByName.put("GT","Guatemala");
		countryCodeByName.put("GG","Guernsey");
		countryCodeByName.put("GN","Guinea");
		countryCodeByName.put("GW","Guinea-Bissau");
		countryCodeByName.put("GY","Guyana");
		countryCodeByName.put("HT","Haiti");
		countryCodeByName.put("HN","Honduras");
		countryCodeByName.put("HK","Hong Kong");
		countryCodeByName.put("HU","Hungary");
		countryCodeByName.put("IS","Iceland");
		countryCodeByName.put("IN","India");
		countryCodeByName.put("ID","Indonesia");
		countryCodeByName.put("IR","Iran");
		countryCodeByName.put("IQ","Iraq");
		countryCodeByName.put("IE","Ireland");
		countryCodeByName.put("IM","Isle of Man");
		countryCodeByName.put("IL","Israel");
		countryCodeByName.put("IT","Italy");
		countryCodeByName.put("CI","Ivory Coast");
		countryCodeByName.put("JM","Jamaica");
		countryCodeByName.put("JP","Japan");
		countryCodeByName.put("JE","Jersey");
		countryCodeByName.put("JO","Jordan");
		countryCodeByName.put("KZ","Kazakhstan");
		countryCodeByName.put("KE","Kenya");
		countryCodeByName.put("KI","Kiribati");
		countryCodeByName.put("XK","Kosovo");
		countryCodeByName.put("KW","Kuwait");
		countryCodeByName.put("KG","Kyrgyzstan");
		countryCodeByName.put("LA","Laos");
		countryCodeByName.put("LV","Latvia");
		countryCodeByName.put("LB","Lebanon");
		countryCodeByName.put("LS","Lesotho");
		countryCodeByName.put("LR","Liberia");
		countryCodeByName.put("LY","Libya");
		countryCodeByName.put("LI","Liechtenstein");
		countryCodeByName.put("LT","Lithuania");
		countryCodeByName.put("LU","Luxembourg");
		countryCodeByName.put("MO","Macau");
		countryCodeByName.put("MK","Macedonia");
		countryCodeByName.put("MG","Madagascar");
		countryCodeByName.put("MW","Malawi");
		countryCodeByName.put("MY","Malaysia");
		countryCodeByName.put("MV","Maldives");
		countryCodeByName.put("ML","Mali");
		countryCodeByName.put("MT","Malta");
		countryCodeByName.put("MH","Marshall Islands");
		countryCodeByName.put("MR","Mauritania");
		countryCodeByName.put("MU","Mauritius");
		countryCodeByName.put("YT","Mayotte");
		countryCodeByName.put("MX","Mexico");
		countryCodeByName.put("FM","Micronesia");
		countryCodeByName.put("MD","Moldova");
		countryCodeByName.put("MC","Monaco");
		countryCodeByName.put("MN","Mongolia");
		countryCodeByName.put("ME","Montenegro");
		countryCodeByName.put("MS","Montserrat");
		countryCodeByName.put("MA","Morocco");
		countryCodeByName.put("MZ","Mozambique");
		countryCodeByName.put("MM","Myanmar");
		countryCodeByName.put("NA","Namibia");
		countryCodeByName.put("NR","Nauru");
		countryCodeByName.put("NP","Nepal");
		countryCodeByName.put("NL","Netherlands");
		countryCodeByName.put("AN","Netherlands Antilles");
		countryCodeByName.put("NC","New Caledonia");
		countryCodeByName.put("NZ","New Zealand");
		countryCodeByName.put("NI","Nicaragua");
		countryCodeByName.put("NE","Niger");
		countryCodeByName.put("NG","Nigeria");
		countryCodeByName.put("NU","Niue");
		countryCodeByName.put("KP","North Korea");
		countryCodeByName.put("MP","Northern Mariana Islands");
		countryCodeByName.put("NO","Norway");
		countryCodeByName.put("OM","Oman");
		countryCodeByName.put("PK","Pakistan");
		countryCodeByName.put("PW","Palau");
		countryCodeByName.put("PS","Palestine");
		countryCodeByName.put("PA","Panama");
		countryCodeByName.put("PG","Papua New Guinea");
		countryCodeByName.put("PY","Paraguay");
		countryCodeByName.put("PE","Peru");
		countryCodeByName.put("PH","Philippines");
		countryCodeByName.put("PN","Pitcairn");
		countryCodeByName.put("PL","Poland");
		countryCodeByName.put("PT","Portugal");
		countryCodeByName.put("PR","Puerto Rico");
		countryCodeByName.put("QA","Qatar");
		countryCodeByName.put("CG","Republic of the Congo");
		countryCodeByName.put("RE","Reunion");
		countryCodeByName.put("RO","Romania");
		countryCodeByName.put("RU","Russia");
		countryCodeByName.put("RW","Rwanda");
		countryCodeByName.put("BL","Saint Barthelemy");
		countryCodeByName.put("SH","Saint Helena");
		countryCodeByName.put("KN ","Saint Kitts and Nevis");
		countryCodeByName.put("LC","Saint Lucia");
		countryCodeByName.put("MF","Saint Martin");
		countryCodeByName.put("PM","Saint Pierre and Miquelon");
		countryCodeByName.put("VC","Saint Vincent and the Grenadines");
		countryCodeByName.put("WS","Samoa");
		countryCodeByName.put("SM","San Marino");
		countryCodeByName.put("ST","Sao Tome and Principe");
		countryCodeByName.put("SA","Saudi Arabia");
		countryCodeByName.put("SN","Senegal");
		countryCodeByName.put("RS","Serbia");
		countryCodeByName.put("SC","Seychelles");
		countryCodeByName.put("SL","Sierra Leone");
		countryCodeByName.put("SG","Singapore");
		countryCodeByName.put("SX","Sint Maarten");
		countryCodeByName.put("SK","Slovakia");
		countryCodeByName.put("SI","Slovenia");
		countryCodeByName.put("SB","Solomon Islands");
		countryCodeByName.put("SO","Somalia");
		countryCodeByName.put("ZA","South Africa");
		countryCodeByName.put("KR","South Korea");
		countryCodeByName.put("SS","South Sudan");
		countryCodeByName.put("ES","Spain");
		countryCodeByName.put("LK","Sri Lanka");
		countryCodeByName.put("SD","Sudan");
		countryCodeByName.put("SR","Suriname");
		countryCodeByName.put("SJ","Svalbard and Jan Mayen");
		countryCodeByName.put("SZ","Swaziland");
		countryCodeByName.put("SE","Sweden");
		countryCodeByName.put("CH","Switzerland");
		countryCodeByName.put("SY","Syria");
		countryCodeByName.put("TW","Taiwan");
		countryCodeByName.put("TJ","Tajikistan");
		countryCodeByName.put("TZ","Tanzania");
		countryCodeByName.put("TH","Thailand");
		countryCodeByName.put("TG","Togo");
		countryCodeByName.put("TK","Tokelau");
		countryCodeByName.put("TO","Tonga");
		countryCodeByName.put("TT","Trinidad and Tobago");
		countryCodeByName.put("TN","Tunisia");
		countryCodeByName.put("TR","Turkey");
		countryCodeByName.put("TM","Turkmenistan");
		countryCodeByName.put("TC","Turks and Caicos Islands");
		countryCodeByName.put("TV","Tuvalu");
		countryCodeByName.put("VI","U.S. Virgin Islands");
		countryCodeByName.put("UG","Uganda");
		countryCodeByName.put("UA","Ukraine");
		countryCodeByName.put("AE","United Arab Emirates");
		countryCodeByName.put("GB ","United Kingdom");
		countryCodeByName.put("US","United States");
		countryCodeByName.put("UY","Uruguay");
		countryCodeByName.put("UZ","Uzbekistan");
		countryCodeByName.put("VU","Vanuatu");
		countryCodeByName.put("VA","Vatican");
		countryCodeByName.put("VE","Venezuela");
		countryCodeByName.put("VN","Vietnam");
		countryCodeByName.put("WF","Wallis and Futuna");
		countryCodeByName.put("EH ","Western Sahara");
		countryCodeByName.put("E","Yemen");
		countryCodeByName.put("ZM","Zambia");
		countryCodeByName.put("ZW","Zimbabwe");
	}
	
}
