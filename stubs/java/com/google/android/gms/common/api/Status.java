// Stand-in for Google Play services' com.google.android.gms.common.api.Status (play-services-basement, not served):
// the outcome of an API call; codes as CommonStatusCodes (0 success, 8 internal error, 17 API not connected).
package com.google.android.gms.common.api;

public final class Status {

    public static final Status RESULT_SUCCESS = new Status(0);

    private final int m_statusCode;
    private final String m_statusMessage;

    public Status(int statusCode) {
        this(statusCode, null);
    }

    public Status(int statusCode, String statusMessage) {
        m_statusCode = statusCode;
        m_statusMessage = statusMessage;
    }

    public boolean isSuccess() {
        return m_statusCode <= 0;
    }

    public Status getStatus() {
        return this;
    }

    public String getStatusMessage() {
        return m_statusMessage;
    }

    @Override
    public String toString() {
        return "Status{statusCode=" + m_statusCode + ", message=" + m_statusMessage + "}";
    }
}
