/*
 * Entry activity that decides which screen follows start-up. onCreate builds the layout and a
 * 150-second fallback timer. onResume posts a runnable that, after one second, initializes the app
 * instance and calls postResume. postResume routes in one of three ways: a launch URI goes to
 * URLLaunchActivity, a required password goes to PasswordEntryActivity for a result, and otherwise
 * the Google Drive flow runs. That flow asks for consent or starts the Drive checker, then waits
 * on local broadcasts. Most paths end in switchEntryPoint, which cancels the timer, drops the
 * receiver, opens the welcome or home screen, finishes this activity and starts push registration.
 */
package com.rendavo.android.mobileassistant;

import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.ModelManager;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobilemeet.R;

import daldario.common.util.logger.Logger;

import java.io.IOException;

/*
 * This activity is the entry point of the app.
 * 
 * Depending on the password and Google Drive settings, it either
 * switches quickly to the home (or welcome) screen, or it stays
 * visible while the app waits for the Google Drive download to
 * complete and the accounts to be populated.
 * 
 * Once this completes, the next screen is switched to and the
 * device registers for push messaging.
 */

public class MainActivity extends Activity
{
	private static final String className = MainActivity.class.getSimpleName();
	private static final String DEBUG_DRIVE_TAGS[] = { className, "mm.googleDrive.debug", "mm.debug" }; 
	private static final String DEBUG_PUSH_TAGS[] = { className, "mm.c2dm.debug", "mm.debug" }; 

	/**
	 * Sender value placed in the "sender" extra of the push registration intent built by
	 * register().
	 */
	private static final String RENDAVO_ACCOUNT_ID = "push-sender@mail.example";
	
	/**
	 * Local broadcast actions sent once Drive data has or has not been downloaded. Each carries a
	 * status string under ACCOUNT_DOWNLOAD_STATUS, and switchEntryPoint only gives the value "-1"
	 * special handling.
	 */
	public static final String ACCOUNT_DATA_DOWNLOAD = "com.rendavo.android.mobileassistant.account_download";
	public static final String ACCOUNT_DATA_NO_DOWNLOAD = "com.rendavo.android.mobileassistant.account_no_download";
	public static final String ACCOUNT_DOWNLOAD_STATUS = "com.rendavo.android.mobileassistant.account_download_status";
	
	/**
	 * Request codes that tell onActivityResult which flow a result belongs to.
	 */
	private static final int REQUEST_TOKEN = 9;
	private static final int REQUEST_TOKEN_PASSWORD_ENTRY = 10;

	private ProgressBar m_progressBar;
	private TextView m_tvVerification;
	private TextView m_tvWait;
	
	/**
	 * Created lazily on the first showDriveError call and reused afterwards, so a repeated error
	 * updates one toast.
	 */
	private Toast mToast;

	/**
	 * Fallback that moves on from this screen if the Drive download never reports back;
	 * switchEntryPoint and onDestroy both cancel it.
	 */
	private CountDownTimer timer;

	/**
	 * Base for the anonymous token receiver in onActivityResult. checkTokens asks the Drive
	 * adapter for a token with the stored activity and this receiver, and isRetrying always
	 * returns false.
	 */
	abstract class TokenFetcher implements GoogleDriveAdapter.AuthTokenReceiver
	{
		protected String m_currentAuthToken = null;
		private Activity m_activity;

		TokenFetcher(Activity activity) {
			m_activity = activity;
		}

		public void checkTokens() {
			GoogleDriveAdapter gAdapter = GoogleDriveAdapter.getInstance();
			gAdapter.getAuthToken(m_activity, this, null);
		}

		@Override
		public boolean isRetrying()
		{
			return false;
		}
	}

