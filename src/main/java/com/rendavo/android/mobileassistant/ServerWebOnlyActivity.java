/*
 * Whenever the window gains focus, unless m_fromDialog marks that an error dialog was just shown,
 * a background thread picks a moderator account, validates it, makes it the active account on
 * success and posts the result back to the main thread through m_handler. A success starts the web
 * connection through MeetingControl. A BAD_CLIENT result shows the update dialog, and anything
 * else shows the network error dialog. While the activity is resumed, a local broadcast receiver
 * updates the status text, moves on to MeetingActivity when a waiting room is added, or returns
 * home when the conference ends.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManagerListener;
import com.rendavo.android.mobilemeet.R;

import daldario.common.util.logger.Logger;

/**
 * Validates the moderator account and starts a web-only connection to the
 * meeting.
 */
public class ServerWebOnlyActivity extends PinProtectedActivity implements ValidationManagerListener
{
	/**
	 * Intent extra key under which goToMusicOnHold passes m_statusMessage to MeetingActivity; the
	 * extra is added only when the message is non-null.
	 */
	public static final String NO_WEB_EXTRA = "com.rendavo.android.mobileassistant.noweb";

	/**
	 * Read from the launching intent on each validation; stays -1 when the extra is missing, and
	 * is then passed as is to the Meeting constructor.
	 */
	private int m_instanceID = -1;
	/**
	 * Set on the worker thread before validateModerator is called, so it is already in place when
	 * a successful response reaches startWebConnect, which wraps it in a ConferenceProfile.
	 */
	private RendavoAccount m_account = null;
	/**
	 * Created with the activity, so it posts to the main thread, where the validation result may
	 * touch views and show dialogs.
	 */
	private Handler m_handler = new Handler();
	private String m_statusMessage = null;

	private TextView m_tvTitle;
	private TextView m_tvUpdates;
	private TextView m_tvWait;
	private ProgressBar m_progressBar;
	/**
	 * True while an error dialog is up, so that the next focus gain only clears the flag instead
	 * of starting another validation.
	 */
	private boolean m_fromDialog = false;

	/**
	 * The worker from the latest validation; it stays null until the window first gains focus.
	 */
	private Thread m_oldAccountThread;
	private String m_oldAccountOperationKey;

	private LocalBroadcastManager m_localBroadcastManager;

	/**
	 * Handles the four actions listed in registerForNotifications, and only while the activity is
	 * between onResume and onPause.
	 */
	private final BroadcastReceiver m_onWebConnectStateChanged = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			CommunicationManager cMan = CommunicationManager.getInstance();
			// Read before the action checks; a conference_ended broadcast is ignored while the
			// state is still Connecting.
			CommunicationManager.AtlasState state = cMan.getAtlasState();
			String action = intent.getAction();
			if (action
					.equals("com.rendavo.android.mobileassistant.connection_established"))
			{
				String status = "Connection established";
				updateStatusText(status, false);
			}
			else if (action
					.equals("com.rendavo.android.mobileassistant.connection_failed"))
			{
				String status = "Connection failed";
				// Passing true hides the wait label and the progress bar before the error dialog
				// appears.
				updateStatusText(status, true);
				showConnectionErrorDialog();
			}
			else if (action
					.equals("com.rendavo.android.mobileassistant.waiting_room_added"))
			{
				goToMusicOnHold();
			}
			else if (action
					.equals("com.rendavo.android.mobileassistant.conference_ended")
					&& state != CommunicationManager.AtlasState.Connecting)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(
						ServerWebOnlyActivity.this);
				builder.setMessage(getString(R.string.conferenceTerminated))
						.setCancelable(false)
						.setNegativeButton(getString(R.string.OK),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog,
											int id)
									{
										// The dialog is not cancelable, so this button is the only
										// way out; FLAG_ACTIVITY_CLEAR_TOP returns to an existing
										// home screen in the task instead of stacking a new one.
										finish();
										Intent intent = new Intent(
												ServerWebOnlyActivity.this,
												HomeScreenActivity.class);
										intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(intent);
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_localBroadcastManager = LocalBroadcastManager.getInstance(this);

		// keep the screen on while this activity is shown
		Window window = getWindow();
		window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Reuses the account verification layout; only the headline is changed to the meeting
		// title.
		setContentView(R.layout.account_verification);

		m_tvTitle = (TextView) findViewById(R.id.label_headline);
		m_tvTitle.setText(R.string.meeting);

		m_tvUpdates = (TextView) findViewById(R.id.label_add_account_verify);
		m_tvUpdates.setText(R.string.statusUpdateHolder);

		m_tvWait = (TextView) findViewById(R.id.label_add_account_wait);
		
		m_progressBar = (ProgressBar) findViewById(R.id.progress_verify_account);
	}

