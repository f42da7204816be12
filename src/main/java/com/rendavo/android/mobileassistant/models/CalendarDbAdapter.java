package com.rendavo.android.mobileassistant.models;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * No query result is kept here; each getter opens, reads and closes its own cursor, and each write
 * goes straight to the ContentResolver.
 */
public class CalendarDbAdapter {

	private static final String CALENDAR_URI_EXT = "calendars";
	private static final String EVENT_URI_EXT = "events";
	private static final String EXTPROP_URI_EXT = "extendedproperties";
	private static final String REMINDER_URI_EXT = "reminders";
	/**
	 * The two instance extensions are followed by two more values joined with '//'. The by-day
	 * form gets the day stamps of getCalendarInstancesByJulianDay, and the other form gets the
	 * time stamps of getCalendarInstancesByTimeStamp.
	 */
	private static final String INSTANCE_WHEN_BY_DAY_URI_EXT = "instances/whenbyday";
	private static final String INSTANCE_WHEN_URI_EXT = "instances/when";
	private static final String ATTENDEE_URI_EXT = "attendees";
	private static final String INSTANCE_GROUP_BY_DAY_URI_EXT = "instances/groupbyday";

	/**
	 * Every method reaches the provider through this context's ContentResolver; it is set once, in
	 * the constructor.
	 */
	private Context m_context = null;
	
	/**
	 * Package-private, so only code in this package creates instances. Five mapping queries run
	 * here, one after another; any of them that gets no cursor logs an error and skips
	 * initColumnMapping for that table. The extended-properties mapping is not part of this
	 * sequence and has its own public init method.
	 */
	CalendarDbAdapter(Context context) {
		m_context = context;
		initCalendarDbColumns();
		initEventDbColumns();
		initReminderDbColumns();
		initAttendeeDbColumns();
		initInstancesDbColumns();
	}
	
	public void initCalendarDbColumns() {
		
		// Only the column names of this cursor are used, never its rows. The selection "_id=?"
		// comes without arguments. If the provider refuses the projection, the retry without a
		// projection in getCalendarCursor still supplies the full column list.
		Cursor cursor = getCalendarCursor(new String[]{"*"}, "_id=?", CALENDAR_URI_EXT);
		
		if ( cursor != null ) {
			// The names are copied into a new ArrayList, because Arrays.asList only gives a
			// fixed-size view of the array.
			CalendarDbTable.Calendars.initColumnMapping( new ArrayList<String>(Arrays.asList(cursor.getColumnNames())) );
			cursor.close();
		} else {
			android.util.Log.e("CalendarDbAdapter", "could not init calendar db columns!");
		}
	}
	
	/**
	 * Same pattern as the calendar init: a '*' projection with an argument-less '_id=?' selection,
	 * so the column list may come from the projection-less retry in getCalendarCursor.
	 */
	public void initEventDbColumns() {
		
		Cursor cursor = getCalendarCursor(new String[]{"*"}, "_id=?", EVENT_URI_EXT);
		
		if ( cursor != null ) {
			CalendarDbTable.Events.initColumnMapping( new ArrayList<String>(Arrays.asList(cursor.getColumnNames()))  );
			cursor.close();
		} else {
			android.util.Log.e("CalendarDbAdapter", "could not init event db columns!");
		}
	}
	
	/**
	 * The constructor does not call this; callers that need the extended-properties mapping invoke
	 * it themselves.
	 */
	public void initExtendedPropertiesDbColumns() {
		Cursor cursor = getCalendarCursor(new String[]{"*"}, "_id=?", EXTPROP_URI_EXT);
		if ( cursor != null ) {
			CalendarDbTable.ExtendedProperties.initColumnMapping( new ArrayList<String>(Arrays.asList(cursor.getColumnNames())) );
			cursor.close();
		} else {
			android.util.Log.e("CalendarDbAdapter", "could not init extended properties db columns!");
		}
	}

	public void initAttendeeDbColumns() {
		// With this explicit projection the mapping covers only these nine names, as long as the
		// provider accepts them. The fallback without a projection would report every attendee
		// column instead.
		Cursor cursor = getCalendarCursor(new String[]{
				"_id",
				"event_id",
				"attendeeType",
				"attendeeEmail",
				"attendeeIdentity",
				"attendeeIdNamespace",
				"attendeeName",
				"attendeeRelationship",
				"attendeeStatus"
		}, "_id=?", ATTENDEE_URI_EXT);
		
		if ( cursor != null ) {
			CalendarDbTable.Attendees.initColumnMapping( new ArrayList<String>(Arrays.asList(cursor.getColumnNames())) );
			cursor.close();
		} else {
			android.util.Log.e("CalendarDbAdapter", "could not init attendee db columns!");
		}
	}

