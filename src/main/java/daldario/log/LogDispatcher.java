package daldario.log;

import daldario.util.StringUtil;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Callers only enqueue; one background thread per dispatcher, started on the first enqueue, hands
 * each record to every target whose filter matches.
 */
class LogDispatcher implements Runnable {

	private static final AtomicInteger threadCounter = new AtomicInteger(1);

	private final CopyOnWriteArrayList<LogTarget> targets = new CopyOnWriteArrayList<LogTarget>();
	private final Object bufferLock = new Object();
	private final Object targetLock = new Object();
	private final ConcurrentHashMap<String, Boolean> filterCache = new ConcurrentHashMap<String, Boolean>();

	/**
	 * Bounded at 2000 records. offer() never blocks the caller; a record that does not fit is
	 * dropped and counted as overflow on each matching target.
	 */
	private final AtomicReference<BlockingQueue<LogRecord>> queue = new AtomicReference<BlockingQueue<LogRecord>>(
			new LinkedBlockingQueue<LogRecord>(2000));

	private Thread thread = null;
	/**
	 * Moves only ACTIVE to SHUTTING_DOWN to SHUT_DOWN and never back, so a shut-down dispatcher
	 * cannot restart.
	 */
	private final AtomicReference<LoggerState> state = new AtomicReference<LoggerState>(LoggerState.ACTIVE);
	private final AtomicBoolean buffering = new AtomicBoolean(false);

	private final String name;
	private final CopyOnWriteArrayList<Class<?>> excludedClasses;
	private final Object ignoreLock;
	private ShutdownHook shutdownHook;

	LogDispatcher(final String name) {
		super();
		this.name = name;
		excludedClasses = new CopyOnWriteArrayList<Class<?>>();
		ignoreLock = new Object();
		shutdownHook = null;
	}

	String getName() {
		return name;
	}

	void addTarget(final LogTarget tgt) {
		if (tgt == null) {
			throw new IllegalArgumentException("target cannot be null");
		}
		if (state.get() == LoggerState.SHUT_DOWN) {
			throw new IllegalStateException("Cannot add targets after logger is shutdown.");
		}
		synchronized (targetLock) {
			// contains() uses equals, so adding the same target twice keeps one entry.
			if (!targets.contains(tgt)) {
				targets.add(tgt);
			}
		}
		// A keyword cached as false must be re-evaluated against the new target. The notify wakes
		// the run loop waiting for a first target.
		clearFilterCache();
		synchronized (bufferLock) {
			bufferLock.notifyAll();
		}
	}

	Iterator<LogTarget> targetIterator() {
		return targets.iterator();
	}

	void removeTarget(final LogTarget tgt) {
		targets.remove(tgt);
		clearFilterCache();
		if (tgt != null) {
			tgt.close();
		}
	}

	void removeAllTargets() {
		Iterator<LogTarget> i;
		synchronized (targetLock) {
			// The iterator is a snapshot taken before clear(), so exactly the removed targets get
			// closed, outside the lock.
			i = targets.iterator();
			targets.clear();
		}
		clearFilterCache();
		while (i.hasNext()) {
			final LogTarget t = i.next();
			t.close();
		}
	}

	boolean hasTargets() {
		return !targets.isEmpty();
	}

	void setBuffering(final boolean enable) {
		buffering.set(enable);
		synchronized (bufferLock) {
			bufferLock.notifyAll();
		}
	}

	public void clearFilterCache() {
		synchronized (filterCache) {
			filterCache.clear();
		}
	}

	boolean isLoggable(final String strKeyword) {

		boolean rc = false;
		if (StringUtil.isNotEmpty(strKeyword) && state.get() != LoggerState.SHUT_DOWN) {
			// While buffering, everything counts as loggable and the cache is neither read nor
			// written.
			if (buffering.get()) {
				rc = true;
			} else {
				final Boolean c = filterCache.get(strKeyword);
				if (c == null) {
					synchronized (filterCache) {
						final Iterator<LogTarget> it = targets.iterator();
						while (it.hasNext()) {
							final LogTarget target = it.next();
							final LogFilter filter = target.getFilter();
							if (filter.accepts(strKeyword)) {
								rc = true;
								break;
							}
						}
						filterCache.put(strKeyword, new Boolean(rc));
					}
				} else {
					rc = c.booleanValue();
				}
			}
		}
		return rc;
	}

