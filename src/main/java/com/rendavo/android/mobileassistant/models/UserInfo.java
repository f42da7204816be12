/*
 * Holds a user profile and converts it to and from text. serialize joins ten fields with a
 * separator the caller chooses; deserialize reads the same fields back from an enumeration and
 * hands them to setUsingValues, which parses the phone list and the flags into the fields. Name,
 * email, drive email, phones, country code and the three flags are static, so every UserInfo
 * instance reads and writes one shared profile, while the selected phone and storage ID belong to
 * each instance. Phones are written as their toString text, each followed by "!#", and are parsed
 * back by splitting on "!#" and then on "~#" into label, country code and number. mergeUserInfo
 * combines phone entries by label, marks setup as done and passes its argument to UserManager to
 * be stored.
 */
package com.rendavo.android.mobileassistant.models;

import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public class UserInfo {

    private static final String className = "UserInfo";

    /**
     * Static: a value set through any instance or through the class replaces it for all instances
     * at once.
     */
    private static Name m_name;
    private static List<Phone> m_phones;
    /**
     * Belongs to each instance, unlike the profile fields; the three-argument constructor leaves
     * it null, which getSelectedPhoneAsString turns into an empty string.
     */
    private Phone m_selectedPhone;
    private static String m_email;
    private static String m_driveEmail;
    /**
     * Starts true, but deserializing a seven-element record passes call-me as off.
     */
    private static boolean m_callMeFlag = true; //default
    private static boolean m_userSetupFlag;
    private static boolean m_cellularDatFlag = true; //default
    /**
     * deserialize passes -1 through setUsingValues, so a deserialized profile reports itself
     * unsaved until setID is called.
     */
    private long m_id = -1;

    /**
     * Tag set handed to every Logger call in this class.
     */
    private static final String DEBUG_TAGS[] = new String[]{className, "mm.userInfo.debug", "mm.debug"};
    /**
     * Starts empty; setUsingValues keeps the existing value when given null or empty text, so this
     * may still be empty after loading.
     */
    private static String m_selectedCountryCode = new String();


    /**
     * Resets the shared name, email and phones to empty values, so constructing one, as
     * deserialize does, discards the profile the class currently holds.
     */
    public UserInfo() {
        super();
        this.setPhones(new Vector<Phone>());
        this.setName(new Name());
        this.setEmail(new String());
        this.setSelectedPhone(new Phone());
    }

    /**
     * Stores the given objects as the shared profile without copying them; the selected phone
     * stays null.
     */
    public UserInfo(Name name, String email, Vector<Phone> phones) {
        super();
        this.setPhones(phones);
        this.setName(name);
        this.setEmail(email);
    }

    public UserInfo(UserInfo userInfo) {
        super();
        m_id = userInfo.getID();
        m_name = new Name(UserInfo.getName());
        m_email = new String(UserInfo.getEmail());
        m_phones = new ArrayList<Phone>(UserInfo.getPhones());
        this.setUserSetupFlag(userInfo.getUserSetupFlag());
        setSelectedCountryCode(getSelectedCountryCode());
        setCallMeFlag(getCallMeFlag());
        setCellularDataFlag(getCellularDataFlag());
    }

    public static void setName(Name name) {
        m_name = name;
    }

    public static Name getName() {
        return m_name;
    }

    public static void setEmail(String email) {
        m_email = email;
    }

    public static String getEmail() {
        return m_email;
    }

    public static void setDriveEmail(String email) {
        m_driveEmail = email;
    }

    public static String getDriveEmail() {
        return m_driveEmail;
    }

    public static void setCellularDataFlag(boolean cellularDataFlag) {
        m_cellularDatFlag = cellularDataFlag;
    }

    public static boolean getCellularDataFlag() {
        return m_cellularDatFlag;
    }
    public void setSelectedPhone(Phone phone) {
        m_selectedPhone = phone;
    }

    public Phone getSelectedPhone() {
        return m_selectedPhone;
    }

    public static void setSelectedCountryCode(String countryCode) {
        m_selectedCountryCode = countryCode;
    }

    public static String getSelectedCountryCode() {
        return m_selectedCountryCode;
    }

    /**
     * Keeps the list object itself, so later changes to the caller's list show up in getPhones and
     * in serialize.
     */
    public static void setPhones(List<Phone> phones) {
        m_phones = phones;
    }

    public static void setCallMeFlag(boolean callMeFlag){
        m_callMeFlag = callMeFlag;
    }

    public static boolean getCallMeFlag(){
        return m_callMeFlag;
    }

    /**
     * Returns the live shared list; mergeUserInfo adds to it and removes from it in place.
     */
    public static List<Phone> getPhones() {
        return m_phones;
    }

    /**
     * Appends "!#" after every phone, so two phones give "A!#B!#" and a null or empty list gives
     * an empty string; setUsingValues depends on split dropping the trailing empty piece.
     */
    public String getPhonesAsString() {
        String phonesAsString = new String();
        if(m_phones != null && m_phones.size() != 0){
            for (Phone phone : m_phones) {
                    phonesAsString += phone.toString() + "!#";
            }
        }
        return phonesAsString;
    }

    public String getSelectedPhoneAsString() {
        String selectedPhoneAsString = new String();
        // Left empty when no phone is selected, so serialize writes an empty field here rather
        // than "null".
        if (m_selectedPhone != null)
            selectedPhoneAsString = m_selectedPhone.toString();
        return selectedPhoneAsString;
    }

    /**
     * Set the local storage ID for this profile
     * @param id local storage ID
     */
    public void setID(long id) {
        m_id = id;
    }

    /**
     * Get the local storage ID for this profile.  This will be -1 if the profile has not been saved locally
     */
    public long getID() {
        return m_id;
    }

    public static void setUserSetupFlag(boolean userSetupFlag){
        m_userSetupFlag = userSetupFlag;
    }

    public boolean getUserSetupFlag(){
        return m_userSetupFlag;
    }

    /**
     * Each flag is true only when its value is exactly 1. phonesString must not be null. Country
     * code, drive email and selected phone keep their previous values when the incoming text is
     * null or empty (the drive email also when it is "null", which serialize writes for none);
     * name, email, phones and flags are always replaced.
     */
    public void setUsingValues(int ID, String firstName, String lastName, String email, String phonesString, String selectedPhoneString, String selectedCountryCode, int callMeFlag, int userSetupFlag, int cellularFlag, String driveEmail) {
        setEmail(email);

        // Prefer the account known to the drive adapter over the stored drive email
        String accountName = GoogleDriveAdapter.getInstance().getUserAccount();
        if (accountName != null) {
            Logger.defaultLogger.log(DEBUG_TAGS, "Setting user drive email to", accountName);
            setDriveEmail(accountName);
        } else if ((driveEmail != null) && (driveEmail.length() > 0) && !driveEmail.equals("null")) {
            setDriveEmail(driveEmail);
            Logger.defaultLogger.log(DEBUG_TAGS, "Setting user drive email to", driveEmail);
        }

        if ((selectedCountryCode != null) && (selectedCountryCode.length() > 0)) {
            setSelectedCountryCode(selectedCountryCode);
        }

        setUserSetupFlag(userSetupFlag == 1);
        setCallMeFlag(callMeFlag == 1);
        setCellularDataFlag(cellularFlag == 1);
        setName(new Name(firstName, lastName));

        // A fresh list is built, so a list returned earlier by getPhones is not altered by
        // loading.
        List<Phone> phones = new ArrayList<Phone>();
        // Example: "Home~#1~#555!#Work~#44~#777!#" splits on "!#" into two pieces, because split
        // drops the trailing empty piece, and each piece then splits on "~#" into label, country
        // code and number.
        if (phonesString.length() > 0) {
            String[] serializedPhones = phonesString.split("!#");
            for (String serializedPhone : serializedPhones)
            {
                String[] serializedPhoneArgs = serializedPhone.split("~#");
                Phone phone = new Phone();
                // Fields are assigned by position. A piece with fewer than three parts, such as
                // "Home~#1", leaves the remaining fields at Phone's defaults, and parts beyond the
                // third are ignored. A leading empty piece, as in "!#A", still adds a phone whose
                // label is empty.
                for (int j = 0; j < serializedPhoneArgs.length; j++)
                {
                    switch (j)
                    {
                        case 0:
                            phone.setLabel(serializedPhoneArgs[j]);
                            break;
                        case 1:
                            phone.setCountryCode(serializedPhoneArgs[j]);
                            break;
                        case 2:
                            phone.setNumber(serializedPhoneArgs[j]);
                            break;
                    }
                }

                phones.add(phone);
            }
        }

        setPhones(phones);

        // Parsed with the same positional rule as the phone list, into a new Phone object rather
        // than one taken from the list.
        if ((selectedPhoneString != null) && (selectedPhoneString.length() > 0)) {
            Phone selectedPhone = new Phone();
            String[] args = selectedPhoneString.split("~#");
            for (int j = 0; j < args.length; j++)
            {
                switch (j)
                {
                    case 0:
                        selectedPhone.setLabel(args[j]);
                        break;
                    case 1:
                        selectedPhone.setCountryCode(args[j]);
                        break;
                    case 2:
                        selectedPhone.setNumber(args[j]);
                        break;
                }
            }

            setSelectedPhone(selectedPhone);
        }

        setID(ID);
    }

    /**
     * Serialize this profile to a string
     * @param Seperator string placed between the fields
     */
    public String serialize(String Seperator) {
        // Field order here is the order deserialize reads: first and last name, email, phones,
        // selected phone, country code, user setup, call-me, cellular data, drive email. String
        // concatenation writes a null field as the text "null". A separator that appears inside a
        // field would shift every later field when the text is read back.
        String serializedUser = "";
        String firstName = UserInfo.getName().getFirstName();
        String lastName = UserInfo.getName().getLastName();
        String email = UserInfo.getEmail();
        String phones = this.getPhonesAsString();
        String selectedPhone = this.getSelectedPhoneAsString();
        String selectedCountryCode = UserInfo.getSelectedCountryCode();
        // Flags are written as "1" or "0", which matches the equals-1 test in setUsingValues.
        String callMeFlag = this.getCallMeFlag() ? "1" : "0";
        String userSetup = this.getUserSetupFlag() ? "1" : "0";
        String cellularFlag = this.getCellularDataFlag() ? "1" : "0";
        String accountName = this.getDriveEmail();

        serializedUser = firstName + Seperator + lastName + Seperator + email + Seperator + phones + Seperator + selectedPhone + Seperator + selectedCountryCode + Seperator + userSetup + Seperator + callMeFlag + Seperator + cellularFlag + Seperator + accountName;

        Logger.defaultLogger.log(DEBUG_TAGS,  "UserInfo.serialize - serialized phones: {0}", phones);
        Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.serialize - serialized to {0}", serializedUser);

        return serializedUser;
    }

    /**
     * Deserialize an enumeration to a UserInfo object
     */
    public static UserInfo deserialize(Enumeration<String> i_enumeration) {

        // Constructing this resets the shared profile before any element is read, even when the
        // read later fails.
        UserInfo userInfo = new UserInfo();
        String firstName;
        String lastName;
        String email;
        String phonesString;
        String selectedPhoneString;
        String selectedCountryCode;
        String callMeFlagString;
        String userSetupFlagString;
        String cellularFlagString;
        String accountName;
        int callMeFlag;
        int userSetupFlag;
        int cellularFlag;

        try {
            firstName = i_enumeration.nextElement();
            lastName = i_enumeration.nextElement();
            email = i_enumeration.nextElement();
            phonesString = i_enumeration.nextElement();
            selectedPhoneString = i_enumeration.nextElement();
            selectedCountryCode = i_enumeration.nextElement();
            callMeFlagString = i_enumeration.nextElement();
            // Stays empty when a nine-element record ends with the cellular flag; setUsingValues
            // then keeps the current drive email unless the drive adapter reports an account.
            accountName = "";
            
            // Two stored layouts are read. With exactly seven elements the seventh is the user
            // setup flag, cellular data is on, call-me is off and the drive email comes from the
            // drive adapter. With more elements the seventh is the user setup flag, the eighth the
            // call-me flag and the ninth follows them.
            if (i_enumeration.hasMoreElements()) {
                // Example: trailing elements "1","0","1","d@x" give setup 1, call-me 0, cellular 1
                // and drive email d@x. With only eight elements, reading the cellular flag throws
                // NoSuchElementException, which is reported as IllegalArgumentException.
                userSetupFlagString = callMeFlagString;
                callMeFlagString = i_enumeration.nextElement();
                cellularFlagString = i_enumeration.nextElement();

                // An email in the cellular flag position means the flag was not stored
                if (cellularFlagString.contains("@")) {

                    accountName = cellularFlagString;
                    cellularFlagString = "1";
                }
                else if (i_enumeration.hasMoreElements()) {
                    accountName = i_enumeration.nextElement();
                }

                // Flag text that is not an integer raises NumberFormatException, which is not
                // converted the way a missing element is.
                userSetupFlag = Integer.valueOf(userSetupFlagString);
                callMeFlag = Integer.valueOf(callMeFlagString);
                cellularFlag = Integer.valueOf(cellularFlagString);
            }
            else {
            	Logger.defaultLogger.log(DEBUG_TAGS,  "UserInfo.deserialize - deserialized enabling backwards compatability call me flag not present");
                //This is for backwards compatability
                userSetupFlagString = callMeFlagString;
                
                // May be null; setUsingValues queries the drive adapter again before it looks at
                // this value.
                accountName = GoogleDriveAdapter.getInstance().getUserAccount();
                userSetupFlag = Integer.valueOf(userSetupFlagString);
                cellularFlag = Integer.valueOf("1");
                callMeFlag = 0; //default
            }

            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized firstName: {0}", firstName);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized lastName: {0}", lastName);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized email: {0}", email);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized phones: {0}", phonesString);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized selectedPhone: {0}", selectedPhoneString);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized selectedCountryCode: {0}", selectedCountryCode);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized callMeFlag: {0}", callMeFlag);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized userSetupFlag: {0}", userSetupFlag);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized cellularFlag: {0}", cellularFlag);
            Logger.defaultLogger.log(DEBUG_TAGS, "UserInfo.deserialize - deserialized driveEmail: {0}", accountName);

            userInfo.setUsingValues(-1, firstName, lastName, email, phonesString, selectedPhoneString, selectedCountryCode, callMeFlag, userSetupFlag, cellularFlag, accountName);
            return userInfo;
        } catch (NoSuchElementException e) {
            // Records with fewer than seven elements, or exactly eight, end here, and the new
            // exception carries no message.
            throw new IllegalArgumentException();
        }
    }


    /**
     * This method attempts to merge local and remote (cloud) user info elements.
     */
    public static void mergeUserInfo(UserInfo i_userInfo) {
        // Merge in name - merge at the field level
        if (UserInfo.getName().isEmpty() || UserInfo.getName().isEmpty()) {
            if (UserInfo.getName().isEmpty()) {
                UserInfo.setName(UserInfo.getName());
            } else if (UserInfo.getName().isEmpty()) {
                // Remote name is empty, leave local name.
            }
        } else {
            Name localName = UserInfo.getName();
            Name remoteName = UserInfo.getName();
            String firstName = remoteName.getFirstName();
            String lastName = remoteName.getLastName();
            if((firstName != null) && (firstName.length() > 0)){
                localName.setFirstName(firstName);
            }
            if((lastName != null) && (lastName.length() > 0)){
                localName.setLastName(lastName);
            }

            UserInfo.setName(localName);
        }

        //Merge in email
        if((UserInfo.getEmail() != null) && (UserInfo.getEmail().length() > 0)){
            UserInfo.setEmail(UserInfo.getEmail());
        }

        if((UserInfo.getDriveEmail() != null) && (UserInfo.getDriveEmail().length() > 0)){
            UserInfo.setDriveEmail(UserInfo.getDriveEmail());
        }

        // Merge in phone(s) - merge by field
        List<Phone> localPhones = UserInfo.getPhones();
        // Looping over a copy lets the body add to and remove from the live list in localPhones
        // without a ConcurrentModificationException; entries appended during the loop are not
        // visited by the outer loop.
        List<Phone> remotePhones = new ArrayList<Phone>(UserInfo.getPhones());

        Logger.defaultLogger.log(DEBUG_TAGS, "local phones: {0}", localPhones.toString());
        Logger.defaultLogger.log(DEBUG_TAGS, "cloud phones: {0}", remotePhones.toString());

        for (Phone currentRemotePhone : remotePhones) {
            // A valid entry overwrites the label, country code and number of the first valid live
            // entry with the same label, or is appended when no valid live entry matches.
            if (currentRemotePhone.isValidNumber()) {
                Logger.defaultLogger.log(DEBUG_TAGS, "cloud phone is valid");
                String remoteLabel = currentRemotePhone.getLabel();
                Logger.defaultLogger.log(DEBUG_TAGS, "cloud label: {0}", currentRemotePhone.getLabel());
                Logger.defaultLogger.log(DEBUG_TAGS, "cloud phone number: {0}", currentRemotePhone.getNumber());
                Boolean foundLabelMatch = false;
                Boolean entriesNeedMerge = false;
                Phone returnEntry = null;
                // Holds only the last invalid live entry found whose label is shared by a valid
                // entry of the copy, so each outer pass removes at most one entry.
                Phone currentLocalPhoneDelete = null;
                for (Phone currentLocalPhone : localPhones) {
                    if (currentLocalPhone.isValidNumber()) {
                        String localLabel = currentLocalPhone.getLabel();
                        Logger.defaultLogger.log(DEBUG_TAGS, "comparing local label: {0}", localLabel);
                        Logger.defaultLogger.log(DEBUG_TAGS, "comparing local number: {0}", currentLocalPhone.getNumber());
                        if (remoteLabel.equals(localLabel)) {
                            foundLabelMatch = true;
                            returnEntry = currentLocalPhone;
                            break;
                        }
                    } else {
                        Logger.defaultLogger.log(DEBUG_TAGS, "local number not valid");
                        //If the phone number is not valid, make sure there are no duplicate labels on the cloud, otherwise ignore this data
                        String localLabel = currentLocalPhone.getLabel();
                        Logger.defaultLogger.log(DEBUG_TAGS, "local number not valid - label: {0}", localLabel);
                        Logger.defaultLogger.log(DEBUG_TAGS, "local number not valid - value: {0}", currentLocalPhone.getNumber());
                        Boolean duplicateLabelFound = false;
                        Phone duplicatePhoneDelete = null;
                        for (Phone currentRemotePhoneCheck : remotePhones) {
                            if (currentRemotePhoneCheck.getLabel().equals(localLabel) && currentRemotePhoneCheck.isValidNumber()) {
                                Logger.defaultLogger.log(DEBUG_TAGS, "duplicate label for another valid number, local is invalid - removing");
                                duplicateLabelFound = true;
                                duplicatePhoneDelete = currentLocalPhone;
                                break;
                            }
                        }

                        if (duplicateLabelFound) {
                            entriesNeedMerge = true;
                            currentLocalPhoneDelete = duplicatePhoneDelete;
                        }
                    }
                }
                if (foundLabelMatch) {
                    returnEntry.setLabel(currentRemotePhone.getLabel());
                    returnEntry.setCountryCode(currentRemotePhone.getCountryCode());
                    returnEntry.setNumber(currentRemotePhone.getNumber());
                } else {
                    localPhones.add(currentRemotePhone);
                }

                if (entriesNeedMerge) {
                    localPhones.remove(currentLocalPhoneDelete);
                }
            } else if (currentRemotePhone.getNumber().length() == 0) {
                Logger.defaultLogger.log(DEBUG_TAGS, "cloud number not valid, it has been deleted on another device");
                Logger.defaultLogger.log(DEBUG_TAGS, "cloud label: {0}", currentRemotePhone.getLabel());
                Logger.defaultLogger.log(DEBUG_TAGS, "cloud phone number: {0}", currentRemotePhone.getNumber());
                //if the cloud version was flagged for delete, need to honor that on-device
                Boolean foundDeleteLabelMatch = false;
                Phone returnDeleteEntry = null;
                for(Phone deleteCheckPhones : localPhones){
                    if(deleteCheckPhones.isValidNumber()){
                        String currentLabel = deleteCheckPhones.getLabel();
                        Logger.defaultLogger.log(DEBUG_TAGS, "current local label: {0}", currentLabel);
                        Logger.defaultLogger.log(DEBUG_TAGS, "current local number: {0}", deleteCheckPhones.getNumber());
                        if(currentRemotePhone.getLabel().equals(currentLabel)){
                            foundDeleteLabelMatch = true;
                            returnDeleteEntry = deleteCheckPhones;
                            break;
                        }
                    }
                }
                if(foundDeleteLabelMatch){
                    returnDeleteEntry.setLabel(currentRemotePhone.getLabel());
                    returnDeleteEntry.setCountryCode(currentRemotePhone.getCountryCode());
                    returnDeleteEntry.setNumber(currentRemotePhone.getNumber());
                }
            }
        }
        UserInfo.setPhones(localPhones);

        if ((UserInfo.getSelectedCountryCode() != null) && (UserInfo.getSelectedCountryCode().length() > 0)) {
            UserInfo.setSelectedCountryCode(UserInfo.getSelectedCountryCode());
        }

        // Always accept cell data flag and call me flag from local
        UserInfo.setCallMeFlag(UserInfo.getCallMeFlag());
        UserInfo.setCellularDataFlag(UserInfo.getCellularDataFlag());

        //Set user setup to true
        UserInfo.setUserSetupFlag(true);

        // Persist merged profile
        UserManager.getInstance().Store(i_userInfo);
    }

}
