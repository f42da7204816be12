/*
 * Holds the extra name/value properties of one calendar event, such as the conference code,
 * dial-in phones and notes, in insertion order. It also keeps the database row ID that each
 * property was loaded from. The list constructor reads stored rows, and the typed getters and
 * setters all go through one private map. getContentValues turns each non-empty property back into
 * one ContentValues for the same event. Row IDs are kept apart from the values and are dropped
 * whenever the event ID changes.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class CalendarExtendedProperties
{		
	public static final String PRIMARY_PHONE = "primaryphone";
	public static final String ADDITIONAL_PHONE = "additionalphone";
	public static final String CCODE = "ccode";
	public static final String APP_CODE = "appcode";	
	public static final String NOTES = "notes";
	public static final String INVITEES = "invitees";
	
	private int m_eventID = -1;
	/**
	 * Maps a property name to the row it was loaded from, and is filled only by the list
	 * constructor.
	 */
	private LinkedHashMap<String,Integer> m_propertyID = new LinkedHashMap<String,Integer>();
	private LinkedHashMap<String,String> m_properties  = new LinkedHashMap<String, String>();
	
	public CalendarExtendedProperties()
	{
		m_eventID = -1;		
	}
	
	/**
	 * Copies the event ID and the property values but not the row IDs.
	 */
	public CalendarExtendedProperties(CalendarExtendedProperties _copyFrom)
	{
		m_eventID = _copyFrom.getEventID();
		m_properties.putAll(_copyFrom.getProperties());
	}
	
	/**
	 * Every entry must carry this event's ID, or the whole load fails with
	 * CalendarValuesException. An entry without event_id throws NullPointerException when unboxed
	 * for the comparison. Entries missing name or value are skipped, and a later entry with the
	 * same name overwrites an earlier one.
	 */
	public CalendarExtendedProperties(int eventID, ArrayList<ContentValues> _values) throws CalendarValuesException
	{
		m_eventID = eventID;		
		
	    Log.i("CalendarExtendedProperties", "loading for event " + eventID + " values=" + _values);	
		for(ContentValues values : _values)
		{
			Integer eventNumber = values.getAsInteger("event_id");
			Integer rowID = values.getAsInteger("id");
			
			if(eventNumber != m_eventID)
				throw new CalendarValuesException();
						
			if(!values.containsKey("name")
					|| !values.containsKey("value"))
				continue;
			
			String name = values.getAsString("name");			
			String value = values.getAsString("value");
			
			setProperty(name, value);	
			// Absent or negative row IDs are not recorded.
			if(rowID != null && rowID >=0)
				setPropertyID(name, rowID);
		}
	}

	/**
	 * Returns null for a name that was never set.
	 */
	private String getProperty(String key)
	{
		String value = null;
		if(m_properties.containsKey(key))
		{
			value = m_properties.get(key);
		}
		
		return value;
	}
	
	private void setProperty(String key, String value)
	{
		if(m_properties != null)
			m_properties.put(key, value);
	}
	
	private void setPropertyID(String key, Integer ID)
	{
		if(m_propertyID != null)
			m_propertyID.put(key, ID);
	}
	
	public String getConferenceCode()
	{
		return getProperty(CalendarExtendedProperties.CCODE);
	}
	
	public void setConferenceCode(String _ccode)
	{
		setProperty(CalendarExtendedProperties.CCODE, _ccode);
	}
	
	public Phone getPrimaryDialInPhone()
	{		
		return new Phone(getProperty(CalendarExtendedProperties.PRIMARY_PHONE));
	}
	
	public void setPrimaryDialInPhone(Phone phone)
	{
		setProperty(CalendarExtendedProperties.PRIMARY_PHONE, phone.toString());
	}
	
	public Phone getAdditionalDialInPhone()
	{
		return new Phone(getProperty(CalendarExtendedProperties.ADDITIONAL_PHONE));
	}
	
	public void setAdditionalDialInPhone(Phone phone)
	{
		setProperty(CalendarExtendedProperties.ADDITIONAL_PHONE, phone.toString());
	}
	
	public String getNotes()
	{
		return getProperty(CalendarExtendedProperties.NOTES);
	}
	
	public void setNotes(String notes)
	{
		setProperty(CalendarExtendedProperties.NOTES, notes);
	}
	
	public int getEventID()
	{
		return m_eventID;
	}
	
	/**
	 * Row IDs belong to the old event's rows, so they are cleared when the event changes.
	 */
	public void setEventID(int eventID)
	{
		m_propertyID.clear();
		m_eventID = eventID;
	}
	
	/**
	 * Returns the live map, so edits made through it change this object.
	 */
	public LinkedHashMap<String, String> getProperties()
	{
		return m_properties;
	}
	
	public void setInvitees(ArrayList<String> invitees)
	{
		
	}
	
	public String getInvitees()
	{
		return null;
	}
	
	public Integer getPropertyRowID(String key)
	{
		// The key arrives as a database column name and is mapped back to the generic name under
		// which row IDs were stored.
		key = CalendarDbTable.ExtendedProperties.mapDbToGeneric(key);
		return m_propertyID.get(key);
	}
	
	public ArrayList<ContentValues> getContentValues()
	{
		ArrayList<ContentValues> list = new ArrayList<ContentValues>();
		
		for(String key : m_properties.keySet())
		{
			String value = m_properties.get(key);
			// Null or empty values produce no entry, so a property cleared to "" is left out of
			// the list.
			if(value != null && value.length() > 0)
			{
				ContentValues values = new ContentValues();
				
				values.put(CalendarDbTable.ExtendedProperties.mapGenericToDb("event_id"), m_eventID);
				values.put(CalendarDbTable.ExtendedProperties.mapGenericToDb("name"), key);				
				values.put(CalendarDbTable.ExtendedProperties.mapGenericToDb("value"), value);
				
				list.add(values);
			}
		}
		
		return list;
	}
}
