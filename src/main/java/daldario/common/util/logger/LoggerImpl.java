package daldario.common.util.logger;

import daldario.common.util.StringUtil;

import java.io.IOException;
import java.util.Iterator;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * The implementation of a component logger that receives log records from an application and posts them
 * to target audiences, which in turn output them to external systems like files, sockets, or databases.
 * Implements Runnable Interface.
 * 
 */
@ThreadSafe
class LoggerImpl implements Runnable
{
    /**
     * The default logger queue size. Records are queued in the logger queue until the processing 
     * thread can send them to one or more of the logger targets (files, sockets, databases). During
     * high volume logger failure(s), the queue size will grow. We don't want to let the log records
     * consume all memory, so we set a reasonable hard limit of 2000 log records.
     */
    public static final int s_iDefaultQueueSize = 2000;

    /**
     * Counter used to number the logger thread names.
     */
    private static final AtomicInteger s_aiID = new AtomicInteger(1);

    /**
     * List of targets where this logger sends its log records. This list is
     * typically very short, and the copy-on-write collection is generally
     * fast enough for the operations we perform on the list of targets.
     */
    private final CopyOnWriteArrayList<LogTarget> m_listTargets = new CopyOnWriteArrayList<LogTarget>();
    /**
     * Monitor that the logger thread waits on while there are no targets or buffering is on.
     * addTarget() and setBuffering() notify it so the wait can end before its 10 second timeout.
     */
    private final Object m_waitTargets = new Object();

    /**
     * Lock used to prevent duplicate entries in the targets list.
     */
    private final Object m_lockDupTargets = new Object();

    /**
     * Cache of isLoggable() results keyed by the keyword string. That prevents having to iterate over
     * all targets every time isLoggable() is called. The cache is cleared whenever the targets change.
    **/
    private final ConcurrentHashMap<String, Boolean> m_mapKeywordCache = new ConcurrentHashMap<String, Boolean>();

    /**
     * Bumped by every cache reset, so a result computed across a reset is not kept.
     */
    private final AtomicInteger m_aiCacheGeneration = new AtomicInteger(0);

    /**
     * The log record queue for this logger. Log records are sent as soon as possible to the logger
     * thread to output to the log targets. The queue is a fixed size to prevent the logger from 
     * running out of memory when the log targets cannot keep up.
     */
    private final AtomicReference<BlockingQueue<LogRecord>> m_arQueue =
        new AtomicReference<BlockingQueue<LogRecord>>(new LinkedBlockingQueue<LogRecord>(s_iDefaultQueueSize));

    /**
     * Reference to the thread that will process this logger's log records. 
     */
    @GuardedBy("this")
    private Thread m_thread = null;

    /**
     * The state of the logger.
     * 
     */
    private enum State {ACTIVE, SHUTTING_DOWN, SHUT_DOWN}

    /**
     * The state of the logger. When the state is ACTIVE, we actively process the log requests. When
     * the state is SHUTTING_DOWN, the remaining queued records are drained to the targets. When in 
     * SHUT_DOWN state, no further records or targets are accepted. 
     */
    private final AtomicReference<State> m_arState = new AtomicReference<State>(State.ACTIVE);

    /**
     * If true, then the log records are buffered into the log record Queue
     * even if there are no targets to output to. That allows the records to
     * be built up especially around an error event in the event that later 
     * code decides to include the log records in an alert email.
     */
    private final AtomicBoolean m_bBufferMode = new AtomicBoolean(false);
    
    /**
     * Name of the logger, used in the name of the logger thread.
     */
    private final String m_strName;
    
    /**
     * List of classes for which stack trace elements should be stripped off the logfile.
     */
    @GuardedBy("m_lockStackTraceFilter")
    private final CopyOnWriteArrayList<Class<?>> m_listStackTraceFilter;
    /**
     * Held only in appendStackTraceFilter(), so the contains check and the add happen as one step
     * and a class is listed at most once.
     */
    private final Object m_lockStackTraceFilter;
    
