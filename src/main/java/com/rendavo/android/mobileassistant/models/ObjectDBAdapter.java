/*
 * Base for per-table adapters that insert, update, delete and query rows of one table in the
 * shared database supplied by GlobalDBHelper. Subclasses give the table name and column list and
 * turn objects into ContentValues through createContentValues. open and read each add the adapter
 * once to a static count shared by all adapters. close removes it and closes the shared helper
 * when the count reaches zero. While opened through open, a local broadcast receiver reopens or
 * drops m_db when DatabaseManager announces a new encryption or a new database. The data methods
 * ask the helper for a database on each call instead of using m_db, and they report failure as -1,
 * false or null rather than throwing.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import net.sqlcipher.database.SQLiteDatabase;

public abstract class ObjectDBAdapter {

    public static final String KEY_ROWID = "_id";
    /**
     * Number of adapters currently counted by open or read across the process. The shared helper
     * is closed only when this drops to zero.
     */
    private static int s_dbOpenCount = 0;
    private final String[] m_columns;
    private final String m_dbTable;
    private SQLiteDatabase m_db = null;
    /**
     * True while this adapter holds one unit of s_dbOpenCount. Repeated open or read calls count
     * it once, and close uncounts it once.
     */
    private boolean m_counted = false;
    private final BroadcastReceiver m_onDatabaseStateChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(asTag(), "onReceive");
            // A missing type extra yields -1 and falls to default, which leaves m_db unchanged.
            switch (intent.getIntExtra(DatabaseManager.DATABASE_STATE_CHANGE_TYPE, -1)) {
                case DatabaseManager.DATABASE_STATE_CHANGE_TYPE_NEWENCRYPTION:
                {
                    try {
                        Log.d(asTag(), "\tonReceive: reinitialize database");
                        // Make sure that the old instance is closed before creating a new one.
                        getDBHelper().close();
                        // Closing the helper affects every adapter that shares it, not just this
                        // one.
                        m_db = null;
                        m_db = getDBHelper().getWritableDatabase();

                    } catch(Exception ex) {
                        ex.printStackTrace();
                        // On failure m_db stays null, so the next open call fetches a database
                        // again instead of warning that it is already open.
                        m_db = null;
                    }
                    break;
                }
                case DatabaseManager.DATABASE_STATE_CHANGE_TYPE_NEWDATABASE:
                {
                    // Only drops the reference. The next open asks the helper for a database
                    // again.
                    m_db = null;
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    };

    public ObjectDBAdapter(final String tableName, final String[] columns) {

        // asTag uses getClass, so even here in the base constructor the log tag is the subclass
        // name.
        Log.d(asTag(), "created descendant of ObjectDBAdapter...");

        m_dbTable = tableName;
        m_columns = columns;
    }

    public String asTag() {
        return getClass().getSimpleName();
    }

    public boolean open() {
        boolean bOK = true;

        try {
            // A second open while the database is open only logs a warning and still returns true.
            if (m_db != null && m_db.isOpen()) {
                Log.w(asTag(), "open- database is already != null OR is OPEN");
            } else {
                Log.d(asTag(), "open- database in progress...");
                m_db = getDBHelper().getWritableDatabase();

                // Listen for database state changes while open
                if (!m_counted) {
                    registerForDBStateChangeNotification();
                    ++s_dbOpenCount;
                    m_counted = true;
                }
            }
        }
        catch (Exception e) {
            // Any failure from the helper is swallowed. m_db becomes null and open returns false.
            e.printStackTrace();
            m_db = null;
            bOK = false;
        }

        return bOK;
    }

    /**
     * Counts down only if this adapter was counted by open or read. Closing the helper at zero closes
     * the database for every adapter. The reset keeps the count from going negative.
     */
    public void close() {
        if (m_counted) {
            m_counted = false;
            --s_dbOpenCount;
            unregisterFromDBStateChangeNotification();
            if (s_dbOpenCount <= 0) {
                getDBHelper().close();
                s_dbOpenCount = 0;
            }
        }
        // m_db is cleared even for an uncounted adapter, so a later open fetches it again.
        m_db = null;
    }

    /**
     * Counts the adapter like open does, but does not register for state-change broadcasts. It
     * returns this even when getting the readable database fails, leaving m_db null.
     */
    public ObjectDBAdapter read() throws SQLException {

        try {

            if(!m_counted){
                ++s_dbOpenCount;
                m_counted = true;
            }
            m_db = getDBHelper().getReadableDatabase();
        }
        catch (Exception e) {
            e.printStackTrace();
            m_db = null;
        }
        return this;
    }

    /**
     * Does not depend on m_db or on open having been called. It returns the row id from insert, or
     * -1 when anything throws.
     */
    public long insertObject(Object object) {
        ContentValues initialValues = createContentValues(object);

        try {
            SQLiteDatabase database = getDBHelper().getWritableDatabase();
            return database.insert(m_dbTable, null, initialValues);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "insertObject-database is null or not open!");
        }
        return -1;
    }

    public boolean updateObject(long rowId, Object object) {
        ContentValues args = createContentValues(object);

        boolean bOK = false;
        try {
            SQLiteDatabase database = getDBHelper().getWritableDatabase();

            // The row id is concatenated into the clause, e.g. rowId 7 gives "_id=7". The result
            // is true only when at least one row changed.
            return database.update(m_dbTable, args, KEY_ROWID + "=" + rowId, null) > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "updateObject-database is null or not open!");
        }
        return bOK;
    }

    public boolean updateObjectProperties(long rowId, ContentValues properties) {

        boolean bOK = false;

        try {
            SQLiteDatabase database = getDBHelper().getWritableDatabase();

            return database.update(m_dbTable, properties, KEY_ROWID + "=" + rowId, null) > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "updateObjectProperties-database is null or not open!");
        }
        return bOK;
    }

    protected abstract ContentValues createContentValues(Object object);

    public boolean deleteObject(long rowId) {

        boolean result = false;

        try {
            SQLiteDatabase database = getDBHelper().getWritableDatabase();

            result = database.delete(m_dbTable, KEY_ROWID + "=" + rowId, null) > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "deleteObject-database is null or not open!");
        }

        return result;
    }

    public boolean deleteAllObjects() {

        boolean bOK = false;


        try {
            SQLiteDatabase database = getDBHelper().getWritableDatabase();

            // A null where clause deletes every row. An empty table returns false here, just as an
            // error does, because zero rows were deleted.
            return database.delete(m_dbTable, null, null) > 0;
        }
        catch (Exception e) {
            Log.w(asTag(), "deleteAllObjects-database is null or not open!");
        }
        return bOK;
    }

    public boolean deleteManyObjects(String whereClause) {

        boolean bOK = false;

        try {
            SQLiteDatabase database = getDBHelper().getWritableDatabase();

            // The clause is used as given, with no bound arguments.
            return database.delete(m_dbTable, whereClause, null) > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "deleteManyObjects-database is null or not open!");
        }

        return bOK;
    }

    public boolean deleteManyObjects(String whereClause, String[] whereArgs) {

        boolean bOK = false;

        try {
            SQLiteDatabase database = getDBHelper().getWritableDatabase();

            return database.delete(m_dbTable, whereClause, whereArgs) > 0;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "deleteManyObjects-database is null or not open!");
        }

        return bOK;
    }

    public Cursor fetchAllObjects(String selection, String orderBy) {

        Cursor mCursor = null;
        try {

            // _id is appended after the subclass columns. For columns {a, b} the cursor holds a,
            // b, _id, so _id is always the last index.
            String[] queryColumns = new String[m_columns.length + 1];
            System.arraycopy(m_columns, 0, queryColumns, 0, m_columns.length);
            queryColumns[queryColumns.length - 1] = KEY_ROWID;
            // Returns null if the query throws. Otherwise the caller owns the cursor and must
            // close it.
            mCursor = getDBHelper().getReadableDatabase().query(m_dbTable, queryColumns, selection, null, null, null, orderBy);
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "fetchAllObjects-database is null or not open!");
        }

        return mCursor;
    }

    public Cursor fetchObject(long rowId) throws SQLException {

        Cursor mCursor = null;

        try {
            String[] queryColumns = new String[m_columns.length + 1];
            System.arraycopy(m_columns, 0, queryColumns, 0, m_columns.length);
            queryColumns[queryColumns.length - 1] = KEY_ROWID;
            mCursor =
                    getDBHelper().getReadableDatabase().query(true, m_dbTable, queryColumns, KEY_ROWID + "=" + rowId, null, null,
                            null, null, null);
            if (mCursor != null) {
                // Positions the cursor on the matching row. For an unknown rowId the cursor is
                // empty and moveToFirst returns false, so callers must check the count or
                // position.
                mCursor.moveToFirst();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.w(asTag(), "fetchObject-database is null or not open!");
        }
        return mCursor;
    }

    /**
     * Fetched from DatabaseManager on every call rather than cached, so each use gets whichever
     * helper it currently returns.
     */
    private GlobalDBHelper getDBHelper() {
        return DatabaseManager.getInstance().getDBHelper();
    }

    private void registerForDBStateChangeNotification() {
        // Unregistering first keeps the receiver from being registered twice when open runs again
        // after a close.
        unregisterFromDBStateChangeNotification();

        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DatabaseManager.DATABASE_STATE_CHANGED);
        LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(m_onDatabaseStateChanged, intentFilter);
    }

    private void unregisterFromDBStateChangeNotification() {
        LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(m_onDatabaseStateChanged);
    }
}
