package daldario.common.util;

/**
 * Listens for job state changes
 * @see Job
 */

public interface JobListener
{
    /**
     * Invoked on a job state change
     * @param lState - the new Job state
     * @param job (Job) - the instance that caused the change in state
     */
    
    public void onJobStateChange(final Job.State lState,
                                 final Job job);
    
}
