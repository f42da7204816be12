package daldario.common.util.logger;

import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.NotThreadSafe;

/** Abstract class for a logging target. Each target queues its records and writes them on its own thread. */
@NotThreadSafe
public abstract class LogTarget implements Runnable {
	static final String S_KEY_FILTER = "filter";
	static final String S_KEY_FILTER_OPERATOR = "filter.operator";
	static final String S_KEY_FILTER_WILDCARDS = "filter.allow_wildcards";
	static final String S_KEY_FORMAT = "format";
	static final String S_KEY_MAX_QUEUE_SIZE = "max-queue-size";
	static final String S_KEY_NAME = "name";
	static final String S_KEY_TTL = "ttl";
	static final String S_KEY_TYPE = "type";
	/** The default maximum queue size. */
	static int s_iDefMaxQueueSize = 2000;
	/** Internal ID for logging threads. It is appended to the writer thread name so that each thread name is unique. */
	private static final AtomicInteger s_aiID = new AtomicInteger(1);
	/** Internal ID for each target. Used in the target's name. */
	private static final AtomicInteger s_aiTargetID = new AtomicInteger(1);
	private Thread m_thread;
	private LogFilter m_filter;
	private LogFormatter m_formatter;
	/** The maximum age of a log record in milliseconds, or -1 if records never expire. Expired records are dropped when
	 * they are added to the queue. */
	private long m_lTTL = -1;
	private AtomicInteger m_aiDropCountOverflow;
	private AtomicInteger m_aiDropCountTTL;
	private AtomicBoolean m_abClosed;
	/** The queue of pending log records. Each target gets its own queue. */
	private AtomicReference<BlockingQueue<LogRecord>> m_arQueue;

	/** The numeric id of this target, used in its default name. */
	private int m_iID;

	private String m_strName;

	/** Create a log target with the default queue size and a default name. */
	protected LogTarget() {
		m_aiDropCountOverflow = new AtomicInteger(0);
		m_aiDropCountTTL = new AtomicInteger(0);
		m_abClosed = new AtomicBoolean(false);
		m_arQueue = new AtomicReference<BlockingQueue<LogRecord>>();
		// The queue is bounded, and its capacity is read from s_iDefMaxQueueSize at construction
		// time. Later changes to the default do not affect existing targets.
		m_arQueue.set(new LinkedBlockingQueue<LogRecord>(LogTarget.s_iDefMaxQueueSize));
		m_iID = LogTarget.s_aiTargetID.getAndIncrement();
		// The default name looks like "target-3-LogTargetConsole"; configure() or setName() may
		// replace it.
		m_strName = "target-" + m_iID + "-" + getClass().getSimpleName();
	}

	/** Create a {@link LogTarget} with the specified filter and formatter.
	 * 
	 * @param filter The filter for the target. REQUIRED.
	 * @param formatter The formatter for the target. REQUIRED. */
	public LogTarget(LogFilter filter, LogFormatter formatter) {
		// this() runs first, so the queue, counters and ID exist even when a null argument then
		// throws.
		this();
		if (filter == null) {
			throw new IllegalArgumentException("filter cannot be null");
		}
		if (formatter == null) {
			throw new IllegalArgumentException("formatter cannot be null");
		}
		m_filter = filter;
		m_formatter = formatter;
	}

	/** Create a log target configured from the given section of the {@link ConfigSource}. */
	public LogTarget(ConfigSource cs, String strSection) throws IOException {
		this();
		configure(cs, strSection);
	}

	/** Replace the internal queue with one that has the new capacity. The new queue replaces the existing queue and all
	 * existing records are poll-ed from the existing queue and added to the new queue.
	 * 
	 * @param iMaxQueueSize
	 * @throws IllegalArgumentException if max size is &lt;10 */
	// This uses an AtomicReference to a queue so that the new queue can be created and atomically swapped in.
	public void setMaxQueueSize(int iMaxQueueSize) {
		// 10 is the smallest capacity allowed; configure() applies the same limit.
		if (iMaxQueueSize < 10) {
			throw new IllegalArgumentException("iMaxQueueSize cannot be less than 10.");
		}

		BlockingQueue<LogRecord> fifoNew = new LinkedBlockingQueue<LogRecord>(iMaxQueueSize);
		// The new queue is swapped in before copying. Records added meanwhile go straight into it,
		// and the writer thread picks it up on its next poll.
		BlockingQueue<LogRecord> fifoOld = m_arQueue.getAndSet(fifoNew);
		try {
			for (;;) {
				LogRecord rec = fifoOld.poll();
				if (rec == null) {
					// queue is empty
					break;
				}
				// Copying stops at the first record the new queue refuses. Records still in the
				// old queue are not carried over.
				if (!fifoNew.offer(rec)) {
					// This is most likely because max queue size is being reduced
					throw new Exception(); // we use this to get into the catch block
				}
			}
		} catch (Exception e) {
			Object[] params = {iMaxQueueSize};
			Logger.s_def.log("logger.exception", e, "Exception while setting max queue size. New queue size={0}", params);
		}
	}

