/*
 * Holds the encrypted SQLite table of billing reference codes per account and the statements that
 * create and rebuild it. onCreate runs the create statement once. onUpgrade rebuilds the table
 * inside one transaction and copies over the columns that the old and new layouts share.
 * getAllColumns gives the data columns for queries.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang.StringUtils;

/**
 * Schema for billing reference codes per account. The KEY_ names must stay in step with
 * BillingReferenceDBAdapter and BillingReferenceManager.
 */
public class BillingReferenceDbTable {

	public static final String KEY_FIRSTNAME	= "firstname";
	public static final String KEY_LASTNAME		= "lastname";
	public static final String KEY_REFCODE		= "refcode";
	public static final String KEY_ACCOUNTID	= "accountid";
	public static final String BILLINGREF_DB_TABLE = "billingref";

	/**
	 * _id is assigned by SQLite; firstname and accountid are not null, so an insert without either
	 * of them is rejected.
	 */
	private static final String TABLE_CREATE =
			"create table " + BILLINGREF_DB_TABLE + " (_id integer primary key autoincrement, "
			+ KEY_FIRSTNAME + " text not null, "
			+ KEY_LASTNAME + " text, "
			+ KEY_REFCODE + " text, "
			+ KEY_ACCOUNTID + " integer not null"
			+ ");";

	public static void onCreate(SQLiteDatabase db) {
		try {
			db.execSQL(TABLE_CREATE);
		} catch (SQLException exception) {
			// A failed create is only printed, so the caller carries on as if the table exists.
			exception.printStackTrace();
		}
	}

	/**
	 * Same rebuild as the other tables: rename, create, copy the shared columns, drop the copy.
	 */
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// The rebuild runs the same way for every oldVersion/newVersion pair.
		db.beginTransaction();
		try {
			List<String> sourceColumns = GlobalDBHelper.GetColumns(db, BILLINGREF_DB_TABLE);

			// The old table must give up its name before the create statement can reuse it.
			db.execSQL("ALTER table " + BILLINGREF_DB_TABLE + " RENAME TO 'temp_" + BILLINGREF_DB_TABLE + "'");
			db.execSQL(TABLE_CREATE);

			List<String> destinationColumns = GlobalDBHelper.GetColumns(db, BILLINGREF_DB_TABLE);
			// retainAll keeps the source order; e.g. old [_id, firstname, note] and new [_id,
			// firstname, lastname, refcode, accountid] leave "_id,firstname".
			sourceColumns.retainAll(destinationColumns);

			String cols = StringUtils.join(sourceColumns, ",");
			// The same list names both the insert and the select columns, so the values line up by
			// position.
			db.execSQL(String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", BILLINGREF_DB_TABLE, cols, cols, BILLINGREF_DB_TABLE));
			db.execSQL("DROP TABLE IF EXISTS 'temp_" + BILLINGREF_DB_TABLE + "'");

			db.setTransactionSuccessful();
		} catch (SQLException exception) {
			exception.printStackTrace();
			// If any step fails, both tables are dropped and an empty table is created, so the
			// stored codes are lost but the layout is current.
			db.execSQL("DROP TABLE IF EXISTS 'temp_" + BILLINGREF_DB_TABLE + "'");
			db.execSQL("DROP TABLE IF EXISTS " + BILLINGREF_DB_TABLE);
			db.execSQL(TABLE_CREATE);
			// Marked successful so that the drop and the re-create are committed and not rolled
			// back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Excludes _id. Order matches the create statement.
	 */
	public static String[] getAllColumns() {
		return new String[]{ KEY_FIRSTNAME, KEY_LASTNAME, KEY_REFCODE, KEY_ACCOUNTID };
	}
}
