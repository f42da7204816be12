/*
 * Collects a meeting's title, start, duration, repeat rule, invitees, dial-in numbers, calendar
 * and notes. It then creates, edits or deletes the meeting and hands an invitation email with an
 * .ics attachment to the system share chooser. onCreate binds each row to a picker screen started
 * with startActivityForResult; onActivityResult copies the returned values into the m_ fields and
 * refreshes the labels. onResume runs handleIntent once to load the intent extras and, when the
 * instance ID resolves to an existing event, that meeting's values. The Done listener validates
 * the form, then saves an existing meeting on a worker thread (the whole series, or one occurrence
 * split off as a new meeting) or inserts a new event and its attendees through CalendarContract.
 * Worker threads post back to m_handle, where sendEmails builds the message and picks a request
 * code whose result leads to a second email for removed invitees or back to the home or calendar
 * tab.
 */
package com.rendavo.android.mobileassistant;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.models.CalendarEvent;
import com.rendavo.android.mobileassistant.models.CalendarManager;
import com.rendavo.android.mobileassistant.models.CalendarObject;
import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.ContactComparatorEmailOnly;
import com.rendavo.android.mobileassistant.models.Email;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobileassistant.models.LabelValueObject;
import com.rendavo.android.mobileassistant.models.Meeting;
import com.rendavo.android.mobileassistant.models.MeetingEmailTemplateManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.SimpleDate;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobileassistant.models.validation.BrandManager;
import com.rendavo.android.mobileassistant.models.validation.EmailTemplateManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Transp;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.model.property.Url;
import net.fortuna.ical4j.model.property.Version;
import net.fortuna.ical4j.model.property.XProperty;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Clazz;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;

/**
 * UI screen used to add or edit meetings
 */
public class AddMeetingActivity extends PassProtectedActivity {

	/**
	 * Intent extra holding a day string that handleIntent parses with SimpleDate to seed a new
	 * meeting's start; only year, month and day are taken from it, and the time of day stays the
	 * current one.
	 */
	public static final String SELECTED_DAY_EXTRA = "com.rendavo.android.mobilemeet.selected_day_extra";
    /**
     * Request codes for startActivityForResult. onActivityResult tests each one in its own if, so
     * the values must stay distinct. The REQUEST_EMAIL_* codes tag the chooser launched by
     * sendEmails and decide where the screen goes once the email step returns.
     */
    public static final int REQUEST_REPEAT = 1000;
    public static final int REQUEST_DATE_TIME = 1001;
    private static final int REQUEST_PASSCODE = 1002;
    private static final int REQUEST_NOTES = 1003;
    private static final int REQUEST_PRIMARY_DIAL_IN_NUMBER = 1004;
    private static final int REQUEST_ADDITIONAL_DIAL_IN_NUMBER = 1005;
    private static final int REQUEST_BILLING_REFERENCE = 1006;
    private static final int REQUEST_CONTACTS = 1007;
    private static final int REQUEST_EMAIL_SEND_ADD = 1008;
    private static final int REQUEST_EMAIL_SEND_EDIT = 1009;
    private static final int REQUEST_EMAIL_SEND_REMOVED_CONTACTS = 1010;
    private static final int REQUEST_LAUNCH_URL = 1011;
    private static final int REQUEST_EMAIL_SEND_DELETE = 1012;
    public static final int REQUEST_CALENDAR = 1013;
    private static final int REQUEST_DIAL_IN_NUMBER_LIST = 1014;
    public static final String ICS_DESCRIPTION_NEWLINE = "=0D=0A";

    /**
     * Placeholders in the raw text templates loaded by the prepareEmailBody* methods.
     * String.replace swaps every occurrence, and a placeholder missing from a template is simply
     * left unmatched.
     */
    public static final String BODY_DIALIN_PROMPT = "#BODY_DIALIN_PROMPT#";
    public static final String BODY_NOTES = "#BODY_NOTES#";
    public static final String BODY_USERNAME = "#BODY_USERNAME#";
    public static final String BODY_ACCOUNTNAME = "#BODY_ACCOUNTNAME#";
    public static final String BODY_ORGANIZER = "#BODY_ORGANIZER#";
    public static final String BODY_START = "#BODY_START#";
    public static final String BODY_TIME_TIMEZONE = "#BODY_TIME_TIMEZONE#";
    public static final String BODY_TITLE = "#BODY_TITLE#";
    public static final String BODY_PRIMARY_DIALINNUMBER = "#BODY_PRIMARY_DIALINNUMBER#";
    public static final String BODY_ADDITIONAL_DIALINNUMBER = "#BODY_ADDITIONAL_DIALINNUMBER#";
    public static final String BODY_CONFERENCECODE = "#BODY_CONFERENCECODE#";
    public static final String BODY_DIALINNUMBER_LIST = "#BODY_DIALINNUMBER_LIST#";
    public static final String BODY_DURATION = "#BODY_DURATION#";
    /**
     * Tokens in the template built by MeetingEmailTemplateManager, filled in getEmailTemplate. The
     * primary token takes the account's dial-in number first, then the toll-free number, then the
     * toll number.
     */
    public static final String BODY_PRIMARY_DIALINNUMBER_TEMPLATES = "%SPH1";
    public static final String BODY_ADDITIONAL_DIALINNUMBER_TEMPLATES = "%SPH2";
    public static final String BODY_LAST_NAME_TEMPLATES = "%RL";
    public static final String BODY_FIRST_NAME_TEMPLATES = "%RF";
    
    /**
     * Placeholders in the fallback description built by prepareMeetingDescription. Each carries a
     * closing '#', so "#VEVENT_LAUNCH_URL#" is not a substring of "#VEVENT_LAUNCH_URL_PARAMS#",
     * and replacing the plain URL first leaves the params token intact for its own value.
     */
    public static final String VEVENT_DIALIN_PROMPT = "#VEVENT_DIALIN_PROMPT#";
    public static final String VEVENT_NOTES = "#VEVENT_NOTES#";
    public static final String VEVENT_USERNAME = "#VEVENT_USERNAME#";
    public static final String VEVENT_ACCOUNTNAME = "#VEVENT_ACCOUNTNAME#";
    public static final String VEVENT_TITLE = "#VEVENT_TITLE#";
    public static final String VEVENT_DATE = "#VEVENT_DATE#";
    public static final String VEVENT_TIME = "#VEVENT_TIME#";
    public static final String VEVENT_PRIMARY_DIALINNUMBER = "#VEVENT_PRIMARY_DIALINNUMBER#";
    public static final String VEVENT_ADDITIONAL_DIALINNUMBER = "#VEVENT_ADDITIONAL_DIALINNUMBER#";
    public static final String VEVENT_CONFERENCECODE = "#VEVENT_CONFERENCECODE#";
    public static final String VEVENT_LAUNCH_URL = "#VEVENT_LAUNCH_URL#";
    public static final String VEVENT_LAUNCH_URL_PARAMS = "#VEVENT_LAUNCH_URL_PARAMS#";
    
    // Duration between the start and end date for new meetings. 
    private final static int INITIAL_DURATION_IN_HOURS = 1; 
    
    /**
     * Where prepareAttachment or recreateOldAttachment managed to write the .ics file. sendEmails
     * rebuilds the File from the matching directory; None means both the external and the internal
     * write failed.
     */
    public enum FileSaveResult {
        ExternalStorage,
        InternalStorage,
        None
    }
    
    /**
     * The action chooses the iCalendar METHOD (PUBLISH, REQUEST, CANCEL), the SEQUENCE value (0,
     * 1, 2), the email request code and the log entry.
     */
    public enum MeetingAction {
    	Add,
    	Edit,
    	Delete
    }

    /**
     * Created with the activity on the main thread, so work posted here runs on the UI thread. The
     * save and delete worker threads use it to touch views and start the email chooser, and the
     * Done listener posts its whole body through it.
     */
    private final Handler m_handle = new Handler();

	// UI containers 
    private ProgressBar m_progress;
    private EditText m_etTitle;
    private TextView m_tvTitle;
    private TextView m_tvRepeat;
    private RelativeLayout m_containerRepeat;
    private TextView m_tvStartDate;
    private TextView m_tvEndDate;
    private RelativeLayout m_containerDate;
    private TextView m_tvContacts;
    private RelativeLayout m_containerContacts;
    private TextView m_tvPrimaryLabel;
    private TextView m_tvPrimaryPhone;
    private RelativeLayout m_containerPrimaryNumber;
    private TextView m_tvAdditionalLabel;
    private TextView m_tvAdditionalPhone;
    private RelativeLayout m_containerAdditionalNumber;
    private TextView m_tvCalendar;
    private RelativeLayout m_containerCalendar;
    private TextView m_tvNotes;
    private RelativeLayout m_containerNotes;
    private Button m_btDelete;
    private ImageButton m_btDone;
    private ImageButton m_btCancel;

    // Data objects
    private CalendarObject m_calendar;
    /**
     * Start instant of the meeting. initialValues zeroes its seconds, the date picker replaces it,
     * and Done, the Calendar insert, the emails and the .ics all read it.
     */
    private Date m_startDate = new Date();
    /**
     * An empty rule means a one-off meeting; updateRepeatView reads its FREQ and INTERVAL. MONTHLY
     * rules get their month day re-pinned from the start date whenever the start or the rule
     * changes.
     */
    private CalendarEvent.RRULE m_repeat = new CalendarEvent.RRULE("");
    /**
     * ISO 8601 duration, one hour by default. A new meeting's end is this added to the start, and
     * repeating events store it as the provider's DURATION instead of an end time.
     */
    private CalendarEvent.DURATION m_duration =  new CalendarEvent.DURATION("PT1H");
    /**
     * End instant. It is written as DTEND for one-off inserts, as the .ics DTEND, and subtracted
     * from the start in prepareDurationString.
     */
    private Date m_endDate = new Date();
    /**
     * Zone used for every date label, the email date strings, the Calendar row's EVENT_TIMEZONE
     * (via the meeting) and the VTIMEZONE of the .ics.
     */
    private TimeZone m_timeZone = TimeZone.getDefault();
    /**
     * Placeholder phones with an empty number. adjustContent shows the None label while
     * isValidNumber is false for them.
     */
    private Phone m_primaryPhone = new Phone("None", "", "");
    private Phone m_additionalPhone = new Phone("None", "", "");
    private String m_notes = new String();
    /**
     * All three sets order and deduplicate by ContactComparatorEmailOnly, so two contacts the
     * comparator rates equal collapse to one. m_originalContacts is filled once when an existing
     * meeting loads, m_contacts is the current list, and prepareRemovedInvitees fills
     * m_removedContacts with originals no longer present.
     */
    private TreeSet<Contact> m_originalContacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
    private TreeSet<Contact> m_contacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
    private TreeSet<Contact> m_removedContacts = new TreeSet<Contact>(new ContactComparatorEmailOnly());
    
    // Data members
    private String m_dateFormatStr = "E, MMM dd, hh:mm a";
    /**
     * Set by onActivityResult and cleared by the next handleIntent. The resume that follows a
     * picker therefore does not reload intent data over the user's edits.
     */
    private boolean m_fromResult = false;
    /**
     * Makes the intent load in handleIntent happen once per activity instance, even across later
     * resumes.
     */
    private boolean m_intentHandled = false;
    /**
     * Conference code read in handleIntent; it keys the account, dial-in number and template
     * lookups and the logging. It is null until the first onResume.
     */
    private String m_conferenceCode = null;
    /**
     * -1 means a new meeting. The value is used for the Meeting lookups, for the delete button's
     * visibility (shown from 0 up) and for the cancel navigation (details only above 0).
     */
    private int m_instanceID = -1;
    /**
     * Name of the .ics file for the current meeting. recreateOldAttachment writes the series copy
     * to "original.ics" instead, so both files can be attached together.
     */
    private String m_filename = "meeting.ics";
    /**
     * UID stored in the Calendar row's UID_2445 and in the .ics UID. When a meeting lacks one, or
     * a copy is split off or created, it is generated from the current time in milliseconds.
     */
    private String m_currMeetingUID = null;
    private boolean m_fromScheduleMeeting = false;
    /**
     * When set by the intent, handleIntent calls actionDelete right after loading the meeting. The
     * confirmed delete dialog sets it too.
     */
    private boolean m_deleteMode = false;
    /**
     * True for the whole series, which is also the default when the intent omits the extra. False
     * restricts edit and delete to the selected occurrence: the loaded repeat is cleared, the
     * instance's times are used, Done splits the occurrence off, and delete removes only that
     * instance.
     */
    private boolean m_modifyAll = false;
    /**
     * Launch URL written into the emails and the .ics URL property. It may be null when no local
     * URL is cached, until the REQUEST_LAUNCH_URL result arrives.
     */
    private String m_url = "";
    /**
     * Set only in the single-occurrence edit path, to the series the occurrence was cut from. When
     * that series repeats, sendEmails also attaches original.ics and prepareAttachment gives the
     * edited event a fresh UID.
     */
    private Meeting m_originalMeeting = null;
    
