/*
 * Shows a waiting screen while a moderator account is validated and a web-only meeting connection
 * is set up, then hands over to the meeting screen. On resume, a delayed runnable starts
 * validation on a worker thread, and the result is posted back through m_handler to the UI thread.
 * A successful validation starts the web connection; failures show dialogs. Local broadcasts about
 * the connection then update the status text, move to MeetingFragment when the waiting room is
 * added, or report that the conference ended. Pausing cancels the pending start, stops the worker
 * operation and unregisters the receiver.
 */
package com.rendavo.android.mobileassistant;

import android.annotation.SuppressLint;
import android.support.v7.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManagerListener;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

/**
 * Fragment that is shown over tabs fragment when no web communication has been
 * established
 */
public class ServerWebOnlyFragment extends TabsFragment implements ValidationManagerListener {

	/**
	 * Argument key under which goToMusicOnHold passes the status message to MeetingFragment.
	 */
	public static final String NO_WEB_EXTRA = "com.rendavo.android.mobileassistant.noweb";
	private TextView m_tvUpdates;
	/**
	 * Read from the arguments in verifyDataForWebOnlyConnect; stays -1 when the key is absent.
	 */
	private int m_instanceID = -1;
	private TextView m_tvTitle;
	private TextView m_tvWait;
	private ProgressBar m_progressBar;
    
	/**
	 * Key from UtilityManager.addOperation for the latest validation run; stopOperation marks it
	 * stopped, and the posted result checks it before acting.
	 */
	private String m_oldAccountOperationKey;
	/**
	 * Worker thread of the latest validation run; null until the first run starts.
	 */
	private Thread m_oldAccountThread;
	
	/**
	 * Written on the worker thread when validation begins; read later by startWebConnect on the UI
	 * thread to build the ConferenceProfile.
	 */
	private RendavoAccount m_account = null;
	
