/*
 * Holds an e-mail address and a type label as two mutable strings, compares both fields with null
 * treated as a value of its own, and renders them as "type:address".
 */
package com.rendavo.android.mobileassistant.models;

public class Email {
	
	static final public String OTHER	= "Other";

	private String m_type;
	private String m_address;
	
	/**
	 * Starts both fields as empty strings rather than null, so toString on a fresh instance gives
	 * "" and liteEquals matches another default instance.
	 */
	public Email() {
		setType( new String() );
		setAddress( new String() );
	}
	
	public Email( String in_type, String in_address ) {
		setType( in_type );
		setAddress( in_address );
	}
	
	public void setType( String in_type ) {
		m_type = in_type;
	}
	public String getType() {
		return m_type;
	}
	
	public void setAddress( String in_address ) {
		m_address = in_address;
	}
	public String getAddress() {
		return m_address;
	}
	
	/**
	 * Equal when it is the same instance, or when address and type each match, with null matching
	 * only null; e.g. ("Other", null) equals ("Other", null) but not ("Other", "").
	 */
	public boolean liteEquals( Email in_email ) {
		if (this == in_email) {
			return true;
		}
		if (in_email == null) {
			return false;
		}

		if ( m_address == null ) {
			if ( in_email.getAddress() != null) {
				return false;
			}
		} else {
			if ( !m_address.equals( in_email.getAddress() ) ) {
				return false;
			}
		}


		if ( m_type == null ) {
			if ( in_email.getType() != null ) {
				return false;
			}
		} else {
			if ( !m_type.equals( in_email.getType() ) ) {
				return false;
			}
		}

		return true;
	}
	
	@Override
	public String toString() {
		return ( m_type != null ? m_type + ":" : "" ) + ( m_address != null ? m_address : "" );
	}
	
}
