/*
 * Opens an SQLCipher database whose key comes from a PasswordProvider. The no-argument
 * getWritableDatabase and getReadableDatabase overrides pass the provider's current password to
 * the parent helper's keyed versions. Both are synchronized and throw SQLiteException while the
 * provider reports it is locked.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class SQLCipherOpenHelper extends SQLiteOpenHelper {

    private final static String TAG = "SQLCipherOpenHelper";
    private final PasswordProvider m_passProvider;
    private final String m_databaseName;

    public SQLCipherOpenHelper(PasswordProvider pp, Context c, String name, SQLiteDatabase.CursorFactory f, int ver) {
        super(c, name, f, ver);
        m_passProvider = pp;
        m_databaseName = name;
    }

    public synchronized SQLiteDatabase getWritableDatabase() {
        // The lock is checked before any open is tried, and the password is fetched again on every
        // call.
        if (m_passProvider.isLocked()) throw new SQLiteException("Database locked. Decryption key unavailable.");
        return super.getWritableDatabase(m_passProvider.getPassword());
    }

    public synchronized SQLiteDatabase getReadableDatabase() {
        if (m_passProvider.isLocked()) throw new SQLiteException("Database locked. Decryption key unavailable.");
        return super.getReadableDatabase(m_passProvider.getPassword());
    }

}
