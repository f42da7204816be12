/*
 * Holds a numeric reason code and its text, and the text defaults through defaultIfEmpty to
 * "unknown reason". toString returns only the text, while toLoggerString returns "{code,text}".
 */
package daldario.atlas3ccl.protocol;

import daldario.util.ArgumentChecks;
import daldario.log.LoggerStringable;

public class Reason implements LoggerStringable 
{
	private final int m_iReason;
    private final String m_strReason;

    public Reason(int iReason, String strReason)
    {
        m_iReason = iReason;
        m_strReason = ArgumentChecks.defaultIfEmpty(strReason,"unknown reason");
    }
    public int getValue()
    {
        return m_iReason;
    }
    public String getString()
    {
        return m_strReason;
    }
    public String toString()
    {
        return m_strReason;
    }
	@Override
	public String toLoggerString() 
	{
		return "{" + m_iReason + ","+m_strReason +"}";
	}
}
