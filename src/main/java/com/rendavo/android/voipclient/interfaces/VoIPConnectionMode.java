package com.rendavo.android.voipclient.interfaces;

/** List of VoIP connection possibilities */
@SuppressWarnings("all")
public class VoIPConnectionMode
{
	/**
	 * Values 2 to 5 are direct links. 6 and 7 go through an HTTP proxy, and 8 to 11 tunnel through
	 * one. Each secure variant comes right after its plain one.
	 */
	public static final int DIRECT = 0; ///< Media packets use UDP
	/**
	 * UNKNOWN sits between DIRECT and the TCP modes, so a larger number does not mean a different
	 * kind of link.
	 */
	public static final int UNKNOWN = 1; ///< Use UDP as default (valid for PSTN)
	public static final int TCP_DIRECT = 2; ///< Media packets use TCP direct connection
	public static final int HTTP_DIRECT = 3; ///< Media packets use HTTP direct connection
	public static final int TCPS_DIRECT = 4; ///< Media packets use TCPS direct connection
	public static final int HTTPS_DIRECT = 5; ///< Media packets use HTTPS direct connection
	public static final int HTTP_VIA_PROXY = 6; ///< Media packets use HTTP via HTTP Proxy aka wget
	public static final int HTTPS_VIA_PROXY = 7; ///< Media packets use HTTPS via HTTP Proxy aka wgets
	public static final int TCP_VIA_PROXY_TUNNEL = 8; ///< Media tunneled using TCP & HTTP Proxy aka wtunnel
	public static final int HTTP_VIA_PROXY_TUNNEL = 9; ///< Media tunneled using HTTP & HTTP Proxy aka whtunnel
	public static final int TCPS_VIA_PROXY_TUNNEL = 10; ///< Media tunneled using TCPS & HTTP Proxy aka wtunnels
	public static final int HTTPS_VIA_PROXY_TUNNEL = 11; ///< Media tunneled using HTTPS & HTTP Proxy aka whtunnels
}
