package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.LocationUtil;
import com.rendavo.android.mobileassistant.models.ModelManager;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.VoipSettings;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.util.HashMap;

/**
 * Instance fields carry all state between URI parsing, the listeners and the dialogs, so they are
 * filled in the order onCreate, onResume, initVoipSettings, then button clicks.
 */
public class CrossLaunchActivity extends LiveActivity {

	/**
	 * Request code for PasswordEntryActivity; onActivityResult acts only on results carrying it.
	 */
	private static final int REQUEST_TOKEN_PASSWORD_ENTRY = 151;
	/**
	 * Set in onCreate and cleared by the first onResume, so the password check and URL processing
	 * run once per creation rather than on every return to the screen, such as after the
	 * permission prompt.
	 */
	private boolean m_fromCreate = false;
	private String m_host = null;
	private String m_scheme = null;
	/**
	 * Raw HCD query value; parseHCDData splits it into voipConnectParams.
	 */
	private String m_hcd = null;
	private String m_role = null;
	/**
	 * f_role is the decoded Role and i_role its lowest set bit; the layout and listeners test
	 * i_role against 1 and 8.
	 */
	private int f_role = 0;
	private int i_role = 0;
	private String m_id = null;
	/**
	 * m_code and m_pin come from the passcode and leader_pin entries and are forwarded unchanged.
	 */
	private String m_code = null;
	private String m_pin = null;
	/**
	 * Flags from sec_enable, pac_enable and pac2. "0" keeps the field hidden, "2" makes an empty
	 * field an error in the skip listener, and "1" lets the button fall back to "Skip" when the
	 * field is short.
	 */
	private String m_securityPasscode = null;
	private String m_firstPac = null;
	private String m_secondPac = null;
	
	private String m_audioCodec = null;
	private String m_sipRegistrar = null;
	private String m_sipUser = null;
	private String m_sipPassword = null;
	private String m_sipDomain = null;
	private String m_sipUri = null;
	private String m_tunnelServer = null;
	private String m_tunnelTarget = null;
	private String m_eccuri = null;
	private String m_mmSipUri = null;
	private String m_gzipTunnel = null;
	private String m_compTunnel = null;
	
	/**
	 * Codes the user typed. Only the skip listener reads them, so a path through the connect
	 * button forwards them as null.
	 */
	private String m_securityPasscodeValue = null;
	private String m_firstPacValue = null;
	private String m_secondPacValue = null;
	private AlertDialog m_alert = null;
	
	/**
	 * Fixed transport settings that initVoipSettings passes into Settings; no launch entry
	 * overrides them.
	 */
	private int m_tunnelPort = 443;
	private String m_sipTransportMode = "2";
	private String m_srtp = "1";
	
	/**
	 * Entries parsed from HCD. The map stays empty when the URI has no query or no HCD, which
	 * continueWithURLLoad reports as a bad URL.
	 */
	HashMap<String, String> voipConnectParams = new HashMap<String, String>();	
	VoipSettings Settings = new VoipSettings();
	
	Button m_connectNow;
	Button btSkip;
	ImageButton btCancel;
	EditText m_edPassCode;
	EditText m_edBillingCode;
	EditText m_edBillingCode2;
	ProgressBar m_progress;
	TextView m_wifiHint;
	TextView m_secCodeLabel;
	TextView m_billingReference;
	TextView m_billingCodeLabel2;
	TextView m_passcodeReference;
	
	/**
	 * Ids handled by onCreateDialog, which is called directly here to build and show each dialog.
	 */
	public static final int DIALOG_PAC_CODE = 0;
	public static final int DIALOG_BAD_URL_FORMAT_ID = 1;
	public static final int DIALOG_PAC_CODE_2 = 2;
	public static final int DIALOG_SECURITY_CODE = 3;
	public static final int DIALOG_SECURITY_CODE_LENGTH = 4;
	public static final int DIALOG_PAC_CODE_LENGTH = 5;
	
	/**
	 * Extra key set to true on every intent verifyLocation starts.
	 */
	public static final String FROM_INTENT = "com.rendavo.android.mobileassistant.from_launch";
	
