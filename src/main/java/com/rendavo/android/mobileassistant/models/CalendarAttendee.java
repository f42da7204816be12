/*
 * Holds one calendar event attendee and converts it to and from ContentValues. The ContentValues
 * constructor reads a stored row, and the other constructors build an attendee from a Contact or
 * from plain strings. getContentValues writes the fields back under the column names given by
 * CalendarDbTable.Attendees. The integer constants are the values stored in the relationship, type
 * and status fields.
 */
package com.rendavo.android.mobileassistant.models;

import android.content.ContentValues;

public class CalendarAttendee
{
	public static final int RELATIONSHIP_NONE = 0;
	public static final int RELATIONSHIP_ATTENDEE = 1;
	public static final int RELATIONSHIP_ORGANIZER = 2;
	public static final int RELATIONSHIP_PERFORMER = 3;
	public static final int RELATIONSHIP_SPEAKER = 4;
	
	public static final int TYPE_NONE = 0;
	public static final int TYPE_REQUIRED = 1;
	public static final int TYPE_OPTIONAL = 2;
	
	public static final int ATTENDEE_STATUS_NONE = 0;
	public static final int ATTENDEE_STATUS_ACCEPTED = 1;
	public static final int ATTENDEE_STATUS_DECLINED = 2;
	public static final int ATTENDEE_STATUS_INVITED = 3;
	public static final int ATTENDEE_STATUS_TENTATIVE = 4;
	
	/**
	 * Stays -1 unless read from a row, and getContentValues never writes it.
	 */
	private int m_attendeeID = -1;
	private int m_eventID = -1;
	
	private String m_name = "";
	private String m_email = "";
	
	private int m_relationship = RELATIONSHIP_ATTENDEE;
	private int m_type = TYPE_NONE;
	private int m_status = ATTENDEE_STATUS_NONE;
	
	/**
	 * Every key except attendeeRelationship is required, and a missing one throws
	 * CalendarValuesException. Relationship falls back to RELATIONSHIP_ATTENDEE. A required
	 * integer key that is present but holds a null value throws NullPointerException when unboxed.
	 */
	public CalendarAttendee(ContentValues _values) throws CalendarValuesException
	{
		if(!_values.containsKey("_id"))
			throw new CalendarValuesException();
		
		m_attendeeID = _values.getAsInteger("_id");
		
		if(!_values.containsKey("event_id"))
			throw new CalendarValuesException();
		
		m_eventID = _values.getAsInteger("event_id");
		
		if(!_values.containsKey("attendeeName"))
			throw new CalendarValuesException();
		
		m_name = _values.getAsString("attendeeName");
		
		if(!_values.containsKey("attendeeEmail"))
			throw new CalendarValuesException();
		
		m_email = _values.getAsString("attendeeEmail");
		
		if(_values.containsKey("attendeeRelationship"))
			m_relationship = _values.getAsInteger("attendeeRelationship");
		
		if(!_values.containsKey("attendeeType"))
			throw new CalendarValuesException();
		
		m_type = _values.getAsInteger("attendeeType");
		
		if(!_values.containsKey("attendeeStatus"))
			throw new CalendarValuesException();
		
		m_status = _values.getAsInteger("attendeeStatus");
				
	}
	
	/**
	 * Name and email come from the contact, and relationship, type and status keep their field
	 * defaults.
	 */
	public CalendarAttendee(int _eventID, Contact _contact)
	{
		m_attendeeID = -1;		
		m_eventID = _eventID;
		m_email = _contact.getEmail().getAddress();
		m_name = _contact.getName().toString();
	}
	
	/**
	 * The attendee ID stays -1, and relationship, type and status keep their defaults.
	 */
	public CalendarAttendee(int eventID, String _name,  String _email)
	{
		m_eventID = eventID;
		m_name = _name;
		m_email = _email;
	}
	
	public int getAttendeeID()
	{
		return m_attendeeID;
	}
	
	public int getEventID()
	{
		return m_eventID;
	}
	
	public String getName()
	{
		return m_name;
	}
	
	public String getEmail()
	{
		return m_email;
	}
	
	public int getRelationship()
	{
		return m_relationship;
	}
	
	public void setRelationship(int relation)
	{
		m_relationship = relation;
	}
	
	public int getType()
	{
		return m_type;
	}
	
	public void setType(int type)
	{
		m_type = type;
	}
	
	public int getStatus()
	{
		return m_status;
	}
	
	/**
	 * Only name and email are refreshed; the IDs, relationship, type and status are kept.
	 */
	public void update(Contact _from)
	{
		m_name = _from.getName().toString();
		m_email = _from.getEmail().getAddress();
	}
	
	/**
	 * Falls back to the email when the name is null or empty, so an attendee with an empty name
	 * shows its email.
	 */
	public String toDisplayString()
	{
		String temp = null;
		if(m_name != null && m_name.length() > 0)
			temp = m_name;
		else
			temp = m_email;
		
		return temp;
	}
	
	/**
	 * Each key passes through mapGenericToDb, so the result holds database column names. The
	 * attendee ID is left out.
	 */
	public ContentValues getContentValues()
	{
		ContentValues values = new ContentValues();
		
		values.put(CalendarDbTable.Attendees.mapGenericToDb("event_id"), m_eventID);
		values.put(CalendarDbTable.Attendees.mapGenericToDb("attendeeName"), m_name);
		values.put(CalendarDbTable.Attendees.mapGenericToDb("attendeeEmail"), m_email);
		values.put(CalendarDbTable.Attendees.mapGenericToDb("attendeeRelationship"), m_relationship);
		values.put(CalendarDbTable.Attendees.mapGenericToDb("attendeeStatus"), m_status);
		values.put(CalendarDbTable.Attendees.mapGenericToDb("attendeeType"), m_type);
		
		return values;
	}
	
	public void setEmail(String email)
	{
		m_email = email;
	}
	
	public void setName(String name)
	{
		m_name = name;
	}
	
	public void setStatus(int status)
	{
		m_status = status;
	}

}
