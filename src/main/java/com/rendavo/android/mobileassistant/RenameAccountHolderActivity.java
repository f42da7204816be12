/*
 * Screen for editing the account holder's name. It pre-fills the field from the launching intent's
 * name extra and returns the edited name to the caller under the same extra key with RESULT_OK. An
 * empty name shows an error alert and keeps the screen open. Cancel returns RESULT_CANCELED.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.rendavo.android.mobilemeet.R;

public class RenameAccountHolderActivity extends PassProtectedActivity {
	private EditText m_edName;
	private TextView m_tvHeadline;
	
	private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String textName = m_edName.getText().toString();
			Intent data = null;

			// Only a zero-length string is rejected; a name made of spaces passes.
			if (textName.length() == 0) {
				String errorTitle = getString(R.string.Error);
				String errorMessage = getString(R.string.fieldEmpty, getString(R.string.AccountHolder));
				String buttonText = getString(R.string.BTNok);
				new AlertMessage(RenameAccountHolderActivity.this, errorTitle, errorMessage, buttonText).showAlert();
			} else {
				data = new Intent();
				// Same key that fillValues reads, so callers pass the current name in and read the
				// new one back with one key.
				data.putExtra("com.rendavo.android.mobileassistant.account_holder_name", textName);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}
	};
	
	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Null data: a cancelling caller gets no name extra.
			setResult(Activity.RESULT_CANCELED, null);
			finish();
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.rename_participant);

		m_edName = (EditText) findViewById(R.id.edit_name);

		TextView headlineText = (TextView) findViewById(R.id.secondary_header_bar_title);
		headlineText.setText(R.string.BTNedit);

		ImageButton imgbtn = (ImageButton) findViewById(R.id.btn_done);
		imgbtn.setOnClickListener(m_onDoneListener);

		imgbtn = (ImageButton) findViewById(R.id.btn_cancel);
		imgbtn.setOnClickListener(m_onCancelListener);

		// Same view as headlineText, so the BTNedit text set above is replaced by the
		// AccountHolder string.
		m_tvHeadline = (TextView) findViewById(R.id.secondary_header_bar_title);
		m_tvHeadline.setText(getString(R.string.AccountHolder));

	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so returning to the screen refills the field from the intent and
		// overwrites unsaved edits whenever the extra is present.
		fillValues();
	}

	private void fillValues() {
		Intent data = getIntent();
		String accountHolderName = data.getStringExtra("com.rendavo.android.mobileassistant.account_holder_name");
		
		if (accountHolderName != null) {
			m_edName.setText(accountHolderName);
		}

	}
}
