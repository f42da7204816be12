/*
 * Collects up to two billing reference codes before a meeting connection, then forwards them with
 * the incoming intent's extras to the next connect screen. onCreate wires the Done, Skip and
 * Cancel buttons and hides Skip and Cancel when the last validation response has either code flag
 * set to 2. onResume copies the starting intent's extras into fields through handleIntent. The
 * Done listener runs its checks in a fixed order and either shows one alert through onCreateDialog
 * or calls goToServerConnectNowScreen, which reuses the starting intent, retargets it to a VoIP or
 * a standard connect activity, adds the codes and finishes this screen.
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

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

public class BillingReferenceEntryActivity extends PassProtectedActivity
{
    
    /**
     * Dialog ids passed to onCreateDialog; each selects one alert, and any other id returns null
     * without showing anything.
     */
    public static final int DIALOG_PAC_CODE             = 0;
    public static final int DIALOG_PAC_CODE_LENGTH      = 1;
    public static final int DIALOG_PAC_CODE_2           = 2;
    
    /**
     * Keys read from the incoming intent in handleIntent or written to the outgoing intent in
     * goToServerConnectNowScreen.
     */
    public static final String SECURITY_CODE_INTENT_EXTRA   = "com.rendavo.android.mobileassistant.securitycode";
    public static final String PAC_CODE_INTENT_EXTRA        = "com.rendavo.android.mobileassistant.paccode";
    public static final String PAC_CODE_2_INTENT_EXTRA      = "com.rendavo.android.mobileassistant.paccode2";
    public static final String HAS_PHONE_TO_PASS_EXTRA      = "com.rendavo.android.mobileassistant.has_phone_to_pass";
    public static final String IS_AUDIO_ONLY_RECONNECTION   = "com.rendavo.android.mobileassistant.is_audio_only_reconnection"; //tells the connect screen whether this is an audio only reconnection
    
    EditText m_edBillingCode;
    EditText m_edBillingCode2;
    TextView m_billingCodeLabel2;
    
    /**
     * Only the first failing check shows a dialog. Example: first code "123" and an empty second
     * code with phonePac2Enabled 2 pass the first three branches, so the fourth shows
     * DIALOG_PAC_CODE_2.
     */
    private View.OnClickListener m_onDoneListener = new View.OnClickListener()
    {
        public void onClick(View v)
        {
            ValidationManagerResponse vr = ValidationManager.getInstance().getLastValidationResponse();
            long phonePACEnabled  = vr.getPhonePacEnabled();
            long phonePAC2Enabled = vr.getPhonePac2Enabled();
                        
            // Both codes are stored in fields before validation so goToServerConnectNowScreen can
            // forward them; a failed attempt still overwrites earlier values.
            m_pacCode = m_edBillingCode.getText().toString();
            int pacCodeLength = m_pacCode.length();

            m_pacCode2 = m_edBillingCode2.getText().toString();
            int pacCode2Length = m_pacCode2.length();
            
            // A non-empty first code longer than 25 characters shows the length dialog; for
            // example, 26 characters fails here. An empty code passes this check and goes on to
            // the required check below.
            if(pacCodeLength > 0 && (pacCodeLength < 1 || pacCodeLength > 25 ) )
            {
                onCreateDialog(DIALOG_PAC_CODE_LENGTH);
            }
            else if( (pacCodeLength == 0) && (phonePACEnabled == 2) )
            {
                onCreateDialog(DIALOG_PAC_CODE);
            }
            else if ( pacCode2Length > 0 && (pacCode2Length < 1 || pacCode2Length > 25))
            {
                // The second code's length is checked whenever it is not empty, as for the first
                // code.
                onCreateDialog(DIALOG_PAC_CODE_LENGTH);
            }
            else if( (pacCode2Length == 0) && (phonePAC2Enabled == 2) )
            {
                onCreateDialog(DIALOG_PAC_CODE_2);
            }
            else
            {
                goToServerConnectNowScreen();
            }
        }
    };
    
    /**
     * Skip bypasses every check, so the code fields keep their previous values, which are null
     * unless Done was pressed before.
     */
    private android.view.View.OnClickListener m_onSkipListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            goToServerConnectNowScreen();
        }
    };
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing TabsActivity in the task; this
     * listener does not call finish itself.
     */
    private View.OnClickListener m_onCancelListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            setResult(RESULT_CANCELED, null);
            
            Intent i = new Intent(AppClass.getInstance(), TabsActivity.class );
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    };
    
    String m_code    = null;
    String m_pacCode = null;
    String m_pacCode2 = null;
    
    private Intent m_startingIntent = new Intent();
    /**
     * -1 is the default when the extra is absent, and it is forwarded unchanged.
     */
    private int    m_instanceID     = -1;
    private boolean m_voipConnectActive = false;
    /**
     * StartMeeting stays in effect when the extra is missing or out of range.
     */
    private AccountVerificationActivity.VerificationSource m_verSource = AccountVerificationActivity.VerificationSource.StartMeeting;
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.billing_code_entry);
        // The action bar is hidden because the layout supplies its own heading, which is set a few
        // lines below.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        this.switchBackground();
        m_edBillingCode  = (EditText)findViewById(R.id.edit_billing_code);
        m_edBillingCode2 = (EditText)findViewById(R.id.edit_billing_code_2);
        m_billingCodeLabel2 = (TextView) findViewById(R.id.label_billing_code2);
        ((TextView)findViewById(R.id.textview_heading)).setText(R.string.BillingCode);
        ((ImageButton)findViewById(R.id.button_done)).setOnClickListener(m_onDoneListener);
        ImageButton cancelButton = (ImageButton)findViewById(R.id.button_cancel);
        cancelButton.setOnClickListener(m_onCancelListener);
        Button skipButton = (Button)findViewById(R.id.button_skip);
        skipButton.setOnClickListener(m_onSkipListener);
        ValidationManagerResponse vr = ValidationManager.getInstance().getLastValidationResponse();
        long phonePACEnabled  = vr.getPhonePacEnabled();
        long phonePAC2Enabled = vr.getPhonePac2Enabled();
        // When either code is mandatory the user cannot skip or cancel, so Done is the only way
        // forward.
        if (phonePACEnabled == 2 || phonePAC2Enabled == 2)
        {
            skipButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
        }
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
        // handleIntent runs on every resume so the fields match the current getIntent().
        this.handleIntent();
        this.switchBackground();
    }
    
    /**
     * Switch the background to the defined color
     */
    public void switchBackground()
    {
        Resources res = this.getResources();
        int     bgColor = BrandManager.getInstance().getBackgroundColor();
        Drawable tile = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout container = (RelativeLayout) findViewById(R.id.billing_code_entry);
        // DST_ATOP keeps the tile's alpha and blends the brand background colour with it.
        tile.setColorFilter(bgColor, PorterDuff.Mode.DST_ATOP);
        container.setBackground(tile);
    }
    
    private void handleIntent()
    {
        Intent intent = getIntent();

        m_startingIntent    = this.getIntent();
        m_code              = intent.getStringExtra(SECURITY_CODE_INTENT_EXTRA); 
        m_voipConnectActive = intent.getBooleanExtra("com.rendavo.android.mobileassistant.is_voip_connect",false);
        m_instanceID        = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);
        // The extra is an enum ordinal, so the bounds check prevents an out-of-range index; the
        // default of -1 fails the first test and leaves m_verSource unchanged.
        int verSrc = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
        if(verSrc >= 0 && verSrc < AccountVerificationActivity.VerificationSource.values().length)
            m_verSource = AccountVerificationActivity.VerificationSource.values()[verSrc];
        
        ValidationManagerResponse vr = ValidationManager.getInstance().getLastValidationResponse();
        long phonePAC2Enabled = vr.getPhonePac2Enabled();
        // A flag of 0 hides the second field and its label, and nothing in this activity shows
        // them again. The Done listener still reads the hidden field, which stays empty, so its
        // checks only fire when the flag is 2.
        if (phonePAC2Enabled == 0)
        {
            m_edBillingCode2.setVisibility(View.GONE);
            m_billingCodeLabel2.setVisibility(View.GONE);
        }
    }
   
    /**
     * Reusing the starting intent forwards every extra the caller supplied and overrides only the
     * keys put below.
     */
    protected void goToServerConnectNowScreen()
    {
        if(m_voipConnectActive)
        {
            m_startingIntent.setClass(this, ServerVoipConnectActivity.class);
        }
        else
        {
            m_startingIntent.setClass(this, ServerConnectNowActivity.class);
        }
        
        m_startingIntent.putExtra(HAS_PHONE_TO_PASS_EXTRA, false);
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive );
        MeetingControl meeting = MeetingControl.getInstance();
        // The meeting control receives the intent at this point, after the phone-to-pass and VoIP
        // extras are set but before the reconnection flag, instance id and codes are put.
        meeting.setLastIntentForMeeting(m_startingIntent);
        // This is true only when the verification source is Reconnect, which tells the connect
        // screen to treat the call as an audio-only reconnection.
        m_startingIntent.putExtra(IS_AUDIO_ONLY_RECONNECTION, m_verSource.equals(AccountVerificationActivity.VerificationSource.Reconnect));
        m_startingIntent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
        m_startingIntent.putExtra(BillingReferenceEntryActivity.SECURITY_CODE_INTENT_EXTRA, m_code);
        m_startingIntent.putExtra(BillingReferenceEntryActivity.PAC_CODE_INTENT_EXTRA, m_pacCode);
        m_startingIntent.putExtra(BillingReferenceEntryActivity.PAC_CODE_2_INTENT_EXTRA, m_pacCode2);
        startActivity(m_startingIntent);
        // finish removes this screen, so pressing Back from the connect screen does not return to
        // code entry.
        finish();
    }
    
    
    
    /**
     * The Done listener calls this directly rather than through showDialog. Each call builds and
     * shows a new alert, and the returned dialog is ignored there.
     */
    @Override
    protected AlertDialog onCreateDialog(int id)
    {
        AlertDialog codeAlert = null;
        
        switch(id)
        {
            case DIALOG_PAC_CODE:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.errorBillingCodeRequired);
                builder.setMessage(R.string.txtBillingCodeRequired).setCancelable(false).setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener()
                         {
                                public void onClick(DialogInterface dialog, int id)
                                {
                                 // Cancelling only closes the alert and leaves the entered text in
                                 // place so the user can correct it.
                                 dialog.cancel();
                                }
                              });
                codeAlert = builder.create();
                codeAlert.show();
            }
            
            break;
            case DIALOG_PAC_CODE_LENGTH:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Unlike the other two cases, the title and message here are literal strings
                // rather than string resources.
                builder.setTitle("Billing Reference Code Required");
                builder.setMessage("Billing reference codes must consist of 1 to 25 digits.").setCancelable(false).setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener()
                                {
                                   public void onClick(DialogInterface dialog, int id)
                                   {
                                        dialog.cancel();
                                   }
                                });
                codeAlert = builder.create();
                codeAlert.show();
            }
            break;
            case DIALOG_PAC_CODE_2:
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.errorBillingCodeRequired);
                builder.setMessage(R.string.txtSecBillingCodeRequired).setCancelable(false).setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        dialog.cancel();
                    }
                });
                codeAlert = builder.create();
                codeAlert.show();
            }
            break;
            default:
                break;
        }
        
        return codeAlert;
    }
    
}
