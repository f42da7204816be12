package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.start.EarlierRun.enter;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.WelcomeActivity;
import com.rendavo.android.mobileassistant.models.DatabaseManager;
import com.rendavo.android.mobileassistant.models.PassProtectionManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App lock expiry: a passcode set to expire and older than 30 days must be renewed at the start
 * (current one, then the new one twice); the database is then keyed from the new one and the
 * passcode no longer counts as expired.
 */
@RunWith(RobolectricTestRunner.class)
public class PasscodeExpiryTest {

	@Test
	public void anExpiredPasscodeIsRenewedAtTheStart() throws Exception {
		EarlierRun.setPasscode("secret123", true, System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
		Activity main = launch();
		Activity lock = nextForResult(main);
		assertEquals(app().getString(R.string.pinExpiredMessage), shadowOf(dialog()).getMessage().toString());
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(app().getString(R.string.FirstEnterCurrentPassword), command(lock));
		enter(lock, "secret123");
		assertEquals(app().getString(R.string.EnterNewPassword), command(lock));
		enter(lock, "newcode456");
		assertEquals(app().getString(R.string.FinallyPassword), command(lock));
		enter(lock, "newcode456");
		fastForward(lock::isFinishing); // it gives the database 5 s to be re-encrypted before it closes
		giveResult(main, lock);
		assertTrue(next() instanceof WelcomeActivity);

		assertTrue(DatabaseManager.getInstance().testPassword(EarlierRun.key("newcode456")));
		assertFalse(PassProtectionManager.getInstance().passIsExpired());
	}

	private static String command(Activity entry) {
		return ((TextView) entry.findViewById(R.id.pin_entry_command)).getText().toString();
	}
}
