/*
 * Guards the app with a password. A process-wide singleton wraps a lazily loaded ProtectionData
 * record. That record keeps failed attempts, update and recent-entry times, and the enabled and
 * expiry flags as one delimited string in private shared preferences, while the password itself
 * stays only in memory. Setting a new PIN goes through store(true), which first rekeys the
 * database from the current to the new password and only then writes the record. Callers must run
 * initInstance before getInstance, and initInstance also clears the older preferences file. Wiping
 * drops the record, recreates the database and erases the related managers.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;

import java.io.File;
import java.util.HashSet;

/**
 * Also acts as the PasswordProvider, handing out the in-memory password held by ProtectionData.
 */
public final class PinProtectionManager implements PasswordProvider
{
    /**
     * Count of consecutive failures at which getRemainingPinAttemptCount reaches zero; for
     * example, 3 failures leave 5 attempts.
     */
    public static final int MAXIMUM_FAILURE_COUNT = 8;

    /**
     * Both length bounds are inclusive in isPassValid, so 6 to 25 characters pass.
     */
    private static final int PASS_MAX_LENGTH = 25;
    private static final int PASS_MIN_LENGTH = 6;
    private static final int PREFERENCES_MODE = Context.MODE_PRIVATE;
    /**
     * Measured in seconds (2,592,000) because pinIsExpired divides both timestamps by 1000 before
     * comparing.
     */
    private static final long PIN_EXPIRATION_PERIOD = 3600 * 24 * 30; //30 days
    /**
     * Measured in milliseconds (180,000) and compared directly with System.currentTimeMillis
     * differences.
     */
    private static final long PIN_RECENT_ENTRY_GRACE_PERIOD = 3 * 60 * 1000; // 3 minutes in milliseconds

    private static final String className = PinProtectionManager.class.getSimpleName();
    /**
     * Assigned only by initInstance; until then getInstance throws.
     */
    private static PinProtectionManager instance = null;

    /**
     * Every query below reads through this object, so its lazy load from preferences runs before
     * any value is returned.
     */
    private ProtectionData m_data;

    /**
     * Being a set, registering the same Runnable twice keeps a single entry.
     */
    private final HashSet<Runnable> m_remoteChangeObservers = new HashSet<Runnable>();

    private PinProtectionManager()
    {
        m_data = new ProtectionData(AppClass.getInstance().getApplicationContext());
    }

    public static void initInstance()
    {
        if (instance == null)
        {
            instance = new PinProtectionManager();
            // The legacy-preferences cleanup runs once, right after construction.
            instance.handleAppUpgrade();
        }
    }

    public static PinProtectionManager getInstance()
    {
        if (instance == null)
        {
            // Reached when initInstance has not yet run.
            throw new IllegalStateException();
        }

        return instance;
    }

    public void registerRemoteChangeObserver(Runnable observer)
    {
        m_remoteChangeObservers.add(observer);
    }

    public void unregisterRemoteChangeObserver(Runnable observer)
    {
        m_remoteChangeObservers.remove(observer);
    }

    public int increasePinFailedAttemptCount()
    {
        // The getter triggers the lazy load, so counting continues from the persisted value rather
        // than from zero.
        int failedAttemptCount = m_data.getFailedAttempt();
        failedAttemptCount++;
        m_data.setFailedAttempt(failedAttemptCount);
        // Persists with false, so the database key is not touched.
        m_data.store(false);
        Log.d(className, "increasePinFailedAttemptCount - " + failedAttemptCount);
        return failedAttemptCount;
    }

    /**
     * @return Returns the number of consecutive PIN failed attempts.
     */
    public int getPinFailedAttemptCount()
    {
        return m_data.getFailedAttempt();
    }

    public int getRemainingPinAttemptCount()
    {
        // Clamped at zero so a count past the maximum, such as 10, yields 0 rather than -2.
        return Math.max(0, MAXIMUM_FAILURE_COUNT - getPinFailedAttemptCount());
    }

    public void forgivePinFailedAttempts()
    {
        m_data.setFailedAttempt(0);
        m_data.store(false);
    }

    public boolean pinExpires()
    {
        return m_data.expires();
    }

    public boolean pinIsEnabled()
    {
        return m_data.isEnabled();
    }

    public String readPinFromStorage()
    {
        return m_data.getPassword();
    }

    public long readPinUpdateTimeFromStorage()
    {
        return m_data.getUpdateTime();
    }

