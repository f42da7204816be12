/*
 * A security-code entry screen that sits between earlier meeting-verification steps and the server
 * connection screens. It reads routing flags, the incoming code and the verification source from
 * its launching intent on every resume. Done checks the code's length and whether a code is
 * mandatory, then sends it on; Skip sends an empty code. Either way the launching intent itself is
 * re-targeted at the VoIP, connect-now, dial-out or dial-in activity and forwarded, so every extra
 * it arrived with carries through. Cancel returns to the tabbed main screen.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

public class SecurityPasscodeActivity extends PassProtectedActivity
{
	/**
	 * Filled from the intent's code on resume and read by Done; its text becomes the forwarded
	 * code.
	 */
	private EditText m_edPassCode;
	
    /**
     * Ids for onCreateDialog; DIALOG_PAC_CODE_2 falls through to its default branch, which builds
     * nothing and returns null.
     */
    public static final int DIALOG_SECURITY_CODE = 0;    
    public static final int DIALOG_SECURITY_CODE_LENGTH = 1;    
    public static final int DIALOG_PAC_CODE_2 = 2;
    
    public static final String HAS_PHONE_TO_PASS_EXTRA = "com.rendavo.android.mobileassistant.has_phone_to_pass";
    public static final String SECURITY_CODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.securitycode";
	public static final String IS_AUDIO_ONLY_RECONNECTION = "com.rendavo.android.mobileassistant.is_audio_only_reconnection";

    /**
     * Latest code: from the intent on resume, then the field's text on Done, or empty on Skip.
     */
    private String m_code = null;

	/**
	 * These routing flags are static, so every instance of this class shares them; handleIntent
	 * overwrites them on each resume.
	 */
	private static boolean m_dialOut;
	private static boolean m_dialIn;
    private static boolean m_webOnly;
    
    /**
     * Replaced in handleIntent by the activity's own launching intent, so putExtra and setClass
     * below change that same object before it is forwarded.
     */
    private Intent m_startingIntent = new Intent();
 
    /**
     * -1 when the extra is absent; passed on unchanged to the next screen.
     */
    private int m_instanceID = -1;
    
    private boolean m_voipConnectActive = false;
    
    /**
     * Kept as StartMeeting unless the intent carries a valid ordinal.
     */
    private VerificationSource m_verSource = VerificationSource.StartMeeting;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        // No Title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

	    // requestWindowFeature above must run before this call, since Android rejects window
	    // features once content has been set.
	    setContentView(R.layout.security_passcode_entry);

	    this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().hide();

	   	// Also rerun in onResume so the brand color is re-applied whenever the screen returns.
	   	switchBackground();

        // View elements
	    m_edPassCode = (EditText) findViewById(R.id.edit_security_passcode);
	    
        ((TextView) findViewById(R.id.textViewSPHeader)).setText(R.string.SECCode);

	    ImageButton bDone = (ImageButton) findViewById(R.id.button_done_cancel_start_post);
	    bDone.setOnClickListener( m_onDoneListener );

        ImageButton bCancel = (ImageButton) findViewById(R.id.button_left_back_help);
        bCancel.setOnClickListener( m_onCancelListener );

        Button bSkip = (Button) findViewById(R.id.button_skip);
        bSkip.setOnClickListener(m_onSkipListener);

        // For a mandatory security code don't show the skip and cancel buttons.
        if(ValidationManager.getInstance().getLastValidationResponse().getSecurityEnabled() == 2)
        {
        	// With both hidden, Done is the only way forward and it refuses an empty code in this
        	// mode.
        	bSkip.setVisibility(View.GONE);
        	bCancel.setVisibility(View.GONE);
        }

        return;
	}
	
	public void onResume()
	{
		super.onResume();
		// Runs on every resume, not just creation, so a non-null code extra replaces whatever the
		// user had typed in the field.
		handleIntent();
	   	switchBackground();

	   	return;
	}

    // Change background color based on brand
  	public void switchBackground()
  	{
	   	Resources resources = this.getResources();
	   	int color = BrandManager.getInstance().getBackgroundColor();
	   	
	   	// Fetched on every call, so each call applies the current brand color to a freshly loaded
	   	// drawable.
	   	Drawable backgroundDrawable = resources.getDrawable(R.drawable.homescreen_tile);
	   	RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.passcode_entry);
	   	
	   	// With DST_ATOP the tile's own pixels stay on top and the brand color shows through its
	   	// transparent areas.
	   	backgroundDrawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
	   	mainLayout.setBackground(backgroundDrawable);
	   	return;
  	}
  	
	private void handleIntent()
	{
		Intent intent = getIntent();
		this.m_startingIntent = intent;
		
        m_code				= intent.getStringExtra(SECURITY_CODE_INTENT_EXTRA);
        m_dialOut             = intent.getBooleanExtra("com.rendavo.android.mobileassistant.dialout", false);
        m_dialIn              = intent.getBooleanExtra("com.rendavo.android.mobileassistant.dialin",false);
        m_webOnly             = intent.getBooleanExtra("com.rendavo.android.mobileassistant.webonly", false);
        m_voipConnectActive	= intent.getBooleanExtra("com.rendavo.android.mobileassistant.is_voip_connect", false);
        
        m_instanceID		= intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);

        int iVerSource = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
        
        // Bounds check guards values()[...] against a missing extra (-1) or a stale ordinal; for
        // example -1 keeps the previous source instead of throwing.
        if(iVerSource >= 0 && iVerSource < VerificationSource.values().length)
        {
        	m_verSource = VerificationSource.values()[iVerSource];
        }

        // A missing extra leaves the field's current text alone.
        if( m_code != null )
	       	m_edPassCode.setText(m_code);
	}
	
	//******************************************************************
	//
	// Button Click Listeners
	//
	//******************************************************************
	private View.OnClickListener m_onDoneListener =  new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
            // A value of 2 marks the code as mandatory, as in onCreate.
            long secEnabled = ValidationManager.getInstance().getLastValidationResponse().getSecurityEnabled();
            m_code = m_edPassCode.getText().toString();

            int codeLength = m_code.length();

            // Length rules: 1 to 3 or 10 or more characters get the length hint, so "123" is
            // rejected while "1234" and "123456789" pass; an empty code is handled by the next
            // branch.
            if( codeLength > 0 && (codeLength < 4 || codeLength > 9) )
            {
                onCreateDialog(DIALOG_SECURITY_CODE_LENGTH);
            }
            else if( codeLength == 0 && secEnabled == 2)
            {
                onCreateDialog(DIALOG_SECURITY_CODE);
            }
            else
            {
                // Reached for a 4 to 9 character code, or an empty one when the code is not
                // mandatory; the key equals SECURITY_CODE_INTENT_EXTRA.
                m_startingIntent.putExtra("com.rendavo.android.mobileassistant.securitycode", m_code);
                determineNextScreen();
            }
        }
	};

	private View.OnClickListener m_onSkipListener =  new View.OnClickListener()
	 {
		 @Override
		 public void onClick( View v )
		 {
		 	// An empty string, not null, so later code and the next screen see a present but blank
		 	// code.
		 	m_code = "";
		 	m_startingIntent.putExtra("com.rendavo.android.mobileassistant.securitycode", "");
		 	determineNextScreen();
		 }
	 };

	private View.OnClickListener m_onCancelListener =  new View.OnClickListener()
	{
		@Override
		public void onClick( View v )
		{
			// Recorded for whichever activity started this one for a result; the return to the
			// main screen below happens regardless.
			setResult(RESULT_CANCELED, null);
			
			// Go back to Main screen
			Intent intent = new Intent( AppClass.getInstance(), TabsActivity.class );
			// CLEAR_TOP: if a TabsActivity is already in the task, the activities above it, this
			// one included, are closed instead of a new copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        	startActivity(intent);
        	return;
		}
	};
	
	private void goToServerConnectNowScreen()
    {
        // Only called when VoIP or web-only is set, so one of these two branches always picks the
        // target; VoIP wins when both flags are true.
        if(m_voipConnectActive)
        	m_startingIntent.setClass(this, ServerVoipConnectActivity.class);
        else if (m_webOnly)
        	m_startingIntent.setClass(this, ServerConnectNowActivity.class);

        // Defaults of -1 make sure both bill reference extras are always present on the forwarded
        // intent, even if they arrived missing.
        long lBillRefID = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
        long lBillRefID2 = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
        
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid", lBillRefID);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid2", lBillRefID2);
        // False here, while both dial paths put true.
        m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, false);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive);
        // Audio-only reconnection is only flagged when coming from the reconnect screen.
        
        MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);
        
        // True only when the verification source is Reconnect; these last extras are put after the
        // intent is handed to MeetingControl.
        m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION, m_verSource.equals(VerificationSource.Reconnect));
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
        m_startingIntent.putExtra(SECURITY_CODE_INTENT_EXTRA, m_code);
        
        startActivity(m_startingIntent);
        finish();
    }
	
	private void goToServerDialOutScreen()
    {
        long lBillRefID = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
        long lBillRefID2 = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
        
        // Same forwarding as the connect-now path but with a fixed target and the phone flag set
        // to true; the code itself is already on the intent from the Done or Skip handler.
        m_startingIntent.setClass(this, ServerDialOutActivity.class);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid", lBillRefID);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid2", lBillRefID2);
        m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, true);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive);
        // Audio-only reconnection is only flagged when coming from the reconnect screen.

        MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);
        
        m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION, m_verSource.equals(VerificationSource.Reconnect));
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);

        startActivity(m_startingIntent);
        finish();
    }

    private void goToServerDialInScreen()
    {
        long lBillRefID = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
        long lBillRefID2 = getIntent().getLongExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
        
        // Mirrors the dial-out path; only the target activity differs.
        m_startingIntent.setClass(this, ServerDialInActivity.class);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid", lBillRefID);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.billrefid2", lBillRefID2);
        m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, true);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive);
        // Audio-only reconnection is only flagged when coming from the reconnect screen.

        MeetingControl.getInstance().setLastIntentForMeeting(m_startingIntent);

        m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION, m_verSource.equals(VerificationSource.Reconnect));
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);

        startActivity(m_startingIntent);
        finish();
    }
    
    private void determineNextScreen()
    {
    	// Order sets priority: VoIP or web-only beats dial-out, which beats dial-in. If none of
    	// the flags is set, nothing is started and this screen stays open.
    	if(m_voipConnectActive || m_webOnly)
    		goToServerConnectNowScreen();
    	else if (m_dialOut)
            goToServerDialOutScreen();
        else if (m_dialIn)
            goToServerDialInScreen();
    }

    /**
     * Builds and shows the dialog at once and returns it, or null for an unknown id; it is called
     * directly by the Done handler.
     */
    protected AlertDialog onCreateDialog(int id)
    {
        AlertDialog alert = null;

        switch(id)
        {
            case DIALOG_SECURITY_CODE:

                AlertDialog.Builder secCodeMessageDialog = new AlertDialog.Builder(this);

                secCodeMessageDialog.setTitle(getString(R.string.securityCodeRequired));
                // Not cancelable, so back and outside touches are ignored and only OK dismisses
                // the message, leaving the field for another try.
                secCodeMessageDialog.setMessage(getString(R.string.securityCodeRequiredMessage))
                .setCancelable(false)
                .setPositiveButton( getString(R.string.BTNok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        return;
                    }
                });

                alert = secCodeMessageDialog.create();
                alert.show();
                break;

            // Same title as the mandatory-code dialog, but with the hint message for a code whose
            // length is outside 4 to 9.
            case DIALOG_SECURITY_CODE_LENGTH:

                AlertDialog.Builder secLengthCodeMessageDialog = new AlertDialog.Builder(this);

                secLengthCodeMessageDialog.setTitle(getString(R.string.securityCodeRequired));
                secLengthCodeMessageDialog.setMessage(getString(R.string.securityCodeRequiredHint))
                .setCancelable(false)
                .setPositiveButton( getString(R.string.BTNok),
                new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                        return;
                    }
                });
                alert = secLengthCodeMessageDialog.create();
                alert.show();
                break;

            default:
                break;
        }

        return alert;
    }
}
