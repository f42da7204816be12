/*
 * Each nested table class owns one private Mapping, built by chained add calls when the class
 * loads, and forwards every call to it. A Mapping stores, per generic name, a type and an ordered
 * list of candidate provider columns, and it keeps a current generic-to-column map. That map
 * starts as the first candidates and is swapped whole by init. The mapping methods lock on the
 * Mapping object, so a reader sees either the old map or the new one, never a half-built map.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Column names of the Android calendar provider tables. The models read and write generic names;
 * each table maps them to the provider's own column, which differs between provider versions
 * (e.g. calendar_color / color). initColumnMapping keeps, for each generic name, the first
 * candidate the provider reports; before it runs, the first candidate is used.
 */
public final class CalendarDbTable {

	/**
	 * The type that getGenericType reports for a generic column; it is null for a name the table
	 * does not declare.
	 */
	public enum CalendarDbType {
		INTEGER,
		LONG,
		STRING
	}

	/**
	 * Never instantiated; only the static nested classes are used.
	 */
	private CalendarDbTable() {
	}

	public static final class Calendars {
		/**
		 * Here the generic "calendar_id" is the provider's "_id". For a two-candidate entry such
		 * as "visible", "visible" is tried first and "selected" second.
		 */
		private static final Mapping s_mapping = new Mapping()
				.add("calendar_id", CalendarDbType.INTEGER, "_id")
				.add("name", CalendarDbType.STRING, "name")
				.add("calendar_displayName", CalendarDbType.STRING, "calendar_displayName", "displayName")
				.add("calendar_color", CalendarDbType.INTEGER, "calendar_color", "color")
				.add("hidden", CalendarDbType.INTEGER, "hidden")
				.add("visible", CalendarDbType.INTEGER, "visible", "selected")
				.add("calendar_access_level", CalendarDbType.INTEGER, "calendar_access_level", "access_level");

		/**
		 * providerColumns should list the columns that the provider reports for this table. Each
		 * call replaces the choices made by the previous call.
		 */
		public static void initColumnMapping(ArrayList<String> providerColumns) {
			s_mapping.init(providerColumns);
		}

		/**
		 * Before initColumnMapping runs, this gives every first candidate in declaration order,
		 * e.g. "_id", "name", "calendar_displayName", ...
		 */
		public static String[] allColumns() {
			return s_mapping.allColumns();
		}

		public static String mapDbToGeneric(String dbColumn) {
			return s_mapping.mapDbToGeneric(dbColumn);
		}

		public static String mapGenericToDb(String genericColumn) {
			return s_mapping.mapGenericToDb(genericColumn);
		}

		public static CalendarDbType getGenericType(String genericColumn) {
			return s_mapping.getGenericType(genericColumn);
		}
	}

	public static final class Events {
		/**
		 * The generic and provider names differ for "sync_id" ("_sync_id") and "uid" ("uid2445"),
		 * and "original_sync_id" falls back to "originalEvent".
		 */
		private static final Mapping s_mapping = new Mapping()
				.add("_id", CalendarDbType.INTEGER, "_id")
				.add("calendar_id", CalendarDbType.INTEGER, "calendar_id")
				.add("title", CalendarDbType.STRING, "title")
				.add("description", CalendarDbType.STRING, "description")
				.add("dtstart", CalendarDbType.LONG, "dtstart")
				.add("dtend", CalendarDbType.LONG, "dtend")
				.add("duration", CalendarDbType.STRING, "duration")
				.add("allDay", CalendarDbType.INTEGER, "allDay")
				.add("eventTimezone", CalendarDbType.STRING, "eventTimezone")
				.add("rrule", CalendarDbType.STRING, "rrule")
				.add("rdate", CalendarDbType.STRING, "rdate")
				.add("exdate", CalendarDbType.STRING, "exdate")
				.add("exrule", CalendarDbType.STRING, "exrule")
				.add("lastDate", CalendarDbType.LONG, "lastDate")
				.add("organizer", CalendarDbType.STRING, "organizer")
				.add("eventStatus", CalendarDbType.INTEGER, "eventStatus")
				.add("hasAlarm", CalendarDbType.INTEGER, "hasAlarm")
				.add("hasAttendeeData", CalendarDbType.INTEGER, "hasAttendeeData")
				.add("hasExtendedProperties", CalendarDbType.INTEGER, "hasExtendedProperties")
				.add("original_sync_id", CalendarDbType.STRING, "original_sync_id", "originalEvent")
				.add("originalInstanceTime", CalendarDbType.LONG, "originalInstanceTime")
				.add("sync_id", CalendarDbType.STRING, "_sync_id")
				.add("uid", CalendarDbType.STRING, "uid2445");

