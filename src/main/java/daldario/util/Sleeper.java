package daldario.util;

public class Sleeper {
	/**
	 * Sleep for the specified period of time fully.
	 * @param lngTimeInMilliSeconds
	 *            the amount of time to sleep
	 * @return boolean true if success, false otherwise
	 */
	public static final boolean sleepFully(final long lngTimeInMilliSeconds) {
		boolean blnSuccess = false;
		try {
			// An interrupt ends the sleep early. It is reported by the false result and the restored interrupt status.
			Thread.sleep(lngTimeInMilliSeconds);
			blnSuccess = true;
		} catch (InterruptedException e) {
			// we covered the scenario by returning boolean.
			Thread.currentThread().interrupt();
		}

		return blnSuccess;
	}
}
