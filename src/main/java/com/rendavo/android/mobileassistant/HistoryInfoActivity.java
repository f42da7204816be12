/*
 * Shows one history entry, picked by the ID in HISTORY_ID_EXTRA, as its conference code, dial-in
 * number and start date and time. The code label depends on the dual-passcode setting that
 * ValidationManager returns for that code. The add-to-favorites button follows the same flow as
 * the list: with a stored number, or when offline, it opens AddFavoritesManuallyActivity directly;
 * otherwise it first downloads a number and forwards the OK result. The delete menu removes the
 * entry and closes the screen. onNewIntent stores a new intent, so the next onResume shows that
 * entry.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import java.text.DateFormat;
import java.util.Date;

public class HistoryInfoActivity extends OptionsMenuActivity {
	public static final String HISTORY_ID_EXTRA = "com.rendavo.android.mobileassistant.historyid";
	private HistoryInfoActivity m_me;
	private TextView m_tvNumber;
	private TextView m_tvConferenceCode;
	private TextView m_tvConfCodeLabel;
	private TextView m_tvDate;
	/**
	 * Set in onActivityResult and cleared in onResume.
	 */
	private boolean m_fromResult = false;
	private DateFormat m_timeFormat = DateFormat.getTimeInstance();
	/**
	 * Stays -1 until the intent is read, and handleIntent loads only IDs greater than zero.
	 */
	private long m_historyID = -1;
	/**
	 * Request code used to recognise the DialInNumberDownloadActivity result.
	 */
	private static final int REQUEST_NUMBER = 1245;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.history_info);
		m_me = this;

		m_tvNumber = (TextView)findViewById(R.id.label_left_down_number);
		m_tvConferenceCode = (TextView)findViewById(R.id.label_left_down_conf_code);
		m_tvConfCodeLabel = (TextView)findViewById(R.id.label_left_up_conf_code);
		m_tvDate = (TextView)findViewById(R.id.label_left_down_date);
	    
		Button btAddFavorite = (Button)findViewById(R.id.button_add_to_favorites);
		
		btAddFavorite.setOnClickListener(m_onAddFavoriteListener);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
	    
		// onActivityResult runs before onResume, so returning from the download skips rereading
		// the intent. The flag is cleared here, so later resumes read the intent again.
		if (!m_fromResult) {
			handleIntent();
		}
		m_fromResult = false;
	}
	
	@Override
	protected void onNewIntent (Intent intent) {
		// Without setIntent, getIntent would keep returning the first intent and the next resume
		// would show the old entry.
		setIntent(intent);
	}
	
	private View.OnClickListener m_onAddFavoriteListener = new View.OnClickListener() {

		@Override 
		public void onClick(View v) {
			ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
			// The entry is looked up again at click time, so an ID that no longer exists makes the
			// button do nothing.
			ConferenceHistory history = prManager.getHistoryById(m_historyID);
			if (history != null) {
				if (history.getProfile().getDialInNumber().getNumber().length() > 0) {
					goToAddFavoriteScreen(null);
				}
				else {
					boolean isOnline = 
						CommunicationManager.getInstance().isOnline(m_me);
					if (isOnline) {
						String confCode = history.getProfile().getConferenceCode();
						Intent intent = new Intent(m_me, DialInNumberDownloadActivity.class);
						// The conference code is passed so the download can look up a number for
						// this conference.
						intent.putExtra("com.rendavo.android.mobileassistant.confcode", confCode);
						startActivityForResult(intent, REQUEST_NUMBER);
					}
					else {
						goToAddFavoriteScreen(null);
					}
				}
			}
		}


	};
	
	private void handleIntent() {
		Intent intent = getIntent();
		// A missing, zero or negative ID leaves the labels as the layout has them.
		m_historyID = intent.getLongExtra(HISTORY_ID_EXTRA, -1);
		if (m_historyID > 0) {
			ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
			ConferenceHistory history = prManager.getHistoryById(m_historyID);
			if (history != null) {	
				
				ValidationManagerResponse response = 
					ValidationManager.getInstance().getTokenData(history.getProfile().getConferenceCode());
				
				String code = UtilityManager.getInstance().cropRightUIString(history.getProfile().getConferenceCode(), 30);
				m_tvConferenceCode.setText(code);
				// set dual passcode
				if (response.getDualPasscodeEnabled())
					m_tvConfCodeLabel.setText(m_me.getString(R.string.conferenceCode));
				else
					m_tvConfCodeLabel.setText(m_me.getString(R.string.conferenceCodeShort));
				String number = UtilityManager.getInstance().cropRightUIString(history.getProfile().getDialInNumber().toUIString(), 30);
				m_tvNumber.setText(number);
				// set date
				Date date = history.getStartDate();
				String dateStr = UtilityManager.getInstance().getStringForDate(date);
				// The result is the date text from getStringForDate, then " at ", then the default
				// time format, for example "<date> at 3:15:00 PM".
				dateStr += " at " + m_timeFormat.format(date);
				m_tvDate.setText(dateStr);
				
			}
		}
	}
	
	/**
	 * Unlike the list screen, this passes only the history ID and not the add-favorite flag.
	 */
	private void goToAddFavoriteScreen(Intent intent) {
		if (intent == null)
			intent = new Intent(m_me, AddFavoritesManuallyActivity.class);
		else
			intent.setClass(m_me, AddFavoritesManuallyActivity.class);
		intent.putExtra(HISTORY_ID_EXTRA, m_historyID);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The flag is set whatever the result code, so the next onResume skips rereading the
		// intent.
		m_fromResult  = true;
		if (requestCode == REQUEST_NUMBER && resultCode == RESULT_OK) {
			goToAddFavoriteScreen(data);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return OptionsMenuActivity.createOptionsMenu(menu, this);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return OptionsMenuActivity.recreateOptionsMenu(menu, this);
	}
	
	@Override
	public void onOptionsMenuClosed(Menu menu) {
		OptionsMenuActivity.clearOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {
		case R.id.delete_mnu_item:
			result = true;
			final HistoryInfoActivity obj = m_me;
			
			AlertDialog deleteAlert = new AlertDialog.Builder(m_me).create();
			deleteAlert.setMessage("This history entry will be deleted.");

			deleteAlert.setButton("OK", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {

			    	  ConferenceProfileManager prManager = ConferenceProfileManager.getInstance();
						
					  // Deletes by the ID shown on this screen. On success the screen closes; on
					  // failure an error alert appears and the screen stays.
					  boolean result = prManager.removeHistory(m_historyID);
					  if (result) {
						  finish();
					  }
					  else {
						  String mes = "Unable to delete this record.";			
						  AlertMessage alert = new AlertMessage(obj, "Error", mes, "OK");
						  alert.showAlert();
					  }  

			      }
			    }); 	
			
			deleteAlert.setButton2("Cancel", new DialogInterface.OnClickListener() {
			      public void onClick(DialogInterface dialog, int which) {
			    	  dialog.dismiss();  			
			      }
			    }); 
			
			deleteAlert.show();
			break;
		default:
			result = OptionsMenuActivity.optionsItemSelected(item, this);
			break;
		} 
		return result;
		}
}
