/*
 * Models one calendar event as read from and written back to the Android Calendar Provider, with
 * nested RRULE and DURATION classes that parse and re-emit the recurrence and duration strings
 * stored in event rows. Events are built from a provider ContentValues row, copied, or filled
 * through setters, and getContentValues turns them back into a row. setEnd and setDuration
 * recompute each other so end time and duration stay in step. getEventType scans the description
 * with patterns from UtilityManager, classifies the event once, caches the result, and stores the
 * conference code and URL it finds. excludeInstance and exceptionMode change the exception dates
 * and identity fields used when single occurrences are cut from a recurring series.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Mutable and not synchronized; the attendee, reminder and exception-date collections are handed
 * out directly by their getters, so callers can change the event's state through them.
 */
public class CalendarEvent {

	/**
	 * Tag set passed to every Logger.log call in this class, so all pattern-matching and
	 * classification traces can be filtered together.
	 */
	public static final String[] debugTag = { "mm.meeting.debug", "mm.debug" };

	/**
	 * TYPE_NONE means the event has not been classified yet; getEventType only runs its
	 * description scan while m_type holds this value.
	 */
	public enum EventType {
		TYPE_NONE, TYPE_GENERIC, TYPE_URL, TYPE_JOIN, TYPE_START,
	}

	// Status values, as defined by Android Calendar Provider
	public static final int STATUS_CANCELED = 2;

	// Frequency of recurrence
	public static class RRULE {
		// RRULE fields
		public static final String FREQ = "FREQ";

		public static final String INTERVAL = "INTERVAL";
		public static final String WKST = "WKST";
		public static final String BYDAY = "BYDAY";
		public static final String BYMONTH = "BYMONTH";
		public static final String COUNT = "COUNT";
		public static final String UNTIL = "UNTIL";
		public static final String BYMONTHDAY = "BYMONTHDAY";

		// RRULE freq values
		public static final String FREQ_NONE = "";
		public static final String FREQ_DAILY = "DAILY";
		public static final String FREQ_WEEKLY = "WEEKLY";
		public static final String FREQ_MONTHLY = "MONTHLY";
		public static final String FREQ_YEARLY = "YEARLY";

		// BYDAY values
		public static final int MO = 0x1;
		public static final int TU = 0x2;
		public static final int WE = 0x4;
		public static final int TH = 0x8;
		public static final int FR = 0x10;
		public static final int SA = 0x20;
		public static final int SU = 0x40;

		/**
		 * FREQ_NONE, the empty string, marks a one-time event; isRepeating, isOneTime, toString
		 * and toUIString all test against it.
		 */
		private String m_freq = FREQ_NONE;

		/**
		 * Defaults to 1, meaning every period; toString leaves INTERVAL out of its output when the
		 * value is 1.
		 */
		private int m_interval = 1;

		private int m_wkst = MO;
		/**
		 * Bitmask of the MO..SU constants, which are distinct powers of two so days combine with
		 * |; for example MO|WE gives 0x5.
		 */
		private int m_byday = 0x0; // day of week
		private int m_byweek = 0;
		private int m_bymonth = 0;
		private int m_count = 0;
		private Date m_until = null;

		private String _raw = null;

		/**
		 * Set only through setMonthDay or the copy constructor, because the string parser leaves
		 * it at 0; toString writes it only for MONTHLY rules.
		 */
		private int m_bymonthday = 0;

		/**
		 * A null or empty string gives a non-repeating rule with interval 1. Each ';' field counts
		 * only when it splits into exactly one key and one value, and keys are matched exactly and
		 * case-sensitively. For example, "FREQ=WEEKLY;INTERVAL=2" yields weekly with interval 2,
		 * and fields such as COUNT are skipped.
		 */
		public RRULE(String rrule) {
			// RRULE:FREQ=WEEKLY;BYDAY=TU,TH;COUNT=40
			// RRULE:FREQ=WEEKLY;INTERVAL=2
			// RRULE:FREQ=MONTHLY;COUNT=3;BYDAY=1SA
			// only FREQ and INTERVAL are parsed
			_raw = rrule;

			if (rrule != null && rrule.length() != 0) {

				String[] fields = rrule.split(";");
				for (String field : fields) {
					String[] f = field.split("=");
					if (f.length == 2) {
						if (f[0].equals(FREQ)) {
							m_freq = f[1];
						} else if (f[0].equals(INTERVAL)) {
							String w = f[1];
							try {
								m_interval = Integer.parseInt(w);
							} catch (NumberFormatException e) {
								Logger.defaultLogger.logThrown(e);
							}
						}
					}
				}
			}
		}

		/**
		 * Copies every parsed field through the getters, so the copy's toString, equals and
		 * hashCode match the source's.
		 */
		public RRULE(RRULE rrule) {
			m_freq = rrule.getFreq();
			m_interval = rrule.getInterval();
			m_wkst = rrule.getWKST();
			m_byday = rrule.getByDay();
			m_byweek = rrule.getByWeek();
			m_bymonth = rrule.getByMonth();
			m_count = rrule.getCount();
			m_until = rrule.getUntil();
			m_bymonthday = rrule.getMonthDay();

		}

		/**
		 * Stores the arguments as given, with no check against the FREQ_* constants.
		 */
		public RRULE(String freq, int interval) {
			m_freq = freq;
			m_interval = interval;
		}

		public boolean isRepeating() {
			return !FREQ_NONE.equals(m_freq);
		}

		public boolean isOneTime() {
			return FREQ_NONE.equals(m_freq);
		}

		public String getFreq() {
			return m_freq;
		}

		public int getInterval() {
			return m_interval;
		}

		public int getWKST() {
			return m_wkst;
		}

		public int getByDay() {
			return m_byday;
		}

