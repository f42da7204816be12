/*
 * Shows a screen where the user confirms or types a phone number and country code, and returns
 * name, digits-only number and country code (without a leading plus) to the caller. The number is
 * prefilled from a contact's extras or entered by hand, depending on a mode extra. onCreate wires
 * the views and listeners, then onResume and onNewIntent read the intent and split the number
 * through UtilityManager. Tapping the country code opens SearchableActivity for a result, and
 * onActivityResult writes the chosen code and sets m_fromResult so onResume stops reloading the
 * intent. Done checks both fields and either shows an alert or finishes with RESULT_OK.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class PhoneVerificationActivity extends PassProtectedActivity {

	/**
	 * Incoming extra holding MANUAL_VERIFICATION_MODE or CONTACT_VERIFICATION_MODE; when it is
	 * absent, handleNewIntent reads -1 and takes its default branch.
	 */
	public static final String PHONE_VERIFICATION_MODE = "com.rendavo.android.mobileassistant.phone_verification_mode";
	public static final String CONTACT_NAME_EXTRA = "com.rendavo.android.mobileassistant.contactname";
	public static final String CONTACT_PHONE_NUMBER_EXTRA = "com.rendavo.android.mobileassistant.contactphonenumber";
	public static final String CONTACT_PHONE_TYPE_EXTRA = "com.rendavo.android.mobileassistant.contactphonetype";
	public static final String CONTACT_EMAIL_ADDRESS_EXTRA = "com.rendavo.android.mobileassistant.contactemailaddress";
	public static final String CONTACT_EMAIL_TYPE_EXTRA = "com.rendavo.android.mobileassistant.contactemailtype";

	/**
	 * Keys for the result intent built by the done listener; the name key has the same string
	 * value as CONTACT_NAME_EXTRA.
	 */
	public static final String CONTACT_NAME_INTENT_EXTRA = "com.rendavo.android.mobileassistant.contactname";
	public static final String PHONE_NUMBER_INTENT_EXTRA = "com.rendavo.android.mobileassistant.phonenumber";
	public static final String COUNTRY_CODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.countrycode";

	public static final String REQUEST_COUNTRY_CODE = "Country Code";
	/**
	 * Request code passed to startActivityForResult by the country code listener and matched again
	 * in onActivityResult.
	 */
	public static final int COUNTRY_CODE_REQUEST = 0;

	public static final int MANUAL_VERIFICATION_MODE = 0;
	public static final int CONTACT_VERIFICATION_MODE = 1;

	private int m_mode;

	private String m_contactName;
	/**
	 * National part of the number shown in the number field; the country code listener also
	 * overwrites it with the field's current text before opening the picker.
	 */
	private String m_contactPhoneNumber;
	private String m_contactPhoneType;

	private TextView m_tvHeadline;
	private TextView m_tvCode;
	private TextView m_tvLabel;
	private TextView m_tvNumber;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keep the soft keyboard hidden when the screen opens
		getWindow().setSoftInputMode(3);
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.confirm_phone_number);

		// Must run after setContentView, because switchBackground looks up the root layout by id.
		switchBackground();

		m_tvHeadline = (TextView)findViewById(R.id.txt_sub_headline);

		m_tvHeadline.setText(R.string.txtPhoneNum);

		ImageButton done = (ImageButton)findViewById(R.id.btn_done);
		done.setOnClickListener(m_onDoneListener);

		ImageButton cancel = (ImageButton)findViewById(R.id.btn_cancel);
		cancel.setOnClickListener(m_onCancelListener);

		RelativeLayout buttonAndArrowCode = (RelativeLayout)findViewById(R.id.phones_button_and_arrow_country_code);
		buttonAndArrowCode.setOnClickListener(m_onCountryCodeClickListener);

		m_tvCode = (TextView)findViewById(R.id.label_right_code);
		m_tvLabel = (TextView)findViewById(R.id.label_phones_subheadline);
		m_tvNumber = (TextView)findViewById(R.id.edit_phone_number);

		m_fromResult = false;
		
		String countryCode = UserManager.getInstance().getUserSelectedCountryCode();
		
		// A stored code such as "44" is shown as "+44"; an empty stored code leaves the field as
		// the layout defines it.
		if(!"".equals(countryCode)) {
			m_tvCode.setText(this.addPlusToCountryCode(countryCode));
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();

		// After returning from the picker, the intent is not reread, so the chosen code and number
		// are not overwritten by the original extras.
		if(!m_fromResult) {
			handleNewIntent();
			switchBackground();
			setLastCountryCodeIfNotAny();
		}
	}

	/**
	 * Fills the code field only when it is empty, such as after handleNewIntent cleared it; the
	 * stored code is shown as is, without addPlusToCountryCode.
	 */
	private void setLastCountryCodeIfNotAny() {
		if("".equals(m_tvCode.getText().toString())){
			UserManager um = UserManager.getInstance();
			String code = um.getUserSelectedCountryCode(); 
			if(!"".equals(code)) {
				m_tvCode.setText(code);
			}	
		}
	}

	/**
	 * Tints the tile drawable with the brand background colour using DST_ATOP and sets it as the
	 * background of the root layout.
	 */
	public void switchBackground() {
		Resources res = this.getResources();
		int bgColor = BrandManager.getInstance().getBackgroundColor();
		Drawable background = res.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout headerRelative = (RelativeLayout)findViewById(R.id.confirm_phone_number);
		background.setColorFilter(bgColor, PorterDuff.Mode.DST_ATOP);
		headerRelative.setBackground(background);
	}


	@Override
	protected void onNewIntent(Intent intent) {
		// Replaces the activity's intent so that handleNewIntent, which reads getIntent, sees the
		// new extras.
		this.setIntent(intent);
		handleNewIntent();
	}

	/**
	 * Sets m_mode, m_contactName, m_contactPhoneNumber and m_contactPhoneType from the current
	 * intent, then writes the code, number and headline fields.
	 */
	private void handleNewIntent() {
		Intent intent = this.getIntent();

		String countryCode = null;
		com.rendavo.android.mobileassistant.models.Phone phone = new com.rendavo.android.mobileassistant.models.Phone();

		UtilityManager utilityManager = UtilityManager.getInstance();

		m_mode = intent.getIntExtra(PHONE_VERIFICATION_MODE, -1);

		switch(m_mode)
		{
		case CONTACT_VERIFICATION_MODE:
			m_tvLabel.setVisibility(View.VISIBLE);
			m_contactName = intent.getStringExtra(CONTACT_NAME_EXTRA);
			// The raw number is split into a Phone holding a country code and a national number;
			// the code, when present, is passed to the leading-zero scrub, and "0" is passed
			// otherwise.
			phone = utilityManager.getContryCodeFromString(intent.getStringExtra(CONTACT_PHONE_NUMBER_EXTRA));
			countryCode = phone.getCountryCode();
			String phoneNumber = phone.getNumber();
			if(null != countryCode) {
				m_tvCode.setText(this.addPlusToCountryCode(countryCode));
				m_contactPhoneNumber = utilityManager.scrubLeadingZeroFromPhNum(phoneNumber, countryCode);
			}
			else {
				m_contactPhoneNumber = utilityManager.scrubLeadingZeroFromPhNum(phoneNumber, "0");
			}
			m_contactPhoneType = intent.getStringExtra(CONTACT_PHONE_TYPE_EXTRA);
			break;

		case MANUAL_VERIFICATION_MODE:
			m_tvLabel.setVisibility(View.GONE);
			m_contactName = new String();
			String rRawPhNum = intent.getStringExtra(CONTACT_PHONE_NUMBER_EXTRA);
			phone = utilityManager.getContryCodeFromString(rRawPhNum);
			countryCode = phone.getCountryCode();
			phoneNumber = phone.getNumber();
			// In manual mode a missing raw number gives an empty number field rather than a
			// scrubbed value.
			if((null != countryCode) && (null != rRawPhNum)) {
				m_tvCode.setText(this.addPlusToCountryCode(countryCode));
				m_contactPhoneNumber = utilityManager.scrubLeadingZeroFromPhNum(phoneNumber, countryCode);
			}
			else if((null == countryCode) && (null != rRawPhNum)) {
				m_contactPhoneNumber = utilityManager.scrubLeadingZeroFromPhNum(rRawPhNum, "0");
			}
			else {
				m_contactPhoneNumber = new String();
			}
			m_contactPhoneType = new String("other");
			break;

		// An unknown or missing mode leaves the name, number and type fields as they were;
		// countryCode stays null, so the code field is cleared below.
		default:
			m_tvLabel.setVisibility(View.GONE);
			break;
		}

		// Clearing the code whenever none was derived lets setLastCountryCodeIfNotAny fill it from
		// the stored user selection in onResume.
		if((null != m_tvCode) && (null == countryCode)){
			m_tvCode.setText("");
		}
		if(null != m_tvNumber) {
			m_tvNumber.setText(m_contactPhoneNumber);
		}
		if(null != m_tvHeadline) {
			if(m_mode == CONTACT_VERIFICATION_MODE){
				m_tvHeadline.setText(m_contactName);
			}else{
				m_tvHeadline.setText(getString(R.string.txtManualEntry));
			}
		}
	}

	/**
	 * Precondition: countryCode must not be null. For example, "44" becomes "+44", while "+44" and
	 * "" are returned unchanged.
	 */
	private String addPlusToCountryCode(String countryCode) {

		String newCode = countryCode;

		if(!"".equals(countryCode)) {
			if(!countryCode.startsWith("+")){
				newCode = "+" + countryCode;
			}
		}

		return newCode;
	}

	private boolean m_fromResult = false;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Set for every result, including a cancelled picker, and only onCreate resets it.
		m_fromResult = true;

		UtilityManager utilityManager = UtilityManager.getInstance();

		if ((requestCode == COUNTRY_CODE_REQUEST) && (resultCode == RESULT_OK)) {
			// The picker's response is shown exactly as returned, with no plus added.
			String countryResponse = data.getStringExtra("com.rendavo.android.mobileassistant.countryCodeResponse");
			if(null != countryResponse) {
				m_tvCode.setText(countryResponse);
			}

			// Resplits the number captured when the picker was opened, so any country prefix typed
			// into the number field is dropped and only the national part stays.
			if(null != m_contactPhoneNumber) {
				com.rendavo.android.mobileassistant.models.Phone phone = utilityManager.getContryCodeFromString(m_contactPhoneNumber);
				String phNum = phone.getNumber();

				if(null != m_tvNumber) {
					m_tvNumber.setText(phNum);
				}
			}
		}

		// The result data becomes the activity's intent, but onResume does not read it while
		// m_fromResult is true.
		if(null != data) {
			setIntent(data);
		}
	}

	private View.OnClickListener m_onDoneListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// Validates both fields, and either returns the result or shows one error alert that
			// depends on which fields are empty.
			if((null != m_tvLabel) && (null != m_tvCode) && (null != m_tvNumber)) {

				String name = m_contactName;
				String rawCountryCode = m_tvCode.getText().toString().trim();
				String phoneNumber = m_tvNumber.getText().toString().trim();
				// A null result from the digit filter is treated as an empty number below.
				String rawPhoneNumber = UtilityManager.getInstance().getOnlyDigitsFromString(phoneNumber);

				if(null == rawPhoneNumber) {
					rawPhoneNumber = "";
				}

				int errorCounter = 0;
				boolean countryCodeEmpty = false;
				boolean phoneNumberEmpty = false;

				if ((rawCountryCode == null) || ("".equals(rawCountryCode))) {
					++errorCounter;
					countryCodeEmpty = true;
				}

				if ((rawPhoneNumber == null) || ("".equals(rawPhoneNumber))) {
					++errorCounter;
					phoneNumberEmpty = true;
				}

				// Both fields are present; one leading "+" is removed from the code, so "+44" is
				// returned as "44".
				if (errorCounter == 0) {

					String countryCode;

					if ((rawCountryCode == null) || ("".equalsIgnoreCase(rawCountryCode))) {
						countryCode = rawCountryCode;
					} else {
						String firstChar = rawCountryCode.substring(0, 1);

						if (firstChar.equals("+")) {
							countryCode = rawCountryCode.substring(1, rawCountryCode.length());
						} else {
							countryCode = rawCountryCode;
						}
					}

					Intent intent = new Intent();

					intent.putExtra(CONTACT_NAME_INTENT_EXTRA, name);
					intent.putExtra(PHONE_NUMBER_INTENT_EXTRA, rawPhoneNumber);
					intent.putExtra(COUNTRY_CODE_INTENT_EXTRA, countryCode);

					// The caller receives the contact name (empty in manual mode), the digits-only
					// number and the country code without a plus.
					setResult(Activity.RESULT_OK, intent);
					finish();

					return;
				}

				String message = "";
				
				// Code missing but number present: contact mode says the code could not be
				// imported, and manual mode asks the user to select one.
				if ((countryCodeEmpty == true) && (phoneNumberEmpty == false)) {
					if(m_mode == CONTACT_VERIFICATION_MODE){
						message = getString(R.string.countryCodeImported);
						AlertMessage alertMessage = new AlertMessage(PhoneVerificationActivity.this, getString(R.string.Error), message, getString(R.string.BTNok));
						alertMessage.showAlert();
					}
					else{
						message = getString(R.string.selectCountryCode);
						AlertMessage alertMessage = new AlertMessage(PhoneVerificationActivity.this, getString(R.string.Error), message, getString(R.string.BTNok));
						alertMessage.showAlert();	
					}
				}
				
				else if ((phoneNumberEmpty == true) && (countryCodeEmpty == false)) {
					if(m_mode == CONTACT_VERIFICATION_MODE){
						message = getString(R.string.enterPhoneNumber);
						AlertMessage alertMessage = new AlertMessage(PhoneVerificationActivity.this, getString(R.string.Error), message, getString(R.string.BTNok));
						alertMessage.showAlert();	
					}
					else{
						message = getString(R.string.enterPhoneNumber);
						AlertMessage alertMessage = new AlertMessage(PhoneVerificationActivity.this, getString(R.string.Error), message, getString(R.string.BTNok));
						alertMessage.showAlert();		
					}
				}
				
				else {
					message = getString(R.string.selectCountryCodeEnterPhoneNumber);
					AlertMessage alertMessage = new AlertMessage(PhoneVerificationActivity.this, getString(R.string.Error), message, getString(R.string.BTNok));
					alertMessage.showAlert();	
				}
				
				
			}
		}
	};

	private View.OnClickListener m_onCancelListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Returns RESULT_CANCELED with no data intent.
			PhoneVerificationActivity.this.setResult(Activity.RESULT_CANCELED, null);
			PhoneVerificationActivity.this.finish();
		}
	};

	private View.OnClickListener m_onCountryCodeClickListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Saves the number field's current text so onActivityResult can resplit it once a code
			// is chosen.
			m_contactPhoneNumber = m_tvNumber.getText().toString().trim();

			// The headline extra tells SearchableActivity to list country codes; its answer
			// arrives in onActivityResult under COUNTRY_CODE_REQUEST.
			Intent intent = new Intent(getBaseContext(), SearchableActivity.class);
			intent.putExtra("com.rendavo.android.mobileassistant.headline", REQUEST_COUNTRY_CODE);
			startActivityForResult(intent, COUNTRY_CODE_REQUEST);
		}
	};
}
