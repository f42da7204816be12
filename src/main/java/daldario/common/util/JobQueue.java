package daldario.common.util;

import daldario.common.util.concurrent.Signal;
import daldario.common.util.logger.Logger;

import net.jcip.annotations.ThreadSafe;

/**
 * A queue intended for handling runnable jobs sequentially
 * 
 */

@ThreadSafe
public class JobQueue
{
    private final JobThread m_jobThread;

    /**
     * Constructor
     */
    
    private JobQueue()
    {
        // The thread is created here but only started in newInstance(), once the queue is fully
        // constructed.
        m_jobThread = new JobThread();
    }
    
    /**
     * Creates a new instance of a JobQueue
     * @return a JobQueue 
     */
    
    public static JobQueue newInstance()
    {
        final JobQueue jq = new JobQueue();
        jq.m_jobThread.start();
        return jq;
    }

    /**
     * Adds a job to the queue. The job will be executed once it is dequeued
     * @param job - the job to be executed once it is dequeued
     * @throws CapacityExceededException - if the queue cannot accept more elements
     * @throws IllegalArgumentException - if job is null
     * 
     */

    public void addJob(final Job job)
    throws CapacityExceededException
    {
        if (job == null)
        {
            throw new IllegalArgumentException("job cannot be null.");
        }
        m_jobThread.addJob(job);
    }
    
    /**
     * Checks whether there are jobs in the queue
     * @return true if there is at least one job in the queue, false otherwise
     */
    
    public boolean hasJobs()
    {
        return m_jobThread.hasJobs();
    }
   
    /**
     * Waits for the queue to become empty for all current elements in this queue
     * Adding elements to the queue during this wait could cause the method to return false
     * @param lMaxWait how long to wait before giving up, in milliseconds
     * @return true if the queue became empty within the specified wait time, false if the waiting time elapsed 
     * before the queue becomes empty
     * @throws InterruptedException if the current thread is interrupted while waiting
     * @throws IllegalArgumentException if lMaxWait is negative
     * @see Signal#waitforSignal(long)
     */
    
    public boolean waitUntilEmpty(final long lMaxWait)
    throws InterruptedException
    {
        if(lMaxWait < 0)
        {
            throw new IllegalArgumentException("lMaxWait cannot be negative");
        }
        return m_jobThread.waitUntilEmpty(lMaxWait);
    }
    
    @ThreadSafe
    private static class JobThread extends Thread
    {
        private final FIFOQueueConcurrent<Job> m_queue;
        private final Signal m_signalEmpty;
        private final Object m_lock = new Object();

        JobThread()
        {
            m_queue = new FIFOQueueConcurrent<Job>();
            // Raised means empty. hasJobs() returns the negation and waitUntilEmpty() waits for it
            // to be raised.
            m_signalEmpty = new Signal(true);
        }

        void addJob(final Job job)
        throws CapacityExceededException
        {
            // Cleared before enqueueing, so hasJobs() already reports true when the worker can
            // dequeue this job.
            synchronized(m_lock)
            {
                m_signalEmpty.clearSignal();
                m_queue.enqueue(job);
            }
        }

        boolean hasJobs()
        {
            return !m_signalEmpty.isSignalRaised();
        }

        boolean waitUntilEmpty(final long lMaxWait)
        throws InterruptedException
        {
            return m_signalEmpty.waitforSignal(lMaxWait);
        }
        
        @Override
        public void run()
        {
            // The worker never exits. Interrupts are swallowed and the loop resumes.
            while(true)
            {
                try
                {
                    Job job;
                    // 1st (no wait) dequeue attempt succeeded => keep fetching jobs w/o waiting
                    for(;;)
                    {
                        synchronized(m_lock)
                        {
                            job = m_queue.dequeue();
                            if(null == job)
                            {
                                m_signalEmpty.raiseSignal();
                                break;
                            }
                        }
                        m_signalEmpty.clearSignal();
                        // Jobs run on this single thread, so they execute one at a time in the
                        // order they were dequeued.
                        job.startJob();
                        Thread.sleep(1);
                    }
                    /* 1st (no wait) dequeue attempt failed => queue empty => SET m_signalEmpty => waitAndDequeue
                     * waitAndDequeue is allowed to return null if the entire dequeue operation took more than 
                     * the wait time specified
                     * If we were to signal after the wait and the wait expired, we would have a race condition
                     * between ourselves and the addJob method that clears signal
                     * That behaviour is not needed for the 1st dequeue attempt which succeeded 
                     */
                    // Waits up to 60000 ms. If nothing arrives it returns null and the outer loop
                    // starts again.
                    final Job backupJob = m_queue.waitAndDequeue(60000);
                    if(null != backupJob)
                    {
                        m_signalEmpty.clearSignal();
                        backupJob.startJob();
                        Thread.sleep(1);
                    }
                }
                catch(final InterruptedException iex)
                {
                    // keep the worker thread running
                }
                catch(final Throwable t)
                {
                    // Any failure from a job is logged, and the thread keeps serving the queue.
                    Logger.s_def.logException(t, "JobQueue thread caught exception");
                }
            }
        }
    }
}
