/*
 * Defines the SQLite table that stores validation responses: its column-name constants, the CREATE
 * TABLE statement built from them, and the list of data columns used when querying it. onCreate
 * builds the table on a fresh database. onUpgrade rebuilds it to the current schema while keeping
 * the data in columns that the old and new layouts share. Every statement goes through the same
 * dispatch: it runs through SQLiteInstrumentation.execSQL when the database object is a platform
 * android.database.sqlite.SQLiteDatabase, and through the SQLCipher database's own execSQL
 * otherwise.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;
import android.text.TextUtils;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * All members are static, so callers use the class without creating an instance.
 */
@Instrumented
public class ValidationResponseDbTable{

    /**
     * This name is also the base of the backup table name used during an upgrade, giving
     * "temp_validationresponse".
     */
    public static final String VALIDATION_DB_TABLE = "validationresponse";
    public static final String KEY_CONFERENCECODE = "conferencecode";
    public static final String KEY_TIMESTAMP = "timestamp";
    public static final String KEY_DIALOUTENABLED = "dialoutenabled";
    public static final String KEY_TARGETSERVER = "targetserver";
    public static final String KEY_TOKEN = "token";
    public static final String KEY_SESSIONID = "sessionid";
    public static final String KEY_FNAME = "fname";
    public static final String KEY_LNAME = "lname";
    public static final String KEY_CLIENTPERMISSION = "clientpermission";
    public static final String KEY_EMAIL_TOKEN = "emailtoken";
    public static final String KEY_PARTICIPANT_ID = "participantid";
    public static final String KEY_VOIP_ENABLED = "voipenabled";
    public static final String KEY_PUSH_ENABLED = "pushenabled";
    public static final String KEY_DUAL_PASSCODE_ENABLED = "dualpasscodeenabled";
    public static final String KEY_PARTICIPANT_SYNCCODE = "participantsynccode";
    public static final String KEY_SECURITY_ENABLED = "securityenabled";
    public static final String KEY_PHONE_PAC_ENABLED = "phonepacenabled";
    public static final String KEY_PHONE_PAC_2_ENABLED = "phonepac2enabled";
    public static final String KEY_PASSWORD_REQUIRED = "passwordrequired";
    public static final String KEY_WIFI_REQUIRED = "wifirequired";
    public static final String KEY_BACKGROUND_COLOR = "backgroundcolor";
    public static final String KEY_LOGO_PATH = "logopath";
    public static final String KEY_BRANDING_ENABLED = "brandingenabled";
    public static final String KEY_PASSWORD = "passwd";
    public static final String KEY_LOGO_TIMESTAMP = "logotimestamp";
    public static final String KEY_TOKEN_TIMESTAMP = "tokentimestamp";
    public static final String KEY_TOKEN_EXPIRATION = "tokenexpiration";
    public static final String KEY_VALIDATION_RESULT = "validationresult";
    public static final String KEY_VIDEO_SERVER = "videoserver";
    public static final String KEY_VIDEO_TOKEN = "videotoken";
    public static final String KEY_ATHENA_SERVER = "athenaserver";
    public static final String KEY_ATHENA_TOKEN = "athenatoken";
    public static final String KEY_ATHENA_VIEWER_TOKEN = "athenaviewertoken";
    public static final String KEY_DISCLAIMER_ENABLED = "disclaimerenabled";
    public static final String KEY_DISCLAIMER_URL = "disclaimerurl";
    public static final String KEY_DISCLAIMER_TITLE = "disclaimertitle";
    public static final String KEY_DISCLAIMER_BODY = "disclaimerbody";
    public static final String KEY_DISCLAIMER_LINK = "disclaimerlink";
    public static final String KEY_REMOVE_PAUSE = "removepause";
    public static final String KEY_OWNER_ID = "ownerid";
    public static final String KEY_STATIC_ID = "staticid";
    public static final String KEY_IS_UNIQUE_ID = "isuniqueid";
    public static final String KEY_SHORT_URL = "shorturl";

