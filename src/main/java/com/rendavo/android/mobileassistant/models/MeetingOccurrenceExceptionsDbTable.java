/*
 * Holds the meeting occurrence exceptions table name and its two column names, and supplies that
 * table's upgrade step. getAllColumns returns the columns in a fixed order with the meeting id
 * first. onUpgrade ignores both version numbers and drops the table inside a transaction.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * Table name, columns and schema upgrade for the meeting occurrence exceptions table.
 */
public class MeetingOccurrenceExceptionsDbTable {
    public static final String MEETING_OCCURRENCE_EXCEPTIONS_DB_TABLE = "meeting_occurrence_exceptions";
    public static final String KEY_MEETING_ID = "meetingid";
    public static final String KEY_STARTDATE = "startdate";

    public static String[] getAllColumns() {
        return new String[]{
                KEY_MEETING_ID,
                KEY_STARTDATE,
        };
    }

    public static void onCreate(SQLiteDatabase db) {

    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion){
        db.beginTransaction();

        try{
            db.execSQL("DROP TABLE IF EXISTS " + MEETING_OCCURRENCE_EXCEPTIONS_DB_TABLE);
            // The transaction is marked successful only after the drop runs. If the drop throws,
            // the catch skips this line, so endTransaction in finally rolls the drop back.
            db.setTransactionSuccessful();
        }catch(SQLException e){
            e.printStackTrace();
        }finally{
            db.endTransaction();
        }
    }
}
