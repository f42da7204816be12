/*
 * Represents a date as a year, a zero-based month (Calendar's convention) and a day, plus a
 * derived number year*10000 + (month+1)*100 + day. Equality, hashing, ordering and toString all
 * use that number. Every constructor and setter recomputes it through calculateSum, and the String
 * constructor parses the same number back, falling back to today on a parse error. Static helpers
 * turn a date into a localized header word or a formatted date for display.
 */
package com.rendavo.android.mobileassistant.models;

import com.rendavo.android.mobilemeet.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

public class SimpleDate
{
	/**
	 * Cached result of calculateSum, kept in step by every setter.
	 */
	private long m_sum;
	private int m_year;
	/**
	 * Zero-based, as from Calendar.MONTH; calculateSum adds 1.
	 */
	private int m_month;
	private int m_day;

	public static final int POW_2_24 = 16777216; // 2^24
	public static final int POW_2_6 = 64; // 2^6

	public static final String DATE_FORMAT_STRING = "E, MMM dd";
	public static final String TIME_FORMAT_STRING = "hh:mm a";
	public static  final String DATE_ONLY_FORMAT_STRING = "MMM dd, y";

	public SimpleDate()
	{
		final GregorianCalendar gc = new GregorianCalendar();

		gc.setTime(new Date());
		m_year = gc.get(Calendar.YEAR);
		m_month = gc.get(Calendar.MONTH);
		m_day = gc.get(Calendar.DATE);
		calculateSum();
	}

	public SimpleDate(final String value)
	{
		long intVal = 0;
		try 
		{
			intVal = Long.parseLong(value);
			// Splits the number back into parts: an input ending in "0305" yields month index 2
			// and day 5, with the leading digits as the year. No part is range-checked.
			m_year = (int)(intVal / 10000);
			intVal = intVal - m_year * 10000;
			
			m_month = (int)(intVal / 100) - 1;
			intVal = intVal - ((m_month + 1) * 100);
			
			m_day = (int)(intVal / 1);
			intVal = intVal - ((m_day));
			
			calculateSum();
		}
		catch (NumberFormatException ex)
		{
			// A value Long.parseLong rejects, null included, falls back to today's date.
			final GregorianCalendar gc = new GregorianCalendar();

			gc.setTime(new Date());
			m_year = gc.get(Calendar.YEAR);
			m_month = gc.get(Calendar.MONTH);
			m_day = gc.get(Calendar.DATE);	

			calculateSum();
		}
	}
	
	public SimpleDate(int day, int month, int year) {
		// Argument order is day, month, year, with a zero-based month; values are stored as given.
		m_day = day;
		m_month = month;
		m_year = year;
		
		calculateSum();
	}
	

	public SimpleDate(GregorianCalendar calendar) {
		
		m_day = calendar.get(Calendar.DATE);
		m_month = calendar.get(Calendar.MONTH);
		m_year = calendar.get(Calendar.YEAR);
		
		calculateSum();
		
		
	}

	private void calculateSum()
	{
		// Month index 2 and day 5 add 305 to year*10000. Since month+1 and day each take two
		// decimal digits, the sums sort in date order while the fields are in range.
		m_sum = m_year * 10000;
		m_sum += (m_month + 1) * 100;
		m_sum += (m_day);
	}

	public long getSum()
	{
		return m_sum;
	}

	public void setDay(int day)
	{
		m_day = day;
		calculateSum();
	}

	public int getDay()
	{
		return m_day;
	}

	public void setMonth(int month)
	{
		m_month = month;
		calculateSum();
	}

	public int getMonth()
	{
		return m_month;
	}

	public void setYear(int year)
	{
		m_year = year;
		calculateSum();
	}

	public int getYear()
	{
		return m_year;
	}
	
	public String toString()
	{
		return Long.toString(getSum());
	}
	
