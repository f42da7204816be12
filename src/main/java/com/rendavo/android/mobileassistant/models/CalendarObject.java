/*
 * Holds one calendar parsed from a ContentValues row, together with the events and the dated
 * instances loaded for it. Instances are filed under their start day in a map ordered by
 * SimpleDateComparator, each day holding a set ordered by CalendarInstanceComparator. Events must
 * be loaded before instances, because each instance takes its all-day flag from its parent event.
 * The mutating methods are synchronized on the object.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

public class CalendarObject {
	private int m_calendarID = -1;
	private String m_name = null;
	private String m_displayName = null;
	private int m_color = -1;
	private int m_accessLevel = 0;
	private int m_hidden = -1;
	private int m_visible = -1;

	private volatile TreeMap<SimpleDate, TreeSet<CalendarInstance>> m_instances = new TreeMap<SimpleDate, TreeSet<CalendarInstance>>(new SimpleDate.SimpleDateComparator());
	private volatile ArrayList<CalendarEvent> m_eventList = new ArrayList<CalendarEvent>();

	/**
	 * Both calendar_id and calendar_color are required and throw CalendarValuesException when
	 * absent; the other fields keep their defaults of null, -1 or 0.
	 */
	public CalendarObject(ContentValues values) throws CalendarValuesException {

		if (values.containsKey("calendar_id")) {
			m_calendarID = values.getAsInteger("calendar_id");
		}
		else {
			throw new CalendarValuesException();
		}

		if (values.containsKey("name")) {
			m_name = values.getAsString("name");
		}

		if (values.containsKey("calendar_displayName")) {
			m_displayName = values.getAsString("calendar_displayName");
		}

		if (values.containsKey("calendar_color")) {
			m_color = values.getAsInteger("calendar_color");
		}
		else {
			throw new CalendarValuesException();
		}

		if (values.containsKey("hidden")) {
			m_hidden = values.getAsInteger("hidden");
		}

		if (values.containsKey("visible")) {
			m_visible = values.getAsInteger("visible");
		}

		if (values.containsKey("calendar_access_level")) {
			m_accessLevel = values.getAsInteger("calendar_access_level");
		}

	}

	public TreeMap<SimpleDate, TreeSet<CalendarInstance>> getInstances() {
		return m_instances;
	}

	/**
	 * For all-day entries the day is read in GMT rather than the local zone; the instant does not
	 * change, only the field reading does. An all-day entry at 00:00 GMT on 5 March reads as 4
	 * March in a zone five hours behind GMT, but as 5 March here. The month is Calendar's
	 * zero-based value.
	 */
	public SimpleDate dateToInstanceKey(Date date, boolean isAllDay) {
		GregorianCalendar hold = new GregorianCalendar();
		hold.setTime(date);

		if (isAllDay) {
			hold.setTimeZone(TimeZone.getTimeZone("GMT"));
		}

		return new SimpleDate(hold.get(Calendar.DATE), hold.get(Calendar.MONTH), hold.get(Calendar.YEAR));
	}

	/**
	 * An instance is filed only under its start day, even when it runs over several days; the set
	 * drops any instance its comparator judges equal to one already there.
	 */
	synchronized public void addInstance(CalendarInstance instance) {
		// get the local simple date version of the calendar instance
		SimpleDate timeStamp = dateToInstanceKey(instance.getStart(), instance.isAllDay());

		// append to the existing set for this date, or start a new one
		if (m_instances.containsKey(timeStamp)) {
			m_instances.get(timeStamp).add(instance);
		}
		else {
			TreeSet<CalendarInstance> instances = new TreeSet<CalendarInstance>(new CalendarInstance.CalendarInstanceComparator());

			instances.add(instance);
			m_instances.put(timeStamp, instances);
		}
	}

	/**
	 * Removes the whole day's set, not just one instance.
	 */
	synchronized public void cleanInstanceDate(Date date, boolean isAllDay) {
		SimpleDate dateKey = dateToInstanceKey(date, isAllDay);

		m_instances.remove(dateKey);
	}

	synchronized public CalendarEvent getCalendarEvent(int eventID) {
		for (CalendarEvent event : m_eventList) {
			if (event.getEventID() == eventID) {
				return event;
			}
		}

		return null;
	}

	/**
	 * Searches day by day in key order and returns the first instance with a matching ID.
	 */
	synchronized public CalendarInstance getCalendarInstance(int instanceID) {
		for (SimpleDate date : m_instances.keySet()) {
			TreeSet<CalendarInstance> instances = m_instances.get(date);

			for (CalendarInstance instance : instances) {
				if (instance.getInstanceID() == instanceID) {
					return instance;
				}
			}
		}

		return null;
	}

	/**
	 * clear() empties the old list object, so any caller still holding it sees it empty. The new
	 * list then replaces it, and rows that fail to parse are logged and skipped.
	 */
	synchronized public ArrayList<CalendarEvent> loadEvents(ArrayList<ContentValues> eventsValues) {
		m_eventList.clear();

		ArrayList<CalendarEvent> eventsList = new ArrayList<CalendarEvent>();

		// build our local list of relevant CalendarEvent objects
		for (ContentValues values : eventsValues) {
			try {
				CalendarEvent tempEvent = new CalendarEvent(values);
				eventsList.add(tempEvent);
			}
			catch (CalendarValuesException e) {
				Logger.defaultLogger.logThrown(e);
			}
		}

		m_eventList = eventsList;
		
		return m_eventList;
	}

	synchronized public ArrayList<CalendarEvent> getEventList() {
		return m_eventList;
	}

	synchronized public void replaceEventList(ArrayList<CalendarEvent> eventList) {
		m_eventList = eventList;
	}

	/**
	 * Adds to the instances already held rather than replacing them, so callers clear the range
	 * first with unloadInstances. Instances whose parent event is not loaded keep their own
	 * all-day value.
	 */
	synchronized public void loadInstances(ArrayList<ContentValues> instancesValues) {
		for (ContentValues values : instancesValues) {
			try {
				CalendarInstance tempInstance = new CalendarInstance(values);

				CalendarEvent parentEvent = getCalendarEvent(tempInstance.getEventID());
				if (parentEvent != null) {
					tempInstance.setAllDay(parentEvent.isAllDay());
				}

				addInstance(tempInstance);
			}
			catch (CalendarValuesException e) {
				Logger.defaultLogger.logThrown(e);
			}
		}
	}

	synchronized public void unloadInstances(SimpleDate start, SimpleDate end) {
		ArrayList<SimpleDate> instancesToExclude = new ArrayList<SimpleDate>();
		CalendarFilter filter = new CalendarFilter(start, end);

		// Keys are gathered first and removed afterwards, because removing from the map while
		// iterating its key set would throw ConcurrentModificationException.
		for (SimpleDate scan : m_instances.keySet()) {
			if (filter.withinFilter(scan)) {
				instancesToExclude.add(scan);
			}
		}

		for (SimpleDate exclude : instancesToExclude) {
			m_instances.remove(exclude);
		}
	}

	public int getCalendarID() {
		return m_calendarID;
	}

	/**
	 * Prefers the display name and may return null when neither name was present.
	 */
	public String getName() {
		if (m_displayName != null) {
			return m_displayName;
		}
		else {
			return m_name;
		}
	}

	public int getColor() {
		return m_color;
	}

	public int getAccessLevel() {
		return m_accessLevel;
	}

	/**
	 * The hidden field takes priority when present: hidden 0 means visible whatever visible says.
	 * When it is absent, only visible equal to 1 counts, and when both are absent the result is
	 * false.
	 */
	public boolean isVisible() {
		// drop through and assume not visible if neither field is initialized
		if (m_hidden == -1 && m_visible == -1) {
			return false;
		}

		// hidden field not created
		if (m_hidden == -1) {
			// handle visible field
			if (m_visible == 1) {
				return true;
			}

			return false;
		}

		if (m_hidden == 0) {
			return true;
		}

		return false;
	}

	public static class CalendarObjectComparator implements Comparator<CalendarObject> {
		/**
		 * Orders by calendar ID ascending by direct comparison, so large IDs of opposite sign
		 * cannot overflow as subtraction could.
		 */
		public int compare(CalendarObject lhs, CalendarObject rhs) {
			int lhsID = lhs.getCalendarID();
			int rhsID = rhs.getCalendarID();

			if (lhsID == rhsID) {
				return 0;
			}
			else if (lhsID > rhsID) {
				return 1;
			}
			else {
				return -1;
			}
		}

	}
}
