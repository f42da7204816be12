package daldario.common.util.config;

import daldario.common.util.StringUtil;
import daldario.common.util.logger.Logger;

import java.util.ArrayList;

/**
 * ConfigSource is the base class from which all other classes that return configuration information
 * should derive. The only method that must be implemented is getProperty.
 */
public abstract class ConfigSource
{
        /**
         * Guarded by synchronizing on the list itself. addListener keeps it free of duplicates.
         */
        private ArrayList<ConfigSourceListener> m_listeners = null;
        
        public ConfigSource()
        {
                m_listeners = new ArrayList<>();
        }
        	
	/**
	 * Gets the Property as an int.
	 *
	 * @param strPropName
	 * @param iDefault
	 * @return the value.
	 */
	public int getPropertyInt(String strPropName, int iDefault)
	{
		int iValue;
		String strValue;

		iValue = iDefault;
		// The default is passed as a string, so a missing property parses back to it. For example,
		// iDefault 30 becomes "30", which becomes 30.
		strValue = this.getProperty(strPropName, "" + iDefault);
		if (strValue != null) {
			try {
				iValue = Integer.parseInt(strValue);
			}
			catch (NumberFormatException e) {
				// A bad value is logged and the default returned, rather than thrown as
				// ConfigUtil.getValueInt does.
				iValue = iDefault;
				
				Logger.s_def.logException(e, "Property {0} cannot be converted to int: {1}",
					strPropName, strValue);
			}
		}
		return iValue;
	}

	/**
	 * Gets the Property as an long.
	 *
	 * @param strPropName
	 * @param lDefault
	 * @return the value.
	 */
	public long getPropertyLong(String strPropName, long lDefault)
	{
		long lValue;
		String strValue;

		lValue = lDefault;
		strValue = this.getProperty(strPropName, "" + lDefault);
		if (strValue != null) {
			try {
				lValue = Long.parseLong(strValue);
			}
			catch (NumberFormatException e) {
				lValue = lDefault;
				Logger.s_def.logException(e, "Property {0} cannot be converted to long: {1}",
					strPropName, strValue);
			}
		}
		return lValue;
	}
	
	/**
	 * Gets the Property as a boolean.
	 *
	 * @param strPropName
	 * @param bDefault
	 * @return the value.
	 */
	public boolean getPropertyBoolean(String strPropName, boolean bDefault)
	{
		boolean bValue;
		String strValue;

		bValue = bDefault;
		// The default goes in as "1" or "0" and passes through StringUtil.parseBoolean like any
		// stored value. Only NumberFormatException is caught.
		strValue = this.getProperty(strPropName, bDefault ? "1" : "0");
		if (strValue != null) {
			try {
				bValue = StringUtil.parseBoolean(strValue);
			}
			catch (NumberFormatException e) {
				bValue = bDefault;
				
				Logger.s_def.logException(e, "Property {0} cannot be converted to boolean: {1}",
					strPropName, strValue);
			}
		}
		return bValue;
	}

	/**
	 * Returns the value associated with given property or the default value
	 * if the property does not exist.
	 *
	 * @param strPropName Name of the property.
	 * @param strDefault Default to return if property does not exist.
	 * @return The property value or default.
	 */
	public abstract String getProperty(String strPropName, String strDefault);
        
        /**
	 * Fires a ConfigEvent of type LOADED. This method must be called after
	 * a call to reload the properties. This notifies all listeners that their
	 * caches may now be refreshed.
	 */
	public void propertiesLoaded()
	{
		ConfigEvent evt = new ConfigEvent(ConfigEvent.Type.LOADED, this);

		this.fireEvent(evt);
	}
	
	/**
	 * Fires a ConfigEvent of type PROPCHANGE.
	 *
	 * @param strPropName
	 * @param strOldValue
	 * @param strNewValue
	 */
	public void propertyChanged(String strPropName, String strOldValue, String strNewValue)
	{
		// The ConfigEvent constructor throws IllegalArgumentException when strPropName is null or
		// both values are null.
		ConfigEvent evt = new ConfigEvent(ConfigEvent.Type.PROPCHANGE, this, strPropName, strOldValue, strNewValue);

		this.fireEvent(evt);
	}
	
	/**
	 * Fires a ConfigEvent of type PROPADD.
	 *
	 * @param strPropName
	 * @param strNewValue
	 */
	public void propertyAdded(String strPropName, String strNewValue)
	{
		ConfigEvent evt = new ConfigEvent(ConfigEvent.Type.PROPADD, this, strPropName, null, strNewValue);

		this.fireEvent(evt);
	}
	
	/**
	 * Fires a ConfigEvent of type PROPREMOVED.
	 *
	 * @param strPropName
	 * @param strOldValue
	 */
	public void propertyRemoved(String strPropName, String strOldValue)
	{
		ConfigEvent evt = new ConfigEvent(ConfigEvent.Type.PROPREMOVED, this, strPropName, strOldValue, null);

		this.fireEvent(evt);
	}
        
        /**
	 * Fires a ConfigEvent to all registered listeners.
	 * 
	 * @param evt An ConfigEvent to pass to all listeners. The source of the event is
	 * this ConfigSource.
	 */
	private void fireEvent(ConfigEvent evt)
	{
		//
		// Quickly make a copy of the list so that we don't make callbacks
		// while we hold a lock on the listener list
		//
		ArrayList<ConfigSourceListener> listeners;
		// The copy is taken under the lock and callbacks run outside it. A listener may add or
		// remove listeners during dispatch without affecting this round.
		synchronized(m_listeners) {
			listeners = new ArrayList<ConfigSourceListener>(m_listeners);
		}
		
		for(ConfigSourceListener listener : listeners) {
			fireEvent(listener, evt);
		}
	}
	
	private void fireEvent(ConfigSourceListener listener, ConfigEvent evt)
	{
		// A throwing listener is logged and does not stop delivery to the rest. Errors are caught
		// as well.
		try {
			listener.onConfigEvent(evt);
		}
		catch (Throwable e) {
			Object[] params = new Object[] { evt };
			Logger.s_def.log(ConfigKeywords.EXCEPTION, e,
				"Exception while firing ConfigEvent: {0}", params);
		}
	}
	
	/**
	 * Adds a ConfigListener to the ConfigSource. A listener is only added once.
	 *
	 * @param listener ConfigListener to add
	 */
	public void addListener(ConfigSourceListener listener)
	{
		synchronized(m_listeners) {
			// Matches by equals(), so adding an equal listener again is ignored.
			if (m_listeners.contains(listener) == false) {
				m_listeners.add(listener);
			}
		}
	}

	/**
	 * Removes a ConfigSourceListener from the ConfigSource.
	 *
	 * @param listener ConfigListener to remove.
	 */
	public void removeListener(ConfigSourceListener listener)
	{
		synchronized(m_listeners) {
			if (m_listeners.contains(listener) == true) {
				m_listeners.remove(listener);
			}
		}
	}
}