		public int getByWeek() {
			return m_byweek;
		}

		public int getByMonth() {
			return m_bymonth;
		}

		public int getCount() {
			return m_count;
		}

		public int getMonthDay() {
			return m_bymonthday;
		}

		public void setMonthDay(int value) {
			m_bymonthday = value;
		}

		public Date getUntil() {
			return m_until;
		}

		/**
		 * Any frequency outside the four known values returns an empty string.
		 */
		public String toUIString() {

			if (m_freq.equals(FREQ_NONE)) {
				return "Does not repeat";
			}
			if (m_freq.equals(FREQ_DAILY)) {
				if (m_interval > 1) {

					return "Repeats every " + m_interval + " days";
				}
				return "Repeats every day";
			}
			if (m_freq.equals(FREQ_WEEKLY)) {
				if (m_interval > 1) {

					return "Repeats every " + m_interval + " weeks";
				}
				return "Repeats every week";
			}
			if (m_freq.equals(FREQ_MONTHLY)) {
				if (m_interval > 1) {

					return "Repeats every " + m_interval + " month";
				}
				return "Repeats every month";
			}
			if (m_freq.equals(FREQ_YEARLY)) {
				if (m_interval > 1) {

					return "Repeats every " + m_interval + " years";
				}
				return "Repeats every year";
			}

			return "";
		}

		/**
		 * Compares frequency without regard to case, so "weekly" matches FREQ_WEEKLY; the interval
		 * must match exactly.
		 */
		public boolean isSameRecurrence(String freq, int interval) {

			return this.m_freq.equalsIgnoreCase(freq)
					&& this.m_interval == interval;
		}

		/**
		 * Equality is based on the serialized form: two rules match when their FREQ, INTERVAL
		 * (only when above 1) and, for MONTHLY, BYMONTHDAY render the same. Two non-repeating
		 * rules both serialize to null, and StringUtils.equals treats two nulls as equal.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			} else {
				return StringUtils.equals(this.toString(), obj.toString());
			}
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result
					+ ((m_freq == null) ? 0 : m_freq.hashCode());
			result = prime * result + ((m_interval == 0) ? 0 : m_interval);
			result = prime * result + ((m_wkst == 0) ? 0 : m_wkst);
			result = prime * result + ((m_byday == 0) ? 0 : m_byday);
			result = prime * result + ((m_byweek == 0) ? 0 : m_byweek);
			result = prime * result + ((m_bymonth == 0) ? 0 : m_bymonth);
			result = prime * result + ((m_count == 0) ? 0 : m_count);
			result = prime * result
					+ ((m_until == null) ? 0 : m_until.hashCode());
			result = prime * result + ((m_bymonthday != 0) ? m_bymonthday : 0);
			return result;
		}

		@Override
		public String toString() {
			// Returns null rather than an empty string; getContentValues relies on this to leave
			// the rrule column out for one-time events.
			if (m_freq.equals(FREQ_NONE)) {
				return null;
			}
			String ret = FREQ + "=" + m_freq;
			// For example, a monthly rule with month day 15 and interval 3 renders
			// "FREQ=MONTHLY;BYMONTHDAY=15;INTERVAL=3".
			if (m_freq.equals(FREQ_MONTHLY)) {
				ret = ret + ";" + BYMONTHDAY + "=" + m_bymonthday;
			}
			if (m_interval > 1) {
				ret = ret + ";" + INTERVAL + "=" + m_interval;
			}
			return ret;
		}
	}

	// defines duration of event
	public static class DURATION {

		/**
		 * The largest product, 604,800,000, still fits in an int, so the int arithmetic does not
		 * overflow before the value is widened to long.
		 */
		private static final long WEEKS_TO_MILLI = 1000 * 60 * 60 * 24 * 7;
		private static final long DAYS_TO_MILLI = 1000 * 60 * 60 * 24;
		private static final long HOURS_TO_MILLI = 1000 * 60 * 60;
		private static final long MINUTES_TO_MILLI = 1000 * 60;
		private static final long SECONDS_TO_MILLI = 1000;

		/**
		 * One hour, in the same "P…T…H" form that toString produces.
		 */
		public final static String DEFAULT = "PT1H";

		/**
		 * Changed only by a leading '-' in the string constructor or by the copy constructor;
		 * addDurationToDate uses it as the sign of every component.
		 */
		private boolean m_isPositive = true;
		private int m_weeks = 0;
		private int m_days = 0;
		private int m_hours = 0;
		private int m_minutes = 0;
		private int m_seconds = 0;
		/**
		 * Any character outside this set ends the number being collected.
		 */
		private final char[] numeric = { '1', '2', '3', '4', '5', '6', '7',
				'8', '9', '0' };