    public long readPinRecentEntryTimeFromStorage()
    {
        return m_data.getRecentEntryTime();
    }

    public boolean isPinProtectionInGracePeriod()
    {
        // With no stored record the entry time is -1, so the difference is about the current epoch
        // milliseconds and the result is false.
        long pinRecentEntryTime = readPinRecentEntryTimeFromStorage();
        long gracePeriod = PIN_RECENT_ENTRY_GRACE_PERIOD;
        long currentTime = System.currentTimeMillis();
        long timeInGracePeriod = currentTime - pinRecentEntryTime;
        // Strict comparison: an entry 179,999 ms ago is inside the window, while one exactly
        // 180,000 ms ago is not.
        boolean isInGracePeriod = timeInGracePeriod < gracePeriod;
        return isInGracePeriod;
    }

    public void setPinRecentEntryTime(long currentTime)
    {
        m_data.setRecentEntryTime(currentTime);
        m_data.store(false);
    }

    public void updatePin(String pin, boolean pinExpires)
    {
            updatePinStorage(pin, pinExpires);
    }

    public void updateRecentEntryTime()
    {
        Log.d(className, "updateRecentEntryTime");
        long currentTime = System.currentTimeMillis();
        m_data.setRecentEntryTime(currentTime);
        m_data.store(false);
    }

    public void updatePinStorage(String pin, boolean pinExpires)
    {
        long currentTime = System.currentTimeMillis();
        // A new PIN counts as both updated and just entered, so the grace window starts at once.
        updatePinStorage(pin, pinExpires, currentTime, currentTime);
    }

    private void updatePinStorage(String pin, boolean pinExpires, long pinRecentEntryTime, long pinUpdateTime)
    {
        // Only the pending new password is set here; the current password changes inside
        // store(true) once the database rekey succeeds, and the failure count restarts at zero.
        m_data.setNewPassword(pin).setUpdateTime(pinUpdateTime).setRecentEntryTime(pinRecentEntryTime)
                .setEnabled(true).setExpires(pinExpires).setFailedAttempt(0);
        // If the rekey fails, encryptDatabase throws before the preferences are written, so the
        // stored record keeps its previous values.
        m_data.store(true);
    }

    private void removePinStorage()
    {
        // Deletes the stored record, rekeys the database back to the default password and resets
        // the in-memory fields.
        m_data.remove();
    }

    public void removePin()
    {
        Log.i(className, "removePin");
        removePinStorage();
    }

    public boolean pinIsExpired()
    {
        // Both times are in whole seconds. With no stored record the update time is -1, which
        // integer division turns into 0, so the elapsed value spans the whole epoch and the PIN
        // reads as expired.
        final long pinDate = m_data.getUpdateTime() / 1000;
        final long currentDate = System.currentTimeMillis() / 1000;
        final long period = PIN_EXPIRATION_PERIOD;

        // Strictly greater, so a PIN exactly 30 days old is not yet expired.
        return ((currentDate - pinDate) > period);
    }

