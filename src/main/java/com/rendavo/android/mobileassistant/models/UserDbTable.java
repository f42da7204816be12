/*
 * Defines the userinfo table's name, column names and create statement, and creates or migrates
 * that table on a SQLCipher database. Each statement runs through SQLiteInstrumentation when the
 * object is the platform SQLiteDatabase, and otherwise through the database's own execSQL.
 * onUpgrade keeps data inside one transaction: it renames the old table, creates the new one and
 * copies the columns both tables share. If any step throws SQLException, it falls back to a
 * freshly created empty table.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang.StringUtils;

/**
 * Helper class for creating and upgrading the User table in the local
 * SQLite database
 *
 */
@Instrumented
public class UserDbTable {

    /**
     * The temp table is named from this value as temp_userinfo, and the rename, copy and drop
     * statements all rely on that.
     */
    public static final String USER_DB_TABLE = "userinfo";

    //table columns
    public static final String KEY_FIRSTNAME = "firstname";
    public static final String KEY_LASTNAME = "lastname";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_PHONES = "phones";
    public static final String KEY_SELECTED_PHONE = "selectedphone";
    public static final String KEY_SELECTED_COUNTRY_CODE = "selectedcountrycode";
    public static final String KEY_CALLMEFLAG = "callmeflag";
    public static final String KEY_DRIVE_ACCOUNT = "driveaccount";
    public static final String KEY_CELLULAR_DATA = "cellulardata";
    public static final String KEY_SETUPFLAG = "setupflag";

    // SQL statement used to create the database
    private static final String TABLE_CREATE =
            "create table " + USER_DB_TABLE + " (_id integer primary key autoincrement, "
                    + KEY_FIRSTNAME + " text, "
                    + KEY_LASTNAME + " text, "
                    + KEY_EMAIL + " text,"
                    + KEY_PHONES + " text,"
                    + KEY_SELECTED_PHONE + " text,"
                    + KEY_SELECTED_COUNTRY_CODE + " text,"
                    + KEY_CALLMEFLAG + " integer,"
                    + KEY_DRIVE_ACCOUNT + " text,"
                    + KEY_CELLULAR_DATA + " integer, "
                    + KEY_SETUPFLAG + " integer);";

    /*
     * This will create the table
     */
    public static void onCreate(SQLiteDatabase database) {
        // A failure to create the table is printed and swallowed, so onCreate returns normally
        // even when no table exists.
        try {
            // Casting to Object lets this instanceof test against the platform type compile
            // whatever the relation between the two SQLiteDatabase classes.
            if ((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, TABLE_CREATE);
            } else {
                database.execSQL(TABLE_CREATE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /*
     * This will recreate the table in the newer version, copying over the data of the columns it still has
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion,
                                 int newVersion) {
        // Every step from rename to drop runs in one transaction, so a crash midway commits
        // neither the temp table nor a half-copied new table.
        database.beginTransaction();
        try {
            // Column names are read before the rename, while USER_DB_TABLE still refers to the old
            // table.
            List<String> retainColumns = GlobalDBHelper.GetColumns(database, USER_DB_TABLE);

            //rename existing table.
            String ALTER_TEMP = "ALTER table " + USER_DB_TABLE + " RENAME TO 'temp_" + USER_DB_TABLE + "'" ;

            if((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, ALTER_TEMP);
            } else {
                database.execSQL(ALTER_TEMP);
            };

            //create table.
            if((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, TABLE_CREATE);
            } else {
                database.execSQL(TABLE_CREATE);
            };

            // Intersecting with the new table's columns copies only names found in both. An old
            // column that is no longer defined is left behind, and a newly added column such as
            // setupflag is absent from cols, so copied rows get NULL there.
            retainColumns.retainAll(GlobalDBHelper.GetColumns(database, USER_DB_TABLE));

            String cols = StringUtils.join(retainColumns,",");
            // With cols "firstname,lastname" this becomes INSERT INTO userinfo
            // (firstname,lastname) SELECT firstname,lastname from temp_userinfo, which copies
            // every old row.
            String STR_INSERT_INTO = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", USER_DB_TABLE, cols, cols, USER_DB_TABLE);

            //pull data into new table.
            if((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, STR_INSERT_INTO);
            } else {
                database.execSQL(STR_INSERT_INTO);
            };

            String DROP_TEMP_TABLE = "DROP TABLE IF EXISTS 'temp_" + USER_DB_TABLE + "'";

            //drop temporary table.
            if((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, DROP_TEMP_TABLE);
            } else {
                database.execSQL(DROP_TEMP_TABLE);
            };

            database.setTransactionSuccessful();
        } catch (SQLException e) {
            // The fallback drops the temp and original tables and recreates an empty one. It still
            // marks the transaction successful, so the upgrade commits with the stored user row
            // discarded instead of rolling back.
            e.printStackTrace();
            //clean-up and start again with an empty table.
            String DROP_TEMP_TABLE = "DROP TABLE IF EXISTS 'temp_" + USER_DB_TABLE + "'";

            if((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, DROP_TEMP_TABLE);
            } else {
                database.execSQL(DROP_TEMP_TABLE);
            };

            String DROP_ORIG_TABLE = "DROP TABLE IF EXISTS " + USER_DB_TABLE;

            //drop existing table.
            if((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, DROP_ORIG_TABLE);
            } else {
                database.execSQL(DROP_ORIG_TABLE);
            };

            //create the table.
            if((Object) database instanceof android.database.sqlite.SQLiteDatabase) {
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) database, TABLE_CREATE);
            } else {
                database.execSQL(TABLE_CREATE);
            };

            database.setTransactionSuccessful();
        } finally {
            // endTransaction commits only if setTransactionSuccessful was reached, so any other
            // exception thrown earlier rolls every step back.
            database.endTransaction();
        }
    }

    /*
     * This is handy convenience method for returning all the columns in the
     * local SQLite table
     */
    public static String[] getAllColumns() {
        // Returns the ten data columns in create-statement order, leaving out the _id key.
        return new String[] { KEY_FIRSTNAME, KEY_LASTNAME, KEY_EMAIL,
                KEY_PHONES, KEY_SELECTED_PHONE, KEY_SELECTED_COUNTRY_CODE, KEY_CALLMEFLAG,
                KEY_DRIVE_ACCOUNT, KEY_CELLULAR_DATA, KEY_SETUPFLAG };
    }

}
