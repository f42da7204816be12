/*
 * Builds the JSON request bodies the app sends to an alert-forwarding web service, and performs
 * the authentication each body carries. Each public builder obtains its AUTH value from
 * getAuthToken, which makes three requests over one cookie-sharing HTTP context: it fetches a
 * server challenge, logs in with an HMAC of that challenge and the PIN, then exchanges the login
 * token for a scoped one. The login step also stores the owner id in the static _ownerID, so any
 * builder that writes OWNER must call getAuthToken first. runRequest posts a finished body to
 * BASE_URL and reduces the reply to a JSON object. The remaining helpers store and read the push
 * registration id and supply the checksum, user agent and device id.
 */
package com.rendavo.android.mobileassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Log;

import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONArrayInstrumentation;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import daldario.common.crypto.HashUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static and the class keeps one piece of mutable state, _ownerID, so results
 * depend on the order in which the static methods are called.
 */
@Instrumented
public class KronosAuthenticationUtils {
    private static final String TAG = "KRONOS_MANAGER";
    private static final String DEVICE_TYPE = "ANDROID";
    private static final String APP_KEY = "itc2";
    /**
     * Written only by getAuthToken after a successful login, and read by the builders and by
     * getExchangeJSON; it keeps the value from the last successful login, or 0 before any.
     */
    private static int _ownerID;
    public static final String SELECTED_ITEMS = "selectedItems";

    public static final String CONFERENCE_CODE = "confCode";
    public static final String CONTENT_TYPE = "application/json";

    public static final String OWNER_ID = "ownerId";

    public static final String LEADER_PIN = "leaderPin";

    /**
     * Endpoint that runRequest posts finished request bodies to.
     */
    public static final String BASE_URL = "http://203.0.113.10:9090/atlas/kronosalertforwarder/kronoswsapi";

    /**
     * Used twice in getAuthToken: first for the challenge request, with strLogin in the query,
     * then for the login form post.
     */
    public static final String DEMETER_AUTHENTICATE_URL = "https://auth.example/gcc/ext_api/gmcauthenticateuser.do";

    /**
     * Target of the third authentication step, which posts the JSON built by getExchangeJSON.
     */
    public static final String EXCHANGE_URL = "https://auth.example/gcc/ext_api/exchangeTokens.do";

    public static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    /**
     * Returns null without any network call when no valid registration id is stored, because the
     * token check runs before getAuthToken. Any exception leaves the object with whatever fields
     * were set so far.
     */
    public static JSONObject getRegistrationJSON(Context context, String extensionID, String conferenceCode) {
        JSONObject registrationJSONObject = new JSONObject();
        try {
            JSONObject device = new JSONObject();
            device.put("TYPE", DEVICE_TYPE);
            device.put("ID", getDeviceID(context));
            String deviceToken = getDeviceToken(context);
            if (!deviceToken.isEmpty()) {
                device.put("TOKEN", deviceToken);
            } else {
                return null;
            }
            registrationJSONObject.put("DEVICE", device);

            // AUTH must be computed before OWNER, because getAuthToken refreshes _ownerID as a
            // side effect; if authentication fails, AUTH is an empty string and OWNER keeps the
            // previous value.
            registrationJSONObject.put("AUTH", getAuthToken(extensionID, conferenceCode, false, false, context));

            registrationJSONObject.put("APPKEY", APP_KEY);
            registrationJSONObject.put("OWNER", _ownerID);
        } catch (Exception e) {
        }
        return registrationJSONObject;
    }

    /**
     * Flat body for the older registration format, using the token kept under registrationKey in
     * the c2dmPref preferences. Returns null when that token is empty.
     */
    public  static  JSONObject  getDeprecatedJSON(Context context, String extensiontID, String  confCode) {
        JSONObject JSON_Object = new JSONObject();
        try {

            JSON_Object.put("CONFERENCE_CODE", confCode);

            // The flags ask getExchangeJSON to scope the token to a conference code rather than to
            // the owner.
            JSON_Object.put("AUTH", getAuthToken(confCode, extensiontID, true, false, context));
            JSON_Object.put("APPKEY", APP_KEY);
            JSON_Object.put("DEVICE_TYPE", DEVICE_TYPE);
            JSON_Object.put("DEVICE_ID",getDeviceID(context));
            String c2dmToken = getC2DMToken(context);
            if (!c2dmToken.isEmpty()) {
                JSON_Object.put("TOKEN", c2dmToken);
            } else {
                return null;
            }
        } catch (Exception Ex) {

        }
        return JSON_Object;
    }

