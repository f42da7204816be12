/*
 * A static factory for call setups; the shown create() returns null.
 */
package com.rendavo.android.voipclient.interfaces;

@SuppressWarnings("all")
public class IResplusCallSetupFactory
{
	public static IResplusCallSetup create()
	{
		return null;
	}
}
