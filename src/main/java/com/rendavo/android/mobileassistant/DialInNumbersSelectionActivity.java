/*
 * Lists dial-in numbers for a conference code, grouped under headers, and returns the chosen
 * number and its label to the caller. When launched with a conference code, onCreate starts
 * DialInNumberDownloadActivity for a result; handleIntent, run from onCreate and every onResume,
 * rebuilds the list adapter from UtilityManager.getDialInNumbers with an empty query. The
 * download's result code picks one of three error dialogs, whose buttons route by the verification
 * source and the fromConference flag. The nested adapter flattens a TreeMap of header to TreeSet
 * into a single list in which each header row precedes its items; tapping an item sets RESULT_OK
 * with label and number extras and finishes.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.models.LabelValueObject;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * This class implements the Selection activity for Dial in numbers. Upon
 * selection, it returns the chosen number and its label to the caller.
 */

public class DialInNumbersSelectionActivity extends BaseSearchActivity {
	public static final String DIAL_IN_NUMBER_INTENT_EXTRA = "com.rendavo.android.mobileassistant.dialinnumber";
	public static final String DIAL_IN_NUMBER_HEADLINE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.dialinnumberheadline";
	public static final String DIAL_IN_NUMBER_LABEL_INTENT_EXTRA = "com.rendavo.android.mobileassistant.dialinnumberlabel";
	/**
	 * Request code for the download activity; onActivityResult does not check it and acts on the
	 * result code alone.
	 */
	private static final int REQUEST_NUMBER = 10;
	/**
	 * These three values are both the result codes the download activity may return and the dialog
	 * ids onCreateDialog switches on.
	 */
	public static final int DIALOG_NO_DIALIN_LIST_ID = 7;
	public static final int DIALOG_BAD_DIALIN_CREDS_ID = 8;
	public static final int DIALOG_DILAIN_API_ERROR_ID = 11;
	private SimpleMapCustomAdapter m_adapter;
	private ListView m_listView;
	private String m_code;
	/**
	 * Tag arrays passed to Logger.defaultLogger for debug and error lines.
	 */
	public static final String[] infoTag = { "debug", "NumberLookup" };
	public static final String[] errorTag = { "error", "NumberLookup" };
	private int m_verSource;
	private boolean m_fromConference = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		m_listView = (ListView) findViewById(R.id.search_list);
		// The add button comes from the base search layout; numbers here are only chosen, never
		// added.
		m_addButton.setVisibility(View.INVISIBLE);

		View emptyView = (View) findViewById(R.id.empty_list_view);
		m_listView.setEmptyView(emptyView);
		TextView emptyText = (TextView) emptyView;
		emptyText.setText(R.string.emptySearchList);

		Intent startingIntent = getIntent();

		// Setup selection activity for search headline (Dial in
		// Number)
		String headline = startingIntent.getStringExtra(DIAL_IN_NUMBER_HEADLINE_INTENT_EXTRA);
		// The default -1 matches no enum ordinal, since ordinals start at 0, so with no source
		// every dialog falls through to the fromConference or final branch.
		m_verSource = startingIntent.getIntExtra(
				"com.rendavo.android.mobileassistant.verificationsource", -1);
		Logger.defaultLogger.log(infoTag,
				"Selection Activity on create verification source is "
						+ m_verSource);

		if (headline != null) {
			m_tvTitle.setText(headline);
		}

		String code = startingIntent
				.getStringExtra("com.rendavo.android.mobileassistant.confcode");
		Logger.defaultLogger.log(infoTag,
				"Selection Activity on create real Conf Code is " + code);

