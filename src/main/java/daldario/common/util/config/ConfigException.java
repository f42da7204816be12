package daldario.common.util.config;

/**
 * An exception used to express an error that occurred when trying to parse and configuration
 * file.
 */
public class ConfigException extends Exception
{
	/**
	 * Exception is Serializable. A fixed serialVersionUID keeps the serialized form stable across
	 * recompiles.
	 */
	private static final long serialVersionUID = 1L;

	/** Constructor*/
	public ConfigException()
	{
		super();
	}

	/** Constructor */
	public ConfigException(String strMessage)
	{
		super(strMessage);
	}
	
	public ConfigException(Throwable cause)
	{
		super(cause);
	}
	
	public ConfigException(String strMessage, Throwable cause)
	{
		super(strMessage, cause);
	}
}
