/*
 * Unchecked exception with a message and optional cause, thrown when a token string is malformed.
 */
package daldario.common.security;

public class CryptServerException extends RuntimeException 
{
	private static final long serialVersionUID = 7813288212792430557L;

    public CryptServerException(String strMessage)
    {     	    
    	super(strMessage);
    }
    
    public CryptServerException(String strMessage, Throwable ex)
    {
        super(strMessage, ex);
    }
}
