/*
 * A JNI-backed call setup whose SIP URI, header list and init data are handled by the native
 * library. The constructor takes a handle from nativeInstance(), and the static block loads the
 * native libraries when the class is first used, so no separate load step is needed.
 */
package com.rendavo.android.voipclient.nativeimpl;

import com.rendavo.android.voipclient.interfaces.IResplusCallSetup;
import com.rendavo.android.voipclient.interfaces.SipXHeader;

/**
 *   Native call setup of the Softphone SDK java API.
 */
@SuppressWarnings("all")
public class ResplusCallSetupNative extends IResplusCallSetup
{
	@Override
	public native void init(String callingName,
			String callingID,
			boolean useTLS,
			String registrar,
			String addressBook,
			String stunServer,
			String turnServer,
			String turnLogin,
			String turnPassword,
			String eccServer,
			int supportedCodes,
			String trustedCerts,
			String deviceCerts,
			String deviceCertPrivKey,
			String devicePassword);
	
	@Override
	public native int getNbSpecificSIPHeaders();

  @Override
  public native SipXHeader getSpecificHeader (int index);
  
	@Override
	public native String getSipURI();
	@Override
	protected native void initFromHybridString(String hybridString);
	/**
	 * A public wrapper that lets callers outside the package reach the protected hybrid-string
	 * parser.
	 */
	public void initFromHybridStringTest(String hybridString) {  initFromHybridString(hybridString);  }
  
	public native void destroy();

	protected static native long nativeInstance();
	/**
	 * Set once in the constructor; nothing in this class reassigns it.
	 */
	long m_handle;

	public ResplusCallSetupNative()
    {
        m_handle = nativeInstance();
    }

	/**
	 * The C++ runtime library is loaded first so that the API library, which depends on it, can
	 * link.
	 */
	static
	{
		System.loadLibrary("gnustl_shared");
		System.loadLibrary("SoftphoneAPI-android");
	}
}
