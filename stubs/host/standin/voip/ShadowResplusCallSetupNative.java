/*
 * Stand-in for the native side of com.rendavo.android.voipclient.nativeimpl.ResplusCallSetupNative (the softphone
 * library "SoftphoneAPI-android", JNI): keeps what init() is given; the call's SIP target is its first value.
 */
package standin.voip;

import com.rendavo.android.voipclient.nativeimpl.ResplusCallSetupNative;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.atomic.AtomicLong;

@Implements(value = ResplusCallSetupNative.class, isInAndroidSdk = false)
public class ShadowResplusCallSetupNative
{
	static final AtomicLong s_handles = new AtomicLong();

	/** init()'s values in the order given. */
	Object[] m_setup = new Object[0];

	@Implementation
	protected static long nativeInstance()
	{
		return s_handles.incrementAndGet();
	}

	@Implementation
	protected void init(String callingName, String callingID, boolean useTLS, String registrar, String addressBook,
			String stunServer, String turnServer, String turnLogin, String turnPassword, String eccServer,
			int supportedCodes, String trustedCerts, String deviceCerts, String deviceCertPrivKey, String devicePassword)
	{
		m_setup = new Object[] { callingName, callingID, useTLS, registrar, addressBook, stunServer, turnServer,
				turnLogin, turnPassword, eccServer, supportedCodes, trustedCerts, deviceCerts, deviceCertPrivKey,
				devicePassword };
	}

	@Implementation
	protected String getSipURI()
	{
		return m_setup.length > 0 ? (String) m_setup[0] : null;
	}

	@Implementation
	protected void destroy()
	{
		m_setup = new Object[0];
	}
}