		/**
		 * Null, empty, or a first non-sign character other than 'P' leaves all components zero,
		 * which makes the duration invalid. 'M' is always read as minutes, even before 'T'.
		 * Example: "PT90M" skips 'T', collects "90", stores 90 minutes, and the carry steps below
		 * turn that into 1 hour 30 minutes.
		 */
		public DURATION(String duration) {

			if (duration == null || duration.length() == 0) {
				return;
			}

			int i = 0;
			String nums = "";
			if (duration.charAt(0) == '-') {
				// negative
				m_isPositive = false;
				i++;
			}
			if (duration.charAt(i) != 'P') {
				return;
			}
			i++;
			while (i < duration.length()) {
				char c = duration.charAt(i);
				boolean partOfNum = false;
				for (char n : numeric) {
					if (n == c) {
						partOfNum = true;
						break;
					}
				}
				// Digits build up in nums until a unit letter consumes them. Letters other than W,
				// D, H, M and S, such as 'T', are skipped and leave the collected digits in place.
				if (partOfNum) {
					nums += c;
				} else {
					try {
						if (c == 'W') {
							m_weeks = Integer.parseInt(nums);
							nums = "";
						} else if (c == 'D') {
							m_days = Integer.parseInt(nums);
							nums = "";
						} else if (c == 'H') {
							m_hours = Integer.parseInt(nums);
							nums = "";
						} else if (c == 'M') {
							m_minutes = Integer.parseInt(nums);
							nums = "";
						} else if (c == 'S') {
							m_seconds = Integer.parseInt(nums);
							nums = "";
						}

					} catch (NumberFormatException e) {
						// Reached when a unit letter has no digits in front of it. Components
						// stored so far are kept, and the carry normalization below is skipped.
						Logger.defaultLogger.logThrown(e);
						return;
					}
				}
				i++;
			}
			// Carries run from seconds upward so that each carry can feed the next check. For
			// example, 150 seconds becomes 2 minutes 30 seconds, and 26 hours becomes 1 day 2
			// hours.
			if (m_seconds >= 60) {
				int newtime = m_seconds / 60;
				int newsecs = m_seconds % 60;
				m_minutes += newtime;
				m_seconds = newsecs;
			}
			if (m_minutes >= 60) {
				int newtime = m_minutes / 60;
				int newminutes = m_minutes % 60;
				m_hours += newtime;
				m_minutes = newminutes;
			}
			if (m_hours >= 24) {
				int newtime = m_hours / 24;
				int newhours = m_hours % 24;
				m_days += newtime;
				m_hours = newhours;
			}
			// Days carry into weeks, so "P10D" ends up as 1 week 3 days and toString renders it
			// "P1W3D".
			if (m_days >= 7) {
				int newtime = m_days / 7;
				int newdays = m_days % 7;
				m_weeks += newtime;
				m_days = newdays;
			}

		}

		/**
		 * Splits milliseconds into units from largest to smallest, and any remainder under a
		 * second is dropped; for example, 5,400,000 ms gives 1 hour 30 minutes. For negative input
		 * each quotient is zero or negative, the setters reject the negatives, and the result is
		 * an all-zero, invalid duration that keeps m_isPositive true.
		 */
		public DURATION(long duration) {

			long weeks = duration / WEEKS_TO_MILLI;
			duration = duration % WEEKS_TO_MILLI;
			long days = duration / DAYS_TO_MILLI;
			duration = duration % DAYS_TO_MILLI;
			long hours = duration / HOURS_TO_MILLI;
			duration = duration % HOURS_TO_MILLI;
			long minutes = duration / MINUTES_TO_MILLI;
			duration = duration % MINUTES_TO_MILLI;
			long seconds = duration / SECONDS_TO_MILLI;
			duration = duration % SECONDS_TO_MILLI;

			this.setWeeks((int) weeks);
			this.setDays((int) days);
			this.setHours((int) hours);
			this.setMinutes((int) minutes);
			this.setSeconds((int) seconds);

		}

		public DURATION(DURATION duration) {
			this.m_isPositive = duration.m_isPositive;
			this.setWeeks(duration.getWeeks());
			this.setDays(duration.getDays());
			this.setHours(duration.getHours());
			this.setMinutes(duration.getMinutes());
			this.setSeconds(duration.getSeconds());
		}

		/**
		 * Stores the components without carrying, so 90 minutes stays 90 minutes; negative
		 * arguments are ignored and leave that component at 0.
		 */
		public DURATION(int weeks, int days, int hours, int minutes, int seconds) {
			this.setWeeks(weeks);
			this.setDays(days);
			this.setHours(hours);
			this.setMinutes(minutes);
			this.setSeconds(seconds);
		}

		/**
		 * True when at least one component is positive; a zero-length duration counts as invalid
		 * everywhere in this class.
		 */
		public boolean isValid() {
			return m_weeks > 0 || m_days > 0 || m_hours > 0 || m_minutes > 0
					|| m_seconds > 0;
		}

		public int getWeeks() {
			return m_weeks;
		}

		public int getDays() {
			return m_days;
		}

		public int getHours() {
			return m_hours;
		}

		public int getMinutes() {
			return m_minutes;
		}

		public int getSeconds() {
			return m_seconds;
		}

		/**
		 * A negative value is ignored and the component keeps its previous value; the other
		 * setters below follow the same rule.
		 */
		public void setWeeks(int value) {
			if (value >= 0) {
				m_weeks = value;
			}
		}

		public void setDays(int value) {
			if (value >= 0) {
				m_days = value;
			}
		}

		public void setHours(int value) {
			if (value >= 0) {
				m_hours = value;
			}
		}

		public void setMinutes(int value) {
			if (value >= 0) {
				m_minutes = value;
			}
		}

		public void setSeconds(int value) {
			if (value >= 0) {
				m_seconds = value;
			}
		}

		/**
		 * Uses calendar arithmetic in the default time zone, adding the largest unit first, and
		 * returns a new Date; an invalid duration returns the input instant unchanged. For
		 * example, a start of 10:00 plus "PT1H30M" gives 11:30.
		 */
		public Date addDurationToDate(Date d) {
			GregorianCalendar gregorianCalendar = new GregorianCalendar();
			gregorianCalendar.setTime(d);

			if (isValid()) {
				int x = 1;
				if (!m_isPositive) {
					x = -1;
				}
				if (m_weeks > 0) {
					gregorianCalendar.add(GregorianCalendar.WEEK_OF_YEAR,
							m_weeks * x);
				}
				if (m_days > 0) {
					gregorianCalendar.add(GregorianCalendar.DAY_OF_YEAR, m_days * x);
				}
				if (m_hours > 0) {
					gregorianCalendar.add(GregorianCalendar.HOUR_OF_DAY,
							m_hours * x);
				}
				if (m_minutes > 0) {
					gregorianCalendar.add(GregorianCalendar.MINUTE, m_minutes
							* x);
				}
				if (m_seconds > 0) {
					gregorianCalendar.add(GregorianCalendar.SECOND, m_seconds
							* x);
				}
			}
			return gregorianCalendar.getTime();
		}

