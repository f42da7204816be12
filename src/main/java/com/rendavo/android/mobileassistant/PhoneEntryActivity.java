package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

//Activity that allows the user to enter phone number details.  This Activity 
//should be called via startActivityForResult, at which point it will attempt to 
//read a few specific Intent Extras.  If the user clicks "Done", then it will save the 
//phone and call setResult with a new Intent.  For a temporary phone that Intent will have 
//the fields {PHONE_LABEL_INTENT_EXTRA, COUNTRY_CODE_INTENT_EXTRA, PHONE_NUMBER_INTENT_EXTRA} 
public class PhoneEntryActivity extends PassProtectedActivity
{
	//constants
	public static final String REQUEST_COUNTRY_CODE = "Country Code";
	public static final int COUNTRY_CODE_REQUEST = 0; 
	
	//intent params
	public static final String PHONE_NUMBER_INTENT_EXTRA = "com.rendavo.android.mobileassistant.phonenumber";
	public static final String PHONE_LABEL_INTENT_EXTRA = "com.rendavo.android.mobileassistant.phonelabel";
	public static final int TEMPORARY_PHONE_CODE = 111;
	public static final String TEMPORARY_PHONE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.dialoutnumberlabel";
	public static final String COUNTRY_CODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.countrycode";
	
	private String autoFilledText;
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		//set the content view and initialize anything specific to this view
		setContentView(R.layout.add_phone_number);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);  
		getSupportActionBar().hide(); 
		switchBackground();
		((TextView)findViewById(R.id.txtSelectTitle)).setText(R.string.txtPhoneNum);
		
		//assuming that 'done' button is already on the layout, add click listener
		((ImageButton)findViewById(R.id.imgbtnSelectDone)).setOnClickListener(m_onDoneListener);
		
		//assuming that the cancel button is already on the layout, add click listener for it
		((ImageButton)findViewById(R.id.imgbtnSelectCancel)).setOnClickListener(m_onCancelListener);
		
		//add onClickListener for the country code
		((RelativeLayout)findViewById(R.id.phones_button_and_arrow_country_code)).setOnClickListener(m_onCountryCodeClickListener);
		
		//get the text views that will be filled in
		//if any are missing, treat here treat it as something that should never be reached and simply drop through
		m_tvCode = (TextView) findViewById(R.id.label_right_code);
		m_tvLabel = (TextView) findViewById(R.id.edit_phone_label);
		m_tvNumber = (TextView) findViewById(R.id.edit_phone_number);
		
		//set a listener to format the phone as it is entered
		m_tvNumber.addTextChangedListener(textWatcher);
		
		m_fromResult = false;
		String lastCountryCode = UserManager.getInstance().getUserSelectedCountryCode();
		// An empty string means the user has no saved country code selection.
		if (!"".equals(lastCountryCode))
		{
			m_tvCode.setText(lastCountryCode);
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		//no need to handle a new intent if we're returning from the country code
		//since no additional information will have been supplied
		if (!m_fromResult)
		{
			handleNewIntent();
		}
		setLastCountryCodeIfNotAny();
		switchBackground();
	}
	
	/**
	 * Tints the tile with the brand colour when editing, otherwise with the colour for the last
	 * validated conference. fromEdit is only read in handleNewIntent, so the call in onCreate
	 * always runs with it false; onResume and onNewIntent call this again after reading it.
	 */
	public void switchBackground() {
		Log.i("mm.debug", "fromEdit is: " + fromEdit);
		// Stays 0 when not editing and there is no last validation response.
		int color = 0;
		
		if (fromEdit) {
			color = BrandManager.getInstance().getBackgroundColor();
		} else {
			ValidationManagerResponse vmr = ValidationManager.getInstance().getLastValidationResponse();
			if (vmr != null) {
				String confCode = vmr.getConfCode();
				color = BrandManager.getInstance().getBackgroundColorForConference(confCode);
			}
		}
        
        Drawable shape = getResources().getDrawable(R.drawable.homescreen_tile);
        RelativeLayout layout = (RelativeLayout) findViewById(R.id.add_phone_number);
        shape.setColorFilter(color, PorterDuff.Mode.DST_ATOP);
        layout.setBackground(shape);
	}
	
	
	/**
	 * If not any country code in the edit box, read the user's last 
	 * selected country code and set it
	 */
	private void setLastCountryCodeIfNotAny(){
		// Only an empty field is filled, so a code from the stored phone or the picker is kept.
		if("".equals(m_tvCode.getText().toString())){
			String lastCountryCode = UserManager.getInstance().getUserSelectedCountryCode();
			if (!"".equals(lastCountryCode)){
				m_tvCode.setText(lastCountryCode);
			}
		}
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Replaces the launching Intent so handleNewIntent reads the new extras.
		setIntent(intent);
		handleNewIntent();
		switchBackground();
	}
	
	//handles any new information in the current intent
	private void handleNewIntent()
	{
		Intent intent = getIntent();
		
		// -1 when the extra is absent; only TEMPORARY_PHONE_CODE (111) changes what Done returns.
		m_isTempPhone = intent.getIntExtra(TEMPORARY_PHONE_INTENT_EXTRA, -1);
		fromEdit = intent.getBooleanExtra("fromEdit", false);
		// Chooses which UserManager collection is read here and removed from and written to on
		// Done.
		m_useTempPhonesCollection = intent.getBooleanExtra("com.rendavo.android.mobileassistant.use_temp_phones_collection", false);
		
		//we need to get the label passed in so that we can look up the saved value to provide to the UI
		String label = intent.getStringExtra(PHONE_LABEL_INTENT_EXTRA);
		if (label != null)
		{
			Phone editingPhone;
			if (!m_useTempPhonesCollection)
				editingPhone = UserManager.getInstance().getUserPhone(label);
			else
				editingPhone = UserManager.getInstance().getUserPhoneFromTempCollection(label);
			
			if ((m_tvLabel != null) && (m_tvNumber != null))
			{
				m_tvLabel.setText(label);
				// Kept so Done can tell whether the label was renamed.
				m_originalLabel = new String(label);
				//if it's the mobile label, we don't want it editable so don't give it focus
				if (label.equals(Phone.MOBILE_LABEL))
				{
					// The mobile label cannot be edited, so its field takes no focus.
					m_tvLabel.setFocusable(false);
				}
				else
					m_tvLabel.setFocusable(true);
				if ((editingPhone != null) && (!"".equals(editingPhone.getNumber())))
					m_tvNumber.setText(editingPhone.getNumber());
			}
			
			//as long as the country code was not already handled set the text view from the stored phone,
			//otherwise keep the handled value and just reset the flag
			if (!m_isCountryCodeHandled)
			{
				if ((editingPhone != null) && (m_tvCode != null) && (!"".equalsIgnoreCase(editingPhone.getCountryCode())))
				{
					m_tvCode.setText("+" + editingPhone.getCountryCode());
				}
			}
			else
				m_isCountryCodeHandled = false;
		}
	}
	
	//handles some return values from other activities, such as country code
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		m_fromResult = true;
		
		//check for a return value and save the ID
		if (requestCode == COUNTRY_CODE_REQUEST)
		{
			if (resultCode == RESULT_OK)
			{
				String countryCodeSelection = data.getStringExtra("com.rendavo.android.mobileassistant.countryCodeResponse");
				if (countryCodeSelection != null)
				{
					//obtain the selection result and save the updated value
					m_tvCode.setText(countryCodeSelection);
					m_isCountryCodeHandled = true;
				}
			}
		}
		
		//make sure the intent is safely set for consistency, but don't do anything with it here
		//anything that needs to be used in the intent should be handled in handleNewIntent()
		if (data != null)
			setIntent(data);
	}
	
	//handles a user interaction to save the number and return to the calling activity
	private View.OnClickListener m_onDoneListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			if ((m_tvLabel != null) && (m_tvCode != null) && (m_tvNumber != null))
			{
				String lblText = m_tvLabel.getText().toString().trim();
				String codeText = m_tvCode.getText().toString().trim();
				String numText = m_tvNumber.getText().toString().trim();
				
				int missingFields = 0;
				boolean labelBadOrMissing = false;
				boolean countryCodeBadOrMissing = false;
				boolean numberBadOrMissing = false;
				
				numText = UtilityManager.getInstance().getOnlyDigitsFromString(numText);
				
				// A number that reduces to exactly "0" is marked bad and counted here only,
				// because "0" is not empty at the later check. Any other value has a leading zero
				// scrubbed using the code without "+", e.g. "+44" passes "44".
				if(!"0".equals(numText)){
					numText = UtilityManager.getInstance().scrubLeadingZeroFromPhNum(numText, codeText.replace("+", ""));
				} else {
					numberBadOrMissing = true;
					missingFields++;
				}
				
				// A null result becomes empty so the empty check below counts it as missing.
				if (numText == null){
					numText = "";
				}
				
				//run some basic validation of the fields
				if ((lblText == null) || ("".equals(lblText)) || (Phone.OTHER_LABEL.equalsIgnoreCase(lblText)))
				{
					labelBadOrMissing = true;
					missingFields++;
				}
				if ((codeText == null) || ("".equals(codeText)))
				{
					countryCodeBadOrMissing = true;
					missingFields++;
				}
				if((numText == null) || (("".equals(numText))))
				{
					numberBadOrMissing = true;
					missingFields++;
				}
				
				// missingFields ranges 0 to 3. The message lists bad fields in the order number,
				// country code, label. With two bad fields they are joined by txtAndWithSpaces;
				// with all three it is number, ", ", country code, "," plus txtAndWithSpaces,
				// label.
				if (missingFields == 0)
				{
					//if the code starts with a plus, remove it
					if ((codeText != null) && (!"".equalsIgnoreCase(codeText)) && (codeText.substring(0, 1).equals("+")))
						codeText = codeText.substring(1, codeText.length());
				    Phone tmpPhone = new Phone(lblText, codeText, numText);
					Intent retIntent = new Intent();
					//if the phone has been edited we want to get rid of the old phone
					//if the label was not empty
					if ((!"".equals(m_originalLabel)) && (!m_originalLabel.equals(tmpPhone.getLabel())) &&(!Phone.HOME_LABEL.equals(m_originalLabel))&&(!Phone.MOBILE_LABEL.equals(m_originalLabel))&&(!Phone.WORK_LABEL.equals(m_originalLabel)))
					{
						if (!m_useTempPhonesCollection){
							Log.i("phone debug", "removing stored user phone --> " + tmpPhone.toString());
							UserManager.getInstance().removeUserPhone(m_originalLabel);
						}
						else{
							Log.i("phone debug", "removing temp user phone --> " + tmpPhone.toString());
							UserManager.getInstance().removeTempPhone(m_originalLabel);
						}
					}
					
					//add the phone to the user manager collection, if editing it may merely change the country code
					if (!m_useTempPhonesCollection) {
						Log.i("phone debug", "edit user phone --> " + tmpPhone.toString());
					UserManager.getInstance().addOrEditUserPhone(tmpPhone);
					}
					
					else {
						Log.i("phone debug", "edit tmp phone --> " + tmpPhone.toString());
						UserManager.getInstance().addOrEditTempPhone(tmpPhone);						
					}
					
					// Only a caller that passed TEMPORARY_PHONE_CODE gets the phone fields back;
					// others get RESULT_OK with an empty Intent.
					if (m_isTempPhone == PhoneEntryActivity.TEMPORARY_PHONE_CODE)
					{
						//since this is a temporary phone, set it to be the return value from the activity
						
						retIntent.putExtra(PHONE_LABEL_INTENT_EXTRA, lblText);
					    retIntent.putExtra(PHONE_NUMBER_INTENT_EXTRA, numText);	
					    retIntent.putExtra(COUNTRY_CODE_INTENT_EXTRA, codeText);	
					}
					
					setResult(RESULT_OK, retIntent);
					finish();
				}
				else
				{
					//compose a descriptive error string to the user
					String errorText = "";
					if (numberBadOrMissing){
						errorText = errorText + getString(R.string.txtPhoneNum);
					}
					if (countryCodeBadOrMissing){
						if (numberBadOrMissing && missingFields == 2)
							errorText = errorText + getString(R.string.txtAndWithSpaces);
						if (numberBadOrMissing && missingFields == 3)
							errorText = errorText + (", ");
						errorText = errorText + getString(R.string.CountryCode);
					}
					if (labelBadOrMissing)
					{
						if (missingFields == 2){
							errorText = errorText + getString(R.string.txtAndWithSpaces);
						}
						else if (missingFields == 3){
							errorText = errorText + (",").concat(getString(R.string.txtAndWithSpaces));
						}
						errorText = errorText + getString(R.string.txtLabel);
					}
					String errorFormat = "";
					// The plural format is used when more than one field is bad.
					if (missingFields > 1){

						errorFormat = getString(R.string.phoneMissingFields);
					} else {
						errorFormat = getString(R.string.phoneMissingField);
					}
					String error = String.format(errorFormat, errorText);
					// The "Other" label is rejected even when present, so the message explains
					// why.
					if (labelBadOrMissing && Phone.OTHER_LABEL.equalsIgnoreCase(lblText))
					{
						//tell the user that "Other" shouldn't be edited
						error += " Other cannot be used as a label.";
					}
					AlertMessage message = new AlertMessage(PhoneEntryActivity.this,getString(R.string.Error), error, getString(R.string.BTNok));
					message.showAlert();
				}
			}
		}
	};
		
	//handles a user interaction to cancel the add/edit and return to the calling activity
	private View.OnClickListener m_onCancelListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// Cancel returns no data to the caller.
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};
	
	//handles a user interaction to obtain a new country code selection
	private View.OnClickListener m_onCountryCodeClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(getBaseContext(), SearchableActivity.class);
			intent.putExtra("com.rendavo.android.mobileassistant.headline", REQUEST_COUNTRY_CODE);
			// The selection comes back in onActivityResult under COUNTRY_CODE_REQUEST.
			startActivityForResult(intent, COUNTRY_CODE_REQUEST);
		}
	};	
	
	//field to hold a reference to a TextWatcher which will format phones as they are typed in.  
	//This may need to be more intelligent to handle international formatting rules. 
	private TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count)
		{			
			// setText below re-enters this watcher with the digits it just wrote, so text equal to
			// the last auto-filled value is ignored to stop it reformatting its own output.
			if (autoFilledText != null) {
				if (autoFilledText.equals(s.toString()))
					return;
			}
			
			boolean autoFill = false;
			
			// More than one character inserted at once, such as a paste or a setText from
			// handleNewIntent, triggers reformatting; single keystrokes are left as typed.
			if (count > 1) {
				autoFill = true;
			}
			
			if (autoFill) {
				String phoneString = m_tvNumber.getText().toString();
				String formatedString = PhoneNumberUtils.formatNumber(phoneString);
	
				Phone phone = UtilityManager.getInstance().getPhoneFromFormattedString(formatedString);
				// The shown country code is replaced only when the formatted number yields one;
				// otherwise the current code stays.
				if (!phone.getCountryCode().isEmpty())
					m_tvCode.setText("+" + phone.getCountryCode());
				String phoneNumber = UtilityManager.getInstance().getOnlyDigitsFromString(phone.getNumber());
				autoFilledText = phoneNumber;
				m_tvNumber.setText(phoneNumber);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3)
		{
			
		}
		
		@Override
		public void afterTextChanged(Editable e)
		{
			
		}
	};
	
	//utility vars to hold the views that will be acting as displays and editors
	private TextView m_tvLabel;
	private TextView m_tvCode;
	private TextView m_tvNumber;
	private String m_originalLabel = new String();
	private boolean m_isCountryCodeHandled = false;
	private boolean m_fromResult = false;
	private int m_isTempPhone = -1;
	private boolean m_useTempPhonesCollection = false;
	private boolean fromEdit = false;
}