    /**
     * Inflates the layout, binds every row to its picker screen and wires Done, Cancel and Delete.
     * It then fills default times through initialValues; handleIntent, run later from onResume,
     * overwrites them for edits or a selected day.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to come before setContentView or Android throws; the support
        // action bar is hidden as well.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.add_meeting);
        this.getSupportActionBar().setDisplayHomeAsUpEnabled(false); 
        this.getSupportActionBar().hide();

        // Apply the branded background.
        switchBackground();

        m_progress = (ProgressBar) findViewById(R.id.button_meeting_progress);
        
        m_tvTitle = (TextView) findViewById(R.id.add_meeting_title);
        m_etTitle = (EditText) findViewById(R.id.edit_title);

        // The listener for choosing repeat.
        m_tvRepeat = (TextView) findViewById(R.id.label_right_repeat);
        m_containerRepeat = (RelativeLayout) findViewById(R.id.button_and_arrow_repeat);
        
        // Sends the current rule's string form; the REQUEST_REPEAT branch of onActivityResult
        // parses whatever comes back.
        m_containerRepeat.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AddMeetingActivity.this, RepeatSelectionActivity.class);
                intent.putExtra("com.rendavo.android.mobileassistant.repeat", m_repeat.toString());
                startActivityForResult(intent, REQUEST_REPEAT);
            }
        });
        
        // The listener for choosing contact.
        m_tvContacts = (TextView) findViewById(R.id.label_right_invitees);
        m_containerContacts = (RelativeLayout) findViewById(R.id.button_and_arrow_invitees);
        m_containerContacts.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(AddMeetingActivity.this, AddContactsActivity.class);
                // Contacts travel through the UtilityManager singleton rather than the intent, and
                // the REQUEST_CONTACTS branch reads them back with getPassedContacts. The invitees
                // extra goes out as an empty string and is read on return as a boolean flag for
                // duplicate addresses.
                UtilityManager.getInstance().setContactsToPass(m_contacts);
                intent.putExtra("com.rendavo.android.mobileassistant.invitees", new String());
                intent.putExtra("com.rendavo.android.mobileassistant.activity_title_extra", getString(R.string.AddInvitees));
                startActivityForResult(intent, REQUEST_CONTACTS);
            }
        });

        // The listener for choosing DateTime.
        m_tvStartDate = (TextView) findViewById(R.id.label_right_up_start_date);
        m_tvEndDate = (TextView) findViewById(R.id.label_right_down_end_date);
        m_containerDate = (RelativeLayout) findViewById(R.id.layout_start_end_date);
        
        m_containerDate.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(AddMeetingActivity.this, DateTimeSelectionActivity.class);
                // The start goes as a fresh Date copy, the duration as its ISO string and the zone
                // as a Serializable TimeZone. All three may come back in the REQUEST_DATE_TIME
                // result.
                intent.putExtra("com.rendavo.android.mobileassistant.startdatetime", new Date(m_startDate.getTime()));
                Log.i("duration edit", m_duration.toString());
                intent.putExtra("com.rendavo.android.mobileassistant.duration", m_duration.toString());
                intent.putExtra("com.rendavo.android.mobileassistant.timezone", m_timeZone);
                startActivityForResult(intent, REQUEST_DATE_TIME);
            }
        });

        // The listener for choosing primary phone.
        m_tvPrimaryLabel = (TextView) findViewById(R.id.label_right_up_primary_phone);
        m_tvPrimaryPhone = (TextView) findViewById(R.id.label_right_down_primary_phone);
        m_containerPrimaryNumber = (RelativeLayout) findViewById(R.id.texts_and_arrow_primary_phone);
        
        // Primary and additional rows open the same picker and differ only in headline and request
        // code. The conference code keys the number list, and each result becomes a Phone built
        // from the returned label and number.
        m_containerPrimaryNumber.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {            	
                String accountID = m_conferenceCode;
                Intent intent = new Intent(AddMeetingActivity.this, DialInNumbersSelectionActivity.class);
                intent.putExtra("com.rendavo.android.mobileassistant.dialinnumberheadline", getString(R.string.txtPrimaryDialIn));
                intent.putExtra("com.rendavo.android.mobileassistant.confcode", accountID );
            	startActivityForResult(intent, REQUEST_PRIMARY_DIAL_IN_NUMBER);
             }
        });
        
        // The listener for choosing additional phone.
        m_tvAdditionalLabel = (TextView) findViewById(R.id.label_right_up_additional_phone);
        m_tvAdditionalPhone = (TextView) findViewById(R.id.label_right_down_additional_phone);
        m_containerAdditionalNumber = (RelativeLayout) findViewById(R.id.texts_and_arrow_additional_phone);
        
        m_containerAdditionalNumber.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                String accountID = m_conferenceCode;
                Intent intent = new Intent(AddMeetingActivity.this, DialInNumbersSelectionActivity.class);
                intent.putExtra("com.rendavo.android.mobileassistant.dialinnumberheadline", getString(R.string.AdditionalDialIn));
                intent.putExtra("com.rendavo.android.mobileassistant.confcode", accountID );
            	startActivityForResult(intent, REQUEST_ADDITIONAL_DIAL_IN_NUMBER);
            }
        });

        // The listener for choosing calendar
        m_tvCalendar = (TextView) findViewById(R.id.label_right_calendar);
        m_containerCalendar = (RelativeLayout) findViewById(R.id.button_and_arrow_calendar);
        m_containerCalendar.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {            	
                Intent intent = new Intent(AddMeetingActivity.this, CalendarSelectionActivity.class);
                // Passes the current calendar's ID so the picker can mark it. A calendar chosen
                // there also becomes the shared CalendarManager selection.
                intent.putExtra("com.rendavo.android.mobileassistant.calendarid", m_calendar.getCalendarID());
            	startActivityForResult(intent, REQUEST_CALENDAR);
            }
        });

        // The listener for adding the notes.
        m_tvNotes = (TextView) findViewById(R.id.label_left_notes);
        m_containerNotes = (RelativeLayout) findViewById(R.id.button_and_arrow_notes);
        m_containerNotes.setOnClickListener(new OnClickListener() { 
            public void onClick(View v) {
                Intent intent = new Intent(AddMeetingActivity.this, NotesEntryActivity.class);
                // Passes a copy of the current notes; the REQUEST_NOTES result replaces m_notes
                // only when a non-null string comes back.
                intent.putExtra("com.rendavo.android.mobileassistant.notes", new String(m_notes));
                startActivityForResult(intent, REQUEST_NOTES);
            }
        });

        // onCreate runs before onResume calls handleIntent, so m_conferenceCode, and therefore
        // accountID, is still null here.
        String accountID = m_conferenceCode;
        String shortUrl = ValidationManager.getInstance().getTokenData(accountID).getShortUrl();
        
        // m_url starts as an empty string, so this test is true on every creation and
        // updateMeetingURL always runs. It can return null while starting the template download,
        // whose REQUEST_LAUNCH_URL result fills m_url later.
        if ("".equals(m_url) || !m_url.equals(shortUrl))
        {
        	// if the meeting has not been created or the account has changed since the value was last cached
        	Log.i("calandr debug", "meeting URL is blank, update");
       		m_url = updateMeetingURL();
        }

        m_btDelete = (Button) findViewById(R.id.delete_meeting);
        m_btDelete.setOnClickListener(m_onDeleteListener);
        
        m_btDone = (ImageButton) findViewById(R.id.button_done);
        m_btDone.setOnClickListener(m_onDoneListener);

        m_btCancel = (ImageButton) findViewById(R.id.button_meeting_cancel);
        m_btCancel.setOnClickListener(m_onCancelListener);
        
        // Seeds start and end from the current time. handleIntent then replaces m_startDate with
        // its own value for both new and existing meetings.
        initialValues();

    } // end onCreate

    /**
     * handleIntent has to run before adjustContent, because adjustContent reads the phones,
     * contacts and instance ID that handleIntent loads. The brand background is reapplied on every
     * resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        this.handleIntent();
        this.adjustContent();
        switchBackground();
    }
    
    /**
     * Loads the intent extras and, for an existing meeting, its fields into the form, once per
     * activity instance. Any resume that follows a picker result or a handled intent takes the
     * else branch instead, which clears m_fromResult and keeps the soft keyboard hidden.
     */
    private void handleIntent() {    	
        if (!m_fromResult && !m_intentHandled) {
        	m_intentHandled = true;
        	
	        // Modify parameters when created from activity.
	        Intent intent = getIntent();

	        m_conferenceCode = intent.getStringExtra("com.rendavo.android.mobileassistant.conference_code");	        
	        m_instanceID = intent.getIntExtra("com.rendavo.android.mobileassistant.instanceid", -1);
	        m_fromScheduleMeeting  = intent.getBooleanExtra("com.rendavo.android.mobileassistant.fromschedulemeeting", false);
			m_deleteMode  = intent.getBooleanExtra("com.rendavo.android.mobileassistant.delete", false);
			// Defaults to true, so callers that leave the extra out act on the whole series.
			m_modifyAll  = intent.getBooleanExtra("com.rendavo.android.mobileassistant.modify_all", true);
			
	        Date startDate = new Date();
	        String selectedDay = intent.getStringExtra(SELECTED_DAY_EXTRA);
	        // Only the date comes from the selected day; the time is the current time. Picking a
	        // day at 14:37:12 gives that day at 14:37:12.
	        if (selectedDay != null) {
	        	SimpleDate selectedDate = new SimpleDate(selectedDay);
	        	GregorianCalendar cal = new GregorianCalendar();
	        	cal.setTime(new Date());
	        	cal.set(Calendar.YEAR, selectedDate.getYear());
	            cal.set(Calendar.MONTH, selectedDate.getMonth());
	            cal.set(Calendar.DATE, selectedDate.getDay());
	            startDate = cal.getTime();
	        }
	
	        // Update UI with data if editing existing meeting.	        
	        int meetingID = m_instanceID;
			// A Meeting built from instance ID -1 is expected to report no event; an event ID
			// above 0 selects the edit path.
			Meeting meeting = new Meeting(meetingID);
			if (meeting.getEventID() > 0) {
			    m_tvTitle.setText(R.string.editMeeting);
			    
			    // For an ID it cannot parse, TimeZone.getTimeZone returns the GMT zone rather than
			    // null, so the meeting's zone replaces the default in that case too.
			    TimeZone tz = TimeZone.getTimeZone(meeting.getTimeZoneID());
			    
			    if(tz != null){
			    	m_timeZone = tz;
			    }
			    
	            m_etTitle.setText(new String(meeting.getTitle()));
	            m_startDate = new Date(meeting.getStart().getTime());
	            m_endDate = new Date(meeting.getEnd().getTime());
	            // The meeting's duration is kept so the date picker shows it and a repeating save
	            // writes it back.
	            m_duration = new CalendarEvent.DURATION(meeting.getDuration());
	            CalendarEvent.RRULE repeat = meeting.getRepeat();
	            
	            // Editing one occurrence: the repeat rule is cleared so the edited copy saves as a
	            // one-off, and start and end come from the chosen instance instead of the series
	            // start.
	            if(!m_modifyAll)
	            {
	            	repeat = new CalendarEvent.RRULE("");
		            m_startDate = meeting.getInstance().getStart();
		            m_endDate = meeting.getInstance().getEnd();
	            }
	            
	            // The event's UID is kept so the .ics for this edit or delete carries it.
	            m_currMeetingUID = meeting.getEvent().getCalendarEventID();
	            m_repeat = repeat;
	            updateRepeatView();
	            updateStartDateView();
	            updateEndDateView();
	            m_calendar = CalendarManager.getInstance().getCalendar(meeting.getCalendarID());	    
	            m_tvCalendar.setText(UtilityManager.getInstance().cropRightUIString(m_calendar.getName(), 30));            
	            m_notes = new String(meeting.getEvent().getNotes());
	            updateNotesView();

	            // Dial-in numbers are preselected only when an account matches the conference
	            // code. Otherwise the None placeholders stay, and Done refuses to save until a
	            // primary number is picked.
	            RendavoAccount accountWithName = AccountManager.getInstance().getAccountMatching(m_conferenceCode);

	            if (accountWithName != null)
	            {
	            	selectDialinNumbers(true);
	            }
	            
	            // The meeting's invitees become the working set, and a separate copy of its
	            // elements is kept as the baseline for prepareRemovedInvitees.
	            m_contacts = meeting.getInvitees();
	            m_originalContacts.addAll(m_contacts);
	            updateContactsView(m_contacts.size());
	            
			} else {
			    
	            m_tvTitle.setText(R.string.addMeeting);
	            m_startDate = startDate;
	            // A new meeting's end is its start plus m_duration, one hour unless the date
	            // picker changed it.
	            m_endDate = m_duration.addDurationToDate(m_startDate);
		    	// True lets selectDialinNumbers start the dial-in number download screen when no
		    	// toll-free number has been stored for this conference code yet.
		    	selectDialinNumbers(true);
	            
	            // Pull the calendar from the selection.
	            m_calendar = CalendarManager.getInstance().getCalendarSelection();
	            if (m_calendar != null) {
	            	m_tvCalendar.setText(UtilityManager.getInstance().cropRightUIString(m_calendar.getName(), 30));
	            }
	            
	            updateRepeatView();
	            updateStartDateView();
	            updateEndDateView();
	            
			} // end if meeting exists
			
			// Runs after the load so actionDelete sees the final m_instanceID and m_modifyAll
			// values.
			if (m_deleteMode) {
				actionDelete();
			}
        } else {
            // Cleared after the resume that follows a result.
            m_fromResult = false; 
            // Reached on the resume after a picker result: clears the result flag and keeps the
            // keyboard hidden.
            this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    
    /**
     * Tints the tile drawable with the brand color. With DST_ATOP the tile's pixels are drawn over
     * the color, the color shows where the tile is transparent, and the result takes the color's
     * alpha.
     */
    public void switchBackground() {
        Resources res = getResources();
        int bgColor = BrandManager.getInstance().getBackgroundColor();
        Drawable bgDrawable = res.getDrawable(R.drawable.homescreen_tile);    
        RelativeLayout background = (RelativeLayout) findViewById(R.id.add_meeting);

        bgDrawable.setColorFilter(bgColor, PorterDuff.Mode.DST_ATOP);
        background.setBackground(bgDrawable); 
    }

    /**
     * Refreshes the phone rows, the delete button and the invitee count from the current fields.
     * It runs on every resume, so values set by pickers or by handleIntent show up here.
     */
    private void adjustContent() {

    	// An invalid number hides the number line and shows a larger None label. A valid one shows
    	// the label cropped to 22 characters at a smaller size above the number.
    	if (!m_primaryPhone.isValidNumber()) { 				
			m_tvPrimaryPhone.setVisibility(View.GONE);
			m_tvPrimaryLabel.setTextSize(16.0f);
			m_tvPrimaryLabel.setText(R.string.txtNone);

        } else {
			m_tvPrimaryPhone.setVisibility(View.VISIBLE);
			m_tvPrimaryLabel.setTextSize(12.0f);
			m_tvPrimaryLabel.setText(UtilityManager.getInstance().cropRightUIString(m_primaryPhone.getLabel(), 22));
        } 

		if (!m_additionalPhone.isValidNumber()) { 		
			m_tvAdditionalPhone.setVisibility(View.GONE);
			m_tvAdditionalLabel.setTextSize(16.0f);
			m_tvAdditionalLabel.setText(R.string.txtNone);

        } else {
			m_tvAdditionalPhone.setVisibility(View.VISIBLE);
			m_tvAdditionalLabel.setTextSize(12.0f);
			m_tvAdditionalLabel.setText(UtilityManager.getInstance().cropRightUIString(m_additionalPhone.getLabel(), 22));
        } 

		
        // When both phones hold the same value, the additional one is reset to the None
        // placeholder, so the form, the emails and the .ics list the number only once.
        if (m_primaryPhone.valueEquals(m_additionalPhone)) {
        	m_tvAdditionalPhone.setVisibility(View.GONE);
			m_tvAdditionalLabel.setTextSize(16.0f);
			m_tvAdditionalLabel.setText(R.string.txtNone);		        	
        	m_additionalPhone = new Phone("None", "", "");
        }
    	
        // Shown from instance ID 0 upward. The delete listener itself still requires the loaded
        // event ID to be above 0 before it asks for confirmation.
        if (m_instanceID < 0) {
            m_btDelete.setVisibility(View.GONE);
        } else {
            m_btDelete.setVisibility(View.VISIBLE);
        }
        
        // A null set and an empty set both show None; otherwise the count is shown.
        if (m_contacts != null) {
        	if (m_contacts.size() > 0) {
        		updateContactsView(m_contacts.size());
        	} else {
        		updateContactsView(0);
        	}
        } else {
        	updateContactsView(0);
        }

    } // end adjustContent

    /**
     * Deletes the loaded meeting, or only its selected occurrence, on a worker thread, then sends
     * the cancellation email from the UI thread. Done and Cancel stay disabled until a failure
     * re-enables them; on success the email result moves the screen on.
     */
    private void actionDelete() {

    	final boolean fdeleteAll = m_modifyAll;
    	final Meeting fmeeting = new Meeting(m_instanceID);
    	
    	// The UID is captured before removal so the CANCEL .ics built later in sendEmails carries
    	// the event's identity.
    	m_currMeetingUID = fmeeting.getEvent().getCalendarEventID();
    	Log.i("calendar debug", "the deleted meeting UID is: "+m_currMeetingUID);
    	
		// Nothing happens when the instance does not resolve to an event.
		if (fmeeting.getEventID() > 0) {
            m_btDone.setEnabled(false);
            m_btCancel.setEnabled(false);
            m_btDone.setClickable(false);
            m_btCancel.setClickable(false);
			
            
			 // The provider work runs off the UI thread. Each outcome is posted back through
			 // m_handle, because views and startActivityForResult must be used on the main thread.
			 new Thread(new Runnable() {
	                public void run() {
	                    boolean deletionStatus;    
	                    
	                    Log.i("meeting debug", "the deleted instance date is before the meeting start: "+fmeeting.getInstance().getStart().before(fmeeting.getStart()));
	                    Log.i("meeting debug", "the deleted instance date is equal to the meeting start: "+(fmeeting.getStart().getDate()==fmeeting.getInstance().getStart().getDate()));
	                    
		                // The whole series goes through remove; a single occurrence goes through
		                // removeInstance after the series start has possibly been moved.
		                if (fdeleteAll)
	                	{
		                	deletionStatus = fmeeting.remove();
	                	} else {
	                		// if the instance of the removed meeting is older than the meeting start date
	                		// or if the instances of the removed meeting and of the meeting start are the same
	                		if(fmeeting.getInstance().getStart().before(fmeeting.getStart()) || isSameDay(fmeeting.getStart(), fmeeting.getInstance().getStart())){
		                        //reset the start date on the meeting
	                			if(fmeeting.getRepeat().toString().contains("DAILY")){
	    		                	// When the removed instance is on or before the series start
	    		                	// day (compared with isSameDay), the start is moved one period
	    		                	// later so the series no longer begins on the deleted date.
	    		                	// DAILY adds 86,400,000 ms, which is 24 hours.
	    		                	Log.i("meeting debug", "the new meeting start is: "+new Date(fmeeting.getInstance().getStart().getTime()+(long)86400000));
	    		                	fmeeting.setStart(new Date(fmeeting.getInstance().getStart().getTime()+(long)86400000));
	    		                	
	                			} else if (fmeeting.getRepeat().toString().contains("WEEKLY")) {
	                				// WEEKLY adds 14 days (1,209,600,000 ms) when the rule text
	                				// contains INTERVAL=2, otherwise 7 days (604,800,000 ms). Both
	                				// are fixed millisecond amounts added to the instance start.
	                				if (fmeeting.getRepeat().toString().contains("INTERVAL=2")) {
	                					Log.i("meeting debug", "the new meeting start is: "+new Date(fmeeting.getInstance().getStart().getTime()+(long)1209600000));
		    		                	fmeeting.setStart(new Date(fmeeting.getInstance().getStart().getTime()+(long)1209600000));
	                				} else {
	                					Log.i("meeting debug", "the new meeting start is: "+new Date(fmeeting.getInstance().getStart().getTime()+(long)604800000));
		    		                	fmeeting.setStart(new Date(fmeeting.getInstance().getStart().getTime()+(long)604800000));
	                				}
	    		                	
	                			} else if (fmeeting.getRepeat().toString().contains("MONTHLY")) {
	                				// MONTHLY adds one calendar month, which Calendar clamps to
	                				// the month's last day. An instance on the 31st followed by a
	                				// 30-day month moves to the 30th, and the rule's month day
	                				// becomes 30.
	                				Log.i("meeting debug", "the old meeting start is: "+fmeeting.getInstance().getStart());
	                				Calendar calendar = Calendar.getInstance();
	                				calendar.setTime(fmeeting.getInstance().getStart());
	                				Log.i("meeting debug", "the old meeting start copy is: "+calendar.getTime());
	                				calendar.add(Calendar.MONTH, 1);
		    		                fmeeting.setStart(calendar.getTime());
		    		                CalendarEvent.RRULE rules = fmeeting.getRepeat();
		    		                // keep the repeat rule on the day of month of the new start
		    		                rules.setMonthDay(calendar.get(Calendar.DAY_OF_MONTH));
		    		                fmeeting.setRepeat(rules);
		    		                Log.i("meeting debug", "the new meeting start is: "+fmeeting.getInstance().getStart());
	    		                }
	                		 }
		                	// The instance is removed after the start may have been moved, with
		                	// the updated start and rule still set on fmeeting.
		                	deletionStatus = fmeeting.removeInstance();	
		                } 
		                
		                Log.i("meeting debug", "the meeting excetions after edit are: "+fmeeting.getEvent().getExceptionDates());
		                Log.i("meeting debug", "the meeting start after edit is: "+fmeeting.getStart());
	            		
	            		// On success the UI thread sends the cancellation email under
	            		// REQUEST_EMAIL_SEND_DELETE, whose result returns to the calendar tab, and
	            		// logs the action.
	            		if (deletionStatus) {
	            			m_handle.post(new Runnable() {
	                            public void run() {
	            					sendEmails(MeetingAction.Delete, false);
	            		            LoggerUtils.logScheduleInfo(m_conferenceCode, MeetingAction.Delete, m_primaryPhone.toUIString(), m_contacts.size());
	                            }
	                        });
	                    } else {
	                        // On failure the buttons are re-enabled and an error alert is shown;
	                        // the meeting stays as the provider left it.
	                        m_handle.post(new Runnable() {
	                            public void run() {    	  
	                    			m_btDone.setEnabled(true);
	        						m_btCancel.setEnabled(true);
	        						m_btDone.setClickable(true);
	        						m_btCancel.setClickable(true);		                    			
	                    			
  		                    		String error = getString(R.string.UnableDeleteMeeting);
  		                    		new AlertMessage(AddMeetingActivity.this, getString(R.string.Error), error, getString(R.string.BTNok)).showAlert();
	                            }
	                        });
	                    }
	                }
	            }).start();
						
		}
    }

    /**
     * Validates the form and saves it through one of three paths: whole-series edit,
     * single-occurrence edit, or new event insert. Progress is shown and Done hidden at once. Each
     * validation failure restores Done and shows an alert.
     */
    private OnClickListener m_onDoneListener = new OnClickListener() {
        public void onClick(View v) {

            m_progress.setVisibility(View.VISIBLE);
        	m_btDone.setVisibility(View.GONE);
        	
			// The body is posted to the handler, so it runs on the main thread after the click
			// returns and the progress bar gets drawn first.
			m_handle.post(new Runnable() {
				public void run() {    							
					String userEmail = UserManager.getInstance().getUserEmail();
			        String userName = UserManager.getInstance().getUserName().toString();
			        final Contact organizer = new Contact(new Name(userName), new Phone(), new Email("other", userEmail));
			        // mutableCopy is the object the form writes into. originalMeeting is a
			        // separate load, used only by the single-occurrence path to cut the date from
			        // the series.
			        final Meeting meeting = Meeting.mutableCopy(m_instanceID);
			        final Meeting originalMeeting = new Meeting(m_instanceID);

					String title = m_etTitle.getText().toString();		        	
		        	// All whitespace is stripped before the emptiness test, so a title of "   " is
		        	// rejected.
		        	if (!title.replaceAll("\\s+", "").equals("")) {
		        		meeting.setTitle(title);
		        	} else {
		        		m_progress.setVisibility(View.GONE);
		        		m_btDone.setVisibility(View.VISIBLE);
			            String emptyTitle = getString(R.string.ErrorMeetingNeeedsTitle);
			            new AlertMessage(AddMeetingActivity.this, getString(R.string.Error), emptyTitle, getString(R.string.BTNok)).showAlert();		        		
		        		return;
		        	}
		    		
		        	// Invitees are required before anything else is checked. A null set and an
		        	// empty set both lead to the ErrorMeetingNeedsInvitees alert.
		        	if (m_contacts != null && m_contacts.size() != 0) {
		        			
		        			// Computed before saving, so the REQUEST_EMAIL_SEND_EDIT result can
		        			// tell whether removed invitees need a second email.
		        			prepareRemovedInvitees();
				        	
		        			// The chosen numbers are also stored on the account matching the
		        			// conference code, so they can be preselected next time.
		        			// selectDialinNumbers reads saved numbers from the active account.
		        			RendavoAccount account = AccountManager.getInstance().getAccountMatching(m_conferenceCode);

				        	if (m_primaryPhone != null && m_primaryPhone.isValidNumber()) {
				        		
				        		meeting.setPrimaryDialInNumber(m_primaryPhone);
				        		
			        			if (account != null) {
			        				AccountManager.getInstance().setAccountDialInNumber(account.getID(), m_primaryPhone);
				                	AccountManager.getInstance().setAccountPrimaryDialInNumber(account.getID(), m_primaryPhone);		                		
			        			}
			        			
				        		if (m_additionalPhone != null && m_additionalPhone.isValidNumber()) {
				        			meeting.setAdditionalDialInNumber(m_additionalPhone);
				        			if (account != null) {
				        				AccountManager.getInstance().setAccountSecondaryDialInNumber(account.getID(), m_additionalPhone);
						            }
				        		} else {
				        			// Without a valid additional number the meeting gets a
				        			// None-labelled phone with an empty number.
				        			meeting.setAdditionalDialInNumber(new Phone(getString(R.string.txtNone), "", ""));
				        		}
				        		
				        		// MONTHLY rules are pinned to the start's day of month, taken from
				        		// the deprecated Date.getDate in the default zone; a start on the
				        		// 15th gives month day 15.
				        		if ((m_repeat.toString() != null) && (m_repeat.toString().contains("MONTHLY"))) {
				        			m_repeat.setMonthDay(m_startDate.getDate());
				        		}
				        		
				        		meeting.setRepeat(m_repeat);
				        		meeting.setStart(m_startDate);
				        		
				        		// For a repeating rule the end is set equal to the start, leaving
				        		// the length to setDuration. A one-off keeps the end the copy
				        		// already had, and the duration is set as well.
				        		if(!"".equals(m_repeat.toString()))
				        		{
				        			meeting.setEnd(m_startDate);
				        		}
				        		meeting.setDuration(m_duration);
				        		
				        		meeting.setTimeZoneID(m_timeZone.getID());
				        		meeting.setNotes(m_notes);
				        		// The stored description is the same text used for the email body
				        		// and the .ics DESCRIPTION; getEmailTemplate falls back to
				        		// prepareMeetingDescription.
				        		meeting.setDescription(getEmailTemplate());
				        		
				        		// Falls back to the shared selection when no calendar is set.
				        		if (m_calendar == null) {
				        			// When no calendar was chosen, the shared selection is used.
				        			// If that is null too, the calendar ID is not set.
				        			m_calendar = CalendarManager.getInstance().getCalendarSelection();
				        		}
				        		
				        		if (m_calendar != null) {
				        			meeting.setCalendarID(m_calendar.getCalendarID());
				        		}
				        		
				        		meeting.setConferenceCode(m_conferenceCode);
				        		meeting.setOrganizerEmail(organizer.getEmail().getAddress());
				        		
				        		// An event ID above 0 means an existing meeting; anything else
				        		// goes to the new-event insert below.
				        		if (meeting.getEventID() > 0) {
				        			m_currMeetingUID = meeting.getEvent().getCalendarEventID();
				        			// An existing event with an empty UID gets one generated from
				        			// the current time in milliseconds, so the .ics has an
				        			// identity to update.
				        			if (m_currMeetingUID.length() < 1)
				        			{
				        				// generate a UID when the event has none
				        				m_currMeetingUID = UtilityManager.getInstance().generateUID(Long.toString(System.currentTimeMillis()));
				        				meeting.getEvent().setCalendarEventID(m_currMeetingUID);
				        			}
						            
							        // Whole series: invitee additions, removals and the organizer
							        // are written on the UI thread first, then meeting.save runs
							        // on a worker thread. Success sends the Edit email; failure
							        // re-enables the buttons and alerts.
							        if (m_modifyAll)
							        {
			        					m_btDone.setEnabled(false);
		            					m_btCancel.setEnabled(false);
		    		        			m_btDone.setClickable(false);
		    		        			m_btCancel.setClickable(false);
		            					
				        				meeting.saveInvitees(m_contacts);
				        				meeting.removeInvitees(m_removedContacts);
						                meeting.saveOrganizer(organizer);
						                
						                new Thread(new Runnable() {
							                public void run() {
								                if (meeting.save()) {
								                    m_handle.post(new Runnable() {
								                        public void run() {
								                        	sendEmails(MeetingAction.Edit, false);
								             		       	LoggerUtils.logScheduleInfo(m_conferenceCode, MeetingAction.Edit, m_primaryPhone.toUIString(), m_contacts.size());
								                        }
								                    });
								                    
								                } else {
								                    m_handle.post(new Runnable() {
								                        public void run() {    	  
		    						                    	m_btDone.setEnabled(true);
		    						                    	m_btCancel.setEnabled(true);
		    						                    	m_btDone.setClickable(true);
		    						                    	m_btCancel.setClickable(true);							                    	
		    						                    	
		    						                		String error = getString(R.string.UnableEditMeeting);
		    						                		new AlertMessage(AddMeetingActivity.this, getString(R.string.Error), error, getString(R.string.BTNok)).showAlert();
								                        }
								                    });
								                }
							                }
							            }).start();
							        } else {
			        					// One occurrence: the buttons are disabled, then a worker
			        					// thread cuts the date from the series and saves the
			        					// edited copy as a separate meeting.
			        					m_btDone.setEnabled(false);
		            					m_btCancel.setEnabled(false);
		    		        			m_btDone.setClickable(false);
		    		        			m_btCancel.setClickable(false);

		            					// removeInstance drops the occurrence from the original
		            					// series, which is then kept in m_originalMeeting for
		            					// sendEmails. The copy's event ID is invalidated and a
		            					// fresh UID set, so save creates a new event instead of
		            					// overwriting the series.
		            					new Thread(new Runnable() {
							                public void run() {
											        // cut off the occurrence date on the original meeting
											        originalMeeting.removeInstance();
											        m_originalMeeting = originalMeeting;
					        					
					        						// save the edited occurrence as a new meeting
			    		    						meeting.invalidateEventID();
			    		 					        m_currMeetingUID = UtilityManager.getInstance().generateUID(Long.toString(System.currentTimeMillis()));
			    							        meeting.getEvent().setCalendarEventID(m_currMeetingUID);
			    	
			    							        // save the meeting
			    									if (meeting.save()) {
			    				                		// Invitees and the organizer are saved only after
			    				                		// the new event exists, since the copy has no event
			    				                		// ID before save.
			    				                		meeting.saveInvitees(m_contacts);
			    				                		meeting.saveOrganizer(organizer);
			    				                		
			    				                		m_handle.post(new Runnable() {
			    				                            public void run() {
			    				                               	sendEmails(MeetingAction.Edit, false);
			    				                		       	LoggerUtils.logScheduleInfo(m_conferenceCode, MeetingAction.Edit, m_primaryPhone.toUIString(), m_contacts.size());
			    				                            }
			    				                        });
			    				                	} else {
							                    		m_handle.post(new Runnable() {
							                                public void run() {
							                                	m_btDone.setEnabled(true);
							                                	m_btCancel.setEnabled(true);
							                                	m_btDone.setClickable(true);
							                                	m_btCancel.setClickable(true);
							                                	
							                                	String error = getString(R.string.UnableEditMeeting);
							                            		new AlertMessage(AddMeetingActivity.this, getString(R.string.Error), error, getString(R.string.BTNok)).showAlert();
							                                }
							                            });	
			    				                	}
							                	}
							            	}).start();
										}
				        			} else {
					        			// New meeting: a fresh UID is generated and the buttons
					        			// are disabled. The insert itself is posted to the handler
					        			// and runs on the main thread.
					        			m_currMeetingUID = UtilityManager.getInstance().generateUID(Long.toString(System.currentTimeMillis()));
								        meeting.getEvent().setCalendarEventID(m_currMeetingUID);
			        					m_btDone.setEnabled(false);
		            					m_btCancel.setEnabled(false);
		    		        			m_btDone.setClickable(false);
		    		        			m_btCancel.setClickable(false);
		    		        			
									    try {
				        					m_handle.post(new Runnable() {
				        						public void run() {
										    		String userEmail = UserManager.getInstance().getUserEmail();

										    		// Stuff values into the content provider row to add the event.
										    		ContentResolver cr = getContentResolver();
										    		ContentValues values = new ContentValues();
										    		
										    		// CalendarContract expects DTSTART with RRULE and
										    		// DURATION for a repeating event, and DTSTART with
										    		// DTEND for a one-off, so the columns depend on the
										    		// rule.
										    		if (m_repeat != null && m_repeat.isRepeating() ) {
															values.put(Events.RRULE, m_repeat.toString());
															values.put(Events.DTSTART, m_startDate.getTime());
															values.put(Events.DURATION, m_duration.toString());
										    		} else {
										    			values.put(Events.DTSTART, m_startDate.getTime());
										    			values.put(Events.DTEND, m_endDate.getTime());
										    		}
										    		
										    		values.put(Events.TITLE, meeting.getTitle());
										    		// UID_2445 stores the same UID the emails and .ics
										    		// would carry.
										    		values.put(Events.UID_2445, meeting.getEvent().getCalendarEventID());
										            values.put(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
										    		values.put(Events.ORGANIZER, userEmail);
										    		values.put(Events.DESCRIPTION, meeting.getEvent().getDescription());
										    		// HAS_ALARM is set to 1; no reminder rows are
										    		// inserted here.
										    		values.put(Events.HAS_ALARM, 1);
										    		
										    		if (m_calendar != null) {
										    			values.put(Events.CALENDAR_ID, meeting.getCalendarID());
										    		}
										    		
										    		// The provider requires EVENT_TIMEZONE on inserts;
										    		// it is the zone ID set on the meeting above.
										    		values.put(Events.EVENT_TIMEZONE, meeting.getTimeZoneID());
										    		// Inserted only when calendar write
										    		// permission is granted. Without it, the toast and
										    		// finish still run and nothing is stored.
										    		if (AppClass.getContext().checkSelfPermission( Manifest.permission.WRITE_CALENDAR) == PackageManager.PERMISSION_GRANTED) {
										    			Logger.defaultLogger.log("mm.meeting.debug", values.toString());
										    			// Events.CONTENT_URI receives the row; the calendar
										    			// ID column is set only when a calendar was
										    			// resolved.
										    			Uri uri = cr.insert(Events.CONTENT_URI , values);
										    			Logger.defaultLogger.log("mm.meeting.debug", uri.toString());
										    			// The new event's ID is the last path segment of the
										    			// returned URI, so a URI ending in /events/42 gives
										    			// 42. Attendee rows need that ID.
										    			long eventID = Long.parseLong(uri.getLastPathSegment());
										    				
									    				StringBuffer selection = new StringBuffer();
									    				ContentValues attendee = new ContentValues();
										            	                        		  
														// One attendee row per invitee with a non-empty
														// address, marked required and invited. The
														// ContentValues object is cleared and reused for
														// each row.
														for (Contact contact : m_contacts) {
															String toAddress = contact.getEmail().getAddress();          	  
															if (!"".equals(toAddress)) {
																attendee.clear();
																attendee.put(CalendarContract.Attendees.ATTENDEE_NAME, contact.getDisplayName());
																attendee.put(CalendarContract.Attendees.ATTENDEE_EMAIL, toAddress);
																attendee.put(CalendarContract.Attendees.ATTENDEE_RELATIONSHIP, CalendarContract.Attendees.RELATIONSHIP_ATTENDEE);
																attendee.put(CalendarContract.Attendees.ATTENDEE_TYPE, CalendarContract.Attendees.TYPE_REQUIRED);
																attendee.put(CalendarContract.Attendees.ATTENDEE_STATUS, CalendarContract.Attendees.ATTENDEE_STATUS_INVITED);
																attendee.put(CalendarContract.Attendees.EVENT_ID, eventID);
																Uri attendeeResult = cr.insert(CalendarContract.Attendees.CONTENT_URI, attendee);
																Logger.defaultLogger.log("mm.meeting.debug", attendeeResult.toString());										                					            		 
																
															}
															
														}
										    		}
										    		// This path finishes after a toast and a log entry
										    		// without calling sendEmails, unlike the edit and
										    		// delete paths.
										    		m_progress.setVisibility(View.GONE);
							            			m_btDone.setVisibility(View.VISIBLE);
										    		Toast.makeText(AppClass.getContext(), "Meeting Added", Toast.LENGTH_LONG).show();	 
									            	LoggerUtils.logScheduleInfo(m_conferenceCode, MeetingAction.Add, m_primaryPhone.toUIString(), m_contacts.size());
														
										    		finish();
				        						}
									    	});
									    } catch (Exception e) {
									    	// Logs the exception, then re-enables the buttons and
									    	// shows the UnableEditMeeting alert.
									    	Logger.defaultLogger.log("mm.meeting.debug", e.getLocalizedMessage());
			    							m_handle.post(new Runnable() {
			                                    public void run() {								                    	
			                                    	m_btDone.setEnabled(true);
			                                    	m_btCancel.setEnabled(true);
			                                    	m_btDone.setClickable(true);
			                                    	m_btCancel.setClickable(true);			                                    	
			                                    	String error = getString(R.string.UnableEditMeeting);
			                                    	new AlertMessage(AddMeetingActivity.this, getString(R.string.Error), error, getString(R.string.BTNok)).showAlert();
			                                    }
			                                });			    		        			
			    		    			}
				        			}
				        	} else {
				        		// Reached when invitees exist but the primary number is missing or
				        		// invalid.
				        		m_progress.setVisibility(View.GONE);
				        		m_btDone.setVisibility(View.VISIBLE);
	    		            	String error = getString(R.string.MustHavePrimary);
	    		            	new AlertMessage(AddMeetingActivity.this, getString(R.string.Error), error, getString(R.string.BTNok)).showAlert();
				    		}
		        	} else {
		        		// Reached when there are no invitees; Done is restored and the alert
		        		// shown.
		        		m_progress.setVisibility(View.GONE);
		        		m_btDone.setVisibility(View.VISIBLE);
		            	String error = getString(R.string.ErrorMeetingNeedsInvitees);
		            	new AlertMessage(AddMeetingActivity.this, getString(R.string.Error), error, getString(R.string.BTNok)).showAlert();
		        	}
				}
			});
        } // end onClick
        
    }; // end m_onDoneListener

    /**
     * An existing instance (above 0) just finishes back to the caller. A new meeting returns to
     * the calendar tab, or to home when the screen was opened from schedule meeting.
     */
    private OnClickListener m_onCancelListener = new OnClickListener() {
        public void onClick(View v) { 
        	if (m_instanceID > 0) {	
        		goToMeetingDetailsScreen();
        	} else {
	        	if (!m_fromScheduleMeeting)
				{
	        		goToCalendarScreen();
				} else {
	        		goToHomeScreen();
	        	}
        	}
        } // end onCLick
        
    }; // end m_onCancelListener

    /**
     * Asks for confirmation, with wording that depends on whether the whole series or one
     * occurrence is affected. OK sets delete mode and runs actionDelete; Cancel only dismisses the
     * dialog.
     */
    private OnClickListener m_onDeleteListener = new OnClickListener() {
        public void onClick(View v) {

    		// A fresh Meeting is loaded so the check sees whether the instance still resolves to
    		// an event.
    		int eventID = new Meeting(m_instanceID).getEventID();

    		if (eventID > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(AddMeetingActivity.this);
                if (m_modifyAll)
                {
                	builder.setMessage("This meeting will be deleted.");
                } else {
                	builder.setMessage("This meeting occurrence will be deleted.");
                }
                builder.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
           				public void onClick(DialogInterface dialog, int id) {
		        			m_deleteMode = true;
		        			actionDelete();
           				}
		        	});

			    builder.setNegativeButton(getString(R.string.BTNCancel), new DialogInterface.OnClickListener() {
		            	public void onClick(DialogInterface dialog, int id) {
				    		dialog.cancel();
		                }
		            });
				    
		    	builder.create().show();
    	    }
        }
    }; // end m_onDeleteListener

    /**
     * Normalizes the default start and sets a one-hour end. Seconds are zeroed but milliseconds
     * kept: 10:42:37.250 becomes 10:42:00.250, with the end at 11:42:00.250, that is plus
     * 3,600,000 ms.
     */
    private void initialValues() {

    	Calendar c = new GregorianCalendar();
        c.setTimeZone(m_timeZone);
        c.setTime(m_startDate);
        
        // Clear the seconds.
        c.set(Calendar.SECOND, 0);
        m_startDate = c.getTime();
        
        // Set end time to a INITIAL_DURATION_IN_HOURS after the start date
       m_endDate.setTime(m_startDate.getTime() + (INITIAL_DURATION_IN_HOURS*60*60*1000));
        
        updateStartDateView();
        updateEndDateView();
    }

	/**
	 * Android delivers the result before onResume, so m_fromResult is set first and the following
	 * handleIntent skips the reload. Each request code has its own if, and only one matches per
	 * call.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
    	m_fromResult = true;
    	
    	// Update repeat field when returning from repeat selection.
        if (requestCode == REQUEST_REPEAT && resultCode == RESULT_OK) {
        	
	        if (data != null) {
				String meetingRepeat = data.getStringExtra("com.rendavo.android.mobileassistant.repeat");
				if (meetingRepeat != null) {
					// A MONTHLY rule is pinned to the start's day of month. Any other rule is
					// taken as returned, and a null extra clears the rule to none.
					if (meetingRepeat.contains("MONTHLY")) {
						m_repeat = new CalendarEvent.RRULE(meetingRepeat);
						m_repeat.setMonthDay(m_startDate.getDate());
					} else {    		 
						m_repeat = new CalendarEvent.RRULE(meetingRepeat);
					}
					updateRepeatView();	

				} else {
					m_repeat = new CalendarEvent.RRULE("");
					updateRepeatView();	
				}
	        }
        }

        // Update DateTime field when returning from date/time selection.
        if (requestCode == REQUEST_DATE_TIME && resultCode == RESULT_OK) { 
			// Only extras that are present replace the state.
			if (data != null) {
				TimeZone timeZone = (TimeZone) data.getSerializableExtra("com.rendavo.android.mobileassistant.timezone");
				if (timeZone != null) {
					m_timeZone = timeZone;
				}
				
				// A new start re-pins the month day on the current rule whatever its frequency.
				Date startDate = (Date) data.getSerializableExtra("com.rendavo.android.mobileassistant.startdatetime");
				if (startDate != null) {
					m_startDate = startDate;
					m_repeat.setMonthDay(m_startDate.getDate());
					updateStartDateView();
				}
								
				String duration = data.getStringExtra("com.rendavo.android.mobileassistant.duration");
				
				// The end is recomputed from the start only when a duration comes back: a start of
				// 09:00 with PT1H30M gives an end of 10:30.
				if (duration != null) {
					m_duration = new CalendarEvent.DURATION(duration);
					m_endDate = m_duration.addDurationToDate(m_startDate);
					updateEndDateView();
				}
			}
        }
        
        // Update calendar when returning from calendar selection.
        if (requestCode == REQUEST_CALENDAR && resultCode == RESULT_OK) {
			if (data != null) {
				// -1 means nothing was chosen. A chosen calendar also becomes the shared selection
				// that later new meetings start from.
				int calendarID = data.getIntExtra("com.rendavo.android.mobileassistant.calendarid", -1);
				if (calendarID != -1) {
		            m_calendar = CalendarManager.getInstance().getCalendar(calendarID);
		            // The choice is also stored in CalendarManager as the shared selection.
		            CalendarManager.getInstance().setCalendarSelection(m_calendar);
		            m_tvCalendar.setText(UtilityManager.getInstance().cropRightUIString(m_calendar.getName(), 30));
				}
			}
        }
        
        // Update notes field when returning from notes edit.
        if (requestCode == REQUEST_NOTES && resultCode == RESULT_OK) {
        	
			if (data != null) {
				// Notes are replaced only by a non-null string, so an empty string clears them
				// while a missing extra keeps the old text.
				String notes = data.getStringExtra("com.rendavo.android.mobileassistant.notes");
				if (notes != null)
				{
					m_notes = notes;
					updateNotesView();
				}
				
			}
        }
        
        // Update primary number field when returning from primary number edit.
        if (requestCode == REQUEST_PRIMARY_DIAL_IN_NUMBER && resultCode == RESULT_OK) {        	
			if (data != null) {
				// Label and number come straight from the picker. adjustContent, on the resume
				// that follows, switches the label layout and removes a duplicate of the primary.
				String label = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumberlabel");
				String number = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");
				
				m_primaryPhone = new Phone(label, "", number);

				updatePrimaryNumberView();
			}
        }

        // Update additional number field when returning from add number edit.
        if (requestCode == REQUEST_ADDITIONAL_DIAL_IN_NUMBER && resultCode == RESULT_OK) {
			if (data != null) {
				String label = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumberlabel");
				String number = data.getStringExtra("com.rendavo.android.mobileassistant.dialinnumber");
				m_additionalPhone = new Phone(label, "", number);

				updateAdditionalNumberView();
			}
        }
        
        // After the dial-in number download returns, preselection runs again with prompting off,
        // so it cannot launch the download a second time.
        if (requestCode == REQUEST_DIAL_IN_NUMBER_LIST && resultCode == RESULT_OK) {
        	if (data != null) {
        		selectDialinNumbers(false);
        	}
        }
        
        // Update invitees when returning from contacts selection.
        if (requestCode == REQUEST_CONTACTS && resultCode == RESULT_OK) {        	
        	if (data != null) {
        			// The selected contacts come back through the same singleton the contacts row
        			// used to hand them over.
        			m_contacts = UtilityManager.getInstance().getPassedContacts();
        			updateContactsView(m_contacts.size());  
        			
        		if(data.getBooleanExtra("com.rendavo.android.mobileassistant.invitees", false))
        			{
        			 showDuplicatedAddresses();
        			}
        	}
        }
        
        // Return home after the emails for a new meeting were sent.
        if (requestCode == REQUEST_EMAIL_SEND_ADD) {
        	// The email results are handled without checking resultCode. After the add email the
        	// screen goes home.
        	goToHomeScreen();
        }
        
        // Return to the calendar after the cancellation emails were sent.
        if (requestCode == REQUEST_EMAIL_SEND_DELETE) {
        	// After a cancellation email the calendar tab opens in both branches.
        	if (!m_modifyAll)
        	{
        		goToCalendarScreen();
        	} else {
        		goToCalendarScreen();
        	}
        }
        
        // Notify removed invitees after the edit emails were sent.
        if (requestCode == REQUEST_EMAIL_SEND_EDIT) {
        	// After an edit email, any invitees dropped from the meeting get a second email built
        	// with removed set to true. Its result, REQUEST_EMAIL_SEND_REMOVED_CONTACTS, then goes
        	// home.
        	if (m_removedContacts.size() > 0)
        	{
        		sendEmails(MeetingAction.Delete, true);
        	} else {
	        	goToHomeScreen();
        	}
        }    
        
        // Return home after the removed invitees were notified.
        if (requestCode == REQUEST_EMAIL_SEND_REMOVED_CONTACTS) {
        	goToHomeScreen();
        }  
        
        // Result of the template download started by updateMeetingURL. A missing URL extra leaves
        // m_url empty.
        if (requestCode == REQUEST_LAUNCH_URL && resultCode == RESULT_OK) {
        	if (data != null) {
				String meetingURL = data.getStringExtra("com.rendavo.android.mobileassistant.launchurl");
				if (meetingURL != null) {
					Log.i("calandr debug", "the fetched URL was: "+meetingURL);
		    		m_url = meetingURL;
				} else {
					Log.i("calandr debug", "the URL was not fetched");
		    		m_url = "";
				}
        	}
        }
        
	}
	
	/**
	 * Preselects both phone fields. Primary precedence: the active account's saved primary if
	 * valid, then the toll-free number, then the toll number, then the local phone. A null value
	 * or the literal string "null" counts as missing. With promptDownload it first starts the
	 * number download when no toll-free number exists, and continues with whatever numbers are
	 * available now.
	 */
	private void selectDialinNumbers(Boolean promptDownload) {
		Phone savedPrimaryNumber = new Phone();
		Phone savedSecondaryNumber = new Phone();		
		Phone numberFromAccount = new Phone();				
		 
		// Without an active account the saved numbers stay as empty Phone objects.
		RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
    	if (activeAccount != null) {
			savedPrimaryNumber = activeAccount.getPrimaryDialInNumber();
			savedSecondaryNumber = activeAccount.getSecondaryDialInNumber();
			numberFromAccount = activeAccount.getDialInNumber();
    	}
	
		String primaryTollFree = UtilityManager.getInstance().getPrimaryTollFreeNumber(m_conferenceCode);
		String primaryToll = UtilityManager.getInstance().getPrimaryTollNumber(m_conferenceCode);
		Phone localPhone = UtilityManager.getInstance().getLocalPhone(m_conferenceCode);

		Log.i("phone number", "savedPrimaryNumber --> "+savedPrimaryNumber);
		Log.i("phone number", "savedSecondaryNumber --> "+savedSecondaryNumber);
		Log.i("phone number", "numberFromAccount --> "+numberFromAccount);
		Log.i("phone number", "primaryTollFree --> "+primaryTollFree);
		Log.i("phone number", "primaryToll --> "+primaryToll);
	
		// The download screen starts asynchronously; its REQUEST_DIAL_IN_NUMBER_LIST result calls
		// back here with promptDownload false.
		if (promptDownload)
		{
			if (primaryTollFree == null || "null".equals(primaryTollFree))
			{
				// the account has not had dial in numbers synced yet
				String accountID = m_conferenceCode;
				Intent intent = new Intent(this, DialInNumberDownloadActivity.class);
				intent.putExtra("com.rendavo.android.mobileassistant.confcode", accountID);
				startActivityForResult(intent, REQUEST_DIAL_IN_NUMBER_LIST);
			}
		}
		
		// Preselect the primary number field.
		if (savedPrimaryNumber != null && savedPrimaryNumber.isValidNumber()) {
			// A valid saved primary wins. Otherwise the first available of toll-free, toll and
			// local is used, and if none is available m_primaryPhone keeps its current value.
			m_primaryPhone = savedPrimaryNumber;		
		} else {
			if (primaryTollFree != null && !"null".equals(primaryTollFree)) {
				m_primaryPhone = new Phone("Primary Toll Free", "", primaryTollFree);
			} else if (primaryToll != null && !"null".equals(primaryToll)) {
				m_primaryPhone = new Phone("Primary Toll", "", primaryToll);
			} else if (localPhone != null) {
				m_primaryPhone = localPhone;
			} 
		}
		updatePrimaryNumberView();
		// Preselect the secondary number field.
		if (savedSecondaryNumber != null && savedSecondaryNumber.isValidNumber()) {
			// Secondary: a valid saved secondary wins. When the primary equals the saved primary's
			// number, the first toll-free or toll number different from the primary is used, then
			// the local phone. Otherwise the local phone is used. With saved primary X and
			// toll-free Y, the fields become X and Y.
			m_additionalPhone = savedSecondaryNumber;
		} else if (savedPrimaryNumber != null && m_primaryPhone.getNumber().equals(savedPrimaryNumber.getNumber())){
				if (primaryTollFree != null && !m_primaryPhone.getNumber().equals(primaryTollFree)) {
					m_additionalPhone = new Phone("Primary Toll Free", "", primaryTollFree);
				} else if (primaryToll != null && !m_primaryPhone.getNumber().equals(primaryToll)) {
					m_additionalPhone = new Phone("Primary Toll", "", primaryToll);
				} else if (localPhone != null) {
					m_additionalPhone = localPhone;
				} 
			} else if (localPhone != null) {
				m_additionalPhone = localPhone;
			}
		updateAdditionalNumberView();
	}
    
    /**
     * Maps FREQ and INTERVAL to a label: an interval above 1 uses the plural string formatted with
     * the count, so WEEKLY with INTERVAL 2 gives EveryXweeks with 2. An unknown frequency leaves
     * the label empty.
     */
    private void updateRepeatView() {
    	String text = "";
		if(m_repeat.getFreq().equals(""))
		{
			text = getString(R.string.txtNone);
		} else if(m_repeat.getFreq().equals("DAILY")){
			text = m_repeat.getInterval()>1 ? getString(R.string.EveryXdays, m_repeat.getInterval()) : getString(R.string.EveryDayCaps);
		} else if (m_repeat.getFreq().equals("WEEKLY")) {
			text = m_repeat.getInterval()>1 ? getString(R.string.EveryXweeks, m_repeat.getInterval()) : getString(R.string.Everyweek);
		} else if (m_repeat.getFreq().equals("MONTHLY")) {
			text = m_repeat.getInterval()>1 ? getString(R.string.EveryXmonth, m_repeat.getInterval()) : getString(R.string.Everymonth);
		} else if (m_repeat.getFreq().equals("YEARLY")) {
			text = m_repeat.getInterval()>1 ? getString(R.string.EveryXyears, m_repeat.getInterval()) : getString(R.string.Everyyear);
		}
		
		m_tvRepeat.setText(text);
    }
    
    /**
     * Notes are cropped to 25 characters; empty notes show the Notes placeholder.
     */
    private void updateNotesView() {
    	String text = UtilityManager.getInstance().cropRightUIString(m_notes, 25);
    	if("".equals(text))
    	{
    		m_tvNotes.setText(getString(R.string.txtNotes));
    	} else {
    		m_tvNotes.setText(text);
    	}
    }
    
    /**
     * Shows the invitee count, or None for zero.
     */
    private void updateContactsView(int contactsSize) {
    	Log.i("meeting debug", "number of contacts is: "+ contactsSize);
        String text = "";
        String none;
    	none = getString(R.string.txtNone);
    	
    	if (contactsSize != 0) {
    		text = Integer.toString(contactsSize);
    	} else { 
    		text = none; 
    	}

        Log.i("meeting debug", "number of contacts set to: "+ text);
    	m_tvContacts.setText(text);
    }
    
    /**
     * Formats the start with "E, MMM dd, hh:mm a" in the meeting's zone and the default locale:
     * abbreviated weekday and month, two-digit day, 12-hour time with AM/PM.
     */
    private String formatStartDate() {
        String startTime = "";   
    	SimpleDateFormat startSdf = new SimpleDateFormat(m_dateFormatStr);
	    startSdf.setTimeZone(m_timeZone);
	    startTime = startSdf.format(m_startDate);

        return startTime;
    }
    
    private void updateStartDateView() {
    	String text = formatStartDate();
    	m_tvStartDate.setText(text);
    }

	/**
	 * Uses the same pattern and zone as the start, so both labels read alike even when the end
	 * falls on another day.
	 */
	private void updateEndDateView() {
		SimpleDateFormat endSdf = new SimpleDateFormat(m_dateFormatStr);
		endSdf.setTimeZone(m_timeZone);
    	String text = endSdf.format(m_endDate);
		m_tvEndDate.setText(text);
    }
    
    /**
     * Both number views crop to 22 characters.
     */
    private void updatePrimaryNumberView() {
    	m_tvPrimaryPhone.setText(UtilityManager.getInstance().cropRightUIString(m_primaryPhone.getNumber(), 22));
    }
    
    private void updateAdditionalNumberView() {
    	m_tvAdditionalPhone.setText(UtilityManager.getInstance().cropRightUIString(m_additionalPhone.getNumber(), 22));
    }
    
    /**
     * Returns the cached local launch URL. When it is null, this starts the template download
     * screen with request source 1 and returns null; the REQUEST_LAUNCH_URL result later sets
     * m_url.
     */
    private String updateMeetingURL() {
    	String url = EmailTemplateManager.getInstance().getLocalUrl();

    	if (url == null) {
    		Log.i("calandr debug", "the local URL was null" );

    		Intent intent = new Intent(this, EmailTemplateDownloadActivity.class);
			intent.putExtra("com.rendavo.android.mobileassistant.requestsource", 1);
			startActivityForResult(intent, REQUEST_LAUNCH_URL);
    	}
		Log.i("calandr debug", "the local URL was: "+url);

    	return url;
    }
    
    /**
     * Shown when the contacts picker flags duplicate addresses in its result.
     */
    private void showDuplicatedAddresses()
    {
    	String error = getString(R.string.DuplicateInvitees);
    	new AlertMessage(AddMeetingActivity.this, getString(R.string.InviteesError), error, getString(R.string.BTNok)).showAlert();
    }
    
    /**
     * Builds and launches the invitation email for an action. Recipients come from
     * prepareContactArray, the organizer is CC'd, the subject is the title and the body is the
     * template text. The .ics is attached through FileProvider, plus original.ics for an
     * occurrence split from a repeating series. The request code picked at the end lets
     * onActivityResult decide the next step.
     */
    private void sendEmails(final MeetingAction action, final boolean removed) {

    	int intentRequest = REQUEST_EMAIL_SEND_ADD;

    	Intent send = new Intent(Intent.ACTION_SEND); 
        // FLAG_ACTIVITY_NO_HISTORY keeps the mail screen off the back stack.
        // FLAG_GRANT_READ_URI_PERMISSION lets the receiving app open the FileProvider URIs
        // attached below.
        send.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        send.setType("text/plain");
        
        // With removed set, the recipients are the dropped invitees instead of the current ones.
        String[] invitees = prepareContactArray(removed);
        send.putExtra(Intent.EXTRA_EMAIL, invitees);
        
        //Attach the organizer.
        String[] cCList = new String[1];
        // The array always has one element, so the organizer's address is always added as CC.
        cCList[0] = UserManager.getInstance().getUserEmail();
        
        if (cCList.length > 0) {
        	send.putExtra(Intent.EXTRA_CC, cCList);
	    }
        
        send.putExtra(Intent.EXTRA_SUBJECT, m_etTitle.getText().toString());

        // Attach the body, if it fails use the local Method.
        String body;
        // getEmailTemplate already catches its own exceptions; this second fallback also produces
        // the plain-text description.
        try {
            body =  getEmailTemplate();
        } catch (Exception e) {
            body =  prepareMeetingDescription(false);
        }
        
        send.putExtra(Intent.EXTRA_TEXT, body);

        // Writes meeting.ics and reports which storage got it. The File is then rebuilt from that
        // same directory to confirm it exists.
        FileSaveResult result = prepareAttachment(action);   
        File file = null;
        File oldFile = null;
        boolean fileExists = false;
        boolean oldFileExists = false;
        
        if (result == FileSaveResult.ExternalStorage) {
            if (getExternalFilesDir(null) == null) {
            	fileExists = false;
            	file = null;
            } else {
                file = new File(getExternalFilesDir(null), m_filename);
                if (!file.exists() ) {
                	fileExists = false;
                } else {
                	fileExists = true;
                }
            }
        } else if (result == FileSaveResult.InternalStorage) {
            
        	File sdCard = getFilesDir();
            if (sdCard == null) {
            	fileExists = false;
            	file = null;
            } else {
                file = new File(sdCard,m_filename);
                if (!file.exists() ) {
                	fileExists = false;
                } else {
                	fileExists = true;
                }
            }
        }
        
        // An existing file is shared as a content URI. If no file exists, an alert is shown and
        // the email still goes out without the attachment.
        if ((fileExists) && (file !=null)) {       	
            File fileIn = file;
            // The authority is the package name plus a fixed suffix; it has to match a provider
            // declared in the manifest, or getUriForFile throws.
            Uri fileUri = FileProvider.getUriForFile(AddMeetingActivity.this, getApplicationContext().getPackageName() + ".com.rendavo.mobileassistant.provider", fileIn);
            if (fileUri != null)
            {
            	ArrayList<Uri> uriArray = new ArrayList<Uri>();
            	uriArray.add(fileUri);
            	send.putExtra(Intent.EXTRA_STREAM, fileUri);
            } 
        } else {
    		String error = getString(R.string.NoFilesAttached);
    		new AlertMessage(AddMeetingActivity.this, getString(R.string.FileError), error, getString(R.string.BTNok)).showAlert();
        }
        
		// when an occurrence of a repeating meeting was edited, also attach the original meeting
        if ((action == MeetingAction.Edit) && (m_originalMeeting!=null) && (m_originalMeeting.getRepeat().isRepeating()))
        {
        	// Only an edit that split an occurrence from a repeating series reaches here. The
        	// series is rewritten as original.ics and sent next to the edited event.
        	oldFile = null;
        	result = recreateOldAttachment(action, m_originalMeeting);
        	
            // original.ics is looked up in the directory recreateOldAttachment reports.
            if (result == FileSaveResult.ExternalStorage) {
                if (getExternalFilesDir(null) != null) {
                	oldFile = new File(getExternalFilesDir(null), "original.ics");
                    if (oldFile.exists() ) {
                    	oldFileExists = true;
                    }
                }
            } else if (result == FileSaveResult.InternalStorage) {
                
            	File sdCard = getFilesDir();
                if (sdCard != null) {
                	oldFile = new File(sdCard,"original.ics");
                    if (oldFile.exists() ) {
                    	oldFileExists = true;
                    }
                }
            }
            
            // if the old meeting file exists
        	if (oldFileExists && oldFile!=null)
        	{
        		// Both URIs are needed to switch to ACTION_SEND_MULTIPLE with a list of streams.
        		// When either is missing, the single attachment set earlier stays.
        		Uri oldFileUri = FileProvider.getUriForFile(AddMeetingActivity.this, getApplicationContext().getPackageName() + ".com.rendavo.mobileassistant.provider", oldFile);
                Uri fileUri = (fileExists && file != null) ? FileProvider.getUriForFile(AddMeetingActivity.this, getApplicationContext().getPackageName() + ".com.rendavo.mobileassistant.provider", file) : null;
                
                if ((fileUri != null) && (oldFileUri!=null))
                {
                	send.removeExtra(Intent.EXTRA_STREAM);
                	send.setAction(Intent.ACTION_SEND_MULTIPLE);
                	ArrayList<Uri> uriArray = new ArrayList<Uri>();
                	uriArray.add(fileUri);
                	uriArray.add(oldFileUri);
                	send.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriArray); 
                } 
        	} else {
        		String error = getString(R.string.NoFilesAttached);
        		new AlertMessage(AddMeetingActivity.this, getString(R.string.FileError), error, getString(R.string.BTNok)).showAlert();
            }
    	}
        
        // The request code records what was sent: removed-invitee notices, add, delete or edit.
        // onActivityResult chains the next step from it.
        if (!removed) {
	        if (action == MeetingAction.Add) {
	            intentRequest = REQUEST_EMAIL_SEND_ADD;
	        } else if (action == MeetingAction.Delete) {
	            intentRequest = REQUEST_EMAIL_SEND_DELETE;
	        } else {
	            intentRequest = REQUEST_EMAIL_SEND_EDIT;
	        }
        } else {
        	intentRequest = REQUEST_EMAIL_SEND_REMOVED_CONTACTS;
        }
        
        // The chooser wraps the send intent, so the user picks the mail app.
        try {
        	// This intent contains the event information
            startActivityForResult(Intent.createChooser(send, "Send mail"), intentRequest);
        	
        } catch (Exception e) { // Handles not having an email client.  
        	// If starting the chooser throws, an alert explains that no mail app is available. Its
        	// OK finishes to the details screen for edits and opens the calendar tab for adds and
        	// deletes.
        	String error = getString(R.string.UnableToSendEmails);
        	AlertDialog.Builder builder = new AlertDialog.Builder(this);
        	builder.setMessage(error);
        	builder.setTitle(getString(R.string.ApplicationMissingError));
    		builder.setPositiveButton(getString(R.string.BTNok), new DialogInterface.OnClickListener() {
    			
                public void onClick(DialogInterface dialog, int id) {
                	if ((action != MeetingAction.Add) && (action != MeetingAction.Delete)) {
                		goToMeetingDetailsScreen();
                	} else {
                		goToCalendarScreen();
                	}
                }
    		});
    		builder.show();
        	return;
        }

    }
   
