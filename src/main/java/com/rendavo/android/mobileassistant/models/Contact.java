package com.rendavo.android.mobileassistant.models;

import java.util.Iterator;
import java.util.Vector;

/**
 * A contact made of a Name, a primary Phone and Email,
 * and lists of further phones and emails
 */
public class Contact {
	private Name m_name;
	private Phone m_phone;
	private Vector<Phone> m_phones;
	private Email m_email;
	private Vector<Email> m_emails;
	/**
	 * Stays -1 until setMeetingID is called.
	 */
	private long m_meetingID = -1;
	
	/**
	 * Default constructor
	 */
	public Contact(){
		// Both lists start empty, not null, so the add methods work on a new contact.
		setName(new Name());
		setPhone(new Phone());
		setEmail(new Email());
		m_emails = new Vector<Email>();
		m_phones = new Vector<Phone>();
	}
	
	/**
	 * Constructor
	 * @param name		A Name object that describes the name of the contact
	 * @param phone		A Phone object for the primary phone number of the contact
	 * @param email		An Email object for the primary email address of the contact
	 */
	public Contact(Name name, Phone phone, Email email){
		setName(name);
		setPhone(phone);
		setEmail(email);
		m_emails = new Vector<Email>();
		m_phones = new Vector<Phone>();
	}
	
	/**
	 * Sets the name of this contact
	 * @param name	A Name object that describes the name of the contact
	 */
	public void setName(Name name){
		m_name = name;
	}
	
	/**
	 * Gets the name of this contact
	 * @return	A Name object for the name of the contact
	 */
	public Name getName(){
		return m_name;
	}
	
	/**
	 * Sets the primary phone number of this contact
	 * @param phone	A Phone object for the primary phone number of the contact
	 */
	public void setPhone(Phone phone){
		m_phone = phone;
	}
	
	/**
	 * Gets the primary phone number of this contact
	 * @return	A Phone object for the primary phone number of the contact
	 */
	public Phone getPhone(){
		return m_phone;
	}
	
	/**
	 * Sets the primary email address of this contact
	 * @param email	An Email object for the primary email address of the contact
	 */
	public void setEmail(Email email){
		m_email = email;
	}
	
	/**
	 * Gets the primary email address of this contact
	 * @return	An Email object for the primary email address of the contact
	 */
	public Email getEmail(){
		return m_email;
	}
	
	/**
	 * Sets the emails vector
	 * @param vec A vector of Email objects that relate to the contact 
	 */
	public void setEmails(Vector<Email> vec){
		m_emails = vec;
	}
	
	/**
	 * Gets the emails vector
	 * @return A vector of Email objects that relate to the contact
	 */
	public Vector<Email> getEmails(){
		return m_emails;
	}
	
	/**
	 * Adds an email object to the list
	 * @param email	the Email to add
	 * @return true if the list was changed
	 */
	public boolean setEmailToList(Email email){
		return m_emails.add(email);
		
	}
	
	/**
	 * Sets the meeting ID 
	 * @param value The meeting ID to set
	 */
	public void setMeetingID(long value) {
		m_meetingID = value;
	}
	
	public long getMeetingID() {
		return m_meetingID;
	}
	
	/**
	 * Sets the phones vector
	 * @param vec A vector of Phones objects that relate to the contact 
	 */
	public void setPhones(Vector<Phone> vec){
		m_phones = vec;
	}
	
	/**
	 * Gets the phones vector
	 * @return A vector of Phone objects that relate to the contact
	 */
	public Vector<Phone> getPhones(){
		return m_phones;
	}
	
	public boolean setPhoneToList(Phone phone){
		return m_phones.add(phone);
		
	}
	
	

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash covers the name alone, as equals compares only the names.
		result = prime * result + ((m_name == null) ? 0 : m_name.hashCode());
		return result;
	}


	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null || !obj.getClass().equals(this.getClass()))
			return false;
		Contact other = (Contact) obj;
		
		// Only the names are compared, using Name.equals. Phones and emails are compared by
		// liteEquals instead.
		return this.getName().equals(other.getName());
		
		
	}
	

	/**
	 * Compares the primary email and phone, the email and phone lists
	 * and the text of the name
	 * @param l	the contact to compare with
	 * @return true if all of these match
	 */
	public boolean liteEquals(Contact l){
		if (this == l)
			return true;
		if (l == null)
			return false;
		if (m_email == null) {
			if (l.getEmail() != null)
				return false;
		} else if (!m_email.equals(l.getEmail()))
			return false;
		if (m_emails == null) {
			if (l.getEmails() != null)
				return false;
		} else if (!compareEmails(l.getEmails()))
			return false;
		if (m_name == null) {
			if (l.m_name != null)
				return false;
		} else if (!m_name.toString().equals(l.getName().toString()))
			return false;
		if (m_phone == null) {
			if (l.getPhone() != null)
				return false;
		} else if (!m_phone.equals(l.getPhone()))
			return false;
		if (m_phones == null) {
			if (l.m_phones != null)
				return false;
		} else if (!comparePhones(l.getPhones()))
			return false;
		return true;
	}


	/**
	 * True when the sizes match and every own phone has a valueEquals match in the other vector.
	 * Matches are not paired off. Two empty vectors give false, because the flag is never set.
	 */
	private boolean comparePhones(Vector<Phone> vector) {

		if((vector.size() == m_phones.size())){
			boolean valuesEqual = false;
			for(Phone p:m_phones) {
				for(Phone q: vector) {
					if(p.valueEquals(q)){
						valuesEqual = true;
						break;
					}
					else{
						valuesEqual = false;
						continue;
					}
				}
				if(!valuesEqual)
					break;
				else
					continue;
			}
			return valuesEqual;
		}
			return false;
	}


	/**
	 * Same rule as comparePhones but uses Email.liteEquals. Two empty vectors also give false
	 * here.
	 */
	private boolean compareEmails(Vector<Email> vector) {

		if((vector.size() == m_emails.size())){
			boolean valuesEqual = false;
			for(Email p:m_emails) {
				for(Email q: vector) {
					if(p.liteEquals(q)){
						valuesEqual = true;
						break;
					}
					else{
						valuesEqual = false;
						continue;
					}
				}
				if(!valuesEqual)
					break;
				else
					continue;
			}
			return valuesEqual;
		}
			return false;
	}


	/**
	 * 
	 * @return contact's name, email or phone number
	 * according to available data
	 */
	public String getDisplayName() {
		// Falls back in order: name text, then email address, then the phone in UI form. Returns
		// "" if none of them is present.
		if (m_name != null && m_name.toString().length() > 0)
		{
			return m_name.toString();
		}
		if (m_email != null && m_email.getAddress().length() > 0)
		{
			return m_email.getAddress();
		}
		if (m_phone != null && m_phone.getNumber().length() > 0)
		{
			return m_phone.toUIString();
		}
		return "";
	}
	
	@Override
	public String toString() {
		// Each extra phone is followed by a comma, and the primary phone comes last, e.g. "A,B,"
		// then the primary.
		String phones = "";
		if(m_phones != null && m_phones.size() > 0) {
			Iterator<Phone> it = m_phones.iterator();
			while(it.hasNext()) {
				phones+=it.next().toString() + ",";
			}
		}
		
		return "contact name=" + getDisplayName() +" phone=" + phones + (m_phone != null ? m_phone.toString() : "") + " email = " + (m_email != null ? m_email.toString() : "");
	}

}
