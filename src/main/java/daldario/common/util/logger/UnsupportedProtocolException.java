package daldario.common.util.logger;

/**
 * Thrown when a connection protocol name is not one of the supported protocols.
 * @see ConnectionInfo#parseProtocol(String)
 */
public class UnsupportedProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnsupportedProtocolException(String message) {
		super(message);
	}
}