    /**
     * Subject built from the MeetingNoticeFrom string followed directly by the user's name.
     */
    private String prepareEmailSubject() {
        String subject = "";
        subject = getString(R.string.MeetingNoticeFrom) + UserManager.getInstance().getUserName().toString();
        return subject;
    }

    /**
     * Picks the raw-template body for the action, or the ExcludedFromMeeting text, formatted with
     * the title and the active account's name, for removed invitees. The active account is
     * dereferenced first, so one must exist.
     */
    private String prepareEmailBody(MeetingAction action, boolean removed) 
    {
    	String emailBody = new String();
		RendavoAccount activeAccount = AccountManager.getInstance().getActiveAccount();
        String accountName = activeAccount.getName().toString();
        String meetingTitle = m_etTitle.getText().toString();
        
        if (!removed) {
			switch (action) {	
				case Add:
					emailBody = prepareEmailBodyNew();
					break;
				case Edit:
					emailBody = prepareEmailBodyUpdate();
					break;
				case Delete:
					emailBody = prepareEmailBodyDelete();
					break;					
			}
		}  else {
			emailBody = getString(R.string.ExcludedFromMeeting, meetingTitle, accountName);			
        }

        return emailBody;
    }
    
    /**
     * Fills the raw invite_body_new template. When the resource loads as null, null is returned
     * unchanged.
     */
    private String prepareEmailBodyNew() {
        String emailBody = new String();
        UtilityManager utilManager = UtilityManager.getInstance();
	    String userName = UserManager.getInstance().getUserName().toString();
    	
	    String meetingTitle = m_etTitle.getText().toString();
	    emailBody = utilManager.loadTxtFileToString(AddMeetingActivity.this, R.raw.invite_body_new);
        
	    if (emailBody != null) {
    		RendavoAccount linkedAccount = AccountManager.getInstance().getAccountMatching(m_conferenceCode);
	    	
	        // The dial-in hint depends on the dual passcode flag of the account matching the
	        // conference code.
	        if (linkedAccount.getDualPasscodeEnabledFlag()) {
	        	emailBody = emailBody.replace(BODY_DIALIN_PROMPT, getString(R.string.inviteHintDualPasscode));
	        } else {
	        	emailBody = emailBody.replace(BODY_DIALIN_PROMPT, getString(R.string.inviteHintStandard));
	        }
            
		    // Numbers have their spaces removed, so "12 34 56" becomes "123456".
		    emailBody = emailBody.replace(BODY_USERNAME, userName).
            	replace(BODY_ACCOUNTNAME, linkedAccount.getName().toString()).
            	replace(BODY_TITLE, meetingTitle).
            	replace(BODY_START, formatStartDateForEmail()).
            	replace(BODY_TIME_TIMEZONE, formatStartDateTimeForEmail()).
            	replace(BODY_NOTES, m_notes).
            	replace(BODY_CONFERENCECODE, linkedAccount.getConferenceID()).
    	        replace(BODY_PRIMARY_DIALINNUMBER, m_primaryPhone.getNumber().replace(" ", ""));
    	            	
	    	// A duplicate additional number is reset to the None placeholder here too, which
	    	// changes the field the form uses afterwards.
	    	if(m_primaryPhone.valueEquals(m_additionalPhone)) {
	        	m_additionalPhone = new Phone("None", "", "");

	    	} 
	    	
            emailBody = emailBody.replace(BODY_ADDITIONAL_DIALINNUMBER, m_additionalPhone.getNumber().replace(" ", ""));
            emailBody = emailBody.replace(BODY_DIALINNUMBER_LIST, generateEmailDialInList());
            emailBody = emailBody.replace(VEVENT_LAUNCH_URL, m_url);
            // The params token gets the URL followed by "?" and the current time in milliseconds.
            emailBody = emailBody.replace(VEVENT_LAUNCH_URL_PARAMS, m_url +"?"+new java.util.Date().getTime());     
	    } 
		return emailBody;
    }
    
