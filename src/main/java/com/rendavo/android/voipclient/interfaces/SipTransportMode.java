/*
 * Integer codes for the SIP transport, given to ISoftphoneConfig.setSipTransportMode.
 */
package com.rendavo.android.voipclient.interfaces;

/** List of Transport mode */
@SuppressWarnings("all")
public class SipTransportMode {
	public static final int UDP = 0;
	public static final int TCP = 1;
	public static final int TLS = 2;
	
	/**
	 * Codes from 3 upward select tunnelled transports, and each one is followed by its S-suffixed
	 * twin.
	 */
	public static final int TUNNELAUTO = 3;
	public static final int TUNNELAUTOS = 4;
	public static final int TUNNELTCP = 5;
	public static final int TUNNELTCPS = 6;
	public static final int TUNNELHTTP = 7;
	public static final int TUNNELHTTPS = 8;

}
