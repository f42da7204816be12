/*
 * Shows the screen after an account is added and verified, gets a dial-in number for it, and sends
 * the user on to the tabs screen. onCreate starts a download screen for the last-added account's
 * conference code. onActivityResult puts the returned label and number into two fields and their
 * text views, and the finish button saves those fields as the account's Phone. Before leaving, the
 * finish handler and the dialogs check the call-me flags and the number, and some choices remove
 * the account. Each method reads AccountManager's last-added account, so that account must be
 * non-null before this activity starts.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

public class AccountVerifiedSuccessActivity extends PassProtectedActivity {

	/**
	 * The download screen and the manual selection screen both use this request code, so
	 * onActivityResult handles a number from either one the same way.
	 */
	private static final int REQUEST_PRIMARY_DIAL_IN_NUMBER = 4;
	/**
	 * Marks the password entry launch, so onActivityResult can skip its password re-check when
	 * that screen returns. Without this, the re-check would open password entry again straight
	 * away.
	 */
	private static final int REQUEST_DISABLE_PIN = 5;	
	/**
	 * Dialog IDs passed straight to onCreateDialog, which builds and shows the dialog on each
	 * call.
	 */
	public final static int DIALOG_NODIALIN_ID = 0;	
	public final static int DIALOG_CALLME_OFF_ID = 1;
	public final static int DIALOG_PWORD_REQUIRED = 2;

	/**
	 * Stay empty until a dialog-in result arrives. If the finish button is pressed first, the
	 * saved Phone has an empty number and label.
	 */
	private String m_primaryPhoneStr		= new String();	
	private String m_primaryLabelStr 		= new String();
	private TextView m_tvAccountSuccessAdditional;
	private TextView m_tvAccountSuccessThanks;
	private TextView m_tvPrimaryLabel;
	private TextView m_tvPrimaryPhone;
	private RelativeLayout m_containerPrimaryNumber;
	/**
	 * Sent to the selection screen as the verification source. Nothing reassigns it, so it is
	 * always the AddAccount ordinal.
	 */
	private int m_verSource = AccountVerificationActivity.VerificationSource.AddAccount.ordinal();
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.account_verification_success);

		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		
		// Must run after setContentView, because it looks up the root layout by ID.
		switchBackground();
		

		AccountManager am = AccountManager.getInstance();
		String confCode = am.getLastAddedAccount().getConferenceID();
		Intent getDialInNumberIntent = new Intent(this, DialInNumberDownloadActivity.class);
		getDialInNumberIntent.putExtra( "com.rendavo.android.mobileassistant.confcode",confCode);
		// Results are delivered only after onCreate returns, so the text views found below are set
		// by the time onActivityResult uses them.
		startActivityForResult(getDialInNumberIntent, REQUEST_PRIMARY_DIAL_IN_NUMBER );

		
		m_tvAccountSuccessAdditional = (TextView) findViewById(R.id.label_account_success_additional);
		m_tvAccountSuccessAdditional.setText(String.format(getString(R.string.accountSuccessAdditional),getString(R.string.division_name)));
		
		m_tvAccountSuccessThanks = (TextView) findViewById(R.id.label_account_success_thanks);
		m_tvAccountSuccessThanks.setText(String.format(getString(R.string.accountSuccessThanks),getString(R.string.company_name)));

		m_tvPrimaryLabel = (TextView) findViewById(R.id.label_right_up_primary_phone);
		m_tvPrimaryPhone = (TextView) findViewById(R.id.label_right_down_primary_phone);
		m_containerPrimaryNumber = (RelativeLayout) findViewById(R.id.layout_dialin_number);

		// Tapping the number row lets the user pick another number. It uses the same request code,
		// so the pick replaces the stored label and number.
		m_containerPrimaryNumber.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				AccountManager am = AccountManager.getInstance();
				String confCode = am.getLastAddedAccount().getConferenceID();
				Intent getDialInNumberIntent = new Intent(AccountVerifiedSuccessActivity.this,DialInNumbersSelectionActivity.class);	
				getDialInNumberIntent.putExtra( "com.rendavo.android.mobileassistant.dialinnumberheadline",getString(R.string.DialInNumber));
				getDialInNumberIntent.putExtra( "com.rendavo.android.mobileassistant.confcode",confCode);
				getDialInNumberIntent.putExtra( "com.rendavo.android.mobileassistant.verificationsource",m_verSource);			
				startActivityForResult(getDialInNumberIntent, REQUEST_PRIMARY_DIAL_IN_NUMBER );
			}
		});

		//request alert information (if available) for screen handle here
		handleIntent();

		// add buttonClickListener to button contained in main screen
		Button finishbutton = (Button) findViewById(R.id.button_account_finish);

		// The button listener is attached only if the layout has the button.
		if (finishbutton != null)
		{
			finishbutton.setOnClickListener(new View.OnClickListener() 
			{

				public void onClick(View v) 
				{
					Phone PrimaryPhone;
					PrimaryPhone = new Phone();

					PrimaryPhone.setNumber(m_primaryPhoneStr);	
					PrimaryPhone.setLabel(m_primaryLabelStr);

					AccountManager am = AccountManager.getInstance();	
					RendavoAccount account = am.getLastAddedAccount();

					// The number is saved before any dialog is shown. The no-dial-in dialog's
					// Cancel then removes this same account, number and all.
					am.setAccountDialInNumber(account.getID(), PrimaryPhone);
					
					boolean accountCallMeFlag = account.getCallMeFlag();
					boolean userCallMeFlag = UserManager.getInstance().getUserCallMeFag();

					Logger.defaultLogger.log("Call ME Debug", "Account Call Me Setting = "+String.valueOf(accountCallMeFlag));
					Logger.defaultLogger.log("Call ME Debug", "User Call Me Setting = "+String.valueOf(userCallMeFlag));
					LoggerUtils.logFeatureUsage(account.getConferenceID(), "account added", "moderator account added");					
					// The dial-in usage event is logged only when a number was actually chosen.
					if(m_primaryPhoneStr != null && !m_primaryPhoneStr.isEmpty()){
						LoggerUtils.logFeatureUsage(account.getConferenceID(), "dial-in number added", m_primaryPhoneStr);
					}

					// Call-me on for the account but off for the user shows the call-me dialog
					// first, even if no number was chosen. Otherwise an empty Phone string shows
					// the no-dial-in dialog, and anything else goes straight to the tabs screen.
					if(accountCallMeFlag && !userCallMeFlag)
					{
						onCreateDialog(DIALOG_CALLME_OFF_ID);
					}
					else
					{
						if (PrimaryPhone.toString().equals(""))
						{
							onCreateDialog(DIALOG_NODIALIN_ID);					
						}
						else
						{		
							Intent tabsIntent = new Intent(AccountVerifiedSuccessActivity.this, TabsActivity.class); 
							// CLEAR_TOP brings an existing TabsActivity to the front and closes
							// the activities above it.
							tabsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(tabsIntent);	
							sendEloquaNotification();
							finish();
						}
					}
				}			
			});
		}

	}

	/**
	 * With DST_ATOP, the tile's own pixels are drawn over the brand color. The color therefore
	 * shows through where the tile is transparent, and the tinted tile becomes the root layout's
	 * background.
	 */
	public void switchBackground(){

		Resources res = getResources();
		int tileColor = BrandManager.getInstance().getBackgroundColor();
		Drawable tile = res.getDrawable(R.drawable.homescreen_tile);
		LinearLayout layout = ((LinearLayout)findViewById(R.id.verification_success));
		tile.setColorFilter(
				tileColor, PorterDuff.Mode.DST_ATOP);
		layout.setBackground(tile);
	}

	
	/**
	 * Sends the last-added account's conference ID to ValidationManager. Every path that keeps the
	 * account calls this; paths that remove it do not.
	 */
	private void sendEloquaNotification(){
		AccountManager am = AccountManager.getInstance();
		RendavoAccount acct = am.getLastAddedAccount();
		String confID = acct.getConferenceID();
	
		ValidationManager vm  = ValidationManager.getInstance();
		vm.sendEloquaData(confID);
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Canceled or other results leave the previous label and number unchanged.
		if (requestCode == REQUEST_PRIMARY_DIAL_IN_NUMBER && resultCode == Activity.RESULT_OK)
		{		
			if (data != null)
			{			
				String label = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumberlabel");
				String number = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");
		
				// Both extras must be present. A result with only one of them is ignored.
				if (label != null && number != null)
				{
					m_primaryLabelStr = label;		
					// Only the displayed text is cropped, using the 22 passed in. The field keeps
					// the full string, so the Phone saved later is not cut short.
					m_tvPrimaryLabel.setText(UtilityManager.getInstance().cropRightUIString(m_primaryLabelStr,22));
					
					m_primaryPhoneStr = number;
					m_tvPrimaryPhone.setText(UtilityManager.getInstance().cropRightUIString(m_primaryPhoneStr,22));

				}
			}
		}	

		
		
		// This runs after every returned result except one from the password entry screen.
		// Returning from the other screens therefore re-checks the setting, and prompts while
		// no account requires a password and the app password is still on.
		boolean showPassActivity = checkPasswordSettingDisable();

		// no account requires a password but the app password is enabled: prompt for it
		if (requestCode != REQUEST_DISABLE_PIN && showPassActivity == false && PassProtectionManager.getInstance().passIsEnabled())
		{
			// Started with REQUEST_DISABLE_PIN, so its own result does not trigger this prompt
			// again.
			Intent i = new Intent(this, PasswordEntryActivity.class);
			i.putExtra("com.rendavo.android.mobileassistant.password",1);
			startActivityForResult(i, REQUEST_DISABLE_PIN);
		}


	}

	/**
	 * Reads the verification result from the launching intent to set the tip and alert labels. It
	 * then logs password usage and prompts for a password if the new account needs one.
	 */
	private void handleIntent()
	{

		Intent myIntent = this.getIntent();

		TextView tv = (TextView) findViewById(R.id.label_account_success_tip);

			tv.setText(String.format(getString(R.string.accountSuccess),getString(R.string.division_name)));
			// A missing extra gives 0, which is treated like a clean verification and hides the
			// alert.
			int  verified = myIntent.getIntExtra("com.rendavo.android.mobileassistant.verificationresult", 0);
		if (verified == 0)
		{
			// remove alert label
			TextView tvalert = (TextView) findViewById(R.id.label_account_success_alert);
			if (tvalert != null)
			{

				tvalert.setVisibility(View.GONE);
			}

		}
		else
		{

			if (tv != null)
		{
				// The tip is hidden here but made visible again below when the alert label exists.
				// It stays hidden only if that label is missing.
				tv.setVisibility(View.GONE);
		}

			TextView tvalert = (TextView) findViewById(R.id.label_account_success_alert);

			if (tvalert != null)
			{
				tv.setText(String.format(getString(R.string.accountSuccess),getString(R.string.division_name)));
				tv.setVisibility(View.VISIBLE);

				tvalert.setVisibility(View.VISIBLE);
				Log.i("mm.debug", "verified= " + verified);
				
				// Check which screen is requested to show in the activity and set the text
				switch (verified)
				{

				case 1: tvalert.setText(String.format(getString(R.string.accountAlertCallMeFailed),getString(R.string.division_name)));
				break;
				case 2: tvalert.setText(String.format(getString(R.string.accountAlertPushNotificationsFailed),getString(R.string.division_name)));
				break;
				case 3: tvalert.setText(String.format(getString(R.string.accountAlertCallMeAndPushNotificationsFailed), getString(R.string.division_name)));
				break;
				case 4: tvalert.setText(String.format(getString(R.string.accountAlertCallMeNotSupported),getString(R.string.division_name)));
				break;
				// For any other nonzero value, the alert label is visible but keeps its layout
				// text.
				default:
					break;

				}	
			}
			
			
		}
		
		//Logger specific code
		AccountManager am = AccountManager.getInstance();	
		RendavoAccount account = am.getLastAddedAccount();
		int totalAccounts = am.getAccounts().size();
		Boolean isCKPEnabled = PassProtectionManager.getInstance().passIsEnabled();
		
		
		// Password usage is logged only when the account's password requirement is exactly 0.
		if(account.getPasswordRequired() == 0)
			LoggerUtils.logPasswordUsage(account.getConferenceID(), "app password changed", String.valueOf(account.getPasswordRequired()), isCKPEnabled, totalAccounts);
		
		// are they requiring a password when they don't have one setup?
		if(account.getPasswordRequired() > 1L
				&& !PassProtectionManager.getInstance().passIsEnabled())
			onCreateDialog(DIALOG_PWORD_REQUIRED);
		
		
	}

	/**
	 * Adds up getPasswordRequired over all accounts and returns true when the sum is above 0. For
	 * example, values 0, 0 and 2 sum to 2, which gives true; no accounts gives 0, which gives
	 * false.
	 */
	public boolean checkPasswordSettingDisable()
	{
		// Is there any account that is requiring password?
		boolean pass = false;
		long totalCount = 0;
		AccountManager am = AccountManager.getInstance();	
		for (RendavoAccount a : am.getAccounts())			
		{
			long lRequirePassword = a.getPasswordRequired();
			String sconfCode = a.getConferenceID();
			totalCount = totalCount + lRequirePassword;
		}

		if (totalCount > 0) pass = true;

		return pass;
	}

	/**
	 * Each call builds, shows and returns a new dialog, because callers invoke this directly
	 * instead of through showDialog. An unknown ID returns null.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) 
	{
		AlertDialog retval = null;

		switch (id)
		{
		case DIALOG_NODIALIN_ID:
			AlertDialog.Builder nodialbuilder = new AlertDialog.Builder(this);
			nodialbuilder.setTitle(R.string.DialInNumberNotAvailable);
			nodialbuilder.setMessage(R.string.accountSuccessDialinError)
			.setCancelable(false)
			.setPositiveButton(getString(R.string.BTNCancel), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					AccountManager am = AccountManager.getInstance();
					RendavoAccount delAccount = am.getLastAddedAccount();
					am.removeAccount(delAccount.getID());
					finish();
				}
			})
			.setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener()
			{			
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();	
					Intent tabsIntent = new Intent(AccountVerifiedSuccessActivity.this, TabsActivity.class); 
					tabsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(tabsIntent);
					sendEloquaNotification();
					finish();
				}
			});
			retval = nodialbuilder.create();
			retval.show();		
			break;

		case DIALOG_CALLME_OFF_ID:
			AlertDialog.Builder callMeOffBuilder = new AlertDialog.Builder(this);
			callMeOffBuilder.setMessage(R.string.callMeHint)
			.setCancelable(false)
			.setPositiveButton(R.string.txtUserDetails, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{					
					sendEloquaNotification();
					Intent Myintent = new Intent(AccountVerifiedSuccessActivity.this, TabsActivity.class); 
					Myintent.putExtra("com.rendavo.android.mobileassistant.goto_userinfo", true);
					// NO_HISTORY keeps that tabs instance out of the back stack once the user
					// leaves it.
					Myintent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(Myintent);
					finish();
				}
			})
			.setNegativeButton(R.string.BTNok, new DialogInterface.OnClickListener()
			{			
				public void onClick(DialogInterface dialog, int id)
				{
					dialog.cancel();					
					Intent tabsIntent = new Intent(AccountVerifiedSuccessActivity.this, TabsActivity.class); 
					tabsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(tabsIntent);
					sendEloquaNotification();
					finish();
				}
			});
			retval = callMeOffBuilder.create();
			retval.show();		
			break;

		// display info about password protection if a password is needed
		case DIALOG_PWORD_REQUIRED:
			AlertDialog.Builder passwordBuilder = new AlertDialog.Builder(this);
			passwordBuilder.setMessage(R.string.passwordHint);
			passwordBuilder.setCancelable(false)
			.setPositiveButton(R.string.PassProtectionTitle, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{	
					Intent intent = new Intent(AccountVerifiedSuccessActivity.this, PassProtectionActivity.class);
					intent.putExtra("com.rendavo.android.mobileassistant.fromprompt", true);
					// Request code 1 matches neither dial-in nor password entry. Its result
					// therefore skips the number handling but still runs the password re-check.
					startActivityForResult(intent, 1);
				}
			});
			passwordBuilder.setNegativeButton(R.string.passwordCancel, new DialogInterface.OnClickListener()
			{			
				public void onClick(DialogInterface dialog, int id)
				{
					RendavoAccount acct = AccountManager.getInstance().getLastAddedAccount();
					// Declining removes the account by object and skips the notification, then
					// returns to the tabs screen.
					AccountManager.getInstance().removeAccount(acct);
					dialog.cancel();					
					Intent tabsIntent = new Intent(AccountVerifiedSuccessActivity.this, TabsActivity.class); 
					tabsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(tabsIntent);					
					finish();
				}
			});
			
			retval = passwordBuilder.create();
			retval.show();		
			break;
		}

		return retval;
	}


}
