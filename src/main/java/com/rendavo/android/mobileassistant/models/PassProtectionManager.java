/*
 * Tracks the app's password state: failed attempts, a grace period after the last entry, expiry,
 * rules for new passwords, wiping app data, and deriving a PBKDF2 key from a password. All state
 * lives in one ProtectionData object, and each change is saved by calling its store method.
 * getInstance creates the single instance and runs the preferences upgrade once, on first
 * creation. Key derivation reads a salt record from default shared preferences, creating and
 * saving one on first use, so a password yields the same key until removeSalt is called.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Does password validation and handles password storage.
 */
@SuppressWarnings("ConstantConditions")
public final class PassProtectionManager implements PasswordProvider {
    /**
     * getRemainingPassAttemptCount counts down from this limit.
     */
    public static final int MAXIMUM_FAILURE_COUNT = 8;
    private static final String className = "PassProtectionManager";

    private static final int PASS_MAX_LENGTH = 25;
    private static final int PASS_MIN_LENGTH = 8;
    /**
     * Three minutes in milliseconds, compared against differences of System.currentTimeMillis
     * values.
     */
    private static final long PASS_RECENT_ENTRY_GRACE_PERIOD = 3 * 60 * 1000;
    /**
     * Thirty days in seconds; passIsExpired converts both times to seconds before comparing.
     */
    private static final long PASS_EXPIRATION_PERIOD = 30 * 24 * 60 * 60;
    /**
     * These are written into each new salt record, so changing them affects only salts created
     * afterwards; existing records keep their stored values.
     */
    private static final int M_ITERATIONS = 1300000;
    private static final int M_KEY_LENGTH = 256;
    private static PassProtectionManager instance;
    private ProtectionData m_data;

    /**
     * Synchronized so that creation and the upgrade step happen only once, even when several
     * threads call this first.
     */
    public static synchronized PassProtectionManager getInstance() {
        if (instance == null) {
            instance = new PassProtectionManager();
            instance.handleAppUpgrade();
        }
        return instance;
    }

    private PassProtectionManager() {
        m_data = new ProtectionData(AppClass.getInstance().getApplicationContext());
    }

    /**
     * Reads, increments and saves the count; nothing here caps it at the maximum.
     */
    public int increasePassFailedAttemptCount() {
        int count = m_data.getFailedAttempt() + 1;
        m_data.setFailedAttempt(count);
        m_data.store(false);

        Log.d(className, "increasePassFailedAttemptCount - " + count);

        return count;
    }

    public int getPassFailedAttemptCount() {
        return m_data.getFailedAttempt();
    }

    /**
     * Clamped at zero: for example, 10 failures against a limit of 8 gives 0, not -2.
     */
    public int getRemainingPassAttemptCount() {
        int maximumFailureCount = MAXIMUM_FAILURE_COUNT;

        int count = maximumFailureCount - getPassFailedAttemptCount();

        return Math.max(0, count);
    }

    public void forgivePassFailedAttempts() {
        m_data.setFailedAttempt(0);
        m_data.store(false);
    }

    public boolean passExpires() {
        return m_data.expires();
    }

    public boolean passIsEnabled() {
        return m_data.isEnabled();
    }

    @Override
    public String getPassword() {
        return m_data.getPassword();
    }

    public String readPassFromStorage() {
        return m_data.getPassword();
    }

    public long readPassUpdateTimeFromStorage() {
        return m_data.getUpdateTime();
    }

    public long readPassRecentEntryTimeFromStorage() {
        return m_data.getRecentEntryTime();
    }

    /**
     * For example, an entry 120000 ms ago is under the 180000 ms limit, so this returns true.
     */
    public boolean isPassProtectionInGracePeriod() {
        long recentEntryTime = readPassRecentEntryTimeFromStorage();
        long currentTime = System.currentTimeMillis();
        long timePassedSinceRecentEntry = currentTime - recentEntryTime;

        boolean passProtectionInGracePeriod = timePassedSinceRecentEntry < PASS_RECENT_ENTRY_GRACE_PERIOD;

        return passProtectionInGracePeriod;
    }

