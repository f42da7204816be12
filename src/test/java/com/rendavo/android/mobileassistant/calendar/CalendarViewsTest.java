package com.rendavo.android.mobileassistant.calendar;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.AccountVerificationActivity.VerificationSource;
import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobilemeet.R;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

/**
 * The calendar tab lists today's invitations in the device calendar, as a list and as a month with the
 * day's meetings; the user's own meeting is started (from its row and from its details) and another one joined
 * from them, up to the verification screen, where starting and joining go on.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarViewsTest {

	/** An invitation in the device calendar today at hour, with the server's participant code and join link. */
	private static void invited(StandInServer server, String title, int hour, String code, String room) {
		Calendar start = Calendar.getInstance();
		start.set(Calendar.HOUR_OF_DAY, hour);
		start.set(Calendar.MINUTE, 0);
		ContentValues event = new ContentValues();
		event.put(CalendarContract.Events.CALENDAR_ID, 1);
		event.put(CalendarContract.Events.TITLE, title);
		event.put(CalendarContract.Events.DTSTART, start.getTimeInMillis());
		event.put(CalendarContract.Events.DTEND, start.getTimeInMillis() + 3600000);
		event.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		event.put(CalendarContract.Events.DESCRIPTION, "Dial in and enter participant code " + code + ".\nWeb: http://127.0.0.1:"
				+ server.webPort() + "/gcc/join/" + room + "\n");
		app().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, event);
	}

	/** Presses a row's start or join button; returns how the verification screen it opens is asked to go on. */
	private static String press(ListView list, int row, int button) {
		shadowOf(list).populateItems();
		assertTrue(list.getChildAt(row).findViewById(button).performClick());
		return verification();
	}

	private static String verification() {
		Intent verification = shadowOf(app()).getNextStartedActivity();
		assertEquals("com.rendavo.android.mobileassistant.AccountVerificationActivity", verification.getComponent().getClassName());
		return VerificationSource.values()[verification.getIntExtra("com.rendavo.android.mobileassistant.verificationsource", -1)]
				+ " " + verification.getStringExtra("com.rendavo.android.mobileassistant.conference_code");
	}

	@Test
	public void listAndMonthViewsStartAndJoin() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			shadowOf(app()).grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
			leader("5550100", "1234");
			invited(server, "Weekly sync", 1, "5550100", "room5550100");
			invited(server, "Partner call", 2, "5550201", "room5550200");
			Activity tabs = open(TabsActivity.class, new Intent(app(), TabsActivity.class)
					.putExtra("com.rendavo.android.mobileassistant.goto_calendar", true));

			ListView list = tabs.findViewById(R.id.clendar_list);
			waitFor(() -> list.getAdapter().getCount() == 3);
			assertTrue(texts(tabs), texts(tabs).contains("Today\nWeekly sync\nAnn Lee\n01:00 AM\n-02:00 AM\n"));
			assertEquals("StartMeeting 5550100", press(list, 1, R.id.calendarStartButton));
			assertEquals("URLLaunch 5550201", press(list, 2, R.id.calendarJoinButton));

			// The header's title drops down the choice of views; the month view lists the selected day, today.
			click(tabs, R.id.text);
			List<View> windows = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
			View choice = windows.get(windows.size() - 1);
			assertTrue(choice.findViewById(R.id.calendar_dropdown_menu_item1_container).performClick());
			idle();
			assertNotNull(tabs.findViewById(R.id.monthView));
			ListView day = tabs.findViewById(R.id.clendar_list);
			waitFor(() -> day.getAdapter() != null && day.getAdapter().getCount() == 3);
			assertEquals("URLLaunch 5550201", press(day, 2, R.id.calendarJoinButton));
			// A meeting's row opens its details, which start it too.
			assertTrue(day.getChildAt(1).findViewById(R.id.parent_layout).performClick());
			idle();
			assertTrue(texts(tabs), texts(tabs).contains("Meeting details\nWeekly sync\n"));
			click(tabs, R.id.button_start_meeting_now);
			assertEquals("StartMeeting 5550100", verification());
		} finally {
			server.stop();
		}
	}
}
