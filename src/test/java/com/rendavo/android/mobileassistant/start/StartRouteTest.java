package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.rendavo.android.mobileassistant.HomeScreenActivity;
import com.rendavo.android.mobileassistant.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.host.AppHost;

/**
 * The start asks about Google Drive on a fresh install and, answered "no", shows the
 * first-run profile; once the user is set up, the next start goes straight to Home.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRouteTest {

	@Test
	public void freshInstallGoesToWelcomeAndASetUpUserToHome() throws Exception {
		Activity first = AppHost.launch();
		assertEquals("MainActivity", first.getClass().getSimpleName());
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("Google Drive"));
		dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertTrue(next() instanceof WelcomeActivity);

		setUpUser();
		assertTrue(AppHost.launch() instanceof HomeScreenActivity);
	}
}
