/*
 * Runs one VoIP reconnect attempt and shows its progress in a status layout. startReconnect marks
 * the wrapper active, arms a 120-second timeout, registers a local broadcast receiver for VoIP
 * notifications and asks VoipManager to reconnect. The receiver updates the status text for each
 * notification and ends the attempt through finishReconnect when connected or failedReconnect on
 * errors. These two paths, cancel, and the timeout (via failedReconnect) each remove the pending
 * timeout and unregister the receiver; the listener field is cleared so later events do not reach
 * it again.
 */
package com.rendavo.android.mobileassistant;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobilemeet.R;

/**
 * Class used to handle voip reconnection status.
 *
 */
public class AutoReconnectWrapper {

	public final static String className = AutoReconnectWrapper.class.getSimpleName();
	/**
	 * 1000 * 120 ms = 120,000 ms, so an attempt with no final event fails after two minutes.
	 */
	public static final int AUTO_RECONNECT_TIMEOUT = 1000 * 120; // Timeout for trying to reconnect

	/** Listener for event signaling the end of reconnect attempt. */
	public interface AutoReconnectListener {
		void reconnectDidFinishWithSuccess();
		void reconnectDidFailWithError(String errMsg);
	}

	private AutoReconnectListener m_listener;
	private RelativeLayout m_layout;
	private TextView m_statusTextView;
	private Handler m_handler;
	private Runnable m_timeoutRunnable;
	private boolean m_isActive;

	private boolean m_firstGoodRegStatusReceived = false;

	public AutoReconnectWrapper(RelativeLayout layout) {

		// A Handler built with no arguments binds to the calling thread's Looper, so the wrapper
		// must be constructed on a thread that has one (such as the main thread), and the timeout
		// runs there.
		m_handler 	= new Handler();

		m_timeoutRunnable = new Runnable() {
			@Override
			public void run() {
				// On timeout the attempt fails with this message, which unregisters the receiver
				// and notifies the listener.
				failedReconnect("Reconnect stalled.");
			}
		};

		m_isActive = false;

		m_layout = layout;
		// The status label is looked up inside the given layout, so that layout must contain a
		// view with this id.
		m_statusTextView = (TextView) m_layout.findViewById(R.id.statusLabel);
	}

	public boolean isActive() {
		return m_isActive;
	}

	public void startReconnect(AutoReconnectListener listener) {
		m_isActive = true;
		m_listener = listener;
		// Removing first means a repeated start restarts the two-minute clock instead of leaving
		// an earlier timeout pending.
		m_handler.removeCallbacks(m_timeoutRunnable);
		m_handler.postDelayed(m_timeoutRunnable, AUTO_RECONNECT_TIMEOUT);

		// The receiver is registered before the reconnect is requested, so notifications caused by
		// that request can reach it.
		registerForVoipNotifications();
		if (VoipManager.getInstance().startVoipReconnect()) {
			Log.d(className, "VoipManager.getInstance().startVoipReconnect return true!");
		}
		else {
			Log.d(className, "VoipManager.getInstance().startVoipReconnect return false!");
			// A false return ends the attempt at once, so the listener's failure callback runs
			// inside startReconnect.
			failedReconnect("Cannot reconnect.");
		}
	}

	private void registerForVoipNotifications() {
		// Unregistering first keeps the receiver from being registered twice and getting each
		// broadcast twice; LocalBroadcastManager ignores an unregister for a receiver it does not
		// hold.
		unregisterForVoipNotifications();
		IntentFilter filter 	= new IntentFilter();
		// The filter starts empty; its actions come from VoipManager.registerForVoipNotifications.
		VoipManager.registerForVoipNotifications(filter);
		LocalBroadcastManager.getInstance(AppClass.getInstance()).registerReceiver(m_onVoipStateChanged, filter);
	}

	private void unregisterForVoipNotifications() {
		LocalBroadcastManager.getInstance(AppClass.getInstance()).unregisterReceiver(m_onVoipStateChanged);
	}

	public void show() {
		m_layout.setVisibility(View.VISIBLE);
		// Showing resets the label to the initial status, hiding any text left from an earlier
		// attempt.
		updateStatusText(AppClass.getContext().getString(R.string.StatusUpdateVoipInitial));
	}

