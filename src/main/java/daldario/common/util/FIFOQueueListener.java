package daldario.common.util;

/**
 * <p>A listener that is notified whenever some {@link FIFOQueueBase} implementation has some space available, i.e. when a call to {@link FIFOQueueBase#dequeue()}
 * either directly or through one of the <code>waitAndDequeue(...)</code> methods, returns a non-null element from the queue. In addition, and as with all
 * listeners, must be explicitly added to the list of registered listeners by calling {@link FIFOQueueBase#addFIFOQueueListener(FIFOQueueListener)}.</p>
 * 
 * @see FIFOQueueBase#addFIFOQueueListener(FIFOQueueListener)
 * @see FIFOQueueBase#removeFIFOQueueListener(FIFOQueueListener)
 */
public interface FIFOQueueListener {

	/**
	 * Called on the shared notification thread once per registration. Anything thrown is logged
	 * there and never reaches the queue's caller.
	 */
	public void onSpaceAvailable(FIFOQueueBase<?> queue);
}
