/*
 * Walks two add-participant flows in a call-back meeting that moderatorMeeting(false) opens on
 * 5550100. The first flow uses Call a participant: a malformed entry is refused, and Eve is picked
 * from the suggestions with her number confirmed through nextForResult and giveResult. A typed
 * number is confirmed, and the test waits until the server and grid show both callees and the
 * participants' name executors have no threads. The second flow gives the account a dial-in number
 * and builds a quick invite from a suggestion, the device contact picker and a typed number. It
 * then checks the mail and SMS intents the app starts. tearDown shuts the app's communication down
 * and stops the server.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.InviteesTest.contact;
import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.view.inputmethod.EditorInfo;
import android.widget.GridView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * In a meeting: the moderator calls a contact from the add-participant menu (its number
 * confirmed first) and the bridge dials it; then quick-invites a contact by SMS and e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingInviteTest {

	/**
	 * Kept in a field so tearDown can stop it after the test, whether the test passed or failed.
	 */
	private StandInServer m_server;

	@After
	public void tearDown() {
		CommunicationManager.getInstance().shutdown();
		m_server.stop();
	}

	@Test
	public void callAContactThenQuickInvite() throws Exception {
		m_server = startServer();
		TabsMeetingControlActivity meeting = MeetingSupport.moderatorMeeting(false);
		// contact returns the new contact's id, which is later used to build the URI that the
		// device picker would hand back.
		long eve = contact("Eve", "Park", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE, "+1 212 555 0142", Email.CONTENT_ITEM_TYPE, "eve@example.com");
		// Sam has only an e-mail address and no name, so the invite must also carry a nameless
		// contact.
		long sam = contact(null, null, Email.CONTENT_ITEM_TYPE, "sam@example.org");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);

		// The grid's add-participant tile, "Call a participant": a found contact (its number confirmed) and a typed number.
		GridView grid = meeting.findViewById(R.id.grid_participants);
		grid.getChildAt(0).findViewById(R.id.layout_parent).performClick();
		MeetingSupport.choose("Call a participant");
		Activity call = next();
		// A number opened with "<" and not closed is refused as a wrong number.
		type(call, R.id.edit_emails, "Eve <2125550150");
		click(call, R.id.buttonRight);
		// The refusal message is the invalidPhone string, with the whole typed entry as its
		// argument.
		assertEquals(call.getString(R.string.invalidPhone, "Eve <2125550150"), shadowOf(dialog()).getMessage().toString());
		dialog().dismiss();
		// Typing part of a name lists the matching contacts; idling lets the list fill before a
		// row is looked up.
		type(call, R.id.edit_emails, "park");
		idle();
		assertTrue(row(call, R.id.contacts_list, "Eve Park").performClick());
		// Picking Eve starts a number check for a result; nextForResult opens that check with call
		// as its caller, so its result can be handed back.
		Activity confirm = nextForResult(call);
		click(confirm, R.id.btn_done);
		giveResult(call, confirm);
		TextView input = call.findViewById(R.id.edit_emails);
		// The new number is appended to what the field holds after Eve was added, so her entry is
		// kept.
		type(call, R.id.edit_emails, input.getText() + "2125550150");
		click(call, R.id.buttonRight);
		// A bare ten-digit number is not sent at once; the app asks first whether it is right.
		assertEquals("Is 2125550150 the right number?", shadowOf(dialog()).getMessage().toString());
		// The editor's Done action accepts the number. Eve's entry then holds her number in dashed
		// international form, followed by the typed number.
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		assertEquals("Eve Park <+1-2125550142>, 2125550150, ", input.getText().toString());
		click(call, R.id.buttonRight);
		// With every entry accepted, sending finishes the screen.
		assertTrue(call.isFinishing());
		// The bridge lists Eve by her name and the typed callee by its number.
		waitFor(() -> m_server.participants("5550100").containsAll(Arrays.asList("Eve Park", "2125550150"))
				&& MeetingSupport.items(grid).contains("Eve Park"));
		// The participants' schedulers keep no idle thread.
		Field names = ConferenceParticipant.class.getDeclaredField("m_nameBroadcastExecutor");
		// The executor field is private, so it is read by reflection; the wait ends once no
		// participant's pool holds a thread.
		names.setAccessible(true);
		waitFor(() -> {
			for (ConferenceParticipant participant : MeetingSupport.control().getParticipantManager().getFullParticipantList())
				if (((ThreadPoolExecutor) names.get(participant)).getPoolSize() > 0)
					return false;
			return true;
		});

		// The tile's "Quick invite": a contact's e-mail and a typed number, with the account's dial-in number.
		Phone dialIn = new Phone();
		dialIn.setLabel("Primary Toll");
		dialIn.setNumber("+1 212 555 0100");
		// The invite texts carry this dial-in number: +1 212 555 0100 appears as +12125550100 in
		// both the mail and the SMS.
		AccountManager.getInstance().setAccountDialInNumber(AccountManager.getInstance().getActiveAccount().getID(), dialIn);
		grid.getChildAt(0).findViewById(R.id.layout_parent).performClick();
		MeetingSupport.choose("Quick invite");
		Activity invite = next();
		type(invite, R.id.edit_emails, "eve");
		idle();
		// The row is matched by Eve's e-mail address, so her mail entry joins the invite.
		assertTrue(row(invite, R.id.contacts_list, "eve@example.com").performClick());
		input = invite.findViewById(R.id.edit_emails);
		// Eve from the device's picker: her number chosen, its check cancelled; the invite stays mixed.
		click(invite, R.id.button_browse_contacts);
		// The device picker is not run; the invite screen is handed the picker's result directly,
		// with Eve's contact URI built from her id.
		shadowOf(invite).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, eve)));
		// Eve has a phone number as well as an e-mail, so the app asks which one to use; choosing
		// her mobile starts a number check.
		MeetingSupport.choose("mobile : +1 212 555 0142");
		Intent check = shadowOf(app()).getNextStartedActivity();
		assertEquals(PhoneVerificationActivity.class.getName(), check.getComponent().getClassName());
		// The cancelled check comes back with no data, as a dismissed screen would return.
		shadowOf(invite).receiveResult(check, Activity.RESULT_CANCELED, null);
		// A contact without a name, picked in the device's contact picker.
		click(invite, R.id.button_browse_contacts);
		shadowOf(invite).receiveResult(shadowOf(app()).getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, sam)));
		// A typed number joins the e-mail entries, so the invite goes out by both mail and SMS.
		type(invite, R.id.edit_emails, input.getText() + "2125550177");
		click(invite, R.id.buttonRight);
		// If sending starts nothing, the field's text becomes the failure message.
		assertNotNull(input.getText().toString(), shadowOf(app()).peekNextStartedActivity());
		Activity quick = next();
		// runForResult opens the screen that quick started for a result, waits until it finishes
		// by itself, and hands quick its result; quick then starts the mail chooser.
		runForResult(quick);
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		// The mail intent sits inside the chooser as its EXTRA_INTENT.
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The mail's recipients are Eve's address and nameless Sam's, in that order.
		assertEquals("[eve@example.com, sam@example.org]", Arrays.toString(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		String body = mail.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains("Dial-in number: +12125550100") && body.contains("5550100"));
		// Handing back the chooser's result moves the invite on to the SMS.
		shadowOf(quick).receiveResult(chooser, Activity.RESULT_OK, null);
		Intent sms = shadowOf(app()).getNextStartedActivity();
		// The typed number 2125550177 becomes the recipient of the sms: URI unchanged.
		assertEquals("sms:2125550177", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body"), sms.getStringExtra("sms_body").contains("dial +12125550100, code 5550100"));
		shadowOf(quick).receiveResult(sms, Activity.RESULT_OK, null);
		// After the SMS result, the app returns to the meeting screen.
		assertEquals(TabsMeetingControlActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
	}
}
