package daldario.common.security;

import java.io.Serializable;

/**
 * <p>
 * The class containing information about the key, i.e. the key, its type and its available period.
 * </p>
 * 
 */
public class ServerKey implements Serializable {

	/**
	 * Unique class identifier required for the serialization interface
	 */
	private static final long serialVersionUID = 6830357634646141804L;

	/**
	 * The key of the server.
	 */
	private final String m_strServerKey;

	/**
	 * The type of this server key.
	 */
	private final ServerType m_serverType;

	/**
	 * The duration of this server key.
	 */
	private final long m_lDuration;

	/**
	 * <p>
	 * Constructor to create a ServerKey
	 * </p>
	 * @param strServerKey
	 * 			Server key of the server
	 * @param serverType
	 * 			Server type of the server
	 * @param lDuration
	 * 			Duration of the applicable period of this key.
	 */
	public ServerKey(String strServerKey, ServerType serverType, long lDuration) {

		// No argument is checked: a null key or type is stored and returned unchanged. The fixed
		// serialVersionUID must stay the same for serialized keys to keep loading.
		m_strServerKey = strServerKey;
		m_serverType = serverType;
		m_lDuration = lDuration;
	}

	/**
	 * <p>
	 * getter function for server type
	 * </p>
	 * 
	 * @return server type
	 */
	public ServerType getServerType() {

		return m_serverType;
	}

	/**
	 * <p>
	 * getter function for server key
	 * </p>
	 * 
	 * @return server key
	 */
	public String getServerKey() {

		return m_strServerKey;
	}
	
	/**
	 * <p>
	 * getter function for the duration of this key.
	 * </p>
	 * 
	 * @return The applicable period of this key.
	 */
	public long getDuration() {

		return m_lDuration;
	}
}
