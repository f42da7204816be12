/*
 * Keeps the password-protection state in memory: the enabled flag, the expiry flags, the update
 * and recent-entry times, and the failed-attempt count. It persists that state as one delimited
 * string under a single key in private SharedPreferences. Getters call load(), so the stored
 * string is read once per instance on first access; setters only change memory and return this for
 * chaining, so nothing is saved until store() runs. The password is not part of the stored string:
 * setNewPassword followed by store(true) rekeys the database through DatabaseManager from the
 * current to the new password. handlePreferencesV1 clears and deletes an older preferences file.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Holds information on the application's password protection data
 */
public class ProtectionData {

	// Data elements delimiter
	private static final String DATA_DELIMITER = "<<<>>>";

	// Name of the SharedPreferences to store the password info (V2)
	private static final String PREFERENCES_NAME_V2 = "com.rendavo.android.mobileassistant.passpreferences";

	// A single string to hold the password info
	private static final String PREFERENCES_ELEMENT_PASSDATA = "passdata";

	// Name of the SharedPreferences where the password info was stored to (V1)
	private static final String PREFERENCES_NAME_V1 = "com.rendavo.android.mobileassistant.pinpreferences";
	// Elements to hold the password info
	private static final String PIN_ENABLED_STORAGE_NAME = "PinEnabled";
	private static final String PIN_UPDATE_TIME_STORAGE_NAME = "PinUpdateTime";
	private static final String PIN_RECENT_ENTRY_TIME_STORAGE_NAME = "PinRecentEntryTime";
	private static final String PIN_FAILED_ATTEMPT_STORAGE_NAME = "PinAttempts";
	private static final String PIN_STORAGE_NAME = "Pin";
	private static final String PIN_EXPIRES_STORAGE_NAME = "PinExpires";

	private static final int PREFERENCES_MODE = Context.MODE_PRIVATE;
	private static final String className = "ProtectionData";

	private boolean m_isLoaded = false;
	private boolean m_areOldPreferencesHandled = false;

	public ProtectionData(final Context context) {
		m_context = context;
	}

	public void reset() {
		// Restores the initial field values but does not set m_isLoaded back to false, so once
		// state has been loaded the getters return these defaults rather than rereading
		// preferences.
		m_currentPassword = DatabaseManager.DEFAULT_PASS;
		m_newPassword = "";
		m_updateTime = -1;
		m_recentEntryTime = -1;
		m_isEnabled = false;
		m_expires = false;
		m_isExpired = false;
		m_failedAttempt = 0;
	}

	public String getPassword() {
		load();
		return m_currentPassword;
	}

	public ProtectionData setPassword(final String value) {
		// This value is what encryptDatabase passes to rekey as the first argument; store never
		// writes it to preferences.
		if (TextUtils.isEmpty(value)) throw new IllegalArgumentException();
		
		m_currentPassword = value;
		return this;
	}
	
	public ProtectionData setNewPassword(final String value) {
		// Sets the target key for the next encryptDatabase run, which clears it afterwards; it
		// must be non-empty before store(true).
		m_newPassword = value;
		return this;
	}

	public long getUpdateTime() {
		load();
		return m_updateTime;
	}
	
	public ProtectionData setUpdateTime(final long value) {
		m_updateTime = value;
		return this;
	}

	public long getRecentEntryTime() {
		load();
		return m_recentEntryTime;
	}

	public ProtectionData setRecentEntryTime(final long value) {
		m_recentEntryTime = value;
		return this;
	}

	public boolean isEnabled() {
		load();
		return m_isEnabled;
	}

	public ProtectionData setEnabled(final boolean value) {
		m_isEnabled = value;
		return this;
	}

	public boolean expires() {
		load();
		return m_expires;
	}

	public ProtectionData setExpires(final boolean value) {
		m_expires = value;
		return this;
	}

	public boolean getIsExpired() {
		load();
		return m_isExpired;
	}

