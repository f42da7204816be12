/*
 * Checks that both lists on the Join screen lead to a validated join. A favorite profile and a
 * history record are stored first, and each list is found through its fragment's tag and clicked
 * by its shown text. Each click must pass the verification screen. The screen started after
 * verification must carry the id of what was clicked, and ValidationManager's last response must
 * carry its conference code. The first verified screen is finished and the Join screen is kept for
 * the second pick.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.TabHost;

import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/** Joining from the Join screen's favorites and recent lists validates that meeting and offers its numbers. */
@RunWith(RobolectricTestRunner.class)
public class JoinFromListsTest {

	@Test
	public void joinFromFavoriteAndFromHistory() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			ConferenceProfile favorite = new ConferenceProfile();
			favorite.setName(new Name("Sam", "Lee"));
			favorite.setConferenceCode("5550201");
			// The favorite's dial-in number (country 1, 3125550200) is what the verified screen
			// must show, as +1 (312) 555-0200.
			favorite.setDialInNumber(new Phone("Toll", "1", "3125550200"));
			ConferenceProfileManager.getInstance().addProfile(favorite);
			ConferenceProfile past = new ConferenceProfile();
			past.setName(new Name("Budget", "call"));
			past.setConferenceCode("5550100");
			ConferenceHistory history = new ConferenceHistory();
			history.setProfile(past);
			// The past meeting is stored only as history, with a code and no dial-in number, so
			// the second pick checks its code and record id but no number.
			ConferenceProfileManager.getInstance().addHistory(history, false);

			// home launches MainActivity and opens the screen it starts next; the click lands on
			// that screen's big Join button.
			click(home(), R.id.button_home_join_meeting_big);
			FragmentActivity join = (FragmentActivity) next();
			// Both lists use the view id search_list, so each is looked up inside its own
			// fragment's view and not on the activity.
			ListView favorites = join.getSupportFragmentManager().findFragmentByTag("favorites").getView().findViewById(R.id.search_list);
			clickItem(favorites, "Sam Lee");
			Activity start = verification();
			// With -1 as the default, a missing profile-id extra fails the comparison instead of
			// matching by chance.
			assertEquals(favorite.getID(), start.getIntent().getLongExtra("com.rendavo.android.mobileassistant.profileid", -1));
			assertEquals("5550201", ValidationManager.getInstance().getLastValidationResponse().getConfCode());
			assertTrue(texts(start), texts(start).contains("+1 (312) 555-0200"));
			// Finishing the verified screen leaves join as the working screen. The tab is then
			// switched on its TabHost, and the looper is idled so the recent fragment's view
			// exists before its list is read.
			start.finish();

			((TabHost) join.findViewById(android.R.id.tabhost)).setCurrentTabByTag("historyandfavorites");
			idle();
			ListView recent = join.getSupportFragmentManager().findFragmentByTag("historyandfavorites").getView().findViewById(R.id.search_list);
			clickItem(recent, "5550100");
			start = verification();
			// A history pick passes the record's id under its own historyid key, not the profile
			// id.
			assertEquals(history.getID(), start.getIntent().getLongExtra("com.rendavo.android.mobileassistant.historyid", -1));
			assertEquals("5550100", ValidationManager.getInstance().getLastValidationResponse().getConfCode());
		} finally {
			server.stop();
		}
	}
}
