package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.start.EarlierRun.enter;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.PasswordEntryActivity;
import com.rendavo.android.mobileassistant.PinProtectionActivity;
import com.rendavo.android.mobileassistant.models.DatabaseManager;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

/**
 * From Home's settings the user turns the PIN (app passcode) on, entering it twice, with
 * passcodes the rules refuse (8 to 25 characters, letters and digits) and a re-entry that does
 * not match on the way, then turns expiry on with the passcode; the settings screen shows both
 * and the database is keyed from the passcode.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLockTest {

	@Test
	public void passcodeIsSetTwiceAndExpiryTurnedOn() throws Exception {
		setUpUser();
		Activity home = AppHost.launch();
		shadowOf(home).clickMenuItem(R.id.settings_mnu_item);
		Activity settings = next();
		click(settings, R.id.settings_button_and_arrow_pin_protection);
		Activity pin = next();
		assertFalse(((CheckBox) pin.findViewById(R.id.pin_protection_checkbox)).isChecked());

		click(pin, R.id.pin_protection_checkbox);
		Activity entry = next();
		enter(entry, "abc");
		assertEquals(app().getString(R.string.pinHintMessage), shadowOf(dialog()).getMessage().toString());
		enter(entry, "abcdefgh"); // no digit
		assertEquals(app().getString(R.string.enterNewPin), text(entry, R.id.pin_entry_command));
		enter(entry, "secret123");
		assertEquals(app().getString(R.string.ReEnterPassword), text(entry, R.id.pin_entry_command));
		enter(entry, "secret124");
		assertEquals(View.VISIBLE, entry.findViewById(R.id.label_pin_match_failed).getVisibility());
		enter(entry, "secret123");
		enter(entry, "secret123");
		fastForward(entry::isFinishing); // it gives the database 5 s to be re-encrypted before it closes
		assertEquals(PasswordEntryActivity.PASS_RESULT_OK, shadowOf(entry).getResultCode());
		assertTrue(DatabaseManager.getInstance().testPassword(PassProtectionManager.getInstance().getPassword()));
		// the key is derived with as many PBKDF2 iterations as the stored "salt:iterations:keyLength" gives
		assertEquals("1300000", PreferenceManager.getDefaultSharedPreferences(app()).getString("mm.tlas", "").split(":")[1]);

		pin = open(PinProtectionActivity.class, pin.getIntent());
		assertTrue(((CheckBox) pin.findViewById(R.id.pin_protection_checkbox)).isChecked());
		click(pin, R.id.pin_expiration_checkbox);
		entry = next();
		enter(entry, "secret123");
		assertTrue(entry.isFinishing());
		pin = open(PinProtectionActivity.class, pin.getIntent());
		assertTrue(((CheckBox) pin.findViewById(R.id.pin_expiration_checkbox)).isChecked());
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}
}
