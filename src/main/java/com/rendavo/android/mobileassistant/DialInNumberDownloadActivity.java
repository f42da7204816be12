/*
 * Finds the dial-in number for a conference and returns it to the caller, showing a verification
 * screen meanwhile. Each onResume reads the conference code from the intent and starts a worker
 * thread that asks ValidationManager for dial-in numbers. A return of 1 or more finishes the
 * activity at once with that value as the result code and no extras. Otherwise a fallback posted
 * to the main thread chooses among the primary toll, toll-free and local numbers. It matches them
 * against a country dialing code taken from the user's mobile phone, the network country or the
 * default locale, then finishes with RESULT_OK plus number and label extras. onPause interrupts a
 * live thread and marks its operation key as stopped.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.Locale;

public class DialInNumberDownloadActivity extends PassProtectedActivity
{
	private static final String className = DialInNumberDownloadActivity.class.getSimpleName(); 
	/**
	 * Tag arrays passed to Logger, combining the class name with the validation and number-lookup
	 * categories.
	 */
	public static final String [] debugTag = new String [] {className, "mm.validation.debug", "NumberLookup"}; //$NON-NLS-1$
	public static final String [] infoTag = new String [] {className, "mm.validation.info", "NumberLookup"}; //$NON-NLS-1$
	public static final String [] errorTag = new String [] {className, "mm.validation.error", "NumberLookup"}; //$NON-NLS-1$
	
	/**
	 * Created on the thread that builds the activity, so runnables posted from the worker run on
	 * the main thread, where UI and finish calls belong.
	 */
	private Handler m_handler = new Handler();
	private String m_code = null;
	private TextView m_tvTitle;
	private TextView m_tvLabel;
	/**
	 * Starts each download as RESULT_OK and is replaced by the service's return value only on the
	 * success path.
	 */
	private int m_result;
	/**
	 * Key returned by UtilityManager.addOperation and handed back to setStopOperation when the
	 * screen pauses.
	 */
	private String m_threadOperationKey;
	private Thread m_thread;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		
		setContentView(R.layout.account_verification);
		switchBackground();
		
		m_tvTitle = (TextView)findViewById(R.id.action_bar_center_text);
		m_tvLabel = (TextView)findViewById(R.id.label_verification);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		switchBackground();
		// There is no guard, so every resume starts a new download thread.
		handleIntent();
	}
	
	@Override
	public void onPause() {
		// The empty catch discards any exception here, so super.onPause is always reached.
		try {
			if (m_thread.isAlive()) {
				m_thread.interrupt();
				UtilityManager.getInstance().setStopOperation(m_threadOperationKey);
			}
		} catch (Exception e) {}
		super.onPause();
	}
	
	private void handleIntent() {
		m_tvTitle.setText(R.string.DialInNumber);
		m_tvLabel.setText(R.string.determineDialInNumber);
		
		Intent intent = getIntent();
		String confCode = intent.getStringExtra("com.rendavo.android.mobileassistant.confcode");
		downloadDialInNumber(confCode);
	}
	
	public void switchBackground() {
		ValidationManagerResponse vMgrResp = ValidationManager.getInstance().getLastValidationResponse();
 		// Uses the conference-specific brand color when the last validation response carries a
 		// conference code, and the general brand color otherwise.
 		if (vMgrResp != null && vMgrResp.getConfCode() != null) {
 			String confCode = vMgrResp.getConfCode();
 			
 	 		Resources resources = getResources();
 			
 	 		int backgroundColor = BrandManager.getInstance().getBackgroundColorForConference(confCode);
 	 		Drawable backgroundDrawable = resources.getDrawable(R.drawable.homescreen_tile);
 	 		RelativeLayout backgroundImage = (RelativeLayout) findViewById(R.id.verification);
 	 		
 	 		backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
 	 		backgroundImage.setBackground(backgroundDrawable);
 		} else {
 	 		Resources resources = getResources();
 			
 	 		int backgroundColor = BrandManager.getInstance().getBackgroundColor();
 	 		Drawable backgroundDrawable = resources.getDrawable(R.drawable.homescreen_tile);
 	 		RelativeLayout backgroundImage = (RelativeLayout) findViewById(R.id.verification);
 	 		
 	 		backgroundDrawable.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
 	 		backgroundImage.setBackground(backgroundDrawable);
 		}
 	}
	
	private void downloadDialInNumber(final String confCode)
 	{
 		// Stored in a field because the worker and the posted runnable both read m_code.
 		m_code = confCode;
 		m_result = RESULT_OK;
 		
 		m_thread = new Thread(new Runnable()
		{
			public void run()
			{
				ValidationManager vm = ValidationManager.getInstance();
				int resCode = 0;
				
				// A null code skips the request and leaves resCode at 0, which leads to the
				// fallback.
				if (m_code != null)
				{
					resCode = vm.getDialinNumbers(m_code);
				}

				// Any value below 1, including 0 and negatives, counts as a failed download.
				if (resCode < 1)
				{	
					// we failed to download number, use from possible number
					m_handler.post(new Runnable()
					{
						public void run()
						{
								Intent dIntent = new Intent();
								
								// Default labels, which may be replaced by the lookups below.
								String selectedNumberLabel = "Local Number";
								String countyCodeLabel = getString(R.string.defCountry);
								
								String tollFree = UtilityManager.getInstance().getPrimaryTollFreeNumber(m_code);
								String toll = UtilityManager.getInstance().getPrimaryTollNumber(m_code);
								String local = UtilityManager.getInstance().getLocalNumber(m_code);

								String dialingCode = null; // start off with null if a country code wasn't found
								Phone userPhone = UserManager.getInstance().getUserPhone(Phone.MOBILE_LABEL);
								// Each entry is split on commas: the first field is the dialing
								// code and the second is a two-letter country code, compared
								// against an upper-cased ISO code.
								String[] countryCodes = getResources().getStringArray(R.array.CountryCodes);

								if(userPhone != null) {
									dialingCode = userPhone.getCountryCode();
								}
								
								// With the permission granted, the network country replaces the
								// user's mobile country code when an entry matches it. Otherwise
								// the mobile country code is kept.
								if(checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
									// On any failure, the exception is logged and dialingCode
									// keeps the mobile phone's value.
									try {
										TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
										String locale = tm.getNetworkCountryIso();
										locale = locale.toUpperCase();
										// this returns blank if no match was found
										// it requires the country in the form of two letters..  for USA: US
										String deviceCode = "";
										for (int i = 0; i < countryCodes.length; i++) {
											String[] fields = countryCodes[i].split(",");
											if (fields[1].trim().equals(locale.trim())){
												deviceCode = fields[0];
												break;
											}
										}
										if (!deviceCode.isEmpty()) {
											dialingCode = deviceCode;
										}
										Logger.defaultLogger.log(debugTag, "the device number is : {0}", dialingCode);
									} catch(Exception e) {
										Logger.defaultLogger.logThrown(e);
									}
								}

								//check the locale.  if no country code was found we will reference the locale country
								if (dialingCode == null){
									String locale = Locale.getDefault().getCountry();
									locale = locale.toUpperCase();
									// Starting from "" means dialingCode is not null after this
									// block. If nothing matches it stays "", and an empty prefix
									// passes every startsWith test below, so the first non-null
									// number in the toll, toll-free, local order is chosen.
									dialingCode = "";
									for (int i = 0; i < countryCodes.length; i++) {
										String[] fields = countryCodes[i].split(",");
										if (fields[1].trim().equals(locale.trim())){
											dialingCode = fields[0];
											break;
										}
									}
									Logger.defaultLogger.log(debugTag, "the device locale is : {0}", dialingCode);
								}
								
								if (tollFree != null) {
									Logger.defaultLogger.log(debugTag, "the toll free was provided to number selection: {0}", tollFree);
								}
								if (toll != null) {
									Logger.defaultLogger.log(debugTag, "the toll was provided to number selection: {0}", toll); 
								}
								if (local != null) {
									Logger.defaultLogger.log(debugTag, "the local number was provided to number selection: {0}", local);
									// Replaces the default country label with one derived from the
									// local number, and the result may be null.
									countyCodeLabel = UtilityManager.getInstance().getLabelFromDialin(local);
									if (countyCodeLabel != null) {
										Logger.defaultLogger.log(debugTag, "the dailin country label was provided to number selection: {0}", countyCodeLabel);
									}
								}
								
								if(dialingCode != null) {

									Logger.defaultLogger.log(debugTag, "the local mobile country code was provided to number selection: {0}", dialingCode);

									// Replaces "Local Number" with the label for the caller's
									// code, and the result may be null.
									selectedNumberLabel = UtilityManager.getInstance().getLocalLabel(dialingCode);
									if (selectedNumberLabel != null) {
										Logger.defaultLogger.log(debugTag, "the local country label was provided to number selection: {0}", selectedNumberLabel);
									}
								}
								
								String selectedNumber = null;
								if(dialingCode != null) {
									// Checks toll, then toll-free, then local. The "+" is stripped
									// before matching, so "+4420..." matches code "44". Local also
									// qualifies when the label for the user's code contains the
									// label derived from the local number.
									if(toll != null && toll.replace("+", "").startsWith(dialingCode)) {
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumber", toll);
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumberlabel", getString(R.string.PHONESprimaryToll));
										selectedNumber = toll;
									} else if(tollFree != null && tollFree.replace("+", "").startsWith(dialingCode)) {
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumber", tollFree);
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumberlabel", getString(R.string.PHONESprimaryTollFree));
										selectedNumber = tollFree;
									} else if(local != null && (local.replace("+", "").startsWith(dialingCode) || (selectedNumberLabel != null && countyCodeLabel != null && selectedNumberLabel.contains(countyCodeLabel)))) {
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumber", local);
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumberlabel", selectedNumberLabel);
										selectedNumber = local;
									}
								}

								
								// No number matched the code, so the first non-null of toll and
								// toll-free is used. Otherwise local is used, which may itself be
								// null.
								if(selectedNumber == null) {
									// We could not match a selected number from the telephone info,
									// lets choose the toll-call by default.
									if(toll != null) {
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumber", toll);
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumberlabel", getString(R.string.PHONESprimaryToll));
									} else if(tollFree != null) {
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumber", tollFree);
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumberlabel", getString(R.string.PHONESprimaryTollFree));
									} else {
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumber", local);
										dIntent.putExtra("com.rendavo.android.mobileassistant.dialinnumberlabel", selectedNumberLabel);
									}
								}
								Logger.defaultLogger.log(debugTag, "final value from number selection: {0}", dIntent.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber"));
		        				// m_result is still RESULT_OK here, because only the success
		        				// branch changes it.
		        				setResult(m_result, dIntent);
		   			 			finish();
							}
						});
					} else {
						// The service's positive return becomes the result code, and finish runs
						// on the worker thread with an empty intent.
						m_result = resCode;
						Intent dIntent = new Intent();
						setResult(m_result, dIntent);
		 			 	finish();
					}
			}
		});
		m_thread.start();
		// The operation key is registered after start, so onPause uses whatever key is stored by
		// then.
		m_threadOperationKey = UtilityManager.getInstance().addOperation();
 	}
}
