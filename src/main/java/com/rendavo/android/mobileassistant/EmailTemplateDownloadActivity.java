/*
 * Shows a progress screen and runs one of two background lookups through EmailTemplateManager,
 * chosen by an int extra that is read as an index into RequestSource. Each lookup registers an
 * operation key with UtilityManager and stores that key and its worker thread in fields. It then
 * posts the outcome back through a Handler, where the callback acts only if
 * checkAndRemoveOperation accepts its key. onPause interrupts a worker that is still running and
 * passes its key to setStopOperation. A successful template lookup opens AddMeetingActivity, and a
 * successful short-URL lookup returns the URL to the caller as a result extra.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Window;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.EmailTemplateManager;
import com.rendavo.android.mobilemeet.R;

public class EmailTemplateDownloadActivity extends PassProtectedActivity
{
    ////////////////////////////////////
    // data type for request source   //
    ////////////////////////////////////
    
    public enum RequestSource { template, shortUrl };

    /////////////////////
    // static variable //
    /////////////////////
    
    public static final String[] infoTag  = {"debug","TemplateLookup"};
    public static final String[] errorTag = {"error","TemplateLookup"};
    /**
     * Extra key under which fetchShortUrl puts the looked-up URL in the result Intent.
     */
    public static final String   LAUNCH_URL = "com.rendavo.android.mobileassistant.launchurl";
    public static final String   REQUEST_SOURCE = "com.rendavo.android.mobileassistant.requestsource";
    
    //////////////////////
    // member variables //
    //////////////////////

    private Handler m_handler   = new Handler();
    /**
     * These hold the worker and operation key of the latest lookup; each lookup overwrites both,
     * and onPause reads them.
     */
    private Thread  m_thread ;
    private String  m_threadOperationKey;

    private TextView m_tvTitle;
    private TextView m_tvLabel;

    /**
     * Written by the template worker before it posts, then read by the posted callback.
     */
    private boolean m_result;
    /**
     * fetchShortUrl sets this to RESULT_OK before each lookup, and it is the code later given to
     * setResult.
     */
    private int     m_urlResult;
    /**
     * The short-URL worker fills this; null selects the failure branch of its callback.
     */
    private String  m_url = null;

    private RequestSource m_reqSource = RequestSource.template;

    //////////////////////
    // Public Functions //
    //////////////////////

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.account_verification);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();

        m_tvTitle = (TextView)findViewById(R.id.custom_title);
        m_tvLabel = (TextView)findViewById(R.id.tv_label);
    }

    public void onResume() {
        super.onResume();
       
        // The intent is read again on every resume, so coming back after a pause starts a new
        // lookup.
        handleIntent();
    }

    public void onPause() {
        try{
            // Only a worker that is still alive is interrupted and has its key stopped; any
            // exception here is ignored, so super.onPause still runs.
            if (m_thread.isAlive()) {
                m_thread.interrupt();
                UtilityManager.getInstance().setStopOperation(m_threadOperationKey);
            }
        } 
        catch(Exception e){}
    
        super.onPause();
    }

    ///////////////////////
    // Private Functions //
    ///////////////////////

    private void handleIntent() 
    {
        int reqSource = getIntent().getIntExtra(REQUEST_SOURCE,-1);
        // For example, an extra of 1 gives values()[1], which is shortUrl.
        m_reqSource = RequestSource.values()[reqSource];

        switch (m_reqSource)
        {
            case template:
                m_tvTitle.setText("Template Lookup");
                m_tvLabel.setText("Updating messsage templates");
                downloadEmailTemplates();
                break;
            case shortUrl:
                m_tvTitle.setText("Meeting Lookup");
                m_tvLabel.setText("Updating meeting information");
                fetchShortUrl();
                break;
        }
    }

    private void downloadEmailTemplates() 
    {
        // The key goes into a final local for the posted callback and into the field for onPause.
        final String operationKey = UtilityManager.getInstance().addOperation();
        m_threadOperationKey = operationKey;
        m_thread = new Thread (new Runnable() {
            
            public void run () {
                EmailTemplateManager emailTemplateManager = EmailTemplateManager.getInstance();
                
                m_result = emailTemplateManager.getEmailTemplates();
            
                m_handler.post(new Runnable() {

                    public void run() {
                        // If checkAndRemoveOperation returns false for this key, the callback
                        // returns before any UI change or finish.
                        if(!UtilityManager.getInstance().checkAndRemoveOperation(operationKey))
                            return;

                        // On false the label is changed and the activity finishes in the same
                        // step.
                        if ( m_result == false) {
                            m_tvLabel.setText("No new templates are available");
                            finish();
                        }
                        else {
                            Intent    intent = new Intent( EmailTemplateDownloadActivity.this, AddMeetingActivity.class);
                            // The boolean extra is set to true for AddMeetingActivity, and this
                            // activity finishes so it is not left behind it.
                            intent.putExtra( "com.rendavo.android.mobileassistant.fromschedulemeeting", true);

                            startActivity(intent);
                            finish();
                        }
                    }
                });
            }
        });

        // The key is assigned before start(), and each callback checks the key of its own worker.
        m_thread.start();
    }

    private void fetchShortUrl() 
    {
        m_urlResult = RESULT_OK;

        final String operationKey = UtilityManager.getInstance().addOperation();
        m_threadOperationKey = operationKey;
        m_thread = new Thread (new Runnable() {
            
            public void run () {
                EmailTemplateManager emailTemplateManager = EmailTemplateManager.getInstance();
                
                // getShortUrl runs off the main thread.
                m_url = emailTemplateManager.getShortUrl();
            
                m_handler.post(new Runnable() {

                    public void run() {
                        if(!UtilityManager.getInstance().checkAndRemoveOperation(operationKey))
                            return;

                        if ( m_url != null) {
                            Intent data = new Intent();
                            data.putExtra(LAUNCH_URL,m_url);
                            // The caller gets RESULT_OK with the URL under LAUNCH_URL; when the
                            // URL is null no result is set, so the caller gets Android's default
                            // RESULT_CANCELED.
                            setResult(m_urlResult,data);
                            finish();
                        }
                        else {
                            m_tvLabel.setText("Meeting URL is unavailable");
                            finish();
                        }
                    }
                });
            }
        });

        m_thread.start();
    }
}