		@Override
		public String toString() {
			// Example: 1 week 2 days 3 hours renders "P1W2DT3H"; the sign is not written. An
			// invalid duration gives "", which the string constructor parses back into an invalid
			// duration.
			if (isValid()) {
				String duration = "";
				if (m_weeks > 0) {
					duration = Integer.toString(m_weeks) + "W";
				}
				if (m_days > 0) {
					duration += Integer.toString(m_days) + "D";
				}
				if (m_hours > 0 || m_minutes > 0 || m_seconds > 0) {
					duration += "T";
				}
				if (m_hours > 0) {
					duration += Integer.toString(m_hours) + "H";
				}
				if (m_minutes > 0) {
					duration += Integer.toString(m_minutes) + "M";
				}
				if (m_seconds > 0) {
					duration += Integer.toString(m_seconds) + "S";
				}

				return "P" + duration;
			} else {
				return "";
			}
		}

	}

	/**
	 * Filled by getEventType from the description, by setConferenceCode, or by the copy-free
	 * setters below; defaults to empty strings.
	 */
	public String m_conferenceCode = "";
	public String m_primaryNumber = "";
	public String m_additionalNumber = "";

	public String getConferenceCode() {
		return m_conferenceCode;
	}

	public String getPrimaryNumber() {
		return m_primaryNumber;
	}

	public String getAdditionalNumber() {
		return m_additionalNumber;
	}

	private String m_notes = "";

	public String getNotes() {
		return m_notes;
	}

	public void setConferenceCode(String conferenceCode) {
		m_conferenceCode = conferenceCode;
	}

	/**
	 * Builds a new Phone on each call, using a fixed label and the stored dial string.
	 */
	public Phone getAdditionalPhone() {
		return new Phone("Additional Dial-In Number", "", m_additionalNumber);
	}

	public Phone getPrimaryPhone() {
		return new Phone("Primary Dial-In Number", "", m_primaryNumber);
	}

	/**
	 * Keeps only the phone's dial string; the Phone object itself is not retained.
	 */
	public void setAdditionalPhone(Phone phone) {
		m_additionalNumber = phone.toDialString();
	}

	public void setPrimaryPhone(Phone phone) {
		m_primaryNumber = phone.toDialString();
	}

	public void setNotes(String notes) {
		m_notes = notes;
	}

	/**
	 * namedGroups maps a result key to a capturing-group number written as a decimal string. Every
	 * match overwrites the map, so the last match in the text wins. A null description returns an
	 * empty map, and a group that took no part in the match stores null under its key.
	 */
	private Map<String, String> getConfDataFromDescription(String strDescription, Pattern conferenceInvitePattern,
			Map<String, String> namedGroups) {
		String keyValue;
		String realKey;
		String groupID;
		String dataValue;
		Map<String, String> returnValues = new HashMap<String, String>();

		if (strDescription != null) {

			Logger.defaultLogger.log(debugTag, "the pattern compiled is: {0}", conferenceInvitePattern.toString());

			Matcher matchInvite = conferenceInvitePattern.matcher(strDescription);
			Logger.defaultLogger.log(debugTag, "the meeting text is: {0}", strDescription);
			boolean matchFound = false;

			while (matchInvite.find()) {

				Logger.defaultLogger.log(debugTag, "the pattern matches: {0}", true);

				int numGroups = matchInvite.groupCount();

				Logger.defaultLogger.log(debugTag, "total groups: {0}", numGroups);

				int[] capturingGroups = new int[matchInvite.groupCount()];

				// The loop runs up to length inclusive because group 0 is the whole match and
				// groups 1..groupCount are valid indices.
				for (int m = 0; m <= capturingGroups.length; m++) {
					Logger.defaultLogger.log(debugTag, "found group {0} --> {1}", m, matchInvite.group(m));
				}
				for (Map.Entry<String, String> currentNamedGroup : namedGroups.entrySet()) {
					keyValue = currentNamedGroup.getKey();
					realKey = keyValue.trim();
					Logger.defaultLogger.log(debugTag, "the key is: {0}", realKey);
					groupID = currentNamedGroup.getValue();
					// A group number that is not numeric makes parseInt throw, and that exception
					// leaves this method and getInviteData.
					dataValue = matchInvite.group(Integer.parseInt(groupID));

					Logger.defaultLogger.log(debugTag, "the value is: {0}", dataValue);
					returnValues.put(realKey, dataValue);

				}
				matchFound = true;

			}
			if (!matchFound) {
				Logger.defaultLogger.log(debugTag, "No matches found.");
			}
		}
		Logger.defaultLogger.log(debugTag, "returning: {0}", returnValues.entrySet().toString());
		return returnValues;
	}

	/**
	 * Tries each pattern that UtilityManager supplies, in the map's iteration order, and merges
	 * the keys each one declares. A later pattern overwrites earlier values for the same key.
	 */
	public Map<String, String> getInviteData(String strDescription) {

		Map<String, String> returnVals = new HashMap<String, String>();

		Map<Map<String, String>, Pattern> availablePatterns = UtilityManager.getInstance().getFullRegEx();

		Map<String, String> tempVals;

		for (Map<String, String> namedGroupsForPattern : availablePatterns.keySet()) {

			tempVals = getConfDataFromDescription(strDescription, availablePatterns.get(namedGroupsForPattern),
					namedGroupsForPattern);
			for (Object currentGroup : namedGroupsForPattern.keySet()) {
				String groupKey = currentGroup.toString();
				if (tempVals.containsKey(groupKey)) {
					returnVals.put(groupKey, tempVals.get(groupKey));
				}
			}

			// stop once both the conference code and the url are known
			if (returnVals.containsKey("conf_code") && returnVals.containsKey("um_url")) {
				// A key stored with a null value still counts as present, so a pattern whose group
				// did not match can end the search.
				break;
			}

		}

		return returnVals;

	}

