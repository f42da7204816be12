package daldario.log;

import daldario.util.StringUtil;
import daldario.config.ConfigReader;
import daldario.config.ConfigSource;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Base for log targets. Records are queued by addRecordToQueue and written by a writer thread that
 * starts on the first queued record. The queue is bounded, and records dropped for overflow or age
 * are reported later in a single note record.
 */
public abstract class LogTarget implements Runnable {
	static final String	S_KEY_FILTER				= "filter";
	static final String	S_KEY_FILTER_OPERATOR		= "filter.operator";
	static final String	S_KEY_FILTER_WILDCARDS		= "filter.allow_wildcards";
	static final String	S_KEY_FORMAT				= "format";
	static final String	S_KEY_MAX_QUEUE_SIZE		= "max-queue-size";
	static final String	S_KEY_NAME					= "name";
	static final String	S_KEY_TTL					= "ttl";
	static final String	S_KEY_TYPE					= "type";

	static int	s_iDefMaxQueueSize	= 2000;
	
	private LogFilter	m_filter	= null;

	private LogFormatter	m_formatter	= null;

	private long	m_lTTL	= -1;

	private AtomicInteger	m_aiDropCountOverflow	= new AtomicInteger(0);

	private AtomicInteger	m_aiDropCountTTL	= new AtomicInteger(0);

	private AtomicBoolean	m_abClosed	= new AtomicBoolean(false);

	private AtomicReference<BlockingQueue<LogRecord>>	m_arQueue	= new AtomicReference<BlockingQueue<LogRecord>>();

	private volatile Thread	m_thread;
	private int		m_iID;
	private String	m_strName;

	private static final AtomicInteger	s_aiID			= new AtomicInteger(1);
	private static final AtomicInteger	s_aiTargetID	= new AtomicInteger(1);

	protected LogTarget() {
		m_arQueue.set(new LinkedBlockingQueue<LogRecord>(s_iDefMaxQueueSize));
		m_iID = s_aiTargetID.getAndIncrement();
		m_strName = new StringBuilder().append("target-").append(m_iID).append("-").append(getClass().getSimpleName()).toString();
	}
	
