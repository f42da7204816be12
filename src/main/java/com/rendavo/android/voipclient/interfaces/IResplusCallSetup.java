package com.rendavo.android.voipclient.interfaces;

/**
 * A call setup for the Resplus service: the caller's identity, the servers and the certificates
 * the call uses are given to init() before the setup is passed to ISoftphoneAPI.placeCall().
 */
@SuppressWarnings("all")
public abstract class IResplusCallSetup extends ICallSetup {
	public abstract void init(String callingName,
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
}
