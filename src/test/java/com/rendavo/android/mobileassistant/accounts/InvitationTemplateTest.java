package com.rendavo.android.mobileassistant.accounts;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.database.Cursor;
import android.provider.CalendarContract;

import com.rendavo.android.mobileassistant.EmailTemplateDownloadActivity;
import com.rendavo.android.mobileassistant.MainActivity;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Job 31: a meeting scheduled from Home gets the invitation text of the server's e-mail template:
 * for an account with a security code and its own participant code, the security section stays
 * and the server's tokens (holder, participant code, join link) and the dial-in number are filled.
 */
@RunWith(RobolectricTestRunner.class)
public class InvitationTemplateTest {

	@Test
	public void scheduledMeetingCarriesTheServersInvitationTemplate() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
			AccountManager accounts = AccountManager.getInstance();
			accounts.setActiveAccount(accounts.addAccount(new RendavoAccount(new Name("Sam", "Lee"), "4321", "5550200")));
			open(MainActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
			click(next(), R.id.button_home_schedule_meeting);

			Activity meeting = next();
			downloadFor(meeting); // the dial-in numbers
			assertTrue(downloadFor(meeting) instanceof EmailTemplateDownloadActivity); // the meeting link
			type(meeting, R.id.edit_title, "Budget review");
			click(meeting, R.id.button_and_arrow_invitees);
			Activity invitees = nextForResult(meeting);
			type(invitees, R.id.edit_emails, "carl@example.com, ");
			click(invitees, R.id.buttonRight);
			giveResult(meeting, invitees);
			click(meeting, R.id.button_done);
			waitFor(meeting::isFinishing);

			Cursor events = app().getContentResolver().query(CalendarContract.Events.CONTENT_URI,
					new String[] {CalendarContract.Events.DESCRIPTION}, null, null, null);
			assertTrue(events.moveToFirst());
			assertEquals("Join Sam Lee's call.\nDial +18885550200 and enter participant code 5550201.\nSecurity code required.\n"
					+ "Web: http://127.0.0.1:" + server.webPort() + "/gcc/join/room5550200\n", events.getString(0));
			events.close();
		} finally {
			server.stop();
		}
	}

	/** Runs the download screen the meeting screen started for a result and gives that result back. */
	private static Activity downloadFor(Activity meeting) throws Exception {
		Activity download = nextForResult(meeting);
		waitFor(download::isFinishing);
		giveResult(meeting, download);
		return download;
	}
}
