/*
 * Lets the user build a comma-separated recipient list of e-mail addresses, phone numbers or both
 * in one text field. A device-contact list is filtered on the text after the last comma, and the
 * system contact picker and a phone verification screen can add entries too. The mode read from
 * the launching intent by setMode decides the contact query, list adapter and TreeSet comparator,
 * which validator accepts a typed entry, and which parser turns the text into contacts on Done.
 * Every picked or verified contact ends in updateInputView, which writes "Name <value>, " entries.
 * On Done, m_contacts is handed on through the UtilityManager singleton, and the activity either
 * finishes with RESULT_OK or, in mixed mode, opens QuickInviteActivity. The list and m_contacts
 * are only built once the READ_CONTACTS request is answered, so setMode must run first; the
 * mixed-mode chooser may switch m_mode until setMode restores it.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.ContactComparatorEmailOnly;
import com.rendavo.android.mobileassistant.models.ContactComparatorFull;
import com.rendavo.android.mobileassistant.models.ContactComparatorPhonesIncluded;
import com.rendavo.android.mobileassistant.models.Email;
import com.rendavo.android.mobileassistant.models.EmailValidator;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.TreeSet;
import java.util.Vector;

@TargetApi(Build.VERSION_CODES.M)
public class AddContactsActivity extends PassProtectedActivity {
    
	//intent extras and result constants
	public final static int PHONE_MODE = 1234;
	public final static int MIXED_MODE = 1235;
    /**
     * Int extra read by setMode; the ContactInfoActivity opened for a phone choice also receives
     * it, set to PHONE_MODE.
     */
    public final static String MODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.mode";
    public final static String MIXED_MODE_INTENT_EXTRA = "com.rendavo.android.mobileassistant.mixedemode";	
    /**
     * Optional string extra; when present, loadValues shows it in place of the default title.
     */
    public final static String ACTIVITY_TITLE_EXTRA = "com.rendavo.android.mobileassistant.activity_title_extra";	
    /**
     * Read by loadValues as a string extra: if present, the field is prefilled from
     * UtilityManager's passed contacts. On a RESULT_OK result the same key is put as boolean true
     * when the parser saw a duplicate.
     */
    public final static String INVITEES_INTENT_EXTRA = "com.rendavo.android.mobileassistant.invitees";
    /**
     * Holds the same key string as INVITEES_INTENT_EXTRA, so both names address one extra.
     */
    public final static String DUPLICATE_INVITEES_INTENT_EXTRA = "com.rendavo.android.mobileassistant.invitees";
    /**
     * Set to true on the intent that opens QuickInviteActivity after the contacts were stored with
     * UtilityManager.setContactsToPass.
     */
    public final static String HAVE_CONTACTS_TO_PASS_INTENT_EXTRA = "com.rendavo.android.mobileassistant.havecontactstopasss";
    
    /**
     * Request codes matched in onActivityResult: the picker, ContactInfoActivity for an e-mail or
     * phone choice, and PhoneVerificationActivity, which both manual entry and phone selections go
     * through.
     */
    public final static int REQUEST_CONTACT = 1001; 
    public final static int REQUEST_EMAIL = 1002;
    public final static int REQUEST_PHONE = 1003;
    public final static int REQUEST_VERIFY_PHONE = 1004; 
	
	/**
	 * Keeps the permission-rationale dialog built in onCreate.
	 */
	private AlertDialog m_alert = null;
	
	//UI controls
	private ListView m_listView;
	private EditText m_edInput;
	private Button m_btBrowseContacts;
    private Button m_btManualEntry;
	
	//UI controls listeners
	private View.OnClickListener m_browseContactsListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Commits a valid pending entry with a trailing ", " or drops an invalid one first.
			// updateInputView keeps only the text up to the last comma and would otherwise discard
			// what was typed after it.
			finishInput(true);
			callContactPicker();
		}
	};
	
	private View.OnClickListener m_manualEntryListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same commit as for the picker, so the verified number is appended after the entries
			// that are already complete.
			finishInput(true);
			callManualEntry();
		}
	};
	
	private View.OnClickListener m_onDoneListener = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {

				// Each branch parses the whole field into m_contacts; a parser returning false has
				// already shown an alert and emptied m_contacts, so nothing is passed on.
				switch(m_mode){
					case PhoneMode:
					{
						if(parsePhones()){
							// Accepts only when nothing uncommitted follows the last comma: either
							// the text ends in ", " or the tail after the last comma is empty once
							// spaces are removed. For "Ann <5551234>, 555" the tail "555" leads to
							// showNoContacts, which offers the picker or verification for it.
							boolean endedWithComma = validateLastPhoneEntry();
							String lastNumber = getLastPhoneEntered();
							if(endedWithComma || "".equals(lastNumber)){
								// Dials out to the parsed contacts before the result is returned,
								// and logs their count under the active conference code.
								MeetingControl.getInstance().callContacts(m_contacts);
								LoggerUtils.logFeatureUsage(
										MeetingControl.getInstance().getActiveValidation().getConfCode(),
										"dial-out from meeting",
										String.valueOf(m_contacts.size()));
								Intent intent = new Intent();
								if(m_hasDuplicates){
									intent.putExtra(INVITEES_INTENT_EXTRA, true);
								}
								// The contacts travel through the UtilityManager singleton, not
								// the intent; the caller reads them after receiving RESULT_OK.
								UtilityManager.getInstance().setContactsToPass(m_contacts);
								setResult(RESULT_OK, intent);
								finish();
							}else{
								showNoContacts(lastNumber);
							}
						}
						break;
					}
					case MixedMode:
					{
						// Mixed mode does not finish here: it stores the contacts and opens
						// QuickInviteActivity on top, leaving this screen in the back stack.
						if(parseMixedMode()){
							Intent intent = new Intent(AddContactsActivity.this, QuickInviteActivity.class);
							UtilityManager.getInstance().setContactsToPass(m_contacts);
							LoggerUtils.logFeatureUsage(
									MeetingControl.getInstance().getActiveValidation().getConfCode(),
									"quick-invite from meeting",
									String.valueOf(m_contacts.size()));
							intent.putExtra(HAVE_CONTACTS_TO_PASS_INTENT_EXTRA, true);
							startActivity(intent);
						}
						break;
					}
					default:
					{
						// E-mail mode returns the parsed addresses to the caller the same way as
						// phone mode, but without dialling.
						if(parseEmails()){
							Intent intent = new Intent();
							if(m_hasDuplicates){
								intent.putExtra(INVITEES_INTENT_EXTRA, true);
							}
							UtilityManager.getInstance().setContactsToPass(m_contacts);
							setResult(RESULT_OK, intent);
							finish();
						}
					}
				}
		  }
	};
	
	private View.OnClickListener m_onCancelListener = new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
			  // Cancel returns no data and leaves the passed contacts untouched.
			  setResult(RESULT_CANCELED, null);
			  finish();
		  }
	};
	
	/**
	 * Drives the search list from what is typed after the last comma and, when a trailing comma is
	 * deleted, collapses the last entry in one step.
	 */
	TextWatcher m_searchTextWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String cleanText = s.toString();
			int lastDelimiter = cleanText.lastIndexOf(",");
			if(lastDelimiter > 0){
				if( lastDelimiter == (cleanText.length()-1) ){
					cleanText = new String();
				}else{
					cleanText = cleanText.substring(lastDelimiter+1, cleanText.length());
				}
			}
			String searchString = cleanText.trim();
			// Remembered so that a row click can copy it into m_lastSearchStr.
			m_prevSearchStr = searchString;
			performSearch(searchString);
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			int currentValueLength = s.length();
			// When one character at the very end is about to be deleted or replaced and that
			// character is a comma, the entry before it is marked for removal in afterTextChanged.
			if( count == 1 ){
				//char was deleted
				int posibleCommaPosition = currentValueLength - 1;
				if((start == posibleCommaPosition) && (s.charAt(posibleCommaPosition) == ',')){
					m_shouldDeleteToComma = true;
				}
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			if(m_shouldDeleteToComma){
				//need to clean up the textfield
				m_shouldDeleteToComma = false;
				int commaPosition = s.toString().lastIndexOf(',')+1;
				int currentTextLength = s.length();
				if(commaPosition >= 0 && (currentTextLength == s.length()) ){
					String blankString = new String();
					s.replace(commaPosition, currentTextLength, 
							(s.length() > 0) ? (" " + m_lastSearchStr) : m_lastSearchStr);
				}
			}
		}
	};
	/**
	 * Text that replaces a collapsed last entry in afterTextChanged; a row click sets it from
	 * m_prevSearchStr and the selection paths reset it to empty.
	 */
	String m_lastSearchStr = new String();
	/**
	 * Latest search term computed in onTextChanged.
	 */
	String m_prevSearchStr = new String();
	private boolean m_shouldDeleteToComma = false;
	
	//temporary container for passed values.
	//Passed contact contains single phone/email 
	Contact m_lastAddedContact = new Contact();	
	
	/**
	 * Both branches open the system contact picker the same way; onActivityResult uses m_mode to
	 * decide which of the picked contact's values to load.
	 */
	private void callContactPicker(){
        switch (m_mode){
            case PhoneMode:
            {
                // Invoke the picker to request contact
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, REQUEST_CONTACT);
                break;
            }
            case MixedMode:
            default:
            {
                // Invoke the picker to request contact
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, REQUEST_CONTACT);
                break;
            }
        }
	}
	
	//container for parsed contacts
	private TreeSet<Contact> m_contacts;
	
	/**
	 * Checks e-mail syntax for finishInput and the parsers through validateEmail.
	 */
	private EmailValidator m_emailValidator = new EmailValidator();
	/**
	 * Set by whichever parser ran last, from its final add result, and reported to the caller
	 * through the INVITEES_INTENT_EXTRA flag.
	 */
	private boolean m_hasDuplicates = false;
	
	/**
	 * Built once the permission is answered; it keeps the TreeSet it was constructed with, which
	 * performSearch asks it to redraw.
	 */
	private SimpleSetCustomAdapter m_adapter;
	
	/**
	 * Selected by setMode from the intent; the mixed-mode chooser in onActivityResult sets
	 * EmailMode or PhoneMode for a single selection until setMode runs again.
	 */
	enum Modes{
			EmailMode,
			PhoneMode,
			MixedMode
	};
	
	private Modes m_mode =  Modes.EmailMode;
	
	private boolean m_fromResult = false;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // Must be called before setContentView, or the window-feature request throws.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    setContentView(R.layout.add_contacts);

		// The action bar is hidden; the layout supplies its own title text and the left and right
		// image buttons used as Cancel and Done.
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		getSupportActionBar().hide();
	    

        m_edInput = (EditText)findViewById(R.id.edit_emails);
        m_edInput.addTextChangedListener(m_searchTextWatcher);

        // Search, Done or an Enter key press commits the pending entry with finishInput(false).
        // That appends ", " to a valid entry and leaves an invalid one in place for editing;
        // returning true consumes the key.
        m_edInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH
                        || actionId == EditorInfo.IME_ACTION_DONE || (event != null
                        && event.getAction() == KeyEvent.ACTION_DOWN
                        && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {


                    finishInput(false);
                    return true;
                }else{
                    return false;
                }
            }
        });
        m_btBrowseContacts = (Button) findViewById(R.id.button_browse_contacts);
        m_btBrowseContacts.setOnClickListener(m_browseContactsListener);
        m_btManualEntry = (Button) findViewById(R.id.button_manual_entry);
        m_btManualEntry.setOnClickListener(m_manualEntryListener);
        ((TextView)findViewById(R.id.textViewTitle)).setText(R.string.AddToContacts);
	
        //set click listeners
        ((ImageButton)findViewById(R.id.buttonRight)).setOnClickListener(m_onDoneListener);
        ((ImageButton)findViewById(R.id.buttonLeft)).setOnClickListener(m_onCancelListener);


        // The list, the adapter and m_contacts are built only once the permission answer is known:
        // directly when already granted, in the rationale dialog's Deny handler, or in
        // onRequestPermissionsResult. Until then m_adapter and m_contacts are null.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {

            // True when the user declined before; a dialog naming the app explains the need, and
            // Allow repeats the request with code 6, which onRequestPermissionsResult expects.
            if (shouldShowRequestPermissionRationale(
                    Manifest.permission.READ_CONTACTS)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(String.format(getString(R.string.contactsPermission),getString(R.string.app_name)))
                        .setCancelable(false)
                        .setPositiveButton(getString(R.string.BTNallow), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 6);
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(getString(R.string.BTNdeny), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // setMode has to come first, because m_mode is still the EmailMode
                                // default until the intent's mode is read.
                                setMode();
                                switch (m_mode){
                                    case PhoneMode:
                                    {
                                        // The screen is kept on in phone and mixed modes only.
                                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        m_adapter = new SimplePhonesSetCustomAdapter(
                                                AddContactsActivity.this,
                                                UtilityManager.getInstance().getNativeContactsSetForPhones(new String(), false));
                                        // Each mode's TreeSet uses its own comparator to decide
                                        // equality, so two contacts that compare equal are stored
                                        // once and add returns false, which the parsers use for
                                        // m_hasDuplicates.
                                        m_contacts = new TreeSet<Contact>(new ContactComparatorPhonesIncluded());
                                        break;
                                    }
                                    case MixedMode:
                                    {
                                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                        m_adapter = new SimpleSetCustomAdapter(
                                                AddContactsActivity.this,
                                                UtilityManager.getInstance().getNativeContactsSetPhonesAndMails(new String(), false));
                                        m_contacts = new TreeSet<Contact>(new ContactComparatorFull());
                                        break;
                                    }
                                    default:
                                    {
                                        m_adapter = new SimpleSetCustomAdapter(
                                                AddContactsActivity.this,
                                                UtilityManager.getInstance().getNativeContactsSetForMails(new String(), false));
                                        m_contacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
                                        break;
                                    }
                                }
                                m_listView = (ListView)findViewById(R.id.contacts_list);
                                m_listView.setAdapter(m_adapter);
                                // Applies the title and prefill extras, and calls setMode again.
                                loadValues();
                                dialog.dismiss();
                            }
                        });
                m_alert = builder.create();
                m_alert.show();
            } else {
                // First request; the answer arrives in onRequestPermissionsResult under code 6.
                requestPermissions(new String[]{Manifest.permission.READ_CONTACTS},
                        6);
            }

        } else {
            // Already granted: the same setup as in the other permission paths runs here directly.
            setMode();
            switch (m_mode){
                case PhoneMode:
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    m_adapter = new SimplePhonesSetCustomAdapter(
                            this,
                            UtilityManager.getInstance().getNativeContactsSetForPhones(new String(), false));
                    m_contacts = new TreeSet<Contact>(new ContactComparatorPhonesIncluded());
                    break;
                }
                case MixedMode:
                {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    m_adapter = new SimpleSetCustomAdapter(
                            this,
                            UtilityManager.getInstance().getNativeContactsSetPhonesAndMails(new String(), false));
                    m_contacts = new TreeSet<Contact>(new ContactComparatorFull());
                    break;
                }
                default:
                {
                    m_adapter = new SimpleSetCustomAdapter(
                            this,
                            UtilityManager.getInstance().getNativeContactsSetForMails(new String(), false));
                    m_contacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
                    break;
                }
            }
            m_listView = (ListView)findViewById(R.id.contacts_list);
            m_listView.setAdapter(m_adapter);
            loadValues();
            }
	}
	
	@Override
	public void onResume(){
		super.onResume();
		if(m_fromResult){
			m_fromResult = false;
		}
	}
	
	
	/**
	 * Applies the optional title, prefills the field from passed contacts when asked, and finally
	 * reads the mode again.
	 */
	private void loadValues(){
		Intent intent = getIntent();
		String title = intent.getStringExtra(ACTIVITY_TITLE_EXTRA);
    	if(title != null){
	    	 ((TextView) findViewById(R.id.textViewTitle)).setText(title);
    	}

		if(intent.getStringExtra(INVITEES_INTENT_EXTRA) != null){
			m_contacts = UtilityManager.getInstance().getPassedContacts();
			String mailString = new String();
			if(m_contacts != null && m_contacts.size() > 0){
				for(Contact contact : m_contacts){
					if(!"".equals(contact.getName().toString())){
						mailString += contact.getName().toString().replace(",", "") + " <" + contact.getEmail().getAddress() + ">, ";
					}else{
						mailString += contact.getEmail().getAddress() + ", ";
					}
				}
			}
			// setText fires the watcher; the tail after the last comma is a single space, so the
			// search runs with an empty term. The cursor is then placed at the end.
			m_edInput.setText(mailString);
			m_edInput.setSelection(mailString.length());
		}

		setMode();
	}
	
	/**
	 * Reads the mode extra and sets m_mode, the manual-entry button and the hint to match. It runs
	 * again after each entry and after a cancelled verification to undo the chooser's temporary
	 * mode; with no intent, nothing changes.
	 */
	protected void setMode(){
		Intent intent = getIntent();
		if(intent != null){
			int mode = intent.getIntExtra(MODE_INTENT_EXTRA, -1);
			switch(mode){
				case PHONE_MODE:
					m_btManualEntry.setVisibility(View.VISIBLE);
					m_mode = Modes.PhoneMode;
					m_edInput.setHint(R.string.searchHint);
					break;
				case MIXED_MODE:
					m_btManualEntry.setVisibility(View.GONE);
					m_mode = Modes.MixedMode;
					m_edInput.setHint(R.string.mixedMode);
					break;
				default:
					m_btManualEntry.setVisibility(View.GONE);
					m_mode = Modes.EmailMode;
					m_edInput.setHint(R.string.emailAddresses);
			}
		}
	}

    /**
     * Queries the mode's contact set for the term only when READ_CONTACTS is granted, then asks
     * the adapter to redraw from its own set. The query result only decides the buttons: no match,
     * or no permission, shows Browse and, in phone mode, manual entry; any match hides both.
     */
    protected void performSearch(String searchString){
		TreeSet<Contact> nativeSetOfContacts = new TreeSet<Contact>();
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                == PackageManager.PERMISSION_GRANTED) {
            switch (m_mode) {
                case PhoneMode: {
                    nativeSetOfContacts = UtilityManager.getInstance().getNativeContactsSetForPhones(searchString, false);
                    break;
                }
                case MixedMode: {
                    nativeSetOfContacts = UtilityManager.getInstance().getNativeContactsSetPhonesAndMails(searchString, false);
                    break;
                }
                default: {
                    nativeSetOfContacts = UtilityManager.getInstance().getNativeContactsSetForMails(searchString, false);
                    break;
                }
            }
            m_adapter.notifyDataSetChanged();
        }
		if(nativeSetOfContacts.isEmpty()){
			m_btBrowseContacts.setVisibility(View.VISIBLE);
			if(m_mode == Modes.PhoneMode){
				m_btManualEntry.setVisibility(View.VISIBLE);
			}
		}else{
			m_btBrowseContacts.setVisibility(View.GONE);
			m_btManualEntry.setVisibility(View.GONE);
		}
	}


	
	/**
	 * Maps list positions onto a TreeSet in its comparator order and shows each contact's phone
	 * when it has one, or else its e-mail. Every row shares one click listener that reads the
	 * bound contact from the row's ViewHolder.
	 */
	public static class SimpleSetCustomAdapter extends BaseAdapter {
		protected AddContactsActivity m_parentActivity;
		protected LayoutInflater m_Inflater;
		protected TreeSet<Contact> m_items;
		
		public SimpleSetCustomAdapter(AddContactsActivity p_context, TreeSet<Contact> p_setSource) {	        	
	        m_parentActivity = p_context;
	        m_Inflater = LayoutInflater.from(m_parentActivity);
	        m_items = p_setSource;
		}
		
		/**
		 * tag holds the contact last bound to the row, so the shared click listener knows which
		 * contact a recycled row now shows.
		 */
		static class ViewHolder {
			Object tag;
			TextView tvName;
			TextView tvLabel;
			TextView tvValue;
		}

		protected View.OnClickListener m_valueClickListener = new View.OnClickListener() {
			// Copies the current search term into m_lastSearchStr before handing the contact on;
			// handleOneElementSelected then decides whether it is added directly or verified
			// first.
			public void onClick(View v) {
				Contact tag = (Contact) ((ViewHolder)v.getTag()).tag;
				//no search from last entered string.
				m_parentActivity.m_lastSearchStr = m_parentActivity.m_prevSearchStr;
				m_parentActivity.handleOneElementSelected(tag);
			}
		};
		
		@Override
		public int getCount() {
			return m_items.size();
		}

		@Override
		public Object getItem(int position) {
			// A TreeSet has no index, so the set is walked in order until the position is reached:
			// position 2 yields the third contact. Positions past the end return null.
			int i = 0;
			if(position <= (m_items.size()-1)){
				for(Contact c : m_items){
					if(i == position){
						return c;
					}
					i++;
				}
			}
				return null;
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the id.
			return position;
		}

		/**
		 * Rows reuse recycled views; a holder is created and the click listener attached only when
		 * a view is inflated. Names are cropped to 28 characters and values to 25.
		 */
		@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Contact c = (Contact) getItem(position);
				ViewHolder holder;
				// When convertView is not null, we can reuse it directly, there is no
				// need to reinflate it. We only inflate a new View when the convertView
				// supplied by ListView is null.
				if (convertView == null) {
					convertView = m_Inflater.inflate(R.layout.list_item_contact_email, parent, false);
					// Creates a ViewHolder and store references to the child
					// views we want to bind data to.
					holder = new ViewHolder();
					holder.tvName = (TextView) convertView.findViewById(R.id.label_left_up);
					holder.tvLabel = (TextView) convertView.findViewById(R.id.label_left_down);
					holder.tvValue = (TextView) convertView.findViewById(R.id.label_right_down);
					// Bind the data efficiently with the holder.
					convertView.setTag(holder);
					convertView.setOnClickListener(m_valueClickListener);
					
				} else {
					// Get the ViewHolder back to get fast access to the TextViews.
					holder = (ViewHolder) convertView.getTag();
				}
				
				// Rebound on every call, because a recycled row may have shown a different
				// contact.
				holder.tag = c;

				// Fill the row with the item's content
				if(c!=null && holder != null){
					
					if (holder.tvName != null) {
						String croppedContactName = UtilityManager.getInstance().cropRightUIString(c.getName().toString(), 28);
						holder.tvName.setText(croppedContactName);
					}
					
					// A non-empty phone UI string selects the phone label and number; otherwise
					// the row shows the e-mail type and address.
					if(c.getPhone().toUIString().length() > 0){
						if (holder.tvLabel != null) {
							String croppedPhoneNum = UtilityManager.getInstance().cropRightUIString(c.getPhone().getLabel());
							holder.tvLabel.setText(croppedPhoneNum + " ");
						}

						if (holder.tvValue != null) {
							String croppedPhoneNum = UtilityManager.getInstance().cropRightUIString(c.getPhone().getNumber(), 25);
							holder.tvValue.setText(croppedPhoneNum);
						}
					}else{
						if (holder.tvLabel != null) {
							String croppedEmailType = UtilityManager.getInstance().cropRightUIString(c.getEmail().getType());
							holder.tvLabel.setText(croppedEmailType + " ");
						}

						if (holder.tvValue != null) {
							String croppedEmailAddr = UtilityManager.getInstance().cropRightUIString(c.getEmail().getAddress(), 25);
							holder.tvValue.setText(croppedEmailAddr);
						}						
					}
				}
				
				return convertView;
			}
	}

	/**
	 * Two-line rows of a name and one value: the phone UI string when the phone is a valid number,
	 * else the e-mail address when it is not null. onRequestPermissionsResult uses this adapter
	 * for mixed mode.
	 */
	public static class SimpleDisplayNameSetCustomAdapter extends SimpleSetCustomAdapter {

		public SimpleDisplayNameSetCustomAdapter(AddContactsActivity context,
												 TreeSet<Contact> source) {
			super(context, source);

		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contact c = (Contact) getItem(position);
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no
			// need to re-inflate it. We only inflate a new View when the convertView
			// supplied by ListView is null.
			if (convertView == null) {
				// This layout has two text fields; tvLabel stays null, so only the name and the
				// value are filled.
				convertView = m_Inflater.inflate(R.layout.list_item_very_simple, parent, false);
				// Creates a ViewHolder and store references to the two children
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.label_left);
				holder.tvValue = (TextView) convertView.findViewById(R.id.label_left2);
				// Bind the data efficiently with the holder.
				convertView.setTag(holder);
				convertView.setOnClickListener(m_valueClickListener);

			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
				if (holder.tvName != null) {
					String croppedContactName = UtilityManager.getInstance()
							.cropRightUIString(c.getName().toString(), 28);
					holder.tvName.setText(croppedContactName);
				}

				if (holder.tvValue != null) {
					if(c.getPhone()!= null && c.getPhone().isValidNumber()){
						holder.tvValue.setText(
								c.getPhone().toUIString());
					}else{
						if (c.getEmail().getAddress() != null)
							holder.tvValue.setText(c.getEmail().getAddress());
						}
				}
			}

			holder.tag = c;

			// Fill the row with the item's content
			if (c != null && holder != null) {
				if (holder.tvName != null) {
					String croppedContactName = UtilityManager.getInstance().cropRightUIString(c.getName().toString(), 28);
					holder.tvName.setText(croppedContactName);
				}

				if (holder.tvValue != null) {

					// The phone takes precedence; a null or invalid phone falls back to the e-mail
					// address, and when that is null the row keeps its previous text.
					if (c.getPhone() != null && c.getPhone().isValidNumber()) {
						holder.tvValue.setText(c.getPhone().toUIString());

					} else {
						if (c.getEmail().getAddress() != null)
							holder.tvValue.setText(c.getEmail().getAddress());
					}
				}
			}

			return convertView;
		}
	}

	/**
	 * Phone-mode rows always show the phone label and number, never an e-mail, whichever values
	 * the contact has.
	 */
	public static class SimplePhonesSetCustomAdapter extends SimpleSetCustomAdapter {

		public SimplePhonesSetCustomAdapter(AddContactsActivity context,
				TreeSet<Contact> setSource) {
			super(context, setSource);
		}
		
	
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Contact c = (Contact) getItem(position);
			ViewHolder holder;
			// When convertView is not null, we can reuse it directly, there is no
			// need to reinflate it. We only inflate a new View when the convertView
			// supplied by ListView is null.
			if (convertView == null) {
				convertView = m_Inflater.inflate(R.layout.list_item_contact_email, parent, false);
				// Creates a ViewHolder and store references to the child
				// views we want to bind data to.
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.label_left_up);
				holder.tvLabel = (TextView) convertView.findViewById(R.id.label_left_down);
				holder.tvValue = (TextView) convertView.findViewById(R.id.label_right_down);
				// Bind the data efficiently with the holder.
				convertView.setTag(holder);
				convertView.setOnClickListener(m_valueClickListener);
				
			} else {
				// Get the ViewHolder back to get fast access to the TextViews.
				holder = (ViewHolder) convertView.getTag();
			}
			
			holder.tag = c;

			// Fill the row with the item's content
			if(c!=null && holder != null){
				
				if (holder.tvName != null) {
					String croppedContactName = UtilityManager.getInstance().cropRightUIString(c.getName().toString(), 28);
					holder.tvName.setText(croppedContactName);
				}
				
				if (holder.tvLabel != null) {
					String croppedPhoneNum = UtilityManager.getInstance().cropRightUIString(c.getPhone().getLabel());
					holder.tvLabel.setText(croppedPhoneNum + " ");
				}

				if (holder.tvValue != null) {
					String croppedPhoneNum = UtilityManager.getInstance().cropRightUIString(c.getPhone().getNumber(), 25);
					holder.tvValue.setText(croppedPhoneNum);
				}
			}
			
			
			return convertView;
		}
	}
	
	public void updateInputView(Contact contact){
		String currentText = m_edInput.getText().toString();
		int lastCommaIndex = currentText.lastIndexOf(",");
		String oldText = new String();
		// A comma at index 0 is not used as a cut point, so in that case the whole text is
		// replaced.
		if(lastCommaIndex > 0){
			oldText = currentText.substring(0, (lastCommaIndex+1));
		}
		String delimiter = new String();
		// A space separates the new entry from the comma of the kept text; an empty start needs
		// none.
		if(oldText.length() > 0){
			delimiter = " ";
		}
		String newContactString = new String();
		// The value the entry is written with: the dial string, or the e-mail address set below.
		String newContactValue = contact.getPhone().toDialString();
		switch(m_mode){
			case PhoneMode:
			{
				// Phone mode writes a bare "dial string, " for a nameless contact and "Name <dial
				// string>, " otherwise; commas inside names are removed so they cannot split the
				// entry.
				if(contact.getName().isEmpty()){
					newContactString = (delimiter + contact.getPhone().toDialString() + ", ");
				}else{
					newContactString = (delimiter + contact.getName().toString().replace(",", "") + " <" + contact.getPhone().toDialString() + ">, ");
				}
				break;
			}
			case MixedMode:
			{
				// Mixed mode writes the phone when the contact has a displayable one, otherwise
				// the e-mail address, and the duplicate test uses the same value.
				if( contact.getPhone().toUIString().length() > 0) {
                    newContactString = (delimiter + contact.getName().toString().replace(",", "") + " <" + contact.getPhone().toDialString() + ">, ");
                }else{
                    newContactValue = contact.getEmail().getAddress();
                    newContactString = (delimiter + contact.getName().toString().replace(",", "") + " <" + contact.getEmail().getAddress() + ">, ");
                }
				break;
			}
			default:
			{
				newContactValue = contact.getEmail().getAddress();
				newContactString = (delimiter + contact.getName().toString().replace(",", "") + " <" + contact.getEmail().getAddress() + ">, ");
				break;
			}
		}
		
		// The entry counts as already present when the kept text contains both the contact's name
		// and the value the entry is written with. The text is then cut back to the prefix.
		if(oldText.contains(contact.getName().toString()) && oldText.contains(newContactValue)){
			m_edInput.setText(oldText);
			showDuplicateError();
		}else{
			SpannableStringBuilder newText = new SpannableStringBuilder(oldText + newContactString);
		    // The contact object is attached as a span over the new entry, from its leading
		    // delimiter up to but not including the final space; EXCLUSIVE_EXCLUSIVE keeps text
		    // typed at either edge outside the span.
		    newText.setSpan(contact, oldText.length(), newText.length()-1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		    m_lastAddedContact = contact;
		    m_edInput.setText(newText);
			m_edInput.setSelection(newText.length());
		}
		// Restores m_mode from the intent, undoing a switch made by the mixed-mode chooser.
		setMode();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		//get path segment of chosen contact 
		if(requestCode == REQUEST_CONTACT){
			if ((resultCode == RESULT_OK) && (data != null)) {
				Uri contactData = data.getData();
				String mLookupKey = contactData.getLastPathSegment(); 
				Contact con = null;
				switch(m_mode){
					case PhoneMode:
					{
						con = UtilityManager.getInstance().getContactByIdWithPhones(mLookupKey);
						break;
					}
					case MixedMode:
					{
						con = UtilityManager.getInstance().getContactByIdWithPhonesAndMails(mLookupKey);
						break;
					}
					default:
					{
						con = UtilityManager.getInstance().getContactByIdWithMails(mLookupKey);
						break;
					}
				}
				
				// valuesSize counts the values that fit the mode: none asks the user to pick
				// again, one is added directly, and more ask which one to use.
				if(con != null){
					int valuesSize;
					switch(m_mode){
						case PhoneMode:
						{
							valuesSize = con.getPhones().size();
							break;
						}
						case MixedMode:
						{
							// In mixed mode with more than one value, a chooser lists "label :
							// value" lines, phones first and then e-mails, skipping null values.
							// After it is shown, the switch below still runs its default branch,
							// where handleMultipleElements only stores the contact.
							valuesSize = con.getPhones().size() + con.getEmails().size();
							if(valuesSize > 1){
								
								final Contact newCon = con;
								Vector<Phone> phones = con.getPhones();
								Vector<Email> emails = con.getEmails();
								
								Vector<String> phonesStr = new Vector<>();
								for(Phone p: phones){
									if(p.toUIString() != null){
										phonesStr.add(p.getLabel() + " : " + p.toUIString());
									}
								}
								for(Email e: emails){
									if(e.getAddress() != null){
										phonesStr.add(e.getType() + " : " + e.getAddress());
									}
								}
								
								final CharSequence[] array = phonesStr.toArray(new CharSequence[phonesStr.size()]);
																
	
	
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setTitle(con.getDisplayName());
								builder.setItems(array,new DialogInterface.OnClickListener() {

									public void onClick(DialogInterface dialog, int which) {
									    // The 'which' argument contains the index position
									    // of the selected item
										Log.d("mm.*.debug", "an item was tapped: " +which);

									      CharSequence item = array[which];


					                      Log.d("mm.*.debug", "an item was tapped: " +item);

									      if(item.toString().contains("@")){
									    	  newCon.setEmail(new Email(item.toString().substring(0, item.toString().indexOf(":")-1),item.toString().substring(item.toString().indexOf(":")+2)));
												// The mode is switched so handleOneElementSelected
												// takes the email or phone path. updateInputView,
												// or a cancelled phone verification, later
												// restores it through setMode.
												m_mode = Modes.EmailMode;
										  }else{
											  // The phone is rebuilt from its label and displayed
											  // number with an empty country code; in PhoneMode,
											  // handleOneElementSelected sends it to verification.
											  newCon.setPhone(new Phone(item.toString().substring(0, item.toString().indexOf(":")-1),new String(),item.toString().substring(item.toString().indexOf(":")+2)));
												m_mode = Modes.PhoneMode;

										  }

										  handleOneElementSelected(newCon);

									}
								});
								builder.show();
							}
							break;
						}
						default:
						{
							valuesSize = con.getEmails().size();
							break;
						}
					}
					
					switch(valuesSize){
						case 0:
						{
							handleLackOfElement();
							break;
						}
						case 1:
						{
							handleOneElementSelected(con);
							break;
						}
						default:
						{
							handleMultipleElements(con);
							break;
						}
					}
				}
			}
		}
		
		// ContactInfoActivity returns the chosen address with its type and the contact name; a
		// single-value contact is built from them and added as if the contact had only that
		// address.
		if(requestCode == REQUEST_EMAIL){
			if ((resultCode == RESULT_OK) && (data != null)) {
				//get selected email
				String contactName = data.getStringExtra("com.rendavo.android.mobileassistant.contactname");
				Name name = new Name(contactName, new String());

				String emailType = data.getStringExtra("com.rendavo.android.mobileassistant.contactemailtype");
				String emailAddress = data.getStringExtra("com.rendavo.android.mobileassistant.contactemailaddress");
				Email email = new Email(emailType, emailAddress);
				Contact con = new Contact();
				con.setEmail(email);
				con.setName(name);
				//handle changes as if only 1 value was provided for contact
				handleOneElementSelected(con);
			}
		}
		
		// Same as the e-mail case, for the phone chosen in ContactInfoActivity; phone mode then
		// sends it on to verification.
		if(requestCode == REQUEST_PHONE){
			if ((resultCode == RESULT_OK) && (data != null)) {
				//get selected phone
				String contactName = data.getStringExtra("com.rendavo.android.mobileassistant.contactname");
				Name name = new Name(contactName, new String());

				String phoneType = data.getStringExtra("com.rendavo.android.mobileassistant.contactphonetype");
				String phoneNumber = data.getStringExtra("com.rendavo.android.mobileassistant.contactphonenumber");
				Phone phone = new Phone(phoneType, new String(), phoneNumber);
				Contact con = new Contact();
				con.setPhone(phone);
				con.setName(name);
				//handle changes as if only 1 value was provided for contact
				handleOneElementSelected(con);
			}
		}
			
		// PhoneVerificationActivity returns a name, a country code and a number, stored with the
		// type "other". The contact goes to updateInputView directly, because
		// handleOneElementSelected would start verification again in phone mode.
		if(requestCode == REQUEST_VERIFY_PHONE){
			if ((resultCode == RESULT_OK) && (data != null)) {
				//get selected phone
				String contactName = data.getStringExtra("com.rendavo.android.mobileassistant.contactname");
				Name name = new Name(contactName, new String());

				String countryCode = data.getStringExtra("com.rendavo.android.mobileassistant.countrycode");
				String phoneType = new String("other");
				String phoneNumber = data.getStringExtra("com.rendavo.android.mobileassistant.phonenumber");
				Phone phone = new Phone(phoneType, countryCode, phoneNumber);
				Contact con = new Contact();
				con.setPhone(phone);
				con.setName(name);
				//handle changes as if only 1 value was provided for contact
				m_lastSearchStr = "";
				updateInputView(con);
			}else{
				// A cancelled verification also restores m_mode, which the mixed-mode chooser
				// switched to phone mode.
				setMode();
			}
		}
	}
	
	/**
	 * Stores the contact with UtilityManager so ContactInfoActivity can offer its values. Phone
	 * mode opens it with PHONE_MODE for REQUEST_PHONE, and e-mail mode without the extra for
	 * REQUEST_EMAIL. Mixed mode only stores the contact, since its chooser dialog is shown by
	 * onActivityResult.
	 */
	private void handleMultipleElements(Contact con) {
		UtilityManager.getInstance().setContactToPass(con);

		Intent intent;
		switch(m_mode){
			case MixedMode:
				//No multiple mode for mixed.
				break;
			case PhoneMode:
			{
				intent = new Intent(AddContactsActivity.this, ContactInfoActivity.class);
				intent.putExtra(MODE_INTENT_EXTRA, PHONE_MODE);
				startActivityForResult(intent, REQUEST_PHONE);
				break;
			}
			 default:
			 {
				intent = new Intent(AddContactsActivity.this, ContactInfoActivity.class);
				startActivityForResult(intent, REQUEST_EMAIL);
				break;
			}
		}
	}

	/**
	 * In phone mode, a contact whose primary number is empty takes its first listed phone and is
	 * sent to PhoneVerificationActivity in mode 1 with name, label and number; the result returns
	 * under REQUEST_VERIFY_PHONE. Mixed mode fills an empty phone and e-mail from the first listed
	 * ones and falls through to the e-mail path, which writes the entry at once. A null contact is
	 * ignored.
	 */
	private void handleOneElementSelected(Contact con) {
		if(con != null){
			switch(m_mode){
				case PhoneMode:
					if(con.getPhone().getNumber().equals("") && con.getPhones().size() > 0){
						con.setPhone(con.getPhones().get(0));
					}
					Intent intent = new Intent();
				 	intent.putExtra("com.rendavo.android.mobileassistant.contactname", con.getName().toString());
				 	intent.putExtra("com.rendavo.android.mobileassistant.contactphonetype", con.getPhone().getLabel());
				 	intent.putExtra("com.rendavo.android.mobileassistant.contactphonenumber", con.getPhone().getNumber());
				 	intent.putExtra("com.rendavo.android.mobileassistant.phone_verification_mode", 1);
				 	intent.setClass(this, PhoneVerificationActivity.class);
				 	startActivityForResult(intent, REQUEST_VERIFY_PHONE);
	                break;
				case MixedMode:
					if(con.getPhone().getNumber().equals("") && con.getPhones().size() > 0){
						con.setPhone(con.getPhones().get(0));
					}
					if(con.getEmail().getAddress().equals("") && con.getEmails().size() > 0){
						con.setEmail(con.getEmails().get(0));
					}
					//no break here, as if m_mode == EmailMode
				default:
				{
					if(con.getEmail().getAddress().equals("") && con.getEmails().size() > 0){
						con.setEmail(con.getEmails().get(0));
					}
					// Emptied so that deleting this entry's trailing comma later puts back no
					// search text.
					m_lastSearchStr = "";
					updateInputView(con);
					break;
				}
			}
		}
	}

	/**
	 * Asks whether to pick again when the contact has no value for the mode; Yes reopens the
	 * picker, and No just closes the dialog.
	 */
	private void handleLackOfElement() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch(m_mode){
			case MixedMode:{
				builder.setMessage("There are no phone numbers or emails for the selected contact. Do you want to pick a contact again?");
				break;
			}
			case PhoneMode:{
				builder.setMessage("There are no phone numbers for the selected contact. Do you want to pick a contact again?");
				break;
			}
			default:{
				builder.setMessage("There are no emails for the selected contact. Do you want to pick a contact again?");
				break;
			}
		}
		builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				callContactPicker();
			}
		});
		builder.setNegativeButton(R.string.txtNo,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
		
	}

	/**
	 * Verification mode 0 with no number prefilled, so the user types one; the result arrives
	 * under REQUEST_VERIFY_PHONE.
	 */
	private void callManualEntry() {
	 	Intent intent = new Intent();
	 	intent.setClass(this, PhoneVerificationActivity.class);
	 	intent.putExtra("com.rendavo.android.mobileassistant.phone_verification_mode", 0);
	 	startActivityForResult(intent, REQUEST_VERIFY_PHONE);
	}
	
	/**
	 * Validates the text after the last comma for the current mode; mixed mode accepts either a
	 * number or an e-mail. A valid entry gets ", " appended and true is returned. An empty tail
	 * returns false and changes nothing; an invalid one returns false and is cut off only if
	 * removeInvalidEntry is set.
	 */
	private boolean finishInput(boolean removeInvalidEntry){
		try{
			String addedValue = m_edInput.getText().toString();
			// split drops trailing empty strings, so for a field holding only commas the array is
			// empty, the index below throws, and the catch returns false.
			String[] newContactsStr = addedValue.split(",");
			String newContactInput = newContactsStr[newContactsStr.length-1].trim();
			if(newContactInput.length() > 0){
				boolean valid = false;
				switch(m_mode){
					case PhoneMode:
						//input for numbers
						valid = validatePhone(newContactInput);
						break;
					case MixedMode:
						valid = validatePhone(newContactInput) || validateEmail(newContactInput);
						break;
					default:
						//input for emails
						valid = validateEmail(newContactInput);		
						break;
				}
				
				//If valid
				if(valid){
					// setText fires the watcher; with only a space after the last comma, the next
					// search runs with an empty term.
					m_edInput.setText(m_edInput.getText().toString() + ", ");
					m_edInput.setSelection(m_edInput.getText().toString().length());
				}else{
					//if requested and invalid
					// --> remove invalid entry
					if(removeInvalidEntry){
						int lastComma = addedValue.lastIndexOf(',');
						String preserveString = new String();
						if(lastComma != -1){
							preserveString = addedValue.substring(0, lastComma) + ", ";
							m_edInput.setText(preserveString);
							m_edInput.setSelection(m_edInput.getText().toString().length());
						}else if(lastComma == -1 && addedValue.length() > 0){
							m_edInput.setText(new String());
							int position = m_edInput.getText().toString().length();
							m_edInput.setSelection(position);
						}
					}
					//Invalid entry SHOULD be left for user input edit
				}
				return valid;
			}
					
		    return false;
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;

	}

	/**
	 * Rebuilds m_contacts from the field for e-mail mode, creating it with the e-mail comparator
	 * when it is null or empty. Each comma-separated entry is either "Name <address>" or a bare
	 * address. The first invalid address shows an alert, which empties m_contacts, and ends
	 * parsing with false.
	 */
	private boolean parseEmails(){
		if(m_contacts != null && m_contacts.size() > 0){
			m_contacts.clear();
		}else{
		    m_contacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
		}
	
		String addedEmails = m_edInput.getText().toString().trim();
		String[] emails = addedEmails.split(",");
		boolean result = true;
		boolean addResult = true;
		for(int i=0;i<emails.length;++i){
			String emailString = emails[i].trim();
			String displayName = new String();

			int firstBracket = emailString.indexOf("<");
			int secondBracket = emailString.lastIndexOf(">");
			if(firstBracket >= 0 && secondBracket >= 0){
				// The address is the text between the first '<' and the last '>'; the name is
				// whatever precedes '<', trimmed.
				String address = emailString.substring(firstBracket+1, secondBracket);
				if(validateEmail(address)){
					if(firstBracket >= 0){
						displayName = emailString.substring(0, firstBracket).trim();
						Name name = new Name(displayName, new String());
						Email email = new Email(new String(), address);
						Contact contact = new Contact(name, new Phone(), email);
						addResult = m_contacts.add(contact);
					}
				}else{
					showWrongEmail(address);
					result = false;
					break;
				}
			}else{
				if(validateEmail(emailString)){
					Name name = new Name();
					Email email = new Email(new String(), emailString);
					Contact contact = new Contact(name, new Phone(), email);
					addResult = m_contacts.add(contact);
				}else{
					showWrongEmail(emailString);
					result = false;
					break;
				}
			}
		}
		// addResult is overwritten by each add, so the flag reflects whether the last added
		// contact was already in the set.
		if(!addResult){
			m_hasDuplicates = true;
		}else{
			m_hasDuplicates = false;
		}
		return result;
	}
	
	/**
	 * Same scheme as parseEmails for phone mode, using validatePhone and
	 * getPhoneFromFormattedString. A bracketed entry is added only when text precedes '<', so
	 * "<5551234>" passes validation but adds nothing.
	 */
	private boolean parsePhones(){
		// m_contacts is reused rather than recreated, so the comparator set up for the mode stays
		// in force.
		m_contacts.clear();
	
		String addedPhones = m_edInput.getText().toString().trim();
		String[] phoneStrings = addedPhones.split(",");
		boolean result = true;
		boolean addResult = true;
		for(int i=0;i<phoneStrings.length;++i){
			String phoneString = phoneStrings[i].trim();
			String displayName = new String();
	
			int firstBracket = phoneString.indexOf("<");
			int secondBracket = phoneString.lastIndexOf(">");
			if(firstBracket >= 0 && secondBracket >= 0){
				String phone = phoneString.substring(firstBracket+1, secondBracket);
				if(validatePhone(phone)){
					if(firstBracket > 0){
						displayName = phoneString.substring(0, firstBracket).trim();
						Name name = new Name(displayName, new String());
						Phone value = UtilityManager.getInstance().getPhoneFromFormattedString(phone);
						Contact contact = new Contact(name, value, new Email());
						addResult = m_contacts.add(contact);
					}
				}else{
					showWrongPhone(phone);
					result = false;
					break;
				}
			}else{
				if(validatePhone(phoneString)){
					Name name = new Name();
					Phone value = UtilityManager.getInstance().getPhoneFromFormattedString(phoneString);
					Contact contact = new Contact(name, value, new Email());
					addResult = m_contacts.add(contact);
				}else{
					showWrongPhone(phoneString);
					result = false;
					break;
				}
			}
		}
		if(!addResult){
			m_hasDuplicates = true;
		}else{
			m_hasDuplicates = false;
		}
		return result;
	}
	
	/**
	 * Each entry may be a phone number, an email, or a name. Angle brackets are unwrapped, with
	 * or without a name before them.
	 */
	private boolean parseMixedMode(){
		m_contacts.clear();
	
		String addedPhones = m_edInput.getText().toString().trim();
		String[] phoneStrings = addedPhones.split(",");
		boolean result = true;
		boolean addResult = true;
		for(int i=0;i<phoneStrings.length;++i){
			Contact inputContact = new Contact();
			String phoneString = phoneStrings[i].trim();
	
			int firstBracket = phoneString.indexOf("<");
			int secondBracket = phoneString.lastIndexOf(">");
			// Brackets are unwrapped and the name before them is not kept; the inner value is then
			// tried as a phone, then an e-mail, and finally a contact name.
			if(firstBracket >= 0 && secondBracket > 0){
				String fullString = phoneString.substring(firstBracket+1, secondBracket);
				phoneString = fullString;
			}

			if(validatePhone(phoneString)){
				Phone phone = new Phone();
				phone.setNumber(phoneString);
				inputContact.setPhone(phone);
			}else{
				if(validateEmail(phoneString)){
					Email email = new Email();
						email.setAddress(phoneString);
					inputContact.setEmail(email);
				}else{
					// A name lookup adds every matching contact and skips the single add below;
					// addAll reports true when at least one of them was new.
					ArrayList<Contact> nameContacts = UtilityManager.getInstance().getContactsByName(phoneString, true);
					if(!nameContacts.isEmpty()){
						addResult = m_contacts.addAll(nameContacts);
						continue;
					}else{
						showWrongEntry(phoneString);
						result = false;
						break;
					}
				}
			}
				
			addResult = m_contacts.add(inputContact);
		}
		if(!addResult){
			m_hasDuplicates = true;
		}else{
			m_hasDuplicates = false;
		}
		return result;
	}

	/**
	 * Strips '-', '(', ')', '+' and spaces, then requires the rest to parse as a long. "+1 (555)
	 * 123-4567" becomes "15551234567" and passes; "555.1234", an empty string, and digit strings
	 * beyond the range of a long fail.
	 */
	private boolean validatePhone(String newPhone) {
		newPhone = newPhone.replaceAll("\\-", "");
		newPhone = newPhone.replaceAll("\\(", "");
		newPhone = newPhone.replaceAll("\\)", "");
		newPhone = newPhone.replaceAll("\\+", "");
		newPhone = newPhone.replaceAll(" ", "");

		boolean valid = false;
		try{
			Long.parseLong(newPhone);
			valid = true;
		}catch (NumberFormatException e) {
			valid = false;
		}
		return valid;
	}

	/**
	 * Clears m_contacts so a failed parse leaves nothing to pass on, then shows the rejected entry
	 * in an alert.
	 */
	private void showWrongEntry(String wrongEntry) {
		m_contacts.clear();
		String errorMessage = getString(R.string.invalidEntry, wrongEntry);
		AlertMessage alert = new AlertMessage(this,
				getString(R.string.recipientError),
				errorMessage, getString(R.string.BTNok));
		alert.showAlert();
	}

	private void showWrongPhone(String wrongPhone) {
		m_contacts.clear();
		String errorMessage = getString(R.string.invalidPhone, wrongPhone);
		AlertMessage alert = new AlertMessage(this,
				getString(R.string.recipientError),
				errorMessage, getString(R.string.BTNok));
		alert.showAlert();
	}

	/**
	 * Unlike the other alerts, this one leaves m_contacts as it is.
	 */
	private void showDuplicateError() {
		String errorMessage = getString(R.string.contactAlreadyAdded);
		AlertMessage alert = new AlertMessage(this,
				getString(R.string.recipientError),
				errorMessage, getString(R.string.BTNok));
		alert.showAlert();
	}

	
	/**
	 * Offers to pick a contact or to verify the trailing number now; Verify Now opens
	 * PhoneVerificationActivity in mode 0 with the number prefilled. m_contacts is emptied, so
	 * nothing parsed so far is kept.
	 */
	private void showNoContacts(final String lastNumber) {
		m_contacts.clear();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.confirmNumber, lastNumber));
		builder.setPositiveButton(getString(R.string.ADDINVITEEselectContactButton), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				callContactPicker();
				dialog.dismiss();
			}
		});
		builder.setNegativeButton("Verify Now",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
										int id) {
						Intent intent = new Intent();
						intent.setClass(AddContactsActivity.this, PhoneVerificationActivity.class);
						intent.putExtra("com.rendavo.android.mobileassistant.phone_verification_mode", 0);
						intent.putExtra("com.rendavo.android.mobileassistant.contactphonenumber", lastNumber);
						startActivityForResult(intent, REQUEST_VERIFY_PHONE);
						dialog.dismiss();
					}
				});
		builder.show();
	}
	
	private void showWrongEmail(String wrongEmail) {
		m_contacts.clear();
		String errorMessage = getString(R.string.emailInvalid, wrongEmail);
		AlertMessage alert = new AlertMessage(this,
				getString(R.string.recipientError),
				errorMessage, getString(R.string.BTNok));
		alert.showAlert();
	}
	
	/**
	 * True when the second-to-last character is a comma, that is, when the text ends in the ", "
	 * written after each entry: "555, " has ',' at index 3 of 5.
	 */
	private boolean validateLastPhoneEntry() {
		boolean result = false;
		String valuesListString = m_edInput.getText().toString();
		
		if(valuesListString.length() >= 2 && valuesListString.charAt(valuesListString.length()-2) == ','){
			result = true;
		}
		return result;
	}
	
	/**
	 * Returns the tail after the last comma with all spaces removed, so "Ann <555>, 123 4" gives
	 * "1234"; without a comma, the whole text is returned unchanged.
	 */
	private String getLastPhoneEntered() {
		String valuesListString = m_edInput.getText().toString();
		if(valuesListString.lastIndexOf(",") >= 0){
			valuesListString = valuesListString.substring(valuesListString.lastIndexOf(",")+1, valuesListString.length());
			valuesListString = valuesListString.replace(" ", "");
		}
		return valuesListString;
	}

	private boolean validateEmail(String email) {
		return m_emailValidator.validate(email);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		// Code 6 is the one used by every READ_CONTACTS request here. Granted and denied,
		// including a cancelled request with empty arrays, build the list the same way; in this
		// path, mixed mode gets the two-line SimpleDisplayNameSetCustomAdapter.
		switch (requestCode) {
			case 6: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setMode();
					switch (m_mode){
						case PhoneMode:
						{
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							m_adapter = new SimplePhonesSetCustomAdapter(
									AddContactsActivity.this,
									UtilityManager.getInstance().getNativeContactsSetForPhones(new String(), false));
							m_contacts = new TreeSet<Contact>(new ContactComparatorPhonesIncluded());
							break;
						}
						case MixedMode:
						{
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							m_adapter = new SimpleDisplayNameSetCustomAdapter(
									AddContactsActivity.this,
									UtilityManager.getInstance().getNativeContactsSetPhonesAndMails(new String(), false));
							m_contacts = new TreeSet<Contact>(new ContactComparatorFull());
							break;
						}
						default:
						{
							m_adapter = new SimpleSetCustomAdapter(
									AddContactsActivity.this,
									UtilityManager.getInstance().getNativeContactsSetForMails(new String(), false));
							m_contacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
							break;
						}
					}
					m_listView = (ListView)findViewById(R.id.contacts_list);
					m_listView.setAdapter(m_adapter);
					loadValues();
				}else{
					setMode();
					switch (m_mode){
						case PhoneMode:
						{
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							m_adapter = new SimplePhonesSetCustomAdapter(
									AddContactsActivity.this,
									UtilityManager.getInstance().getNativeContactsSetForPhones(new String(), false));
							m_contacts = new TreeSet<Contact>(new ContactComparatorPhonesIncluded());
							break;
						}
						case MixedMode:
						{
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							m_adapter = new SimpleDisplayNameSetCustomAdapter(
									AddContactsActivity.this,
									UtilityManager.getInstance().getNativeContactsSetPhonesAndMails(new String(), false));
							m_contacts = new TreeSet<Contact>(new ContactComparatorFull());
							break;
						}
						default:
						{
							m_adapter = new SimpleSetCustomAdapter(
									AddContactsActivity.this,
									UtilityManager.getInstance().getNativeContactsSetForMails(new String(), false));
							m_contacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
							break;
						}
					}
					m_listView = (ListView)findViewById(R.id.contacts_list);
					m_listView.setAdapter(m_adapter);
					loadValues();
				}
				break;

			}

		}
	}

}
