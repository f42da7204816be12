/*
 * A static accessor for the softphone API; the shown getInstance returns null.
 */
package com.rendavo.android.voipclient.interfaces;

@SuppressWarnings("all")
public class ISoftphoneAPIManager
{
	public static ISoftphoneAPI getInstance()
	{
		return null;
	}
}
