package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.MainActivity;
import com.rendavo.android.mobileassistant.PasswordEntryActivity;
import com.rendavo.android.mobileassistant.WelcomeActivity;
import com.rendavo.android.mobileassistant.models.ModelManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1, app lock first: after a restart with a passcode set, the start asks for it before the
 * app opens its data; a wrong one is counted, the right one lets the start go on.
 */
@RunWith(RobolectricTestRunner.class)
public class LockAtStartTest {

	@Test
	public void aSetPasscodeIsAskedForFirst() throws Exception {
		EarlierRun.setPasscode("secret123", false, System.currentTimeMillis());
		Activity main = open(MainActivity.class, app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
		Activity lock = nextForResult(main);
		assertTrue(lock instanceof PasswordEntryActivity);
		assertFalse(ModelManager.getInstance().isInitialized());

		type(lock, R.id.editetext_password, "wrong1234");
		click(lock, R.id.btn_done);
		assertEquals("1 failed attempt 7 remaining", ((TextView) lock.findViewById(R.id.label_pin_attempt_failed)).getText().toString());

		type(lock, R.id.editetext_password, "secret123");
		click(lock, R.id.btn_done);
		giveResult(main, lock);
		assertTrue(next() instanceof WelcomeActivity);
		assertTrue(ModelManager.getInstance().isInitialized());
	}
}
