/*
 * Writes each formatted log entry to a socket built from a ConnectionInfo, which is either passed
 * in or read from a config section. The socket is opened lazily on the first write and reused
 * until closeTarget closes it.
 */
package daldario.common.util.logger;

import daldario.common.util.config.ConfigSource;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class LogTargetSocket extends LogTarget {

	static final String S_KEY_SOCKET_BUFFER_SIZE = "socket.buffer-size";
	static final String S_KEY_SOCKET_COMPRESS = "socket.compress";
	static final String S_KEY_SOCKET_CONNECTION_TIMEOUT = "socket.connection-timeout";
	static final String S_KEY_SOCKET_FLUSH_FREQ = "socket.flush-freq";
	static final String S_KEY_SOCKET_HEADER = "socket.header";
	static final String S_KEY_SOCKET_HOST = "socket.host";
	static final String S_KEY_SOCKET_KEEPALIVE = "socket.keepalive";
	static final String S_KEY_SOCKET_PORT = "socket.port";
	static final String S_KEY_SOCKET_PROTOCOL = "socket.protocol";

	private ConnectionInfo m_ci;
	private SocketBase m_socket;
	
	public LogTargetSocket(ConnectionInfo ci, LogFilter filter, LogFormatter formatter) {
		super(filter, formatter);

		m_ci = ci;
		m_socket = null;
		
		if(ci == null) {
			throw new IllegalArgumentException("ConnectionInfo ci cannot be null");
		}
	}

	public LogTargetSocket(ConfigSource cs, String strSection) throws IOException {
		super(cs, strSection);
		
		m_ci = new ConnectionInfo(cs, strSection);
		
		m_socket = null;
	}
	
	@Override
	protected void closeTarget () {

		// Nulling the field after closing lets a later write reopen the connection.
		if(m_socket != null) {
			m_socket.close();
			m_socket = null;
		}
		
	}
	
	@Override
	protected void write(String str, LogRecord rec) throws IOException {

		// If createSocket throws, m_socket stays null and the next write tries again; write errors
		// propagate to the caller.
		if(m_socket == null) {
			m_socket = SocketBase.createSocket(m_ci);
		}

		m_socket.write(str);
		
	}
}
