package daldario.common.util;

import java.util.Collection;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * <p>A fifo queue implementation that uses a {@link LinkedBlockingQueue} under the hood so as to provide concurrent access.</p>
 * 
 * @see CapacityExceededException
 * @see FIFOQueueBase
 * @see FIFOQueueListener
 */
public class FIFOQueueConcurrent<E> extends FIFOQueueBase<E> {

    private LinkedBlockingQueue<E> m_queue;
    
    
    /**
     * With no capacity the bound is Integer.MAX_VALUE, so enqueue practically never throws.
     */
    public FIFOQueueConcurrent() {
        m_queue = new LinkedBlockingQueue<>();
    }
    
    
    /**
     * The capacity must be positive, or LinkedBlockingQueue throws IllegalArgumentException.
     */
    public FIFOQueueConcurrent(int capacity) {
        m_queue = new LinkedBlockingQueue<>(capacity);
    }
    
    
    public FIFOQueueConcurrent(Collection<E> c) {
        // The capacity is Integer.MAX_VALUE. A null collection or a null element in it throws
        // NullPointerException.
        m_queue = new LinkedBlockingQueue<>(c);
    }
    
    
    /**
     * <p>Enqueues <code>element</code> to the back of this FIFOQueue, throwing a {@link CapacityExceededException} if there is no
     * {@link #remainingCapacity()} for it.</p>
     * 
     * @param element
     * 
     * @throws CapacityExceededException
     *      Thrown if this FIFOQueue has no remaining capacity for <code>element</code>.
     */
    @Override
    public final void enqueue(E element) throws CapacityExceededException {
        // offer never blocks and rejects null with NullPointerException. Adding an element never
        // notifies listeners; only removals do.
        if (!m_queue.offer(element)) {
            throw new CapacityExceededException();
        }
    }
    
    
    /**
     * <p>Attempts to enqueue <code>element</code> to the back of this FIFOQueue, waiting for <code>lTimeout</code> milli-seconds. Throws an
     * {@link InterruptedException} if calling thread is interrupted while waiting. Throws a {@link CapacityExceededException} if timeout is exceeded before
     * enqueueing is successful.</p>
     * 
     * @param element
     * @param lTimeout
     * 
     * @throws InterruptedException
     *      Thrown if  calling thread is interrupted while waiting the specified timeout.
     * @throws CapacityExceededException
     *      Thrown if the specified timeout is exceeded before the enqueueing operation is successful.
     */
    @Override
    public final void waitAndEnqueue(E element, long lTimeout) throws CapacityExceededException, InterruptedException {
        // A zero or negative timeout makes this a single attempt with no waiting.
        if (!m_queue.offer(element, lTimeout, TimeUnit.MILLISECONDS)) {
            throw new CapacityExceededException();
        }
    }
    
    
    /**
     * <p>Removes the element at the front of this queue.</p>
     * 
     * @return
     *      The element at the front of this queue, or <code>null</code> if it is empty.
     */
    @Override
    public final E dequeue() {
        E elem = m_queue.poll();
        // Nulls cannot be stored, so null means the queue was empty. Only a real removal, with
        // listeners present, queues an event.
        if (m_abHasListeners.get() && (elem != null)) {
            fireSpaceAvailableEvent();
        }
        return elem;
    }
    
    
    /**
     * <p>Attempts to remove an element from this queue, waiting until the specified timeout elapses.</p>
     * 
     * @param lTimeout
     *          The thread will only wait <code>lTimeout</code> milliseconds before giving up.
     *  
     * @return
     *      The element at the front of the queue, or null if the specified timeout elapses before an element is available.
     *  
     * @throws InterruptedException
     *          If the current thread is interrupted while waiting.   
     */
    @Override
    public final E waitAndDequeue(long lTimeout) throws InterruptedException {
        E elem = m_queue.poll(lTimeout, TimeUnit.MILLISECONDS);
        if (m_abHasListeners.get() && (elem != null)) {
            fireSpaceAvailableEvent();
        }
        return elem;
    }
    
    
    /**
     * <p>Clears this queue of all elements.</p>
     */
    @Override
    public final void clear() {
        // Clearing frees space but fires no event, so listeners wait for the next successful
        // dequeue.
        m_queue.clear();
    }
    
    
    /**
     * <p>The size of this fifo queue.</p>
     * 
     * @return
     *      The number of elements in this fifo queue.
     */
    @Override
    public final int size() {
        return m_queue.size();
    }
    
    
    /**
     * <p>Returns the additional capacity available for this fifo queue.</p>
     * 
     * @return
     *      How much more capacity is available for this fifo queue, zero if full.
     * 
     * @see LinkedBlockingQueue#remainingCapacity()
     */
    @Override
    public final int remainingCapacity() {
        return m_queue.remainingCapacity();
    }
    
    
    @Override
    public final String toString() {
        return m_queue.toString();
    }
}
