package daldario.common.util;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Implements a FIFO queue bounded by the total size of its elements that provides the ability to 
 * wait if necessary for queue not empty or queue not full states.
 * 
 * @param <E> the type of elements held in this collection
 */
public class FIFOQueueSizeBounded<E extends Sizeable> extends FIFOQueueBase<E>
{
 
    
    /**
     * Linked list node class
     * The head of list is a dummy node.
     */
    static class Node<E> 
    {
        /**
         * Volatile so that a consumer under m_takeLock sees the item a producer stored under
         * m_putLock.
         */
        volatile E m_item;
        Node<E> m_next;

        Node(E e)
        {        	
            m_item = e;
        }
    }

    /** The maximum element Size */
    private final int m_nMaxCapacityElemSize;
    /** The current total element Size */
    private final AtomicInteger m_nCrtCapacityElemSize;
    /** Current number of elements */
    private final AtomicInteger m_nCount;

    /**
     * Head of linked list
     * Invariant: m_head.m_item == null
     */
    private transient Node<E> m_head;

    /**
     * Tail of linked list
     * Invariant: m_last.m_next == null
     */
    private transient Node<E> m_last;

    /** Lock held by take, poll, etc */
    private final ReentrantLock m_takeLock;

    /** Wait queue for waiting takes */
    private final Condition m_notEmpty;

    /** Lock held by put, offer, etc */
    private final ReentrantLock m_putLock;

    /** Wait queue for waiting puts */
    private final Condition m_notFull;

    /**
     * Signals a waiting take. Called only from put/offer (which do not
     * otherwise ordinarily lock m_takeLock.)
     */
    private void signalNotEmpty() 
    {
        // A Condition can only be signalled while its own lock is held, so the take lock is
        // acquired briefly.
        m_takeLock.lock();
        try
        {
            m_notEmpty.signal();
        } 
        finally 
        {
            m_takeLock.unlock();
        }
    }

    /**
     * Signals a waiting put. Called only from take/poll.
     */
    private void signalNotFull() 
    {
        m_putLock.lock();
        try
        {
            m_notFull.signal();
        } 
        finally
        {
            m_putLock.unlock();
        }
    }

    /**
     * Inserts element at tail of the queue
     * m_putLock must be held
     */

    private void insert(final E e)
    {
        // Links the node first, then advances m_last. m_last is touched only under m_putLock, or
        // under both locks.
        m_last = m_last.m_next = new Node<E>(e);
    }

    /**
     * Extracts the first element of this queue and returns it
     * m_takeLock must be held
     * @return the extracted element
     */
    private E extract() 
    {
        // The first real node becomes the new dummy head. Its item is cleared to keep the head
        // invariant and to drop the queue's reference to the element.
        final Node<E> first = m_head.m_next;
        m_head = first;
        final E e = first.m_item;
        first.m_item = null;
        return e;
    }
    
    /**
     * Locks both m_putLock and m_takeLock
     */
    private void fullyLock() 
    {
        // Always put lock then take lock, released in reverse. Any code taking both locks must use
        // this order, or it can deadlock.
        m_putLock.lock();
        m_takeLock.lock();
    }

    /**
      * Unlocks both m_putLock and m_takeLock
      */
    private void fullyUnlock() 
    {
        m_takeLock.unlock();
        m_putLock.unlock();
    }

    /**
     * Creates a Queue element size bounded
     */
    public FIFOQueueSizeBounded()
    {
		this(Integer.MAX_VALUE);
    }

    /**
     * Creates a Queue element size bounded with the specified maximum capacity
     * @param nMaxCapacityElemSize the maximum total size of the elements
     * @throws IllegalArgumentException - if the paramater specified is zero or negative
     */
    public FIFOQueueSizeBounded(final int nMaxCapacityElemSize) 
    {
        if(nMaxCapacityElemSize <= 0)
        {
            throw new IllegalArgumentException();
        }
        m_nMaxCapacityElemSize = nMaxCapacityElemSize;
        m_nCrtCapacityElemSize = new AtomicInteger(0);
        m_last = m_head = new Node<E>(null);
        m_nCount = new AtomicInteger(0);
        m_takeLock = new ReentrantLock();
        m_notEmpty = m_takeLock.newCondition();
        m_putLock = new ReentrantLock();
        m_notFull = m_putLock.newCondition();
    }
    
