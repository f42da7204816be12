/*
 * Shows the contacts handed over through UtilityManager as a checkable list and sends a meeting
 * invitation to the chosen ones, by email first and then by SMS, before returning to the meeting
 * control screen. On creation it hides the send button and starts EmailTemplateDownloadActivity.
 * When that returns OK, the launch URL it supplies is stored in m_url and the hidden button is
 * clicked in code, so the send handler runs without a user tap. Each send step is started for a
 * result, and onActivityResult chains them: the email result leads to SMS, and the SMS result
 * leads to TabsMeetingControlActivity. When no dial-in number exists, a dialog lets the user pick
 * one, after which the sends are retried.
 */
package com.rendavo.android.mobileassistant;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.Email;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.MeetingEmailTemplateManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeSet;

public class QuickInviteActivity extends PassProtectedActivity {

	/**
	 * Shown as the name of contacts that arrive without a name. prepareRecipientsEmails also
	 * compares against it, ignoring case, so that such addresses are sent without a display name.
	 */
	public static final String NAME_FOR_MANUALLY_ENTERED = "Manual Entry";

	// body templates
	public static final String BODY_ACCOUNTNAME = "#BODY_ACCOUNTNAME#";
	public static final String BODY_NOTES = "#BODY_NOTES#";
	public static final String BODY_CONFERENCECODE = "#BODY_CONFERENCECODE#";
	public static final String BODY_PRIMARY_DIALINNUMBER = "#BODY_PRIMARY_DIALINNUMBER#";
	public static final String BODY_ADDITIONAL_DIALINNUMBER = "#BODY_ADDITIONAL_DIALINNUMBER#";
	public static final String BODY_PRIMARY_TOLL = "#BODY_PRIMARY_TOLL#";
	public static final String BODY_PRIMARY_TOLLFREE = "#BODY_PRIMARY_TOLLFREE#";
	public static final String BODY_SHORTURL = "#BODY_SHORTURL#";
	public static final String BODY_SHORTURL_PARAMS = "#BODY_SHORTURL_PARAMS#";
	public static final String BODY_START = "#BODY_START#";
	public static final String BODY_DURATION = "#BODY_DURATION#";
	public static final String BODY_TIME_TIMEZONE = "#BODY_TIME_TIMEZONE#";
	public static final String BODY_DIALINNUMBER_LIST = "#BODY_DIALINNUMBER_LIST#";
	public static final String BODY_USERNAME = "#BODY_USERNAME#";
	public static final String BODY_TITLE = "#BODY_TITLE#";
	public static final String BODY_ORGANIZER = "#BODY_ORGANIZER#";

	// template marks
	public static final String BODY_FIRST_NAME_TEMPLATES = "%RF";
	/**
	 * Short markers a downloaded email template may contain. getEmailTemplateMessage replaces the
	 * same strings written as literals: %RF and %RL get the user's name, %SPH1 gets the primary
	 * dial-in number and %SPH2 gets nothing.
	 */
	public static final String BODY_LAST_NAME_TEMPLATES = "%RL";
	public static final String BODY_PRIMARY_DIALINNUMBER_TEMPLATES = "%SPH1";
	public static final String BODY_ADDITIONAL_DIALINNUMBER_TEMPLATES = "%SPH2";

	/**
	 * Request codes that onActivityResult uses to tell which started activity has returned, and so
	 * which step of the send chain comes next.
	 */
	private static final int REQUEST_SMS_SEND = 1111;
	private static final int REQUEST_EMAIL_SEND = 4000;
	private static final int REQUEST_LAUNCH_URL = 1011;
	private static final int REQUEST_PRIMARY_DIAL_IN_NUMBER = 4;

	/**
	 * Recipients collected from the selected items on each send-button click. onActivityResult
	 * reuses them after a dial-in number has been chosen, to resend.
	 */
	private ArrayList<String> m_recipientsPhones;
	private ArrayList<String> m_recipientsEmails;
	/**
	 * Items whose checkbox is checked. prepareContacts rebuilds this list and m_onCheckBoxClicked
	 * edits it.
	 */
	private ArrayList<ContactItem> m_selectedContactItems;