    /**
     * Wraps the request under SET_LOCALE_FOR_DEVICE. The exchanged token is requested for the
     * device, so the token resource holds the CRC32 of the registration id.
     */
    public static JSONObject getLocaleJSON(Context context, String conferenceCode, String selectedItems) {
        JSONObject locale = new JSONObject();

        try {
            JSONObject requestObject = new JSONObject();
            JSONObject device = new JSONObject();
            device.put("TYPE", DEVICE_TYPE);
            // Unlike getRegistrationJSON, an empty registration id is sent as-is rather than
            // aborting the request.
            device.put("TOKEN", getDeviceToken(context));

            requestObject.put("DEVICE", device);
            requestObject.put("APPKEY", APP_KEY);
            requestObject.put("AUTH", getAuthToken(conferenceCode, selectedItems, false, true, context));
            // Language code of the device's default locale, for example "en" for an English
            // locale.
            requestObject.put("LANG", Locale.getDefault().getLanguage());
            locale.put("SET_LOCALE_FOR_DEVICE", requestObject);
        } catch (Exception Ex) {

        }
        return locale;
    }
    /**
     * Body under GET_NOTIFICATION_PREFERENCES; AUTH is put before OWNER so that OWNER carries the
     * owner id from this login.
     */
    public static  JSONObject getNotificationPrefsJSON(String displayName, String  conferenceCode, Context context){
        JSONObject notificationPrefs= new JSONObject();
        try
        {
            JSONObject getPrefs = new JSONObject();
            getPrefs.put("AUTH", getAuthToken(displayName, conferenceCode, false, false, context));
            getPrefs.put("OWNER", _ownerID);
            notificationPrefs.put("GET_NOTIFICATION_PREFERENCES", getPrefs);

        }
        catch(Exception Ex)
        {

        }
        return notificationPrefs;
    }
    /**
     * selectedPrefs needs at least three entries, in the order security, service notifications,
     * recording; a shorter array throws inside the try, and the method returns an empty object.
     */
    public  static  JSONObject  getUpdateNotificationPrefsJSON(String displayName, String  LeaderPIN, boolean [] selectedPrefs, Context context){
        JSONObject setPrefs= new JSONObject();

        try
        {
            JSONObject updatePrefs= new JSONObject();
            JSONObject prefs= new JSONObject();

            prefs.put("Security", selectedPrefs[0]);
            prefs.put("Service Notifications", selectedPrefs[1]);
            prefs.put("Recording", selectedPrefs[2]);

            updatePrefs.put("AUTH", getAuthToken(displayName, LeaderPIN, false, false, context));
            updatePrefs.put("OWNER", _ownerID);
            updatePrefs.put("PREFERENCES", prefs);

            setPrefs.put("SET_NOTIFICATION_PREFERENCES", updatePrefs);

        }
        catch(Exception Ex)
        {

        }
        return setPrefs;
    }

    // Creates JSON Object for the exchange step.
    private static JSONObject getExchangeJSON(Context context, String authToken, String displayName, Boolean isConfCode , Boolean isDeviceToken)
    {
        // Generate the JSON to perform the exchange step
        JSONObject getExchange = new JSONObject();
        try
        {
            // The request holds one operation named operation1; getAuthToken looks for that same
            // name in an array reply to find the token.
            JSONArray operations = new JSONArray();
            JSONObject operation = new JSONObject();

            JSONObject tokenExchange = new JSONObject();

            tokenExchange.put("version", 3);
            tokenExchange.put("system", "kaf");

            JSONArray tokenResources = new JSONArray();
            JSONObject tokenResource = new JSONObject();
            // The token scope is chosen in priority order: device token, then conference code,
            // then owner. For example, getLocaleJSON (isConfCode false, isDeviceToken true) yields
            // a deviceToken resource here, while the ownerId branch below is used for the auth
            // resource.
            if(isDeviceToken)
                tokenResource.put("deviceToken",getCheckSum(getDeviceToken(context)));
            else if(isConfCode)
                tokenResource.put("confCode", displayName);
            else{
                // Reads the owner id that getAuthToken stored just before building this request.
                tokenResource.put("ownerId", String.valueOf(_ownerID));
            }

            tokenResources.put(tokenResource);

            tokenExchange.put("resources", tokenResources);
            tokenExchange.put("duration", 26);

            JSONObject auth = new JSONObject();

            auth.put("system", "lbl");
            auth.put("token", authToken);

            JSONArray authResources = new JSONArray();
            JSONObject authResource = new JSONObject();

            authResource.put("resource", "*");

            // The auth resource depends only on isConfCode, so a device-token request still proves
            // ownership through ownerId.
            if(isConfCode){
                authResource.put("confCode", displayName);
            }else{
                authResource.put("ownerId", String.valueOf(_ownerID));
            }

            authResources.put(authResource);

            auth.put("resources", authResources);

            operation.put("name", "operation1");
            operation.put("token", tokenExchange);
            operation.put("auth", auth);

            operations.put(operation);

            getExchange.put("operations", operations);
        }
        catch(Exception Ex)
        {

        }

        return getExchange;
    }

