package com.rendavo.android.mobileassistant.start;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Switch;

import com.rendavo.android.mobileassistant.PassProtectionActivity;
import com.rendavo.android.mobileassistant.RendavoAccountActivity;
import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings tab shows the rows that apply (no account: no account or billing rows, the
 * passcode row; with an account that needs no passcode: account and billing rows, no passcode
 * row) and each row opens its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Test
	public void settingsShowTheRowsThatApplyAndOpenThem() throws Exception {
		setUpUser();
		TabsActivity tabs = open(TabsActivity.class, new Intent(app(), TabsActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		selectTab(tabs, "settings");
		assertEquals(View.GONE, tabs.findViewById(R.id.settings_button_and_arrow_rendavo_acount).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.settings_button_and_arrow_billing_references).getVisibility());
		click(tabs, R.id.settings_button_and_arrow_pin_protection);
		Activity lock = next();
		assertTrue(lock instanceof PassProtectionActivity);
		assertFalse(((Switch) lock.findViewById(R.id.pass_protection_checkbox)).isChecked());

		leader("5550100", "1234"); // a leader account was added and made active
		selectTab(tabs, "home");
		selectTab(tabs, "settings");
		assertEquals(View.VISIBLE, tabs.findViewById(R.id.settings_button_and_arrow_billing_references).getVisibility());
		assertEquals(View.GONE, tabs.findViewById(R.id.settings_button_and_arrow_pin_protection).getVisibility());
		click(tabs, R.id.settings_button_and_arrow_rendavo_acount);
		assertTrue(next() instanceof RendavoAccountActivity);
	}
}