	/**
	 * The mapping gets these four reminder names, unless the projection-less fallback answers
	 * instead, in which case it gets every column the provider reports.
	 */
	public void initReminderDbColumns() {
		
		Cursor cursor = getCalendarCursor(new String[]{
				"_id",
				"event_id",
				"method",
				"minutes"
		}, "_id=?", REMINDER_URI_EXT);
		
		if ( cursor != null ) {
			CalendarDbTable.Reminders.initColumnMapping( new ArrayList<String>(Arrays.asList(cursor.getColumnNames())) );
			cursor.close();
		} else {
			android.util.Log.e("CalendarDbAdapter", "could not init reminder db columns!");
		}		
	}
	
	public void initInstancesDbColumns() {
		
		Cursor cursor = getCalendarCursor(new String[]{
				"_id",
				"begin",
				"end",
				"endDay",
				"endMinute",
				"event_id",
				"startDay",
				"startMinute"
		}, "_id=?", INSTANCE_WHEN_URI_EXT + "//0//0");
		
		if ( cursor != null ) {
			CalendarDbTable.Instances.initColumnMapping( new ArrayList<String>(Arrays.asList(cursor.getColumnNames())) );
			cursor.close();
		} else {
			android.util.Log.e("CalendarDbAdapter", "could not init instances db columns!");
		}	

	}
	
