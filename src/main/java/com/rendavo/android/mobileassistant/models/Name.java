package com.rendavo.android.mobileassistant.models;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A first and last name. Either part may be null when copied from a null Name.
 */
public class Name {

    private String m_firstName = null;

    private String m_lastName = null;

    public Name() {
        setFirstName(new String());
        setLastName(new String());
    }

    /**
     * Splits on single spaces. The first token is the first name, and the rest are rejoined with
     * one space, so "Ann Marie Lee" gives "Ann" and "Marie Lee". A string of only spaces splits
     * into no tokens, giving two empty parts. A null argument throws.
     */
    public Name(final String name) {
        final String[] nameParts = name.split(" ");
        if (nameParts.length > 0) {
            setFirstName(nameParts[0]);
        } else {
            setFirstName(new String());
        }

        String lastName = new String();
        for (int i = 1; i < nameParts.length; ++i) {
            lastName += (nameParts[i]);
            if ((i + 1) < nameParts.length) {
                lastName += " ";
            }
        }
        setLastName(lastName);
    }

    /**
     * Create a name instance after removing every occurrence of a non-digit character followed by
     * "2" and four more digits (plus any whitespace after them), then trimming the result
     *
     * @param name text to strip the numerics from
     */
    public static Name byFilteringNumeric(String name) {
        StringBuffer sb = new StringBuffer();
        // The non-digit before the "2" is removed too, so "Ann Lee 21234" becomes "Ann Lee" after
        // trim.
        Pattern p = Pattern.compile("\\D2\\d{4}\\s*");
        Matcher m = p.matcher(name);
        while (m.find()) {
            m.appendReplacement(sb, "");
        }
        m.appendTail(sb);
        return new Name(sb.toString().trim());
    }

    public Name(final String firstName, final String lastName) {
        setFirstName(firstName);
        setLastName(lastName);
    }

    /**
     * A null source leaves both parts null, unlike the no-argument constructor, which uses empty
     * strings.
     */
    public Name(Name n) {
        if (n != null) {
            m_firstName = n.getFirstName() == null ? null : new String(n.getFirstName());
            m_lastName = n.getLastName() == null ? null : new String(n.getLastName());
        }
    }

    /**
     * Null and empty parts count the same.
     */
    public boolean isEmpty() {
        if ((m_firstName == null || m_firstName.length() == 0) && (m_lastName == null || m_lastName.length() == 0)) {
            return true;
        }

        return false;
    }

    public void setFirstName(final String firstName) {
        m_firstName = firstName;
    }

    public String getFirstName() {
        return m_firstName;
    }

    public void setLastName(final String lastName) {
        m_lastName = lastName;
    }

    public String getLastName() {
        return m_lastName;
    }

    /**
     * Adds the separating space only when both parts are non-empty. Never returns null.
     */
    @Override
    public String toString() {
        if (m_lastName != null && m_lastName.length() > 0) {
            if (m_firstName != null && m_firstName.length() > 0) {
                return m_firstName + " " + m_lastName;
            } else {
                return m_lastName;
            }
        } else {
            if (m_firstName != null && m_firstName.length() > 0) {
                return m_firstName;
            } else {
                return new String();
            }
        }
    }

    /**
     * @param other name to compare with
     * @return true if both first and last name are the same
     */
    public boolean valueEquals(Name other) {
        if (this == other) {
            return true;
        }
        if (other == null) {
            return false;
        }
        if (m_firstName == null) {
            if (other.getFirstName() != null) {
                return false;
            }
        } else if (!m_firstName.equals(other.getFirstName())) {
            return false;
        }
        if (m_lastName == null) {
            if (other.getLastName() != null) {
                return false;
            }
        } else if (!m_lastName.equals(other.getLastName())) {
            return false;
        }
        return true;
    }

    /**
     * Construct and return a new name that is the same as this one but with the first
     * non-digit character followed by "2" and four more digits (plus trailing whitespace) removed
     *
     * @return the trimmed name
     */
    public Name trimNumericFromName() {
        // Re-splits the joined text, so a first name containing a space ends up partly in the last
        // name.
        String newNameStr = this.toString().replaceFirst("\\D2\\d{4}\\s*", "");
        return new Name(newNameStr);
    }

}
