package com.rendavo.android.mobileassistant.calendar;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.AddMeetingActivity;
import com.rendavo.android.mobileassistant.MainActivity;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.CalendarInstance;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobilemeet.R;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {standin.tabs.ShadowDeviceTabActivity.class, standin.tabs.ShadowDeviceActivityGroup.class, standin.tabs.ShadowDeviceTabHost.class, standin.tabs.ShadowDeviceTabHost.ShadowDeviceTabSpec.class, standin.tabs.ShadowLocalActivityManager.class})
public class ScheduleMeetingTest {
	static void p(Object o) {
		System.out.println("P:" + String.valueOf(o).replace("\r", "").replace('\n', '|'));
	}

	static void dump(String uri) {
		Cursor c = app().getContentResolver().query(Uri.parse(uri), null, null, null, null);
		while (c.moveToNext()) {
			StringBuilder b = new StringBuilder();
			for (int i = 0; i < c.getColumnCount(); i++) if (!c.isNull(i) && !c.getColumnName(i).equals("description")) b.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
			p("ROW " + uri + " " + b);
		}
		c.close();
	}

	/** The e-mail the chooser offers: its text extras and the .ics it attaches, read through the FileProvider. */
	static String mail(Activity screen) throws Exception {
		Intent chooser = shadowOf(app()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Uri ics = send.getParcelableExtra(Intent.EXTRA_STREAM);
		StringBuilder b = new StringBuilder("TO " + String.join(",", send.getStringArrayExtra(Intent.EXTRA_EMAIL)) + " SUBJ " + send.getStringExtra(Intent.EXTRA_SUBJECT) + " URI " + ics + "\n");
		try (InputStream in = app().getContentResolver().openInputStream(ics)) {
			b.append(new Scanner(in).useDelimiter("\\A").next());
		}
		return b.toString();
	}

	@Test
	public void probe() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CONTACTS);
			long id = AccountManager.getInstance().addAccount(new RendavoAccount(new Name("Alex", "Morgan"), "1234", "5550100"));
			AccountManager.getInstance().setActiveAccount(id);
			open(MainActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
			Activity home = next();
			click(home, R.id.button_home_schedule_meeting);
			Activity add = next();
			for (int i = 0; i < 2; i++) {
				Activity download = nextForResult(add);
				waitFor(download::isFinishing);
				giveResult(add, download);
			}
			type(add, R.id.edit_title, "Budget review");
			click(add, R.id.button_and_arrow_invitees);
			Activity invitees = nextForResult(add);
			type(invitees, R.id.edit_emails, "carl@example.com, dana@example.com, ");
			click(invitees, R.id.buttonRight);
			giveResult(add, invitees);
			click(add, R.id.button_done);
			p("DONE " + add.isFinishing() + " toast " + ShadowToast.getTextOfLatestToast());
			dump("content://com.android.calendar/events");

			shadowOf(home).clickMenuItem(R.id.calendar_mnu_item);
			Activity calendar = next();
			p("CAL " + texts(calendar));
			ListView list = ((android.app.TabActivity) calendar).getLocalActivityManager().getCurrentActivity().findViewById(R.id.clendar_list);
			waitFor(() -> list.getAdapter().getCount() > 1);
			shadowOf(list).populateItems();
			CalendarInstance instance = (CalendarInstance) list.getAdapter().getItem(1);
			p("INST " + instance.getInstanceID());

			Intent edit = new Intent(app(), AddMeetingActivity.class)
					.putExtra("com.rendavo.android.mobileassistant.instanceid", instance.getInstanceID())
					.putExtra("com.rendavo.android.mobileassistant.conference_code", "5550100")
					.putExtra("com.rendavo.android.mobileassistant.delete", false)
					.putExtra("com.rendavo.android.mobileassistant.modify_all", true);
			Activity editing = open(AddMeetingActivity.class, edit);
			p("EDIT " + texts(editing));
			p("EDITNEXT " + shadowOf(editing).peekNextStartedActivityForResult());
			type(editing, R.id.edit_title, "Budget review (moved)");
			click(editing, R.id.button_and_arrow_invitees);
			invitees = nextForResult(editing);
			p("INV " + texts(invitees));
			type(invitees, R.id.edit_emails, "carl@example.com, ");
			click(invitees, R.id.buttonRight);
			giveResult(editing, invitees);
			shadowOf(app()).clearNextStartedActivities();
			click(editing, R.id.button_done);
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
			p("MAIL1 " + mail(editing));
			dump("content://com.android.calendar/events");
			dump("content://com.android.calendar/attendees");
			shadowOf(editing).receiveResult(new Intent(), Activity.RESULT_OK, null);
			idle();
			p("MAIL2 " + mail(editing));
			shadowOf(editing).receiveResult(new Intent(), Activity.RESULT_OK, null);
			idle();
			Intent after = shadowOf(app()).getNextStartedActivity();
			p("AFTER " + after + " " + after.getExtras() + " finishing " + editing.isFinishing());

			Intent delete = new Intent(app(), AddMeetingActivity.class)
					.putExtra("com.rendavo.android.mobileassistant.instanceid", instance.getInstanceID())
					.putExtra("com.rendavo.android.mobileassistant.conference_code", "5550100")
					.putExtra("com.rendavo.android.mobileassistant.delete", true)
					.putExtra("com.rendavo.android.mobileassistant.modify_all", true);
			shadowOf(app()).clearNextStartedActivities();
			Activity deleting = open(AddMeetingActivity.class, delete);
			waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
			p("NEXTD " + shadowOf(app()).peekNextStartedActivity());
			p("MAIL3 " + mail(deleting));
			dump("content://com.android.calendar/events");
			shadowOf(deleting).receiveResult(new Intent(), Activity.RESULT_OK, null);
			idle();
			after = shadowOf(app()).getNextStartedActivity();
			p("AFTER " + after + " " + after.getExtras() + " finishing " + deleting.isFinishing());
		} finally {
			server.stop();
		}
	}
}
