/*
 * Shows a waiting screen while the app connects to a meeting, then hands off to the
 * meeting-control tabs. Each time the window gains focus without a dialog having just closed,
 * startConnectNow reads the launching intent's extras and, by verification source, reuses or
 * starts communication through MeetingControl or requests a self dial-out. Progress comes back as
 * local broadcasts, registered in onResume and removed in onPause. The receiver updates the status
 * text and either moves on to meeting control or shows a dialog. m_fromDialog is shared between
 * the dialogs and onWindowFocusChanged, so focus returning after a dialog does not start another
 * connection attempt.
 */
package com.rendavo.android.mobileassistant;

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
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManagerListener;
import com.rendavo.android.mobilemeet.R;

/**
 * Implements ValidationManagerListener, but its only callback is empty, so progress reaches this
 * screen only through the broadcast receiver.
 */
public class ServerConnectNowActivity extends PassProtectedActivity implements ValidationManagerListener {
	
	private ProgressBar m_progressBar;
	private TextView m_tvTitle;
	private TextView m_tvUpdates;

	private TextView m_tvWait;
	/**
	 * Set from the launching intent in startConnectNow (-1 when absent) and used to build the
	 * Meeting whose start account is checked.
	 */
	private int m_instanceID=-1;
	private String m_phoneNumber=null;
	/**
	 * Set to true just before a dialog is shown and in the dialog buttons; onWindowFocusChanged
	 * reads it once and clears it, so exactly one focus gain is skipped after each dialog.
	 */
	private boolean m_fromDialog=false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Keeps the display awake while the user waits for the connection.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	
		// requestWindowFeature must run before setContentView adds content, or Android rejects the
		// request.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.account_verification);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
	
		// Tints the background before the views are looked up; onResume calls it again so the tint
		// follows the latest validation response.
		switchBackground();
		
