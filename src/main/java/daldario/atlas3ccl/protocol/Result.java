/*
 * Immutable outcome of an operation: a numeric code where 0 means success, a message, and the id
 * of the client session it came from.
 */
package daldario.atlas3ccl.protocol;

import daldario.log.LoggerStringable;
import daldario.util.StringUtil;

public class Result implements LoggerStringable
{
	private final int m_iError;
	private final String m_strError;
	private final String m_csid;
	
	/**
	 * When StringUtil.isNotEmpty rejects the message, it defaults to "success" for code 0 and
	 * "unknown error" for any other code.
	 */
	public Result(int iError, String strError, String csid)
	{
		m_iError = iError;
		if (StringUtil.isNotEmpty(strError))
		{
			m_strError = strError;
		}
		else
		{
			m_strError = (iError == 0 ? "success" : "unknown error");
		}
		m_csid = csid;
	}
	
	public int getValue() { return m_iError; }
	public String getString() { return m_strError; }
	public boolean isSuccess() { return m_iError == 0; }

	/**
	 * @return the csid
	 */
	public String getSourceClientSessionId()
	{
		return m_csid;
	}
	
	@Override
	public String toString()
	{
		return m_strError;
	}
	
	@Override
	public String toLoggerString()
	{
		// Pairs code and message for logs, e.g. {3,unknown error}.
		return "{" + m_iError + "," + m_strError + "}";
	}
	
}