    /**
     * Keep this column list in step with getAllColumns. A new column needs a KEY_ constant, an
     * entry here and an entry there, and onUpgrade then carries over existing rows for every
     * column the old table already had.
     */
    private static final String TABLE_CREATE = "create table " + VALIDATION_DB_TABLE + " ("
            + "_id integer primary key autoincrement, "
            + KEY_CONFERENCECODE + " text, "
            + KEY_TIMESTAMP + " integer, "
            + KEY_DIALOUTENABLED + " integer, "
            + KEY_TARGETSERVER + " text, "
            + KEY_TOKEN + " text, "
            + KEY_SESSIONID + " text, "
            + KEY_FNAME + " text, "
            + KEY_LNAME + " text, "
            + KEY_CLIENTPERMISSION + " text, "
            + KEY_EMAIL_TOKEN + " text, "
            + KEY_PARTICIPANT_ID + " integer, "
            + KEY_VOIP_ENABLED + " integer, "
            + KEY_PUSH_ENABLED + " integer, "
            + KEY_DUAL_PASSCODE_ENABLED + " integer, "
            + KEY_PARTICIPANT_SYNCCODE + " text, "
            + KEY_SECURITY_ENABLED + " integer, "
            + KEY_PHONE_PAC_ENABLED + " integer, "
            + KEY_PHONE_PAC_2_ENABLED + " integer, "
            + KEY_PASSWORD_REQUIRED + " integer, "
            + KEY_WIFI_REQUIRED + " integer, "
            + KEY_BACKGROUND_COLOR + " text, "
            + KEY_LOGO_PATH + " text, "
            + KEY_BRANDING_ENABLED + " integer, "
            + KEY_PASSWORD + " text, "
            + KEY_LOGO_TIMESTAMP + " integer, "
            + KEY_TOKEN_TIMESTAMP + " integer, "
            + KEY_TOKEN_EXPIRATION + " integer, "
            + KEY_VALIDATION_RESULT + " integer, "
            + KEY_VIDEO_SERVER + " text, "
            + KEY_VIDEO_TOKEN + " text, "
            + KEY_ATHENA_SERVER + " text, "
            + KEY_ATHENA_TOKEN + " text, "
            + KEY_ATHENA_VIEWER_TOKEN + " text, "
            + KEY_DISCLAIMER_ENABLED + " integer, "
            + KEY_DISCLAIMER_URL + " text, "
            + KEY_DISCLAIMER_TITLE + " text, "
            + KEY_DISCLAIMER_BODY + " text, "
            + KEY_DISCLAIMER_LINK + " text, "
            + KEY_REMOVE_PAUSE + " integer, "
            + KEY_OWNER_ID + " text, "
            + KEY_STATIC_ID + " text, "
            + KEY_IS_UNIQUE_ID + " integer, "
            + KEY_SHORT_URL + " text "
            + ");";

