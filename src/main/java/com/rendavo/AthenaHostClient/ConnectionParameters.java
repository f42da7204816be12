/*
 * Holds the settings for one connection as an immutable value: target server, connection mode, SSL
 * flag, auth token, socket and HTTP send and receive timeouts, and a certificates file path.
 * startSession receives it whole. Getters expose each field, and toString renders all of them.
 */
package com.rendavo.AthenaHostClient;

public final class ConnectionParameters {

    /**
     * Fields are final but package-private, so code in this package can read them without the
     * getters.
     */
    final String mStrTargetServer;

    final ConnectionMode mNConnectionMode;

    final boolean mBSSL;

    final String mStrAuthToken;

    final int mNSocketSendTimeout;

    final int mNSocketReceiveTimeout;

    final int mNHttpSendTimeout;

    final int mNHttpReceiveTimeout;

    final String mStrCertificatesFile;

    /**
     * Stores every argument as given, with no null, range or consistency checks, so a null mode or
     * a negative timeout is accepted.
     */
    public ConnectionParameters(
            String strTargetServer,
            ConnectionMode nConnectionMode,
            boolean bSSL,
            String strAuthToken,
            int nSocketSendTimeout,
            int nSocketReceiveTimeout,
            int nHttpSendTimeout,
            int nHttpReceiveTimeout,
            String strCertificatesFile) {
        this.mStrTargetServer = strTargetServer;
        this.mNConnectionMode = nConnectionMode;
        this.mBSSL = bSSL;
        this.mStrAuthToken = strAuthToken;
        this.mNSocketSendTimeout = nSocketSendTimeout;
        this.mNSocketReceiveTimeout = nSocketReceiveTimeout;
        this.mNHttpSendTimeout = nHttpSendTimeout;
        this.mNHttpReceiveTimeout = nHttpReceiveTimeout;
        this.mStrCertificatesFile = strCertificatesFile;
    }

    /**
     * The getters only return stored values; nothing is computed or copied.
     */
    public String getStrTargetServer() {
        return mStrTargetServer;
    }

    public ConnectionMode getNConnectionMode() {
        return mNConnectionMode;
    }

    public boolean getBSSL() {
        return mBSSL;
    }

    public String getStrAuthToken() {
        return mStrAuthToken;
    }

    public int getNSocketSendTimeout() {
        return mNSocketSendTimeout;
    }

    public int getNSocketReceiveTimeout() {
        return mNSocketReceiveTimeout;
    }

    public int getNHttpSendTimeout() {
        return mNHttpSendTimeout;
    }

    public int getNHttpReceiveTimeout() {
        return mNHttpReceiveTimeout;
    }

    public String getStrCertificatesFile() {
        return mStrCertificatesFile;
    }

    @Override
    public String toString() {
        // Every field appears in declaration order, the auth token included, separated by commas
        // without spaces. Null strings render as null, and a true SSL flag renders as mBSSL=true.
        return "ConnectionParameters{" +
                "mStrTargetServer=" + mStrTargetServer + "," +
                "mNConnectionMode=" + mNConnectionMode + "," +
                "mBSSL=" + mBSSL + "," +
                "mStrAuthToken=" + mStrAuthToken + "," +
                "mNSocketSendTimeout=" + mNSocketSendTimeout + "," +
                "mNSocketReceiveTimeout=" + mNSocketReceiveTimeout + "," +
                "mNHttpSendTimeout=" + mNHttpSendTimeout + "," +
                "mNHttpReceiveTimeout=" + mNHttpReceiveTimeout + "," +
                "mStrCertificatesFile=" + mStrCertificatesFile +
                "}";
    }

}
