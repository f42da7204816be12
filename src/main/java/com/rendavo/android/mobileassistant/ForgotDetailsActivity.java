/*
 * Lets the user request their account details by email. onCreate fills the email field with the
 * stored user email, caches the strings and builds three alert dialogs. onResume shows the error
 * dialog selected by an int extra in the launching intent. Pressing Next either shows the
 * invalid-email dialog or hands the address to ForgotDetailsLoadingActivity and closes this
 * screen.
 */
package com.rendavo.android.mobileassistant;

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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.EmailValidator;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class ForgotDetailsActivity extends PassProtectedActivity {

    /**
     * Values of the FORGOT_DETAILS_EXTRA intent extra, read by handleIntent; NORMAL shows no
     * dialog.
     */
    public static final int INTENT_CODE_NORMAL = 0;

    public static final int INTENT_CODE_ERROR_EMAIL_NOT_VERIFIED = 1;

    public static final int INTENT_CODE_ERROR_TOO_MANY_REQUESTS = 2;

    /**
     * Intent extra key carrying one of the INTENT_CODE values above.
     */
    public static final String FORGOT_DETAILS_EXTRA = "com.rendavo.android.mobileassistant.forgot_details";

    private EditText m_editTextEmail;

    private ImageButton m_buttonNext;

    private String m_stProvideValidEmail;

    private String m_stWeAreSorry;

    private String m_stEmailNotVerified;

    private String m_stTooManyRequests;

    private String m_stRequestDetailsLater;

    private String m_stSupport;

    private String m_stOK;

    private String m_stRetry;

    /**
     * Built once in onCreate and shown on demand by handleIntent or the Next button.
     */
    private AlertDialog m_invalidEmailDialog;

    private AlertDialog m_emailCouldNotBeVerifiedDialog;

    private AlertDialog m_tooManyRequestsDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.forgot_details);
        // Must run after setContentView, because switchBackground looks up the forgot_details
        // layout by id.
        switchBackground();

        TextView title = (TextView) findViewById(R.id.screen_title);
        title.setText(R.string.ForgotAccountDetails);
        ((ImageButton) findViewById(R.id.main_menu_button)).setVisibility(View.GONE);
        m_buttonNext = (ImageButton) findViewById(R.id.next_button);
        m_editTextEmail = (EditText) findViewById(R.id.edit_email);
        // Prefills the field with the stored user's email so the user can submit it directly.
        UserInfo userInfo = new UserInfo(UserManager.getInstance().getWholeUserInfo());
        if(userInfo != null) {
            String email = userInfo.getEmail();
            m_editTextEmail.setText(email);
        }

        m_stProvideValidEmail = getString(R.string.PleaseProvideValidEmail);
        m_stWeAreSorry = getString(R.string.weAreSorry);
        m_stEmailNotVerified = getString(R.string.emailNotVerified);
        m_stTooManyRequests = getString(R.string.AccountDetailsTooManyRequests);
        m_stRequestDetailsLater = getString(R.string.requestDetailsLater);
        m_stSupport = getString(R.string.supportTxt);
        m_stOK = getString(R.string.BTNok);
        m_stRetry = getString(R.string.BTNretry);

        m_buttonNext.setOnClickListener(m_buttonNextListener);

        // One builder produces all three dialogs, and each create() takes the builder's settings
        // at that moment. The later dialogs overwrite title, message and buttons, while the first
        // dialog, built before any neutral button is set, has only OK.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Support button action: returns to TabsActivity with the goto_support flag, clearing
        // activities above it, and closes this screen.
        DialogInterface.OnClickListener ocl = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(ForgotDetailsActivity.this, TabsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("com.rendavo.android.mobileassistant.goto_support", true);
                startActivity(intent);
                finish();
            }
        };

        m_invalidEmailDialog = builder.setTitle("")
                .setMessage(m_stProvideValidEmail)
                .setPositiveButton(m_stOK, null)
                .setIcon(0)
                .create();

        m_emailCouldNotBeVerifiedDialog = builder.setTitle(m_stWeAreSorry)
                .setMessage(m_stEmailNotVerified)
                .setPositiveButton(m_stSupport, ocl)
                .setNeutralButton(m_stRetry, null)
                .setIcon(0)
                .create();

        m_tooManyRequestsDialog = builder.setTitle(m_stTooManyRequests)
                .setMessage(m_stRequestDetailsLater)
                .setPositiveButton(m_stSupport, ocl)
                .setNeutralButton(m_stOK, null)
                .setIcon(0)
                .create();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on every resume, so an error code in the launching intent shows its dialog again
        // each time the screen returns to the front.
        handleIntent();
        switchBackground();
    }

    public void switchBackground() {
        Resources res = getResources();
        // The brand colour is combined with the tile through a DST_ATOP colour filter before the
        // tile becomes the layout background.
        final int color = BrandManager.getInstance().getBackgroundColor();
        Drawable drawable = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout v = (RelativeLayout) findViewById(R.id.forgot_details);

        drawable.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        v.setBackground(drawable);
    }

    private void handleIntent() {
        // A missing extra defaults to INTENT_CODE_NORMAL, which shows nothing, as does any unknown
        // value.
        switch (getIntent().getIntExtra(FORGOT_DETAILS_EXTRA, INTENT_CODE_NORMAL)) {
            case INTENT_CODE_ERROR_EMAIL_NOT_VERIFIED:
                m_emailCouldNotBeVerifiedDialog.show();
                break;

            case INTENT_CODE_ERROR_TOO_MANY_REQUESTS:
                m_tooManyRequestsDialog.show();
                break;

            case INTENT_CODE_NORMAL:
            default:
                break;
        }
    }

    private View.OnClickListener m_buttonNextListener = new View.OnClickListener() {
        public void onClick(View v) {
            String email = m_editTextEmail.getText().toString();
            EmailValidator emailValidator = new EmailValidator();

            // Proceeds only for a non-empty address that EmailValidator accepts. An empty field
            // short-circuits the test and goes straight to the invalid-email dialog without
            // calling the validator.
            if (!(email.equals("") || !emailValidator.validate(email))) {
                // Valid email address has been entered.
                Log.d("ForgotDetails", "Submitting email: " + email);
                // The address travels as the email extra; finishing here keeps Back from returning
                // to this form.
                Intent intent = new Intent(ForgotDetailsActivity.this, ForgotDetailsLoadingActivity.class);
                intent.putExtra("email", email);
                startActivity(intent);
                finish(); // close this activity when launching another one
            } else {
                m_invalidEmailDialog.show();
            }
        }
    };
}
