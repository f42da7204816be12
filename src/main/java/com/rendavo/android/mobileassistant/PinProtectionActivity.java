/*
 * Settings screen with checkboxes for pin protection and pin expiration. A click on either one
 * does not change any setting here: it opens PasswordEntryActivity with an integer mode extra (0
 * to 3) picked from the checkbox's new state. On each resume or new intent, handleIntent reads
 * both flags back from PassProtectionManager, resets the checkboxes and shows the expiration
 * controls only while protection is enabled.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobilemeet.R;

public class PinProtectionActivity extends OptionsMenuActivity {
	/**
	 * Lets the anonymous listeners use this activity as the Intent context; onCreate assigns it
	 * before any click can happen.
	 */
	private PinProtectionActivity m_me;
	private CheckBox m_cbPinProtection;
	private CheckBox m_cbPinExpiration;
	private RelativeLayout m_rlPinExpiration;
	private TextView m_tvPinExpirationTip;

	private View.OnClickListener m_pinProtectionClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// By the time the listener runs, the click has already toggled the box, so checked
			// means the user is turning protection on (mode 0) and unchecked means turning it off
			// (mode 1).
			if(m_cbPinProtection.isChecked()){

			    // show keypad to accept and confirm pin (without acct specifier)
				Intent intent = new Intent(m_me, PasswordEntryActivity.class);
				intent.putExtra(
						"com.rendavo.android.mobileassistant.password",
						0
				);
				startActivity(intent);
			}else {

				// show keypad to accept login code to disable pin protection
				Intent intent = new Intent(m_me, PasswordEntryActivity.class);
				intent.putExtra(
						"com.rendavo.android.mobileassistant.password",
						1
				);
				startActivity(intent);
			}
		}
	};

	private View.OnClickListener m_pinExpirationClickListener = new View.OnClickListener() {
		public void onClick(View v) {

			// This is the state after the toggle: true asks for mode 2 and false for mode 3.
			boolean newExpirationValue = m_cbPinExpiration.isChecked();

			Intent intent = new Intent(m_me, PasswordEntryActivity.class);
			if(newExpirationValue) {
				// user enabling pin expiration
				intent.putExtra(
						"com.rendavo.android.mobileassistant.password",
						2
				);
				
			} else {
				// enter pin code to disable expiration
				intent.putExtra(
						"com.rendavo.android.mobileassistant.password",
						3
				);
			}
			startActivity(intent);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pin_protection);
		m_me = this;
		
		m_cbPinProtection = (CheckBox)findViewById(R.id.pin_protection_checkbox); 
		m_cbPinProtection.setOnClickListener(m_pinProtectionClickListener);
		
		m_cbPinExpiration = (CheckBox)findViewById(R.id.pin_expiration_checkbox); 
		m_cbPinExpiration.setOnClickListener(m_pinExpirationClickListener);

		m_rlPinExpiration = (RelativeLayout)findViewById(R.id.pin_expiration_layout);
		m_tvPinExpirationTip = (TextView)findViewById(R.id.label_pin_expiration_tip);
		
		
	}

	@Override
	public void onResume() {
		super.onResume();

		handleIntent();
	}

	/**
	 * Reading from storage replaces whatever toggle the click left on screen with the value
	 * actually saved once the user returns.
	 */
	public void handleIntent() {

		// re-syncronize checkbox from storage
		boolean pinEnabled = PassProtectionManager.getInstance().passIsEnabled();
		boolean pinExpiresAfterInactivity = PassProtectionManager.getInstance().passExpires();
		m_cbPinProtection.setChecked(pinEnabled);
		m_cbPinExpiration.setChecked(pinExpiresAfterInactivity);

		if (pinEnabled) {
			m_rlPinExpiration.setVisibility(View.VISIBLE);
			m_tvPinExpirationTip.setVisibility(View.VISIBLE);
		} else {
			// GONE, unlike INVISIBLE, frees the space in the layout, so nothing is left where the
			// expiration row and tip were.
			m_rlPinExpiration.setVisibility(View.GONE);
			m_tvPinExpirationTip.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// Later getIntent calls return the new intent, and the checkboxes refresh the same way as
		// on resume.
		setIntent(intent);
		handleIntent();
	}
}