    /**
     * Builds the meeting text from the server template for the conference code and substitutes the
     * date, time, title, numbers and organizer name. Notes are appended when present. A null
     * template or any exception falls back to prepareMeetingDescription. The result serves as the
     * email body, the stored description and the .ics DESCRIPTION.
     */
    private String getEmailTemplate() {
      
    	String templateFinal = "";
        String template = "";	
        Name organizerName = UserManager.getInstance().getUserName();

        final String confCode = m_conferenceCode;
        RendavoAccount matchingAccount = AccountManager.getInstance().getAccountMatching(confCode);
        // The primary token's candidates are gathered up front: the matching account's dial-in
        // number, then the toll-free number, then the toll number.
        String additional = matchingAccount != null ? matchingAccount.getDialInNumber().getNumber() : null;
        String primary = UtilityManager.getInstance().getPrimaryTollFreeNumber(confCode);
        String toll = UtilityManager.getInstance().getPrimaryTollNumber(confCode);
        
        try {
	    	// buildTemplate must run before getTemplate, which reads what it built.
	    	MeetingEmailTemplateManager.buildTemplate(confCode);
        	template =  MeetingEmailTemplateManager.getTemplate();
        	
	    	if (template == null) {
	    		return prepareMeetingDescription(false);
	    	}
	    	
	    	String date = formatStartDateForEmail();
	    	String time =  formatStartDateTimeForEmail();

	    	// These are plain substring replacements, so any literal "%D" or "%T" in the template
	    	// text is replaced too. "%MT" survives the "%T" pass because its "%" is followed by
	    	// "M".
	    	templateFinal = template.replace(BODY_CONFERENCECODE, confCode).
		    	replace("%D", date).
		    	replace("%T", time).
		    	replace("%MT", m_etTitle.getText().toString()).
		    	replace(BODY_ADDITIONAL_DIALINNUMBER_TEMPLATES, m_additionalPhone.getNumber().replace(" ", "")).
	    		replace(BODY_FIRST_NAME_TEMPLATES, organizerName.getFirstName()).
		    	replace(BODY_LAST_NAME_TEMPLATES, organizerName.getLastName());
        	
        	// The first non-null candidate fills the primary token, with spaces removed.
        	if (additional != null) {
		    	templateFinal = templateFinal.replace(BODY_PRIMARY_DIALINNUMBER_TEMPLATES, additional.replace(" ", ""));        		
        	} else if (primary!= null) {
		    	templateFinal = templateFinal.replace(BODY_PRIMARY_DIALINNUMBER_TEMPLATES, primary.replace(" ", ""));        		
			} else {
		    	templateFinal = templateFinal.replace(BODY_PRIMARY_DIALINNUMBER_TEMPLATES, toll.replace(" ", ""));
        	}
        	
        	// Notes are appended after a blank line, prefixed by the meetingNotes label.
        	if(m_notes != null && !m_notes.equals("")) {
        		String notes = getString(R.string.meetingNotes);
        		templateFinal = templateFinal + "\n\n" + notes + " " + m_notes;
        	}

    	} catch (Exception e) {
    		
    		// Any failure while building or filling the template yields the plain-text description
    		// instead.
    		return prepareMeetingDescription(false);
    	}
    	
        return templateFinal;
    }
      
    
    /**
     * Same filling as prepareEmailBodyNew on the invite_body_update template, with the meeting
     * length added through prepareDurationString.
     */
    private String prepareEmailBodyUpdate() {
        String emailBody = new String();
        UtilityManager utilManager = UtilityManager.getInstance();
	    String userName = UserManager.getInstance().getUserName().toString();
    	
	    String meetingTitle = m_etTitle.getText().toString();
	    emailBody = utilManager.loadTxtFileToString(AddMeetingActivity.this, R.raw.invite_body_update);
        
	    if (emailBody != null) {
    		RendavoAccount linkedAccount = AccountManager.getInstance().getAccountMatching(m_conferenceCode);
    		
	        if (linkedAccount.getDualPasscodeEnabledFlag()) {
	        	emailBody = emailBody.replace(BODY_DIALIN_PROMPT, getString(R.string.inviteHintDualPasscode));
	        } else {
	        	emailBody = emailBody.replace(BODY_DIALIN_PROMPT, getString(R.string.inviteHintStandard));
	        }

		    // The dial-in prompt has already been substituted; here the user, account, title,
		    // date, time, notes and duration are filled.
		    emailBody = emailBody.replace(BODY_USERNAME, userName).
    	    	replace(BODY_ACCOUNTNAME, linkedAccount.getName().toString()).
            	replace(BODY_TITLE, meetingTitle).
            	replace(BODY_START, formatStartDateForEmail()).
            	replace(BODY_TIME_TIMEZONE, formatStartDateTimeForEmail()).
            	replace(BODY_NOTES, m_notes).
            	replace(BODY_NOTES, m_notes).
            	replace(BODY_DURATION, prepareDurationString());
    	    
	    	// A duplicate additional number is reset to the None placeholder before the number
	    	// tokens are filled.
	    	if(m_primaryPhone.valueEquals(m_additionalPhone)){
	        	m_additionalPhone = new Phone("None", "", "");
	    	} 

    		emailBody = emailBody.replace(BODY_PRIMARY_DIALINNUMBER, m_primaryPhone.getNumber().replace(" ", ""));
    		emailBody = emailBody.replace(BODY_ADDITIONAL_DIALINNUMBER, m_additionalPhone.getNumber().replace(" ", ""));
    		emailBody = emailBody.replace(BODY_CONFERENCECODE, linkedAccount.getConferenceID());
    		emailBody = emailBody.replace(BODY_DIALINNUMBER_LIST, generateEmailDialInList());
            emailBody = emailBody.replace(VEVENT_LAUNCH_URL, m_url);
            emailBody = emailBody.replace(VEVENT_LAUNCH_URL_PARAMS, m_url +"?"+new java.util.Date().getTime());
	    } 

		return emailBody;
    }

