/*
 * Walks from Settings through the user details to the edit screen, pressing Done after each
 * correction. It checks that validation messages come one at a time in the order phone, first
 * name, e-mail, and that the final save updates both the details screen and UserManager. message
 * reads the text of the dialog currently shown.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * From Settings the user edits the details; Done asks for a phone, then a first name, then a valid
 * e-mail, and then stores name, e-mail and the pasted phone, which the details screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class EditUserDetailsTest {

	@Test
	public void editedDetailsAreCheckedStoredAndShown() throws Exception {
		setUpUser();
		Activity settings = open(SettingsActivity.class, new Intent(app(), SettingsActivity.class));
		click(settings, R.id.settings_button_and_arrow_user_details);
		Activity details = next();
		assertTrue(shadowOf(details).clickMenuItem(R.id.edit_mnu_item));
		Activity edit = next();
		assertTrue(edit instanceof EditUserDetailsActivity);

		// Clearing the first name up front lets the same form fail on the phone check, then on the
		// first name once a phone is added.
		type(edit, R.id.edit_firstname, "");
		click(edit, R.id.btn_info_ico_left);
		assertEquals(app().getString(R.string.phoneNotValid), message());
		assertTrue(row(edit, R.id.phones_list, "Work").performClick());
		Activity entry = nextForResult(edit);
		type(entry, R.id.edit_phone_number, "+12125550199");
		click(entry, R.id.imgbtnSelectDone);
		giveResult(edit, entry);
		click(edit, R.id.btn_info_ico_left);
		assertEquals(app().getString(R.string.firstNotValid), message());
		type(edit, R.id.edit_firstname, "Anna");
		type(edit, R.id.edit_email, "anna@");
		click(edit, R.id.btn_info_ico_left);
		assertEquals(app().getString(R.string.emailNotValid), message());
		type(edit, R.id.edit_email, "anna@example.org");
		click(edit, R.id.btn_info_ico_left);
		assertTrue(edit.isFinishing());

		// Calls onResume on the details screen so it redraws from the stored values after the edit
		// screen has finished.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(details);
		String shown = texts(details);
		// Only the first name was typed, so the family name Lee comes from the prepared user. The
		// pasted digits come back formatted as "+1 (212) 555-0199" under the row label Work.
		assertTrue(shown, shown.contains("Anna Lee") && shown.contains("anna@example.org") && shown.contains("Work: +1 (212) 555-0199"));
		assertEquals("anna@example.org", UserManager.getInstance().getUserEmail());
	}

	private static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}
}