	@Override
	public boolean equals(Object o) {
		if (o != null && (o instanceof SimpleDate)) {
			SimpleDate date = (SimpleDate) o;
			return getSum() == date.getSum();
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// Truncates the sum to int, so equal dates get equal hashes, matching equals.
		return (int)getSum();
	}
	
	public static class SimpleDateComparator implements Comparator<SimpleDate> {
        @Override
        public int compare(SimpleDate d1, SimpleDate d2) {
            final long sum1 = d1.getSum();
            final long sum2 = d2.getSum();
            
            // Orders by sum, the same key equals uses, so compare returns 0 exactly when equals is
            // true.
            return (sum1 == sum2) ? 0 : (sum1 > sum2) ? 1 : -1;
        }

    }


    /**
     * Returns a header title for the given date: "Today", "Tomorrow", "Yesterday",
     * a weekday name within the current week, or the formatted date otherwise.
     */
    public static String generateOccurrenceHeaderString(SimpleDate occurrenceDate) {
        String headerString = new String();

        // A null date gives an empty string.
        if (occurrenceDate != null) {

            Date currentDate = new Date();
            GregorianCalendar currentCar = new GregorianCalendar();
            currentCar.setTime(currentDate);

            // GregorianCalendar takes a zero-based month, matching getMonth.
            GregorianCalendar headerDate = new GregorianCalendar(occurrenceDate.getYear(),
                                                                 occurrenceDate.getMonth(),
                                                                 occurrenceDate.getDay());

            // The year is compared too because WEEK_OF_YEAR numbers repeat each year; dates
            // outside the current week get "MMM dd, y" in the default locale.
            if (currentCar.get(Calendar.YEAR) == headerDate.get(Calendar.YEAR)) {

                if (currentCar.get(Calendar.WEEK_OF_YEAR) == headerDate.get(Calendar.WEEK_OF_YEAR)) {
                    // Header date is anywhere in range: (current_date - [<week_day_number_of_current_date> - 1]) : (current_date + [7 - <week_day_number_of_current_date>])

                    int currentWeekDayNumber = currentCar.get(Calendar.DAY_OF_WEEK);
                    int headerDateWeekDayNumber = headerDate.get(Calendar.DAY_OF_WEEK);

                    if (currentWeekDayNumber == headerDateWeekDayNumber) {
                        // headerDate is today
                        headerString = AppClass.getContext().getString(R.string.CalendarToday);
                    }
                    else {
                        // Both days fall in the same week, so the difference between weekday
                        // positions, counted from the first day of week, equals the difference in days.
                        int firstDayOfWeek = currentCar.getFirstDayOfWeek();
                        // Each weekday becomes its offset from the locale's first day of week.
                        // With Monday first (2), Tuesday (3) has offset 1 and Sunday (1) has (1 -
                        // 2 + 7) % 7 = 6, so a Tuesday today and a Wednesday header differ by 1
                        // and give Tomorrow.
                        int difference = ((headerDateWeekDayNumber - firstDayOfWeek + 7) % 7)
                                - ((currentWeekDayNumber - firstDayOfWeek + 7) % 7);
                        if (difference == 1) {
                            // headerDate is tomorrow
                            headerString = AppClass.getContext().getString(R.string.CalendarTomorrow);
                        }
                        else if (difference == -1) {
                            headerString = AppClass.getContext().getString(R.string.CalendarYesterday);
                        }
                        else {
                            // Other days of the same week show the short weekday name.
                            headerString = mapDayOfWeekConstant(headerDateWeekDayNumber);
                        }
                    }
                }
                else {
                    headerString = new SimpleDateFormat(DATE_ONLY_FORMAT_STRING).format(headerDate.getTime());
                }
            }
            else {
                headerString = new SimpleDateFormat(DATE_ONLY_FORMAT_STRING).format(headerDate.getTime());
            }
        }

        return headerString;
    }

    public static String mapDayOfWeekConstant(int dayConstant) {

        String weekdayString = new String();

        // Constants outside SUNDAY to SATURDAY leave the result empty.
        switch (dayConstant) {
            case Calendar.SUNDAY:
                weekdayString =  AppClass.getContext().getString(R.string.Sun);
                break;

            case Calendar.MONDAY:
                weekdayString = AppClass.getContext().getString(R.string.Mon);
                break;

            case Calendar.TUESDAY:
                weekdayString = AppClass.getContext().getString(R.string.Tue);
                break;

            case Calendar.WEDNESDAY:
                weekdayString = AppClass.getContext().getString(R.string.Wed);
                break;

            case Calendar.THURSDAY:
                weekdayString = AppClass.getContext().getString(R.string.Thu);
                break;

            case Calendar.FRIDAY:
                weekdayString = AppClass.getContext().getString(R.string.Fri);
                break;

            case Calendar.SATURDAY:
                weekdayString = AppClass.getContext().getString(R.string.Sat);
                break;
        }

        return weekdayString;
    }
}
