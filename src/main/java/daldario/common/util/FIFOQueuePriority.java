package daldario.common.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements a FIFO queue with priority levels.
 * <p>Each priority level has a timeout interval (msec) after which the least recently used priority level will be processed
 * (provided the timeout has elapsed) ignoring the priority level order.
 * If none of the priority levels have timed out, the priority level with the greatest value 
 * will be processed first.
 * The enqueued elements can have any priority level defined for the queue
 * 
 */
public class FIFOQueuePriority<E extends Prioritizable> extends FIFOQueueBase<E>
{
    /**
     * One FIFO list per priority level. Levels compare, hash and test equal by their priority
     * level value alone, so sorting the levels orders them by level.
     */
    class QueuePriorityLevel<V extends Prioritizable> implements Comparable<QueuePriorityLevel<V>>
    {
        private final int m_nPriorityLevel;
        private final long m_lTimeoutInterval;
        private final LinkedList<V> m_list;
        /**
         * A value of 0 means no element has been added or polled yet. While it is 0, getInterval()
         * treats the level as not timed out.
         */
        private long m_lLastAccessTime;

        QueuePriorityLevel(final int nPriorityLevel, 
                           final long lTimeoutInterval)
        {
            m_nPriorityLevel = nPriorityLevel;
            m_lTimeoutInterval = lTimeoutInterval;
            m_list = new LinkedList<V>();
            m_lLastAccessTime = 0;
        }
        
        /**
         * the priority level value associated with this LRU queue
         */
        
        int getPriorityLevel()
        {
            return m_nPriorityLevel;
        }
        
        void add(final V element)
        {
            m_list.add(element);
            // Only the first add sets the time. After that, only a successful poll moves it, so
            // the interval counts from the last poll, not from the latest add.
            if(0 == m_lLastAccessTime)
            {
                m_lLastAccessTime = System.currentTimeMillis();
            }
        }
        
        V poll()
        {
            V element = m_list.poll();
            if(null != element)
            {
                // An empty poll leaves the time unchanged, so a level does not lose its waiting
                // time when nothing is taken from it.
                m_lLastAccessTime = System.currentTimeMillis();
            }
            return element;
        }
        
        void clear()
        {
            m_list.clear();
        }
        
        /**
         * the interval in msec since the last time an element was polled off this LRU queue
         * returns -1 if this queue cannot be returned as the result of a poll
         */
        
        long getInterval(final long lCurrentTime)
        {
            // The result is -1 when the level is empty, has never been stamped, or has not yet
            // reached its timeout. Example: with timeout 500 and last access at 1000, time 1600
            // gives 600 and time 1300 gives -1.
            long lInterval = -1;
            
            if(!m_list.isEmpty() && 0 != m_lLastAccessTime)
            {
                lInterval = lCurrentTime - m_lLastAccessTime;
                if(lInterval < m_lTimeoutInterval)
                {
                    lInterval = -1;
                }
            }
            return lInterval;
        }

        @Override 
        public int compareTo(QueuePriorityLevel<V> queueLevel)
        {
            final int nPriorityLevel = queueLevel.getPriorityLevel();
            // Sorts ascending, so after Arrays.sort index 0 holds the lowest level and the last
            // index holds the highest.
            return m_nPriorityLevel > nPriorityLevel ? 1 :
                   m_nPriorityLevel < nPriorityLevel ? -1 : 0;
        }

        @Override
		public boolean equals(Object obj)
        {
            boolean bResult = false;
            if(null != obj)
            {
                if(this == obj)
                {
                    bResult = true;
                }
                else
                {
                    try
                    {
                        // Any other type raises ClassCastException, which is caught below and
                        // reported as not equal.
                        final QueuePriorityLevel<?> qpl = (QueuePriorityLevel<?>)obj;
                        bResult = m_nPriorityLevel == qpl.m_nPriorityLevel;
                    }
                    catch(final ClassCastException cex)
                    {
                        // not a priority level queue => not equal
                    }
                }
            }
            return bResult;
        }

        @Override
		public int hashCode()
        {
            return m_nPriorityLevel;
        }
        
        /**
         *@return A string representation of this LRU partition level
         */

