/*
 * Stands in for the device's contacts provider (android.provider.ContactsContract, authority com.android.contacts),
 * which Robolectric does not have: raw contacts and their data rows (names, phones, e-mails, photos) in an in-memory
 * SQLite database; one contact per raw contact, named from its structured name, else phone, else e-mail. Serves
 * contacts, contacts/<id>, contacts/filter/<text>, contacts/<id>/photo, data, data/phones, data/emails,
 * phone_lookup/<number>, raw_contacts and profile/data (no profile on this device).
 */
package standin.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

public class ContactsStandInProvider extends ContentProvider {

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACTS_FILTER = 3, CONTACT_PHOTO = 4, DATA = 5, PHONES = 6,
            EMAILS = 7, PHONE_LOOKUP = 8, RAW_CONTACTS = 9, PROFILE_DATA = 10;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String a = ContactsContract.AUTHORITY;
        MATCHER.addURI(a, "contacts", CONTACTS);
        MATCHER.addURI(a, "contacts/#", CONTACT_ID);
        MATCHER.addURI(a, "contacts/filter/*", CONTACTS_FILTER);
        MATCHER.addURI(a, "contacts/#/photo", CONTACT_PHOTO);
        MATCHER.addURI(a, "data", DATA);
        MATCHER.addURI(a, "data/phones", PHONES);
        MATCHER.addURI(a, "data/emails", EMAILS);
        MATCHER.addURI(a, "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI(a, "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI(a, "profile/data", PROFILE_DATA);
    }

    /**
     * Each raw contact is shown as a contact of its own, with the same _id, whereas the device
     * joins raw contacts into contacts that have their own ids.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT)",
            "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,"
                    + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0, data1 TEXT,"
                    + " data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT,"
                    + " data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB, min_match TEXT)",
            "CREATE VIEW view_contacts AS SELECT r._id AS _id, COALESCE("
                    + "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + StructuredName.CONTENT_ITEM_TYPE + "'),"
                    + "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'),"
                    + "(SELECT data1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Email.CONTENT_ITEM_TYPE + "')) AS display_name,"
                    + " EXISTS (SELECT 1 FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Phone.CONTENT_ITEM_TYPE + "') AS has_phone_number,"
                    + " (SELECT _id FROM data WHERE raw_contact_id = r._id AND mimetype = '" + Photo.CONTENT_ITEM_TYPE + "') AS photo_id"
                    + " FROM raw_contacts r",
            "CREATE VIEW view_data AS SELECT d._id AS _id, d.raw_contact_id AS raw_contact_id, d.raw_contact_id AS contact_id,"
                    + " d.mimetype AS mimetype, d.is_primary AS is_primary, d.is_super_primary AS is_super_primary,"
                    + " d.data1 AS data1, d.data2 AS data2, d.data3 AS data3, d.data4 AS data4, d.data5 AS data5,"
                    + " d.data6 AS data6, d.data7 AS data7, d.data8 AS data8, d.data9 AS data9, d.data10 AS data10,"
                    + " d.data11 AS data11, d.data12 AS data12, d.data13 AS data13, d.data14 AS data14, d.data15 AS data15,"
                    + " c.display_name AS display_name, c.has_phone_number AS has_phone_number, c.photo_id AS photo_id"
                    + " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id",
            "CREATE VIEW view_phone_lookup AS SELECT c._id AS _id, c.display_name AS display_name,"
                    + " c.has_phone_number AS has_phone_number, c.photo_id AS photo_id, d.data1 AS number, d.data2 AS type,"
                    + " d.data3 AS label, d.min_match AS min_match"
                    + " FROM data d JOIN view_contacts c ON c._id = d.raw_contact_id WHERE d.mimetype = '" + Phone.CONTENT_ITEM_TYPE + "'",
    };

    private SQLiteDatabase m_db;

    @Override
    public boolean onCreate() {
        // With a null database name the data lives only in memory and is lost with the provider,
        // whereas the device's contacts provider keeps its data on disk.
        m_db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    private static String where(String first, String selection) {
        return selection == null || selection.isEmpty() ? first : first + " AND (" + selection + ")";
    }

    /** Last seven digits, as the device matches caller numbers. */
    private static String minMatch(String number) {
        String digits = number == null ? "" : number.replaceAll("[^0-9]", "");
        return digits.substring(Math.max(0, digits.length() - 7));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = "view_data";
        String rows = selection;
        String[] args = selectionArgs;
        String segment = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case CONTACTS:
                table = "view_contacts";
                break;
            case CONTACT_ID:
                table = "view_contacts";
                rows = where("_id=" + ContentUris.parseId(uri), selection);
                break;
            case CONTACTS_FILTER:
                table = "view_contacts";
                rows = where("(display_name LIKE ? || '%' OR display_name LIKE '% ' || ? || '%')", selection);
                args = prepend(selectionArgs, segment, segment);
                break;
            case CONTACT_PHOTO:
                rows = where("contact_id=" + uri.getPathSegments().get(1) + " AND mimetype='" + Photo.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case DATA:
                break;
            case PHONES:
                rows = where("mimetype='" + Phone.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case EMAILS:
                rows = where("mimetype='" + Email.CONTENT_ITEM_TYPE + "'", selection);
                break;
            case PHONE_LOOKUP:
                table = "view_phone_lookup";
                rows = where("min_match = ?", selection);
                args = prepend(selectionArgs, minMatch(segment));
                break;
            case RAW_CONTACTS:
                table = "raw_contacts";
                break;
            case PROFILE_DATA:
                // The selection "0" makes profile/data return no rows, whereas the device returns
                // the profile's data rows when the user has a profile.
                rows = "0";
                break;
            default:
                throw new IllegalArgumentException("Unknown URL " + uri);
        }
        Cursor cursor = m_db.query(table, projection, rows, args, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    private static String[] prepend(String[] args, String... first) {
        String[] all = new String[first.length + (args == null ? 0 : args.length)];
        System.arraycopy(first, 0, all, 0, first.length);
        if (args != null) {
            System.arraycopy(args, 0, all, first.length, args.length);
        }
        return all;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        int match = MATCHER.match(uri);
        long id;
        if (match == RAW_CONTACTS) {
            id = m_db.insertOrThrow("raw_contacts", "account_name", values);
        } else if (match == DATA) {
            values = new ContentValues(values);
            String mimetype = values.getAsString(ContactsContract.Data.MIMETYPE);
            if (StructuredName.CONTENT_ITEM_TYPE.equals(mimetype) && values.getAsString(StructuredName.DISPLAY_NAME) == null) {
                String given = values.getAsString(StructuredName.GIVEN_NAME);
                String family = values.getAsString(StructuredName.FAMILY_NAME);
                values.put(StructuredName.DISPLAY_NAME, ((given == null ? "" : given) + " " + (family == null ? "" : family)).trim());
            } else if (Phone.CONTENT_ITEM_TYPE.equals(mimetype)) {
                values.put("min_match", minMatch(values.getAsString(Phone.NUMBER)));
            }
            id = m_db.insertOrThrow("data", null, values);
        } else {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Update always throws here, whereas the device's provider updates the matching rows and
        // returns how many changed.
        throw new UnsupportedOperationException("Not used: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Delete always throws here, whereas the device's provider deletes the matching rows and
        // returns how many went.
        throw new UnsupportedOperationException("Not used: " + uri);
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives a null type here, whereas the device's provider returns the MIME type of
        // its contact, data and raw-contact URIs.
        return null;
    }
}
