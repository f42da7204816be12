/*
 * Turns a UserInfo into ContentValues keyed by UserDbTable's column names, so the adapter's table
 * columns get one value each.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

/**
 * Database adapter that maps a UserInfo object to the columns of the user table.
 */

public class UserDBAdapter extends ObjectDBAdapter {

    public UserDBAdapter(String tableName, String[] allColumns) {
        super(tableName, allColumns);
    }

    @Override
    protected ContentValues createContentValues(Object rowObject) {
        // An object that is not a UserInfo yields an empty ContentValues instead of an error.
        ContentValues values = new ContentValues();
        if (rowObject instanceof UserInfo) {
            UserInfo userInfo = ((UserInfo) rowObject);
            values.put(UserDbTable.KEY_FIRSTNAME, UserInfo.getName().getFirstName());
            values.put(UserDbTable.KEY_LASTNAME, UserInfo.getName().getLastName());
            values.put(UserDbTable.KEY_EMAIL, UserInfo.getEmail());
            values.put(UserDbTable.KEY_PHONES, userInfo.getPhonesAsString());
            values.put(UserDbTable.KEY_SELECTED_PHONE, userInfo.getSelectedPhoneAsString());
            values.put(UserDbTable.KEY_SELECTED_COUNTRY_CODE, UserInfo.getSelectedCountryCode());
            // Boolean flags are stored as 1 or 0 to fit the integer columns that UserDbTable
            // creates for them.
            values.put(UserDbTable.KEY_CALLMEFLAG, UserInfo.getCallMeFlag() ? 1 : 0);
            values.put(UserDbTable.KEY_SETUPFLAG, userInfo.getUserSetupFlag() ? 1 : 0);
            values.put(UserDbTable.KEY_DRIVE_ACCOUNT, UserInfo.getDriveEmail());
            values.put(UserDbTable.KEY_CELLULAR_DATA, UserInfo.getCellularDataFlag() ? 1 : 0);
        }
        return values;
    }
}