        @Override
        public String toString()
        {
            final StringBuffer sbPriorityLevel = new StringBuffer("{");
            sbPriorityLevel.append(" PriorityLevel=");
            sbPriorityLevel.append(m_nPriorityLevel);
            sbPriorityLevel.append(" Elements:");
            sbPriorityLevel.append(m_list.toString());
            sbPriorityLevel.append("}");
            return sbPriorityLevel.toString();
        }
    }
    

    
    
    private final int m_nMaxCapacity;
    /**
     * Sorted by priority level, ascending. It is written only in the constructor.
     */
    private QueuePriorityLevel<E> [] m_arrOrderedPriorityLevelQueues;
    /**
     * Looks up a level's list by its priority value. It is written only in the constructor, so
     * enqueue reads it before taking the lock.
     */
    private final HashMap<Integer, QueuePriorityLevel<E>> m_mapQueues;
    /**
     * The total number of elements across all levels. It is guarded by m_lock.
     */
    private int m_nCount;
    private final ReentrantLock m_lock;
    private final Condition m_notEmpty;
    private final Condition m_notFull;
  
    /**
     * Constructor that initializes the LRU partitions and the queue's max capacity
     * @param arrPriorityLevelsAndTimeoutsMsecs - matrix containing the priority levels at index [n][0] and their timeout intervals at index [n][1]
     * @param nMaxCapacity - the maximum number of elements that this queue can contain
     */
    public FIFOQueuePriority(final int[][] arrPriorityLevelsAndTimeoutsMsecs,
                             final int nMaxCapacity)
    {
        // Each row must be {priority level, timeout in msec}. Only the first row's width is
        // checked here.
        if(null == arrPriorityLevelsAndTimeoutsMsecs ||
           0 == arrPriorityLevelsAndTimeoutsMsecs[0].length ||
           arrPriorityLevelsAndTimeoutsMsecs[0].length != 2)
        {
            throw new IllegalArgumentException("Invalid parameter");
        }
        m_nMaxCapacity = nMaxCapacity;

        m_arrOrderedPriorityLevelQueues = new QueuePriorityLevel [arrPriorityLevelsAndTimeoutsMsecs.length];
        m_mapQueues = new HashMap<Integer, QueuePriorityLevel<E>>(arrPriorityLevelsAndTimeoutsMsecs.length);
        for(int i=0; i<arrPriorityLevelsAndTimeoutsMsecs.length; ++i)
        {
            final QueuePriorityLevel<E> levelQueue = new QueuePriorityLevel<E>(arrPriorityLevelsAndTimeoutsMsecs[i][0],
                                                                               arrPriorityLevelsAndTimeoutsMsecs[i][1]);
            // Two rows with the same priority level are rejected. The map is emptied before the
            // throw.
            if(m_mapQueues.containsKey(arrPriorityLevelsAndTimeoutsMsecs[i][0]))
            {
                m_mapQueues.clear();
                throw new IllegalArgumentException("Duplicate priority level");
            }
            m_mapQueues.put(arrPriorityLevelsAndTimeoutsMsecs[i][0],
                            levelQueue);
            m_arrOrderedPriorityLevelQueues[i] = levelQueue;
        }
        // The highest level must be last, because extraction scans from the end for the priority
        // pass.
        Arrays.sort(m_arrOrderedPriorityLevelQueues);
        m_nCount = 0;
        m_lock = new ReentrantLock();
        m_notEmpty = m_lock.newCondition();
        m_notFull = m_lock.newCondition();
    }
    
    /**
     * Adds an element to the tail of the specified LRU queue
     */
    
    private void addToQueue(final QueuePriorityLevel<E> queue,
                            final E element)
    {
        queue.add(element);
        ++m_nCount;
        m_notEmpty.signal();
    }
    
    /**
     * Retrieves and removes the head of this queue.
     * This algorithm will pull the first found element starting with the LRU queue whose last retrieval was the longest in the past.
     * If none of the LRU have timed out, it will pull an element from the LRU queue whose priority level is last in order.
     * This method also updates the retrieval time of polled element's LRU queue 
     * and, if an element was polled, signals the Condition notFull
     * @return an element from this queue, or null if this queue is empty
     */

