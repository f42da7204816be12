package com.rendavo.android.mobileassistant.calendar;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.AddMeetingActivity;
import com.rendavo.android.mobileassistant.EmailTemplateDownloadActivity;
import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.CalendarInstance;
import com.rendavo.android.mobilemeet.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * A meeting with two invitees is scheduled from the home screen into the device calendar, with the
 * invitation text of the server's e-mail template (for an account with a security code and its own participant code
 * the security section stays, and the holder, participant code, join link and dial-in number are filled), and listed
 * by the home screen's calendar; edited (one invitee dropped) and deleted, as the meeting details open the meeting
 * screen for it, each change mailed through the chooser with its .ics attached through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduleMeetingTest {

	private static String query(Uri uri, String column) {
		StringBuilder values = new StringBuilder();
		try (Cursor c = app().getContentResolver().query(uri, new String[] {column}, null, null, "_id")) {
			while (c.moveToNext()) {
				values.append(c.getString(0)).append(';');
			}
		}
		return values.toString();
	}

	/** The mail the screen offered through the chooser, answered as sent; returns its recipients and .ics. */
	private static String mailSent(Activity screen) throws Exception {
		// The intent returned by started() must be the chooser; the actual send intent is wrapped
		// inside it as EXTRA_INTENT.
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri ics = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The attachment must come from the app's FileProvider authority, and only then is it
		// opened through the content resolver.
		assertEquals("com.rendavo.android.mobilemeet.com.rendavo.mobileassistant.provider", ics.getAuthority());
		String mail = String.join(",", send.getStringArrayExtra(Intent.EXTRA_EMAIL)) + "\n";
		try (InputStream in = app().getContentResolver().openInputStream(ics)) {
			// The "\A" delimiter makes the scanner return the whole stream as one token, so the
			// complete .ics text is appended after the recipient line.
			mail += new Scanner(in).useDelimiter("\\A").next();
		}
		// Answering the chooser with RESULT_OK and idling lets the screen go on to its next step.
		// That step may be a second mail, which the next mailSent call reads.
		shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, null);
		idle();
		return mail;
	}

	/** Opens the home screen's calendar, which lists the meeting (title) alone; returns its instance id. */
	private static int listed(Activity home, String title) throws Exception {
		shadowOf(home).clickMenuItem(R.id.calendar_mnu_item);
		// The calendar menu opens a TabActivity, and the list lives in that activity's current
		// local activity.
		Activity calendarList = ((TabActivity) next()).getLocalActivityManager().getCurrentActivity();
		ListView list = calendarList.findViewById(R.id.clendar_list);
		// The adapter is filled asynchronously, so the test waits until it holds two items. The
		// meeting is then read from position 1.
		waitFor(() -> list.getAdapter().getCount() == 2);
		assertTrue(texts(calendarList), texts(calendarList).contains("\n" + title + "\n"));
		return ((CalendarInstance) list.getAdapter().getItem(1)).getInstanceID();
	}

	@Test
	public void scheduleEditAndDeleteAMeeting() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS);
			leader("5550200", "4321");
			Activity home = home();
			click(home, R.id.button_home_schedule_meeting);
			Activity add = next();
			runForResult(add); // the account's dial-in numbers
			assertTrue(runForResult(add) instanceof EmailTemplateDownloadActivity); // the meeting link and invitation template
			type(add, R.id.edit_title, "Budget review");
			click(add, R.id.button_and_arrow_invitees);
			Activity invitees = nextForResult(add);
			type(invitees, R.id.edit_emails, "Carl Diaz <carl@example.com>, Dana Fox <dana@example.com>, ");
			click(invitees, R.id.buttonRight);
			giveResult(add, invitees);
			click(add, R.id.button_done);
			waitFor(add::isFinishing);
			assertEquals("Meeting Added", ShadowToast.getTextOfLatestToast());
			assertEquals("Budget review;", query(CalendarContract.Events.CONTENT_URI, "title"));
			assertEquals("Join Sam Lee's call.\nDial +18885550200 and enter participant code 5550201.\nSecurity code required.\n"
					+ "Web: http://127.0.0.1:" + server.webPort() + "/gcc/join/room5550200\n;", query(CalendarContract.Events.CONTENT_URI, "description"));
			assertEquals("carl@example.com;dana@example.com;", query(CalendarContract.Attendees.CONTENT_URI, "attendeeEmail"));

			int instance = listed(home, "Budget review");

			Activity edit = open(AddMeetingActivity.class, new Intent(app(), AddMeetingActivity.class)
					.putExtra("com.rendavo.android.mobileassistant.instanceid", instance)
					.putExtra("com.rendavo.android.mobileassistant.conference_code", "5550200")
					.putExtra("com.rendavo.android.mobileassistant.delete", false)
					.putExtra("com.rendavo.android.mobileassistant.modify_all", true));
			type(edit, R.id.edit_title, "Budget review, moved");
			click(edit, R.id.button_and_arrow_invitees);
			invitees = nextForResult(edit);
			type(invitees, R.id.edit_emails, "Carl Diaz <carl@example.com>, ");
			click(invitees, R.id.buttonRight);
			giveResult(edit, invitees);
			// Clearing earlier starts means that the chooser mails and the TabsActivity read below
			// come only from this Done click.
			shadowOf(app()).clearNextStartedActivities();
			click(edit, R.id.button_done);
			// The uid is read before the mails are checked, with the single row's ';' removed. It
			// is reused at the end to prove that the cancel mail names the same event.
			String uid = "UID:" + query(CalendarContract.Events.CONTENT_URI, "uid2445").replace(";", "");
			String update = mailSent(edit);
			// In the .ics text the comma in the title is escaped as "\,", as iCalendar text values
			// require. The update goes only to Carl and never mentions Dana.
			assertTrue(update, update.startsWith("Carl Diaz <carl@example.com>\n") && update.contains("METHOD:REQUEST")
					&& update.contains("SUMMARY:Budget review\\, moved") && update.contains(uid)
					&& update.contains("ATTENDEE;ROLE=REQ-PARTICIPANT;CN=Carl Diaz:mailto:carl@example.com") && !update.contains("dana"));
			// The second mail cancels the meeting for Dana, the invitee dropped by the edit. It is
			// sent after the update mail.
			String dropped = mailSent(edit);
			assertTrue(dropped, dropped.startsWith("Dana Fox <dana@example.com>\n") && dropped.contains("METHOD:CANCEL"));
			assertEquals(TabsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
			assertEquals("Budget review, moved;", query(CalendarContract.Events.CONTENT_URI, "title"));
			// The computed column gives a duration of 3600000 ms, so the edit keeps the meeting
			// one hour long.
			assertEquals("3600000;", query(CalendarContract.Events.CONTENT_URI, "dtend - dtstart"));
			assertEquals("carl@example.com;ann@example.com;", query(CalendarContract.Attendees.CONTENT_URI, "attendeeEmail"));

			instance = listed(home, "Budget review, moved");
			Activity delete = open(AddMeetingActivity.class, new Intent(app(), AddMeetingActivity.class)
					.putExtra("com.rendavo.android.mobileassistant.instanceid", instance)
					.putExtra("com.rendavo.android.mobileassistant.conference_code", "5550200")
					.putExtra("com.rendavo.android.mobileassistant.delete", true)
					.putExtra("com.rendavo.android.mobileassistant.modify_all", true));
			// With the delete extra set, the screen offers the cancel mail without a Done click.
			// The mail goes to every remaining attendee and carries the uid read earlier.
			String cancel = mailSent(delete);
			assertTrue(cancel, cancel.startsWith("ann@example.com,Carl Diaz <carl@example.com>\n") && cancel.contains("METHOD:CANCEL")
					&& cancel.contains("STATUS:CANCELLED") && cancel.contains(uid));
			// An empty result means no event rows remain.
			assertEquals("", query(CalendarContract.Events.CONTENT_URI, "title"));
			assertTrue(shadowOf(app()).getNextStartedActivity().getBooleanExtra("com.rendavo.android.mobileassistant.goto_calendar", false));
		} finally {
			server.stop();
		}
	}
}