    /**
     * True only when the stored password equals DatabaseManager.DEFAULT_PASS and protection is
     * enabled.
     */
    public boolean isPassRequired(){
        boolean definitelyRequired = false;
        String password = m_data.getPassword();
        boolean defaultPass = TextUtils.equals(com.rendavo.android.mobileassistant.models.DatabaseManager.DEFAULT_PASS, password);
        boolean enabled = m_data.isEnabled();
        definitelyRequired = (defaultPass && enabled);
        return definitelyRequired;
    }

    public void setPassRecentEntryTime(long time) {
        m_data.setRecentEntryTime(time)
                .store(false);
    }

    public void updatePass(String pass, boolean expires) {
        updatePassStorage(pass, expires);

    }

    /**
     * Changes only the in-memory password; store is not called.
     */
    public void setTmpPass(String pass){
        m_data.setPassword(pass);
    }

    public void updateRecentEntryTime() {
        Log.d(className, "updateRecentEntryTime");

        long currentTimeMillis = System.currentTimeMillis();
        m_data.setRecentEntryTime(currentTimeMillis)
                .store(false);
    }

    /**
     * Uses one timestamp for both entry and update times, so the grace period and the expiry clock
     * start together.
     */
    public void updatePassStorage(String pass, boolean expires) {
        long currentTimeMillis = System.currentTimeMillis();
        updatePassStorage(pass, expires, currentTimeMillis, currentTimeMillis);
    }

    /**
     * Re-enables protection and resets failures and the expired mark. This is the only path that
     * calls store with true.
     */
    private void updatePassStorage(String pass, boolean expires, long entryTime, long updateTime) {
        m_data.setNewPassword(pass)
                .setUpdateTime(updateTime)
                .setRecentEntryTime(entryTime)
                .setEnabled(true)
                .setExpires(expires)
                .setIsExpired(false)
                .setFailedAttempt(0);
        m_data.store(true);
    }

    private void removePassStorage() {
        m_data.remove();
    }

    public void removePass() {
        Log.i(className, "removePass");

        removePassStorage();
    }

    public void updateDefault() {
        m_data.reset();
    }

    /**
     * Expired when more than thirty days, counted in whole seconds, have passed since the update
     * time, or when the expired mark is already set. A true result sets that mark in memory
     * without store, so later calls stay true until updatePassStorage clears it.
     */
    public boolean passIsExpired() {
        long passUpdateTime = m_data.getUpdateTime() / 1000;
        long tsLong = System.currentTimeMillis() / 1000;

        final boolean isExpired = (tsLong - passUpdateTime > PASS_EXPIRATION_PERIOD);

        if (isExpired || m_data.getIsExpired()) {
            m_data.setIsExpired(true);
            return true;
        }

        return false;
    }

    /**
     * Erasing account, profile and user data and turning off Drive happen only when ModelManager
     * is initialized, and each erase failure is printed without stopping the rest. Password data
     * is always removed and the database recreated; the result of that recreate is returned.
     */
    public boolean wipeAppData(){
        Log.i(className, "wipeAppData");

        if (ModelManager.getInstance().isInitialized()) {
            try {
                AccountManager.getInstance().eraseAllInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ConferenceProfileManager.getInstance().eraseAllInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                UserManager.getInstance().eraseUserInfo();
            } catch (Exception e) {
                e.printStackTrace();
            }

            GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(AppClass.getInstance().getApplicationContext(), false);
            GoogleDriveAdapter.getInstance().setEnabled(false);
        }

        m_data.removePassData();

        boolean success = DatabaseManager.getInstance().recreate();

        Log.i(className, "wipeAppData success: " + success);

        return success;
    }

