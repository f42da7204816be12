/*
 * Holds one event reminder as an event ID, a method code from the METHOD_ constants and a number
 * of minutes. It can be built from a ContentValues row using generic keys, and it writes back
 * through CalendarDbTable.Reminders.mapGenericToDb column names.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

public class CalendarReminder {
	public final static int METHOD_DEFAULT = 0;
	public final static int METHOD_ALERT = 1;
	public final static int METHOD_EMAIL = 2;
	public final static int METHOD_SMS = 3;
	public final static int METHOD_ALARM = 4;

	private int m_eventID;
	private int m_method;
	private int m_minutes;

	public int getEventID() {
		return m_eventID;
	}

	public int getMethod() {
		return m_method;
	}

	public int getMinutes() {
		return m_minutes;
	}
	
	public CalendarReminder(int eventID, int method, int minutes) {
		m_eventID = eventID;
		m_method = method;
		m_minutes = minutes;
	}

	/**
	 * All three keys are required; the first one missing throws CalendarValuesException and leaves
	 * the object unbuilt.
	 */
	public CalendarReminder(ContentValues values) throws CalendarValuesException {
		if (values.containsKey("event_id")) {
			m_eventID = values.getAsInteger("event_id");
		}
		else {
			throw new CalendarValuesException();
		}

		if (values.containsKey("method")) {
			m_method = values.getAsInteger("method");
		}
		else {
			throw new CalendarValuesException();
		}

		if (values.containsKey("minutes")) {
			m_minutes = values.getAsInteger("minutes");
		}
		else {
			throw new CalendarValuesException();
		}

	}

	public ContentValues getContentValues() {
		ContentValues values = new ContentValues();

		values.put(CalendarDbTable.Reminders.mapGenericToDb("event_id"), m_eventID);
		values.put(CalendarDbTable.Reminders.mapGenericToDb("method"), m_method);
		values.put(CalendarDbTable.Reminders.mapGenericToDb("minutes"), m_minutes);

		return values;
	}

}
