package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Starting and joining, refused by the server: a leader PIN that no longer holds, and a conference code that does not exist. */
@RunWith(RobolectricTestRunner.class)
public class StartJoinErrorsTest {

	@Test
	public void wrongPinAndUnknownCodeAreRefused() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			leader("5550100", "9999");
			// From the home tab of the tabs screen, which runs no waiting-room check of the account.
			click(open(TabsActivity.class, new Intent()), R.id.button_home_start_meeting);
			refused(R.string.ErrorServerResponse);

			Activity join = open(TabsFavoritesHistoryActivity.class, new Intent());
			type(join, R.id.search_field, "5559999");
			click(join, R.id.button_join);
			refused(R.string.invaildCredsFavorite);
		} finally {
			server.stop();
		}
	}

	/** The verification screen started last answers with the error and goes no further. */
	private static void refused(int message) throws Exception {
		Activity screen = verifying();
		waitFor(() -> dialog() != null && dialog().isShowing());
		assertEquals(screen.getString(message), shadowOf(dialog()).getMessage().toString());
		assertEquals(null, shadowOf(app()).getNextStartedActivity());
		dialog().dismiss();
	}
}
