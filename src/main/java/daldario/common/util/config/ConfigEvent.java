package daldario.common.util.config;

/**
 * Notification about events that occur when reading configuration information.
 */
public class ConfigEvent
{
	/**
	 * LOADED carries no property data. The other types always carry a property name.
	 */
	public enum Type {
		LOADED,
		PROPCHANGE,
		PROPADD,
		PROPREMOVED
	}

	private final Type m_type;
	private final ConfigSource m_configSource;
	private final String m_strPropName;
	private final String m_strOldValue;
	private final String m_strNewValue;

	/**
	 * Constructor. This constructor exists to create events of type:
	 * <ul><li>LOADED</li></ul>
	 * 
	 * @param type Must be one of the above.
	 * @param configSource Identifies the ConfigSource that created the event.
	 */
	public ConfigEvent(Type type, ConfigSource configSource)
	{
		// This constructor builds only LOADED events, so the property name and both values are
		// always null.
		if (type != Type.LOADED) {
			throw new IllegalArgumentException("type must be LOADED for this constructor");
		}
		else {
			m_type = type;
			m_configSource = configSource;
			m_strPropName = null;
			m_strOldValue = null;
			m_strNewValue = null;
		}
	}
	
	/**
	 * Constructor. This constructor exists to create events of type:
	 * <ul><li>PROPCHANGE</li><li>PROPADD</li><li>PROPREMOVED</li></ul>
	 * A PROPCHANGE event always requires at least one of the old or new values, so
	 * that it can be identified as a change.
	 * 
	 * @param type Must be one of the above.
	 * @param configSource Identifies the ConfigSource that created the event.
	 * @param strPropName Must be not null.
	 * @param strOldValue May be null.
	 * @param strNewValue May be null.
	 */
	public ConfigEvent(Type type, ConfigSource configSource, String strPropName, String strOldValue, String strNewValue)
	{
		// LOADED passes this check, so an event built here may carry a name and values.
		if ((type == Type.PROPCHANGE
				|| type == Type.PROPADD
				|| type == Type.PROPREMOVED) && strPropName == null) {
			throw new IllegalArgumentException("type PROPCHANGE, PROPADD, PROPREMOVED require propname");
		}
		else if (type == Type.PROPCHANGE) {
			// PROPADD and PROPREMOVED accept both values null. Only PROPCHANGE needs at least one.
			if (strOldValue == null && strNewValue == null) {
				throw new IllegalArgumentException("type PROPCHANGE requires old and new values");
			}
		}
                
		m_type = type;
		m_configSource = configSource;
		m_strPropName = strPropName;
		m_strOldValue = strOldValue;
		m_strNewValue = strNewValue;
	}
	
	public Type getType()
	{
		return m_type;
	}

	public ConfigSource getSource()
	{
		return m_configSource;
	}

	public String getPropName()
	{
		return m_strPropName;
	}

	public String getOldValue()
	{
		return m_strOldValue;
	}

	public String getNewValue()
	{
		return m_strNewValue;
	}
}
