package com.rendavo.android.voipclient.interfaces;

/** RTP and RTCP Statistics */
@SuppressWarnings("all")
public class IRTCPStats {
	/** Round Trip Time in msec */
	public int rttMsec;

	/** # of packets transmitted */
	public int txPkt;

	/** # of transmitted packets discarded */
	public int txDiscard;

	/** # of packet loss reported */
	public int txLoss;

	/** # of packets received */
	public int rxPkt;

	/** # of received packets discarded */
	public int rxDiscard;

	/** # of packet loss */
	public int rxLoss;

}
