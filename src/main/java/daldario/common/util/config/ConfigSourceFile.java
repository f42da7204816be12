package daldario.common.util.config;

import daldario.common.util.MapUtil;
import daldario.common.util.logger.Logger;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;

/**
 * ConfigSourceFile is the base class for reading configuration information
 * from different types of files.  All derived types should implement the
 * getLastModified and getProperties methods.
 */
public abstract class ConfigSourceFile extends ConfigSource implements MapUtil.DiffCallback<String, String>
{
	/** The string '\\?' */
	public final static String s_strQuestion = "\\" + Matcher.quoteReplacement("?");
	
	/**
	 * Set by load(). reload() and isFileChanged() do nothing while it is null.
	 */
	private URI m_uri = null;
	private long m_lLastModified = 0;
	private ConfigDaemon m_daemon = null;
	private Object m_lockDaemon = new Object();
	/**
	 * Replaced whole on reload and never changed in place, so a reader sees either the old map or
	 * the new one, never a mix.
	 */
	private AtomicReference<HashMap<String, String>> m_props =
		new AtomicReference<HashMap<String, String>>();

	/** Constructor */
	public ConfigSourceFile()
	{
		// Starts empty, so getProperty returns defaults before any load.
		m_props.set(new HashMap<String, String>());
	}
	
	/**
	 * Loads configuration information from the given file.  Any previous files that
	 * were loaded are discarded.
	 *
	 * @param file configuration file to load.
	 * @throws IOException if the file could not be found or read.
	 */
	public void load(File file) throws IOException
	{
		if (file == null) {
			throw new IllegalArgumentException("file cannot be null");
		}
		else {
			this.load(file.toURI());
		}
	}
	
	/**
	 * Loads configuration information from the given file.  Any previous files that
	 * were loaded are discarded.
	 *
	 * @param uri configuration file to load.
	 * @throws IOException if the file could not be found or read.
	 */
	public void load(URI uri) throws IOException
	{
		if (uri == null) {
			throw new IllegalArgumentException("uri cannot be null");
		}
		else {
			m_uri = uri;
			this.reload();
		}
	}

	@Override public String getProperty(String strPropName, String strDefault)
	{
		String strValue;

		strValue = m_props.get().get(strPropName);
		if (strValue == null) {
			strValue = strDefault;
		}
		return strValue;
	}

	/**
	 * Derived classes must implement this method to get the time the file was
	 * last modified.
	 *
	 * @param uri The uri to get the modification time for.
	 * @return the last modification time.
	 * @throws IOException
	 */
	abstract long getLastModified(URI uri) throws IOException;
	
	boolean isFileChanged()
	{
		boolean bRet;
		
		bRet = false;
		if (m_uri != null) {
			try {
				// Only a strictly newer timestamp counts as a change. An IOException is logged and
				// treated as unchanged.
				if (this.getLastModified(m_uri) > m_lLastModified) {
					bRet = true;
				}
				else {
					bRet = false;
				}
			}
			catch (IOException e) {
				Logger.s_def.logException(e);
				bRet = false;
			}
		}
		return bRet;
	}

	/**
	 * Rereads the file and updates all listeners.
	 *
	 * @throws IOException
	 */
	public synchronized void reload() throws IOException
	{
		if (m_uri != null) {
			// The new map is installed before any events fire, so listeners calling getProperty
			// see new values. If getProperties throws, the map, the timestamp and the listeners
			// are untouched.
			HashMap<String, String> mapOld = m_props.get();
			HashMap<String, String> mapNew = this.getProperties(m_uri);
			m_props.set(mapNew);
			// The stored time is what isFileChanged() compares against.
			m_lLastModified = this.getLastModified(m_uri);

			//
			// Will notify event.
			//
			this.notifyReload(mapOld, mapNew);
		}
	}
	
	private void notifyReload(HashMap<String, String> mapOld, HashMap<String, String> mapNew)
	{
		// One event fires per added, removed or changed key, then a single LOADED.
		MapUtil.diff(mapOld, mapNew, this);
		this.propertiesLoaded();
	}

