package com.rendavo.android.mobileassistant.models;

import java.util.Date;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * A stored conference entry: name, dial-in phone, conference code, leader pin and notes, plus
 * storage IDs. Both IDs start at -1 until set.
 */
public class ConferenceProfile {
	private long m_id = -1;
	private Name m_name;
	private Phone m_dialInNumber;
	private String m_leaderPin;
	private String m_conferenceCode;
	private String m_notes;
	private long m_accountID = -1;
	private long m_historyID;
	private Date m_lastUsed;
	
	/**
	 * Default constructor
	 */
	public ConferenceProfile(){
		// The fields are reset first and the setters then fix the final state: empty name, phone,
		// code and notes. The leader pin stays null.
		m_id = -1;
		m_name = null;
		m_dialInNumber = new Phone();
		m_conferenceCode = null;
		m_notes = "";
		m_accountID = -1;
		
		setName(new Name());
		setDialInNumber(new Phone());
		setConferenceCode(new String());
		setNotes(new String());
	}


	/**
	 * Intializes profile with values copied from the provided ConferenceProfile object
	 * @param profile	Source ConferenceProfile used to initialize the profile
	 */
	public ConferenceProfile(ConferenceProfile profile){
		// With a null source the copy keeps these values: a null name, an empty phone, a null code
		// and empty notes.
		m_id = -1;
		m_name = null;
		m_dialInNumber = new Phone();
		m_conferenceCode = null;
		m_notes = "";
		m_accountID = -1;
		
		if(profile != null) {
		setName(new Name(profile.getName()));
		setDialInNumber(new Phone(profile.getDialInNumber()));
		// A null code or null notes in the source becomes an empty string. The leader pin, history
		// ID and last-used date are not copied.
		setConferenceCode(new String(profile.getConferenceCode() != null ? profile.getConferenceCode() : ""));
		setNotes(new String(profile.getNotes() != null ? profile.getNotes() : ""));
		setAccountID(profile.getAccountID());
		setID(profile.getID());
		}
	}
	
	
	/**
	 * Takes the name, dial-in number, conference ID and pin from the account. The account ID stays
	 * -1. A null account leaves the name null.
	 */
	public ConferenceProfile(RendavoAccount account) {
		m_id = -1;
		m_name = null;
		m_dialInNumber = new Phone();
		m_conferenceCode = null;
		m_notes = "";
		m_accountID = -1;
		if(account != null) {
		setName(new Name(account.getName()));
		setDialInNumber(new Phone(account.getDialInNumber()));
		setConferenceCode(new String(account.getConferenceID()));
		setLeaderPin(new String(account.getPin()));
		setNotes(new String());
		}
	}

	/**
	 * Constructor
	 * @param name			Name from conference profile
	 * @param dialInNumber	Phone object representing the dial-in number where the conference takes place
	 * @param confCode		The code used to join the conference via phone
	 * @param notes			Extra notes for the conference
	 */
	public ConferenceProfile(Name name, Phone dialInNumber, String confCode, String notes){
		// The ID and account ID keep their -1 field values. Arguments are stored as given, nulls
		// included.
		setName(name);
		setDialInNumber(dialInNumber);
		setConferenceCode(confCode);
		setNotes(notes);
	}
	
	/**
	 * Constructor
	 * @param name			Name from conference profile
	 * @param dialInNumber	Phone object representing the dial-in number where the conference takes place
	 * @param confCode		The code used to join the conference via phone
	 * @param notes			Extra notes for the conference
	 * @param accountID		RendavoAccount identifier to associate conference profile with
	 */
	public ConferenceProfile(Name name, Phone dialInNumber, String confCode, String notes, long accountID) {
		setName(name);
		setDialInNumber(dialInNumber);
		setConferenceCode(confCode);
		setNotes(notes);
		setAccountID(accountID);
	}
	
	/**
	 * Sets the name for the conference profile
	 * @param name		Name object to associate with conference profile
	 */
	public void setName(Name name){
		m_name = name;
	}
	
	/**
	 * Gets the name of the conference profile
	 * @return	Name object associated with conference profile 
	 */
	public Name getName(){
		return m_name;
	}
	
	/**
	 * Sets the phone that is dialed to start the conference call via telephone
	 * @param phone		Phone object with dial in number for conference 
	 */
	public void setDialInNumber(Phone phone){
		m_dialInNumber = phone;	
	}
	
	/**
	 * Gets the dial-in number for the conference call
	 * @return	Phone object with dial in number for conference call
	 */
	public Phone getDialInNumber(){
		return m_dialInNumber;
	}
	
	/** 
	 * Sets the conference code used to join via phone 
	 * @param code	Conference code as a string
	 */
	public void setConferenceCode(String code){
		m_conferenceCode = code;
	}
	
	/**
	 * Get the leader pin used to join a conference via phone
	 * @return a string of the leader pin
	 */
	public String getLeaderPin() {
		return this.m_leaderPin;
	}
	
