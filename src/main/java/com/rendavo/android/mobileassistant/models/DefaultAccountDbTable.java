/*
 * Defines the defaultaccount table, holding an autoincrement _id and an integer callmeflag, with
 * create and upgrade steps that run on a SQLCipher database. onUpgrade rebuilds the table in one
 * transaction: rename it, create it afresh, copy the columns both versions share, then drop the
 * renamed copy. If any step throws SQLException, the table is dropped and recreated empty instead,
 * and that outcome is committed too.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang.StringUtils;

@Instrumented
public class DefaultAccountDbTable {

	public static final String DEFACCOUNT_DB_TABLE = "defaultaccount";
	public static final String KEY_CALLMEFLAG = "callmeflag";
	/**
     * Database creation SQL statement
     */
    private static final String TABLE_CREATE =
        "create table defaultaccount (_id integer primary key autoincrement, "
        + "callmeflag integer);";
	
	public static void onCreate(SQLiteDatabase db)
	{
		// A failed CREATE is printed and not rethrown.
		try
		{
		// Routed through SQLiteInstrumentation only for a platform
		// android.database.sqlite.SQLiteDatabase, as in every statement below; otherwise execSQL
		// runs directly.
		if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
			db.execSQL(TABLE_CREATE);
		} else {
			SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, TABLE_CREATE);
		}
		}
		catch (SQLException ex)
		{
			ex.printStackTrace();
		}
	}
	
	public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		db.beginTransaction();
		try
		{
			// Column names are read before the rename, from the table as it stands at the old
			// version.
			List<String> keepColumns = GlobalDBHelper.GetColumns(db, DefaultAccountDbTable.DEFACCOUNT_DB_TABLE); 
			
			final String TEMP_ALIAS = "temp_" + DefaultAccountDbTable.DEFACCOUNT_DB_TABLE;
		
			String alterTableSQL = "ALTER table " + DefaultAccountDbTable.DEFACCOUNT_DB_TABLE + " RENAME TO '" + TEMP_ALIAS + "'";
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(alterTableSQL);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, alterTableSQL);
			}
			
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(DefaultAccountDbTable.TABLE_CREATE);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, DefaultAccountDbTable.TABLE_CREATE);
			}

			List<String> newNames = GlobalDBHelper.GetColumns(db, DefaultAccountDbTable.DEFACCOUNT_DB_TABLE);
			// Only columns present in both tables are copied. Example: old [_id, callmeflag, note]
			// and new [_id, callmeflag] give "_id,callmeflag". If none remain, the INSERT has an
			// empty column list, fails with SQLException, and the catch path runs.
			keepColumns.retainAll(newNames);
			
			String columnNameList = StringUtils.join(keepColumns,",");
			
			String moveDataSQL = String.format("INSERT INTO %s (%s) SELECT %s from %s", DefaultAccountDbTable.DEFACCOUNT_DB_TABLE, columnNameList, columnNameList, TEMP_ALIAS);
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(moveDataSQL);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, moveDataSQL);
			}
			
			//cleanup temp table
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL("DROP TABLE IF EXISTS '" + TEMP_ALIAS + "'");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS '" + TEMP_ALIAS + "'");
			}
			
			db.setTransactionSuccessful();
		}
		catch (SQLException ex)
		{
			// The fallback drops the temp copy and the table and creates an empty one;
			// setTransactionSuccessful still commits this, so the old rows are gone.
			ex.printStackTrace();

			//cleanup temp table
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				// The temp name is spelled out because TEMP_ALIAS is declared inside the try
				// block.
				db.execSQL("DROP TABLE IF EXISTS 'temp_" + DefaultAccountDbTable.DEFACCOUNT_DB_TABLE + "'");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS 'temp_" + DefaultAccountDbTable.DEFACCOUNT_DB_TABLE + "'");
			}
			
			//drop the table and re-create
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL("DROP TABLE IF EXISTS " + DefaultAccountDbTable.DEFACCOUNT_DB_TABLE);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + DefaultAccountDbTable.DEFACCOUNT_DB_TABLE);
			}
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(DefaultAccountDbTable.TABLE_CREATE);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, DefaultAccountDbTable.TABLE_CREATE);
			}
			db.setTransactionSuccessful();
		}
		finally 
		{
			db.endTransaction();
		}
	}

	/**
	 * Lists only callmeflag, leaving out the _id key.
	 */
	public static String[] getAllColumns() {
        return new String[]
        		{
        			KEY_CALLMEFLAG
        		};
	}

}
