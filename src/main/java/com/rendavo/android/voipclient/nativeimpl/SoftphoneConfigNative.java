/*
 * Implements ISoftphoneConfig entirely as JNI calls, so each setting is written and read on the
 * native side and the Java object holds only m_handle. The constructor takes a fresh handle from
 * nativeInstance(), and the static block loads the native libraries the first time the class is
 * used. A filled instance is handed to ISoftphoneAPI.start(). Renaming the class, the package or a
 * native method changes the JNI symbol the library must export, so the native side has to change
 * with it.
 */
package com.rendavo.android.voipclient.nativeimpl;

import com.rendavo.android.voipclient.interfaces.ISoftphoneConfig;

@SuppressWarnings("all")
public class SoftphoneConfigNative implements ISoftphoneConfig
{
	

	/**
	 * The JNI symbol for each native method here comes from the package, class and method name.
	 */
	public native void setID (String ID);

    /**
     * Because this method is overloaded, JNI resolves each version by a symbol that also encodes
     * its parameter types, so changing a parameter type breaks that link.
     */
    public native void setSipMainAuthenticationData(String userId,
                                                    String secretKey,
                                                    String sipDomain);

    /**
     * The four-string form, with the same argument order as addRegistrarAccount below.
     */
    public native void setSipMainAuthenticationData(String targetDomain,
                                                    String strSIPServer,
                                                    String uuid,
                                                    String binaryC);
    
    /**
     * It adds a registrar account on top of the main authentication data.
     */
    public native void addRegistrarAccount(String targetDomain,
                                                    String strSIPServer,
                                                    String uuid,
                                                    String binaryC);
    
    public native void setProxy(String proxy);
    public native String getProxy();
    
    public native void setSAD(String SAD);
    public native String getSAD();
    
    public native void setLocalPort(int port);
    public native int getLocalPort();
    
    public native int getLogLevel();
    public native void setLogLevel(int nLevel);

    public native int getConsoleLogLevel();
    public native void setConsoleLogLevel(int nLevel);
    
    public native void setLogFile(String path);
    public native String getLogFile();
    public native String getLogFileDir();
	
    public native void setUseTLSServerAuthentication(String caCertFileName);
    public native void setUseTLSClientAuthentication(String signedCertFileName, String PrivateKeyFileName);
    public native String getTLSCertFileName();
    public native String getTLSKeyFileName();
    public native String getTLSPassword();
    public native String getTLSServerCaCertFileName();
    
    
    
    /**
     * It accepts SipTransportMode values, from 0 for UDP up to 8 for the HTTPS tunnel.
     */
    public native void setSipTransportMode(int transportMode);
    public native int getSipTransportMode();
	
	public native void setTURNUserName(String turnUserName);
	public native String getTURNUserName();
	public native void setTURNPassword(String turnPassword);
	public native String getTURNPassword();
	public native void setTURNSrv(String turnSrv);
	public native String getTURNSrv();
		
	
	/**
	 * It switches TURN on or off; the server, user name and password are set by the TURN setters
	 * above.
	 */
	public native void setUseTURN(boolean useTURN);
	public native boolean isUseTURN();
	
	public native void setUseICE(boolean useICE);
	public native boolean isUseICE();
	public native boolean isUseSRTP();
	public native boolean isUseSRTPSecure();
	public native void setUseSRTP(boolean useSRTP);
	public native void setUseSRTPSecure(boolean useSRTPSecure);
	
	/**
	 * Codecs are named by a string, and no Java check is made on the name.
	 */
	public native void enableCodec(String codecname);
	public native void emptyCodecList ();
	
	public native boolean isTunnelingCompression();
	public native void setTunnelingCompression(boolean val);
	public native int getTunnelingRtpBufferSize();
	public native void setTunnelingRtpBufferSize(int val);
	
    public native String getServerTunnelTarget();
    public native void setServerTunnelTarget(String val);
    
	public native String getServerTunnelIP ();
	public native void setServerTunnelIP (String val);
	public native int getServerTunnelListenPort ();
	public native void setServerTunnelListenPort (int val);
	
	public native String getHttpTunnelServerIP ();
	public native int getHttpTunnelServerPort ();

	public native String getHttpProxyIP ();
	public native int	getHttpProxyPort ();
	/**
	 * The proxy IP and port are set in one call; the user and password have separate setters
	 * below.
	 */
	public native void setHttpProxySettings (String ip, int port);
	public native String getHttpProxyUser ();
	public native void setHttpProxyUser (String user);
	public native String getHttpProxyPass ();
	public native void setHttpProxyPass (String pass);
	public native boolean isTunnelUsed ();
	
	/**
	 * The parameter is named val here, while the interface names it sec.
	 */
	public native void setJumpOnTunnelTimeout (int val);
	public native int getJumpOnTunnelTimeout ();
	
	public native String getSIPUserName();
	public native String getSIPPassword();
	public native String getSIPDomainName();
	public native String getRegistrar ();
    
	public native boolean isTcpNoDelay();
	public native void setTcpNoDelay(boolean _tcpNoDelay);
	
	public native void setECCUri(String eccuri);
	
    /**
     * Static, so it can run before m_handle is set; it is called once per constructed object.
     */
    protected static native long nativeInstance();
	/**
	 * It holds the value returned by nativeInstance() for this object.
	 */
	protected long m_handle;
	
	/**
	 * By the time this runs, the static block has loaded the libraries that nativeInstance()
	 * needs.
	 */
	public SoftphoneConfigNative()
    {
        m_handle = nativeInstance();
    }
	
	/**
	 * This class never calls destroy(), and it declares no finalizer, so the code that creates the
	 * object calls it when done.
	 */
	public native void destroy();

	/**
	 * The C++ runtime library loads before the API library that depends on it; loading again from
	 * another class leaves them already loaded.
	 */
	static
	{
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("SoftphoneAPI-android");
	}
}
