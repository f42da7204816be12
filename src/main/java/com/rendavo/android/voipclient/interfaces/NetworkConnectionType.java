/*
 * Integer codes for the link type, passed as ctype to updateNetworkConnectionType; 0 means
 * unclear.
 */
package com.rendavo.android.voipclient.interfaces;

/** List of network types */
@SuppressWarnings("all")
public class NetworkConnectionType {
	public static final int UNCLEAR   = 0;
	public static final int CABLE     = 1;
	public static final int WIRELESS  = 2;
	public static final int CELLULAR  = 3;
}
