/*
 * Holds the fields of one dial-in number entry, each a plain string with a getter and setter and
 * no checks, so every field stays null until its setter is called.
 */
package com.rendavo.android.mobileassistant.models;

public class DialinNumberResponse {
	
	private String m_countryCode;
	private String m_type;
	private String m_phoneNumber;
	/**
	 * Stored separately from m_phoneNumber; neither setter derives or updates the other.
	 */
	private String m_formattedPhoneNumber;
	private String m_country;
	private String m_city;
	private String m_numberPrefix;
	
	
	
	
	public String getCountryCode() {
		return m_countryCode;
	}
	public void setCountryCode(String m_countryCode) {
		this.m_countryCode = m_countryCode;
	}
	public String getType() {
		return m_type;
	}
	public void setType(String m_type) {
		this.m_type = m_type;
	}
	public String getPhoneNumber() {
		return m_phoneNumber;
	}
	public void setPhoneNumber(String m_phoneNumber) {
		this.m_phoneNumber = m_phoneNumber;
	}
	public String getFormattedPhoneNumber() {
		return m_formattedPhoneNumber;
	}
	public void setFormattedPhoneNumber(String m_formattedPhoneNumber) {
		this.m_formattedPhoneNumber = m_formattedPhoneNumber;
	}
	public String getCountry() {
		return m_country;
	}
	public void setCountry(String m_country) {
		this.m_country = m_country;
	}
	public String getCity() {
		return m_city;
	}
	public void setCity(String m_city) {
		this.m_city = m_city;
	}
	public String getNumberPrefix() {
		return m_numberPrefix;
	}
	public void setNumberPrefix(String m_numberPrefix) {
		this.m_numberPrefix = m_numberPrefix;
	}

}
