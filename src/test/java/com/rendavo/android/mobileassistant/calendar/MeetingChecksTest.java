/*
 * Checks that the meeting screen, opened the way the home screen's Schedule opens it, refuses to
 * schedule until each requirement is met, in a fixed order. A whitespace-only title is refused
 * first, then an empty invitee list, then a missing primary dial-in number. Each refusal is read
 * from the dialog that the Done button raises. At the end, the screen must still be open and no
 * calendar event may have been written.
 */
package com.rendavo.android.mobileassistant.calendar;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.provider.CalendarContract;

import com.rendavo.android.mobileassistant.AddMeetingActivity;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.providers.StandInProviders;

/** The checks the meeting screen makes before it schedules: a title, an invitee, then a primary dial-in number. */
@RunWith(RobolectricTestRunner.class)
public class MeetingChecksTest {

	/**
	 * Clicks Done and returns the message of the dialog returned by dialog(), so each check reads
	 * the refusal that this click produced.
	 */
	private static String doneSays(Activity add) {
		click(add, R.id.button_done);
		return shadowOf(dialog()).getMessage().toString();
	}

	@Test
	public void meetingNeedsTitleInviteesAndPrimaryNumber() throws Exception {
		setUpUser();
		StandInProviders.register();
		shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
		// The leader code matches the conference_code extra passed to the screen below.
		leader("5550100", "1234");
		// As the home screen's Schedule opens it; the account's dial-in numbers are not downloaded yet.
		Activity add = open(AddMeetingActivity.class, new Intent(app(), AddMeetingActivity.class)
				.putExtra("com.rendavo.android.mobileassistant.fromschedulemeeting", true)
				.putExtra("com.rendavo.android.mobileassistant.conference_code", "5550100"));

		// Two spaces count as no title, so the title must be checked after whitespace is trimmed.
		type(add, R.id.edit_title, "  ");
		assertEquals("Please enter a meeting title.", doneSays(add));
		type(add, R.id.edit_title, "Budget review");
		assertEquals("Please add at least one invitee.", doneSays(add));
		click(add, R.id.button_and_arrow_invitees);
		Activity invitees = nextForResult(add);
		type(invitees, R.id.edit_emails, "carl@example.com, ");
		click(invitees, R.id.buttonRight);
		giveResult(add, invitees);
		assertEquals("Please choose a primary dial-in number.", doneSays(add));
		assertFalse(add.isFinishing());
		// Zero rows in the Events table show that none of the refusals wrote an event.
		assertEquals(0, app().getContentResolver().query(CalendarContract.Events.CONTENT_URI, null, null, null, null).getCount());
	}
}
