/*
 * Fills the contacts provider with four contacts and opens the invitee picker the way the meeting
 * screen does. It then adds invitees four ways: a search suggestion, the system contact picker
 * followed by an address choice, suggestions after typed text, and a typed address that is refused
 * until completed. The accepted invitees are read back from UtilityManager after the picker
 * finishes with RESULT_OK. contact writes raw contact, name and data rows as the device's contacts
 * app would, so the picker's queries see ordinary provider data.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.Contact;
import com.rendavo.android.mobileassistant.models.UtilityManager;
import com.rendavo.android.mobilemeet.R;

import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.providers.StandInProviders;

/**
 * Invitees: the meeting's invitee picker takes a contact found by search, one picked in the
 * device's contact picker (choosing among its addresses) and a typed address; a bad address is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteesTest {

	@Test
	public void inviteesFromSearchPickerAndTyping() throws Exception {
		setUpUser();
		// Registered before contact() inserts anything, since the inserts go through the app's
		// content resolver.
		StandInProviders.register();
		contact("Bob", "Stone", Email.CONTENT_ITEM_TYPE, "bob@example.com");
		// Carla Diaz has two addresses, which makes the picker open an address choice below. The
		// id is kept to build the picked contact's URI.
		long carla = contact("Carla", "Diaz", Email.CONTENT_ITEM_TYPE, "carla@work.example", Email.CONTENT_ITEM_TYPE, "carla@home.example");
		contact("Carla", null, Email.CONTENT_ITEM_TYPE, "carla@other.example");
		contact(null, null, Email.CONTENT_ITEM_TYPE, "sam@example.org");
		// Granted before the picker opens, since the picker reads the contacts.
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		// As AddMeetingActivity opens the picker for its (here still empty) invitees.
		UtilityManager.getInstance().setContactsToPass(new TreeSet<Contact>());
		Activity picker = open(AddContactsActivity.class, new Intent(app(), AddContactsActivity.class)
				.putExtra(AddContactsActivity.INVITEES_INTENT_EXTRA, "")
				.putExtra(AddContactsActivity.ACTIVITY_TITLE_EXTRA, app().getString(R.string.AddInvitees)));

		// "ston" matches inside the family name, so Bob Stone is offered without typing his first
		// name.
		type(picker, R.id.edit_emails, "ston");
		idle();
		assertTrue(row(picker, R.id.contacts_list, "Bob Stone").performClick());
		click(picker, R.id.button_browse_contacts);
		Intent pick = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// Plays the system picker's answer: the picker activity receives Carla's contact URI as if
		// the user had chosen her there.
		shadowOf(picker).receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, carla)));
		Activity addresses = nextForResult(picker);
		assertTrue(row(addresses, R.id.email_list, "carla@home.example").performClick());
		giveResult(picker, addresses);

		TextView input = picker.findViewById(R.id.edit_emails);
		// A contact whose name is already in the text, and one without a name, each with its own address.
		for (String address : new String[] {"carla@other.example", "sam@example.org"}) {
			// Appends only the first three letters to the existing text, so "car" and "sam" each
			// raise suggestions. Rows are matched by address because names repeat or are empty.
			type(picker, R.id.edit_emails, input.getText() + address.substring(0, 3));
			idle();
			assertTrue(row(picker, R.id.contacts_list, address).performClick());
		}
		// Typed in full with no suggestion clicked. Done refuses it until ".net" completes the
		// address.
		type(picker, R.id.edit_emails, input.getText() + "dan@example");
		click(picker, R.id.buttonRight);
		assertEquals("dan@example is not a valid e-mail address.", shadowOf(dialog()).getMessage().toString());
		type(picker, R.id.edit_emails, input.getText() + ".net");
		click(picker, R.id.buttonRight);
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		StringBuilder invitees = new StringBuilder();
		for (Contact c : UtilityManager.getInstance().getPassedContacts()) invitees.append(c.getName()).append(" <").append(c.getEmail().getAddress()).append(">;");
		// Contacts without a name show an empty name before the address. The order is the
		// collection's iteration order, not the order of entry, since sam was added before dan.
		assertEquals("Bob Stone <bob@example.com>;Carla Diaz <carla@home.example>;Carla <carla@other.example>; <dan@example.net>; <sam@example.org>;", invitees.toString());
	}

	/** Adds a contact through the contacts provider as the device's contacts app does; values are mimetype, value pairs. */
	static long contact(String given, String family, String... values) {
		ContentResolver resolver = app().getContentResolver();
		// The new raw contact's id is the last segment of the URI that insert returns.
		long id = ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues()));
		ContentValues name = new ContentValues();
		name.put(Data.RAW_CONTACT_ID, id);
		name.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
		name.put(StructuredName.GIVEN_NAME, given);
		name.put(StructuredName.FAMILY_NAME, family);
		resolver.insert(Data.CONTENT_URI, name);
		for (int i = 0; i < values.length; i += 2) {
			ContentValues row = new ContentValues();
			row.put(Data.RAW_CONTACT_ID, id);
			row.put(Data.MIMETYPE, values[i]);
			row.put(Data.DATA1, values[i + 1]);
			// For e-mails, the first pair is labeled work and later pairs home, so Carla's two
			// addresses get different types; any other mimetype is marked mobile. Values must come
			// in pairs, because values[i + 1] is read for each i.
			row.put(Data.DATA2, Email.CONTENT_ITEM_TYPE.equals(values[i]) ? (i == 0 ? Email.TYPE_WORK : Email.TYPE_HOME) : Phone.TYPE_MOBILE);
			resolver.insert(Data.CONTENT_URI, row);
		}
		return id;
	}
}
