/*
 * Collects a new user's first name, last name and email, checks them when the next button is
 * pressed, and on success stores a UserInfo through the UserManager singleton before opening
 * SetupAccountActivity and finishing. The phone-number and PIN rows first save the partly typed
 * fields, and onResume and onNewIntent fill the fields back in from the cached user info.
 * handleIntent compares a long time-stamp extra with the last one seen: a new value shows the
 * too-many-attempts alert and clears the fields, otherwise it refreshes the phone count label. Two
 * cellular data listeners keep the checkbox, m_cellularDataFlag and the UserManager setting in
 * step and log each change.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.EmailValidator;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserInfo;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.List;

/**
 * Welcome screen where the user states the basic information about
 * themselves.
 */
public class WelcomeActivity extends LiveActivity {
    private static final long BLANK_TIME_STAMP = -1L;
    /**
     * Default passed to getLongExtra in handleIntent, so this value means the intent carried no
     * erase time stamp at all.
     */
    private static final long INVALID_TIME_STAMP = -2L;
    /**
     * Title, message and button text for m_dataWasErasedAlert, read from resources in onCreate.
     */
    private String m_stTooManyAttempts;
    private String m_stOK;
    private String m_stTooManyAttemptsMessage;
	private EditText etEmail;
	private EditText etFirstName;
	private EditText etLastName;
    /**
     * Built once in onCreate and shown by handleIntent each time a new erase time stamp arrives.
     */
    private AlertDialog m_dataWasErasedAlert;
    private boolean m_canBeReset;
    
    /**
     * request number for activity to update number
     */
    public final static int REQUEST_NUMBER = 0;
    
    /**
     * Boolean to represent user setting for cellular data usage
     */
    private boolean m_cellularDataFlag = true;
    
    /**
     * ckeck box to say we are using cellular data
     */
    private CheckBox m_cbCellularData;
    
    /**
     * Row around the checkbox; its listener toggles the checkbox itself, as a tap on the row does
     * not reach the checkbox.
     */
    private RelativeLayout m_cellularDataButton;
    
    public static final String FIRST_TIME_FLAG = "com.rendavo.android.mobileassistant.firsttime";
    
    public static final String PHONE_LABEL_EXTRA = "com.rendavo.android.mobileassistant.phonelabel";
    
    /**
     * Key of the long extra read by handleIntent; a value that differs from
     * m_dataWasErasedTimeStamp starts the erase handling.
     */
    public static final String DATA_ERASED_INTENT_EXTRA = "com.rendavo.android.mobileassistant.dataerased";
    /**
     * dialog when the phone number is not valid on the edit screen
     */
    public static final int DIALOG_NO_MOBILE_ID = 7; //Phone number is not valid