	/** Get the formatter used by the target. Note that it is possible for multiple targets to use the same filter and/or
	 * formatter and it is OK to do so.
	 * 
	 * @return The formatter. */
	public LogFormatter getFormatter() {
		return m_formatter;
	}

	/** Get the filter being used by this target. Note it is possible for multiple targets to use the same filter or
	 * formatter, and it is OK to do so.
	 * 
	 * @return The filter. */
	public LogFilter getFilter() {
		return m_filter;
	}

	/** Set the filter for the target.
	 * 
	 * @param filter The new filter. Cannot be <code>null</code>.
	 * @throws IllegalArgumentException If <code>filter</code> is <code>null</code>. */
	public void setFilter(LogFilter filter) {
		if (filter == null) {
			throw new IllegalArgumentException("filter cannot be null");
		}
		m_filter = filter;
	}

	/** Get this target's human readable name. Try to keep this value unique. */
	public synchronized String getName() {
		return m_strName;
	}

	/** Set this target's human readable name.
	 * 
	 * @throws IllegalArgumentException If <code>strNewName</code> is <code>null</code> or empty.
	 * 
	 * @see #getName() */
	public synchronized void setName(String strNewName) {
		if (!StringUtil.hasChars(strNewName)) {
			throw new IllegalArgumentException("strNewName cannot be null or empty");
		}
		m_strName = strNewName;
	}

	/** Configure the formatter, filter, name, queue size and TTL of the target from a section of a
	 * {@link ConfigSource}. */
	private void configure(ConfigSource cs, String strSection) throws IOException {
		String strFormat = ConfigUtil.getValueString(cs, strSection, LogTarget.S_KEY_FORMAT, "basic");
		// Format names match case-insensitively, either as the formatter's simple class name or as
		// its short alias. The default is "basic".
		if (strFormat.equalsIgnoreCase(LogFormatterXML.class.getSimpleName()) || strFormat.equalsIgnoreCase("xml")) {
			m_formatter = new LogFormatterXML(cs, strSection);
		} else if (strFormat.equalsIgnoreCase(LogFormatterSparse.class.getSimpleName()) || strFormat.equalsIgnoreCase("sparse")) {
			m_formatter = new LogFormatterSparse(cs, strSection);
		} else if (strFormat.equalsIgnoreCase(LogFormatterBasic.class.getSimpleName()) || strFormat.equalsIgnoreCase("basic")) {
			m_formatter = new LogFormatterBasic(cs, strSection);
		} else if (strFormat.equalsIgnoreCase(LogFormatterSysLog.class.getSimpleName()) || strFormat.equalsIgnoreCase("syslog")) {
			m_formatter = new LogFormatterSysLog(cs, strSection);
		} else if (strFormat.equalsIgnoreCase(LogFormatterJSON.class.getSimpleName()) || strFormat.equalsIgnoreCase("json")) {
			m_formatter = new LogFormatterJSON(cs, strSection);
		} else {
			// any other format name is looked up by the logger configuration
			m_formatter = LoggerConfig.getFormatterForName(strFormat, cs, strSection);
		}

		// A filter is required; without one the target cannot be configured.
		String strFilter = ConfigUtil.getValueString(cs, strSection, LogTarget.S_KEY_FILTER, null);
		if (strFilter == null) {
			throw new IOException("Missing or empty filter");
		}
		boolean bWildcards = ConfigUtil.getValueBool(cs, strSection, LogTarget.S_KEY_FILTER_WILDCARDS, false);
		if (bWildcards) {
			LogFilterKeywordWithWildcards lfkww = new LogFilterKeywordWithWildcards(strFilter);
			String strOperation = ConfigUtil.getValueString(cs, strSection, LogTarget.S_KEY_FILTER_OPERATOR, LogFilterKeywordWithWildcards.Operator.OR.name());
			// The operator name is upper-cased, so any case works. An unknown name makes valueOf
			// throw IllegalArgumentException.
			lfkww.setOperator(LogFilterKeywordWithWildcards.Operator.valueOf(strOperation.toUpperCase()));
			m_filter = lfkww;
		} else {
			LogFilterKeyword lfk = new LogFilterKeyword(strFilter);
			String strOperation = ConfigUtil.getValueString(cs, strSection, LogTarget.S_KEY_FILTER_OPERATOR, LogFilterKeyword.Operator.OR.name());
			lfk.setOperator(LogFilterKeyword.Operator.valueOf(strOperation.toUpperCase()));
			m_filter = lfk;
		}

		// The name defaults to the section name.
		String strName = ConfigUtil.getValueString(cs, strSection, LogTarget.S_KEY_NAME, strSection);
		setName(strName);

		int iMaxSize = ConfigUtil.getValueInt(cs, strSection, LogTarget.S_KEY_MAX_QUEUE_SIZE, LogTarget.s_iDefMaxQueueSize);
		// Checked here so that a bad config value is reported as IOException rather than as
		// setMaxQueueSize's IllegalArgumentException.
		if (iMaxSize < 10) {
			throw new IOException("max-queue-size cannot be less than 10.");
		}
		setMaxQueueSize(iMaxSize);

		int iTTL = ConfigUtil.getValueInt(cs, strSection, LogTarget.S_KEY_TTL, -1);
		// An absent ttl means -1, so records never expire. A value of 0 or below -1 throws
		// IllegalArgumentException.
		m_lTTL = calcTTL(iTTL);
	}

