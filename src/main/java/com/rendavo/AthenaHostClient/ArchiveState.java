package com.rendavo.AthenaHostClient;

/**
 * Provides enumeration of Archive states
 */
public final class ArchiveState {

	/**
	 * Archive not defined
	 */
    public final static int NOT_DEFINED = -1;

	/**
	 * Archive not started
	 */
    public final static int PENDING		 = 0;

	/**
	 * Archive stopped
	 */
    public final static int STOPPED		 = 1;

	/**
	 * Archive started
	 */
    public final static int STARTED 	 = 2;

	/**
	 * Archive paused
	 */
    public final static int PAUSED		 = 3;

	/**
	 * Archive unpaused
	 */
    public final static int UNPAUSED	 = 4;
	
	/**
	 * Archive error (see {@link ArchiveErrorCode})
	 */
	public final static int ERROR	 	 = 5;

	
    /**
     * States are plain int constants from -1 to 5, not an enum. Any int compiles where a state is
     * expected.
     */
    @Override
	public String toString() {
		// No instance fields exist, so the result is always "ArchiveState{}".
		return "ArchiveState{" +
				'}';
	}
}
