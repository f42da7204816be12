/*
 * Records one past conference: its profile, start and end dates, a storage ID and an account ID
 * that stay -1 until set, and a deletion mark. serialize writes the profile, start millis and end
 * millis joined by a delimiter. deserialize reads the same sequence back from an Enumeration,
 * letting ConferenceProfile consume its own elements first.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

public class ConferenceHistory {

	private ConferenceProfile m_profile;
	private Date m_startDate;
	private Date m_endDate;
	private long m_id = -1;
	private long m_accountID = -1;
	private boolean toDelete = false;
	
	/**
	 * Defaults give a non-null profile and set both dates to the creation time.
	 */
	public ConferenceHistory() {
		setProfile(new ConferenceProfile());
		setStartDate(new Date());
		setEndDate(new Date());
	}
	
	public ConferenceHistory(ConferenceProfile profile, Date startDate, Date endDate) {
		setProfile(profile);
		setStartDate(startDate);
		setEndDate(endDate);
	}
	
	public ConferenceHistory(ConferenceProfile profile, Date startDate, Date endDate, long accountID) {
		setProfile(profile);
		setStartDate(startDate);
		setEndDate(endDate);
		setAccountID(accountID);
	}
	
	public void setProfile(ConferenceProfile profile) {
		m_profile = profile;
	}
	
	public ConferenceProfile getProfile() {
		return m_profile;
	}
	
	public void setStartDate(Date startDate) {
		m_startDate = startDate;
	}
	
	public Date getStartDate() {
		return m_startDate;
	}
	
	public void setEndDate(Date endDate) {
		m_endDate = endDate;
	}
	
	public Date getEndDate() {
		return m_endDate;
	}
	
	public void setID(long id){
		m_id = id;
	}
	
	public long getID(){
		return m_id;
	}
	
	public void setAccountID(long id){
		m_accountID = id;
	}
	
	public long getAccountID(){
		return m_accountID;
	}
	
	public void setToDelete(boolean toDelete){
		this.toDelete = toDelete;
	}
	
	public boolean getToDelete(){
		return toDelete;
	}
	
	/**
	 * Serializes a ConferenceHistory object into a string.  The ID and account ID are not included.
	 * @param delimiter
	 * @return a string
	 */
	public String serialize(String delimiter)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append(getProfile().serialize(delimiter)).append(delimiter);
		sb.append(getStartDate().getTime()).append(delimiter);
		// A null end date leaves the last field empty. For example, start 1000 with no end and
		// delimiter | gives the profile text followed by |1000| and nothing after it.
		if (getEndDate() != null)
		{
			sb.append(getEndDate().getTime());
		}
		
		return sb.toString();
	}
	
	/**
	 * Deserializes a ConferenceHistory object from the Enumeration.
	 * @param st the serialized parts, profile first, then start and end time
	 * @return a ConferenceHistory object
	 */
	public static ConferenceHistory deserialize(Enumeration<String> st)
	{
		ConferenceHistory history = new ConferenceHistory();
		history.setProfile(ConferenceProfile.deserialize(st));
		try
		{
			String startTime = st.nextElement();
			String endTime = st.nextElement();
			// A non-numeric time makes Long.valueOf throw NumberFormatException, which this method
			// does not catch.
			history.setStartDate(new Date(Long.valueOf(startTime)));
			// An empty end field keeps the constructor's end date, the time of deserialization,
			// rather than null.
			if(!"".equals(endTime))
			{
				history.setEndDate(new Date(Long.valueOf(endTime)));
			}
		}
		catch (NoSuchElementException e)
		{
			// Too few elements for the start or end time surface as IllegalArgumentException, with
			// no message or cause attached.
			throw new IllegalArgumentException();
		}
		
		return history;
	}
	
}