	public ProtectionData setIsExpired(final boolean value) {
		m_isExpired = value;
		return this;
	}

	public int getFailedAttempt() {
		load();
		return m_failedAttempt;
	}

	public ProtectionData setFailedAttempt(final int failedAttempt) {
		m_failedAttempt = failedAttempt;
		return this;
	}

	public void store(final boolean encrypt) {
		Log.d(className, "store");

		// Commits the serialized state synchronously, then rekeys if encrypt is set, so
		// preferences are written before the key changes. Any exception, including the
		// IllegalStateException thrown when no new password was set, is printed and swallowed, and
		// m_isLoaded is set either way so later getters keep the in-memory values.
		try {
			final SharedPreferences.Editor editor =
					m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE).edit();

			editor.putString(PREFERENCES_ELEMENT_PASSDATA, serializeState());

			editor.commit();
			if (encrypt) encryptDatabase();

		}
		catch (Exception e) {
			e.printStackTrace();
		}

		m_isLoaded = true;
	}

	public void remove() {
		Log.d(className, "remove");

		// Remove all shared preferences
		final SharedPreferences.Editor passDataEditor =
				m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE).edit();

		passDataEditor.remove(PREFERENCES_ELEMENT_PASSDATA);
		passDataEditor.commit();

		// Remove database password local storage
		Log.d(className, "removing old password");
		// Unlike store, this path has no try block, so a failed rekey reaches the caller. The
		// database is rekeyed to DEFAULT_PASS, with no rekey when the current password already
		// equals it, and reset() then sets the current password to that same default.
		m_newPassword = DatabaseManager.DEFAULT_PASS;
		Log.d(className, "using default password");
		encryptDatabase();
		Log.d(className, "DB encrypted");

		reset();
		Log.d(className, "password reset");
	}

	public void removePassData() {
		Log.d(className, "removePassData");

		// Remove all shared preferences
		final SharedPreferences.Editor passDataEditor =
				m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE).edit();

		// Clears only the stored state and the in-memory fields; the database key is not touched.
		passDataEditor.remove(PREFERENCES_ELEMENT_PASSDATA);
		passDataEditor.commit();

		reset();
	}

	private void load() {
		// Runs once per instance; a missing or empty entry keeps the field defaults, and a parse
		// failure is printed and still marks the state loaded, so it is not retried.
		if (!m_isLoaded) {
			Log.d(className, "load");
			try {
				final SharedPreferences preferences =
						m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE);

				final String serializedState = preferences.getString(PREFERENCES_ELEMENT_PASSDATA, "");
				if (!TextUtils.isEmpty(serializedState)) {
					deserializeState(serializedState);
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}

			m_isLoaded = true;
		}
	}

	// Original data elements must not contain DATA_DELIMITER
	private String serializeState() {
		// Writes six fields in fixed order; the defaults give
		// "-1<<<>>>-1<<<>>>false<<<>>>false<<<>>>false<<<>>>0", which deserializeState reads back
		// by position.
		final StringBuilder stringBuilder = new StringBuilder(128);

		stringBuilder.append(m_updateTime);
		stringBuilder.append(DATA_DELIMITER);
		stringBuilder.append(m_recentEntryTime);
		stringBuilder.append(DATA_DELIMITER);
		stringBuilder.append(m_isEnabled);
		stringBuilder.append(DATA_DELIMITER);
		stringBuilder.append(m_expires);
		stringBuilder.append(DATA_DELIMITER);
		stringBuilder.append(m_isExpired);
		stringBuilder.append(DATA_DELIMITER);
		stringBuilder.append(m_failedAttempt);

		return stringBuilder.toString();
	}

	// Deserialized strings must adhere to DATA_DELIMITER
	private boolean deserializeState(final String data) {
		final String[] dataElements =
				android.text.TextUtils.split(data, DATA_DELIMITER);

		// Six elements are the current layout; five are a layout without the isExpired flag, which
		// then keeps its present value. Any other count throws, and load catches it.
		if (6 == dataElements.length) {
			m_updateTime = Long.parseLong(dataElements[0]);
			m_recentEntryTime = Long.parseLong(dataElements[1]);
			m_isEnabled = Boolean.parseBoolean(dataElements[2]);
			m_expires = Boolean.parseBoolean(dataElements[3]);
			m_isExpired = Boolean.parseBoolean(dataElements[4]);
			m_failedAttempt = Integer.parseInt(dataElements[5]);
		}
		else if (5 == dataElements.length) {
			m_updateTime = Long.parseLong(dataElements[0]);
			m_recentEntryTime = Long.parseLong(dataElements[1]);
			m_isEnabled = Boolean.parseBoolean(dataElements[2]);
			m_expires = Boolean.parseBoolean(dataElements[3]);
			m_failedAttempt = Integer.parseInt(dataElements[4]);
		}
		else {
			throw new IllegalStateException();
		}

		return true;
	}

	// Get rid of the old preferences file
	public void handlePreferencesV1() {
		if (!m_areOldPreferencesHandled) {
			// The file is of /data/data/<package-name>/shared_prefs/
			final String preferencesFilePath = m_context.getFilesDir().getParent() + "/shared_prefs/" + PREFERENCES_NAME_V1 + ".xml";
			final File preferencesFile = new File(preferencesFilePath);

			// Keys are removed through an editor before the file is deleted; a failed delete is
			// only logged, and the handled flag is set even when no file exists, so the check runs
			// once per instance.
			if (preferencesFile.exists()) {
				// Remove stored preferences first
				removePreferencesV1();

				// Delete the file with preferences
				if (!preferencesFile.delete()) {
					Log.w(className, "Could not delete old preferences's file: " + preferencesFilePath);
				}
			}

			m_areOldPreferencesHandled = true;
		}
	}

	private void removePreferencesV1() {
		final SharedPreferences.Editor editor =
				m_context.getSharedPreferences(PREFERENCES_NAME_V1, PREFERENCES_MODE).edit();

		editor.remove(PIN_STORAGE_NAME);
		editor.remove(PIN_UPDATE_TIME_STORAGE_NAME);
		editor.remove(PIN_RECENT_ENTRY_TIME_STORAGE_NAME);
		editor.remove(PIN_ENABLED_STORAGE_NAME);
		editor.remove(PIN_EXPIRES_STORAGE_NAME);
		editor.remove(PIN_FAILED_ATTEMPT_STORAGE_NAME);

		editor.commit();
	}

	private void encryptDatabase() {
		Log.d("pass value", "encryptDatabase");

		if (TextUtils.isEmpty(m_newPassword)) {
			throw new IllegalStateException("Member m_newPassword must be set to a valid string");
		}

		// Rekeys only when the passwords differ, and a failed rekey throws before
		// m_currentPassword changes. On success the new password becomes current, and whenever no
		// exception is thrown m_newPassword is cleared, so each store(true) needs a fresh
		// setNewPassword.
		if (!TextUtils.equals(m_currentPassword, m_newPassword)) {
			final boolean isDatabaseOK =
					com.rendavo.android.mobileassistant.models.DatabaseManager.getInstance().rekey(m_currentPassword, m_newPassword);

			if (!isDatabaseOK) {
				throw new IllegalStateException("The application is in undefined state after an unsuccessful database 'rekey'.");
			}

			m_currentPassword = m_newPassword;
		}

		m_newPassword = "";
	}

	/**
	 * Used for SharedPreferences access and the files directory for the object's lifetime.
	 */
	private final Context m_context;

	private String m_currentPassword = DatabaseManager.DEFAULT_PASS;
	private String m_newPassword = "";
	private long m_updateTime = -1;
	private long m_recentEntryTime = -1;
	private boolean m_isEnabled = false;
	private boolean m_expires = false;
	private boolean m_isExpired = false;
	private int m_failedAttempt = 0;

}