    /**
     * Creates a Queue element size bounded containing the elements of the specified
     * collection, in the order they are returned by the collection's iterator
     * @param c the collection of elements to be added to this queue
     * @throws NullPointerException if the specified collection or any of its elements are null
     * @throws IllegalStateException - if this queue cannot add the specified element 
     * due to capacity constraints - (optimistic check)
     */
	public FIFOQueueSizeBounded(final Collection<E> c) 
	{
		// Elements are added one by one, so the queue keeps the collection's iteration order.
		this(Integer.MAX_VALUE);
		for (final E e : c) 
		{
			if (!offer(e))
				throw new IllegalStateException("Queue full");
		}
	}

    
    
    /**
     * Implements the same behaviour as {@link FIFOQueueSizeBounded#offer(Sizeable)} with a specified wait time
     * @param e the element to add
     * @param timeout how long to wait before giving up, in units of unit
     * @param unit a TimeUnit determining how to interpret the timeout parameter
     * @throws InterruptedException if interrupted while waiting
     * @return true if successful, or false if the specified waiting time elapses before space is available
     * @throws NullPointerException - if the specified element is null
     * @throws IllegalArgumentException - if the specified element size is larger than
     * the maximum queue capacity
     */

    private boolean offer(final E e,
                          final long timeout,
                          final TimeUnit unit) 
	throws InterruptedException 
	{
		if (null == e) 
			throw new NullPointerException();
		final int nSizeToAdd = e.getSize();
		if (nSizeToAdd > m_nMaxCapacityElemSize)
			throw new IllegalArgumentException("E size is larger than max");
		int nCount;
		long nanos = unit.toNanos(timeout);
		m_putLock.lockInterruptibly();
		try 
        {
            // The total must not exceed the maximum. Example: with max 100 and total 60,
            // a size 41 element waits and a size 40 element is added (total 100).
            while (m_nCrtCapacityElemSize.get() + nSizeToAdd > m_nMaxCapacityElemSize)
            {
                if(nanos <= 0)
                {
                    return false;
                }
                try 
                {
                    nanos = m_notFull.awaitNanos(nanos);
                }
                catch (InterruptedException iex) 
                {
                    m_notFull.signal();
                    throw iex;
                }
            }
            insert(e);
            // The count before the increment. A value of 0 means the queue was empty, so a
            // consumer may be waiting.
            nCount = m_nCount.getAndIncrement();
            // wake another waiting producer if there is still room
            if(m_nCrtCapacityElemSize.getAndAdd(nSizeToAdd) + nSizeToAdd < m_nMaxCapacityElemSize)
            {
                m_notFull.signal();                
            }
        } 
        finally
        {
            m_putLock.unlock();
        }
        // The consumer is signalled after m_putLock is released, so the two locks are not held
        // together here.
        if(nCount == 0)
        {
            signalNotEmpty();
        }
        return true;
    }
    
    /**
     * Adds the element to the tail of this queue if there is room for it
     * @param e the element to add
     * @return true if it is possible to add the element without exceeding the maximum
     * queue size
     * @throws NullPointerException - if the specified element is null
     * @throws IllegalArgumentException - if the specified element size is larger than 
     * the maximum queue capacity
     */
    private boolean offer(final E e) 
    {
        boolean bAdded =  false;
        if (null == e)
            throw new NullPointerException();

        final int nSizeToAdd = e.getSize();
        if (nSizeToAdd > m_nMaxCapacityElemSize)
            throw new IllegalArgumentException("E size is larger than max");
        // An unlocked check that fails fast without blocking. It is repeated under the lock
        // because other producers may have added in the meantime.
        if(m_nCrtCapacityElemSize.get() + nSizeToAdd > m_nMaxCapacityElemSize)
        {
            bAdded = false;
        }
        else
        {
            // Stays -1 when nothing was inserted, so no consumer is signalled.
            int nCount = -1;
            m_putLock.lock();
            try
            {
                // The same bound as the waiting offer: an element is refused if it would
                // bring the total above the maximum.
                if(m_nCrtCapacityElemSize.get() + nSizeToAdd <= m_nMaxCapacityElemSize)
                {
                    insert(e);
                    bAdded = true;
                    nCount = m_nCount.getAndIncrement();
                    // wake another waiting producer if there is still room
                    if(m_nCrtCapacityElemSize.getAndAdd(nSizeToAdd) + nSizeToAdd < m_nMaxCapacityElemSize)
                    {
                        m_notFull.signal();                
                    }
                }
            }
            finally
            {
                m_putLock.unlock();
            }
            if(nCount == 0)
            {
                signalNotEmpty();
            }
        }
        return bAdded;
    }

