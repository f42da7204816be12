/*
 * A single Robolectric test drives the app from a cold launch through the first-run screens,
 * clicking and typing through the JobSupport helpers. After every Next it checks the message of
 * the dialog that comes up. The welcome screen and the phone screen each wait on a screen they
 * opened, so those screens are taken with nextForResult and their results are passed back with
 * giveResult, innermost first. At the end it reads the stored profile from UserManager.
 */
package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.widget.ListView;

import com.rendavo.android.mobileassistant.PhoneEntryActivity;
import com.rendavo.android.mobileassistant.SetupAccountActivity;
import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

/**
 * On a fresh install the user enters a name, an e-mail and a phone (each checked in turn),
 * the profile is stored, and "no account" on the setup screen leads to the tabs.
 */
@RunWith(RobolectricTestRunner.class)
public class FirstRunProfileTest {

	@Test
	public void profileIsCheckedStoredAndLeadsOn() throws Exception {
		AppHost.launch();
		// The Google Drive question is declined with its negative button, which leads on to the
		// welcome screen.
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Activity welcome = next();

		// With every field still empty, the first name's message is the one shown, because the
		// fields are checked in a fixed order: first name, last name, e-mail, phone.
		click(welcome, R.id.action_next);
		assertEquals(app().getString(R.string.nameNotValid), shadowOf(dialog()).getMessage().toString());
		type(welcome, R.id.edit_welcome_firstname, "Ann");
		click(welcome, R.id.action_next);
		assertEquals(app().getString(R.string.lastNotValid), shadowOf(dialog()).getMessage().toString());
		type(welcome, R.id.edit_welcome_lastname, "Lee");
		// "ann@example" has no top-level domain, and the app's e-mail check must refuse it.
		type(welcome, R.id.edit_welcome_email, "ann@example");
		click(welcome, R.id.action_next);
		assertEquals(app().getString(R.string.emailNotValid), shadowOf(dialog()).getMessage().toString());
		type(welcome, R.id.edit_welcome_email, "ann@example.com");
		click(welcome, R.id.action_next);
		assertEquals(app().getString(R.string.phoneNotValidWelcome), shadowOf(dialog()).getMessage().toString());

		// Accepting the missing-phone dialog opens the phone entry screen, which welcome starts
		// for a result.
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Activity phone = nextForResult(welcome);
		assertTrue(phone instanceof PhoneEntryActivity);
		type(phone, R.id.edit_phone_label, "Mobile");
		type(phone, R.id.edit_phone_number, "2025550143");
		click(phone, R.id.phones_button_and_arrow_country_code);
		Activity countries = nextForResult(phone);
		type(countries, R.id.edittext_search, "United States");
		idle();
		ListView list = countries.findViewById(R.id.search_list);
		shadowOf(list).populateItems();
		// The search text narrows the list, so its first row is the United States entry, later
		// checked as country code "1".
		list.getChildAt(0).performClick(); // "United States of America +1"
		// Results go back in nesting order: the country list to the phone screen first, then the
		// phone screen to welcome.
		giveResult(phone, countries);
		click(phone, R.id.imgbtnSelectDone);
		giveResult(welcome, phone);

		// With all four fields valid, Next stores the profile, so UserManager can now be read.
		click(welcome, R.id.action_next);
		assertEquals("Ann", UserManager.getInstance().getUserName().getFirstName());
		assertEquals("ann@example.com", UserManager.getInstance().getWholeUserInfo().getEmail());
		assertEquals("1", UserManager.getInstance().getUserPhones().get(0).getCountryCode());
		Activity setup = next();
		assertTrue(setup instanceof SetupAccountActivity);

		shadowOf(app()).grantPermissions(Manifest.permission.READ_CONTACTS);
		click(setup, R.id.button_no_account);
		assertTrue(next() instanceof TabsActivity);
	}
}