    // Run the specified request and return the results
    public static JSONObject runRequest(JSONObject request)
    {
        // Stays null when reading or parsing the reply fails, so callers must check for null.
        JSONObject rval = null;

        // Send off the POST command
        StringBuilder jsonString = new StringBuilder();
        // A new client is created on each call and its connection manager is shut down in the
        // finally block, so nothing is reused between calls.
        MMHttpClientPinned httpClient = new MMHttpClientPinned();
        BufferedReader br = null;
        try {
            HttpPost httpPost = new HttpPost(BASE_URL);

            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "*/*");

            StringEntity se = null;

            // convert JSONObject to JSON to String
            if (request instanceof JSONObject) {
                se = new StringEntity(JSONObjectInstrumentation.toString(request));
            } else {
                se = new StringEntity(request.toString());
            }

            se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));

            httpPost.setEntity(se);

            HttpResponse response = null;
            if (httpClient instanceof HttpClient) {
                response = ApacheInstrumentation.execute((HttpClient) httpClient, httpPost);
            } else {
                response = httpClient.execute(httpPost);
            }

            InputStream in = response.getEntity().getContent();
            InputStreamReader isr = new InputStreamReader(in, "UTF-8");
            br = new BufferedReader(isr);
            String line = null;
            // Lines are rejoined with a newline each, which keeps the body parseable as JSON.
            while ((line = br.readLine()) != null) {
                jsonString.append(line);
                jsonString.append("\n");
            }

            String tString = jsonString.toString();
            // Any reply containing the text SUCCESS anywhere is reduced to {"msg":"success"}; any
            // other reply must be a JSON object, or parsing throws and null is returned.
            if (tString.contains("SUCCESS")) {
                // If success, just return success to main activity
                rval = new JSONObject();
                rval.put("msg", "success");
            } else {
                rval = JSONObjectInstrumentation.init(jsonString.toString());
            }
        } catch (JSONException Ex) {
            Log.d(TAG, "ERROR: Failed to read Post response." + Ex);
        } catch (IOException Ex) {
            Log.d(TAG, "ERROR: Failed to run Post request. " + Ex);
        } finally {
            try {
                if (br != null) br.close();
            } catch (IOException e) {
                Log.d(TAG, "ERROR: Failed to run Post request. " + e);
            }
            // Runs even after an error, so the per-call client's connections are always released.
            httpClient.getConnectionManager().shutdown();
        }
        return rval;
    }

    // =====================================
    // Helper Methods
    // =====================================

    /* Kronos specific authentication function. */
    private static String getAuthToken(String extensionID, String conferenceCode, Boolean isConfCode, Boolean isDeviceToken, Context context) {
        // Any exception at any of the three steps is logged and the method returns an empty
        // string, which the builders then store as AUTH.
        try {
            String sessionID;

            // All three requests share this client and localContext, so cookies set by the
            // challenge request are sent with the login and exchange requests.
            MiniBatHttpClient httpClient = new MiniBatHttpClient(context);

            HttpContext localContext = new BasicHttpContext();
            BasicCookieStore cookieStore = new BasicCookieStore();
            localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

            // Connection timeout of 120000 ms, that is 120 seconds.
            HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 120000);

            String authPath = DEMETER_AUTHENTICATE_URL
                    + "?strLogin=" + URLEncoder.encode(String.valueOf(extensionID), "UTF-8") + "&format=json";
            HttpPost post = new HttpPost(authPath);
            post.addHeader("User-Agent",getUserAgent(context));
            HttpClientParams.setRedirecting(httpClient.getParams(), true);

            HttpResponse response = null;
            if (httpClient instanceof HttpClient) {
                response = ApacheInstrumentation.execute((HttpClient) httpClient, post, localContext);
            } else {
                response = httpClient.execute(post, localContext);
            }

            HttpEntity entity = response.getEntity();
            InputStream is = entity.getContent();

            String serverResponse = convertStreamToString(is);

            JSONObject json = JSONObjectInstrumentation.init(serverResponse);

            // The challenge from this first reply becomes the session part of the HMAC message in
            // pinHasher.
            sessionID = json.getString("ServerChallenge");

            String pinResponse = pinHasher(sessionID, extensionID, conferenceCode);
            // The login form posts to the same endpoint, this time with the fields in the form
            // body rather than in the query.
            String login_api = DEMETER_AUTHENTICATE_URL.replace("?", "");

            HttpPost loginPost = new HttpPost(login_api);

            List<NameValuePair> idSession = new ArrayList<NameValuePair>();

            idSession.add(new BasicNameValuePair("format", "json"));
            idSession.add(new BasicNameValuePair("unicode", "1"));
            idSession.add(new BasicNameValuePair("useragentver",
                    "Android.1.0.0.0"));
            idSession.add(new BasicNameValuePair("strLogin", extensionID));

            // The password is never sent in clear; it is the Base64 HMAC that pinHasher derives
            // from the challenge, the login and the conference code.
            idSession.add(new BasicNameValuePair("strPassword", pinResponse));
            loginPost.addHeader("User-Agent", getUserAgent(context));
            idSession.add(new BasicNameValuePair("bValidateByConfCode", "1"));

            loginPost.setEntity(new UrlEncodedFormEntity(idSession, "UTF_8"));

            HttpResponse respon = null;
            if (httpClient instanceof HttpClient) {
                respon = ApacheInstrumentation.execute((HttpClient) httpClient, loginPost, localContext);
            } else {
                respon = httpClient.execute(loginPost, localContext);
            }

            HttpEntity resEntity = respon.getEntity();
            InputStream inputs = resEntity.getContent();
            String strServerRes = convertStreamToString(inputs);

            JSONObject params_resp = JSONObjectInstrumentation.init(strServerRes);

            String authToken = params_resp.getString("AUTHTOKEN");
            // Overwrites the shared owner id, which getExchangeJSON reads on the next line and the
            // builders read afterwards.
            _ownerID = params_resp.getInt("ownerId");
            HttpPost exchangePost = new HttpPost(EXCHANGE_URL);
            exchangePost.setHeader("Content-Type", "application/json");
            exchangePost.setHeader("Accept", "*/*");
            StringEntity se = null;

            // Generate the JSON to perform the exchange step
            JSONObject exchangeJSON = getExchangeJSON(context, authToken, extensionID, isConfCode, isDeviceToken);
            // convert JSONObject to JSON to String
            if (exchangeJSON instanceof JSONObject) {
                se = new StringEntity(JSONObjectInstrumentation.toString(exchangeJSON));
            } else {
                se = new StringEntity(exchangeJSON.toString());
            }
            se.setContentEncoding(new BasicHeader("Content-Type", "application/json"));

            exchangePost.setEntity(se);

            HttpResponse exchangeResponseStream = null;
            if (httpClient instanceof HttpClient) {
                exchangeResponseStream = ApacheInstrumentation.execute((HttpClient) httpClient, exchangePost, localContext);
            } else {
                exchangeResponseStream = httpClient.execute(exchangePost, localContext);
            }

            HttpEntity exchangeEntity = exchangeResponseStream.getEntity();
            InputStream exchangeInputStream = exchangeEntity.getContent();
            String exchangeResponse = convertStreamToString(exchangeInputStream);
            // Trimming makes the "[" test ignore leading whitespace and the newlines that
            // convertStreamToString adds.
            exchangeResponse = exchangeResponse.trim();

            if (exchangeResponse.startsWith("[")) {
                JSONArray exchangeResult = JSONArrayInstrumentation.init(exchangeResponse);

                // Returns the token of the first element named operation1; if no element matches,
                // the loop ends and the method falls through to the empty-string return.
                for (int i = 0; i < exchangeResult.length(); ++i) {
                    JSONObject singleResult = exchangeResult.getJSONObject(i);

                    if (singleResult.get("name").equals("operation1")) {
                        return singleResult.getString("token");
                    }
                }
            } else {
                JSONObject exchangeResult = JSONObjectInstrumentation.init(exchangeResponse);

                // A single object response is returned whole as the token
                if (exchangeResult instanceof JSONObject) {
                    return JSONObjectInstrumentation.toString(exchangeResult);
                } else {
                    return exchangeResult.toString();
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "ERROR: Failed to run Post request. " + e);
        }

        return "";
    }

    /**
     * Retrieves the CRC32 hash for a given string
     *
     * @param input The string whose hash is to be obtained
     * @return The CRC32 hash for the given input
     */
    public static String getCheckSum(String input) {
        CRC32 checkSum = new CRC32();
        // getBytes uses the platform default charset, so non-ASCII input hashes according to that
        // charset.
        checkSum.update(input.getBytes());
        // Long.toHexString drops leading zeros, so a checksum value of 255 becomes "ff" rather
        // than "000000ff".
        return new String(Long.toHexString(checkSum.getValue()));
    }

    /**
     * Obtains the current registration ID for application on GCM service.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     * registration ID.
     */
    private static String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        // An absent id and a version mismatch both yield "", which getRegistrationJSON treats as
        // having no token.
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        final int isRegisteredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        final int currentVersion = getAppVersion(context);
        if (isRegisteredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private static SharedPreferences getGCMPreferences(Context context) {
        // The file name is the simple class name of the given context, so storeRegistrationId and
        // getRegistrationId must be given contexts of the same class to see the same data.
        return context.getSharedPreferences(context.getClass().getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // A missing package is turned into an unchecked exception, so callers do not handle
            // it.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId   registration ID
     */
    public static void storeRegistrationId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("registration_id", regId);
        editor.putInt("appVersion", appVersion);
        // apply writes asynchronously, but reads through the same SharedPreferences object already
        // see the new values.
        editor.apply();
    }


    private static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Same value as getRegistrationId: empty when no id is stored or the app version has changed.
     */
    public static String getDeviceToken(Context context) {

        return getRegistrationId(context);
    }
    private static String getC2DMToken(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("c2dmPref",Context.MODE_PRIVATE);
        return prefs.getString("registrationKey", "");
    }


    /**
     * Convert stream to string
     *
     * @param is the stream to read; it is closed afterwards
     * @return the stream's content, each line ending in a newline
     */
    private static String convertStreamToString(InputStream is) {
        // Uses the platform default charset; readLine also splits on "\r\n", so "a\r\nb" becomes
        // "a\nb\n".
        BufferedReader reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        try {
            while ((line = reader.readLine()) != null) {
                sb.append((line + "\n"));
            }
        } catch (IOException e) {
            // On a read error the text read so far is returned, and the caller's JSON parse
            // decides whether it is usable.
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return sb.toString();
    }

    private static String getUserAgent(Context mContext){
        // Sent with both authentication posts; it embeds the ANDROID_ID, so requests from one
        // device carry the same user agent.
        return "SampleConfApp_Android/" + "1.0.0.0" + " (userid: " + getDeviceID(mContext) + ")";
    }
    protected static String pinHasher(String ssid, String loginvalue,
                                      String pinvalue) {
        // The HMAC message is "challenge,login", for example "abc,1001" for challenge "abc" and
        // login "1001".
        StringBuffer tempBuffer = new StringBuffer();
        tempBuffer.append(ssid).append(",").append(loginvalue);

        // The key comes from the uppercased md5Hex of the PIN value, passed to hmacKey with the
        // name HmacMD5; the result is hmacBase64 of that key and the message.
        byte[] key = HashUtil.hmacKey(HashUtil.md5Hex(pinvalue).toUpperCase(),
                "HmacMD5");

        String result = HashUtil.hmacBase64(key, tempBuffer.toString());

        return result;
    }
}