	@Override public void onKeyAdded(String strNewPropertyName, String strNewValue)
	{
		this.propertyAdded(strNewPropertyName, strNewValue);
	}
	
	@Override public void onKeyRemoved(String strOldPropertyName, String strOldValue)
	{
		this.propertyRemoved(strOldPropertyName, strOldValue);
	}
	
	@Override public void onValueChanged(String strPropertyName, String strOldValue,
			String strNewValue)
	{
		this.propertyChanged(strPropertyName, strOldValue, strNewValue);
	}
	
	/**
	 * Returns a string in which all occurrences of the string '?' is replaced with the
	 * given integer. This is a convience method that effectively calls:
	 * <pre><code>
	 *   String str = "Hello ?.";
	 *   str.replaceAll("\\?", ""+iIndex);
	 * </code></pre>
	 * Except in addition, it handles the special replacement logic for regex (i.e. quoting).
	 * 
	 * @param strKey String to replace any '?'s in.
	 * @param iIndex Number to replace '?'s with.
	 * @return The string with replacements occurring.
	 */
	public static String makeIndexedKeyName(String strKey, int iIndex)
	{
		// s_strQuestion is a regex for a literal '?'. For example, "server?.host" with 2 gives
		// "server2.host". Null is returned unchanged.
		return (strKey != null) ? strKey.replaceAll(ConfigSourceFile.s_strQuestion, "" + iIndex) : strKey;
	}

	abstract HashMap<String, String> getProperties(URI uri) throws IOException;
	
	/**
	 * Starts a timer to check for updates.
	 *
	 * @param iDelay time in ms to wait between checks.
	 */
	public void enableMonitoring(int iDelay)
	{
		synchronized(m_lockDaemon) {
			// A thread starts only if none exists or the old one has ended. Otherwise only the
			// delay changes, so repeated calls never start a second thread.
			if (m_daemon == null || m_daemon.isAlive() == false) {
				m_daemon = new ConfigDaemon(this, iDelay);
				m_daemon.start();
			}
			else {
				m_daemon.setDelay(iDelay);
			}
		}
	}
	
	/**
	 * If the timer is running, this call stops it.
	 */
	public void disableMonitoring()
	{
		synchronized(m_lockDaemon) {
			if (m_daemon != null) {
				m_daemon.stopDaemon();
				// stopDaemon() waits up to 20 s for the thread to end before the reference is
				// dropped.
				m_daemon = null;
			}
		}
	}

	static class ConfigDaemon extends Thread
	{
		private ConfigSourceFile m_configSourceFile;
		private volatile int m_iDelay;
		private AtomicBoolean m_abStopDaemon;

		ConfigDaemon(ConfigSourceFile configSourceFile, int iDelay)
		{
			m_configSourceFile = configSourceFile;
			// Negative delays clamp to 0, which means polling without a pause.
			m_iDelay = Math.max(iDelay, 0);
			m_abStopDaemon = new AtomicBoolean(false);
			// A daemon thread, so it does not keep the JVM alive.
			setDaemon(true);
			setName("Config-Daemon");
		}

		void setDelay(int iDelay)
		{
			m_iDelay = Math.max(iDelay, 0);
		}

		void stopDaemon()
		{
			m_abStopDaemon.set(true);
			// The interrupt wakes it from sleep, so stopping need not wait out the full delay.
			interrupt();
			try {
				join(20000);
			}
			catch (InterruptedException e) { }
		}
		
		@Override public void run()
		{
			// The outer loop resumes polling after an exception. An interrupt from stopDaemon
			// lands in the Throwable catch, and this check then ends the thread.
			while(!m_abStopDaemon.get()) {
				try {
					while(!m_abStopDaemon.get()) {
						if (m_configSourceFile.isFileChanged() == true) {
							m_configSourceFile.reload();
						}
						sleep(m_iDelay);
					}
				}
				catch (IOException e) {
					Logger.s_def.logException(e);
				}
				catch (ThreadDeath d) {
					// Rethrown so that Thread.stop still ends the thread.
					throw d;
				}
				catch (Throwable t) {
					if (!m_abStopDaemon.get()) {
						Logger.s_def.logException(t);
					}
				}
			}
		}
	}
}
