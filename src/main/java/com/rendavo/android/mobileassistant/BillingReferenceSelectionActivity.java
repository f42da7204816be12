/*
 * Lets the user pick up to two billing references from the active account's list, or "None",
 * before continuing a meeting flow. onCreate wires the views and the list adapter, and every
 * onResume re-reads the launch extras and restores the selection. The Done button records the
 * first choice as "billrefid"; when HAS_PAC_CODE2 is set, it relabels the screen and a second
 * press records "billrefid2". The result intent m_intent collects both codes. It is then returned
 * with setResult, or retargeted to launch the passcode screen or the connection screen that
 * determineNextScreen chooses. The selection m_lastSelected is shared with the nested adapter,
 * which draws radio states from it and updates it on clicks.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatRadioButton;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.BillingReference;
import com.rendavo.android.mobileassistant.models.BillingReferenceManager;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import java.util.TreeSet;

public class BillingReferenceSelectionActivity extends PassProtectedActivity {

	/**
	 * Static, so every instance in the process shares it; onCreate only ever sets these two flags
	 * to true, when the last validation response reports the value 2.
	 */
	private static boolean m_pacRequired = false;
	private static boolean m_pac2Required = false;
	/**
	 * Meeting-type flags, overwritten from the launch extras on every onResume and read by
	 * determineNextScreen and the goTo methods.
	 */
	private static boolean m_dialOut = false;
	private static boolean m_dialIn = false;
	private static boolean m_webOnly = false;
	
	/**
	 * Request code for AddBillingReferenceActivity; onActivityResult reacts only to results
	 * carrying this code.
	 */
	public static final int REQUEST_REFERENCE = 0;
	/**
	 * When this int extra equals PROMPT_REFERENCE_CODE (1234), Done and Skip continue to the next
	 * meeting screen instead of returning a result to the caller.
	 */
	public static final String PROMPT_REFERENCE_EXTRA = "com.rendavo.android.mobileassistant.promptreference";
	public static final String HAS_PAC_CODE2 = "com.rendavo.android.mobileassistant.paccode2";
	public static final String SHOW_SECURITY_SCREEN = "com.rendavo.android.mobileassistant.showsecurityscreen";
	public static final int PROMPT_REFERENCE_CODE = 1234;

	private RelativeLayout m_containerNone;
	private RadioButton m_rbNone;
	private ListView m_listView;
	private SimpleSetCustomAdapter m_adapter;

	/**
	 * From HAS_PAC_CODE2; when true, Done must be pressed twice, once for each code.
	 */
	private boolean m_pacCode2 = false;
	/**
	 * Created lazily by Skip or setSelectedBillingReference; it collects the code extras and is
	 * later reused, via setClass, as the intent that starts the next screen.
	 */
	private Intent m_intent;

	private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
		public void onClick(View v) {
			// First press: record code 1, then either switch the same screen to code 2 or leave.
			if (workingOnFirstPacCode) {
				// Null means nothing is selected while the first code is required; an alert is
				// already showing and the screen stays on code 1.
				Intent resultIntent = setSelectedBillingReference(false);
				if (resultIntent == null) // is required.
					return;

				// Flipped only after code 1 is stored, so a refused press can be retried on the
				// same step.
				workingOnFirstPacCode = false;

				if (m_pacCode2) {
					// setSelectedBillingReference has already cleared m_lastSelected, so this
					// unchecks the row the user last clicked and checks None to match.
					if (m_adapter.lastSelectedView != null) {
						m_adapter.lastSelectedView.setChecked(false);
						m_rbNone.setChecked(true);
					}

					TextView tv = (TextView) findViewById(R.id.label_pac_code);
					tv.setText(getString(R.string.BillingCode) + " 2");

					TextView tvPrompt = (TextView) findViewById(R.id.label_billing_code_info);
					tvPrompt.setText(R.string.selectSecondBillingCode);
				} else {
					// Without a second code, the flow leaves right after the first one.
					if (m_showSecurityCodeScreen) {
						goToSecurityCodeEntryScreen();
						return;
					}

					if (m_promptRefCode == PROMPT_REFERENCE_CODE) {
						determineNextScreen();
						finish();
						return;
					}
					setResult(RESULT_OK, resultIntent);
					finish();
				}
			} else {
				// Second press: m_intent still holds billrefid from the first press, and
				// billrefid2 is added beside it.
				Intent resultIntent = setSelectedBillingReference(true);
				if (resultIntent == null) // is required.
					return;

				if (m_showSecurityCodeScreen) {
					goToSecurityCodeEntryScreen();
					return;
				}

				if (m_promptRefCode == PROMPT_REFERENCE_CODE) {
					determineNextScreen();
					finish();
					return;
				}

				setResult(RESULT_OK, resultIntent);
				finish();
			}
		}
	};

	/**
	 * Returns no data; the caller gets RESULT_CANCELED.
	 */
	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			setResult(RESULT_CANCELED, null);
			finish();
		}
	};

	/**
	 * Shared by the None row and its radio: it clears the selection, then redraws the list so the
	 * previously checked row unchecks.
	 */
	private View.OnClickListener m_onNoneClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			updateNoneView(null);
			updateList();
		}
	};

	/**
	 * Package-private so the adapter can read and compare it in getView; null means "None" is
	 * chosen.
	 */
	BillingReference m_lastSelected = null;
	/**
	 * Holds the row picked for deletion between the context menu and the confirm dialog; it is
	 * replaced by an empty BillingReference after a successful delete.
	 */
	private BillingReference m_deleteBillRef = new BillingReference();

	private boolean workingOnFirstPacCode = true;
	private boolean m_showSecurityCodeScreen = false;
	private AccountVerificationActivity.VerificationSource m_verSource = AccountVerificationActivity.VerificationSource.StartMeeting;
	private int m_instanceID = -1;
	private boolean m_voipConnectActive = false;
	/**
	 * Stays -1 until handleIntent reads PROMPT_REFERENCE_EXTRA.
	 */
	private int m_promptRefCode = -1;
	

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.billing_reference_selection);
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
		switchBackground();
		m_containerNone = (RelativeLayout) findViewById(R.id.bill_ref_none);
		m_containerNone.setOnClickListener(m_onNoneClickListener);
		m_rbNone = (RadioButton) findViewById(R.id.radio_bill_ref_none);
		m_rbNone.setOnClickListener(m_onNoneClickListener);
		// The None row gets a context menu offering only "add"; list rows registered below also
		// offer "delete".
		registerForContextMenu(m_containerNone);
		m_listView = (ListView) findViewById(R.id.bill_ref_list);
		// The adapter is built once over this set; later refreshes only call notifyDataSetChanged
		// and never fetch a new set.
		BillingReferenceManager m_manager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
		m_adapter = new SimpleSetCustomAdapter(this, m_manager.getBillingReferences());
		m_listView.setAdapter(m_adapter);
		registerForContextMenu(m_listView);

		TextView tv = (TextView) findViewById(R.id.label_pac_code);
		tv.setText(R.string.BillingCode);

		ImageButton btn = (ImageButton) findViewById(R.id.btn_done);
		btn.setOnClickListener(m_onDoneListener);
		btn = (ImageButton) findViewById(R.id.btn_cancel);
		btn.setOnClickListener(m_onCancelListener);
		Button addBtn = (Button) findViewById(R.id.bill_ref_add);
		addBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Uses LiveActivity's current activity as context, but the result still returns
				// here because startActivityForResult is called on this activity.
				Intent intent = new Intent(LiveActivity.getCurrentActivity(), AddBillingReferenceActivity.class);
				startActivityForResult(intent, REQUEST_REFERENCE);
			}
		});

		// check to see if the user needs to select active billing codes
		ValidationManagerResponse vmr = ValidationManager.getInstance().getLastValidationResponse();
		// Only the value 2 marks a code as required; any other value leaves the static flag
		// untouched.
		if (vmr != null && vmr.getPhonePacEnabled() == 2)
			m_pacRequired = true;

		if (vmr != null && vmr.getPhonePac2Enabled() == 2)
			m_pac2Required = true;
		// end check

		Button skip = (Button) findViewById(R.id.bill_ref_skip);
		skip.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Skip bypasses setSelectedBillingReference and its required checks, writing -1
				// for both codes directly.
				if (m_intent == null)
					m_intent = new Intent();

				// Skip records -1 for both codes.
				m_intent.putExtra("com.rendavo.android.mobileassistant.billrefid", -1);
				m_intent.putExtra("com.rendavo.android.mobileassistant.billrefid2", -1);

				// The security flag comes from the last handleIntent run, so it reflects the
				// launch extras.
				if (m_showSecurityCodeScreen) {
					goToSecurityCodeEntryScreen();
					return;
				} else
					determineNextScreen();
			}
		});
		// Only the first-code requirement hides Skip; a required second code does not.
		if (m_pacRequired)
			skip.setVisibility(View.GONE);
	}

	/**
	 * setupLayout runs before handleIntent so the None row is styled before its radio state is
	 * restored, and the list is redrawn inside handleIntent.
	 */
	@Override
	public void onResume() {
		super.onResume();
		setupLayout();
		handleIntent();
		switchBackground();
	}
	
	/**
	 * Runs in both onCreate and onResume, so a brand colour change shows on return to the screen.
	 */
	public void switchBackground(){
		Resources res = getResources();

	    int accountColor = BrandManager.getInstance().getBackgroundColor();
	    //get the background
	    Drawable d = res.getDrawable(R.drawable.homescreen_tile);
	    RelativeLayout layout = (RelativeLayout) findViewById(R.id.billing_code_selection);
	    //set its color filter
	    d.setColorFilter(accountColor, PorterDuff.Mode.DST_ATOP);
	    layout.setBackground(d);
	}

	/**
	 * Runs on every resume, so a positive billrefid in the launch intent is applied again each
	 * time; without one, the current selection is kept.
	 */
	private void handleIntent() {
		Intent intent = getIntent();
		m_pacCode2 = intent.getBooleanExtra(HAS_PAC_CODE2, false);
		m_dialOut = intent.getBooleanExtra("com.rendavo.android.mobileassistant.dialout", false);
		m_dialIn = intent.getBooleanExtra("com.rendavo.android.mobileassistant.dialin", false);
		m_webOnly = intent.getBooleanExtra("com.rendavo.android.mobileassistant.webonly", false);
		m_showSecurityCodeScreen = intent.getBooleanExtra(SHOW_SECURITY_SCREEN, false);
		
		//if we got a billing reference the user selected from somewhere else
		long referenceID = intent.getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
		// Only IDs above zero are looked up; 0 or -1 fall through to keeping or clearing the
		// selection.
		if (referenceID > 0) {
			BillingReferenceManager m_billingManager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
			m_lastSelected = m_billingManager.getBillingReferenceById(referenceID);
			updateNoneView(m_lastSelected);
		} else if(m_lastSelected != null){
			//what we have already should not change.
			updateNoneView(m_lastSelected);
		} else {
			m_lastSelected = null;
			updateNoneView(m_lastSelected);
		}
		
		// Treated as an enum ordinal and bounds-checked; an out-of-range value keeps the previous
		// source, which defaults to StartMeeting.
		int verSource = intent.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1);
		if(verSource >= 0 && verSource < AccountVerificationActivity.VerificationSource.values().length)
			m_verSource = AccountVerificationActivity.VerificationSource.values()[verSource];
		m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);
		m_voipConnectActive = intent.getBooleanExtra("com.rendavo.android.mobileassistant.is_voip_connect", false);
		
		updateList();
		m_promptRefCode = intent.getIntExtra(PROMPT_REFERENCE_EXTRA, -1);
	}

	/**
	 * Re-applies the None row's background and padding (30, 3, 0, 1 pixels); it runs on resume and
	 * after a delete.
	 */
	private void setupLayout() {
		BillingReferenceManager m_manager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
		m_manager.getBillingReferences().size();

		m_containerNone.setBackgroundResource(R.drawable.billing_reference_container_center_states);
		m_containerNone.setPadding(30, 3, 0, 1);
	}

	/**
	 * Changes only the None radio and m_lastSelected; list rows reflect the change only after
	 * updateList.
	 */
	private void updateNoneView(BillingReference selected) {
		boolean noneSelected = (selected == null);
		if (noneSelected) {
			m_rbNone.setChecked(true);
			m_lastSelected = null;
		} else {
			m_rbNone.setChecked(false);
			m_lastSelected = selected;
		}
	}

	private void updateList() {
		m_adapter.notifyDataSetChanged();
	}
	
	/**
	 * Example: m_pacRequired is true and nothing is selected, so the billRefRequired alert shows,
	 * null is returned and m_intent is left unchanged. On the first code, a chosen ID is stored
	 * and m_lastSelected is cleared so the second step starts at None; the second code does not
	 * clear it.
	 */
	private Intent setSelectedBillingReference(boolean pacCode2) {
		if (m_intent == null)
			m_intent = new Intent();

		if (!pacCode2) {
			if (m_lastSelected != null) {
				m_intent.putExtra("com.rendavo.android.mobileassistant.billrefid", m_lastSelected.getID());
				m_lastSelected = null;
			} else {
				if (m_pacRequired) {
					buildRequiredAlert(getString(R.string.billRefRequired));
					return null;
				}

				m_intent.putExtra("com.rendavo.android.mobileassistant.billrefid", -1);
			}
		} else {
			if (m_lastSelected != null)
				m_intent.putExtra("com.rendavo.android.mobileassistant.billrefid2", m_lastSelected.getID());
			else {
				if (m_pac2Required) {
					buildRequiredAlert(getString(R.string.twoBillRefRequired));
					return null;
				}
				m_intent.putExtra("com.rendavo.android.mobileassistant.billrefid2", -1);
			}

		}

		return m_intent;
	}
	
	/**
	 * Retargets the collected m_intent, so both billing IDs travel on to SecurityPasscodeActivity
	 * along with the meeting flags.
	 */
	private void goToSecurityCodeEntryScreen() {
		m_intent.setClass(this, SecurityPasscodeActivity.class);
		m_intent.putExtra("com.rendavo.android.mobileassistant.dialout", m_dialOut);
		m_intent.putExtra("com.rendavo.android.mobileassistant.dialin", m_dialIn);
		m_intent.putExtra("com.rendavo.android.mobileassistant.webonly", m_webOnly);
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive);
		m_intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
		MeetingControl.getInstance().setLastIntentForMeeting(m_intent);
		// True only when the verification source is Reconnect; the same rule is used in every goTo
		// method.
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_audio_only_reconnection", m_verSource.equals(AccountVerificationActivity.VerificationSource.Reconnect));
		m_intent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
		startActivity(m_intent);
		finish();
	}

	/**
	 * determineNextScreen calls this only when voip or web-only is set, so one of the two setClass
	 * branches applies.
	 */
	private void goToServerConnectNowScreen(){
		if(m_voipConnectActive)
			m_intent.setClass(this, ServerVoipConnectActivity.class);
		else if(m_webOnly)
			m_intent.setClass(this, ServerConnectNowActivity.class);
		m_intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
		// false here, unlike the dial-out and dial-in screens, which pass true.
		m_intent.putExtra("com.rendavo.android.mobileassistant.has_phone_to_pass", false);
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive);
		MeetingControl.getInstance().setLastIntentForMeeting(m_intent);
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_audio_only_reconnection", m_verSource.equals(AccountVerificationActivity.VerificationSource.Reconnect));
		m_intent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
		startActivity(m_intent);
		finish();
	}
	private void goToServerDialOutScreen(){
		m_intent.setClass(this, ServerDialOutActivity.class);
		m_intent.putExtra("com.rendavo.android.mobileassistant.has_phone_to_pass", true);
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive);
		m_intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
		MeetingControl.getInstance().setLastIntentForMeeting(m_intent);
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_audio_only_reconnection", m_verSource.equals(AccountVerificationActivity.VerificationSource.Reconnect));
		m_intent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
		startActivity(m_intent);
		finish();
	}
	private void goToServerDialInScreen(){
		m_intent.setClass(this, ServerDialInActivity.class);
		m_intent.putExtra("com.rendavo.android.mobileassistant.has_phone_to_pass", true);
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_voip_connect", m_voipConnectActive);
		MeetingControl.getInstance().setLastIntentForMeeting(m_intent);
		m_intent.putExtra("com.rendavo.android.mobileassistant.is_audio_only_reconnection", m_verSource.equals(AccountVerificationActivity.VerificationSource.Reconnect));
		m_intent.putExtra("com.rendavo.android.mobileassistant.verificationsource", m_verSource.ordinal());
		m_intent.putExtra("com.rendavo.android.mobileassistant.instanceid", m_instanceID);
		startActivity(m_intent);
		finish();
	}
	/**
	 * Precedence is voip, then web-only, then dial-out, then dial-in. If none is set, the meeting
	 * start goes on through AccountVerificationActivity.
	 */
	private void determineNextScreen(){
		//check to see if its a voip call
		if(m_voipConnectActive)
			goToServerConnectNowScreen();
		else
			//check to to see if its a web only meeting
			if(m_webOnly)
				goToServerConnectNowScreen();
			else if (m_dialOut)
				goToServerDialOutScreen();
			else if (m_dialIn)
				goToServerDialInScreen();
			else {
				// prompted before starting a meeting: go on to start it with the chosen references
				MeetingActivity.navigateAfterStartMeeting(this, true, m_intent);
				// navigateAfterStartMeeting receives m_intent with billrefid and, when a second
				// code was asked for, billrefid2.
				finish();
			}
	}
	
	/**
	 * The dialog's only button just cancels it, so the user stays on the current code step to
	 * choose one.
	 */
	private void buildRequiredAlert(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setCancelable(true);
		builder.setNegativeButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// Compared by equals against the None container; any other registered view, which is the
		// list, gets the menu with both add and delete.
		if (v.equals(m_containerNone))
			inflater.inflate(R.menu.add_billing_reference_menu, menu);
		else
			inflater.inflate(R.menu.add_delete_billing_reference_menu, menu);
		menu.setHeaderTitle(R.string.billingReferences);
		menu.setHeaderIcon(R.drawable.menu_icon_more);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.add_bill_ref_mnu_item:
			Intent intent = new Intent(this, AddBillingReferenceActivity.class);
			startActivityForResult(intent, REQUEST_REFERENCE);
			return true;
		case R.id.delete_bill_ref_mnu_item:
			// Delete is offered only on list rows, so the menu info comes from the ListView and
			// carries the long-pressed position.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
			int position = info.position;
			// getItem walks the TreeSet in order and returns null for an out-of-range position,
			// which skips the dialog.
			Object value = m_adapter.getItem(position);
			if (value != null) {
				m_deleteBillRef = (BillingReference) value;
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(getString(R.string.deleteBillingRef));

				builder.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						BillingReferenceManager m_manager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
						
						// When removal succeeds and the deleted reference was selected, the
						// selection falls back to None so no row points at a removed item.
						if(m_manager.removeBillingReference(m_deleteBillRef.getID(), true)){
							if(m_deleteBillRef.equals(m_lastSelected)){
								m_lastSelected = null;
								updateNoneView(m_lastSelected);
							}
							
							setupLayout();
							updateList();
							m_deleteBillRef = new BillingReference();	
						}
					}
				});
				builder.setNegativeButton(getString(R.string.BTNCancel), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
				builder.show();
			}
			return true;

		default:
			return super.onContextItemSelected(item);
		}
	}

	/**
	 * In prompt mode, the reference just added becomes the selection; otherwise the list is only
	 * redrawn so the new item appears.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_REFERENCE && resultCode == RESULT_OK) {
			if (m_promptRefCode == PROMPT_REFERENCE_CODE) {
				if (data != null) {
					long referenceID = data.getLongExtra("com.rendavo.android.mobileassistant.billrefid", -1);
					// Only positive IDs are looked up; any other value resets to None.
					if (referenceID > 0) {
						BillingReferenceManager m_billingManager = AccountManager.getInstance().getActiveAccount().getBillingReferenceManager();
						m_lastSelected = m_billingManager.getBillingReferenceById(referenceID);
					} else {
						m_lastSelected = null;
					}
					updateNoneView(m_lastSelected);
					updateList();

				}
			} else
				m_adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Shows the TreeSet in its iteration order. Every row uses the same center layout, even though
	 * four view types are reported.
	 */
	private static class SimpleSetCustomAdapter extends BaseAdapter {
		private LayoutInflater m_Inflater;
		private BillingReferenceSelectionActivity m_parentActivity;
		private TreeSet<BillingReference> m_items;
		/**
		 * The radio of the last clicked row; Done unchecks it before the second code. Views are
		 * recycled, so it points at a view and not at an item.
		 */
		public RadioButton lastSelectedView;

		private static final int ITEM_TYPE_TOP = 0;
		private static final int ITEM_TYPE_CENTER = 1;
		private static final int ITEM_TYPE_BOTTOM = 2;
		private static final int ITEM_TYPE_SINGLE = 3;

		static class ViewHolder {
			Object tag;
			TextView tvUp;
			TextView tvDown;
			RadioButton rbSelect;
		}

		public SimpleSetCustomAdapter(BillingReferenceSelectionActivity parent, TreeSet<BillingReference> items) {
			// assign the parent for use in other scopes
			m_parentActivity = parent;
			m_Inflater = LayoutInflater.from(m_parentActivity);
			m_items = items;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			BillingReference item = (BillingReference) getItem(position);

			// The computed type is discarded; row layout does not depend on position.
			getItemViewType(position);

			// Listeners and the ViewHolder are attached once per inflated view; recycled views
			// keep them.
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.list_item_select_billing_reference_center, parent, false);
				RelativeLayout parentLayout = (RelativeLayout) convertView.findViewById(R.id.layout_parent);
				parentLayout.setOnClickListener(m_valueClickListener);
				parentLayout.setOnLongClickListener(m_listenerLong);
				viewHolder = new ViewHolder();
				viewHolder.tvUp = (TextView) convertView.findViewById(R.id.label_left_up);
				viewHolder.tvDown = (TextView) convertView.findViewById(R.id.label_left_down);
				viewHolder.rbSelect = (RadioButton) convertView.findViewById(R.id.radio_bill_ref);
				convertView.setTag(viewHolder);
				viewHolder.rbSelect.setOnClickListener(m_valueClickListener);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Tags are reset on every bind so a recycled radio always carries the item it now
			// shows.
			viewHolder.tag = item;
			viewHolder.rbSelect.setTag(item);

			if (item != null && viewHolder != null) {
				if (viewHolder.tvUp != null) {
					// The name is cut to 20 by cropRightUIString and the reference code below to
					// 26.
					String cropped = UtilityManager.getInstance().cropRightUIString(item.getName().toString(), 20);
					viewHolder.tvUp.setText(cropped);
				}
				if (viewHolder.tvDown != null) {
					String ref = UtilityManager.getInstance().cropRightUIString(item.getReferenceCode(), 26);
					viewHolder.tvDown.setText(ref);
				}

				if (viewHolder.rbSelect != null) {
					// The check state is recomputed from m_lastSelected on each bind, so a
					// recycled row never keeps another item's check.
					if (item.equals(m_parentActivity.m_lastSelected))
						viewHolder.rbSelect.setChecked(true);
					else
						viewHolder.rbSelect.setChecked(false);
				}
			}

			return convertView;
		}

		/**
		 * Example: with 3 items, position 0 gives TOP, 1 gives CENTER and 2 gives BOTTOM; with 1
		 * item, position 0 gives SINGLE.
		 */
		public int getItemViewType(int position) {
			int itemCount = m_items.size();
			if (itemCount == 1)
				return ITEM_TYPE_SINGLE;

			if (position == 0)
				return ITEM_TYPE_TOP;
			if (position == itemCount - 1)
				return ITEM_TYPE_BOTTOM;

			return ITEM_TYPE_CENTER;
		}

		private View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			public void onClick(View v) {
				BillingReference selectedRef;
				// Exact class comparison: only an AppCompatRadioButton click reads the item from
				// its own tag. Any other view is read through the ViewHolder in its tag.
				if (v.getClass() == AppCompatRadioButton.class) {
					selectedRef = (BillingReference) v.getTag();
					lastSelectedView = (RadioButton) v;
				} else {
					ViewHolder vh = (ViewHolder) v.getTag();
					lastSelectedView = vh.rbSelect;
					selectedRef = (BillingReference) vh.rbSelect.getTag();
				}
				// The parent records the choice, unchecks None, and redraws so only the clicked
				// row stays checked.
				m_parentActivity.updateNoneView(selectedRef);
				m_parentActivity.updateList();
			}
		};

		private View.OnLongClickListener m_listenerLong = new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				// Returning false leaves the long press unconsumed, so default long-press handling
				// still runs.
				return false;
			}
		};

		@Override
		public int getCount() {
			return m_items.size();
		}

		@Override
		public Object getItem(int position) {
			// Walks the set one element at a time, so each lookup costs time in proportion to the
			// position; out-of-range positions return null.
			if (position <= m_items.size() - 1) {
				int count = 0;
				for (BillingReference reference : m_items) {
					if (count == position)
						return reference;
					count++;
				}
			}
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the ID, so IDs shift when a reference is deleted.
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Matches the four ITEM_TYPE constants, 0 to 3, that getItemViewType can return.
			return 4;
		}
	}
}