    /**
     * Fills the invite_body_delete template with user, account, title, start, notes and duration.
     * When a toll-free number exists for the account, it replaces m_primaryPhone itself before the
     * number is filled.
     */
    private String prepareEmailBodyDelete() {
        String emailBody = new String();
        UtilityManager utilManager = UtilityManager.getInstance();
	    String userName = UserManager.getInstance().getUserName().toString();
    	
	    String meetingTitle = m_etTitle.getText().toString();
	    emailBody = utilManager.loadTxtFileToString(AddMeetingActivity.this, R.raw.invite_body_delete);
        
	    if (emailBody != null) {
    		RendavoAccount linkedAccount = AccountManager.getInstance().getAccountMatching(m_conferenceCode);
	
	        emailBody = emailBody.
            	replace(BODY_USERNAME, userName).
            	replace(BODY_ACCOUNTNAME, linkedAccount.getName().toString()).
            	replace(BODY_TITLE, meetingTitle).
            	replace(BODY_START, formatStartDateForEmail()).
            	replace(BODY_TIME_TIMEZONE, formatStartDateTimeForEmail()).
            	replace(BODY_NOTES, m_notes).  
            	replace(BODY_DURATION, prepareDurationString());

	        // Looked up by the account's conference ID rather than m_conferenceCode.
	        String freePhone = UtilityManager.getInstance().getPrimaryTollFreeNumber(linkedAccount.getConferenceID());
	        
	        if (freePhone != null) {
	        	m_primaryPhone = new Phone("Primary Toll-Free", "", freePhone);
	        }
	        
	        emailBody = emailBody.replace(BODY_PRIMARY_DIALINNUMBER, m_primaryPhone.getNumber().replace(" ", "")).
    	    	replace(BODY_CONFERENCECODE, linkedAccount.getConferenceID());
	    } 
	    
	    return emailBody;
    }