	/**
	 * Launch URL returned by the template download. It stays null if none was returned; the email
	 * body then keeps its short-URL placeholders and the SMS gets just the scheme text.
	 */
	private String m_url;

	private Button m_btSendInvite;
	private LinearLayout m_llContactsContainer;

	private LayoutInflater m_inflater;

	private View.OnClickListener m_onSendInviteListener = new View.OnClickListener() {

		public void onClick(View v) {

			// Recomputed on each click so that later checkbox changes are picked up.
			m_recipientsPhones = prepareRecipientsPhones();
			m_recipientsEmails = prepareRecipientsEmails();

			if (m_recipientsPhones.size() + m_recipientsEmails.size() == 0) {
				String sTitle = getString(R.string.selectQuickInvite);

				String sIntend = getString(R.string.noRecipientsSelected);

				AlertMessage altMessage = new AlertMessage(
						QuickInviteActivity.this, sIntend, sTitle,
						getString(R.string.BTNok));
				altMessage.showAlert();
			} else {
				// Email goes first. SMS follows from onActivityResult once the email chooser
				// returns, so sendSMS is called directly here only when there are no email
				// recipients.
				if (m_recipientsEmails.size() > 0) {
					sendEmails();
				} else if (m_recipientsPhones.size() > 0) {
					sendSMS();
				}

			}

			// clear passed contacts
			UtilityManager.getInstance().setContactsToPass(
					new TreeSet<Contact>());

		}
	};

