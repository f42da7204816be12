package com.rendavo.android.voipclient.interfaces;

/** VoIP global quality metrics.
 * list of main VoIP metrics*/
@SuppressWarnings("all")
public class SoftphoneCallMetrics
{
	/** Packet loss (%) */
	public int perctPacketLoss;

	/** Connection mode */
	public VoIPConnectionMode connMode;
	
	/**
	 * Java leaves this false until whoever fills the metrics sets it.
	 */
	public boolean cpuOverload;
}