	/**
	 * Connect button. A role of 8 with the security code off, or all three flags "0", leaves
	 * nothing to type, so the click goes straight to the location step; otherwise setupLayout
	 * swaps the button for the code fields.
	 */
	private OnClickListener m_onDoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (i_role==8 && m_securityPasscode.equals("0")){
				// Location permission is needed before verifyLocation. When it is already granted
				// verifyLocation runs at once; otherwise the result arrives in
				// onRequestPermissionsResult under the same request code.
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					// When the system says a rationale is due, the explanation dialog comes first
					// and its Allow button issues the request.
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						showLocationAlert(REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT);
					}
					else
					{
						// No explanation needed, we can request the permission.
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
								REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT);
					}
				}
				else
				{
					verifyLocation();    		       		
				}
			}
			else if (m_securityPasscode.equals("0") && m_firstPac.equals("0") && m_secondPac.equals("0") )
			{
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						showLocationAlert(REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT);
					}
					else
					{
						// No explanation needed, we can request the permission.
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
								REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT);
					}
				}
				else
				{
					verifyLocation();    		       		
				}
			}
			else
			{
				// At least one flag is not "0": the fields are revealed and the connect button is
				// hidden, so the next step comes from the skip button.
				setupLayout();
			}			
		}
	};

	/**
	 * Skip/Done button. It copies the three fields into the m_*Value fields and checks them in
	 * order: first billing code, second billing code, then security code. Only the first failing
	 * check shows its dialog; when all pass it runs the same location step as the connect button.
	 */
	private OnClickListener m_onSkipListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			
			m_firstPacValue = m_edBillingCode.getText().toString();
			int pacLength1 = m_firstPacValue.length();
			
			m_secondPacValue = m_edBillingCode2.getText().toString();
			int pacLength2 = m_secondPacValue.length();			
			
			m_securityPasscodeValue = m_edPassCode.getText().toString();
			int secLength = m_securityPasscodeValue.length();
			
			// With the length already above zero, only lengths over 25 reach this dialog, for
			// example 26 characters.
			if( m_firstPac.equals("2") && (pacLength1 > 0) && ((pacLength1 < 1) || (pacLength1 > 25)) ){
				onCreateDialog(DIALOG_PAC_CODE_LENGTH);
			} else if ( m_firstPac.equals("2") && (pacLength1 == 0) ){
				onCreateDialog(DIALOG_PAC_CODE);
			}else if( m_secondPac.equals("2") && (pacLength2 > 0) && ((pacLength2 < 1) || (pacLength2 > 25)) ){
				onCreateDialog(DIALOG_PAC_CODE_LENGTH);
			} else if ( m_secondPac.equals("2") && (pacLength2 == 0) ){
				onCreateDialog(DIALOG_PAC_CODE_2);
			}
			else if( m_securityPasscode.equals("2") && (secLength > 0) && ((secLength < 4) || (secLength > 9)) ){
				onCreateDialog(DIALOG_SECURITY_CODE_LENGTH);
			} else if ( m_securityPasscode.equals("2") && (secLength == 0) ){
				onCreateDialog(DIALOG_SECURITY_CODE);
			} else {
				
				// All checks passed; location permission gates verifyLocation as in the connect
				// listener.
				if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION))
					{
						showLocationAlert(REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT);
					}
					else
					{
						// No explanation needed, we can request the permission.
						requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION },
								REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT);
					}
				}
				else
				{
					verifyLocation();    		       		
				}
			}
			
		}
	};
	
	private OnClickListener m_onCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			try {
				Uri deepLinkUrl = Uri.parse("wbx" + "://" + "voipcb" + "?" + "result=0");
				Log.i("WebExManager", "URI is --> " + deepLinkUrl.toString());
				Intent intent = new Intent(Intent.ACTION_VIEW, deepLinkUrl);
				startActivity(intent);
				finish();
			} catch (Exception e) {
				// Deep link does not work
			}
		}
	};
	
	
	/**
	 * Builds the screen with its fields hidden and parses the launch URI. The VoIP settings are
	 * applied later from onResume, after any password check.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while this activity is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.webex_code_entry);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();

		m_edBillingCode = (EditText) findViewById(R.id.edit_billing_code);
		m_edBillingCode2 = (EditText) findViewById(R.id.edit_billing_code_2);
		m_wifiHint = (TextView) findViewById(R.id.label_billing_code_info);
		m_edPassCode = (EditText) findViewById(R.id.edit_security_passcode);
		m_secCodeLabel = (TextView)findViewById(R.id.label_passcode_info);
		btSkip = (Button) findViewById(R.id.button_skip);
		btSkip.setOnClickListener(m_onSkipListener);	
		
		m_connectNow = (Button) findViewById(R.id.button_meeting_connect_now);
		m_connectNow.setOnClickListener(m_onDoneListener);
		
		m_billingReference = (TextView)findViewById(R.id.label_billing_reference);
		m_progress = (ProgressBar)findViewById(R.id.progress_verify_account);
		
		btSkip.setEnabled(true);
		m_connectNow.setEnabled(true);	

		switchBackground();
		
		// The launch intent must carry a data URI; a null getData() throws here.
		Uri data = getIntent().getData();
		m_scheme = data.getScheme();
		Log.i("WebEx Launch URL Scheme", m_scheme);
		m_host = data.getHost();
		Log.i("WebEx Launch URL Host", m_host);
		
		String query = data.getQuery();
		
		if(query != null)
		{
			// Only parameter names are logged, the query carries credentials
			Log.i("Cross Launch Query", data.getQueryParameterNames().toString());
		    m_hcd = data.getQueryParameter("HCD");
		    Log.i("WebEx Launch parse data", "HCD received --> " + (m_hcd != null));
		    m_role = data.getQueryParameter("Role");
		    // Integer.decode accepts decimal, 0x hex and leading-0 octal, so "10", "0xA" and "012"
		    // all give 10. A non-numeric Role throws NumberFormatException out of onCreate, and
		    // without Role the value is 0.
		    f_role = (m_role != null) ? Integer.decode(m_role) : 0;
		    // Keeps only the lowest set bit: 10 (binary 1010) becomes 2, 9 becomes 1, 12 becomes
		    // 4, and 0 stays 0.
		    i_role = Integer.lowestOneBit(f_role);
		    Log.i("WebEx Launch parse data", "Role (lowest) --> " + Integer.lowestOneBit(f_role));
		    Log.i("WebEx Launch parse data", "Role--> " + i_role);
		    m_id = data.getQueryParameter("ID");
		    Log.i("WebEx Launch parse data", "ID --> " + m_id);
		    
		    // Replaces the empty map from the field initializer; an absent HCD yields an empty map
		    // again.
		    voipConnectParams = parseHCDData(m_hcd);	    			
		}

		// Fields start hidden; setupLayout reveals the ones the flags and role ask for.
		m_fromCreate = true;
		m_edBillingCode.setVisibility(View.GONE);
		
		m_edBillingCode2.setVisibility(View.GONE);
		
		m_edPassCode.setVisibility(View.GONE);
		
		btSkip.setVisibility(View.GONE);
		
		// The three watchers share one button label, so it reflects the field edited last. Typing
		// one character in a billing field shows "Done" even while the passcode is empty. For the
		// passcode, 4 characters give "Done", and dropping below 4 gives "Skip" only when its flag
		// is "1"; with "2" the label keeps the "Done" set by setupLayout.
		m_edPassCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				if(m_edPassCode.getText().length() >= 4)
				{
					btSkip.setText("Done");
				}		
			}
			
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				if(m_edPassCode.getText().length() < 4 && m_securityPasscode.equals("1"))
				{
					btSkip.setText("Skip");
				}		
			}
		});
		
		// Billing code: one character is enough for "Done"; emptying the field restores "Skip"
		// only when pac_enable is "1".
		m_edBillingCode.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				if(m_edBillingCode.getText().length() >= 1)
				{
					btSkip.setText("Done");
				}	
			
			}
			
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count,
					int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				if(m_edBillingCode.getText().length() < 1 && m_firstPac.equals("1"))
				{
					btSkip.setText("Skip");

				}
			}
		});
			
		// Same as the first billing field, keyed to the pac2 flag.
		m_edBillingCode2.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence cs, int start, int before, int count) {
				if(m_edBillingCode2.getText().length() >= 1)
				{
					btSkip.setText("Done");
				}	
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence cs, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable editable) {
				if(m_edBillingCode2.getText().length() < 1 && m_secondPac.equals("1"))
				{
					btSkip.setText("Skip");
				}		
			}
		});
		
	}
	
	/**
	 * Tints the tile drawable with the brand colour. With DST_ATOP the tile is drawn over the
	 * colour, so an opaque brand colour fills wherever the tile is transparent and the result is
	 * fully opaque.
	 */
	public void switchBackground() {
		final Resources res = getResources();

		final int backgroundColor = BrandManager.getInstance()
				.getBackgroundColor();

		Drawable background = res
				.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.webex_code_entry);

		background.setColorFilter(backgroundColor, PorterDuff.Mode.DST_ATOP);
		layout.setBackground(background);	
	}
	
	/**
	 * Splits HCD on "~" and each piece at its first "=", so "a=1~b=x=y~junk" gives a→1 and b→x=y,
	 * and junk, having no "=", is skipped. A later duplicate key overwrites an earlier one; a null
	 * HCD gives an empty map.
	 */
	private HashMap<String, String> parseHCDData(String hcd)
	{
		HashMap<String, String> params = new HashMap<String, String>();
		if (hcd == null)
		{
			return params;
		}
		String[] HCDArray = hcd.split("~");
		for(String entry : HCDArray)
		{
			if (entry.indexOf("=") < 0)
			{
				continue;
			}
			String key = entry.substring(0, entry.indexOf("="));
			String val = entry.substring(entry.indexOf("=")+1, entry.length());
			// Values are not logged, some of them are credentials
			Log.i("WebEx Launch parse data", key);
			params.put(key,  val);
		}
		
		Log.i("WebEx Launch data", "URI params --> " + params.keySet().toString());
		
		return params;
	}

	/**
	 * Maps the HCD entries onto fields and Settings, hands Settings to VoipManager, and reads the
	 * three flags that drive the rest of the screen.
	 */
	private void initVoipSettings(HashMap<String, String> voipConnectParams)
	{
		m_audioCodec = voipConnectParams.get("Codec");
		m_sipUri = voipConnectParams.get("sip_uri");
		m_mmSipUri = voipConnectParams.get("mm_sip_uri");
		
		// mm_sip_uri takes precedence over sip_uri when present.
		if(m_mmSipUri != null)
		{
			m_sipUri = m_mmSipUri;
		}
		m_sipUri = "sip:" + m_sipUri + ":5061;transport=tls";
		// The registrar is the part after "@" with the TLS suffix replaced by port 5060, so the
		// example above gives "host.example:5060". Without "@", indexOf returns -1 and the whole
		// SIP URI, scheme included, is kept.
		m_sipRegistrar = m_sipUri.substring(m_sipUri.indexOf("@")+1, m_sipUri.length()).replace(":5061;transport=tls", ":5060");
		m_sipUser = voipConnectParams.get("sip_user");
		m_sipPassword = voipConnectParams.get("sip_pass");
		// The domain is whatever follows "@" in sip_user, or the whole user string when it has no
		// "@"; a missing user leaves it null.
		m_sipDomain = (m_sipUser != null) ? m_sipUser.substring(m_sipUser.indexOf("@")+1, m_sipUser.length()) : null;
		m_tunnelServer = voipConnectParams.get("tunnel");
		m_tunnelTarget = voipConnectParams.get("target");
		m_eccuri = voipConnectParams.get("eccuri");
		
		m_code = voipConnectParams.get("passcode");
		m_pin = voipConnectParams.get("leader_pin");
		
		// HCD must carry sec_enable, pac_enable and pac2. Each is compared with equals below and
		// in the listeners, so a missing one throws NullPointerException.
		m_securityPasscode = voipConnectParams.get("sec_enable");
		m_firstPac = voipConnectParams.get("pac_enable");
		m_secondPac = voipConnectParams.get("pac2");
		
		// Fixed values, not read from the launch parameters
		m_gzipTunnel = "false";
		m_compTunnel = "1";
				
		Settings.setAudioCodec(m_audioCodec);
		Settings.setSipUri(m_sipUri);
		Settings.setSipRegistrar(m_sipRegistrar);
		Settings.setSipUser(m_sipUser);
		Settings.setSipPassword(m_sipPassword);
	   	Settings.setSipDomain(m_sipDomain);
		Settings.setSipTransportMode(m_sipTransportMode);
		Settings.setSrtp(m_srtp);
		Settings.setTunnelServer(m_tunnelServer);
		Settings.setTunnelTarget(m_tunnelTarget);
		Settings.setTunnelPort(m_tunnelPort);	
		
		// eccuri gets the same SIP wrapping as the SIP URI and is set only when present.
		if(m_eccuri != null)
		{
			m_eccuri = "sip:" + m_eccuri + ":5061;transport=tls";
			Settings.setEccUri(m_eccuri);
		}
	
		if(m_gzipTunnel != null)
		{
			// Boolean.valueOf gives true only for "true" in any letter case, so "false" gives
			// false.
			Settings.setGzipTunnel(Boolean.valueOf(m_gzipTunnel));
		}
		else
		{
			Settings.setGzipTunnel(false);
		}
		
		if(m_compTunnel != null)
		{
			Settings.setRtpBuffTunnel(Integer.valueOf(m_compTunnel));
		}
		else
		{
			Settings.setRtpBuffTunnel(1);
		}
		
		Log.i("WebEx Launch finalized", Settings.toString());
		
		// Settings is installed before the layout decision, so VoipManager has it whichever path
		// the user takes.
		VoipManager.getInstance().setVoipSettings(Settings);
		
		// The fields are revealed now only when every flag is non-"0"; otherwise the connect
		// button stays until pressed.
		if(!m_securityPasscode.equals("0") && !m_firstPac.equals("0") && !m_secondPac.equals("0"))
		{
			setupLayout();
		}
	}
	
	/**
	 * Swaps the connect button and Wi-Fi hint for the code fields. Billing fields and the passcode
	 * label show only for role 1, while the passcode field shows for any role once sec_enable is
	 * not "0". Any "2" flag labels the button "Done" from the start.
	 */
	private void setupLayout(){
		m_connectNow.setVisibility(View.GONE);
		m_wifiHint.setVisibility(View.GONE);
		
		if(!(m_firstPac.equals("0")) && i_role == 1)	
		{
			m_edBillingCode.setVisibility(View.VISIBLE);
			btSkip.setVisibility(View.VISIBLE);
			m_billingReference.setVisibility(View.VISIBLE);
		}
		
		if(!(m_secondPac.equals("0")) && i_role == 1)
		{
			m_edBillingCode2.setVisibility(View.VISIBLE);
			btSkip.setVisibility(View.VISIBLE);
			m_billingReference.setVisibility(View.VISIBLE);
		}
		
		if(!(m_securityPasscode.equals("0")))
		{
			m_edPassCode.setVisibility(View.VISIBLE);
			btSkip.setVisibility(View.VISIBLE);
			
			if(i_role == 1)
			{
				m_secCodeLabel.setVisibility(View.VISIBLE);
			}
		}
		
		
		if( (m_securityPasscode.equals("2")) ||( m_firstPac.equals("2")) || (m_secondPac.equals("2"))){
			btSkip.setText("Done");
		}		
	}
	
	/**
	 * Request code for every location permission request here, including the one from
	 * showLocationAlert, so all results come back through the single case in
	 * onRequestPermissionsResult.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT = 12;

	/**
	 * Only the first grant result is checked. The listeners ask for fine then coarse location,
	 * while showLocationAlert asks for coarse then fine, so the entry checked depends on the path.
	 * A denial ends in the bad-URL dialog, which sends result=2 back.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
	           String permissions[], int[] grantResults) {
	       switch (requestCode) {
	           case REQUEST_CODE_ASK_PERMISSIONS_LOCATION_EVENT_PARTICIPANT: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                   && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	            	verifyLocation();
	            } else {
	            	onCreateDialog(DIALOG_BAD_URL_FORMAT_ID);
	            }
	            return;
	           }
	     }
	 }	
	
	/**
	 * Disables both buttons and shows progress, then starts CrossLaunchVoipConnectActivity with
	 * the location result ordinal and the launch values and closes. A fresh check runs
	 * asynchronously when one is required or the last result was no location; otherwise the cached
	 * result is used at once.
	 */
	private void verifyLocation (){
		
		final Intent intent = new Intent(this, CrossLaunchVoipConnectActivity.class);

		btSkip.setEnabled(false);
		m_connectNow.setEnabled(false);	
		
		m_progress.setVisibility(View.VISIBLE);
		
		if(LocationUtil.isLocationCheckRequired() || LocationUtil.getLastCheckResult() == LocationUtil.EVerificationResult.LU_noLocation)
		{
			new LocationUtil().verifyLocationForVoipServices
					(new LocationUtil.LocationUtilListener() {
	        			
		        	@Override
		        	public void onLocationUtilResult( LocationUtil.EVerificationResult result,
		        			boolean phase1Result,
		        			boolean phase2Result,
		        			String provider) {
	
		        		// The intent is final so this callback can fill it; its extras match the
		        		// cached-result branch below. m_role carries i_role, the lowest bit, not
		        		// the raw Role.
		        		intent.putExtra(
		        				"com.rendavo.android.mobileassistant.vertificationvoipallowed",
		        				result.ordinal());
		    			intent.putExtra(FROM_INTENT, true);
		    			intent.putExtra("m_securityPasscode", m_securityPasscodeValue);
		    			intent.putExtra("m_firstPac", m_firstPacValue);
		    			intent.putExtra("m_secondPac", m_secondPacValue);
		    			intent.putExtra("m_id", m_id);
		    			intent.putExtra("m_code", m_code);
		    			intent.putExtra("m_pin", m_pin);
		    			intent.putExtra("m_role", i_role);
		    			startActivity(intent);
		    			finish();	
					}
				 }, true);
		       	}
		
		else
		{
			intent.putExtra(
					"com.rendavo.android.mobileassistant.vertificationvoipallowed",
					LocationUtil.getLastCheckResult().ordinal());
			intent.putExtra(FROM_INTENT, true);
			intent.putExtra("m_securityPasscode", m_securityPasscodeValue);
			intent.putExtra("m_firstPac", m_firstPacValue);
			intent.putExtra("m_secondPac", m_secondPacValue);
			intent.putExtra("m_id", m_id);
			intent.putExtra("m_code", m_code);
			intent.putExtra("m_pin", m_pin);
			intent.putExtra("m_role", i_role);
			// The entry is logged only on this cached-result branch.
			LoggerUtils.logEntryMethod(m_code,"from webex");
			startActivity(intent);
			finish();
		}

	}
	
	/**
	 * Rejects the launch with the bad-URL dialog when HCD gave no entries, or when the host is not
	 * "webexVOIP" and Settings does not report itself ready. The readiness check sees Settings as
	 * it stands before initVoipSettings below fills it.
	 */
	private void continueWithURLLoad()
	{
		// A launch without any VoIP entries has nothing to connect with.
		if( voipConnectParams.isEmpty() || ((m_host.equals("webexVOIP") == false) && !Settings.voipSettingsReady()))
		{
			onCreateDialog(DIALOG_BAD_URL_FORMAT_ID);
		}
		else
		{
			// The Wi-Fi hint is hidden when Wi-Fi is on; setupLayout also hides it once the fields
			// are shown.
			if(ValidationManager.getInstance().isWifiOn())
			{
				m_wifiHint.setVisibility(View.GONE);
			}
	
			initVoipSettings(voipConnectParams);
		}
	}
	
	/**
	 * Progress is hidden on every resume. The once-per-creation work either goes through
	 * PasswordEntryActivity, whose result continues it in onActivityResult, or proceeds directly.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		m_progress.setVisibility(View.GONE);
		
		if (m_fromCreate) {
			m_fromCreate = false;

			if (PassProtectionManager.getInstance().isPassRequired()) {
				Intent passIntent = new Intent(this,
						PasswordEntryActivity.class);
				passIntent.putExtra("com.rendavo.android.mobileassistant.password",
						4);
				startActivityForResult(passIntent, REQUEST_TOKEN_PASSWORD_ENTRY);
			}
			else
			{
				continueWithURLLoad();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Result 66 completes model initialization and then processes the URL, 2 completes
	 * initialization but closes, and 0 closes. Any other code leaves the screen as it is, with
	 * fields hidden and the URL unprocessed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_TOKEN_PASSWORD_ENTRY) {
			switch (resultCode) {
			case 66:
				ModelManager.getInstance().continueWithInitialInitialization();
				continueWithURLLoad();
				break;
			case 2:
				ModelManager.getInstance().continueWithInitialInitialization();
				finish();
				break;
			case 0:
				finish();
				break;
			}
		}
	}
	
	  /**
	   * Called directly rather than through showDialog, so each call builds and shows a new
	   * dialog. The callers here ignore the return value, and an unknown id returns null without
	   * showing anything.
	   */
	  @Override
	  protected AlertDialog onCreateDialog(int id) {
	  AlertDialog dialog;
	  
		  switch(id) {
		  
		  // Input-error dialogs only close themselves, leaving the typed values in place for
		  // correction.
		  case DIALOG_PAC_CODE:
				AlertDialog.Builder builderPac = new AlertDialog.Builder(this);
				builderPac.setTitle(R.string.errorBillingCodeRequired);        
				builderPac.setMessage(R.string.txtBillingCodeRequired)
			    	.setCancelable(false)
			    	.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
			    		@Override
						public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();
			    		}
					});
				dialog = builderPac.create();
				dialog.show();	
				break;	
	    
		case DIALOG_BAD_URL_FORMAT_ID:
  			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder
				.setMessage(AppClass.getInstance().getString(R.string.badUrlFormat))
				.setCancelable(false)
				.setPositiveButton(AppClass.getInstance().getString(R.string.BTNok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						try {
							Uri deepLinkUrl = Uri.parse("wbx" + "://" + "voipcb" + "?" + "result=2");
							Log.i("WebExManager", "URI is --> " + deepLinkUrl.toString());
							Intent intent = new Intent(Intent.ACTION_VIEW, deepLinkUrl);
							startActivity(intent);
							finish();
		    			} catch (Exception e) {
		    				// Deep link does not work
		    				finish();
		    			}
					}
				});
			dialog = builder.create();
			dialog.show();
		   break;
		  
		  case DIALOG_PAC_CODE_2:
				AlertDialog.Builder buildPac2 = new AlertDialog.Builder(this);
				buildPac2.setTitle(R.string.errorBillingCodeRequired);        
				buildPac2.setMessage(R.string.txtSecBillingCodeRequired)
			    	.setCancelable(false)
			    	.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
			    		@Override
						public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();
			    		}
					});
				dialog = buildPac2.create();
				dialog.show();			  
		  break;
		  
		  case DIALOG_SECURITY_CODE:
				AlertDialog.Builder builderSec = new AlertDialog.Builder(this);
				builderSec.setTitle(getString(R.string.securityCodeRequired));        
				builderSec.setMessage(getString(R.string.securityCodeRequiredMessage))
			    	.setCancelable(false)
			    	.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
			    		@Override
						public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();
			    		}
					});
				dialog = builderSec.create();
				dialog.show();			  
		  break;
		  
		  case DIALOG_SECURITY_CODE_LENGTH:
				AlertDialog.Builder builderSecLen = new AlertDialog.Builder(this);
				builderSecLen.setTitle(getString(R.string.securityCodeRequired));        
				builderSecLen.setMessage(getString(R.string.securityCodeRequiredHint))
			    	.setCancelable(false)
			    	.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
			    		@Override
						public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();
			    		}
					});
				dialog = builderSecLen.create();
				dialog.show();		  
		  break;
		  
		  // Shared by both billing fields.
		  case DIALOG_PAC_CODE_LENGTH: 
				AlertDialog.Builder builderPacLen = new AlertDialog.Builder(this);
				builderPacLen.setTitle("Billing Reference Code Required");        
				builderPacLen.setMessage("Billing reference codes must consist of 1 to 25 digits.")
			    	.setCancelable(false)
			    	.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
			    		@Override
						public void onClick(DialogInterface dialog, int id) {
			    			dialog.cancel();
			    		}
					});
				dialog = builderPacLen.create();
				dialog.show();			  
		  break;
		  
		  default:
		   dialog = null;
		  }
		  
		  return dialog;
	  }
	  
	/**
	 * Rationale dialog. It re-enables the buttons and hides progress so the screen is usable
	 * again; Allow requests both location permissions with the given request code, and Deny shows
	 * the bad-URL dialog. TargetApi marks requestPermissions, which needs API level 23.
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public void showLocationAlert(final int type)
	{

		 btSkip.setEnabled(true);
		  m_connectNow.setEnabled(true); 
		  m_progress.setVisibility(View.GONE);
		  
		  AlertDialog.Builder builder = new AlertDialog.Builder(this);
		  builder
		      .setMessage(String.format(getString(R.string.locationPermission), getString(R.string.app_name)))
		      .setCancelable(false)
		      .setPositiveButton(getString(R.string.BTNallow), new DialogInterface.OnClickListener()
		      {
		          @Override
		          public void onClick(DialogInterface dialog, int id)
		          {
		       	   
		       	   requestPermissions(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION,
		       			   Manifest.permission.ACCESS_FINE_LOCATION }, type);
		       	   dialog.dismiss();
		          }
		       })
		       .setNegativeButton(getString(R.string.BTNdeny), new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int id) {
		   			onCreateDialog(DIALOG_BAD_URL_FORMAT_ID);
		    		dialog.dismiss();
		           }
		       });
		
		m_alert = builder.create();
		m_alert.show();
		
	}
	  
}
