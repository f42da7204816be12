/*
 * Defines the client_session table and keeps it across schema upgrades. onCreate builds the table.
 * onUpgrade renames the old table, recreates it, copies the columns both versions share and drops
 * the renamed copy; if any statement fails, it falls back to a fresh, empty table.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.database.SQLException;

import com.rendavo.android.mobileassistant.models.GlobalDBHelper;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.apache.commons.lang.StringUtils;

public class ClientSessionDbTable {
    
    public static final String CLIENT_SESSION_DB_TABLE = "client_session";

    // Candidate column names
    public static final String KEY_CLIENT_SESSION_ID = "client_session_id";
    
    /**
     * Lists the data columns exposed to callers; _id is not included.
     */
    public static String[] getAllColumns() {
    	//build these out as we need them!
        return new String[] {
        		KEY_CLIENT_SESSION_ID
        };
    }

    // Database creation SQL statement
    private static final String TABLE_CREATE =
    		"create table " + CLIENT_SESSION_DB_TABLE + " ("
    	  	  + "_id integer primary key autoincrement, "
    	  	  + KEY_CLIENT_SESSION_ID + " integer"
    	  	  + ");";

    public static void onCreate(SQLiteDatabase database) {
        // A SQLException here is only printed, so a failed create leaves no table and the caller
        // carries on.
        try{ database.execSQL(TABLE_CREATE); }
        catch (SQLException e) { e.printStackTrace(); }
    }
    
    // -----------------------------------------------------------------
    // Upgrade by copying the columns that still exist into a recreated table.
    public static void onUpgrade (SQLiteDatabase database, int oldVersion, int newVersion){
        database.beginTransaction();

        List<String> existingColumns;
        try{
            existingColumns = GlobalDBHelper.GetColumns( database, CLIENT_SESSION_DB_TABLE );
            database.execSQL("ALTER table " + CLIENT_SESSION_DB_TABLE + " RENAME TO 'temp_"  + CLIENT_SESSION_DB_TABLE +"'");
            database.execSQL(TABLE_CREATE);
            
            // Keeps only the columns present in both the old and the new table; for example, old
            // [_id, client_session_id, x] against new [_id, client_session_id] copies just _id and
            // client_session_id.
            existingColumns.retainAll(GlobalDBHelper.GetColumns( database, CLIENT_SESSION_DB_TABLE ));
            String cols = StringUtils.join(existingColumns, ",");        
            // When _id is among the shared columns, existing row IDs carry over into the rebuilt
            // table.
            String prepop_sql = String.format("INSERT INTO %s (%s) SELECT %s from temp_%s", CLIENT_SESSION_DB_TABLE, cols, cols, CLIENT_SESSION_DB_TABLE);
            database.execSQL(prepop_sql);
            database.execSQL("DROP TABLE IF EXISTS 'temp_" + CLIENT_SESSION_DB_TABLE + "'");
            
            database.setTransactionSuccessful();
        }
        catch( SQLException sqle ){
            sqle.printStackTrace();
            database.execSQL("DROP TABLE IF EXISTS 'temp_" + CLIENT_SESSION_DB_TABLE + "'");
            
            //  if the above fails, drop the table and re-create it so that it is not missing
            database.execSQL("DROP TABLE IF EXISTS " + CLIENT_SESSION_DB_TABLE);
            database.execSQL(TABLE_CREATE);
            // The transaction is marked successful so the drops and the new empty table are
            // committed; every stored session row is lost on this path.
            database.setTransactionSuccessful();
        }
        finally{
            // Commits if the transaction was marked successful; an exception other than
            // SQLException leaves it unmarked, so everything rolls back.
            database.endTransaction();
        }
    }
}
