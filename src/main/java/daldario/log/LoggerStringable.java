package daldario.log;

/** Provides a string representation of an object for use by the logger.
 */
public interface LoggerStringable {
	/** Returns the string representation of this object for the logger.
	 * @return The string representation.
	 */
	public String toLoggerString();
}
