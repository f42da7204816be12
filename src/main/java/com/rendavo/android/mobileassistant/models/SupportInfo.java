/*
 * Groups a country name, an email address and a list of Phone entries. The three-argument
 * constructor and setPhones store the given list itself, so later changes through either reference
 * are shared.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.ArrayList;
import java.util.List;

public class SupportInfo {

	public SupportInfo() {
		
		m_countryName = new String();
		m_email = new String();
		m_phones = new ArrayList<Phone>();
		
	}
	
	public SupportInfo(String strName, String strMail) {
		
		this(strName, strMail, new ArrayList<Phone>());
		
	}
	
	public SupportInfo(final String strName, final String strMail, final List<Phone> listPhones) {
		
		m_countryName = strName;
		m_email = strMail;
		m_phones = listPhones;
		
	}

	public String getCountryName() {
		return m_countryName;
	}
	
	public void setCountryName(final String name) {
		m_countryName = name;
	}
	
	public String getEmail() {
		return m_email;
	}
	
	public void setEmail(final String email) {
		m_email = email;
	}
	
	public List<Phone> getPhones() {
		return m_phones;
	}
	
	public void setPhones(final List<Phone> phones) {
		m_phones = phones;
	}
	
	public boolean addPhone(final Phone phone) {
		// Refuses null and phones already in the list. Phone does not override equals, so contains
		// compares references, and two Phones with the same values can both be added.
		if (phone != null && m_phones != null && !m_phones.contains(phone))
			return m_phones.add(phone);
		
		return false;
	}
	
	public boolean removePhone(final Phone phone) {
		
		boolean bResult = false;
		
		if (phone != null) {
			bResult = m_phones.remove(phone);
		}
		
		return bResult;
	}
	
	// Members
	String m_countryName;
	String m_email;
	List<Phone> m_phones;
	
}
