package com.rendavo.android.mobileassistant.history;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.HistoryActivity;
import com.rendavo.android.mobileassistant.HistoryInfoActivity;
import com.rendavo.android.mobileassistant.MainActivity;
import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.ConferenceHistory;
import com.rendavo.android.mobileassistant.models.ConferenceProfile;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobileassistant.models.Name;
import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobilemeet.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandInServer;

/**
 * Job 11: the home screen's History menu lists the meetings held; one record is deleted, another opened and made a
 * favorite (the add screen asks for its code to be verified by the server first).
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/** A meeting held minutesAgo, recorded as the meeting's end records it. */
	private static void held(String code, Phone dialIn, long minutesAgo) {
		ConferenceProfile profile = new ConferenceProfile();
		profile.setName(new Name("", ""));
		profile.setConferenceCode(code);
		profile.setDialInNumber(dialIn);
		long end = System.currentTimeMillis() - minutesAgo * 60000;
		ConferenceProfileManager.getInstance().addHistory(new ConferenceHistory(profile, new Date(end - 1800000), new Date(end)), true);
	}

	@Test
	public void browseDeleteAndMakeAFavorite() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			held("5550201", new Phone("Primary Toll", "1", " 312 555 0200"), 60);
			held("5550100", new Phone(), 10);
			open(MainActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
			shadowOf(next()).clickMenuItem(R.id.history_mnu_item);
			HistoryActivity history = (HistoryActivity) next();
			ListView list = history.findViewById(R.id.search_list);
			shadowOf(list).populateItems();
			assertEquals(3, list.getCount());
			assertTrue(texts(history).contains("This week\n\n\n5550100\n"));

			// Long-press the newer record, Delete, OK.
			history.onContextItemSelected(new RoboMenuItem(R.id.delete_history_mnu_item) {
				@Override
				public ContextMenu.ContextMenuInfo getMenuInfo() {
					return new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1);
				}
			});
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			shadowOf(list).populateItems();
			assertEquals(2, list.getCount());
			assertEquals(1, ConferenceProfileManager.getInstance().getHistory().size());

			list.getChildAt(1).findViewById(R.id.layout_parent).performClick();
			HistoryInfoActivity info = (HistoryInfoActivity) next();
			assertTrue(texts(info), texts(info).contains("5550201\n+1 312 555 0200\n"));
			click(info, R.id.button_add_to_favorites);
			Activity add = next();
			type(add, R.id.edit_favorite_firstname, "Bob");
			type(add, R.id.edit_favorite_lastname, "Ray");
			click(add, R.id.action_bar_done);
			assertEquals("The account could not be verified.", shadowOf(dialog()).getMessage());
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			Activity code = nextForResult(add);
			type(code, R.id.edit_conference_code, "5550201");
			click(code, R.id.btn_header_done);
			giveResult(add, code);
			Activity verification = nextForResult(add);
			waitFor(verification::isFinishing);
			giveResult(add, verification);
			click(add, R.id.action_bar_done);

			Activity favorites = next();
			assertEquals(TabsActivity.class, favorites.getClass());
			assertTrue(texts(favorites), texts(favorites).contains("Bob Ray\n5550201\n"));
			ConferenceProfile favorite = ConferenceProfileManager.getInstance().getCurrentProfiles().get("B").first();
			assertEquals("+1 312 555 0200", favorite.getDialInNumber().toUIString());
		} finally {
			server.stop();
		}
	}
}
