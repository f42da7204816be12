package daldario.common.util;

import daldario.common.util.logger.Logger;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * <p>A fifo queue to be implemented by different fifo queue types. The basic operations of this contract is for {@link #enqueue(Object)}ing and
 * {@link #dequeue()}ing items to be added to and removed from the queue respectively.</p>
 * 
 * <p>In addition, this class facilitates registering {@link FIFOQueueListener}s against instances of {@link FIFOQueueBase}, so as to make it possible to get
 * notified whenever some observed queue has some space available. This is necessary so as to support blocking attempts to {@link #waitAndEnqueue(Object, long)}</p>
 * 
 * @see CapacityExceededException
 * @see FIFOQueueConcurrent
 * @see FIFOQueueListener
 */
public abstract class FIFOQueueBase<E> {


    /*
     * NOTE: The following fields are shared amongst every single instance of FIFOQueueBase.
     */
    
    /**
     * Holds all the fifo queues that triggered the notification thread so that their respective fifo queue listeners can be notified.
     */
    static final LinkedBlockingQueue<FIFOQueueBase<?>> m_queueNotification = new LinkedBlockingQueue<>();
    
    /**
     * Instructs instances of {@link #m_threadNotification} to die as soon as possible.
     */
    static final AtomicBoolean m_bDestroy = new AtomicBoolean(false);
    
    /**
     * The loop of {@link #m_threadNotification}, kept so that a new thread can run it once the last one has ended.
     */
    static final Runnable m_runNotification = new Runnable() {

        @Override
        public void run() {
            // The outer loop restarts polling after any swallowed Throwable, including an
            // interrupt. Only m_bDestroy ends the thread.
            while (!m_bDestroy.get()) {
                try {
                    while (!m_bDestroy.get()) {
                        // We need to give this thread the chance to be destroyed at all costs, hence the poll instead of take.
                        FIFOQueueBase<?> q = m_queueNotification.poll(10, TimeUnit.SECONDS);
                        if (q != null) {
                            q.onFireSpaceAvailableEvent();
                        }
                    }
                } catch (ThreadDeath td) {
                    // ThreadDeath is tested for explicitly here so as to stop the thread from resurrecting itself.
                    m_bDestroy.set(true);
                    // ThreadDeath is rethrown after setting the flag, so the outer loop cannot
                    // catch it and restart.
                    throw td;
                } catch (Throwable e) {
                    // Intentionally swallowed
                }
            }
        }
    };

    /**
     * A thread for handling the firing of {@link FIFOQueueListener#onSpaceAvailable(FIFOQueueBase)}, so that it does not interfere with subsequent
     * operation performing legs in the operation stack, particularly enqueueing or dequeueing operations that are triggered within a
     * <code>onSpaceAvailable(...)</code> listener.
     */
    static volatile Thread m_threadNotification = new Thread(m_runNotification);
    
    
    /*
     * NOTE: The following field is replicated across each instance of FIFOQueueBase, i.e. each instance has its own set of listeners.
     */
    
    /**
     * Contains list of {@link FIFOQueueListener}s listening for when this FIFOQueueBase has space available, i.e. when calling {@link #dequeue()} either
     * directly or through one of the <code>waitAndDequeue(...)</code> methods, returns a non-null element from the queue.
     */
    private final ArrayList<FIFOQueueListener> m_fifoListeners = new ArrayList<>();
    
    /**
     * Indicates whether the {@link #m_fifoListeners} queue has elements in it, thus indicating whether it is necessary to
     * {@link FIFOQueueBase#fireSpaceAvailableEvent()} when an item is removed from the queue.
     */
    protected final AtomicBoolean m_abHasListeners = new AtomicBoolean(false);
    
    
    static {
        // Start as daemon so as not to delay terminating the app
        m_threadNotification.setDaemon(true);
        // One notification thread, started when the class loads, serves every queue instance.
        m_threadNotification.start();
    }
    
    
    /**
     * <p>Sets {@link #m_bDestroy} to <code>true</code>, then interrupts the notification thread and waits for it to die.</p>
     */
    public static synchronized void stopNotificationThread() {
        // The flag is set before the interrupt, so the woken thread sees it and leaves both loops
        // instead of polling again.
        m_bDestroy.set(true);
        if ((m_threadNotification != null) && m_threadNotification.isAlive()) {
            m_threadNotification.interrupt();
            try {
                // This waits with no timeout. If the calling thread is interrupted, the wait is
                // abandoned and the thread may still be alive.
                m_threadNotification.join();
            } catch (InterruptedException e) {
                // Restore the interrupt status so the caller can see the wait was abandoned
                Thread.currentThread().interrupt();
            }
        }
    }
    
    
    /**
     * <p>Tests whether the listeners list has elements in it, using the internal flag.</p>
     * 
     * @return
     *      <code>true</code> if the {@link #m_abHasListeners} flag is <code>true</code>, <code>false</code> otherwise.
     */
    final boolean hasListeners() {
        return m_abHasListeners.get();
    }
    
    
    /**
     * <p>Adds <code>listener</code> to the list of listeners on this FIFOQueueBase.</p>
     * 
     * @param listener
     */
    public void addFIFOQueueListener(FIFOQueueListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("listener cannot be null");
        }

        // Add the listener to the list of them here
        synchronized (m_fifoListeners) {
            // A listener already present, by equals, is not added twice.
            if (!m_fifoListeners.contains(listener)) {
                m_abHasListeners.compareAndSet(false, true);
                m_fifoListeners.add(listener);
            }
        }
        
        // Fire the event if there is space
        if (hasListeners() && (remainingCapacity() > 0)) {
            fireSpaceAvailableEvent();
        }
    }
    
    
    /**
     * <p>Removes <code>listener</code> from the list of listeners on this FIFOQueueBase.</p>
     * 
     * @param listener
     */
    public void removeFIFOQueueListener(FIFOQueueListener listener) {
        // Removing a listener that is not registered does nothing.
        synchronized (m_fifoListeners) {
            if (m_fifoListeners.contains(listener)) {
                m_fifoListeners.remove(listener);
                if (m_fifoListeners.isEmpty()) {
                    m_abHasListeners.compareAndSet(true, false);
                }
            }
        }
    }
    
    
    /**
     * <p>Queues this FIFOQueueBase for the notification thread, which then notifies each listener in {@link #m_fifoListeners}.</p>
     */
    protected void fireSpaceAvailableEvent() {
        // We need to write to the static queue first in order to make sure that the notification queue doesn't suffer from starvation of wanting to
        // write to it while the notifier thread is reading from it
        m_queueNotification.add(this);
        synchronized (m_queueNotification) {
            if (!m_threadNotification.isAlive()) {
                // A thread that has ended cannot start again, so a new one runs the loop.
                m_bDestroy.set(false);
                m_threadNotification = new Thread(m_runNotification);
                m_threadNotification.setDaemon(true);
                m_threadNotification.start();
            }
        }
    }
    
    
    /**
     * <p>Notifies each of the listeners in {@link #m_fifoListeners} once, then removes them all.</p>
     */
    void onFireSpaceAvailableEvent() {
        ArrayList<FIFOQueueListener> listeners;
        
        // A duplicate list is iterated on when firing notifications, so that concurrent access doesn't throw CMEs.
        synchronized (m_fifoListeners){
            // Listeners are one-shot: the list and the flag are cleared together under the lock.
            // Each listener must add itself again to hear the next event.
            listeners = new ArrayList<>(m_fifoListeners);
            m_abHasListeners.compareAndSet(true, false);
            m_fifoListeners.clear();
        }

        // Callbacks run outside the lock on the notification thread, so a listener may re-add
        // itself. An exception from one listener is logged and the rest are still called.
        for (FIFOQueueListener l : listeners) {
            try {
                l.onSpaceAvailable(this);
            } catch (Throwable t) {
                Logger.s_def.logException(t);
            }
        }
    }
    
    
    public abstract void enqueue(E element) throws CapacityExceededException;
    
    
    public abstract void waitAndEnqueue(E element, long timeout) throws InterruptedException, CapacityExceededException;
    
    
    public abstract E dequeue();
    
    
    public abstract E waitAndDequeue(long timeout) throws InterruptedException;
    
    
    public abstract void clear();
    
    
    public abstract int size();
    
    
    /**
     * addFIFOQueueListener fires at once when this is above zero, so it must report zero only when
     * the queue is full.
     */
    public abstract int remainingCapacity();
    

}
