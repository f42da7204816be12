/*
 * A Robolectric test walks a first-run user from WelcomeActivity through the phones list, the
 * phone entry screen and the searchable country picker, then checks both the listed and the stored
 * number. Each child screen is fetched with nextForResult after the click that opens it, and
 * giveResult later hands its result back to the parent that asked for it. The country code and the
 * number are entered on the same entry screen, so the checks on that screen follow the country
 * pick.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.models.UserManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first-run user fills in a phone from Welcome: row, country picked by search, a number ("0" is refused). */
@RunWith(RobolectricTestRunner.class)
public class MyPhoneNumbersTest {

	@Test
	public void mobileNumberWithSearchedCountryCodeIsListed() throws Exception {
		// Called first, before any screen is opened, so WelcomeActivity starts against an
		// initialized app instance.
		app().initInstance();
		Activity welcome = open(WelcomeActivity.class, new Intent(app(), WelcomeActivity.class));
		click(welcome, R.id.welcome_button_and_arrow);
		Activity phones = next();
		assertTrue(phones instanceof PhoneNumbersActivity);

		assertTrue(row(phones, R.id.phones_list, "Mobile").performClick());
		Activity entry = nextForResult(phones);
		assertTrue(entry instanceof PhoneEntryActivity);
		click(entry, R.id.phones_button_and_arrow_country_code);
		Activity countries = nextForResult(entry);
		click(countries, R.id.button_search);
		type(countries, R.id.edittext_search, "kingdom");
		idle();
		assertTrue(row(countries, R.id.search_list, "United Kingdom").performClick());
		giveResult(entry, countries);
		// The United Kingdom row sets the entry screen's code label to "+44" once the picker's
		// result is delivered.
		assertEquals("+44", ((TextView) entry.findViewById(R.id.label_right_code)).getText().toString());

		// A lone "0" is refused: pressing done shows the "Please enter the phone number." dialog
		// instead of finishing the entry.
		type(entry, R.id.edit_phone_number, "0");
		click(entry, R.id.imgbtnSelectDone);
		assertEquals("Please enter the phone number.", shadowOf(dialog()).getMessage().toString());
		// The space and the leading zero are dropped: the list shows "+44 7700900123" and the
		// stored number is "7700900123".
		type(entry, R.id.edit_phone_number, "07700 900123");
		click(entry, R.id.imgbtnSelectDone);
		giveResult(phones, entry);
		assertTrue(texts(phones).contains("+44 7700900123"));
		assertEquals("7700900123", UserManager.getInstance().getUserPhone("Mobile").getNumber());
	}
}