    /**
     * This method is synchronous.
     * @return True if the database was recreated successfully.
     */
    public boolean wipeAppData()
    {
        Log.i(className, "wipeAppData");

        // Drops the stored record and the in-memory state without rekeying, because the database
        // is recreated next.
        m_data.removePassData();

        final boolean recreatedDatabase = DatabaseManager.getInstance().recreate();
        // Other managers are erased only when the model layer is initialized, and each erase has
        // its own try so one failure does not skip the rest.
        if (ModelManager.getInstance().isInitialized())
        {
            try
            {
                AccountManager.getInstance().eraseAllInfo();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                ConferenceProfileManager.getInstance().eraseAllInfo();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            try
            {
                UserManager.getInstance().eraseUserInfo();
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            final Context appContext = AppClass.getInstance().getApplicationContext();
            // Turns off both the persisted Drive setting and the adapter's current state.
            GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(appContext, false);
            GoogleDriveAdapter.getInstance().setEnabled(false);
        }

        // Reflects only the database recreation, not the outcome of the erase steps.
        return recreatedDatabase;
    }

    public boolean isPassValid(String pass)
    {
        boolean isValid = false;

        // Null or empty input fails through isEmpty before the length is read.
        if (!TextUtils.isEmpty(pass) && PASS_MIN_LENGTH <= pass.length() && pass.length() <= PASS_MAX_LENGTH)
        {
            boolean containsDigit = false;
            boolean containsLetter = false;

            for (char ch : pass.toCharArray())
            {
                // For example, "abc123" sets the letter flag at 'a' and the digit flag at '1' and
                // is valid, while "abcdef" never finds a digit and fails.
                if (!containsDigit && Character.isDigit(ch))
                {
                    containsDigit = true;
                }
                else if (!containsLetter && Character.isLetter(ch))
                {
                    containsLetter = true;
                }

                // Scanning stops as soon as both kinds of character have been seen.
                if (containsDigit && containsLetter)
                {
                    break;
                }
            }

            isValid = containsLetter && containsDigit;
        }

        return isValid;
    }

    @Override
    public boolean isLocked()
    {
        // This provider never reports a locked state.
        return false;
    }

    @Override
    public String getPassword()
    {
        // Yields the default password until one is adopted through testAndUsePassword,
        // unlockWithPass or a successful rekey.
        return m_data.getPassword();
    }

    /**
     * Attempts to open the database with the supplied password and keeps it if it matches.
     * @param userPassword The password to test against the database.
     * @return True if the password matched the key of the database. False otherwise.
     */
    public boolean testAndUsePassword(String userPassword)
    {
        // The format is checked first, so malformed input throws instead of reaching the database.
        if (!isPassValid(userPassword))
        {
            throw new IllegalArgumentException("Argument 'userPassword' is malformed");
        }

        final boolean isPasswordOk = DatabaseManager.getInstance().testPassword(userPassword);
        if (isPasswordOk)
        {
            // Kept in memory only: no store call follows, and the serialized state has no password
            // field.
            m_data.setPassword(userPassword);
        }

        return isPasswordOk;
    }

    private void handleAppUpgrade()
    {
        m_data.handlePreferencesV1();
    }

    /**
     * Whether it's necessary to set a password to use the application.
     * @return True if protection is enabled but the default password is still in use.
     */
    public boolean isPassRequired()
    {
        // The current password still equals the default when none has been supplied since the last
        // load or reset.
        final boolean isDefaultPassword = TextUtils.equals(ProtectionData.DEFAULT_PASSWORD, m_data.getPassword());
        final boolean isPassRequired = m_data.isEnabled();
        return isDefaultPassword && isPassRequired;
    }

    public void unlockWithPass(String userPass)
    {
        // Clears failures, starts the grace window, adopts the password and persists the
        // non-password fields, without testing the password against the database or rekeying.
        m_data.setFailedAttempt(0);
        long currentTime = System.currentTimeMillis();
        m_data.setRecentEntryTime(currentTime);
        m_data.setPassword(userPass);
        m_data.store(false);
    }

    /**
     * Getters call load() first, while setters only change fields and return this for chaining;
     * nothing reaches preferences until store runs.
     */
    private static class ProtectionData
    {
        /**
         * The V1 name is used only to locate and clear legacy data.
         */
        private static final String PREFERENCES_NAME_V1 = "com.rendavo.android.mobileassistant.pinpreferences";
        private static final String PREFERENCES_NAME_V2 = "com.rendavo.android.mobileassistant.passpreferences";

        /**
         * These keys serve only to clear legacy entries in removePreferencesV1.
         */
        private static final String PIN_STORAGE_NAME = "Pin";
        private static final String PIN_UPDATE_TIME_STORAGE_NAME = "PinUpdateTime";
        private static final String PIN_RECENT_ENTRY_TIME_STORAGE_NAME = "PinRecentEntryTime";
        private static final String PIN_ENABLED_STORAGE_NAME = "PinEnabled";
        private static final String PIN_EXPIRES_STORAGE_NAME = "PinExpires";
        private static final String PIN_FAILED_ATTEMPT_STORAGE_NAME = "PinAttempts";

        private static final String PREFERENCES_ELEMENT_PASSDATA = "passdata";

        /**
         * Separates the five serialized fields.
         */
        private static final String DATA_DELIMITER = "<<<>>>";


        /**
         * The key the database uses when no user password is in effect; remove() rekeys back to
         * it.
         */
        public static final String DEFAULT_PASSWORD = "SOME_101_PASSWORD";

        /**
         * Once true, getters stop reading preferences; store sets it too, so in-memory values are
         * used from then on.
         */
        private boolean m_isLoaded   = false;
        private boolean m_areOldPreferencesHandled = false;

        private String  m_currentPassword  = ProtectionData.DEFAULT_PASSWORD;
        /**
         * Empty means no pending change. encryptDatabase requires it to be non-empty and clears it
         * afterwards.
         */
        private String  m_newPassword  = "";
        /**
         * The value -1 means the time has never been set.
         */
        private long    m_updateTime = -1;
        private long    m_recentEntryTime = -1;
        private boolean m_isEnabled = false;
        private boolean m_expires   = false;
        private int     m_failedAttempt = 0;

        private final Context m_context;

        private static final String className = ProtectionData.class.getSimpleName();

        public ProtectionData(Context ctx)
        {
            m_context = ctx;
        }

        /**
         * Restores field defaults but leaves m_isLoaded as it is.
         */
        private void reset()
        {
            m_currentPassword       = DEFAULT_PASSWORD;
            m_newPassword       = "";
            m_updateTime        = -1;
            m_recentEntryTime   = -1;
            m_isEnabled         = false;
            m_expires           = false;
            m_failedAttempt     = 0;
        }

        public String getPassword()
        {
            load();
            return m_currentPassword;
        }

        public ProtectionData setPassword(String password)
        {
            // Rejects null or empty values, so the previous password stays in place.
            if (TextUtils.isEmpty(password))
            {
                throw new IllegalArgumentException();
            }

            m_currentPassword = password;
            return this;
        }

        public ProtectionData setNewPassword(String newPassword)
        {
            m_newPassword = newPassword;
            return this;
        }

        public long getUpdateTime()
        {
            load();
            return m_updateTime;
        }

        public ProtectionData setUpdateTime(long updateTime)
        {
            m_updateTime = updateTime;
            return this;
        }

        public long getRecentEntryTime()
        {
            load();
            return m_recentEntryTime;
        }

        public ProtectionData setRecentEntryTime(long recentEntryTime)
        {
            m_recentEntryTime = recentEntryTime;
            return this;
        }

        public boolean isEnabled()
        {
            load();
            return m_isEnabled;
        }

        public ProtectionData setEnabled(boolean enabled)
        {
            m_isEnabled = enabled;
            return this;
        }

        public boolean expires()
        {
            load();
            return m_expires;
        }

        public ProtectionData setExpires(boolean expired)
        {
            m_expires = expired;
            return this;
        }

        public int getFailedAttempt()
        {
            load();
            return m_failedAttempt;
        }

        public ProtectionData setFailedAttempt(int failedAttempt)
        {
            m_failedAttempt = failedAttempt;
            return this;
        }

        public void store(boolean updateDatabaseKey)
        {
            Log.d(className, "store");

            // Rekeying comes before the write, so a failed rekey, which throws, leaves the
            // preferences unchanged.
            if (updateDatabaseKey)
            {
                encryptDatabase();
            }

            try
            {
                SharedPreferences.Editor editor = m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE).edit();
                final String state = serializeState();
                editor.putString(PREFERENCES_ELEMENT_PASSDATA, state);
                // commit writes synchronously before returning.
                editor.commit();
            }
            catch (Exception ex)
            {
                // Write failures are only printed; m_isLoaded is still set afterwards, so the
                // in-memory values remain the source.
                ex.printStackTrace();
            }

            m_isLoaded = true;
        }

        private void remove()
        {
            Log.d(className, "remove");

            SharedPreferences.Editor editor = m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE).edit();
            editor.remove(PREFERENCES_ELEMENT_PASSDATA);
            editor.commit();

            // Targets the default key so that after removal the database opens without a user
            // password.
            m_newPassword = DEFAULT_PASSWORD;
            encryptDatabase();
            // Runs after the rekey because encryptDatabase needs m_currentPassword to still hold
            // the old key.
            reset();
        }

        private void removePassData()
        {
            Log.d(className, "removePassData");

            SharedPreferences.Editor editor = m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE).edit();
            editor.remove(PREFERENCES_ELEMENT_PASSDATA);
            editor.commit();

            reset();
        }

