/*
 * Holds a billing reference's name and code plus two local identifiers, and supports value
 * comparison and a delimited text round trip. serialize writes name, code and row ID in that
 * order. deserialize reads the same three tokens back and leaves the account ID at -1.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class BillingReference {

    private Name m_name;
    private String m_referenceCode;

    /**
     * Both IDs stay -1 until a setter or the copy constructor assigns them.
     */
    private long m_id = -1; //Note: used locally as row identifier.
    private long m_accountID = -1; //to associate with an account.

    public BillingReference() {
        setName(new Name());
        setReferenceCode(new String());
    }

    public BillingReference(BillingReference instance) {
        // A null source leaves the name and code null and both IDs at -1.
        if (instance != null) {
            m_name = new Name(instance.getName());
            m_referenceCode = new String(instance.getReferenceCode());
            m_id = instance.getID();
            m_accountID = instance.getAccountID();
        }
    }

    public BillingReference(Name name, String referenceCode) {
        this.setName(name);
        this.setReferenceCode(referenceCode);
    }

    public BillingReference(Name name, String referenceCode, long accountID) {
        this.setName(name);
        this.setReferenceCode(referenceCode);
        this.setAccountID(accountID);
    }

    public void setName(Name name) { m_name = name; }
    public Name getName() { return m_name; }

    public void setReferenceCode(String referenceCode) { m_referenceCode = referenceCode; }
    public String getReferenceCode() { return m_referenceCode; }

    public void setID(long id) { m_id = id; }
    public long getID() { return m_id; }

    public void setAccountID(long accountID) { m_accountID = accountID; }
    public long getAccountID() { return m_accountID; }

	/**
	 * Two references match when their names match by Name.valueEquals and their codes match by
	 * equals, with null matching only null on each side; the row ID and account ID are ignored.
	 */
	public boolean valuesEqual(BillingReference other) {
        //Note: m_id not considered; only comparing values, not whether the same row in the db.

        boolean equal;

        if (this == other) //optimization to avoid name checks if possible.
            equal = true;
        else if (other == null)
            equal = false;
        else {
            if (m_name == null) {
                if (other.getName() == null)
                    equal = true;
                else
                    equal = false;
            }
            else {
                equal = m_name.valueEquals(other.getName());
            }
            if (equal) {
                if (m_referenceCode == null) {
                    if (other.getReferenceCode() == null)
                        equal = true;
                    else
                        equal = false;
                }
                else
                    equal = m_referenceCode.equals( other.getReferenceCode() );
            }
        }
        return equal;
	}
	
    public String serialize(String delimiter) {
        String output = "";
        // The name is appended through its string form; with delimiter "," and code ABC at row 7,
        // the result ends in ",ABC,7".
        output += getName() + delimiter;
        output += getReferenceCode() + delimiter;
        output += getID();

        return output;
    }

    public static BillingReference deserialize(Enumeration<String> input) {
        BillingReference output = new BillingReference();
        String name = "", refCode = "", id = "";
        try {
            name = input.nextElement();
            refCode = input.nextElement();
            id = input.nextElement();
        }
        catch (NoSuchElementException nsee) {
            throw new IllegalArgumentException();
        }

        // The whole name token becomes the first name, with an empty last name.
        output.setName(new Name(name, ""));
        output.setReferenceCode(refCode);
        // A non-numeric ID token makes Long.valueOf throw NumberFormatException.
        output.setID(Long.valueOf(id));

        return output;
    }

}
