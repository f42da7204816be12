/*
 * Provides the current password and whether access is locked.
 */
package com.rendavo.android.mobileassistant.models;

public interface PasswordProvider {
    public String getPassword();

    public boolean isLocked();

}
