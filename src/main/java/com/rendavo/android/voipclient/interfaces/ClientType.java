package com.rendavo.android.voipclient.interfaces;

/** List of client types. Client type is used to determine specific behaviors of the softphone core */
@SuppressWarnings("all")
public class ClientType {
	/** WebEx Client */
	public static final int WEBEX = 0;

	/** Standalone Client */
	public static final int STANDALONE = 2;

	/** Integration User Mode */
	public static final int IUM = 1;
}
