/*
 * Shows the details of one saved conference history record and lets the user delete it or turn it
 * into a favorite. onCreateView inflates the layout and wires the two buttons. onResume tints the
 * background and, unless the fragment is coming back from an activity result, calls handleIntent,
 * which looks up the record by the id in the fragment arguments and fills the code, number and
 * date views. Adding a favorite either opens AddFavoritesManuallyActivity at once or first starts
 * DialInNumberDownloadActivity for a result, which onActivityResult forwards to the same screen.
 * m_historyID is the state shared by every step, and the favorite path and a successful delete
 * both end with finishTabFragment.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.text.DateFormat;
import java.util.Date;

public class HistoryInfoFragment extends TabsFragment {
	private TextView m_tvNumber;
	private TextView m_tvConferenceCode;
	private TextView m_tvDate;
	private TextView m_tvConfCodeLabel;
	private ImageButton m_ibDelete;
	private View view;
	/**
	 * Set to true in onActivityResult and read in onResume; nothing in this class sets it back to
	 * false, so later resumes skip handleIntent as well.
	 */
	private boolean m_fromResult = false;
	private DateFormat m_timeFormat = DateFormat.getTimeInstance();
	/**
	 * Stays -1 until handleIntent reads the arguments; the click listeners use whatever value it
	 * holds at that moment.
	 */
	private long m_historyID = -1;
	public static final String HISTORY_ID_EXTRA = "com.rendavo.android.mobileassistant.historyid";
	/**
	 * Request code for the dial-in number download; onActivityResult only handles this value.
	 */
	private static final int REQUEST_NUMBER = 1245;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The root is kept in a field because switchBackground finds the tinted layout through it,
		// so switchBackground must not run before this assignment.
		view = inflater.inflate(R.layout.history_info,
				container, false);
		m_tvNumber = (TextView) view.findViewById(R.id.label_left_down_number);
		m_ibDelete=(ImageButton) view.findViewById(R.id.deleteButton);
		m_tvConferenceCode = (TextView) view.findViewById(R.id.label_left_down_conf_code);
		m_tvConfCodeLabel = (TextView) view.findViewById(R.id.label_left_up_conf_code);
		m_tvDate = (TextView) view.findViewById(R.id.label_left_down_date);
		Button btnAddToFavorites = (Button) view.findViewById(R.id.button_add_to_favorites);
		btnAddToFavorites.setOnClickListener(m_onAddFavoriteListener);
		m_ibDelete.setOnClickListener(m_onHistoryDeleteListener);
		switchBackground();
		return view;
	}

	@Override
	public void onResume() {
		// The try also covers super.onResume; any exception, for example from null arguments in
		// handleIntent, is logged and shows a dialog that cannot be cancelled, and its OK button
		// finishes the host activity.
		try{
		super.onResume();
		switchBackground();
		// When returning from the number download, goToAddFavoriteScreen has already run and
		// closed this tab, so the record is not reloaded.
		if (!m_fromResult) {
			handleIntent();
		}}
		catch(Exception e){
			Logger.defaultLogger.logThrown(e, "Error in HistoryInfoFragment", null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(getString(R.string.Error));
			String msg = getString(R.string.txtTryAgain);
			builder.setMessage(msg).setCancelable(false).setPositiveButton(getString(R.string.BTNok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface d, int id) {
							HistoryInfoFragment.this.getActivity().finish();
						}
					});
			builder.show();
		}
	}
	
	/**
	 * Colours the shared homescreen_tile drawable with the brand colour using DST_ATOP, which
	 * keeps the tile's own pixels and lets the brand colour show where the tile is transparent.
	 */
	public void switchBackground() {
		Resources res = getResources();
		int brandColor = BrandManager.getInstance().getBackgroundColor();
		Drawable background = res.getDrawable(R.drawable.homescreen_tile);
		LinearLayout history_info = (LinearLayout) view.findViewById(R.id.history_info);
		background.setColorFilter(brandColor, PorterDuff.Mode.DST_ATOP);
		history_info.setBackground(background);
	}

	private void handleIntent() {
		Bundle bundle = getArguments();
		// Ids of zero or less count as missing, and the views then keep their layout text.
		m_historyID = bundle.getLong(HISTORY_ID_EXTRA, -1);
		if (m_historyID > 0) {
			ConferenceProfileManager profileManager = ConferenceProfileManager.getInstance();
			ConferenceHistory record = profileManager.getHistoryById(m_historyID);
			if (record != null) {
				// The token data is used only to choose between the participant label and the
				// plain conference code label.
				ValidationManagerResponse ve = ValidationManager.getInstance().getTokenData(record.getProfile().getConferenceCode());
				String croped_number = UtilityManager.getInstance().cropRightUIString(record.getProfile().getConferenceCode(), 
						30);
				m_tvConferenceCode.setText(croped_number);
				if (ve.getDualPasscodeEnabled()){
					m_tvConfCodeLabel.setText(this.getActivity().getString(R.string.ConferenceCodeParticipant));
					}
				else{
					m_tvConfCodeLabel.setText(this.getActivity().getString(R.string.ConferenceCode));
				    }
				// Three cases: a valid number uses its UI form; with a country code and a number,
				// "+cc" is put in front unless already there (code "44" and number "2071234567"
				// give "+44 2071234567"); otherwise the raw number is shown. If no case matches,
				// the view is left unchanged.
				if (record.getProfile().getDialInNumber().isValidNumber()) {
					croped_number = UtilityManager.getInstance().cropRightUIString(record.getProfile().getDialInNumber().toUIString(),
							30);
					m_tvNumber.setText(croped_number);
				} else if (record.getProfile().getDialInNumber().getCountryCode() != null
						&& record.getProfile().getDialInNumber().getCountryCode().length() > 0
						&& record.getProfile().getDialInNumber().getNumber() != null
						&& record.getProfile().getDialInNumber().getNumber().length() > 0) {
					String countryCodePrepended = "+" + record.getProfile().getDialInNumber().getCountryCode();
					String countryCodeDialNumber = record.getProfile().getDialInNumber().getNumber();
					if (countryCodeDialNumber.startsWith(countryCodePrepended)) {
						croped_number = UtilityManager.getInstance().cropRightUIString(countryCodeDialNumber, 30);
						m_tvNumber.setText(croped_number);
					} else {
						countryCodePrepended = countryCodePrepended + " " + countryCodeDialNumber;
						croped_number = UtilityManager.getInstance().cropRightUIString(countryCodePrepended, 30);
						m_tvNumber.setText(croped_number);
					}
				} else if (record.getProfile().getDialInNumber().getNumber() != null) {
					croped_number = UtilityManager.getInstance().cropRightUIString(record.getProfile().getDialInNumber().getNumber(),
							30);
					m_tvNumber.setText(croped_number);
				}
				// Builds text such as "<date> at <time>", with the time from a default-locale time
				// format.
				Date recordDate = record.getStartDate();
				StringBuilder sb = new StringBuilder(UtilityManager.getInstance().getStringForDate(recordDate));
				sb.append(" at ");
				sb.append(m_timeFormat.format(recordDate));
				m_tvDate.setText(sb.toString());
			}
		}
	}

	/**
	 * A non-empty stored number goes straight to the favorite screen. With an empty number it
	 * first downloads dial-in numbers when online, and goes on without them when offline.
	 * getNumber() must not be null here.
	 */
	private View.OnClickListener m_onAddFavoriteListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			ConferenceHistory history = ConferenceProfileManager.getInstance().getHistoryById(m_historyID);
			if (history != null) {
				if (history.getProfile().getDialInNumber().getNumber().length() > 0) {
					goToAddFavoriteScreen(null);
				} else {
					if (CommunicationManager.getInstance().isOnline(getActivity())) {
						String confCode = history.getProfile().getConferenceCode();
						Intent intent = new Intent(getActivity(), DialInNumberDownloadActivity.class);
						intent.putExtra("com.rendavo.android.mobileassistant.confcode", confCode);
						// The outcome comes back through onActivityResult under REQUEST_NUMBER.
						startActivityForResult(intent, REQUEST_NUMBER);
					} else {
						goToAddFavoriteScreen(null);
					}
				}
			}
		}
	};
	
	/**
	 * Asks for confirmation and only removes the record on OK. On success the tab closes; on
	 * failure an error alert appears and the fragment stays open.
	 */
	private View.OnClickListener m_onHistoryDeleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					final String msg = HistoryInfoFragment.this.getString(R.string.deleteRecord);
					builder.setMessage(msg);
					builder.setPositiveButton(HistoryInfoFragment.this.getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface, int i) { 
									ConferenceProfileManager profileManager =
									ConferenceProfileManager.getInstance();
									boolean ret = profileManager.removeHistory(m_historyID);
									if(ret){
										finishTabFragment();
									}
									else{
										String msg = getString(R.string.unableDeleteRecord);		
										AlertMessage alertMessage = new AlertMessage(getActivity(), getString(R.string.Error), msg, getString(R.string.BTNok));
										alertMessage.showAlert();
								    }
								}
							});
					builder.setNegativeButton(HistoryInfoFragment.this.getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							});
					builder.show();
		}
	};

	/**
	 * When given the download result, that intent is reused and retargeted so its extras carry
	 * over. The history id and the from-history flag are then added, and this tab is closed after
	 * the activity starts.
	 */
	private void goToAddFavoriteScreen(Intent intent) {
		if (intent == null) {
			intent = new Intent(getActivity(), AddFavoritesManuallyActivity.class);
		} else {
			intent.setClass(getActivity(), AddFavoritesManuallyActivity.class);
		}
		intent.putExtra(HISTORY_ID_EXTRA, m_historyID);
		intent.putExtra("com.rendavo.android.mobileassistant.add_favorite_from_history_extra", true);
		startActivity(intent);
		finishTabFragment();
	}

	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		super.onActivityResult(reqCode, resCode, data);
		// Set for any request code, so the coming onResume does not reload the record.
		m_fromResult = true;
		switch (reqCode) {
			case REQUEST_NUMBER: {
				if (resCode == Activity.RESULT_OK) {
					goToAddFavoriteScreen(data);
				} else {
					// A cancelled or failed download still opens the favorite screen, just without
					// downloaded data.
					goToAddFavoriteScreen(null);
				}
				break;
			}
		}
	}
}
