/*
 * Integer codes for the stages of one call, from 0 (no call) through calling, incoming, early,
 * connecting and confirmed up to 6 (disconnected).
 */
package com.rendavo.android.voipclient.interfaces;

/** Call state definition */
@SuppressWarnings("all")
public class CallState{
	public static final int CALL_STATE_NULL			= 0;
	public static final int CALL_STATE_CALLING		= 1;
	public static final int CALL_STATE_INCOMING		= 2;
	public static final int CALL_STATE_EARLY		= 3;
	public static final int CALL_STATE_CONNECTING	= 4;
	public static final int CALL_STATE_CONFIRMED	= 5;
	public static final int CALL_STATE_DISCONNECTED	= 6;
}