    /**
     * Formats end minus start as hours and minutes, dropping seconds. 5,400,000 ms is 5,400 s,
     * which gives "1 h 30 min"; 3,600 s gives "1 h"; 2,700 s gives "45 min". The absolute value
     * keeps an end before the start positive.
     */
    private String prepareDurationString() {
    	String duration = new String();
    	long durationInMillis = m_endDate.getTime() - m_startDate.getTime();
    	long durationInSeconds = durationInMillis/1000;
        int hours = (int)Math.abs(durationInSeconds)/3600;     
        int minutes = (int)(Math.abs(durationInSeconds)%3600)/60; 
        
        if (hours > 0) {
        	if (minutes > 0) {
        		duration = hours+" h "+minutes+" min";
        	} else {
        		duration = hours+" h";
        	}
        } else {
        	duration = minutes+" min";
        }
        
        return duration;
    }
    
    /**
     * Builds "Name <address>" for each contact with a name, or the bare address otherwise. The
     * array is sized to the set, and the for-each fills it in comparator order.
     */
    private String[] prepareContactArray(boolean removed) {

        String[] contactsString;
        TreeSet<Contact> contactArr;
        int recipientCount = 0;
    	
    	if(!removed)
    	{
    		contactsString = new String[m_contacts.size()];
    		contactArr= m_contacts;
    	} else {
    		contactsString = new String[m_removedContacts.size()];
    		contactArr= m_removedContacts;
    	}

    	for (Contact contact : contactArr) {

        	String toName = contact.getName().toString();
        	String recipient = contact.getEmail().getAddress();
        	
        	if (!"".equals(toName)) {

        	    contactsString[recipientCount] =  toName + " <" + recipient + ">";
        	    
        	} else {
        	    contactsString[recipientCount] =  recipient;
        	}

            recipientCount ++; 
        }

        return contactsString;
    }