		//Check to see if the Dial In selection activity is called from a running conference screen
		m_fromConference = startingIntent.getBooleanExtra("fromConference", false);
		// Without a conference code no download starts and handleIntent builds no adapter, so only
		// the empty view shows.
		if (code != null) {
			m_code = code;

			Intent i = new Intent(this, DialInNumberDownloadActivity.class);
			i.putExtra("com.rendavo.android.mobileassistant.confcode", code);
			startActivityForResult(i, REQUEST_NUMBER);
		}
		// Runs right after starting the download, so the list shows whatever UtilityManager
		// returns at that moment; onResume rebuilds it once the download activity returns.
		handleIntent();
	}

	@Override
	public void onResume() {
		super.onResume();
		handleIntent();
	}

	private void handleIntent() {
		// TODO Fix the searching once new implementation is known
		UtilityManager utilMan = UtilityManager.getInstance();
		if (m_code != null) {
			// The adapter keeps a reference to the returned map and reads it on every getCount and
			// getItem call.
			m_adapter = new SimpleMapCustomAdapter(DialInNumbersSelectionActivity.this,
					utilMan.getDialInNumbers(new String(), m_code));
			m_listView.setAdapter(m_adapter);

		}
	}

	/**
	 * When the Dial In Number download activity has returned, show the error
	 * dialog matching its result code: no number available, bad creds or a
	 * server error.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent resultIntent) {
		super.onActivityResult(requestCode, resultCode, resultIntent);
		Logger.defaultLogger.log(infoTag,
				"Selection Activity Result Code" + String.valueOf(resultCode));
		// Any other result code, RESULT_OK included, shows no dialog; the list is refreshed by the
		// onResume that follows.
		if (resultCode == DIALOG_NO_DIALIN_LIST_ID) {
			// Called directly rather than through showDialog, so each call builds and shows a
			// fresh dialog that the activity does not manage.
			onCreateDialog(DIALOG_NO_DIALIN_LIST_ID);
		} else if (resultCode == DIALOG_BAD_DIALIN_CREDS_ID) {
			onCreateDialog(DIALOG_BAD_DIALIN_CREDS_ID);
		} else if (resultCode == DIALOG_DILAIN_API_ERROR_ID) {
			onCreateDialog(DIALOG_DILAIN_API_ERROR_ID);
		}
	}

	/**
	 * Looks up the dial in numbers for the query and refreshes the list.
	 * 
	 * @param query
	 */
	@Override
	protected void performSearch(String query) {
		UtilityManager utilMan = UtilityManager.getInstance();
		if (m_code != null) {
			// The returned map is not kept; notifyDataSetChanged redraws from the map the adapter
			// received at construction.
			utilMan.getDialInNumbers(query, m_code);
			m_adapter.notifyDataSetChanged();
		}
	}
	
	/*
	 * Private Method for going back to the current Conference Screen.
	 */
	private void goToConferenceScreen() {
		Intent returnIntent = new Intent(this, TabsMeetingControlActivity.class);
		// With CLEAR_TOP, an instance already in the task is brought forward and the activities
		// above it are closed.
		returnIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		returnIntent.putExtra("com.rendavo.android.mobileassistant.fromwaitingroom", false);
		startActivity(returnIntent);
	}

	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		AlertDialog.Builder builder;
		// Each case builds, shows and returns its dialog; an unknown id returns null.
		switch (id) {
		case DIALOG_NO_DIALIN_LIST_ID:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.DialInNumberNotAvailable);

			// Default error message
			String message = getString(R.string.dialinError);

			builder.setMessage(message).setCancelable(false)
					.setPositiveButton(getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(
										final DialogInterface dialog, int id) {

									// Checked in order: AddAccount closes this screen, JoinMeeting
									// returns to TabsActivity, then a running conference returns
									// to the meeting screen, and otherwise only the dialog closes
									// and the list stays.
									if (m_verSource == VerificationSource.AddAccount
											.ordinal()) {
										finish();

										dialog.cancel();

									} else if (m_verSource == VerificationSource.JoinMeeting
											.ordinal()) {

										dialog.cancel();
										finish();
										Intent i = new Intent(
												DialInNumbersSelectionActivity.this,
												TabsActivity.class);
										i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
										startActivity(i);
									} else if (m_fromConference){
										goToConferenceScreen();
										dialog.cancel();
									} else {
										dialog.cancel();
									}
								}
							});

			dialog = builder.create();

			dialog.show();

			break;
		case DIALOG_BAD_DIALIN_CREDS_ID:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.DialInNumberNotAvailable);
			String message2 = new String();
			// Joining a meeting gets the credentials message; every other source, -1 included,
			// gets the account message.
			if (m_verSource == VerificationSource.JoinMeeting.ordinal()) {
				message2 = getString(R.string.dialinErrorCredsPart);
			} else {
				message2 = getString(R.string.accountSuccessDialinError);
			}

			builder.setMessage(message2);

			// Sources other than JoinMeeting get a single Cancel button and a dialog that can be
			// dismissed; JoinMeeting gets Edit and Cancel and cannot be dismissed.
			if (m_verSource != VerificationSource.JoinMeeting.ordinal()) {
				builder.setNegativeButton(getString(R.string.BTNCancel),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									int id) {
								// From a running conference, returns to the meeting screen;
								// otherwise AddAccount closes this screen and other sources only
								// close the dialog.
								if (m_fromConference) {
									goToConferenceScreen();
									finish();
									dialog.cancel();
								} else {
								if (m_verSource == VerificationSource.AddAccount
										.ordinal())
									finish();
								dialog.cancel();
								}

							}
						});

			} else {
				builder.setCancelable(false)
						.setPositiveButton(getString(R.string.BTNedit),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										// From a join, Edit closes this screen and goes back to
										// TabsActivity with CLEAR_TOP.
										if (m_verSource == VerificationSource.JoinMeeting
												.ordinal()) {
											finish();
											Intent i = new Intent(
													DialInNumbersSelectionActivity.this,
													TabsActivity.class);
											i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											startActivity(i);
											dialog.cancel();
										} else {
											finish();
											Intent i = new Intent(
													DialInNumbersSelectionActivity.this,
													EditAccountActivity.class);
											startActivity(i);
											dialog.cancel();
										}
									}
								})
						.setNegativeButton(getString(R.string.BTNCancel),
								new DialogInterface.OnClickListener() {
									public void onClick(
											final DialogInterface dialog, int id) {
										finish();
										dialog.cancel();
									}
								});
			}

			dialog = builder.create();

			dialog.show();

			break;
		case DIALOG_DILAIN_API_ERROR_ID:

			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.DialInNumberNotAvailable);

			// Default error message
			message = getString(R.string.dialinErrorServer);

			builder.setMessage(message)
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog2, int id) {
									// AddAccount, JoinMeeting, StartMeeting and the final branch
									// all finish this screen; only a running conference with no
									// matching source returns to the meeting screen instead.
									if (m_verSource == VerificationSource.AddAccount.ordinal()) {
										finish();

										dialog2.cancel();
	
									} else if (m_verSource == VerificationSource.JoinMeeting.ordinal()) {
										finish();
										dialog2.cancel();
									} else if (m_verSource == VerificationSource.StartMeeting.ordinal()) {
										finish();
										dialog2.cancel();
									} else if (m_fromConference) {
										goToConferenceScreen();
										dialog2.cancel();
									} else {
										finish();
										dialog2.cancel();
									}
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
	 * This is a SimpleMap Adapter implementation. This will list the number as
	 * label and the value of the number as the value
	 */

	private static class SimpleMapCustomAdapter extends BaseAdapter {

		// ================================================
		// Inner Classes ==================================
		// ================================================
		static class LVOViewHolder {
			TextView labelText;
			TextView valueText;
			// Used to hold an object that is representative of a particular
			// ListView position
			Object tag;
		}

		// ================================================
		// Members ========================================
		// ================================================
		private Activity m_parentActivity;
		private LayoutInflater m_Inflater;
		private Set<String> m_headers;
		private TreeMap<String, TreeSet<LabelValueObject>> m_items;

		// ================================================
		// Constructor ====================================
		// ================================================
		public SimpleMapCustomAdapter(Activity activity,
				TreeMap<String, TreeSet<LabelValueObject>> items) {
			m_parentActivity = activity;
			m_Inflater = LayoutInflater.from(m_parentActivity);

			// There should be minimal need to make a deepy copy of the
			// processed list of Objects for what is happening in the GUI
			m_items = items;
			// keySet is a live view of the TreeMap, so headers iterate in sorted key order and
			// follow later changes to that map.
			m_headers = m_items.keySet();
		}

		/**
		 * These two values are the only ones getItemViewType returns and match getViewTypeCount's
		 * 2, so recycled views always come back with the holder of their own type.
		 */
		static public final int HEADER = 0, ITEM = 1;

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Object result = getItem(position);
			int resultType = getItemViewType(position);
			
			LVOViewHolder holder = null;
			View itemView = null;
			if (convertView == null) {
				// Header rows get a layout with only labelText; item rows get both texts plus the
				// click listeners on layout_parent.
				if (result != null && resultType == HEADER) {
				
					itemView = m_Inflater.inflate(
							R.layout.list_item_simple_header, parent, false);

					holder = new LVOViewHolder();
					holder.labelText = (TextView) itemView
							.findViewById(R.id.label_left);

					itemView.setTag(holder);
				} else {
				itemView = m_Inflater.inflate(
						R.layout.list_item_simple, parent, false);

				RelativeLayout layout = (RelativeLayout) itemView
						.findViewById(R.id.layout_parent);

				holder = new LVOViewHolder();
				holder.labelText = (TextView) itemView
						.findViewById(R.id.label_left);
				holder.valueText = (TextView) itemView
						.findViewById(R.id.label_right);

				itemView.setTag(holder);
				layout.setOnClickListener(m_valueClickListener);
				layout.setOnLongClickListener(m_listenerLong);
			}
			} else {

				itemView = convertView;
				holder = (LVOViewHolder) convertView.getTag();
			}

			// Bind Tag to each ListView
			if (result != null && holder != null) {
				holder.tag = result;

				if (holder.labelText != null) {
					if (resultType == HEADER) {
						String label = (String) result;
						// Setting up the empty header so that the seperator appears
						if (!label.equalsIgnoreCase("1A")) {
							holder.labelText.setText(label);
						} else {
							holder.labelText.setText(new String());
						}
						//Setting a custom header
						if (label.equalsIgnoreCase("2A")) {
							holder.labelText.setText("Numbers Close to You");
						}
					} else {
						LabelValueObject label = (LabelValueObject) result;
						// Labels are cut to 22 by UtilityManager so they fit beside the number.
						String modifiedLabel = UtilityManager
								.getInstance()
								.cropRightUIString(
										label.getLabel(),
										22);
						holder.labelText.setText(modifiedLabel);
					}
				}
				// valueText is only found in item layouts, so the cast here only sees
				// LabelValueObject rows.
				if (holder.valueText != null) {

					LabelValueObject valueObject = (LabelValueObject) result;
					String number = valueObject.getValue(); 
					holder.valueText.setText(number);

				}
			}

			return itemView;
		}

		/**
		 * Walks the set in its sorted order to the given index; an empty set or an out-of-range
		 * index returns null.
		 */
		public Object getItemAt(int position, TreeSet<LabelValueObject> set) {
			if (position <= set.size() - 1) {
				int index = 0;
				for (LabelValueObject object : set) {
					if (index == position) {
						return object;
					}
					index++;
				}
			}
			return null;
		}

		@Override
		public int getCount() {
			int count = 0;

			for (String header : m_headers) {
				TreeSet<LabelValueObject> set = m_items.get(header);
				// Adds one row for the header, so a header with an empty set still counts as a
				// row.
				count += set.size() + 1;
			}

			return count;
		}

		@Override
		public Object getItem(int position) {
			// Example with the sizes above: position 4 skips "A" (setSize 3, leaving 1), then in
			// "B" is not 0 and below 2, so it returns getItemAt(0) of B's set.
			for (String header : m_headers) {
				TreeSet<LabelValueObject> set = m_items.get(header);
				int setSize = set.size() + 1;

				if (position == 0) {
					return header;
				}
				if (position < setSize) {
					return getItemAt(position - 1, set);
				}
				position -= setSize;
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {

			// A String item means a header row; any other object is a number row.
			Class objectType = getItem(position).getClass();
			if (objectType.equals(String.class)) {
				return HEADER;
			} else {
				return ITEM;
			}
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed.
				return false;
			}
		};

		// ================================================
		// Listeners ======================================
		// ================================================

		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				// Reads the holder from the clicked view's tag to reach the LabelValueObject bound
				// to that row.
				LVOViewHolder holder = (LVOViewHolder) v.getTag();
				LabelValueObject object = (LabelValueObject) holder.tag;
				String label = object.getLabel();
				String value = object.getValue();
				
				Intent i = new Intent();
				i.putExtra(DIAL_IN_NUMBER_LABEL_INTENT_EXTRA, label);
				i.putExtra(DIAL_IN_NUMBER_INTENT_EXTRA, value);
				// The caller receives the number and its label under the two extras, with
				// RESULT_OK.
				m_parentActivity.setResult(RESULT_OK, i);
				m_parentActivity.finish();
			}
		};
	}

}
