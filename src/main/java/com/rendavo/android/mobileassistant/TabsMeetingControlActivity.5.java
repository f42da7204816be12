package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.hardware.SensorEventListener;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.communication.NetworkStateReceiver;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import it.sephiroth.demo.slider.widget.MultiDirectionSlidingDrawer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * Meeting control screen. It shows the dialogs for video and application-share requests and reacts
 * to network and SCO audio state. Most UI fields are static, so all instances of this activity
 * share them.
 */
public class TabsMeetingControlActivity extends
		PassProtectedActivity implements SensorEventListener,
		NetworkStateReceiver.NetworkStateReceiverListener {

	public static final String[] debugTag = {"mm.meeting.debug", "mm.debug"};
    public static int bWidth;

    // ///////////////// PIN PAD
    private Button[] m_padButtons = new Button[12];

	/**
	 * Open app-share request dialogs, keyed by requester name (the m_message passed to
	 * ShowAppShareRequested). A second request under the same name replaces the map entry, so only
	 * the newer dialog is tracked.
	 */
	public static HashMap<String, AlertDialog> m_alerts = new HashMap<String, AlertDialog>();
	public static MultiDirectionSlidingDrawer m_sharePopover;
	public static boolean m_showing;
	public static RelativeLayout m_toolbar;
	public static boolean m_allSharesAccepted;
	/**
	 * Single tracked alert. Methods that assign it (ShowVideoRequested, ShowOtherModDeclineShare,
	 * ShowShareBlockedAlert) make their dialog the one later dismissed by a timeout or a newer
	 * notice.
	 */
	AlertDialog alert;
	private static ActionBar m_actionBar;
	private boolean m_voipError;

	private AutoReconnectWrapper m_voipAutoReconnect = null;

    private void ShowPromoteToCoModMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.promoteToCoModAlertMessage))
		.setTitle(getString(R.string.BTNpromoteToLeader))
		.setCancelable(false)
		.setPositiveButton(getString(R.string.tapOK),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void ShowDemoteFromCoModMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.demoteCoModAlertMessage))
		.setTitle(getString(R.string.BTNdemoteFromLeader))
		.setCancelable(false)
		.setNegativeButton(getString(R.string.BTNok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {

						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	// public but not static
	public void checkVoipReconnectState() {
		ConnectivityManager connManager = (ConnectivityManager) AppClass
				.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		NetworkInfo mMobile = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		// With no reconnect wrapper the method does nothing, not even determineReconnectState.
		if (m_voipAutoReconnect != null) {

			NetworkInfo info = connManager.getActiveNetworkInfo();

			if (mWifi.isConnected()) {

				Logger.defaultLogger.log(debugTag, "checkVoipReconnectState --> Wifi Connected");

				m_voipAutoReconnect.show();
				// In landscape the toolbar is hidden; otherwise m_actionBar.i() runs instead.
				if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					m_toolbar.setVisibility(View.GONE);
				}else
					m_actionBar.i();
				VoipManager.getInstance().setIsWaitingForReconnect(false);

				startVoipReconnect();
				m_voipError = false;
			} else if (mMobile.isConnected()) {
				Logger.defaultLogger.log(debugTag, "checkVoipReconnectState --> Mobile Data Connected");

				m_voipAutoReconnect.show();
				if (AppClass.getInstance().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
				{
					m_toolbar.setVisibility(View.GONE);
				}else
					m_actionBar.i();
				VoipManager.getInstance().setIsWaitingForReconnect(false);

				startVoipReconnect();
				m_voipError = false;
			} else if (info == null || !info.isConnected()) {
				Logger.defaultLogger.log(debugTag, "checkVoipReconnectState --> No Data Connection");
				m_voipError = true;
			}

			determineReconnectState();
		}
	}

	/**
	 * Only the dialog held in alert is closed; nothing is sent to the meeting.
	 */
	private void ShowVideoAlertTimeout(String m_message, String theID) {
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
	}

	private void ShowSharingAlertTimeout(String name, String theID) {

		if (!m_alerts.isEmpty()) {
			m_alerts.get(name).dismiss();
			m_alerts.remove(name);
		}

	}

	private void ShowVideoAlertCancel(String m_message, String theID) {
		String message = getString(R.string.ParticipantCancelledVideoeRequest);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void ShowSharingAlertCancel(String m_message, String theID) {
		String message = getString(
				R.string.ParticipantCancelledAppShareRequest, m_message);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		// The requester's pending request dialog is closed before the cancel notice appears.
		if (!m_alerts.isEmpty()) {
			m_alerts.get(m_message).dismiss();
			m_alerts.remove(m_message);
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Enable sends 1 and Disable sends 0 for theID. Enable sits on the negative button and Disable
	 * on the positive one, so swapping the setters swaps their sides. The conference code is read
	 * once, when the dialog is built, and both handlers log that value.
	 */
	private void ShowVideoRequested(String m_message, final String theID) {

		final String code = MeetingControl.getInstance().getActiveValidation()
				.getConfCode();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.ParticipantRequestsVideoRole, m_message))
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNEnable),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								MeetingControl.getInstance()
										.respondToClientVideoRequest(
												theID,
												1);

								LoggerUtils.logPromotionUsage(code,
										"AcceptRequestForVideo", theID);
								dialog.dismiss();
							}
						});

		builder.setPositiveButton(getString(R.string.disable),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int id) {

						MeetingControl.getInstance()
								.respondToClientVideoRequest(
										theID,
										0);

						LoggerUtils.logPromotionUsage(code,
								"DeclineRequestForVideo", theID);
						dialog.dismiss();
					}
				});

		// Kept in the field so a later timeout or another moderator's notice can dismiss it.
		alert = builder.create();
		alert.show();

	}

	private void ShowAppShareRequested(final String m_message, final String theID) {

		final String code = MeetingControl.getInstance().getActiveValidation()
				.getConfCode();

		// Message choice: onDemand 2 with approved 0 gives PresenterRequestAppshare. onDemand 2
		// with approved 1 gives the NoWarning text. Any other onDemand gives the NoWarning text
		// whatever approved is.
		int approved = MeetingControl.getInstance().getConference()
				.getAppshareAcceptance();
		int onDemand = MeetingControl.getInstance().getConference()
				.getAppshareOnDemand();
		String message = new String();

		Logger.defaultLogger.log(debugTag, "ShowAppShareRequested: onDemand --> {0}", onDemand);
		Logger.defaultLogger.log(debugTag, "ShowAppShareRequested: approved --> {0}", approved);

		if (onDemand == 2) {
			if (approved > 0) {
				message = getString(R.string.PresenterRequestAppshareNoWarning,
						m_message);
			} else {
				message = getString(R.string.PresenterRequestAppshare,
						m_message);
			}
		} else {
			message = getString(R.string.PresenterRequestAppshareNoWarning,
					m_message);
		}

		Logger.defaultLogger.log(debugTag, "ShowAppShareRequested: message --> {0}", message);


		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View appShareButtons = getLayoutInflater().inflate(
				R.layout.appsharebuttons, null);
		Button btn1 = (Button) appShareButtons.findViewById(R.id.share_button_1);
		Button btn2 = (Button) appShareButtons.findViewById(R.id.share_button_2);
		Button btn3 = (Button) appShareButtons.findViewById(R.id.share_button_3);
		TextView text1 = (TextView) appShareButtons
				.findViewById(R.id.share_text_1);
		text1.setText(message);
		final String name = m_message;

		// Accepts only this requester (1 for theID).
		btn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				MeetingControl.getInstance().respondToClientAppShareRequest(theID,
						1);

				LoggerUtils.logPromotionUsage(code,
						"AcceptRequestToAppShare", theID);

				if (!m_alerts.isEmpty()) {
					m_alerts.get(name).dismiss();
					m_alerts.remove(name);
				}

			}
		});

		// "Allow all" sends "all" with 1. It then closes this dialog and every other pending
		// request dialog. Entries are dropped through Iterator.remove, because removing through
		// the map while walking its key set would throw ConcurrentModificationException.
		btn3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MeetingControl.getInstance().respondToClientAppShareRequest(
						"all", 1);

				LoggerUtils.logPromotionUsage(code,
						"AcceptRequestToAppShare", "all");
				if (!m_alerts.isEmpty()) {
					m_alerts.get(name).dismiss();
					m_alerts.remove(name);
				}

				Set<String> keys = m_alerts.keySet();
				Iterator<String> it = keys.iterator();
				while (it.hasNext()) {
					String key = it.next();
					m_alerts.get(key).dismiss();
					it.remove();
				}
			}
		});

		// Declines only this requester (0 for theID).
		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MeetingControl.getInstance().respondToClientAppShareRequest(
						theID, 0);

				LoggerUtils.logPromotionUsage(code,
						"DeclineRequestToAppShare", theID);
				if (!m_alerts.isEmpty()) {
					m_alerts.get(name).dismiss();
					m_alerts.remove(name);
				}

			}
		});

		builder.setView(appShareButtons);
		builder.setTitle(getString(R.string.DLGApplicationSharing));
		builder.setCancelable(false);

		AlertDialog alert = builder.create();
		alert.show();
		// Registered under the requester name so button handlers, timeouts, cancels and other
		// moderators' decisions can find this dialog. It is added after show(), and the handlers
		// look it up only when clicked.
		m_alerts.put(m_message, alert);

	}

	private void ShowOtherModAcceptVideo(String m_message, String m_mess, boolean coModerator) {
		String message;
		if (coModerator)
		{
			message = getString(
					R.string.OtherModeratorAuthorizedVideoCoMod, m_message,
					m_mess);
		}else
			message = getString(
					R.string.OtherModeratorAuthorizedVideo, m_message,
					m_mess);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});
		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void ShowOtherModDeclineVideo(String m_message, String m_mess, boolean coModerator) {
		String message;
		if (coModerator){
			message = getString(
					R.string.OtherModeratorDeclinedVideoCoMod, m_message,
					m_mess);
		} else{
			message = getString(
					R.string.OtherModeratorDeclinedVideo, m_message,
					m_mess);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGVideo))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * OK sets m_allSharesAccepted and closes every pending request dialog. Here the loop only
	 * dismisses, and clear() empties the map afterwards, so nothing is removed during iteration.
	 */
	private void ShowOtherModApprovedAllShares(String m_email, boolean coModerator) {
		String message;
		if(coModerator){
			message = getString(
					R.string.OtherModeratorAuthorizedAppshareStartAllCoMod, m_email);
		} else{
			message = getString(
					R.string.OtherModeratorAuthorizedAppshareStartAll, m_email);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								m_allSharesAccepted = true;
								dialog.dismiss();

								if (!m_alerts.isEmpty()) {
									Set<String> keys = m_alerts.keySet();
									Iterator<String> it = keys.iterator();

									while (it.hasNext()) {
										String key = it.next();
										m_alerts.get(key).dismiss();
									}
									m_alerts.clear();
								}
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * m_message is a participant name. When it equals the local participant's name, the text says
	 * the local user was promoted, and OK opens the share popover. A local participant must exist,
	 * because its name is read directly.
	 */
	private void ShowOtherModApprovedShare(String m_email, final String m_message, boolean coModerator) {
		String message;
		final ConferenceParticipant local = MeetingControl.getInstance()
				.getParticipantManager().getLocalParticipant();
		if (m_message.equals(local.getName().toString())) {
			if (coModerator){
				message = getString(
						R.string.ParticipantAcceptsPromotionToPresenterRoleCoMod, m_email);
			} else{
				message = getString(
						R.string.ParticipantAcceptsPromotionToPresenterRole, m_email);
			}
		} else {
			if(coModerator){
				message = getString(R.string.OtherModeratorAuthorizedAppshareStartCoMod,
						m_email, m_message);
			}else{
				message = getString(R.string.OtherModeratorAuthorizedAppshareStart,
						m_email, m_message);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Compared again at click time through the captured local
								// participant.
								if (m_message.equals(local.getName().toString()))
									showSharePopover();
								dialog.dismiss();
							}
						});

		if (!m_alerts.isEmpty()) {
			m_alerts.get(m_message).dismiss();
			m_alerts.remove(m_message);
		}

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * m_showing is true while this decline notice is up. It is set after show() and cleared when
	 * OK is pressed.
	 */
	private void ShowOtherModDeclineShare(String m_email, String m_message,boolean coModerator) {
		String message = "";
		if (m_message.equals(MeetingControl.getInstance()
				.getParticipantManager().getLocalParticipant().getName()
				.toString())) {
			if(coModerator){
				message = getString(R.string.ParticipantDeclinesPromotionToPresenterRoleCoMod, m_email);
			} else{
				message = getString(R.string.ParticipantDeclinesPromotionToPresenterRole, m_email);
			}
			
		} else {
			if(coModerator){
				message = getString(R.string.OtherModeratorDeclinedAppshareStartCoMod,
						m_email, m_message);
			}else{
				message = getString(R.string.OtherModeratorDeclinedAppshareStart,
						m_email, m_message);
			}
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.DLGApplicationSharing))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
								m_showing = false;
							}
						});

		if (alert != null && alert.isShowing()) {
			alert.dismiss();
		}

		if (!m_alerts.isEmpty()) {
			m_alerts.get(m_message).dismiss();
			m_alerts.remove(m_message);
		}

		alert = builder.create();
		alert.show();

		m_showing = true;

	}

	/**
	 * Request asks for presenter rights for the local participant, and only if one exists. Cancel
	 * just closes the dialog.
	 */
	private void ShowRequestStartShare() {

		String message = getString(R.string.noShareRights);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.share))
				.setCancelable(false)
				.setNegativeButton(getString(R.string.request),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								MeetingControl mc = MeetingControl
										.getInstance();
								ConferenceParticipant local = mc
										.getParticipantManager()
										.getLocalParticipant();
								// request the local participant to be presenter
								if (local != null)
									mc.requestLocalToPresenter(local.getPID());
								dialog.dismiss();
							}
						})
				.setPositiveButton(getString(R.string.BTNCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * OK formats the share container and accepts the local participant's own share (1 for its
	 * PID). It then runs m_sharePopover.e(), installs the swipe listener and marks the UI as
	 * sharing.
	 */
	private void ShowApplicationShareChargesAlert() {
		String message = getString(R.string.ApplicationShareChargesAlertModerator);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message)
				.setTitle(getString(R.string.share))
				.setCancelable(false)

				.setNegativeButton(getString(R.string.BTNok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								formatShareContainer();

								MeetingControl mc = MeetingControl
										.getInstance();
								ConferenceParticipant local = mc
										.getParticipantManager()
										.getLocalParticipant();

								mc.respondToClientAppShareRequest(
										local.getPID(),
										1);

								m_sharePopover.e();
								m_sharePopover
										.setOnTouchListener(m_onShareSwipe);
								setUIShareState(true);

								dialog.dismiss();

							}
						})
				.setPositiveButton(getString(R.string.BTNCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								dialog.dismiss();
							}
						});

		AlertDialog alert = builder.create();
		alert.show();

	}

	/**
	 * Any touch on the popover hides it. Returning false leaves the event unconsumed, so the
	 * view's own touch handling still runs.
	 */
	private View.OnTouchListener m_onShareSwipe = new View.OnTouchListener() {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			hideSharePopover();
			return false;
		}
	};

	/**
	 * Reuses the appsharebuttons layout: btn2 allows cellular data, btn1 cancels and btn3 is
	 * hidden. Both handlers dismiss through the field alert, which is assigned below before any
	 * click can reach them.
	 */
	private void ShowShareBlockedAlert() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		View appShareButtons = getLayoutInflater().inflate(
				R.layout.appsharebuttons, null);
		final Button btn1 = (Button) appShareButtons
				.findViewById(R.id.share_button_1);
		final Button btn2 = (Button) appShareButtons
				.findViewById(R.id.share_button_2);
		final Button btn3 = (Button) appShareButtons
				.findViewById(R.id.share_button_3);
		final TextView text1 = (TextView) appShareButtons
				.findViewById(R.id.share_text_1);
		text1.setText(getString(R.string.cellularShareDisabledAlert));
		btn2.setText(getString(R.string.cellularDataRequired));
		btn1.setText(getString(R.string.BTNCancel));

		btn2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cellular data is allowed on the conference before the popover opens.
				MeetingControl.getInstance().getConference()
						.setIsCellularDataAllowed(true);
				showSharePopover();
				alert.dismiss();
			}
		});

		btn1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				alert.dismiss();
			}
		});
		btn3.setVisibility(View.GONE);

		builder.setView(appShareButtons);
		builder.setTitle(getString(R.string.DLGApplicationSharing));
		builder.setCancelable(false);

		alert = builder.create();
		alert.show();

	}

	/**
	 * Registered on the Application context, so it must be unregistered through that same context,
	 * as unregisterScoListener does.
	 */
	public void registerScoListener() {
		IntentFilter scoFilter = new IntentFilter(
				AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
		getApplication().registerReceiver(ScoReceiver, scoFilter);
	}

	/**
	 * Throws IllegalArgumentException if the receiver is not currently registered.
	 */
	public void unregisterScoListener() {
		getApplication().unregisterReceiver(ScoReceiver);
	}

	/**
	 * Log label for an SCO state. Unlisted values give text such as "unknown (5)".
	 */
	private String getScoAudioStateString(int state) {
		switch (state) {
		case AudioManager.SCO_AUDIO_STATE_CONNECTED:
			return "SCO_AUDIO_STATE_CONNECTED";
		case AudioManager.SCO_AUDIO_STATE_CONNECTING:
			return "SCO_AUDIO_STATE_CONNECTING";
		case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
			return "SCO_AUDIO_STATE_DISCONNECTED";
		default:
			return "unknown (" + state + ")";
		}
	}

	/**
	 * Moderators go straight to the home screen with no dialog. Others see the generic
	 * moderator-ended text for any reason except "none", which gives the disconnected text. reason
	 * must be non-null. OK disconnects first, then goes home.
	 */
	private void showConferenceEndPopup(String reason) {

		if (!MeetingControl.getInstance().isModeratorMode()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			if (!reason.equals("none")) {
				builder.setMessage(AppClass.getInstance().getString(
						R.string.STATUS_MODERATOR_ENDED_MEETINIG_GENERIC));
			} else {
				builder.setMessage(getString(R.string.DisconnectedFromMeeting));
			}

			builder.setCancelable(false).setNegativeButton(
					getString(R.string.BTNok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							dialog.dismiss();
							disconnectSelf();
							goToHomeScreen(true);

						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		} else {

			goToHomeScreen(true);

		}
	}

	/**
	 * Slots 0–9 hold the digit keys, 10 star and 11 pound, filling all 12 entries. Every slot must
	 * be filled before the listener loop, or setOnClickListener hits a null.
	 */
	private void setupView() {
		m_padButtons[0] = (Button) findViewById(R.id.keypad_button_0);
		m_padButtons[1] = (Button) findViewById(R.id.keypad_button_1);
		m_padButtons[2] = (Button) findViewById(R.id.keypad_button_2);
		m_padButtons[3] = (Button) findViewById(R.id.keypad_button_3);
		m_padButtons[4] = (Button) findViewById(R.id.keypad_button_4);
		m_padButtons[5] = (Button) findViewById(R.id.keypad_button_5);
		m_padButtons[6] = (Button) findViewById(R.id.keypad_button_6);
		m_padButtons[7] = (Button) findViewById(R.id.keypad_button_7);
		m_padButtons[8] = (Button) findViewById(R.id.keypad_button_8);
		m_padButtons[9] = (Button) findViewById(R.id.keypad_button_9);
		m_padButtons[10] = (Button) findViewById(R.id.keypad_button_star);
		m_padButtons[11] = (Button) findViewById(R.id.keypad_button_pound);
        // getWidth returns 0 if this runs before layout has measured the button.
        bWidth = m_padButtons[0].getWidth();

		for (int i = 0; i < m_padButtons.length; i++) {
			m_padButtons[i].setOnClickListener(m_phonePadClickListener);
		}

	}

}