	boolean isLoggable(final String[] strKeywords) {
		boolean rc = false;
		if (strKeywords != null && strKeywords.length != 0 && state.get() != LoggerState.SHUT_DOWN) {
			if (buffering.get()) {
				rc = true;
			} else {
				// Array results are cached under the joined keywords, e.g. {"db","sql"} under "db
				// sql".
				final String key = StringUtil.join(strKeywords, " ");
				final Boolean c = filterCache.get(key);

				if (c == null) {
					synchronized (filterCache) {
						final Iterator<LogTarget> it = targets.iterator();
						while (it.hasNext()) {
							final LogTarget target = it.next();
							final LogFilter filter = target.getFilter();
							if (filter.accepts(strKeywords)) {
								rc = true;
								break;
							}
						}
						filterCache.put(key, new Boolean(rc));
					}
				} else {
					rc = c.booleanValue();
				}
			}
		}
		return rc;
	}

	void log(final String[] keywords, final Throwable e, final String message, final Object[] args) {
		// check buffering mode. If set, we don't want to evaluate any targets.
		if (buffering.get() || (hasTargets() && isLoggable(keywords))) {
			// isLoggable already answers false once SHUT_DOWN, so this is reached mainly in
			// buffering mode or when shutdown races the check.
			if (state.get() == LoggerState.SHUT_DOWN) {
				throw new IllegalStateException("Cannot log records after Logger shutdown.");
			}

			StackTraceElement[] stack = null;
			// A supplied throwable carries its own trace; otherwise a snapshot is taken only if
			// some formatter needs caller info.
			if (e == null && needsLocation(keywords)) {
				// --- need to collect a stack snapshot. This is how
				// --- information is gathered on the exception's location.
				stack = Thread.currentThread().getStackTrace();
			}
			// Create the message and add it to the queue.
			final LogRecord r = new LogRecord(keywords, stack, e, message, args);
			r.addIgnoredClasses(excludedClasses);
			enqueue(r);
		}
	}

	private boolean needsLocation(final String[] keywords) {
		// The stack trace collection is somewhat expensive, so
		// we should only do it if we have to. The easiest case is
		// when buffering mode is enabled--we have to assume there will
		// be lots of formats.
		if (buffering.get()) {
			return true;
		} else {
			// Check each of the target formatter classes. If one of
			// them says that it needs the calling info, we have to do
			// the stack snapshot. Once we've found the first one, the
			// rest won't matter--we can stop scanning.
			boolean b = false;
			final Iterator<LogTarget> it = targets.iterator();
			while (it.hasNext()) {
				final LogTarget t = it.next();
				final LogFormatter fmt = t.getFormatter();
				if (fmt.needsCallerInfo()) {
					b = true;
					break;
				}
			}
			return b;
		}
	}

	private final void enqueue(final LogRecord r) {
		// No place to go to, so just drop it on the floor.
		if (hasTargets() || buffering.get()) {
			if (!queue.get().offer(r)) {
				countOverflow(r);
			}
			// Start it if we can. If the thread is already running, this is a cheap noop
			startThread();
		}
	}

	private void countOverflow(final LogRecord r) {
		final Iterator<LogTarget> it = targets.iterator();
		final String[] keywords = r.getKeywords();
		while (it.hasNext()) {
			final LogTarget t = it.next();
			final LogFilter filter = t.getFilter();
			if (filter.accepts(keywords)) {
				t.incrementOverflowCount();
			}
		}
	}

	/**
	 * Synchronized so only one thread is ever created. The field is never cleared, so once the
	 * thread exits, no new one starts.
	 */
	private synchronized void startThread() {
		if (thread == null && state.get() == LoggerState.ACTIVE) {
			thread = new Thread(this);
			thread.setName(getName() + "-Logger-Thread [" + threadCounter.getAndAdd(1) + "]");
			// Non-daemon: the JVM does not exit on its own while this runs, and the loop ends only
			// when shutdown() or ThreadDeath moves the state off ACTIVE.
			thread.setDaemon(false);
			thread.setPriority(Thread.NORM_PRIORITY + 1);
			thread.start();

			// The shutdown hook is registered once, when the dispatch
			// thread is first started.
			if (shutdownHook == null) {
				shutdownHook = new ShutdownHook(this);
				Runtime.getRuntime().addShutdownHook(shutdownHook);
			}
		}
	}