	/**
	 * Classifies the event only while m_type is TYPE_NONE, and every path sets it, so later
	 * changes to the description do not reclassify. With no um_url the event is TYPE_GENERIC even
	 * if a conference code was found. With a URL, it becomes TYPE_START when a unique code
	 * resolves, either from a matching account or from UtilityManager, and TYPE_JOIN otherwise.
	 */
	public EventType getEventType() {
		if (m_type == EventType.TYPE_NONE) {

			Map<String, String> dataFromDescription = getInviteData(this.getDescription());

			String um_url = null;
			String confCode = null;
			String uniqueCode = null;

			um_url = dataFromDescription.get("um_url");
			confCode = dataFromDescription.get("conf_code");

			if (um_url != null) {
				// check for start

				RendavoAccount ic = null;

				// An account is looked up only for a non-empty code; ic stays null otherwise,
				// which rules out the first branch below.
				if (confCode != null && confCode.length() > 0) {
					// find account with the correct conference code and see if
					// there's a match
					ic = AccountManager.getInstance().findAccountByConferenceCode(confCode);

					if (ic != null) {
						uniqueCode = ic.getConferenceID();
					} else {
						uniqueCode = null;
					}
				}

				if (uniqueCode == null) {
					// no account matched, look up a matching unique code instead
					UtilityManager.getInstance();
					uniqueCode = UtilityManager.getMatchingUniqueCode(confCode);
				}

				Logger.defaultLogger.log(debugTag, "account found: {0}", String.valueOf(ic != null));
				Logger.defaultLogger.log(debugTag, "confcode found: {0}", String.valueOf(uniqueCode != null));
				Logger.defaultLogger.log(debugTag, "confcode found in description: {0}", String.valueOf(confCode != null));

				// Both branches store the resolved unique code rather than the code found in the
				// text; only the second also records the URL.
				if (ic != null && uniqueCode != null) {
					this.setConferenceCode(uniqueCode);
					this.m_type = EventType.TYPE_START;
					Logger.defaultLogger.log(debugTag, "set start type");
					return m_type;
				} else if (uniqueCode != null) {
					this.setConferenceCode(uniqueCode);
					if (um_url != null) {
						this.setEventUrl(um_url);
					}
					this.m_type = EventType.TYPE_START;
					Logger.defaultLogger.log(debugTag, "set start type -- unique id");
					return m_type;

				} else if (confCode != null) {
					// join scenario
					this.setConferenceCode(confCode);
					this.m_type = EventType.TYPE_JOIN;
					Logger.defaultLogger.log(debugTag, "set join type");
					return m_type;

				} else if (um_url != null) {
					// otherwise, if we have a url and that's it, set to join
					this.m_type = EventType.TYPE_JOIN;
					this.setEventUrl(um_url);
					Logger.defaultLogger.log(debugTag, "set join type based on url");
				}
			} else {
				this.m_type = EventType.TYPE_GENERIC;
			}
		}
		return this.m_type;
	}

	public String getEventUrl() {
		return m_eventUrl;
	}

	public void setEventUrl(String urlStr) {
		m_eventUrl = urlStr;
	}

	public String m_eventUrl = "";

	public String getSyncID() {
		return this.m_syncID;
	}

	public String getOriginalSyncID() {
		return this.m_originalSyncID;
	}

	public int getStatus() {
		return this.m_status;
	}

	public ArrayList<CalendarReminder> getReminders() {
		return m_reminders;
	}

	/**
	 * Replaces the current attendees. A row whose CalendarAttendee constructor throws is logged
	 * and skipped, so the list can be shorter than the input.
	 */
	public void loadAttendees(ArrayList<ContentValues> list) {
		m_attendees.clear();
		for (ContentValues values : list) {
			try {
				CalendarAttendee attendee = new CalendarAttendee(values);
				m_attendees.add(attendee);
			} catch (CalendarValuesException e) {
				Logger.defaultLogger.logThrown(e);
			}
		}
	}

	/**
	 * Same replace-and-skip rule as loadAttendees, applied to reminders.
	 */
	public void loadReminders(ArrayList<ContentValues> list) {
		m_reminders.clear();
		for (ContentValues values : list) {
			try {
				CalendarReminder reminder = new CalendarReminder(values);
				m_reminders.add(reminder);
			} catch (CalendarValuesException e) {
				Logger.defaultLogger.logThrown(e);
			}
		}
	}

	// CALENDAR_ID is the Id of the calendar this event belongs to.
	private int m_calendarID = -1;
	// ORIGINAL_SYNC_ID is the sync id of the original event of an exception.
	private String m_originalSyncID = "";
	private String m_syncID = "";
	// ORIGINAL_INSTANCE_TIME is the start time of the original instance of
	// an exception.
	private Date m_originalInstanceTime = null;
	// LAST_DATE is the end time of an event that is or was recurring.
	private Date m_lastDate = null;

	// This is the _ID generated by the Calendar provider
	private int m_eventID = -1;

	// STATUS is the event's status, e.g. STATUS_CANCELED.
	private int m_status = 0;

	// DTSTART is the time the event starts.
	private Date m_start = new Date();