	/**
	 * Sets the leader pin used to start the conference
	 */
	public void setLeaderPin(String pin) {
		this.m_leaderPin = pin;
	}
	
	/**
	 * Gets the conference code used to join via phone
	 * @return	Conference code as a String
	 */
	public String getConferenceCode(){
		return m_conferenceCode;
	}
	
	/**
	 * Sets the notes for this conference profile
	 * @param notes	Notes for conference profile as a String 
	 */
	public void setNotes(String notes){
		m_notes = notes;
	}
	
	/**
	 * Gets the notes for this conference profile
	 * @return	Notes for conference as a string
	 */
	public String getNotes(){
		return m_notes;
	}
	
	/**
	 * Set the ID for this conference profile
	 * @param l		the ID as long
	 */
	public void setID(long l) {
		m_id = l;
	}
	
	/**
	 * Gets the ID for this conference profile
	 * @return	the ID as long
	 */
	public long getID() {
		return m_id;
	}
	
	public void setAccountID(long l) {
		m_accountID = l;
	}
	
	public long getAccountID() {
		return m_accountID;
	}
	
	/**
	 * Gets the last time the conference was used
	 * @return the Date object or null if it hasn't been used
	 */
	public Date getLastUsed() {
		return m_lastUsed;
	}
	
	public void setLastUsed(Date d) {
		m_lastUsed = d;
	}
	
	/**
	 * Gets the history entry this profile refers to
	 * @return the historyID associated with this profile
	 */
	public long getLastHistoryID() {
		return m_historyID;
	}
	
	public void setLastHistoryID(long value) {
		m_historyID = value;
	}
	
	/**
	 * Only the code, notes, phone and name feed the hash. IDs, pin, history and last-used date do
	 * not.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((m_conferenceCode == null) ? 0 : m_conferenceCode.hashCode());
		result = prime * result + ((m_notes == null) ? 0 : m_notes.hashCode());
		result = prime * result + ((m_dialInNumber == null) ? 0 : m_dialInNumber.hashCode());
		result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
		return result;
	}

	/**
	 * Compares the same four fields as hashCode. Phone and name are compared by their toString
	 * text.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		ConferenceProfile other = (ConferenceProfile) obj;
		if (m_conferenceCode == null) {
			if (other.getConferenceCode() != null)
				return false;
		} else if (!m_conferenceCode.equals(other.getConferenceCode()))
			return false;
		if (m_notes == null) {
			if (other.getNotes() != null)
				return false;
		} else if (!m_notes.equals(other.getNotes()))
			return false;
		if (m_dialInNumber == null) {
			if (other.getDialInNumber() != null)
				return false;
		} else if (other.getDialInNumber() == null || !m_dialInNumber.toString().equals(other.getDialInNumber().toString()))
			return false;
		if (m_name == null) {
			if (other.getName() != null)
				return false;
		} else if (other.getName() == null || !m_name.toString().equals(other.getName().toString()))
			return false;
		return true;
	}
	
	
	/**
	 * Serializes the conference profile into a delimited string to be used for storage
	 * @param delimiter
	 * @return	String containing serialization of conference profile
	 */
	public String serialize(String delimiter) {
		// Writes seven fields in a fixed order: first, last, full name, dial-in, notes, code,
		// account ID. deserialize reads them by position in the same order, so both must change
		// together. The pin, ID and history are not written.
		return this.getName().getFirstName() + delimiter + 
				this.getName().getLastName() + delimiter + 
				this.getName().toString() + delimiter +
				this.getDialInNumber().toString() + delimiter +
				this.getNotes() + delimiter + 
				this.getConferenceCode() + delimiter + 
				this.getAccountID();
	}
	
	/**
	 * Deserializes string in stoarge
	 * @param stream	
	 * @return Object of ConferenceProfile
	 */
	public static ConferenceProfile deserialize(Enumeration<String> stream){
		// Fewer than seven elements throws IllegalArgumentException. Any extra elements are left
		// unread.
		ConferenceProfile confp = new ConferenceProfile();
		String first;
		String last;
		String dialIn;
		String notes;
		String confCode;
		String accountID;
		
		try {
			first = stream.nextElement();
			last = stream.nextElement(); 
			// the full-name field is read but not used
			String fullName = stream.nextElement();
			dialIn = stream.nextElement();		
			notes = stream.nextElement();
			confCode = stream.nextElement();
			accountID = stream.nextElement();
		} catch (NoSuchElementException e) {
			throw new IllegalArgumentException();
		}
		
		// The default constructor has already created the Name object, so its parts can be set
		// directly.
		confp.getName().setFirstName(first);
		confp.getName().setLastName(last);
		confp.setDialInNumber(Phone.fromString(dialIn));
		confp.setNotes(notes);
		confp.setConferenceCode(confCode);
		// The account ID is parsed as a long, e.g. "42" gives 42L. Non-numeric
		// text, or a value outside long range, throws NumberFormatException.
		confp.setAccountID(Long.valueOf(accountID));
		
		return confp;
	}
}
