/*
 * Walks a hand-made favorite through its lifecycle: adding it, showing it, renaming it and
 * deleting it. The add screen gets the conference code from a code screen opened for a result. The
 * add screen then runs two result jobs (the code check and the dial-in download) before Done
 * saves. The tab screen is built from the intent that Done started, and its favorites list leads
 * to the info view and the edit screen. Deletion is checked both in ConferenceProfileManager and
 * in the empty-list text that the next screen shows.
 */
package com.rendavo.android.mobileassistant.favorites;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rendavo.android.mobileassistant.FavoritesActivity;
import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.ConferenceProfileManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import standin.StandInServer;

/**
 * From the home screen's Favorites menu, a favorite is added by hand (its code checked by the server, its
 * dial-in number downloaded), shown in the favorites tab and its info, renamed, and deleted.
 */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Test
	public void addEditAndDeleteAFavorite() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			Activity home = home();
			shadowOf(home).clickMenuItem(R.id.favorites_mnu_item);
			FavoritesActivity favorites = (FavoritesActivity) next();
			// An empty favorites list shows the "No favorites yet" placeholder.
			assertTrue(texts(favorites).contains("No favorites yet"));
			// The context menu item is passed straight to onContextItemSelected, in place of
			// opening the menu.
			favorites.onContextItemSelected(new RoboMenuItem(R.id.add_favorite_manually));

			Activity add = next();
			type(add, R.id.edit_favorite_firstname, "Bob");
			type(add, R.id.edit_favorite_lastname, "Ray");
			click(add, R.id.addfavorite_confcode_button_and_arrow);
			// The code screen is started for a result, so its value reaches the add screen only
			// through giveResult.
			Activity code = nextForResult(add);
			type(code, R.id.edit_conference_code, "5550201");
			// Left (home, a call) and come back to, the screen keeps the code typed.
			InstrumentationRegistry.getInstrumentation().callActivityOnPause(code);
			InstrumentationRegistry.getInstrumentation().callActivityOnResume(code);
			assertEquals("5550201", ((TextView) code.findViewById(R.id.edit_conference_code)).getText().toString());
			click(code, R.id.btn_header_done);
			giveResult(add, code);
			runForResult(add); // the code's check
			runForResult(add); // its dial-in number
			click(add, R.id.action_bar_done);

			// The new favorite is listed in the favorites tab; its row opens the info.
			ActivityController<TabsActivity> tabsScreen = Robolectric.buildActivity(TabsActivity.class,
					shadowOf(app()).getNextStartedActivity()).setup();
			// tabsScreen is built and set up from the intent that Done started, so the controller
			// can later pause and resume the screen.
			TabsActivity tabs = tabsScreen.get();
			idle();
			ListView list = tabs.findViewById(R.id.search_list);
			// populateItems creates the row views, so the favorite can be clicked as child 1 of
			// the two list items.
			shadowOf(list).populateItems();
			assertEquals(2, list.getCount());
			list.getChildAt(1).findViewById(R.id.layout_parent).performClick();
			idle();
			String info = texts(tabs);
			// The info view shows the downloaded dial-in number formatted as "+1 312 555 0200".
			assertTrue(info, info.contains("Bob Ray\n") && info.contains("5550201\n") && info.contains("+1 312 555 0200\n"));

			click(tabs, R.id.button_edit);
			// The tab screen is paused while the edit screen is open. The resume at the next step
			// must then show the new last name.
			tabsScreen.pause();
			Activity edit = next();
			type(edit, R.id.edit_favorite_lastname, "Roy");
			click(edit, R.id.action_bar_done);
			assertTrue(edit.isFinishing());
			tabsScreen.resume();
			idle();
			assertTrue(texts(tabs).contains("Bob Roy\n"));

			click(tabs, R.id.button_edit);
			edit = next();
			click(edit, R.id.delete_favorite);
			// Deletion takes effect only after the confirmation dialog's positive button is
			// pressed.
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(ConferenceProfileManager.getInstance().getCurrentProfiles().isEmpty());
			Activity afterDelete = next();
			assertTrue(texts(afterDelete), texts(afterDelete).contains("No favorites yet"));
		} finally {
			server.stop();
		}
	}
}
