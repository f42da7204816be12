/*
 * Manages one client connection to a server. It opens a TCP socket, optionally SSL, or uses HTTP,
 * and it drives a send thread, a receive thread, a time monitor and a heartbeat timer. connect
 * stores the connection data, and startMultiplexer queues the version and start commands. The
 * server's result.start_multiplexer reply records the multiplexer id, raises the started signal
 * that TCP starts wait on, sends session_connect and schedules pings. processFrame checks frame
 * order and acks under a lock, then hands messages to the listeners. shutdown replaces the threads
 * and clears the id, so the next connect runs the full start again.
 */
package daldario.atlas3ccl.protocol;

import daldario.atlas3ccl.ConnectionParams;
import daldario.atlas3ccl.Member;
import daldario.util.ArgumentChecks;
import daldario.util.ListenerRegistry;
import daldario.util.StringUtil;
import daldario.signal.Signal;
import daldario.log.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Multiplexer 
{
	//
	// ERRORS RANGE -90 - -99 - Connection errors etc.
	//
	public static final int ERR_UNABLE_TO_RECONNECT = -91;			// TCP reconnect retries exhausted
	public static final int ERR_REJECTED_OUTQUEUE_FULL = -93;
	public static final int WARNING_OUTQUEUE_FULL = -94;
	
	
	public static final int ERR_SSL_HANDSHAKE_FAILED = -97;			// SSL handshake on connect failed
	public static final int ERR_CONNECTION_FAILED = -98;			// fatal connection error (can't connect, timeout etc.)

	public static final int STATUS_SOCKET_RECONNECTING = -331;
	public static final int STATUS_SOCKET_RECONNECTED = -332;

	/**
	 * Counts reconnect attempts in a row. It resets to 0 when the limit is exceeded or when the
	 * server's FrameTCPReconnect reply arrives.
	 */
	private int m_nNumReconnectRetries = 0;

	private final ConnectionParams m_connParams;
	private final ListenerRegistry <MultiplexerListener> m_listeners;
	
	/**
	 * Holds a ConnectionInfo that is replaced whole and never changed in place, so a reader always
	 * sees a matching id, token and session set. It stays null until connect runs.
	 */
	private final AtomicReference<ConnectionInfo> m_arConnectionInfo;
	
	/**
	 * Not final because shutdown swaps in new instances, so a later start works on fresh objects.
	 */
	private SendThread m_sendThread;
	private RecvThread m_recvThread;
	private TimeMonitor m_timeMonitorThread;
	
	/**
	 * Created on each successful start; any earlier timer is cancelled first, so only one ping
	 * schedule runs.
	 */
	private Timer m_heartBeatTimer;
	
	/**
	 * Sequence id of the last incoming frame for which a FrameAck was queued, compared against the
	 * client ack interval.
	 */
	private final AtomicInteger m_aiLastSeqIdAckedViaFrameAck;
	/**
	 * Highest frame sequence id accepted in order. The next expected id is this plus one, which is
	 * also the resume point sent on reconnect.
	 */
	private final AtomicInteger m_aiLastFrameSeqRcvd;
	private final AtomicInteger m_aiLastSeqIdAcked;

	private Socket m_socket;

	/**
	 * Raised by onMultiplexerStarted on any start reply and awaited by waitForStarted.
	 */
	private Signal m_signalStarted;
	
	/**
	 * Makes the read, compare and update of the expected sequence id one step, so two frames can't
	 * both pass as the same expected id.
	 */
	private final Object m_lockOrder;
	 
	/**
	 * Creates the worker threads but does not start them; startMultiplexer and
	 * onMultiplexerStarted start them when needed.
	 */
	public Multiplexer(ConnectionParams connParams, MultiplexerListener listener)
	{
		ArgumentChecks.checkNotNull(connParams, "connParams");
		ArgumentChecks.checkNotNull(listener, "listener");
		m_connParams = connParams;
		m_listeners = new ListenerRegistry<MultiplexerListener>();
		m_listeners.addListener(listener);
		m_arConnectionInfo = new AtomicReference<ConnectionInfo>(null);
		
		m_sendThread = new SendThread(connParams, this);
		m_recvThread = new RecvThread(connParams, this);
		m_timeMonitorThread = new TimeMonitor(connParams, this);
		m_heartBeatTimer = null;

		m_aiLastSeqIdAckedViaFrameAck = new AtomicInteger(0);
		m_aiLastFrameSeqRcvd = new AtomicInteger(0);
		m_aiLastSeqIdAcked = new AtomicInteger(0);
		m_socket = null;
		m_signalStarted = new Signal(false);
		m_lockOrder = new Object();
	}

	private boolean isTCP()
	{
		// AUTO counts as TCP, so its first attempt uses a socket. After a fallback the stored mode
		// becomes HTTP and this turns false.
		return m_connParams.getConnectionMode() == ConnectionParams.ConnectionMode.TCP
				|| m_connParams.getConnectionMode() == ConnectionParams.ConnectionMode.AUTO;
	}
	private boolean isAUTO()
	{
		return m_connParams.getConnectionMode() == ConnectionParams.ConnectionMode.AUTO;
	}
	private boolean isCSB()
	{
		return m_connParams.getConnectionMode() == ConnectionParams.ConnectionMode.HTTPCSB;
	}
	
	public int getLastFrameSeqRcvd()
	{
		return m_aiLastFrameSeqRcvd.get();
	}
	public int getLastSeqIdAckedViaFrameAck()
	{
		return m_aiLastSeqIdAckedViaFrameAck.get();
	}
	public int getLastSeqIdAcked()
	{
		return m_aiLastSeqIdAcked.get();
	}
	public void setLastSeqIdAcked(int nSeqId)
	{
		m_aiLastSeqIdAcked.set(nSeqId);	
	}
	public long getTimeOffsetWithServer()
	{
		return m_timeMonitorThread.getTimeOffsetWithServer();
	}
	/**
	 * Wraps the code and description in a "msg.error" message with a "result" map and delivers it
	 * to listeners as if it had been received. It carries both failures and status codes such as
	 * STATUS_SOCKET_RECONNECTING.
	 */
	public void reportMpxError(int resultCode, String descr)
	{
		Map <String,Object> result = new HashMap <String,Object>(2);
		result.put("code",resultCode);
		result.put("descr",descr);
		Map <String,Object> fields = new HashMap <String,Object>(1);
		fields.put("result",result);
		AtlasMessage msg = new AtlasMessage("msg.error",fields, 
				"-1", "-1");
		pushAtlasMessageToListeners(msg);
	}
	public void addListener(MultiplexerListener listener) 
	{
		m_listeners.addListener(listener);
	}
	public void removeListener(MultiplexerListener listener) 
	{
		m_listeners.removeListener(listener);
	}

	String getMultiplexerId() 
	{
		// Returns null both when there is no connection info and when the id is empty, so callers
		// need only one check.
		ConnectionInfo connInfo = m_arConnectionInfo.get();
		if (connInfo != null)
		{
			if (StringUtil.isNotEmpty(connInfo.m_strMultiplexerId))
				return connInfo.m_strMultiplexerId;
			else
				return null;
		}	
		return null;
	}

	/**
	 * When connection info already exists, its multiplexer id and session id are kept and only the
	 * token and client session id are replaced. A kept non-null id makes startMultiplexer skip the
	 * handshake and only resend session_connect.
	 */
	public CCLResult connect(Tid tid, String strSessionId, String strToken, String strClientSessionId)
	{
		ArgumentChecks.checkNotNull(tid, "tid");
		
		ConnectionInfo currentConnectionInfo = m_arConnectionInfo.get();
		ConnectionInfo newConnectionInfo;
		if (currentConnectionInfo == null)
			newConnectionInfo = new ConnectionInfo(null, strToken, strSessionId, strClientSessionId);
		else
			newConnectionInfo = new ConnectionInfo(currentConnectionInfo.m_strMultiplexerId, strToken, 
				currentConnectionInfo.m_strSessionId, strClientSessionId);
		m_arConnectionInfo.set(newConnectionInfo);
		return startMultiplexer(newConnectionInfo, tid);
	}
	
	private CCLResult startMultiplexer(ConnectionInfo connectionInfo, Tid tid)
	{
		ArgumentChecks.checkNotNull(tid, "tid");
		
		// A null id means nothing has started yet or shutdown cleared it, so the full start
		// handshake runs.
		if (connectionInfo.m_strMultiplexerId == null)
		{
			// repeated only when AUTO mode falls back to HTTP after a start timeout
			for (boolean stop = false; !stop; )
			{
				stop = true;
				Logger.defaultLogger.log("ccl.debug", "Starting multiplexer. Mode = {0}{1}, Server = {2}, port = {3}, connection_info={4}", 
						m_connParams.getConnectionMode().toString(), m_connParams.isSSL()?"(SSL)":"", m_connParams.getConnectServer(), 
						m_connParams.getPort(), connectionInfo);
				
				// Cleared so that a raise from an earlier attempt can't satisfy this attempt's
				// wait.
				m_signalStarted.clear();
				if (isTCP())
				{
					try 
					{
						initSocket(m_connParams.getTCPConnectionTimeout());
					} 
					catch (SSLHandshakeException excSSLHandshake) 
					{
						String strError = "TCP Connectionfailed : " + excSSLHandshake.getClass().toString() + 
							  ": " + excSSLHandshake.getMessage();
						Logger.defaultLogger.log("ccl.error", strError);				
						try
						{
							m_socket.close();
						}
						catch (IOException excClose)
						{
						}
						return new CCLResult(tid, ERR_SSL_HANDSHAKE_FAILED, strError);
					}
					catch (IOException excSocket)
					{
						if (m_socket != null)
						{
							try
							{
								m_socket.close();
							}
							catch (IOException excClose)
							{
							}
						}
						m_socket = null;
						// In AUTO mode a failed TCP connect is not fatal. The mode and port are
						// switched for good in m_connParams to HTTP and the fallback port, and
						// this same pass goes on over HTTP.
						if (!isAUTO())
						{
							String strError = "TCP Connectionfailed : " + excSocket.getClass().toString() + 
									  ": " + excSocket.getMessage();
							Logger.defaultLogger.log("ccl.error", strError);				
							return new CCLResult(tid, ERR_CONNECTION_FAILED, strError);
						}
						else
						{
							Logger.defaultLogger.log("ccl.debug",  "TCP connection failed - trying HTTP");
							m_connParams.setConnectionMode(ConnectionParams.ConnectionMode.HTTP);
							m_connParams.setPort(m_connParams.getPortFallback());
							m_sendThread.setHTTPMode();
							m_recvThread.setHTTPMode();
						}
					}
				}
				else
				{
					m_sendThread.setHTTPMode();
					m_recvThread.setHTTPMode();
				}
				
				
				// The isAlive checks let the loop run a second time after an AUTO fallback. In
				// HTTP mode only the send thread starts here; onMultiplexerStarted starts the
				// receive thread once the server confirms.
				if (!m_sendThread.isAlive())
					m_sendThread.start();
				if (isTCP() && !m_recvThread.isAlive())
					m_recvThread.start();
				
				// Announces protocol version 3.2 before start_multiplexer. Both commands carry the
				// caller's tid, so the replies can be matched to this call.
				Object[][] fldsVersion = {{"vmaj", 3}, {"vmin", 2}};
				AtlasMessage am;

				am = new AtlasMessage("cmd.version_info",fldsVersion, "-1", "-1");
				am.getMsg().getHeader().setTransactionId(tid);
				
				CCLResult res = enqueueMessage(am);
				if (!res.isSuccess())
					return res;
				
				Object[][] fldsStart = {{"plugin", m_connParams.getPluginId()}, {"token", connectionInfo.m_strToken}};
				am = new AtlasMessage("cmd.start_multiplexer",fldsStart, "-1", "-1");
				am.getMsg().getHeader().setTransactionId(tid);
				res = enqueueMessage(am);
				if (!res.isSuccess())
					return res;	
				
				// Only TCP waits here. Over HTTP the method returns success at once, and the start
				// completes later when result.start_multiplexer arrives.
				if (isTCP())
				{
					// The signal is raised on failed start replies too, so true only means some
					// reply arrived in time, not that the start succeeded.
					boolean bStarted = waitForStarted(m_connParams.getTCPConnectionTimeout());
					if (!bStarted)
					{
						if (!isAUTO())
						{
							Logger.defaultLogger.log("ccl.error", "TCP Connectionfailed - timeout waiting for onMultiplexerStarted()");
							return new CCLResult(tid, ERR_CONNECTION_FAILED, 
								"TCP Connectionfailed - timeout waiting for onMultiplexerStarted()");
						}
						else
						{
							// shutdown discards the threads and clears the id, and stop=false
							// repeats the loop. isTCP() is now false, so the pass takes the branch
							// that sets HTTP mode on the new threads.
							shutdown();
							Logger.defaultLogger.log("ccl.debug", "TCP connection failed - timeout waiting for onMultiplexerStarted() - trying HTTP");
							m_connParams.setConnectionMode(ConnectionParams.ConnectionMode.HTTP);
							m_connParams.setPort(m_connParams.getPortFallback());
							stop = false;
						}
					}
				}
			}
		}
		else
		{
			Logger.defaultLogger.log("ccl.debug",  "Multiplexer already started. connection_info={0}", connectionInfo);
			onMultiplexerStarted(new Result(0,"already started",null), tid, connectionInfo);
		}
		// Success here means the commands were queued and, over TCP, that a start reply came back.
		// A rejected start reaches listeners through reportMpxError instead.
		return new CCLResult(tid, 0, ""); 
	}
	private boolean waitForStarted(int nTimeoutMS)
	{
		boolean bStarted = false;

		// An interrupt restores the thread's flag and counts as a timeout. The signal is cleared
		// afterwards so a late raise can't satisfy the next wait.
		try 
		{
			bStarted = m_signalStarted.await(nTimeoutMS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		m_signalStarted.clear();
		
		return bStarted;
	}
	
	private void onMultiplexerStarted(Result result, Tid tid, ConnectionInfo connectionInfo)
	{
		// Raised before checking the result so that startMultiplexer's wait ends on failure as
		// well as success.
		m_signalStarted.raise();
		if (result.isSuccess())
		{
			if (!m_recvThread.isAlive())
				m_recvThread.start();
	
			Map<String,Object> fields = new HashMap<String,Object>();
			fields.put("plugin", m_connParams.getPluginId());
			fields.put("token", connectionInfo.m_strToken);
			fields.put("target", m_connParams.getTargetServer());
			fields.put("ct", m_connParams.getClientTypeName());
			fields.put("cv", m_connParams.getClientTypeVersion());
			// HTTPCSB is the only mode reported as "concurrent_singlebinary".
			fields.put("clt_type", isCSB() ? "concurrent_singlebinary" : "serialized_multiplebinary");
			// "sid" is always sent, as an empty string when null, while "csid" is added only when
			// it is non-empty.
			fields.put("sid", ArgumentChecks.nullToEmpty(connectionInfo.m_strSessionId) );
			if (connectionInfo.m_strClientSessionId != null && connectionInfo.m_strClientSessionId.length() > 0)
				fields.put("csid",connectionInfo.m_strClientSessionId);
			AtlasMessage am = new AtlasMessage("cmd.session_connect",fields,"-1",connectionInfo.m_strMultiplexerId);
			am.getMsg().getHeader().setTransactionId(tid);
			enqueueMessage(am);
			
			if (!m_timeMonitorThread.isAlive())
				m_timeMonitorThread.start();
			
			if (m_heartBeatTimer != null)
				m_heartBeatTimer.cancel();
			m_heartBeatTimer = new Timer("Ping Timer");
			// The first ping fires one heartbeat period after the start and then repeats at that
			// period.
			m_heartBeatTimer.schedule(new HeartBeatTimerTask(connectionInfo.m_strMultiplexerId), m_connParams.getHeartBeatFreq(), m_connParams.getHeartBeatFreq());
		}
		else
		{
			Logger.defaultLogger.log("ccl.error",  "Cannot start multiplexer. Result code={0}, {1}", result.getValue(), connectionInfo);
		}
	}
	
	private void initSocket(int nTimeoutMS) throws IOException
	{
		Logger.defaultLogger.log("ccl.debug", "*** initSocket()");
		//may be not null when reconnecting TCP 
		if (m_socket != null)
		{
			m_socket.close();
		}
		
		SSLSocketFactory socketFactory;
		InetSocketAddress socketAddress;
		
		socketAddress = new InetSocketAddress(m_connParams.getConnectServer(), m_connParams.getPort());
		if (m_connParams.isSSL())
		{
			socketFactory = (SSLSocketFactory)SSLSocketFactory.getDefault();
			m_socket = socketFactory.createSocket();
			m_socket.connect(socketAddress, nTimeoutMS);
			if (!(m_socket instanceof SSLSocket))
				throw new IOException("SSLSocketFactory failed to allocate an SSLSocket");
			SSLParameters sslParams = ((SSLSocket) m_socket).getSSLParameters();
			// The "HTTPS" endpoint identification makes the handshake check the server
			// certificate's host name against the connect server.
			sslParams.setEndpointIdentificationAlgorithm("HTTPS");
			((SSLSocket) m_socket).setSSLParameters(sslParams);
			((SSLSocket) m_socket).startHandshake();
		}
		else
		{
			m_socket = new Socket();
			m_socket.connect(socketAddress, nTimeoutMS);
		}
		
		Logger.defaultLogger.log("ccl.debug", "*** got a new socket");
		
		// Disables Nagle's algorithm so small frames go out without delay; SO_TIMEOUT bounds each
		// blocking read.
		m_socket.setTcpNoDelay(true);
		m_socket.setSoTimeout(m_connParams.getSocketSoTimeout());
		
		m_sendThread.setTCPMode(m_socket);
		m_recvThread.setTCPMode(m_socket);
	}

	/**
	 * Each call raises the retry count. With a maximum of 3, calls 1 to 3 try to reconnect and the
	 * fourth reports ERR_UNABLE_TO_RECONNECT, resets the count and returns false. Otherwise it
	 * retries every 2 seconds, with a 5-second connect timeout, until a socket opens, so it then
	 * returns only true.
	 */
	public boolean reconnectTCP()
	{
		m_nNumReconnectRetries++;
		if (m_nNumReconnectRetries > m_connParams.getMaxTCPReconnectRetries())
		{
			String strError =  "TCP Reconnection - too many retires: " + Integer.toString(m_nNumReconnectRetries);
			m_nNumReconnectRetries = 0;
			Logger.defaultLogger.log("ccl.error", strError);
			reportMpxError(ERR_UNABLE_TO_RECONNECT, strError);
			return false;
		}
	
		Logger.defaultLogger.log("ccl.warning", "TCP Reconnecting - data sending should be paused");
		reportMpxError(STATUS_SOCKET_RECONNECTING, "TCP Reconnecting - data sending should be paused");
		boolean bReconnected = false;
		Logger.defaultLogger.log("ccl.debug", "reconnectTCP()");
		m_sendThread.pauseThread(true);
		m_recvThread.pauseThread(true);
		while (!bReconnected)
		{
			try 
			{
				initSocket(5000);
				ConnectionInfo connectionInfo = m_arConnectionInfo.get();
				
				// Asks the server to resume at the last frame received plus one. With 41 frames
				// received, resending starts at 42.
				m_sendThread.sendFrameTCPReconnect(connectionInfo.m_strToken,connectionInfo.m_strMultiplexerId, m_aiLastFrameSeqRcvd.get() + 1);
				// The receive thread resumes at once so it can read the server's FrameTCPReconnect
				// reply. The send thread stays paused until processFrame handles that reply.
				m_recvThread.pauseThread(false);
				bReconnected = true;
			} 
			catch (IOException excSocket)
			{
				bReconnected = false;
				Logger.defaultLogger.logThrown(excSocket);
			}
			
			if (!bReconnected)
			{
				try 
				{
					Thread.sleep(2000);
				} catch (InterruptedException e) {	}
			}
		}
		return bReconnected;
	}	
	
	/**
	 * Stops the threads, installs fresh ones and cancels the heartbeat. It keeps the token and
	 * session ids but clears the multiplexer id, so the next start repeats the handshake.
	 * Connection info must already exist, because it is read without a null check.
	 */
	public void shutdown()
	{
		Logger.defaultLogger.log("ccl.debug", "Shutting down multiplexer.");
		
		m_sendThread.shutdown();
		m_recvThread.shutdown();
		m_timeMonitorThread.shutdown();
		
		m_sendThread = new SendThread(m_connParams, this);
		m_recvThread = new RecvThread(m_connParams, this);
		m_timeMonitorThread = new TimeMonitor(m_connParams, this);
		
		if (m_heartBeatTimer != null)
			m_heartBeatTimer.cancel();
		
		ConnectionInfo currentConnectionInfo = m_arConnectionInfo.get();
		ConnectionInfo newConnectionInfo = new ConnectionInfo(null, currentConnectionInfo.m_strToken, 
				currentConnectionInfo.m_strSessionId, currentConnectionInfo.m_strClientSessionId);
		m_arConnectionInfo.set(newConnectionInfo);
	}
	public CCLResult enqueueMessage(Message.Messagable message)
	{
		// adjust message time considering time difference (if any) with server
		Message msg = message.getMsg();
		// Shifts the header timestamp by the server offset; with a timestamp of 1000 and an offset
		// of 250 it becomes 1250. The message is changed even if it is then rejected.
		long ts = msg.getHeader().getTimestamp() + m_timeMonitorThread.getTimeOffsetWithServer();
		msg.getHeader().setTimestamp(ts);
		
		// checkCanSend can refuse before anything is queued, and its result is returned unchanged.
		CCLResult res = m_sendThread.checkCanSend();
		if (res.isSuccess())
			res = m_sendThread.enqueueMessage(msg);
		
		return res;
	}
	private void onMessageRecv(Message msg)
	{
		// Atlas messages go to processAtlasMessage first, and only those it does not consume reach
		// listeners; every other message is delivered as an application message.
		if (msg.getHeader().getHandlingTarget() == MessageHeader.HandlingTarget.HT_ATLAS)
		{
			AtlasMessage msgReceived = new AtlasMessage(msg);
			if (!processAtlasMessage(msgReceived))
				pushAtlasMessageToListeners(msgReceived);
		}
		else
		{
			pushApplicationMessageToListeners(new ApplicationMessage(msg));
		}
	}
	private void pushAtlasMessageToListeners(AtlasMessage am)
	{
		// Each listener is called in turn; a throw is logged and the rest still get the message.
		// ThreadDeath is rethrown so that stopping the thread still works.
		Iterator<MultiplexerListener> listeners = m_listeners.iterator();
		while (listeners.hasNext())
		{
			try
			{
				listeners.next().onAtlasMessageRecv(am);
			}
			catch(ThreadDeath excThreadDeath)
			{
				throw excThreadDeath;
			}
			catch(Throwable excOtherError)
			{
				Logger.defaultLogger.logThrown(excOtherError);
			}
		}
	}
	private void pushApplicationMessageToListeners(ApplicationMessage am)
	{
		Iterator<MultiplexerListener> listeners = m_listeners.iterator();
		while (listeners.hasNext())
		{
			try
			{
				listeners.next().onApplicationMessageRecv(am);
			}
			catch(ThreadDeath excThreadDeath)
			{
				throw excThreadDeath;
			}
			catch(Throwable excOtherError)
			{
				Logger.defaultLogger.logThrown(excOtherError);
			}
		}
	}
	private boolean processAtlasMessage(AtlasMessage am)
	{
		// Consumes only the three multiplexer result messages named below and returns true for
		// them; every other message returns false and goes to listeners.
		boolean bHandled = false;
			
		// Process only a few result.xxx messages related with Multiplexer start/stop

		String strMessageName = am.getMessageName();
		if ("result.version_info".equals(strMessageName))
		{
			Result res = am.getResult();
			String logSource = res.isSuccess() ? "ccl.debug" : "ccl.error"; 
			Logger.defaultLogger.log(logSource, "{0}: code={1}, descr={2}", strMessageName, res.getValue(), res.getString());
			bHandled = true;
		}
		else if ("result.start_multiplexer".equals(strMessageName))
		{
			Result res = am.getResult();
			if (res.isSuccess())
			{
				// The server-issued "mid" goes into a new ConnectionInfo, which must be stored
				// before onMultiplexerStarted reads it for session_connect and the heartbeat.
				String strMultiplexerId = am.getFieldAsString("mid");
				ConnectionInfo currentConnectionInfo = m_arConnectionInfo.get();
				ConnectionInfo newConnectionInfo = new ConnectionInfo(strMultiplexerId, currentConnectionInfo.m_strToken, currentConnectionInfo.m_strSessionId, currentConnectionInfo.m_strClientSessionId);
				m_arConnectionInfo.set(newConnectionInfo);
				onMultiplexerStarted(res, am.getMsg().getHeader().getTransactionId(), newConnectionInfo);
			}
			else
			{
				reportMpxError(res.getValue(), res.getString());
			}
			String logSource = res.isSuccess() ? "ccl.debug" : "ccl.error"; 
			Logger.defaultLogger.log(logSource, "{0}: code={1}, descr={2}", strMessageName, res.getValue(), res.getString());
			bHandled = true;
		}
		else if ("result.stop_multiplexer".equals(strMessageName))
		{
			Result res = am.getResult();
			// Shuts down whatever the result code is; the code only chooses the log level.
			shutdown();
			String logSource = res.isSuccess() ? "ccl.debug" : "ccl.error"; 
			Logger.defaultLogger.log(logSource, "{0}: code={1}, descr={2}", strMessageName, res.getValue(), res.getString());
			bHandled = true;
		}
		return bHandled;
	}
	/**
	 * A sequence id of -1 skips the order check. With 5 as the last frame received, 6 is expected:
	 * frame 4 is ignored and returns true. Frame 8 queues FrameOutOfOrder(6) and returns false
	 * without using its contents. Frame 6 is accepted. The type dispatch runs outside the lock.
	 */
	boolean processFrame(FrameBase frame)
	{
		// sequence checks and acks are serialized on m_lockOrder

		synchronized(m_lockOrder)
		{
			int nSeqIdRcvd = frame.getSequenceId();
			int nExpected = m_aiLastFrameSeqRcvd.get() + 1;
			if (nSeqIdRcvd != -1)
			{
				if (nSeqIdRcvd < nExpected)
				{
					// already received: ignore this frame
					Logger.defaultLogger.log("ccl.frameorder_error","Received Frame {0}, Expected {1}: Ignoring this Frame", nSeqIdRcvd, nExpected);
					return true;
				}
				if (nSeqIdRcvd > nExpected)
				{
					m_sendThread.enqueueFrame(new FrameOutOfOrder( nExpected),false);
					Logger.defaultLogger.log("ccl.frameorder_error","Received Frame {0}, Expected {1}: Sending FrameOutOfOrder({2})", nSeqIdRcvd, nExpected, nExpected);
					return false;
				}
				else
					m_aiLastFrameSeqRcvd.set(nSeqIdRcvd);
					
				// send ack (if required) for frames received

				if	(m_connParams.getServerAckInterval() > 0)		// 0 means never ack incoming frames
				{
					int nLastSeqIdAcked = m_aiLastSeqIdAckedViaFrameAck.get();
					int nClientAckInterval = m_connParams.getClientAckInterval();
					// Acks in batches. With a client ack interval of 10 and the last ack at 0,
					// frames 1 to 9 send nothing and frame 10 sends FrameAck(10).
					if (nLastSeqIdAcked + nClientAckInterval <= nSeqIdRcvd)
					{
						m_aiLastSeqIdAckedViaFrameAck.set(nSeqIdRcvd);
						
						m_sendThread.enqueueFrame(new FrameAck(nSeqIdRcvd),false);
						Logger.defaultLogger.log("ccl.ack","Sending ACK. Up to seqid={0}",nSeqIdRcvd);
					}
				}
			}
		}
		
		// Any frame may carry an ack for outgoing frames, and it is applied before the type
		// dispatch.
		int nSeqIdAckTo = frame.getSeqAckTo();
		if (nSeqIdAckTo != -1)
		{
			m_sendThread.ackTo(nSeqIdAckTo);
		}

		if (frame instanceof Frame)
		{
			Frame f  = (Frame) frame;
			// Resolves to the private processFrame(Frame) overload because f's static type is
			// Frame, so this does not recurse.
			processFrame(f);
		}
		else if (frame instanceof FrameBinary)
		{
			FrameBinary fbin = (FrameBinary) frame;
			processFrameBinary(fbin);
		}
		else if (frame instanceof FrameAck)
		{
			FrameAck fack = (FrameAck) frame;
			m_sendThread.ackTo(fack.getAckSeq());
		}
		else if (frame instanceof FrameOutOfOrder)
		{
			FrameOutOfOrder foo = (FrameOutOfOrder) frame;
			m_sendThread.onFrameOutOfOrder(foo);
		}
		else if (frame instanceof FramePing)
		{
			FramePing fPing = (FramePing) frame;
			Logger.defaultLogger.log("ccl.debug", "Ping received: ts={0}", fPing.getPingTimeStamp());
		}
		else if (frame instanceof FrameTCPReconnect)
		{
			FrameTCPReconnect frTcpReconnect = (FrameTCPReconnect) frame;
			// The server has confirmed the reconnect: sending resumes, the retry count resets and
			// listeners get STATUS_SOCKET_RECONNECTED.
			m_sendThread.onFrameTCPReconnect(frTcpReconnect);
			m_sendThread.pauseThread(false);
			m_nNumReconnectRetries = 0;
			Logger.defaultLogger.log("ccl.warning", "TCP Reconnect done - data sending can be resumed");
			reportMpxError(STATUS_SOCKET_RECONNECTED, "TCP Reconnect done - data sending can be resumed");
		}
		else
		{
			Logger.defaultLogger.log("ccl.error","Unknown frame type: {0}",frame.getClass().getName());
		}
		
		return true;
	}
	private void processFrame(Frame frameInOrder) 
	{
		for (Message message : frameInOrder.getMessages())
		{
			onMessageRecv(message);
		}
	}
	private void processFrameBinary(FrameBinary frameBinary)
	{
		onMessageRecv(frameBinary.getMessage());
	}
	public AtlasMessage createAtlasMessage(String messageName, Object[][] fields, String sourceId, String targetId)
	{
		return new AtlasMessage(messageName, fields, sourceId, targetId);
	}
	public AtlasMessage createAtlasMessage(String messageName, Map<String,Object> fields, String sourceId, String targetId)
	{
		return new AtlasMessage(messageName, fields, sourceId, targetId);
	}
	public ApplicationMessage createApplicationMessage(Object payloadData,
			byte[] additionalData, Member member, String sourceId, String targetId) 
	{
		return new ApplicationMessage(payloadData, additionalData, member, sourceId, targetId);
	}
	/**
	 * Runs on the Timer's own thread. Each ping carries the local send time as "cqt", sent without
	 * the server offset, and "cst" as -1. It is queued with guaranteed delivery off.
	 */
	class HeartBeatTimerTask extends TimerTask 
	{
		private final String m_strMultiplexerId;

		HeartBeatTimerTask(String strMultiplexerId)
		{
			ArgumentChecks.checkNotNull(strMultiplexerId, "strMultiplexer");
			m_strMultiplexerId = strMultiplexerId;
		}

		// periodic ping to the server
		public void run() 
		{
			Map <String,Object> fields = new HashMap <String,Object>();
			fields.put("cqt",System.currentTimeMillis());
			fields.put("cst",-1L);
			
			AtlasMessage am = new AtlasMessage ("msg.ping",fields,"-1", m_strMultiplexerId);
			am.setGuaranteedDelivery(false);
				
			enqueueMessage(am);
		}
		
	}

	/**
	 * Immutable snapshot of the connection: the multiplexer id, token, session id and client
	 * session id. Updates build a new instance and swap it into m_arConnectionInfo.
	 */
	private static class ConnectionInfo
	{
		final String m_strMultiplexerId;
		final String m_strToken;
		final String m_strSessionId;
		final String m_strClientSessionId;
		
		public ConnectionInfo(String strMultiplexerId, String strToken, String strSessionId, String strClientSessionId)
		{
			m_strMultiplexerId = strMultiplexerId;
			m_strToken = strToken;
			m_strSessionId = strSessionId;
			m_strClientSessionId = strClientSessionId;
		}
		public String toString()
		{
			return "[mid=" +m_strMultiplexerId + ",sid=" + m_strSessionId  + ",csid="+m_strClientSessionId+",token="+m_strToken+"]";
		}
	}
	
	/**
	 * Passes straight to the send thread's matching method, as do the two methods below.
	 */
	public void __dropNextFrame(boolean bOOO) 
	{
		m_sendThread.__dropNextFrame(bOOO);
	}
	public void __resend_ack_queue()
	{
		m_sendThread.__resend_ack_queue();
	}
	public void __limitInOrderFrames(int nMax)
	{
		m_sendThread.__limitInOrderFrames(nMax);
	}
	
}
