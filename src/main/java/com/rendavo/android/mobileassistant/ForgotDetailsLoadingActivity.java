/*
 * Shows an account-details screen, posts the email address from the launching intent to the
 * account-recovery endpoint on a worker thread, and turns the JSON reply into a result code. The
 * worker posts that code back through the handler to the UI thread. There it goes to whichever
 * instance is registered in the static field at that moment, and that instance starts the
 * follow-up screen and finishes. Because the instance is looked up at delivery time, a result that
 * arrives after the activity is recreated reaches the new instance. The static running flag stops
 * later resumes from starting a second request until the posted result clears it.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.http.AndroidHttpClient;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.URLRequest;
import com.rendavo.android.mobileassistant.util.RunnableWithParameter;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ForgotDetailsLoadingActivity extends PassProtectedActivity {
    /**
     * Created on the UI thread when the field is initialised, so its posts run on the main looper;
     * the worker thread hands its result over through it.
     */
    private Handler m_handler = new Handler();
    // The instance that receives the lookup result, and whether a lookup is still running.
    private static ForgotDetailsLoadingActivity s_current;
    private static boolean s_lookupRunning;
    private TextView m_tvHeadLine;
    private String m_emailText;
    private String WELCOME_EMAIL_URL;
    /**
     * Relative path; onCreate appends it to the base URL to build the request address.
     */
    private final String RECOVER_ACCOUNTS_URL = "icmm/recoverAccounts.do";

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        // Registers this instance to receive a pending result. A result delivered while nothing is
        // registered only clears the running flag.
        s_current = this;
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.account_verification
        );
        switchBackground();
        //Setup URLs
        WELCOME_EMAIL_URL = URLRequest.getBaseUrl() + RECOVER_ACCOUNTS_URL;

        //Setup UI
        m_tvHeadLine = ( TextView ) findViewById( R.id.welcome );
        m_tvHeadLine.setText( R.string.AccountDetails );
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume reads the intent's email and starts a lookup thread unless one is running.
        handleIntent();
        switchBackground();
    }

    @Override
    public void onDestroy() {
        // Only the registered instance clears the field, so a newer instance created before this
        // one is destroyed keeps receiving results.
        if( s_current == this ) {
            s_current = null;
        }
        super.onDestroy();
    }
    /**
     * Reads the brand colour on every call, and runs in both onCreate and onResume, so the tint
     * follows the current brand.
     */
    public void switchBackground(){
        Resources resources = getResources();
        int resColor = BrandManager.getInstance().getBackgroundColor();

        Drawable drawable = resources.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout rLayout= (RelativeLayout)findViewById(R.id.verification);
        // With DST_ATOP the tile's pixels stay on top of the brand colour, which fills wherever
        // the tile is transparent. The result takes the colour's alpha.
        drawable.setColorFilter(resColor,PorterDuff.Mode.DST_ATOP);
        rLayout.setBackground(drawable);


    }

    private void handleIntent() {
        Bundle extras = getIntent().getExtras();
        // The email is read before the running check, so even when no new lookup starts, the
        // screens opened later carry the current intent's address.
        m_emailText = extras.getString( "email" );
        if( s_lookupRunning ) {
            return;
        }
        s_lookupRunning = true;

        Thread thread = new Thread( new Runnable() {
            @Override
            public void run() {
                // Codes: 0 means one account, 1 means several, 3 means an empty response body. The
                // default 2 stays for an exception, a non-zero SCODE, or a FOUND below 1.
                int resultCode = 2;

                AndroidHttpClient httpClient = AndroidHttpClient.newInstance( "ICMM" );
                HttpPost httpPost = new HttpPost( WELCOME_EMAIL_URL );

                // Create form data
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>( 2 );
                nameValuePairs.add( new BasicNameValuePair( "searchBy", "emailAddress" ) );
                nameValuePairs.add( new BasicNameValuePair( "searchFor", m_emailText ) );

                try {
                    // The request is a URL-encoded form POST with the two fields above.
                    httpPost.setEntity( new UrlEncodedFormEntity( nameValuePairs ) );
                    HttpResponse httpResponse = httpClient.execute( httpPost );
                    HttpEntity entity = httpResponse.getEntity();
                    if( entity != null ) {
                        JSONArray jsonArray = new JSONArray( EntityUtils.toString( entity ) );
                        // Only the first element of the reply is read. An empty array or a missing
                        // key throws, which lands in the catch and leaves code 2.
                        JSONObject obj = jsonArray.getJSONObject( 0 );

                        int scode = obj.getInt( "SCODE" );
                        int found = obj.getInt( "FOUND" );
                        // For example, SCODE 0 with FOUND 1 gives 0 and SCODE 0 with FOUND 3 gives
                        // 1, while SCODE 4 with FOUND 1 stays 2.
                        if( scode == 0 && found == 1 ) {
                            resultCode = 0;
                        } else if( scode == 0 && found > 1 ) {
                            resultCode = 1;
                        }
                    }

                    if( entity == null ) {
                        resultCode = 3;
                    }
                } catch( Exception e ) {
                    // Only the message is logged. The code keeps whatever value it had when the
                    // exception was thrown.
                    Logger.defaultLogger.log( "Forgot Account Details", e.getMessage() );
                } finally {
                    // The client is closed on success and on failure before the result is posted.
                    httpClient.close();
                }

                // Handle UI Changes on the UI Thread
                m_handler.post( new RunnableWithParameter<Integer>( resultCode ) {
                    @Override
                    public void run( ) {
                        // Cleared on the UI thread even when no instance is registered, so the
                        // next resume can start a new lookup.
                        s_lookupRunning = false;
                        if( s_current != null ) {
                            s_current.updateUI( parameter );
                        }
                    }
                } );
            }
        } );

        thread.start();

    }

    /**
     * Every branch starts another activity and then finishes this one, so going back does not
     * return to the loading screen.
     */
    private void updateUI( int resultCode ) {
        switch( resultCode ) {
            case 0:
                singleAccountSuccess();
                break;
            case 1:
                multipleAccountSuccess();
                break;
            case 2:
                emailCouldNotBeVerified();
                break;
            case 3:
                tooManyRequests();
                break;
            default:
                contactSupport();
                break;
        }
    }

    private void singleAccountSuccess() {
        Intent intent = new Intent( this, ForgotDetailsDoneActivity.class );
        intent.putExtra( ForgotDetailsDoneActivity.FORGOT_DETAILS_DONE_EXTRA, ForgotDetailsDoneActivity.INTENT_CODE_USER_DETAILS_SENT );
        intent.putExtra( ForgotDetailsDoneActivity.EMAIL, m_emailText );
        startActivity( intent );
        finish();
    }

    private void multipleAccountSuccess() {
        Intent intent = new Intent( this, ForgotDetailsDoneActivity.class );
        intent.putExtra( ForgotDetailsDoneActivity.FORGOT_DETAILS_DONE_EXTRA, ForgotDetailsDoneActivity.INTENT_CODE_MULTIPLE_DETAILS_SENT );
        intent.putExtra( ForgotDetailsDoneActivity.EMAIL, m_emailText );
        startActivity( intent );
        finish();
    }

    /**
     * Returns to the entry form with an error code; unlike the done-screen routes, it passes no
     * email.
     */
    private void emailCouldNotBeVerified() {
        Intent intent = new Intent( this, ForgotDetailsActivity.class );
        intent.putExtra( ForgotDetailsActivity.FORGOT_DETAILS_EXTRA, ForgotDetailsActivity.INTENT_CODE_ERROR_EMAIL_NOT_VERIFIED );
        startActivity( intent );
        finish();
    }

    private void tooManyRequests() {
        Intent intent = new Intent( this, ForgotDetailsActivity.class );
        intent.putExtra( ForgotDetailsActivity.FORGOT_DETAILS_EXTRA, ForgotDetailsActivity.INTENT_CODE_ERROR_TOO_MANY_REQUESTS );
        startActivity( intent );
        finish();
    }

    private void contactSupport() {
        Intent intent = new Intent( this, ForgotDetailsDoneActivity.class );
        intent.putExtra( ForgotDetailsDoneActivity.FORGOT_DETAILS_DONE_EXTRA, ForgotDetailsDoneActivity.INTENT_CODE_ERROR );
        intent.putExtra( ForgotDetailsDoneActivity.EMAIL, m_emailText );
        startActivity( intent );
        finish();
    }
}