        private void load()
        {
            if (!m_isLoaded)
            {
                Log.d(className, "load");

                try
                {
                    SharedPreferences preferences = m_context.getSharedPreferences(PREFERENCES_NAME_V2, PREFERENCES_MODE);
                    // A missing entry yields an empty string, which leaves the defaults in place.
                    String state = preferences.getString(PREFERENCES_ELEMENT_PASSDATA, "");

                    if (!TextUtils.isEmpty(state))
                    {
                        deserializeState(state);
                    }
                }
                catch (Exception ex)
                {
                    // A malformed record, such as a wrong part count or an unparsable number, ends
                    // up here. Fields parsed before the failure keep their new values, and
                    // m_isLoaded is still set, so the load is not retried.
                    ex.printStackTrace();
                }

                m_isLoaded = true;
            }
        }

        private String serializeState()
        {
            final StringBuilder resultBuilder = new StringBuilder(128);
            // Fixed order of update time, recent entry, enabled, expires and failed attempts, for
            // example "1000<<<>>>-1<<<>>>true<<<>>>false<<<>>>0"; the password is never written.
            resultBuilder.append(m_updateTime     ).append(DATA_DELIMITER)
                    .append(m_recentEntryTime ).append(DATA_DELIMITER)
                    .append(m_isEnabled       ).append(DATA_DELIMITER)
                    .append(m_expires         ).append(DATA_DELIMITER)
                    .append(m_failedAttempt   );

            return resultBuilder.toString();
        }

