/*
 * Handles a launched URI. onCreate records the host and the first path segment. The first onResume
 * after creation either opens the password screen or calls continueWithURLLoad straight away. That
 * method forwards the code to AccountVerificationActivity only when the host is "start" and a code
 * exists; otherwise it shows an alert whose OK button opens TabsActivity and finishes.
 * m_fromCreate makes the check run once per creation, so coming back from the password screen does
 * not start it again.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.ModelManager;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.util.List;

/**
 * Activity that manages url launch
 *
 */
public class URLLaunchActivity extends LiveActivity {

    /**
     * Extra key under which the code from the URI is handed to AccountVerificationActivity.
     */
    public static final String CONFERENCE_CODE = "com.rendavo.android.mobileassistant.conference_code";

    /**
     * For a URI with host "start" and path "/1234", _host is "start" and _cCode is "1234".
     */
    private String _host, _cCode;

    /**
     * IDs passed to onCreateDialog to pick which alert to show.
     */
    public static final int DIALOG_BAD_URL_FORMAT_ID = 1,
                            DIALOG_BAD_URL_ID = 2;

    /**
     * Request code that ties the password screen's result back to onActivityResult.
     */
    private static final int REQUEST_TOKEN_PASSWORD_ENTRY = 151;


    /**
     * Property should be called which shows whether or not we need to check that app lock is enabled.
     */
    private boolean m_fromCreate = false;

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        this.getSupportActionBar().hide();

        Intent intent = getIntent();
        Uri uri = intent.getData();

        Log.i("URL Scheme", uri.getScheme());
        _host = uri.getHost();
        Log.i("URL Host", _host);

        // Path segments are decoded. An empty path leaves _cCode null, which continueWithURLLoad
        // reports through DIALOG_BAD_URL_ID.
        List<String> params = uri.getPathSegments();
        if(!params.isEmpty()){
            _cCode = params.get(0);
        }

        //we need to check if we require password when we are back
        m_fromCreate = true;
    }

    /**
     * Continues with url load after go through passing through any necessary additional flows
     */
    private void continueWithURLLoad()
    {
        // The host must equal "start" exactly, with matching case; any other host gets the
        // bad-format alert.
        if(!_host.equals("start")){
            onCreateDialog(DIALOG_BAD_URL_FORMAT_ID);
        } else {
            if(_cCode==null){
                onCreateDialog(DIALOG_BAD_URL_ID);
            }
            else  {
                LoggerUtils.logEntryMethod(_cCode, "from url");
                Intent intent = new Intent(this, AccountVerificationActivity.class);
                // The verification source is passed as its enum ordinal, an int.
                intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", AccountVerificationActivity.VerificationSource.URLLaunch.ordinal());
                intent.putExtra(CONFERENCE_CODE, _cCode);
                startActivity(intent);
                // Finishing keeps this activity out of the back stack once the hand-off has
                // started.
                finish();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onResume(){
        super.onResume();

        // check if we are required to show password,
        // if we need and we are coming from create,
        // which means we are going from background
        // and not from password protected activity
        if(m_fromCreate){
            // Cleared before branching so that later resumes, such as returning from the password
            // screen or a dialog, do not repeat the check.
            m_fromCreate= false;
            if(PassProtectionManager.getInstance().isPassRequired()){

                Intent intent = new Intent(this, PasswordEntryActivity.class);
                // password mode requested from the password screen
                intent.putExtra("com.rendavo.android.mobileassistant.password", 4);
                // The outcome continues in onActivityResult under REQUEST_TOKEN_PASSWORD_ENTRY.
                startActivityForResult(intent, REQUEST_TOKEN_PASSWORD_ENTRY);
            }
            else {
                continueWithURLLoad();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent intent ) {

        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode == REQUEST_TOKEN_PASSWORD_ENTRY) {
            // result codes sent back by the password screen
            if(resultCode == 66) {
                ModelManager.getInstance().continueWithInitialInitialization();
                continueWithURLLoad();
            } else if(resultCode == 2) {
                ModelManager.getInstance().continueWithInitialInitialization();
                finish();
            }
            else if(resultCode == RESULT_CANCELED) {
                finish();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected AlertDialog onCreateDialog(int id) {
        // Called directly from continueWithURLLoad, so it builds and shows the alert itself. It
        // returns null for an unknown id.
        AlertDialog alert = null;
        switch(id) {
            // Both alerts are non-cancelable, so the OK button is the only way out, and it opens
            // TabsActivity.
            case DIALOG_BAD_URL_FORMAT_ID:
                AlertDialog.Builder dialogFormatBuilder = new AlertDialog.Builder(this);
                dialogFormatBuilder.setMessage(AppClass.getInstance().getString(R.string.badUrlFormat))
                        .setCancelable(false)
                        .setPositiveButton(AppClass.getInstance().getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(URLLaunchActivity.this, TabsActivity.class);
                                // CLEAR_TOP removes any activities above an existing TabsActivity
                                // in the task instead of stacking a new copy.
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });
                alert = dialogFormatBuilder.create();
                alert.show();
                break;

            case DIALOG_BAD_URL_ID:
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setMessage(AppClass.getInstance().getString(R.string.badUrl))
                        .setCancelable(false)
                        .setPositiveButton(AppClass.getInstance().getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(URLLaunchActivity.this, TabsActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                finish();
                            }
                        });
                alert = dialogBuilder.create();
                alert.show();
                break;
        }

        return alert;
    }
}