	synchronized void shutdown() {
		Logger.defaultLogger.log("logger.debug", "Logger '{0}' shutdown starting...", name);

		// Must be set before the interrupt; otherwise run() catches the InterruptedException and
		// keeps looping while still ACTIVE.
		state.set(LoggerState.SHUTTING_DOWN);
		// Turn buffering off and wake up anything waiting on the buffer lock.
		setBuffering(false);

		// Interrupt the dispatch thread and wait for it to exit.
		if (thread != null && thread.isAlive()) {
			thread.interrupt();
			// Now we have to wait for the dispatch thread to die.
			try {
				// join() waits for the finally block in run() to drain the queue and close all
				// targets.
				thread.join();
			} catch (final InterruptedException e) {
				// IGNORE
			}
		} else if (thread == null) {
			// The dispatch thread never ran, so close the targets here.
			removeAllTargets();
		}

		// Don't need it any more--the logger has been destroyed.
		if (shutdownHook != null) {
			try {
				Runtime.getRuntime().removeShutdownHook(shutdownHook);
			} catch (final IllegalStateException e) {
				// IGNORE - thrown if the VM is already shutting down.
			}
		}
		state.set(LoggerState.SHUT_DOWN);
	}

	@Override
	public void run() {
		Logger.defaultLogger.log("logger.debug", "Logger '{0}' thread starting.", name);

		try {
			while (state.get() == LoggerState.ACTIVE) {
				try {
					final int size = targets.size();
					final boolean isBuffering = buffering.get();
					if (size > 0 && !isBuffering) {
						// The timeout makes the loop recheck state, targets and buffering at least
						// every 30 seconds.
						final LogRecord evt = queue.get().poll(30000, TimeUnit.MILLISECONDS);
						if (evt != null) {
							dispatch(evt);
						}
					} else {
						final Object[] args = new Object[] { name, size, (isBuffering ? "is" : "is not") };
						Logger.defaultLogger.log("logger.debug", "Logger '{0}' has {1} targets and {2} buffering, waiting 10 seconds...", args);
						synchronized (bufferLock) {
							// This condition ignores state, so only the interrupt from shutdown()
							// gets the thread out of this wait.
							while (targets.size() == 0 || buffering.get()) {
								bufferLock.wait(10000);
							}
						}
					}
				} catch (final ThreadDeath td) {
					// State leaves ACTIVE before rethrowing, so the finally block still drains the
					// queue as the thread dies.
					Logger.defaultLogger.log("logger.debug", "Logger '{0}' caught ThreadDeath.", name);
					state.set(LoggerState.SHUTTING_DOWN);
					throw td;
				} catch (final InterruptedException e) {
					Logger.defaultLogger.log("logger.debug", "Logger {0} was interrupted.", name);
				} catch (final Throwable t) {
					// Any other failure is logged and the loop continues, so one failing target
					// does not stop dispatch.
					Logger.defaultLogger.log("logger.exception", t, "Logger '{0}'", new Object[] { name });
				}
			}
		} finally {
			Logger.defaultLogger.log("logger.debug", "Logger '{0}' thread exiting. Draining queue... count={1}", name, queue.get().size());

			// just in case.
			state.set(LoggerState.SHUTTING_DOWN);

			// Can't just quit or we'll have a resource leak. We have to
			// first make sure the queue is empty, then clean up the targets.
			LogRecord item = queue.get().poll();
			// Queued records are delivered before removeAllTargets() closes the targets.
			while (item != null) {
				dispatch(item);
				item = queue.get().poll();
			}
			removeAllTargets();
			state.set(LoggerState.SHUT_DOWN);
		}
	}

	private void dispatch(final LogRecord rec) {
		final Iterator<LogTarget> it = targets.iterator();
		final String[] keywords = rec.getKeywords();
		while (it.hasNext()) {
			final LogTarget target = it.next();
			if (target.getFilter().accepts(keywords)) {
				// The same record instance goes into every matching target's own queue.
				target.addRecordToQueue(rec);
			}
		}
	}

	private enum LoggerState {
		ACTIVE, SHUTTING_DOWN, SHUT_DOWN;
	}

	/**
	 * A Thread subclass used to handle shutting down a JVM cleanly while
	 * calling LogDispatcher.shutdown() to close the associated dispatcher cleanly.
	 */
	public static class ShutdownHook extends Thread {
		private LogDispatcher logger;

		/**
		 * Creates a new ShutdownHook.
		 *
		 * @param logger
		 *            the dispatcher to shut down.
		 */
		ShutdownHook(final LogDispatcher logger) {
			super();
			if (logger == null) {
				throw new IllegalArgumentException("logger cannot be null");
			}
			this.logger = logger;
		}

		/**
		 * Causes the dispatcher to shutdown cleanly by calling its
		 * shutdown() method.
		 */
		@Override
		public void run() {
			// Call shutdown on our dispatcher
			Logger.defaultLogger.log("logger.debug", "Logger {0} shutdown hook is called.", super.getName());
			logger.shutdown();
		}
	}

}
