/*
 * Holds a mutable label and value string pair plus an integer entry type, which is REAL_ENTRY
 * unless the three-argument constructor or setEntryType sets FAKE_ENTRY or another value.
 */
package com.rendavo.android.mobileassistant.models;

/**
 * Used to store a label and value.
 */
public class LabelValueObject {
	private String m_label;
	private String m_value;

	public static final int FAKE_ENTRY = 0;
	public static final int REAL_ENTRY = 1;
	private int m_entryType = REAL_ENTRY;
	
	/**
	 * Starts both strings empty rather than null, so the comparators' equals and compareTo calls
	 * on them do not throw.
	 */
	public LabelValueObject() {
		setLabel(new String());
		setValue(new String());
	}
	
	public LabelValueObject(String label, String value) {
		setLabel(label);
		setValue(value);
	}
	
	public LabelValueObject(String label, String value, int entryType) {
		setLabel(label);
		setValue(value);
		setEntryType(entryType);
	}
	
	public void setValue(String value) {
		m_value = value;
	}
	
	public String getValue() {
		return m_value;
	}
	
	public void setLabel(String label) {
		m_label = label;
	}
	
	public String getLabel() {
		return m_label;
	}
	
	public void setEntryType(int type) {
	    m_entryType = type;
	}
	
	public int getEntryType() {
	    return m_entryType;
	}
}