	private final BroadcastReceiver m_onDriveStateChanged = new BroadcastReceiver()
	{
	    // Starts at "-1" and is kept on the receiver between broadcasts. If the status extra is
	    // absent, getStringExtra gives null, and switchEntryPoint then opens the home screen,
	    // because only "-1" can lead to the welcome screen.
	    String status = "-1";
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Logger.s_def.log(DEBUG_DRIVE_TAGS, "broadcast recieved");
			String action = intent.getAction();
			if(action.equals(ACCOUNT_DATA_DOWNLOAD))
			{
				// Setting the setup flag before switching stops switchEntryPoint from choosing the
				// welcome screen for a completed download.
				UserManager.getInstance().setUserSetupFlag(true);
				status = intent.getStringExtra(ACCOUNT_DOWNLOAD_STATUS);
			}
			else if(action.equals(ACCOUNT_DATA_NO_DOWNLOAD))
			{
				status = intent.getStringExtra(ACCOUNT_DOWNLOAD_STATUS);				
			}
			switchEntryPoint(status);
		}
	};
	
	private void registerForNotifications() {
		
		// Several branches call this method, and unregistering first means the receiver is never
		// registered twice.
		unregisterForNotifications();
		IntentFilter filter = new IntentFilter();
		filter.addAction(MainActivity.ACCOUNT_DATA_DOWNLOAD);
		filter.addAction(MainActivity.ACCOUNT_DATA_NO_DOWNLOAD);
		LocalBroadcastManager.getInstance(this).registerReceiver(m_onDriveStateChanged, filter);
		
	}
	
	private void unregisterForNotifications() {
		
		LocalBroadcastManager.getInstance(this).unregisterReceiver(m_onDriveStateChanged);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		m_progressBar = (ProgressBar) findViewById(R.id.progressBar1);
		m_tvVerification = (TextView) findViewById(R.id.label_add_account_verify);
		m_tvWait = (TextView) findViewById(R.id.label_add_account_wait);

		if ( timer != null )
			timer.cancel();
		
		// 150000 ms with a 1000 ms tick gives about 150 logged ticks. When it finishes, the app
		// moves on with "-1" unless a password is required, because that flow switches from
		// onActivityResult instead.
		timer = new CountDownTimer(150000, 1000) {

		     public void onTick(long millisUntilFinished) {
		         Logger.s_def.log(DEBUG_DRIVE_TAGS, "seconds remaining to fetch drive data...: {0}", millisUntilFinished / 1000);
		     }

		     public void onFinish() {
		    	 //the drive data fetch did not finish in time
		    	 if (PassProtectionManager.getInstance().isPassRequired() == false) {
		    		 switchEntryPoint("-1");
		    	 }
		     }
		  }.start();
		
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Removing the pending runnable stops postResume from running after the activity has left
		// the foreground.
		m_handler.removeCallbacks(m_postResumeRunnable);
	}

	@Override
	protected void onDestroy()
	{
		// Cancelling here prevents onFinish from firing switchEntryPoint on a destroyed activity.
		timer.cancel();
		unregisterForNotifications();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		
		super.onResume();
		// postResume runs 1000 ms after each resume; onPause cancels the post if it has not run
		// yet.
		m_handler.postDelayed(m_postResumeRunnable, 1000);
	}
	
	private final Handler m_handler = new Handler();
	private final Runnable m_postResumeRunnable = new Runnable() {
		
		@Override
		public void run() {
			
			// The runnable is posted to this activity's Handler, and the lock on the activity
			// serializes initialization with postResume.
			synchronized (MainActivity.this) {
				
				// Must run before postResume, which reads the password, Drive, user and account
				// managers.
				AppClass.getInstance().initInstance();
				MainActivity.this.postResume();
			}
		}
	};
	
	/**
	 * Holds the Drive consent dialog only while it is pending; both buttons reset it to null.
	 * postResume checks it so a resume never stacks a second dialog.
	 */
	private AlertDialog m_alert = null;
	
	public void postResume() {

        Uri data = getIntent().getData();
        if(data != null && data.getScheme() != null)
        {
        	// The URI path never reaches switchEntryPoint, so the timer is cancelled here.
        	// Clearing the intent data stops the next resume from launching the URL again.
        	timer.cancel();
            Intent intent = new Intent(this, URLLaunchActivity.class);
            intent.setData(getIntent().getData());
            startActivity(intent);
            getIntent().setData(null);
        }
        else
        {
			if(PassProtectionManager.getInstance().isPassRequired())
			{	// Password flow
				Intent passwordEntryIntent = new Intent(this, PasswordEntryActivity.class);
				passwordEntryIntent.putExtra("com.rendavo.android.mobileassistant.password", 4);	
				startActivityForResult(passwordEntryIntent, REQUEST_TOKEN_PASSWORD_ENTRY);
			}
			else
			{
				// Google Drive flow
				boolean googleDriveEnabledSetting = GoogleDriveAdapter.getInstance().isGoogleDriveEnabledSettingSet(this);
				
				// Runs the Drive flow only when no consent dialog is pending.
				if ((m_alert == null) || (!m_alert.isShowing())) {
					
					// The Drive setting has never been saved, so consent is asked. The receiver is
					// registered first so the broadcast from the Deny button reaches it.
					if (!googleDriveEnabledSetting) {

						//register for google drive updates
						registerForNotifications();
						
						// Drive checking stays off until the user answers.
						GoogleDriveAdapter.getInstance().stopCheckForChangesTimer();
						GoogleDriveAdapter.getInstance().setEnabled(false);

						m_progressBar.setVisibility(View.GONE);
						m_tvVerification.setVisibility(View.GONE);
						m_tvWait.setVisibility(View.GONE);
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						builder.setMessage("Do you want to allow this application to securely share application settings through your Google Drive cloud storage?")
							   .setCancelable(false)
						       .setPositiveButton(getString(R.string.allow), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   // Allow saves the setting, enables the adapter and shows
						        	   // the waiting UI. It then starts the same checker call that
						        	   // LiveActivity makes on resume, with 30000 in place of
						        	   // 60000.
						        	   GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(MainActivity.this, true);
						        	   GoogleDriveAdapter.getInstance().setEnabled(true);
							           dialog.dismiss();
										
										// Display additional UI items, in case they are off, as we are waiting for the Google Drive Authentication process to complete.
										m_tvVerification.setText(R.string.googleDrivePrompt);
										m_progressBar.setVisibility(View.VISIBLE);
										m_tvVerification.setVisibility(View.VISIBLE);
										m_tvWait.setVisibility(View.VISIBLE);
										// MainActivity derives from Activity, not LiveActivity, so
										// no lifecycle callback sets this field for it; it is set
										// by hand here.
										LiveActivity.m_currentActivity = MainActivity.this;
										GoogleDriveAdapter.getInstance().startCheckForChangesBackgroundTimer(1000, 30000);
									
										m_alert = null;
										boolean userSetupFlag = UserManager.getInstance().getUserSetupFlag();
										// With no setup flag and an empty account list, the screen
										// waits for the Drive broadcast. Otherwise it moves
										// straight on with "1", which always leads to the home
										// screen.
										if ((!userSetupFlag) && (!(AccountManager.getInstance().getAccounts().iterator().hasNext()))) {

											//wait for the default account to be downloaded 
											//by google drive and added as an account before calling switchentry.
											registerForNotifications();										

										} else {

											unregisterForNotifications();
											switchEntryPoint("1"); 											
										}
						           }
						       })
						       .setNegativeButton(getString(R.string.deny), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   GoogleDriveAdapter.getInstance().setGoogleDriveEnabledSetting(MainActivity.this, false);
						        	   GoogleDriveAdapter.getInstance().setEnabled(false);
						               dialog.dismiss();
						               //User says no to google drive, therefore disable it
										m_progressBar.setVisibility(View.GONE);
										m_tvVerification.setVisibility(View.GONE);
										m_tvWait.setVisibility(View.GONE);
						               // Deny broadcasts NO_DOWNLOAD with status "-1". The
						               // receiver registered above gets it and calls
						               // switchEntryPoint("-1").
						               Intent intent = new Intent(MainActivity.ACCOUNT_DATA_NO_DOWNLOAD);
						               intent.putExtra(MainActivity.ACCOUNT_DOWNLOAD_STATUS, "-1");
						               LocalBroadcastManager.getInstance(MainActivity.this).sendBroadcast(intent);
						               m_alert = null;
						           }
						       });
						m_alert = builder.create();
						m_alert.show();
					} else {
			        	   // Consent was saved earlier but the adapter is off, so the app
			        	   // continues without Drive.
			        	   if (GoogleDriveAdapter.getInstance().getEnabled() == false) {

								switchEntryPoint("-1");			        		   
			        	   } else {

			        		   Logger.s_def.log(DEBUG_DRIVE_TAGS, "drive enabled, starting checker");
			        		   
			        		   LiveActivity.m_currentActivity = MainActivity.this;
			        		   GoogleDriveAdapter.getInstance().startCheckForChangesBackgroundTimer(1000, 30000);

			        		   boolean userSetupFlag = UserManager.getInstance().getUserSetupFlag();
			        		   // Same wait-or-continue test as the Allow button, but here the
			        		   // progress UI is shown only while waiting.
			        		   if ((!userSetupFlag) && (!(AccountManager.getInstance().getAccounts().iterator().hasNext()))) {
			        			   //wait for the default account to be downloaded
			        			   registerForNotifications();
			        			   m_progressBar.setVisibility(View.VISIBLE);
			        			   m_tvVerification.setVisibility(View.VISIBLE);
			        			   m_tvWait.setVisibility(View.VISIBLE);										

			        		   } else {

			        			   unregisterForNotifications();
			        			   switchEntryPoint("1");//don't show the progress bar
			        		   }
			        	   }					
					}
				}
			}
        }
    }

	/**
	 * Leaves for the next screen with "-1" first, then turns Drive off and shows the error toast.
	 */
	private void showDriveError() {
		
		switchEntryPoint("-1"); 
		GoogleDriveAdapter.getInstance().setEnabled(false);
		if (mToast == null) {
			mToast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		}
		mToast.setText("Google Drive could not be enabled, please try again later.");
		mToast.setDuration(2000);
        mToast.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	    super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case REQUEST_TOKEN:
			// Requests a Drive auth token. On success the token is stored and the download
			// receiver registered. Each failure callback logs its cause and ends in
			// showDriveError.
			new TokenFetcher(this) {
				
				@Override
				public void receiveAuthToken(String authToken) {
					
					m_currentAuthToken = authToken;
    				registerForNotifications();
				}
				
				@Override
				public void onOperationCanceled(
						OperationCanceledException e) {
					
					Logger.s_def.log(DEBUG_DRIVE_TAGS, "addAccount - operation cancelled");
					showDriveError();
				}
				
				@Override
				public void onAuthenticatorException(
						AuthenticatorException e) {
					
					Logger.s_def.log(DEBUG_DRIVE_TAGS, "addAccount - authentication exception");
					showDriveError();
				}
				
				@Override
				public void onIOException(IOException e) {
					
					Logger.s_def.log(DEBUG_DRIVE_TAGS, "addAccount - io exception");
					showDriveError();
				}
				
				@Override
				public void onAccountNotFound() {
					
					Logger.s_def.log(DEBUG_DRIVE_TAGS, "addAccount - account not found");					
					showDriveError();
				}
				
				@Override
				public void onNullActiveActivity() {
					
					Logger.s_def.log(DEBUG_DRIVE_TAGS, "addAccount - null active activity");
					showDriveError();
				}
			}.checkTokens();
			
			break;
		case REQUEST_TOKEN_PASSWORD_ENTRY:

			// RESULT_OK, PASS_RESULT_OK and code 2 all finish initialization and switch with "-1".
			// Any other result code does nothing, and the timer does not switch either while a
			// password is required.
			switch (resultCode) {

			case Activity.RESULT_OK:
			case PasswordEntryActivity.PASS_RESULT_OK:
				ModelManager.getInstance().continueWithInitialInitialization();
				switchEntryPoint("-1");
				break;
			case 2: // password not required, handled like a success
				// Do the continuation tasks
				ModelManager.getInstance().continueWithInitialInitialization();
				switchEntryPoint("-1");
				break;
			default:
			}
		}
	}
	
	private void switchEntryPoint(String status) {
		
		// Cancelling the timer and dropping the receiver first prevents a second switch from a
		// late broadcast or timer finish.
		timer.cancel();
		unregisterForNotifications();
		Intent intent;
		//No google drive account setup. Need to show the welcome screen.
		if (("-1".equals(status)) && 
			(!UserManager.getInstance().getUserSetupFlag())
			&& ((!(AccountManager.getInstance().getAccounts().iterator().hasNext())) 
				|| (ConferenceProfileManager.getInstance().getCurrentProfiles().isEmpty()))) {
             intent = new Intent(this, WelcomeActivity.class);
		} else {
			
             intent = new Intent(this, HomeScreenActivity.class);				
		}								
		startActivity(intent);
		// Finishing removes this screen from the back stack. Push registration then starts after
		// every switch.
		finish();
		register();
		Log.d("c2dm", "Checking device registration with Google services");
	}
	
	// true when Google Play services can be used on this device (push and Google Drive need them)
	public static boolean checkPlayServices()
	{
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(AppClass.getInstance().getApplicationContext()) == ConnectionResult.SUCCESS;
	}
	
	public static String randomString( int len )
	{
       // Math.random() * 26 + 97 is cast down to a char code from 97 to 122, so each of the len
       // characters is a lowercase letter from 'a' to 'z'. A len of 0 returns an empty string.
       StringBuffer sb = new StringBuffer();
       for( int x = 0; x < len; x++ )
          sb.append( (char)(Math.random() * 26 + 97) );
       return sb.toString();
    }
	
	public static void unregister(){
        //prepare the unregistration intent
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        //hookup broadcaster
        unregIntent.putExtra("app",PendingIntent.getBroadcast(AppClass.getInstance().getApplicationContext(),0,new Intent(),PendingIntent.FLAG_IMMUTABLE));
        //start the unregistration
        AppClass.getInstance().getApplicationContext().startService(unregIntent);
    }
	
	public static void register(){
        //prepare the registration intent
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // Aims the registration intent at the Google Play services package. The PendingIntent in
        // "app" identifies the calling app.
        registrationIntent.setPackage("com.google.android.gms");
        //hookup broadcaster
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(AppClass.getInstance().getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", RENDAVO_ACCOUNT_ID);
        //start the registration 
        AppClass.getInstance().getApplicationContext().startService(registrationIntent);
    }
	
}
