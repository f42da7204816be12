/*
 * A single shared helper that reads the Android contacts provider, builds bucketed dial-in and
 * time zone lists, keeps downloaded invite regexes and unique room codes, and formats phone, date
 * and offset strings. Most state lives in member maps and sets of the one instance from
 * getInstance. The contact set queries, getDialInNumbers and getTimeZones clear and refill those
 * members and return them, so each result is overwritten by the next call of the same kind.
 * Dial-in lookups first reload m_allDialInNumbers from an internal file through
 * loadAllDialInPhones, getLabelFromDialin reads whatever that load left behind, and getTimeZones
 * needs loadTimeZones to have run. getInviteRegEx compiles stored JSON into m_regexMap and
 * refetches it on a background thread once it is older than m_interval; loadUniqueCodes saves
 * fetched room codes and resets the static cache that getUniqueCodesList parses again, and both
 * announce completion through local broadcasts.
 */
package com.rendavo.android.mobileassistant.models;

import java.util.Arrays;

import android.annotation.TargetApi;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.provider.ContactsContract.RawContacts;
import android.support.v4.content.LocalBroadcastManager;

import http.WebResponse;

import com.rendavo.android.mobileassistant.DynamicCodeActivity;
import com.rendavo.android.mobileassistant.models.validation.RequestParameters;
import com.rendavo.android.mobileassistant.models.validation.URLRequest;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobileassistant.util.MMHttpClientPinned;
import com.rendavo.android.mobilemeet.R;
import com.newrelic.agent.android.instrumentation.ApacheInstrumentation;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import daldario.log.Logger;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.HttpClientParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one instance exists, created lazily by getInstance; the private constructor keeps other
 * classes from making more. Methods other than getInstance are not synchronized, and the member
 * collections and calendars are shared by every caller; only getInviteRegEx and loadUniqueCodes
 * start their own threads.
 */
@Instrumented
public final class UtilityManager {
	// constants
	private static final String											className = UtilityManager.class.getSimpleName();
	/**
	 * Each tag array carries three values that fill the {0}, {1} and {2} placeholders of the
	 * logThrown messages in this class: the simple class name, a channel name and the device
	 * details, all computed once when the class loads.
	 */
	public static final String[]										debugTag = {UtilityManager.className, "mm.utilitymanager.debug",LoggerUtils.getDeviceDetails()};
	public static final String[]										errorTag = {UtilityManager.className, "mm.utilitymanager.error",LoggerUtils.getDeviceDetails()};
	public static final String[]										infoTag = {UtilityManager.className, "mm.utilitymanager.info",LoggerUtils.getDeviceDetails()};
	
	/**
	 * 1000 * 60 * 60 = 3,600,000 milliseconds; m_interval equals six of these.
	 */
	public static final int												MILLS_PER_HOUR = 1000 * 60 * 60;
	/**
	 * Divisor used by formatOffset to turn a millisecond offset into whole seconds.
	 */
	public static final int												MILLS_PER_SECOND = 1000;
	/**
	 * Bucket key for the primary toll and toll-free entries. As a TreeMap key, "1A" sorts before
	 * "2A", and both sort before any uppercase letter because digits come before letters in String
	 * order, so primary numbers and then local numbers lead the bucketed dial-in map.
	 */
	public static final String											DIALIN_LIST_FIRST_HEADER = "1A";
	/**
	 * Exact first-field texts that loadAllDialInPhones treats as headers; the later lookups
	 * compare labels to them ignoring case.
	 */
	public static final String											PRIMARY_TOLL_FREE = "Primary Toll Free";
	public static final String											PRIMARY_TOLL = "Primary Toll";
	public static final String											DIALIN_LIST_LOCAL_HEADER = "2A";
	/**
	 * Action strings for the local broadcasts sent when regex or unique-code loading finishes;
	 * receivers must register with these exact strings, spelling included.
	 */
	public static final String											REGEX_LOAD_COMPLETE = "com.rendavo.mobileassistant.models.regex_coomplete";
	public static final String 											UNIQUE_LOAD_COMPLETE = "com.rendavo.mobileassistant.models.unique_coomplete";
	/**
	 * Default limit for cropRightUIString; a longer string comes back as 17 kept characters plus
	 * "...", which is 20 characters in all.
	 */
	public static final int												MAX_RIGHT_UI_STRING = 19;
	
	// members
	private DateFormat													m_dateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
	private GregorianCalendar 											m_calendar1 = new GregorianCalendar();
	private GregorianCalendar 											m_calendar2 = new GregorianCalendar();
	/**
	 * Country code text as last stored by setLastCountryCode, always without "+"; it starts empty.
	 */
	private String														m_lastCountryCode = new String();
	/**
	 * Created on the first getInstance call and never reset in this class.
	 */
	private static UtilityManager										instance;
	/**
	 * This field, the other *ToPass fields and m_activeMeeting each hold one object from a set
	 * call until a later get call; nothing in this class clears them.
	 */
	private Phone														m_phoneToPass = null;
	/**
	 * Maps each regex's token map to its compiled pattern. The field is volatile because the
	 * thread started by getInviteRegEx replaces the whole map, and readers on other threads must
	 * see the new reference; this class does not change a map after storing it here.
	 */
	private volatile Map<Map<String,String>, Pattern>							m_regexMap = new HashMap<Map<String,String>, Pattern>();
	/**
	 * 21,600,000 ms, or six hours: the age of the stored regex data beyond which getInviteRegEx
	 * fetches it again. The field is public and writable, so other code can change the refresh
	 * period.
	 */
	public long															m_interval = (long) 21600000;
	/**
	 * Filled from the country code list on the first getCountryCodes call that finds it empty,
	 * then reused by every later search.
	 */
	private TreeMap<String,String>										m_countryCodes = new TreeMap<String,String>();
	/**
	 * Time zones grouped by the uppercased first letter of their display name; built by
	 * loadTimeZones and filtered into m_searchedTimeZones by getTimeZones.
	 */
	private TreeMap<String,TreeSet<LabelValueObject>>					m_allTimeZonesMap = new TreeMap<String,TreeSet<LabelValueObject>>();
	private TreeMap<String,TreeSet<LabelValueObject>>					m_searchedTimeZones = new TreeMap<String,TreeSet<LabelValueObject>>();
	/**
	 * Dial-in entries grouped by bucket key ("1A", "2A" or an uppercased first letter); each
	 * dial-in lookup clears and reloads it before use.
	 */
	private TreeMap<String,TreeSet<LabelValueObject>>					m_allDialInNumbers = new TreeMap<String,TreeSet<LabelValueObject>>();
	/**
	 * Result map of getDialInNumbers, cleared at the start of each call.
	 */
	private TreeMap<String,TreeSet<LabelValueObject>>					m_searchedDialInNumbers = new TreeMap<String,TreeSet<LabelValueObject>>();
	/**
	 * Country code entries as a set; loaded on the first getCountryCodesSet call that finds it
	 * empty.
	 */
	private TreeSet<LabelValueObject>									m_countryCodesSet = new TreeSet<LabelValueObject>();
	
	/**
	 * Result sets of the contact set queries, each cleared at the start of its method. Their
	 * comparators decide which contacts count as equal, and a TreeSet keeps only the first of any
	 * equal entries. m_contactsSetPhones is shared by getNativeContactsSetForPhones and
	 * getNativeContactsSetForPhoneNumber.
	 */
	private TreeSet<Contact>											m_contactsSetMails = new TreeSet<Contact>(new ContactComparatorNotStrict());
	private TreeSet<Contact>											m_contactsSetPhones = new TreeSet<Contact>(new ContactComparatorPhonesIncluded());
	private TreeSet<Contact>											m_contactsSetPhonesMails = new TreeSet<Contact>(new ContactComparatorNamesEmailsPhone());
	/**
	 * Operation id to run flag: true while running, false once a stop is requested. It is a
	 * ConcurrentHashMap so ids can be added, stopped and removed from different threads.
	 */
	private Map<String,Boolean> 										m_operations = new ConcurrentHashMap<String,Boolean>();
	
	private Contact														m_contactToPass;
	private	TreeSet<Contact>											m_contactsToPass;
	private Meeting														m_activeMeeting;
	/**
	 * Static parse cache for getUniqueCodesList; null means nothing has been parsed yet or
	 * loadUniqueCodes has just saved a new list.
	 */
	private static Map<String, HashMap<String, HashMap<String, String>>>	m_dynamicCodeArray;

	
	// methods
	private UtilityManager(){
		
	}
	
	/**
	 * synchronized so that two threads making the first call cannot each create an instance.
	 */
	public static synchronized UtilityManager getInstance() {
	    if (UtilityManager.instance == null) {
	    	UtilityManager.instance = new UtilityManager();
	    }
	    return UtilityManager.instance;
	}
	
	public String getLastCountryCode() { return m_lastCountryCode; }
	/**
	 * A null argument is ignored and the previous value is kept; otherwise every "+" is removed,
	 * so "+44" is stored as "44".
	 */
	public void setLastCountryCode(String lastCountryCode) { 
		if (lastCountryCode != null) {
			m_lastCountryCode = lastCountryCode.replace("+","");
		}
	}
	
	/**
	 * Registers a new operation as running and returns its id, a random UUID string with an empty
	 * postfix. The caller passes the id to setStopOperation to ask for a stop and to
	 * checkAndRemoveOperation to poll and finish.
	 */
	public String addOperation() {
		String _id = generateUID(new String());
		m_operations.put(_id, true);
		return _id;
	}
	
	/**
	 * Only ids still registered are flagged. An unknown or already removed id is not added, so
	 * that stop request is dropped.
	 */
	public void setStopOperation(final String opID) {
		Boolean _op = m_operations.get(opID);
		if (_op != null) {
			m_operations.put(opID,false);
		}
	}
	
	/**
	 * Returns the run flag and removes the id in the same call. An id that was never added, or was
	 * already removed, reads as true. Only the first check after setStopOperation returns false; a
	 * second check of the same id returns true.
	 */
	public boolean checkAndRemoveOperation(final String opID) {
		Boolean _op = m_operations.get(opID);
		boolean _rVal = true;
		if (_op != null) {
			_rVal = _op.booleanValue();
		}
		m_operations.remove(opID);
		return _rVal;
	}
	
	public void setPhoneToPass(final Phone phone) { m_phoneToPass = phone; }
	
	public Phone getPassedPhone() { return m_phoneToPass; }
	
	public void setContactToPass(final Contact contact) { m_contactToPass = contact;}
	
	public Contact getPassedContact() { return m_contactToPass;}

	public void setContactsToPass(TreeSet<Contact> m_contactsToPass) {
		this.m_contactsToPass = m_contactsToPass;
	}
	public TreeSet<Contact> getPassedContacts() {
		return m_contactsToPass;
	}

	public void setActiveMeeting(Meeting m_activeMeeting) {
		this.m_activeMeeting = m_activeMeeting;
	}
	
	public Meeting getActiveMeeting() {
		return m_activeMeeting;
	}

	/**
	 * The map is loaded only while it is empty, so matchCase shapes the loaded map on the first
	 * call only; later calls pass their matchCase to the search alone. The separator is the regex
	 * form of "|".
	 */
	public TreeMap<String,String> getCountryCodes(final String searchFor, final boolean matchCase) {
	
		if (m_countryCodes.size() == 0) {
			m_countryCodes = TxtFileToMapHelper.loadTXTFileToMap(AppClass.getInstance(),R.raw.country_code, new String("\\|"), matchCase);
		}
		return TxtFileToMapHelper.searchForObjects(searchFor,m_countryCodes,matchCase);
	}
	
	/**
	 * Uses the same lazy load as the single-string form; getAllUserCountries passes its list of
	 * country codes here.
	 */
	public TreeMap<String,String> getCountryCodes(final ArrayList<String> searchFor, final boolean matchCase) {
		
		if (m_countryCodes.size() == 0) {
			m_countryCodes = TxtFileToMapHelper.loadTXTFileToMap(AppClass.getInstance(),R.raw.country_code, new String("\\|"), matchCase);
		}
		return TxtFileToMapHelper.searchForObjects(searchFor,m_countryCodes,matchCase);
	}
	
	/**
	 * Matches are added to the caller's resultSet rather than returned. The set is loaded once, on
	 * the first call that finds it empty.
	 */
	public void getCountryCodesSet(final String searchFor, final boolean matchCase, TreeSet<LabelValueObject> resultSet) {
		
		if (m_countryCodesSet.size() == 0) {
			m_countryCodesSet = TxtFileToMapHelper.loadTXTFileToSet(AppClass.getInstance(),R.raw.country_code, new String("\\|"), matchCase);
		}
		TxtFileToMapHelper.searchForObjects(searchFor,m_countryCodesSet,matchCase,resultSet);
	}
	