	protected void goToMusicOnHold()
	{
		// Replaces this screen with MeetingActivity; finish() keeps back navigation from returning
		// here.
		Intent intent = new Intent(this, MeetingActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (m_statusMessage != null)
		{
			intent.putExtra(NO_WEB_EXTRA, m_statusMessage);
		}
		startActivity(intent);
		finish();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		// Registering on each resume and unregistering in onPause keeps the receiver from firing
		// into a paused screen.
		registerForNotifications();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause()
	{
		unregisterForNotifications();
		super.onPause();
	}

	@Override
	protected void onStop()
	{

		super.onStop();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Focus also returns when a dialog closes, which is why the m_fromDialog check is needed
		// to avoid validating a second time.
		if (hasFocus)
		{
			if (!m_fromDialog)
			{
				verifyRendavoAccountForMusicOnHold();
			}
			else
			{
				m_fromDialog = false;
			}
		}
	}
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed()
	{

		// if the thread is alive, interrupt it and mark its operation as
		// stopped
		try
		{
			if (m_oldAccountThread.isAlive())
			{
				m_oldAccountThread.interrupt();
				UtilityManager.getInstance().setStopOperation(
						m_oldAccountOperationKey);
			}
		}
		catch (Exception e)
		{
			// the thread may not have been created yet
		}

		// Runs whether or not a validation thread existed, before the default back handling closes
		// the activity.
		MeetingActivity.disconnect();
		super.onBackPressed();
	}

	private void updateStatusText(String status, boolean hasFinished)
	{
		// A null or empty status is ignored. For example, "Connecting" is shown as "Status
		// updates: Connecting.".
		if (status != null && status.length() > 0)
		{
			String updateStr = "Status updates: " + status + ".";
			m_tvUpdates.setText(updateStr);

			if (hasFinished)
			{
				m_tvWait.setVisibility(View.INVISIBLE);
				m_progressBar.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * Validates the moderator account to use for the web-only connection
	 * @return the validation response, or null if no account was found
	 */
	private ValidationManagerResponse verifyDataForWebOnlyConnect()
	{
		// Runs on the worker thread and blocks on validateModerator. It returns null when no
		// account is found, which the caller treats as a connection error.
		ValidationManagerResponse response = null;
		RendavoAccount ac = null;
		Intent intent = getIntent();
		m_instanceID = intent.getIntExtra(
				"com.rendavo.android.mobileassistant.instanceid", -1);

		Meeting meeting = new Meeting(m_instanceID);

		// there are 2 cases to find the account to use

		// case 1 - the conference code came with a notification and is used
		// to find the local account here

		String cCode = intent.getStringExtra("notificationConfCode");
		if (cCode != null)
		{
			Log.i("ConfCode", "the notificationConfCode is " + cCode);

			// When a conference code is supplied, it alone decides the account. A code with no
			// matching local account yields null, with no fallback to the meeting's start account.
			ac = AccountManager.getInstance().findAccountByConferenceCode(cCode);
			
			// if the account is on this phone, then validate it,
			// otherwise do nothing
			
			if (ac != null)
			{
				

				RendavoAccount account = ac;

				String confCd = account.getConferenceID();
				String pin = account.getPin();
				Log.i("ConfCode", confCd);

				m_account = account;

				ValidationManager manager = ValidationManager.getInstance();
				response = manager.validateModerator(confCd, pin, true, false, true, true, null);
			}
			else
			{
				Log.i("Leader", "there is no local account for this leader");
				// do nothing
			}
		}
		else
		{

			// case 2 - use the start account of the meeting

			ac = meeting.getStartAccount();

			// start the validation

			if (ac != null)
			{
				Log.i("Leader", "Leader Validation Started");
				RendavoAccount account = ac;

				String confCd = account.getConferenceID();
				String pin = account.getPin();

				Log.i("ConfCode", confCd);

				m_account = account;

				ValidationManager manager = ValidationManager.getInstance();
				response = manager.validateModerator(confCd, pin, true, false, true, true, null);
			}

		}

		// make the validated account the active account

		if (response != null
				&& response.getValidationResult() <= 1L)
		{
			AccountManager.getInstance().setActiveAccount(ac.getID());
		}

		return response;
	}

		
	private void verifyRendavoAccountForMusicOnHold()
	{
		Log.i("Location", "Now in verifyRendavoAccountForMusicOnHold");

		// Keeps the blocking validation off the main thread; only the posted runnable touches the
		// UI.
		m_oldAccountThread = new Thread(new Runnable()
		{
			public void run()
			{

				final ValidationManagerResponse response = verifyDataForWebOnlyConnect();

				m_handler.post(new Runnable()
				{
					public void run()
					{
						// The result is acted on only when checkAndRemoveOperation returns true
						// for this operation's key.
						if (UtilityManager.getInstance().checkAndRemoveOperation(
								m_oldAccountOperationKey))
						{
							if (response != null
									&& response.getValidationResult() <= 1L)
							{
								startWebConnect(response);
							}
							else if (response != null
									&& response.getValidationResult() == ValidationManager.BAD_CLIENT)
							{
								showClientErrorDialog();
							}
							else
							{
								showConnectionErrorDialog();
							}
						}
					}
				});
			}
		});
		m_oldAccountThread.start();

		// The key is assigned after start(), but the posted runnable runs on the main thread,
		// which cannot happen until this call returns, so the runnable always sees this key.
		m_oldAccountOperationKey = UtilityManager.getInstance().addOperation();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onErrorReceived(ValidationManager mgr)
	{
	}

	/**
	 * Register for observable notifications
	 */
	private void registerForNotifications()
	{
		// first unregister
		unregisterForNotifications();

		// register
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.rendavo.android.mobileassistant.connection_established");
		filter.addAction("com.rendavo.android.mobileassistant.connection_failed");
		filter.addAction("com.rendavo.android.mobileassistant.waiting_room_added");
		filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
		m_localBroadcastManager.registerReceiver(m_onWebConnectStateChanged,
				filter);
	}

	/**
	 * Unregister from observable notifications
	 */
	private void unregisterForNotifications()
	{
		m_localBroadcastManager.unregisterReceiver(m_onWebConnectStateChanged);
	}

	private void startWebConnect(ValidationManagerResponse response)
	{
		// Each failure branch, offline or initCommunicationInfo returning false, ends in the same
		// error dialog. After a success, progress arrives only through the broadcasts.
		boolean isOnline = CommunicationManager.getInstance().isOnline(this);
		if (isOnline)
		{
			boolean result = MeetingControl.getInstance().
					initCommunicationInfo(response, new ConferenceProfile(m_account));
			if (result)
			{
				updateStatusText("Connecting", false);
			}
			else
			{
				showConnectionErrorDialog();
			}
		}
		else
		{
			showConnectionErrorDialog();
		}
	}

	private void showConnectionErrorDialog()
	{
		// Not cancelable. Its only button finishes this screen and opens
		// TabsMeetingControlActivity with waiting_reason 3.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setTitle("Network Problem");
		alert.setMessage("A sufficient Internet connection is required to function properly. " +
				"Check your data connection or connect to a nearby Wi-Fi network.");
		alert.setButton2("Okay", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				m_fromDialog = true;
				Intent intent = new Intent(ServerWebOnlyActivity.this,
						TabsMeetingControlActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("com.rendavo.android.mobileassistant.waiting_reason",
						3);
				startActivity(intent);
				finish();
				dialog.dismiss();
			}
		});
		// Set before show() so that the focus change caused by the dialog does not restart
		// validation.
		m_fromDialog = true;
		alert.setCancelable(false);
		alert.show();
	}

	private void showClientErrorDialog()
	{
		// Not cancelable; "Okay" finishes this screen and opens the store URL taken from the last
		// validation response in a view intent.
		AlertDialog alert = new AlertDialog.Builder(this).create();
		alert.setMessage("The version of the application on your device is no longer supported. Please install the latest update from Google Play.");
		alert.setButton("Okay", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				ValidationManagerResponse response = ValidationManager.getInstance()
						.getLastValidationResponse();
				String m_storeUrl = response.getStoreUrl();
				Logger.s_def.log("Location", "the store url is {0}", m_storeUrl);
				finish();
				// open the store page
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(m_storeUrl));
				startActivity(i);
			}
		});
		alert.setCancelable(false);
		alert.show();
	}
}
