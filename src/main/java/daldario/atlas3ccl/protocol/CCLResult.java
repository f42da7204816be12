/*
 * Carries an error code, its text and an optional transaction id; code 0 means success.
 */
package daldario.atlas3ccl.protocol;

import daldario.util.StringUtil;

/**
 * Result to be returned from some method invocations.
 */

public class CCLResult {
    private int m_iError;
    private String m_strError;
    private Tid m_tid;

    /**
     * A null or empty text is replaced by a default: iError 0 gives "success" and any other code
     * "unknown error", so (tid, 3, "") reads "unknown error".
     */
    public CCLResult(Tid tid, int iError, String strError) {
        m_iError = iError;
        if (StringUtil.isNotEmpty(strError)) {
            m_strError = strError;
        } else {
            m_strError = iError == 0 ? "success" : "unknown error";
        }
        m_tid = tid;
    }

    public CCLResult() {
        m_iError = 0;
        m_strError = "success";
        m_tid = null;
    }

    public int getErrorCode() {
        return m_iError;
    }

    public void setErrorCode(int iError) {
        m_iError = iError;
    }

    public String getString() {
        return m_strError;
    }

    public void setString(String strError) {
        m_strError = strError;
    }

    /**
     * NOTE: may return 'null'
     *
     * @return transaction id
     */
    public Tid getTid() {
        return m_tid;
    }


    public void setTid(Tid tid) {
        m_tid = tid;
    }

    /**
     * Success depends only on the code; setString and setErrorCode can leave text and code
     * disagreeing.
     */
    public boolean isSuccess() {
        return m_iError == 0;
    }

    @Override
    public String toString() {
        return m_strError;
    }

}
