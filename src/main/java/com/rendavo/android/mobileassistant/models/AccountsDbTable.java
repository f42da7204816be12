package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang.StringUtils;

/**
 * Schema and migration for the accounts table; the column constants are shared with
 * AccountsDBAdapter.
 */
public class AccountsDbTable {
	
	/**
	 * Also used to build the temp_accounts name during upgrade.
	 */
	public static final String ACCOUNTS_DB_TABLE = "accounts";

	/****************** CREATE TABLE ************************************/

	/**
	 * Column to hold account first name
	 */
	public static final String KEY_FIRSTNAME = "firstname";
	/**
	 * Last name is nullable, unlike firstname, which is "not null" in TABLE_CREATE, so inserts
	 * without a first name fail.
	 */
	public static final String KEY_LASTNAME = "lastname";
	
	/** PIN used to access account
	 */
	public static final String KEY_PIN = "pin";
	
	/** Conference ID of account
	 */
	public static final String KEY_CONFERENCE = "conferenceid";
	
	/** Account's call me flag
	 */
	public static final String KEY_CALLMEFLAG = "callmeflag";
	
	/** Account's dial in number
	 */
	public static final String KEY_DIALINNUMBER = "dialinnumber";

    /**
     * Account's prompt for reference boolean
     */
    public static final String KEY_PROMPT_FOR_REFERENCE = "promptforreference";
	
	/** Flag indicating whether account entry is registered with a push ID
	 */
	public static final String KEY_PUSH_ENABLED = "pushenabled";
	
	/** Flag indicating whether account entry is registered with dual passcode enabled
	 */
	public static final String KEY_DUAL_PASSCODE_ENABLED = "dualpasscodeenabled";
	
	/** Flag indicating security level for this account as determined by the App Security feature
	 */
	public static final String KEY_SECURITY_ENABLED = "securityenabled";

	/** Flag indicating availability of phone pac for this account as determined by the App Security feature
	 */
	public static final String KEY_PHONE_PAC_ENABLED = "phonepacenabled";
	
	/** Flag indicating availability of second phone pac for this account as determined by the App Security feature
	 */
	public static final String KEY_PHONE_PAC_2_ENABLED = "phonepac2enabled";
	
	/** Flag indicating availability of PIN for this account as determined by the App Security feature
	 */
	public static final String KEY_PASSWORD_REQUIRED = "passwordrequired";
	
	/** Flag indicating availability of Wifi for this account as determined by the App Security feature
	 */
	public static final String KEY_WIFI_REQUIRED = "wifirequired";

	/**
	 * Account's set background hexadecimal color value
	 */
	public static final String KEY_BACKGROUND_COLOR = "backgroundcolor";

	/**
	 * Path to the account's app logo
	 */
	public static final String KEY_LOGO_PATH = "logopath";
	
	/** Flag indicating whether account has granted VoIP feature
	 */
	public static final String KEY_VOIP_ENABLED = "voipenabled";
	
	/** Flag indicating whether account has branding enabled
	 */
	public static final String KEY_BRANDING_ENABLED = "brandingenabled";
	
	/** Account's default dial-in number
	 */
	public static final String KEY_MEETING_PRIMARY = "meetingprimary";
	
	/** Account's secondary dial-in number
	 */
	public static final String KEY_MEETING_SECONDARY = "meetingsecondary";
	
	/** Account's active status
	 */
	public static final String KEY_ISACTIVE = "isactive";
	
	/** Account's west ID enabled status
	 */
	public static final String KEY_WEST_ID_ENABLED = "westidenabled";
	
	/** Flag indicating whether code is unique
	 */
	public static final String KEY_UNIQUE_ID = "uniqueid";
	
	/** owner ID for this account
	 */
	public static final String KEY_OWNER_ID = "ownerid";
	
	// Database creation SQL statement
	private static final String TABLE_CREATE =
		"create table "
		+ ACCOUNTS_DB_TABLE
		+ " (_id integer primary key autoincrement, "
		+ KEY_FIRSTNAME + " text not null, "
		+ KEY_LASTNAME + " text, "
		+ KEY_PIN + " text, "
		+ KEY_CONFERENCE + " text, "
		+ KEY_CALLMEFLAG
        + " integer, "
		+ KEY_DIALINNUMBER
        + " text, "
		+ KEY_PROMPT_FOR_REFERENCE
        + " integer, "
		+ KEY_PUSH_ENABLED
        + " integer, "
		+ KEY_DUAL_PASSCODE_ENABLED
        + " integer, "
		+ KEY_SECURITY_ENABLED
        + " integer, "
		+ KEY_PHONE_PAC_ENABLED
        + " integer, "
		+ KEY_PHONE_PAC_2_ENABLED
        + " integer, "
		+ KEY_PASSWORD_REQUIRED
        + " integer, "
	    + KEY_WIFI_REQUIRED
        + " integer, "
        + KEY_BACKGROUND_COLOR
        + " text, "
		+ KEY_LOGO_PATH
        + " text, "
		+ KEY_VOIP_ENABLED
        + " integer, "
		+ KEY_BRANDING_ENABLED
        + " integer, "
		+ KEY_MEETING_PRIMARY
        + " text, "
		+ KEY_MEETING_SECONDARY
        + " text, "
		+ KEY_ISACTIVE
        + " integer, "
		+ KEY_WEST_ID_ENABLED
        + " integer, "
		+ KEY_UNIQUE_ID
		+ " integer, "
		+ KEY_OWNER_ID
        + " text"
        + ");";
	
