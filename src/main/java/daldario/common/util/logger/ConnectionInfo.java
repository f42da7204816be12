package daldario.common.util.logger;

import daldario.common.util.NumberUtil;
import daldario.common.util.StringUtil;
import daldario.common.util.config.ConfigSource;
import daldario.common.util.config.ConfigUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Contains information necessary for connections to remote servers.
 */
@ThreadSafe
public class ConnectionInfo {

	
	// --------------------------------------------------------------------------------------------
	// -------------------------------------- s t a t i c s ---------------------------------------
	// --------------------------------------------------------------------------------------------
	
	/** Defines the default number of bytes in the buffer 
	 *  used to send data over the socket (default is 4K)*/	
	public static final int s_iDefaultBufferSize = 4 * 1024;
	/** Defines the default value used for socket connections */
	public static final int s_iDefaultConnectionTimeout = 60000;
	/** Defines a maximum buffer size (currently 10MB) */
	public static final int s_iMaxBufferSize = 10 * 1024000;
	/** Defines the default number of milliseconds to use to periodically
	 *  flush data while the socket connection is open */
	
	public static final int s_lDefaultFlushFrequency = 5000;
		
	// --------------------------------------------------------------------------------------------
	// ------------------------------------ m e m b e r s -----------------------------------------
	// --------------------------------------------------------------------------------------------

	/** defines whether the connection should be kept alive */
	@GuardedBy("this")
	private boolean m_bKeepAlive;
	/** defines the number of milliseconds waited before the connection times out to the host */
	@GuardedBy("this")
	private int m_iConnectionTimeout;	
	/** defines the number of bytes in the buffer used to send data over the socket */
	@GuardedBy("this")
	private int m_iBufferSize;
	/** defines the number of milliseconds to use to periodically put data on the wire while
	 *  the socket connection is open */	
	@GuardedBy("this")
	private int m_lFlushFreq;
	/** Specifies the header that's added before remote log targets send their messages.  
	 *  Can be blank but never null. */
	@GuardedBy("this")
	private String m_strHeader;
	/** Specifies whether message content should be compressed before they are sent. */
	@GuardedBy("this")
	private boolean m_bCompress;
	
	/** The address of the remote host */
	@GuardedBy("this")
	private InetAddress m_addy;
	/** The port of the remote service */
	@GuardedBy("this")
	private int m_iPort;
	/** The protocol to use */
	@GuardedBy("this")
	private Protocol m_protocol;
	
	
	// --------------------------------------------------------------------------------------------
	// ---------------------------------- c t o r ---------------------------------------------
	// --------------------------------------------------------------------------------------------
	
	/**
	 * Constructor
	 * 
	 * @param strAddress the host
	 * @param strPort the port of the remote service
	 * @param strProtocol the protocol to use. Must equal (ignoring case) 'tcp' or 'udp'.
	 * @throws UnknownHostException if the host is unknown or strPort is less than 1 or greater than 49151
	 */
	public ConnectionInfo(String strAddress, String strPort, String strProtocol) 
		throws UnknownHostException, UnsupportedProtocolException
	{		
		// Arguments are evaluated left to right, so the host lookup runs before port and protocol
		// are checked, and an unknown host is reported first.
		this(InetAddress.getByName(strAddress), ConnectionInfo.parsePortStatic(strPort), ConnectionInfo.parseProtocolStatic(strProtocol));
	}
	
	/**
	 * Constructor
	 * @param addy the host
	 * @param iPort the port of the remote service
	 * @param prot the protocol to use
	 */
	public ConnectionInfo(InetAddress addy, int iPort, Protocol prot)
	{
		m_addy = addy;
		m_iPort = iPort;
		m_protocol = prot;
		// Defaults are keep-alive on, a 60 s timeout, a 4 KB buffer, a 5 s flush interval, no
		// compression and an empty header.
		m_bKeepAlive = true;
		m_iConnectionTimeout = s_iDefaultConnectionTimeout;
		m_iBufferSize = s_iDefaultBufferSize;
		m_lFlushFreq = s_lDefaultFlushFrequency;
		m_bCompress = false;
		m_strHeader = "";				
	}

