/*
 * Sends log lines over TCP for SocketBase. connect opens the socket with the configured keep-alive
 * and timeout, then wraps its stream in a buffered writer sized from ConnectionInfo. writeToSocket
 * adds each text as one line and flushes only once the flush interval has elapsed. close drops the
 * socket and resets the writer and the flush time. The fields are unsynchronized, so only one
 * thread at a time may use an instance.
 */
package daldario.common.util.logger;

import daldario.common.util.IOUtil;
import daldario.common.util.StringUtil;
import daldario.common.util.TimeUtil;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
class SocketTCP extends SocketBase
{
	private long m_lFlushFreq;
	private Socket m_socket = null;
	private BufferedWriter m_writer = null;
	/**
	 * Time of the last flush in epoch milliseconds; connect and close reset it to zero.
	 */
	private long m_lLastFlush = 0L;

	SocketTCP(ConnectionInfo ci)
	{
		super(ci);
	}
	
	@Override
	protected void close()
	{
		if(m_socket != null) {
			Logger.s_def.log("logger.debug", "Closing socket {0}", m_socket);
			try {
				m_socket.close();
			} catch(IOException e) {
				Logger.s_def.log("logger.warning", e, "Exception while closing TCP socket {0}", m_socket);
			} finally {
				m_socket = null;
				m_writer = null;
				m_lLastFlush = 0L;
			}
		}
	}

	@Override
	protected void connect(ConnectionInfo ci) throws IOException
	{
		// Closing first keeps a reconnect from leaving the earlier socket open.
		close();
		
		Logger.s_def.log("logger.debug", "Connecting new socket. {0}", ci);
		
		m_lLastFlush = 0L;
		m_lFlushFreq = ci.getFlushFreq();

		Socket socket = new Socket();
		socket.setKeepAlive(ci.isKeepAlive());
		InetSocketAddress saddy = new InetSocketAddress(ci.getAddy(), ci.getPort());
		socket.connect(saddy, ci.getConnectionTimeout());
		try {
			m_socket = socket;
			OutputStream out = socket.getOutputStream();
			m_writer = new BufferedWriter(new OutputStreamWriter(out), ci.getBufferSize());
			
			String strHeader = ci.getHeader();
			// The header is flushed at once so it reaches the peer ahead of any buffered log
			// lines.
			if(StringUtil.hasChars(strHeader)) {
				m_writer.write(strHeader);
				m_writer.newLine();
				m_writer.flush();
			}
		} catch(IOException e) {
			// Closing the writer and clearing both fields makes isConnected report false before
			// the error is rethrown.
			Logger.s_def.log("logger.exception", e, null, null);
			IOUtil.close(m_writer);
			m_socket = null;
			m_writer = null;
			throw e;
		}
	}

	@Override
	protected boolean isConnected()
	{
		return (m_socket != null && m_socket.isConnected());
	}

	@Override
	protected void writeToSocket(String text) throws IOException
	{
		// Needs a successful connect, since m_writer is null otherwise.
		Logger.s_def.log("logger.debug", "Writing {0} chars to socket {1}", text.length(), m_socket);
		m_writer.write(text);
		m_writer.newLine();

		if(TimeUtil.hasDurationElapsed(m_lLastFlush, m_lFlushFreq)) {
			Logger.s_def.log("logger.debug", "Flushing socket {0}", m_socket);
			// Taking the time before flushing sets the start of the next interval.
			m_lLastFlush = System.currentTimeMillis();
			m_writer.flush();
		}
	}
}
