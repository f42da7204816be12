package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigEvent;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigSourceListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import net.jcip.annotations.ThreadSafe;

/**
 * A named logger that hands all work to LoggerImpl. Names are unique among live loggers, enforced
 * by the static registry.
 */
@ThreadSafe
public class Logger implements ConfigSourceListener {

	/**
	 * Every access to the registry synchronizes on the map itself.
	 */
	private static final HashMap<String, Logger> s_mapLoggers;

	static {
		s_mapLoggers = new HashMap<String, Logger>();
	}
	
	// Default logger, used throughout the code.
	public static final Logger s_def;
	
	static {
		// Static initializers run in source order. The registry must be created before this line,
		// because the constructor registers into it.
		s_def = new Logger("_default");
	}
	
	private ConfigSource m_configSource;
	private final LoggerImpl m_impl;

	/**
	 * The name must be non-empty and must not belong to a live logger. The LoggerImpl is created
	 * before the duplicate check, so a rejected name still builds one.
	 */
	public Logger(String strName) {

		if(!StringUtil.hasChars(strName)) {
			throw new IllegalArgumentException("strName cannot be null or empty.");
		}
		
		m_impl = new LoggerImpl(strName);

		m_configSource = null;

		// Is there another Logger running with the same name?
		synchronized(s_mapLoggers) {
			if(s_mapLoggers.get(strName) != null) {
				throw new IllegalArgumentException("Logger named " + strName + " already exists.");
			}

			// The logger is visible through getLogger before its constructor has returned.
			s_mapLoggers.put(strName, this);
		}
	}

	public Logger(ConfigSource configSource, String strName) {
		this(strName);
		
		// The source is stored so that shutdown can unregister this logger. configure() registers
		// it as a listener.
		m_configSource = configSource;

		LoggerConfig config = new LoggerConfig(this, configSource);
		config.configure();
	}

	public static final Logger createLogger(ConfigSource configSource, String strName) {
		return new Logger(configSource, strName);
	}
	
	public static final void configureDefaultLogger(ConfigSource configSource) {
		// s_def stores the source here, so shutdown() removes it from this source's listeners.
		s_def.m_configSource = configSource;
		s_def.m_impl.setLoggerThreadActive();
		
		LoggerConfig config = new LoggerConfig(s_def, configSource);
		config.configure();
	}
	
	public void setMaxQueueSize(int iMaxQueueSize) {
		m_impl.setMaxQueueSize(iMaxQueueSize);
	}

	// ConfigSourceListener method
	// ===========================

	@Override
	public void onConfigEvent(ConfigEvent evt) {
		// Only LOADED events reconfigure, and each one replaces all targets. Other event types are
		// ignored.
		if(evt.getType() == ConfigEvent.Type.LOADED) {
			ConfigSource configSource = evt.getSource();

			LoggerConfig config = new LoggerConfig(this, configSource);
			config.configure();
		}
	}

	public boolean isBuffering() {
		return m_impl.isBuffering();
	}

	/**
	 * Set this parameter to true at the beginning of the initialization phase to tell the Logger to buffer any messages logged during initialization. Once all targets have been initialized, set this parameter to false to tell
	 * the Logger to log any messages buffered during initialization to the appropriate targets.
	 * 
	 * @param bBuffering
	 *            true to start buffering; false to stop buffering
	 */
	public void setBuffering(boolean bBuffering) {
		m_impl.setBuffering(bBuffering);
	}
	
	/**
	 * Resets the isLoggable cache of every registered Logger so it is recalculated the next time isLoggable is called.
	 */
	public static void resetIsLoggableCacheGlobally() {
		// The registry lock is held while every logger resets, so no logger can be added or
		// removed during the pass.
		synchronized(s_mapLoggers) {
			Collection<Logger> col = s_mapLoggers.values();

			for(Iterator<Logger> it = col.iterator(); it.hasNext();) {
				Logger logger = it.next();
				logger.resetIsLoggableCache();
			}
		}
	}

	public void resetIsLoggableCache() {
		m_impl.resetIsLoggableCache();
	}

	/**
	 * Stops listening to the config source, if any, and shuts down the Logger.
	 */
	public void shutdown() {
		// Unregistering first stops a config reload from reconfiguring a logger that is shutting
		// down.
		if(m_configSource != null) {
			m_configSource.removeListener(this);
		}
		
		m_impl.shutdown();

		synchronized(s_mapLoggers) {
			if(s_mapLoggers.get(getName()) == this) {
				s_mapLoggers.remove(getName());
			}
		}
	}
	