	/**
	 * Returns one ContentValues per calendar row. The list is empty, never null, when the query
	 * fails or finds nothing. Because the selection is null, an exception inside getCalendarCursor
	 * gets no retry, so a refused projection also yields the empty list.
	 */
	public ArrayList<ContentValues> getCalendars() {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(CalendarDbTable.Calendars.allColumns(), null, CALENDAR_URI_EXT);
		
		if ( cursor != null ) {
			// moveToFirst is false on an empty cursor, so no ContentValues is added and the loop
			// body never runs.
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					// Each column is read on its own. A failure is logged and the loop goes on, so
					// a row can come back with some keys missing.
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							// A column with no generic name maps to null and is dropped. A null
							// type from getGenericType would make the switch throw a
							// NullPointerException, which the catch below turns into a skipped
							// column.
							String mapped_col = CalendarDbTable.Calendars.mapDbToGeneric( cursor.getColumnName(i) );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Calendars.getGenericType( mapped_col );
								// The generic type declared for the name, not the type stored in
								// the cursor, decides whether getInt, getLong or getString reads
								// the value.
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							}
						} catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					// The row is added even when every column was skipped, so the list has one
					// entry per cursor row.
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}

		if ( cursor != null )
			cursor.close();

		return values_array;
	}
	
	/**
	 * The selection is the int id concatenated into text: calendar_id 3 gives 'calendar_id=3', so
	 * no selection arguments are passed. Unlike the other getters, the three event getters keep
	 * unmapped columns under a prefixed key instead of dropping them.
	 */
	public ArrayList<ContentValues> getCalendarEvents(int calendar_id) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(CalendarDbTable.Events.allColumns(), "calendar_id=" + calendar_id, EVENT_URI_EXT);
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String col_name = cursor.getColumnName(i);
							String mapped_col = CalendarDbTable.Events.mapDbToGeneric( col_name );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Events.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							} // put it here just to see data that's unavailable
							else {
								// Stored as text whatever the column's type: a column named foo
								// lands under '__missing_row_foo', next to the generic keys in the
								// same ContentValues.
								values.put("__missing_row_" + col_name, cursor.getString(i));
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}

	/**
	 * Selects by primary key, so eventId 42 gives '_id=42'. The result is still a list, empty when
	 * no event matches.
	 */
	public ArrayList<ContentValues> getCalendarEvent(int eventId) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(CalendarDbTable.Events.allColumns(), "_id=" + eventId, EVENT_URI_EXT);
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String col_name = cursor.getColumnName(i);
							String mapped_col = CalendarDbTable.Events.mapDbToGeneric( col_name );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Events.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							} // put it here just to see data that's unavailable
							else {
								values.put("__missing_row_" + col_name, cursor.getString(i));
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}
	
	/**
	 * Both bounds are inclusive, and only dtstart is tested. For calendar 3, start 1000 and stop
	 * 2000 the selection is '(calendar_id=3 AND (dtstart >=1000 AND dtstart <=2000))', so an event
	 * that starts at 999 and runs to 1500 is left out.
	 */
	public ArrayList<ContentValues> getCalendarEventsByTimeStamp(int calendar_id, long start_time_stamp, long stop_time_stamp) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(CalendarDbTable.Events.allColumns(), "(calendar_id=" + calendar_id +" AND (dtstart >=" + start_time_stamp + " AND dtstart <=" + stop_time_stamp+"))", EVENT_URI_EXT);
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String col_name = cursor.getColumnName(i);
							String mapped_col = CalendarDbTable.Events.mapDbToGeneric( col_name );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Events.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							} // put it here just to see data that's unavailable
							else {
								values.put("__missing_row_" + col_name, cursor.getString(i));
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
			
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}
	
	/**
	 * Returns the rows for one event; event_id 7 gives 'event_id=7'. Columns without a generic
	 * name are dropped here, not kept under a prefix as in the event getters.
	 */
	public ArrayList<ContentValues> getCalendarEventExtendedProperties(int event_id) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(
				CalendarDbTable.ExtendedProperties.allColumns(), 
				"event_id=" + event_id, 
				EXTPROP_URI_EXT);
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String mapped_col = CalendarDbTable.ExtendedProperties.mapDbToGeneric( cursor.getColumnName(i) );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.ExtendedProperties.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}
	
	/**
	 * If the provider refuses the projection from Reminders.allColumns, the retry without a
	 * projection returns every reminder column, and only the mapped ones are kept.
	 */
	public ArrayList<ContentValues> getCalendarEventReminders(int event_id) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(
				CalendarDbTable.Reminders.allColumns(), 
				"event_id=" + event_id, 
				REMINDER_URI_EXT);
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String mapped_col = CalendarDbTable.Reminders.mapDbToGeneric( cursor.getColumnName(i) );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Reminders.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}

	/**
	 * Same conversion as the reminder getter, over attendee rows selected by event_id, with the
	 * Attendees mapping.
	 */
	public ArrayList<ContentValues> getCalendarEventAttendees(int event_id) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(
				CalendarDbTable.Attendees.allColumns(), 
				"event_id=" + event_id, 
				ATTENDEE_URI_EXT);
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String mapped_col = CalendarDbTable.Attendees.mapDbToGeneric( cursor.getColumnName(i) );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Attendees.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}
	
	/**
	 * Long.MAX_VALUE is written out in decimal, so the path ends in
	 * 'instances/when//0//9223372036854775807'.
	 */
	public ArrayList<ContentValues> getCalendarInstances(int calendar_id) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		
		// The instance window runs from 0 to the largest time in the path; only the calendar id
		// goes into the selection.
		Cursor cursor = getCalendarCursor(
				CalendarDbTable.Instances.allColumns(), 
				"calendar_id=" + calendar_id, 
				INSTANCE_WHEN_URI_EXT + "//0//" + Long.MAX_VALUE );
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String mapped_col = CalendarDbTable.Instances.mapDbToGeneric( cursor.getColumnName(i) );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Instances.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}
	
	public ArrayList<ContentValues> getCalendarInstancesByTimeStamp(int calendar_id, long start_time_stamp, long stop_time_stamp) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(
				CalendarDbTable.Instances.allColumns(), 
				"calendar_id=" + calendar_id, 
				INSTANCE_WHEN_URI_EXT + "//" + start_time_stamp + "//" + stop_time_stamp );
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String mapped_col = CalendarDbTable.Instances.mapDbToGeneric( cursor.getColumnName(i) );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Instances.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}
	
	/**
	 * Works like the time-stamp variant but on the by-day path, with both values placed in the
	 * path unchanged: start 100 and stop 130 give 'instances/whenbyday//100//130'.
	 */
	public ArrayList<ContentValues> getCalendarInstancesByJulianDay(int calendar_id, long start_day_stamp, long stop_day_stamp) {
		
		ArrayList<ContentValues> values_array = new ArrayList<ContentValues>();
		Cursor cursor = getCalendarCursor(
				CalendarDbTable.Instances.allColumns(), 
				"calendar_id=" + calendar_id, 
				INSTANCE_WHEN_BY_DAY_URI_EXT + "//" + start_day_stamp + "//" + stop_day_stamp );
		
		if ( cursor != null ) {
			if ( cursor.moveToFirst() ) {
				do {
					ContentValues values = new ContentValues();
					for ( int i = 0; i < cursor.getColumnCount(); ++i ) {
						try {
							String mapped_col = CalendarDbTable.Instances.mapDbToGeneric( cursor.getColumnName(i) );
							if ( mapped_col != null ) {
								CalendarDbTable.CalendarDbType type = CalendarDbTable.Instances.getGenericType( mapped_col );
								switch ( type ) {
									case INTEGER:
										values.put(mapped_col, cursor.getInt(i));
										break;
									case LONG:
										values.put(mapped_col, cursor.getLong(i));
										break;
									case STRING:
										values.put(mapped_col, cursor.getString(i));
										break;
									default:
										break;
								}
							}
						}  catch ( Exception e ) {
							Logger.defaultLogger.logThrown( e );
						}
					}
					values_array.add( values );
				} while ( cursor.moveToNext() );
			}
		}
		
		if ( cursor != null )
			cursor.close();
		
		return values_array;
	}
	
	
	/**
	 * Returns the new row id, taken from the last segment of the Uri the provider gives back, or
	 * -1 on failure. getCalendarUriBase runs its own calendars query first, so each write costs an
	 * extra provider query.
	 */
	public int insertCalendar(ContentValues values) {
		
		Uri base = Uri.parse(getCalendarUriBase() + CALENDAR_URI_EXT);
		int id = -1;
		try {
			Uri inserted = m_context.getContentResolver().insert(base, values);
			// A null Uri throws a NullPointerException here, and a segment that is not an int in
			// range throws a NumberFormatException. Both land in the catch and leave id at -1.
			id = Integer.parseInt( inserted.getLastPathSegment() );
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return id;
	}
	
	/**
	 * Targets one row by appending the id, so id 5 gives '.../calendars/5', with no selection.
	 * Only a NullPointerException is caught; any other exception from the resolver reaches the
	 * caller.
	 */
	public boolean updateCalendar(int calendar_id, ContentValues values) {
		
		Uri update_uri = Uri.parse(getCalendarUriBase() + CALENDAR_URI_EXT);
		update_uri = ContentUris.withAppendedId(update_uri, calendar_id);
		boolean success = false;
		try {
			int row = m_context.getContentResolver().update(update_uri, values, null, null);
			// Success means at least one row changed; an unknown id updates zero rows and gives
			// false.
			success = ( row > 0 );
		} catch ( NullPointerException e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	/**
	 * Deletes by the id in the Uri. Returns false when nothing matched or the delete threw.
	 */
	public boolean deleteCalendar(int calendar_id) {
		
		Uri base = Uri.parse(getCalendarUriBase() + CALENDAR_URI_EXT);
		base = ContentUris.withAppendedId(base, calendar_id);
		boolean success = false;
		try {
			success = (m_context.getContentResolver().delete(base, null, null) > 0);
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	/**
	 * The id comes back as in insertCalendar, -1 on any failure. The values are logged inside the
	 * try, so null values are also caught there.
	 */
	public int insertCalendarEvent(ContentValues values) {
		
		Uri base = Uri.parse(getCalendarUriBase() + EVENT_URI_EXT);
		int id = -1;
		try {
			android.util.Log.i("CalendarDbAdapter", "inserting event:" + values.toString());
			Uri eventUri = m_context.getContentResolver().insert(base, values);
			id = Integer.parseInt( eventUri.getLastPathSegment() );
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return id;
	}
	
	/**
	 * Returns true when at least one row was updated, either directly or by the fallback update
	 * through a selection on the events table.
	 */
	public boolean updateCalendarEvent(int event_id, ContentValues values) {
		
		// The bare events Uri is kept apart from update_uri because the fallback below selects by
		// '_id=' instead of putting the id in the path: event_id 42 gives '.../events' with
		// '_id=42'.
		Uri base = Uri.parse(getCalendarUriBase() + EVENT_URI_EXT);
		Uri update_uri = ContentUris.withAppendedId(base, event_id);
		boolean success = false;
		try {
			android.util.Log.i("CalendarDbAdapter", "updating event:" + values.toString());
			success = (m_context.getContentResolver().update(update_uri, values, null, null) > 0);
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
			
			// on a failed update, retry it through a selection on the events table
			try {
				// The event keeps its id, its other fields, reminders and attendees; only the
				// given values change. If no row matches, false is returned.
				success = m_context.getContentResolver().update(base, values, "_id=" + event_id, null) > 0;
			} catch ( Exception same_exception) {
				Logger.defaultLogger.logThrown( same_exception );
			}
		}
		
		return success;
	}
	
	/**
	 * Same shape as deleteCalendar on the events path, so id 42 deletes '.../events/42'. Unlike
	 * the event update, it has no selection-based second attempt.
	 */
	public boolean deleteCalendarEvent(int event_id) {
		
		Uri base = Uri.parse(getCalendarUriBase() + EVENT_URI_EXT);
		base = ContentUris.withAppendedId(base, event_id);
		boolean success = false;
		try {
			success = (m_context.getContentResolver().delete(base, null, null) > 0);
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	/**
	 * The id is parsed from the returned Uri as in the other inserts, and -1 signals any failure.
	 */
	public int insertCalendarEventExtendedProperty(ContentValues values) {
		
		int id = -1;
		Uri base = Uri.parse(getCalendarUriBase() + EXTPROP_URI_EXT);
		
		try {
			android.util.Log.i("CalendarDbAdapter", "inserting extended property:" + values.toString());
			Uri eventUri = m_context.getContentResolver().insert(base, values);
			id = Integer.parseInt( eventUri.getLastPathSegment() );
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return id;
	}
	
	/**
	 * Updates one extended-property row by id. As in updateCalendar, only a NullPointerException
	 * is caught.
	 */
	public boolean updateCalendarEventExtendedProperty(int ext_prop_id,ContentValues values) {
		
		Uri update_uri = Uri.parse(getCalendarUriBase() + EXTPROP_URI_EXT);
		update_uri = ContentUris.withAppendedId(update_uri, ext_prop_id);
		boolean success = false;
		try {
			android.util.Log.i("CalendarDbAdapter", "updating extended property:" + values.toString());
			success = (m_context.getContentResolver().update(update_uri, values, null, null) > 0);
		} catch ( NullPointerException e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	public boolean deleteCalendarEventExtendedProperty(int ext_prop_id) {
		
		boolean success = false;
		Uri base = Uri.parse(getCalendarUriBase() + EXTPROP_URI_EXT);
		base = ContentUris.withAppendedId(base, ext_prop_id);
		
		try {
			success = m_context.getContentResolver().delete(base, null, null) > 0;
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	/**
	 * The values are logged before the try, so null values throw a NullPointerException out of
	 * this method instead of giving -1. Failures inside the try are written to the Android log at
	 * info level rather than to Logger.
	 */
	public int insertCalendarEventReminder(ContentValues values) {
		
		int id = -1;
		Uri base = Uri.parse(getCalendarUriBase() + REMINDER_URI_EXT);
		android.util.Log.i("CalendarDbAdapter", "inserting reminder:" + values.toString());
		try {
			Uri eventUri = m_context.getContentResolver().insert(base, values);
			id = Integer.parseInt( eventUri.getLastPathSegment() );
		} catch ( Exception e ) {
			android.util.Log.i("CalendarDbAdapter", "error inserting reminder:" + e.getLocalizedMessage());
		}
		
		return id;
	}
	
	/**
	 * Updates one reminder row by id in the Uri. Only a NullPointerException is caught; other
	 * exceptions propagate.
	 */
	public boolean updateCalendarEventReminder(int reminder_id,ContentValues values) {
		
		Uri update_uri = Uri.parse(getCalendarUriBase() + REMINDER_URI_EXT);
		update_uri = ContentUris.withAppendedId(update_uri, reminder_id);
		boolean success = false;
		try {
			success = (m_context.getContentResolver().update(update_uri, values, null, null) > 0);
		} catch ( NullPointerException e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	public boolean deleteCalendarEventReminder(int reminder_id) {
		
		boolean success = false;
		Uri base = Uri.parse(getCalendarUriBase() + REMINDER_URI_EXT);
		base = ContentUris.withAppendedId(base, reminder_id);
		
		try {
			success = m_context.getContentResolver().delete(base, null, null) > 0;
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	/**
	 * Same insert and id parsing as the other inserts; the values are not logged here.
	 */
	public int insertCalendarEventAttendee(ContentValues values) {
		
		int id = -1;
		Uri base = Uri.parse(getCalendarUriBase() + ATTENDEE_URI_EXT);
		
		try {
			Uri eventUri = m_context.getContentResolver().insert(base, values);
			id = Integer.parseInt( eventUri.getLastPathSegment() );
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return id;
	}
	
	/**
	 * Updates one attendee row by id in the Uri, with the same narrow catch as the other row
	 * updates.
	 */
	public boolean updateCalendarEventAttendee(int attendee_id,ContentValues values) {
		
		Uri update_uri = Uri.parse(getCalendarUriBase() + ATTENDEE_URI_EXT);
		update_uri = ContentUris.withAppendedId(update_uri, attendee_id);
		boolean success = false;
		
		try {
			success = (m_context.getContentResolver().update(update_uri, values, null, null) > 0);
		} catch ( NullPointerException e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	public boolean deleteCalendarEventAttendee(int attendee_id) {
		
		boolean success = false;
		Uri base = Uri.parse(getCalendarUriBase() + ATTENDEE_URI_EXT);
		base = ContentUris.withAppendedId(base, attendee_id);
		
		try {
			success = m_context.getContentResolver().delete(base, null, null) > 0;
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
		}
		
		return success;
	}
	
	private Cursor getCalendarCursor(String[] projection, String where, String uri_ext) {
		
		Cursor cursor = null;
		Uri base = Uri.parse("content://com.android.calendar" + "/" + uri_ext);
		
		try {
			
			cursor = m_context.getContentResolver().query(base, projection, where, null, null);
			
			// A null cursor leads to one retry without a projection whenever one was given. The
			// retry passes the projection as null, so it cannot recurse a second time. The
			// selection is kept, so the returned cursor covers only the requested rows.
			if ( cursor == null  && projection != null ) {
				return getCalendarCursor( null, where, uri_ext );
			}
			
		} catch ( IllegalArgumentException e ) {
			// try again with no projection
			if ( projection != null && where != null ) {
				// Unlike the null-cursor case, an exception leads to the retry only
				// when both projection and selection were given. Otherwise the method falls
				// through and returns null.
				return getCalendarCursor( null, where, uri_ext );
			}
		} catch ( SQLiteException e ) {
			// Same rule as the IllegalArgumentException branch; neither of these two branches logs
			// the exception.
			if ( projection != null && where != null ) {
				return getCalendarCursor( null, where, uri_ext );
			}
		} catch ( Exception e ) {
			// Any other exception is logged before the same conditional retry.
			Logger.defaultLogger.logThrown( e );
			if ( projection != null && where != null ) {
				return getCalendarCursor( null, where, uri_ext );
			}
		}
		
		// Reached with the first query's cursor, or with null after an exception whose retry
		// condition did not hold.
		return cursor;
	}
	
	/**
	 * Checks that the calendars table can be queried, first with a '*' projection and, only if
	 * that throws, without one; a null cursor without an exception gets no second try. The cursor
	 * is closed at once. It returns the fixed base ending in '/', to which callers append a table
	 * extension, or null. Every insert, update and delete method calls it.
	 */
	public String getCalendarUriBase() {
		
		Uri base = Uri.parse("content://com.android.calendar/calendars");
		
		Cursor cursor = null;
		try {
			cursor = m_context.getContentResolver().query(base, new String[] { "*" }, null,
					null, null);
		} catch ( Exception e ) {
			Logger.defaultLogger.logThrown( e );
			try {
				// retry without a projection
				cursor = m_context.getContentResolver().query(base, null, null,
						null, null);
			} catch ( Exception ex ) {
				Logger.defaultLogger.logThrown( ex );
			}

		}

		// the calendar provider answered, so its base Uri is usable
		if (cursor != null) {
			String baseUri = "content://com.android.calendar" + "/";

			cursor.close();
			return baseUri;
		}

		return null;
	}
	
	/**
	 * Returns the events path extension, 'events', without the base.
	 */
	public String getCalendarEventsExt() {
		return CalendarDbAdapter.EVENT_URI_EXT;
	}
}
