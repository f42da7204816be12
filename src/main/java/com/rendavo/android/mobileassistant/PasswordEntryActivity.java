/*
 * Runs one password flow per launch, chosen by an integer intent extra: setting a new password,
 * turning protection off, switching expiration on or off, or unlocking the app, including
 * replacing an expired password and an optional fingerprint dialog. The current step lives in
 * m_pinFinalizer, an Actor. The done button or the Enter key checks the typed text with
 * PassProtectionManager unless that actor's requireValidPass() is false, then runs act() 200 ms
 * later. Each actor either installs the next step through an enter...Mode method or finishes with
 * a result code. Typed text is turned into a Base64 key string by readPasswordFromUI before it is
 * compared or stored, and the eighth counted failure wipes app data.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.DatabaseManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Suppression covers the deprecated framework calls used below, such as
 * Resources.getDrawable(int), PreferenceManager and onCreateDialog(int).
 */
@SuppressWarnings("deprecation")
public class PasswordEntryActivity extends LiveActivity
{


	/**
	 * Dialog id passed straight to onCreateDialog by the cancel listener; it must differ from
	 * DIALOG_PASS_HINT_ID (7) so the switch picks the right dialog.
	 */
	private static final int DIALOG_PWORD_REQUIRED = 8;


	/**
	 * Extra read by handleIntent; its value is one of the PASS_INTENT_CODE_* constants. A missing
	 * extra reads as -1, which matches no case, so no mode is entered.
	 */
	public static final String PASS_INTENT_EXTRA = "com.rendavo.android.mobileassistant.password";

	/**
	 * Each code maps to one case in handleIntent: 0 set, 1 disable, 2 and 3 expiration on or off,
	 * 4 unlock (quiz).
	 */
	public static final int PASS_INTENT_CODE_SET = 0;
	public static final int PASS_INTENT_CODE_DISABLE = 1;
	public static final int PASS_INTENT_CODE_ENABLE_EXPIRATION = 2;
	public static final int PASS_INTENT_CODE_DISABLE_EXPIRATION = 3;
	public static final int PASS_INTENT_CODE_QUIZ = 4;

	/**
	 * Codes given to setResult. PASS_RESULT_OK is 66, while PinTestAcceptor returns
	 * Activity.RESULT_OK (-1), so a caller sees one or the other depending on the path taken.
	 */
	public static final int PASS_RESULT_CANCELED = 0;
	public static final int PASS_RESULT_OK = 66;
	public static final int PASS_RESULT_WIPE = 2;
	
	private EditText m_edPasswordEntry;
	private ImageButton  m_btnDone;
	private ImageButton  m_btnCancel;
	private TextView     m_tvCommand;
	private TextView     m_tvHeadline;
	private String       m_stSetPin ;
	private String       m_stTurnOffPin ;
	private String       m_stTurnOnExpiration;
	private String       m_stTurnOffExpiration;
	private String       m_stAppName ;
	private String       m_stEnterNewPin;
	private String       m_stReenterPin ;
	private String       m_stEnterPin ;
	private TextView     m_tvFailureWarning;
	private TextView     m_tvMatchFailed;
	private ProgressBar  m_progress;
	private String       m_stFailedAttempt;
	private String       m_stFailedAttempts;
	private String       m_stRemaining;
	/**
	 * Step to run when the user submits; every enter...Mode method replaces it, and only its
	 * requireValidPass() is consulted by the done listener.
	 */
	private Actor        m_pinFinalizer;
	private String       m_stPinExpired;
	private String       m_stPinExpiredMessage;
	private String       m_stOK;
	/**
	 * Built once in onCreate and shown by enterPinExpiredAlert; its OK button and its back press
	 * both lead to enterPinExpiredModeTest.
	 */
	private AlertDialog  m_pinExpiredDialog;
	private String       m_stEnterOldPin;
	private String       m_stFirstEnterCurrentPin;
	private String       m_stNowEnterNewPin;
	private String       m_stFinallyReenterNewPin;
	private static final String DIALOG_FRAGMENT_TAG = "myFingerprintFragment";
    private static final int DIALOG_PASS_HINT_ID = 7;
	
	public static final String LOG_TAG = "PasswordEntryActivity";
	


    /******* Fingerprint stuffs ************/
    /** Alias for our key in the Android Key Store */

    private static final String KEY_NAME = "MyAndroidKey";
    /**
     * Android Keystore handle, generator and cipher filled in by setupFingerprintStore; mCipher is
     * wrapped in a CryptoObject for the fingerprint fragment.
     */
    private KeyStore mKeyStore;
    private KeyGenerator mKeyGenerator;
    private Cipher mCipher;
	/**
	 * Countdown started by PinWriter; kept in a field so a second write cancels the first and only
	 * one finish() is scheduled.
	 */
	private CountDownTimer timer;
    private final int FINGERPRINT_PERMISSION = 1;


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
         
		// Must run before setContentView, because the framework rejects feature requests once
		// content has been added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.password_entry);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		
		switchBackground();
		
		
		m_tvHeadline   =  ((TextView) findViewById(R.id.headline));
		m_tvCommand  = (TextView) findViewById(R.id.pin_entry_command);
		
		m_edPasswordEntry = (EditText) findViewById(R.id.editetext_password);
		m_edPasswordEntry.setOnKeyListener(m_enterKeyListener);
		
