/*
 * Holds one occurrence of a calendar event read from a row of ContentValues: its instance ID, the
 * owning event ID, and its start and end times. The nested comparator orders occurrences for
 * sorted collections.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

import java.util.Comparator;
import java.util.Date;

public class CalendarInstance
{
	private int m_instanceID = -1;
	private int m_eventID = -1;
	
	private Date m_start;
	private Date m_end;
	
	/**
	 * Not read from the row; it changes only through setAllDay.
	 */
	private boolean m_allDay = false;
	
	/**
	 * _id, event_id, begin and end are all required, and a missing one throws
	 * CalendarValuesException.
	 */
	public CalendarInstance(ContentValues _values) throws CalendarValuesException
	{
		if(!_values.containsKey("_id"))
			throw new CalendarValuesException();
		
		m_instanceID = _values.getAsInteger("_id");
		
		if(!_values.containsKey("event_id"))
			throw new CalendarValuesException();
		
		m_eventID = _values.getAsInteger("event_id");
		
		if(!_values.containsKey("begin"))
			throw new CalendarValuesException();		
		// begin and end are millisecond timestamps wrapped in Date objects. A key that is present
		// but holds a null value throws NullPointerException on unboxing.
		long temp = _values.getAsLong("begin");
		m_start = new Date(temp);
		
		if(!_values.containsKey("end"))
			throw new CalendarValuesException();
		temp = _values.getAsLong("end");
		m_end = new Date(temp);
	}
	
	public int getInstanceID()
	{
		return m_instanceID;
	}
	
	public int getEventID()
	{
		return m_eventID;
	}
	
	public Date getStart()
	{
		return m_start;
	}
	
	public Date getEnd()
	{
		return m_end;
	}
	
	public void setAllDay(boolean _allDay)
	{
		m_allDay = _allDay;
	}
	
	public boolean isAllDay()
	{
		return m_allDay;
	}	
	
	/**
	 * Orders by start. The same instance ID compares equal whatever the start. Equal starts with
	 * different IDs are ordered by instance ID, so both are kept in sorted sets.
	 */
	public static class CalendarInstanceComparator implements Comparator<CalendarInstance>
	{
		@Override
		public int compare(CalendarInstance first, CalendarInstance second)
		{
			int result = first.getStart().compareTo(second.getStart());
			if(first.getInstanceID() == second.getInstanceID())
			{
				result = 0;
			}
			else if(result == 0)
			{
				// IDs 3 and 7 sharing a start give -1, placing instance 3 first.
				result = (first.getInstanceID() < second.getInstanceID()) ? -1 : 1;
			}
			
			return result;
		}
	}
}