    private E extractFromQueue()
    {
        E element = null;
        long lMaxInterval = -1;
        int nMaxIntervalIdx = -1;
        final long lCurrentTime = System.currentTimeMillis();
        // The last index, which is the highest level, is left out of the timeout scan. It is
        // served first by the priority pass below anyway.
        for(int nLevelIdx=0; nLevelIdx<m_arrOrderedPriorityLevelQueues.length - 1; ++nLevelIdx)
        {
            final long lPriorityLevelInterval = m_arrOrderedPriorityLevelQueues[nLevelIdx].getInterval(lCurrentTime);
            // A strict comparison, so on equal intervals the lower priority level (lower index) is
            // kept.
            if(lPriorityLevelInterval > lMaxInterval)
            {
                lMaxInterval = lPriorityLevelInterval;
                nMaxIntervalIdx = nLevelIdx;
            }
        }
        // An interval of exactly 0 does not count as timed out. This can only happen with a zero
        // timeout polled in the same millisecond.
        if(lMaxInterval > 0)
        {
            element = m_arrOrderedPriorityLevelQueues[nMaxIntervalIdx].poll();
        }
        // Either no level timed out, or none was chosen. Try the levels from the highest down to
        // the lowest.
        if(null == element)
        {
            for(int nLevelIdx=m_arrOrderedPriorityLevelQueues.length - 1; nLevelIdx >= 0; --nLevelIdx)
            {
                element = m_arrOrderedPriorityLevelQueues[nLevelIdx].poll();
                if(null != element)
                {
                    break;
                }
            }
        }
        if(null != element)
        {
            --m_nCount;
            // Listeners are only notified when an element was actually removed, and this happens
            // while m_lock is held.
            if(m_abHasListeners.get())
            {
                fireSpaceAvailableEvent();
            }
            m_notFull.signal();
        }
        return element;
    }
 
    /**
     * see {@link FIFOQueueBase#enqueue(Object)}
     * @throws CapacityExceededException - if the queue is full
     * @throws InvalidPriorityLevelException - the element's priority level does not match any of the priority levels defined for this queue
     */

    @Override
    public final void enqueue(final E element)
    throws CapacityExceededException,
           InvalidPriorityLevelException
    {
        if(null == element)
        {
            throw new NullPointerException();
        }
        // The priority level is validated before the lock is taken. An invalid level throws even
        // when the queue is full.
        final int nPriorityLevel = element.getPriority();
        if(!m_mapQueues.containsKey(nPriorityLevel))
        {
            throw new InvalidPriorityLevelException("Invalid priority level " + nPriorityLevel);
        }
        final QueuePriorityLevel<E> queue = m_mapQueues.get(nPriorityLevel);
        m_lock.lock();
        try
        {
            // The count never passes m_nMaxCapacity, because every add is preceded by this check
            // under the lock.
            if(m_nCount == m_nMaxCapacity)
            {
                throw new CapacityExceededException();
            }
            addToQueue(queue,
                       element);
        }
        finally
        {
            m_lock.unlock();
        }
    }

	/**
     * see {@link FIFOQueueBase#waitAndEnqueue(Object, long)} 
     * @throws InvalidPriorityLevelException - the element's priority level does not match any of the priority levels defined for this queue
     */

    @Override
    public final void waitAndEnqueue(final E element, 
                                     final long lTimeout)
    throws CapacityExceededException,
           InterruptedException,
           InvalidPriorityLevelException
    {
        if(null == element)
        {
            throw new NullPointerException();
        }
        final int nPriorityLevel = element.getPriority();
        if(!m_mapQueues.containsKey(nPriorityLevel))
        {
            throw new InvalidPriorityLevelException("Invalid priority level " + nPriorityLevel);
        }
        final QueuePriorityLevel<E> queue = m_mapQueues.get(nPriorityLevel);
        // A zero or negative timeout means the call does not wait. It throws at once if the queue
        // is full.
        long nanos = TimeUnit.MILLISECONDS.toNanos(lTimeout);
        m_lock.lockInterruptibly();
        try
        {
            // The loop re-checks after every wakeup, because another producer may have taken the
            // freed slot.
            while(m_nCount == m_nMaxCapacity)
            {
                if (nanos <= 0)
                {
                    throw new CapacityExceededException();
                }
                try
                {
                    // awaitNanos returns the time left, so repeated wakeups never extend the total
                    // wait past lTimeout.
                    nanos = m_notFull.awaitNanos(nanos);
                }
                catch (InterruptedException iex)
                {
                    // Passes the signal on to another producer, so a signal this thread may have
                    // consumed is not lost when it leaves.
                    m_notFull.signal();
                    throw iex;
                }
            }
            addToQueue(queue,
                       element);
        }
        finally
        {
            m_lock.unlock();
        }
    }
  
