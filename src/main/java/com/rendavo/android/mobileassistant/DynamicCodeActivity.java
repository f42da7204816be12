/*
 * Fetches the rooms list of a user's static conference codes and turns it into nested maps: static
 * code, then unique code, then room to expiry text. getWebrooms does the POST and getWebRoomValues
 * parses its JSON body. restoreWebRoomValues rebuilds the same nesting from the text that toString
 * of such a map produces, with splitMap cutting one brace level at a time. The class holds no
 * state, and all its methods are static.
 */
package com.rendavo.android.mobileassistant;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.util.MMHttpClientPinned;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import http.WebResponse;

/**
 * Dynamic (unique) room codes of the user's static conference codes.
 */
public class DynamicCodeActivity {

	private static final String[] DEBUG_TAGS = { "DynamicCodeActivity", "mm.debug" };

	/**
	 * Fetches and reads the web rooms list: static code to unique room code to a map of room to
	 * expiry (epoch seconds).
	 */
	public static class Webrooms {

		/**
		 * POSTs authToken=accessToken to url. Returns null when the request fails.
		 */
		public static WebResponse getWebrooms(String url, String accessToken) {
			// Each call makes a new pinned client with the app's user agent, and the finally block
			// shuts its connection manager down whether the call returned or threw.
			MMHttpClientPinned client = new MMHttpClientPinned(new RequestParameters(AppClass.getContext()).getUserAgent());
			try {
				List<NameValuePair> data = new ArrayList<NameValuePair>();
				data.add(new BasicNameValuePair("authToken", accessToken));
				HttpPost post = new HttpPost(url);
				post.setHeader("Content-Type", "application/x-www-form-urlencoded");
				post.setEntity(new UrlEncodedFormEntity(data, "UTF-8"));

				HttpResponse response = client.execute(post);
				return new WebResponse(response.getStatusLine().getStatusCode(), EntityUtils.toString(response.getEntity(), "UTF-8"));
			} catch (Exception e) {
				// Any failure, whether in encoding, the network or reading the body, is logged and
				// turned into null, so callers must check for null before passing the result to
				// getWebRoomValues.
				Logger.defaultLogger.logThrown(e, "{0} getWebrooms failed: {1}", DEBUG_TAGS[0], e.getMessage());
				return null;
			} finally {
				client.getConnectionManager().shutdown();
			}
		}

		/**
		 * The body is the JSON object {"staticCode": {"uniqueCode": {"room": "expiry"}}}. A failed
		 * request or unreadable body gives an empty map.
		 */
		public static Map<String, HashMap<String, HashMap<String, String>>> getWebRoomValues(WebResponse response) {
			Map<String, HashMap<String, HashMap<String, String>>> values = new HashMap<String, HashMap<String, HashMap<String, String>>>();
			if (response.getStatusCode() != 200) {
				return values;
			}
			try {
				JSONObject staticCodes = new JSONObject(response.getBody());
				for (Iterator<String> s = staticCodes.keys(); s.hasNext();) {
					String staticCode = s.next();
					JSONObject codes = staticCodes.getJSONObject(staticCode);
					HashMap<String, HashMap<String, String>> rooms = new HashMap<String, HashMap<String, String>>();
					for (Iterator<String> c = codes.keys(); c.hasNext();) {
						String code = c.next();
						JSONObject expiries = codes.getJSONObject(code);
						HashMap<String, String> roomExpiries = new HashMap<String, String>();
						for (Iterator<String> r = expiries.keys(); r.hasNext();) {
							String room = r.next();
							roomExpiries.put(room, expiries.getString(room));
						}
						rooms.put(code, roomExpiries);
					}
					values.put(staticCode, rooms);
				}
			} catch (JSONException e) {
				// A static code is put into the map only after all its rooms are read, so codes
				// parsed before the bad one stay and the result can be partial rather than empty.
				Logger.defaultLogger.logThrown(e, "{0} bad web rooms response: {1}", DEBUG_TAGS[0], e.getMessage());
			}
			return values;
		}

		/**
		 * Reads back the text Map.toString gave for a map made by getWebRoomValues, e.g.
		 * "{123={456={789=1700000000}}}".
		 */
		public static Map<String, HashMap<String, HashMap<String, String>>> restoreWebRoomValues(String text) {
			Map<String, HashMap<String, HashMap<String, String>>> values = new HashMap<String, HashMap<String, HashMap<String, String>>>();
			// Three rounds of splitMap peel the three levels: the outer text gives static codes,
			// each value gives unique codes, and each of those values is split into the room to
			// expiry map itself.
			for (Map.Entry<String, String> staticCode : splitMap(text).entrySet()) {
				HashMap<String, HashMap<String, String>> rooms = new HashMap<String, HashMap<String, String>>();
				for (Map.Entry<String, String> code : splitMap(staticCode.getValue()).entrySet()) {
					rooms.put(code.getKey(), splitMap(code.getValue()));
				}
				values.put(staticCode.getKey(), rooms);
			}
			return values;
		}

		/**
		 * Splits "{k1=v1, k2={...}}" into its top-level keys and value texts.
		 */
		private static HashMap<String, String> splitMap(String text) {
			HashMap<String, String> entries = new HashMap<String, String>();
			String inner = text.trim();
			// Drops the outer braces, so the text must start with '{' and end with '}'.
			inner = inner.substring(1, inner.length() - 1);
			int depth = 0;
			int start = 0;
			// The loop runs one past the end and treats that position as a comma, so the last
			// entry is stored like the others.
			for (int i = 0; i <= inner.length(); i++) {
				char ch = i < inner.length() ? inner.charAt(i) : ',';
				if (ch == '{') {
					depth++;
				} else if (ch == '}') {
					depth--;
				} else if (ch == ',' && depth == 0) {
					String entry = inner.substring(start, i).trim();
					int eq = entry.indexOf('=');
					// Splitting at the first '=' keeps any nested '=' inside the value, and an
					// entry with an empty key or no '=' is dropped.
					if (eq > 0) {
						entries.put(entry.substring(0, eq), entry.substring(eq + 1));
					}
					start = i + 1;
				}
			}
			return entries;
		}
	}
}