	/**
	 * Constructor-- initializes the object from the sections contained in a configuration source
	 * 
	 * @param cs the configuration source
	 * @param strSection the section in the source to use
	 * @throws IOException if the information on the source is incomplete or invalid
	 */
	public ConnectionInfo(ConfigSource cs, String strSection) throws IOException
	{
		// host, port and protocol are required; they are read as strings and validated below
		final String strHost = ConfigUtil.getValueString(cs, strSection, "socket.host", "(missing)");		
		// The "(missing)" default is neither an integer nor tcp/udp, so an absent port or protocol
		// fails in parsing below.
		final String strPort = ConfigUtil.getValueString(cs, strSection, "socket.port", "(missing)");
		final String strProtocol = ConfigUtil.getValueString(cs, strSection, "socket.protocol", "(missing)");
		
		m_bKeepAlive = ConfigUtil.getValueBool(cs, strSection, "socket.keepalive", true);
		m_iConnectionTimeout = ConfigUtil.getValueInt(cs, strSection, "socket.connection-timeout", s_iDefaultConnectionTimeout);

		// buffer must be positive and less than max buffer size
		// can be specified in multiple formats
		final String strBufferSize = ConfigUtil.getValueString(cs, strSection, "socket.buffer-size", Integer.toString(s_iDefaultBufferSize));
		try{
			m_iBufferSize = (int)NumberUtil.parseNumberOfBytes(strBufferSize);
			// A result of -1 is replaced by the 4 KB default. Any other value must lie between 0
			// and s_iMaxBufferSize, so zero is accepted.
			if (m_iBufferSize == -1){
				m_iBufferSize = s_iDefaultBufferSize;
			}		
			if (m_iBufferSize < 0 || m_iBufferSize > s_iMaxBufferSize){
				// Range errors are raised as NumberFormatException so they get the same
				// IOException wrapping as parse errors.
				throw new NumberFormatException("buffer size must be positive and cannot exceed 10MB.");
			}
		}catch(NumberFormatException ex){
			throw new IOException("Invalid buffer size: " + strBufferSize, ex);
		}

		// get the flush freq -- must not be negative
		m_lFlushFreq = ConfigUtil.getValueInt(cs, strSection, "socket.flush-freq", s_lDefaultFlushFrequency);
		// Zero passes this check; only negative values are rejected.
		if (m_lFlushFreq < 0){
			final Object[] params = {m_lFlushFreq};
			final String str = StringUtil.formatMessage("Invalid flush-freq ({0}). Must be greater than zero.", params);
			throw new IOException(str);
		}
		
		// these values have defaults
		m_strHeader = ConfigUtil.getValueString(cs, strSection, "socket.header", "");
		m_bCompress = ConfigUtil.getValueBool(cs, strSection, "socket.compress", false);
				
				
		// Host, port and protocol are resolved last, after the optional values are validated. A
		// bad port arrives as UnknownHostException and is reported as a host-or-port error.
		try{
			m_addy = InetAddress.getByName(strHost);			
			m_iPort = this.parsePort(strPort);
			m_protocol = this.parseProtocol(strProtocol);
		}catch(UnsupportedProtocolException ex){
			throw new IOException(StringUtil.formatMessage("Invalid protocol: {0}", new Object[] {strProtocol}), ex);
		}catch(UnknownHostException ex){
			final Object[] params = {strHost, strPort};
			throw new IOException(StringUtil.formatMessage("Invalid host or port: {0}:{1}", params), ex);
		}
	}
	
	/**
	 * Protected method used to parse the port information
	 * @param strPort the port
	 * @return the port number
	 * @throws UnknownHostException if there's a problem with the port
	 */
	protected int parsePort(String strPort) throws UnknownHostException
	{
		return ConnectionInfo.parsePortStatic(strPort);
	}
	
	/**
	 * Text that is not an integer is treated as 0 and rejected. Valid ports run from 1 to 49151:
	 * "8080" passes, while "0", "49152" and "abc" fail. Failures use UnknownHostException, so
	 * callers handle host and port errors together.
	 */
	protected static int parsePortStatic(String strPort) throws UnknownHostException
	{
		int iPort = 0;
		try{
			iPort =Integer.parseInt(strPort);
		}catch(NumberFormatException ex){}
	
		if (iPort <= 0 || iPort > 49151){
			throw new UnknownHostException("Port '" + strPort + "' is invalid.");
		}
		
		return iPort;		
	}

