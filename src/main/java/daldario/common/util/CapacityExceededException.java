package daldario.common.util;

/**
 * <p>Indicates that an operation on some capacity bounded data structure, after having attempted to perform it, exceeded the maximum capacity of the
 * resultant container.</p>
 * 
 * @see FIFOQueueBase#enqueue(Object)
 * @see FIFOQueueBase#waitAndEnqueue(Object, long)
 */
public class CapacityExceededException extends Exception {

	/**
	 * The fixed id keeps serialized instances compatible. The exception is checked, so every
	 * enqueue caller must handle it.
	 */
	private static final long serialVersionUID = 1L;

	public CapacityExceededException() {
		super();
	}
	
	
	public CapacityExceededException(String message) {
		super(message);
	}
	
	
	public CapacityExceededException(Throwable cause) {
		super(cause);
	}


	public CapacityExceededException(String message, Throwable cause) {
		super(message, cause);
	}
}
