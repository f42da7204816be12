package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

/**
 * Allows a user to edit a conference code. Sets the entered code as the result if the user hits "Done",
 * or the previous code if the user cancels.
 *
 */
public class ConferenceCodeEntryActivity extends PassProtectedActivity {
	
	EditText m_edConfCode;
	public static final String CONFERENCE_CODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.confcode";
	/**
	 * Static, so it is shared across instances. It is only set when the launching intent carries a
	 * code, so cancel may return a code from an earlier launch or null.
	 */
	private static String oldCode;
	

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.conference_code_entry);
		switchBackground();
		
		m_edConfCode = (EditText) findViewById(R.id.edit_conference_code);
		// get the conference code from the intent that started this activity
		handleIntent();
		
		((TextView) findViewById(R.id.header_title_textview)).setText(R.string.BTNedit);
		
		// Set up the done and cancel buttons
		ImageButton btn = (ImageButton) findViewById(R.id.btn_header_done);
		btn.setOnClickListener(m_onDoneListener);
		btn = (ImageButton) findViewById(R.id.btn_header_cancel);
		btn.setOnClickListener(m_onCancelListener);
		
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Repeated here so a brand colour change made while the screen was hidden is applied on
		// return.
		switchBackground(); 
	}
	
	public void switchBackground(){						// changes the background according to brand
		Resources res = getResources(); 
		int colorFilter = BrandManager.getInstance().getBackgroundColor();
		Drawable backgroundDrawable = res.getDrawable(R.drawable.homescreen_tile);
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.conference_code_entry);
		backgroundDrawable.setColorFilter(colorFilter, PorterDuff.Mode.DST_ATOP);   
		layout.setBackground(backgroundDrawable);
	}
	
	private void handleIntent() {
		Intent myIntent = this.getIntent();
		String confCode = myIntent.getStringExtra(CONFERENCE_CODE_INTENT_EXTRA);
		if (confCode != null) {
			m_edConfCode.setText(confCode);
			// save for later
			oldCode = confCode;
		}
	}
	
	private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			String input = m_edConfCode.getText().toString();
			
			Intent returnIntent = new Intent();
			// The text is returned as typed, including an empty string. No validation happens
			// here.
			returnIntent.putExtra(CONFERENCE_CODE_INTENT_EXTRA, input);
			ConferenceCodeEntryActivity.this.setResult(Activity.RESULT_OK, returnIntent);
			ConferenceCodeEntryActivity.this.finish();
		}
	};
	
	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Use the "old" code as the result
			Intent returnIntent = new Intent();
			returnIntent.putExtra(CONFERENCE_CODE_INTENT_EXTRA, ConferenceCodeEntryActivity.oldCode);
			
			// The previous code is still attached, so the caller can restore it even though the
			// result is RESULT_CANCELED.
			ConferenceCodeEntryActivity.this.setResult(Activity.RESULT_CANCELED, returnIntent);
			
			ConferenceCodeEntryActivity.this.finish();
		}
	};

}