    /**
     * Shutdown hook registered when the logger thread is first started.
     */
    @GuardedBy("this")
    private ShutdownHook m_shutdownHook;

    /**
     * Constructor.
     * 
     * @param strName is the name of the logger to use in the thread name. This string is a simple text
     * string and is different than the keyword string used for per call filtering.
     */
    LoggerImpl(String strName)
    {
        // The name only labels the logger thread. It plays no part in keyword filtering.
        m_strName = strName;
        m_listStackTraceFilter = new CopyOnWriteArrayList<Class<?>>();
        m_lockStackTraceFilter = new Object();
        m_shutdownHook = null;
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Obtain the name of the logger.
     * 
     * @return the name string of this logger.
     */
    String getName()
    {
        return m_strName;
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Set the maximum queue size for the logger. For most applications, 2000 records is plenty. We 
     * maintain a hard limit so that only a maximum amount of memory is used.
     * 
     * @param iMaxQueueSize is the non-zero, non-negative maximum number of records to queue in memory.
     * @throws IllegalArgumentException if the parameter is not greater than zero.
     */
    void setMaxQueueSize(int iMaxQueueSize)
    {
        // Create the new queue and swap it out with the current queue atomically.
        BlockingQueue<LogRecord> fifoNew = new LinkedBlockingQueue<LogRecord>(iMaxQueueSize);
        // After the swap, producers offer to the new queue while the old one is emptied into it
        // below. A producer that still offers to the old queue afterwards moves it over itself in
        // enqueueLogRecord().
        BlockingQueue<LogRecord> fifoOld = m_arQueue.getAndSet(fifoNew);
        
        // Transfer the records from the old queue to the new queue.
        while (true) {
            LogRecord logrec = fifoOld.poll();
            if (logrec == null) {
                break;
            }
            // The new queue can be smaller than the records already queued. Each record that does
            // not fit is dropped and one error is logged for it. For example, 2000 queued records
            // moved into a queue of 500 drop 1500 records and log 1500 errors.
            if (fifoNew.offer(logrec) == false) {
                Object [] params = { iMaxQueueSize };
                Logger.s_def.log(LoggerKeywords.ERROR, 
                    "Exception while setting max queue size. " +
                    "New queue size={0}", params);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Add a new target to this logger's list of targets.
     * 
     * @param target is the new target to add.
     */
    void addTarget(LogTarget target)
    {
        // If called with a null object, then throw an exception.
        if (target == null) {
            // A null target is rejected here, so the list and the isLoggable() cache never hold
            // null.
            throw new IllegalArgumentException("target cannot be null");
        }

        // If the logger was shutdown, then throw an exception.
        if (m_arState.get() == State.SHUT_DOWN) {
            // Only SHUT_DOWN blocks new targets. A logger that is SHUTTING_DOWN still accepts
            // them.
            throw new IllegalStateException("Cannot add targets after logger is shutdown.");
        }

        // The check and the add share one lock so that two threads adding an equal target cannot
        // both pass the check. removeAllTargets() uses the same lock.
        synchronized (m_lockDupTargets) {
            if (m_listTargets.contains(target) == false) {
                m_listTargets.add(target);
            }
        }
        
        // Clear the isLoggable() cache and notify of a new target to the logger thread if it is sleeping.
        resetIsLoggableCache();
        // Wakes the logger thread if it is parked in run() waiting for its first target.
        synchronized (m_waitTargets) { m_waitTargets.notifyAll(); }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Obtains an iterator for all of the targets being used by this logger. Useful for querying all of
     * targets in search of a target with a certain feature.
     *
     * @return an Iterator over a read-only snapshot array of the targets. This iterator cannot be used to
     * remove targets but may be used to examine the targets and obtain a description of each target.
     */
    Iterator<LogTarget> getTargetIterator()
    {
        // The copy-on-write iterator walks the list as it was at this moment. Later adds and
        // removes are not seen, and calling remove() on it throws.
        return m_listTargets.iterator();
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Remove a target from this logger's list of targets, then close the target.
     * @param target is the target to remove or null to do nothing.
     */
    void removeTarget(LogTarget target)
    {
        // The cache is reset after the removal so that isLoggable() no longer answers from the
        // removed target's filter.
        m_listTargets.remove(target);
        resetIsLoggableCache();

        // After removing the target, close the target.
        if (target != null) {
            // A null target matches nothing in the list and is not closed, so null is a no-op
            // apart from the cache reset.
            target.close();
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Remove and close all targets.
     */
    void removeAllTargets()
    {
        // Take a snapshot of the list of targets and remove the targets from the list of targets.
        Iterator<LogTarget> it;
        // Taking the snapshot and clearing under the same lock as addTarget() means a concurrently
        // added target is either in the snapshot, and closed, or added after the clear, and kept.
        synchronized (m_lockDupTargets) {
            it = m_listTargets.iterator();
            m_listTargets.clear();
        }
        resetIsLoggableCache();

        // Close all of the targets and return.
        while (it.hasNext()) {
            // Targets are closed outside the lock so that a slow close() does not hold up
            // addTarget().
            it.next().close();
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Returns whether at least one target is assigned to the logger. Protected from concurrent
     * access by concurrent data structure.
     *
     * @return true if there's at least one target currently assigned to this logger.
     */
    boolean hasTargets()
    {
        return m_listTargets.isEmpty() == false;
    }
    
    //--------------------------------------------------------------------------------------------------

    /**
     * Return whether this Logger is in buffering mode where the records are written to the internal
     * queue even if the targets would otherwise reject the requests on isLoggable() check.
     * 
     * @return true if the Logger is collecting a log record buffer even though no target filter is 
     * requesting the record.
      */
    boolean isBuffering()
    {
        return m_bBufferMode.get();
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Set or release the buffering mode. The buffer mode captures log records even though no target 
     * filter is requesting them.
     * 
     * @param bBuffering is true if buffering mode is to be turned on, false otherwise.
     */
    void setBuffering(boolean bBuffering)
    {
        // Turning buffering off lets a logger thread waiting in run() resume delivering records.
        // Turning it on makes the thread stop taking records from the queue.
        m_bBufferMode.set(bBuffering);
        synchronized (m_waitTargets) { m_waitTargets.notifyAll(); }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Reset the isLoggable keyword cache for this logger. This is done any time the targets change.
     * It can also be called if one of the targets changes its filter.
     */
    public void resetIsLoggableCache()
    {
        m_aiCacheGeneration.incrementAndGet();
        m_mapKeywordCache.clear();
    }

    private void cacheLoggable(String strKey, boolean bLoggable, int iGeneration)
    {
        Boolean objBool = Boolean.valueOf(bLoggable);
        m_mapKeywordCache.put(strKey, objBool);
        if (m_aiCacheGeneration.get() != iGeneration) {
            m_mapKeywordCache.remove(strKey, objBool);
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Return whether a particular keyword is loggable or not. The result over all targets is
     * recorded in a cache for each keyword string.
     * 
     * @param strKeyword is the keyword to test.
     * @return true if any of the targets would accept this particular keyword.
     */
    boolean isLoggable(String strKeyword)
    {
        // Returns false for a null or empty keyword and after SHUT_DOWN. In buffering mode it
        // returns true even with no targets.
        boolean bLoggable = false;

        // Reject missing keywords. Ensure the logger is not shut down.
        if (StringUtil.hasChars(strKeyword) && m_arState.get() != State.SHUT_DOWN) {
    
            // If we are in buffering mode, then always return true.
            if (m_bBufferMode.get()) {
                bLoggable = true;
            }
            else {
                // Check the cache for this keyword string. Return true as soon as we find a true value.
                Boolean objBool = m_mapKeywordCache.get(strKeyword);
                // A miss is computed from the current targets and stored. False is cached as well,
                // so a keyword with no taker costs one map lookup until the next cache reset.
                // Entries are removed by resetIsLoggableCache(), or right after being stored if a
                // reset happened while they were computed.
                if (objBool == null) {
                    int iGeneration = m_aiCacheGeneration.get();
                    Iterator<LogTarget> it = m_listTargets.iterator();
                    while (it.hasNext()) {
                        if (it.next().getFilter().isLoggable(strKeyword)) {
                            bLoggable = true;
                            break;
                        }
                    }
                    cacheLoggable(strKeyword, bLoggable, iGeneration);
                }
                else {
                    bLoggable = objBool.booleanValue();
                }
            }
        }
        return bLoggable;
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Return whether a particular set of keywords is loggable or not. The result over all targets is
     * recorded in a cache for each keyword combination.
     * 
     * @param arrstrKeywords is the array of keywords to test.
     * @return true if any of the targets would accept these keywords.
     */
    boolean isLoggable(String [] arrstrKeywords)
    {
        // A null or empty array is never loggable. Otherwise the rules match the single-keyword
        // overload.
        boolean bLoggable = false;

        // Reject missing keywords. Ensure the logger is not shut down.
        if (arrstrKeywords != null && arrstrKeywords.length != 0  &&  m_arState.get() != State.SHUT_DOWN) {
    
            // If we are in buffering mode, then always return true.
            if (m_bBufferMode.get()) {
                bLoggable = true;
            }
            else {
                // Create a string with the array of string names.
                String strHash = StringUtil.flattenStringArray(arrstrKeywords, " ");
                
                // Check the cache for this hash string. Return true as soon as we find a true value.
                Boolean objBool = m_mapKeywordCache.get(strHash);
                if (objBool == null) {
                    int iGeneration = m_aiCacheGeneration.get();
                    Iterator<LogTarget> it = m_listTargets.iterator();
                    while (it.hasNext()) {
                        if (it.next().getFilter().isLoggable(arrstrKeywords)) {
                            bLoggable = true;
                            break;
                        }
                    }
                    
                    cacheLoggable(strHash, bLoggable, iGeneration);
                }
                else {
                    bLoggable = objBool.booleanValue();
                }
            }
        }
        return bLoggable;
    }
    
    //--------------------------------------------------------------------------------------------------

    /**
     * Output a log record with the given keywords and message. If the logger has no targets and is
     * not buffering, then no record is made.
     * 
     * @param arrstrKeywords contains the set of keywords for searching.
     * @param thrown is the exception for the log error.
     * @param strMessage is the message to use as a log message.
     * @param params is the array of parameters to substitute into the string if there are any.
     * This array can be null.
     */
    void log(String [] arrstrKeywords, 
             Throwable thrown, String strMessage, Object [] params)
    {
        // Buffer the record if buffering mode is on. Otherwise, check whether any target accepts it.
        if (m_bBufferMode.get() || (hasTargets() == true  &&  isLoggable(arrstrKeywords) == true)) {

            // If we are shutdown, then throw an exception.
            if (m_arState.get() == State.SHUT_DOWN) {
                // Once SHUT_DOWN is set, isLoggable() returns false, so this throw is reached only
                // when buffering is on after shutdown.
                throw new IllegalStateException("Cannot log records after Logger shutdown.");
            }

            // Build the stack trace element list if a stack trace is needed. Skip this operation if the
            // exception is supplied.
            StackTraceElement [] arrStack = null;
            // A supplied Throwable already carries its own trace, so the current stack is captured
            // only when there is none and a formatter needs one, or when buffering.
            if (thrown == null  &&  isStackTraceRequired(arrstrKeywords) == true) {
                arrStack = Thread.currentThread().getStackTrace();
            }
    
            // Create the new log record, append the stack filter, and add the record to the queue.
            LogRecord logrec = new LogRecord(arrstrKeywords, arrStack, thrown, strMessage, params);
            // The registered classes tell the record which frames to strip from the captured
            // stack.
            logrec.appendToStackFilter(m_listStackTraceFilter);
            enqueueLogRecord(logrec);
        }
    }
    
    //--------------------------------------------------------------------------------------------------

    /**
     * Output a log record with the given keywords and message that contains the current stack trace. 
     * If the logger has no targets and is not buffering, then no record is made.
     * 
     * @param arrstrKeywords contains the set of keywords for searching.
     * @param strMessage is the message to use as a log message.
     */
    void logStackTrace(String [] arrstrKeywords, String strMessage)
    {
        // Buffer the record if buffering mode is on. Otherwise, check whether any target accepts it.
        if (m_bBufferMode.get() || (hasTargets() == true  &&  isLoggable(arrstrKeywords) == true)) {

            // If we are shutdown, then throw an exception.
            if (m_arState.get() == State.SHUT_DOWN) {
                throw new IllegalStateException("Cannot log records after Logger shutdown.");
            }
            
            // Create the new log record.
            LogRecord logrec = new LogRecord(arrstrKeywords, Thread.currentThread().getStackTrace(), 
                (Throwable)null, strMessage, (Object [])null);
            // The current stack is always captured here, whatever the targets' formatters need.
            logrec.appendToStackFilter(m_listStackTraceFilter);
            enqueueLogRecord(logrec);
        }
    }
    
    //--------------------------------------------------------------------------------------------------

    /**
     * Output an existing log record into the queue of this logger.
     * @param logRecordJson is the JSON object to parse and add to the log target queue.
     */
    void log(LogRecordJson logRecordJson)
    {
        LogRecord logrec;
        try {
            // A record that cannot be parsed is logged as an exception and dropped, with nothing
            // thrown to the caller.
            logrec = logRecordJson.getLogRecord();
        }
        catch (IOException e) {
            Logger.s_def.log(LoggerKeywords.EXCEPTION, e, null, null);
            logrec = null;
        }

        // If there is a record and either the record is accepted by at least one target or it is in buffering 
        // mode (in which case the hasTargets and isLoggable checks aren't needed) ...
        if (logrec != null  &&  (m_bBufferMode.get() || (hasTargets() == true  &&  isLoggable(logrec.getKeywords()) == true))) {
            enqueueLogRecord(logrec);
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Append a class to the list of classes to filter from stack trace element arrays.
     * 
     * @param clazz is the class to match what's at the top of a stack trace element.
     * @throws IllegalArgumentException if clazz is null.
     */
    void appendStackTraceFilter(Class<?> clazz)
    {
        if (clazz == null) {
            throw new IllegalArgumentException("clazz cannot be null");
        }
        
        synchronized (m_lockStackTraceFilter) {
            if (m_listStackTraceFilter.contains(clazz) == false) {
                m_listStackTraceFilter.add(clazz);
            }
        }
    }
    
    //--------------------------------------------------------------------------------------------------

    /**
     * Indicate whether a log target requires a stack trace or not. This method goes through the list
     * of registered targets in this logger and checks to see if the formatter wants a stack trace.
     * In buffering mode a stack trace is always required.
     * 
     * @param arrKeywords is the array of keywords for this request.
     * @return true if the target(s) format a stack trace in the output.
     */
    private boolean isStackTraceRequired(String [] arrKeywords)
    {
        boolean bStackRequired = false;
        // Buffered records may later go to any formatter, so buffering always asks for a stack
        // trace.
        if (m_bBufferMode.get() == false) {
            Iterator<LogTarget> it = m_listTargets.iterator();
            while (it.hasNext()) {
                if (it.next().getFormatter().isStackTraceRequired()) {
                    bStackRequired = true;
                    break;
                }
            }
        }
        else {
            bStackRequired = true;
        }
        return bStackRequired;
    }
    
    //--------------------------------------------------------------------------------------------------

    /**
     * Put a log record into the logger queue and make sure the logger thread is running. If the queue
     * is full, the overflow counters of the accepting targets are incremented instead.
     *
     * @param logrec is the log record which has the keywords and data necessary to be filtered.
     */
    private final void enqueueLogRecord(LogRecord logrec)
    {
        // Return if there's no place to send the record and we aren't in buffering mode.
        if (hasTargets() == true  ||  m_bBufferMode.get() == true) {
                
            // Put the record into the queue or increment all applicable failure counters if the queue is full
            // and cannot accept more.
            BlockingQueue<LogRecord> fifo = m_arQueue.get();
            if (fifo.offer(logrec) == false) {
                // When the queue is full, the record is dropped and counted as an overflow on each
                // target whose filter would have taken it. With no targets, as in buffering mode,
                // nothing is counted.
                incrementFailedRecordCounters(logrec);
            }
            // If setMaxQueueSize() swapped the queue meanwhile, move what is left in the old one.
            BlockingQueue<LogRecord> fifoCur;
            while ((fifoCur = m_arQueue.get()) != fifo) {
                LogRecord logrecOld;
                while ((logrecOld = fifo.poll()) != null) {
                    if (fifoCur.offer(logrecOld) == false) {
                        incrementFailedRecordCounters(logrecOld);
                    }
                }
                fifo = fifoCur;
            }
            // Called on every accepted record. startLoggerThread() starts a thread only while
            // m_thread is null and the state is ACTIVE.
            startLoggerThread();
        }
    }

    //--------------------------------------------------------------------------------------------------

    private void incrementFailedRecordCounters(LogRecord logrec)
    {
        // Increment the overflow count of every target that would have accepted the record.
        Iterator<LogTarget> it = m_listTargets.iterator();
        String [] arrstrKeywords = logrec.getKeywords();
        while (it.hasNext()) {
            LogTarget target = it.next();
            if (target.getFilter().isLoggable(arrstrKeywords)) {
                target.incrementOverflowCount();
            }
        }
    }
    //--------------------------------------------------------------------------------------------------

    /**
     * Set the logger state back to active so that the processing thread can be started again.
     */
    void setLoggerThreadActive()
    {
        // Sets ACTIVE again, so isLoggable(), addTarget() and log() accept input after a shutdown.
        m_arState.set(State.ACTIVE);
    }

    //--------------------------------------------------------------------------------------------------

    private synchronized void startLoggerThread()
    {
        // If no thread was started, or shutdown() ended it, then go ahead and fire it up. It is not a daemon thread.
        if (m_thread == null  &&  m_arState.get() == State.ACTIVE)
        {
            // Create LoggerThread.
            m_thread = new Thread(this);

            // Name the thread via the logger name plus the ID bumped number.
            m_thread.setName(getName() + "-Logger-Thread [" + s_aiID.getAndAdd(1) + "]");

            // A non-daemon thread keeps the JVM running until the logger is shut down.
            m_thread.setDaemon(false);

            // Run slightly above normal priority.
            m_thread.setPriority(Thread.NORM_PRIORITY + 1);

            // Synchronized with shutdown() on the same monitor, so a thread cannot be created
            // while shutdown() is stopping the current one.
            m_thread.start();

            // Add the shutdown hook after the run starts.
            if (m_shutdownHook == null) {
                // The hook is registered once, for the first thread started. shutdown() removes
                // it.
                m_shutdownHook = new ShutdownHook(this);
                Runtime.getRuntime().addShutdownHook(m_shutdownHook);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * Returns whether the logger is shutting down or has shut down.
     *
     * @return true if the logger state is not active.
     */
    boolean isShutdown()
    {
        return m_arState.get() != State.ACTIVE;
    }
    
    //--------------------------------------------------------------------------------------------------

    /**
     * Shutdown the logger thread and wait for it to finish. This call can be made on any thread.
     */
    synchronized void shutdown()
    {
        // Sets SHUTTING_DOWN before waking the thread. The run loop exits only when it sees a
        // state other than ACTIVE.
        Logger.s_def.log(LoggerKeywords.DEBUG, "Logger '{0}' shutdown starting...", m_strName);

        // Tell the Logger to shutdown and disable buffering using setBuffering() so that the logger 
        // thread can detect that it should now exit.
        m_arState.set(State.SHUTTING_DOWN);
        // Clearing buffering also notifies m_waitTargets, and lets the wait loop in run() end once
        // targets are present.
        setBuffering(false);

        // Interrupt the Logger thread to wake it up if it is sleeping. Then wait for the logger thread to die.
        if (m_thread != null  &&  m_thread.isAlive() == true) {
            // The interrupt breaks the 30 second poll or the target wait in run(). That wait does
            // not check the state itself.
            m_thread.interrupt();
            boolean bInterrupted = false;
            while (m_thread.isAlive()) {
                try {
                    // join() has no timeout. It returns after run() has drained the queue and closed
                    // the targets.
                    m_thread.join();
                }
                catch (InterruptedException intr) {
                    bInterrupted = true;
                }
            }
            if (bInterrupted) {
                Thread.currentThread().interrupt();
            }
        }
        m_thread = null;
        
        // Remove the shutdown hook if there is one.
        if (m_shutdownHook != null) {
            try {
                Runtime.getRuntime().removeShutdownHook(m_shutdownHook);
            }
            catch (IllegalStateException e) {
                // This is going to happen when the JVM is in the process of shutting down and the
                // hooks are being invoked.
            }
        }
        
        // Set last, after the logger thread has ended, so SHUT_DOWN is reached only once draining
        // is complete. run() also sets SHUT_DOWN when it exits by itself.
        m_arState.set(State.SHUT_DOWN);
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * The processing loop of the logger thread. Takes log records off the queue and sends them to the
     * targets while the logger is active. When the logger leaves the active state (or the loop ends with
     * an error), the remaining records are drained to the targets, the targets are removed and closed,
     * and the logger is marked as shut down.
     */
    @Override
    public void run() {
        
        // Output a debug record that indicates that the thread is starting.
        Logger.s_def.log(LoggerKeywords.DEBUG, "Logger '{0}' thread starting.", m_strName);
        
        // Whatever ends the loop, including a rethrown ThreadDeath, the finally block drains the
        // queue and closes the targets.
        try {
            // As long as the state is active, we need to process log records...
            while (true) {
                try {
                    // If the state ever changes to a shutting down or has shut down, then break out of the loop.
                    if (m_arState.get() != State.ACTIVE) {
                        break;
                    }

                    // As long as the state remains active, process log records until it isn't.
                    while (m_arState.get() == State.ACTIVE) {
                        // Get the size of the list of targets and check to see how many targets are assigned.
                        // If there are no targets, then rather than poll for records, wait until targets are added.
                        int iTargetCount = m_listTargets.size();
                        // Target count and buffering flag are read once per pass, so one pass acts
                        // on a single consistent view.
                        boolean bBufferMode = m_bBufferMode.get();

                        // If we have targets and we are not in buffering mode, then wait for the next log record.
                        // In buffering mode the log records stay in the queue for a possible alert email.
                        if (iTargetCount > 0  &&  bBufferMode == false) {

                            // Wait some number of seconds to get a record out of the queue and then send it to all of 
                            // the targets.
                            LogRecord logrec = m_arQueue.get().poll(30000, TimeUnit.MILLISECONDS);
                            if (logrec != null) {
                                sendLogRecordToTargets(logrec);
                            }
                        }
                        else {
                            Object [] params = { m_strName, iTargetCount, bBufferMode ? "is" : "is not" };
                            Logger.s_def.log(LoggerKeywords.DEBUG, 
                                "Logger '{0}' has {1} targets and {2} buffering, waiting 10 seconds...", params);
                            synchronized (m_waitTargets) {
                                // The condition is rechecked after each wake, whether from a
                                // notify, a spurious wakeup or the 10 second timeout. Only an
                                // interrupt or a change of targets or buffering ends this wait.
                                while (m_listTargets.size() == 0  ||  m_bBufferMode.get() == true) {
                                    m_waitTargets.wait(10000);
                                }
                            }
                        }
                    }
                }
                // The thread is being killed; mark the logger as shutting down and let the thread die.
                catch (ThreadDeath d) {
                    // Marks the logger as SHUTTING_DOWN and rethrows, so the thread really dies
                    // and the finally block still drains.
                    Logger.s_def.log(LoggerKeywords.DEBUG, "Logger '{0}' caught ThreadDeath.", m_strName);
                    m_arState.set(State.SHUTTING_DOWN);
                    throw d;
                }
                // If some action interrupted the thread then just loop through and check the state again.
                catch (InterruptedException ie) {
                    // An interrupt comes back around to the state check, which ends the loop after
                    // shutdown() has changed the state.
                    Logger.s_def.log(LoggerKeywords.DEBUG, "Logger {0} was interrupted.", m_strName);
                }
                // Log unexpected errors and keep processing.
                catch (Throwable t) {
                    // Any other error is logged and the loop carries on, so one failing record or
                    // target does not stop delivery.
                    Object [] params = { m_strName };
                    Logger.s_def.log(LoggerKeywords.EXCEPTION, t, "Logger '{0}'", params);
                }
            }
        }
        finally {
            // The logger is no longer active. Drain the queue to the targets, then remove the targets.
            Logger.s_def.log(LoggerKeywords.DEBUG, "Logger '{0}' thread exiting. Draining queue... count={1}",
                m_strName,  m_arQueue.get().size());
            // SHUTTING_DOWN keeps isLoggable() and log() accepting records while the queue drains.
            // Records queued during the drain are sent too, until the first empty poll.
            m_arState.set(State.SHUTTING_DOWN);
            while (true) {
                LogRecord logrec = m_arQueue.get().poll();
                if (logrec != null) {
                    sendLogRecordToTargets(logrec);
                }
                else {
                    break;
                }
            }
            
            // Targets are closed only after the queue is empty, so every queued record has been
            // handed to them first.
            removeAllTargets();
            m_arState.set(State.SHUT_DOWN);
        }
    }

    //--------------------------------------------------------------------------------------------------

    private void sendLogRecordToTargets(LogRecord logrec)
    {
        // Hand the record to every target whose filter accepts its keywords.
        Iterator<LogTarget> it = m_listTargets.iterator();
        // Uses each target's filter directly rather than the isLoggable() cache, so each record
        // goes only to the targets that take its keywords.
        String [] arrstrKeywords = logrec.getKeywords();
        while (it.hasNext()) {
            LogTarget target = it.next();
            if (target.getFilter().isLoggable(arrstrKeywords)) {
                target.addRecordToQueue(logrec);
            }
        }
    }

    //--------------------------------------------------------------------------------------------------

    /**
     * The shutdown hook calls shutdown() on the logger in order to release all of the Logger resources
     * when the JVM exits.
     */
    public static class ShutdownHook extends Thread
    {
        /**
         * The Logger which should be shut down on JVM exit.
         */
        private LoggerImpl m_logger;
        
        //----------------------------------------------------------------------------------------------
        
        /**
         * Construct the shutdown hook with a Logger which when this hook runs, should have its shutdown()
         * method called.
         * 
         * @param logger is the logger which should have its shutdown() method called.
         */
        ShutdownHook(LoggerImpl logger)
        {
            // A null logger would make run() fail at JVM exit, so it is rejected here.
            if (logger == null) {
                throw new IllegalArgumentException("logger cannot be null");
            }
            m_logger = logger;
        }
        
        //----------------------------------------------------------------------------------------------

        @Override
        public void run()
        {
            // getName() here is the hook thread's name, not the logger's.
            Logger.s_def.log(LoggerKeywords.DEBUG, "Logger {0} shutdown hook is called.", super.getName());
            m_logger.shutdown();
        }
    }
}
