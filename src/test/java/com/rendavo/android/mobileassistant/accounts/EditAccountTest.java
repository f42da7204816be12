/*
 * Adds a leader account, opens the account editor through Home's settings menu, and renames the
 * holder on a sub-screen whose result is handed back by hand. Done then re-verifies the account
 * with the server, which must finish before the new name is saved. It then reads the account from
 * the settings tab, deletes it through Edit, Delete and confirmation, and expects no accounts and
 * a return to the tabs screen.
 */
package com.rendavo.android.mobileassistant.accounts;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * From Home's Settings, the account holder is renamed, Done re-verifies the account on the
 * server and saves it; the account view in the settings tab shows the new name, and Edit, Delete
 * removes the account.
 */
@RunWith(RobolectricTestRunner.class)
public class EditAccountTest {

	@Test
	public void renamedHolderIsReverifiedAndSavedThenAccountIsDeleted() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			AccountManager accounts = AccountManager.getInstance();
			leader("5550100", "1234");
			Activity home = home();
			shadowOf(home).clickMenuItem(R.id.settings_mnu_item);
			click(next(), R.id.settings_button_and_arrow_rendavo_acount);

			Activity edit = next();
			click(edit, R.id.account_holder_button_and_arrow);
			// The rename screen is started for a result; giveResult below passes its result back
			// to the editor as the system would.
			Activity rename = nextForResult(edit);
			type(rename, R.id.edit_name, "Alexandra Morgan");
			click(rename, R.id.btn_done);
			giveResult(edit, rename);
			click(edit, R.id.action_done);
			// Runs the re-verification started for a result; only after it does the new name reach
			// the stored account.
			runForResult(edit);
			assertEquals("Alexandra Morgan", accounts.getActiveAccount().getName().toString());

			Activity tabs = next();
			assertTrue(tabs instanceof TabsActivity);
			click(tabs, R.id.settings_button_and_arrow_rendavo_acount);
			Activity account = next();
			// The trailing newline makes the name match a whole line of text.
			assertTrue(texts(account), texts(account).contains("Alexandra Morgan\n"));
			click(account, R.id.button_edit);
			click(next(), R.id.delete_account);
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(accounts.getAccounts().isEmpty());
			assertEquals(TabsActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
		} finally {
			server.stop();
		}
	}
}
