/*
 * Shows the outcome of a forgotten-details request and closes when Done is pressed. The result
 * code and email address arrive as intent extras. handleIntent, run on each resume, picks the
 * text: a sent-to line with the address, the multipleDetailsSent text, or an error message.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class ForgotDetailsDoneActivity extends PassProtectedActivity {

    /**
     * Values of the FORGOT_DETAILS_DONE_EXTRA extra; ERROR is also the default when the extra is
     * missing.
     */
    public static final int INTENT_CODE_ERROR = -1;

    public static final int INTENT_CODE_USER_DETAILS_SENT = 0;

    public static final int INTENT_CODE_MULTIPLE_DETAILS_SENT = 1;

    public static final String FORGOT_DETAILS_DONE_EXTRA = "com.rendavo.android.mobileassistant.forgot_details_done";

    /**
     * Intent extra key for the address shown with USER_DETAILS_SENT.
     */
    public static final String EMAIL = "com.rendavo.android.mobileassistant.forgot_details_email";

    private TextView m_tvDetails;

    private ImageButton m_btDone;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.forgot_details_done);
        // Called after setContentView, because the layout root is looked up by id.
        switchBackground();

        TextView title = (TextView) findViewById(R.id.screen_title);
        title.setText(R.string.ForgotAccountDetails);

        m_tvDetails = (TextView) findViewById(R.id.details);
        m_btDone = (ImageButton) findViewById(R.id.next_button);
        m_btDone.setOnClickListener(m_btDoneListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        handleIntent();
        switchBackground();
    }

    public void switchBackground() {
        Resources res = getResources();
        final int color = BrandManager.getInstance().getBackgroundColor();
        Drawable drawable = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout v = (RelativeLayout) findViewById(R.id.forgot_details_done);
        drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);

        v.setBackground(drawable);
    }

    private void handleIntent() {
        Intent intent = getIntent();
        // An absent extra yields INTENT_CODE_ERROR, so the error text shows unless a success code
        // is passed.
        int extra = intent.getIntExtra(FORGOT_DETAILS_DONE_EXTRA, INTENT_CODE_ERROR);
        String email = intent.getStringExtra(EMAIL);
        switch (extra) {
            case INTENT_CODE_USER_DETAILS_SENT:
                // The text is the accountDetailsSent string, a space, then the address from the
                // EMAIL extra.
                String accountSentTo = getString(R.string.accountDetailsSent) + " " +email;
                m_tvDetails.setText(accountSentTo);
                break;

            case INTENT_CODE_MULTIPLE_DETAILS_SENT:
                m_tvDetails.setText(R.string.multipleDetailsSent);
                break;

            case INTENT_CODE_ERROR:
            default:
                m_tvDetails.setText(R.string.forgotAccountError);
                break;
        }
    }

    private View.OnClickListener m_btDoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Closes this screen, returning to the activity below it in the task.
            finish();
        }
    };
}
