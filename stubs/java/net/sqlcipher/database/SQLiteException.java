/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteException (native-only library): thrown when a
 * database can't be opened or read, e.g. "file is not a database" for a wrong key.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String error) {
        super(error);
    }
}