	/**
	 * Errors are swallowed, so a failed create, for example when the table already exists, leaves
	 * the database as it was.
	 */
	public static void onCreate(SQLiteDatabase database) {
		try {
			database.execSQL(TABLE_CREATE);
		}
		catch (SQLException sqle) { /* ignored */ }
	}
	
	/**
	 * Rebuilds the table with the current schema and copies only the columns present in both the
	 * old and new layouts; dropped columns lose their data and new columns start empty.
	 */
	public static void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
		database.beginTransaction();
		String tablename = ACCOUNTS_DB_TABLE;
		try	{
			
			// Read before the rename, while the table still has the old layout.
			List<String> oldColumns = GlobalDBHelper.GetColumns(database, tablename);
			
			String sBackupIntoTempCommand = "ALTER table " + tablename + " RENAME TO 'temp_" + tablename + "'";
			database.execSQL(sBackupIntoTempCommand);
			
			database.execSQL(TABLE_CREATE);
			
			// The same filtered list names both the insert target and the select, so each value
			// lands in the column of the same name.
			oldColumns.retainAll(GlobalDBHelper.GetColumns(database, tablename));
			
			String newCommaDelimitedColumns = StringUtils.join(oldColumns, ",");			
			String sCopyFromTempCommand = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", tablename, newCommaDelimitedColumns, newCommaDelimitedColumns, tablename);
			database.execSQL(sCopyFromTempCommand);
			
			// The quoted name matches the one used in the rename.
			String sDropTempCommand = "DROP TABLE IF EXISTS 'temp_" + tablename + "'";
			database.execSQL(sDropTempCommand);
			
			// Without this, endTransaction rolls everything back and the old table stays in place.
			database.setTransactionSuccessful();
		}
		catch (SQLException sqle)
		{
			// This fallback discards all stored accounts; it is still marked successful so the
			// empty recreated table is committed.
			sqle.printStackTrace();
			//If the migration fails, drop the table entirely and re-create it
			database.execSQL("DROP TABLE IF EXISTS 'temp_" + tablename + "'");
			database.execSQL("DROP TABLE IF EXISTS " + tablename);
			database.execSQL(TABLE_CREATE);
			database.setTransactionSuccessful();
		}
		finally
		{
			// Runs on both paths and commits only if setTransactionSuccessful was reached.
			database.endTransaction();
		}
	}
	
	/**
	 * Column order follows TABLE_CREATE without _id; a new array is returned on each call.
	 */
	public static String[] getAllColumns() {
		return new String[] {
			AccountsDbTable.KEY_FIRSTNAME,
			AccountsDbTable.KEY_LASTNAME,
			AccountsDbTable.KEY_PIN,
			AccountsDbTable.KEY_CONFERENCE,
			AccountsDbTable.KEY_CALLMEFLAG,
			AccountsDbTable.KEY_DIALINNUMBER,
            AccountsDbTable.KEY_PROMPT_FOR_REFERENCE,
			AccountsDbTable.KEY_PUSH_ENABLED,
			AccountsDbTable.KEY_DUAL_PASSCODE_ENABLED,
			AccountsDbTable.KEY_SECURITY_ENABLED,
			AccountsDbTable.KEY_PHONE_PAC_ENABLED,
			AccountsDbTable.KEY_PHONE_PAC_2_ENABLED,
			AccountsDbTable.KEY_PASSWORD_REQUIRED,
			AccountsDbTable.KEY_WIFI_REQUIRED,
			AccountsDbTable.KEY_BACKGROUND_COLOR,
			AccountsDbTable.KEY_LOGO_PATH,
			AccountsDbTable.KEY_VOIP_ENABLED,
			AccountsDbTable.KEY_BRANDING_ENABLED,
			AccountsDbTable.KEY_MEETING_PRIMARY,
			AccountsDbTable.KEY_MEETING_SECONDARY,
			AccountsDbTable.KEY_ISACTIVE,
			AccountsDbTable.KEY_WEST_ID_ENABLED,
			AccountsDbTable.KEY_UNIQUE_ID,
			AccountsDbTable.KEY_OWNER_ID
		};
	}
}