	// DTEND is the time the event ends.
	private Date m_end = new Date();

	// EVENT_TIMEZONE is the name of the time zone the event is associated
	// with.
	private String m_timezone = TimeZone.getDefault().getID();

	// ALL_DAY is 1 for an all-day event, 0 otherwise.
	private int m_allDay = 0;

	// TITLE/NAME is the title or name of the event
	private String m_title = "";

	// DESCRIPTION is the description or notes about the event
	private String m_description = "";

	// DURATION specifies how long an event will last, e.g. PT1H.
	private DURATION m_duration = new DURATION("");

	// RRULE specifies how an event repeats.
	private RRULE m_rrule = new RRULE("");
	// RDATE specifies additional occurrence dates.
	private String m_rdate = "";

	// EXRULE specifies patterns where the event will not occur.
	private String m_exrule = "";
	// EXDATE specifies dates where the event will not occur.
	private TreeSet<String> m_exdate = new TreeSet<String>();

	// ORGANIZER is the email of the organizer (owner) of the event.
	private String m_organizerEmail = "";

	/**
	 * Holds the provider's "uid" column, read in the ContentValues constructor and written by
	 * getContentValues.
	 */
	private String m_calendarEventID = new String();

	/**
	 * These flags are stored as 0/1 ints to mirror the provider columns, and the has* getters
	 * treat only the value 1 as true.
	 */
	private int m_hasExtendedProperties = 0;
	private int m_hasAttendeeData = 0;
	private int m_hasAlarm = 0;

	// the reminders associated with this event
	private ArrayList<CalendarReminder> m_reminders = new ArrayList<CalendarReminder>();
	// the attendees associated with this event
	private ArrayList<CalendarAttendee> m_attendees = new ArrayList<CalendarAttendee>();

	/**
	 * Cached classification from getEventType; the copy constructor leaves it at TYPE_NONE, so a
	 * copy reclassifies on first use.
	 */
	private EventType m_type = EventType.TYPE_NONE;

	public CalendarEvent() {
	}

	/**
	 * A null source leaves the default event. Start, end and original instance time are cloned,
	 * and duration and rule get new instances, so changing them does not affect the source. The
	 * attendee and reminder lists are new lists that hold the same element objects.
	 */
	public CalendarEvent(CalendarEvent other) {

		if (other != null) {
			this.m_eventID = other.getEventID();
			this.m_calendarID = other.getCalendarID();
			this.m_originalSyncID = other.getOriginalSyncID();
			this.m_syncID = other.getSyncID();
			this.m_status = other.getStatus();
			this.m_start = (Date) other.getStart().clone();
			this.m_end = (Date) other.getEnd().clone();
			this.m_timezone = other.getTimeZone();
			this.m_allDay = other.isAllDay() ? 1 : 0;
			this.m_title = other.getTitle();
			this.m_description = other.getDescription();
			this.m_duration = new DURATION(other.getDuration());
			this.m_rrule = new RRULE(other.getRRule());
			this.m_exdate.addAll(other.getExceptionDates());
			this.m_hasExtendedProperties = other.hasExtendedProperties() ? 1
					: 0;
			this.m_hasAttendeeData = other.hasAttendeeData() ? 1 : 0;
			this.m_hasAlarm = other.hasAlarm() ? 1 : 0;
			this.m_attendees.addAll(other.getAttendees());
			this.m_reminders.addAll(other.getReminders());
			this.m_calendarEventID = other.getCalendarEventID();
			this.m_eventUrl = other.getEventUrl();
			this.m_notes = other.getNotes();
			this.m_organizerEmail = other.m_organizerEmail;
			this.m_exrule = other.m_exrule;
			this.m_originalInstanceTime = other.m_originalInstanceTime == null ? null
					: (Date) other.m_originalInstanceTime.clone();

		}
	}