	/**
	 * Protected method used to parse the protocol information
	 * @param strProtocol the protocol
	 * @return the protocol
	 * @throws UnsupportedProtocolException if the protocol could not be parsed
	 */
	protected Protocol parseProtocol(String strProtocol) throws UnsupportedProtocolException
	{
		return ConnectionInfo.parseProtocolStatic(strProtocol);		
	}
	/**
	 * Matching is exact but ignores case: "TCP" and "udp" pass, while " tcp" and null throw.
	 */
	protected static Protocol parseProtocolStatic(String strProtocol) throws UnsupportedProtocolException
	{
		Protocol prot;
		if ("tcp".equalsIgnoreCase(strProtocol)){
			prot = Protocol.TCP;		
		}
		else if ("udp".equalsIgnoreCase(strProtocol)){
			prot = Protocol.UDP;
		}
		else{
			throw new UnsupportedProtocolException("'" + strProtocol + "' is not a supported protocol.");
		}		
		return prot;		
	}

	// --------------------------------------------------------------------------------------------
	// ---------------------------------- m u t a t o r s ---------------------------------------
	// --------------------------------------------------------------------------------------------

	synchronized public boolean isKeepAlive() {
		return m_bKeepAlive;
	}

	synchronized public void setKeepAlive(boolean keepAlive) {
		this.m_bKeepAlive = keepAlive;
	}

	synchronized public InetAddress getAddy() {
		return m_addy;
	}

	synchronized public int getPort() {
		return m_iPort;
	}

	synchronized public Protocol getProtocol() {
		return m_protocol;
	}

	synchronized public int getConnectionTimeout() {
		return m_iConnectionTimeout;
	}

	synchronized public void setConnectionTimeout(int connectionTimeout) {
		// Zero is allowed; only negative timeouts are rejected.
		if (connectionTimeout < 0){
			throw new IllegalArgumentException("connectionTimeout must be a positive integer.");
		}
		m_iConnectionTimeout = connectionTimeout;
	}

	synchronized public int getBufferSize() {
		return m_iBufferSize;
	}

	synchronized public void setBufferSize(int bufferSize) {
		// Same rule as the configuration constructor: -1 selects the default, zero is allowed, and
		// the upper bound is s_iMaxBufferSize.
		if (bufferSize == -1){
			bufferSize = s_iDefaultBufferSize;
		}
		if (bufferSize < 0 || bufferSize > s_iMaxBufferSize){
			throw new IllegalArgumentException("bufferSize must a positive integer and not exceed 10MB.");
		}
		m_iBufferSize = bufferSize;
	}

	synchronized public int getFlushFreq() {
		return m_lFlushFreq;
	}

	synchronized public void setFlushFreq(int flushFreq) {
		if (flushFreq < 0){
			throw new IllegalArgumentException("flushFreq must be greater than zero.");
		}
		m_lFlushFreq = flushFreq;
	}

	synchronized public String getHeader() {
		return m_strHeader;
	}

	synchronized public void setHeader(String strHeader) {
		// Null is stored as an empty string, so the header is never null.
		m_strHeader = strHeader == null ? "" : strHeader;
	}

	synchronized public boolean shouldCompress() {
		return m_bCompress;
	}

	synchronized public void setCompress(boolean bCompress) {
		m_bCompress = bCompress;
	}
		
	/**
	 * Protocol enum
	 *  
	 */
	public enum Protocol{
		TCP,UDP;		
	}
	
	@Override
	public String toString()
	{
		// The fields are copied under the lock so the text shows one consistent state, and
		// formatting then runs outside the lock.
		final Object[] params;
		synchronized(this){
			final Object[] p = {ConnectionInfo.class.getSimpleName(), m_addy, m_iPort, m_protocol, m_bKeepAlive, m_iConnectionTimeout, m_bCompress, m_strHeader};
			params = p;
		}
		final String str = "{0}[addy={1},port={2},prot={3},keepAlive={4},conn_timeout={5},compress={6},header={7}]";		
		return StringUtil.formatMessage(str, params);
	}	
}