    /**
     * Retrieves and removes the head of this queue,
     * waiting up to the specified wait time if necessary
     * for an element to become available.
     * @param timeout how long to wait before giving up, in units of unit
     * @param unit a TimeUnit determining how to interpret the timeout parameter
     * @return the head of this queue, or null if the specified
     * waiting time elapses before an element is available
     * @throws InterruptedException if interrupted while waiting
     */
    private E poll(final long timeout,
                   final TimeUnit unit) 
    throws InterruptedException
    {
    	long nanos = unit.toNanos(timeout);
        E e;
        int nSizeAfterPoll = -1;
		m_takeLock.lockInterruptibly();
        try
        {
            while (m_nCount.get() <= 0)
            {
                if (nanos <= 0)
                {
                    return null;
                }
                try
                {
                    nanos = m_notEmpty.awaitNanos(nanos);
                }
                catch (InterruptedException iex)
                {
                    m_notEmpty.signal();
                    throw iex;
                }
            }
            e = extract();
            if(null != e)
            {
                // The total after removal. Example: a total of 100 with a size 30 element gives
                // getAndAdd 100, minus 30, so 70.
                nSizeAfterPoll = m_nCrtCapacityElemSize.getAndAdd(-e.getSize()) - e.getSize();
            }
            // getAndDecrement returns the previous count. A value above 1 means elements remain,
            // so the next waiting consumer is woken.
            if (m_nCount.getAndDecrement() > 1)
                m_notEmpty.signal();
        } 
        finally 
        {
            m_takeLock.unlock();
        }
        // space was freed => notify the listeners and a waiting producer
        if(nSizeAfterPoll != -1 && 
           nSizeAfterPoll < m_nMaxCapacityElemSize)
        {
            if(m_abHasListeners.get())
            {
                fireSpaceAvailableEvent();    
            }
            signalNotFull();
        }
        return e;
    }

    /**
     * Retrieves and removes the head of this queue
     * @return the head of this queue, 
     * or null if this queue is empty
     */
    private E poll() 
    {
        // An unlocked fast path for an empty queue. The count is checked again under m_takeLock
        // because another consumer may win the race.
        final int nCount = m_nCount.get();
        if(nCount == 0)
        {
            return null;
        }
        E e = null;
        int nSizeAfterPoll = -1;
        m_takeLock.lock();
        try
        {
            if(m_nCount.get() > 0)
            {
                e = extract();
                if(null != e)
                {
                    nSizeAfterPoll = m_nCrtCapacityElemSize.getAndAdd(-e.getSize()) - e.getSize();
                }
                if(m_nCount.getAndDecrement() > 1)
                {
                    m_notEmpty.signal();    
                }    
            }
        } 
        finally
        {
            m_takeLock.unlock();
        }
        // space was freed => notify the listeners and a waiting producer
        if(nSizeAfterPoll != -1 && 
           nSizeAfterPoll < m_nMaxCapacityElemSize)
        {
            if(m_abHasListeners.get())
            {
                fireSpaceAvailableEvent();    
            }
            signalNotFull();
        }
        return e;
    }

    /**
     * see {@link FIFOQueueBase#enqueue(Object)}
     * @throws CapacityExceededException - if there is no room for the element
     */
    @Override 
	public final void enqueue(final E element)
    throws CapacityExceededException
    {
		if (!offer(element))
			throw new CapacityExceededException();
	}


    /**
     * see {@link FIFOQueueBase#waitAndEnqueue(Object, long)}
     * @throws NullPointerException - if the specified element is null
     * @throws IllegalArgumentException - if the specified element size is larger than the maximum queue capacity
     */

