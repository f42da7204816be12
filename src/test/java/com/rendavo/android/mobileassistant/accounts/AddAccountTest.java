package com.rendavo.android.mobileassistant.accounts;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.rendavo.android.mobileassistant.TabsActivity;
import com.rendavo.android.mobileassistant.models.AccountManager;
import com.rendavo.android.mobileassistant.models.RendavoAccount;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * From Home, a leader account is validated against the server (a wrong PIN is refused and
 * Retry brings the form back), then its dial-in number is downloaded and Finish stores it.
 */
@RunWith(RobolectricTestRunner.class)
public class AddAccountTest {

	@Test
	public void wrongPinIsRefusedThenAccountIsAddedWithItsDialInNumber() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			Activity home = home();
			click(home, R.id.button_home_addaccount);

			submit(next(), "9999");
			waitFor(() -> dialog() != null && dialog().isShowing());
			assertEquals(app().getString(R.string.invaildCreds), shadowOf(dialog()).getMessage().toString());
			assertNull(AccountManager.getInstance().getActiveAccount());
			dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			idle();

			submit(next(), "1234");
			Activity added = next();
			runForResult(added);
			assertTrue(texts(added).contains("+1 212 555 0100"));
			click(added, R.id.button_account_finish);
			assertEquals(TabsActivity.class.getName(), started().getComponent().getClassName());

			RendavoAccount account = AccountManager.getInstance().getActiveAccount();
			assertEquals("5550100", account.getConferenceID());
			assertEquals("Alex Morgan", account.getName().toString());
			assertEquals("+1 212 555 0100", account.getDialInNumber().getNumber());
		} finally {
			server.stop();
		}
	}

	/** Fills the add-account form with conference code 5550100 and the PIN, submits it and opens the check. */
	private static void submit(Activity add, String pin) throws Exception {
		type(add, R.id.edit_add_account_conferencecode, "5550100");
		type(add, R.id.edit_add_account_leaderpin, pin);
		click(add, R.id.menu_button_add);
		next();
	}
}
