/*
 * An abstract call description: a SIP URI plus indexed extra SIP headers, which subclasses fill
 * from a hybrid string.
 */
package com.rendavo.android.voipclient.interfaces;

@SuppressWarnings("all")
public abstract class ICallSetup {
	protected abstract void initFromHybridString(String hybridString);
	public abstract String getSipURI();
	public abstract int getNbSpecificSIPHeaders();
	public abstract SipXHeader getSpecificHeader (int index);
}
