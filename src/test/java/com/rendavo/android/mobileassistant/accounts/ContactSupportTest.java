/*
 * Opens the tabs screen with CLEAR_TOP and no server, goes to Settings and Support, and picks a
 * country row and then its e-mail choice. It then inspects the chooser the tabs activity started
 * for a result: the recipient list, and a content URI from the app's FileProvider. That stream is
 * read as a zip to find the logcat entry. populateItems is called on each list so row views exist
 * before getChildAt.
 */
package com.rendavo.android.mobileassistant.accounts;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobilemeet.R;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * In the tabs home (as the app opens it after a flow, CLEAR_TOP), Settings, Support, a
 * country's E-mail opens the mail chooser for that support address with the app's logs zipped and
 * attached through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactSupportTest {

	@Test
	public void supportMailCarriesTheZippedLogs() throws Exception {
		setUpUser();
		TabsActivity tabs = open(TabsActivity.class, new Intent(app(), TabsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		selectTab(tabs, "settings");
		click(tabs, R.id.settings_button_and_arrow_online_support);
		ListView countries = tabs.findViewById(R.id.search_list);
		shadowOf(countries).populateItems();
		// Row 6 is checked to be the expected country before it is clicked, so a reordered list
		// fails here.
		assertEquals("United States", ((TextView) countries.getChildAt(6).findViewById(R.id.label_left)).getText().toString());
		countries.getChildAt(6).findViewById(R.id.layout_parent).performClick();
		// The latest dialog holds the contact choices for the chosen country.
		ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		shadowOf(choices).populateItems();
		assertEquals(app().getString(R.string.emailWithCapTxt), choices.getItemAtPosition(2).toString());
		shadowOf(choices).performItemClick(2);
		idle();

		// The chooser was started for a result, so it is read from that queue.
		Intent chooser = shadowOf(tabs).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] {"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		Uri logs = mail.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.rendavo.android.mobilemeet.com.rendavo.mobileassistant.provider/external_files/logs.zip", logs.toString());
		List<String> entries = new ArrayList<String>();
		// Reading through the content resolver goes via the provider, not a file path;
		// try-with-resources closes the stream.
		try (ZipInputStream zip = new ZipInputStream(app().getContentResolver().openInputStream(logs))) {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) entries.add(entry.getName());
		}
		// On failure, the message lists every entry name found.
		assertTrue(entries.toString(), entries.contains("logcat.log"));
	}
}