	/*
	 * Maps a phone label to an Android phone type. Missing labels become "other",
	 * unknown labels become a custom type so the label itself can be stored.
	 */
	private int mapCustomPhoneTypesToAndroid(final String label) {
		int _rtn = ContactsContract.CommonDataKinds.Phone.TYPE_OTHER;
		
		if (label != null && !"".equals(label)) {
			if (Phone.HOME_LABEL.equalsIgnoreCase(label)) {
				_rtn = ContactsContract.CommonDataKinds.Phone.TYPE_HOME;
			} else if (Phone.WORK_LABEL.equalsIgnoreCase(label)) {
				_rtn = ContactsContract.CommonDataKinds.Phone.TYPE_WORK;
			} else if (Phone.MOBILE_LABEL.equalsIgnoreCase(label)) {
				_rtn = ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE;
			} else {
				// TYPE_CUSTOM makes addNatvieContact also write the label text, so a label other
				// than the three known ones is kept in the provider.
				_rtn = ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM;
			}
		}
		
		return _rtn;
	}
	
	/**
	 * Works in the reverse direction of mapCustomPhoneTypesToAndroid, for rows read back from the
	 * provider. Only home, mobile and work keep a name; every other type, TYPE_CUSTOM included,
	 * becomes "other", so custom labels are not read back.
	 */
	private String mapPhoneTypes(final int phoneType) { 
		String _rtn = "other";
		switch (phoneType) {
			case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
				_rtn = "home";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
				_rtn = "mobile";
				break;
			case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
				_rtn = "work";
				break;
			default:
				_rtn = "other";
				break;
		}
		return _rtn;
	}
	
	/**
	 * Email types map to lower-case names. TYPE_CUSTOM and any unlisted value become "custom",
	 * unlike phones, which fall back to "other".
	 */
	private String mapEmailTypes(final int emailType) { 
		String _rtn = "custom";
		switch (emailType) {
			case ContactsContract.CommonDataKinds.Email.TYPE_HOME:
				_rtn = "home";
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_WORK:
				_rtn = "work";
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_OTHER:
				_rtn = "other";
				break;
			case ContactsContract.CommonDataKinds.Email.TYPE_MOBILE:
				_rtn = "mobile";
				break;
			default:
				_rtn = "custom";
				break;
		}
		return _rtn;
	}

