package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobileassistant.services.GoogleDriveService;

import daldario.log.Logger;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Singleton owning the current user's record. It mirrors the record to the local "userinfo" table
 * and, while Drive sync is enabled, to the "userInfo"/"data" record of GoogleDriveAdapter.
 */
public class UserManager {

    private static final String className = "UserManager";
    private static final String DEBUG_TAGS[] = {className, "mm.storage.debug", "mm.debug"};
    private static final String DEBUG_DRIVE_TAGS[] = {className, "mm.googleDriveObserver.debug", "mm.debug"};
    private static final String ERROR_TAGS[] = {className, "mm.storage.error", "mm.error"};
    private static UserManager instance = null;

    // Data
    private UserInfo m_userInfo = null;
    // Database
    private UserDBAdapter m_dbHelper = null;

    private List<Phone> m_tempPhones = null;


    private Handler m_handler = new Handler(Looper.getMainLooper());


    private GoogleDriveAdapter.DriveChangeObserver m_driveChangeObserver = new GoogleDriveAdapter.DriveChangeObserver() {
        @Override
        public void onRecordDeleted(String table, String key) {
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,
                    "m_driveChangeObserver.onRecordDeleted({0}, {1})", table, key);
        }

        @Override
        public void onRecordChanged(String table, String key, byte[] content) {

            // Stays empty if decoding fails; parsing then runs on the empty text.
            String contentText = "";
            try {
                final String UTF_8 = "UTF-8";
                contentText = new String(content, UTF_8);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            try {
                Logger.defaultLogger.log(DEBUG_DRIVE_TAGS,
                        "received content {0}", contentText);
                // The escaped pipe pairs with the "|" separator passed to serialize in
                // updateGoogleDrive.
                Enumeration<String> fields = GoogleDriveAdapter.enumerationSplit(contentText, "\\|");
                UserInfo userInfo = UserInfo.deserialize(fields);
                UserInfo.mergeUserInfo(userInfo);
                // The merged m_userInfo is written locally first and sent back to Drive only when
                // that write succeeds.
                if (StoreLocal(m_userInfo)) {
                    GoogleDriveService.addUserInfoToDrive(m_userInfo);
                }

                // Ten-second countdown ticking once a second; the log shows whole seconds left,
                // e.g. 9500 ms prints 9. When it ends, the account_download intent is sent with
                // status "1".
                new CountDownTimer(10000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "seconds remaining to see if we have account data or only user data...: {0}", millisUntilFinished / 1000);
                    }

                    @Override
                    public void onFinish() {
                        // create the intent
                        Intent accountDownloadFinishedIntent = new Intent("com.rendavo.android.mobileassistant.account_download");
                        // add some data
                        accountDownloadFinishedIntent.putExtra("com.rendavo.android.mobileassistant.account_download_status", "1");
                        // sends the intent to our receiver
                        LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(accountDownloadFinishedIntent);

                    }
                }.start();

                // Observers run right after the timer starts, not after its ten seconds.
                notifyRemoteChangeObservers();
            } catch (IllegalArgumentException ex) {
                Logger.defaultLogger.logThrown(ex, "{0} bad content string: {1}", DEBUG_DRIVE_TAGS[1], contentText);
            }
        }
    };

    private Runnable m_loadRunnable = new Runnable() {
        @Override
        public void run() {
            Load();
        }
    };


    // Observers
    private HashSet<Runnable> m_remoteChangeObservers = new HashSet<Runnable>();


    /**
     * Constructor:
     * Creates the UserInfo instance, the Database
     */
    private UserManager() {
        // Created before Load so that Load has an instance to fill.
        this.m_userInfo = new UserInfo();

        // Creates the database helper and access it
        this.m_dbHelper = new UserDBAdapter("userinfo", UserDbTable.getAllColumns());
        // Loads the user data
        try {
            Load();
        } catch (SQLException e) {
            // On a first failure, one retry of Load is scheduled 2000 ms later; a failure to
            // schedule is only logged.
            Logger.defaultLogger.logThrown(e, "{0} UserManager --> UserManager() failed on first Load() {1}", ERROR_TAGS[1], e.getLocalizedMessage());
            try {
                m_handler.postDelayed(m_loadRunnable, 2000);
            } catch (Exception ex) {
                Logger.defaultLogger.logThrown(ex, "{0} UserManager --> UserManager() failed on second Load() {1}", ERROR_TAGS[1], ex.getLocalizedMessage());
            }
        }

    }


    /**
     * Creates the singleton only on the first call. The Drive observer is attached after
     * construction, so remote changes arrive only after the first Load has run.
     */
    public static void initInstance() {
        if (instance == null) {
            // Creates the singleton instance
            instance = new UserManager();
            //Connect observer with drive
            instance.registerGoogleDriveObservers(GoogleDriveAdapter.getInstance());
        }
    }

    /**
     * Obtains the instance of the singleton
     */
    public static UserManager getInstance() throws IllegalStateException {
        // Any exception while creating the instance becomes an IllegalStateException without the
        // original cause.
        if (instance == null) {
            try {
                initInstance();
            } catch (Exception e) {

                throw new IllegalStateException();

            }
        }
        return instance;
    }

    /**
     * Backed by a HashSet: registering the same Runnable twice keeps one entry, and removing an
     * unknown one does nothing.
     */
    public void registerRemoteChangeObserver(Runnable observer) {
        m_remoteChangeObservers.add(observer);
    }

    public void unregisterRemoteChangeObserver(Runnable observer) {
        m_remoteChangeObservers.remove(observer);
    }

    private void notifyRemoteChangeObservers() {
        // Observers must not register or unregister from inside run(), since the set is iterated
        // directly.
        for (Runnable r : m_remoteChangeObservers) {
            r.run();
        }
    }

    /**
     * Sets the name and last name of the current user
     *
     * @param name Name to set. Encapsulates the name and last name
     * @return <code>true</code> if the data is stored, <code>false</code> otherwise
     */
    public boolean setUserName(Name name) {

        // Returns false when name is null or the database update fails or throws. The copy taken
        // before the change is what updateObject and addUserInfoToDrive receive.
        boolean result = false;

        // Checks for valid entry
        if (name != null) {

            // Backups the current UserInfo data
	        UserInfo remoteUserInfo = new UserInfo(m_userInfo);
	        UserInfo.setName(name);

            try {
                m_dbHelper.open();
                result = m_dbHelper.updateObject(m_userInfo.getID(), remoteUserInfo);
                if (result) {
                    // Stores the new data in the UserInfo data instance
                    UserInfo.setName(name);

	                if (GoogleDriveAdapter.getInstance().getEnabled()) {
		                GoogleDriveService.addUserInfoToDrive(remoteUserInfo);
		                updateGoogleDrive();
	                }
                }
            } catch (SQLException e) {
                Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserName");
            } finally {
                m_dbHelper.close();
            }

        }

        return result;
    }

    /**
     * Retrieves the name of the current user
     *
     * @return Name encapsulation with the current user name and last name
     */
    public Name getUserName() {
        // An empty name triggers one reload from the database. The result may still be empty, and
        // a database error is only logged.
        Name result = UserInfo.getName();
        if (!result.isEmpty())
            return result;

        try {
            Load();
            result = UserInfo.getName();
            if (!result.isEmpty())
                return result;
        } catch (SQLException e) {
            Logger.defaultLogger.logThrown(e, "{0} UserManager --> UserManager() failed on getUserName() {1}", ERROR_TAGS[1], e.getLocalizedMessage());
        }

        return result;
    }

    public boolean setUserEmail(String email) {
        boolean result = false;

        // Checks for valid entry
        if (email != null) {

            // Backups the current UserInfo data
            UserInfo remoteUserInfo = new UserInfo(m_userInfo);
            UserInfo.setEmail(email);

            try {
                m_dbHelper.open();
                result = m_dbHelper.updateObject(m_userInfo.getID(), remoteUserInfo);
                if (result) {
                    // Stores the new data in the UserInfo data instance
                    UserInfo.setEmail(email);
                    if (GoogleDriveAdapter.getInstance().getEnabled()) {
                        GoogleDriveService.addUserInfoToDrive(remoteUserInfo);
                        updateGoogleDrive();
                    }
                }
            } catch (SQLException e) {
                Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserEmail");
            } finally {
                m_dbHelper.close();
            }

        }

        return result;
    }

    public String getUserEmail() {

        return UserInfo.getEmail();

    }

    public boolean setUserDriveEmail(String driveEmail) {

        boolean result = false;

        // Checks for valid entry
        if (driveEmail != null) {

            // Backups the current UserInfo data
            UserInfo remoteUserInfo = new UserInfo(m_userInfo);
            UserInfo.setDriveEmail(driveEmail);

            try {
                m_dbHelper.open();
                result = m_dbHelper.updateObject(m_userInfo.getID(), remoteUserInfo);
                if (result) {
                    // Stores the new data in the UserInfo data instance
                    UserInfo.setDriveEmail(driveEmail);
                    if (GoogleDriveAdapter.getInstance().getEnabled()) {
                        GoogleDriveService.addUserInfoToDrive(remoteUserInfo);
                        updateGoogleDrive();
                    }
                }
            } catch (SQLException e) {
                Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserDriveEmail");
            } finally {
                m_dbHelper.close();
            }

        }

        return result;

    }

    public String getUserDriveEmail() {

        return UserInfo.getDriveEmail();

    }

    /**
     * Sets the selected country code of the current user
     *
     * @param countryCode Country code to set
     * @return <code>true</code> if the data is stored, <code>false</code> otherwise
     */
    public boolean setUserSelectedCountryCode(String countryCode) {

        boolean result = false;

        // Checks for valid entry
        if (countryCode != null) {

            UserInfo remoteUserInfo = new UserInfo(m_userInfo);
            UserInfo.setSelectedCountryCode(countryCode);
            try {
                m_dbHelper.open();
                result = m_dbHelper.updateObject(m_userInfo.getID(), remoteUserInfo);
                if (result) {
                    // Stores the new data in the UserInfo data instance
                    UserInfo.setSelectedCountryCode(countryCode);
                    if (GoogleDriveAdapter.getInstance().getEnabled()) {
                        GoogleDriveService.addUserInfoToDrive(remoteUserInfo);
                        updateGoogleDrive();
                    }
                }
            } catch (SQLException e) {
                Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserSelectedCountryCode");
            } finally {
                m_dbHelper.close();
            }

        }

        return result;

    }

    /**
     * Retrieves the selected country code of the current user
     *
     * @return Selected country code
     */
    public String getUserSelectedCountryCode() {

        return UserInfo.getSelectedCountryCode();

    }

    /**
     * Sets the phones of the current user
     *
     * @param phones Phones to set
     * @return <code>true</code> if the data is stored, <code>false</code> otherwise
     */
    public boolean setUserPhones(List<Phone> phones) {

        boolean result = false;

        // Checks for valid entry
        if (phones != null) {

            UserInfo remoteUserInfo = new UserInfo(m_userInfo);
            UserInfo.setPhones(phones);

            try {
                m_dbHelper.open();
                result = m_dbHelper.updateObject(m_userInfo.getID(), remoteUserInfo);
                if (result) {
                    // Stores the new data in the UserInfo data instance
                    UserInfo.setPhones(phones);
                    if (GoogleDriveAdapter.getInstance().getEnabled()) {
                        GoogleDriveService.addUserInfoToDrive(remoteUserInfo);
                        updateGoogleDrive();
                    }
                }
            } catch (SQLException e) {
                Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserPhones");
            } finally {
                m_dbHelper.close();
            }

        }

        return result;

    }

    /**
     * Retrieves the phones of the current user
     *
     * @return phones
     */
    public List<Phone> getUserPhones() {
        return UserInfo.getPhones();
    }

    public void addOrEditUserPhone(Phone phone) {
        if (phone != null) {
            addOrEditUserPhone(phone, UserInfo.getPhones());

        }
    }

    public void addOrEditTempPhone(Phone phone) {
        if (phone != null) {
            addOrEditUserPhone(phone, m_tempPhones);
        }
    }

    public void removeUserPhone(String label) {
        removeUserPhone(label, UserInfo.getPhones());
    }

    public void removeTempPhone(String label) {
        removeUserPhone(label, m_tempPhones);
    }

    /**
     * Always rebuilds the temp list as copies of the user's phones, so pending temp edits are
     * discarded. The same list object is reused while it exists.
     */
    public List<Phone> getTempPhones() {
        // Creates a copy of the same collection
        if (m_tempPhones == null) {
            m_tempPhones = new ArrayList<Phone>();
            for (Phone p : m_userInfo.getPhones()) {
                Phone t = new Phone(p);
                m_tempPhones.add(t);
            }
        } else {
            m_tempPhones.clear();
            for (Phone p : m_userInfo.getPhones()) {
                Phone t = new Phone(p);
                m_tempPhones.add(t);
            }
        }

        return m_tempPhones;
    }

    /**
     * Sorts in place, ignoring case, and returns the same list; every label must be non-null.
     */
    public List<Phone> sortUserPhones(List<Phone> list) {
        Comparator<Phone> comparator = new Comparator<Phone>() {
            public int compare(Phone phone, Phone phone2) {
                return phone.getLabel().compareToIgnoreCase(phone2.getLabel());
            }
        };
        Collections.sort(list, comparator);
        return list;
    }

    /**
     * Puts the temp Phone objects themselves, not copies, into the user's list. Later temp edits
     * therefore change the user's phones until getTempPhones rebuilds the temp list. Does nothing
     * while no temp list exists.
     */
    public void replacePhonesWithTempPhones() {
        if (m_tempPhones != null) {
            List<Phone> pl = m_userInfo.getPhones();
            pl.clear();
            for (Phone p : m_tempPhones) {
                pl.add(p);
            }
            UserInfo.setPhones(pl);
        }
    }

    public void clearTempPhones() {
        if (m_tempPhones != null) {
            m_tempPhones.clear();
            m_tempPhones = null;
        }
    }

    /**
     * Retrieves the selected phone of the current user
     *
     * @return Selected phone
     */
    public Phone getUserSelectedPhone() {

        return m_userInfo.getSelectedPhone();

    }

    /**
     * Sets the selected phone of the current user
     *
     * @param phone Phone to set
     * @return <code>true</code> if the data is stored, <code>false</code> otherwise
     */
    public boolean setUserSelectedPhone(Phone phone) {

        boolean result = false;

        // Checks for valid entry
        if (phone != null) {
            UserInfo remoteUserInfo = new UserInfo(m_userInfo);
            remoteUserInfo.setSelectedPhone(phone);


            try {
                m_dbHelper.open();
                result = m_dbHelper.updateObject(m_userInfo.getID(), remoteUserInfo);
                if (result) {
                    // Stores the new data in the UserInfo data instance
                    m_userInfo.setSelectedPhone(phone);
                    if (GoogleDriveAdapter.getInstance().getEnabled()) {
                        GoogleDriveService.addUserInfoToDrive(remoteUserInfo);
                        updateGoogleDrive();
                    }
                }
            } catch (SQLException e) {
                Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserSelectedPhone");
            } finally {
                m_dbHelper.close();
            }

        }

        return result;

    }

    /**
     * Each setter writes to the database, and to Drive if enabled, on its own. m_userInfo is
     * replaced only after all of them have run.
     */
    public void eraseUserInfo() {
        setUserName(new Name("", ""));
        setUserEmail("");
        setUserSelectedCountryCode("");
        setUserPhones(new ArrayList<Phone>());
        setUserSelectedPhone(new Phone("", "", ""));
        setUserSetupFlag(false);
        setUserDriveEmail("");

        clearTempPhones();

        m_userInfo = new UserInfo();

        // getTempPhones rebuilds the temp list from the fresh UserInfo, so it is non-null again
        // after an erase.
        Logger.defaultLogger.log(DEBUG_TAGS, "user data erased, temp phones are: {0}", getTempPhones().toString());
        Logger.defaultLogger.log(DEBUG_TAGS, "user data erased, user phones are: {0}", getUserPhones().toString());

    }

    /**
     * Edits the phone with the same label in the given list, or adds it before the last entry
     *
     * @param newPhone Phone to add or edit
     * @param phones   List of phones to work with
     */
    private void addOrEditUserPhone(Phone newPhone, List<Phone> phones) {

        boolean phoneEdited = false;
        // Checks for valid entries
        if (newPhone != null && phones != null) {

            // Checks if the phone already exists in the phones list, if so it edits the phone
            for (Phone p : phones) {
                // Labels match ignoring case; the first match is edited in place with the new
                // country code and number.
                if (p.getLabel().equalsIgnoreCase(newPhone.getLabel())) {

                    p.setCountryCode(newPhone.getCountryCode());
                    p.setNumber(newPhone.getNumber());
                    phoneEdited = true;
                    break;
                }
            }
            //If reach here then is not edition of phone, a new phone is added
            if (!phoneEdited) {
                // A new phone goes before the last entry. With 3 phones it is inserted at index 2,
                // ending second to last. An empty list simply receives it.
                int phonesSize = phones.size();
                if (phonesSize > 0)
                    phones.add(phonesSize - 1, newPhone);
                else
                    phones.add(newPhone);
            }

            UserInfo.setPhones(phones);


        }


    }


    /**
     * Check the content of the phone collection and verify if all empty
     *
     * @param phonesToCheck Phone collection to verify
     * @return <code>true</code> if the at least one phone has number, <code>false</code> otherwise
     */
    public boolean checkUserPhoneContent(List<Phone> phonesToCheck) {

        // Returns true at the first phone with a non-empty number; a null list or all-empty
        // numbers give false.
        boolean result = false;

        if (null != phonesToCheck) {
            Iterator<Phone> iter = phonesToCheck.iterator();
            while (iter.hasNext()) {
                if (iter.next().getNumber().length() > 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Eliminates a phone from the phone list by label. The label is unique and does not allow duplicates
     *
     * @param label           Label of the phone to eliminate
     * @param listOfUserPhones List of phones to work with
     */
    private void removeUserPhone(String label, List<Phone> listOfUserPhones) {

        if (label != null) {

            // Gets the list of phones
            if (listOfUserPhones != null) {

                // Searches for phone with the specified label
                Iterator<Phone> phoneIt = listOfUserPhones.iterator();
                while (phoneIt.hasNext()) {
                    Phone phone = phoneIt.next();
                    // Matching here is case-sensitive, unlike add/edit and lookup. Only the first
                    // match is removed, and the break ends iteration right after the removal.
                    if (phone.getLabel().equals(label)) {

                        listOfUserPhones.remove(phone);
                        break;
                    }

                }
            }

        }


    }

    /**
     * Retrieves a phone by label
     *
     * @param label Label of the phone to retrieve
     * @return Phone if found, <code>null</code> otherwise
     */
    public Phone getUserPhone(String label) {

        return getUserPhone(label, UserInfo.getPhones());
    }

    /**
     * Returns null while no temp list has been created.
     */
    public Phone getUserPhoneFromTempCollection(String label) {
        return getUserPhone(label, m_tempPhones);
    }


    /**
     * Returns the first phone whose label matches ignoring case, or null for a null label, a null
     * list or no match.
     */
    private Phone getUserPhone(String label, List<Phone> phones) {

        Phone result = null;

        // Checks for valid entries
        if (label != null && phones != null) {

            // Gets the list of phones
            if (phones != null) {

                // Searches for phone with the specified label
                for (Phone p : phones) {
                    if (p.getLabel().equalsIgnoreCase(label)) {

                        result = p;
                        break;
                    }
                }
            }

        }

        return result;

    }

    /**
     * Modifes the value of the setup flag
     *
     * @param newValue New value for the setup flag
     * @return <code>true</code> if the property can be modified, <code>false</code> otherwise
     */
    public boolean setUserSetupFlag(boolean newValue) {

        // Only the "setupflag" column is updated. The in-memory flag changes only after that
        // succeeds, and Drive then receives the whole record.
        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("setupflag", newValue);

        try {

            m_dbHelper.open();
            result = m_dbHelper.updateObjectProperties(m_userInfo.getID(), values);
            if (result) {
                // Stores the new data in the UserInfo data instance
                UserInfo.setUserSetupFlag(newValue);
                if (GoogleDriveAdapter.getInstance().getEnabled()) {
                    GoogleDriveService.addUserInfoToDrive(m_userInfo);
                    updateGoogleDrive();
                }
            }
        } catch (SQLException e) {
            Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserSetupFlag");
        } finally {
            m_dbHelper.close();
        }

        return result;

    }

    /**
     * Retrieves the Setup flat
     *
     * @return current value of the setup flag
     */
    public boolean getUserSetupFlag() {

        return m_userInfo.getUserSetupFlag();

    }


    /**
     * Reads every row of "userinfo" into m_userInfo. Each row overwrites the previous one, so the
     * last row wins. An empty cursor never enters the loop, which leaves m_userInfo unchanged.
     */
    public void Load() throws SQLException {
        // Must run before the user table is read. It deletes the default-account rows, so a stored
        // default call-me flag applies on the first Load only; later loads get -1.
        int callMeDefaultAccount = recoverDefaultAccountCallMeFlag();
        // Gets thet user data
        m_dbHelper.open();
        Cursor cursor = null;
        try {
        cursor = m_dbHelper.fetchAllObjects(null, null);
        if (cursor != null) {
            // Reads the data from the database
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {

                try {

                    // Reads the new data
                    int id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                    String name = cursor.getString(cursor.getColumnIndexOrThrow("firstname"));
                    String lastName = cursor.getString(cursor.getColumnIndexOrThrow("lastname"));
                    String email = cursor.getString(cursor.getColumnIndexOrThrow("email"));
                    String countryCode = cursor.getString(cursor.getColumnIndexOrThrow("selectedcountrycode"));
                    String phones = cursor.getString(cursor.getColumnIndexOrThrow("phones"));
                    String selectedPhone = cursor.getString(cursor.getColumnIndexOrThrow("selectedphone"));
                    int userSetupFlag = cursor.getInt(cursor.getColumnIndexOrThrow("setupflag"));
                    int callMeFlag = cursor.getInt(cursor.getColumnIndexOrThrow("callmeflag"));
                    int cellularDataFlag = cursor.getInt(cursor.getColumnIndexOrThrow("cellulardata"));
                    String driveEmail = cursor.getString(cursor.getColumnIndexOrThrow("driveaccount"));

                    //if call me default account use it
                    callMeFlag = callMeDefaultAccount == -1 ? callMeFlag : callMeDefaultAccount;

                    m_userInfo.setUsingValues(id, name, lastName, email, phones, selectedPhone, countryCode, callMeFlag, userSetupFlag, cellularDataFlag, driveEmail);

                } catch (IllegalArgumentException iae) {
                    Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> IllegalArgumentException on Load()" + cursor.toString());
                }

                cursor.moveToNext();
            }

            cursor.close();
        }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            m_dbHelper.close();
        }

    }

    /**
     * Stores the user data in the local database
     *
     * @param userInfo User to be stored
     */


    public boolean StoreLocal(UserInfo userInfo) throws SQLException {
        // Inserts when m_userInfo has no ID yet (-1); otherwise it updates row 1. Returns true
        // only when the insert yields a row id above 0 or the update succeeds. A null userInfo or
        // an SQLException gives false.
        long accountResult = -1;
        boolean userResult = false;
        if (userInfo != null) {
            try {

                m_dbHelper.open();

                if (m_userInfo.getID() == -1) {
                    accountResult = m_dbHelper.insertObject(userInfo);
                    userResult = false;
                } else {
                    userInfo.setID(m_userInfo.getID());
                    userResult = m_dbHelper.updateObject(1, userInfo);
                }

            } catch (SQLException e) {
                Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on StoreLocal");
            } finally {
                m_dbHelper.close();
            }
        }


        // On success the passed object itself becomes m_userInfo, with ID 1, so later changes to
        // it by the caller change the manager's state.
        if (accountResult > 0 || userResult) {
            m_userInfo = userInfo;
            m_userInfo.setID(1);
        }


        return accountResult > 0 || userResult ? true : false;


    }

    /**
     * Pushes to Drive only when sync is enabled and the local store succeeded. Otherwise
     * StoreLocal is invoked a second time and that result is returned.
     */
    public boolean Store(UserInfo userInfo) throws SQLException {
        boolean result = false;
        if (StoreLocal(userInfo) && GoogleDriveAdapter.getInstance().getEnabled()) {
            GoogleDriveService.addUserInfoToDrive(userInfo);
            updateGoogleDrive();
            result = true;

        } else {
            result = StoreLocal(userInfo);
        }
        return result;

    }

    /**
     * Returns the live instance, not a copy.
     */
    public UserInfo getWholeUserInfo() {
        return m_userInfo;
    }

    /**
     * getBytes() uses the platform default charset, which on Android is UTF-8, matching the
     * decoding in onRecordChanged.
     */
    public void updateGoogleDrive() {
        if (GoogleDriveAdapter.getInstance().getEnabled()) {
            String userInfoSerialized = m_userInfo.serialize("|");
            Logger.defaultLogger.log(DEBUG_DRIVE_TAGS, "Updating google drive: {0}", userInfoSerialized);
            GoogleDriveAdapter.getInstance().recordChanged("userInfo", "data", userInfoSerialized.getBytes());

        }

    }

    public void registerGoogleDriveObservers(GoogleDriveAdapter googleDriveAdapter) {
        // The table name must equal the "userInfo" table used by recordChanged in
        // updateGoogleDrive.
        googleDriveAdapter.registerDriveChangeObserver("userInfo", m_driveChangeObserver);
    }

    /**
     * Retrieves the call me flag
     *
     * @return <code>true</code> call me selected , <code>false</code> call me not selected
     */
    public boolean getUserCallMeFag() {

        return UserInfo.getCallMeFlag();

    }

    /**
     * Modifes the value of the call me flag
     *
     * @param newValue New value for the call me flag
     * @return <code>true</code> if the property can be modified, <code>false</code> otherwise
     */
    public boolean setUserCallMeFlag(boolean newValue) {

        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("callmeflag", newValue);

        try {

            m_dbHelper.open();
            result = m_dbHelper.updateObjectProperties(m_userInfo.getID(), values);
            if (result) {
                // Stores the new data in the UserInfo data instance
                UserInfo.setCallMeFlag(newValue);
                if (GoogleDriveAdapter.getInstance().getEnabled()) {
                    GoogleDriveService.addUserInfoToDrive(m_userInfo);
                    updateGoogleDrive();
                }
            }
        } catch (SQLException e) {
            Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserCallMeFlag");
        } finally {
            m_dbHelper.close();
        }

        return result;

    }

    /**
     * Retrieves the Cellular Data flag
     *
     * @return Cellular Data flag
     */
    public boolean getUserCellularDataFlag() {

        return UserInfo.getCellularDataFlag();

    }

    /**
     * Modifes the value of the Cellular Data flag
     *
     * @param newValue New value for the Cellular Data flag
     * @return <code>true</code> if the property can be modified, <code>false</code> otherwise
     */
    public boolean setUserCellularDataFlag(boolean newValue) {

        boolean result = false;
        ContentValues values = new ContentValues();
        values.put("cellulardata", newValue);

        try {

            m_dbHelper.open();
            result = m_dbHelper.updateObjectProperties(m_userInfo.getID(), values);
            if (result) {
                // Stores the new data in the UserInfo data instance
                UserInfo.setCellularDataFlag(newValue);
                if (GoogleDriveAdapter.getInstance().getEnabled()) {
                    GoogleDriveService.addUserInfoToDrive(m_userInfo);
                    updateGoogleDrive();
                }
            }
        } catch (SQLException e) {
            Logger.defaultLogger.log(DEBUG_TAGS, "UserManager --> SQLException on setUserCellularDataFlag");
        } finally {
            m_dbHelper.close();
        }

        return result;

    }


    /**
     * Returns the call-me flag of the last "defaultaccount" row, or -1 when there are no rows or
     * the read fails. All rows are deleted afterwards, so the value can be consumed only once.
     */
    private int recoverDefaultAccountCallMeFlag() {
        DefaultAccountDBAdapter defaultAccountDBAdapter = new DefaultAccountDBAdapter("defaultaccount", DefaultAccountDbTable.getAllColumns());

        int defaultDataCallMeFlag = -1;
        Cursor cursor = null;

        try {
            defaultAccountDBAdapter.open();

            // Fetches data from the database
            cursor = defaultAccountDBAdapter.fetchAllObjects(null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    while (cursor.isAfterLast() == false) {

                        try {
                            defaultDataCallMeFlag = cursor.getInt(cursor.getColumnIndexOrThrow("callmeflag"));
                        } catch (SQLException e) {
                        }
                        cursor.moveToNext();
                    }
                }
                cursor.close();
            }

            defaultAccountDBAdapter.deleteAllObjects();

        } catch (SQLException e) {
            Logger.defaultLogger.logThrown(e, "recovering default account");
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
            defaultAccountDBAdapter.close();
        }

        return defaultDataCallMeFlag;

    }

}
