/*
 * Holds the column names of the meetings table and a helper that drops that table when the
 * database is upgraded.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import net.sqlcipher.database.SQLiteDatabase;

@Instrumented
public class MeetingDbTable {

    public static final String MEETING_DB_TABLE = "meetings";

    public static final String KEY_TITLE            = "title";
    public static final String KEY_REPEAT           = "repeat";
    public static final String KEY_PRIMARYNUMBER    = "primarynumber";
    public static final String KEY_ADDITIONALNUMBER = "additionalnumber";
    public static final String KEY_NOTES            = "notes";
    public static final String KEY_PASSCODE         = "passcode";
    public static final String KEY_BILLINGNAME      = "billingname";
    public static final String KEY_BILLINGCODE      = "billingcode";
    public static final String KEY_TIMEZONEID       = "timezoneid";
    public static final String KEY_ACCOUNTID        = "accountid";
    public static final String KEY_CALENDAREVENTID  = "calenadareventid";
    public static final String KEY_STARTDATE        = "startdate";
    public static final String KEY_ENDDATE          = "enddate";

    /**
     * Returns a new array of all 13 column names on each call, so callers may change it freely.
     */
    public static String [] getAllColumns(){
        return new String[]{KEY_TITLE, KEY_REPEAT, KEY_PRIMARYNUMBER, KEY_ADDITIONALNUMBER,
        KEY_NOTES, KEY_PASSCODE, KEY_BILLINGNAME, KEY_BILLINGCODE, KEY_TIMEZONEID, KEY_ACCOUNTID, KEY_CALENDAREVENTID, KEY_STARTDATE, KEY_ENDDATE};
    }

    /**
     * Makes no change to the database.
     */
    public static void onCreate(SQLiteDatabase database) {
    }
    /**
     * Drops the meetings table inside a transaction, whatever the two version numbers are.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        database.beginTransaction();
        try {
            String query = "DROP TABLE IF EXISTS " + MEETING_DB_TABLE;
            // A platform SQLiteDatabase is routed through SQLiteInstrumentation.execSQL so the
            // statement is instrumented; any other database runs execSQL itself.
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(query);
            } else {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, query);
            }
            database.setTransactionSuccessful();
        } catch(SQLException ex) {
            // On SQLException the error is printed and the transaction is never marked successful,
            // so endTransaction rolls back the drop.
            ex.printStackTrace();
        } finally {
            // Ends the transaction on every path, committing only when setTransactionSuccessful
            // ran.
            database.endTransaction();
        }
    }
}