		public static void initColumnMapping(ArrayList<String> providerColumns) {
			s_mapping.init(providerColumns);
		}

		public static String[] allColumns() {
			return s_mapping.allColumns();
		}

		public static String mapDbToGeneric(String dbColumn) {
			return s_mapping.mapDbToGeneric(dbColumn);
		}

		public static String mapGenericToDb(String genericColumn) {
			return s_mapping.mapGenericToDb(genericColumn);
		}

		public static CalendarDbType getGenericType(String genericColumn) {
			return s_mapping.getGenericType(genericColumn);
		}
	}

	public static final class Reminders {
		private static final Mapping s_mapping = new Mapping()
				.add("event_id", CalendarDbType.INTEGER, "event_id")
				.add("method", CalendarDbType.INTEGER, "method")
				.add("minutes", CalendarDbType.INTEGER, "minutes");

		public static void initColumnMapping(ArrayList<String> providerColumns) {
			s_mapping.init(providerColumns);
		}

		public static String[] allColumns() {
			return s_mapping.allColumns();
		}

		public static String mapDbToGeneric(String dbColumn) {
			return s_mapping.mapDbToGeneric(dbColumn);
		}

		public static String mapGenericToDb(String genericColumn) {
			return s_mapping.mapGenericToDb(genericColumn);
		}

		public static CalendarDbType getGenericType(String genericColumn) {
			return s_mapping.getGenericType(genericColumn);
		}
	}

	public static final class Attendees {
		private static final Mapping s_mapping = new Mapping()
				.add("_id", CalendarDbType.INTEGER, "_id")
				.add("event_id", CalendarDbType.INTEGER, "event_id")
				.add("attendeeName", CalendarDbType.STRING, "attendeeName")
				.add("attendeeEmail", CalendarDbType.STRING, "attendeeEmail")
				.add("attendeeRelationship", CalendarDbType.INTEGER, "attendeeRelationship")
				.add("attendeeStatus", CalendarDbType.INTEGER, "attendeeStatus")
				.add("attendeeType", CalendarDbType.INTEGER, "attendeeType");

		public static void initColumnMapping(ArrayList<String> providerColumns) {
			s_mapping.init(providerColumns);
		}

		public static String[] allColumns() {
			return s_mapping.allColumns();
		}

		public static String mapDbToGeneric(String dbColumn) {
			return s_mapping.mapDbToGeneric(dbColumn);
		}

		public static String mapGenericToDb(String genericColumn) {
			return s_mapping.mapGenericToDb(genericColumn);
		}

		public static CalendarDbType getGenericType(String genericColumn) {
			return s_mapping.getGenericType(genericColumn);
		}
	}

	public static final class Instances {
		private static final Mapping s_mapping = new Mapping()
				.add("_id", CalendarDbType.INTEGER, "_id")
				.add("begin", CalendarDbType.LONG, "begin")
				.add("end", CalendarDbType.LONG, "end")
				.add("event_id", CalendarDbType.INTEGER, "event_id")
				.add("startDay", CalendarDbType.INTEGER, "startDay")
				.add("endDay", CalendarDbType.INTEGER, "endDay")
				.add("startMinute", CalendarDbType.INTEGER, "startMinute")
				.add("endMinute", CalendarDbType.INTEGER, "endMinute");

		public static void initColumnMapping(ArrayList<String> providerColumns) {
			s_mapping.init(providerColumns);
		}

		public static String[] allColumns() {
			return s_mapping.allColumns();
		}

		public static String mapDbToGeneric(String dbColumn) {
			return s_mapping.mapDbToGeneric(dbColumn);
		}

		public static String mapGenericToDb(String genericColumn) {
			return s_mapping.mapGenericToDb(genericColumn);
		}

		public static CalendarDbType getGenericType(String genericColumn) {
			return s_mapping.getGenericType(genericColumn);
		}
	}

