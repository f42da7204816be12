/*
 * Owns the favorites table: its column names, its create statement, and an upgrade that rebuilds
 * the table and carries rows across. Every statement goes to the SQLCipher database directly,
 * unless the object is also a framework android SQLiteDatabase, in which case it is passed to
 * SQLiteInstrumentation.execSQL. onUpgrade does not look at the version numbers. It renames the
 * live table, creates the current layout, copies the columns that both layouts share, and then
 * drops the renamed copy, all inside one transaction. GlobalDBHelper calls onCreate and onUpgrade,
 * and reads column names for the upgrade.
 */
package com.rendavo.android.mobileassistant.models;

import android.database.SQLException;

import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang.StringUtils;

@Instrumented
public class FavoritesDbTable {

	public static final String KEY_FIRSTNAME	= "firstname";
    public static final String KEY_LASTNAME		= "lastname";
    public static final String KEY_FULLNAME 	= "fullname";
    public static final String KEY_PHONE		= "phone";
    public static final String KEY_NOTES		= "notes";
    public static final String KEY_CONFERENCE	= "conference";
    public static final String KEY_ACCOUNTID	= "accountid";
    public static final String FAVORITE_DB_TABLE = "favorites";
    
    /**
     * Only firstname and accountid are NOT NULL; _id is filled by SQLite and is not part of
     * getAllColumns.
     */
    private static final String TABLE_CREATE =
                "create table " + FAVORITE_DB_TABLE + " (_id integer primary key autoincrement, "
                + KEY_FIRSTNAME + " text not null, "
                + KEY_LASTNAME + " text, "
                + KEY_FULLNAME + " text,"
                + KEY_PHONE + " text,"
                + KEY_NOTES + " text,"
                + KEY_CONFERENCE + " text,"
                + KEY_ACCOUNTID + " integer not null"
                + ");" ;
	
	/**
	 * A SQLException is printed and swallowed, so GlobalDBHelper.onCreate goes on to create the
	 * other tables.
	 */
	public static void onCreate(SQLiteDatabase db) {
		try {
			// Framework databases go through New Relic's SQL instrumentation
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(TABLE_CREATE);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, TABLE_CREATE);
			}
		} catch (SQLException exception) {
			exception.printStackTrace();
		}
    }
	
	/**
	 * Runs the same rebuild on every upgrade, whatever oldVersion and newVersion are, so a layout
	 * that has not changed is still copied row by row.
	 */
	public static void onUpgrade( SQLiteDatabase db, int oldVersion, int newVersion )
	{		
		db.beginTransaction();
		try {
			// Column names must be read before the rename, while the table still has its old
			// layout.
			List<String> sourceColumns = GlobalDBHelper.GetColumns(db, FAVORITE_DB_TABLE);
	
	        // The rename frees the name "favorites", so that TABLE_CREATE can build the current
	        // layout under it.
	        String query = "ALTER table " + FAVORITE_DB_TABLE + " RENAME TO 'temp_" + FAVORITE_DB_TABLE + "'";
	        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
	            db.execSQL( query );
	        } else {
	            SQLiteInstrumentation.execSQL( (android.database.sqlite.SQLiteDatabase) (Object) db, query );
	        }
	        
	        if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
	           db.execSQL(TABLE_CREATE);
	        } else {
	           SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, TABLE_CREATE);
	        }
	        
			List<String> destinationColumns = GlobalDBHelper.GetColumns(db, FAVORITE_DB_TABLE);
			// Keeps, in the old table's order, only the names found in both layouts. A column that
			// exists only in the old table is dropped. A column that exists only in the new table
			// gets no value, so a new NOT NULL column with no default makes the insert fail and
			// sends control to the catch.
			sourceColumns.retainAll(destinationColumns);
	
			String cols = StringUtils.join(sourceColumns, ",");
			// With nothing changed this becomes "INSERT INTO favorites (_id,firstname,...) SELECT
			// _id,firstname,... from temp_favorites", so the _id values of the rows are kept.
			String insertQuery = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", FAVORITE_DB_TABLE, cols, cols,FAVORITE_DB_TABLE);
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL(insertQuery);
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, insertQuery);
			}
	        
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL("DROP TABLE IF EXISTS 'temp_" + FAVORITE_DB_TABLE + "'");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS 'temp_" + FAVORITE_DB_TABLE + "'");
			}
			
			db.setTransactionSuccessful();
		} catch(SQLException exception) {
			exception.printStackTrace();
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL("DROP TABLE IF EXISTS 'temp_" + FAVORITE_DB_TABLE + "'");
			} else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS 'temp_" + FAVORITE_DB_TABLE + "'");
			}
			
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
				db.execSQL("DROP TABLE IF EXISTS " + FAVORITE_DB_TABLE);
	        } else {
				SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, "DROP TABLE IF EXISTS " + FAVORITE_DB_TABLE);
	        }
			
			if (!((Object) db instanceof android.database.sqlite.SQLiteDatabase)) {
	           db.execSQL(TABLE_CREATE);
	        } else {
	           SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) db, TABLE_CREATE);
	        }
			db.setTransactionSuccessful();
		} 
		finally {
			// Commits only if setTransactionSuccessful was reached. An exception that is not a
			// SQLException rolls back to the old table and still propagates.
			db.endTransaction();
		}
	}
	
	/**
	 * Same order as TABLE_CREATE, without _id.
	 */
	public static String[] getAllColumns()
	{
		return new String[]{ KEY_FIRSTNAME, KEY_LASTNAME, KEY_FULLNAME, KEY_PHONE, KEY_NOTES, KEY_CONFERENCE, KEY_ACCOUNTID };
	}
}
