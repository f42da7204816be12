/*
 * Collects a leader PIN and a conference code, lets the user set a call-me switch and a
 * push-notification switch, and passes all four values to AccountVerificationActivity as Intent
 * extras before closing itself. Push notifications need a Google account name, so onCreate,
 * selectAccount, onRequestPermissionsResult and onActivityResult form a chain. A missing
 * GET_ACCOUNTS permission leads to a rationale dialog or a permission request. A granted
 * permission leads to an account lookup, and an empty lookup opens the Google account picker with
 * request code 23. The fields m_gAccount, m_pushNotificationsFlag and m_callmeFlag are the state
 * these callbacks and the click listeners share, and the add button reads them when it builds the
 * verification intent.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.communication.GoogleDriveAdapter;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobilemeet.R;

/**
 * Needed because the class calls checkSelfPermission, shouldShowRequestPermissionRationale and
 * requestPermissions directly on the activity, which are runtime-permission methods from API level
 * 23.
 */
@TargetApi(23)
public class AddAccountActivity extends PassProtectedActivity
    {

    /**
     * Intent extra keys for the values handed to AccountVerificationActivity; they are public so
     * the receiving screen can read the same strings.
     */
    public static final String LEADER_PIN = "com.rendavo.android.mobileassistant.leaderpin";
    public static final String CONFERENCE_CODE = "com.rendavo.android.mobileassistant.congerence_code";
    public static final String NO_WEST_ID = "com.rendavo.android.mobileassistant.nowestid";
    public static final String CALLME_FLAG = "com.rendavo.android.mobileassistant.callmeglag";
    public static final String PUSH_NOTIFICATIONS_FLAG = "com.rendavo.android.mobileassistant.pushnotificationsflag";
    /**
     * Dialog id passed to onCreateDialog to build the sign-in-required dialog shown when push is
     * chosen without a known account.
     */
    public static final int DIALOG_NO_ACCOUNT_ID = 8;
    /**
     * Request code for the system add-account settings screen; onActivityResult only acts on code
     * 23, so results for this code do nothing here.
     */
    private static final int REQUEST_TOKEN = 9;
    private Switch m_pushNotificationsCheckBox;
    /**
     * Sent as CALLME_FLAG; starts true and changes only in the call-me switch and row listeners,
     * not from the switch's initial checked state.
     */
    private boolean m_callmeFlag = true;
    /**
     * Sent as PUSH_NOTIFICATIONS_FLAG; the listeners set it true only once m_gAccount holds a
     * non-empty name, except the listeners installed after a permission grant or picker result,
     * which follow the switch alone.
     */
    private boolean m_pushNotificationsFlag = false;
    private RelativeLayout m_pushNotificationButton;
    private EditText lPinEdit;
    private EditText confCodeEdit;
    private TextView addAccountTip;
    private RequestParameters m_requestParameters;
    private String m_userAccount;
    /**
     * The user's stored call-me setting, loaded in onCreate; the OK button of the
     * DIALOG_CALLME_OFF_ID dialog puts the switch back to this value.
     */
    private boolean m_callMeLocal = true;
    /**
     * Google account name from RequestParameters.accountLookup or the account picker; the code
     * treats null and "" alike as no account.
     */
    private String m_gAccount = null;
    /* Added to identify devices that don't support Google Play Services*/

    private boolean pushAllowed = true;
    /**
     * Holds the permission rationale dialog most recently built by selectAccount or
     * showAccountAlert.
     */
    private AlertDialog m_alert = null;

    public static final int DIALOG_CALLME_OFF_ID = 9;
    /**
     * Filled in onResume from the launching intent, -1 when the extra is missing; the back button
     * treats any value above 0 as a first-time launch.
     */
    private int m_firstTimeFlag;

    private RelativeLayout m_callMeButton;

    /**
     * Fetch this instance's savedInstanceState bundle, and restore the activity
     * as necessary.
     * Load up the edit text views and get ready to handle clicks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or Android throws when the window
        // is created.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_account);
        // switchBackground looks up R.id.add_account, so it can only run after setContentView has
        // inflated the layout.
        switchBackground();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        addAccountTip = (TextView) findViewById(R.id.label_wadd_account_tip);
        // The tip string resource is a format string whose placeholder is filled with the company
        // name resource.
        addAccountTip.setText(getString(R.string.addAccountTip,getString(R.string.company_name)));
        lPinEdit = (EditText) findViewById(R.id.edit_add_account_leaderpin);
        confCodeEdit = (EditText) findViewById(R.id.edit_add_account_conferencecode);
        // The default typeface plus a password transformation masks the leader PIN as dots without
        // switching the field to a monospace font.
        lPinEdit.setTypeface(Typeface.DEFAULT);
        lPinEdit.setTransformationMethod(new PasswordTransformationMethod());

        // Decides which of the two push-switch setups below is used: the permission and
        // account-picker path, or the non-clickable switch with the sign-in dialog.
        pushAllowed = MainActivity.checkPlayServices();
		final Switch checkbox = (Switch) findViewById(R.id.checkbox_inner_right);
        m_callMeButton = (RelativeLayout) findViewById(R.id.add_account_text_checkbox);

        m_callMeLocal = UserManager.getInstance().getUserCallMeFag();

        // The call-me row listener below uses m_callMeButton without a null check, so it is only
        // wired when the switch exists.
        if (checkbox != null) {
            // A click has already toggled the switch when this runs, so isChecked gives the new
            // state.
            checkbox.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Perform action on clicks, depending on whether it's now checked
                    if (((Switch) v).isChecked()) {
                        m_callmeFlag = true;

                    } else {
                        m_callmeFlag = false;

                    }
                }
            });

            // The row toggles the switch itself and then copies the new state into m_callmeFlag;
            // setChecked does not fire the switch's OnClickListener, so the flag has to be set
            // here as well.
            m_callMeButton.setOnClickListener(new View.OnClickListener(){
                public  void onClick(View v){
                    if (checkbox.isChecked())

                        checkbox.setChecked(false);
                    else
                        checkbox.setChecked(true);
                    if (checkbox.isChecked()) {
                        m_callmeFlag = true;

                    } else
                        m_callmeFlag = false;

                }
            });
        }

        // If pushing is not available, neither is the push notification checkbox.
        m_pushNotificationsCheckBox = (Switch)findViewById(R.id.push_notifications_checkbox);
        m_pushNotificationButton = (RelativeLayout)findViewById(R.id.push_notifications_text_checkbox);

        if (m_pushNotificationsCheckBox != null)
        {
            if( pushAllowed ){



                // Without GET_ACCOUNTS no push listeners are attached at this point; they are
                // installed later by onRequestPermissionsResult, or the switch is disabled if the
                // user denies in showAccountAlert.
                if(checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED){

                    if (shouldShowRequestPermissionRationale( Manifest.permission.GET_ACCOUNTS)) {
                        showAccountAlert();
                    } else{
                        // Request code 1 is the only code onRequestPermissionsResult handles.
                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},1);
                    }

                }else{
                    // With the permission already held, the account is looked up at once;
                    // m_requestParameters is kept because selectAccount calls accountLookup on it
                    // again.
                    m_requestParameters = new RequestParameters(this);
                    m_gAccount = m_requestParameters.accountLookup();
                    // Turning the switch on with no known account calls selectAccount instead of
                    // setting the flag, so the flag stays false until onActivityResult records a
                    // picked account.
                    m_pushNotificationsCheckBox.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Perform action on clicks, depending on whether it's now checked
                                    if (((Switch) v).isChecked()) {
                                        if(m_gAccount != null && !m_gAccount.equals("")){
                                            m_pushNotificationsFlag = true;
                                        }else{
                                            selectAccount();
                                        }

                                    } else {
                                        m_pushNotificationsFlag = false;
                                    }
                                }
                            });
                    // The row mirrors the switch listener, but has to toggle the switch first
                    // because setChecked fires no click listener.
                    m_pushNotificationButton.setOnClickListener(new View.OnClickListener(){
                        public  void onClick(View v){
                            if (m_pushNotificationsCheckBox.isChecked())
                                m_pushNotificationsCheckBox.setChecked(false);
                            else
                                m_pushNotificationsCheckBox.setChecked(true);
                            if (m_pushNotificationsCheckBox.isChecked()) {
                                if(m_gAccount != null && !m_gAccount.equals("")){
                                    m_pushNotificationsFlag = true;
                                }else{
                                    selectAccount();
                                }

                            } else
                                m_pushNotificationsFlag = false;

                        }
                    });
                    // The initial switch state follows the lookup; for example, if accountLookup
                    // returns "", the switch starts off and the flag is false.
                    if(m_gAccount != null && !m_gAccount.equals(""))
                    {
                        m_pushNotificationsCheckBox.setChecked(true);
                        m_pushNotificationsFlag = true;
                    }
                    else
                    {
                        m_pushNotificationsCheckBox.setChecked(false);
                        m_pushNotificationsFlag = false;
                    }
                }

            }else{
                // Without push support the switch is forced off and made non-clickable; the
                // surrounding row can still toggle it.
                m_pushNotificationsCheckBox.setChecked(false);
                m_pushNotificationsFlag = false;
                m_pushNotificationsCheckBox.setClickable(false);
                if (m_pushNotificationsCheckBox != null)
                {
                    // In this branch a missing account leads to the sign-in dialog, built and
                    // shown by calling onCreateDialog directly, rather than to the account picker.
                    m_pushNotificationsCheckBox.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Perform action on clicks, depending on whether it's now checked
                                    if (((Switch) v).isChecked()) {
                                        if(m_gAccount != null && !m_gAccount.equals("")){
                                            m_pushNotificationsFlag = true;
                                        }else{
                                            onCreateDialog(DIALOG_NO_ACCOUNT_ID);
                                        }

                                    } else {
                                        m_pushNotificationsFlag = false;

                                    }
                                }
                            });
                    // Still reachable because only the switch, not the row, was made
                    // non-clickable; the row toggles the switch and applies the same account
                    // check.
                    m_pushNotificationButton.setOnClickListener(new View.OnClickListener(){
                        public  void onClick(View v){
                            if (m_pushNotificationsCheckBox.isChecked())
                                m_pushNotificationsCheckBox.setChecked(false);
                            else
                                m_pushNotificationsCheckBox.setChecked(true);
                            if (m_pushNotificationsCheckBox.isChecked()) {
                                if(m_gAccount != null && !m_gAccount.equals("")){
                                    m_pushNotificationsFlag = true;
                                }else{
                                    onCreateDialog(DIALOG_NO_ACCOUNT_ID);
                                }

                            } else
                                m_pushNotificationsFlag = false;

                        }
                    });
                    // Nothing in this branch has assigned m_gAccount, which starts as null, so
                    // during onCreate this always takes the else branch and leaves push off.
                    if(m_gAccount != null && !m_gAccount.equals(""))
                    {
                        m_pushNotificationsCheckBox.setChecked(true);
                        m_pushNotificationsFlag = true;
                    }
                    else
                    {
                        m_pushNotificationsCheckBox.setChecked(false);
                        m_pushNotificationsFlag = false;
                    }
                }
            }


            // wire up the forgot account details button
            Button forgotAccount = (Button) findViewById(R.id.button_forgot_account);
            // The forgot-details screen is started without finish, so pressing back returns here
            // with the fields intact.
            if (forgotAccount != null) {
                forgotAccount.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // go to the forgot details activity
                        Intent forgotIntent = new Intent(AddAccountActivity.this, ForgotDetailsActivity.class);
                        startActivity(forgotIntent);
                    }
                });
            }
            TextView lPINTxt = (TextView)findViewById(R.id.label_add_account_leaderpin);
            // The leader PIN label is overwritten in code with the ConferencingInfo string,
            // replacing whatever text the layout gave it.
            lPINTxt.setText(R.string.ConferencingInfo);

            ImageButton menuButton = (ImageButton)findViewById(R.id.menu_button_back);
            ImageButton menuLeaderButton = (ImageButton)findViewById(R.id.menu_button_add);
            if (menuLeaderButton != null)
            {
                // The add button validates both fields and either shows an error or moves on to
                // account verification.
                menuLeaderButton.setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        EditText lPin = (EditText) AddAccountActivity.this.findViewById(R.id.edit_add_account_leaderpin);
                        EditText confCode = (EditText) AddAccountActivity.this.findViewById(R.id.edit_add_account_conferencecode);
                        lPin.setTypeface(Typeface.DEFAULT);
                        lPin.setTransformationMethod(new PasswordTransformationMethod());
                        // Each press rebuilds RequestParameters and repeats the lookup, so an
                        // account added since onCreate is seen; this happens whether or not push
                        // is supported.
                        m_requestParameters = new RequestParameters(AddAccountActivity.this);
                        m_gAccount = m_requestParameters.accountLookup();
                        if(lPin != null && confCode != null)
                        {
                            String lPINVal = lPin.getText().toString();
                            String confCodeVal = confCode.getText().toString();
                            // StringUtils.isEmpty counts null and "" as empty. Both empty gives
                            // InvalidLeaderPINConfCode, and exactly one empty gives the shared
                            // ErrorConferenceCodeLeaderPINInvalid message; for example, PIN "1234"
                            // with an empty code shows the second message.
                            if( org.apache.commons.lang.StringUtils.isEmpty(lPINVal) && org.apache.commons.lang.StringUtils.isEmpty(confCodeVal)){
                                AlertMessage alert = new AlertMessage(AddAccountActivity.this,getString(R.string.Error),
                                        getString(R.string.InvalidLeaderPINConfCode), getString(R.string.BTNok));
                                alert.showAlert();
                            }else if(org.apache.commons.lang.StringUtils.isEmpty(confCodeVal)){
                                // conference code field is empty
                                AlertMessage alert = new AlertMessage(AddAccountActivity.this,getString(R.string.Error),
                                        getString(R.string.ErrorConferenceCodeLeaderPINInvalid), getString(R.string.BTNok));
                                alert.showAlert();

                            }else if(org.apache.commons.lang.StringUtils.isEmpty(lPINVal)){
                                // leader PIN field is empty
                                AlertMessage alert = new AlertMessage(AddAccountActivity.this,getString(R.string.Error),
                                        getString(R.string.ErrorConferenceCodeLeaderPINInvalid), getString(R.string.BTNok));
                                alert.showAlert();

                            }else{
                                if(  m_pushNotificationsFlag && m_gAccount == "" ){
                                    selectAccount();
                                }else{
                                    // The verification source is sent as an enum ordinal, so the
                                    // receiver must map the int back using the same order of
                                    // AccountVerificationActivity.VerificationSource.
                                    Intent intent = new Intent(AddAccountActivity.this,
                                            AccountVerificationActivity.class);
                                    intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.AddAccount.ordinal());
                                    intent.putExtra(LEADER_PIN, lPINVal);
                                    intent.putExtra(CONFERENCE_CODE, confCodeVal);
                                    intent.putExtra(CALLME_FLAG, m_callmeFlag);
                                    intent.putExtra(PUSH_NOTIFICATIONS_FLAG,m_pushNotificationsFlag);
                                    startActivity(intent);
                                    // Finishing removes this screen from the back stack, so
                                    // leaving the verification screen does not return to the
                                    // filled-in form.
                                    finish();
                                }

                            }
                        }

                    }
                });
            }

            if (menuButton != null)
            {
                menuButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Any value above 0 goes to TabsActivity; the default -1 or 0 goes to
                        // AccountListActivity. Both use FLAG_ACTIVITY_CLEAR_TOP and finish this
                        // screen.
                        if (m_firstTimeFlag >0)
                        {
                            Intent nextScreen = new Intent(AddAccountActivity.this, TabsActivity.class);
                            nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(nextScreen);
                            finish();

                        }else
                        {
                            Intent nextScreen = new Intent(AddAccountActivity.this, AccountListActivity.class);
                            nextScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivity(nextScreen);
                            finish();
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Read in onResume, which runs before the user can press the back button, so the click
        // handler always sees a value from the current launching intent.
        m_firstTimeFlag = getIntent().getIntExtra("com.rendavo.android.mobileassistant.firsttime", -1);
    }

    /**
     * Tints the background with the brand's background color.
     */

    public void switchBackground()
    {
        final Resources resources = getResources();

        BrandManager brandManager = BrandManager.getInstance();
        int backgroundColor = brandManager.getBackgroundColor();
        // With the DST_ATOP filter the tile is drawn over the brand color: the output takes the
        // color's alpha, shows tile pixels where the tile is opaque and the brand color where it
        // is transparent.
        final Drawable drawable = resources.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout background = (RelativeLayout) this.findViewById(R.id.add_account);
        drawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
        background.setBackground(drawable);

    }

    /**
     * Has three outcomes: show a rationale dialog, request the permission, or, with the permission
     * held, look up the account and open the Google account picker if none is found.
     */
    public void  selectAccount(){

        if(checkSelfPermission(Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED){
            // Unlike showAccountAlert, the Deny button here only clears the flag and leaves the
            // switch checked and enabled.
            if (shouldShowRequestPermissionRationale( Manifest.permission.GET_ACCOUNTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.pushPermission, getString(R.string.app_name)))
                        .setCancelable(false).setPositiveButton(getString(R.string.BTNallow),
                        new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int id) {
                                // Allow starts the request with code 1, and the answer comes back
                                // through onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},1);

                                dialog.dismiss();

                            }

                        });
                builder.setNegativeButton(
                        getString(R.string.BTNdeny),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                m_pushNotificationsFlag = false;
                                dialog.dismiss();
                            }
                        });

                m_alert = builder.create();
                m_alert.show();
            } else{
                // This path asks for GET_ACCOUNTS and READ_CONTACTS together;
                // onRequestPermissionsResult checks only grantResults[0], which is the
                // GET_ACCOUNTS entry.
                requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS,
                        Manifest.permission.READ_CONTACTS},1);
            }

        }else{
            // Requires m_requestParameters to be set already, which happens in onCreate's granted
            // branch, in the add button handler, or in onRequestPermissionsResult just before
            // calling here.
            m_gAccount = m_requestParameters.accountLookup();

            // The picker opens only when the lookup returns ""; a non-empty name is stored in
            // m_gAccount without changing the flag.
            if(m_gAccount.equals(""))
            {
                // let the user pick a Google account
                startActivityForResult(com.google.android.gms.common.AccountPicker.newChooseAccountIntent(
                                null, null, new String[]{"com.google"}, true, null, null, null, null),
                        23);
            }
        }

    }

    /**
     * Handles only request code 23 from the account picker, which is restricted to "com.google"
     * accounts and always prompts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent){

        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == 23 ){
            if(intent != null){
                // The chosen name is stored in three places: GoogleDriveAdapter, UserManager's
                // drive email and m_gAccount.
                String accountName = intent.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                GoogleDriveAdapter.getInstance().setUserAccount(accountName);
                UserManager.getInstance().setUserDriveEmail(accountName);
                m_gAccount = accountName;
                m_pushNotificationsCheckBox.setChecked(true);
                // Replaces any earlier switch listener with one that sets the flag from the switch
                // state alone, since an account is now known.
                m_pushNotificationsCheckBox.setOnClickListener(
                        new View.OnClickListener() {
                            public void onClick(View v) {
                                if (((Switch) v).isChecked()) {
                                    m_pushNotificationsFlag = true;
                                } else {
                                    m_pushNotificationsFlag = false;
                                }
                            }
                        });
                // A null or empty name from the picker turns push off and disables the switch; a
                // name such as a non-empty address turns it on.
                if(m_gAccount != null && !m_gAccount.equals(""))
                {
                    m_pushNotificationsCheckBox.setChecked(true);
                    m_pushNotificationsFlag = true;
                }
                else
                {
                    m_pushNotificationsCheckBox.setChecked(false);
                    m_pushNotificationsFlag = false;
                    m_pushNotificationsCheckBox.setEnabled(false);
                }
            }else{
                // When the picker returns no data, push is turned off and the switch disabled, so
                // the user cannot retry from this screen.
                m_pushNotificationsFlag = false;
                m_pushNotificationsCheckBox.setEnabled(false);
            }
        }
    }


    @Override
    protected AlertDialog onCreateDialog(int id) {
        AlertDialog alertDialog;
        switch (id) {
            // The first button opens TabsActivity on the user-info page with
            // FLAG_ACTIVITY_NO_HISTORY; nothing in this class shows this dialog id.
            case DIALOG_CALLME_OFF_ID:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(getString(R.string.callMeHint))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.txtUserDetails),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        Intent intent = new Intent(AddAccountActivity.this,
                                                TabsActivity.class);
                                        intent.putExtra("com.rendavo.android.mobileassistant.goto_userinfo", true);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        startActivity(intent);
                                    }

                                });
                builder.setNegativeButton(
                        getString(R.string.BTNok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                // setChecked does not invoke the switch's OnClickListener, so
                                // m_callmeFlag keeps its current value when the switch is
                                // restored.
                                Switch chkbox = (Switch) findViewById(R.id.checkbox_inner_right);
                                chkbox.setChecked(m_callMeLocal);
                            }
                        });

                alertDialog = builder.create();
                alertDialog.show();
                break;
            case DIALOG_NO_ACCOUNT_ID:
                AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
                builder1.setTitle(getString(R.string.Error));
                builder1.setMessage(getString(R.string.MustSignIn))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.BTNok),
                                new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int id) {
                                        // Opens the system add-account settings with
                                        // REQUEST_TOKEN; no account lookup follows on return,
                                        // because onActivityResult ignores this code.
                                        startActivityForResult(new Intent(Settings.ACTION_ADD_ACCOUNT),
                                                REQUEST_TOKEN);
                                        dialog.cancel();

                                    }

                                });
                builder1.setNegativeButton(
                        getString(R.string.BTNCancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Cancel undoes the switch change and clears the flag.
                                m_pushNotificationsCheckBox.setChecked(false);
                                m_pushNotificationsFlag = false;
                                dialog.cancel();
                            }
                        });

                alertDialog = builder1.create();
                alertDialog.show();
                break;
            default:
                alertDialog = null;
        }
        return alertDialog;

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only request code 1 is handled; both GET_ACCOUNTS requests in this class use it.
        switch (requestCode) {

            case 1: {
                // The length check covers the empty grantResults array Android delivers when a
                // permission request is interrupted.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Must be created before selectAccount, which calls accountLookup on it once
                    // the permission is held.
                    m_requestParameters = new RequestParameters(this);

                    // With the permission now granted, selectAccount runs the lookup and opens the
                    // picker only if no account is found.
                    selectAccount();
                    // Installed after selectAccount returns; the picker result, if any, later
                    // replaces it again in onActivityResult.
                    m_pushNotificationsCheckBox.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    if (((Switch) v).isChecked()) {
                                        m_pushNotificationsFlag = true;
                                    } else {
                                        m_pushNotificationsFlag = false;
                                    }
                                }
                            });

                }else{
                    // On denial push is turned off, but turning the switch on again calls
                    // selectAccount, which leads back to the rationale dialog or a new request.
                    m_pushNotificationsCheckBox.setChecked(false);
                    m_pushNotificationsFlag = false;


                    m_pushNotificationsCheckBox.setOnClickListener(
                            new View.OnClickListener() {
                                public void onClick(View v) {
                                    // Perform action on clicks, depending on whether it's now checked
                                    if (((Switch) v).isChecked()) {
                                        if(m_gAccount != null && !m_gAccount.equals("")){
                                            m_pushNotificationsFlag = true;
                                        }else{
                                            selectAccount();
                                        }

                                    } else {
                                        m_pushNotificationsFlag = false;
                                    }
                                }
                            });
                }
            }
        }

    }

    /**
     * Called from onCreate when a rationale is due; unlike the dialog in selectAccount, Deny here
     * also unchecks and disables the switch.
     */
    public void showAccountAlert (){

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.pushPermission, getString(R.string.app_name)))
                .setCancelable(false).setPositiveButton(getString(R.string.BTNallow),
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        // Allow asks only for GET_ACCOUNTS with request code 1, handled in
                        // onRequestPermissionsResult.
                        requestPermissions(new String[]{Manifest.permission.GET_ACCOUNTS},1);

                        dialog.dismiss();

                    }

                });
        builder.setNegativeButton(
                getString(R.string.BTNdeny),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        m_pushNotificationsCheckBox.setChecked(false);
                        m_pushNotificationsFlag = false;
                        m_pushNotificationsCheckBox.setEnabled(false);
                        dialog.dismiss();
                    }
                });

        m_alert = builder.create();
        m_alert.show();

    }


}
