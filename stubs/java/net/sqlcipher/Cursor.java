/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.Cursor (the library is native-only and can't run on the JVM):
 * the cursor type its queries return, an android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
