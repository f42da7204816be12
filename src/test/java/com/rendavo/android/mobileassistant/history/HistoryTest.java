/*
 * Seeds two history records with held(), then uses them across several screens. First, the Join
 * screen's history tab is searched by part of a code. Next, the History menu lists both records,
 * and one is deleted through the context menu. The remaining record is then opened in the info
 * screen. Finally, the favorites' "add from history" picks that record and saves it under a typed
 * name. Row positions shift as records are removed, so each click refers to the list as it stands
 * at that step.
 */
package com.rendavo.android.mobileassistant.history;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.ContextMenu;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabWidget;

import com.rendavo.android.mobileassistant.HistoryActivity;
import com.rendavo.android.mobileassistant.HistoryInfoActivity;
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
 * The home screen's History menu lists the meetings held; one record is deleted, another opened, then
 * made a favorite through the favorites' "add from history".
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	/** A meeting held minutesAgo, recorded as the meeting's end records it. */
	private static void held(String code, Phone dialIn, long minutesAgo) {
		// The profile has an empty name, so the lists identify the record by its code.
		ConferenceProfile profile = new ConferenceProfile();
		profile.setName(new Name("", ""));
		profile.setConferenceCode(code);
		profile.setDialInNumber(dialIn);
		// The end time is minutesAgo × 60000 ms before now, and the start is 1800000 ms (30
		// minutes) before the end. For example, 60 minutes ago gives a meeting that ran from 90 to
		// 60 minutes ago.
		long end = System.currentTimeMillis() - minutesAgo * 60000;
		ConferenceProfileManager.getInstance().addHistory(new ConferenceHistory(profile, new Date(end - 1800000), new Date(end)), true);
	}

	@Test
	public void browseDeleteAndMakeAFavorite() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			// The country code "1" and the number " 312 555 0200" are later shown as "+1 312 555
			// 0200".
			held("5550201", new Phone("Primary Toll", "1", " 312 555 0200"), 60);
			held("5550100", new Phone(), 10);
			// The home screen's Join, its history tab: a search for a code lists only that meeting.
			click(home(), R.id.button_home_join_meeting_big);
			Activity join = next();
			// The tab at index 1 is the history tab; performClick returns true when the tab
			// handles the click.
			assertTrue(((TabWidget) join.findViewById(android.R.id.tabs)).getChildTabViewAt(1).performClick());
			idle();
			// Searching for "0201" lists 5550201 but not 5550100.
			type(join, R.id.edittext_search, "0201");
			shadowOf((ListView) join.findViewById(R.id.search_list)).populateItems();
			String found = texts(join);
			assertTrue(found, found.contains("5550201\n") && !found.contains("5550100\n"));
			shadowOf(home()).clickMenuItem(R.id.history_mnu_item);
			HistoryActivity history = (HistoryActivity) next();
			ListView list = history.findViewById(R.id.search_list);
			shadowOf(list).populateItems();
			// Two records give three rows. The text puts "This week" before the newer record,
			// 5550100, so the newer record sits at position 1.
			assertEquals(3, list.getCount());
			assertTrue(texts(history).contains("This week\n\n\n5550100\n"));

			// Long-press the newer record, Delete, OK.
			history.onContextItemSelected(new RoboMenuItem(R.id.delete_history_mnu_item) {
				@Override
				public ContextMenu.ContextMenuInfo getMenuInfo() {
					// The menu info names position 1, standing in for the long press that would
					// normally supply it.
					return new AdapterView.AdapterContextMenuInfo(list.getChildAt(1), 1, 1);
				}
			});
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			shadowOf(list).populateItems();
			assertEquals(2, list.getCount());
			// After deleting the record at position 1, one history record is left, shown in two
			// rows.
			assertEquals(1, ConferenceProfileManager.getInstance().getHistory().size());

			// Row 1 is now the older record, 5550201.
			list.getChildAt(1).findViewById(R.id.layout_parent).performClick();
			HistoryInfoActivity info = (HistoryInfoActivity) next();
			assertTrue(texts(info), texts(info).contains("5550201\n+1 312 555 0200\n"));

			// Favorites, add from history: the record picked becomes a favorite under the name typed.
			shadowOf(info).clickMenuItem(R.id.favorites_mnu_item);
			Activity favoritesList = next();
			// Adding from history opens HistoryActivity again, this time as a picker.
			favoritesList.onContextItemSelected(new RoboMenuItem(R.id.add_favorite_from_history));
			HistoryActivity pick = (HistoryActivity) next();
			ListView records = pick.findViewById(R.id.search_list);
			shadowOf(records).populateItems();
			// Row 1 is the only record left, so it becomes the new favorite.
			records.getChildAt(1).findViewById(R.id.layout_parent).performClick();
			Activity add = next();
			type(add, R.id.edit_favorite_firstname, "Bob");
			type(add, R.id.edit_favorite_lastname, "Ray");
			click(add, R.id.action_bar_done);

			Activity favorites = next();
			assertEquals(TabsActivity.class, favorites.getClass());
			assertTrue(texts(favorites), texts(favorites).contains("Bob Ray\n5550201\n"));
			// The saved favorite is fetched from the group keyed "B" and keeps the record's
			// dial-in number.
			ConferenceProfile favorite = ConferenceProfileManager.getInstance().getCurrentProfiles().get("B").first();
			assertEquals("+1 312 555 0200", favorite.getDialInNumber().toUIString());
		} finally {
			server.stop();
		}
	}
}