    /**
     * Saves the typed fields before leaving, so that getCachedUserInfo can put them back when this
     * screen resumes.
     */
    private View.OnClickListener m_PhoneNumbersListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent startPhoneNumberSettingsIntent = new Intent(WelcomeActivity.this, PhoneNumbersActivity.class);
            saveTempUserInfo();
            startActivity(startPhoneNumberSettingsIntent);
        }
    };

    /**
     * Same save-then-start pattern as the phone numbers row, so the fields survive the trip to the
     * PIN screen.
     */
    private View.OnClickListener m_PinProtectionListener = new View.OnClickListener() {

        public void onClick(View v) {
            Intent startPassProtectionActivityIntent = new Intent(WelcomeActivity.this, PassProtectionActivity.class);
            saveTempUserInfo();
            startActivity(startPassProtectionActivityIntent);
        }

    };

    /**
     * Last erase time stamp handled; -1 means none yet. While it is negative, onResume and
     * onNewIntent refill the fields from the cache.
     */
    private long m_dataWasErasedTimeStamp = -1;
    
    /**
     * Collects what the screen stores through UserManager; handleIntent replaces it with an empty
     * object after an erase.
     */
    private UserInfo m_userInfo = new UserInfo();
    
    /**
     * Initial creation of the Welcome screen for the application.
     * @param savedInstanceState
     *            the saved instance state
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set false here; no shown code reads it.
        m_canBeReset = false;
        //Removing Title
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // The layout must be set before any findViewById call below, including the one inside
        // switchBackground.
        setContentView(R.layout.welcome);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().hide();
        switchBackground();

        RelativeLayout phonesButtonAndArrow = (RelativeLayout) findViewById(R.id.welcome_button_and_arrow);
        phonesButtonAndArrow.setOnClickListener(m_PhoneNumbersListener);
        
        RelativeLayout pinProtectionButton = (RelativeLayout) findViewById(R.id.welcome_pin_protection);
        pinProtectionButton.setOnClickListener(m_PinProtectionListener);

        TextView tv = (TextView) findViewById(R.id.label_welcome_tip);
        // The welcomeTip resource is a format string whose placeholder receives the full_name
        // string.
        String welcomeTip = String.format(getString(R.string.welcomeTip), getString(R.string.full_name));
        tv.setText(welcomeTip);
        tv = (TextView) findViewById(R.id.label_header);
        tv.setText(R.string.WELCOMEheader);

        ImageButton nextButton = (ImageButton) findViewById(R.id.action_next);
        //hide the back arrow for this screen
        ImageButton m_BackArrow = (ImageButton) findViewById(R.id.action_back);
        // INVISIBLE rather than GONE keeps the arrow's space in the layout.
        m_BackArrow.setVisibility(View.INVISIBLE);

        // The three edit fields are looked up only when the next button exists in the layout.
        if (nextButton != null) {
			etFirstName = (EditText) findViewById(R.id.edit_welcome_firstname);
			etLastName = (EditText) findViewById(R.id.edit_welcome_lastname);
            etEmail = (EditText) findViewById(R.id.edit_welcome_email);

            nextButton.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    String mail = etEmail.getText().toString();
                    // Whitespace is stripped only to test for emptiness: a name of "  " becomes ""
                    // and fails, while the stored name at the Name setters uses the raw text.
                    String firstname = etFirstName.getText().toString().replaceAll("\\s+", "");
                    String lastname = etLastName.getText().toString().replaceAll("\\s+", "");
                    EmailValidator emailvalidator = new EmailValidator();
                    List<Phone> phones = UserManager.getInstance().getUserPhones();
                    // Checks run in order (names, email, phones), and only the first failing one
                    // shows a message; both names empty gives the combined nameNotValid message.
                    if (firstname.isEmpty() && lastname.isEmpty()) {
                        String stAlertMessage = getString(R.string.nameNotValid);
                        AlertMessage AlertPopup = new AlertMessage(WelcomeActivity.this, getString(R.string.Error), stAlertMessage, getString(R.string.BTNok));
                        AlertPopup.showAlert();

                    } else if (firstname.isEmpty()) {
                        String stAlertMessage = getString(R.string.firstNotValid);
                        AlertMessage AlertPopup = new AlertMessage(WelcomeActivity.this, getString(R.string.Error), stAlertMessage, getString(R.string.BTNok));
                        AlertPopup.showAlert();
                    } else if (lastname.isEmpty()) {
                        String stAlertMessage = getString(R.string.lastNotValid);
                        AlertMessage AlertPopup = new AlertMessage(WelcomeActivity.this, getString(R.string.Error), stAlertMessage, getString(R.string.BTNok));
                        AlertPopup.showAlert();
                    } else if (org.apache.commons.lang.StringUtils.isBlank(mail) || !emailvalidator.validate(mail)) {
                        String stAlertMessage = getString(R.string.emailNotValid);
                        AlertMessage AlertPopup = new AlertMessage(WelcomeActivity.this, getString(R.string.Error), stAlertMessage, getString(R.string.BTNok));
                        AlertPopup.showAlert();
                    } else if (!UserManager.getInstance().checkUserPhoneContent(phones)) {
                        // onCreateDialog is called directly; it builds and shows the dialog
                        // itself, whose OK button opens PhoneEntryActivity.
                        onCreateDialog(DIALOG_NO_MOBILE_ID);
                    } else {
                    	 // All checks passed, so the fields are copied into m_userInfo and stored.
                    	 final UserManager client = UserManager.getInstance();
	                     Name newuserName = new Name();
	                     
	                     if (etFirstName != null) {
	                         newuserName.setFirstName(etFirstName.getText().toString());
	                     }
	                     if (etLastName != null) {
	                         newuserName.setLastName(etLastName.getText().toString());
	                     }  
	                     
	                     m_userInfo.setName(newuserName);

	                     if (etEmail != null) {
	                         m_userInfo.setEmail(etEmail.getText().toString());
	                     }   
	                     
	                     // Marks user setup as done in the stored info.
	                     m_userInfo.setUserSetupFlag(true);
	                     
	                     /*Add phone */
	                     m_userInfo.setPhones(phones);
	                     // The country code is copied only when UserManager holds a non-empty one,
	                     // so an empty value never overwrites one already in m_userInfo.
	                     if (!"".equals(client.getUserSelectedCountryCode())) {
	                         m_userInfo.setSelectedCountryCode(client.getUserSelectedCountryCode());
	                     }
	                     // Stored before the next screen starts; finish then removes this screen
	                     // from the back stack.
	                     client.Store(m_userInfo);

                        Intent SetupAccountIntent = new Intent(WelcomeActivity.this, SetupAccountActivity.class);

                        startActivity(SetupAccountIntent);
                        finish();
                    }
                }
            });
        }
        /*Add cellular data check box */
        m_cbCellularData = (CheckBox) findViewById(R.id.cellular_data_checkbox);
        // The checkbox receives its own click listener, and the surrounding row gets a separate
        // one.
        m_cbCellularData.setClickable(true);
        
        m_cellularDataButton = (RelativeLayout) findViewById(R.id.cellular_data_text_checkbox);
        m_cbCellularData.setOnClickListener(m_onCbCellularData);
        m_cellularDataButton.setOnClickListener(m_onButtonCellularData);

        m_stTooManyAttempts = getString(R.string.PassCheckFailTitle);
        m_stTooManyAttemptsMessage = getString(R.string.tooManyAttemptsMessage);
        m_stOK = getString(R.string.BTNok);
        // The positive button has a null listener, so OK only dismisses the alert; setIcon(0) sets
        // no icon.
        m_dataWasErasedAlert = new AlertDialog.Builder(this).setTitle(m_stTooManyAttempts).
            setMessage(m_stTooManyAttemptsMessage).
            setPositiveButton(m_stOK, null).setIcon(0).create();
    }

    /**
     * This function is called when a new intent is delivered to this activity
     * 
     * @param intent
     *            the new intent
     */
    @Override
    protected void onNewIntent(final Intent intent) {
        // setIntent is needed because getIntent, used by handleIntent, otherwise keeps returning
        // the intent that first started the activity.
        setIntent(intent);
        handleIntent();
        // Refills the fields only while no erase time stamp has been recorded; getCachedUserInfo
        // checks this itself.
        getCachedUserInfo();
    }

    /**
     * This function is called when the application resumes from a paused state
     * 
     */
    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onNewIntent, so handleIntent can see the same extra twice; the
        // second time the stamp equals m_dataWasErasedTimeStamp and the alert is not shown again.
        handleIntent();

        // With no recorded erase, cached data and the brand background are reloaded; after an
        // erase, UserManager.initInstance is called instead and the fields stay empty.
        if (m_dataWasErasedTimeStamp < 0) {
            getCachedUserInfo();
            switchBackground();
        } else {
        	UserManager.initInstance();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /*** *********************************************************************************************************
	 * UI Additions/manipulations
	 ************************************************************************************************************/

    public void switchBackground() {
        Resources res = getResources();
        // Brand colour comes from the BrandManager singleton, so the tile tint follows the current
        // brand each time this runs.
        int CurrentBackgroundColor = BrandManager.getInstance().getBackgroundColor();
        final Drawable background;
        background = res.getDrawable(R.drawable.homescreen_tile);
        RelativeLayout mainlayout = (RelativeLayout) findViewById(R.id.welcome);

        // The DST_ATOP Porter-Duff mode combines the brand colour with the tile drawable before it
        // becomes the layout background.
        background.setColorFilter(CurrentBackgroundColor, PorterDuff.Mode.DST_ATOP);
        mainlayout.setBackground(background);
    }

    /**
     * Shows the data erased alert when the intent carries a new erase time
     * stamp, otherwise it updates the number of numbers above the edit number
     * field
     * 
     */
    private void handleIntent() {
        Intent intent = getIntent();
        
        // A missing extra yields INVALID_TIME_STAMP.
        long timestamp = intent.getLongExtra(DATA_ERASED_INTENT_EXTRA, INVALID_TIME_STAMP);
        // Either no erase was signalled or this stamp was already handled, so only the phone count
        // label is refreshed.
        if((timestamp == INVALID_TIME_STAMP) || (m_dataWasErasedTimeStamp == timestamp)) {
        	int numberOfnumbers = 0;
        	final UserManager client = UserManager.getInstance();
        	List<Phone> phones = client.getUserPhones();
        	if ((phones != null) && (!phones.isEmpty())) {
        		for (Phone phone : phones) {
        			// Only phones with a non-blank UI string count: three phones with one blank
        			// give "2 Numbers".
        			if (!org.apache.commons.lang.StringUtils.isBlank(phone.toUIString())) {
        				numberOfnumbers++;
        			}
        		}
        	}

        	TextView tv = (TextView) findViewById(R.id.label_right);
        	if (tv != null) {
        		// 0 numbers clears the label, 1 gives "1 Number", and higher counts use the plural
        		// form.
        		if (numberOfnumbers == 0) {
        			tv.setText((new String()));
        		}
        		if (numberOfnumbers == 1) {
        			tv.setText(numberOfnumbers + " Number");
        		}
        		if (numberOfnumbers > 1) {
        			tv.setText(numberOfnumbers + " Numbers");
        		}
        	}
        } else {
        	// Recording the stamp stops the alert from repeating for the same intent and keeps
        	// getCachedUserInfo from refilling the cleared fields.
        	m_dataWasErasedTimeStamp = timestamp;
        	m_dataWasErasedAlert.show();
        	Logger.defaultLogger.log("mm.*.debug", "user data was erased");
        	etFirstName.setText(""); 
        	etLastName.setText("");
        	etEmail.setText("");

        	// A fresh UserInfo keeps earlier entries out of the next Store call.
        	m_userInfo = new UserInfo();        	
        }
    }
    
    /*
     * Save user settings
     */
    private void saveTempUserInfo() {
    	// Builds the name from the current field text, spaces included, without the checks the
    	// next button applies.
    	Name newuserName = new Name();

    	final UserManager client = UserManager.getInstance();
    	List<Phone> p = client.getUserPhones();

    	if (etFirstName.getText() != null) {
    		newuserName.setFirstName(etFirstName.getText().toString());
    	}
    	if (etLastName.getText() != null) {
    		newuserName.setLastName(etLastName.getText().toString());
    	}
    	m_userInfo.setName(newuserName);

    	if (etEmail.getText() != null) {
    		m_userInfo.setEmail(etEmail.getText().toString());
    	}
    	
        // Phones are replaced only by a non-empty list, so an empty or null list keeps whatever
        // phones m_userInfo already has.
        if ((p != null) && (!p.isEmpty())) {
        	m_userInfo.setPhones(p);
        }
        
        // The cellular data choice is stored here as well as through setUserCellularDataFlag in
        // the listeners.
        m_userInfo.setCellularDataFlag(m_cellularDataFlag);
        
        client.Store(m_userInfo);
    }

    /**
     * Reads the whole cached user info and copies it into the fields, but only while no erase time
     * stamp is recorded.
     */
    private void getCachedUserInfo() {
    	if(m_dataWasErasedTimeStamp < 0) {
    		final UserManager client = UserManager.getInstance();
    		UserInfo userInfo = client.getWholeUserInfo();
    		String firstName = userInfo.getName().getFirstName();
    		String lastName =  userInfo.getName().getLastName();
    		String email =   userInfo.getEmail();
    		
    		// Only non-empty cached values overwrite a field, so text already typed stays when the
    		// cache holds nothing for it.
    		if (firstName != null && firstName.length() > 0) {
    			etFirstName.setText(firstName);
    		} 

    		if (lastName != null && lastName.length() > 0) {
    			etLastName.setText(lastName);
    		} 

    		if (email != null && email.length() > 0) {
    			etEmail.setText(email);
    		}

    		// The flag and checkbox are always taken from the cache, unlike the text fields.
    		m_cellularDataFlag = userInfo.getCellularDataFlag();
    		m_cbCellularData.setChecked(m_cellularDataFlag);
    	}
    }

    /**
     * Creates and returns the appropriate dialog for the passed dialog level.
     * 
     * @param id
     *            of dialog to create
     * @return the dialog created
     */
    @Override
    protected AlertDialog onCreateDialog(final int id) {
        // Stays null and is returned for any id other than DIALOG_NO_MOBILE_ID.
        AlertDialog dialog = null;

        switch (id) {
        case DIALOG_NO_MOBILE_ID:
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(getString(R.string.Error));
            // Not cancelable, so the user can leave only through OK, which leads to phone entry.
            builder.setMessage(R.string.phoneNotValidWelcome).setCancelable(false).setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
                public void onClick(final DialogInterface dialog, final int id) {
                    Intent intentPhone = new Intent(WelcomeActivity.this, PhoneEntryActivity.class);
                    // PhoneEntryActivity is started with a "fromEdit" flag and the request code
                    // REQUEST_NUMBER.
                    intentPhone.putExtra("fromEdit", true);
                    startActivityForResult(intentPhone, REQUEST_NUMBER);
                    dialog.cancel();
                }
            });
            dialog = builder.create();
            dialog.show();
            break;

        default:
            break;
        }
        return dialog;
    }
    
    /**
     * Checks status of the cellular data usage.
     */
    private View.OnClickListener m_onCbCellularData = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            // By the time this runs the checkbox has already toggled, so isChecked gives the new
            // state to store and log.
            CheckBox checkbox = (CheckBox) view;
            if (checkbox.isChecked()) {
                m_cellularDataFlag = true;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);
            } else {
                m_cellularDataFlag = false;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);
            }
            // Logged against the active account's conference ID, or under "participant only" when
            // there is no active account.
            if (AccountManager.getInstance().getActiveAccount() != null) {             
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(), "cellular data changed", checkbox.isChecked());
            } else {
                LoggerUtils.logFeatureUsage("participant only", "cellular data changed", checkbox.isChecked());
            }
        }
    };
    
    /**
     * Flips the checkbox by hand: checked becomes unchecked with the flag false, and the reverse,
     * then stores the flag in UserManager.
     */
    private View.OnClickListener m_onButtonCellularData = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (m_cbCellularData.isChecked()) {
                m_cbCellularData.setChecked(false);
                m_cellularDataFlag = false;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);
            } else {
                m_cbCellularData.setChecked(true);
                m_cellularDataFlag = true;
                UserManager.getInstance().setUserCellularDataFlag(m_cellularDataFlag);
            }
            if (AccountManager.getInstance().getActiveAccount() != null) {             
                // Reads the checkbox after the flip, so the new state is logged, with the same
                // account fallback as the checkbox listener.
                LoggerUtils.logFeatureUsage(AccountManager.getInstance().getActiveAccount().getConferenceID(), "cellular data changed", (m_cbCellularData.isChecked()));
            } else {
                LoggerUtils.logFeatureUsage("participant only", "cellular data changed", (m_cbCellularData.isChecked()));
            }
        }
    };
}
