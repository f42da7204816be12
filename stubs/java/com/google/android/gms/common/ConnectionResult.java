// Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult (play-services-base, not
// served): the outcome of a GoogleApiClient connection.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;

public final class ConnectionResult {

    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
    public static final int SERVICE_VERSION_UPDATE_REQUIRED = 2;
    public static final int SERVICE_DISABLED = 3;
    public static final int SERVICE_INVALID = 9;

    private final int m_errorCode;
    private final PendingIntent m_resolution;

    public ConnectionResult(int errorCode) {
        this(errorCode, null);
    }

    public ConnectionResult(int errorCode, PendingIntent resolution) {
        m_errorCode = errorCode;
        m_resolution = resolution;
    }

    public boolean hasResolution() {
        return m_errorCode != SUCCESS && m_resolution != null;
    }

    public int getErrorCode() {
        return m_errorCode;
    }

    /** Starts the resolution (e.g. a sign-in) over activity; its result comes back with requestCode. */
    public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
        if (hasResolution()) {
            activity.startIntentSenderForResult(m_resolution.getIntentSender(), requestCode, null, 0, 0, 0);
        }
    }

    @Override
    public String toString() {
        // Shows the code as a number, whereas Play services' toString names it (e.g. SUCCESS) and
        // adds a message.
        return "ConnectionResult{statusCode=" + m_errorCode + ", resolution=" + m_resolution + "}";
    }
}