    /**
     * Writes the current form as an iCalendar file with one VTIMEZONE and one VEVENT. The METHOD,
     * SEQUENCE and alarm or cancelled status depend on the action. An exception while adding event
     * properties stops the remaining ones but the event is still written. It tries external
     * storage first, then internal, and reports which one worked.
     */
    public FileSaveResult prepareAttachment(MeetingAction action) {
    	FileSaveResult result = FileSaveResult.None;
        final UtilityManager utilManager = UtilityManager.getInstance();

        net.fortuna.ical4j.model.Calendar iCal=new net.fortuna.ical4j.model.Calendar();//created empty calendar

        iCal.getProperties().add(new ProdId("-//ExampleCo//ExampleCo MobileMeet//EN"));
        iCal.getProperties().add(Version.VERSION_2_0);
        iCal.getProperties().add(CalScale.GREGORIAN );

        // complete status in the meeting body indicating cancellation, editing, adding
        
        switch (action) {
			case Add:
				iCal.getProperties().add(Method.PUBLISH); 
				break; 
			case Edit:
				iCal.getProperties().add(Method.REQUEST); 
				break; 
			case Delete:
				iCal.getProperties().add(Method.CANCEL); 
				break;
        }

        // disabling the done button while the time zone is fetched
        m_btDone.setEnabled(false);

        // fetching the timezone of the meeting
        net.fortuna.ical4j.model.TimeZone prodTimeZone = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(m_timeZone.getID());
        // The VTIMEZONE comes from ical4j's registry for the meeting's zone ID, so the DTSTART and
        // DTEND zone references resolve inside the file.
        VTimeZone timeZone = prodTimeZone.getVTimeZone();
        iCal.getComponents().add(timeZone);

        // re-enabling done button
        m_btDone.setEnabled(true);

        VEvent calenderEvent;
        // Start and end are bound to that zone, so they are written as local times with a zone
        // reference.
        DateTime meetingStart = new DateTime(m_startDate); 
        meetingStart.setTimeZone(prodTimeZone);

        DateTime meetingEnd = new DateTime(m_endDate);; 
        meetingEnd.setTimeZone(prodTimeZone);
        String title = m_etTitle.getText().toString();

        calenderEvent = new VEvent(meetingStart, meetingEnd, title);

    	String userEmail = UserManager.getInstance().getUserEmail();
        String userName = UserManager.getInstance().getUserName().toString();

        try {
	    	// setting the organizer
	    	XProperty organizerProperty = new XProperty("ORGANIZER", "MAILTO:" + userEmail);
	        // ORGANIZER is added as a raw X-property with a MAILTO value and the user's name as
	        // CN.
	        organizerProperty.getParameters().add(new Cn(userName));
	        calenderEvent.getProperties().add(organizerProperty);
	
	        // URL carries m_url.
	        Url eventURL = new Url(); 
	        eventURL.setValue(m_url);  
	        calenderEvent.getProperties().add(eventURL);
	        
	        // DESCRIPTION reuses the email template text.
	        String description =  getEmailTemplate();
	        //Add notes here
	        Description notesText = new Description(description); 
	        calenderEvent.getProperties().add(notesText);

            // SEQUENCE is 0 for add, 1 for edit and 2 for delete.
            Sequence status;
	        if (action.equals(MeetingAction.Delete))
	        {
	        	status = new Sequence(2);
	        	calenderEvent.getProperties().add(status);
	        } else if (action.equals(MeetingAction.Edit))
	        {
	        	status = new Sequence(1);
	        	calenderEvent.getProperties().add(status);
	        } else {
	        	status = new Sequence(0);
	        	calenderEvent.getProperties().add(status);
	        }
	        
	        // setting the transparency : opaque, transparent
	        Transp classType = Transp.OPAQUE;
	        calenderEvent.getProperties().add(classType);
	
	        // setting the stamp date property for the meeting
	        Date meetingDate2 = new Date(); 
	        DateTime icsStampDate2 = new DateTime(meetingDate2);
	        net.fortuna.ical4j.model.property.Created stampDate = new net.fortuna.ical4j.model.property.Created(icsStampDate2);
	        calenderEvent.getProperties().add(stampDate);
	        
	        // setting a repeat rule for the meeting
	        if (m_repeat.isRepeating()) {
	        	// The rule string is parsed by ical4j; if parsing fails, the event is written
	        	// without a repeat.
	        	try {
					  net.fortuna.ical4j.model.property.RRule repeat = new net.fortuna.ical4j.model.property.RRule(m_repeat.toString());
		        	  calenderEvent.getProperties().add(repeat);
				} catch (Exception e) {
				  // the repeat rule is left out when it can't be built
				}
	        }
	        
	        // setting the UID of the meeting
	        if ((action == MeetingAction.Edit) && (m_originalMeeting != null) && (m_originalMeeting.getRepeat().isRepeating()))
	        {
	        	//we're changing a recurring meeting -- need a new UID
		        Uid meetingUID = new Uid();
		        // An occurrence split from a repeating series gets a UID generated here, distinct
		        // from the series UID. Every other case uses m_currMeetingUID.
		        meetingUID.setValue(UtilityManager.getInstance().generateUID(Long.toString(System.currentTimeMillis())));
		        calenderEvent.getProperties().add(meetingUID);
			} else {
				// use the current meeting UID
		        Uid meetingUID = new Uid(); 
		        meetingUID.setValue(m_currMeetingUID);
		        calenderEvent.getProperties().add(meetingUID);
	        }
	
	        Clazz calendarSequence = Clazz.PUBLIC; 
	        calenderEvent.getProperties().add(calendarSequence);
	

	        if (action != MeetingAction.Delete) {
	        	// setting an alarm on the recipients
		        Dur duration = new Dur(0,0,-15,0);
		        // Dur(0,0,-15,0) is days, hours, minutes, seconds, so the display alarm fires 15
		        // minutes before the start; deletes get STATUS:CANCELLED instead.
		        VAlarm displayAlarm = new VAlarm(duration);
		        Description alarmDescription = new Description("Reminder");
		        displayAlarm.getProperties().add(net.fortuna.ical4j.model.property.Action.DISPLAY);
		        displayAlarm.getProperties().add(alarmDescription);
		        calenderEvent.getAlarms().add(displayAlarm);
	        } else {

	        	// setting the canceled status
		        Status eventStatus = Status.VEVENT_CANCELLED; 
		        calenderEvent.getProperties().add(eventStatus);
	        }
	         
	        String userNameToAddress;
	        String userEmailToAddress;
	        
			// Only contacts with a non-empty name become ATTENDEE lines, each a required
			// participant with a mailto address and the name as CN.
			for(Contact c : m_contacts) {
			
				userNameToAddress = c.getName().toString();
				userEmailToAddress = c.getEmail().getAddress();
				if (!"".equals(userNameToAddress)){
            	    net.fortuna.ical4j.model.property.Attendee attendee = new net.fortuna.ical4j.model.property.Attendee(URI.create("mailto:" + userEmailToAddress));
            	    attendee.getParameters().add(Role.REQ_PARTICIPANT);
            	    attendee.getParameters().add(new Cn(userNameToAddress));
            	    calenderEvent.getProperties().add(attendee);
				}
			}
                    
	        
        } catch (Exception e) {
	            // The exception is printed and the event is still added below with whatever
	            // properties were set.
	            String exceptionStr = e.getMessage();
	            e.printStackTrace();
        }
 
        // The event follows the VTIMEZONE in the calendar's components.
        iCal.getComponents().add(calenderEvent);
        
        try {
        	String data = iCal.toString();
        	
            // External storage is tried first, then internal; if both writes fail the result stays
            // None.
            if (!(utilManager.writeStringToFileExternalStorage(AddMeetingActivity.this, m_filename, data))) {
	            if(!(utilManager.writeStringToFileInternalStorage(AddMeetingActivity.this, m_filename, data)) ) {
	            	result = FileSaveResult.None;
            	} else {
	            	result = FileSaveResult.InternalStorage;
	            };
	        } else {
            	result = FileSaveResult.ExternalStorage;
            };

        } catch (Exception e) {
            String exceptionStr = e.getMessage();
        }

        
        return result;	
    }
    
    /**
     * Writes "original.ics" for the series that an edited occurrence was cut from. Start, end,
     * zone and rule come from oldM, while SUMMARY, DESCRIPTION, URL and attendees come from the
     * current form. For a repeating edit it adds the series' exception dates, and the UID is read
     * from m_currMeetingUID.
     */
    public FileSaveResult recreateOldAttachment(MeetingAction action, Meeting oldM) {
    	FileSaveResult result = FileSaveResult.None;
        final UtilityManager utilManager = UtilityManager.getInstance();
        
        // starting the framework to make a new ICS file
        net.fortuna.ical4j.model.Calendar iCal=new net.fortuna.ical4j.model.Calendar();//created empty calendar
        iCal.getProperties().add(new ProdId("-//ExampleCo//ExampleCo MobileMeet//EN"));
        iCal.getProperties().add(Version.VERSION_2_0);
        iCal.getProperties().add(CalScale.GREGORIAN );

        // complete status in the meeting body indicating cancellation, editing, adding
        switch (action) {
			case Add:
				iCal.getProperties().add(Method.PUBLISH); 
				break; 
			case Edit:
				iCal.getProperties().add(Method.REQUEST); 
				break; 
			case Delete:
				iCal.getProperties().add(Method.CANCEL); 
				break;
        }

        // disabling the done button while the time zone is fetched
        m_btDone.setEnabled(false);

        // fetching the timezone of the meeting
        net.fortuna.ical4j.model.TimeZone prodTimeZone = TimeZoneRegistryFactory.getInstance().createRegistry().getTimeZone(oldM.getTimeZoneID());
        // The zone comes from the old meeting's ID, so the file can use a different zone than the
        // edited event.
        VTimeZone timeZone = prodTimeZone.getVTimeZone();
        iCal.getComponents().add(timeZone);

        // re-enabling done button
        m_btDone.setEnabled(true);

        // setting the start date and end date to be the previous occurrence
        VEvent calenderEvent;
        // Start and end are the old meeting's, bound to its zone.
        DateTime meetingStart = new DateTime(oldM.getStart()); 
        // setting the timezone 
        meetingStart.setTimeZone(prodTimeZone);

        DateTime meetingEnd = new DateTime(oldM.getEnd());
		// setting the timezone
        meetingEnd.setTimeZone(prodTimeZone);
        // The title comes from the edit field, not from oldM.
        String title = m_etTitle.getText().toString();

        calenderEvent = new VEvent(meetingStart, meetingEnd, title);

    	String userEmail = UserManager.getInstance().getUserEmail();
        String userName = UserManager.getInstance().getUserName().toString();

        try {
		    // setting the organizer
	    	XProperty organizerProperty = new XProperty("ORGANIZER", "MAILTO:" + userEmail);
	        organizerProperty.getParameters().add(new Cn(userName));
	        calenderEvent.getProperties().add(organizerProperty);
	
	        Url eventURL = new Url(); 
	        eventURL.setValue(m_url);  
	        calenderEvent.getProperties().add(eventURL);
	
	        // The description is the current template text, the same one prepareAttachment writes.
	        String description =  getEmailTemplate();
	        //Add notes here
	        Description notesText = new Description(description); 
	        calenderEvent.getProperties().add(notesText);
	
	        Sequence status;
	        if (action.equals(MeetingAction.Delete))
	        {
	        	status = new Sequence(2);
	        	calenderEvent.getProperties().add(status);
	        } else if (action.equals(MeetingAction.Edit))
	        {
	        	status = new Sequence(1);
	        	calenderEvent.getProperties().add(status);
	        } else {
	        	status = new Sequence(0);
	        	calenderEvent.getProperties().add(status);
	        }
	        
	        // setting the transparency : opaque, transparent
	        Transp classType = Transp.OPAQUE;
	        calenderEvent.getProperties().add(classType);
	
	        // setting the stamp date property for the meeting
	        Date meetingDate2 = new Date(); 
	        DateTime icsStampDate2 = new DateTime(meetingDate2);
	        net.fortuna.ical4j.model.property.Created stampDate = new net.fortuna.ical4j.model.property.Created(icsStampDate2);
	        calenderEvent.getProperties().add(stampDate);
	        
	        // setting a repeat rule for the meeting
	        if (oldM.getRepeat().isRepeating()) {
	        	try {
					  net.fortuna.ical4j.model.property.RRule repeat = new net.fortuna.ical4j.model.property.RRule(oldM.getRepeat().toString());
		        	  calenderEvent.getProperties().add(repeat);
				} catch (Exception e) {
	        		   // the repeat rule is left out when it can't be built
				}
	        }
	        
	        // The UID is whatever m_currMeetingUID holds when this runs.
	        Uid meetingUID = new Uid();
	        // the old UID
	        meetingUID.setValue(m_currMeetingUID);
	        calenderEvent.getProperties().add(meetingUID);
	
	        Clazz calendarSequence = Clazz.PUBLIC; 
	        calenderEvent.getProperties().add(calendarSequence);
	
	        if (action != MeetingAction.Delete) {
	        	// setting an alarm on the recipients
		        Dur duration = new Dur(0,0,-15,0);
		        VAlarm displayAlarm = new VAlarm(duration);
		        Description alarmDescription = new Description("Reminder");
		        displayAlarm.getProperties().add(net.fortuna.ical4j.model.property.Action.DISPLAY);
		        displayAlarm.getProperties().add(alarmDescription);
		        calenderEvent.getAlarms().add(displayAlarm);
	        } else {
	        	Status eventStatus = Status.VEVENT_CANCELLED; 
		        calenderEvent.getProperties().add(eventStatus);
	        }
	
	        // only if the action is EDIT
	        if ((action == MeetingAction.Edit) && (oldM.getRepeat().isRepeating()))
	        {
	            // Each stored exception date string becomes its own EXDATE property, so those
	            // occurrences are left out of the series.
	            Log.i("meeting debug", "the exdates are: "+oldM.getEvent().getExceptionDates().toString());
	        	// adding the exception dates
			    for (String date : oldM.getEvent().getExceptionDates()) {
			 	        ExDate exDate = new ExDate(); 
			 	       exDate.setValue(date);
			 	        calenderEvent.getProperties().add(exDate);
			 	}
	        }
	        
	        String userNameToAddress;
	        String userEmailToAddress;
	        
			// The attendee list is the current one, with the same rule that only named contacts
			// are listed.
			for(Contact c : m_contacts) {
				userNameToAddress = c.getName().toString();
				userEmailToAddress = c.getEmail().getAddress();
				if (!"".equals(userNameToAddress)){
	        	    net.fortuna.ical4j.model.property.Attendee attendee = new net.fortuna.ical4j.model.property.Attendee(URI.create("mailto:" + userEmailToAddress));
	        	    attendee.getParameters().add(Role.REQ_PARTICIPANT);
	        	    attendee.getParameters().add(new Cn(userNameToAddress));
	        	    calenderEvent.getProperties().add(attendee);
				}
			}
        } catch (Exception e) {
            String exceptionStr = e.getMessage();
            e.printStackTrace();
        }

        // Same storage order as prepareAttachment: external first, then internal.
        iCal.getComponents().add(calenderEvent);
        
        try {
        	String data = iCal.toString();
        	
            if (!(utilManager.writeStringToFileExternalStorage(AddMeetingActivity.this, "original.ics", data))) {
	            if(!(utilManager.writeStringToFileInternalStorage(AddMeetingActivity.this, "original.ics", data)) ) {
	            	result = FileSaveResult.None;
	            } else {
	            	result = FileSaveResult.InternalStorage;
	            };
	        } else {
            	result = FileSaveResult.ExternalStorage;
            };

        } catch (Exception e) {
            String exceptionStr = e.getMessage();
        }

        
        return result;	
    }