    /**
     * Accepts 8 to 25 characters with at least one digit and one letter; for example abcdefg1
     * passes, while abcdefgh fails for lack of a digit.
     */
    public boolean isPassValid(String pass) {
        if (TextUtils.isEmpty(pass))
            return false;
        if (pass.length() < PASS_MIN_LENGTH || pass.length() > PASS_MAX_LENGTH)
            return false;

        //max length 25
        boolean hasDigit = false;
        boolean hasAlpha = false;
        // Because of the else-if, a character is counted only once, and the loop stops as soon as
        // both kinds have been seen.
        for (char ch : pass.toCharArray()) {
            if (!hasDigit && Character.isDigit(ch))
                hasDigit = true;
            else if (!hasAlpha && Character.isLetter(ch))
                hasAlpha = true;
            if (hasDigit && hasAlpha)
                break;
        }

        if (!hasAlpha || !hasDigit) //mix of alfa & digits
            return false;

        return true;
    }

    /**
     * A malformed password throws before the database is tried. Only a password the database
     * accepts is kept, in memory only.
     */
    public boolean testAndUsePassword(String userPassword){
        boolean passValid = isPassValid(userPassword);
        if (!passValid)
            throw new IllegalArgumentException("Argument 'userPassword' is malformed");

        boolean passTestResult = DatabaseManager.getInstance().testPassword(userPassword);
        if (passTestResult)
            m_data.setPassword(userPassword);

        return passTestResult;
    }

    private void handleAppUpgrade(){
        m_data.handlePreferencesV1();
    }

    /**
     * Resets failures, starts a new grace period and keeps the password, then saves with
     * store(false).
     */
    public void unlockWithPass(String userPass) {
        m_data.setFailedAttempt(0);
        m_data.setRecentEntryTime(System.currentTimeMillis());
        m_data.setPassword(userPass);
        m_data.store(false);
    }


    /**
     * Derives a PBKDF2 HMAC-SHA1 key from the stored salt, iteration count and key length. Any
     * failure, such as a malformed record, is printed and yields null.
     */
    public SecretKey generateKey(char[] password) {
        SecretKey key = null;
        try {
            String saltStored = getSalt();
            if(saltStored!=null) {
                // stored format is "salt:iterations:keyLength"
                String[] keysEGStored = saltStored.split(":");

                // The salt part is Base64 text, decoded back to raw bytes.
                byte[] salt = Base64.decode(keysEGStored[0], Base64.DEFAULT);
                int inIterations = Integer.valueOf(keysEGStored[1]);
                int inOutputKeyLength = Integer.valueOf(keysEGStored[2]);


                SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
                KeySpec keySpec = new PBEKeySpec(password, salt, inIterations, inOutputKeyLength);
                key = factory.generateSecret(keySpec);
            }
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return key;
    }

    /**
     * Returns the stored record if present. Otherwise it builds one from 32 random bytes in Base64
     * plus the current iteration count and key length, joined by colons, then saves and returns
     * it.
     */
    private String getSalt() throws  NoSuchAlgorithmException{
        String saltStored = null;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());

        saltStored = settings.getString("mm.tlas",null);

        if(saltStored!=null){
            Log.d("salt value", saltStored);
            return saltStored;
        }

        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        byte[] salt = new byte[32];
        random.nextBytes(salt);
        saltStored= Base64.encodeToString(salt, Base64.DEFAULT);
        Log.d("salt value",saltStored);
        Log.d("iterations value",String.valueOf(M_ITERATIONS));
        Log.d("outputKeyLength value",String.valueOf(M_KEY_LENGTH));

        saltStored = saltStored+":"+M_ITERATIONS+":"+M_KEY_LENGTH;
        storeSalt(saltStored);

        return saltStored;
    }

    private void storeSalt(String saltStored) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("mm.tlas");
        editor.putString("mm.tlas", saltStored);
        editor.commit();
    }

    public void removeSalt(){
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
        SharedPreferences.Editor editor = settings.edit();
        editor.remove("mm.tlas");
        editor.commit();
    }


    /**
     * Always reports unlocked.
     */
    @Override
    public boolean isLocked() {
        return false;
    }
}
