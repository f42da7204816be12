/*
 * Stand-in for SQLCipher for Android's net.sqlcipher.database.SQLiteDatabase (native-only library, not usable on the
 * JVM): the members the app calls, over android.database.sqlite. The file is not encrypted; a salted SHA-256 of the key
 * it was made with is kept in the file (table sqlcipher_keycheck), and a connection whose key does not match fails
 * as SQLCipher's does ("file is not a database"). Handles PRAGMA key/rekey, ATTACH ... KEY and sqlcipher_export().
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.CursorWrapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;
    public static final int OPEN_READONLY = android.database.sqlite.SQLiteDatabase.OPEN_READONLY;
    public static final int CREATE_IF_NECESSARY = android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY;

    /** Factory of the cursors a query returns; the app passes none. */
    public interface CursorFactory {
    }

    /**
     * The key check is an ordinary table in the file, so sqlite_master lists it and the app's own
     * queries can read it; SQLCipher keeps no such table.
     */
    private static final String KEY_TABLE = "sqlcipher_keycheck";
    private static final int F = Pattern.CASE_INSENSITIVE | Pattern.DOTALL;
    private static final Pattern PRAGMA_KEY = Pattern.compile("\\s*PRAGMA\\s+(key|rekey)\\s*=\\s*'((?:[^']|'')*)'\\s*;?\\s*", F);
    private static final Pattern ATTACH_KEY = Pattern.compile("\\s*ATTACH\\s+(?:DATABASE\\s+)?'((?:[^']|'')*)'\\s+AS\\s+(\\w+)\\s+KEY\\s+'((?:[^']|'')*)'\\s*;?\\s*", F);
    private static final Pattern EXPORT = Pattern.compile("\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*", F);
    private static final Pattern CREATE = Pattern.compile("^(CREATE (?:UNIQUE )?(?:TABLE|INDEX|VIEW|TRIGGER) )", F);

    private final android.database.sqlite.SQLiteDatabase m_db;
    /** False while the key given does not open the file: every statement then fails. */
    private boolean m_keyed;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        m_db = db;
    }

    /** SQLCipher loads its native libraries here; the stand-in has none. */
    public static void loadLibs(Context context) {
    }

    /**
     * The factory is ignored, and cursors are always CipherCursor wrappers, unlike SQLCipher,
     * which builds cursors with a given factory.
     */
    public static SQLiteDatabase openDatabase(String path, String password, CursorFactory factory, int flags) {
        return open(path, password, flags, null);
    }

    public static SQLiteDatabase openOrCreateDatabase(String path, String password, CursorFactory factory, SQLiteDatabaseHook hook) {
        return open(path, password, CREATE_IF_NECESSARY, hook);
    }

    private static SQLiteDatabase open(String path, String password, int flags, SQLiteDatabaseHook hook) {
        File file = new File(path);
        boolean fresh = !file.exists() || file.length() == 0;
        SQLiteDatabase db = new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
        // before the key is applied only a plain file reads
        db.m_keyed = fresh || db.keyMatches("main", "");
        if (hook != null) {
            hook.preKey(db);
        }
        db.m_keyed = fresh || db.keyMatches("main", password);
        if (fresh && (flags & OPEN_READONLY) == 0) {
            db.storeKey("main", password);
        }
        if (hook != null) {
            hook.postKey(db);
        }
        if (!db.m_keyed) {
            db.m_db.close();
            throw notADatabase();
        }
        return db;
    }

    private static SQLiteException notADatabase() {
        return new SQLiteException("file is not a database");
    }

    private void check() {
        if (!m_keyed) {
            throw notADatabase();
        }
    }

    private static byte[] hash(byte[] salt, String key) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(salt);
            return digest.digest(key.getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file without a stored key is plain and opens only with an empty key. */
    private boolean keyMatches(String schema, String key) {
        boolean empty = key == null || key.isEmpty();
        if (!hasTable(schema, KEY_TABLE)) {
            return empty;
        }
        android.database.Cursor c = m_db.rawQuery("SELECT salt, hash FROM " + schema + "." + KEY_TABLE, null);
        try {
            return !empty && c.moveToFirst() && Arrays.equals(hash(c.getBlob(0), key), c.getBlob(1));
        } finally {
            c.close();
        }
    }

    private void storeKey(String schema, String key) {
        m_db.execSQL("DROP TABLE IF EXISTS " + schema + "." + KEY_TABLE);
        if (key != null && !key.isEmpty()) {
            byte[] salt = new byte[16];
            new SecureRandom().nextBytes(salt);
            m_db.execSQL("CREATE TABLE " + schema + "." + KEY_TABLE + " (salt BLOB, hash BLOB)");
            m_db.execSQL("INSERT INTO " + schema + "." + KEY_TABLE + " VALUES (?, ?)", new Object[]{salt, hash(salt, key)});
        }
    }

    private boolean hasTable(String schema, String table) {
        android.database.Cursor c = m_db.rawQuery("SELECT count(*) FROM " + schema + ".sqlite_master WHERE type = 'table' AND name = ?", new String[]{table});
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    private static String unquote(String literal) {
        return literal.replace("''", "'");
    }

    /** PRAGMA key checks the key on this connection; PRAGMA rekey replaces the key of a keyed file. */
    private boolean keyStatement(String sql) {
        Matcher m = PRAGMA_KEY.matcher(sql);
        if (!m.matches()) {
            return false;
        }
        String key = unquote(m.group(2));
        if (m.group(1).equalsIgnoreCase("key")) {
            // Unlike SQLCipher, a file with no stored key never adopts the key given: a nonempty
            // key there leaves the connection unkeyed, and every later statement fails.
            m_keyed = keyMatches("main", key);
        } else {
            check();
            // like SQLCipher, rekey neither encrypts a plain file nor decrypts a keyed one
            if (hasTable("main", KEY_TABLE) && !key.isEmpty()) {
                storeKey("main", key);
            }
        }
        return true;
    }

    public void execSQL(String sql) {
        if (!keyStatement(sql)) {
            check();
            m_db.execSQL(sql);
        }
    }

    public void rawExecSQL(String sql) {
        if (keyStatement(sql)) {
            return;
        }
        check();
        Matcher attach = ATTACH_KEY.matcher(sql);
        Matcher export = EXPORT.matcher(sql);
        if (attach.matches()) {
            String alias = attach.group(2);
            String key = unquote(attach.group(3));
            m_db.execSQL("ATTACH DATABASE ? AS " + alias, new Object[]{unquote(attach.group(1))});
            if (!hasObjects(alias)) {
                storeKey(alias, key);
            } else if (!keyMatches(alias, key)) {
                m_db.execSQL("DETACH DATABASE " + alias);
                throw notADatabase();
            }
        } else if (export.matches()) {
            export(export.group(1));
        } else {
            m_db.execSQL(sql);
        }
    }

    private boolean hasObjects(String schema) {
        android.database.Cursor c = m_db.rawQuery("SELECT count(*) FROM " + schema + ".sqlite_master", null);
        try {
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            c.close();
        }
    }

    /** sqlcipher_export: copies schema, rows and user_version of main into the attached database. */
    private void export(String alias) {
        m_db.beginTransaction();
        try {
            android.database.Cursor c = m_db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                    + " AND name NOT LIKE 'sqlite_%' AND name <> ? ORDER BY type <> 'table'", new String[]{KEY_TABLE});
            try {
                while (c.moveToNext()) {
                    m_db.execSQL(CREATE.matcher(c.getString(2)).replaceFirst("$1" + alias + "."));
                    if ("table".equals(c.getString(0))) {
                        String name = "\"" + c.getString(1).replace("\"", "\"\"") + "\"";
                        m_db.execSQL("INSERT INTO " + alias + "." + name + " SELECT * FROM main." + name);
                    }
                }
            } finally {
                c.close();
            }
            if (hasTable("main", "sqlite_sequence") && hasTable(alias, "sqlite_sequence")) {
                m_db.execSQL("DELETE FROM " + alias + ".sqlite_sequence");
                m_db.execSQL("INSERT INTO " + alias + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
            }
            m_db.execSQL("PRAGMA " + alias + ".user_version = " + m_db.getVersion());
            m_db.setTransactionSuccessful();
        } finally {
            m_db.endTransaction();
        }
    }

    public net.sqlcipher.Cursor rawQuery(String sql, String[] selectionArgs) {
        check();
        return new CipherCursor(m_db.rawQuery(sql, selectionArgs));
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        check();
        return new CipherCursor(m_db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public net.sqlcipher.Cursor query(boolean distinct, String table, String[] columns, String selection,
                                      String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        check();
        return new CipherCursor(m_db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        check();
        return m_db.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        check();
        return m_db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        check();
        return m_db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        check();
        m_db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        m_db.setTransactionSuccessful();
    }

    public void endTransaction() {
        m_db.endTransaction();
    }

    public int getVersion() {
        check();
        return m_db.getVersion();
    }

    public void setVersion(int version) {
        check();
        m_db.setVersion(version);
    }

    public boolean isOpen() {
        return m_db.isOpen();
    }

    boolean isReadOnly() {
        return m_db.isReadOnly();
    }

    public void close() {
        m_db.close();
    }

    private static final class CipherCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        CipherCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }
}
