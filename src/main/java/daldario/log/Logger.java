package daldario.log;

import daldario.util.StringUtil;
import daldario.config.ConfigSource;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Every instance registers under its name in a static registry, so a name can be used by only one
 * Logger for the life of the class; nothing here removes entries.
 */
public class Logger {

	/**
	 * Must stay declared before defaultLogger: static fields initialize in order, and the
	 * defaultLogger constructor needs this map to exist already.
	 */
	private static final HashMap<String, Logger> registry = new HashMap<String, Logger>();
	public static final Logger defaultLogger = new Logger("_default");
	private final LogDispatcher dispatcher;
	private ConfigSource context;

	public Logger(final String strName) {
		super();
		if (!StringUtil.isNotEmpty(strName)) {
			throw new IllegalArgumentException("strName cannot be null or empty.");
		}

		dispatcher = new LogDispatcher(strName);
		context = null;

		// Check for duplicates
		synchronized (registry) {
			// Lookup and put share one lock, so two threads creating the same name cannot both
			// succeed. The loser throws after its dispatcher was built, but that dispatcher has
			// started no thread.
			if (registry.get(strName) != null) {
				throw new IllegalArgumentException("Logger named " + strName + " already exists.");
			}
			registry.put(strName, this);
		}
	}

	/*
	 * Resets the filter cache of every registered logger.
	 */
	public static void resetAllCaches() {
		// The lock stops a constructor from adding to the HashMap mid-iteration, which would throw
		// ConcurrentModificationException. Only filter caches are cleared; dispatch threads keep
		// running.
		synchronized (registry) {
			for (final Logger log : registry.values()) {
				log.resetCache();
			}
		}
	}

	/**
	 * Resets the internal cache of isLoggable() results.  This should be
	 * called any time the list of targets is modified, or any time filter
	 * rules are changed.
	 */
	public void resetCache() {
		dispatcher.clearFilterCache();
	}

	/**
	 * Returns true if one of the configured output targets has a filter
	 * rule which matches the indicated keyword.
	 */
	public boolean isLoggable(final String strKeyword) {
		return dispatcher.isLoggable(strKeyword);
	}

	public boolean isLoggable(final String[] strKeywords) {
		return dispatcher.isLoggable(strKeywords);
	}

	public void addTarget(final LogTarget tgt) {
		dispatcher.addTarget(tgt);
	}

	public Iterator<LogTarget> getTargets() {
		return dispatcher.targetIterator();
	}

	/**
	 * This method returns the LogTarget with the given name.
	 * This is a case-sensitive match. Returns null if the target
	 * name is not found.
	 */
	public LogTarget getTarget(final String strName) {
		if (strName == null) {
			throw new IllegalArgumentException("strName cannot be null");
		}

		LogTarget foundTarget = null;

		// Scan through the targets list and keep the last one
		// which matches on name.
		final Iterator<LogTarget> it = getTargets();
		// Iterates a snapshot, so targets added or removed during the scan are not seen. Names can
		// repeat because addTarget only rejects an equal target.
		while (it.hasNext()) {
			final LogTarget t = it.next();
			if (strName.equals(t.getName())) {
				foundTarget = t;
			}
		}

		return foundTarget;
	}

	public void removeTarget(final LogTarget tgt) {
		dispatcher.removeTarget(tgt);
	}

	public void removeAllTargets() {
		dispatcher.removeAllTargets();
	}

	// ----------------------------------------------------------------------------------------
	// --- standard log message methods.
	// --------------------------------------------------------------

	public void log(final String keyword, final Throwable e, final String message, final Object... args) {
		// Single-keyword overloads wrap the keyword in a one-element array and go through the
		// array form of the filter check.
		dispatcher.log(new String[] { keyword }, e, message, args);
	}

	public void log(final String keyword, final String message, final Object arg0) {
		dispatcher.log(new String[] { keyword }, (Throwable) null, message, new Object[] { arg0 });
	}

	public void log(final String[] keywords, final String message, final Object arg0) {
		dispatcher.log(keywords, (Throwable) null, message, new Object[] { arg0 });
	}

	public void log(final String keyword, final String message, final Object arg0, final Object arg1) {
		dispatcher.log(new String[] { keyword }, (Throwable) null, message, new Object[] { arg0, arg1 });
	}

	public void log(final String[] keywords, final String message, final Object arg0, final Object arg1) {
		dispatcher.log(keywords, (Throwable) null, message, new Object[] { arg0, arg1 });
	}

	public void log(final String keyword, final String message, final Object arg0, final Object arg1, final Object arg2) {
		dispatcher.log(new String[] { keyword }, (Throwable) null, message, new Object[] { arg0, arg1, arg2 });
	}

	public void log(final String[] keywords, final String message, final Object arg0, final Object arg1, final Object arg2) {
		dispatcher.log(keywords, (Throwable) null, message, new Object[] { arg0, arg1, arg2 });
	}

	public void log(final String keyword, final String message, final Object... args) {
		dispatcher.log(new String[] { keyword }, (Throwable) null, message, args);
	}

	public void log(final String[] keywords, final String message, final Object... args) {
		dispatcher.log(keywords, (Throwable) null, message, args);
	}

	public void log(final String keyword, final String message) {
		dispatcher.log(new String[] { keyword }, (Throwable) null, message, (Object[]) null);
	}

	public void log(final String[] keywords, final String message) {
		dispatcher.log(keywords, (Throwable) null, message, (Object[]) null);
	}

	// ---
	// --- some helpers. We use 'exception' for these.
	// ------------------------------------------------------------------------------
	public void logThrown(final Throwable t) {
		// All logThrown variants use the keyword "exception", so only targets whose filter matches
		// it receive them. With msg "open failed" the text becomes "THROWING exception--open
		// failed".
		log("exception", t, "THROWING exception", (Object[]) null);
	}

	public void logThrown(final Throwable t, final String msg) {
		log("exception", t, "THROWING exception--" + msg, (Object[]) null);
	}

	public void logThrown(final Throwable t, final String msg, final Object arg0) {
		log("exception", t, "THROWING exception--" + msg, new Object[] { arg0 });
	}

	public void logThrown(final Throwable t, final String msg, final Object arg0, final Object arg1) {
		log("exception", t, "THROWING exception--" + msg, new Object[] { arg0, arg1 });
	}

	public void logThrown(final Throwable t, final String msg, final Object... args) {
		log("exception", t, "THROWING exception--" + msg, args);
	}

	/** Same as {@link #logThrown(Throwable, String, Object...)}. */
	public void logException(final Throwable t, final String msg, final Object... args) {
		logThrown(t, msg, args);
	}

	/** Same as {@link #log(String[], String, Object...)}. */
	public void logTags(final String[] keywords, final String message, final Object... args) {
		log(keywords, message, args);
	}

}