	/**
	 * Shuts down all loggers, the default logger last, and clears the registry.
	 */
	public static void shutdownAll() {
		// The default logger is kept until last so that problems while other loggers shut down can
		// still be logged. Once the registry is cleared, names can be reused, and getLogger
		// returns null even for the default name.
		synchronized(s_mapLoggers) {
			Collection<Logger> col = new ArrayList<Logger>(s_mapLoggers.values());

			for(Iterator<Logger> it = col.iterator(); it.hasNext();) {
				Logger logger = it.next();
				
				// Don't shut down the default logger until after all others are shutdown...
				if(logger != Logger.s_def) {
					logger.shutdown();
					// This gives targets a last chance to close their resources if they want to...
					logger.removeAllTargets();
				}
			}

			// For the default logger, targets are removed before shutdown, which is the reverse of
			// the order used above.
			s_def.removeAllTargets();
			s_def.shutdown();

			s_mapLoggers.clear();
		}
	}
	
	public String getName() {
		return m_impl.getName();
	}

	public static Logger getLogger(String strName) {
		synchronized(s_mapLoggers) {
			// Returns null when no logger has this name.
			return s_mapLoggers.get(strName);
		}
	}

	/**
	 * Adds a class to the stack trace filter of this Logger.
	 * 
	 * @param clazz
	 *            Clazz to match.
	 */

	public void appendStackTraceFilter(Class<?> clazz) {
		m_impl.appendStackTraceFilter(clazz);
	}
	
	/**
	 * Allows clients to check whether logging will occur for a message with the given keyword.
	 * 
	 * @param strKeyword
	 *            Keyword to log for.
	 * @return True if logging will occur for the keyword; false otherwise.
	 */
	public boolean isLoggable(String strKeyword) {
		return m_impl.isLoggable(strKeyword);
	}

	/**
	 * Allows clients to check whether logging will occur for a message with the given two keywords.
	 * 
	 * @param strKeyword1
	 *            First keyword to log for.
	 * @param strKeyword2
	 *            Second keyword to log for.
	 * @return True if logging will occur for the keywords; false otherwise.
	 */
	public boolean isLoggable(String strKeyword1, String strKeyword2) {
		String arrstrKeywords[] = new String[] { strKeyword1, strKeyword2 };
		return m_impl.isLoggable(arrstrKeywords);
	}

	/**
	 * Allows clients to check whether logging will occur for a message with the given three keywords.
	 * 
	 * @param strKeyword1
	 *            First keyword to log for.
	 * @param strKeyword2
	 *            Second keyword to log for.
	 * @param strKeyword3
	 *            Third keyword to log for.
	 * @return True if logging will occur for the keywords; false otherwise.
	 */
	public boolean isLoggable(String strKeyword1, String strKeyword2, String strKeyword3) {
		String arrstrKeywords[] = new String[] { strKeyword1, strKeyword2, strKeyword3 };
		return m_impl.isLoggable(arrstrKeywords);
	}

	/**
	 * Allows clients to check whether logging will occur for a message with the given keywords.
	 * 
	 * @param arrstrKeywords
	 *            The keywords used to describe the event.
	 * @return True if logging will occur for the keywords; false otherwise.
	 */

	public boolean isLoggable(String[] arrstrKeywords) {
		return m_impl.isLoggable(arrstrKeywords);
	}

	/**
	 * Returns true if the Logger has been set up with at least one LogTarget. If no targets are defined, there is no point in logging, and even generating log records, so this method is a short-circuit means of easing log overhead.
	 * 
	 * @return True if logger has been set up with at least one LogTarget.
	 */
	
	public boolean hasTargets() {
		return m_impl.hasTargets();
	}

	public void addTarget(LogTarget target) {
		m_impl.addTarget(target);
	}
	
	public void addAllTargets(Collection<LogTarget> targets) {
		// A null collection is ignored.
		if(targets != null) {
			for(Iterator<LogTarget> it = targets.iterator(); it.hasNext();) {
				m_impl.addTarget(it.next());
			}
		}
	}
	
	public Iterator<LogTarget> getTargetIterator() {
		return m_impl.getTargetIterator();
	}

