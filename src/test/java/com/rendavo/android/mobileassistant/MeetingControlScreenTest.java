/*
 * Drives the moderator's controls, one after another, on a VoIP meeting that
 * moderatorMeeting(true) opens against the local server. Each step acts through the participants
 * grid, the left drawer or a button. It then waits on what the app shows and, where it applies, on
 * the server's participant list for 5550100. The steps cover a dial-out, lock, mute all,
 * recording, a raised hand, a keypad digit, a renamed meeting, and ending the meeting for everyone
 * with a web guest present. The steps depend on each other's order, since later waits look for
 * labels that earlier steps flip, such as Unlock and Unmute all.
 */
package com.rendavo.android.mobileassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

import com.rendavo.android.mobileassistant.voipclient.SoftphoneManager;
import standin.StandInServer;
import standin.voip.ShadowSoftphoneAPINative;

/** The moderator runs the meeting from the meeting screen's controls against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class MeetingControlScreenTest {

	@Test
	public void moderatorDialsOutLocksMutesRecordsRenamesAndEndsTheMeeting() throws Exception {
		StandInServer server = JobSupport.startServer();
		try {
			// Contacts access is granted before the meeting opens, so the add-participant screen
			// is opened with contacts readable.
			shadowOf(JobSupport.app()).grantPermissions(Manifest.permission.READ_CONTACTS);
			TabsMeetingControlActivity screen = MeetingSupport.moderatorMeeting(true);
			final GridView grid = (GridView) screen.findViewById(R.id.grid_participants);
			final ListView drawer = (ListView) screen.findViewById(R.id.left_drawer);

			// The grid's first tile is the add-participant tile; clicking its layout shows the
			// menu that choose reads.
			grid.getChildAt(0).findViewById(R.id.layout_parent).performClick();
			MeetingSupport.choose("Call a participant");
			Activity add = JobSupport.next();
			// Bea's number is enclosed in closed angle brackets after her name and followed by a
			// comma, the form of a finished entry in this field.
			JobSupport.type(add, R.id.edit_emails, "Bea Park <12125550123>, ");
			JobSupport.click(add, R.id.buttonRight);
			// Bea must show both on the server and in the grid, so the dial-out has reached the
			// bridge and come back to the app.
			JobSupport.waitFor(() -> server.participants("5550100").contains("Bea Park") && MeetingSupport.items(grid).contains("Bea Park"));

			MeetingSupport.clickItem(drawer, "Lock");
			JobSupport.waitFor(() -> MeetingSupport.items(drawer).contains("Unlock"));
			// Only the end of the status text is checked; the name before " locked the meeting" is
			// not.
			assertTrue(((TextView) screen.getSupportActionBar().getCustomView().findViewById(R.id.status_text)).getText().toString().endsWith(" locked the meeting"));
			MeetingSupport.clickItem(drawer, "Mute all");
			// Both controls must be usable before the record button is tapped.
			assertTrue(screen.findViewById(R.id.button_record2).isShown() && screen.findViewById(R.id.button_mute2).isClickable());
			JobSupport.click(screen, R.id.button_record2);
			MeetingSupport.clickItem(drawer, "Raise hand");
			// One wait covers the effects of Mute all, Record and Raise hand, so no order among
			// their updates is assumed.
			JobSupport.waitFor(() -> MeetingSupport.items(drawer).contains("Unmute all") && MeetingSupport.items(drawer).contains("Lower hand")
					&& JobSupport.texts(screen).contains("This meeting is being recorded."));

			MeetingSupport.clickItem(drawer, "Keypad");
			JobSupport.click(screen, R.id.keypad_button_5);
			// The softphone's native API is read through its Robolectric shadow, which records the
			// digit sent by the keypad's 5 key.
			assertEquals("5", ((ShadowSoftphoneAPINative) Shadow.extract(SoftphoneManager.getInstance().getSoftphoneAPI())).getDtmfSent());

			MeetingSupport.clickItem(drawer, "Meeting information");
			Activity info = JobSupport.next();
			JobSupport.click(info, R.id.text_and_arrow_title);
			Activity title = JobSupport.next();
			JobSupport.type(title, R.id.edit_text, "Budget review");
			JobSupport.click(title, R.id.button1);
			// The title screen was started for a result, so its result code and intent are handed
			// back to info here, in the way giveResult does for screens opened with nextForResult.
			shadowOf(info).receiveResult(shadowOf(info).getNextStartedActivityForResult().intent, shadowOf(title).getResultCode(), shadowOf(title).getResultIntent());
			JobSupport.waitFor(() -> "Budget review".contentEquals(((TextView) info.findViewById(R.id.label_title)).getText()));

			// a web guest too, so that ending for all must close the session rather than just leave it
			MeetingSupport.guest(server, "5550100", "room5550100", "Cal Guest", false);
			JobSupport.waitFor(() -> server.participants("5550100").contains("Cal Guest"));
			// The hang-up button sits in the action bar's custom view; the looper is idled so its
			// menu shows before choose reads it.
			screen.getSupportActionBar().getCustomView().findViewById(R.id.button_hang_up).performClick();
			JobSupport.idle();
			MeetingSupport.choose("End meeting for all");
			// An empty participant list shows that the session was closed for the guest as well,
			// not only left by the app.
			JobSupport.waitFor(() -> server.participants("5550100").isEmpty());
			// Ending the meeting for all sends the app back to TabsActivity.
			assertEquals(TabsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		} finally {
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