	private View.OnClickListener m_onCheckBoxClicked = new View.OnClickListener() {

		public void onClick(View v) {

			CheckBox cb = (CheckBox) v;
			// The tag is set in addContactItemToUI. ContactItem keeps Object equality, so remove
			// drops this exact item rather than one with equal text.
			ContactItem ci = (ContactItem) cb.getTag();
			if (cb.isChecked()) {
				m_selectedContactItems.add(ci);
			} else {
				m_selectedContactItems.remove(ci);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		m_selectedContactItems = new ArrayList<ContactItem>();

		m_recipientsPhones = new ArrayList<String>();
		m_recipientsEmails = new ArrayList<String>();

		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.quick_invite);

		switchBackground();

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		m_inflater = getLayoutInflater();

		m_llContactsContainer = (LinearLayout) findViewById(R.id.contacts_container);

		m_btSendInvite = (Button) findViewById(R.id.button_send_invite);

		m_btSendInvite.setOnClickListener(m_onSendInviteListener);
		// The button stays hidden. The send flow is triggered by callOnClick in onActivityResult
		// after the template download returns OK.
		m_btSendInvite.setVisibility(View.GONE);

		// Download template for the email and URL.
		Intent intent = new Intent(this, EmailTemplateDownloadActivity.class);
		intent.putExtra(
				"com.rendavo.android.mobileassistant.requestsource",
				1);
		// The result arrives under REQUEST_LAUNCH_URL and may carry the launch URL.
		startActivityForResult(intent, REQUEST_LAUNCH_URL);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rebuilds the list and the selection from scratch each time the activity comes to the
		// foreground, so checkbox choices are not kept across a pause.
		prepareContacts();

		switchBackground();

	}

	@Override
	public void onDestroy() {

		super.onDestroy();

		m_recipientsPhones.clear();
		m_recipientsEmails.clear();
	}

	public void switchBackground() {

	    Resources resources = getResources();

		int skinColor = BrandManager.getInstance().getBackgroundColor();

		Drawable tileDrawable = resources.getDrawable(R.drawable.homescreen_tile);

		// set background as tileable
		LinearLayout quickInviteLayout = (LinearLayout) findViewById(R.id.quick_invite);

		// DST_ATOP keeps the tile's pixels where the tile is opaque and fills its transparent
		// parts with the brand colour.
		tileDrawable.setColorFilter(skinColor, PorterDuff.Mode.DST_ATOP);
		quickInviteLayout.setBackground(tileDrawable);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

		// Handled for any result code. Cancelling the email app still proceeds to SMS, and leaving
		// the SMS app still returns to meeting control.
		if (requestCode == REQUEST_EMAIL_SEND) {
			sendSMS();
		}

		if (requestCode == REQUEST_SMS_SEND) {
			goToMeetingControl();
		}

		// Only an OK result starts sending. The URL is optional, and m_url keeps its previous
		// value when the URL is absent.
		if (requestCode == REQUEST_LAUNCH_URL && resultCode == RESULT_OK) {

			if (data != null) {
				String sUrl = data
						.getStringExtra("com.rendavo.android.mobileassistant.launchurl");
				if (sUrl != null) {
					m_url = sUrl;
				}
			}
			// Runs m_onSendInviteListener just as a tap would, even though the button is gone.
			m_btSendInvite.callOnClick();
		}

		if (requestCode == REQUEST_PRIMARY_DIAL_IN_NUMBER) {

			if (resultCode == RESULT_OK && data != null) {

				String sLabel = data
						.getStringExtra("com.rendavo.android.mobileassistant.dialinnumberlabel");
				String sNumber = data
						.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");
				// Both extras are needed; if either is missing, nothing is saved or resent.
				if (sLabel != null && sNumber != null) {

					// set DIN
					Phone ph = new Phone();
					ph.setNumber(sNumber);
					ph.setLabel(sLabel);
					// Saves the chosen number on the active account, which prepareEmailBody and
					// getEmailTemplateMessage read as the primary dial-in, so the retried send can
					// use it.
					AccountManager.getInstance().setAccountDialInNumber(
							AccountManager.getInstance().getActiveAccount()
									.getID(), ph);

					// resend messages
					if (m_recipientsEmails.size() > 0) {
						// Uses the recipient lists from the last click rather than collecting them
						// again.
						sendEmails();
					} else if (m_recipientsPhones.size() > 0) {
						sendSMS();
					}

				}
			}

		}
	}

	private void goToMeetingControl() {

		Intent aIntent = new Intent(this, TabsMeetingControlActivity.class);
		// CLEAR_TOP removes activities above an existing TabsMeetingControlActivity in the task.
		// finish closes this screen so that Back does not return here.
		aIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(aIntent);
		finish();
	}

	private void goToNumberSelection() {

		Intent numberIntent = new Intent(this,
				DialInNumbersSelectionActivity.class);

		numberIntent.putExtra(
				"com.rendavo.android.mobileassistant.dialinnumberheadline",
				getString(R.string.DialInNumber));
		numberIntent
				.putExtra(
						"com.rendavo.android.mobileassistant.confcode",
						MeetingControl.getInstance().getConferenceProfile()
								.getConferenceCode());
		numberIntent.putExtra(
				"fromConference",
				true);
		// The chosen label and number come back in onActivityResult under
		// REQUEST_PRIMARY_DIAL_IN_NUMBER.
		startActivityForResult(numberIntent, REQUEST_PRIMARY_DIAL_IN_NUMBER);
	}

	private void prepareContacts() {

		m_selectedContactItems.clear();
		m_llContactsContainer.removeAllViews();

		Intent startIntent = getIntent();
		// Without this extra the list stays empty, so a send click then shows the no-recipients
		// alert.
		boolean bHasContacts = startIntent.getBooleanExtra(
				"com.rendavo.android.mobileassistant.havecontactstopasss", false);

		if (bHasContacts) {

			UtilityManager utilMan = UtilityManager.getInstance();
			for (Contact contact : utilMan.getPassedContacts()) {

				// A contact with an empty name is a manual entry holding a single phone or email.
				// The phone wins when its number is non-empty.
				if ("".equals(contact.getName().toString())) {
					ContactItem ci = new ContactItem();
					ci.name = NAME_FOR_MANUALLY_ENTERED;

					if (!"".equals(contact.getPhone().getNumber())) {
						fillContactItemWithPhone(ci, contact.getPhone());
					} else {
						fillContactItemWithEmail(ci, contact.getEmail());
					}

					addContactItemLabelToUI(ci.name);
					addContactItemToUI(ci, ContactItemPosition.Single);

				} else { // named contacts

					addContactItemLabelToUI(contact.getName().toString());

					// k counts this contact's entries so far and i is their total, so
					// determinePosition can pick the top, middle or bottom row style.
					int k = 0;
					int i = contact.getPhones().size()
							+ contact.getEmails().size();

					for (Phone phone : contact.getPhones()) {

						ContactItem ci = new ContactItem();
						ci.name = contact.getName().toString();
						fillContactItemWithPhone(ci, phone);
						addContactItemToUI(ci, determinePosition(k, i));

						++k;
					}

					for (Email email : contact.getEmails()) {

						ContactItem ci = new ContactItem();
						ci.name = contact.getName().toString();
						fillContactItemWithEmail(ci, email);
						addContactItemToUI(ci, determinePosition(k, i));

						++k;
					}
				}
			}
		}
	}

	/**
	 * Example with count 3: item 0 gives Top; item 1 gives Center because 3-1=2; item 2 gives
	 * Bottom because 3-2=1. With count 1, item 0 gives Single.
	 */
	private ContactItemPosition determinePosition(int item, int count) {

		ContactItemPosition position = ContactItemPosition.Single;

		if (item == 0) {
			position = count > 1 ? ContactItemPosition.Top
					: ContactItemPosition.Single;
		} else {
			position = count - item > 1 ? ContactItemPosition.Center
					: ContactItemPosition.Bottom;
		}

		return position;
	}

	private void fillContactItemWithPhone(ContactItem ci, Phone phone) {

		if (ci != null && phone != null) {

			// An empty label falls back to the fixed text phone.
			if ("".equals(phone.getLabel())) {
				ci.label = "phone";
			} else {
				ci.label = phone.getLabel();
			}
			ci.contactElement = phone.getNumber();
			ci.type = ContactItem.ContactItemType.Phone;
		}
	}

	private void fillContactItemWithEmail(ContactItem ci, Email email) {

		if (ci != null && email != null) {
			if ("".equals(email.getType())) {
				ci.label = "email";
			} else {
				ci.label = email.getType();
			}
			ci.contactElement = email.getAddress();
			ci.type = ContactItem.ContactItemType.Email;
		}
	}

	private void addContactItemToUI(ContactItem ci,
			ContactItemPosition position) {

		if (ci != null) {

			UtilityManager utilityManager = UtilityManager.getInstance();
			View v = getContactView(position);
			TextView label = (TextView) v.findViewById(R.id.label_left);
			// Label and value pass through cropRightUIString with limits 10 and 21 before display.
			label.setText(utilityManager.cropRightUIString(ci.label, 10));

			TextView name = (TextView) v.findViewById(R.id.label_right);
			name.setText(utilityManager.cropRightUIString(ci.contactElement,
					21));

			CheckBox ch = (CheckBox) v.findViewById(R.id.checkbox_inner_right);
			// Only Single rows start checked and selected: each manual entry, and named contacts
			// with exactly one phone or email. Entries of a contact with several start unchecked.
			if (position.equals(ContactItemPosition.Single)) {
				ch.setChecked(true);
				m_selectedContactItems.add(ci);
			}
			// The tag links the checkbox back to its item for m_onCheckBoxClicked.
			ch.setTag(ci);
			ch.setOnClickListener(m_onCheckBoxClicked);

			m_llContactsContainer.addView(v);
		}
	}

	private void addContactItemLabelToUI(final String label) {

		if (label != null) {

			TextView tvLabel = getLabelTextView();
			tvLabel.setText(label);

			m_llContactsContainer.addView(tvLabel);
		}
	}

	// inflate label
	private TextView getLabelTextView() {

		// Inflated without a parent, and then the TextView is detached from its wrapper layout,
		// because a view that still has a parent cannot be added to the contacts container.
		LinearLayout labelLayout = (LinearLayout) m_inflater.inflate(
				R.layout.list_item_label, null);
		TextView tv = (TextView) labelLayout.findViewById(R.id.label_item);
		labelLayout.removeView(tv);
		return tv;
	}

	// inflate proper xml depending on positioning
	private View getContactView(ContactItemPosition position) {

		View v = null;
		// Inflating with attachToRoot false applies the container's layout params without adding
		// the view; addContactItemToUI adds it afterwards.
		switch (position) {
		case Single:
			v = m_inflater.inflate(R.layout.list_item_contact_element,
					m_llContactsContainer, false);
			break;
		case Top:
			v = m_inflater.inflate(R.layout.list_item_contact_element_top,
					m_llContactsContainer, false);
			break;
		case Center:
			v = m_inflater.inflate(R.layout.list_item_contact_element_center,
					m_llContactsContainer, false);
			break;
		case Bottom:
			v = m_inflater.inflate(R.layout.list_item_contact_element_bottom,
					m_llContactsContainer, false);
			break;
		default:
			v = m_inflater.inflate(R.layout.list_item_contact_element,
					m_llContactsContainer, false);
			break;
		}
		return v;
	}

	private ArrayList<String> prepareRecipientsPhones() {

		ArrayList<String> al = new ArrayList<String>();
		for (ContactItem ci : m_selectedContactItems) {
			if (ci.type.equals(ContactItem.ContactItemType.Phone)) {
				al.add(ci.contactElement);
			}
		}
		return al;
	}

	private ArrayList<String> prepareRecipientsEmails() {

		ArrayList<String> al = new ArrayList<String>();
		for (ContactItem ci : m_selectedContactItems) {
			if (ci.type.equals(ContactItem.ContactItemType.Email)) {
				if (ci.name.equalsIgnoreCase(NAME_FOR_MANUALLY_ENTERED)) {
					// Manual entry just use the address
					al.add(ci.contactElement);
				} else {
					al.add(ci.name + " " + "<" + ci.contactElement + ">");
				}
			}
		}
		return al;
	}

	private void sendEmails() {

		if (m_recipientsEmails.size() > 0) {

			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			// EXTRA_EMAIL takes a String array, hence the toArray.
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, m_recipientsEmails
					.toArray(new String[m_recipientsEmails.size()]));
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					getString(R.string.quickInviteEmailSubject));
			// The launch URL is also passed as an eventLocation extra alongside the body.
			emailIntent.putExtra("eventLocation", m_url);

			String sBody = getEmailTemplateMessage(false);


			// A null body comes from prepareEmailBody when no dial-in number is available. Its
			// dialog has already been shown and decides what happens next.
			if (sBody != null) {

				// Bodies containing <html> are converted with Html.fromHtml into styled text;
				// others are sent as plain text.
				if (sBody.contains("<html>")) {
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,
							Html.fromHtml(sBody));
				} else {
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
				}

				emailIntent.setType("message/rfc822");
				// The chooser's result returns under REQUEST_EMAIL_SEND, which moves on to SMS.
				try {
					// Start the activity
					startActivityForResult(Intent.createChooser(emailIntent, "Send mail"),
							REQUEST_EMAIL_SEND);

				} catch (Exception ex) {

					// On failure, the OK button of the no-email dialog continues with SMS.
					Logger.defaultLogger.logThrown(ex);
					// Show error and go back to phones
					onCreateDialog(DIALOG_NOEMAIL_ID);
				}
			}

		}
	}

	private String prepareEmailBody() {

		// Fallback body from the bundled raw resource, used when the downloaded template is null
		// or filling it throws.
		String sBody = UtilityManager.getInstance().loadTxtFileToString(this,
				R.raw.quick_invite_body);

		// get active account
		RendavoAccount account = AccountManager.getInstance()
				.getActiveAccount();

		String sPrimaryDialIn = account.getDialInNumber().getNumber();
		String sPrimaryTollFreeNumber = UtilityManager.getInstance()
				.getPrimaryTollFreeNumber(account.getConferenceID());
		String sPrimaryTollNumber = UtilityManager.getInstance()
				.getPrimaryTollNumber(account.getConferenceID());

		// With no toll, toll-free or account dial-in number the invite cannot name a number, so
		// the body is dropped and the user is asked to choose one.
		if (sPrimaryTollFreeNumber == null && sPrimaryTollNumber == null
				&& "".equals(sPrimaryDialIn)) {

			sBody = null;
			// show dialog
			onCreateDialog(DIALOG_NODIALIN_ID);
		}

		if (sBody != null) {

			sBody = sBody.replace(BODY_ACCOUNTNAME, account.getName()
					.toString());

			sBody = sBody.replace(BODY_CONFERENCECODE,
					account.getConferenceID());

			// Primary number: the account dial-in if non-empty, else the toll number, else the
			// toll-free number. Spaces are removed in each case.
			if (!"".equals(sPrimaryDialIn)) {

				sBody = sBody.replace(BODY_PRIMARY_DIALINNUMBER,
						sPrimaryDialIn.replace(" ", ""));
			} else {

				if (sPrimaryTollNumber != null) {

					sBody = sBody.replace(BODY_PRIMARY_DIALINNUMBER,
							sPrimaryTollNumber.replace(" ", ""));
				} else if (sPrimaryTollFreeNumber != null) {

					sBody = sBody.replace(BODY_PRIMARY_DIALINNUMBER,
							sPrimaryTollFreeNumber.replace(" ", ""));
				} else {

					sBody = sBody.replace(BODY_PRIMARY_DIALINNUMBER, "");
				}
			}

			// Additional number: the toll number, else the toll-free number, whichever first
			// differs from the account's dial-in string as stored, spaces included. Otherwise the
			// placeholder is emptied.
			if (sPrimaryTollNumber != null
					&& !sPrimaryTollNumber.equals(sPrimaryDialIn)) {
				sBody = sBody.replace(BODY_ADDITIONAL_DIALINNUMBER,
						sPrimaryTollNumber.replace(" ", ""));
			} else if (sPrimaryTollFreeNumber != null
					&& !sPrimaryTollFreeNumber.equals(sPrimaryDialIn)) {
				sBody = sBody.replace(BODY_ADDITIONAL_DIALINNUMBER,
						sPrimaryTollFreeNumber.replace(" ", ""));
			} else {
				sBody = sBody.replace(BODY_ADDITIONAL_DIALINNUMBER, "");
			}

			if (m_url != null) {
				sBody = sBody.replace(BODY_SHORTURL, m_url);
				// The params variant appends the current time in milliseconds as a reload value,
				// giving url?reload=<millis>.
				sBody = sBody.replace(BODY_SHORTURL_PARAMS, m_url
						+ "?reload=" + new Date().getTime());
			}
		}

		return sBody;
	}

	private void sendSMS() {

		// getEmailTemplate
		String sTemplate = getEmailTemplateMessage(true);

		// Without a template or phone recipients there is nothing to send, so the flow ends at
		// meeting control.
		if (sTemplate != null && m_recipientsPhones.size() > 0) {
			String contacts = prepareSMSContactsString();

			try {
				// An sms: URI with comma-separated numbers addresses all recipients at once. The
				// text goes in the sms_body extra.
				Uri smsUri = Uri.parse(contacts);

				Intent sendSmsIntent = new Intent(
						android.content.Intent.ACTION_SENDTO);
				sendSmsIntent.setType("text/plain");
				sendSmsIntent.setData(smsUri);
				sendSmsIntent.putExtra("sms_body", sTemplate);
				startActivityForResult(sendSmsIntent, REQUEST_SMS_SEND);

			} catch (Exception ex) {

				// Show error and go back to phones
				Logger.defaultLogger.logThrown(ex);
				// The OK button of the no-SMS dialog leads to meeting control.
				onCreateDialog(DIALOG_NOSMS_ID);
			}
		} else {
			goToMeetingControl();
		}
	}

	private String prepareSMSContactsString() {

		StringBuilder sb = new StringBuilder();
		sb.append("sms:");

		// i counts the remaining numbers so that no comma follows the last one. With A and B, i
		// goes from 2 to 1 (comma added) and then to 0 (none), giving sms:A,B.
		int i = m_recipientsPhones.size();
		for (String s : m_recipientsPhones) {

			sb.append(s);

			// separate recipients, no comma after the last one
			i--;
			if (i != 0) {
				sb.append(",");
			}
		}
		return sb.toString();
	}

	// builds the SMS text or the email body from the downloaded template
	private String getEmailTemplateMessage(Boolean isSms) {

		String sTemplate = null;
		// Unlike prepareEmailBody, which uses the account's conference ID, this method takes the
		// code from the current conference profile for both the placeholder and the number
		// lookups.
		String conferenceCode = MeetingControl.getInstance()
				.getConferenceProfile().getConferenceCode();

		String sPrimaryDialIn = AccountManager.getInstance()
				.getActiveAccount().getDialInNumber().getNumber();
		String sPrimaryTollFreeNumber = UtilityManager.getInstance()
				.getPrimaryTollFreeNumber(conferenceCode);
		String sPrimaryTollNumber = UtilityManager.getInstance()
				.getPrimaryTollNumber(conferenceCode);

		if (isSms) {
			sTemplate = getString(R.string.quickInviteSMS);

			// Without a launch URL the SMS gets only the scheme text in place of the link.
			if (m_url == null) {
				sTemplate = sTemplate.replace(BODY_SHORTURL, "http://");
			} else {
				sTemplate = sTemplate.replace(BODY_SHORTURL, m_url);
			}

			sTemplate = sTemplate.replace(
					QuickInviteActivity.BODY_CONFERENCECODE, conferenceCode);
			// Here the account dial-in is used whenever it is non-null, even if empty. Only a null
			// value falls back to toll-free, then toll.
			if (sPrimaryDialIn != null) {
				sTemplate = sTemplate.replace(
						QuickInviteActivity.BODY_PRIMARY_DIALINNUMBER,
						sPrimaryDialIn.replace(" ", ""));
			} else {
				if (sPrimaryTollFreeNumber != null) {
					sTemplate = sTemplate
							.replace(
									QuickInviteActivity.BODY_PRIMARY_DIALINNUMBER,
									sPrimaryTollFreeNumber.replace(" ", ""));
				} else {
					sTemplate = sTemplate.replace(
							QuickInviteActivity.BODY_PRIMARY_DIALINNUMBER,
							sPrimaryTollNumber.replace(" ", ""));
				}
			}
		} else {

			try {
				// buildTemplate runs before getTemplate reads the result. A null template falls
				// back to the raw-resource body.
				MeetingEmailTemplateManager.buildTemplate(conferenceCode);
				sTemplate = MeetingEmailTemplateManager.getTemplate();

				String sBody;

				if (sTemplate == null) {
					sBody = prepareEmailBody();
					return sBody;
				} else {

					// Date and time are taken at the moment of sending and formatted in the
					// device's default zone and locale: a month name, day and year, and a 12-hour
					// time with AM/PM and the full zone name.
					TimeZone tz = TimeZone.getDefault();

					SimpleDateFormat dateFormat = new SimpleDateFormat(
							"MMMM dd, y", Locale.getDefault());
					dateFormat.setTimeZone(tz);
					String sDate = dateFormat.format(new Date());

					SimpleDateFormat timeFormat = new SimpleDateFormat(
							"hh:mm a zzzz", Locale.getDefault());
					timeFormat.setTimeZone(tz);
					String sTime = timeFormat.format(new Date());


					Name ownerName = UserManager.getInstance().getUserName();

					sTemplate = sTemplate.replace(
							QuickInviteActivity.BODY_CONFERENCECODE,
							conferenceCode);

					// %D, %T and %MT get the date, the time and the subject. %SPH2 is emptied, so
					// this branch never fills an additional number.
					sTemplate = sTemplate.replace("%D", sDate);
					sTemplate = sTemplate.replace("%T", sTime);
					sTemplate = sTemplate.replace("%MT",
							getString(R.string.quickInviteEmailSubject));
					sTemplate = sTemplate.replace("%SPH2", "");
					sTemplate = sTemplate.replace("%RF",
							ownerName.getFirstName());
					sTemplate = sTemplate.replace("%RL",
							ownerName.getLastName());

					// Same primary-number choice as the SMS branch: account dial-in if non-null,
					// else toll-free, else toll.
					if (sPrimaryDialIn != null) {
						sTemplate = sTemplate
								.replace("%SPH1",
										sPrimaryDialIn.replace(" ", ""));
					} else {

						if (sPrimaryTollFreeNumber != null) {
							sTemplate = sTemplate.replace("%SPH1",
									sPrimaryTollFreeNumber.replace(" ", ""));
						} else {

							sTemplate = sTemplate.replace("%SPH1",
									sPrimaryTollNumber.replace(" ", ""));
						}
					}
				}
			} catch (Exception ex) {

				// Any exception while building or filling the template falls back to the
				// raw-resource body.
				sTemplate = prepareEmailBody();
				Logger.defaultLogger.logThrown(ex);
			}
		}

		return sTemplate;
	}

	/**
	 * One selectable row: a display name, a short label such as the phone label or email type, and
	 * the number or address. Fields default to empty strings and the Phone type.
	 */
	public static class ContactItem {

		public enum ContactItemType {
			Email, Phone;
		}

		String name = new String();
		String label = new String();
		String contactElement = new String();

		ContactItemType type = ContactItemType.Phone;

		public ContactItem() {
		}
	}

	/**
	 * Shape of a row within a contact's group. determinePosition assigns the values and
	 * getContactView picks a layout for each.
	 */
	public enum ContactItemPosition {

		Single, Top, Center, Bottom;
	}

	/**
	 * Dialog ids passed straight to onCreateDialog.
	 */
	public static final int DIALOG_NODIALIN_ID = 0;
	public static final int DIALOG_NOEMAIL_ID = 1;
	public static final int DIALOG_NOSMS_ID = 2;

	/**
	 * Called directly by this class rather than through showDialog, so each call builds and shows
	 * a new dialog; the callers ignore the returned value. None of the dialogs can be cancelled,
	 * so one of their buttons drives the next step.
	 */
	@Override
	protected AlertDialog onCreateDialog(int id) {
		AlertDialog dialog = null;

		switch (id) {
		case DIALOG_NODIALIN_ID:

			AlertDialog.Builder builderDIN = new AlertDialog.Builder(this);
			builderDIN.setTitle("Error: Cannot Send Invitation");
			// Cancel ends the flow at meeting control. Edit opens number selection, whose result
			// triggers the resend in onActivityResult.
			builderDIN
					.setMessage(
							"You don't have a dial-in number for your account. Please select a dial-in number first before this invitation can be sent.")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNCancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									goToMeetingControl();
								}
							})
					.setNegativeButton(getString(R.string.BTNedit),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									goToNumberSelection();
								}
							});

			dialog = builderDIN.create();
			dialog.show();

			break;

		case DIALOG_NOEMAIL_ID:

			AlertDialog.Builder builderEmail = new AlertDialog.Builder(this);
			builderEmail.setTitle("Application Missing Error");
			builderEmail
					.setMessage(
							"Unable to send emails. No application has been installed to support this operation.")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// After a failed email launch, the flow still tries SMS.
									sendSMS();
								}
							});
			dialog = builderEmail.create();
			dialog.show();
			break;

		case DIALOG_NOSMS_ID:
			AlertDialog.Builder builderSMS = new AlertDialog.Builder(this);
			builderSMS.setTitle("Application Missing Error");
			builderSMS
					.setMessage(
							"Unable to send SMS. No application has been installed to support this operation.")
					.setCancelable(false)
					.setPositiveButton(getString(R.string.BTNok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									goToMeetingControl();
								}
							});
			dialog = builderSMS.create();
			dialog.show();
			break;

		default:
			break;
		}
		return dialog;
	}
}
