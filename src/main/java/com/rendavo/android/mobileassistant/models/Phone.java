/*
 * Holds one phone entry made of a label, a country code and a number, and normalizes each value in
 * its setter: values are trimmed, and the country code is cut down to digits. It renders the entry
 * in several string forms. toString joins up to three parts with "~#", and fromString reads those
 * layouts back by token count, while the String constructor assigns tokens by position instead.
 * formattedDialInNumber and formattedCountryCode feed toUIString, while toDialString and
 * toPartialFormat build dial strings straight from the stored fields.
 */
package com.rendavo.android.mobileassistant.models;

import com.rendavo.android.mobilemeet.R;

public class Phone {

    public static final String PHONE_SEPARATOR = "!#";
    public static final String PHONE_INNER_SEPARATOR = "~#";
    public static final String HOME_LABEL = AppClass.getInstance().getResources().getString(R.string.Home);
    public static final String MOBILE_LABEL = AppClass.getInstance().getResources().getString(R.string.txtMobile);
    public static final String WORK_LABEL = AppClass.getInstance().getResources().getString(R.string.txtWork);
    public static final String OTHER_LABEL = AppClass.getInstance().getResources().getString(R.string.txtOther);
    private String m_label;
    private String m_countryCode;
    private String m_number;

    public Phone() {
        // Starts every field as an empty string rather than null, so the length checks in
        // toDialString and toPartialFormat can run.
        this(new String(), new String(), new String());
    }

    /**
     * Leaves the country code unset, so it stays null; toDialString and toPartialFormat call
     * length() on it and need a non-null code.
     */
    public Phone(String label, String number) {
        setLabel(label);
        setNumber(number);
    }

    public Phone(String label, String countryCode, String number) {
        setLabel(label);
        setCountryCode(countryCode);
        setNumber(number);
    }

    public Phone(Phone phone) {
        // A null source returns at once, leaving all three fields null.
        if (phone == null)
            return;

        setLabel(new String(phone.getLabel()));
        setCountryCode(new String(phone.getCountryCode()));
        setNumber(new String(phone.getNumber()));
    }

    public Phone(final String phoneString) {
        m_label = "";
        m_number = "";
        m_countryCode = "";

        // Tokens fill label, country code and number in that order, and any past the third are
        // ignored; a lone token becomes the label, unlike fromString, which reads it as the
        // number. The split has no limit, so trailing empty tokens are dropped: "Home~#1~#" sets
        // label "Home" and code "1" and keeps the preset empty number.
        String[] tokens = phoneString.split(PHONE_INNER_SEPARATOR);
        for (int i = 0; i < tokens.length; ++i) {
            switch (i) {

                case 0:
                    setLabel(tokens[i]);
                    break;

                case 1:
                    setCountryCode(tokens[i]);
                    break;

                case 2:
                    setNumber(tokens[i]);
                    break;

            }
        }
    }

    public boolean isValidNumber() {
        return validatePhoneNumber();
    }

    public boolean validateCountryCode() {
        if (m_countryCode == null || m_countryCode.length() == 0) {
            return false;
        }

        // setCountryCode has already stripped non-digits, so any non-empty code passes; "+44" is
        // stored as "44".
        return m_countryCode.matches("[0-9]+");
    }

    public boolean validatePhoneNumber() {
        if (m_number == null || m_number.length() == 0) {
            return false;
        }

        // Allows an optional leading "+", then a digit or parenthesis, then digits, hyphens,
        // parentheses and spaces: "+1 (415) 555-1234" and "555-1234" pass, "-5551234" and
        // "555.1234" fail.
        return m_number.matches("[\\+]?[0-9()]+[0-9\\-() ]*");
    }

    public boolean validateLabel() {
        return (m_label != null && m_label.length() != 0);
    }

    public void setLabel(String label) {
        m_label = (label != null) ? label.trim() : label;
    }

    public String getLabel() {
        return m_label;
    }

    public void setCountryCode(String countryCode) {
        // Trims, then deletes every run of non-digits, so " +1 " becomes "1" and "+" becomes an
        // empty string.
        m_countryCode = (countryCode != null) ? countryCode.trim().replaceAll("\\D+", "") : countryCode;
    }

    public String getCountryCode() {
        return m_countryCode;
    }

    public void setNumber(String number) {
        if (number != null) {
            number = number.trim();
            m_number = number;
        }
        else {
            m_number = null;
        }
    }

    public String getNumber() {
        return m_number;
    }

    @Override
    public String toString() {
        String phoneDataString = new String();

        // With a label all three parts are written ("Work~#44~#5551234"); without one the label
        // slot is dropped ("44~#5551234"), and with neither label nor code only the number is
        // returned.
        if (m_label != null && m_label.length() > 0) {
            phoneDataString = m_label + PHONE_INNER_SEPARATOR
                              + m_countryCode + PHONE_INNER_SEPARATOR
                              + m_number;
        }
        else if (m_countryCode != null && m_countryCode.length() > 0) {
            phoneDataString = m_countryCode + PHONE_INNER_SEPARATOR + m_number;
        }
        else {
            phoneDataString = m_number;
        }

        return phoneDataString;
    }