    /**
     * Runs TABLE_CREATE once on the given database, with no IF NOT EXISTS clause, so calling it
     * when the table already exists raises an SQLException that is handled below.
     */
    public static void onCreate(SQLiteDatabase database){
        try {
            // Statements are passed to the instrumentation wrapper only when the object really is
            // the platform SQLiteDatabase type; otherwise they go straight to the SQLCipher
            // database.
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(TABLE_CREATE);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,TABLE_CREATE);
            }
        }catch (SQLException e){
            // The failure is only printed, so the caller gets no sign that the table was not
            // created.
            e.printStackTrace();
        }
    }

    /**
     * Returns every data column in table order except the autoincrement _id, as a new array on
     * each call, so a caller can change its copy without affecting later calls.
     */
    public static String[] getAllColumns() {
        final String[] allColumns = {KEY_CONFERENCECODE, KEY_TIMESTAMP, KEY_DIALOUTENABLED, KEY_TARGETSERVER, KEY_TOKEN,
                KEY_SESSIONID, KEY_FNAME, KEY_LNAME, KEY_CLIENTPERMISSION, KEY_EMAIL_TOKEN, KEY_PARTICIPANT_ID, KEY_VOIP_ENABLED,
                KEY_PUSH_ENABLED, KEY_DUAL_PASSCODE_ENABLED, KEY_PARTICIPANT_SYNCCODE, KEY_SECURITY_ENABLED, KEY_PHONE_PAC_ENABLED,
                KEY_PHONE_PAC_2_ENABLED, KEY_PASSWORD_REQUIRED, KEY_WIFI_REQUIRED, KEY_BACKGROUND_COLOR, KEY_LOGO_PATH,
                KEY_BRANDING_ENABLED, KEY_PASSWORD, KEY_LOGO_TIMESTAMP, KEY_TOKEN_TIMESTAMP, KEY_TOKEN_EXPIRATION, KEY_VALIDATION_RESULT,
                KEY_VIDEO_SERVER, KEY_VIDEO_TOKEN, KEY_ATHENA_SERVER, KEY_ATHENA_TOKEN, KEY_ATHENA_VIEWER_TOKEN, KEY_DISCLAIMER_ENABLED,
                KEY_DISCLAIMER_URL, KEY_DISCLAIMER_TITLE, KEY_DISCLAIMER_BODY, KEY_DISCLAIMER_LINK, KEY_REMOVE_PAUSE, KEY_OWNER_ID,
                KEY_STATIC_ID, KEY_IS_UNIQUE_ID, KEY_SHORT_URL};
        return allColumns;
    }

    /**
     * Rebuilds the table to the schema in TABLE_CREATE inside one transaction: it renames the old
     * table, creates the new one, copies the shared columns and drops the backup. If any step
     * throws an SQLException, it drops both tables, recreates an empty one and still commits, so
     * the old rows are lost but the table exists. The version numbers do not change which steps
     * run.
     */
    public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        database.beginTransaction();
        try{
            // The old column names have to be read before the rename, because afterwards
            // VALIDATION_DB_TABLE refers to the newly created table.
            List<String> columnsSeperated = GlobalDBHelper.GetColumns(database, VALIDATION_DB_TABLE);
            //Backup table
            String TEMP_TABLE = "temp_" + VALIDATION_DB_TABLE;
            // Renaming instead of dropping keeps the old rows available to copy from until the
            // INSERT ... SELECT below has run.
            String rename = "ALTER table " + VALIDATION_DB_TABLE + " RENAME TO '" + TEMP_TABLE + "'";
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(rename);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,rename);
            }

            // Recreate new version of table
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                // After the rename this name is free again, so the create cannot clash with the
                // old table.
                database.execSQL(TABLE_CREATE);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,TABLE_CREATE);
            }

            //Get Columns of the new table
            List<String> updatedTableColumns = GlobalDBHelper.GetColumns(database, VALIDATION_DB_TABLE);


            //Use intersect to get columns that match between old and new and join w/ commas
            columnsSeperated.retainAll(updatedTableColumns);
            // retainAll keeps the old table's column order and drops any column the new schema no
            // longer has. If nothing is shared, the column list is empty, the INSERT is invalid
            // SQL, and the SQLException path below runs.
            String cols = TextUtils.join(",", columnsSeperated);
            // For example, if the old table had conferencecode, token and oldcol, cols becomes
            // "conferencecode,token" and the query is "INSERT INTO validationresponse
            // (conferencecode,token) SELECT conferencecode,token from temp_validationresponse".
            String insertQuery = String.format("INSERT INTO %s (%s) SELECT %s from %s",VALIDATION_DB_TABLE, cols, cols, TEMP_TABLE);
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(insertQuery);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,insertQuery);
            }

            //Clean up
            String dropQuery = "DROP TABLE IF EXISTS '" + TEMP_TABLE + "'";
            // The backup is dropped only after the copy succeeds, so a failed copy never removes
            // it on this path.
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(dropQuery);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,dropQuery);
            }

            //Set transaction to success
            database.setTransactionSuccessful();
        }catch(SQLException e){
            // Reaching here means some step from the rename through the drop failed, so it is
            // unknown which of the two tables exists. The IF EXISTS drops below work in either
            // state.
            e.printStackTrace();
            // This rebuilds the same backup name as TEMP_TABLE, because that local is not in scope
            // in the catch block.
            String dropTempTableQuery = "DROP TABLE IF EXISTS 'temp_" + VALIDATION_DB_TABLE + "'";
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(dropTempTableQuery);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,dropTempTableQuery);
            }

            //There was an error copying data on old table to new table so drop new one and create it over
            String dropTableQuery = "DROP TABLE IF EXISTS " + VALIDATION_DB_TABLE;
            // Dropping the main table as well discards a half-filled copy, so the recreate below
            // starts from an empty table.
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(dropTableQuery);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,dropTableQuery);
            }
            if (!((Object) database instanceof android.database.sqlite.SQLiteDatabase)) {
                database.execSQL(TABLE_CREATE);
            }else{
                SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase)(Object)database,TABLE_CREATE);
            }
            // This commit makes the drops and the recreate permanent. Without it, endTransaction
            // would roll everything back to the state before the rename.
            database.setTransactionSuccessful();
        }finally{
            // Always ends the transaction, even when a statement in the catch block throws again.
            // In that case nothing was marked successful, so the whole upgrade is rolled back.
            database.endTransaction();
        }
    }
}
