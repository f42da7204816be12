package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.InviteesTest.contact;
import static com.rendavo.android.mobileassistant.JobSupport.app;
import static com.rendavo.android.mobileassistant.JobSupport.click;
import static com.rendavo.android.mobileassistant.JobSupport.giveResult;
import static com.rendavo.android.mobileassistant.JobSupport.next;
import static com.rendavo.android.mobileassistant.JobSupport.nextForResult;
import static com.rendavo.android.mobileassistant.JobSupport.type;
import static com.rendavo.android.mobileassistant.MyPhoneNumbersTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandInServer;

/**
 * Job 20, in a meeting: the moderator calls a contact from the add-participant menu (its number
 * confirmed first) and the bridge dials it; then quick-invites a contact by SMS and e-mail.
 */
@RunWith(RobolectricTestRunner.class)
public class MeetingInviteTest {

	private StandInServer m_server;

	@After
	public void tearDown() {
		CommunicationManager.getInstance().shutdown();
		m_server.stop();
	}

	@Test
	public void callAContactThenQuickInvite() throws Exception {
		m_server = JobSupport.startServer();
		TabsMeetingControlActivity meeting = MeetingSupport.moderatorMeeting(false);
		contact("Eve", "Park", Phone.CONTENT_ITEM_TYPE, "+1 212 555 0142", Email.CONTENT_ITEM_TYPE, "eve@example.com");
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);

		assertTrue(meeting.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.call_participant_mnu_item)));
		Activity call = next();
		type(call, R.id.edit_emails, "park");
		JobSupport.idle();
		assertTrue(row(call, R.id.contacts_list, "Eve Park").performClick());
		Activity confirm = nextForResult(call);
		System.out.println("CONFIRM " + JobSupport.texts(confirm));
		click(confirm, R.id.btn_done);
		giveResult(call, confirm);
		TextView input = call.findViewById(R.id.edit_emails);
		System.out.println("INPUT " + input.getText());
		type(call, R.id.edit_emails, input.getText() + "2125550150");
		click(call, R.id.buttonRight);
		System.out.println("DIALOG " + shadowOf(JobSupport.dialog()).getMessage());
		input.onEditorAction(EditorInfo.IME_ACTION_DONE);
		System.out.println("INPUT " + input.getText());
		click(call, R.id.buttonRight);
		assertTrue(call.isFinishing());
		JobSupport.waitFor(() -> m_server.participants("5550100").contains("Eve Park") && m_server.participants("5550100").contains("2125550150"));

		assertTrue(meeting.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(R.id.quick_invite_mnu_item)));
		Activity invite = next();
		type(invite, R.id.edit_emails, "eve");
		JobSupport.idle();
		System.out.println("MIXED " + JobSupport.texts(invite));
		assertTrue(row(invite, R.id.contacts_list, "Eve Park").performClick());
		input = invite.findViewById(R.id.edit_emails);
		System.out.println("INPUT " + input.getText());
		type(invite, R.id.edit_emails, input.getText() + "ted@example.org");
		click(invite, R.id.buttonRight);
		Activity quick = next();
		System.out.println("QUICK " + JobSupport.texts(quick));
		Activity template = nextForResult(quick);
		JobSupport.waitFor(() -> template.isFinishing());
		giveResult(quick, template);
		System.out.println("QUICK " + JobSupport.texts(quick));
		Intent mail = shadowOf(app()).getNextStartedActivity();
		System.out.println("MAIL " + mail + " " + mail.getExtras());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		System.out.println("SEND " + send + " " + send.getExtras());
		shadowOf(quick).receiveResult(mail, Activity.RESULT_OK, null);
		JobSupport.idle();
		Intent sms = shadowOf(app()).getNextStartedActivity();
		System.out.println("SMS " + sms + " " + sms.getExtras());
		shadowOf(quick).receiveResult(sms, Activity.RESULT_OK, null);
		JobSupport.idle();
		System.out.println("BACK " + shadowOf(app()).getNextStartedActivity());
	}
}
