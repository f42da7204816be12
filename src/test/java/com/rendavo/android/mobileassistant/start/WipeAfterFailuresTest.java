/*
 * Seeds a set passcode, launches the app and enters the same wrong passcode eight times on the
 * lock screen. It checks the counter label after seven tries, then the wipe result code, the
 * welcome notice, the cleared lock and the database key that no longer works.
 */
package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.start.EarlierRun.enter;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.PasswordEntryActivity;
import com.rendavo.android.mobileassistant.WelcomeActivity;
import com.rendavo.android.mobileassistant.models.DatabaseManager;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App lock wipe: the eighth wrong passcode erases the app's data and lock and opens the first-run
 * profile with a notice.
 */
@RunWith(RobolectricTestRunner.class)
public class WipeAfterFailuresTest {

	@Test
	public void eightWrongPasscodesWipeTheApp() throws Exception {
		EarlierRun.setPasscode("secret123", false, System.currentTimeMillis());
		Activity main = launch();
		Activity lock = nextForResult(main);
		// Seven wrong entries leave exactly one try, as the label shows, so the eighth is the last
		// allowed.
		for (int i = 0; i < 7; i++) {
			enter(lock, "wrong1234");
		}
		assertEquals("7 failed attempts 1 remaining", ((TextView) lock.findViewById(R.id.label_pin_attempt_failed)).getText().toString());
		enter(lock, "wrong1234");
		// The result code is read from the lock screen itself, before main is handed that result.
		assertEquals(PasswordEntryActivity.PASS_RESULT_WIPE, shadowOf(lock).getResultCode());

		Activity welcome = next();
		assertTrue(welcome instanceof WelcomeActivity);
		assertEquals(app().getString(R.string.tooManyAttemptsMessage), shadowOf(dialog()).getMessage().toString());
		assertFalse(PassProtectionManager.getInstance().passIsEnabled());
		// The key derived from the old passcode no longer opens the wiped database.
		assertFalse(DatabaseManager.getInstance().testPassword(EarlierRun.key("secret123")));
		// Giving main the wipe result afterwards still ends on the welcome screen.
		giveResult(main, lock);
		assertTrue(next() instanceof WelcomeActivity);
	}
}
