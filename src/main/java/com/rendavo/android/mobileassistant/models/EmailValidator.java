package com.rendavo.android.mobileassistant.models;

import java.util.regex.Pattern;

/**
 * Checks that a string has the form of an e-mail address: local part, one "@", and a domain of
 * dot-separated labels ending in a label of two or more letters.
 */
public class EmailValidator {

    private static final Pattern EMAIL_PATTERN = Pattern.compile(
            "^[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * Returns true when the whole string is an e-mail address; null gives false.
     */
    public boolean validate(final String email) {
        return email != null && EMAIL_PATTERN.matcher(email).matches();
    }
}