    @Override 
    public final void waitAndEnqueue(final E element,
                                     final long lTimeout)
    throws CapacityExceededException, InterruptedException
    {
		if (!offer(element, lTimeout, TimeUnit.MILLISECONDS))
			throw new CapacityExceededException();
    }

    /**
     * {@link FIFOQueueBase#dequeue()}
     */

    @Override
    public final E dequeue()
    {
        return poll();
    }

	/**
     * see {@link FIFOQueueBase#waitAndDequeue(long)} 
     */

    @Override
    public final E waitAndDequeue(final long lTimeout)
    throws InterruptedException
    {
    	return poll(lTimeout, TimeUnit.MILLISECONDS);
    }

    /**
     * see {@link FIFOQueueBase#clear()}
     */
    @Override
    public final void clear()
    {
        fullyLock();
        try 
        {
            // Both locks are needed because head and tail are reset together. The dummy head node
            // is reused.
            m_head.m_next = null;
            assert m_head.m_item == null;
            m_last = m_head;
            m_nCount.set(0);
            m_nCrtCapacityElemSize.set(0);
            m_notFull.signalAll();
        } 
        finally
        {
            fullyUnlock();
        }
    }

    /**
     * Returns the number of elements in this queue.
     * @return the number of elements in this queue
     */
    @Override
    public final int size() 
    {
    	// An unlocked atomic read. It may change immediately after it returns.
    	return m_nCount.get();
    }

    /**
     * Returns the current total element size of this queue.
     * @return the current total element size of this queue
     */

    public final int sizeElem() 
    {
        return m_nCrtCapacityElemSize.get();
    }
    
    
    /**
     * see {@link FIFOQueueBase#remainingCapacity()}
     */
    @Override 
    public final int remainingCapacity() 
    {
        // Uses the total element size, not the element count, and can change immediately after it
        // is read.
        return m_nMaxCapacityElemSize - m_nCrtCapacityElemSize.get();
    }

    /**
     * Removes all available elements from this queue by adding
     * them to the given collection.
     * @param c the collection to transfer elements into
     * @return the number of elements transferred
     * @throws NullPointerException     if the specified collection is null
     * @throws IllegalArgumentException if the specified collection is this queue
     */
    public int drainTo(final Collection<? super E> c) 
    {
        if (c == null)
            throw new NullPointerException();
        // Draining a queue into itself is rejected.
        if (c instanceof FIFOQueueSizeBounded) 
        {
            @SuppressWarnings("rawtypes")
			FIFOQueueSizeBounded q = (FIFOQueueSizeBounded)c;
            if (this == q)
                throw new IllegalArgumentException();
        }
        Node<E> first;
        fullyLock();
        try 
        {
            // The whole chain is detached under both locks. The copying below runs without any
            // queue lock, so c.add() never blocks producers or consumers.
            first = m_head.m_next;
            m_head.m_next = null;
            m_last = m_head;
            m_nCount.set(0);
            m_nCrtCapacityElemSize.set(0);
            m_notFull.signalAll();
        } 
        finally 
        {
            fullyUnlock();
        }

        int nCount = 0;
        for (Node<E> node = first; node != null; node = node.m_next) 
        {
            c.add(node.m_item);
            // Clears each item as it is handed over, so the detached nodes no longer reference
            // elements.
            node.m_item = null;
            ++nCount;
		}
        return nCount;
    }
    
    /**
     * see {@link Object#toString()}
     * @return the elements in the queue in order from the oldest to the last
     * ex: [e1, e2, e3]
     */

    @Override 
    public final String toString() 
    {
        fullyLock();
        try {
            final StringBuilder sb = new StringBuilder();
            sb.append('[');
            for(Node<E> nodeCrt = m_head.m_next; nodeCrt != null; nodeCrt = nodeCrt.m_next) 
            {
			    Object e = nodeCrt.m_item;
                // Guards against a queue that contains itself, which would otherwise recurse in
                // toString().
                sb.append(e == this ? "(this Collection)" : e);
                if(nodeCrt.m_next == null)
                {
                    return sb.append(']').toString();
                }
                sb.append(", ");
			}
            return sb.append(']').toString();
        } 
        finally 
        {
            fullyUnlock();
        }
    }

}
