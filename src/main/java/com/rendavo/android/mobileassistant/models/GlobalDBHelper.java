/*
 * Opens the app's encrypted database through SQLCipherOpenHelper under a file name kept in private
 * SharedPreferences, so deleteDB can move the app to a new numbered file. create reads or seeds
 * the stored name and builds the helper. onCreate and onUpgrade hand the work to each table class
 * in a fixed order, and those classes call GetColumns while they upgrade. hasDB and deleteDB take
 * the Context from AppClass instead of taking it as a parameter.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.communication.ClientSessionDbTable;

import daldario.log.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class GlobalDBHelper extends SQLCipherOpenHelper
{
	private static final String className = "GlobalDBHelper";
	
	public static final String DEBUG_TAGS[]		= {className, "mm.googleDrive.debug", "mm.debug"};
	public static final String INFO_TAGS[]		= {className, "mm.googleDrive.info", "mm.info"};
	public static final String WARNING_TAGS[]	= {className, "mm.googleDrive.warn", "mm.warning"};
	public static final String ERROR_TAGS[]		= {className, "mm.googleDrive.error", "mm.error"};
	public static final String EXCEPTION_TAGS[]	= {className, "mm.googleDrive.exception", "mm.exception"};

	/**
	 * One preferences file holds a single key: the name of the database file currently in use.
	 */
	private static final String PREFERENCES_NAME					= "com.rendavo.android.mobileassistant.globaldbhelper.prefs";
	private static final String PREFERENCES_ELEMENT_DATABASENAME	= "db_name";

	/**
	 * On first run, no name is stored yet, so "applicationdata" is stored and used. Later runs use
	 * whatever name was saved, e.g. "applicationdata2" after two deletes. If the preferences are
	 * null, the initial name is used and nothing is stored.
	 */
	public static GlobalDBHelper create( PasswordProvider passwordProvider, Context context )
	{
		String dbName = INITIAL_DATABASE_NAME;
		SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			String savedDBName = preferences.getString( PREFERENCES_ELEMENT_DATABASENAME, "" );
			if ( TextUtils.isEmpty( savedDBName ) )
			{
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString( PREFERENCES_ELEMENT_DATABASENAME, INITIAL_DATABASE_NAME );
				editor.commit();
			}
			else
			{
				dbName = savedDBName;
			}
		}
		return new GlobalDBHelper( passwordProvider, context, dbName );
	}

    /**
     * Base name of the file, and the prefix that deleteDB strips off to find the numeric suffix.
     */
    private static final String INITIAL_DATABASE_NAME = "applicationdata";
    /**
     * Passed as the version to the parent helper together with the stored file name.
     */
    private static final int CURRENT_DATABASE_VERSION = 38;
    
    /**
     * Private so that instances come only from create, which resolves the file name from
     * preferences first.
     */
    private GlobalDBHelper( PasswordProvider passwordProvider, Context context, String databaseName )
    {
    	super( passwordProvider, context, databaseName, null, CURRENT_DATABASE_VERSION );
    }
    
    @Override
    public void close()
    {
    	super.close();
    }
    
    @Override
    public void onCreate( SQLiteDatabase database )
    {
    	// Tables are created in this order, and each table class handles its own SQL errors.
    	Logger.defaultLogger.log( DEBUG_TAGS, "onCreate" );
    	
    	UserDbTable.onCreate( database );
    	AccountsDbTable.onCreate( database );
    	FavoritesDbTable.onCreate( database );
    	HistoryDbTable.onCreate( database );
    	BillingReferenceDbTable.onCreate( database );
    	DefaultAccountDbTable.onCreate( database );
    	ClientSessionDbTable.onCreate( database );
    	ValidationResponseDbTable.onCreate(database);
    }

    @Override
    public void onUpgrade( SQLiteDatabase database, int oldVersion, int newVersion )
    {
    	Logger.defaultLogger.log( DEBUG_TAGS, "onUpgrade" );
    	
    	// Each table class gets both version numbers and decides on its own how to migrate.
    	UserDbTable.onUpgrade( database, oldVersion, newVersion );
    	AccountsDbTable.onUpgrade( database, oldVersion, newVersion );
    	FavoritesDbTable.onUpgrade( database, oldVersion, newVersion );
    	HistoryDbTable.onUpgrade( database, oldVersion, newVersion );
    	BillingReferenceDbTable.onUpgrade( database, oldVersion, newVersion );
    	DefaultAccountDbTable.onUpgrade( database, oldVersion, newVersion );
    	ClientSessionDbTable.onUpgrade( database, oldVersion, newVersion );
    	ValidationResponseDbTable.onUpgrade( database, oldVersion, newVersion );
    }
    
    /**
     * "limit 1" is enough, because the cursor's column names come from the statement, not from its
     * rows, so an empty table still lists every column. Returns null if the query throws, e.g.
     * when the table does not exist.
     */
    public static List<String> GetColumns(SQLiteDatabase db, String tableName)
    {
    	List<String> columns = null;
        Cursor c = null;

	    try
	    {
            c = db.rawQuery("select * from " + tableName + " limit 1", null);
            if (c != null)
            {
                // Copied into an ArrayList because the list from Arrays.asList is fixed-size, and
                // the table upgrades call retainAll on the result.
                columns = new ArrayList<String>(Arrays.asList(c.getColumnNames()));
            }
        }
        catch( Exception exception)
        {
            Log.v(tableName, exception.getMessage(), exception);
            exception.printStackTrace();
        }
        finally
        {
            if (c != null)
            {
            	c.close();
            }
        }
        return columns;
    }
    
    /**
     * Same lookup as create, but it never writes: with nothing stored it reports "applicationdata"
     * and leaves the preferences empty.
     */
    public static String getCurrentDatabaseName( Context context )
    {
    	String dbName = INITIAL_DATABASE_NAME;
		SharedPreferences preferences = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if ( preferences != null )
		{
			String savedDBName = preferences.getString( PREFERENCES_ELEMENT_DATABASENAME, "" );
			if ( TextUtils.isEmpty( savedDBName ) == false )
			{
				dbName = savedDBName;
			}
		}
		return dbName;
    }
    
    /**
     * Returns the result of commit(), or false when no editor is returned.
     */
    private static boolean setCurrentDatabaseName( Context context, String name )
    {
    	Logger.defaultLogger.log( DEBUG_TAGS, "setCurrentDatabaseName: " + name );
    	
    	boolean wasSaved = false;
		SharedPreferences.Editor editor = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE ).edit();
		if ( editor != null )
		{
			editor.putString( PREFERENCES_ELEMENT_DATABASENAME, name );
			wasSaved = editor.commit();
		}
		return wasSaved;
    }
    
    /**
     * Checks only that the file for the current name exists; it does not open the database.
     */
    public static boolean hasDB()
    {
    	Context context = AppClass.getInstance().getApplicationContext();
    	String currentDBName = GlobalDBHelper.getCurrentDatabaseName( context );
    	File dbFile = context.getDatabasePath( currentDBName );
    	return dbFile.exists();
    }
    
    /**
     * Deletes the current database and always switches the stored name to the next numbered one,
     * whether or not the delete succeeded.
     */
    public static boolean deleteDB()
    {
    	Logger.defaultLogger.log( DEBUG_TAGS, "deleteDB" );
    	
    	Context context = AppClass.getInstance().getApplicationContext();
    	String currentDBName = GlobalDBHelper.getCurrentDatabaseName( context );
    	boolean wasDeleted = context.deleteDatabase( currentDBName );
    	
    	Logger.defaultLogger.log( DEBUG_TAGS, String.format( "\tdeleteDB: %b; dbName: %s", wasDeleted, currentDBName ) );
    	
    	// Takes the part of the name after "applicationdata": "" becomes "applicationdata1", "3"
    	// becomes 3 + 1 = "applicationdata4", and a suffix that is not a number restarts at
    	// "applicationdata1".
    	String dbIndexStr = currentDBName.substring( INITIAL_DATABASE_NAME.length() );
    	final String newDBName;
    	if ( TextUtils.isEmpty( dbIndexStr ) )
    	{
    		newDBName = INITIAL_DATABASE_NAME + "1";
    	}
    	else
    	{
    		int dbIndex;
	        try
	        {
	        	dbIndex = Integer.parseInt( dbIndexStr );
	        	dbIndex++;
	        }
	        catch( NumberFormatException exception )
	        {
	        	exception.printStackTrace();
	        	dbIndex = 1;
	        }
    		newDBName = INITIAL_DATABASE_NAME + Integer.toString( dbIndex );
    	}
    	
    	// The result of saving is ignored; the return value reports only whether the old file was
    	// deleted.
    	GlobalDBHelper.setCurrentDatabaseName( context, newDBName );
    	
    	return wasDeleted;
    }
}