    /**
     * Builds a fixed description from a plain-text template, picked by whether the package name
     * contains "mobilemeet", or from the HTML one when isHTML is set. It then fills the VEVENT
     * placeholders. It backs getEmailTemplate and sendEmails when the server template is
     * unavailable.
     */
    private String prepareMeetingDescription(boolean isHTML) {
		
    	String description = "";
        String packageName = AppClass.getContext().getPackageName();
    	
        if(!isHTML)
        {
            if (packageName.contains("mobilemeet")) {
            	description = "#VEVENT_ACCOUNTNAME# has invited you to join an ExampleCo meeting.\r\n\r\nTo join the meeting from your iPhone, Android phone or desktop press:\r\n#VEVENT_LAUNCH_URL# \r\n\r\n#VEVENT_DIALIN_PROMPT#\r\n\r\nDial-In Number: #VEVENT_PRIMARY_DIALINNUMBER#\r\nAdditional Dial-In Number: #VEVENT_ADDITIONAL_DIALINNUMBER#\r\nConference Code: #VEVENT_CONFERENCECODE#\r\n\r\nView international dial-in numbers:\r\n\r\nhttps://www.conferencing.example/offSite/OffSiteController.jpf?cc=#VEVENT_CONFERENCECODE#\r\n\r\nMeeting Notes: #VEVENT_NOTES#\r\n ";
            } else {
            	description = "#VEVENT_ACCOUNTNAME# has invited you to join a meeting.\r\n\r\nTo join the meeting from your iPhone, Android phone or desktop press:\r\n#VEVENT_LAUNCH_URL# \r\n\r\n#VEVENT_DIALIN_PROMPT#\r\n\r\nDial-In Number: #VEVENT_PRIMARY_DIALINNUMBER#\r\nAdditional Dial-In Number: #VEVENT_ADDITIONAL_DIALINNUMBER#\r\nConference Code: #VEVENT_CONFERENCECODE#\r\n\r\nView international dial-in numbers:\r\n\r\nhttps://www.meetings.example/offSite/OffSiteController.jpf?cc=#VEVENT_CONFERENCECODE#\r\n\r\nMeeting Notes: #VEVENT_NOTES#\r\n ";
            }
        }
        else
        {
        	// full HTML template with launch link
        	description = "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 3.2//EN\">\r\n<HTML>\r\n<HEAD>\r\n<META NAME=\"Generator\" CONTENT=\"MS Exchange Server version 14.02.5004.000\">\r\n<TITLE></TITLE>\r\n</HEAD>\r\n<BODY>\r\n<!-- Converted from text/rtf format -->\r\n\r\n<P DIR=LTR><SPAN LANG=\"en-us\"><FONT FACE=\"Calibri\">#VEVENT_ACCOUNTNAME#</FONT></SPAN><SPAN LANG=\"en-us\"> <FONT FACE=\"Calibri\">has invited you to join an ExampleCo meeting.</FONT></SPAN></P><SPAN LANG=\"en-us\"><B><FONT FACE=\"Calibri\">To join the meeting from your iPhone, Android phone or desktop press:</FONT></B></SPAN><SPAN LANG=\"en-us\"><BR>\r\n</SPAN><A HREF=\"#VEVENT_LAUNCH_URL_PARAMS#\"><SPAN LANG=\"en-us\"><U><FONT COLOR=\"#0000FF\" FACE=\"Calibri\">#VEVENT_LAUNCH_URL#</FONT></U></SPAN><SPAN LANG=\"en-us\"></SPAN></A><BR>\r\n<BR>\r\n<SPAN LANG=\"en-us\"><B><FONT FACE=\"Calibri\">#VEVENT_DIALIN_PROMPT#</FONT></B></SPAN><BR>\r\n<BR>\r\n<SPAN LANG=\"en-us\"><FONT FACE=\"Calibri\">Dial-In Number:</FONT></SPAN><SPAN LANG=\"en-us\"> </SPAN><A HREF=\"tel:#VEVENT_PRIMARY_DIALINNUMBER#,,#VEVENT_CONFERENCECODE#\"><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"><U><FONT COLOR=\"#0000FF\" FACE=\"Calibri\">#VEVENT_PRIMARY_DIALINNUMBER#</FONT></U></SPAN><SPAN LANG=\"en-us\"></SPAN></A><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"><FONT FACE=\"Calibri\"></FONT></SPAN><SPAN LANG=\"en-us\"></SPAN><BR>\r\n<SPAN LANG=\"en-us\"><FONT FACE=\"Calibri\">Additional Dial-In Number:</FONT></SPAN><SPAN LANG=\"en-us\"> <FONT FACE=\"Calibri\"></FONT></SPAN><SPAN LANG=\"en-us\"></SPAN><A HREF=\"tel:#VEVENT_ADDITIONAL_DIALINNUMBER#,,#VEVENT_CONFERENCECODE#\"><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"><U><FONT COLOR=\"#0000FF\" FACE=\"Calibri\">#VEVENT_ADDITIONAL_DIALINNUMBER#</FONT></U></SPAN><SPAN LANG=\"en-us\"></SPAN></A><SPAN LANG=\"en-us\"><BR>\r\n<FONT FACE=\"Calibri\">Conference Code:</FONT></SPAN><SPAN LANG=\"en-us\"> <FONT FACE=\"Calibri\">#VEVENT_CONFERENCECODE#</FONT></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"><B></B></SPAN><BR>\r\n\r\n<SPAN LANG=\"en-us\"><B></B></SPAN><SPAN LANG=\"en-us\"><B></B></SPAN><BR>\r\n\r\n<SPAN LANG=\"en-us\"><FONT FACE=\"Calibri\">View international dial-in numbers:</FONT></SPAN><BR>\r\n\r\n<SPAN LANG=\"en-us\"></SPAN><A HREF=\"https://www.conferencing.example/offSite/OffSiteController.jpf?cc=\"><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"><U><FONT COLOR=\"#0000FF\"  FACE=\"Calibri\">https://www.conferencing.example/offSite/OffSiteController.jpf?cc=#VEVENT_CONFERENCECODE#</FONT></U></SPAN><SPAN LANG=\"en-us\"></SPAN></A><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN><SPAN LANG=\"en-us\"></SPAN>\r\n\r\n<P DIR=LTR><SPAN LANG=\"en-us\"></SPAN></P>\r\n\r\n<SPAN LANG=\"en-us\">\r\n</HTML>";
        }
        
        // The user's name fills both the user-name and account-name placeholders.
        final String v_accountName = UserManager.getInstance().getUserName().toString();
        final String v_userName = v_accountName;
        RendavoAccount activeAccount;
        
        // Without a conference code the active account is used; otherwise the account matching the
        // code.
        if(m_conferenceCode == null)
        {
        	activeAccount = AccountManager.getInstance().getActiveAccount();
        } else {
        	activeAccount = AccountManager.getInstance().getAccountMatching(m_conferenceCode);
        }
        
        // The dual passcode hint needs an account with the flag set; a missing account gets the
        // standard hint.
        if (activeAccount != null && activeAccount.getDualPasscodeEnabledFlag())
        {
    		description = description.replace(VEVENT_DIALIN_PROMPT, getString(R.string.inviteHintDualPasscode));
        } else {
    		description = description.replace(VEVENT_DIALIN_PROMPT, getString(R.string.inviteHintStandard));
        }
        
        // The conference code comes from the account when one exists, else from m_conferenceCode.
        description = description.replace(VEVENT_USERNAME, v_userName).
        	replace(VEVENT_ACCOUNTNAME, v_accountName).
        	replace(VEVENT_TITLE, m_etTitle.getText().toString()).
        	replace(VEVENT_DATE, formatStartDateForEmail()).
        	replace(VEVENT_TIME, formatStartDateTimeForEmail()).
        	replace(VEVENT_CONFERENCECODE, activeAccount != null ? activeAccount.getConferenceID() : m_conferenceCode);
        
        // A duplicate additional number is reset to the None placeholder, so the text does not
        // repeat the primary.
        if(m_primaryPhone.valueEquals(m_additionalPhone))
        {
        	m_additionalPhone = new Phone("None", "", "");
        } 
        
        final String tmpPrimaryPhone = m_primaryPhone.getNumber() ;
        final String tmpAdditionalPhone = m_additionalPhone.getNumber();
        final String tmpNotes = m_notes;

        // A null additional number is written as an empty string; otherwise spaces are removed.
        if (tmpAdditionalPhone == null)
        {
        	description = description.replace(VEVENT_ADDITIONAL_DIALINNUMBER, "");
        } else {
        	description = description.replace(VEVENT_ADDITIONAL_DIALINNUMBER, tmpAdditionalPhone.replace(" ", ""));
        }
        
        description = description.replace(VEVENT_PRIMARY_DIALINNUMBER, tmpPrimaryPhone.replace(" ", ""));
        final String tmpURL = m_url;
        // A null URL leaves empty link text.
        description = description.replace(VEVENT_LAUNCH_URL, tmpURL==null?"":tmpURL);
        // The params token gets the URL followed by "?reload=" and the current time in
        // milliseconds.
        description = description.replace(VEVENT_LAUNCH_URL_PARAMS, tmpURL +"?reload="+new java.util.Date().getTime());
        description = description.replace(VEVENT_NOTES, tmpNotes);
        
        return description;
    }
    
    /**
     * Formats the start as the full month name, a two-digit day and the year, in the meeting's
     * zone and the default locale.
     */
    private String formatStartDateForEmail() {
    	String startDate = "";
    	
    	// MMMM dd, y	
    	SimpleDateFormat startSdf = new SimpleDateFormat("MMMM dd, y");
    	startSdf.setTimeZone(m_timeZone);
        startDate = startSdf.format(m_startDate);

        return startDate;
    }
    
    /**
     * Formats the start as a 12-hour time with AM/PM and the full zone name, in the meeting's
     * zone.
     */
    private String formatStartDateTimeForEmail() {
    	String startTime = "";
    	
    	// hh:mm a zzzz
    	SimpleDateFormat startSdf = new SimpleDateFormat("hh:mm a zzzz");
    	startSdf.setTimeZone(m_timeZone);
        startTime = startSdf.format(m_startDate);

        return startTime;
    }
    
    /**
     * Finishing returns to whichever screen started this one.
     */
    private void goToMeetingDetailsScreen() {  
        this.finish();
    }
    
    /**
     * Opens the tab screen with the calendar tab requested. FLAG_ACTIVITY_CLEAR_TOP closes the
     * activities above an existing tab screen instead of stacking a new one, and this screen
     * finishes.
     */
    private void goToCalendarScreen() {   

        Intent goBackToCalendarScreen = new Intent(this, TabsActivity.class);
        goBackToCalendarScreen.putExtra("com.rendavo.android.mobileassistant.goto_calendar", true);
        goBackToCalendarScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goBackToCalendarScreen);
        this.finish();
    }
    
    /**
     * Same as goToCalendarScreen but without the calendar extra, so the tab screen opens as it
     * chooses.
     */
    private void goToHomeScreen() {  

        Intent goBackToCalendarScreen = new Intent(this, TabsActivity.class);
        goBackToCalendarScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(goBackToCalendarScreen);
        this.finish();
    }
    
    /**
     * Fills m_removedContacts with each original invitee whose address matches no current invitee,
     * ignoring case. With originals {a, b} and current {A}, only b counts as removed.
     */
    private void prepareRemovedInvitees()
    {
    	// Cleared first, so repeated Done presses do not accumulate stale entries.
    	m_removedContacts.clear();
    	boolean matchFound = false;
    	if (m_originalContacts.size() > 0) {
    		for (Contact contact : m_originalContacts) {
    			matchFound = false;
    			for (Contact newContact : m_contacts) {
    				// An original invitee counts as kept when its address equals a current address,
    				// ignoring case. Every other original invitee is treated as
    				// removed.
    				if(contact.getEmail().getAddress().equalsIgnoreCase(newContact.getEmail().getAddress())) {
    					matchFound = true;
    					break;
    				}
    			}
    			if (!matchFound) {
    				m_removedContacts.add(contact);
    			}
    		}
    	}
    }
    
    /**
     * Compares year, month and day through the deprecated Date getters, in the device's default
     * zone rather than the meeting's zone.
     */
    private static boolean isSameDay(Date first, Date second) {
    	return first.getYear() == second.getYear() && first.getMonth() == second.getMonth() && first.getDate() == second.getDate();
    }
    
    /**
     * Lists every dial-in number for the conference code under a header, each as its label with
     * underscores removed, a space, the number and an HTML line break. A label "Toll_Free" with
     * value 123 gives "TollFree 123<br/>". An empty map yields only the header.
     */
    private String generateEmailDialInList() {
    	String dialInNumbersList = new String();
    	TreeMap<String, TreeSet<LabelValueObject>> phoneList;
    	String accountId = m_conferenceCode;
    	phoneList = UtilityManager.getInstance().getDialInNumbers(new String(), accountId);

    	dialInNumbersList ="Dial-In Numbers:<br/>";
    	
    	// Entries follow the TreeMap's key order, and numbers follow each TreeSet's own ordering.
    	for (Map.Entry<String, TreeSet<LabelValueObject>> entry : phoneList.entrySet()) {
		    TreeSet<LabelValueObject> numbers = entry.getValue();
		    for (LabelValueObject numberPair : numbers) {
		    	dialInNumbersList += numberPair.getLabel().replaceAll("_", "")+" "+numberPair.getValue()+"<br/>";
   		    }
    	}
    	
    	return dialInNumbersList;
    }

}