	/**
	 * Throws CalendarValuesException when "_id" or "calendar_id" is missing; every other column is
	 * optional and keeps its field default. dtstart and dtend are read before duration so that the
	 * duration fallback below can use them.
	 */
	public CalendarEvent(ContentValues values) throws CalendarValuesException {
		if (!values.containsKey("_id")) {
			throw new CalendarValuesException();
		} else {
			m_eventID = values.getAsInteger("_id");
		}
		if (!values.containsKey("calendar_id")) {
			throw new CalendarValuesException();
		} else {
			m_calendarID = values.getAsInteger("calendar_id");
		}
		if (values.containsKey("original_sync_id")) {
			m_originalSyncID = values.getAsString("original_sync_id");
		}
		if (values.containsKey("sync_id")) {
			m_syncID = values.getAsString("sync_id");
		}
		if (values.containsKey("originalInstanceTime")) {
			// getAsLong is unboxed into a primitive here, unlike dtend below, which is
			// null-checked before use.
			long millis = values.getAsLong("originalInstanceTime");
			m_originalInstanceTime = new Date(millis);
		}
		if (values.containsKey("lastDate")) {
			long millis = values.getAsLong("lastDate");
			m_lastDate = new Date(millis);
		}
		if (values.containsKey("dtstart")) {
			long millis = values.getAsLong("dtstart");
			m_start = new Date(millis);
		}

		if (values.containsKey("dtend")) {
			// A missing or null dtend keeps m_end at the time the object was constructed.
			Long millis = values.getAsLong("dtend");
			if (millis != null) {
				m_end = new Date(millis);
			}
		}
		if (values.containsKey("allDay")) {
			m_allDay = values.getAsInteger("allDay");
		}
		if (values.containsKey("eventStatus")) {
			m_status = values.getAsInteger("eventStatus");
		}
		if (values.containsKey("eventTimezone")) {
			m_timezone = values.getAsString("eventTimezone");
		}

		if (values.containsKey("title")) {
			m_title = values.getAsString("title");
		}
        if (values.containsKey("uid")) {
            m_calendarEventID = values.getAsString("uid");
        }
        if (values.containsKey("description")) {
            m_description = StringUtils.defaultString(values.getAsString("description"));

            m_description += m_notes;
        }
        if (values.containsKey("organizer")) {
            m_organizerEmail = values.getAsString("organizer");
        }
        // An unparseable or zero duration is replaced by end minus start, and the end is then
        // recomputed from start plus duration. For example, a start of 09:00 with duration "PT45M"
        // sets the end to 09:45, whatever dtend held.
        if (values.containsKey("duration")) {
            m_duration = new DURATION(values.getAsString("duration"));
            if (!m_duration.isValid()) {
                m_duration = new DURATION(m_end.getTime() - m_start.getTime());
            }
            m_end = m_duration.addDurationToDate(m_start);

        }
        if (values.containsKey("rrule")) {
            m_rrule = new RRULE(values.getAsString("rrule"));
        }
        if (values.containsKey("rdate")) {
            m_rdate = values.getAsString("rdate");
        }
        if (values.containsKey("exrule")) {
            m_exrule = values.getAsString("exrule");
        }
        // Comma-separated dates go into a sorted TreeSet, so duplicates collapse and
        // getContentValues writes them back in sorted order.
        if (values.containsKey("exdate")) {
            String d = values.getAsString("exdate");
            if (d != null && d.length() > 0) {
                String[] exdates = d.split(",");
                for (String exception : exdates) {
                    m_exdate.add(exception);
                }
            }
        }
        if (values.containsKey("hasAlarm")) {
            m_hasAlarm = values.getAsInteger("hasAlarm");
        }
        if (values.containsKey("hasAttendeeData")) {
            m_hasAttendeeData = values.getAsInteger("hasAttendeeData");
        }
        if (values.containsKey("hasExtendedProperties")) {
            m_hasExtendedProperties = values.getAsInteger("hasExtendedProperties");
        }
    }

    public int getEventID() {
        return m_eventID;
    }

    public int getCalendarID() {
        return m_calendarID;
    }

    public void setCalendarID(int calendarID) {
        m_calendarID = calendarID;
    }

    public String getTimeZone() {
        return m_timezone;
    }

    public void setTimeZone(String timezone) {
        m_timezone = timezone;
    }

    public Date getStart() {
        return m_start;
    }

    public void setStart(Date date) {
        m_start = date;
    }

    public Date getEnd() {
        return m_end;
    }

    /**
     * Recomputes the duration from end minus start; an end before the start produces an all-zero
     * duration through the long constructor. setStart does not adjust either value.
     */
    public void setEnd(Date date) {
        m_end = date;
        if (m_end != null) {
            m_duration = new DURATION(m_end.getTime() - m_start.getTime());
        }
    }

    public boolean isAllDay() {
        return m_allDay == 1;
    }

    public void setAllDay(boolean allDay) {
        m_allDay = allDay ? 1 : 0;
    }

    public String getTitle() {
        return m_title;
    }

    public void setTitle(String title) {
        m_title = title;
    }

    public String getDescription() {
        return m_description;
    }

    public void setDescription(String description) {
        m_description = description;
    }

    public DURATION getDuration() {
        return m_duration;
    }

    /**
     * The end always follows the new duration from the current start; a null duration makes this
     * throw.
     */
    public void setDuration(DURATION duration) {
        m_duration = duration;
        m_end = m_duration.addDurationToDate(m_start);
    }

    public RRULE getRRule() {
        return m_rrule;
    }

    public void setRRule(RRULE rule) {
        m_rrule = rule;
    }

    public String getRecurrenceDates() {
        return m_rdate;
    }

    public String getExceptionRule() {
        return m_exrule;
    }

    public TreeSet<String> getExceptionDates() {
        return m_exdate;
    }

    public boolean hasExtendedProperties() {
        return m_hasExtendedProperties == 1;
    }

    public boolean hasAttendeeData() {
        return m_hasAttendeeData == 1;
    }

    public void setOrganizerEmail(String email) {
        m_organizerEmail = email;
    }

    public void setCalendarEventID(String id) {
        m_calendarEventID = id;
    }

    public String getCalendarEventID() {
        return m_calendarEventID;
    }

    /**
     * Matches on a case-insensitive substring of the email and returns the first attendee in list
     * order, or null when none matches.
     */
    public CalendarAttendee matchAttendeeByEmail(String search) {
        for (CalendarAttendee curAttendee : m_attendees) {
            if (curAttendee.getEmail().toLowerCase().contains(search.toLowerCase())) {
                return curAttendee;
            }
        }

        return null;
    }

    public ArrayList<CalendarAttendee> getAttendees() {
        return m_attendees;
    }

    public boolean hasAlarm() {
        return m_hasAlarm == 1;
    }

    /**
     * Orders calendar events by their event IDs.
     */
    public static class CalendarEventComparator implements Comparator<CalendarEvent> {

        /**
         * Uses explicit comparisons instead of subtracting the ids, which avoids overflow when the
         * ids have opposite signs.
         */
        @Override
        public int compare(CalendarEvent lhs, CalendarEvent rhs) {
            int id1 = lhs.getEventID();
            int id2 = rhs.getEventID();

            if (id1 < id2) {
                return -1;
            }
            if (id1 > id2) {
                return 1;
            } else {
                return 0;
            }

        }

    }

    /**
     * Column names go through CalendarDbTable.Events.mapGenericToDb. Optional columns are written
     * only when set, and _id is never written.
     */
    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        // let's do the mandatory ones first
        values.put(CalendarDbTable.Events.mapGenericToDb("calendar_id"), m_calendarID);

