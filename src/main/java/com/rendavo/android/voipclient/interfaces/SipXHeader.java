/*
 * Holds the name and value of one extra SIP header as byte arrays, returned by
 * ICallSetup.getSpecificHeader.
 */
package com.rendavo.android.voipclient.interfaces;

@SuppressWarnings("all")
public class SipXHeader
{
	SipXHeader() {}
	public byte []getXHeaderName()
	{
		return null;
	}
	public byte []getValue()
	{
		return null;
	}
	long m_handle;
}
