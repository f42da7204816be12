/*
 * Stands in for the device's calendar provider (android.provider.CalendarContract, authority com.android.calendar),
 * which Robolectric does not have: calendars, events, attendees, reminders and extendedproperties in an in-memory
 * SQLite database, and instances/when/<begin>/<end> expanded from the events' dtstart, dtend/duration, rrule
 * (FREQ, INTERVAL, COUNT, UNTIL, BYMONTHDAY) and exdate. Holds one local calendar, as a device without accounts does.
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
import android.provider.CalendarContract;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CalendarStandInProvider extends ContentProvider {

    private static final String[] TABLES = {"calendars", "events", "attendees", "reminders", "extendedproperties"};
    private static final int INSTANCES = 100;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // table i: code 2*i for the table, 2*i+1 for one row
        for (int i = 0; i < TABLES.length; i++) {
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i], 2 * i);
            MATCHER.addURI(CalendarContract.AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
        }
        MATCHER.addURI(CalendarContract.AUTHORITY, "instances/when/#/#", INSTANCES);
    }

    private static final String SCHEMA[] = {
            "CREATE TABLE calendars (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_name TEXT, account_type TEXT,"
                    + " name TEXT, calendar_displayName TEXT, calendar_color INTEGER, calendar_access_level INTEGER,"
                    + " visible INTEGER NOT NULL DEFAULT 1, sync_events INTEGER NOT NULL DEFAULT 1, ownerAccount TEXT,"
                    + " calendar_timezone TEXT, isPrimary INTEGER)",
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, _sync_id TEXT, calendar_id INTEGER NOT NULL,"
                    + " title TEXT, eventLocation TEXT, description TEXT, eventColor INTEGER, eventStatus INTEGER,"
                    + " dtstart INTEGER, dtend INTEGER, duration TEXT, eventTimezone TEXT, eventEndTimezone TEXT,"
                    + " allDay INTEGER NOT NULL DEFAULT 0, accessLevel INTEGER NOT NULL DEFAULT 0,"
                    + " availability INTEGER NOT NULL DEFAULT 0, hasAlarm INTEGER NOT NULL DEFAULT 0,"
                    + " hasExtendedProperties INTEGER NOT NULL DEFAULT 0, rrule TEXT, rdate TEXT, exrule TEXT, exdate TEXT,"
                    + " original_id INTEGER, original_sync_id TEXT, originalInstanceTime INTEGER, originalAllDay INTEGER,"
                    + " lastDate INTEGER, hasAttendeeData INTEGER NOT NULL DEFAULT 0, organizer TEXT, uid2445 TEXT)",
            "CREATE TABLE attendees (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, attendeeName TEXT,"
                    + " attendeeEmail TEXT, attendeeRelationship INTEGER, attendeeType INTEGER, attendeeStatus INTEGER,"
                    + " attendeeIdentity TEXT, attendeeIdNamespace TEXT)",
            "CREATE TABLE reminders (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, minutes INTEGER,"
                    + " method INTEGER NOT NULL DEFAULT 0)",
            "CREATE TABLE extendedproperties (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, name TEXT,"
                    + " value TEXT)",
            "CREATE TABLE instances (_id INTEGER PRIMARY KEY AUTOINCREMENT, event_id INTEGER NOT NULL, begin INTEGER,"
                    + " end INTEGER, startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER,"
                    + " UNIQUE (event_id, begin))",
            "CREATE VIEW view_instances AS SELECT i._id AS _id, i.event_id AS event_id, i.begin AS begin, i.end AS end,"
                    + " i.startDay AS startDay, i.endDay AS endDay, i.startMinute AS startMinute, i.endMinute AS endMinute,"
                    + " e.calendar_id AS calendar_id, e.title AS title, e.description AS description, e.eventLocation"
                    + " AS eventLocation, e.dtstart AS dtstart, e.dtend AS dtend, e.duration AS duration, e.allDay AS allDay,"
                    + " e.eventTimezone AS eventTimezone, e.rrule AS rrule, e.exdate AS exdate, e.eventStatus AS eventStatus,"
                    + " e.organizer AS organizer, e.hasAlarm AS hasAlarm, e.uid2445 AS uid2445"
                    + " FROM instances i JOIN events e ON e._id = i.event_id",
    };

    private static final long JULIAN_EPOCH_DAY = 2440588;
    private static final Pattern DURATION = Pattern.compile("([+-]?)P(?:(\\d+)W)?(?:(\\d+)D)?(?:T?(?:(\\d+)H)?(?:(\\d+)M)?(?:(\\d+)S)?)?");

    private SQLiteDatabase m_db;

    @Override
    public boolean onCreate() {
        m_db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
                ContentValues local = new ContentValues();
                local.put("account_name", "Phone");
                local.put("account_type", CalendarContract.ACCOUNT_TYPE_LOCAL);
                local.put("name", "Phone");
                local.put("calendar_displayName", "Phone");
                local.put("calendar_color", 0xFF039BE5);
                local.put("calendar_access_level", CalendarContract.Calendars.CAL_ACCESS_OWNER);
                local.put("ownerAccount", "Phone");
                local.put("calendar_timezone", TimeZone.getDefault().getID());
                local.put("isPrimary", 1);
                db.insert("calendars", null, local);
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

    private static String table(int match, Uri uri) {
        if (match < 0 || match >= 2 * TABLES.length) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }
        return TABLES[match / 2];
    }

    private static String rowSelection(int match, Uri uri, String selection) {
        return match % 2 == 1 ? where("_id=" + ContentUris.parseId(uri), selection) : selection;
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = MATCHER.match(uri);
        Cursor cursor;
        if (match == INSTANCES) {
            List<String> segments = uri.getPathSegments();
            long begin = Long.parseLong(segments.get(2));
            long end = Long.parseLong(segments.get(3));
            expandInstances(begin, end);
            // view_instances joins only some event columns and none of the calendar's, so a
            // projection naming one fails here; the platform's Instances rows also carry the
            // calendar columns and the other event columns.
            cursor = m_db.query("view_instances", projection, where("begin<=" + end + " AND end>=" + begin, selection),
                    selectionArgs, null, null, sortOrder == null ? "begin ASC" : sortOrder);
        } else {
            // Event rows here hold only the events table's own columns. The platform's Events URI
            // also joins the calendar's columns, such as calendar_displayName or account_name, so
            // a projection or selection naming one of them fails in this stub.
            cursor = m_db.query(table(match, uri), projection, rowSelection(match, uri, selection), selectionArgs, null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        String table = table(MATCHER.match(uri), uri);
        if (table.equals("events")) {
            if (values.getAsLong("calendar_id") == null || values.getAsLong("dtstart") == null) {
                throw new IllegalArgumentException("New events must include a calendar_id and a dtstart.");
            }
            if (values.getAsString("eventTimezone") == null) {
                throw new IllegalArgumentException("EVENT_TIMEZONE cannot be empty.");
            }
            // Here lastDate is filled in only for a non-recurring event that has a dtend. The
            // platform also works it out from duration, and from an rrule with COUNT or UNTIL, so
            // such events keep a null lastDate in this stub.
            if (values.getAsString("rrule") == null && values.getAsLong("lastDate") == null && values.getAsLong("dtend") != null) {
                values = new ContentValues(values);
                values.put("lastDate", values.getAsLong("dtend"));
            }
        } else if (!table.equals("calendars") && values.getAsLong("event_id") == null) {
            throw new IllegalArgumentException("Event ID must be specified");
        }
        long id = m_db.insertOrThrow(table, null, values);
        changed(table, uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match, uri);
        int count = m_db.update(table, values, rowSelection(match, uri, selection), selectionArgs);
        changed(table, uri);
        return count;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        String table = table(match, uri);
        String rows = rowSelection(match, uri, selection);
        if (table.equals("events")) {
            String ofEvents = "event_id IN (SELECT _id FROM events" + (rows == null ? "" : " WHERE " + rows) + ")";
            for (String dependent : new String[]{"attendees", "reminders", "extendedproperties"}) {
                m_db.delete(dependent, ofEvents, selectionArgs);
            }
        }
        int count = m_db.delete(table, rows, selectionArgs);
        changed(table, uri);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** Instances are made again from the events on the next query after any event change. */
    private void changed(String table, Uri uri) {
        if (table.equals("events")) {
            m_db.delete("instances", null, null);
        }
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private void expandInstances(long begin, long end) {
        Cursor events = m_db.query("events", new String[]{"_id", "dtstart", "dtend", "duration", "allDay", "eventTimezone", "rrule", "exdate"},
                "dtstart<=" + end, null, null, null, null);
        try {
            while (events.moveToNext()) {
                long dtstart = events.getLong(1);
                long length = events.isNull(2) ? parseDuration(events.getString(3)) : events.getLong(2) - dtstart;
                ZoneId zone = events.getInt(4) != 0 || events.isNull(5) ? ZoneOffset.UTC : ZoneId.of(events.getString(5));
                Set<Long> excluded = parseExdates(events.getString(7), zone);
                for (long start : occurrences(dtstart, events.getString(6), zone, begin - length, end)) {
                    if (excluded.contains(start)) {
                        continue;
                    }
                    ZonedDateTime from = Instant.ofEpochMilli(start).atZone(zone);
                    ZonedDateTime to = Instant.ofEpochMilli(start + length).atZone(zone);
                    ContentValues instance = new ContentValues();
                    instance.put("event_id", events.getLong(0));
                    instance.put("begin", start);
                    instance.put("end", start + length);
                    instance.put("startDay", from.toLocalDate().toEpochDay() + JULIAN_EPOCH_DAY);
                    instance.put("endDay", to.toLocalDate().toEpochDay() + JULIAN_EPOCH_DAY);
                    instance.put("startMinute", from.getHour() * 60 + from.getMinute());
                    instance.put("endMinute", to.getHour() * 60 + to.getMinute());
                    m_db.insertWithOnConflict("instances", null, instance, SQLiteDatabase.CONFLICT_IGNORE);
                }
            }
        } finally {
            events.close();
        }
    }

    /** RFC 2445 duration (e.g. PT1H, P3600S, P1D) in ms. */
    private static long parseDuration(String duration) {
        Matcher m = duration == null ? null : DURATION.matcher(duration);
        if (m == null || !m.matches()) {
            return 0;
        }
        long seconds = 0;
        long[] unit = {7 * 86400, 86400, 3600, 60, 1};
        for (int i = 0; i < unit.length; i++) {
            if (m.group(i + 2) != null) {
                seconds += Long.parseLong(m.group(i + 2)) * unit[i];
            }
        }
        return (m.group(1).equals("-") ? -seconds : seconds) * 1000;
    }

    private static Set<Long> parseExdates(String exdate, ZoneId zone) {
        Set<Long> dates = new HashSet<Long>();
        if (exdate != null) {
            for (String date : exdate.split(",")) {
                date = date.substring(date.lastIndexOf(':') + 1).trim();
                if (date.length() == 8) {
                    dates.add(LocalDate.parse(date, DateTimeFormatter.BASIC_ISO_DATE).atStartOfDay(zone).toInstant().toEpochMilli());
                } else if (!date.isEmpty()) {
                    LocalDateTime local = LocalDateTime.parse(date.substring(0, 15), DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss"));
                    dates.add(local.atZone(date.endsWith("Z") ? ZoneOffset.UTC : zone).toInstant().toEpochMilli());
                }
            }
        }
        return dates;
    }

    /** Starts of the occurrences of a (possibly recurring) event that begin in [from, to]. */
    private static List<Long> occurrences(long dtstart, String rrule, ZoneId zone, long from, long to) {
        List<Long> starts = new ArrayList<Long>();
        Map<String, String> rule = new HashMap<String, String>();
        if (rrule != null) {
            for (String part : rrule.replaceFirst("^RRULE:", "").split(";")) {
                String[] pair = part.split("=", 2);
                if (pair.length == 2) {
                    rule.put(pair[0].trim().toUpperCase(), pair[1].trim());
                }
            }
        }
        ChronoUnit unit = null;
        String freq = rule.get("FREQ");
        // Only FREQ, INTERVAL, COUNT, UNTIL and a positive BYMONTHDAY are read; other parts such
        // as BYDAY are ignored. A WEEKLY rule with BYDAY=MO,WE therefore gives one occurrence a
        // week at dtstart here, where the platform gives one on each listed day.
        if ("DAILY".equals(freq)) {
            unit = ChronoUnit.DAYS;
        } else if ("WEEKLY".equals(freq)) {
            unit = ChronoUnit.WEEKS;
        } else if ("MONTHLY".equals(freq)) {
            unit = ChronoUnit.MONTHS;
        } else if ("YEARLY".equals(freq)) {
            unit = ChronoUnit.YEARS;
        }
        if (unit == null) {
            if (dtstart >= from && dtstart <= to) {
                starts.add(dtstart);
            }
            return starts;
        }
        int interval = rule.containsKey("INTERVAL") ? Integer.parseInt(rule.get("INTERVAL")) : 1;
        int count = rule.containsKey("COUNT") ? Integer.parseInt(rule.get("COUNT")) : Integer.MAX_VALUE;
        long until = Long.MAX_VALUE;
        if (rule.containsKey("UNTIL")) {
            until = parseExdates(rule.get("UNTIL"), zone).iterator().next();
        }
        ZonedDateTime first = Instant.ofEpochMilli(dtstart).atZone(zone);
        // A negative BYMONTHDAY, which RFC 2445 counts from the month's end (-1 is the last day),
        // fails the monthDay > 0 test below. The rule then falls back to plain monthly steps from
        // dtstart, unlike the platform.
        int monthDay = unit != ChronoUnit.MONTHS ? 0
                : rule.containsKey("BYMONTHDAY") ? Integer.parseInt(rule.get("BYMONTHDAY")) : first.getDayOfMonth();
        for (long i = 0, n = 0; n < count; i++) {
            ZonedDateTime start;
            if (monthDay > 0) {
                ZonedDateTime month = first.withDayOfMonth(1).plusMonths(i * interval);
                if (monthDay > month.toLocalDate().lengthOfMonth()) {
                    continue;
                }
                start = month.withDayOfMonth(monthDay);
                if (start.isBefore(first)) {
                    continue;
                }
            } else {
                start = first.plus(i * interval, unit);
            }
            long ms = start.toInstant().toEpochMilli();
            if (ms > to || ms > until) {
                break;
            }
            n++;
            if (ms >= from) {
                starts.add(ms);
            }
        }
        return starts;
    }
}
