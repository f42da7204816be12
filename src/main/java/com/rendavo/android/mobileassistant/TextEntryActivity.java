/*
 * A single-field text editor screen: the field is prefilled from TEXT_ENTRY_INTENT_EXTRA and, on
 * done, returns the text in that same extra with RESULT_OK. Cancel returns RESULT_CANCELED with no
 * data. Empty text shows an error alert and keeps the screen open. The background is tinted with
 * the brand color on both create and resume.
 */
package com.rendavo.android.mobileassistant;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

public class TextEntryActivity extends PassProtectedActivity {
	EditText m_edText;
	
	public static final String TEXT_ENTRY_INTENT_EXTRA = "com.rendavo.android.mobileassistant.textentry";
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.text_entry);
		switchBackground();
		
		m_edText = (EditText)findViewById(R.id.edit_text);
		// Only on a fresh start; after recreation the EditText restores its own text, and
		// reapplying the extra would overwrite the user's edits.
		if (savedInstanceState == null)
		{
			handleIntent();
		}

		TextView tv = (TextView)findViewById(R.id.text);
		tv.setText(R.string.BTNedit);
		
		ImageButton ib = (ImageButton)findViewById(R.id.button1);
		ib.setOnClickListener(m_onDoneListener);
		
		ib = (ImageButton)findViewById(R.id.button2);
		ib.setOnClickListener(m_onCancelListener);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The field is filled from the extra once in onCreate, so edits survive a pause and resume.
		switchBackground();
	}
	
	/**
	 * Tints the homescreen_tile drawable with the brand background color using DST_ATOP and sets
	 * it as the text_entry layout's background.
	 */
	public void switchBackground()
	{
		Resources resources = getResources();
    	int rgbColor = BrandManager.getInstance().getBackgroundColor();
    	Drawable topInfoBack = resources.getDrawable(R.drawable.homescreen_tile);
    	RelativeLayout rlTopInfoBack = (RelativeLayout)findViewById(R.id.text_entry);
    	topInfoBack.setColorFilter(rgbColor, PorterDuff.Mode.DST_ATOP);
    	rlTopInfoBack.setBackground(topInfoBack);
	}
	
	private void handleIntent()
	{
		Intent intent = getIntent();
		String source = intent.getStringExtra(TEXT_ENTRY_INTENT_EXTRA);
		if (source != null)
		{
			m_edText.setText(source);
		}
	}
	
	private OnClickListener m_onDoneListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			String str = m_edText.getText().toString();
			// Only the exact empty string is rejected; text made only of spaces is accepted.
			if("".equals(str) == false)
			{
				Intent intent = new Intent();
				intent.putExtra(TEXT_ENTRY_INTENT_EXTRA, str);
				setResult(RESULT_OK, intent);
				finish();
			}
			else
			{
				AlertMessage am = new AlertMessage(TextEntryActivity.this, getString(R.string.Error), "The meeting title can not be empty.", 
						getString(R.string.BTNok));
				am.showAlert();
			}
		}
	};
	
	private OnClickListener m_onCancelListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};
	
}
