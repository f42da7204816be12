/*
 * Sends log text as UDP datagrams to the address fixed by connect, and splits text too large for
 * one packet into consecutive payloads.
 */
package daldario.common.util.logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
class SocketUDP extends SocketBase
{
	private static final int s_iMaxPayloadSize = 32768;
	/**
	 * Ten maximum payloads fit in the send buffer.
	 */
	private static final int s_iSendBufferSize = 32768*10;

	private DatagramSocket m_socket = null;

	SocketUDP(ConnectionInfo ci)
	{
		super(ci);
	}

	@Override
	protected void close()
	{
		if(m_socket != null) {
			m_socket.disconnect();
			m_socket.close();
			m_socket = null;
		}
	}

	@Override
	protected void connect(ConnectionInfo ci) throws SocketException
	{
		close();
		
		m_socket = new DatagramSocket();
		m_socket.setSendBufferSize(s_iSendBufferSize);
		m_socket.connect(ci.getAddy(), ci.getPort());
	}

	@Override
	protected boolean isConnected()
	{
		return (m_socket != null && m_socket.isConnected());
	}

	@Override
	protected void writeToSocket(String text) throws IOException
	{
		// Encoded in the platform default charset, and empty text sends no packet. For example, a
		// 70000-byte text goes out as 32768, 32768 and 4464 bytes.
		byte [] bytes = text.getBytes();
		int iLen = bytes.length;
		for(int iPos=0; iPos<iLen;) {
			int iCount = Math.min(iLen - iPos, s_iMaxPayloadSize);
			DatagramPacket packet = new DatagramPacket(bytes, iPos, iCount);

			Logger.s_def.log("logger.debug", "Sending UDP packet of {0} bytes on {1}", iCount, m_socket);
			m_socket.send(packet);
			iPos += iCount;
		}
	}
}