	/** Calculate a TTL (Time to Live) in milliseconds.
	 * 
	 * @param iMinutes The number of minutes a record may live; a record is discarded when the current time exceeds its
	 *            log time plus this value. The value must be &gt;=1 or -1 for "don't expire".
	 * @return -1 if <code>iMinutes = -1</code>, otherwise the TTL in milliseconds.
	 * @throws IllegalArgumentException Thrown if the value is not allowed for a TTL. */
	private long calcTTL(int iMinutes) throws IllegalArgumentException {
		if (iMinutes > 0 || iMinutes == -1) {
			// Min TTL is 1 minute.
			return (iMinutes != -1) ? 60000L * iMinutes : -1;
		} else {
			throw new IllegalArgumentException("Invalid TTL in minutes (must be >= 1 or -1). minutes=" + iMinutes);
		}
	}

	/** Add a log record to the queue (it will be logged asynchronously). This method has default access so that it is not
	 * exposed outside this package.
	 * 
	 * @param rec The record.
	 * @throws IllegalStateException If this target is already closed. */
	void addRecordToQueue(LogRecord rec) {
		if (m_abClosed.get()) {
			throw new IllegalStateException("Target is closed.");
		}

		// Check TTL
		if (m_lTTL == -1 || rec.getTimestamp() + m_lTTL >= System.currentTimeMillis()) {
			boolean bCanEnqueue = true;
			// The counters are reset before the notice is queued. If the notice does not fit, they
			// are added back below, so no drops go uncounted.
			int iOverflowCount = m_aiDropCountOverflow.getAndSet(0);
			int iTTLCount = m_aiDropCountTTL.getAndSet(0);
			if (iOverflowCount > 0 || iTTLCount > 0) {
				// add an internal LogRecord about the fact previous records were dropped
				Object[] params = {iOverflowCount + iTTLCount, iOverflowCount, iTTLCount};
				String[] keywords = {"error"};
				LogRecord recDropped = new LogRecord(keywords, Thread.currentThread().getStackTrace(), (Throwable) null, "{0} log records were dropped. Queue overflow={1}; TTL expired={2}", params);
				if (!m_arQueue.get().offer(recDropped)) {
					m_aiDropCountOverflow.addAndGet(iOverflowCount);
					m_aiDropCountTTL.addAndGet(iTTLCount);
					// When the drop notice cannot be queued, the incoming record is not tried
					// either; it is counted as one more overflow.
					bCanEnqueue = false;
				}
			}
			if (bCanEnqueue) {
				if (!m_arQueue.get().offer(rec)) {
					m_aiDropCountOverflow.incrementAndGet();
					Object[] params = {getName(), m_arQueue.get().size()};
					Logger.s_def.log("logger.error", "{0} queue capacity exceeded. Size={1}.", params);
				}
			} else {
				m_aiDropCountOverflow.incrementAndGet();
			}

			// the writer thread is created lazily, on the first record added
			if (m_thread == null && !m_abClosed.get()) {
				// create and start a log-writing thread for this target
				m_thread = new Thread(this);
				m_thread.setName(getName() + "-Writer [" + LogTarget.s_aiID.getAndAdd(1) + "]");
				m_thread.setDaemon(false);
				m_thread.setPriority(Thread.NORM_PRIORITY + 2);
				m_thread.start();
			}
		} else {
			m_aiDropCountTTL.incrementAndGet();
		}
	}

