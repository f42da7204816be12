/*
 * Collects a dial-in phone number and a country code and hands them on to ServerDialInActivity.
 * onCreate wires the buttons and reads the verification source and profile id from the launching
 * intent. Each onResume runs handleIntent, which copies country-code and number extras from the
 * current intent into the fields. onActivityResult swaps the current intent for the returned data
 * so the following onResume sees its extras. The done listener stores the Phone in the
 * UtilityManager singleton and the outgoing intent in MeetingControl before starting the next
 * screen and finishing.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

public class DialInNumberEntryActivity  extends PassProtectedActivity {
    /**
     * Serves both as the headline extra sent to SearchableActivity and as the log tag for the
     * country code.
     */
    public static final String REQUEST_COUNTRY_CODE = "Country Code";
    public static final String NUMBER_INTENT_EXTRA = "com.rendavo.android.mobileassistant.number";
    public static final String COUNTRY_CODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.countryCode";
	/**
	 * Request code given to startActivityForResult for the country picker; onActivityResult only
	 * reads a country-code response when it comes back with this code.
	 */
	public static final int COUNTRY_CODE_REQUEST= 0;
	private EditText m_editPhone;
    private TextView m_tvCountryCode;
    /**
     * Both values default to -1 when the launching intent lacks the extra, and are forwarded
     * unchanged to ServerDialInActivity.
     */
    private int m_verSource;
    private long m_id;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_phone_number);

		TextView title = (TextView) findViewById(R.id.headline);
		title.setText(R.string.add);

		ImageButton btn_done = (ImageButton) findViewById(R.id.btn_done);
		btn_done.setOnClickListener(m_onDoneListener);
		ImageButton btn_cancel = (ImageButton) findViewById(R.id.btn_cancel);
		btn_cancel.setOnClickListener(m_onCancelListener);

		RelativeLayout btnCountryCode = (RelativeLayout) findViewById(R.id.phones_button_and_arrow_country_code);
		btnCountryCode.setOnClickListener(m_onCountryCodeClickListener);

		// The headline is set again here, so DialInNumber is the text that stays, replacing the
		// earlier add string.
		title = (TextView) findViewById(R.id.headline);
		title.setText(R.string.DialInNumber);
		
		// The layout's label field and its caption are hidden because only a number and country
		// code are collected here.
		View fieldLabelView = findViewById(R.id.label_phone_label);
		fieldLabelView.setVisibility(View.GONE);
		EditText label_phone_label = (EditText) findViewById(R.id.edit_phone_label);
		label_phone_label.setVisibility(View.GONE);

        m_editPhone = (EditText)findViewById(R.id.edit_phone_number);
        m_editPhone.setHint(R.string.DialInNumber);
        m_tvCountryCode = (TextView)findViewById(R.id.label_right_code);
        m_tvCountryCode.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

		
		/*
		 * Resize the window when the soft keyboard is shown so the fields
		 * stay visible.
		 */
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        Intent i = getIntent();
        m_verSource = i.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
        m_id = i.getLongExtra("com.rendavo.android.mobileassistant.profileid", -1);
        // On recreation the number extra is dropped, so handleIntent in onResume does not
        // overwrite the text the EditText restored from saved state.
        if (savedInstanceState != null) {
            i.removeExtra(NUMBER_INTENT_EXTRA);
        }
	}

    // ================================================
    // Listeners ======================================
    // ================================================

    private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Strips one leading "+", e.g. "+44" becomes "44"; the empty-string check comes first
            // because substring(0,1) would throw on "".
            if (m_tvCountryCode != null && m_editPhone != null) {
                String countryCode = m_tvCountryCode.getText().toString();
                if (countryCode != null && !"".equalsIgnoreCase(countryCode) && countryCode.substring(0,1).equals("+")) {
                    countryCode = countryCode.substring(1, countryCode.length());
                }
                String number = m_editPhone.getText().toString();

                Phone p = new Phone();
                p.setCountryCode(countryCode);
                p.setNumber(number);

                // go to dial-in screen
                Intent i = new Intent();
                i.setClass(DialInNumberEntryActivity.this, ServerDialInActivity.class);
                // The Phone itself is not put in the intent; it goes through UtilityManager below,
                // and this flag travels with the intent.
                i.putExtra("com.rendavo.android.mobileassistant.has_phone_to_pass", true);
                Log.i(REQUEST_COUNTRY_CODE, countryCode);
                Log.i("Phone", number);

                Log.i("Verification Source", String.valueOf(m_verSource));
                i.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource);

                i.putExtra("com.rendavo.android.mobileassistant.profileid", m_id);

                // Both singletons are filled before startActivity so they hold the new phone and
                // intent by the time the next screen starts.
                UtilityManager.getInstance().setPhoneToPass(p);
                MeetingControl.getInstance().setLastIntentForMeeting(i);

                startActivity(i);
                // Finishing removes this screen, so back from the dial-in screen does not return
                // here.
                finish();

            }
        }
    };

    private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
        public void onClick(View v) {
        	setResult(RESULT_CANCELED, null);
        	finish();
        }
    };

    private View.OnClickListener m_onCountryCodeClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            // The picker reports back through onActivityResult with COUNTRY_CODE_REQUEST.
            Intent i = new Intent(getBaseContext(), SearchableActivity.class);
            i.putExtra("com.rendavo.android.mobileassistant.headline", REQUEST_COUNTRY_CODE);
            startActivityForResult(i, COUNTRY_CODE_REQUEST);
        }
    };

	@Override
	public void onResume() {
		super.onResume();
		
		handleIntent();
	}
	
	/**
	 * Reads from whatever getIntent returns, which may be the result data set in onActivityResult.
	 * A non-empty code is shown with a "+" prefix, e.g. "44" becomes "+44"; an empty code clears
	 * the label; a missing extra leaves it untouched.
	 */
	private void handleIntent() {
        Intent i = getIntent();
        String countryCode = i.getStringExtra(COUNTRY_CODE_INTENT_EXTRA);
        if (countryCode != null) {
            if (!"".equals(countryCode)) {
                m_tvCountryCode.setText("+" + countryCode);
            } else {
                m_tvCountryCode.setText("");
            }
        }
        String number = i.getStringExtra(NUMBER_INTENT_EXTRA);
        if (number != null) {
            m_editPhone.setText(number);
            // Removing the number after copying it keeps later resumes from overwriting what the
            // user has typed since.
            i.removeExtra(NUMBER_INTENT_EXTRA);
        }
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		if ( data != null) {		    
			// onActivityResult runs before onResume, so replacing the intent lets the following
			// handleIntent apply any country-code or number extras in the returned data, whatever
			// the request or result code.
			setIntent(data);
		}
		// Child has returned with a new country code

		if (requestCode == COUNTRY_CODE_REQUEST && resultCode == RESULT_OK && data != null) {

			String response = data
					.getStringExtra("com.rendavo.android.mobileassistant.countryCodeResponse");
			if (response != null)
            {
                // The response is shown as returned, with no "+" added; if the same data also
                // carries COUNTRY_CODE_INTENT_EXTRA, the next handleIntent overwrites it.
                m_tvCountryCode.setText(response);
            }
		}

	}

}