	public void hide() {
		m_layout.setVisibility(View.GONE);
	}

	/**
	 * Stops the attempt without calling either listener method.
	 */
	public void cancel() {
		m_handler.removeCallbacks(m_timeoutRunnable);
		unregisterForVoipNotifications();
		m_listener = null;
		m_isActive = false;
	}

	public void updateStatusText(String txt) {
		m_statusTextView.setText(txt);
	}

	/**
	 * Notifications are registered in registerForVoipNotifications().
	 */
	private final BroadcastReceiver m_onVoipStateChanged = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action       = intent.getAction();
			String msg 			= intent.getStringExtra("com.rendavo.android.voipclient.callback_msg");
			// Missing extras default to -1, which counts as a non-200 status in the checks below.
			int sipStatus      	= intent.getIntExtra("com.rendavo.android.voipclient.callback_sip_status", -1);
			int regState        = intent.getIntExtra("com.rendavo.android.voipclient.reg_state", -1);
			Log.d(className, "Voip callback " + action + " msg:" + msg + " sipStatus:" + sipStatus + " regState:" + regState);

			if(action.equals("rendavoVoipCallConnectedNotification")) {
				String connectText = context.getString(R.string.StatusUpdateVOIPConnected);
				updateStatusText(connectText);
				finishReconnect();
			}
			else if(action.equals("rendavoVoipCallDisconnectedNotification")){
				String discoText = context.getString(R.string.StatusUpdateVOIPDisco);
				updateStatusText(discoText);

				// A disconnect with SIP status 200 only updates the text; any other status,
				// including a missing one (-1), fails the attempt.
				if (sipStatus != 200) {
					failedReconnect(context.getString(R.string.Disconnected));
				}
			}
			else if(action.equals("rendavoVoipCallEndedNotification")) {
				String endedText = context.getString(R.string.StatusUpdateVOIPEnded);
				updateStatusText(endedText);
			}
			else if(action.equals("rendavoVoipCredentialsNeededNotification")) {
				String logText = context.getString(R.string.StatusUpdateVOIPCredentials);
				updateStatusText(logText);
			}
			else if(action.equals("rendavoVoipCallConnectingNotification")) {
				String connectingText = context.getString(R.string.StatusUpdateVOIPConnecting);
				updateStatusText(connectingText);
			}
			else if(action.equals("rendavoVoipCallCallingNotification")) {
				String callingText = context.getString(R.string.StatusUpdateVOIPCalling);
				updateStatusText(callingText);
			}
			else if(action.equals("rendavoVoipCallRegStateChangedNotification")) {
				// Status 200 during a registration change only shows progress; any other code is
				// shown in the text and fails the attempt.
				if (sipStatus == 200) {
					String registeringText = context.getString(R.string.registeringVoipConnection);
					updateStatusText(registeringText);
				}
				else {
					String regErrText = context.getString(R.string.StatusUpdateVOIPRegError, sipStatus);
					updateStatusText(regErrText);
					failedReconnect(context.getString(R.string.voipErrorHasOccured));
				}
			}
			else if(action.equals("rendavoVoipCallErrorDidOccureNotification")) {
				String errText = context.getString(R.string.StatusUpdateErrorWait);
				updateStatusText(errText);
				failedReconnect(context.getString(R.string.voipErrorHasOccured));
			}
		}
	};

	private void failedReconnect(String errMsg) {
		m_isActive = false;
		m_handler.removeCallbacks(m_timeoutRunnable);
		unregisterForVoipNotifications();
		if (m_listener != null) {
			// The field is cleared before the callback, so a listener that starts a new reconnect
			// from inside the callback keeps its new listener.
			AutoReconnectListener listener = m_listener;
			m_listener = null;
			listener.reconnectDidFailWithError(errMsg);
		}
		else {
			Log.d(className, "failedReconnect -- no listener");
		}
	}

	private void finishReconnect() {
		m_firstGoodRegStatusReceived = false;
		m_isActive = false;
		m_handler.removeCallbacks(m_timeoutRunnable);
		unregisterForVoipNotifications();
		if (m_listener != null) {
			m_listener.reconnectDidFinishWithSuccess();
			m_listener = null;
		}
		else {
			Log.d(className, "failedReconnect -- no listener");
		}
	}
}
