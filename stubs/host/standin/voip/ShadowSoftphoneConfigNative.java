/*
 * Stand-in for the native side of com.rendavo.android.voipclient.nativeimpl.SoftphoneConfigNative (the softphone
 * library "SoftphoneAPI-android", JNI): keeps the SIP account, codecs, transport and tunnel settings SoftphoneManager
 * sets, for the engine stand-in (ShadowSoftphoneAPINative.start) to register and call with.
 */
package standin.voip;

import com.rendavo.android.voipclient.nativeimpl.SoftphoneConfigNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

@Implements(value = SoftphoneConfigNative.class, isInAndroidSdk = false)
public class ShadowSoftphoneConfigNative
{
	static final AtomicLong s_handles = new AtomicLong();

	String m_registrar = "";
	String m_user = "";
	String m_password = "";
	String m_domain = "";
	String m_proxy = "";
	boolean m_srtp;
	int m_transportMode;
	String m_caFile;
	final List<String> m_codecs = new ArrayList<String>();
	String m_tunnelIP;
	String m_tunnelTarget;
	int m_tunnelPort;
	String m_httpProxyUser;
	String m_httpProxyPass;
	String m_eccUri;
	boolean m_tunnelCompression;
	int m_rtpBufferSize;

	@Implementation
	protected static long nativeInstance()
	{
		return s_handles.incrementAndGet();
	}

	@Implementation
	protected void setSipMainAuthenticationData(String userId, String secretKey, String sipDomain)
	{
		m_user = userId;
		m_password = secretKey;
		m_domain = sipDomain;
	}

	/** SoftphoneManager passes (registrar, user, password, domain) in these four places. */
	@Implementation
	protected void setSipMainAuthenticationData(String targetDomain, String strSIPServer, String uuid, String binaryC)
	{
		m_registrar = targetDomain;
		setSipMainAuthenticationData(strSIPServer, uuid, binaryC);
	}

	@Implementation
	protected void setProxy(String proxy)
	{
		m_proxy = proxy;
	}

	@Implementation
	protected void setUseSRTP(boolean useSRTP)
	{
		m_srtp = useSRTP;
	}

	@Implementation
	protected void setSipTransportMode(int transportMode)
	{
		m_transportMode = transportMode;
	}

	@Implementation
	protected void setUseTLSServerAuthentication(String caCertFileName)
	{
		m_caFile = caCertFileName;
	}

	@Implementation
	protected void enableCodec(String codecname)
	{
		if (!m_codecs.contains(codecname))
			m_codecs.add(codecname);
	}

	@Implementation
	protected void emptyCodecList()
	{
		m_codecs.clear();
	}

	@Implementation
	protected void setServerTunnelIP(String val)
	{
		m_tunnelIP = val;
	}

	@Implementation
	protected void setServerTunnelTarget(String val)
	{
		m_tunnelTarget = val;
	}

	@Implementation
	protected void setServerTunnelListenPort(int val)
	{
		m_tunnelPort = val;
	}

	@Implementation
	protected void setHttpProxyUser(String user)
	{
		m_httpProxyUser = user;
	}

	@Implementation
	protected void setHttpProxyPass(String pass)
	{
		m_httpProxyPass = pass;
	}

	@Implementation
	protected void setECCUri(String eccuri)
	{
		m_eccUri = eccuri;
	}

	@Implementation
	protected void setTunnelingCompression(boolean val)
	{
		m_tunnelCompression = val;
	}

	@Implementation
	protected void setTunnelingRtpBufferSize(int val)
	{
		m_rtpBufferSize = val;
	}

	@Implementation
	protected void destroy()
	{
		m_codecs.clear();
	}

	static boolean empty(String s)
	{
		return s == null || s.length() == 0;
	}
}