	/**
	 * Lists every contact with its name and phone numbers. It runs one query over all contacts,
	 * then one phone query per contact whose HAS_PHONE_NUMBER is above zero; emails are not read.
	 * Any exception, such as a missing contacts permission, is logged and the contacts gathered so
	 * far are returned, so the list may be partial or empty.
	 */
	public ArrayList<Contact> getAllContacts() {
		
		ArrayList<Contact> contactsSetMails = new ArrayList<Contact>();
		try {
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };
			
			int nameIdx = 0;
			
	        Cursor contactsCheckCursor = cr.query(
	        		android.provider.ContactsContract.Contacts.CONTENT_URI,
	        		projection,
	    		null, null, null);
	        
	        if (contactsCheckCursor.getCount() > 0) {
	            while (contactsCheckCursor.moveToNext()) {
	            	
	            	Contact sicontact = new Contact();
	            	
	            	nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts._ID);
	                String id = contactsCheckCursor.getString(nameIdx);
	               
	                nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	                String sicontactName = contactsCheckCursor.getString(nameIdx);
	                sicontact.setName(new Name(sicontactName,null));
	                
	                nameIdx = contactsCheckCursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER);
	                // The provider column is read as text and parsed; a value of "0" skips the
	                // phone query.
	                int hasPhoneNumber = Integer.parseInt(contactsCheckCursor.getString(nameIdx));
	               
	                if (hasPhoneNumber > 0) {
	                                      // Phone rows are selected by CONTACT_ID with a bound
	                                      // argument, so the id needs no quoting.
	                                      Cursor phoneCursor = cr
	                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                                    null,
	                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	                                            + " = ?",
	                                    new String[] { id }, null);
	                    while (phoneCursor.moveToNext()) {
	                    	
	                    	int phoneNameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
	                        
	                        String contactNumber = phoneCursor.getString(phoneNameIdx);
	                        nameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
	                        int contactPhoneType = phoneCursor.getInt(nameIdx);
	                        
	                        sicontact.getPhones().add( new Phone(mapPhoneTypes(contactPhoneType), "", contactNumber));
	                       
	                    }
	                    phoneCursor.close();
	                }
	                contactsSetMails.add(sicontact);
	            }
	        }
	        contactsCheckCursor.close();
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getAllContacts - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		return contactsSetMails;
	}
	
	/**
	 * Finds contacts whose display name equals searchFor, ignoring case. isZero picks the
	 * provider's filter URI; otherwise a LIKE selection finds names containing the text. Either
	 * way the rows are then narrowed by equalsIgnoreCase, so a search for "ann" that also finds
	 * "Anna" keeps only "Ann" or "ANN". Each kept contact gets its phones and emails attached.
	 */
	public ArrayList<Contact> getContactsByName(final String searchFor, final boolean isZero) {
		
		ArrayList<Contact> contactList = new ArrayList<Contact>();
		try {
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };

			int nameIdx = 0, phoneNameIdx = 0;
			
			// Null or empty input returns the empty list before any query runs.
			if (searchFor == null || searchFor.length() == 0) {
				return contactList;
			}
			
			// Single quotes are doubled so the text can sit inside the quoted LIKE literal below:
			// O'Neil becomes O''Neil.
			String searchString = searchFor.replace("'","''");
			
			String selectFname = ContactsContract.Contacts.DISPLAY_NAME + " like '%" 
					+ searchString + "%'";
			
	        Cursor contactsCheckCursor = isZero ? cr.query(
	        		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchString)),
	        		projection,
	    		null, null, null) : cr.query(ContactsContract.Contacts.CONTENT_URI, projection, selectFname, null, null);
	        
	        if (contactsCheckCursor.getCount() > 0) {
	            while (contactsCheckCursor.moveToNext()) {
	            	
	            	nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts._ID);
	                String id = contactsCheckCursor.getString(nameIdx);
	               
	                nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	                String contactName = contactsCheckCursor.getString(nameIdx);
	                
	                // The comparison uses the caller's original text, not the escaped copy.
	                if (contactName.equalsIgnoreCase(searchFor)) {
	                
	                	Name name = new Name(contactName,null);
	                	Contact contact = new Contact();
	                	contact.setName(name);
	                	boolean matched = false;
	                
		                nameIdx = contactsCheckCursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER);
		                int hasPhoneNumber = Integer.parseInt(contactsCheckCursor.getString(nameIdx));
		               
		                if (hasPhoneNumber > 0) {
		                                      Cursor phoneCursor = cr
		                            .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		                                    null,
		                                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID
		                                            + " = ?",
		                                    new String[] { id }, null);
		                    while (phoneCursor.moveToNext()) {
		                    	
		                    	phoneNameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		                        
		                        String contactNumber = phoneCursor.getString(phoneNameIdx);
		                        phoneNameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		                        int contactPhoneType = phoneCursor.getInt(phoneNameIdx);

		                        Phone phoneItem = new Phone(mapPhoneTypes(contactPhoneType), new String(), contactNumber);
		                        matched = true;
		                        contact.setPhoneToList(phoneItem);
		                       
		                    }
		                    phoneCursor.close();
		                }
		                
		                phoneNameIdx = 0;
		                Cursor mailCursor = cr
	                            .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	                                    null,
	                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
	                                            + " = ?",
	                                    new String[] { id }, null);
		                while (mailCursor.moveToNext()) {
	                    	
	                    	phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
	                        
	                        String contactMail = mailCursor.getString(phoneNameIdx);
	                        phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
	                        int contactMailType = mailCursor.getInt(phoneNameIdx);

	                        Email emailItem = new Email(mapEmailTypes(contactMailType), contactMail);
	                        matched = true;
	                        contact.setEmailToList(emailItem);
	                       
	                    }
		                mailCursor.close();
		                
	                	// only contacts with at least one phone or mail are listed
	                	if (matched) {
	                    	contactList.add(contact);
	                    }
	                }
	            }
	        }
	        
	        contactsCheckCursor.close();
	        	 	        
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getContactsByName - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		
		return contactList;
	}
	
	// Get mails of single contact
	public Contact getContactByIdWithMails(final String id) { 
		
		// Stays null unless a row exists for id, so a null result covers both a missing contact
		// and a failure logged below.
		Contact retContact = null;
	
		try {
		
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME };
			
			int nameIdx = 0;
	
	        // The id is appended as a path segment, which addresses a single contact row; only the
	        // first row is read.
	        Cursor contactsCheckCursor = cr.query(
	        		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
	        		projection,
	    		null, null, null);
	        if (contactsCheckCursor.getCount() > 0 && contactsCheckCursor.moveToFirst()) {
		       
		        retContact = new Contact();
		        nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		        String contactName = contactsCheckCursor.getString(nameIdx);
		        Name newName = new Name(contactName,new String());
		        retContact.setName(newName);
	        
	        // now email
		        Cursor mailCursor = cr
		                  .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		                          null,
		                          ContactsContract.CommonDataKinds.Email.CONTACT_ID
		                                  + " = ?",
		                          new String[] { id }, null);
		      while (mailCursor.moveToNext()) {
		    	
		    	int phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
		        
		        String contactMail = mailCursor.getString(phoneNameIdx);
		        phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
		        int contactMailType = mailCursor.getInt(phoneNameIdx);
		
		        Email emailItem = new Email(mapEmailTypes(contactMailType), contactMail);
		        
		        retContact.setEmailToList(emailItem);
		       
		    }
		    mailCursor.close();
	        	
	        }
	        
	        contactsCheckCursor.close();
	        
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getContactByIdWithMails - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
        
		return retContact;
	}
	
	// Get phones of single contact
		public Contact getContactByIdWithPhones(final String id) { 
			
			// Performs the same lookup as getContactByIdWithMails but reads phone rows instead of
			// email rows; the result is null when no row exists or the query fails.
			Contact retContact = null;
			
			try {
		
				ContentResolver cr = AppClass.getInstance().getContentResolver();
				String[] projection = new String[] {
						ContactsContract.Contacts._ID,
						ContactsContract.Contacts.DISPLAY_NAME };
				
				int nameIdx = 0;
		
		        Cursor contactsCheckCursor = cr.query(
		        		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
		        		projection,
		    		null, null, null);
		        if (contactsCheckCursor.getCount() > 0 && contactsCheckCursor.moveToFirst()) {
			       
			        retContact = new Contact();
			        nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
			        String contactName = contactsCheckCursor.getString(nameIdx);
			        Name newName = new Name(contactName,new String());
			        retContact.setName(newName);
		        
		        // now phone
			        Cursor phoneCursor = cr
		                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
		                            null,
		                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
		                                    + " = ?",
		                            new String[] { id }, null);
		        while (phoneCursor.moveToNext()) {
		        	
		        	int phoneNameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		            
		            String contactNumber = phoneCursor.getString(phoneNameIdx);
		            phoneNameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		            int contactPhoneType = phoneCursor.getInt(phoneNameIdx);
		
		            Phone phoneItem = new Phone(mapPhoneTypes(contactPhoneType), new String(), contactNumber);
		            retContact.setPhoneToList(phoneItem);
		           
		        }
		        phoneCursor.close();
			        	
		        }
		        
		        contactsCheckCursor.close();
		        
			} catch (Exception e) {
				Logger.defaultLogger.logThrown(e,"{0} {1} getContactByIdWithPhones - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
			}
	        
			return retContact;
		}
	// Get phones and mails of single contact
	public Contact getContactByIdWithPhonesAndMails(final String id) { 
		
		// Combines the two single-contact lookups: it reads the name, then every phone row, then
		// every email row, each selected by CONTACT_ID.
		Contact retContact = null;
		 	
		try {
		
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME };
			
			int nameIdx = 0;
	
	        Cursor contactsCheckCursor = cr.query(
	        		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, id),
	        		projection,
	    		null, null, null);
	        if (contactsCheckCursor.getCount() > 0 && contactsCheckCursor.moveToFirst()) {
		       
		        retContact = new Contact();
		        nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
		        String contactName = contactsCheckCursor.getString(nameIdx);
		        Name newName = new Name(contactName,new String());
		        retContact.setName(newName);
	        
	        // now phone
		        Cursor phoneCursor = cr
	                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                            null,
	                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	                                    + " = ?",
	                            new String[] { id }, null);
		        while (phoneCursor.moveToNext()) {
		        	
		        	int phoneNameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
		            
		            String contactNumber = phoneCursor.getString(phoneNameIdx);
		            phoneNameIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
		            int contactPhoneType = phoneCursor.getInt(phoneNameIdx);
		
		            Phone phoneItem = new Phone(mapPhoneTypes(contactPhoneType), new String(), contactNumber);
		            retContact.setPhoneToList(phoneItem);
		           
		        }
		        phoneCursor.close();
		        
		        // now email
		        Cursor mailCursor = cr
		                  .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
		                          null,
		                          ContactsContract.CommonDataKinds.Email.CONTACT_ID
		                                  + " = ?",
		                          new String[] { id }, null);
		      while (mailCursor.moveToNext()) {
		    	
		    	int phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
		        
		        String contactMail = mailCursor.getString(phoneNameIdx);
		        phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
		        int contactMailType = mailCursor.getInt(phoneNameIdx);
		
		        Email emailItem = new Email(mapEmailTypes(contactMailType), contactMail);
		        
		        retContact.setEmailToList(emailItem);
		       
		    }
		    mailCursor.close();
	        	
	        }
	        
	        contactsCheckCursor.close();
	        
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getContactByIdWithPhonesAndMails - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
        
		return retContact;
	}
	
	/**
	 * Returns contacts with their emails, keyed and sorted by display name. An empty or null
	 * searchFor lists every contact; otherwise isZero picks the filter URI and false picks a LIKE
	 * match on the name. Two contacts with the same display name share one key, so the later row
	 * replaces the earlier one.
	 */
	public TreeMap<String,Contact> getNativeContacts(final String searchFor, final boolean isZero) {
	
		TreeMap<String,Contact> contactList = new TreeMap<String,Contact>();
		
		try {
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME };
			
			Cursor contactsCheckCursor;
			
			if (searchFor != null && searchFor.length() != 0) {
				
				String searchString = searchFor.replace("'","''");
				
				contactsCheckCursor = isZero ? cr.query(
		        		Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI, Uri.encode(searchString)),
		        		projection,
		    		null, null, null) : cr.query(ContactsContract.Contacts.CONTENT_URI, projection, ContactsContract.Contacts.DISPLAY_NAME + " like '%" 
		    				+ searchString + "%'", null, null);
			} else {
				
				contactsCheckCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection, null, null, null);
			}

	        if (contactsCheckCursor.getCount() > 0) {
	            while (contactsCheckCursor.moveToNext()) {
	            	Contact contact = new Contact();
	                String id = contactsCheckCursor
	                        .getString(contactsCheckCursor
	                                .getColumnIndex(ContactsContract.Contacts._ID));
	               
	                String contactName = contactsCheckCursor
	                        .getString(contactsCheckCursor
	                                .getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	                contact.setName(new Name(contactName,null));
	                // add emails to contact
	                Cursor mailCursor = cr
	                            .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
	                                    null,
	                                    ContactsContract.CommonDataKinds.Email.CONTACT_ID
	                                            + " = ?",
	                                    new String[] { id }, null);
	                while (mailCursor.moveToNext()) {
                    	
                    	int phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
                        
                        String contactMail = mailCursor.getString(phoneNameIdx);
                        phoneNameIdx = mailCursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);
                        int contactMailType = mailCursor.getInt(phoneNameIdx);

                        Email emailItem = new Email(mapEmailTypes(contactMailType), contactMail);
                        
                        contact.setEmailToList(emailItem);
                       
                    }
	                
	                mailCursor.close();
	                contactList.put(contactName,contact);
	
	            }
	        }
	        
	        contactsCheckCursor.close();
	        	 	        
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getNativeContacts - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		
		return contactList;
	}
	
	/**
	 * Queries the email table directly, so each email row yields its own Contact holding one
	 * email. The returned set is the m_contactsSetMails member itself, which the next call clears.
	 */
	public TreeSet<Contact> getNativeContactsSetForMails(final String searchFor, final boolean isZero) {
		
		m_contactsSetMails.clear();
		
		try {
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			
			String newProjection [] = {

					ContactsContract.CommonDataKinds.Email._ID,
					ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY,
					ContactsContract.CommonDataKinds.Email.TYPE,
					ContactsContract.CommonDataKinds.Email.DATA,};
			Cursor names = null;
			
			// Null or empty input returns the member set right after it was cleared, so the result
			// is empty.
			if (searchFor == null || searchFor.length() == 0) return m_contactsSetMails; 
			
			String searchString = searchFor.replace("'","''");
			
			if (isZero) {
				
				 names = cr.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_FILTER_URI,
		                    Uri.encode(searchString)), 
			        		newProjection,
					null, null, null);
				 
			} else {
				
				// Matches rows whose contact name or email address contains the text.
				String selectFname = ContactsContract.Contacts.DISPLAY_NAME + " like '%" 
						+ ((searchString != null) ? searchString : "") + "%' OR " + ContactsContract.CommonDataKinds.Email.DATA + " like '%" 
						+ ((searchString != null) ? searchString : "") + "%'";
				
				
				names = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
		        		newProjection, selectFname,
					null, null);
			}
	        
	        if (names != null && names.getCount() > 0) {
	            while (names.moveToNext()) {
	           
	            	String contactNameToCheck = names
	                        .getString(names
	                                .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME_PRIMARY));
	                
	            	String mailOfContact = names.getString(names
	                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	            	
	            	int typeOfContact = names.getInt(names
	                        .getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
		                		
		            Name sinameSplittedContact = new Name(contactNameToCheck,null);
		            Contact contact = new Contact();
		            contact.setName(sinameSplittedContact);
	                
			        Email _sEmail = new Email(mapEmailTypes(typeOfContact),mailOfContact);
			        contact.setEmail(_sEmail);
			        m_contactsSetMails.add(contact);
		      
	            }
	 
	        }
	        names.close();
	        
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getNativeContactsSetForMails - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		
		return m_contactsSetMails;
	}
	
	/**
	 * Follows the same pattern as the email search, over the phone table, giving one Contact with
	 * one number per phone row. The filter URI branch encodes the caller's text, while the LIKE
	 * branch uses the quote-doubled copy.
	 */
	public TreeSet<Contact> getNativeContactsSetForPhones(final String searchFor, final boolean isZero) {
		
		m_contactsSetPhones.clear();

		try {
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			
			String projection [] = {
					ContactsContract.CommonDataKinds.Phone._ID,
	                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY,
	                ContactsContract.CommonDataKinds.Phone.TYPE,
	                ContactsContract.CommonDataKinds.Phone.NUMBER,
			};
			
			if (searchFor == null || searchFor.length() == 0) return m_contactsSetPhones;
			
			String searchString = searchFor.replace("'","''");
			
			Cursor names;
			
	        if (isZero) {
	        	
	        	names = cr.query(Uri.withAppendedPath(ContactsContract.CommonDataKinds.Phone.CONTENT_FILTER_URI,
	                    Uri.encode(searchFor)), 
		        		projection,
				null, null, null);
	        	        		
	    
	        		} 
	    	
	        else {
	        	
	        	// Phone.DATA is the number column, so this also finds rows by a digit fragment
	        	// such as "0100".
	        	String selectFname = ContactsContract.Contacts.DISPLAY_NAME + " like '%" 
	    				+ searchString + "%'" + " OR " + ContactsContract.CommonDataKinds.Phone.DATA + " like '%" 
	    				+ searchString + "%'";
	    		
	    		
	    		names = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, 
		        		projection, selectFname,
				null, null);
	        	
	        		}

	        if (names.getCount() > 0) {
	            while (names.moveToNext()) {
	            	
	                String contactNameToCheck = names
	                        .getString(names
	                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME_PRIMARY));
	                
	                String numberOfContact = names
	                        .getString(names
	                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
	                
	                int typeOfContact = names
	                        .getInt(names
	                                .getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
	                
	                Name sinameSplittedContact = new Name(contactNameToCheck,null);
	                Contact contact = new Contact();
	                contact.setName(sinameSplittedContact);
                
		            Phone _sNumber = new Phone(mapPhoneTypes(typeOfContact),new String(),numberOfContact);
		            contact.setPhone(_sNumber);
		            m_contactsSetPhones.add(contact);
	               
	            }
	 
	        }
	        
	        names.close();
	        
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getNativeContactsSetForPhones - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		
		return m_contactsSetPhones;
	}
	
	/**
	 * Looks up the contacts that own a number through PhoneLookup instead of a substring match. It
	 * clears and returns m_contactsSetPhones, the same set getNativeContactsSetForPhones returns,
	 * so either call empties the other's last result.
	 */
	public TreeSet<Contact> getNativeContactsSetForPhoneNumber(final String number) {
		
		m_contactsSetPhones.clear();

		try {
			
			if (number == null || number.length() == 0) return m_contactsSetPhones;
			
			Logger.defaultLogger.log(UtilityManager.infoTag,"phone number to lookup was --> {0}",number);
			
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			
			String lookUpProjection[] = new String[] {
	                PhoneLookup.DISPLAY_NAME,
	                PhoneLookup.TYPE,
	                PhoneLookup.NUMBER
			};
			
	        Cursor names = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), 
	        		lookUpProjection, null, null, null);
			
	        if (names.getCount() > 0) {

	            while (names.moveToNext()) {
	            	
	                String contactNameToCheck = names
	                        .getString(names
	                                .getColumnIndex(PhoneLookup.DISPLAY_NAME));
	                
	                String numberOfContact = names
	                        .getString(names
	                                .getColumnIndex(PhoneLookup.NUMBER));
	                
	                int typeOfContact = names
	                        .getInt(names
	                                .getColumnIndex(PhoneLookup.TYPE));

                	// For example, a display name of "+1 (555) 010-0199" matches the pattern and
                	// is skipped, while "Ann" does not match and is kept.
                	if (contactNameToCheck == null || contactNameToCheck.toString().matches("[\\+]?[0-9()]+[0-9\\-() ]*")) {
                		continue; // skipping contacts without a name or stored as phone numbers
                	}
                	
	                Name sinameSplittedContact = new Name(contactNameToCheck,null);
                	Contact contact = new Contact();
                	contact.setName(sinameSplittedContact);
            
                	Phone _sNumber = new Phone(mapPhoneTypes(typeOfContact),new String(),numberOfContact);
                	contact.setPhone(_sNumber);
                	
                	m_contactsSetPhones.add(contact);

	            }

	        }
	        
	        names.close();
	        
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getNativeContactsSetForPhoneNumber - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		
		return m_contactsSetPhones;
	}
	
	/**
	 * Returns the device owner's profile photo. The result is null on API levels below 14, when
	 * there is no profile row or photo, or when any exception is thrown.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public Bitmap getProfileImage() {
		
		Bitmap photo = null;
		
		try {
			
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				ContentResolver cr = AppClass.getInstance().getContentResolver();
				String[] mProjection = new String[]
				{
				ContactsContract.Profile._ID,
				};
				
				Uri mProfileUri = ContactsContract.Profile.CONTENT_URI;
				Cursor mProfileCursor = cr.query(
				mProfileUri,
				mProjection ,
				null, // select criteria
				null, // select args
				null); // sorting
				
				try {
					
					if (mProfileCursor.moveToFirst()) {
						// Profile._ID and Contacts._ID both name the _id column, so this index
						// lookup finds the projected column.
						long person_id = mProfileCursor.getLong(mProfileCursor.getColumnIndex(ContactsContract.Contacts._ID));
						
						// The last argument asks for the high-resolution photo when one exists.
						InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr,
								   ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, person_id ), true);
						
						if (input != null) {
							photo = BitmapFactoryInstrumentation.decodeStream(input);
							input.close();

						}
					}
				} finally {
					
					// The finally block closes the cursor even if opening or decoding the photo
					// throws.
					mProfileCursor.close();
				}
				  
			} 
			
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getProfileImage - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
	
		return photo;
	
	}
	
	// contacts with phone and name and Bitmap
	public TreeMap<Contact,Bitmap> getNativeContactImageMapForPhoneNumber(final String number) { 
		
		TreeMap<Contact,Bitmap> rVal = new TreeMap<Contact,Bitmap>(new ContactComparatorPhonesIncluded());
		
		try {

			ContentResolver cr = AppClass.getInstance().getContentResolver();
			Bitmap image = null;
			String newProjection [] = {
					PhoneLookup._ID,
	                PhoneLookup.DISPLAY_NAME,
	                PhoneLookup.TYPE,
	                PhoneLookup.NUMBER
			};
			
			if (number == null || number.equals("") || number.length() <= 0) return rVal;
			
			Logger.defaultLogger.log(UtilityManager.infoTag,"phone number is --> {0}",number);
			 
			Cursor names = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), 
	        		newProjection,
					null, null, null);
			 
	        if (names.getCount() > 0) {

	            while (names.moveToNext()) {
	            	
	                // PhoneLookup._ID is the contact id, used to build the contact URI for the
	                // photo.
	                long id = names.getLong(names.getColumnIndex ( PhoneLookup._ID));               
	            	
	                String contactNameToCheck = names
	                        .getString(names
	                                .getColumnIndex(PhoneLookup.DISPLAY_NAME));
	                
	                String numberOfContact = names
	                        .getString(names
	                                .getColumnIndex(PhoneLookup.NUMBER));
	                
	                int typeOfContact = names
	                        .getInt(names
	                                .getColumnIndex(PhoneLookup.TYPE));

		            Name sinameSplittedContact = new Name(contactNameToCheck,null);
                	Contact contact = new Contact();
                	contact.setName(sinameSplittedContact);
            
                	Phone _sNumber = new Phone(mapPhoneTypes(typeOfContact),new String(),numberOfContact);
                	contact.setPhone(_sNumber);

			        InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), true);
			        
			        if (input != null) {
			        
			        			image = BitmapFactoryInstrumentation.decodeStream(input);
			        			input.close();
			        			if (image != null) {
			        				Logger.defaultLogger.log(UtilityManager.debugTag,"the fetched contact photo is {0} by {1}",image.getHeight(),image.getWidth());
			        				rVal.put(contact,image);
			        	}

			        }
			        
	            }
	        
			 }

	        names.close();
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getNativeContactImageMapForPhoneNumber - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		return rVal;
	}
	
	// we have name we need find image
		public TreeMap<Contact,Bitmap> getNativeContactImageMapForName(final String name) { 
		
			TreeMap<Contact,Bitmap> rVal = new TreeMap<Contact,Bitmap>(new ContactComparatorNamesOnly());
			
			try {
			
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			Bitmap image = null;
				
				// Both sides are upper-cased, the column by SQL UPPER and the argument with the
				// default locale, so the comparison ignores case.
				Locale locale = Locale.getDefault(); // deal wth uppercase prob  
				String _name = name.replace("'","''");
				Logger.defaultLogger.log(UtilityManager.debugTag,"name is --> {0}",_name.toUpperCase(locale));
				
				 if (_name != null && !_name.equals("") && _name.length() > 0) {
					 
					// The selection compares UPPER(DISPLAY_NAME) with the upper-cased,
					// quote-doubled name inside a quoted literal.
					Cursor names = cr.query(ContactsContract.Contacts.CONTENT_URI, null,
							"UPPER(DISPLAY_NAME) = '"
							+ _name.toUpperCase(locale) + "'", null, null);
		
					 if (names.getCount() > 0) {
						 
					 	while (names.moveToNext()) {                	    		
							
							long id = names.getLong(names.getColumnIndex ( ContactsContract.Contacts._ID));                
	
							String contactNameToCheck = names
									.getString(names
											.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
						   
							Logger.defaultLogger.log(UtilityManager.debugTag,"cursor has --> [0]",contactNameToCheck);
							 
							Name sinameSplittedContact = new Name(_name,null);
						 	Contact contact = new Contact();
						 	contact.setName(sinameSplittedContact);
					 
						 	InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id), true);
						 
						 	if (input != null) {
						 		image = BitmapFactoryInstrumentation.decodeStream(input);
						 		input.close();
						 		if (image != null) {
						 			Logger.defaultLogger.log(UtilityManager.debugTag,"the fetched contact photo is {0} by {1}",image.getHeight(),image.getWidth());
						 			rVal.put(contact,image);
						 		}
							}
					 	}
					}
					names.close();
				 }
			} catch (Exception e) {
				Logger.defaultLogger.logThrown(e,"{0} {1} getNativeContactImageMapForName - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
			}
			return rVal;
		}
	
	/**
	 * Searches contacts by name and returns one set entry per phone number and one per email, each
	 * a Contact holding a single phone or email. The m_contactsSetPhonesMails comparator decides
	 * which entries count as duplicates. The returned set is the member itself, cleared at the
	 * start of every call.
	 */
	public TreeSet<Contact> getNativeContactsSetPhonesAndMails(final String searchFor, final boolean isZero) {
		
		m_contactsSetPhonesMails.clear();
		
		try {
			
			ContentResolver cr = AppClass.getInstance().getContentResolver();
			String[] projection = new String[] {
					ContactsContract.Contacts._ID,
					ContactsContract.Contacts.DISPLAY_NAME,
					ContactsContract.Contacts.HAS_PHONE_NUMBER };
			
			int nameIdx = 0;
			
			if (searchFor == null || searchFor.length() == 0) {
				return m_contactsSetPhonesMails;
			}
			Cursor contactsCheckCursor;
			
	        if (isZero) {
	        	contactsCheckCursor = cr.query(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
	        			Uri.encode(searchFor)), projection,
				null, null, null);
	        } else {
	        	
	        	// DatabaseUtils.sqlEscapeString wraps the pattern in quotes and doubles inner
	        	// quotes, so a search for O'Neil becomes '%O''Neil%'.
	        	String selectFname = ContactsContract.Contacts.DISPLAY_NAME + " like " 
	    				+ DatabaseUtils.sqlEscapeString("%"+searchFor+"%"); 
	    		
	    		contactsCheckCursor = cr.query(ContactsContract.Contacts.CONTENT_URI, projection , selectFname, null, null);
	        }
			
   	      	if (contactsCheckCursor.getCount() > 0) {
	            while (contactsCheckCursor.moveToNext()) {
	            	
	            	nameIdx = contactsCheckCursor
	                        .getColumnIndex(ContactsContract.Contacts._ID);
	                String id = contactsCheckCursor
	                        .getString(nameIdx);
	                
	                nameIdx = contactsCheckCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
	                String contactName = contactsCheckCursor
	                        .getString(nameIdx);
	               
	                Name name = new Name(contactName,null);
	                
	               nameIdx = contactsCheckCursor.getColumnIndex( ContactsContract.Contacts.HAS_PHONE_NUMBER);
	               int hasPhoneNumber = Integer.parseInt(contactsCheckCursor.getString(nameIdx));
	               
	               if (hasPhoneNumber > 0) {
	                 Cursor phoneCursor = cr
	                    .query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	                            null,
	                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID
	                                    + " = ?",
	                            new String[] { id }, null);
		               while (phoneCursor.moveToNext()) {
		                    
		                    String contactNumber =  phoneCursor.getString(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
		                    int contactPhoneType = phoneCursor.getInt(phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

		                    
		                    Phone _phone = new Phone(mapPhoneTypes(contactPhoneType), new String() , contactNumber);

			            	Contact contact = new Contact();
			            	// Every entry built for one contact shares this Name instance.
			            	contact.setName(name);
			            	contact.setPhone(_phone);
		                	m_contactsSetPhonesMails.add(contact);
		                }
		               phoneCursor.close();
		               
	               }
		               
               
               // Emails are queried for every contact, whether or not it has a phone number.
               Cursor cursor1 = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, null,  
	      	      ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?",  
	      	      new String[]{id}, null);  
	      	      
	      	    while (cursor1.moveToNext()) {  
	      	    	String email = cursor1.getString(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
	      	    	int type = cursor1.getInt(cursor1.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));
	      	    	
	                Email _email = new Email(mapEmailTypes(type), email);
	                Contact contact = new Contact();
	                contact.setName(name);
	                contact.setEmail(_email);
	                m_contactsSetPhonesMails.add(contact);
	      	      }  
	      	      cursor1.close(); 
           }

        }
   	      	contactsCheckCursor.close();
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} getNativeContactsSetPhonesAndMails - Access to Contacts Likely blocked {2}",UtilityManager.errorTag);
		}
		
		return m_contactsSetPhonesMails;
	}
	
	public String cropRightUIString(final String strToCrop) {
		return cropRightUIString(strToCrop, MAX_RIGHT_UI_STRING);
	}
	
	/**
	 * A string no longer than maxLength comes back unchanged. A longer one keeps its first
	 * maxLength - 2 characters and gains "...", so the result is maxLength + 1 long: with
	 * maxLength 19, a 25-character string becomes 17 characters plus "...", 20 in all. A maxLength
	 * below 2 gives a negative end index, and substring throws.
	 */
	public String cropRightUIString(final String strToCrop, final int maxLength) {
		String writingString = new String(strToCrop);
		if (writingString != null && writingString.length() > maxLength) {
			writingString = writingString.substring(0, maxLength + 1 - new String("...").length());
			writingString += "...";
		}
		return writingString;
	}
	
	/**
	 * With no space, the whole text is the number. Otherwise the text before the first space, with
	 * "+" removed, is the country code and the rest is the number: "+44 20 7946 0000" gives "44"
	 * and " 20 7946 0000", leading space included. Phone.toUIString then builds the display text.
	 */
	public String phoneStringToUIString(final String phoneNumber) {
		
		String rStr = new String();
		
		if (phoneNumber.indexOf(" ") < 0) {
			
			Phone phone = new Phone();
			phone.setNumber(phoneNumber);
			rStr = phone.toUIString();
		} else {
			
			Phone phone = new Phone();
			String tempCCode = phoneNumber.substring(0,phoneNumber.indexOf(" ")).replace("+","");
			String tempNumber = phoneNumber.substring(phoneNumber.indexOf(" "));
			phone.setCountryCode(tempCCode);
			phone.setNumber(tempNumber);
			rStr = phone.toUIString();
		}
		
		return rStr;
	}
	
	/**
	 * Reads <localFileName>.txt from the app's internal files, one label and number per line. Each
	 * entry goes into m_allDialInNumbers under two bucket keys: one for the full list (the header
	 * key or the label's first letter) and one for the ordered view (the local key or the first
	 * letter). sepArator is a regular expression for split, and lines with fewer than two fields
	 * are skipped.
	 */
	public void loadDialInNumbersToMap(final Context context, final String localFileName,
			final String sepArator, ArrayList<String> allHeaders) {
		try 
		{
			
			FileInputStream astream = context.openFileInput(localFileName + ".txt");
			InputStreamReader rder = new InputStreamReader(astream);
			BufferedReader buffReder = new BufferedReader(rder);
			String _line = null;
			TreeMap<String,TreeSet<LabelValueObject>> mapToLoadTo = m_allDialInNumbers;
			// The user's countries come back as the text of a map, so the checks below are
			// substring tests: a label or code found anywhere in that text counts as a match.
			String userCountryALL = getAllUserCountries();
			String deviceLocation = new RequestParameters(AppClass.getInstance()).getLocation();
			String userCountryCode = null;
			try {
				
				while ((_line = buffReder.readLine()) != null) {
					
					// For example, with the pipe separator, "France|+33 1234" splits into "France"
					// and "+33 1234".
					String [] separatedLine = _line.split(sepArator);
					
					if(separatedLine.length > 1) {
				   
					String temporaryKEY = new String();
					String temporaryKEY2 = new String();
						
					// Only labels equal to one of allHeaders, case and spacing included, go to the
					// "1A" bucket; all others use their upper-cased first letter.
					if (allHeaders.contains(separatedLine[0])) {
						
						temporaryKEY = DIALIN_LIST_FIRST_HEADER;
	
					} else {
							
						temporaryKEY =	separatedLine[0].substring(0, 1).toUpperCase();
					}
					
					// parseCountryCode gives the text before the last space without "+", or the
					// string "null" when there is no such space or the code is 1.
					userCountryCode = parseCountryCode(separatedLine[1]);

					// Entries for one of the user's countries go to the local "2A" bucket, with
					// two exceptions that send them to their letter bucket instead. On a device
					// located in "us", any label not containing "United S" is sent there. Code 7
					// is also sent there when the user's countries do not mention Russia.
					if (userCountryALL.contains(separatedLine[0]) || userCountryALL.contains(userCountryCode)) {
						
						if ("us".equals(deviceLocation) && !separatedLine[0].contains("United S")) {
							
							temporaryKEY2 = separatedLine[0].substring(0, 1).toUpperCase();
							
						} else if ("7".equals(userCountryCode) && !userCountryALL.contains("Russia")) {
							
							temporaryKEY2 = separatedLine[0].substring(0, 1).toUpperCase();
							
						} else {
							
							temporaryKEY2 = DIALIN_LIST_LOCAL_HEADER;
							
						}
						
					} else {
						
						temporaryKEY2 = separatedLine[0].substring(0, 1).toUpperCase();
					}
					
					LabelValueObject tempObject = new LabelValueObject();
					String sLabel = separatedLine[0];
					// The stored value is the display text from phoneStringToUIString, not the raw
					// file text.
					String sValue = phoneStringToUIString(separatedLine[1]);
					
					tempObject.setLabel(sLabel);
					tempObject.setValue(sValue);
					
					// When both keys are equal, the same object is offered to one set twice, and
					// that set's comparator decides whether it is kept once.
					if (!mapToLoadTo.containsKey(temporaryKEY)) {
						// adding to all API list
						TreeSet<LabelValueObject> tempLabelsValues = 
								new TreeSet<LabelValueObject>(new LabelValueObjectComparatorFull());
						tempLabelsValues.add(tempObject);

						mapToLoadTo.put(temporaryKEY,tempLabelsValues);
						
					} else {
						TreeSet<LabelValueObject> tempLabelsValues = mapToLoadTo.get(temporaryKEY);
						
						
						tempLabelsValues.add(tempObject);
					}
					
					if (!mapToLoadTo.containsKey(temporaryKEY2)) {
						// adding to filtered/ordered list
						TreeSet<LabelValueObject> tempLabelsValues = 
								new TreeSet<LabelValueObject>(new LabelValueObjectComparatorFull());
						tempLabelsValues.add(tempObject);

						mapToLoadTo.put(temporaryKEY2,tempLabelsValues);
						
					} else {
						
						TreeSet<LabelValueObject> tempLabelsValues =
								mapToLoadTo.get(temporaryKEY2);
										
						tempLabelsValues.add(tempObject);
					}

				}
				}
				// The reader is closed here and again in finally. Closing a BufferedReader a
				// second time has no further effect, and closing it also closes astream.
				buffReder.close();

				try {
					astream.close();
				} catch (IOException ioe) {
					Logger.defaultLogger.logThrown(ioe,"{0} {1} loadDialInNumbersToMap -  IOException closing Dial-in stream {2}",UtilityManager.errorTag);
						} 
				
			} catch (IOException ioe) 
			{
				Logger.defaultLogger.logThrown(ioe,"{0} {1} loadDialInNumbersToMap -  IOException reading Dial-in stream {2}",UtilityManager.errorTag);
			} finally {
				try {
					buffReder.close();
				} catch (IOException ioe) {
					Logger.defaultLogger.logThrown(ioe,"{0} {1} loadDialInNumbersToMap -  IOException closing Dial-in stream {2}",UtilityManager.errorTag);
				}
			}

		} catch (FileNotFoundException fnfe) 
		{
			// openFileInput throws this when the file does not exist; no entries are added.
			Logger.defaultLogger.logThrown(fnfe,"{0} {1} loadDialInNumbersToMap - Could Not find a number file... creating a new one {2}",UtilityManager.errorTag);
		}
	}
	
	
	
	/**
	 * Reloads the dial-in file and returns the buckets, filtered to labels containing searchFor,
	 * ignoring case. Bucket keys are kept, so an entry filed under both a letter and "2A" can
	 * appear in both buckets of the result. An empty or null search returns every bucket. The
	 * returned map is the m_searchedDialInNumbers member, which the next call clears.
	 */
	public TreeMap<String,TreeSet<LabelValueObject>> getDialInNumbers(final String searchFor, String dialinListFileNAme) {

		m_allDialInNumbers.clear();
		m_searchedDialInNumbers.clear();
		
		TreeMap<String,TreeSet<LabelValueObject>> searchedMap = m_searchedDialInNumbers;
		TreeMap<String,TreeSet<LabelValueObject>> allMap = m_allDialInNumbers;
		
		loadAllDialInPhones(dialinListFileNAme);
		
		if (searchFor != null && !"".equals(searchFor)) {
			
			searchedMap.clear();
			
			for (Map.Entry<String, TreeSet<LabelValueObject>> entry : allMap.entrySet()) { // iterating through all numbers by letters
			    
			    String letterKey = entry.getKey(); 
			    
		    	for (LabelValueObject lVal: allMap.get(letterKey)) { // iterating through all numbers in set for letter key
		    		
		    		if (lVal.getLabel().toLowerCase().contains(searchFor.toLowerCase())) {
		    			
		    			if (!searchedMap.containsKey(letterKey)) {
							TreeSet<LabelValueObject> tempLabelsValues = 
									new TreeSet<LabelValueObject>(new LabelValueObjectComparatorFull());
							tempLabelsValues.add(lVal);
		
							searchedMap.put(letterKey,tempLabelsValues);
							
						} else {
			    		
							searchedMap.get(letterKey).add(lVal);
						}
		    			
		    		} 
		    	}
			    
			}

		} else {
			
			// putAll shares the loaded TreeSet objects, so the returned buckets are the same sets
			// as those in m_allDialInNumbers.
			searchedMap.putAll(allMap);
		}

		return searchedMap;
	}
	
	/**
	 * Fixes the header list to the two primary labels and the pipe separator, then loads into
	 * m_allDialInNumbers. Callers clear that map first; without that, entries are added to what is
	 * already there.
	 */
	private void loadAllDialInPhones(String fileToLoadFrom) {
		
		ArrayList<String> listOfHeaders = new ArrayList<String>();

		listOfHeaders.add(PRIMARY_TOLL_FREE);
		listOfHeaders.add(PRIMARY_TOLL);
		
		loadDialInNumbersToMap(AppClass.getInstance(),fileToLoadFrom, new String("\\|"), listOfHeaders);
	}
	
	/**
	 * Collects the distinct, non-empty country codes of the user's phones and looks them up with
	 * case-insensitive matching. It returns the result map's toString text, which
	 * loadDialInNumbersToMap then searches as a string.
	 */
	public String getAllUserCountries() {

		List<Phone> phones = UserManager.getInstance().getUserPhones();
		ArrayList<String> countryStrings = new ArrayList<String>();
		for (Phone number: phones) {
			
			String _code = number.getCountryCode();
			if (_code != null && _code.length() > 0 && !countryStrings.contains(_code)) {
				countryStrings.add(_code);
			}
		}
		
		String toReturn = getCountryCodes(countryStrings,false).toString();
		Logger.defaultLogger.log(UtilityManager.debugTag,"the user country code list is {0}",toReturn);
		
		return toReturn; 
	}
	
	/**
	 * Returns the country code of the first phone whose label equals MOBILE_LABEL exactly, case
	 * included, and whose code is not null; returns null when there is none.
	 */
	public String getUserMobileCountry() {
		
		List<Phone> phones = UserManager.getInstance().getUserPhones();
	
		String countryCode;
		for (Phone number: phones) {
			
			countryCode = number.getCountryCode();
			
			String label = number.getLabel();
			
			if (countryCode != null && label != null && Phone.MOBILE_LABEL.equals(label)) {

				return countryCode;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns the text before the last space with "+" removed, or the literal string "null" when
	 * there is no space after the first character or the code is "1". For example, "+33 1234"
	 * gives "33", "+1 5550100" gives "null", and "+44 20 7946" gives "44 20".
	 */
	public String parseCountryCode(final String countryCode) {
		
		String rStr = "null";
		
		if (countryCode.lastIndexOf(" ") > 0) {
			
			rStr = countryCode.substring(0,countryCode.lastIndexOf(" ")).replace("+","");
			if ("1".equals(rStr)) {
				
				rStr = "null";
			}
		}
		return rStr;
	}
	
	/**
	 * Reloads the dial-in file and returns the value of the first "1A" entry labelled "Primary
	 * Toll", ignoring case. The result is null when the file is missing or has no such line. The
	 * value is the display text built during loading.
	 */
	public String getPrimaryTollNumber(final String loadFromFName) {
		
		m_allDialInNumbers.clear();
		loadAllDialInPhones(loadFromFName);
		
		TreeSet<LabelValueObject> tempLabelsValues = m_allDialInNumbers.get(DIALIN_LIST_FIRST_HEADER);
		String tollNumber = null;
		
		if (tempLabelsValues != null) {
			
			for (LabelValueObject labval: tempLabelsValues) {
				
				String labName = labval.getLabel();
				
				if (labName.equalsIgnoreCase(PRIMARY_TOLL)) {
					
					tollNumber = labval.getValue();
					break;
				}
			}
		}
		
		return tollNumber;
	}
	
	/**
	 * Works like getPrimaryTollNumber, but looks for the "Primary Toll Free" label.
	 */
	public String getPrimaryTollFreeNumber(final String loadFromFName) {
		
		m_allDialInNumbers.clear();
		loadAllDialInPhones(loadFromFName);
		
		TreeSet<LabelValueObject> tempLabelsValues = m_allDialInNumbers.get(UtilityManager.DIALIN_LIST_FIRST_HEADER);
		String tollFreeNumber = null;
		
		if (tempLabelsValues != null) {
			
			for (LabelValueObject labval: tempLabelsValues) {
				
				String labName = labval.getLabel();
				
				if (labName.equalsIgnoreCase(PRIMARY_TOLL_FREE)) {
					
					tollFreeNumber = labval.getValue();
					break;
				}
			}
		}
		
		return tollFreeNumber;
	}
	
	/**
	 * Reloads the country code list on every call, with case matching on, and returns the label of
	 * the first entry whose value equals countCode. Unknown or null codes give the default, and
	 * "United States of America" is always returned as "United States". For example, "33" returns
	 * the label stored for 33, while "999" with no entry returns "United States".
	 */
	public String getLocalLabel(final String countCode) {
		
		String rStr = "United States of America";
		
		TreeSet<LabelValueObject> cCodes = TxtFileToMapHelper.loadTXTFileToSet(AppClass.getInstance(),R.raw.country_code, new String("\\|"), true);
	
		for (LabelValueObject sObject : cCodes) {

			 String sValue = sObject.getValue();
			
			 if (sValue.equals(countCode)) {
				 
				 rStr = sObject.getLabel();
				 break;
			 }
		}
		
		if ("United States of America".equals(rStr)) {rStr = "United States"; }
		
		return rStr;
	}
	
	/**
	 * Does not reload. It searches the "2A" bucket left by the last load and returns the label
	 * whose value equals valToFind, or "Local Label" when nothing matches or nothing is loaded.
	 * Values are the display text built during loading, so valToFind must be in that form.
	 */
	public String getLabelFromDialin(final String valToFind) {
		
		String __rVal = "Local Label";
		TreeSet<LabelValueObject> tempLabelsValues = m_allDialInNumbers.get(DIALIN_LIST_LOCAL_HEADER);
		
		if (tempLabelsValues != null) {
		
			for (LabelValueObject labval: tempLabelsValues) {
				
				String labValue = labval.getValue();
				
				if (labValue.equals(valToFind)) {
					
					__rVal = labval.getLabel();
					break;
				}
			}
		}
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"the label returned is {0}",__rVal);
		return __rVal;
	}
	
	/**
	 * Chooses a dial-in number for the user. The country code comes from the user's mobile phone,
	 * or else from the selected country code, and getLocalLabel turns it into a country name. The
	 * first "2A" entry whose value without "+" starts with the code, or whose label contains the
	 * name, wins; after that come the first "1A" toll-free entry, then the toll entry, then null.
	 * With code "44", the value "+44 20 7946" becomes "44 20 7946" and matches.
	 */
	public String getLocalNumber(String loadFromFName) {
		
		//load all Numbers in dictionary
		m_allDialInNumbers.clear();
		loadAllDialInPhones(loadFromFName);
		
		//obtain user's mobile phone to locate country code
		Phone mobilePhoneNumber = UserManager.getInstance().getUserPhone(Phone.MOBILE_LABEL);

		String userCountry = mobilePhoneNumber != null ? mobilePhoneNumber.getCountryCode() : null;
		
		if (userCountry == null)  {
			userCountry = UserManager.getInstance().getUserSelectedCountryCode();
		}
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"the local user country code is {0}",userCountry);
		
		String userCountryLabel = getLocalLabel(userCountry);
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"the local user country label is {0}",userCountryLabel);
		
		String rStr = null; // indicate firstly no country has been found
		
		TreeSet<LabelValueObject> listVals = m_allDialInNumbers.get(DIALIN_LIST_LOCAL_HEADER);
		
		if (listVals != null) {
			
			Iterator<LabelValueObject> iter = listVals.iterator();
				
			while (iter.hasNext()) {
				
				LabelValueObject sObject = iter.next();
				
				String sValue = sObject.getValue();
				String sValued = sValue.replace("+", "");
				
				if (sValued.startsWith(userCountry) || sObject.getLabel().contains(userCountryLabel)) {
						rStr = sValue;
					break;
				}
				
			} 
		}
		if (rStr == null) {
			
			listVals = m_allDialInNumbers.get(DIALIN_LIST_FIRST_HEADER);
			
			if (listVals != null) {
				
				for (LabelValueObject sObject : listVals) {
					
					String sLabel = sObject.getLabel();
					if (sLabel.equalsIgnoreCase(PRIMARY_TOLL_FREE)) {
						rStr = sObject.getValue();
						 break;
					} 
					
				}
				if (rStr == null) {
					
					// no toll free found, fall back to the toll number
					for (LabelValueObject sObject : listVals) {
						
						String sLabel = sObject.getLabel();
						
						if (sLabel.equalsIgnoreCase(PRIMARY_TOLL)) {
							rStr = sObject.getValue();
							 break;
						} 
					}
				}
			} 
		}
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"the local number selected is: {0}",rStr);
		return rStr;
		
	}
	
	/**
	 * Makes the same selection as getLocalNumber but returns a Phone carrying the label and
	 * number. Phone.isValidNumber decides whether to move on to the next fallback. When nothing is
	 * found, the Phone is returned with no label or number set.
	 */
	public Phone getLocalPhone(String loadFromFName) {
		
		Phone rVal = new Phone();
		//load all Numbers in dictionary
		m_allDialInNumbers.clear();
		loadAllDialInPhones(loadFromFName);
		
		//obtain user's mobile phone to locate country code
		Phone mobilePhoneNumber = UserManager.getInstance().getUserPhone(Phone.MOBILE_LABEL);

		String userCountry = mobilePhoneNumber != null ? mobilePhoneNumber.getCountryCode() : null;
		
		if (userCountry == null)  {
			userCountry = UserManager.getInstance().getUserSelectedCountryCode();
		}
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"the local user country code is {0}",userCountry);
		
		String userCountryLabel = getLocalLabel(userCountry);
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"the local user country label is {0}",userCountryLabel);
		
		TreeSet<LabelValueObject> listVals = m_allDialInNumbers.get(DIALIN_LIST_LOCAL_HEADER);
		
		if (listVals != null) {

			Iterator<LabelValueObject> iter = listVals.iterator();
				
			while (iter.hasNext()) {
				
				LabelValueObject sObject = iter.next();
				
				String sValue = sObject.getValue();
				String sValued = sValue.replace("+", "");

				if (sValued.startsWith(userCountry) || sObject.getLabel().contains(userCountryLabel)) {

						rVal.setLabel(sObject.getLabel());
						rVal.setNumber(sObject.getValue());
						
						break;
				}
			} 
		}
		
		if (!rVal.isValidNumber()) {

			listVals = m_allDialInNumbers.get(DIALIN_LIST_FIRST_HEADER);
			
			if (listVals != null) {
				
				for (LabelValueObject sObject : listVals) {
					String sLabel = sObject.getLabel();
					if (sLabel.equalsIgnoreCase(PRIMARY_TOLL_FREE)) {
						
						rVal.setLabel(sObject.getLabel());
						rVal.setNumber(sObject.getValue());

						 break;
					} 
					
				}
				if (!rVal.isValidNumber()) {
					
					// no toll free found, fall back to the toll number
					for (LabelValueObject sObject : listVals) {
						
						String sLabel = sObject.getLabel();
						
						if (sLabel.equalsIgnoreCase(PRIMARY_TOLL)) {
							
							rVal.setLabel(sObject.getLabel());
							rVal.setNumber(sObject.getValue());

							 break;
						} 
					}
				}
			} 
		}
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"the local number selected is: {0}",rVal);
		return rVal;
		
	}
	
	/**
	 * Integer division first drops the milliseconds; hours and minutes then come from the absolute
	 * seconds, and the sign from their sign. -12,600,000 ms gives -12,600 s, which is 3 hours and
	 * 30 minutes, "UTC-3:30". 19,800,000 ms gives "UTC+5:30", and zero gives "UTC+0:00".
	 */
	public String formatOffset(int sOffset) {
		String rVal = null;
		sOffset /= MILLS_PER_SECOND;
		
		int hours = Math.abs(sOffset) / 3600;
		int minutes = Math.abs(sOffset) % 3600 / 60;
		
		if (sOffset < 0) {
			rVal = "UTC" + String.format("-%d:%02d", hours, minutes);
		} else {
			rVal = "UTC" + String.format("+%d:%02d", hours, minutes);
		}
		 
		return rVal;
	}
	
	/**
	 * The two string arrays are parallel: the name at an index belongs to the id at the same
	 * index. lastIndexOf means a name listed twice resolves to its last id, and an unknown name is
	 * returned unchanged.
	 */
	public String timezonesNameToID(final String tzName, Context cntx) {
		
		String sid = tzName;
		
		String[] IDS = cntx.getResources().getStringArray(R.array.used_timezones);
		String[] Names = cntx.getResources().getStringArray(R.array.used_timezones_names);
		
		List<String> Helper = Arrays.asList(Names);
		
		int index = Helper.lastIndexOf(tzName);
		
		if (index > -1) {
			
			sid = IDS[index];
			
		}
		
		return sid;
	}
	
	/**
	 * Inverse of timezonesNameToID over the same parallel arrays; an unknown id is returned
	 * unchanged.
	 */
	public String timezonesIDToName(final String tzID, Context cntx) {
		
		String sname = tzID;
		
		String[] IDS = cntx.getResources().getStringArray(R.array.used_timezones);
		String[] Names = cntx.getResources().getStringArray(R.array.used_timezones_names);
		
		List<String> Helper = Arrays.asList(IDS);
		
		int index = Helper.lastIndexOf(tzID);
		
		if (index > -1) {
			
			sname = Names[index];
			
		}
		
		return sname;
	}
	
	/**
	 * Rebuilds m_allTimeZonesMap from the configured time zone ids. For each id it scans the
	 * platform's available ids from the start. On a match it files the configured display name
	 * with the zone's raw offset text under the name's upper-cased first letter. getRawOffset
	 * leaves out daylight saving time, so the offset shown is the standard one.
	 */
	public void loadTimeZones(Context cntx) {
		
		m_allTimeZonesMap.clear();
		
		Vector<String> availableIDs = new Vector<String>(Arrays.asList(TimeZone.getAvailableIDs()));
		int timeZonesCounter = 0;
		
		String[] IDS = cntx.getResources().getStringArray(R.array.used_timezones);
		String[] Names = cntx.getResources().getStringArray(R.array.used_timezones_names);
		
		for (int i = 0; i < IDS.length; i++) {
			
			// The labelled do-while runs at least once per configured id and stops at the first
			// match or after the last available id.
			main: do {
				
				String tzID = IDS[i];
				String stzID = availableIDs.get(timeZonesCounter);
				
				if (tzID.equals(stzID)) {
					
					LabelValueObject tempObject = new LabelValueObject();
					String temporaryKEY = Names[i].substring(0, 1).toUpperCase();
					String sLabel = Names[i];
					String sValue = formatOffset(TimeZone.getTimeZone(availableIDs.get(timeZonesCounter)).getRawOffset());
					
					tempObject.setLabel(sLabel);
					tempObject.setValue(sValue);
					
					if (!m_allTimeZonesMap.containsKey(temporaryKEY)) {
						
						TreeSet<LabelValueObject> tempLabelsValues = 
								new TreeSet<LabelValueObject>(new LabelValueObjectComparator());
						tempLabelsValues.add(tempObject);

						m_allTimeZonesMap.put(temporaryKEY,tempLabelsValues);
						
					} else {
						
						TreeSet<LabelValueObject> tempLabelsValues = m_allTimeZonesMap.get(temporaryKEY);						
						tempLabelsValues.add(tempObject);
						m_allTimeZonesMap.put(temporaryKEY,tempLabelsValues);
					}
					
					// Removing the match shortens later scans. An id listed twice in the
					// configuration is filed only once, because the second scan no longer finds
					// it.
					availableIDs.remove(timeZonesCounter);
					
					break main;
					
				}
				
				timeZonesCounter++;
				
			} while (timeZonesCounter < availableIDs.size());
			
			// Each configured id scans again from index 0.
			timeZonesCounter = 0;
		}
	}
	
	/**
	 * Filters the loaded time zones by label substring, ignoring case, and keeps the letter
	 * buckets; loadTimeZones must have run first or the result is empty. Matching sets are new
	 * TreeSets, but an empty or null search copies the loaded sets themselves into
	 * m_searchedTimeZones. The returned map is that member, so a later call changes it.
	 */
	public TreeMap<String,TreeSet<LabelValueObject>> getTimeZones(final String searchFor) {

		if (searchFor != null && !"".equals(searchFor)) {

			m_searchedTimeZones.clear();

			for (Map.Entry<String, TreeSet<LabelValueObject>> entry : m_allTimeZonesMap
					.entrySet()) {

				String letterKey = entry.getKey();
				for (LabelValueObject lVal : m_allTimeZonesMap.get(letterKey)) {

					if (lVal.getLabel().toLowerCase().contains(searchFor.toLowerCase())) {

						if (!m_searchedTimeZones.containsKey(letterKey)) {

							TreeSet<LabelValueObject> tempLabelsValues = 
									new TreeSet<LabelValueObject>(new LabelValueObjectComparator());
							tempLabelsValues.add(lVal);
							m_searchedTimeZones.put(letterKey,tempLabelsValues);

						} else {

							TreeSet<LabelValueObject> tempLabelsValues = 
									m_searchedTimeZones.get(letterKey);
							tempLabelsValues.add(lVal);
							m_searchedTimeZones.put(letterKey,tempLabelsValues);
						}

					}
				}

			}

		} else {

			m_searchedTimeZones.putAll(m_allTimeZonesMap);
		}
		return m_searchedTimeZones;
		
	}

	/**
	 * Reads a raw resource into a String decoded with the platform default charset. The buffer is
	 * sized by available() and filled by one read call. Returns null when anything throws,
	 * including a missing resource.
	 */
	public String loadTxtFileToString(Context cntx, int resId) {
		
		String rStr = null;
		
		try {
			
			InputStream is = cntx.getResources().openRawResource(resId);
			byte[] buffer = new byte[is.available()];
			is.read(buffer);
			is.close();
			rStr = new String(buffer);
			
		} catch (Exception e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} loadTxtFileToString {2}",UtilityManager.errorTag);
			
		}
		
		return rStr;
	}
	
	/**
	 * Writes content to a private file in internal storage, replacing any file of that name, using
	 * the platform default charset. Returns true only when the write and close both finish; a null
	 * content or any I/O failure is logged and gives false.
	 */
	public boolean writeStringToFileInternalStorage(Context cntx, String fileName, String content) {
		
		boolean result = false;
		
		 FileOutputStream outputStream;

		  try {
		    outputStream = cntx.openFileOutput(fileName, Context.MODE_PRIVATE);
		    outputStream.write(content.getBytes());
		    outputStream.close();
		    result = true;
		  } catch (Exception e) {
			  Logger.defaultLogger.logThrown(e,"{0} {1} writeStringToFileInternalStorage {2}",UtilityManager.errorTag);
		    
		  }
		
		return result;
	}
	
	/**
	 * Writes content to fileName in the app's external files directory. Only IOException is caught
	 * and turned into false; other exceptions reach the caller.
	 */
	public boolean writeStringToFileExternalStorage(Context cntx, String fileName, String content) {
		
		boolean result = false;
		
		try {
			
		    File file = new File(cntx.getExternalFilesDir(null), fileName);
		    
		    FileOutputStream fos = new FileOutputStream(file);
		   
			fos.write(content.getBytes());
			fos.close();
		    result = true;
		    
		} catch (IOException e) {
			
			Logger.defaultLogger.logThrown(e,"{0} {1} writeStringToFileInternalStorage {2}",UtilityManager.errorTag);
			
		}
		
		return result;
	}
	
	/**
	 * A null postfix counts as empty, so the result is the 36-character UUID text followed by the
	 * postfix.
	 */
	public String generateUID(final String postfix) {
		
		
		String sPostFix = (postfix == null) ? new String() : postfix;
		
		return UUID.randomUUID().toString() + sPostFix;
	}
	
	/**
	 * Inserts a new device contact with a given name, a family name and one phone number, as one
	 * batch of three operations; the last two take the raw contact id from the first through a
	 * back reference. Returns false without touching the provider when either argument is null,
	 * and false when the batch throws.
	 */
	public boolean addNatvieContact(Name _name, Phone _phone) {
		
		boolean rValOperation = false;
		
		if (_name != null && _phone != null) {
			
			try {	
				
				ArrayList<ContentProviderOperation> ops = 
						new ArrayList<ContentProviderOperation>();
	
				// Null account type and name create the raw contact without an account.
				ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
						.withValue(RawContacts.ACCOUNT_TYPE, null)
						.withValue(RawContacts.ACCOUNT_NAME, null).build());
	
				// Back reference 0 fills RAW_CONTACT_ID with the id returned by the first
				// operation in ops, so the raw contact insert must stay at index 0.
				ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(StructuredName.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE)
						.withValue(StructuredName.GIVEN_NAME, _name.getFirstName())
						.withValue(StructuredName.FAMILY_NAME, _name.getLastName())
						.build());
				
				String _label = _phone.getLabel();
				
				int _phoneType = mapCustomPhoneTypesToAndroid(_label); 
				
				// The stored number is the dialable form from Phone.toDialString.
				String _cNumber = _phone.toDialString();
	
				ContentProviderOperation.Builder _pNumber = ContentProviderOperation.newInsert(Data.CONTENT_URI)
						.withValueBackReference(ContactsContract.CommonDataKinds.Phone.RAW_CONTACT_ID, 0)
						.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
						.withValue(ContactsContract.CommonDataKinds.Phone.NUMBER, _cNumber)
						.withValue(ContactsContract.CommonDataKinds.Phone.TYPE, _phoneType);
						
				if (_phoneType == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
					
					_pNumber.withValue(ContactsContract.CommonDataKinds.Phone.LABEL, _label);   
				}
				
				ops.add(_pNumber.build());
				
				AppClass.getInstance().getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
				rValOperation = true;
			} catch (Exception e) {
				
				Logger.defaultLogger.logThrown(e,"{0} {1} addNativeContact {2}",UtilityManager.errorTag);
			}
		
		}
		
		return rValOperation;
	}
	
	/**
	 * m_calendar1 and m_calendar2 are shared members, so concurrent calls overwrite each other's
	 * fields. Only the year and month are compared; within them, today's day minus the day of
	 * _date picks the wording. Every other case uses the short locale date.
	 */
	public String getStringForDate(Date _date) {
		
		String rVal = null;
		
		m_calendar1.setTime(_date);
		m_calendar2.setTime(new Date());
		
		if (m_calendar1.get(GregorianCalendar.MONTH) == m_calendar2.get(GregorianCalendar.MONTH)
				&& m_calendar1.get(GregorianCalendar.YEAR) == m_calendar2.get(GregorianCalendar.YEAR)) {
			
			// Within the same month and year, today's day number minus the date's day number picks
			// the text. The 15th against the 14th gives 1, "Yesterday". A later day in the month,
			// such as the 16th, gives -1 and falls through to the short date.
			int dateInt = m_calendar2.get(GregorianCalendar.DATE) - m_calendar1.get(GregorianCalendar.DATE);
			
			switch (dateInt) {
				case 0:
					rVal = "Today";
					break;
				case 1:
					rVal = "Yesterday";
					break;
				default:
					rVal = new String(m_dateFormat.format(_date));
					break;
			}
		
			
		} else {
			
			rVal = new String(m_dateFormat.format(_date));
		}
		
		return rVal;
	}
	
	/**
	 * Removes every non-digit, so "+1 (555) 010-0199" becomes "15550100199". Null is returned as
	 * null.
	 */
	public String getOnlyDigitsFromString(String input){
		
		if (input != null)  {
			input = input.replaceAll("\\D+", "");
		}
		
		return input;
	}

	/**
	 * Removes each run of characters other than digits, "-", "+", whitespace and parentheses that
	 * ends at a word boundary, along with one dash just before it if present. "555-0100 ext"
	 * becomes "555-0100 ", trailing space included. Null gives null.
	 */
	public String scrubTextFromNumber(String input) {
		String rStr = null;
		if(input !=  null ){
			rStr = input.replaceAll("-{0,1}[^\\d\\-+\\s\\(\\)]+\\b", "");	
		}
		return rStr;
	}

	public String scrubLeadingZeroFromPhNum(String phoneNumber,String countryCode){
		// Italian (39) and Chinese (86) numbers keep their leading zero
		if (!"39".equals(countryCode) && !"86".equals(countryCode)) {
				// The zero is removed only when the number starts with one "0" and not "00":
				// "0201234" becomes "201234", while "0044201234" is unchanged.
				if(phoneNumber.startsWith("0") && !"00".equals(phoneNumber.substring(0, 2))){
					String phoneNumberScrubbedForLeadingZero = phoneNumber.replaceFirst("0", "");
					phoneNumber = phoneNumberScrubbedForLeadingZero;
				}
		}
		return phoneNumber;
		
	}
	
	/**
	 * Splits "+<code>-<rest>" when "+" comes first and the first dash is at index 1 to 4:
	 * "+44-2079460000" gives country code "44" and number "2079460000". The part after the dash is
	 * kept as is, with no digit filtering. Any other shape, such as "+12345-6" with its dash at
	 * index 6, becomes the digits-only number "123456" with no country code.
	 */
	public Phone getPhoneFromFormattedString(String phString) {
		
		int plusIndex = phString.indexOf('+');
		int firstDashIndex = phString.indexOf('-');
		
		Phone rVal = new Phone();
		
		if (plusIndex == 0 && firstDashIndex > 0 && firstDashIndex <= 4) {
			
			String tempCCode = getOnlyDigitsFromString(phString.substring(plusIndex+1,firstDashIndex));
			String tempNumber = phString.substring(firstDashIndex+1,phString.length());
			
			rVal.setCountryCode(tempCCode);
			rVal.setNumber(tempNumber);
			
		} else {
			
			rVal.setNumber(getOnlyDigitsFromString(phString));
		}
		
		return rVal;
	}
	
	/**
	 * Splits on the first space when it is at index 1 to 4, with or without a leading "+": "+44 20
	 * 7946" and "44 20 7946" both give country code "44" and number "20 7946". Otherwise the whole
	 * text, reduced to digits, is the number. Null gives a Phone with nothing set.
	 */
	public Phone getContryCodeFromString(String phString) {
		
		Phone rVal = new Phone();
		if (phString != null) {
			

		int plusIndex = phString.indexOf('+');
		int firstSpaceIndex = phString.indexOf(' ');
		
		if (plusIndex == 0 && firstSpaceIndex > 0 && firstSpaceIndex <= 4) {
			
			String tempCCode = getOnlyDigitsFromString(phString.substring(plusIndex+1,firstSpaceIndex));
			String tempNumber = phString.substring(firstSpaceIndex+1,phString.length());
			
			rVal.setCountryCode(tempCCode);
			rVal.setNumber(tempNumber);
			
			} else if (plusIndex != 0 && firstSpaceIndex > 0 && firstSpaceIndex <= 4) {
				
				String tempCCode = getOnlyDigitsFromString(phString.substring(0,firstSpaceIndex));
				String tempNumber = phString.substring(firstSpaceIndex+1,phString.length());
				rVal.setCountryCode(tempCCode);
				rVal.setNumber(tempNumber);
				
			} else {
				
				rVal.setNumber(getOnlyDigitsFromString(phString));
			}
		}
		
		return rVal;
	}
	
	/**
	 * Returns the first non-empty display name that PhoneLookup finds for the number, or null when
	 * the number is empty or nothing matches. Unlike the other contact queries here, exceptions
	 * from the query are not caught and reach the caller.
	 */
	public String getContactNameByNumber(String number) {
		
		String rStr = null;
		
		ContentResolver cr = AppClass.getInstance().getContentResolver();
		String projection[] = new String[] {
				PhoneLookup._ID,
				PhoneLookup.DISPLAY_NAME,
				PhoneLookup.HAS_PHONE_NUMBER
		};
		
		if (number == null || number.length() == 0) {
			return null;
		}
		Cursor cursor = cr.query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)), projection, null, null, null);

		if (cursor != null) {
			
			if (cursor.getCount() > 0) {
				
				while (cursor.moveToNext()) {
					String name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
					if (name.length() > 0) {
						rStr = name;
						break;
					}
				}
			}
			
			cursor.close();
		}
		
		return rStr;

	}
	
	//rounded images
	public Bitmap getRoundedRectBitmap(Bitmap bitmap, int pixels) {

	    int targetWidth = bitmap.getWidth();
	    int targetHeight = bitmap.getHeight();

	    Bitmap targetBitmap = Bitmap.createBitmap(targetWidth, targetHeight,
	            Bitmap.Config.ARGB_8888);

	    Canvas canvas = new Canvas(targetBitmap);
	    Paint paint = new Paint();
	    Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    RectF rectF = new RectF(rect);
	    float roundPx = pixels;

	    paint.setAntiAlias(true);
	    canvas.drawARGB(0, 0, 0, 0);
	    
	    paint.setColor(0xff424242);
	    canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
	    
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return targetBitmap;
	}
	
	/**
	 * Returns the live map reference. getInviteRegEx later swaps in a new map rather than changing
	 * this one, so a caller holding the old map keeps the old patterns.
	 */
	public Map<Map<String,String>, Pattern> getFullRegEx(){
		return m_regexMap;
	}
	
	/**
	 * Loads the invite regexes into m_regexMap. When the stored data is no older than m_interval,
	 * only the stored JSON is compiled. When it is older or was never saved, the stored JSON is
	 * compiled first for a quick result, and a background thread then fetches fresh JSON, which
	 * replaces the map if it yields any patterns. With no saved time, lastUpdate is 0, so the age
	 * exceeds six hours and a fetch starts.
	 */
	public void getInviteRegEx() {

			
			SharedPreferences _appData = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance());
			
			long lastUpdate = _appData.getLong("regExLastUpdate", 0);
			long systemTime = System.currentTimeMillis();
			
			Logger.defaultLogger.log("mm.utilitymanager.debug","regex last update time was: {0}",lastUpdate);
			Logger.defaultLogger.log("mm.utilitymanager.debug","system time is: {0}",systemTime);
			Logger.defaultLogger.log("mm.utilitymanager.debug","interval is: {0}",m_interval);
			
			Logger.defaultLogger.log("mm.utilitymanager.debug","needs update: {0}",(systemTime - lastUpdate) > m_interval);
			
			if (systemTime != 0 && (systemTime - lastUpdate) <= m_interval) {
				
				Logger.defaultLogger.log("mm.utilitymanager.debug","reg ex data was fresh compiling from storage");
				// With no stored text, the map is left as it was and no completion broadcast is
				// sent on this path.
				String regExVals = _appData.getString("regExValue", null);
				
				if (regExVals != null) {
					// Compiling stored text passes saveResult false, which skips saving but still
					// sends REGEX_LOAD_COMPLETE.
					Map<Map<String,String>, Pattern> regExValsMap = processRegExJson(new ByteArrayInputStream(regExVals.getBytes()),false);
					m_regexMap = regExValsMap;
					
				}
				
			} else {
			
				Logger.defaultLogger.log("mm.utilitymanager.debug","reg ex data was old compiling from storage then fetching from API");
				
				/** quickest response first **/
				String regExVals = _appData.getString("regExValue", null);
				
				if (regExVals != null) {
					Map<Map<String,String>, Pattern> regExValsMap = processRegExJson(new ByteArrayInputStream(regExVals.getBytes()),false);
					m_regexMap = regExValsMap;
					
				}
				
				/** actual API call **/
				Thread t = new Thread() { 
		            @Override
		            public void run() {
		            	
		            	org.apache.http.client.HttpClient client = null;
		            	try {
		            		
		            		String userAgent = new RequestParameters(AppClass.getInstance()).getUserAgent();
		            		client = new MMHttpClientPinned(userAgent); // Pinned version
		            		
		            		String url = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.GET_REGEX);

		            		HttpPost post = new HttpPost(url);
		            		post.addHeader("User-Agent",userAgent);

		            		HttpClientParams.setRedirecting(client.getParams(),true);
		            		HttpResponse response = !(client instanceof org.apache.http.client.HttpClient) ? client.execute(post) : ApacheInstrumentation.execute((org.apache.http.client.HttpClient) client, post);
			
			        		HttpEntity _responseEntity = response.getEntity();
			        		
			        		InputStream is = _responseEntity.getContent();
			        		
			        		// processRegExJson saves the response and broadcasts before this
			        		// check, so the stored data and its timestamp are updated even when
			        		// the map comes back empty.
			        		Map<Map<String,String>, Pattern> regExValsMap = processRegExJson(is,true);
			        		 
			        		if (regExValsMap != null && !regExValsMap.isEmpty()) {
			      
			        			m_regexMap = regExValsMap;
			        		}

			             } catch (ClientProtocolException e) {
			            	 
			            	 	Logger.defaultLogger.logThrown(e,"{0} {1} getInviteRegEx {2}",UtilityManager.errorTag);
			             } catch (IOException e) {
			            	 
			            	 Logger.defaultLogger.logThrown(e,"{0} {1} getInviteRegEx {2}",UtilityManager.errorTag);
			             } catch (Exception e) {
			            	 
			            	 Logger.defaultLogger.logThrown(e,"{0} {1} getInviteRegEx {2}",UtilityManager.errorTag);
			             } finally {
			             
			             	if (client != null) {
			             		// Runs on every path, releasing the client's connections once the
			             		// request is done or has failed.
			             		client.getConnectionManager().shutdown();
			             	}
			             }
		            }	
		        };
		        t.start();
			}
	}
	
	/**
	 * Reads the whole stream, parses it as JSON and compiles every entry of the three regex groups
	 * under android.regexes, keyed by a map of the entry's tokens. A missing key makes
	 * getJSONObject or getJSONArray throw JSONException, which ends parsing: patterns added so far
	 * are returned, and nothing is saved or broadcast. All three groups are read before any is
	 * processed, so one missing group stops all three.
	 */
	private Map<Map<String,String>, Pattern> processRegExJson(InputStream is, boolean saveResult) {
		
		Map<Map<String,String>, Pattern> regExMap = new HashMap<Map<String,String>, Pattern>();
		
		Map<String,String> mapToUse = new HashMap<String,String>();
		InputStreamReader isr = new InputStreamReader(is);
	    BufferedReader reader = new BufferedReader(isr);
	  
	    StringBuffer result = new StringBuffer();
	    
	    String newline = System.getProperty("line.separator");
	    
	    String line;
        try {
	        while ((line = reader.readLine()) != null) {
	        	
	        	// Lines are rejoined with the platform line separator, so the JSON text keeps its
	        	// line breaks.
	        	result.append(line + newline);  
	            
	        }
        } catch (IOException e1) {
        	Logger.defaultLogger.logThrown(e1,"{0} {1} processRegExJson {2}",UtilityManager.errorTag);
        }

        try {
		reader.close();
        } catch (IOException e1) {
        	Logger.defaultLogger.logThrown(e1,"{0} {1} processRegExJson {2}",UtilityManager.errorTag);
        }
        
        String string = null;
        
		try {
			string = result.toString();
		} catch (Exception e1) {
			
			Logger.defaultLogger.logThrown(e1,"{0} {1} processRegExJson {2}",UtilityManager.errorTag);
		}
		  
		try {
			
		  JSONObject sOb = JSONObjectInstrumentation.init(string);
		  
		  JSONObject android_data = null;
		  JSONObject regex_data = null;
		  JSONObject um_conf_data = null;
		  JSONObject um_data = null;
		  JSONObject conf_data = null;
		  JSONArray regex_array = null;
		  JSONObject current = null;
		  JSONObject tokens = null;
		  
		  if (sOb != null) {
			  
			  if ((android_data = sOb.getJSONObject("android")) != null) {
				
				  if ((regex_data = android_data.getJSONObject("regexes")) != null) {
					  
					  um_conf_data = regex_data.getJSONObject("um_url_and_conf_code_regex");
					  um_data = regex_data.getJSONObject("um_url_regex");
					  conf_data = regex_data.getJSONObject("conf_code_regex");
					  
					  /*
					   * UM and conference in same check
					   */
					  if (um_conf_data != null) {
						  
						  if ((regex_array = um_conf_data.getJSONArray("regex_list")) != null) {
							  
							  int arraySize = regex_array.length();
							  
							  for (int i = 0; i < arraySize ; i++) {
							
								  if((current = regex_array.getJSONObject(i)) != null) {
									  
									  if ((tokens = current.getJSONObject("tokens")) != null) {
										  
										  Map<String, String> mapToUseInner = new HashMap<String,String>(); // new map per iteration
										  int innerArraySize = tokens.length();
										  
										  for (int _i = 0; _i < innerArraySize ; _i++) {
											  
											  Iterator it = tokens.keys();
					  						  while (it.hasNext()) {
					  							
					  						   String n = it.next().toString();
					  						
					  						   mapToUseInner.put(n, tokens.get(n).toString());
					  						  }
										  }
										  
										  // Patterns are case-insensitive and multiline, so ^ and
										  // $ also match at line breaks. Token maps compare by
										  // content as HashMap keys, so of two entries with equal
										  // tokens only the later pattern is kept.
										  regExMap.put(mapToUseInner, Pattern.compile(current.getString("regex").toString(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE));
									 }
								  }
							  }
						  }  
					} 
					  
					/*
					 * conference code only
					 */
					if (conf_data != null) {

						  if ((regex_array = conf_data.getJSONArray("regex_list")) != null) {
							  
							  int arraySize = regex_array.length();
							  
							  for (int i = 0; i < arraySize ; i++) {
							
								  if((current = regex_array.getJSONObject(i)) != null) {
									  
									  if ((tokens = current.getJSONObject("tokens")) != null) {
										  
										  int innerArraySize = tokens.length();
										  
										  for (int _i = 0; _i < innerArraySize ; _i++) {
											  
											  Iterator it = tokens.keys();
					  						  while (it.hasNext()) {
					  							  
					  						   String n = it.next().toString();
					  						
					  						   mapToUse.put(n, tokens.get(n).toString());
					  						  }
										  }
										  
										  regExMap.put(mapToUse, Pattern.compile(current.getString("regex").toString(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE));
										  // A fresh map is needed after each put because the map
										  // just stored is now a key; changing it would change its
										  // hash inside regExMap.
										  mapToUse = new HashMap<String,String>();
							}
						}
					}
					}
					}
					
					/*
					 * UM only
					 */
					if (um_data != null) {
						
						  if ((regex_array = um_data.getJSONArray("regex_list")) != null) {
							  
							  int arraySize = regex_array.length();
							  
							  for (int i = 0; i < arraySize ; i++) {
							
								  if((current = regex_array.getJSONObject(i)) != null) {
									  
									  if ((tokens = current.getJSONObject("tokens")) != null) {
										  
										  Map<String, String> mapToUseInner = new HashMap<String,String>(); // new map per iteration
										  int innerArraySize = tokens.length();
										  
										  for (int _i = 0; _i < innerArraySize ; _i++) {
											  
											  Iterator it = tokens.keys();
					  						  while (it.hasNext()) {
					  							
					  						   String n = it.next().toString();
					  						
					  						   mapToUseInner.put(n, tokens.get(n).toString());
					  						  }
										  }
										  
										  regExMap.put(mapToUseInner, Pattern.compile(current.getString("regex").toString(),Pattern.CASE_INSENSITIVE | Pattern.MULTILINE));
									 }
								  }
							  }
						  }  
					}
				  
				  } // check for null reg ex 
			  } // check for null android 

			  // Saving stores the re-serialized JSON and the current time with commit, which
			  // writes before returning, and then announces completion.
			  if (saveResult) {
				  
				  Logger.defaultLogger.log(UtilityManager.debugTag,"saving result --> " + ((sOb instanceof JSONObject) ? 
							JSONObjectInstrumentation.toString((JSONObject)sOb) : sOb.toString()));
				 
				  long systemTime = System.currentTimeMillis();
				  Logger.defaultLogger.log(UtilityManager.debugTag,"saving result time --> " + systemTime);
				  
				  SharedPreferences _appData = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance());
				  SharedPreferences.Editor _appDataEditor = _appData.edit();
				  _appDataEditor.putLong("regExLastUpdate", systemTime);
				  _appDataEditor.putString("regExValue", ((sOb instanceof JSONObject) ? JSONObjectInstrumentation.toString((JSONObject)sOb) : sOb.toString()));
				  _appDataEditor.commit();
				  
				  Logger.defaultLogger.log(UtilityManager.debugTag,"updated reg ex data was saved");
				  
				  Intent intent = new Intent(REGEX_LOAD_COMPLETE);
				  LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);
			  } else {
				  
				  Logger.defaultLogger.log(UtilityManager.debugTag,"compiled from storage, not saving");
				  
				  Intent intent = new Intent(REGEX_LOAD_COMPLETE);
				  LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);
			  }
		  } // check for null JSON  

		 
		} catch (JSONException e) {
			Logger.defaultLogger.logThrown(e,"{0} {1} processRegExJson {2}",UtilityManager.errorTag);
		}  
		    
		Logger.defaultLogger.log(UtilityManager.debugTag,regExMap.entrySet().toString());
		return regExMap;
	}
	
	/**
	 * Starts a thread that fetches the web rooms of each account with token data and a session id,
	 * and merges their values into one map; a static code returned for a later account replaces an
	 * earlier one. A non-empty result is saved as text under "dynamic". UNIQUE_LOAD_COMPLETE is
	 * broadcast whether or not anything was saved.
	 */
	public void loadUniqueCodes(){

		Thread thisThread = new Thread(new Runnable() {
			   // synchronized locks this Runnable, and each call creates a new one, so two calls
			   // do not wait for each other.
			   @Override
			public synchronized void run(){
				  
				  TreeSet<RendavoAccount> accounts = AccountManager.getInstance().getAllAccounts();
				  Map<String,HashMap<String,HashMap<String,String>>> uniCodeMap = new HashMap<String,HashMap<String,HashMap<String,String>>>();
				  SharedPreferences _appData = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
				  
				  
				  for (RendavoAccount _account : accounts) {
					
					  ValidationManagerResponse validationData = ValidationManager.getInstance().getTokenData(_account.getConferenceID());
					  if (validationData != null) {
						  String accessToken = validationData.getSessionIdString();
						  
						  if (accessToken != null) {
							  
							  Logger.defaultLogger.log(UtilityManager.debugTag, "Unique Codes -- fetching rooms for static code {0}", _account.getConferenceID());

							  String webroomsURLToUse = URLRequest.commandNameFoRequestType(URLRequest.RequestURL.GET_WEBROOMS);
							  
								WebResponse roomsResponse = DynamicCodeActivity.Webrooms.getWebrooms(webroomsURLToUse,accessToken);
								if (roomsResponse != null) {
									uniCodeMap.putAll(DynamicCodeActivity.Webrooms.getWebRoomValues(roomsResponse));
								}
						  }
				  }
					
				}
				  
				  if (!uniCodeMap.isEmpty()) {
					  
					  Logger.defaultLogger.log(UtilityManager.debugTag,"saving new list ... {0}",uniCodeMap.toString());
					  SharedPreferences.Editor _appDataEditor = _appData.edit();
					  // m_dynamicCodeArray is reset after saving, so getUniqueCodesList
					  // parses the new text on its next call.
					  _appDataEditor.putString("dynamic", uniCodeMap.toString());
					  
					  // apply writes to disk in the background, but the in-memory preferences
					  // already hold the new text, so the next getUniqueCodesList call reads it.
					  _appDataEditor.apply();
					  m_dynamicCodeArray = null;
					  
					  Intent intent = new Intent(UNIQUE_LOAD_COMPLETE);
						LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);
					  
				  } else {
					  
						Intent intent = new Intent(UNIQUE_LOAD_COMPLETE);
						LocalBroadcastManager.getInstance(AppClass.getInstance()).sendBroadcast(intent);
				  }

			  } 
			});

		thisThread.start();
		
	}

	/**
	 * Parses the stored "dynamic" text and caches it until loadUniqueCodes saves a new list. Returns
	 * null while nothing has been stored. The layout is static code to room code to a map of room
	 * key to expiry.
	 */
	public static Map<String, HashMap<String, HashMap<String, String>>> getUniqueCodesList() {
		
		if (m_dynamicCodeArray == null) {
			
			SharedPreferences _appData = PreferenceManager.getDefaultSharedPreferences(AppClass.getContext());
			String stringToParse = _appData.getString("dynamic", "");
			
			
			Logger.defaultLogger.log(UtilityManager.debugTag,"dynamic list: {0}",stringToParse);
			
			// Empty text leaves the cache null, so each call reads the preferences again until a
			// list is stored.
			if (!stringToParse.isEmpty()) {
				m_dynamicCodeArray = DynamicCodeActivity.Webrooms.restoreWebRoomValues(stringToParse);
				 
				return m_dynamicCodeArray;
			} else {
				return m_dynamicCodeArray;
			}
		} else {
			return m_dynamicCodeArray;
		}
		
	}
	
	/**
	 * Returns inputStr when it is a room code under some static code and at least one of its room
	 * entries has not expired; otherwise returns null. Expiry values are in seconds and are
	 * multiplied by 1000 to compare with currentTimeMillis, so "1000" becomes 1,000,000 ms. Only
	 * the first static code, in HashMap order, that contains inputStr is checked, because the
	 * method returns there.
	 */
	public static String getMatchingUniqueCode(String inputStr) {
		Map<String,HashMap<String,HashMap<String,String>>> dynamicList = getUniqueCodesList();
		String rVal = null;
		
		if (dynamicList != null && !dynamicList.isEmpty()) {
			
			
			Logger.defaultLogger.log(UtilityManager.debugTag,"dynamic list: {0}",dynamicList.toString());
				
				for (String key : dynamicList.keySet()) {
					
					HashMap<String,HashMap<String,String>> roomsFromResObj = dynamicList.get(key);
	
					Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic rooms: {0}",roomsFromResObj.toString());
					Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic room: {0}",roomsFromResObj.get(inputStr));
				
					HashMap<String,String> anyRoomsMap = roomsFromResObj.get(inputStr);
				
					if (anyRoomsMap != null) {
					
						for (String roomKey : anyRoomsMap.keySet()) {

							String roomVal = anyRoomsMap.get(roomKey);
							Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic room: {0}",roomKey);
	    					Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic expiration: {0}",roomVal);
	    					long expiryTime = Long.valueOf(roomVal) * 1000l;
	    					Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic expiration: {0}",expiryTime);
	    					Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic current time: {0}",System.currentTimeMillis());
	    					if (expiryTime >= System.currentTimeMillis()) {
	    						rVal = inputStr;
	    					}
		        	
		        		}
						
						return rVal;
					}
				
			}
		
		}
	    return rVal;
	}
	
	/**
	 * Returns the room key under uniqueRoomCode whose expiry, in seconds, has not passed; when
	 * several are still valid, the last one iterated wins. The result is null when nothing is
	 * stored, the code is absent, or every entry has expired.
	 */
	public String getMatchingUniqueRoom(String uniqueRoomCode) {
		Map<String,HashMap<String,HashMap<String,String>>> dynamicList = getUniqueCodesList();
		String rVal = null;
		
		if (dynamicList == null) {
			return null;
		}
		
		Logger.defaultLogger.log(UtilityManager.debugTag,"dynamic list: {0}",dynamicList.toString());
			
			for (String staticCode : dynamicList.keySet()) { 
				Logger.defaultLogger.log(UtilityManager.debugTag,"static key: {0}",staticCode);
				HashMap<String,HashMap<String,String>> roomsFromResObj = dynamicList.get(staticCode);

				Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic rooms: {0}",roomsFromResObj.toString());
				Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic room: {0}",roomsFromResObj.get(uniqueRoomCode));
				
				if (roomsFromResObj.get(uniqueRoomCode) != null) {
					HashMap<String, String> anyUniqueRoom = roomsFromResObj.get(uniqueRoomCode);
					
					
					for(String asUniqueRoom : anyUniqueRoom.keySet()) {
						String timeExpire = anyUniqueRoom.get(asUniqueRoom);
						
						Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic room: {0}",asUniqueRoom);
		        		Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic expiration: {0}",timeExpire);
		        		long expiryTime = Long.valueOf(timeExpire) * 1000l;
		        		Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic expiration: {0}",expiryTime);
		        		Logger.defaultLogger.log(UtilityManager.debugTag,"dyanamic current time: {0}",System.currentTimeMillis());
		        		if (expiryTime >= System.currentTimeMillis()) {
		        			rVal = asUniqueRoom;
		        		}
					}
					// only the first static code holding the room is checked
					break;
		        }
			
			}	
			
	    return rVal;
	}
	
	/**
	 * True only for one or more ASCII digits: "123" passes, while "", "-1", "1.5" and null fail.
	 */
	public boolean isNumeric(String str)  
	{  
	  return str != null && str.matches("^[0-9]+$");
	}
	
}