	/** Count one more record as dropped because of queue overflow. */
	void incrementOverflowCount() {
		m_aiDropCountOverflow.incrementAndGet();
	}

	/** Close the target: mark it closed, interrupt the writer thread and wait for it to drain the queue and finish. */
	void close() {
		// The flag is set before the interrupt so the writer loop exits once it wakes. Later
		// addRecordToQueue calls throw.
		m_abClosed.set(true);
		// Stop thread.
		if (m_thread != null && m_thread.isAlive()) {
			Logger.s_def.log("logger.debug", "{0} target closing...", getName());
			m_thread.interrupt();
			boolean bInterrupted = false;
			while (m_thread.isAlive()) {
				try {
					// Waits until the writer has drained the queue and called closeTarget(). An
					// interrupt during this wait does not end it; the flag is restored afterwards.
					m_thread.join();
				} catch (InterruptedException e) {
					bInterrupted = true;
				}
			}
			if (bInterrupted) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** Process entries in the {@link #m_arQueue} until the target is closed. */
	public void run() {
		Logger.s_def.log("logger.debug", "{0} writer thread starting.", getName());
		try {
			while (!m_abClosed.get()) {
				try {
					while (!m_abClosed.get()) {
						// The timeout makes the loop re-check the closed flag at least every 30
						// seconds, even without an interrupt.
						LogRecord rec = m_arQueue.get().poll(30000, TimeUnit.MILLISECONDS);
						if (rec != null) {
							write(rec);
						}
					}
				} catch (ThreadDeath d) {
					// The target is marked closed and ThreadDeath is rethrown so the thread really
					// ends. The finally block still drains the queue.
					m_abClosed.set(true);
					Object[] params = {getName()};
					Logger.s_def.log("logger.exception", d, "{0} writer thread caught ThreadDeath", params);
					throw d;
				} catch (InterruptedException e) {
					// interrupted by close(); the loop re-checks the closed flag
				} catch (Throwable t) {
					Object[] params = {getName(), getClass().getName()};
					Logger.s_def.log("logger.exception", t, "{0} writer thread caught exception for target {1}", params);
				}
			}
		} finally {
			// drain any pending records
			BlockingQueue<LogRecord> queue = m_arQueue.get();
			Logger.s_def.log("logger.debug", "{0} writer thread exiting. Draining queue... count={1}.", getName(), queue.size());
			m_abClosed.set(true);
			for (;;) {
				LogRecord rec = queue.poll();
				if (rec == null) {
					break;
				}
				try {
					write(rec);
				} catch (IOException e) {
					Object[] params = {getClass().getName()};
					Logger.s_def.log("logger.exception", e, "Exception while draining log records to target {0}", params);
				}
			}
			closeTarget();
		}

	}

	/** Format the log record and write it to the target, with the stack trace if the filter enables it. */
	private void write(LogRecord rec) throws IOException {
		boolean bThrown = rec.getThrown() != null;
		boolean bPrintStackTrace = m_filter.isStackTraceEnabled(rec.getKeywords(), bThrown);
		String strFormatted = m_formatter.format(rec, bPrintStackTrace);
		write(strFormatted, rec);
	}

	/** Perform target-specific closure / cleanup tasks for the target. */
	protected abstract void closeTarget();

	/** Write the entry to the target. This is equivalent to a <code>PrintStream.print(String)</code> call where the string
	 * will be the formatted output for a single log record. A variable is included for the original <code>LogRecord</code>
	 * object that was used to generate the string for this call; the information will match the string but be in an
	 * unformatted state.
	 * 
	 * @param strLogRecord The string containing all details that need to be written for this event.
	 * @param rec The unformatted <code>LogRecord</code> that was used to generate the string for this record.
	 * @throws IOException If an I/O exception occurs when writing to the target. */
	protected abstract void write(String strLogRecord, LogRecord rec) throws IOException;
}
