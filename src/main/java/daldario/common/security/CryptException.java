/*
 * Unchecked exception carrying an error code and message that getMessage renders as
 * "code:message"; the code-only constructor fills the message from a static table of two known
 * codes, else "unknown error!".
 */
package daldario.common.security;

import java.util.HashMap;
import java.util.Map;

public class CryptException extends RuntimeException
{
	private static final long serialVersionUID = 7813288212792430557L;

	private String m_strErrorCode;
    private String m_strMessage;
    
    private static Map<String, String> m_mapErrors = new HashMap<String, String>();
    
    static 
    {
    	m_mapErrors.put("CM-CRYPT-001", "Server key is invalidate! ");
    	m_mapErrors.put("CM-CRYPT-002", "Crypt algorithm is not supported!");
    }
    
    public CryptException(String strErrorCode, String strMessage)
    {       	    	
    	m_strErrorCode = strErrorCode;
    	m_strMessage = strMessage;
    }
    
    @Override
    public String getMessage()
    {
    	return m_strErrorCode + ":" + m_strMessage;
    }
    
    /**
     * Looks up the message for a known error code.
     *
     * @param strErrorCode
     */
    public CryptException(String strErrorCode)
    {     	    
    	this(strErrorCode, (m_mapErrors.containsKey(strErrorCode) ? m_mapErrors.get(strErrorCode) : "unknown error!"));
    }
    
    /**
     * Wrapping a cause leaves code and message null, so getMessage returns "null:null" rather than
     * the cause's text.
     */
    public CryptException(Throwable ex)
    {
        super(ex);
    }
}