    public String formattedDialInNumber() {

        if (validatePhoneNumber()) {


            // Only numbers of exactly ten characters with no code, an empty code or code "1" go
            // through the rules below; any other valid number is returned unchanged.
            boolean isUSPhoneNumberFormat = m_number.length() == 10 &&
                                            (m_countryCode == null || m_countryCode.equals("1") || m_countryCode.equals(""));

            if (isUSPhoneNumberFormat) {

                char firstNumber = m_number.charAt(0);

                if (firstNumber == '0' || firstNumber == '1') {
                    // 0XXXXXXXXX or 1XXXXXXXXX: left as is
                    return m_number;
                }

                char secondNumber = m_number.charAt(1);

                if (secondNumber == '9') {
                    // X9XXXXXXXX: left as is
                    return m_number;
                }

                char thirdNumber = m_number.charAt(2);

                // For "8005551234" the second and third digits match but the first is 8, so it
                // falls through to "(800) 555-1234"; "4155551234" becomes "(415) 555-1234".
                if ((secondNumber == thirdNumber) && (firstNumber != '8')) {
                    // Equal second and third digits (unless the first is 8): left as is
                    return m_number;
                }

                // Otherwise use (XXX) XXX-XXXX justify method
                return "(" + m_number.substring(0, 3) + ") "
                       + m_number.substring(3, 6) + "-"
                       + m_number.substring(6);

            }


            return m_number;

        }

        return "";

    }

    public String formattedCountryCode() {

        if (validateCountryCode()) {
            // A code of "44" gives "+44"; an invalid code gives an empty string.
            return "+" + m_countryCode;
        }

        return "";

    }

    public String toUIString() {
        String uiPhoneString = "";

        // Both valid gives for example "+1 (415) 555-1234"; a valid number alone gives its
        // formatted form; otherwise the raw stored number is returned, which may be empty or null.
        if (validateCountryCode() && validatePhoneNumber()) {
            uiPhoneString = this.formattedCountryCode() + " " + this.formattedDialInNumber();
        }
        else if (validatePhoneNumber()) {
            uiPhoneString = this.formattedDialInNumber();
        }
        else {
            uiPhoneString = m_number;
        }

        return uiPhoneString;
    }

    public String toDialString() {
        String phoneDataString = new String();

        // A four-digit code starting with 1 keeps "+1-" and prefixes its other three digits to the
        // number: code "1876" and number "5551234" give "+1-8765551234". Other codes give
        // "+44-5551234", and no code gives the bare number.
        if (m_countryCode.length() == 4 && m_countryCode.startsWith("1")) {
            String tmpCountryCode = m_countryCode.replaceFirst("1", "");
            phoneDataString = "+1-" + tmpCountryCode + m_number;
        }
        else if (m_countryCode.length() > 0) {
            phoneDataString = "+" + m_countryCode + "-" + m_number;
        }
        else {
            phoneDataString = m_number;
        }

        return phoneDataString;
    }

    public String toAutoSyncString() {
        return m_number;
    }

    public String toPartialFormat() {
        String phoneDataString = new String();

        if (m_countryCode.length() > 0) {
            phoneDataString = "+" + m_countryCode + " " + m_number;
        }
        else {
            phoneDataString = m_number;
        }

        return phoneDataString;
    }

    public boolean valueEquals(final Phone phone) {
        if (this == phone) {
            return true;
        }
        if (phone == null) {
            return false;
        }
        // Compares code, label and number, with null equal only to null; Phone does not override
        // equals, so this is the class's only value comparison.
        if (m_countryCode == null) {
            if (phone.getCountryCode() != null) {
                return false;
            }
        }
        else if (!m_countryCode.equals(phone.getCountryCode())) {
            return false;
        }
        if (m_label == null) {
            if (phone.getLabel() != null) {
                return false;
            }
        }
        else if (!m_label.equals(phone.getLabel())) {
            return false;
        }
        if (m_number == null) {
            if (phone.getNumber() != null) {
                return false;
            }
        }
        else if (!m_number.equals(phone.getNumber())) {
            return false;
        }

        return true;
    }

    /**
     * One token is a number, two are code and number, three are label, code and number, and more
     * than three throw. Trailing empty strings are kept as tokens, so "Home~#1~#" gives an empty
     * number.
     */
    public static Phone fromString(final String phoneStr) {
        final String[] tokens = phoneStr.split(Phone.PHONE_INNER_SEPARATOR, -1);

        if (tokens.length == 0) {
            return new Phone();
        }

        if (tokens.length == 1) {
            final String phone = tokens[0];
            // Label and code are set to empty strings, not null.
            return new Phone("", "", phone);
        }

        if (tokens.length == 2) {
            final String code = tokens[0];
            final String phone = tokens[1];
            return new Phone("", code, phone);
        }

        if (tokens.length == 3) {
            final String label = tokens[0];
            final String code = tokens[1];
            final String phone = tokens[2];
            return new Phone(label, code, phone);
        }

        throw new IllegalArgumentException(phoneStr);
    }

}