        if (m_originalSyncID != null && m_originalSyncID.length() > 0) {
            values.put(CalendarDbTable.Events.mapGenericToDb("original_sync_id"), m_originalSyncID);
        }

        if (m_originalInstanceTime != null) {
            values.put(CalendarDbTable.Events.mapGenericToDb("originalInstanceTime"),
                    m_originalInstanceTime.getTime());
        }

        values.put(CalendarDbTable.Events.mapGenericToDb("dtstart"), m_start.getTime());

        if (m_lastDate != null) {
            values.put(CalendarDbTable.Events.mapGenericToDb("lastDate"), m_lastDate.getTime());
        }

        values.put(CalendarDbTable.Events.mapGenericToDb("eventStatus"), m_status);
        values.put(CalendarDbTable.Events.mapGenericToDb("title"), m_title);
        values.put(CalendarDbTable.Events.mapGenericToDb("uid"), m_calendarEventID);
        values.put(CalendarDbTable.Events.mapGenericToDb("description"), m_description);
        values.put(CalendarDbTable.Events.mapGenericToDb("organizer"), m_organizerEmail);
        values.put(CalendarDbTable.Events.mapGenericToDb("eventTimezone"), m_timezone);
        values.put(CalendarDbTable.Events.mapGenericToDb("allDay"), m_allDay);
        // The rule's toString is null for a one-time rule, so the rrule column is written only for
        // repeating events.
        String recurrence = m_rrule.toString();
        if (recurrence != null) {
            values.put(CalendarDbTable.Events.mapGenericToDb("rrule"), recurrence);
        }

        // A repeating event stores its length as a duration string, and a one-time event stores an
        // absolute end time instead.
        if (m_rrule.isRepeating()) {
            values.put(CalendarDbTable.Events.mapGenericToDb("duration"), m_duration.toString());
        } else {
            if (m_end != null) {
                values.put(CalendarDbTable.Events.mapGenericToDb("dtend"), m_end.getTime());
            } else {
                // Derives the end from start plus duration; setEnd then recomputes the duration
                // from that end.
                this.setEnd(this.getDuration().addDurationToDate(this.getStart()));
                values.put(CalendarDbTable.Events.mapGenericToDb("dtend"), m_end.getTime());
            }
        }

        String finalExDates = "";
        if (m_exdate.size() > 0) {
            finalExDates = StringUtils.join(m_exdate.toArray(new String[m_exdate.size()]), ",");
        }
        if (finalExDates.length() > 0) {
            values.put(CalendarDbTable.Events.mapGenericToDb("exdate"), finalExDates);
        }
        if (m_exrule != null && m_exrule.length() > 0) {
            values.put(CalendarDbTable.Events.mapGenericToDb("exrule"), m_exrule);
        }

        // Both flags are always written as 1, whatever m_hasAlarm and m_hasAttendeeData hold.
        values.put(CalendarDbTable.Events.mapGenericToDb("hasAlarm"), 1);
        values.put(CalendarDbTable.Events.mapGenericToDb("hasAttendeeData"), 1);

        // finally, remove any null (invalid) items we have
        values.remove(null);

        return values;

    }

    /**
     * Only an instance of this same event counts. Its start is formatted in UTC as a four-digit
     * year, two-digit month, day, 'T', hours, minutes, seconds and 'Z'. The month gets +1 because
     * Calendar months are zero-based, and Locale.US keeps the digits ASCII. Adding an instance
     * that is already excluded changes nothing in the TreeSet.
     */
    public boolean excludeInstance(CalendarInstance instance) {
        if (instance != null && m_eventID == instance.getEventID()) {
            Date instanceStart = instance.getStart();
            GregorianCalendar tmpDt = new GregorianCalendar();
            tmpDt.setTimeZone(TimeZone.getTimeZone("UTC"));
            tmpDt.setTime(instanceStart);
            String instanceStartDate = String.format(Locale.US, "%04d%02d%02dT%02d%02d%02dZ",
                    new Object[]{Integer.valueOf(tmpDt.get(GregorianCalendar.YEAR)),
                            Integer.valueOf(tmpDt.get(GregorianCalendar.MONTH) + 1),
                            Integer.valueOf(tmpDt.get(GregorianCalendar.DATE)),
                            Integer.valueOf(tmpDt.get(GregorianCalendar.HOUR_OF_DAY)),
                            Integer.valueOf(tmpDt.get(GregorianCalendar.MINUTE)),
                            Integer.valueOf(tmpDt.get(GregorianCalendar.SECOND))});
            m_exdate.add(instanceStartDate);

            return true;
        }

        return false;
    }

    /**
     * -1 is the same value an event has before the provider assigns it an id.
     */
    public void invalidateEventID() {
        m_eventID = -1;
    }

    public boolean isCancelled() {
        return m_status == STATUS_CANCELED;
    }

    /**
     * Turns this object into a cancelled exception row for its synced original: it takes the sync
     * id as the original sync id, drops the row id so the row can be inserted as new, cancels it,
     * and makes it non-repeating with no exception dates or description. Events without a sync id
     * are left unchanged and return false.
     */
    public boolean exceptionMode() {
        if (m_syncID != null && m_syncID.length() > 0) {
            m_originalSyncID = m_syncID;
            m_eventID = -1;
            // mark the event as cancelled
            m_status = STATUS_CANCELED;
            // clear any exceptions
            m_exdate.clear();
            m_rrule = new RRULE("");
            m_description = "";
            return true;
        }

        return false;
    }

    public void setOriginalInstanceTime(Date time) {
        m_originalInstanceTime = time;
    }

    public void setLastDate(Date date) {
        m_lastDate = date;
    }
}
