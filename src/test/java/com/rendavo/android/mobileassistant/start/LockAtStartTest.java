package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;

import com.rendavo.android.mobileassistant.PasswordEntryActivity;
import com.rendavo.android.mobileassistant.WelcomeActivity;
import com.rendavo.android.mobileassistant.models.ModelManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * App lock first: after a restart with a passcode set, the start asks for it before the
 * app opens its data; the right one lets the start go on (wrong ones: WipeAfterFailuresTest).
 */
@RunWith(RobolectricTestRunner.class)
public class LockAtStartTest {

	@Test
	public void aSetPasscodeIsAskedForFirst() throws Exception {
		EarlierRun.setPasscode("secret123", false, System.currentTimeMillis());
		Activity main = launch();
		Activity lock = nextForResult(main);
		assertTrue(lock instanceof PasswordEntryActivity);
		assertFalse(ModelManager.getInstance().isInitialized());
		EarlierRun.enter(lock, "secret123");
		giveResult(main, lock);
		assertTrue(next() instanceof WelcomeActivity);
		assertTrue(ModelManager.getInstance().isInitialized());
	}
}
