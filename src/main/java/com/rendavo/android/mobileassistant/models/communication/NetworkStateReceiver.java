/*
 * Remembers whether the active network was connected when the receiver was built, and on each
 * broadcast reads the state again and compares it with that value. Listeners hear only
 * transitions: available when the state turns connected, unavailable when it turns disconnected.
 */
package com.rendavo.android.mobileassistant.models.communication;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Connectivity-change receiver that tells its listeners when the network comes or goes. Register it
 * for android.net.conn.CONNECTIVITY_CHANGE; only a change of state is reported.
 */
public class NetworkStateReceiver extends BroadcastReceiver
{
	public interface NetworkStateReceiverListener
	{
		void onNetworkAvailable();

		void onNetworkUnavailable();
	}

	/**
	 * A HashSet, so a listener added twice is still called once per change.
	 */
	private final Set<NetworkStateReceiverListener> m_listeners = new HashSet<NetworkStateReceiverListener>();
	private boolean m_connected;

	public NetworkStateReceiver(Context context)
	{
		// Because the state is read here, a first broadcast that repeats the current state raises
		// no callback.
		m_connected = isConnected(context);
	}

	public void addListener(NetworkStateReceiverListener listener)
	{
		m_listeners.add(listener);
	}

	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		boolean connected = isConnected(ctx);
		if (m_connected == connected)
			return;
		m_connected = connected;
		for (NetworkStateReceiverListener listener : m_listeners)
		{
			if (connected)
				listener.onNetworkAvailable();
			else
				listener.onNetworkUnavailable();
		}
	}

	private static boolean isConnected(Context ctx)
	{
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
		// Having no active network counts as disconnected, just like a network that is present but
		// not connected.
		return activeNetInfo != null && activeNetInfo.isConnected();
	}
}