		m_tvFailureWarning = (TextView) findViewById(R.id.label_pin_attempt_failed);
		m_tvMatchFailed  = (TextView) findViewById(R.id.label_pin_match_failed);
		
		m_btnDone  = (ImageButton) findViewById(R.id.btn_done);
		m_btnDone.setOnClickListener(m_onDoneListener);

        m_btnCancel  = (ImageButton) findViewById(R.id.btn_actionbar_cancel);
		m_btnCancel.setOnClickListener(m_onCancelListener);
		// m_backButtonEnabled is still its initializer value (true) here; the modes entered later
		// in onResume may turn it off.
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.VISIBLE);


		m_progress  = (ProgressBar) findViewById(R.id.progressBar2);
		m_progress.setVisibility(View.GONE);

		m_stSetPin      = getString (R.string.PassProtectionTitle);
		m_stTurnOffPin = getString( R.string.TurnOffPassword);
		m_stTurnOnExpiration = getString( R.string.turnOnExpiration );
		m_stTurnOffExpiration = getString( R.string.TurnOffExpiration );
		m_stAppName		=	getString(R.string.app_name);
		m_stEnterNewPin = getString (R.string.enterNewPin);
		m_stReenterPin  = getString( R.string.ReEnterPassword);
		m_stEnterPin    = getString (R.string.EnterYourPassword);
		m_stEnterOldPin = getString(R.string.enterOldPin);
		m_stFirstEnterCurrentPin = getString( R.string.FirstEnterCurrentPassword );
		m_stNowEnterNewPin = getString( R.string.EnterNewPassword );
		m_stFinallyReenterNewPin = getString( R.string.FinallyPassword );
		m_stFailedAttempt	=	getString( R.string.failedAttempt );
		m_stFailedAttempts	=	getString( R.string.failedAttempts );
		m_stRemaining		=	getString( R.string.remaining );
		
		m_stPinExpired = getString( R.string.PasswordExpired );
		m_stPinExpiredMessage = getString( R.string.pinExpiredMessage );
		m_stOK					= getString( R.string.BTNok );

		// Anonymous subclass so the hardware back key behaves like OK and moves into
		// enterPinExpiredModeTest; otherwise back would leave the screen on the expired alert's
		// no-op step.
		m_pinExpiredDialog = new AlertDialog(this) 
		{
			@Override
			public void onBackPressed()  // back press acts like the OK button
			{
				enterPinExpiredModeTest();
				dismiss();
			}
		};
		
		m_pinExpiredDialog.setTitle( m_stPinExpired );
		m_pinExpiredDialog.setMessage( m_stPinExpiredMessage );
		m_pinExpiredDialog.setButton( DialogInterface.BUTTON_POSITIVE, m_stOK, new Dialog.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				enterPinExpiredModeTest();
			}
		} );
		// Icon resource 0 means no icon is drawn.
		m_pinExpiredDialog.setIcon( 0 ); // don't display validation icon
		
		// Only clears the field and warnings; the actual mode is chosen later by handleIntent in
		// onResume.
		resetPinEntry();
		sayNoErrors();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// handleIntent runs on every resume with the same launch intent, so a flow restarts at its
		// first step; for example, a set-password flow left during confirmation comes back asking
		// for the new password again.
		resetPinEntry();
		handleIntent();
		switchBackground();
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}
	
	/**
	 * Tints three separate Drawable instances with the brand color, one per container, so each
	 * view owns its own background object; it is called from onCreate and onResume so the current
	 * brand color is applied each time the screen returns.
	 */
	public void switchBackground()
	{
		Resources res  = this.getResources();
		int nColor = BrandManager.getInstance().getBackgroundColor();
		
		Drawable tile = res.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.password_entry);
		tile.setColorFilter(nColor, PorterDuff.Mode.DST_ATOP);
		layout.setBackground(tile);
		
		Drawable tile1 = res.getDrawable(R.drawable.homescreen_tile);
		LinearLayout layout1 = (LinearLayout) findViewById(R.id.password_entry_overlay);
		tile1.setColorFilter(nColor, PorterDuff.Mode.DST_ATOP);
		layout1.setBackground(tile1);
		
		Drawable tile2 = res.getDrawable(R.drawable.homescreen_tile);
		ScrollView layout2 = (ScrollView) findViewById(R.id.context_layout);
		tile2.setColorFilter(nColor, PorterDuff.Mode.DST_ATOP);
		layout2.setBackground(tile2);
	}
	
	/**
	 * Turned off by the unlock and expired-password modes so neither the hardware back key nor the
	 * cancel button can leave without a password check.
	 */
	private boolean m_backButtonEnabled = true;
	
	@Override
	public void onBackPressed()
	{
		// When disabled the back press is swallowed entirely.
		if( m_backButtonEnabled )
		{
			super.onBackPressed();
		}
	}
	
	/**********************************
	 * OnClickListener for "done" button
	 **********************************/
	private View.OnClickListener m_onDoneListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Disabling blocks double submission; resetPinEntry or the failure branch below turns
			// the button back on.
			m_btnDone.setEnabled( false );
			if (! m_setting) { m_progress.setVisibility(View.VISIBLE); }
			final String password = m_edPasswordEntry.getText().toString();
			// Goes ahead when the typed text passes isPassValid, when the current step does not
			// ask for that check, or in quiz mode. For example, PinCommitter requires it, so
			// rejected text shows the hint; PinValidator does not, so any text reaches the
			// comparison.
			if( PassProtectionManager.getInstance().isPassValid( password ) || false == m_pinFinalizer.requireValidPass() || m_fromStart )
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( AppClass.getInstance() );
				// While the "dbUpgraded" preference is unset, the raw typed text is handed to
				// DatabaseManager.update before the step runs.
				boolean isUpgraded = prefs.getBoolean( "dbUpgraded", false );
				if( !isUpgraded )
					DatabaseManager.update(password,AppClass.getInstance());
				// The Handler is created on the UI thread, so act() runs on that thread 200 ms
				// later, after the progress bar set above has had a chance to draw.
				new Handler().postDelayed( new Runnable() {
					public void run()
					{
						m_pinFinalizer.act();
					}
				}, 200 ); // delay 0.2 seconds
			}
			else
			{
				m_btnDone.setEnabled( true );
				// Shows the hint dialog only for hint-supporting steps or an expired password;
				// otherwise the rejection is silent.
				showPassHint();
			}
		}
	};

	/**********************************
	 * OnClickListener for "cancel" button
	 **********************************/
	private View.OnClickListener m_onCancelListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Leaves the screen unless some account has password-required value 2 while app
			// protection is off, in which case the not-cancelable dialog takes over.
			AccountManager accountManager = AccountManager.getInstance();
			if (null!= accountManager){
				// The first account with password-required value 2 shows the dialog while no app
				// pass is enabled, and the screen stays for the user's choice. Otherwise finish()
				// runs. If AccountManager is null, the screen stays.
				for( RendavoAccount account : accountManager.getAccounts())
				{
					long nPWRequired = account.getPasswordRequired();
					account.getConferenceID();

					if( 2 == nPWRequired )// password required
					{
						if (!PassProtectionManager.getInstance().passIsEnabled())
						{
							onCreateDialog(DIALOG_PWORD_REQUIRED);
							return;
						}

					}
				}
				finish();		
			}	
		}
	};
	
	/**
	 * Never reset, so once quiz mode starts, every later step in this activity skips the
	 * isPassValid check too.
	 */
	private boolean m_fromStart = false;   // true when started in quiz mode; skips the password validity check
	private boolean m_setting = false;  // true while setting an initial password; suppresses the progress icon
	
	/**
	 * Dispatches on the launch extra; m_setting is raised only for the set flow and is cleared
	 * again by enterPinCommitMode.
	 */
	private void handleIntent()
	{
		Intent intent = getIntent();
		int nCommand = intent.getIntExtra( PASS_INTENT_EXTRA, -1 );
		switch( nCommand )
		{
			case PASS_INTENT_CODE_SET:
				enterPinEntryMode();
				m_setting = true;
				break;
			case PASS_INTENT_CODE_DISABLE:
				enterPinDisableMode();
				break;
			case PASS_INTENT_CODE_ENABLE_EXPIRATION:
				enterChangeExpirationMode( true );
				break;
			case PASS_INTENT_CODE_DISABLE_EXPIRATION:
				enterChangeExpirationMode( false );
				break;
			case PASS_INTENT_CODE_QUIZ:
				m_fromStart = true;
                enterPinQuizMode();
				break;

			default:
				break;
		}
	}
	
	/**
	 * First step of setting a password, also re-entered by PinCommitRejector after a mismatch; it
	 * does not clear warnings, so a mismatch label shown just before stays visible.
	 */
	private void enterPinEntryMode()
	{
		resetPinEntry();
		sayEnterNewPin();
		titleSetPin();
		m_pinFinalizer = new PinCommitter();
		m_backButtonEnabled = true;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.VISIBLE);
		m_progress.setVisibility(View.GONE);
	}
	
	/**
	 * Takes the derived key of the first entry and hands it to the confirmation step; it supports
	 * the hint dialog when that entry fails isPassValid.
	 */
	class PinCommitter implements Actor, ISupportHints
	{
		public void act()
		{
			final String newPwd = readPasswordFromUI();
			resetPinEntry();
			sayNoErrors();
			enterPinCommitMode( newPwd );
		}
		public boolean requireValidPass()
		{
			return true;
		}
		public boolean supportHints()
		{
			return true;
		}
	}
	
	/**
	 * Confirmation step: a match saves the password without expiration, a mismatch restarts from
	 * enterPinEntryMode. Clearing m_setting lets the progress bar show on this submit.
	 */
	private void enterPinCommitMode( final String goalPassword )
	{
		resetPinEntry();
		sayReenterPin();
		titleSetPin();
		m_pinFinalizer = new PinValidator( goalPassword, new PinWriter( goalPassword, false), new PinCommitRejector() );
		m_backButtonEnabled = true;
		m_setting = false;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.VISIBLE);
		m_progress.setVisibility(View.GONE);
	}

	/**
	 * Generic comparison step: compares the derived key of the typed text with a fixed goal and
	 * runs one of two follow-up actors. TextUtils.equals treats two nulls as equal. It is used
	 * both against a new password and against readPassFromStorage().
	 */
	class PinValidator implements Actor
	{
		PinValidator( final String goalPassword, final Actor onMatch, final Actor onFail )
		{
			m_goalPassword = goalPassword;
			m_onMatch      = onMatch;
			m_onFail       = onFail;
		}

		public void act()
		{
			final String enteredPassword = readPasswordFromUI();
			if( TextUtils.equals( enteredPassword, m_goalPassword ) )
			{
				m_onMatch.act();
			}
			else
			{
				m_onFail.act();
			}
		}
		public boolean requireValidPass()
		{
			return false;
		}
		
		private String m_goalPassword;
		private Actor  m_onMatch;
		private Actor  m_onFail;
	}
	
	/**
	 * Shows the mismatch label first, then restarts entry; the order matters because
	 * enterPinEntryMode does not clear that label.
	 */
	class PinCommitRejector implements Actor
	{
		public void act()
		{
			resetPinEntry();
			sayMatchFailed();
			enterPinEntryMode();
		}
		public boolean requireValidPass()
		{
			return false;
		}
	}

	/**
	 * Saves the password with the given expiration flag, then shows progress for five seconds
	 * before returning PASS_RESULT_OK and closing.
	 */
	class PinWriter implements Actor
	{
		PinWriter( final String password, final boolean expires )
		{
			m_password = password;
			m_expires  = expires;
		}

		public void act()
		{
			PassProtectionManager.getInstance().updatePass(m_password, m_expires);
			sayNoErrors();
			m_progress.setVisibility( View.VISIBLE );
			if (timer != null)
			{
				timer.cancel();
			}
			// wait 5 seconds for the database to be re-encrypted before finishing
			timer = new CountDownTimer(5000, 1000)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// Integer division gives whole seconds left, for example 3999 ms logs as 3.
					Logger.defaultLogger.log("DEBUG", "seconds remaining to re encrypt...: {0}", millisUntilFinished/1000);
				}

				@Override
				public void onFinish()
				{
					m_progress.setVisibility( View.GONE );
					resetPinEntry();
					setResult( PASS_RESULT_OK, new Intent() );
					finish();
				}
			}.start();
		}
		public boolean requireValidPass()
		{
			return false;
		}
		
		private String  m_password;
		private boolean m_expires;
	}
	
	/**
	 * Turning protection off needs the stored password; a match runs PinDisabler, a miss counts a
	 * failed attempt. Any earlier failures are shown right away.
	 */
	private void enterPinDisableMode()
	{
		resetPinEntry();
		sayEnterPin();
		titleTurnOffPin();
		checkFailedAttemptWarning();
		m_pinFinalizer = new PinValidator( PassProtectionManager.getInstance().readPassFromStorage(), new PinDisabler(), new FailureEnactor() );
		m_backButtonEnabled = true;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Same check as disabling, but a match only re-saves the stored password with the new
	 * expiration flag.
	 */
	private void enterChangeExpirationMode( final boolean expiresToBeEnabled )
	{
		resetPinEntry();
		sayEnterPin();
		checkFailedAttemptWarning();
		if( expiresToBeEnabled )
		{
			titleTurnOnExpiration();
		}
		else
		{
			titleTurnOffExpiration();
		}
		m_pinFinalizer = new PinValidator( PassProtectionManager.getInstance().readPassFromStorage(), new PinExpirationSetter( expiresToBeEnabled ), new FailureEnactor() );
		m_backButtonEnabled = true;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.VISIBLE);
	}

	private void enterPinQuizMode()
	{
        // Fingerprint use is read from its own private preference file, key USES_FINGERPRINT,
        // defaulting to false.
        SharedPreferences prefs=getSharedPreferences("com.rendavo.android.mobileassistant.fingerprint.password", Context.MODE_PRIVATE);
        Boolean usesFingerprint = prefs.getBoolean("USES_FINGERPRINT",false);

		// Expiration is checked first, so an expired password always goes to the alert, even when
		// fingerprint is on.
		if( PassProtectionManager.getInstance().passExpires() && PassProtectionManager.getInstance().passIsExpired() )
		{
			enterPinExpiredAlert();
		}
		else if(usesFingerprint){
		//	if we are running on API 23 (marshmallow) we can try fingerprint
            if (Build.VERSION.SDK_INT >= 23){
				// Password entry is set up before the fingerprint dialog, so the typed-password
				// step stays ready underneath if fingerprint is not used.
				enterPinTestMode();
                showFingerprintDialog();
			}else{
                //	proceed with the password dialog
                enterPinTestMode();
			}
		}else{
			enterPinTestMode();
		}
	}
	
	/**
	 * Unlock step. When started for a result, the typed password is tested against the database
	 * and success returns PASS_RESULT_OK; otherwise it is compared with the stored password and
	 * success returns RESULT_OK. Back and cancel are disabled in both cases.
	 */
	private void enterPinTestMode()
	{
		resetPinEntry();
		sayEnterPin();
		titleAppName();
		checkFailedAttemptWarning();
		if( requiresResult() )
		{
			m_pinFinalizer = new DatabasePasswordValidator(new DatabasePasswordTestAcceptor(), new DatabasePasswordFailureEnactor());
		}
		else
		{
			m_pinFinalizer = new PinValidator( PassProtectionManager.getInstance().readPassFromStorage(), new PinTestAcceptor(), new FailureEnactor() );
		}
		m_backButtonEnabled = false;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.GONE);
	}
	
	private void enterPinExpiredModeTest()
	{
		resetPinEntry();
		sayFirstEnterCurrentPin();
		titleAppName();
		checkFailedAttemptWarning();
		// The inner actor's requireValidPass() is never read, because the done listener only asks
		// DatabasePasswordValidator, which returns false. A match stores the derived key through
		// setTmpPass before asking for the new password.
		m_pinFinalizer = new DatabasePasswordValidator( new Actor()
		{
			public void act()
			{
				PassProtectionManager.getInstance().setTmpPass(readPasswordFromUI());
				sayNoErrors();
				enterPinExpiredEnterNew();
			}
			public boolean requireValidPass()
			{
				return true;
			}
		}, new FailureEnactor() );
		m_backButtonEnabled = false;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.GONE);
	}
	
	/**
	 * Installs a do-nothing step so a submit while the alert is up changes nothing; the alert's OK
	 * or back moves on.
	 */
	private void enterPinExpiredAlert()
	{
		resetPinEntry();
		sayEnterOldPin();
		titleAppName();
		m_pinExpiredDialog.show();
		m_pinFinalizer = new Actor()
		{
			public void act() {}
			public boolean requireValidPass() { return false; }
		};
		m_backButtonEnabled = false;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.GONE);
	}

	/**
	 * New-password step after expiry; requireValidPass is true here, so a new password must pass
	 * isPassValid before it reaches confirmation.
	 */
	private void enterPinExpiredEnterNew()
	{
		resetPinEntry();
		sayNowEnterNewPin();
		titleAppName();
		m_pinFinalizer = new Actor()
		{
			public void act()
			{
				final String newPwd = readPasswordFromUI();
				enterPinExpiredConfirmNew ( newPwd );
			}
			public boolean requireValidPass()
			{
				return true;
			}
		};
		m_backButtonEnabled = false;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.GONE);
	}
	
	/**
	 * Confirmation after expiry. The usage log is written on each entry to this step, so once per
	 * confirmation attempt, before the result is known. A match saves with expiration on; a
	 * mismatch goes to enterPinExpiredReenterNew.
	 */
	private void enterPinExpiredConfirmNew( final String goalPassword )
	{
		resetPinEntry();
		sayFinallyReenterNewPin();
		titleAppName();
		sayNoErrors();
	//when enterPinExpiredConfirmNew is called log some statistics
		AccountManager accountManager = AccountManager.getInstance();

		RendavoAccount activeAccount = accountManager.getActiveAccount();
        Boolean mobile_assistant_passprotection_enabled = PassProtectionManager.getInstance().passIsEnabled();
        if(!(null==activeAccount)){
            int accountCount = accountManager.getAccounts().size();
            LoggerUtils.logPasswordUsage(activeAccount.getConferenceID(), "app password update", String.valueOf(activeAccount.getPasswordRequired()), mobile_assistant_passprotection_enabled, accountCount);
        }else {
            // Without an active account it logs the participant-only label, required value "-1"
            // and an account count of 0.
            LoggerUtils.logPasswordUsage("\"participant only\"", "app password update", "-1" , mobile_assistant_passprotection_enabled, 0);
        }

		m_pinFinalizer = new PinValidator( goalPassword, new PinWriter( goalPassword, true), new Actor()
		{
			public void act()
			{
				sayMatchFailed();
				enterPinExpiredReenterNew();
			}
			public boolean requireValidPass()
			{
				return true;
			}
		} );
		m_backButtonEnabled = false;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.GONE);
	}
	
	/**
	 * Retry after a mismatched confirmation; the mismatch label from the failing actor stays until
	 * enterPinExpiredConfirmNew calls sayNoErrors.
	 */
	private void enterPinExpiredReenterNew()
	{
		resetPinEntry();
		sayEnterPin();
		titleAppName();
		m_pinFinalizer = new Actor()
		{
			public void act()
			{
				final String newPwd = readPasswordFromUI();
				enterPinExpiredConfirmNew( newPwd );
			}
			public boolean requireValidPass()
			{
				return true;
			}
		};
		m_backButtonEnabled = false;
		m_btnCancel.setEnabled(m_backButtonEnabled);
		m_btnCancel.setVisibility(View.GONE);
	}
	
	/**
	 * Success path of the database check: unlocks with the derived key string and returns
	 * PASS_RESULT_OK.
	 */
	private final class DatabasePasswordTestAcceptor implements Actor
	{
		@Override
		public void act()
		{
			final String enteredPassword = readPasswordFromUI();

			unlockApp( enteredPassword );
			setResult( PASS_RESULT_OK, new Intent() );
			finish();
		}

		@Override
		public boolean requireValidPass()
		{
			return true;
		}
	}

	/**************************************
	 * acceptor on correct PIN (success)
	 **************************************/
	class PinTestAcceptor implements Actor, ISupportHints
	{
		public void act()
		{
			forgiveFailedAttempts();
			setResult( RESULT_OK, new Intent() );
			finish();
		}
		
		public boolean requireValidPass()
		{
			return true;
		}

		@Override
		public boolean supportHints()
		{
			return true;
		}
	}

	/**
	 * Removes protection, then logs. passIsEnabled is read after removePass, so the logged flag
	 * shows the state after removal.
	 */
	class PinDisabler implements Actor
	{
		public void act()
		{
			forgiveFailedAttempts();
			PassProtectionManager.getInstance().removePass();
	//when PinDisabler is called log some statistics

			AccountManager accountManager = AccountManager.getInstance();

			RendavoAccount activeAccount = accountManager.getActiveAccount();
            Boolean mobile_assistant_passprotection_enabled = PassProtectionManager.getInstance().passIsEnabled();
            if(!(null==activeAccount)){
                int accountCount = accountManager.getAccounts().size();
                LoggerUtils.logPasswordUsage(activeAccount.getConferenceID(), "app password disabled", String.valueOf(activeAccount.getPasswordRequired()), mobile_assistant_passprotection_enabled, accountCount);
            }else {
                LoggerUtils.logPasswordUsage("\"participant only\"", "app password disabled" , "-1" , mobile_assistant_passprotection_enabled, 0);
            }
			setResult( PASS_RESULT_OK, new Intent() );
			finish();
		}
		public boolean requireValidPass()
		{
			return true;
		}
	}
	
	/**
	 * Re-saves the stored password unchanged with only the expiration flag switched.
	 */
	class PinExpirationSetter implements Actor
	{
		PinExpirationSetter( final boolean toBeEnabled )
		{
			m_expirationEnabled = toBeEnabled;
		}
		
		public void act()
		{
			forgiveFailedAttempts();
			final String pass = PassProtectionManager.getInstance().readPassFromStorage();
			PassProtectionManager.getInstance().updatePass( pass, m_expirationEnabled );
			setResult( PASS_RESULT_OK, new Intent() );
			finish();
		}
		public boolean requireValidPass()
		{
			return true;
		}
		private boolean m_expirationEnabled;
	}
	
	
	/**
	 * Failure path for stored-password checks; it counts the attempt, which may end in a data
	 * wipe.
	 */
	class FailureEnactor implements Actor
	{
		public void act()
		{
			registerFailedAttempt();
		}
		public boolean requireValidPass() // doesn't matter what password is
		{
			return false;
		}
	}
	
	/**********************************
	 * command prompts
	 **********************************/
	private void sayEnterPin()
	{
		m_tvCommand.setText(m_stEnterPin);
	}
	
	private void sayEnterNewPin()
	{
		m_tvCommand.setText(m_stEnterNewPin);
	}
	
	private void sayReenterPin()
	{
		m_tvCommand.setText(m_stReenterPin);
	}
	
	private void sayEnterOldPin()
	{
		m_tvCommand.setText(m_stEnterOldPin);
	}
	
	private void sayFirstEnterCurrentPin()
	{
		m_tvCommand.setText( m_stFirstEnterCurrentPin );
	}
	
	private void sayNowEnterNewPin()
	{
		m_tvCommand.setText(m_stNowEnterNewPin);
	}
	
	private void sayFinallyReenterNewPin()
	{
		m_tvCommand.setText( m_stFinallyReenterNewPin );
	}
	
	/**********************************
	 * sayMatchFailed ()
	 **********************************/
	private void sayMatchFailed()
	{
		// Only one of the two warning labels is visible at a time; this one replaces the attempt
		// counter.
		m_tvFailureWarning.setVisibility(View.GONE);
		m_tvMatchFailed.setVisibility(View.VISIBLE);
	}
	
	/**********************************
	 * sayNoErrors ()
	 **********************************/
	private void sayNoErrors()
	{
		m_tvFailureWarning.setVisibility(View.GONE);
		m_tvMatchFailed.setVisibility(View.GONE);
	}

	/**********************************
	 * resetPinEntry()
	 **********************************/
	private void resetPinEntry()
	{
		// Also re-enables the done button that the done listener disabled.
		m_edPasswordEntry.setText("");
		m_edPasswordEntry.requestFocus();
		m_btnDone.setEnabled(true);
	}
	
	private void titleAppName()
	{
		m_tvHeadline.setText(m_stAppName);
	}
	
	private void titleSetPin()
	{
		m_tvHeadline.setText(m_stSetPin);
	}
	
	private void titleTurnOffPin()
	{
		m_tvHeadline.setText(m_stTurnOffPin);
	}
	
	private void titleTurnOnExpiration()
	{
		m_tvHeadline.setText( m_stTurnOnExpiration );
	}
	
	private void titleTurnOffExpiration()
	{
		m_tvHeadline.setText( m_stTurnOffExpiration );
	}

	/**
	 * Nothing is shown while the count is zero, so a fresh start has no warning.
	 */
	private void checkFailedAttemptWarning()
	{
		final int nFailedAttempts = PassProtectionManager.getInstance().getPassFailedAttemptCount();
		if( 0 < nFailedAttempts )
		{
			warnFailedAttempt(nFailedAttempts);
		}
	}

	/**
	 * Builds, for example, "1 <failedAttempt> 7 <remaining>" for one failure or "2
	 * <failedAttempts> 6 <remaining>" for two, assuming the manager reports those remaining
	 * counts; only the count of 1 picks the singular string.
	 */
	private void warnFailedAttempt(int nFailedAttempts)
	{
		final int nRemainingAttempts = PassProtectionManager.getInstance().getRemainingPassAttemptCount();
		String msg;
		if( 1 == nFailedAttempts )
		{
			msg = nFailedAttempts + " " + m_stFailedAttempt + " " + nRemainingAttempts + " " + m_stRemaining;
		}
		else
		{
			msg = nFailedAttempts + " " + m_stFailedAttempts + " " + nRemainingAttempts + " " + m_stRemaining;
		}

		m_tvFailureWarning.setText(msg);
		m_tvMatchFailed.setVisibility(View.GONE);
		m_tvFailureWarning.setVisibility(View.VISIBLE);
	}
	
	/**
	 * The key passed in is the derived string from readPasswordFromUI, not the raw text.
	 */
	private void unlockApp( final String password )
	{
		m_tvFailureWarning.setVisibility(View.GONE);
		PassProtectionManager.getInstance().unlockWithPass(password);
	}
	
	private void forgiveFailedAttempts()
	{
		m_tvFailureWarning.setVisibility(View.GONE);
		PassProtectionManager.getInstance().forgivePassFailedAttempts();
		PassProtectionManager.getInstance().updateRecentEntryTime(); 
	}
	/**
	 * Only ACTION_DOWN submits, so one key press triggers one submit; returning true keeps Enter
	 * out of the EditText. The null view is harmless because the done listener ignores it.
	 */
	protected View.OnKeyListener m_enterKeyListener = new View.OnKeyListener()
    {
    	public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            if( KeyEvent.ACTION_DOWN == event.getAction())
            {
            	switch (keyCode)
            	{
            		case KeyEvent.KEYCODE_DPAD_CENTER:
            		case KeyEvent.KEYCODE_ENTER:
            			m_onDoneListener.onClick(null);
            			return true;
            		default:
            			break;
            	}
            }
            return false;
        }
    };
	private void registerFailedAttempt()
	{
		final int nFailedAttempts = PassProtectionManager.getInstance().increasePassFailedAttemptCount();
		// The count is read after it is increased, so the seventh failure only warns and the
		// eighth wipes data.
		if( 8 <= nFailedAttempts )
		{
			PassProtectionManager.getInstance().wipeAppData();
			// finish() does not stop this method, so a wipe still broadcasts the reset and starts
			// WelcomeActivity even when a result was set.
			if( requiresResult() )
			{
				setResult(PASS_RESULT_WIPE, new Intent());
				finish();
			}

			// tell all active activities the app has been reset
			LocalBroadcastManager.getInstance(AppClass.getInstance())
				.sendBroadcast(new Intent("com.rendavo.android.mobileassistant.app_reset_event"));
		    Intent i = new Intent(this, WelcomeActivity.class);
		    // CLEAR_TOP removes activities above an existing WelcomeActivity in the task; the
		    // extra carries the wipe time in milliseconds.
		    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    i.putExtra("com.rendavo.android.mobileassistant.dataerased", System.currentTimeMillis() );
		    startActivity(i);
		}
		else
		{
			// Below the threshold the progress bar is hidden, the field cleared and the new count
			// shown.
			m_progress.setVisibility(View.GONE);
			resetPinEntry();
			warnFailedAttempt(nFailedAttempts);
		}
	}
	
	/**
	 * Turns the raw text into a key through generateKey and returns its bytes as Base64. Flag 0 is
	 * Base64.DEFAULT, which ends the string with a line break. A NullPointerException from a
	 * missing key or missing encoded bytes yields an empty string.
	 */
	private String readPasswordFromUI()
	{
		final String enteredPin = m_edPasswordEntry.getText().toString();
        SecretKey aes = PassProtectionManager.getInstance().generateKey(enteredPin.toCharArray());
        try {
            String keyString = Base64.encodeToString(aes.getEncoded(), 0);
            return keyString;
        }catch (NullPointerException e){
            // no key could be derived from the entered text
        }
        return "";
	}

	private boolean requiresResult()
	{
		// getCallingActivity is non-null only when this screen was started with
		// startActivityForResult.
		return this.getCallingActivity() != null;
	}

	private void showPassHint()
    {
        // Checks the current step, so only PinCommitter and PinTestAcceptor steps, or an expired
        // password, show the hint.
        if( ( m_pinFinalizer instanceof ISupportHints && ((ISupportHints) m_pinFinalizer).supportHints() ) ||
            PassProtectionManager.getInstance().passIsExpired() )
            onCreateDialog(DIALOG_PASS_HINT_ID);
    }

	/**
	 * Called directly rather than through showDialog, so each call builds and shows a new dialog
	 * itself; callers ignore the return value.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;
        AlertDialog.Builder builder;

		switch (id)
        {
			case DIALOG_PASS_HINT_ID:
                builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.setPin);
				builder.setMessage(R.string.pinHintMessage)
					.setCancelable(true)
						.setPositiveButton(getString(R.string.BTNok)
								, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id)
									{
										dialog.cancel();
									}
								});

				dialog = builder.create();
				dialog.show();
				break;
            case DIALOG_PWORD_REQUIRED:
                builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.passwordHint);
                // Not cancelable: the positive button just closes the dialog so the user stays
                // here to set a password, while the negative button removes the most recently
                // added account and jumps to TabsActivity.
                builder.setCancelable(false)
                        .setPositiveButton(R.string.PassProtectionTitle, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int id)
                            {
                                dialog.cancel();
                            }
                        });
                builder.setNegativeButton(R.string.passwordCancel, new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						RendavoAccount account = AccountManager.getInstance().getLastAddedAccount();
						AccountManager.getInstance().removeAccount(account);
						dialog.cancel();
						// remove access and go to new landing page
						Intent intent = new Intent(PasswordEntryActivity.this, TabsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();
					}});

                dialog = builder.create();
                dialog.show();
	            break;
            default:
                break;
			}

			return dialog;
	}
    /**
     * Shows the fingerprint dialog only if the permission is granted, hardware is found and
     * fingerprints are enrolled. Without the permission it requests it (code 1) and shows nothing;
     * without hardware or enrolled fingerprints it re-enters the password step.
     */
    @TargetApi(23)
    private void showFingerprintDialog() {
        FingerprintAuthenticationDialogFragment fragment;

        FingerprintManager fingerprintManager = (FingerprintManager)AppClass.getContext().getSystemService(Context.FINGERPRINT_SERVICE);
		if (checkSelfPermission(Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED)
		{
            m_currentActivity.requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, 1);
		}
		else
		{
			if (fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints())
			{
				// If the user has fingerprints enrolled . Display the dialog.
				setupFingerprintStore ();
				fragment = new FingerprintAuthenticationDialogFragment();
				fragment.setActivity(m_currentActivity);
				fragment.setMode(FingerprintAuthenticationDialogFragment.FingerprintDialogModes.START);
				fragment.setCryptoObject(new FingerprintManager.CryptoObject(mCipher));
				fragment.setStage(FingerprintAuthenticationDialogFragment.Stage.FINGERPRINT);
				fragment.show(getSupportFragmentManager(), DIALOG_FRAGMENT_TAG);
			}
			else
			{
                enterPinTestMode();
			}
		}
    }
    /**
     * Order matters: the keystore and generator must exist before createKey, and the new key is
     * then loaded and used to set up the cipher for encryption. Each call generates the key under
     * KEY_NAME again, and any failure is rethrown unchecked.
     */
    @TargetApi(23)
	private void setupFingerprintStore()
	{
		try {
			mKeyStore = KeyStore.getInstance("AndroidKeyStore");
			} catch (KeyStoreException e) {
				throw new RuntimeException("Failed to get an instance of KeyStore", e);
			}
			try {
				mKeyGenerator = KeyGenerator.getInstance(
						KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

			} catch (NoSuchAlgorithmException | NoSuchProviderException e) {
				throw new RuntimeException(
						"Failed to get an instance of KeyGenerator", e);
			}

			try {
				mCipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
						+ KeyProperties.BLOCK_MODE_CBC + "/"
						+ KeyProperties.ENCRYPTION_PADDING_PKCS7);
				createKey();

				SecretKey key;

				mKeyStore.load(null);


				key = (SecretKey) mKeyStore.getKey(KEY_NAME, "password".toCharArray());
				mCipher.init(Cipher.ENCRYPT_MODE, key);

			} catch (Exception e) {
				throw new RuntimeException("Failed to get an instance of Cipher", e);
			}
	}
    /**
     * The key requires user authentication, so the cipher built on it is usable only after a
     * successful fingerprint check.
     */
    @TargetApi(23)
    private void createKey()
	{
		try
		{
			mKeyStore.load(null);
			mKeyGenerator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
					.setUserAuthenticationRequired(true)
					.setEncryptionPaddings(
							KeyProperties.ENCRYPTION_PADDING_PKCS7)
					.build());
			mKeyGenerator.generateKey();
		}
		catch (Exception e)
		{
			if (e instanceof InvalidAlgorithmParameterException)
			{
				// no secure lock screen is set up; let the user configure one
				startActivity(new Intent(Settings.ACTION_SECURITY_SETTINGS));
			}
			else
			{
				throw new RuntimeException(e);
			}
		}
	}

    /**
     * Marks actors whose failed validity check may show the hint dialog.
     */
    interface ISupportHints
	{
		public boolean supportHints();
	}

    /**
     * act() performs the step; requireValidPass() tells the done listener whether isPassValid must
     * accept the text first.
     */
    interface Actor
	{
		public void act();
		public boolean requireValidPass();
	}
	
	/**
	 * Checks the typed password against the database. If the "mm.tlas" preference is present, it
	 * tests the derived key string. Otherwise it tests the raw text and, on success, rekeys the
	 * database from the raw text to the derived key before running the match step.
	 */
	private final class DatabasePasswordValidator implements Actor
	{
		private final Actor m_onMatch;
		private final Actor m_onFail;

		private DatabasePasswordValidator( final Actor onMatch, final Actor onFail )
		{
			m_onMatch      = onMatch;
			m_onFail       = onFail;
		}

		@Override
		public void act()
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences( AppClass.getContext() );
			boolean isUpgraded = prefs.getString( "mm.tlas", null ) != null;

			if (isUpgraded)
			{
				final String enteredPassword = readPasswordFromUI();

				boolean success = DatabaseManager.getInstance().testPassword(enteredPassword);
				if (success)
				{
					m_onMatch.act();
				} else
				{
					m_onFail.act();
				}
			}
			else
			{
				final String enteredPin = m_edPasswordEntry.getText().toString();

				boolean success = DatabaseManager.getInstance().testPassword(enteredPin);


				if (success)
				{
					SecretKey aes = PassProtectionManager.getInstance().generateKey(enteredPin.toCharArray());
					String keyString = Base64.encodeToString(aes.getEncoded(), 0);
					DatabaseManager.getInstance().rekey(enteredPin, keyString);
					m_onMatch.act();
				}
				else
				{
					m_onFail.act();
				}
			}
		}

		@Override
		public boolean requireValidPass()
		{
			return false;
		}
	}

	/**
	 * Failure path for database checks; same counting and wipe rule as FailureEnactor.
	 */
	private final class DatabasePasswordFailureEnactor implements Actor
	{
        public void act()
        {
            registerFailedAttempt();
        }
		public boolean requireValidPass() // doesn't matter what password is
        {
            return false;
        }
	}

}
