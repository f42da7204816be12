/*
 * Checks a conference account or meeting code with the validation service and sends the user to
 * the next screen based on the numeric result. handleIntent runs from onResume, reads the
 * VerificationSource from the launch intent and starts one flow. The meeting flows first get an
 * answer to the location permission request. Each flow runs ValidationManager on a background
 * Thread, registers an operation key with UtilityManager and posts the response to the main thread
 * through m_handler; most flows go on there only if checkAndRemoveOperation accepts that key,
 * which onPause may have passed to setStopOperation. Results below 5 move on, listed error codes
 * open alerts built by onCreateDialog, and before StartJoinMeetingActivity opens with VoIP allowed
 * the meeting flows share a location step driven by the "location.clicked" preference and
 * LocationUtil.
 */
package com.rendavo.android.mobileassistant;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.LocationUtil;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.PushManager;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManagerListener;
import com.rendavo.android.mobileassistant.util.AppUtils;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class AccountVerificationActivity extends PassProtectedActivity implements
		ValidationManagerListener {
	/**
	 * Meeting intent kept while the location step runs, so the LOCATION_ID dialog's No button can
	 * add VERIFICATION_VOIP_ALLOWED to it and start it later. It is set only in the branches where
	 * the server allows VoIP.
	 */
	public Intent m_intent;

	/**
	 * Sources travel between screens as ordinals in the VERIFICATION_SOURCE int extra, and
	 * handleIntent maps them back by index. Inserting or reordering constants therefore changes
	 * what every sender means. Reconnect has no case in handleIntent and falls through to
	 * showError.
	 */
	public enum VerificationSource {
		AddAccount, StartMeeting, JoinMeeting, Reconnect, URLLaunch, MusicOnHold, EditAccount, FavoriteAccount, UniqueCode
	};

	/**
	 * Tag sets passed to the logger: infoTag in the URL-launch path, verInfoTag in the validation
	 * flows.
	 */
	private final static String[] infoTag = { "mm.validation.debug", "mm.debug" };
	private final static String[] verInfoTag = { "mm.validation.info",
			"mm.info" };

	public static final String VERIFICATION_RESULT = "com.rendavo.android.mobileassistant.verificationresult";
	public static final String VERIFICATION_SOURCE = "com.rendavo.android.mobileassistant.verificationsource";
	public static final String VERIFICATION_TOKEN_RESULT = "com.rendavo.android.mobileassistant.verificationtokenresult";
	/**
	 * Int extra for the next screen. It is -1 when location was not checked and 2 when the user
	 * declined to open the location settings; otherwise it is the ordinal of a
	 * LocationUtil.EVerificationResult.
	 */
	public static final String VERIFICATION_VOIP_ALLOWED = "com.rendavo.android.mobileassistant.vertificationvoipallowed";
	
	/**
	 * Worker for the add, edit, favorite, unique-code and URL-record flows; m_oldAccountThread
	 * runs the start, join and music-on-hold flows. Both stay null until a flow starts, and
	 * onPause's catch blocks absorb the resulting exception.
	 */
	private Thread m_newAccountThread;
	private Thread m_oldAccountThread;
	/**
	 * Keys from UtilityManager.addOperation, one per running worker. onPause passes them to
	 * setStopOperation, and the posted result code passes them to checkAndRemoveOperation.
	 */
	private String m_oldAccountOperationKey;
	private String m_newAccountOperationKey;
	/**
	 * Checked by the edit, favorite, unique-code and add workers before they validate. When it is
	 * true, the first three post a null response and the add worker leaves m_isCompleted
	 * unchanged.
	 */
	private boolean m_shouldStop = false;
	private ProgressBar m_progressBar;
	private TextView m_tvTitle;
	private TextView m_tvVerification;
	private TextView m_tvWait;
	/**
	 * Filled from the last validation response when the unsupported-client dialog's OK is pressed.
	 */
	private String m_storeUrl;
	/**
	 * Built with the no-argument constructor while the activity is created on the main thread, so
	 * every Runnable the workers post here runs on the main thread, where views and dialogs may be
	 * touched.
	 */
	private Handler m_handler = new Handler();

	/**
	 * Leader PIN, conference code and the user's two choices, read from the intent for AddAccount
	 * and EditAccount. The meeting flows overwrite m_conferenceCode from their own extras or from
	 * a stored profile.
	 */
	private String m_leaderPin;
	private String m_conferenceCode;
	private boolean m_pushNotificationsFlag;
	private boolean m_callMeFlag;
	/**
	 * Temporary profile and name built by createRecordForJoinURL for a code that has no stored
	 * account or profile. The profile is saved inside a new history entry.
	 */
	private ConferenceProfile m_tmpConferenceProfile = null;
	private Name tmpProfileName = null;
	/**
	 * True only when the call-me flag (the account's, or the user's for joins) and the server's
	 * dial-out permission are both set. It is sent to the next screen as
	 * VERIFICATION_TOKEN_RESULT.
	 */
	private boolean m_callMeAndToken;
	/**
	 * Result code from verifyAccount, read by the add-account result switch. It starts at 5, so if
	 * the worker skips verifyAccount the switch falls to default and opens
	 * AccountNotVerifiedActivity.
	 */
	private int m_isCompleted = 5;
	/**
	 * Stays AddAccount when the intent carries no valid source ordinal. The URL-launch path
	 * reassigns it to StartMeeting or JoinMeeting before verifying.
	 */
	private VerificationSource m_verSource = VerificationSource.AddAccount;
	/**
	 * -1 marks an absent ID. The join and dialog code treat only positive values as set;
	 * getRendavoAccount treats any instance ID from 0 up as set.
	 */
	private long m_profileID = -1;
	private long m_historyID = -1;
	private int m_instanceID = -1;

	/**
	 * Read from the "fromEdit" extra. When true, editAccountVerification opens no dialogs for
	 * results 5 to 9 and returns them to the caller through setResult instead.
	 */
	public boolean m_fromEdit = false;

	/**
	 * Billing references and security code from the intent. The start-meeting and unique-code
	 * flows pass them unchanged to StartJoinMeetingActivity, where -1 and null mean not supplied.
	 */
	private long m_billingRefId = -1;
	private long m_billingRefId2 = -1;
	private String m_securityCode = null;
	/**
	 * Read from "fromCalendar". It decides whether a record created for an unknown URL code is
	 * named "Calendar Event" or "URL Launch".
	 */
	private boolean m_fromCalendar = false;
	/**
	 * Set in handleIntent when location is already granted, and in onRequestPermissionsResult.
	 * While false, the meeting flows skip location handling and send -1.
	 */
	public boolean locationPermitted = false;

	/**
	 * Set by onRequestPermissionsResult, which starts the flow itself, so the resume that follows
	 * the permission prompt does not start it again.
	 */
	private boolean m_fromPermissionResult = false;

	/**
	 * Dialog IDs for onCreateDialog, which the flows call directly to build and show an alert
	 * rather than using the activity's managed dialogs. DIALOG_WEST_ID is the fallback for results
	 * that the start-meeting and unique-code flows do not list.
	 */
	private static final int DIALOG_LOCKED_ID = 0;
	private static final int DIALOG_BAD_CRED_ID = 1;
	private static final int DIALOG_NO_TOKEN_ID = 2;
	private static final int DIALOG_NO_CONNECTION_ID = 4;
	private static final int DIALOG_BAD_CRED_PART_ID = 5;
	private static final int DUPLICATE_ACCOUNT_ID = 6; 
	private static final int DIALOG_BAD_CLIENT_ID = 7; 
	private static final int DIALOG_BAD_ACCOUNT_ID = 8; 
	private static final int DIALOG_TIMEOUT_ID = 9;
	private static final int DIALOG_INVALID_ID = 10; 
	private static final int ERROR_ID = 11;
	private static final int LOCATION_ID = 12;
	private static final int DIALOG_NO_CONNECTION_NEW_ACCOUNT_ID = 13;
	public static final int DIALOG_WEST_ID = 14;
	
		
	/**
	 * Holds the location-rationale dialog built by showLocationAlert.
	 */
	private AlertDialog m_alert = null;
	

	
	/**
	 * Sets up the view only. No verification starts here; onResume starts it through handleIntent.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Don't allow dimming (turning off screen after time out)
  		getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// requestWindowFeature must run before setContentView, or the platform throws when content
		// has already been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.account_verification);
		
		// The action bar is hidden along with the window title, so the layout's own m_tvTitle view
		// acts as the heading.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		
		switchBackground();

		// These views are bound once here. m_progressBar also serves as the gate for starting
		// workers in the add, edit, favorite and unique-code flows: if it is missing from the
		// layout, none of them start.
		m_progressBar = (ProgressBar) findViewById(R.id.progress_verify_account);
		m_tvTitle = (TextView) findViewById(R.id.txt_dial_in_number);
		m_tvVerification = (TextView) findViewById(R.id.label_add_account);
		m_tvWait = (TextView) findViewById(R.id.label_add_account_wait);
		
		// A fixed dark title color, separate from the brand color that switchBackground applies to
		// the layout.
		ColorDrawable cd = new ColorDrawable(Color.parseColor("#222222"));
		m_tvTitle.setBackground(cd);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (m_fromPermissionResult)
			m_fromPermissionResult = false;
		else
			handleIntent();
		// Runs on every resume, including the one after a permission answer, so the layout picks
		// up the current BrandManager color.
		switchBackground();
	}

	/**
	 * Stops any running worker when the activity leaves the foreground: the thread is interrupted
	 * and its key is passed to setStopOperation. Most flows' posted code proceeds only when
	 * checkAndRemoveOperation returns true for that key. A thread that was never created throws
	 * NullPointerException here, and the catch logs it.
	 */
	@Override
	public void onPause() {
		try {
			if (m_newAccountThread.isAlive()) {
				m_newAccountThread.interrupt();
				UtilityManager.getInstance().setStopOperation(
						m_newAccountOperationKey);
			}
		} catch (Exception e) {
			Logger.defaultLogger.log("Account Error", e.toString());
		}
		
		try {
			if (m_oldAccountThread.isAlive()) {
				m_oldAccountThread.interrupt();
				UtilityManager.getInstance().setStopOperation(
						m_oldAccountOperationKey);
			}
		} catch (Exception e) {
			Logger.defaultLogger.log("Account Error", e.toString());
		}

		// super.onPause runs last, after both workers have been handled.
		super.onPause();
	}
	
	
	/** Tints the tiled background with the brand color. */
	public void switchBackground() {
		Resources res = getResources(); 
		int newBackground = BrandManager.getInstance().getBackgroundColor();
		// Takes the tile drawable from resources and applies the BrandManager color as a DST_ATOP
		// color filter before setting it on the R.id.verification layout. It is called from
		// onCreate, from onResume and when a meeting profile is found in the cache.
		Drawable d = res.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout h = (RelativeLayout)findViewById(R.id.verification);
		
		d.setColorFilter(newBackground, PorterDuff.Mode.DST_ATOP);
		h.setBackground(d);
	}

	

	/**
	 * Revalidates edited moderator credentials on a worker through verifyDataForEditAccount. On
	 * the main thread, result 17 just finishes and 12, 15 and 16 open dialogs. Results 5 to 9 open
	 * dialogs unless m_fromEdit is set. Any other non-null result goes back as the
	 * "validation.resultCode" extra with RESULT_OK, and the activity finishes. Example: with
	 * m_fromEdit true, result 8 skips the locked dialog and 8 is returned to the caller. A null
	 * response does nothing.
	 */
	private void editAccountVerification() {
		if (m_progressBar != null) {
			m_newAccountThread = new Thread(new Runnable() {
				public void run() {
					final ValidationManagerResponse response;
					if (!m_shouldStop)
						response = verifyDataForEditAccount();
					else
						response = null;
					// Sending results back to the Main thread
					m_handler.post(new Runnable() {
						public void run() {
							// Returns early when checkAndRemoveOperation reports false for this
							// flow's key, which is the key onPause passes to setStopOperation.
							boolean updateStatus = UtilityManager.getInstance()
									.checkAndRemoveOperation(
											m_newAccountOperationKey);
							if (updateStatus == false)
								return;

							if (response != null
									&& response.getValidationResult() == 17) {
								finish();
							} else if (response != null
									&& response.getValidationResult() == 12) { // client unsupported
								onCreateDialog(DIALOG_BAD_CLIENT_ID);
							} else if (response != null
									&& response.getValidationResult() == 15) { // res account not supported
								onCreateDialog(DIALOG_BAD_ACCOUNT_ID);
							} else if (response != null
									&& response.getValidationResult() == 16) { // Session timeout
								onCreateDialog(DIALOG_TIMEOUT_ID);
							} else if (!(m_fromEdit) && response != null
									&& response.getValidationResult() == 9) { // Invalid Credentials
								onCreateDialog(DIALOG_INVALID_ID);
							} else if (!(m_fromEdit) && response != null
									&& response.getValidationResult() == 8) { // Locked account
								onCreateDialog(DIALOG_LOCKED_ID);
							} else if (!(m_fromEdit) && response != null
									&& response.getValidationResult() == 6) {
								onCreateDialog(DIALOG_NO_CONNECTION_ID);
							} else if (!(m_fromEdit) && response != null
									&& response.getValidationResult() == 5) {
								onCreateDialog(ERROR_ID);
							} else if (!(m_fromEdit) && response != null
									&& response.getValidationResult() == 7) {
								onCreateDialog(ERROR_ID);
							} else if (response != null) {
								// Hand the validation result back to the caller and finish.

								Intent intent = new Intent();
								intent.putExtra("validation.resultCode",
										response.getValidationResult());
								setResult(RESULT_OK, intent);
								finish();
							}

						}
					});

				}
			});
			m_newAccountThread.start();
			// The key is assigned after start(), yet the posted code still sees it. That code runs
			// on the main thread, and this method also runs on the main thread, so the post cannot
			// run before this assignment finishes.
			m_newAccountOperationKey = UtilityManager.getInstance()
					.addOperation();
		}
	}

	/**
	 * Checks a favorite code as a participant with validateParticipant(code, true). Only 12, 15,
	 * 16 and 6 open dialogs. Every other non-null result, error codes such as 9 included, goes
	 * back to the caller as "validation.resultCode" with RESULT_OK.
	 */
	private void favoriteAccountVerification() {
		if (m_progressBar != null) {

			ValidationManager vm = ValidationManager.getInstance();
			// Runs on the main thread before the worker starts, so the stored data for the code is
			// removed before validation begins.
			vm.removeStoredAccountData(m_conferenceCode);
			m_newAccountThread = new Thread(new Runnable() {
				public void run() {
					final ValidationManagerResponse response;
					if (!m_shouldStop)
						response = verifyDataForAddFavorite();
					else
						response = null;
					// Sending results back to the Main thread
					m_handler.post(new Runnable() {
						public void run() {
							boolean updateStatus = UtilityManager.getInstance()
									.checkAndRemoveOperation(
											m_newAccountOperationKey);
							if (updateStatus == false)
								return;
							if (response != null
									&& response.getValidationResult() == 12) { // client unsupported
								onCreateDialog(DIALOG_BAD_CLIENT_ID);
							} else if (response != null
									&& response.getValidationResult() == 15) { // res account not supported
								onCreateDialog(DIALOG_BAD_ACCOUNT_ID);
							} else if (response != null
									&& response.getValidationResult() == 16) { // Session timeout
								onCreateDialog(DIALOG_TIMEOUT_ID);
							} else if (response != null
									&& response.getValidationResult() == 6) {
								onCreateDialog(DIALOG_NO_CONNECTION_ID);
							} else if (response != null) {
								// Hand the validation result back to the caller and finish.

								Intent intent = new Intent();
								intent.putExtra("validation.resultCode",
										response.getValidationResult());
								setResult(RESULT_OK, intent);
								finish();
							}

						}
					});
				}
			});
			m_newAccountThread.start();
			m_newAccountOperationKey = UtilityManager.getInstance()
					.addOperation();
		}
	}

	/**
	 * Resolves a unique meeting code to a stored or new moderator account through
	 * verifyDataForUniqueCode, then opens StartJoinMeetingActivity as a start meeting. Its posted
	 * code does not consult the operation key. Result 17 does nothing; 12, 15, 16, 8 and 6 open
	 * dialogs; results below 5 continue to the meeting. Anything else, a null response included,
	 * opens DIALOG_WEST_ID.
	 */
	private void uniqueCodeVerification() {
		if (m_progressBar != null) {

			ValidationManager vm = ValidationManager.getInstance();
			vm.removeStoredAccountData(m_conferenceCode);
			m_newAccountThread = new Thread(new Runnable() {
				public void run() {
					final ValidationManagerResponse response;
					if (!m_shouldStop)
						response = verifyDataForUniqueCode();
					else
						response = null;
					// Sending results back to the Main thread
					m_handler.post(new Runnable() {
						public void run() {
							if (response != null
									&& response.getValidationResult() == 17) {
								// nothing further to do for this result
							} else if (response != null
									&& response.getValidationResult() == 12) { // client unsupported
								onCreateDialog(DIALOG_BAD_CLIENT_ID);
							} else if (response != null
									&& response.getValidationResult() == 15) { // res account not supported
								onCreateDialog(DIALOG_BAD_ACCOUNT_ID);
							} else if (response != null
									&& response.getValidationResult() == 16) { // Session timeout
								onCreateDialog(DIALOG_TIMEOUT_ID);
							} else if (response != null
									&& response.getValidationResult() == 8) { // Locked account
								onCreateDialog(DIALOG_LOCKED_ID);
							} else if (response != null
									&& response.getValidationResult() == 6) {
								onCreateDialog(DIALOG_NO_CONNECTION_ID);
							// for unique code
							} else if (response != null
									&& response.getValidationResult() < 5) {
								boolean allowDialOut = response.isDialOutEnabled();
								boolean allowVoip = response.isVoipEnabled();
						
								// The call-me token combines the flag of the stored account whose
								// conference ID equals the entered code with the server's dial-out
								// permission.
								RendavoAccount current = AccountManager.getInstance().getAccountMatching(m_conferenceCode);
								if (current.getCallMeFlag() && allowDialOut) {
									m_callMeAndToken = true;
									
								} else
									m_callMeAndToken = false;
								
								final Intent intent = new Intent(
										AccountVerificationActivity.this,
										StartJoinMeetingActivity.class);
								intent.putExtra("com.rendavo.android.mobileassistant.billrefid",
										m_billingRefId);
								intent.putExtra("com.rendavo.android.mobileassistant.billrefid2",
										m_billingRefId2);
								intent.putExtra("com.rendavo.android.mobileassistant.securitycode",
										m_securityCode);
								// The source is sent as StartMeeting, not UniqueCode, so the next
								// screen treats this as a leader start. The instance ID is added
								// only while m_verSource is UniqueCode.
								if (m_verSource == VerificationSource.UniqueCode)
									intent.putExtra(
											"com.rendavo.android.mobileassistant.instanceid",
											m_instanceID);
								intent.putExtra(VERIFICATION_SOURCE,
										VerificationSource.StartMeeting.ordinal());
								intent.putExtra(VERIFICATION_TOKEN_RESULT,
										m_callMeAndToken);
							
								// Location step, the same in all three meeting flows. With VoIP
								// off, or without location permission, the meeting opens with -1.
								// Otherwise "location.clicked" records whether the user already
								// answered the location-settings dialog. With both GPS and network
								// off, a set flag opens the meeting with -1, and an unset flag
								// shows LOCATION_ID and stops. With either provider on, the last
								// LocationUtil result is reused when no new check is required and
								// it is not LU_noLocation; otherwise a new check runs. Both of
								// those paths reset the flag to 0 before opening.
								if(allowVoip){
									m_intent = intent;
									if(locationPermitted){
										final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
										// Look up the shared preferences for this app
										SharedPreferences s_prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
										// Set once the user has been sent to the location settings
										long locClicked = s_prefs.getLong("location.clicked", 0);
										Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> location.clicked {0}", locClicked);

										Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> GPS enabled {0}", manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
										Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> Network enabled {0}", manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
										Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> passive enabled {0}", manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));	
								
										// Example: the user tapped No earlier, so the flag is 1.
										// With both providers still off, the meeting opens with -1
										// and the dialog is not shown a second time.
										if(locClicked > 0 && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
												&& !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
											Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> skipping check");
											intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
											startActivity(intent);
											return;
										}
										if(locClicked == 0 
												&& !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
												&& !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
											Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> showing dialog");
											onCreateDialog(LOCATION_ID);
										} else {
											Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> location check starting");
											boolean locCheckRequired = LocationUtil.isLocationCheckRequired();
											LocationUtil.EVerificationResult locCheckResult = LocationUtil.getLastCheckResult();
																			
											if(!locCheckRequired && locCheckResult != LocationUtil.EVerificationResult.LU_noLocation){
												Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> location check not required");
												// reset the location prompt flag
												intent.putExtra(VERIFICATION_VOIP_ALLOWED, locCheckResult.ordinal());
												// Editor.commit applies removals before puts, so the
												// key ends as 0. Resetting it means a later run with
												// both providers off shows LOCATION_ID again.
												SharedPreferences.Editor editor = s_prefs.edit();
												editor.remove( "location.clicked" );
												editor.putLong( "location.clicked", 0 );
												editor.commit();
												startActivity(intent);
											} else {
												Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> location check starting");
												LocationUtil lu = new LocationUtil();
												// The meeting opens from this listener, not from the
												// posted Runnable, so it waits for the check's
												// callback. The callback adds the result ordinal,
												// the two phase-failure flags and the provider name
												// as extras.
												lu.verifyLocationForVoipServices(new LocationUtil.LocationUtilListener() {
													@Override
													public void onLocationUtilResult(LocationUtil.EVerificationResult result,
															boolean phase1FailedVal,
															boolean phase2FailedVal,
															String providerVal) {
														
														String s1 = "phase 1: " + phase1FailedVal;
														String s2 = " phase 2: " + phase2FailedVal;
														String s3 = " provider: " + providerVal;
														String outputVal = "Error Codes - "+s1+s2+s3;
														Logger.defaultLogger.log("mm.location.debug", outputVal );
																												
														
														Logger.defaultLogger.log("mm.location.debug", ""+result);
														intent.putExtra(VERIFICATION_VOIP_ALLOWED, result.ordinal());
														intent.putExtra("phase1", phase1FailedVal);
														intent.putExtra("phase2", phase2FailedVal);
														intent.putExtra("provider", providerVal);
														// reset the location prompt flag
														SharedPreferences s_prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
														SharedPreferences.Editor editor = s_prefs.edit();
														editor.remove( "location.clicked" );
														editor.putLong( "location.clicked", 0 );
														editor.commit();
														
														startActivity(intent);

													}}, false);
											}}
									} else {
										Logger.defaultLogger.log(verInfoTag, "verifyDataForUniqueCode  --> location not enabled skipping check");
										intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
										startActivity(intent);
									}
								} else {
									Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> voip not enabled skipping check");
									intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
									startActivity(intent);
								}
						
							} else {
								onCreateDialog(DIALOG_WEST_ID);
							}

						}
					});
				}
			});
			m_newAccountThread.start();
			m_newAccountOperationKey = UtilityManager.getInstance()
					.addOperation();
		}
	}
	
	/**
	 * Runs verifyAccount on a worker and keeps its code in m_isCompleted, which the posted code
	 * then switches on. Codes 0 to 4 open AccountVerifiedSuccessActivity with that same code as
	 * VERIFICATION_RESULT. Listed errors open dialogs, and anything else opens
	 * AccountNotVerifiedActivity with 5. This activity is not finished on success.
	 */
	private void startNewAccountVerification() {
		if (m_progressBar != null) {

			m_newAccountThread = new Thread(new Runnable() {
				public void run() {
					if (!m_shouldStop)
						m_isCompleted = verifyAccount();
					// Sending results back to the Main thread
					m_handler.post(new Runnable() {
						public void run() {

							boolean updateStatus = UtilityManager.getInstance()
									.checkAndRemoveOperation(
											m_newAccountOperationKey);
							if (updateStatus == false)
								return;

							// Example: the server returns 3, verifyAccount turns it into 1 and
							// saves the account, so the success screen gets VERIFICATION_RESULT 1.
							// A server 13, or a duplicate that already has a PIN, lands on
							// DUPLICATE_ACCOUNT_ID.
							switch (m_isCompleted) {
							case 0:
								Intent intent = new Intent(
										AccountVerificationActivity.this,
										AccountVerifiedSuccessActivity.class);
								intent.putExtra(VERIFICATION_RESULT, 0);
								startActivity(intent);
								break;
							case 1:
								Intent intent1 = new Intent(
										AccountVerificationActivity.this,
										AccountVerifiedSuccessActivity.class);
								intent1.putExtra(VERIFICATION_RESULT, 1);
								startActivity(intent1);
								break;
							case 2:
								Intent intent2 = new Intent(
										AccountVerificationActivity.this,
										AccountVerifiedSuccessActivity.class);
								intent2.putExtra(VERIFICATION_RESULT, 2);
								startActivity(intent2);
								break;
							case 3:
								Intent intent3 = new Intent(
										AccountVerificationActivity.this,
										AccountVerifiedSuccessActivity.class);
								intent3.putExtra(VERIFICATION_RESULT, 3);
								startActivity(intent3);
								break;
							case 4:
								Intent intent4 = new Intent(
										AccountVerificationActivity.this,
										AccountVerifiedSuccessActivity.class);
								intent4.putExtra(VERIFICATION_RESULT, 4);
								startActivity(intent4);
								break;
							case 8: // locked
								onCreateDialog(DIALOG_LOCKED_ID);
								break;
							case 6: // no connection
								// Uses the dialog variant whose Retry button calls
								// startNewAccountVerification again with the same PIN and code.
								onCreateDialog(DIALOG_NO_CONNECTION_NEW_ACCOUNT_ID);

								break;
							case 9: // invalid Credentials
								onCreateDialog(DIALOG_BAD_CRED_ID);
								break;
							case 13: // duplicate account
								onCreateDialog(DUPLICATE_ACCOUNT_ID);
								break;
							case 12: // client unsupported
								onCreateDialog(DIALOG_BAD_CLIENT_ID);
								break;
							case 15: // res account not supported
								onCreateDialog(DIALOG_BAD_ACCOUNT_ID);
								break;
							case 16: // session timeout
								onCreateDialog(DIALOG_TIMEOUT_ID);
								break;
							// Covers every unlisted code, such as 5, 7, 14 or 17, and always
							// reports 5.
							default:
								Intent intent5 = new Intent(
										getBaseContext(),
										AccountNotVerifiedActivity.class);
								intent5.putExtra(VERIFICATION_RESULT, 5);
								startActivity(intent5);
							}
						}
					});

				}
			});
			m_newAccountThread.start();
			m_newAccountOperationKey = UtilityManager.getInstance()
					.addOperation();
		}
	}

	/**
	 * Reads the launch extras and starts the flow for the source. This runs from onResume, so
	 * every return to this activity starts the flow again for the same intent, including after the
	 * location settings screen or another activity opened from a dialog, but not after the
	 * permission prompt, whose result starts the flow.
	 * Returns false only when AddAccount lacks its leader PIN or conference code, and nothing is
	 * started then.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	private boolean handleIntent() {
		Intent intent = getIntent();
		boolean canStart = true;

		int verSrc = intent.getIntExtra(VERIFICATION_SOURCE, -1);
	
		
		// Read for every source, defaulting to -1 and null when absent.
		m_billingRefId = intent.getLongExtra(
				"com.rendavo.android.mobileassistant.billrefid", -1);
		m_billingRefId2 = intent.getLongExtra(
				"com.rendavo.android.mobileassistant.billrefid2", -1);
		m_securityCode = intent
				.getStringExtra("com.rendavo.android.mobileassistant.securitycode");
		m_fromCalendar = intent.getBooleanExtra("fromCalendar", false);

		// An absent or out-of-range ordinal, such as the default -1, keeps the current
		// m_verSource, which is AddAccount until a flow reassigns it.
		if ((verSrc >= 0) && (verSrc < VerificationSource.values().length))
			m_verSource = VerificationSource.values()[verSrc];
		
		
		

		switch (m_verSource) {
		case AddAccount:

			m_tvTitle.setText(R.string.AddAccount);
			m_leaderPin = intent
					.getStringExtra("com.rendavo.android.mobileassistant.leaderpin");
			// AddAccount, EditAccount and FavoriteAccount read the code from the
			// ".congerence_code" key and the call-me flag from ".callmeglag". UniqueCode and the
			// meeting flows read ".conference_code", so senders must use the matching spelling.
			// Both boolean flags default to true.
			m_conferenceCode = intent
					.getStringExtra("com.rendavo.android.mobileassistant.congerence_code");
			m_callMeFlag = intent.getBooleanExtra(
					"com.rendavo.android.mobileassistant.callmeglag", true);
			m_pushNotificationsFlag = intent.getBooleanExtra(
					"com.rendavo.android.mobileassistant.pushnotificationsflag", true);

			// Without a PIN or a code nothing starts and handleIntent returns false.
			if (m_leaderPin == null || m_conferenceCode == null) {
				canStart = false;
			} else {
				startNewAccountVerification();
			}

			break;
			
		case UniqueCode:
			m_conferenceCode = intent.getStringExtra(
					"com.rendavo.android.mobileassistant.conference_code");
			// Here, we need to handle the permission request to get the location
			if (this.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Request codes 12, 13, 14 and 15 stand for StartMeeting, JoinMeeting, URLLaunch
				// and UniqueCode, and onRequestPermissionsResult and showLocationAlert map them
				// back to the same flows. When a rationale is due, the alert asks first; otherwise
				// the system prompt is requested directly. Nothing starts until the answer
				// arrives.
				if (this.shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) {
					showLocationAlert(15);
				} else {
					requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}
					, 15);
				}
			} else {
				// With fine location already granted, the flow starts at once with
				// locationPermitted set.
				locationPermitted = true;
				uniqueCodeVerification();
			}
			break;
			
		case StartMeeting:
			if (this.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (this.shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) {
					showLocationAlert(12);
				} else {
					requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}
					, 12);
				}
			} else {
				locationPermitted = true;
				// extractIntentDataForMeeting must run first, because the verification reads
				// m_instanceID and m_conferenceCode through getRendavoAccount.
				extractIntentDataForMeeting();
				verifyRendavoAccountForStartMeeting();
			}
			break;

		case JoinMeeting:
			if (this.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (this.shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) {
					showLocationAlert(13);
				} else {
					requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}
					, 13);
				}
			} else {
				locationPermitted = true;
				extractIntentDataForMeeting();
				verifyForJoinMeeting();
			}
			break;

		case URLLaunch:
			if (this.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				if (this.shouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION)) {
					showLocationAlert(14);
				} else {
					requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}
					, 14);
				}
			} else {
				locationPermitted = true;
				extractIntentDataFromURL(m_fromCalendar);
			}
			break;

		// Music on hold needs no location, so it starts without a permission check.
		case MusicOnHold:
			verifyRendavoAccountForMusicOnHold();
			break;

		case EditAccount:
			m_fromEdit = intent.getBooleanExtra("fromEdit", false);
			m_leaderPin = intent
					.getStringExtra("com.rendavo.android.mobileassistant.leaderpin");
			m_conferenceCode = intent
					.getStringExtra("com.rendavo.android.mobileassistant.congerence_code");
			m_callMeFlag = intent.getBooleanExtra(
					"com.rendavo.android.mobileassistant.callmeglag", true);
			m_pushNotificationsFlag = intent.getBooleanExtra(
					"com.rendavo.android.mobileassistant.pushnotificationsflag", true);
			editAccountVerification();
			break;

		case FavoriteAccount:
			m_conferenceCode = intent
					.getStringExtra("com.rendavo.android.mobileassistant.congerence_code");
			favoriteAccountVerification();
			break;

		// Reached only by Reconnect, the one source without a case. showError replaces the waiting
		// text and nothing is started.
		default:
			showError();
		}
		return canStart;
	}

	/**
	 * Loads the meeting identifiers from the intent, each -1 when absent. A positive profile ID
	 * found in the profile cache replaces the intent's conference code with the profile's, and the
	 * brand background is applied again.
	 */
	private void extractIntentDataForMeeting() {
		Intent intent = getIntent();
		m_tvTitle.setText(R.string.Meeting);
		m_profileID = intent
				.getLongExtra("com.rendavo.android.mobileassistant.profileid", -1);
		m_historyID = intent
				.getLongExtra("com.rendavo.android.mobileassistant.historyid", -1);
		m_instanceID = intent
				.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);

		m_conferenceCode = intent
				.getStringExtra("com.rendavo.android.mobileassistant.conference_code");
		
		
		ColorDrawable cd = new ColorDrawable(Color.parseColor("#222222"));
		m_tvTitle.setBackground(cd);
		
		if (m_profileID > 0) {
			ConferenceProfile prof = ConferenceProfileManager.getInstance()
					.getProfileByIdFromCache(m_profileID);
			if (prof != null) {
				m_conferenceCode = prof.getConferenceCode();
				switchBackground();
			}
		}
	}

	/**
	 * Routes a code from a link or calendar event. A stored account with that conference ID is
	 * started as a leader meeting if it has a PIN. If it has none, it is opened in
	 * EditAccountActivity, which is asked to start the meeting after saving. Without an account,
	 * each stored profile with the exact code starts a participant join. With neither,
	 * createRecordForJoinURL builds a history record and the join uses that record.
	 */
	private void extractIntentDataFromURL(boolean fromCalendar) {
		Intent intent = getIntent();
		m_tvTitle.setText(R.string.Meeting);
		m_conferenceCode = intent
				.getStringExtra("com.rendavo.android.mobileassistant.conference_code");
		Logger.defaultLogger.log(infoTag,"In extractIntentDataFromURL Conf code is " + m_conferenceCode);
		// Find the Account and Start Meeting
		// if Account not found, create a history record and Join Meeting
		boolean hasFoundAccount = false;
		AccountManager accountManager = AccountManager.getInstance();

		// Each matching account with a PIN starts its own verification, while the first match
		// without a PIN leaves this activity at once.
		for (RendavoAccount currentAcct : accountManager.getAccounts()) {
			if (currentAcct.getConferenceID().equals(m_conferenceCode)) {
				hasFoundAccount = true;
				long acctID = currentAcct.getID();
				if (currentAcct.hasPin()) {
					accountManager.setActiveAccount(acctID);
					m_verSource = AccountVerificationActivity.VerificationSource.StartMeeting;
					verifyRendavoAccountForStartMeeting();
				} else {
					Intent acctIntent = new Intent(this,
							EditAccountActivity.class);
					acctIntent.putExtra("com.rendavo.android.mobileassistant.account_id",
							acctID);
					acctIntent.putExtra(
							"com.rendavo.android.mobileassistant.show_missing_pin_message",
							true);
					// Start the meeting once the account is saved
					acctIntent.putExtra("com.rendavo.android.mobileassistant.start_meeting_immediately",
							true);
					startActivity(acctIntent);
					finish();
					return;
				}

			}
		}
		if (!hasFoundAccount) {
			Logger.defaultLogger.log(infoTag,"In extractIntentDataFromURL Account not on device");
			boolean accountCallMeFlag = UserManager.getInstance().getUserCallMeFag();
			Logger.defaultLogger.log(infoTag,"Looking for Account - Default Account Call Me is " + String.valueOf(accountCallMeFlag));
			
			long profileID = -1;
			ConferenceProfileManager profileManager = ConferenceProfileManager.getInstance();
			// getProfiles returns string keys mapped to sorted profile sets for the code. Only
			// profiles whose code equals m_conferenceCode exactly count, and each one sets
			// m_profileID and calls verifyForJoinMeeting.
			TreeMap<String, TreeSet<ConferenceProfile>> profileMap = profileManager.getProfiles(m_conferenceCode);
			for( String key : profileMap.keySet()) {
				Logger.defaultLogger.log(infoTag,"Profile Iterator - key: " + key + " -> " + profileMap.get(key).toString());
				Iterator<ConferenceProfile> proIterator = profileMap.get(key).iterator();
				while (proIterator.hasNext()) {
					ConferenceProfile currentProf = proIterator.next();
					if (currentProf.getConferenceCode().equals(m_conferenceCode)) {
						profileID = currentProf.getID();
						m_verSource = AccountVerificationActivity.VerificationSource.JoinMeeting;
						m_profileID = profileID;
						verifyForJoinMeeting();
					}
				}
			}
			
			// profileID stays -1 only when no profile matched.
			if (profileID < 0) {
				createRecordForJoinURL(fromCalendar);
			}
		}

	}
	
	/**
	 * Downloads the dial-in numbers for the code on a worker, and the result is only logged. Then,
	 * on the main thread, it builds a temporary profile, stores it in a new history entry and runs
	 * verifyForJoinMeeting with the new history ID. Its posted code does not test the operation
	 * key.
	 */
	private void createRecordForJoinURL(boolean fromCalendar) {
	
		m_newAccountThread = new Thread(new Runnable() {
			public void run() {
				ValidationManager vm = ValidationManager.getInstance();
				Logger.defaultLogger.log(infoTag,"Account Not Found - Downloading Numbers " + m_conferenceCode);
				int result = vm.getDialinNumbers(m_conferenceCode);
				Logger.defaultLogger.log(infoTag,"Account Not Found - Downloading Numbers result " + result);
				
				m_handler.post(new Runnable() {
					public void run() {
						ConferenceProfileManager profileManager = ConferenceProfileManager.getInstance();
						ConferenceHistory history = new ConferenceHistory();
						m_tmpConferenceProfile = new ConferenceProfile();
						m_tmpConferenceProfile.setConferenceCode(m_conferenceCode);
						tmpProfileName = new Name();
						if (fromCalendar)
							tmpProfileName.setFirstName("Calendar Event");
						else
							tmpProfileName.setFirstName("URL Launch");
						m_tmpConferenceProfile.setName(tmpProfileName);
						// The number falls back in order: local number, then primary toll-free,
						// then primary toll. If all three are null, the profile is saved without a
						// dial-in number.
						String number = UtilityManager.getInstance().getLocalNumber(m_conferenceCode);

						if (number == null) {
							number = UtilityManager.getInstance().getPrimaryTollFreeNumber(m_conferenceCode);
							if (number == null)
								number = UtilityManager.getInstance().getPrimaryTollNumber(m_conferenceCode);
						}
						
						if (number != null) {
							Logger.defaultLogger.log(infoTag, "Account Not Found - Dialin Number is " + number);
							try {
								// Splits at the first space: "+1 555 0100" gives country code "+1"
								// and " 555 0100", which keeps its leading space. With no space,
								// indexOf returns -1, substring throws
								// StringIndexOutOfBoundsException, and the catch stores the whole
								// number with an empty country code.
								String trimPart = number.substring(number.indexOf(" ",0));
								String countryCode = number.substring(0,number.indexOf(" ",0));
								
								Logger.defaultLogger.log(infoTag, "Account Not Found -  trimed Number is " + trimPart);
								Logger.defaultLogger.log(infoTag, "Account Not Found - trimed Country Code  is " + countryCode);
								
								// The label is always the primary toll-free string, even when the
								// local or toll number was chosen.
								String Label = getString(R.string.PHONESprimaryTollFree);
								Phone dialin = new Phone(Label, countryCode,trimPart);
								m_tmpConferenceProfile.setDialInNumber(dialin);
							} catch (StringIndexOutOfBoundsException se) {
								// No space separating a country code
								String Label = getString(R.string.PHONESprimaryTollFree);
								m_tmpConferenceProfile.setDialInNumber(new Phone(Label,"",number));
							}
						}
						
						history.setProfile(m_tmpConferenceProfile);
						long newHistoryID = profileManager.addHistory(history,false);
						
						Logger.defaultLogger.log(infoTag,"Account Not Found - New History ID is " + newHistoryID);
						// verifyDataForJoinMeeting finds this profile through m_historyID when no
						// positive profile ID is set.
						m_historyID = newHistoryID;
						m_verSource = AccountVerificationActivity.VerificationSource.JoinMeeting;
						verifyForJoinMeeting();
					}	
				});				
			}
		});
		
		m_newAccountThread.start();
		m_newAccountOperationKey = UtilityManager.getInstance().addOperation();


	}
	
	
	/**
	 * Revalidates the stored moderator account on a worker with verifyDataForStartMeeting. Result
	 * 17 does nothing and listed errors open dialogs. Any other non-null result, codes of 5 and
	 * above included, copies the server's feature flags, colors and logo into the account, saves
	 * it, then opens TabsActivity and finishes. A null response just finishes.
	 */
	private void verifyRendavoAccountForMusicOnHold() {
		Logger.defaultLogger.log(verInfoTag, "Now in verifyRendavoAccountForMusicOnHold");
		m_oldAccountThread = new Thread(new Runnable() {
			public void run() {
				final ValidationManagerResponse response = verifyDataForStartMeeting();

				m_handler.post(new Runnable() {
					public void run() {

						boolean updateStatus = UtilityManager.getInstance()
								.checkAndRemoveOperation(
										m_oldAccountOperationKey);
						if (updateStatus == false)
							return;

						if (response != null
								&& response.getValidationResult() == 17) {
							// nothing further to do for this result
						} else if (response != null
								&& response.getValidationResult() == 12) { // client unsupported
							onCreateDialog(DIALOG_BAD_CLIENT_ID);
						} else if (response != null
								&& response.getValidationResult() == 15) { // res account not supported
							onCreateDialog(DIALOG_BAD_ACCOUNT_ID);
						} else if (response != null
								&& response.getValidationResult() == 16) { // Session timeout
							onCreateDialog(DIALOG_TIMEOUT_ID);
						} else if (response != null
								&& response.getValidationResult() == 8) { // Locked account
							onCreateDialog(DIALOG_LOCKED_ID);
						} else if (response != null
								&& response.getValidationResult() == 6) {
							onCreateDialog(DIALOG_NO_CONNECTION_ID);

						} else if (response != null) {
							RendavoAccount account = getRendavoAccount();

							account.setDualPasscodeEnabledFlag(response
									.getDualPasscodeEnabled());
							account.setSecurityEnabled(response
									.getSecurityEnabled());
							account.setPacRequired(response.getPhonePacEnabled());
							account.setPac2Required(response
									.getPhonePac2Enabled());
							account.setPasswordRequired(response
									.getPasswordRequired());
							account.setWifiRequired(response.getWifiRequired());
							account.setBackgroundColor(response.getBackgroundColor());
							account.setLogoPath(response.getLogoPath());
							account.setVoipEnabledFlag(response.getVoipEnabled());
							account.setBrandingEnabled(response.getBrandingEnabled());
							Log.i("DEBUG", "Editing account!");
							AccountManager.getInstance().editAccount(account);
							LoggerUtils.logEntryMethod(account.getConferenceID(), "from waiting room");
							Intent intent = new Intent(
									AccountVerificationActivity.this,
									TabsActivity.class);
							// TabsActivity receives the MusicOnHold ordinal as its source.
							intent.putExtra(VERIFICATION_SOURCE,
									m_verSource.ordinal());
							startActivity(intent);
							finish();
						} else
							finish();

					}
				});
			}
		});

		m_oldAccountThread.start();
		m_oldAccountOperationKey = UtilityManager.getInstance()
				.addOperation();
		
	}
	
	/**
	 * Chooses where the code comes from. A non-negative instance ID takes the code from that
	 * Meeting; otherwise m_conferenceCode is used. When no stored account matches the code, the
	 * active account is returned instead.
	 */
	private RendavoAccount getRendavoAccount() {
		if (m_instanceID >= 0) {
			Meeting currMeeting = new Meeting(m_instanceID);
			String confCode = currMeeting.getConferenceCode();
			RendavoAccount account = AccountManager.getInstance()
					.getAccountMatching(confCode);
			if (account == null) {
				// Account is not in device list, try using the currently
				// active account
				account = AccountManager.getInstance().getActiveAccount();
			}
			return account;
		} else {
			RendavoAccount account = AccountManager.getInstance()
					.getAccountMatching(m_conferenceCode);
			if (account == null) {
				// Account is not in device list, try using the currently
				// active account
				account = AccountManager.getInstance().getActiveAccount();
			}
			return account;
		}
	}
	
	/**
	 * Validates the stored account as leader on a worker. A result below 5 refreshes the account's
	 * server-side flags, colors and logo and saves them before the StartJoinMeetingActivity intent
	 * is built. Result 17 does nothing and listed errors open dialogs. All other results open
	 * DIALOG_WEST_ID, including a null response when no account is found.
	 */
	private void verifyRendavoAccountForStartMeeting() {
		Logger.defaultLogger.log(verInfoTag, "Now in verifyRendavoAccountForStartMeeting");
		m_oldAccountThread = new Thread(new Runnable() {
			public void run() {
				final ValidationManagerResponse response = verifyDataForStartMeeting();

				m_handler.post(new Runnable() {
					public void run() {

						boolean updateStatus = UtilityManager.getInstance()
								.checkAndRemoveOperation(
										m_oldAccountOperationKey);
						if (updateStatus == false)
							return;

						if (response != null
								&& response.getValidationResult() == 17) {
							// nothing further to do for this result
						} else if (response != null
								&& response.getValidationResult() == 12) { // client unsupported
							onCreateDialog(DIALOG_BAD_CLIENT_ID);
						} else if (response != null
								&& response.getValidationResult() == 15) { // res account not supported
							onCreateDialog(DIALOG_BAD_ACCOUNT_ID);
						} else if (response != null
								&& response.getValidationResult() == 16) { // Session timeout
							onCreateDialog(DIALOG_TIMEOUT_ID);
						} else if (response != null
								&& response.getValidationResult() == 8) { // Locked account
							onCreateDialog(DIALOG_LOCKED_ID);
						} else if (response != null
								&& response.getValidationResult() == 6) {
							onCreateDialog(DIALOG_NO_CONNECTION_ID);
						} else if (response != null
								&& response.getValidationResult() < 5) {
							boolean allowDialOut = response.isDialOutEnabled();
							boolean allowVoip = response.isVoipEnabled();
					
							RendavoAccount current = getRendavoAccount();
							current.setDualPasscodeEnabledFlag(response
									.getDualPasscodeEnabled());
							current.setSecurityEnabled(response
									.getSecurityEnabled());
							current.setPacRequired(response
									.getPhonePacEnabled());
							current.setPac2Required(response
									.getPhonePac2Enabled());
							current.setPasswordRequired(response
									.getPasswordRequired());
							current.setWifiRequired(response.getWifiRequired());
							current.setBackgroundColor(response.getBackgroundColor());
							current.setLogoPath(response.getLogoPath());
							current.setVoipEnabledFlag(response.getVoipEnabled());
							current.setBrandingEnabled(response.getBrandingEnabled());
							AccountManager.getInstance()
									.editAccount(current);
							// Example: with the account's call-me on and the server's dial-out
							// off, this gives false, so the meeting screen gets no call-me token.
							if (current.getCallMeFlag() && allowDialOut) {
								m_callMeAndToken = true;
								
							} else
								m_callMeAndToken = false;
							

							final Intent intent = new Intent(
									AccountVerificationActivity.this,
									StartJoinMeetingActivity.class);
							intent.putExtra("com.rendavo.android.mobileassistant.billrefid",
									m_billingRefId);
							intent.putExtra("com.rendavo.android.mobileassistant.billrefid2",
									m_billingRefId2);
							intent.putExtra("com.rendavo.android.mobileassistant.securitycode",
									m_securityCode);
							if (m_verSource == VerificationSource.StartMeeting)
								intent.putExtra(
										"com.rendavo.android.mobileassistant.instanceid",
										m_instanceID);
							intent.putExtra(VERIFICATION_SOURCE,
									m_verSource.ordinal());
							intent.putExtra(VERIFICATION_TOKEN_RESULT,
									m_callMeAndToken);
						
							if(allowVoip){
								m_intent = intent;
								if(locationPermitted){
									final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
									// Look up the shared preferences for this app
									SharedPreferences s_prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
									// Set once the user has been sent to the location settings
									long locClicked = s_prefs.getLong("location.clicked", 0);
									Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> location.clicked {0}", locClicked);
							
									Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> GPS enabled {0}", manager.isProviderEnabled(LocationManager.GPS_PROVIDER));
									Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> Network enabled {0}", manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
									Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> passive enabled {0}", manager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER));	
							
									if(locClicked > 0 && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
											&& !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
										Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> skipping check");
										intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
										startActivity(intent);
										return;
									}
									// Example: the user tapped Yes, enabled GPS in settings and
									// came back. The flag is 1 but GPS is on, so neither test
									// matches; the location check runs and the flag is reset.
									if(locClicked == 0 
											&& !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
											&& !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
										Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> showing dialog");
										onCreateDialog(LOCATION_ID);
									} else {
										Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> location check starting");
										boolean locCheckRequired = LocationUtil.isLocationCheckRequired();
										LocationUtil.EVerificationResult locCheckResult = LocationUtil.getLastCheckResult();
																		
										if(!locCheckRequired && locCheckResult != LocationUtil.EVerificationResult.LU_noLocation){
											Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> location check not required");
											// reset the location prompt flag
											intent.putExtra(VERIFICATION_VOIP_ALLOWED, locCheckResult.ordinal());
											SharedPreferences.Editor editor = s_prefs.edit();
											editor.remove( "location.clicked" );
											editor.putLong( "location.clicked", 0 );
											editor.commit();
											startActivity(intent);
										} else {
											Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> location check starting");
											LocationUtil lu = new LocationUtil();
											lu.verifyLocationForVoipServices(new LocationUtil.LocationUtilListener() {
												@Override
												public void onLocationUtilResult(LocationUtil.EVerificationResult result,
														boolean phase1FailedVal,
														boolean phase2FailedVal,
														String providerVal) {
													
													String s1 = "phase 1: " + phase1FailedVal;
													String s2 = " phase 2: " + phase2FailedVal;
													String s3 = " provider: " + providerVal;
													String outputVal = "Error Codes - "+s1+s2+s3;
													Logger.defaultLogger.log("mm.location.debug", outputVal );
																											
													
													Logger.defaultLogger.log("mm.location.debug", ""+result);
													intent.putExtra(VERIFICATION_VOIP_ALLOWED, result.ordinal());
													intent.putExtra("phase1", phase1FailedVal);
													intent.putExtra("phase2", phase2FailedVal);
													intent.putExtra("provider", providerVal);
													// reset the location prompt flag
													SharedPreferences s_prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
													SharedPreferences.Editor editor = s_prefs.edit();
													editor.remove( "location.clicked" );
													editor.putLong( "location.clicked", 0 );
													editor.commit();
													
													startActivity(intent);

												}}, false);
										}
									}
								} else {
									Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> location not enabled skipping check");
									intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
									startActivity(intent);
								}
							} else {
								Logger.defaultLogger.log(verInfoTag, "verifyRendavoAccountForStartMeeting  --> voip not enabled skipping check");
								intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
								startActivity(intent);
							}
						
						} else {
							onCreateDialog(DIALOG_WEST_ID);
						}

					}
				});
			}
		});

		m_oldAccountThread.start();
		m_oldAccountOperationKey = UtilityManager.getInstance()
				.addOperation();
	}

	/**
	 * Validates as a participant. Unlike the leader flow, it accepts results up to and including 5
	 * and uses the user-level call-me flag rather than an account's. Result 9 goes to
	 * DIALOG_BAD_CRED_PART_ID, and every other unlisted case, null included, goes to
	 * DIALOG_NO_TOKEN_ID. Example: result 5 opens the meeting here but opens DIALOG_WEST_ID in the
	 * start-meeting flow.
	 */
	private void verifyForJoinMeeting() {
		Logger.defaultLogger.log(verInfoTag, "Now in verifyDataForJoinMeeting");
		m_oldAccountThread = new Thread(new Runnable() {
			public void run() {
				final ValidationManagerResponse response = verifyDataForJoinMeeting();
				m_handler.post(new Runnable() {
					public void run() {

						boolean updateStatus = UtilityManager.getInstance()
								.checkAndRemoveOperation(
										m_oldAccountOperationKey);
						if (updateStatus == false)
							return;

						// The user-level call-me flag is read on the main thread once the result
						// arrives.
						UserManager um = UserManager.getInstance();
						boolean userCallMeFlag = um.getUserCallMeFag();

						if (response != null
								&& response.getValidationResult() == 12) { // client unsupported
							onCreateDialog(DIALOG_BAD_CLIENT_ID);
						} else if (response != null
								&& response.getValidationResult() == 15) { // res account not supported
							onCreateDialog(DIALOG_BAD_ACCOUNT_ID);
						} else if (response != null
								&& response.getValidationResult() == 16) { // Session timeout
							onCreateDialog(DIALOG_TIMEOUT_ID);
						} else if (response != null
								&& response.getValidationResult() == 6) { // no connection
							onCreateDialog(DIALOG_NO_CONNECTION_ID);
						} else if (response != null
								&& response.getValidationResult() <= 5) {
							boolean allowDialOut = response.isDialOutEnabled();
							boolean allowVoip = response.isVoipEnabled();
							if (userCallMeFlag && allowDialOut){
								m_callMeAndToken = true;
							}else			
								m_callMeAndToken = false;
						
							final Intent intent = new Intent(
									AccountVerificationActivity.this,
									StartJoinMeetingActivity.class);
							// Only one identifier is sent: the first positive one among profile,
							// history and instance IDs. This is the same order
							// verifyDataForJoinMeeting used to find the profile.
							if (m_verSource == VerificationSource.JoinMeeting) {
								if (m_profileID > 0)
									intent.putExtra(
											"com.rendavo.android.mobileassistant.profileid",
											m_profileID);
								else if (m_historyID > 0)
									intent.putExtra(
											"com.rendavo.android.mobileassistant.historyid",
											m_historyID);
								else if (m_instanceID > 0)
									intent.putExtra(
											"com.rendavo.android.mobileassistant.instanceid",
											m_instanceID);
							}
							intent.putExtra(VERIFICATION_SOURCE,
									m_verSource.ordinal());
							intent.putExtra(VERIFICATION_TOKEN_RESULT,
									m_callMeAndToken);
							// Same location step as the other meeting flows, but this copy does
							// not log its branches.
							if(allowVoip){
								m_intent = intent;
								if(locationPermitted){
									final LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
									// Look up the shared preferences for this app
									SharedPreferences s_prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
									// Set once the user has been sent to the location settings
									long locClicked = s_prefs.getLong("location.clicked", 0);
									
								
									if(locClicked > 0 && !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
											&& !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
										
										intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
										startActivity(intent);
										return;
									}
									if(locClicked == 0 
											&& !manager.isProviderEnabled( LocationManager.GPS_PROVIDER )
											&& !manager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ){
										
										onCreateDialog(LOCATION_ID);
									} else {
										
										boolean locCheckRequired = LocationUtil.isLocationCheckRequired();
										LocationUtil.EVerificationResult locCheckResult = LocationUtil.getLastCheckResult();
																		
										if(!locCheckRequired && locCheckResult != LocationUtil.EVerificationResult.LU_noLocation){
											
											// reset the location prompt flag
											intent.putExtra(VERIFICATION_VOIP_ALLOWED, locCheckResult.ordinal());
											SharedPreferences.Editor editor = s_prefs.edit();
											editor.remove( "location.clicked" );
											editor.putLong( "location.clicked", 0 );
											editor.commit();
											startActivity(intent);
										} else {
											
											LocationUtil lu = new LocationUtil();
											lu.verifyLocationForVoipServices(new LocationUtil.LocationUtilListener() {
												@Override
												public void onLocationUtilResult(LocationUtil.EVerificationResult result,
														boolean phase1FailedVal,
														boolean phase2FailedVal,
														String providerVal) {
													
													String s1 = "phase 1: " + phase1FailedVal;
													String s2 = " phase 2: " + phase2FailedVal;
													String s3 = " provider: " + providerVal;
													String outputVal = "Error Codes - "+s1+s2+s3;
													Logger.defaultLogger.log("mm.location.debug", outputVal );
																											
													
													Logger.defaultLogger.log("mm.location.debug", ""+result);
													intent.putExtra(VERIFICATION_VOIP_ALLOWED, result.ordinal());
													intent.putExtra("phase1", phase1FailedVal);
													intent.putExtra("phase2", phase2FailedVal);
													intent.putExtra("provider", providerVal);
													// reset the location prompt flag
													SharedPreferences s_prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
													SharedPreferences.Editor editor = s_prefs.edit();
													editor.remove( "location.clicked" );
													editor.putLong( "location.clicked", 0 );
													editor.commit();
													
													startActivity(intent);

												}}, false);
										}
									}
								} else {
									Logger.defaultLogger.log(verInfoTag, "verifyForJoinMeeting  --> location not enabled skipping check");
									intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
									startActivity(intent);
								}
							} else {
								Logger.defaultLogger.log(verInfoTag, "verifyForJoinMeeting  --> voip not enabled skipping check");
								intent.putExtra(VERIFICATION_VOIP_ALLOWED, -1);
								startActivity(intent);
							}

						} else if (response != null
								&& response.getValidationResult() == 9)
							onCreateDialog(DIALOG_BAD_CRED_PART_ID);
						else
							onCreateDialog(DIALOG_NO_TOKEN_ID);
					}
				});
			}
		});

		m_oldAccountThread.start();
		m_oldAccountOperationKey = UtilityManager.getInstance()
				.addOperation();
	}

	/**
	 * Runs on the add-account worker. It validates code and PIN as moderator, normalises the
	 * result and derives the call-me and push settings. On success it stores the account and makes
	 * it active. The normalised code is returned for the result switch.
	 */
	protected int verifyAccount() {
		ValidationManager validationManager = ValidationManager.getInstance();
		ValidationManagerResponse response = validationManager
				.validateModerator(m_conferenceCode, m_leaderPin, true,
						m_pushNotificationsFlag, true, true, null);
		long callResult = response.getValidationResult();
		Logger.defaultLogger.log(verInfoTag, "Validate Result: " + String.valueOf(callResult));
		Logger.defaultLogger.log(verInfoTag, "response call me flag: " + String.valueOf(response.getDialOutEnabled()));
		Logger.defaultLogger.log(verInfoTag,
				"selected call me flag: " + String.valueOf(m_callMeFlag));

		boolean allowDialOut;
		// Collapses the success variants. Exactly 2 turns push off and allows dial-out. Values 1,
		// 3 and 4 become 1, with push on and dial-out off. Zero and everything else keep the
		// server's code and dial-out value. Example: server 4 with the user's call-me on gives
		// callResult 1 with call-me off.
		if (callResult > 1 && callResult < 3) { // suppressing push
			// notifications

			m_pushNotificationsFlag = false;
			callResult = 2;
			allowDialOut = true;
		} else if (callResult > 0 && callResult < 5) { // suppressing call me
			// feature

			m_pushNotificationsFlag = true;
			callResult = 1;
			allowDialOut = false;
		} else {
			allowDialOut = response.getDialOutEnabled();
		}

		// Call me is only enabled when both dial out and the user's choice allow it
		boolean accountCallMeFlag;
		if (allowDialOut && m_callMeFlag)
			accountCallMeFlag = true;
		else
			accountCallMeFlag = false;

		Logger.defaultLogger.log(verInfoTag, "Account Call Me Setting = "
				+ String.valueOf(accountCallMeFlag));
		Logger.defaultLogger.log(verInfoTag, "Account Push Notification Setting = "
				+ String.valueOf(m_pushNotificationsFlag));

		// Any normalised result below 5, including 0 and negative values, builds and stores the
		// account.
		if (callResult < 5) {
			RendavoAccount account = new RendavoAccount();
			account.setConferenceID(response.getConfCode());
			account.setOwnerID(response.getOwnerId());
			account.setPin(response.getPassword());
			account.setCallMeFlag(accountCallMeFlag);
			account.setPushEnabledFlag(m_pushNotificationsFlag);
			account.setDualPasscodeEnabledFlag(response
					.getDualPasscodeEnabled());
			account.setSecurityEnabled(response.getSecurityEnabled());
			account.setPacRequired(response.getPhonePacEnabled());
			account.setPac2Required(response.getPhonePac2Enabled());
			account.setPasswordRequired(response.getPasswordRequired());
			account.setWifiRequired(response.getWifiRequired());
			account.setBackgroundColor(response.getBackgroundColor());
			account.setLogoPath(response.getLogoPath());
			account.setName(new Name(response.getFName(), response.getLName()));
			account.setVoipEnabledFlag(response.getVoipEnabled());
			account.setBrandingEnabled(response.getBrandingEnabled());
			account.setIsUniqueCode(response.getIsUniqueID());
			
			 AccountManager accountManager = AccountManager.getInstance();
			 long addResult = accountManager.addAccount(account);
					
			 Logger.defaultLogger.log(verInfoTag, "Add Account Result: " + String.valueOf(addResult));

			 // A positive addAccount result counts as success, and the calendar is flagged for a
			 // full update. A result of -1 is handled as a clash on conference code. Other
			 // non-positive values store nothing further.
			 if (addResult > 0) {
				 accountManager.setActiveAccount(account.getID());

				 // Now that we're all complete, tell the calendar it has changes
				 CalendarManager.getInstance().flagFullUpdate();
			 } else if (addResult == -1) {
				 // An existing account that already has a PIN turns the result into 13, which
				 // shows the duplicate dialog. If no account is found, the original result is
				 // returned.
				 RendavoAccount dup = accountManager
						.findAccountByConferenceCode(account.getConferenceID());
				 // DO we have an account with the same conf code
				 // Does it have a password already... then we will not allow it
				 if (dup != null && dup.hasPin()) {
					Logger.defaultLogger.log(verInfoTag, "Add Account Failed -- Duplicate");
					callResult = 13;
				} else if (dup != null) {
					// We can only have one, so lets replace it
					Logger.defaultLogger.log(verInfoTag, "Add Account Failed -- Editing Current");
					// The new account takes the existing one's ID, so editAccount replaces that
					// record instead of adding a second.
					account.setID(dup.getID());
					accountManager.editAccount(account);
					accountManager.setActiveAccount(account.getID());
					
		  			 // Now that we're all complete, tell the calendar it has changes
					CalendarManager.getInstance().flagFullUpdate();

				}
			}
		}

		return (int) callResult;
	}

	/**
	 * Runs on the edit worker. If the user turned push off on an account that has it on, push
	 * registration is removed first; a failure is only logged and the edit goes on. The stored
	 * data for the code is then removed, the new PIN and push choice are validated as moderator,
	 * and the response is returned as is.
	 */
	private ValidationManagerResponse verifyDataForEditAccount() {
		// update edited account
		AccountManager accountManager = AccountManager.getInstance();
		RendavoAccount acctToEdit = accountManager
				.getAccountMatching(m_conferenceCode);

		if ((acctToEdit != null) && 
				!m_pushNotificationsFlag && acctToEdit.getPushEnabledFlag()) {
			
			boolean hasRemovalSuceeded = PushManager.removePushNotifications(
					AccountVerificationActivity.this, m_conferenceCode);
			if (hasRemovalSuceeded == false) {
				Logger.defaultLogger.log("DEBUG_TAGS", "we were unable to remove push notifications from account: {0}",
						m_conferenceCode);
			}

		}

		ValidationManager vm = ValidationManager.getInstance();
		vm.removeStoredAccountData(m_conferenceCode);

		return vm.validateModerator(

		m_conferenceCode, m_leaderPin, true, m_pushNotificationsFlag, true,
				true, null);

	}

	/**
	 * Participant check for a favorite. The second argument is true here and false in
	 * verifyDataForJoinMeeting.
	 */
	private ValidationManagerResponse verifyDataForAddFavorite() {
		return ValidationManager.getInstance()
				.validateParticipant(m_conferenceCode, true);
	}

	/**
	 * Returns null when no account can be chosen, and each caller sends that to its null branch.
	 * Otherwise it makes the account active, then validates with its stored PIN and push set to
	 * false.
	 */
	private ValidationManagerResponse verifyDataForStartMeeting() {
		ValidationManagerResponse response = null;
		RendavoAccount account = getRendavoAccount();
		if (account != null) {
			Logger.defaultLogger.log(verInfoTag, "Leader Validation Started");

			String confCode = account.getConferenceID();
			String leaderPin = account.getPin();

			Logger.defaultLogger.log(verInfoTag, "ConfCode = " + confCode);

			AccountManager.getInstance().setActiveAccount(account.getID());

			ValidationManager validationManager = ValidationManager
					.getInstance();

			AppUtils.hasWifiOrMobileDataConnection(AccountVerificationActivity.this);
			response = validationManager.validateModerator(confCode, leaderPin,
					true, false, true, true, null);
		}

		return response;
	}

	/**
	 * Finds the profile to join: by profile ID, then history ID, then the instance's join account,
	 * each only when the ID is positive. If none is found, it builds a profile from the meeting
	 * event's code. An empty code, or no profile at all, returns null. On success,
	 * m_conferenceCode is updated to the code being joined.
	 */
	private ValidationManagerResponse verifyDataForJoinMeeting() {
		ValidationManagerResponse response = null;
		Logger.defaultLogger.log(verInfoTag, "Ordinal Validation Started");

		// Built from m_instanceID even when that is -1; it is used only for the instance-join and
		// event fallbacks.
		Meeting instance = new Meeting(m_instanceID);
		ConferenceProfile currProfile = null;
		ConferenceProfileManager manager = ConferenceProfileManager.getInstance();
		manager.getProfiles("");
		
		if (m_profileID > 0)
			currProfile = manager.getProfileByIdFromCache(m_profileID);
		else if (m_historyID > 0) {
			ConferenceHistory hist = manager.getHistoryById(m_historyID);

			if (hist != null)
				currProfile = hist.getProfile();
		} else if (m_instanceID > 0) {
			currProfile = instance.getJoinAccount();
		}

		if (currProfile == null) {
			m_conferenceCode = instance.getEvent().getConferenceCode();

			if (m_conferenceCode != null) {
				currProfile = new ConferenceProfile();
				currProfile.setConferenceCode(m_conferenceCode);
			}
		}

		if (currProfile != null) {
			String confCode = currProfile.getConferenceCode();
			Logger.defaultLogger.log(verInfoTag, "ConfCode = " + confCode);

			if (!confCode.isEmpty()) {
				m_conferenceCode = confCode;

				ValidationManager validationManager = ValidationManager
						.getInstance();

				response = validationManager.validateParticipant(confCode,
						false);
			}
		}

		return response;
	}

	/**
	 * Resolves the entered code against the unique codes held per account. getUniqueCodesList maps
	 * an account's conference ID to web-room keys, and each web room maps codes to values.
	 * getMatchingUniqueRoom gives the reservation value that is sent with validation. The
	 * account's own code and PIN are validated with that value, and the conference code in the
	 * response picks which account becomes active.
	 */
	private ValidationManagerResponse verifyDataForUniqueCode() {
		AccountManager accountManager = AccountManager.getInstance();
		TreeSet<RendavoAccount> allAccounts = accountManager
				.getAllAccounts();
		
		UtilityManager util = UtilityManager.getInstance();
		
		Map<String, HashMap<String, HashMap<String, String>>> allCodesAllAccounts = UtilityManager.getUniqueCodesList();
		if (!allCodesAllAccounts.isEmpty()) {		
			Logger.defaultLogger.log("mm.*.debug", "dynamic list: {0}", allCodesAllAccounts.toString());
		}

		String updatedReservationCodes = util.getMatchingUniqueRoom(m_conferenceCode);
		
		if (!allCodesAllAccounts.isEmpty()) {	
			Iterator<RendavoAccount> iterator = allAccounts.iterator();
			// Only the first stored account is checked
			if (iterator.hasNext()) {
				RendavoAccount currentAcct = iterator.next();
		
				if (allCodesAllAccounts.containsKey(currentAcct.getConferenceID())) {
					String leaderPin;
					String confCode = currentAcct.getConferenceID();
					leaderPin = currentAcct.getPin();
					HashMap<String, HashMap<String, String>> allWebRoomsUniqueCodes = allCodesAllAccounts.get(confCode);
					// This loop only logs each web room and stops when one holds the resolved
					// code; it does not change what is validated.
					for (String webroomKey : allWebRoomsUniqueCodes.keySet()) {
						Logger.defaultLogger.log(verInfoTag, "found webroom key ... {0}", webroomKey);
						HashMap<String, String> currWebRoomUniqueCodes = allWebRoomsUniqueCodes.get(webroomKey);
						Logger.defaultLogger.log(verInfoTag, "found webroom ... {0}", currWebRoomUniqueCodes.toString());
						if (currWebRoomUniqueCodes.containsKey(updatedReservationCodes))
								break;
					}

					ValidationManager validationManager = ValidationManager.getInstance();
					ValidationManagerResponse verifyResponse = validationManager
							.validateModerator(confCode, leaderPin,
									true, false, true, true, updatedReservationCodes);

					long verifyResult = verifyResponse.getValidationResult();
					boolean accountCallMeFlag;
					// Same normalisation as verifyAccount except for call-me. Result 2 sets
					// call-me true and stays 2; 1, 3 and 4 set it false and become 1; other values
					// take the server's dial-out flag.
					if (verifyResult > 1 && verifyResult < 3) {
						accountCallMeFlag = true;
						verifyResult = 2;
					} else if (verifyResult > 0 && verifyResult < 5) {
						accountCallMeFlag = false;
						verifyResult = 1;
					} else {
						accountCallMeFlag = verifyResponse
							.getDialOutEnabled();
					}
					
					// A result of 5 or more skips the return below and falls through to the new
					// response at the end, so the caller never sees the server's error code.
					if (verifyResult < 5) {
						
						RendavoAccount matchedAccount = AccountManager
								.getInstance().getAccountMatching(
										verifyResponse.getConfCode());
						
						// An account already stored for the returned conference code just becomes
						// active. Otherwise a new account, named with the uniqueConferenceCode
						// string, is built from the response.
						if (matchedAccount != null) {
							// use the characteristics of this account
							AccountManager.getInstance()
								.setActiveAccount(matchedAccount.getID());
						} else {
							// Not on the device 
							RendavoAccount account = new RendavoAccount();
							account.setConferenceID(verifyResponse
									.getConfCode());
							account.setOwnerID(verifyResponse.getOwnerId());
							account.setPin(verifyResponse.getPassword());
							account.setCallMeFlag(accountCallMeFlag);
							account.setDualPasscodeEnabledFlag(verifyResponse
									.getDualPasscodeEnabled());
							account.setSecurityEnabled(verifyResponse
									.getSecurityEnabled());
							account.setPacRequired(verifyResponse
									.getPhonePacEnabled());
							account.setPac2Required(verifyResponse
									.getPhonePac2Enabled());
							account.setPasswordRequired(verifyResponse
									.getPasswordRequired());
							account.setWifiRequired(verifyResponse
									.getWifiRequired());
							account.setBackgroundColor(verifyResponse.getBackgroundColor());
							account.setLogoPath(verifyResponse.getLogoPath());
							account.setName(new Name(AppClass.getContext()
									.getString(R.string.uniqueConferenceCode),
									""));
							account.setVoipEnabledFlag(verifyResponse.getVoipEnabled());
							account.setBrandingEnabled(verifyResponse
									.getBrandingEnabled());
							account.setIsUniqueCode(verifyResponse.getIsUniqueID());
							String staticCode = verifyResponse.getStaticID();
							// The dial-in number is looked up by the response's static ID, not the
							// entered code. An empty string leaves the account without one.
							String dialNumber = util.getPrimaryTollNumber(staticCode);
							if (!"".equals(dialNumber)) {
								Phone dialInNumber = new Phone();
								dialInNumber.setLabel("Primary Toll");
								dialInNumber.setNumber(dialNumber);
								account.setDialInNumber(dialInNumber);
							} 

							long addResult = accountManager
									.addAccount(account);
							// Only a positive add result makes the new account active, and the
							// response is returned whatever the add result was.
							if (addResult > 0) {
								accountManager
										.setActiveAccount(account.getID());
							}

							Logger.defaultLogger.log(verInfoTag,
									"Add Account Result: "
											+ String.valueOf(addResult));
							Logger.defaultLogger.log(verInfoTag, 
									"Add Account PIN set: "
											+ String.valueOf(account.getPin() != null));
						}
						return verifyResponse;
					}
					
				}

			}
		}
		
		// Returned when the code list is empty, when the first account has no unique codes, or
		// when validation failed. Its fields are whatever the constructor sets.
		return new ValidationManagerResponse();
				
		
	}

	/**
	 * Each call builds and immediately shows a new alert for the ID and returns it; nothing is
	 * cached. It returns null once the activity is finishing, so a result posted after finish()
	 * shows nothing. Unknown IDs and LOCATION_ID, which shows its alert without assigning
	 * alertDlg, also return null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {	
		if (isFinishing())
			return null;
		AlertDialog alertDlg = null;
	
		switch (id) {
		case DIALOG_BAD_CRED_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Retry sends the user back to AddAccountActivity to enter credentials again. Both
			// buttons finish this activity.
			builder.setMessage(getString(R.string.invaildCreds))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNretry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											AddAccountActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_INVALID_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Edit opens EditAccountActivity for the account found by m_conferenceCode. Cancel
			// finishes and returns to the tabs.
			builder.setMessage(getString(R.string.invaildCreds))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNedit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											EditAccountActivity.class);
									intent.putExtra(
											"com.rendavo.android.mobileassistant.account_id",
											AccountManager.getInstance().findAccountByConferenceCode(m_conferenceCode).getID());
									startActivity(intent);
								}

							})
					.setNegativeButton(getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case ERROR_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// OK only dismisses the alert, and the activity stays on its waiting screen.
			builder.setMessage(
					getString(R.string.ErrorAccountValidateChanges))
					.setCancelable(false)
					.setNegativeButton(
							getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_LOCKED_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Back finishes and opens the tabs. Contact Support opens the tabs with "goto_support"
			// and leaves this activity running.
			builder.setMessage(getString(R.string.lockedAcctError))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNback),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.contactSupport),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									intent.putExtra("com.rendavo.android.mobileassistant.goto_support", true);
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_WEST_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// OK cancels the alert and opens the tabs without finishing this activity.
			builder.setMessage(getString(R.string.ErrorServerResponse))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_TIMEOUT_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Dial In skips verification and opens StartJoinMeetingActivity directly. StartMeeting
			// sends the instance ID; other sources send the profile ID when it is positive,
			// otherwise the history ID. The token is false, and "from_dialog" marks this path. The
			// no-token and no-connection dialogs use the same button.
			builder.setMessage(getString(R.string.InternetTimedOut))
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.DialIn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											StartJoinMeetingActivity.class);
									if (m_verSource == VerificationSource.StartMeeting)
										intent.putExtra(
												"com.rendavo.android.mobileassistant.instanceid",
												m_instanceID);
									else if (m_profileID > 0)
										intent.putExtra(
												"com.rendavo.android.mobileassistant.profileid",
												m_profileID);
									else
										intent.putExtra(
												"com.rendavo.android.mobileassistant.historyid",
												m_historyID);
									intent.putExtra(VERIFICATION_SOURCE,
											m_verSource.ordinal());
									intent.putExtra(VERIFICATION_TOKEN_RESULT,
											false);
									intent.putExtra(
											"com.rendavo.android.mobileassistant.from_dialog",
											true);
									startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_NO_TOKEN_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.callMeUnavailable));
			builder.setMessage(getString(R.string.callMeError))
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.DialIn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											StartJoinMeetingActivity.class);
									if (m_verSource == VerificationSource.StartMeeting)
										intent.putExtra(
												"com.rendavo.android.mobileassistant.instanceid",
												m_instanceID);
									else if (m_profileID > 0)
										intent.putExtra(
												"com.rendavo.android.mobileassistant.profileid",
												m_profileID);
									else
										intent.putExtra(
												"com.rendavo.android.mobileassistant.historyid",
												m_historyID);
									intent.putExtra(VERIFICATION_SOURCE,
											m_verSource.ordinal());
									intent.putExtra(VERIFICATION_TOKEN_RESULT,
											false);
									intent.putExtra(
											"com.rendavo.android.mobileassistant.from_dialog",
											true);
									startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.BTNretry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Retry opens the tabs; it does not rerun validation or finish
									// this activity.
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_BAD_CRED_PART_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Edit only returns to the tabs. Cancel finishes and removes the profile cached under
			// m_profileID.
			builder.setMessage(getString(R.string.invaildCredsFavorite))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNedit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}

							})
					.setNegativeButton(getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
									ConferenceProfileManager manager = ConferenceProfileManager.getInstance();
									manager.removeProfile(manager.getProfileByIdFromCache(m_profileID));
									dialog.cancel();
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_NO_CONNECTION_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.ErrorConnectionProblem));
			// Dial In works as in the timeout dialog, and OK opens the tabs without finishing.
			builder.setMessage(getString(R.string.networkProblemMessage))
					.setCancelable(false)
					.setPositiveButton(
							getString(R.string.DialIn),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											StartJoinMeetingActivity.class);
									if (m_verSource == VerificationSource.StartMeeting)
										intent.putExtra(
												"com.rendavo.android.mobileassistant.instanceid",
												m_instanceID);
									else if (m_profileID > 0)
										intent.putExtra(
												"com.rendavo.android.mobileassistant.profileid",
												m_profileID);
									else
										intent.putExtra(
												"com.rendavo.android.mobileassistant.historyid",
												m_historyID);
									intent.putExtra(VERIFICATION_SOURCE,
											m_verSource.ordinal());
									intent.putExtra(VERIFICATION_TOKEN_RESULT,
											false);
									intent.putExtra(
											"com.rendavo.android.mobileassistant.from_dialog",
											true);
									startActivity(intent);
								}
							})
					.setNegativeButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									Intent intent = new Intent(
											AccountVerificationActivity.this,
											TabsActivity.class);
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_BAD_CLIENT_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.notSupportedMessage))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									ValidationManagerResponse response = ValidationManager
											.getInstance()
											.getLastValidationResponse();
									m_storeUrl = response.getStoreUrl();
									if (!m_storeUrl.startsWith("http"))
										m_storeUrl = "https://"
												+ response.getStoreUrl();
									RequestParameters param = new RequestParameters(
											AccountVerificationActivity.this);
									String version = param.getClientVer();
									String os = param.getOSName()
											.toLowerCase(Locale.getDefault());
									String storeLink = m_storeUrl + "&os=" + os + "&clientversion="
											+ version;
									finish();
									Intent intent = new Intent(
											Intent.ACTION_VIEW);
									intent.setData(Uri
											.parse(storeLink));
									startActivity(intent);
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		case DIALOG_BAD_ACCOUNT_ID: {
			String message = "";

			// Participant sources get a single OK button. Leader sources get the leader message
			// with Cancel and Contact Support, and Contact Support leaves this activity open.
			if (m_verSource == VerificationSource.JoinMeeting
					|| m_verSource == VerificationSource.FavoriteAccount) {
				message = String.format(getString(R.string.resPlusError),
						getString(R.string.app_name));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
						.setTitle(getString(R.string.AccountNotSupported))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.BTNok),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
										Intent intent = new Intent(
												AccountVerificationActivity.this,
												TabsActivity.class);
										startActivity(intent);
									}
								});
				alertDlg = builder.create();
				alertDlg.show();
			} else {
				message = String.format(getString(R.string.resPlusErrorLeader),
						getString(R.string.app_name));
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message)
						.setTitle(getString(R.string.AccountNotSupported))
						.setCancelable(false)
						.setPositiveButton(getString(R.string.BTNCancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										finish();
										Intent intent = new Intent(
												AccountVerificationActivity.this,
												TabsActivity.class);
										startActivity(intent);
									}
								})
						.setNegativeButton(
								getString(R.string.contactSupport),
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										Intent intent = new Intent(
												AccountVerificationActivity.this,
												TabsActivity.class);
										intent.putExtra("com.rendavo.android.mobileassistant.goto_support", true);
										startActivity(intent);
									}
								});
				alertDlg = builder.create();
				alertDlg.show();
			}
		}
		break;
		// Shown when both providers are off and "location.clicked" is 0. Yes opens the location
		// settings and sets the flag to 1; the resume afterwards reruns the flow, which then
		// either checks location or, with both providers still off, opens the meeting with -1. No
		// sets the flag, records LU_noLocation as the last check at the current time, and opens
		// the meeting.
		case LOCATION_ID: {	
				
				// Look up the shared preferences for this app
				SharedPreferences s_prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
				
				// Offer to open the location settings since location services are disabled
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false);
				builder.setTitle(getString(com.rendavo.android.mobilemeet.R.string.locationDisabled));
				builder.setMessage(String.format(getString(com.rendavo.android.mobilemeet.R.string.locationMessage),getString(com.rendavo.android.mobilemeet.R.string.app_name)));
				builder.setPositiveButton(com.rendavo.android.mobilemeet.R.string.yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface di, int i) {
						startActivity(new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS ));
						
						SharedPreferences.Editor editor = s_prefs.edit();
						editor.remove( "location.clicked" );
						editor.putLong( "location.clicked", 1 );
						editor.commit();
					}});
				builder.setNegativeButton(com.rendavo.android.mobilemeet.R.string.txtNo, 
						new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// m_intent was stored in the VoIP branch that showed this dialog, so it
						// holds the pending meeting intent; 2 marks the declined prompt.
						m_intent.putExtra(VERIFICATION_VOIP_ALLOWED, 2);
						SharedPreferences.Editor editor = s_prefs.edit();
						editor.remove( "location.clicked" );
						editor.putLong( "location.clicked", 1 );
						editor.commit();
						LocationUtil.setLastCheck(System.currentTimeMillis(), LocationUtil.EVerificationResult.LU_noLocation);
						startActivity(m_intent);
					}
				});
				AlertDialog alert = builder.create();
				alert.show();				
		}
		break;			
			
		case DUPLICATE_ACCOUNT_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// OK only finishes; no other screen is opened.
			builder.setMessage(getString(R.string.accountExists))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									finish();
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
		break;
		case DIALOG_NO_CONNECTION_NEW_ACCOUNT_ID: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Used only by the add-account flow. Retry reruns startNewAccountVerification with the
			// same inputs, and OK finishes.
			builder.setMessage(R.string.ErrorAccountValidateNetwork)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNretry),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									startNewAccountVerification();
								}

							})
					.setNegativeButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									finish();
								}
							});
			alertDlg = builder.create();
			alertDlg.show();
		}
			break;
		default:
			alertDlg = null;
		}
		return alertDlg;
	}

	/**
	 * Replaces the waiting text with dataUnavailable and hides the progress bar; nothing is
	 * started.
	 */
	private void showError() {
		m_tvWait.setVisibility(View.INVISIBLE);
		m_progressBar.setVisibility(View.INVISIBLE);
		m_tvVerification.setText(getString(R.string.dataUnavailable));
	}

	@Override
	public void onErrorReceived(ValidationManager validationManager) {
		// errors are handled through the validation responses

	}
	    
    /**
     * Sets m_fromPermissionResult first, so the resume after the system prompt does not call
     * handleIntent again. Each code runs its flow whether or not permission was granted; only
     * locationPermitted differs, and it decides whether the location step runs. An unknown code
     * runs nothing but still leaves the flag set, so the next resume skips handleIntent too.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
            String permissions[], int[] grantResults) {
        m_fromPermissionResult = true;
        switch (requestCode) {
            // Only the first entry is tested. That is fine location for requests made in
            // handleIntent, and coarse location for requests from showLocationAlert, which lists
            // coarse first.
            case 12: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = true;
                    extractIntentDataForMeeting();
                    verifyRendavoAccountForStartMeeting();
                } else {
                	// Permission denied, continue without location
                	locationPermitted = false;
                    extractIntentDataForMeeting();
                    verifyRendavoAccountForStartMeeting();
                }
                return;
            }
            
            case 13: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = true;
                    extractIntentDataForMeeting();
                    verifyForJoinMeeting();
                } else {
                    locationPermitted = false;
                    extractIntentDataForMeeting();
                    verifyForJoinMeeting();
                }
                return;
            }
            
            case 14: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = true;
                    extractIntentDataFromURL(m_fromCalendar);
                } else {
                    locationPermitted = false;
                    extractIntentDataFromURL(m_fromCalendar);
                }
                return;
            }
            
            case 15: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    locationPermitted = true;
                    uniqueCodeVerification();
                } else {
                    locationPermitted = false;
                    uniqueCodeVerification();
                }
                return;
            }
        }
    }

	/**
	 * Shown when the system asks for an explanation before requesting. Allow requests again with
	 * the same code, so the answer reaches onRequestPermissionsResult. Deny continues the flow for
	 * codes 12, 13, 14 and 15 with locationPermitted unchanged.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void showLocationAlert(final int type) {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(String.format(getString(R.string.locationPermission),getString(R.string.app_name)))
   			.setCancelable(false)
   			.setPositiveButton(getString(R.string.BTNallow), new DialogInterface.OnClickListener() {
   				public void onClick(DialogInterface dialog, int id) {
   					AccountVerificationActivity.this.requestPermissions(new String[]{ACCESS_COARSE_LOCATION,ACCESS_FINE_LOCATION},
   		                    type);
   					dialog.dismiss();
   				}
   			})
   			.setNegativeButton(getString(R.string.BTNdeny), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if(type == 12){
						extractIntentDataForMeeting();
						verifyRendavoAccountForStartMeeting();
					} else if (type == 13){
						extractIntentDataForMeeting();
						verifyForJoinMeeting();
					} else if (type == 14) {
						extractIntentDataFromURL(m_fromCalendar);
					} else if (type == 15) {
						uniqueCodeVerification();
					}
					
					dialog.dismiss();
				}
			});
   			m_alert =  builder.create();
   			m_alert.show();
	}
	
}