    /**
     * {@link FIFOQueueBase#dequeue()}
     * Retrieves and removes the head of this queue.<br>
     * This algorithm pulls the first found element starting with the LRU queue whose last retrieval was the longest in the past
     * If none of the LRU have timed out, it pulls an element from the LRU queue whose priority level is last in order.
     * This method also updates the retrieval time of polled element's LRU queue 
     * and, if an element was polled, signals the Condition notFull
     * @return an element from this queue, or null if this queue is empty
     */

    @Override
    public final E dequeue()
    {
        m_lock.lock();
        try
        {
            // Returns at once without waiting. Use waitAndDequeue to block.
            if(m_nCount == 0)
            {
                return null;
            }
            return extractFromQueue();
        }
        finally
        {
            m_lock.unlock();
        }
    }
    
    /**
     * see {@link FIFOQueueBase#waitAndDequeue(long)} 
     */

    @Override
    public final E waitAndDequeue(final long lTimeout)
    throws InterruptedException
    {
        long nanos = TimeUnit.MILLISECONDS.toNanos(lTimeout);
        m_lock.lockInterruptibly();
        try
        {
            while (m_nCount == 0) 
            {
                if (nanos <= 0)
                {
                    return null;
                }
                try
                {
                    nanos = m_notEmpty.awaitNanos(nanos);
                }
                catch(InterruptedException iex)
                {
                    // Passes the signal on to another consumer before giving up, so a pending
                    // element is not left unclaimed.
                    m_notEmpty.signal();
                    throw iex;
                }
            }
            return extractFromQueue();
        }
        finally
        {
            m_lock.unlock();
        }
    }
    
    /**
     * see {@link FIFOQueueBase#clear()}
     */
    @Override
    public final void clear()
    {
        m_lock.lock();
        try
        {
            for(int nLevelIdx=0; nLevelIdx<m_arrOrderedPriorityLevelQueues.length; ++nLevelIdx)
            {
                m_arrOrderedPriorityLevelQueues[nLevelIdx].clear();
            }
            m_nCount = 0;
            // All blocked producers are woken, since all capacity is now free. The last access
            // times are kept.
            m_notFull.signalAll();
        }
        finally
        {
            m_lock.unlock();
        }
    }
    
    /**
     * {@link FIFOQueueBase#size()}
     */

    @Override
    public final int size()
    {
        m_lock.lock();
        try
        {
            return m_nCount;
        }
        finally
        {
            m_lock.unlock();
        }
    }


    /**
     * {@link FIFOQueueBase#remainingCapacity()}
     */

    @Override
    public final int remainingCapacity()
    {
        final int m_nMaxCapacity;
        final int m_nCount;
        m_lock.lock();
        try
        {
            // Both values are read under the same lock, so the difference comes from one
            // consistent state.
            m_nMaxCapacity = this.m_nMaxCapacity;
            m_nCount = this.m_nCount;
        }
        finally
        {
            m_lock.unlock();
        }
        return (m_nMaxCapacity - m_nCount);
    }
    
    /**
     * see {@link Object#toString()}
     * @return the elements in each LRU queue, in the order of priority
     * ex: {{ PriorityLevel=5 Elements:[e1, e2, e3]}{ PriorityLevel=3 Elements:[e4]}}
     */

    @Override
    public final String toString()
    {
        m_lock.lock();
        try
        {
            final StringBuilder sbQueue = new StringBuilder();
            sbQueue.append('{');
            // Highest level first, matching the order of the priority pass.
            for(int nLevelIdx=m_arrOrderedPriorityLevelQueues.length-1; nLevelIdx >= 0; --nLevelIdx)
            {
                sbQueue.append(m_arrOrderedPriorityLevelQueues[nLevelIdx].toString());
            }
            sbQueue.append('}');
            return sbQueue.toString();
        }
        finally
        {
            m_lock.unlock();
        }
    }
    
}
