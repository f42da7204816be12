/*
 * Manages the app's SQLCipher database file as a process-wide singleton. init loads the native
 * libraries, settles the default password, may re-key a file still keyed with the plain default
 * text, and converts an unencrypted file into an encrypted one. The default password is decoded
 * from a raw resource by apply and, when required, turned into a Base64 key through
 * PassProtectionManager. The result is cached in the static DEFAULT_PASS, which migration,
 * recreate and rekey all read. rekey, testPassword and recreate open the file through their own
 * short-lived GlobalDBHelper with a chosen password, while getDBHelper hands out the long-lived
 * helper, and key or file changes are announced by local broadcast.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.rendavo.android.mobilemeet.R;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import daldario.log.Logger;

import java.io.File;
import java.io.IOException;
import java.security.Key;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;

@Instrumented
public final class DatabaseManager {
    // DATABASE STATE CHANGED
    public static final String DATABASE_STATE_CHANGED = "com.rendavo.android.mobileassistant.database_state_changed";
    /**
     * Extra key that carries one of the two change-type ints below in every DATABASE_STATE_CHANGED
     * broadcast sent from this class.
     */
    public static final String DATABASE_STATE_CHANGE_TYPE = "change_type";
    /**
     * Sent after rekey succeeds, or after encryptIfNecessary has migrated an unencrypted file.
     */
    public static final int DATABASE_STATE_CHANGE_TYPE_NEWENCRYPTION = 1;
    /**
     * Sent only by recreate, once a fresh file has been opened and found to contain schema
     * entries.
     */
    public static final int DATABASE_STATE_CHANGE_TYPE_NEWDATABASE = 2;


    /**
     * Cached database password: null until getDefaultPass fills it, then either the decoded
     * default text or the Base64 form of the key derived from that text; init may replace it with
     * the derived key after re-keying.
     */
    public static String DEFAULT_PASS = null;

    public static void resetDefault() {
        // Clearing the cache first is what makes getDefaultPass take the key-derivation branch
        // instead of returning the value already cached.
        DEFAULT_PASS = null;
        getDefaultPass(true);
    }

    public static String getDefaultPass(boolean pass_required) {
        // Once a value is cached the flag is ignored, so a later call with a different flag still
        // gets the earlier choice until resetDefault clears it.
        if (DatabaseManager.DEFAULT_PASS != null) {
            return DatabaseManager.DEFAULT_PASS;
        } else if (!pass_required) {
            // When no password is required, the plain decoded default text itself is the database
            // password.
            DatabaseManager.DEFAULT_PASS = DatabaseManager.getDefault();
            return DatabaseManager.DEFAULT_PASS;
        } else {
            // When a password is required, the default text is fed to PassProtectionManager's key
            // generation and the key's encoded bytes become the password.
            Key key = PassProtectionManager.getInstance().generateKey(getDefault().toCharArray());

            // The Base64.DEFAULT output, line breaks included, is the exact password text; init
            // encodes its derived key the same way, and both must match for a file keyed by one
            // path to open by the other.
            String keyValue = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);

            DatabaseManager.DEFAULT_PASS = keyValue;

            // PassProtectionManager is told only after DEFAULT_PASS already holds the new value.
            PassProtectionManager.getInstance().updateDefault();

            return DatabaseManager.DEFAULT_PASS;
        }
    }

    public static String getDefault() {

        // Reads the raw text resource as a string and passes it through apply to get the default
        // password text.
        return apply(UtilityManager.getInstance().loadTxtFileToString(AppClass.getContext(), R.raw.initial));
    }


    /**
     * Rotates each character from '!' (33) to '~' (126) by 47 places within that 94-character
     * range and leaves all others unchanged, so applying it twice returns the input. Example: 'A'
     * (65) becomes 112, 'p'; 'z' (122) becomes 169, which is over 126, so 94 is taken off to give
     * 75, 'K'. data must not be null.
     */
    public static String apply(String data) {
        int start = 33;
        int end = 126;
        int diff = end - start;
        int dataLength = data.length();
        // Empty input returns an empty string before any array is allocated.
        if (dataLength == 0) {
            return "";
        }
        char[] cArray = new char[dataLength];
        int diffPlus1 = diff + 1;
        for (int i = 0; i < dataLength; i++) {
            int currentChar = data.charAt(i);
            if (currentChar >= start && currentChar <= end) {
                currentChar += 47;
                if (currentChar > end) {
                    // diffPlus1 is the range size, 94; subtracting it wraps a shifted value back
                    // into 33..126.
                    currentChar -= diffPlus1;
                }
                cArray[i] = (char) currentChar;
            } else {
                // Spaces, control characters and anything above 126 are copied unchanged.
                cArray[i] = (char) currentChar;
            }
        }
        return new String(cArray);
    }

    private static final String className = DatabaseManager.class.getSimpleName();

    /**
     * Each level's tag set pairs the class name with a class-specific tag and a shared level tag,
     * for example "mm.DatabaseManager.debug" and "mm.debug"; rekey logs with DEBUG_TAGS.
     */
    public static final String[] DEBUG_TAGS = new String[]{className, "mm." + className + ".debug", "mm.debug"};
    public static final String[] INFO_TAGS = new String[]{className, "mm." + className + ".info", "mm.info"};
    public static final String[] WARNING_TAGS = new String[]{className, "mm." + className + ".warn", "mm.warning"};
    public static final String[] ERROR_TAGS = new String[]{className, "mm." + className + ".error", "mm.error"};
    public static final String[] EXCEPTION_TAGS = new String[]{className, "mm." + className + ".exception", "mm.exception"};

    /**
     * Singleton instance
     */
    private static DatabaseManager m_instance = null;

    /**
     * Lazily created database helper
     */
    private GlobalDBHelper m_dbHelper;

    /**
     * Stored application context
     */
    private final Context m_ctx;

    /**
     * DatabaseState is used while managing the setup and migration of databases.
     * <p>
     * ENCRYPTED: the database file cannot be read without a key
     * UNENCRYPTED: the database file can be read without a key
     * DOES_NOT_EXIST: there is no database file
     */
    private enum DatabaseState {
        DOES_NOT_EXIST,
        UNENCRYPTED,
        ENCRYPTED
    }


    /**
     * Static initializer.  Creates singleton instance of DatabaseManager.
     *
     * @param ctx Application context
     * @throws IllegalStateException if already initialized
     */
    public static void init(Context ctx) throws IllegalStateException {

        // A second init call fails instead of replacing the singleton.
        if (m_instance != null) {
            throw new IllegalStateException();
        }

        //-- loads the SQLCipher native libraries
        SQLiteDatabase.loadLibs(ctx);


        //-- creates instance of DatabaseManager class
        m_instance = new DatabaseManager(ctx);
        // loadLibs above must run before the first SQLCipher open, which rekey and
        // encryptIfNecessary below both perform.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
        // dbUpgraded is written by update: true after a successful cipher-migrate open, false
        // after any failure.
        Log.i("db upgrade", "DB was updated --> " + prefs.getBoolean("dbUpgraded", false));
        // Whether mm.tlas is stored decides which form of the default password is cached: present
        // means the derived key, absent means the plain decoded text.
        String pas_tlas = prefs.getString("mm.tlas", null);
        boolean pass_added = pas_tlas != null;
        getDefaultPass(pass_added);

        // Re-key a database that still uses the plain default password with the derived key
        if (!PassProtectionManager.getInstance().isPassRequired() && pas_tlas == null) {
            // This branch runs only when mm.tlas is absent, so the cache holds the plain text
            // here; the same text is decoded again to serve as the old password for rekey.
            String default_pass = DatabaseManager.getDefault();
            Key key = PassProtectionManager.getInstance().generateKey(default_pass.toCharArray());

            // Encoded with the same Base64.DEFAULT flag as getDefaultPass so both derivations
            // yield identical password strings.
            String key_val = Base64.encodeToString(key.getEncoded(), Base64.DEFAULT);

            rekey(default_pass, key_val);


            // From here on migration, recreate and rekey use the derived key as the default
            // password.
            DatabaseManager.DEFAULT_PASS = key_val;

            PassProtectionManager.getInstance().updateDefault();
        }
        // Runs last so that migrateDatabase encrypts with the final DEFAULT_PASS rather than a
        // value replaced afterwards.
        m_instance.encryptIfNecessary();
    }

    /**
     * Used to access DatabaseManager
     *
     * @return DatabaseManager reference
     * @throws IllegalStateException if not initialized
     */
    public static DatabaseManager getInstance() throws IllegalStateException {

        if (m_instance == null) {

            throw new IllegalStateException();

        }

        return m_instance;

    }

    /**
     * Lazy loads GlobalDBHelper
     *
     * @return GlobalDBHelper reference
     */
    public GlobalDBHelper getDBHelper() {

        // Created on first use and kept until recreate drops the reference; the
        // PassProtectionManager instance is passed where the other methods pass a
        // PasswordProvider.
        if (m_dbHelper == null) {

            m_dbHelper = GlobalDBHelper.create(PassProtectionManager.getInstance(), AppClass.getInstance());

        }

        return m_dbHelper;

    }

    /**
     * Private constructor ensures this class can only be instantiated via the init method above
     *
     * @param ctx Application context
     */
    private DatabaseManager(Context ctx) {
        m_ctx = ctx;
    }

    public static String update(final String cur_passwd, Context context) {
        String current_database_name = GlobalDBHelper.getCurrentDatabaseName(context);
        File dbpath = context.getDatabasePath(current_database_name);
        Log.i("db debug", "db path is " + dbpath.getAbsolutePath());
        try {

            SQLiteDatabaseHook hook = new SQLiteDatabaseHook() {

                @Override
                public void preKey(SQLiteDatabase database) {
                }

                @Override
                public void postKey(SQLiteDatabase database) {
                    // postKey runs after the key has been applied, the point at which
                    // cipher_migrate can read the file.
                    DatabaseManager.singleValueFromQuery(database, "PRAGMA cipher_migrate");
                }

            };
            SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbpath.getAbsolutePath(), cur_passwd, null, hook);
            if (db != null) {
                db.close();
                Log.i("db upgrade", "DB upgraded");
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit  = prefs.edit();
            edit.putBoolean("dbUpgraded", true);
            // commit writes synchronously, so the flag is stored before the method returns.
            edit.commit();

        } catch (Exception e) {
            Log.i("db error", "error", e);
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor edit  = prefs.edit();
            edit.putBoolean("dbUpgraded", false);
            edit.commit();

        }
        return null;
    }

    /**
     * Returns column 0 of the first row as a string, or "" when the cursor is null or has no rows;
     * a non-null cursor is closed in both cases.
     */
    public static String singleValueFromQuery(SQLiteDatabase db, String SQL) {
        Cursor mResult = db.rawQuery(SQL, new String[]{});

        String val = "";

        if (mResult != null) {
            if (mResult.getCount() > 0) {
                mResult.moveToFirst();
                val = mResult.getString(0);
            }
            mResult.close();
        }
        return val;
    }


    /**
     * Migrates database if necessary
     */
    private void encryptIfNecessary() {

        final String dbName = GlobalDBHelper.getCurrentDatabaseName(m_ctx);

        // Only an UNENCRYPTED file is migrated; DOES_NOT_EXIST and ENCRYPTED fall through with no
        // action.
        switch (getDatabaseState(m_ctx, dbName)) {

            case UNENCRYPTED:

                try {
                    // DEFAULT_PASS becomes the key of the encrypted copy; the broadcast is sent
                    // only if migration throws nothing, and a failure is printed and not rethrown,
                    // so init still completes.
                    migrateDatabase(m_ctx, dbName, DatabaseManager.DEFAULT_PASS);

                    sendDatabaseStateChangeNotification(m_ctx, DatabaseManager.DATABASE_STATE_CHANGE_TYPE_NEWENCRYPTION);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;

        }

    }

    /**
     * Doubles single quotes so the value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // Example: O'Brien becomes O''Brien, which SQLite reads back as O'Brien inside a quoted
        // literal; null stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Rekey the database with a new password.
     *
     * @param old_password current password
     * @param new_password new password to use
     * @return true if rekey was successful otherwise false (or exception)
     * @throws IllegalArgumentException
     */
    public static boolean rekey(final String old_password, final String new_password) {
        final String cur_passwd = old_password;
        // Null passwords are rejected before any work; an empty new_password is allowed and stands
        // for DEFAULT_PASS.
        if (cur_passwd == null || new_password == null) {
            throw new IllegalArgumentException();
        }

        boolean result = false;
        // No database work is done when the passwords are equal, or when an empty new password
        // would resolve to DEFAULT_PASS and the current password is that same string object; both
        // cases return false.
        if (TextUtils.equals(cur_passwd, new_password) ||
                ("".equals(new_password) && DatabaseManager.DEFAULT_PASS == cur_passwd)) {
            Logger.defaultLogger.log(DEBUG_TAGS, "rekey with passwords not performed");
            return false;
        }

        // The throwaway provider makes the helper open the file with the old password, so a wrong
        // old password fails inside getWritableDatabase and is caught below, giving false.
        PasswordProvider provider = new PasswordProvider() {
            @Override
            public String getPassword() {
                return cur_passwd;
            }

            @Override
            public boolean isLocked() {
                return false;
            }

        };
        // A separate helper is used and closed in finally; the shared m_dbHelper is left as it is.
        GlobalDBHelper dbHelper = GlobalDBHelper.create(provider, AppClass.getContext());

        SQLiteDatabase mydb = null;
        try {
            mydb = dbHelper.getWritableDatabase();

            if (mydb != null && mydb.isOpen()) {
                mydb.beginTransaction();

                try {

                    // Example: rekey(old, "") re-encrypts with DEFAULT_PASS, while rekey(old, "x")
                    // re-encrypts with "x".
                    String value = ("".equals(new_password)) ? DatabaseManager.DEFAULT_PASS : new_password;

                    String priorToRekey = "PRAGMA key = '" + escapeSqlLiteral(cur_passwd) + "'";
                    // The statement goes through SQLiteInstrumentation only when the object is a
                    // platform android.database.sqlite.SQLiteDatabase; otherwise execSQL runs on
                    // the SQLCipher object directly.
                    if (!((Object) mydb instanceof android.database.sqlite.SQLiteDatabase)) {
                        mydb.execSQL(priorToRekey);
                    } else {
                        SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) mydb, priorToRekey);
                    }

                    String command = "PRAGMA rekey = '" + escapeSqlLiteral(value) + "'";
                    if (!((Object) mydb instanceof android.database.sqlite.SQLiteDatabase)) {
                        mydb.execSQL(command);
                    } else {
                        SQLiteInstrumentation.execSQL((android.database.sqlite.SQLiteDatabase) (Object) mydb, command);
                    }

                    mydb.setTransactionSuccessful();
                    // result becomes true only after setTransactionSuccessful, and the
                    // NEWENCRYPTION broadcast goes out before the transaction ends.
                    result = true;
                    sendDatabaseStateChangeNotification(AppClass.getContext(), DatabaseManager.DATABASE_STATE_CHANGE_TYPE_NEWENCRYPTION);
                } catch (SQLException e) {
                    e.printStackTrace();
                } finally {
                    mydb.endTransaction();
                    System.gc();
                }
            }

        } catch (Exception e) {
            // Any other failure, including a wrong old password during open, is printed and leaves
            // result false.
            e.printStackTrace();
        } finally {
            if (dbHelper != null) {
                dbHelper.close();
            }
        }
        return result;
    }


    public boolean testPassword(final String a_password) {


        boolean result = false;

        // With no database file there is nothing to test against, so the answer is false.
        if (GlobalDBHelper.hasDB()) {

            PasswordProvider provider = new PasswordProvider() {
                @Override
                public String getPassword() {
                    return a_password;
                }

                @Override
                public boolean isLocked() {
                    return false;
                }

            };
            // Opens a separate helper with the candidate password; a wrong password throws during
            // open or query, is caught, and leaves false.
            GlobalDBHelper dbHelper = GlobalDBHelper.create(provider, m_ctx);

            SQLiteDatabase mydb = null;
            try {
                mydb = dbHelper.getWritableDatabase();

                if (mydb != null && mydb.isOpen()) {

                    Cursor dbC = mydb.rawQuery("select count(*) from sqlite_master;", null);
                    dbC.moveToFirst();
                    // The schema must list at least one entry, so a readable but empty database
                    // also yields false; for example, a count of 3 gives true.
                    result = dbC.getInt(0) > 0;
                    dbC.close();
                }
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }
        return result;
    }

    public boolean recreate() {

        // The shared helper is closed before the file it uses is deleted.
        if (m_dbHelper != null) {
            m_dbHelper.close();
        }

        // Attempt to delete the database.
        boolean result = GlobalDBHelper.deleteDB();

        // Only a successful delete leads to a new file opened with DEFAULT_PASS; otherwise false
        // is returned and nothing is reopened.
        if (result) {

            PasswordProvider provider = new PasswordProvider() {
                @Override
                public String getPassword() {
                    return DatabaseManager.DEFAULT_PASS;
                }

                @Override
                public boolean isLocked() {
                    return false;
                }

            };
            GlobalDBHelper dbHelper = GlobalDBHelper.create(provider, m_ctx);

            SQLiteDatabase mydb = null;
            try {
                // Reset so that the delete alone does not count as success; result turns true only
                // if the new file has at least one schema entry.
                result = false;
                mydb = dbHelper.getWritableDatabase();

                if (mydb != null && mydb.isOpen()) {

                    Cursor dbC = mydb.rawQuery("select count(*) from sqlite_master;", null);
                    dbC.moveToFirst();
                    result = dbC.getInt(0) > 0;
                    dbC.close();
                    // Dropping the reference makes the next getDBHelper build a fresh helper for
                    // the new file.
                    m_dbHelper = null;
                    sendDatabaseStateChangeNotification(m_ctx, DatabaseManager.DATABASE_STATE_CHANGE_TYPE_NEWDATABASE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (dbHelper != null) {
                    dbHelper.close();
                }
            }
        }

        return result;
    }


    private static void sendDatabaseStateChangeNotification(Context context, int action) {
        Intent intent = new Intent(DATABASE_STATE_CHANGED)
                .putExtra(DATABASE_STATE_CHANGE_TYPE, action);

        // Local broadcast only: receivers registered with LocalBroadcastManager in this process
        // get the intent with its change_type extra.
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static DatabaseState getDatabaseState(Context context, String databaseName) {

        // Starts as UNENCRYPTED; a missing file gives DOES_NOT_EXIST, and any exception while
        // opening with an empty password or reading the version gives ENCRYPTED, so a file that
        // fails for another reason is also reported as ENCRYPTED.
        DatabaseState state = DatabaseState.UNENCRYPTED;

        File path = context.getDatabasePath(databaseName);

        if (path.exists()) {

            SQLiteDatabase database = null;
            try {

                database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READONLY);

                // reading the version succeeds only if no key is needed
                database.getVersion();

            } catch (Exception e) {

                // If the database requires a key, opening it or the getVersion call fails.
                state = DatabaseState.ENCRYPTED;

            } finally {
                // database stays null when the open itself threw, so only an opened handle is
                // closed.
                if (database != null) {
                    database.close();
                }
            }

        } else {
            state = DatabaseState.DOES_NOT_EXIST;
        }

        return state;
    }

    /**
     * Migrate  a database which does not require a key to one that does
     *
     * @param context      Application context
     * @param databaseName Name of database
     * @throws IOException IOException
     */
    private static void migrateDatabase(Context context, String databaseName, final String key) throws IOException {

        File path = context.getDatabasePath(databaseName);
        // Nothing happens when the file is missing.
        if (path.exists()) {

            // The encrypted copy is built in a temporary file in the cache directory and moved
            // over the original only at the end.
            File file = File.createTempFile(databaseName, "tmp", context.getCacheDir());

            // Opening with an empty password works only for a file with no key; encryptIfNecessary
            // calls this only after getDatabaseState found the file readable that way.
            SQLiteDatabase database = SQLiteDatabase.openDatabase(path.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);

            int version;
            try {
                // ATTACH creates the temporary file as a database keyed with key, sqlcipher_export
                // copies the schema and data into it, and DETACH releases it before the version is
                // read.
                database.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';", file.getAbsolutePath(), key));
                database.rawExecSQL("SELECT sqlcipher_export('encrypted')");
                database.rawExecSQL("DETACH DATABASE encrypted;");

                // The version is read from the original before it is closed, so it can be set on
                // the copy.
                version = database.getVersion();
            } finally {
                database.close();
            }

            database = SQLiteDatabase.openDatabase(file.getAbsolutePath(), key, null, SQLiteDatabase.OPEN_READWRITE);
            // The encrypted copy, opened with the key, takes the original's schema version.
            database.setVersion(version);
            database.close();

            // The original is deleted and the encrypted copy takes its path, so later opens find
            // an encrypted file under the same name.
            path.delete();

            file.renameTo(path);

        }
    }

}
