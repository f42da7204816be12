/*
 * Holds the user name, password, NTLMv1 flag, host and port for a proxy, set once by the
 * constructor and read back through getters. The fields are final and package-private, so code in
 * the same package can also read them directly.
 */
package com.rendavo.AthenaHostClient;

public final class ProxyCredentials {

    final String mStrUserName;
    final String mStrPassword;
    final boolean mBIsNTLMv1;
    final String mStrHost;
    final int mNPort;

    /**
     * Stores each argument exactly as given, with no null or range checks, so a null name or an
     * out-of-range port passes through unchanged.
     */
    public ProxyCredentials(String strUserName, String strPassword, boolean bIsNTLMv1, String strHost, int nPort) {
        mStrUserName = strUserName;
        mStrPassword = strPassword;
        mBIsNTLMv1 = bIsNTLMv1;
        mStrHost = strHost;
        mNPort = nPort;
    }

    public String getStrUserName() {
        return mStrUserName;
    }

    public String getStrPassword() {
        return mStrPassword;
    }

    public boolean getBIsNTLMv1() {
        return mBIsNTLMv1;
    }

    public String getStrHost() {
        return mStrHost;
    }

    public int getNPort() {
        return mNPort;
    }

    @Override
    public String toString() {
        // Builds a single-line text of all five fields in declaration order, each as name=value.
        return "ProxyCredentials" + "{" + "mStrUserName=" + mStrUserName + ",mStrPassword=" + mStrPassword + ",mBIsNTLMv1=" + mBIsNTLMv1 + ",mStrHost=" + mStrHost + ",mNPort=" + mNPort + "}";
    }

}
