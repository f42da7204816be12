package daldario.common.util.logger;

/**
 * An interface that allows user objects to be passed as params to a Logger.log() type call, supplying their own text for the log.
 */
public interface Loggable {

	/**
	 * Objects should return the string that is the output you want put in the log.
	 * 
	 * @return A {@link String} version of the object that can be written to the log.
	 */
	String toLoggerString();
}
