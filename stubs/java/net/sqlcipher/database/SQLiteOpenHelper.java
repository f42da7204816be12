/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteOpenHelper (native-only library): opens the named
 * database under the app's database dir with a key, runs onCreate/onUpgrade by version, and keeps the open database.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context m_context;
    private final String m_name;
    private final int m_newVersion;
    private SQLiteDatabase m_database;

    /**
     * The factory argument is ignored, and a version below 1 is not rejected here, unlike
     * SQLCipher, which throws IllegalArgumentException for one.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        m_context = context;
        m_name = name;
        m_newVersion = version;
    }

    public synchronized SQLiteDatabase getWritableDatabase(String password) {
        if (m_database != null && m_database.isOpen() && !m_database.isReadOnly()) {
            return m_database;
        }
        File path = m_context.getDatabasePath(m_name);
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path.getPath(), password, null, null);
        try {
            int version = db.getVersion();
            if (version != m_newVersion) {
                db.beginTransaction();
                try {
                    if (version == 0) {
                        onCreate(db);
                    } else {
                        onUpgrade(db, version, m_newVersion);
                    }
                    db.setVersion(m_newVersion);
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
            }
        } catch (RuntimeException e) {
            db.close();
            throw e;
        }
        if (m_database != null) {
            m_database.close();
        }
        m_database = db;
        return db;
    }

    public synchronized SQLiteDatabase getReadableDatabase(String password) {
        if (m_database != null && m_database.isOpen()) {
            return m_database;
        }
        // Unlike SQLCipher, which falls back to a read-only open when the writable open fails,
        // this stub has no fallback, so the failure reaches the caller.
        return getWritableDatabase(password);
    }

    public synchronized void close() {
        if (m_database != null && m_database.isOpen()) {
            m_database.close();
        }
        m_database = null;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);
}