		m_tvTitle = (TextView) this.findViewById(R.id.title2);
		m_tvTitle.setText(R.string.Meeting);
		m_tvUpdates = (TextView) this.findViewById(R.id.status_updates_textview);
		m_tvUpdates.setText(R.string.statusUpdateHolder);
	
	
		m_tvWait = (TextView)this.findViewById(R.id.label_add_account_wait);
		m_progressBar = (ProgressBar)this.findViewById(R.id.progress_verify_account);
		
	
		// Gives the title bar a fixed dark background, independent of the brand tint.
		ColorDrawable cd = new ColorDrawable(Color.parseColor("#222222"));
        m_tvTitle.setBackground(cd);
        
        
		
	}

	@Override
	public void onResume()
	{
		super.onResume();
	
		// registerForNotifications unregisters first, so repeated resumes do not register the
		// receiver twice.
		registerForNotifications();
		
		switchBackground();
	}
	
	@Override
	protected void onPause() {
		// Unregistering before super.onPause means broadcasts sent while paused are not delivered,
		// so no dialog or navigation starts from a paused screen.
		unregisterForNotifications();
		
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		boolean m=m_fromDialog;
		super.onStop();
	}
	
	public void switchBackground()
	{
		

		// A conference code in the last validation response selects that conference's brand
		// colour; with no response or no code the default brand colour is used. Both paths tint
		// the same tile drawable and set it on the verification layout.
		ValidationManagerResponse manResp = ValidationManager.getInstance().getLastValidationResponse();
		
		if (manResp != null && manResp.getConfCode() != null)
		{
			String conferenceCode = manResp.getConfCode();
			Resources r = getResources();
			int color = BrandManager.getInstance().getBackgroundColorForConference(conferenceCode);

			Drawable d = r.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.verification);

			// DST_ATOP combines the brand colour with the tile image as the layout background.
			d.setColorFilter(color,PorterDuff.Mode.DST_ATOP);
			
			rl.setBackground(d);
		}
		else
		{
		

			Resources r = getResources();
			int color = BrandManager.getInstance().getBackgroundColor();

			Drawable d = r.getDrawable(R.drawable.homescreen_tile);
			RelativeLayout rl = (RelativeLayout) this.findViewById(R.id.verification);

			d.setColorFilter(color,PorterDuff.Mode.DST_ATOP);
			
			rl.setBackground(d);
		}
		
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		// Focus arrives on first display and again whenever a dialog closes. The flag tells these
		// apart, so a later focus gain, for example after returning from another app, calls
		// startConnectNow again.
		if ( hasFocus )
		{
			//  make sure we're not coming back from a dialog
			if ( !m_fromDialog )
				startConnectNow();
			else
				m_fromDialog = false;
		}
	}
	
	@Override
	public void onBackPressed() {
		// A missing extra gives -1, which matches no ordinal, so the communication manager is shut
		// down on back unless the screen was opened for a reconnect.
		if(this.getIntent().getIntExtra("com.rendavo.android.mobileassistant.verificationsource",-1)!=AccountVerificationActivity.VerificationSource.Reconnect.ordinal())
			CommunicationManager.getInstance().shutdown();
		super.onBackPressed();
	}
	
	private void updateStatusText(String text, boolean finished)
	{
		// Null or empty text is ignored entirely, including the finished flag. Otherwise the text
		// is appended to the statusUpdates prefix with a trailing period, and finished hides the
		// wait label and the spinner.
		if ( text != null && text.length() > 0) 
		{
			//don't make these changes if we get nothing back from the actual process.
			String statusUpdateHolder = getString (R.string.statusUpdates) + text + "." ;
			m_tvUpdates.setText(statusUpdateHolder);
			
			if ( finished )
			{
				m_tvWait.setVisibility(View.INVISIBLE);
				m_progressBar.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	/**
	 * Handles connection, join, end and stall actions. The three dial_out actions are in the
	 * filter but match no branch here, so they do nothing.
	 */
	private final BroadcastReceiver m_onDialOutStateChanged = new BroadcastReceiver() 
	{
	    @Override
	    public void onReceive(Context context, Intent intent) 
	    {
	    	// Read when each broadcast arrives; only the conference_ended branch uses it.
	    	CommunicationManager.AtlasState atlasState = CommunicationManager.getInstance().getAtlasState();
	    	
    		String action = intent.getAction();
    		
    		if ( action.equals("com.rendavo.android.mobileassistant.connection_established"))
    		{
    			String statusText = getString(R.string.connectionEstablished);
    			updateStatusText(statusText, false);
    			    
    		}
    		else
    		if ( action.equals("com.rendavo.android.mobileassistant.connection_failed") )
    		{
    			String statusText = getString(R.string.connectionFailed);
    			updateStatusText(statusText, true);
    			     
    			// The extra defaults to 0 and only negative values reach showFullDialog, which
    			// acts only on -121. So -121 shows the meeting-full dialog, while -5 or 0 leave
    			// just the failed status.
    			int errorCode = intent.getIntExtra("com.rendavo.android.mobileassistant.conference_full", 0);
    			if ( errorCode < 0)
    			{
    				showFullDialog(errorCode);
    			} 
    			 
    		}
    		else
    		if ( action.equals("com.rendavo.android.mobileassistant.user_joined_main_room"))
    		{
    			// All three join actions set the same status and leave for meeting control, which
    			// finishes this activity.
    			String statusText = getString(R.string.enteringConference);
    			updateStatusText(statusText, true);
    			     
    			goToMeetingControl();
    		}
    		else
    		if ( action.equals("com.rendavo.android.mobileassistant.user_joined_waiting_room"))
    		{
    			String statusText = getString(R.string.enteringConference);
    			updateStatusText(statusText, true);
    			     
    			goToMeetingControl();
    		}
		    else
		    if ( action.equals("com.rendavo.android.mobileassistant.user_joined_sub_room") )
		    {
		    	String statusText = getString(R.string.enteringConference);
				updateStatusText(statusText, true);
				     
				goToMeetingControl();
			}
    		else 
    		if ( action.equals("com.rendavo.android.mobileassistant.conference_ended")) 
    		{
    		
    			// An end notice that arrives while the state is still Connecting is ignored.
    			if(atlasState==CommunicationManager.AtlasState.Connecting)
    				return;
    			try {
        			
        	        // The dialog cannot be cancelled. OK finishes this screen and opens
        	        // TabsActivity with SINGLE_TOP, so an instance already on top is reused. Any
        	        // exception while building or showing the dialog is printed and swallowed.
        	        AlertDialog.Builder builder  = new AlertDialog.Builder(ServerConnectNowActivity.this);
    	        	builder.setMessage(getString(R.string.DisconnectedFromMeeting))
    	        		   .setCancelable(false)
    	        		   .setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
    	                       public void onClick(DialogInterface dialog, int id) {
    	                    	   finish();
    	                    	   
    	                    	   Intent intent = new Intent(ServerConnectNowActivity.this,TabsActivity.class);
    	                    	   intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	                    	   startActivity(intent);
    	                       }}
    	        		   );
    	        	builder.create().show();
    	        } catch(Exception e) {
    	        	e.printStackTrace();
    	        }
       
    		}
		    else
		    if ( action.equals("com.rendavo.android.mobileassistant.connection_process_stalled"))
		    {
		    	// user waited too long for conference start.
		    	try {
					
			        AlertDialog.Builder builder  = new AlertDialog.Builder(ServerConnectNowActivity.this);
		        	builder.setTitle(getString(R.string.ErrorConnectionStalled));
			        builder.setMessage(getString(R.string.connectionProcessStalledDescription));
			        // Dial-in resends the last meeting intent to StartJoinMeetingActivity with
			        // verificationtokenresult false and from_dialog true, then finishes this
			        // screen.
			        builder.setPositiveButton(getString(R.string.DialIn), new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int id) {
			                m_fromDialog = true;
			            	
			            	// go back to meeting screen and attempt to dialin.
		                	Intent startIntent =  MeetingControl.getInstance().getLastIntentForMeeting();
		                	
		                	startIntent.setClass(ServerConnectNowActivity.this, StartJoinMeetingActivity.class);
		                	startIntent.putExtra("com.rendavo.android.mobileassistant.verificationtokenresult", false);
		                	startIntent.putExtra("com.rendavo.android.mobileassistant.from_dialog",true);
		                	
			                startActivity(startIntent);
			                
			                finish();
			                
			                
			                dialog.dismiss();
			            }});
			        // Retry resends the last meeting intent to StartJoinMeetingActivity with only
			        // its class changed.
			        builder.setNegativeButton(getString(R.string.BTNretry), new DialogInterface.OnClickListener() {
			                   public void onClick(DialogInterface dialog, int id) {
			                	m_fromDialog = true;
			                	// go back to meeting screen and attempt to retry start conference. 
			                	
			                	Intent startIntent =  MeetingControl.getInstance().getLastIntentForMeeting();
			                	
    			            	startIntent.setClass(ServerConnectNowActivity.this, StartJoinMeetingActivity.class);
    			            	
    			                startActivity(startIntent);
			                	
			                    finish();
			                    dialog.dismiss();
			                    }});
			            // Set before show so the focus returned when the dialog closes does not
			            // start a second connection attempt.
			            m_fromDialog=true;
				      builder.show();
			        }
				catch(Exception e) {
			    	e.printStackTrace();
			    }
			    
		    }
    	}
	};
	
	private void registerForNotifications()
	{
		// avoid registering the receiver twice
		unregisterForNotifications();
		
		IntentFilter filter = new IntentFilter();
		// Ten actions are registered; the receiver dispatches on the action string.
		filter.addAction("com.rendavo.android.mobileassistant.connection_established");
		filter.addAction("com.rendavo.android.mobileassistant.connection_failed");
		filter.addAction("com.rendavo.android.mobileassistant.dial_out_succeded");
		filter.addAction("com.rendavo.android.mobileassistant.dial_out_failed");
		filter.addAction("com.rendavo.android.mobileassistant.dial_out_state_changed");
		filter.addAction("com.rendavo.android.mobileassistant.conference_ended");
		filter.addAction("com.rendavo.android.mobileassistant.connection_process_stalled");
		filter.addAction("com.rendavo.android.mobileassistant.user_joined_main_room");
		filter.addAction("com.rendavo.android.mobileassistant.user_joined_waiting_room");
		filter.addAction("com.rendavo.android.mobileassistant.user_joined_sub_room");
		
		
		LocalBroadcastManager.getInstance(this).registerReceiver(m_onDialOutStateChanged, filter);
	}

	private void unregisterForNotifications() {
		// inverse of register.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onDialOutStateChanged);
	}

	private void startConnectNow()
	{
		// Checked first so that no extras are read and nothing starts while offline.
		if ( !CommunicationManager.getInstance().isOnline(this))
		{
			showConnectionErrorDialog();
			return;
		}
		
		Intent intent = getIntent();
        // source of verification request.
        int val = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
        m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);
        String securityCode = intent.getStringExtra("com.rendavo.android.mobileassistant.securitycode");
        
        Meeting meeting = new Meeting(m_instanceID);
        
        // Only positive IDs are looked up. Any exception in the lookup chain leaves the code as
        // "", so a bad ID sends an empty billing code instead of failing.
        long billingReferenceId = intent.getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
        long billingReferenceId2 = intent.getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
        String br1 = "",br2 = "";
        if(billingReferenceId>0)
        	try {
        	br1 = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager()
        		.getBillingReferenceById(billingReferenceId).getReferenceCode();
        	}catch(Exception e){}
        
        if(billingReferenceId2>0)
        	try {
        	br2 = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager()
	    		.getBillingReferenceById(billingReferenceId2).getReferenceCode();
        	}catch(Exception e){}
        
        
        
        
        // Three paths: StartMeeting uses the meeting's start account, Reconnect requests a
        // dial-out, and any other value, including a missing extra, joins from a saved profile or
        // history entry.
        if ( val == AccountVerificationActivity.VerificationSource.StartMeeting.ordinal() )
        {

        	RendavoAccount account = meeting.getStartAccount();
    		
    		// Without a start account there is nothing to connect with, so the error dialog is
    		// shown and nothing else runs.
    		if ( account == null )
    		{
    			showConnectionErrorDialog();
    			return;
    		}
    		
    		// If communication is active for the last validation response and a local participant
    		// exists, the screen skips setup and goes straight to meeting control.
    		boolean commAct = MeetingControl.getInstance().isCommunicationActive(ValidationManager.getInstance().getLastValidationResponse());
    		
    		if(commAct && MeetingControl.getInstance().getParticipantManager().getLocalParticipant()!=null){
    			// already in this meeting with a local participant
    			Log.i("mod debug", "going straight to meeting control");
    			goToMeetingControl();
    		}else if ( MeetingControl.getInstance().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(account)))
    		{
    			Log.i("mod debug", "waiting for comm manager to init");
    		}
    		else
    		{
    			showConnectionErrorDialog();
    		}
            
        }
        else if(val==AccountVerificationActivity.VerificationSource.Reconnect.ordinal())
        {
        	// Nothing waits here; the request names TabsMeetingControlActivity, and the security
        	// code and billing codes come from the extras read above.
        	MeetingControl.getInstance().requestDialoutSelf(m_phoneNumber, securityCode, br1, 
        			br2, TabsMeetingControlActivity.class);
        	
        }
        else
        {
        
	        // Both IDs default to -1, so only positive IDs are used. Profile ID wins: profileid 7
	        // with historyid 3 loads profile 7 from the cache and ignores the history.
	        long profileId = intent.getLongExtra("com.rendavo.android.mobileassistant.profileid", -1);
	        long historyId = intent.getLongExtra("com.rendavo.android.mobileassistant.historyid", -1);
	        ConferenceProfile profile = null;
	        
			if ( profileId > 0 ) 
			{
	            profile = ConferenceProfileManager.getInstance().getProfileByIdFromCache(profileId);
	        } 
			else if ( historyId > 0 ) 
	        {
				ConferenceHistory history = ConferenceProfileManager.getInstance().getHistoryById(historyId);
	            if ( history != null )
	            {
	            	profile = history.getProfile();
	            }
	        }
	        

			
			// A null profile here means an unknown or missing ID, and it goes to the error dialog
			// like a failed setup.
			if ( profile != null )
			{
				boolean commAct = MeetingControl.getInstance().isCommunicationActive(ValidationManager.getInstance().getLastValidationResponse());
	    		
	    		if(commAct && MeetingControl.getInstance().getParticipantManager().getLocalParticipant()!=null){
	    			// already in this meeting with a local participant
	    			Log.i("part debug", "going straight to meeting control");
	    			goToMeetingControl();
	    		}else if ( MeetingControl.getInstance().initCommunicationInfo(ValidationManager.getInstance().getLastValidationResponse(), new ConferenceProfile(profile)))
				{
					Log.i("part debug", "waiting for comm manager to init");
				}
				else
				{
					showConnectionErrorDialog();
				}
	        }
			else
			{
				// no profile or history to join
				showConnectionErrorDialog();
			}
		
        }

	}
	
	protected void goToMeetingControl()
	{
		// The billing IDs and security code are copied from this activity's intent onto the last
		// meeting intent, so meeting control receives the same values.
		Intent mi = MeetingControl.getInstance().getLastIntentForMeeting();
		mi.putExtra("com.rendavo.android.mobileassistant.billrefid", getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1));
		mi.putExtra("com.rendavo.android.mobileassistant.billrefid2", getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1));
		mi.putExtra("com.rendavo.android.mobileassistant.securitycode", getIntent().getStringExtra("com.rendavo.android.mobileassistant.securitycode"));
		mi.setClass(this, TabsMeetingControlActivity.class);
		// setFlags replaces any flags already on the reused intent with NEW_TASK alone.
		mi.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		startActivity(mi);
		
		// Finishing means back from meeting control does not return to this waiting screen.
		finish();
	}
	
	private void showFullDialog(int code)
	{
		// Only code -121 shows a dialog; any other negative code has no visible effect beyond the
		// failed status.
		if(code==-121){
			AlertDialog.Builder builder  = new AlertDialog.Builder(this); 
			
			builder.setTitle(getString(R.string.meetingFull));
			builder.setMessage(getString(R.string.meetingFullMessage));
			
			builder.setNegativeButton(this.getString(R.string.BTNok), new DialogInterface.OnClickListener() {
	                   public void onClick(DialogInterface dialog, int id) {
	                  	 m_fromDialog = true;
	                  	 finish();
	                      dialog.dismiss();}}
	        );
			// Set before show so that closing the dialog does not restart the connection; OK then
			// finishes the screen.
			m_fromDialog = true;
			builder.setCancelable(false);
			builder.show();
		}
	}
	private void showConnectionErrorDialog()
	{
		// OK does not finish: it hides the status and spinner and replaces the wait text with the
		// no-connection message, leaving the user here until they press back.
		AlertDialog.Builder builder  = new AlertDialog.Builder(this);
		
		
		builder.setTitle(R.string.networkProblem);
		builder.setMessage(R.string.networkProblemMessage);
		builder.setNegativeButton(R.string.BTNok, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                  	 m_fromDialog = true;
                  	m_tvUpdates.setVisibility(View.INVISIBLE);
       				m_progressBar.setVisibility(View.INVISIBLE);
       				m_tvWait.setText(R.string.noDataConnection);
                      dialog.dismiss();
                       
                      }});
		// Set before show so that closing the dialog does not immediately retry startConnectNow.
		m_fromDialog = true; 
		builder.setCancelable(false);
		builder.show();
		
	}
	/**
	 * Validation errors get no handling on this screen.
	 */
	@Override
	public void onErrorReceived(ValidationManager validationManager) {
		
	}

}
