/*
 * Keeps an in-memory, process-wide model of the device's calendars, their events and their dated
 * instances, loaded through CalendarDbAdapter. init loads calendars and the events and instances
 * of the selected month, then requestCalendarFilter loads only the date ranges not yet covered and
 * rebuilds the merged per-day view that getAllInstances returns. The calendar list, the loaded and
 * visible date ranges, and the full-update flag are shared state, replaced by swapping references.
 * Event, attendee and reminder writes go straight to the adapter and do not change the loaded
 * model.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class CalendarManager {
	public static final String[] debugTag = { "mm.meeting.debug", "mm.debug" };

	public final static String NOTIFICATION_CALENDAR_UPDATED = "com.rendavo.mobileassistant.models.calendar_updated";

	public final static String NOTIFICATION_CALENDAR_MONTH_UPDATED = "com.rendavo.mobileassistant.models.calendar_month_updated";
	public final static String SELECTED_MONTH_INTENT_EXTRA = "com.rendavo.mobileassistant.models.calendar_selected_month";

	private final static String CALENDAR_PREFERENCES = "com.rendavo.mobileassistant.models.calendar_peferences";
	private final static String SELECTED_CALENDAR_PREFERENCE = "selected_calendar_preference";

	/**
	 * Created lazily by getInstance; initInstance replaces it unconditionally, so callers holding
	 * the old reference keep using the old model.
	 */
	private static volatile CalendarManager m_instance = null;

	private Context m_context = null;
	private CalendarDbAdapter m_db = null;
	private volatile ArrayList<CalendarObject> m_calendars = new ArrayList<CalendarObject>();
	/**
	 * Merged per-day view built by refreshInstances; it starts empty until requestCalendarFilter
	 * runs.
	 */
	private volatile TreeMap<SimpleDate, TreeSet<CalendarInstance>> m_allInstances = new TreeMap<SimpleDate, TreeSet<CalendarInstance>>(new SimpleDate.SimpleDateComparator());

	/**
	 * Range of dates shown in m_allInstances, set by requestCalendarFilter before refreshInstances
	 * reads it.
	 */
	private volatile CalendarFilter m_visibleFilter = null;
	/**
	 * Union of the date ranges already loaded into the calendars; it is reset to null whenever
	 * loadCalendars replaces the calendar list, so those ranges load again.
	 */
	private volatile CalendarFilter m_loadedFilter = null;
	private volatile GregorianCalendar m_monthSelection = new GregorianCalendar();

	private volatile boolean m_fullUpdateNeeded = false;

	synchronized public static CalendarManager getInstance() {
		if (m_instance == null) {
			m_instance = new CalendarManager(AppClass.getInstance());
		}

		return m_instance;
	}

	synchronized public static CalendarManager initInstance() {
		// create a fresh manager
		m_instance = new CalendarManager(AppClass.getInstance());

		// return the fresh manager
		return m_instance;
	}

	CalendarManager(Context context) {
		m_context = context;
		m_db = new CalendarDbAdapter(m_context);

		// A new manager holds nothing yet, so the first requestCalendarLoad runs init.
		m_fullUpdateNeeded = true;
	}

	/**
	 * Falls back in order: the calendar ID saved in preferences, then the first calendar with
	 * access level 700 whose name contains "gmail", then the last calendar with access level 700,
	 * then the first calendar in the list, and null when there are none.
	 */
	synchronized public CalendarObject getCalendarSelection() {
		int preferencesCalendarId = AppClass.getInstance().getApplicationContext().getSharedPreferences(CALENDAR_PREFERENCES, Context.MODE_PRIVATE).getInt(SELECTED_CALENDAR_PREFERENCE, -1);

		CalendarObject returnCalendar = null;

		// handle defective condition
		if (m_fullUpdateNeeded) {
			// Only the calendar list is loaded here, not events or instances, and the flag stays
			// set.
			if (getAllCalendars().size() == 0) {
				loadCalendars();
			}
		}

		// straight load from preferences
		if (preferencesCalendarId != -1) {
			CalendarObject shared = getCalendar(preferencesCalendarId);
			if (shared != null) {
				returnCalendar = shared;
			}
		}

		// something probably went wrong if we special loaded a null
		if (returnCalendar == null) {
			ArrayList<CalendarObject> list = getAllCalendars();

			// grab the first in the list
			if (list.size() > 0) {
				returnCalendar = list.get(0);

				// attempt to grab the best of them
				for (CalendarObject calendar : list) {
					if (calendar.getAccessLevel() == 700) {
						returnCalendar = calendar;

						// Each access-level-700 calendar overwrites the choice, so without a
						// "gmail" match the last one wins.
						if (calendar.getName().contains("gmail")) {
							break;
						}
					}
				}
			}
		}

		// give back an erroneous null
		if (returnCalendar != null) {
			return returnCalendar;
		}
		else {
			return null;
		}
	}

	/**
	 * A null calendar is ignored; commit writes the preference synchronously before returning.
	 */
	synchronized public void setCalendarSelection(CalendarObject calendar) {
		if (calendar != null) {
			SharedPreferences preferences = AppClass.getInstance().getApplicationContext().getSharedPreferences(CALENDAR_PREFERENCES, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putInt(SELECTED_CALENDAR_PREFERENCE, calendar.getCalendarID());
			editor.commit();
		}
	}

	public GregorianCalendar getMonthSelection() {
		return m_monthSelection;
	}

	/**
	 * Stores the caller's object itself, so later changes the caller makes to it change the
	 * selection too.
	 */
	public void setMonthSelection(GregorianCalendar monthSelection) {
		m_monthSelection = monthSelection;
	}

	/**
	 * Compares month and year only; the day and time are ignored, and a null on either side gives
	 * false.
	 */
	public boolean isMonthSelected(GregorianCalendar testMonth) {
		if (m_monthSelection != null && testMonth != null && m_monthSelection.get(Calendar.MONTH) == testMonth.get(Calendar.MONTH) && m_monthSelection.get(Calendar.YEAR) == testMonth.get(Calendar.YEAR)) {
			return true;
		}

		return false;
	}

	public boolean isMonthSelected(SimpleDate testDate) {
		if (m_monthSelection != null && testDate != null && m_monthSelection.get(Calendar.MONTH) == testDate.getMonth() && m_monthSelection.get(Calendar.YEAR) == testDate.getYear()) {
			return true;
		}

		return false;
	}

	public void flagFullUpdate() {
		m_fullUpdateNeeded = true;
	}

	/**
	 * The flag is cleared first, so calls made during the load do not start init again.
	 */
	synchronized public void init() {
		m_fullUpdateNeeded = false;

		loadCalendars();

		// Works on clones so the shared selection is not changed; with a lenient calendar, day 0
		// rolls back to the last day of the previous month. For a selection of 15 March this gives
		// from = 28 or 29 February and to = 1 April, both keeping the selection's time of day.
		GregorianCalendar fromMonth = (GregorianCalendar) getInstance().getMonthSelection().clone();
		fromMonth.set(Calendar.DATE, 0);

		GregorianCalendar toMonth = (GregorianCalendar) getInstance().getMonthSelection().clone();
		toMonth.set(Calendar.DATE, 1);
		toMonth.add(Calendar.MONTH, 1);

		for (CalendarObject calendar : m_calendars) {
			// step 1: load all events within the time frame
			ArrayList<CalendarEvent> events = loadCalendarEventsByTimeStamp(calendar, fromMonth.getTimeInMillis(), toMonth.getTimeInMillis());

			// step 2: load all instances within the time frame
			ArrayList<ContentValues> unincumbentInstances = m_db.getCalendarInstancesByTimeStamp(calendar.getCalendarID(), fromMonth.getTimeInMillis(), toMonth.getTimeInMillis());
			calendar.loadInstances(unincumbentInstances);

			// step 3: collect all other events within the time frame (all events that were instanced by other events)
			TreeMap<SimpleDate, TreeSet<CalendarInstance>> instancesTemp = calendar.getInstances();
			if (!instancesTemp.isEmpty()) {
				Iterator<Map.Entry<SimpleDate, TreeSet<CalendarInstance>>> entries = instancesTemp.entrySet().iterator();
				while (entries.hasNext()) {
					Map.Entry<SimpleDate, TreeSet<CalendarInstance>> entry = entries.next();

					Iterator<CalendarInstance> iter = entry.getValue().iterator();

					while (iter.hasNext()) {
						CalendarInstance instance = iter.next();
						int eventId = instance.getEventID();
						// The lookup covers every calendar's current event list, including this
						// calendar's list just loaded in step 1, so only events not yet known are
						// fetched by ID; contains then relies on CalendarEvent equality to avoid
						// duplicates.
						if (getCalendarEvent(eventId) == null) {
							ArrayList<ContentValues> eventList = m_db.getCalendarEvent(eventId);

							for (ContentValues values : eventList) {
								try {
									CalendarEvent event = new CalendarEvent(values);
									if (!events.contains(event)) {
										events.add(event);
									}
								}
								catch (CalendarValuesException e) {
									Logger.defaultLogger.logThrown(e);
								}
							}
						}
					}
				}
			}

			// step 4: replace old list with new list
			calendar.replaceEventList(events);

			// step 5: build mini event graph
			for (CalendarEvent event : events) {
				loadCalendarEventExtras(event);
			}
		}
	}

	public ArrayList<CalendarObject> getAllCalendars() {
		return m_calendars;
	}

	/**
	 * Builds a new list and swaps the reference at the end, so readers iterating the old list are
	 * not disturbed; rows that fail to parse are logged and skipped.
	 */
	synchronized private void loadCalendars() {
		// flush previously loaded filter
		m_loadedFilter = null;

		ArrayList<ContentValues> calendarsValues = m_db.getCalendars();
		ArrayList<CalendarObject> calendarsList = new ArrayList<CalendarObject>();

		for (ContentValues values : calendarsValues) {
			try {
				calendarsList.add(new CalendarObject(values));
			}
			catch (CalendarValuesException e) {
				Logger.defaultLogger.logThrown(e);
			}
		}

		m_calendars = calendarsList;
	}

	private ArrayList<CalendarEvent> loadCalendarEvents(CalendarObject calendar) {
		return calendar.loadEvents(m_db.getCalendarEvents(calendar.getCalendarID()));
	}

	private ArrayList<CalendarEvent> loadCalendarEventsByTimeStamp(CalendarObject calendar, long from, long to) {
		return calendar.loadEvents(m_db.getCalendarEventsByTimeStamp(calendar.getCalendarID(), from, to));
	}

	private void loadCalendarEventExtras(CalendarEvent event) {
		event.loadAttendees(m_db.getCalendarEventAttendees(event.getEventID()));
		event.loadReminders(m_db.getCalendarEventReminders(event.getEventID()));
	}

	/**
	 * Truncates to local midnight of the same day in the default time zone, so 14:30 on a given
	 * day becomes 00:00 of that day.
	 */
	public static long dateToLong(Date date) {
		GregorianCalendar temp = new GregorianCalendar();
		temp.setTime(date);
		GregorianCalendar actual = new GregorianCalendar(temp.get(Calendar.YEAR), temp.get(Calendar.MONTH), temp.get(Calendar.DAY_OF_MONTH));

		return actual.getTimeInMillis();
	}

	/**
	 * For each calendar, clears the instance days inside the range and then reloads instances
	 * between local midnight of start and local midnight of end. Whether the end day itself is
	 * returned depends on the adapter's query.
	 */
	public void loadCalendarEventInstancesBetweenDates(SimpleDate start, SimpleDate end) {
		GregorianCalendar startDate = new GregorianCalendar(start.getYear(), start.getMonth(), start.getDay());
		GregorianCalendar endDate = new GregorianCalendar(end.getYear(), end.getMonth(), end.getDay());

		for (CalendarObject calendar : m_calendars) {
			calendar.unloadInstances(start, end);

			ArrayList<ContentValues> unincumbentInstances = m_db.getCalendarInstancesByTimeStamp(calendar.getCalendarID(), startDate.getTimeInMillis(), endDate.getTimeInMillis());
			calendar.loadInstances(unincumbentInstances);
		}
	}

	/**
	 * Answers from the first calendar that has the date as a key, using that calendar's set size.
	 */
	public boolean hasEventsOnDate(SimpleDate searchKey) {
		// get the calendar for the current date
		for (CalendarObject calendar : m_calendars) {
			// go through the calendar instances for event listing
			TreeMap<SimpleDate, TreeSet<CalendarInstance>> calendarInstances = calendar.getInstances();

			// contains the search key?
			if (calendarInstances.containsKey(searchKey)) {
				// are there events for this day?
				return calendarInstances.get(searchKey).size() > 0;
			}
		}

		return false;
	}

	/**
	 * Negative IDs return null without a search; otherwise the first match across calendars is
	 * returned.
	 */
	public CalendarEvent getCalendarEvent(int eventID) {
		if (eventID < 0) {
			return null;
		}

		for (CalendarObject calendar : m_calendars) {
			CalendarEvent event = calendar.getCalendarEvent(eventID);
			if (event != null) {
				return event;
			}
		}

		return null;
	}

	public CalendarObject getCalendar(int calendarID) {
		if (calendarID < 0) {
			return null;
		}

		for (CalendarObject calendar : m_calendars) {
			if (calendar.getCalendarID() == calendarID) {
				return calendar;
			}
		}

		return null;
	}

	public CalendarInstance getCalendarInstance(int instanceID) {
		if (instanceID < 0) {
			return null;
		}

		for (CalendarObject calendar : m_calendars) {
			CalendarInstance instance = calendar.getCalendarInstance(instanceID);
			if (instance != null) {
				return instance;
			}
		}

		return null;
	}

	/**
	 * When a full update is flagged, init runs first and loadCalendars inside it resets
	 * m_loadedFilter, so the whole requested range counts as new.
	 */
	synchronized public void requestCalendarLoad(SimpleDate start, SimpleDate end) {
		if (m_fullUpdateNeeded) {
			init();
		}

		CalendarFilter filter = new CalendarFilter(start, end);
		
		// are we comparing against something?
		if (m_loadedFilter != null) {
			// Narrows the request against what is already loaded; a null result means there is
			// nothing to fetch and the loaded range stays as it is.
			filter = m_loadedFilter.complement(filter);
		}
		
		if (filter != null) {
			loadCalendarEventInstancesBetweenDates(filter.getStart(), filter.getEnd());
			
			if (m_loadedFilter != null) {
				m_loadedFilter = m_loadedFilter.union(filter);
			}
			else {
				m_loadedFilter = filter;
			}
		}
	}

	/**
	 * Not synchronized itself; the load and the rebuild each lock separately, so another thread
	 * may run between them.
	 */
	public void requestCalendarFilter(SimpleDate start, SimpleDate end) {
		m_visibleFilter = new CalendarFilter(start, end);

		requestCalendarLoad(start, end);

		refreshInstances();
	}

	/**
	 * Builds a fresh map and assigns it at the end, so getAllInstances callers see either the old
	 * view or the complete new one. Same-day sets from different calendars merge under one key
	 * through CalendarInstanceComparator.
	 */
	synchronized private void refreshInstances() {
		// generate the final list of dates to be viewed
		TreeMap<SimpleDate, TreeSet<CalendarInstance>> complexDates = new TreeMap<SimpleDate, TreeSet<CalendarInstance>>(new SimpleDate.SimpleDateComparator());

		for (CalendarObject calendar : m_calendars) {
			// go through the calendar instances for event listing
			TreeMap<SimpleDate, TreeSet<CalendarInstance>> calendarInstances = calendar.getInstances();
			for (Iterator<SimpleDate> i = calendarInstances.keySet().iterator(); i.hasNext();) {
				SimpleDate key = i.next();

				if (m_visibleFilter.withinFilter(key)) {
					if (complexDates.containsKey(key)) {
						complexDates.get(key).addAll(calendarInstances.get(key));
					}
					else {
						complexDates.put(key, new TreeSet<CalendarInstance>(new CalendarInstance.CalendarInstanceComparator()));
						complexDates.get(key).addAll(calendarInstances.get(key));
					}
				}
			}
		}

		m_allInstances = complexDates;
	}

	public TreeMap<SimpleDate, TreeSet<CalendarInstance>> getAllInstances() {
		return m_allInstances;
	}

	/**
	 * Returns the adapter's result unchanged; exludeEventInstance treats a value above 0 as
	 * success. The loaded model is not updated.
	 */
	public int insertCalendarEvent(CalendarEvent event) {
		ContentValues eventValues = event.getContentValues();

		return m_db.insertCalendarEvent(eventValues);
	}

	public boolean updateCalendarEvent(CalendarEvent event) {
		ContentValues eventValues = event.getContentValues();

		return m_db.updateCalendarEvent(event.getEventID(), eventValues);
	}

	public boolean removeCalendarEvent(CalendarEvent event) {
		return m_db.deleteCalendarEvent(event.getEventID());
	}

	public int insertCalendarAttendee(CalendarAttendee attendee) {
		ContentValues eventValues = attendee.getContentValues();

		return m_db.insertCalendarEventAttendee(eventValues);
	}

	public boolean updateCalendarAttendee(CalendarAttendee attendee) {
		ContentValues eventValues = attendee.getContentValues();

		return m_db.updateCalendarEventAttendee(attendee.getAttendeeID(), eventValues);
	}

	public boolean removeCalendarAttendee(CalendarAttendee attendee) {
		return m_db.deleteCalendarEventAttendee(attendee.getAttendeeID());
	}

	public String getCalendarUriBase() {
		return m_db.getCalendarUriBase();
	}

	public String getCalendarEventsExt() {
		return m_db.getCalendarEventsExt();
	}

	public boolean insertCalendarReminder(CalendarReminder reminder) {
		ContentValues eventValues = reminder.getContentValues();

		// Converts the adapter's numeric result to success when it is greater than 0.
		return (m_db.insertCalendarEventReminder(eventValues) > 0);
	}

	/**
	 * Returns false for null arguments or an instance that belongs to another event.
	 */
	public boolean exludeEventInstance(CalendarEvent event, CalendarInstance instance) {
		// check for null values
		if (instance == null || event == null) {
			return false;
		}
		
		// is the instance even tied to the parent event?
		if (instance.getEventID() != event.getEventID()) {
			return false;
		}
		
		// The copy gets the instance's start and end as its own period and is stored as a separate
		// event; the instance is dropped from the original event only after that insert returns a
		// value above 0, and a failed insert returns false.
		CalendarEvent exceptionEvent = new CalendarEvent(event);
		// check if the recurring event has a sync ID (the exception mode is for regular sync identifiers)
		if (exceptionEvent.exceptionMode()) {
			// set an exception event for recurring events with excluded days
			exceptionEvent.setOriginalInstanceTime(instance.getStart());
			exceptionEvent.setLastDate(instance.getEnd());
			exceptionEvent.setStart(instance.getStart());
			exceptionEvent.setEnd(instance.getEnd());

			// save the exception date in our dataset
			if (insertCalendarEvent(exceptionEvent) > 0) {
				boolean result = event.excludeInstance(instance);
				Logger.defaultLogger.log(debugTag, "non-null sync id, added new event and removed event instance!: {0}", result);
				
				return result;
			}
		}
		else {
			// Without exception mode, the instance is dropped from the in-memory event only, with
			// nothing written.
			boolean result = event.excludeInstance(instance);
			Logger.defaultLogger.log(debugTag, "null sync ID removed event instance!: {0}", result);
			
			return result;
		}
		
		return false;
	}

	public boolean updateFlagged() {
		return m_fullUpdateNeeded;
	}
}
