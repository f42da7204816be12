package daldario.common.util.config;

import java.util.Map;

/**
 * Provides access to configuration settings that are kept in an instance of
 * java.util.Map.
 */
public class ConfigSourceMap extends ConfigSource
{
	private final Map<String, String> m_map;
	
	/**
	 * Constructs a new instance of ConfigSourceMap. Values of configuration settings
	 * are retrieved from the given Map.
	 *
	 * @param map Map of java.util.Map<String,String> values.
	 * @throws IllegalArgumentException when map is null.
	 */
	public ConfigSourceMap(Map<String, String> map)
	{
		if (map == null) {
			throw new IllegalArgumentException("map cannot be null.");
		}
		else {
			// Kept by reference, not copied. Later changes to the caller's map show in lookups but
			// fire no events.
			m_map = map;
		}
	}

	@Override public String getProperty(String strPropName, String strDefault)
	{
		// A key mapped to null and a missing key both give the default.
		String strValue = m_map.get(strPropName);
		if (strValue == null) {
			strValue = strDefault;
		}
		return strValue;
	}

}
