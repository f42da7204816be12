/*
 * Listener callbacks for pings: one when a ping is sent with its sequence ID, another when timings
 * are received.
 */
package daldario.atlas3ccl;

import daldario.util.Listener;

public interface PingListener extends Listener {

	public void onPingReceived(long timeSend, long timeRecvServ, long timeSendServ, long timeRecv,
			long clockOffset, long tripTime);

	public void onPingSent(long timeSent, long sequenceID);

}