	/**
	 * Initializes the LogTarget.
	 * @param filter  The log filter.
	 * @param formatter  The log formatter.
	 */
	public LogTarget(LogFilter filter, LogFormatter formatter) {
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

	/**
	 * Initializes the LogTarget.
	 * @param config  The configuration.
	 * @param section  The section.
	 * @throws IOException  If there is an error reading from the configuration source.
	 */
	public LogTarget(ConfigSource config, String section) throws IOException {
		this();
		configure(config, section);
	}

	public void setMaxQueueSize(int iMaxQueueSize) {
		if (iMaxQueueSize < 10) {
			throw new IllegalArgumentException("iMaxQueueSize cannot be less than 10.");
		}

		BlockingQueue<LogRecord> newQ = new LinkedBlockingQueue<LogRecord>(iMaxQueueSize);
		// The swap is atomic, so callers that enqueue afterwards use the new queue. Pending
		// records are then moved over. If the new queue fills, the move stops and the exception is
		// logged.
		BlockingQueue<LogRecord> oldQ = m_arQueue.getAndSet(newQ);

		try {
			LogRecord lr = null;
			while ((lr = oldQ.poll()) != null) {
				if (!newQ.offer(lr)) {
					throw new Exception();
				}
			}
		}
		catch (Exception e) {
			Logger.defaultLogger.log("logger.exception", e,
				"Exception while setting max queue size. New queue size={0}", iMaxQueueSize);
		}
	}

	/**
	 * Gets the target's log formatter.
	 * @return A reference to the log formatter.
	 */
	public LogFormatter getFormatter() {
		return m_formatter;
	}

	/**
	 * Gets the target's log filter instance.
	 * @return A reference to the log filter.
	 */
	public LogFilter getFilter() {
		return m_filter;
	}

	/**
	 * Sets the {@link LogFilter} instance for this target.
	 * @param filter  A LogFilter instance.
	 */
	public void setFilter(LogFilter filter) {
		if (filter == null) {
			throw new IllegalArgumentException("filter cannot be null");
		}

		m_filter = filter;
	}
	
	/**
	 * Gets the name of the target.
	 * @return The name of the target.
	 */
	public synchronized String getName() {
		return m_strName;
	}
	
	/**
	 * Sets the name of the target. The name is determined based on the section name where target configuration
	 * was loaded.
	 * @param strNewName  The new name.
	 */
	public synchronized void setName(String strNewName) {
		if (!StringUtil.hasText(strNewName)) {
			throw new IllegalArgumentException("strNewName cannot be null or empty");
		}
		
		m_strName = strNewName;
	}

	/**
	 * Called during initialization to configure the LogTarget.
	 * @param config  The configuration source.
	 * @param section  The section.
	 * @throws IOException  If there is an error reading the configuration.
	 */
	private void configure(ConfigSource config, String section) throws IOException {
		String strFormatterName = ConfigReader.getString(config, section, S_KEY_FORMAT, "basic");

		if (strFormatterName.equalsIgnoreCase("xml") || strFormatterName.equalsIgnoreCase("LogFormatterXML")) {
			this.m_formatter = new XmlFormatter(config, section);
		}
		else if (strFormatterName.equalsIgnoreCase("sparse") || strFormatterName.equalsIgnoreCase("LogFormatterSparse")) {
			this.m_formatter = new LegacyFormatter(config, section);
		}
		else if (strFormatterName.equalsIgnoreCase("basic") || strFormatterName.equalsIgnoreCase("LogFormatterBasic")) {
			this.m_formatter = new BasicFormatter(config, section);
		}
		else if (strFormatterName.equalsIgnoreCase("syslog") || strFormatterName.equalsIgnoreCase("LogFormatterSysLog")) {
			this.m_formatter = new SyslogFormatter(config, section);
		}
		else if (strFormatterName.equalsIgnoreCase("json") || strFormatterName.equalsIgnoreCase("LogFormatterJSON")) {
			this.m_formatter = new JsonFormatter(config, section);
		}
		else {
			this.m_formatter = FormatterFactory.createFormatter(strFormatterName, config, section);
		}
		
		String strKeywords = ConfigReader.getString(config, section, S_KEY_FILTER, null);

		if (strKeywords == null) {
			// there isn't much point in creating an instance of this class without a filter
			throw new IOException("Missing or empty filter");
		}

		boolean bUseWildcards = ConfigReader.getBoolean(config, section, S_KEY_FILTER_WILDCARDS, false);

		if (bUseWildcards) {
			RegexFilter filter = new RegexFilter(strKeywords);

			// The operator defaults to OR and is upper-cased to match the enum name. An unknown
			// name makes valueOf throw IllegalArgumentException.
			filter.setOperator(RegexFilter.Operator.valueOf(ConfigReader.getString(config, section, S_KEY_FILTER_OPERATOR, "OR")
				.toUpperCase()));

			this.m_filter = filter;
		}
		else {
			KeywordFilter filter = new KeywordFilter(strKeywords);

			filter.setOperator(KeywordFilter.Operator.valueOf(ConfigReader.getString(config, section, S_KEY_FILTER_OPERATOR, "OR")
				.toUpperCase()));

			this.m_filter = filter;
		}

		// The name defaults to the section name.
		setName(ConfigReader.getString(config, section, S_KEY_NAME, section));

		int iMaxQueueSize = ConfigReader.getInt(config, section, S_KEY_MAX_QUEUE_SIZE, s_iDefMaxQueueSize);
		
		// Checked here so a bad configured size is reported as an IOException rather than the
		// IllegalArgumentException from setMaxQueueSize.
		if (iMaxQueueSize < 10) {
			throw new IOException("max-queue-size cannot be less than 10.");
		}
		
		setMaxQueueSize(iMaxQueueSize);

		m_lTTL = calcTTL(ConfigReader.getInt(config, section, S_KEY_TTL, -1));
	}

	private long calcTTL(int iTTLinMinutes) throws IllegalArgumentException {
		if (iTTLinMinutes < 1 && iTTLinMinutes != -1) {
			throw new IllegalArgumentException("Invalid TTL in minutes (must be >= 1 or -1). minutes=" + iTTLinMinutes);
		}

		// -1 means no TTL. Otherwise minutes are converted to milliseconds in long arithmetic, so
		// 5 becomes 300000.
		return ((iTTLinMinutes != -1) ? ((long) iTTLinMinutes) * 60000L : -1);
	}

	void addRecordToQueue(LogRecord lr) {
		if (m_abClosed.get()) {
			throw new IllegalStateException("Target is closed.");
		}

		// A record older than the TTL is counted and discarded without being queued. For example,
		// with a 5 minute TTL, a record stamped 300001 ms ago is dropped.
		if (m_lTTL != -1 && lr.getTimestamp() + m_lTTL < System.currentTimeMillis()) {
			m_aiDropCountTTL.incrementAndGet();
			return;
		}

		boolean bDropCountNote = true;
		// Both counters are reset before the note is built, so drops that happen in the meantime
		// go into the next note.
		int iDropCountOverflow = m_aiDropCountOverflow.getAndSet(0);
		int iDropCountTTL = m_aiDropCountTTL.getAndSet(0);

		if (iDropCountOverflow > 0 || iDropCountTTL > 0) {
			LogRecord lrNote = new LogRecord(new String[] {"error"}, Thread.currentThread().getStackTrace(),
				null, "{0} log records were dropped. Queue overflow={1}; TTL expired={2}", iDropCountOverflow
					+ iDropCountTTL, iDropCountOverflow, iDropCountTTL);

			// If the note does not fit, the counts are restored for a later note. The current
			// record is then also dropped and counted, so the note keeps its place ahead of new
			// records.
			if (!m_arQueue.get().offer(lrNote)) {
				m_aiDropCountOverflow.addAndGet(iDropCountOverflow);
				m_aiDropCountTTL.addAndGet(iDropCountTTL);

				bDropCountNote = false;
			}
		}

		if (bDropCountNote) {
			if (!m_arQueue.get().offer(lr)) {
				m_aiDropCountOverflow.incrementAndGet();
				Logger.defaultLogger.log("logger.error", "{0} queue capacity exceeded. Size={1}.", getName(),
					m_arQueue.get().size());
			}
		}
		else {
			m_aiDropCountOverflow.incrementAndGet();
		}

		// The writer is non-daemon, so the JVM waits for it until close() stops it.
		synchronized (this) {
			if (m_thread == null && !m_abClosed.get()) {
				m_thread = new Thread(this);
				m_thread.setName(getName() + "-Writer [" + s_aiID.getAndAdd(1) + "]");
				m_thread.setDaemon(false);
				m_thread.setPriority(Thread.NORM_PRIORITY + 2);
				m_thread.start();
			}
		}
	}

	/**
	 * Counts a record dropped outside this class, so it appears in the next drop note.
	 */
	void incrementOverflowCount() {
		m_aiDropCountOverflow.incrementAndGet();
	}

	/**
	 * The flag is set before the interrupt, so the woken writer sees it and leaves its loop. The
	 * join waits for the drain in run(). An interrupt during the join is ignored. A target whose
	 * writer never started is closed here.
	 */
	void close() {
		m_abClosed.set(true);

		synchronized (this) {
			if (m_thread == null) {
				closeTarget();
			}
		}

		// call interrupt() so that any thread sleeping will wake up
		if (m_thread != null && m_thread.isAlive()) {
			Logger.defaultLogger.log("logger.debug", "{0} target closing...", getName());
			m_thread.interrupt();

			try {
				m_thread.join();
			}
			catch (InterruptedException e) {
			}
		}
	}

	@Override
	public void run() {
		Logger.defaultLogger.log("logger.debug", "{0} writer thread starting.", getName());

		try {
			while (!m_abClosed.get()) {
				try {
					while (!m_abClosed.get()) {
						// The 30 second timeout makes the loop recheck the closed flag at least
						// that often, even if no interrupt arrives.
						LogRecord lr = m_arQueue.get().poll(30000, TimeUnit.MILLISECONDS);

						if (lr != null) {
							write(lr);
						}
					}
				}
				catch (ThreadDeath td) {
					m_abClosed.set(true);
					Logger.defaultLogger.log("logger.exception", td, "{0} writer thread caught ThreadDeath", getName());
					throw td;
				}
				catch (InterruptedException ie) {
					// NOOP
				}
				catch (Throwable t) {
					Logger.defaultLogger.log("logger.exception", t, "{0} writer thread caught exception for target {1}",
						getName(), getClass().getName());
				}
			}
		}
		finally {
			// Records still queued at exit are written before closeTarget. The flag is set first
			// so addRecordToQueue rejects further records during the drain.
			BlockingQueue<LogRecord> queue = m_arQueue.get();
			Logger.defaultLogger.log("logger.debug", "{0} writer thread exiting. Draining queue... count={1}.", getName(),
				queue.size());
			m_abClosed.set(true);

			LogRecord lr = null;
			while ((lr = queue.poll()) != null) {
				try {
					write(lr);
				}
				catch (IOException e) {
					Logger.defaultLogger.log("logger.exception", e,
						"Exception while draining log records to target {0}", getClass().getName());
				}
			}

			closeTarget();
		}
	}

	private void write(LogRecord lrRecord) throws IOException {
		// The filter's verdict is passed to the formatter rather than used to skip the record.
		write(m_formatter.format(lrRecord, m_filter.accepts(lrRecord.getKeywords(), lrRecord.getThrown() != null)), lrRecord);
	}

	/** Closes the log target. This will be called during a normal shut down of the logger.
	 */
	protected abstract void closeTarget();

	/**
	 * Writes a log message to the target.
	 */
	protected abstract void write(String strMessage, LogRecord lrOriginal) throws IOException;
}