	public LogTarget getTargetByName(String strName) {
		if(strName == null) {
			throw new IllegalArgumentException("strName cannot be null");
		}
		
		LogTarget targetRet = null;
		
		// The loop does not stop at the first match, so if several targets share the name, the
		// last one wins. Targets with a null name never match.
		for(Iterator<LogTarget> it = getTargetIterator(); it.hasNext();) {
			LogTarget target = it.next();
			
			if(strName.equals(target.getName())) {
				targetRet = target;
			}
		}
		
		return targetRet;
	}
	
	public void removeTarget(LogTarget target) {
		m_impl.removeTarget(target);
	}
	
	public void removeAllTargets() {
		m_impl.removeAllTargets();
	}

	public void log(String strKeyword, Throwable thrown, String strMessage, Object... params) {
		// A single keyword is wrapped in a one-element array so that every overload reaches the
		// same LoggerImpl.log.
		m_impl.log(new String[] { strKeyword }, thrown, strMessage, params);
	}

	public void log(LogRecordJson logRecordJson) {
		m_impl.log(logRecordJson);
	}

	public void log(String[] arrstrKeywords, Throwable thrown, String strMessage, Object[] params) {
		m_impl.log(arrstrKeywords, thrown, strMessage, params);
	}

	public void log(String strKeyword, String strMessage, Object param0) {
		m_impl.log(new String[] { strKeyword }, null, strMessage, new Object[] { param0 });
	}

	public void log(String[] arrstrKeywords, String strMessage, Object param0) {
		m_impl.log(arrstrKeywords, null, strMessage, new Object[] { param0 });
	}

	public void log(String strKeyword, String strMessage, Object param0, Object param1) {
		m_impl.log(new String[] { strKeyword }, null, strMessage, new Object[] { param0, param1 });
	}
	
	public void log(String[] arrstrKeywords, String strMessage, Object param0, Object param1) {
		m_impl.log(arrstrKeywords, null, strMessage, new Object[] { param0, param1 });
	}

	public void log(String strKeyword, String strMessage, Object param0, Object param1, Object param2) {
		m_impl.log(new String[] { strKeyword }, null, strMessage, new Object[] { param0, param1, param2 });
	}
	
	public void log(String[] arrstrKeywords, String strMessage, Object param0, Object param1, Object param2) {
		m_impl.log(arrstrKeywords, null, strMessage, new Object[] { param0, param1, param2 });
	}

	public void log(String strKeyword, String strMessage, Object[] params) {
		m_impl.log(new String[] { strKeyword }, null, strMessage, params);
	}

	public void log(String[] arrstrKeywords, String strMessage, Object[] params) {
		m_impl.log(arrstrKeywords, null, strMessage, params);
	}
	
	public void log(String strKeyword, String strMessage) {
		m_impl.log(new String[] { strKeyword }, null, strMessage, null);
	}

	public void log(String[] arrstrKeywords, String strMessage) {
		m_impl.log(arrstrKeywords, null, strMessage, null);
	}

	public void logStackTrace(String strKeyword, String strMessage) {
		m_impl.logStackTrace(new String[] { strKeyword }, strMessage);
	}
	
	public void logStackTrace(String[] arrstrKeywords, String strMessage) {
		m_impl.logStackTrace(arrstrKeywords, strMessage);
	}

	public void logException(Throwable thrown) {
		// Uses the keyword "exception". A message is prefixed, so logException(e, "x") logs
		// "THROWING exception--x".
		log("exception", thrown, "THROWING exception", (Object[])null);
	}

	public void logException(Throwable thrown, String strMessage) {
		log("exception", thrown, "THROWING exception--" + strMessage, (Object[])null);
	}

	public void logException(Throwable thrown, String strMessage, Object param0) {
		log("exception", thrown, "THROWING exception--" + strMessage, new Object[] { param0 });
	}

	public void logException(Throwable thrown, String strMessage, Object param0, Object param1) {
		log("exception", thrown, "THROWING exception--" + strMessage, new Object[] { param0, param1 });
	}

	public void logException(Throwable thrown, String strMessage, Object param0, Object param1, Object param2) {
		log("exception", thrown, "THROWING exception--" + strMessage, new Object[] { param0, param1, param2 });
	}

	public void logException(Throwable thrown, String strMessage, Object[] params) {
		log("exception", thrown, "THROWING exception--" + strMessage, params);
	}
}
