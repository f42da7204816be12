/*
 * Opens About from the settings tab and checks its text. The stored environment and host decide
 * the spinners' initial state. Changing the environment spinner rewrites the stored environment
 * and shows or hides the host spinner. Choosing a host changes the base URL returned by
 * URLRequest.getBaseUrl().
 */
package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.validation.URLRequest;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * About (from the settings tab) shows the version and copyright; in this test build the
 * user picks the environment, and for "dockerbat" the host, which the app's requests then use.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutTest {

	@Test
	public void aboutShowsTheVersionAndSetsEnvironmentAndHost() throws Exception {
		setUpUser();
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("mm.environment", "dockerbat")
				.putString("mm.docker.host", "http://127.0.0.1:8080/gcc/").commit();
		// The environment and host are stored before the screen opens, so About reads them on its
		// first display.
		TabsActivity tabs = open(TabsActivity.class, new Intent(app(), TabsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		selectTab(tabs, "settings");
		click(tabs, R.id.settings_button_and_arrow_about);

		assertEquals("Version 4.2.1.443", text(tabs, R.id.label_about_version));
		assertTrue(text(tabs, R.id.label_about_existence).matches("Copyright \\d{4} Rendavo"));
		Spinner environment = tabs.findViewById(R.id.spinner);
		Spinner host = tabs.findViewById(R.id.spinnerHost);
		assertEquals("dockerbat", environment.getSelectedItem());
		// The host spinner is shown because the stored environment is "dockerbat".
		assertEquals(View.VISIBLE, host.getVisibility());

		environment.setSelection(1); // mmbat
		idle();
		assertEquals("mmbat", PreferenceManager.getDefaultSharedPreferences(app()).getString("mm.environment", null));
		// Choosing "mmbat" writes it to "mm.environment" and hides the host spinner.
		assertEquals(View.GONE, host.getVisibility());
		environment.setSelection(0); // dockerbat
		idle();
		assertEquals(View.VISIBLE, host.getVisibility());
		host.setSelection(1);
		idle();
		assertEquals("http://localhost:8080/gcc/", URLRequest.getBaseUrl());
	}

	/**
	 * Returns the text of the TextView with the given id on the tab screen.
	 */
	private static String text(TabsActivity tabs, int id) {
		return ((TextView) tabs.findViewById(id)).getText().toString();
	}
}
