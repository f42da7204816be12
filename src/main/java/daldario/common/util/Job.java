package daldario.common.util;

/**
 * A unit of work run by a {@link JobQueue} on its worker thread.
 * @see JobListener
 */
public abstract class Job
{
    /**
     * The states a job reports to its {@link JobListener}.
     */
    public enum State
    {
        STARTED, COMPLETED, FAILED
    }

    /**
     * Runs the job. Called by the JobQueue worker thread.
     */
    public abstract void startJob();
}
