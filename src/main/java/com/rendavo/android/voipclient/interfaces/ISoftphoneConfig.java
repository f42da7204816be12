/*
 * The settings that a softphone session is started with: identity and SIP credentials, proxy and
 * registrar, local port, logging, TLS files, transport mode, TURN, ICE and SRTP switches, the
 * codec list, and tunnel or HTTP proxy parameters. An instance comes from
 * ISoftphoneAPI.CreateConfig() or is built directly, is filled through these setters, and is then
 * passed to ISoftphoneAPI.start(). Most values have a getter paired with a setter, but a few can
 * only be read.
 */
package com.rendavo.android.voipclient.interfaces;

@SuppressWarnings("all")
public interface ISoftphoneConfig
{
	void setID(String ID);
	
	/**
	 * This overload takes a user id, a secret and a SIP domain; the four-string overload below has
	 * the same shape as addRegistrarAccount.
	 */
	void setSipMainAuthenticationData(String userId, String secretKey, String sipDomain);
	void setSipMainAuthenticationData(String targetDomain, String strSIPServer, String uuid, String binaryC);

	/**
	 * It takes the same four arguments as the second setSipMainAuthenticationData, for one more
	 * registrar account.
	 */
	void addRegistrarAccount(String targetDomain, String strSIPServer, String uuid, String binaryC);

	void setProxy(String proxy);
	String getProxy();
	
	void setSAD(String SAD);
	String getSAD();
	
	void setLocalPort(int port);
	int getLocalPort();
	
	/**
	 * There are two separate levels, one for the log file and one for the console.
	 */
	public int getLogLevel();
	void setLogLevel(int nLevel);
	
	public int getConsoleLogLevel();
	void setConsoleLogLevel(int nLevel);
	
	void setLogFile(String path);
	public String getLogFile();

	public String getLogFileDir ();

	/**
	 * Server authentication takes only a CA certificate file, while client authentication adds the
	 * signed certificate and private key files; getTLSPassword has no matching setter.
	 */
	void setUseTLSServerAuthentication(String caCertFileName);
	void setUseTLSClientAuthentication(String signedCertFileName, String PrivateKeyFileName);
	String getTLSCertFileName();
	String getTLSKeyFileName();
	String getTLSPassword();
	String getTLSServerCaCertFileName();

	/**
	 * It expects a SipTransportMode value.
	 */
	void setSipTransportMode(int transportMode);
	int getSipTransportMode();
	
	void setTURNUserName(String turnUserName);
	String getTURNUserName();
	void setTURNPassword(String turnPassword);
	String getTURNPassword();
	void setTURNSrv(String turnSrv);
	String getTURNSrv();
		
	void setUseTURN(boolean useTURN);
	boolean isUseTURN();
	
	void setUseICE(boolean useICE);
	boolean isUseICE();
	boolean isUseSRTP();
	boolean isUseSRTPSecure();
	void setUseSRTP(boolean useSRTP);
	void setUseSRTPSecure(boolean useSRTPSecure);
	
	public void enableCodec(String codecname);
	public void emptyCodecList ();
	
	boolean isTunnelingCompression();
	void setTunnelingCompression(boolean val);
	int getTunnelingRtpBufferSize();
	void setTunnelingRtpBufferSize(int val);

	String getServerTunnelTarget();
	void setServerTunnelTarget(String val);
	String getServerTunnelIP();
	void setServerTunnelIP(String val);
	int getServerTunnelListenPort();
	void setServerTunnelListenPort(int val);
	
	/**
	 * No setter is declared for the HTTP tunnel server IP or port.
	 */
	String getHttpTunnelServerIP();
	int getHttpTunnelServerPort();
	
	String getHttpProxyIP();
	int getHttpProxyPort();
	/**
	 * The proxy IP and port are set together in one call, while the proxy user and password each
	 * have their own setter.
	 */
	void setHttpProxySettings(String HttpProxyIp, int HttpProxyPort);
	String getHttpProxyUser();
	void setHttpProxyUser(String HttpProxyUser);
	String getHttpProxyPass();
	void setHttpProxyPass(String HttpProxyPass);
	boolean isTunnelUsed();
	void setJumpOnTunnelTimeout(int sec);
	int getJumpOnTunnelTimeout();	
	
	public String getSIPUserName();
	public String getSIPPassword();
	public String getSIPDomainName();
	public String getRegistrar ();
	public boolean isTcpNoDelay();
	public void setTcpNoDelay(boolean _tcpNoDelay);
	
	void setECCUri(String eccuri);
}