	public static final class ExtendedProperties {
		/**
		 * The generic name here is "id", not "_id", although the provider column is "_id".
		 */
		private static final Mapping s_mapping = new Mapping()
				.add("id", CalendarDbType.INTEGER, "_id")
				.add("event_id", CalendarDbType.INTEGER, "event_id")
				.add("name", CalendarDbType.STRING, "name")
				.add("value", CalendarDbType.STRING, "value");

		public static void initColumnMapping(ArrayList<String> providerColumns) {
			s_mapping.init(providerColumns);
		}

		public static String[] allColumns() {
			return s_mapping.allColumns();
		}

		public static String mapDbToGeneric(String dbColumn) {
			return s_mapping.mapDbToGeneric(dbColumn);
		}

		public static String mapGenericToDb(String genericColumn) {
			return s_mapping.mapGenericToDb(genericColumn);
		}

		public static CalendarDbType getGenericType(String genericColumn) {
			return s_mapping.getGenericType(genericColumn);
		}
	}

	/**
	 * Generic name to type and candidate provider columns, in declaration order.
	 */
	private static final class Mapping {
		/**
		 * Insertion order gives the candidate search and allColumns their order; the map is filled
		 * only by add.
		 */
		private final LinkedHashMap<String, String[]> m_candidates = new LinkedHashMap<String, String[]>();
		/**
		 * Written only by add, which runs while the class initialises; that is why getGenericType
		 * reads it without a lock.
		 */
		private final HashMap<String, CalendarDbType> m_types = new HashMap<String, CalendarDbType>();
		/**
		 * Not final because init replaces the whole map; until then it holds each name's first
		 * candidate.
		 */
		private LinkedHashMap<String, String> m_genericToDb = new LinkedHashMap<String, String>();

		/**
		 * At least one dbColumn is required, or dbColumns[0] throws. A repeated generic name
		 * overwrites its earlier entry.
		 */
		Mapping add(String generic, CalendarDbType type, String... dbColumns) {
			m_candidates.put(generic, dbColumns);
			m_types.put(generic, type);
			m_genericToDb.put(generic, dbColumns[0]);
			return this;
		}

		/**
		 * Generic names none of whose candidates the provider reports are left out of
		 * allColumns and mapDbToGeneric.
		 */
		synchronized void init(ArrayList<String> providerColumns) {
			// The new map is built off to the side and assigned in one step at the end.
			LinkedHashMap<String, String> genericToDb = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String[]> entry : m_candidates.entrySet()) {
				for (String dbColumn : entry.getValue()) {
					// The first candidate that is present wins: if the provider reports both
					// "calendar_color" and "color", the result is "calendar_color"; with only
					// "color", the result is "color".
					if (providerColumns.contains(dbColumn)) {
						genericToDb.put(entry.getKey(), dbColumn);
						break;
					}
				}
			}
			m_genericToDb = genericToDb;
		}

		synchronized String[] allColumns() {
			// Values follow the order of m_candidates, because init iterates that map and
			// LinkedHashMap keeps insertion order.
			return m_genericToDb.values().toArray(new String[m_genericToDb.size()]);
		}

		/**
		 * A linear reverse lookup. A column not in the current map, including null, gives null.
		 * Within each table shown, no two generic names share a provider column, so the match is
		 * unique.
		 */
		synchronized String mapDbToGeneric(String dbColumn) {
			for (Map.Entry<String, String> entry : m_genericToDb.entrySet()) {
				if (entry.getValue().equals(dbColumn)) {
					return entry.getKey();
				}
			}
			return null;
		}

		/**
		 * A generic name the provider did not report still maps to its first candidate.
		 */
		synchronized String mapGenericToDb(String generic) {
			// Example: after init with a provider that reports neither "visible" nor "selected",
			// allColumns leaves "visible" out, yet this still returns "visible".
			String dbColumn = m_genericToDb.get(generic);
			if (dbColumn == null && m_candidates.containsKey(generic)) {
				dbColumn = m_candidates.get(generic)[0];
			}
			// A name that was never added gives null.
			return dbColumn;
		}

		CalendarDbType getGenericType(String generic) {
			return m_types.get(generic);
		}
	}
}