        private boolean deserializeState(String stateAsString)
        {
            final String[] parts = TextUtils.split(stateAsString, DATA_DELIMITER);
            // Exactly five parts are required, and each position must match the order used by
            // serializeState.
            if (5 == parts.length)
            {
                m_updateTime      = Long.parseLong(parts[0]);
                m_recentEntryTime = Long.parseLong(parts[1]);
                m_isEnabled       = Boolean.parseBoolean(parts[2]);
                m_expires         = Boolean.parseBoolean(parts[3]);
                m_failedAttempt   = Integer.parseInt(parts[4]);

                return true;
            }
            else
            {
                throw new IllegalStateException();
            }
        }

        private void handlePreferencesV1()
        {
            if (!m_areOldPreferencesHandled)
            {
                // Builds the legacy preferences XML path under the app's data directory.
                final String preferencesV1File =
                        m_context.getApplicationInfo().dataDir + "/shared_prefs/" + PREFERENCES_NAME_V1 + ".xml";

                final File prefsFile = new File(preferencesV1File);
                if (prefsFile.exists())
                {
                    // Clears the keys through the preferences API before deleting the file itself.
                    removePreferencesV1();
                    if (!prefsFile.delete())
                    {
                        // A failed delete is only logged; the flag is still set below, so no retry
                        // happens for this instance.
                        Log.w(className, "Could not delete old preferences's file: " + preferencesV1File);
                    }
                }
                m_areOldPreferencesHandled = true;
            }
        }

        private void removePreferencesV1()
        {
            final SharedPreferences preferences = m_context.getSharedPreferences(PREFERENCES_NAME_V1, PREFERENCES_MODE);
            final SharedPreferences.Editor editor = preferences.edit();
            editor.remove(PIN_STORAGE_NAME                );
            editor.remove(PIN_UPDATE_TIME_STORAGE_NAME    );
            editor.remove(PIN_RECENT_ENTRY_TIME_STORAGE_NAME);
            editor.remove(PIN_ENABLED_STORAGE_NAME        );
            editor.remove(PIN_EXPIRES_STORAGE_NAME        );
            editor.remove(PIN_FAILED_ATTEMPT_STORAGE_NAME );
            editor.commit();
        }

        private void encryptDatabase()
        {
            // A pending new password is required, so calling store(true) without setNewPassword
            // first throws here.
            if (TextUtils.isEmpty(m_newPassword))
            {
                throw new IllegalStateException("Member m_newPassword must be set to a valid string");
            }

            // When the password is unchanged, the rekey is skipped.
            if (!TextUtils.equals(m_currentPassword, m_newPassword))
            {
                final boolean updatedDbPassOk =
                        DatabaseManager.getInstance().rekey(m_currentPassword, m_newPassword);

                if (updatedDbPassOk)
                {
                    // Advances only on success, so it always names the key the database was last
                    // rekeyed to.
                    m_currentPassword = m_newPassword;
                }
                else
                {
                    // The database key could not be changed, so the stored state no longer matches it.
                    throw new IllegalStateException("The application is in undefined state after an unsuccessful database 'rekey'.");
                }
            }

            // Cleared so that a later store(true) needs a fresh setNewPassword.
            m_newPassword = "";
        }
    }
}