	/**
	 * Created with the looper of the thread constructing the fragment; the worker thread's result
	 * and the delayed start both run through it.
	 */
	private Handler m_handler = new Handler();
	private View view;
	/**
	 * Set only by the connection error dialog and then forwarded to MeetingFragment.
	 */
	private String m_statusMessage = null;
	/**
	 * Set when an error dialog is shown, so the next onResume clears it instead of scheduling
	 * another validation.
	 */
	private boolean m_fromDialog = false;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.account_verification, container, false);
        m_tvTitle = (TextView) view.findViewById(R.id.AddAccountTITLE);
        m_tvTitle.setText(R.string.Meeting);
        // Needs view to be assigned first, because switchBackground looks up the layout through
        // it.
        switchBackground();
        m_tvUpdates = (TextView) view.findViewById(R.id.textStatusUpdate);
        m_tvUpdates.setText(R.string.statusUpdateHolder);
        m_tvWait = (TextView) view.findViewById(R.id.label_add_account_wait);
        m_progressBar = (ProgressBar) view.findViewById(R.id.progress_verify_account);
        // The title gets a fixed dark background whatever the brand colour.
        ColorDrawable backgroundColor = new ColorDrawable(Color.parseColor("#222222"));
        m_tvTitle.setBackground(backgroundColor);
        return view;
	}
    
    private void goToHomeScreen()
    {
    	try
    	{
    		// Falls back to getActivity() when getTabsActivity() gives null, and keeps it only if
    		// it is a TabsActivity.
    		Activity activity = getTabsActivity();
    	
    		if (activity == null)
    		{
    			activity = getActivity();
    			
    			if (activity instanceof TabsActivity == false)
    				activity = null;
    		}
    		// If neither source gave a TabsActivity, activity is null here, and the
    		// NullPointerException below is caught, so the call does nothing.
    		ActionBar actionBar = ((TabsActivity) activity).getSupportActionBar();
        	actionBar.setSelectedNavigationItem(0);
    	}
    	catch (NullPointerException e) { }
    }
	
	/**
	 * replacing layout with meeting screen
	 */
	public void goToMusicOnHold() {
		
		// MeetingFragment receives this fragment's own argument Bundle, with the status message
		// added when one is set.
		Bundle args = getArguments();
		if(m_statusMessage != null)
			args.putString(NO_WEB_EXTRA,m_statusMessage);
		
		MeetingFragment meetingFragment = new MeetingFragment();
		meetingFragment.setArguments(args);
		
		try
		{
			// If the swap throws for any reason, the user is sent to the first navigation tab
			// instead.
			getTabListener().swapTopFragment(meetingFragment);
		}
		catch (Exception e)
		{
			this.goToHomeScreen();
		}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		this.registerForNotifications();
		switchBackground();
		if(m_fromDialog == false)
		{
			// Removing first keeps repeated resumes from queuing more than one start; validation
			// begins one second (1000 ms) after the resume.
			m_handler.removeCallbacks(m_start);
			m_handler.postDelayed(m_start, 1000);
		}
		else
			m_fromDialog = false;
		
		// While resumed, the back key disconnects the meeting and stops validation, and is
		// consumed; other keys pass through.
		this.getView().setOnKeyListener(new View.OnKeyListener()
	    {
		   @Override
		   public boolean onKey(View v, int i, KeyEvent keyEvent)
		   {
			   if( i == KeyEvent.KEYCODE_BACK)
			   {
				   MeetingFragment.disconnect();
				   stopOperation();
				   return true;
			   }
			   else 
				   return false;
		    }
		});
	}
	
	
	public void switchBackground(){
		// Uses the conference-specific brand colour when the last validation response has a
		// conference code, and the default brand colour otherwise; in both cases the tile drawable
		// is tinted with DST_ATOP.
		ValidationManagerResponse r = ValidationManager.getInstance().getLastValidationResponse();
		
		if(r != null && r.getConfCode() != null){
			String confCode = r.getConfCode();
		
			Resources resources = this.getResources();
			int colorID = BrandManager.getInstance().getBackgroundColorForConference(confCode);
			Drawable drawable = resources.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout screenLayout = (RelativeLayout)view.findViewById(R.id.verification);
			drawable.setColorFilter(colorID, PorterDuff.Mode.DST_ATOP);
			screenLayout.setBackground(drawable);
		} else {
			Resources resources = this.getResources();
			int consumer = BrandManager.getInstance().getBackgroundColor();
			Drawable drawable = resources.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout screenLayout = (RelativeLayout)view.findViewById(R.id.verification);
			drawable.setColorFilter(consumer, PorterDuff.Mode.DST_ATOP);
			screenLayout.setBackground(drawable);
		}
	}
	
	public void stopOperation()
	{
		try
		{
	        // Before the first run the thread is null; the resulting exception is caught, so
	        // stopping is then a no-op.
	        if(m_oldAccountThread.isAlive())
	        {
	        	m_oldAccountThread.interrupt();
	        	
            	// Marks the operation stopped so the posted result is dropped by
            	// checkAndRemoveOperation.
            	UtilityManager.getInstance().setStopOperation(m_oldAccountOperationKey);
	        }
		}
		catch (Exception e) {}
	}
	
	/* (non-Javadoc)
	 * @see android.app.Fragment#onPause()
	 */
	@Override
	public void onPause() {
		// Cancels a start that is still pending, stops any running validation, and drops the
		// back-key listener set in onResume.
		m_handler.removeCallbacks(m_start);
		stopOperation();
		this.unregisterForNotifications();
		this.getView().setOnKeyListener(null);
		super.onPause();
	}

	private void updateStatusText(String message, boolean error) {
		// Null or empty messages leave the text unchanged; for example "Connecting" becomes the
		// statusUpdates prefix followed by "Connecting.".
		if (message != null) {
			if (message.length() > 0) {
				String newMessage = getString(R.string.statusUpdates) + message + ".";
				m_tvUpdates.setText(newMessage);
				
				// An error hides the wait label and the spinner, and nothing here shows them
				// again.
				if(error)
				{
					m_tvWait.setVisibility(View.INVISIBLE);
					m_progressBar.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	private Runnable m_start = new Runnable()
    {
    	@SuppressLint("NewApi")
		@Override
    	public void run()
    	{
    		// Validation starts only when the fragment is marked visible to the user; otherwise
    		// this delayed run does nothing.
    		if(ServerWebOnlyFragment.this.getUserVisibleHint() == true)
        	{
    			verifyRendavoAccountForMusicOnHold();
        	}
    	}
    };
	
	/**
	 * Getting account and validating it
	 */
	private ValidationManagerResponse verifyDataForWebOnlyConnect() {
		
		// Runs on the worker thread and blocks on validateModerator.
		Bundle bundle = getArguments();
		this.m_instanceID = bundle.getInt("com.rendavo.android.mobileassistant.instanceid", -1);
		Meeting meeting = new Meeting(this.m_instanceID);
		RendavoAccount account = null;
		ValidationManagerResponse response = null;
		// A conference code passed in the arguments selects the matching stored account; otherwise
		// the meeting's start account is used. If no account is found, the method returns null.
		if(bundle.getString("notificationConfCode")!=null){
			String notificationConfCode = bundle.getString("notificationConfCode");
			Log.i("ConfCode", "the notificationConfCode is "+ notificationConfCode);
			account = (AccountManager.getInstance()).findAccountByConferenceCode(notificationConfCode);
			if (account != null) {
				
				String conferenceId = account.getConferenceID();
				String pin = account.getPin();
				
				Log.i("ConfCode", conferenceId);
				
				m_account = account;
				// Both branches validate the same way; only the way the account is chosen differs.
				response = ValidationManager.getInstance().validateModerator(conferenceId, pin, false, false, true, true, null);
			} else {
				Log.i("Leader", "there is no local account for this leader");
			}
		} else{
			account = meeting.getStartAccount();
			
			if (account != null)
			{
				Log.i("Leader", "Leader Validation Started");
				
				String conferenceId = account.getConferenceID();
				String pin = account.getPin();
				
				Log.i("ConfCode", conferenceId);
				
				m_account = account;
				response = ValidationManager.getInstance().validateModerator(conferenceId, pin, false, false, true, true, null);
			}
		}
		
		// a successful validation makes this account the active one
		if (response != null && response.getValidationResult() <= 1L)
			AccountManager.getInstance().setActiveAccount(account.getID());
		
		return response;
	}

	/**
	 * Validates the account on a background thread and then starts the web
	 * connection
	 */
    private void verifyRendavoAccountForMusicOnHold()
	{
    	Log.i("Location", "Now in verifyRendavoAccountForMusicOnHold");
    	
    	// Each run registers a new operation key, which replaces the previous key held in the
    	// field.
    	final String operationKey = UtilityManager.getInstance().addOperation();
    	m_oldAccountOperationKey = operationKey;
    	
    	m_oldAccountThread = new Thread(new Runnable()
			{
				@Override
				public void run() {
					final ValidationManagerResponse response = verifyDataForWebOnlyConnect();

					m_handler.post(new Runnable()
					{
						@Override
						public void run()
						{	
							// Results from a run that was stopped, or whose key was already
							// removed, are ignored.
							if(!UtilityManager.getInstance().checkAndRemoveOperation(operationKey))
								return;
							
							// A result of 1 or less counts as success; BAD_CLIENT asks for an
							// upgrade; a result of 17 and a null response show nothing; any other
							// result shows the network error dialog.
							if(response != null && response.getValidationResult() <= 1L)
							{
								LoggerUtils.logStartJoinPhoneInfo(false, false, true, response.getConfCode(), AccountVerificationActivity.VerificationSource.MusicOnHold, null);
								
								startWebConnect(response);
							}
							else if(response != null && response.getValidationResult() == ValidationManager.BAD_CLIENT)
								showClientErrorDialog();
							else if(response != null && response.getValidationResult() != 17L)
								showConnectionErrorDialog();
						}
					});
				}
			});
    	m_oldAccountThread.start();
	}
	
	
	/**
	 * listening for notifications about state of web connection
	 */
	private final BroadcastReceiver m_onWebConnectStateChanged = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			// The state is read once before the action is checked; only the conference_ended
			// branch uses it.
			CommunicationManager.AtlasState state =  CommunicationManager.getInstance().getAtlasState();
			
			if (intent.getAction().equals("com.rendavo.android.mobileassistant.connection_established")) {
				String message = getString(R.string.connectionEstablished);
				updateStatusText(message, false);
				
			} else if (intent.getAction().equals("com.rendavo.android.mobileassistant.connection_failed")) {
				String message = getString(R.string.connectionFailed);
				// A failure hides the progress indicators and then offers the error dialog, whose
				// OK still moves on to the meeting screen.
				updateStatusText(message, true);
				
				showConnectionErrorDialog();
				
			} else if (intent.getAction().equals("com.rendavo.android.mobileassistant.waiting_room_added")) {
				goToMusicOnHold();

			}
			else if (intent.getAction().equals("com.rendavo.android.mobileassistant.conference_ended")) {
				// An end reported while the state is Connecting is ignored; otherwise, if still
				// attached, a dialog sends the user to the home tab.
				if(state != CommunicationManager.AtlasState.Connecting)
				{
					if(getActivity() != null)
	            	{
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				        builder.setMessage(getActivity().getString(R.string.DisconnectedFromMeeting))
				               .setCancelable(false)
				               .setNegativeButton(getActivity().getString(R.string.BTNok), new DialogInterface.OnClickListener() {
				                   public void onClick(DialogInterface dialog, int id) {
				                	   goToHomeScreen();
				                   }
				               });
				        AlertDialog alert = builder.create();
				        alert.show();
	            	}
				}
			}
			
		}
	};

	private void registerForNotifications() {
		
		// Unregistering first keeps repeated resumes from registering the same receiver twice.
		this.unregisterForNotifications();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.rendavo.android.mobileassistant.connection_established");
		intentFilter.addAction("com.rendavo.android.mobileassistant.connection_failed");
		intentFilter.addAction("com.rendavo.android.mobileassistant.waiting_room_added");
		intentFilter.addAction("com.rendavo.android.mobileassistant.conference_ended");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(m_onWebConnectStateChanged, intentFilter);
	}

	private void unregisterForNotifications() {
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(m_onWebConnectStateChanged);
	}

	/**
	 * Start the web connection
	 */
	private void startWebConnect(ValidationManagerResponse response) {
		// Does nothing when detached; offline, or a failed initCommunicationInfo, shows the
		// network error dialog. On success only the status text changes, and the screen then waits
		// for the broadcasts handled above.
		if(this.getActivity() != null)
		{
			if (CommunicationManager.getInstance().isOnline(getActivity()))
			{
				ConferenceProfile profile = new ConferenceProfile(m_account);
				boolean result = MeetingControl.getInstance().initCommunicationInfo(response, profile);
				
				if(result)
		        	updateStatusText(getString(R.string.Connecting), false);
		        else
		        	showConnectionErrorDialog();
			}
			else
				showConnectionErrorDialog();
		}
	}
	
	/**
	 * informing user of problem with server connection
	 */
	private void showConnectionErrorDialog() {
		if(getActivity() != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle(R.string.networkProblem);
			builder.setMessage(R.string.networkProblemMessage);

			builder.setPositiveButton(R.string.BTNok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					// User clicked OK button
					dialog.dismiss();
					
					// Keeps the resume that follows the dialog from starting validation again; the
					// message set here reaches MeetingFragment through goToMusicOnHold.
					m_fromDialog = true;
					String newStatusMessage;
					if(m_statusMessage != null)
						newStatusMessage = AppClass.getContext().getString(R.string.couldNotConnect);
					else
						newStatusMessage = AppClass.getContext().getString(R.string.couldNotConnect);
						
					m_statusMessage = newStatusMessage;
					goToMusicOnHold();
				}
			});

			// Set before showing as well as in the OK handler, because the dialog cannot be
			// cancelled and the fragment may resume while it is up.
			m_fromDialog = true;
			
			builder.setCancelable(false);
			builder.show();

		}
	}
	/**
	 * Tells the user that Moderator client has to be upgraded
	 */
	private void showClientErrorDialog()
	{
		if ( this.getActivity() != null )
		{
			AlertDialog.Builder	builder	= new AlertDialog.Builder( this.getActivity() );
			builder.setMessage( this.getString( R.string.notSupportedMessage ) );
			builder.setPositiveButton( this.getString( R.string.BTNok ), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick( DialogInterface dialog, int id )
				{
					// The store link comes from the last validation response and opens through an
					// ACTION_VIEW intent.
					String url = ValidationManager.getInstance().getLastValidationResponse().getStoreUrl();
					
					Logger.defaultLogger.log( "Location", "the store url is {0}", url );
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					
					ServerWebOnlyFragment.this.startActivity(i);
				}
			} );
			builder.setCancelable(false);
			builder.show();
		}
	}
	
	@Override
	public void onErrorReceived(ValidationManager manager)
	{
		
	}
}
