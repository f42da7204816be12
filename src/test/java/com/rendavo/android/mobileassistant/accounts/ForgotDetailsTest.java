package com.rendavo.android.mobileassistant.accounts;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;

import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * From Add account's "Forgot details", the user's own e-mail (prefilled) holds no account
 * and comes back as not verified; a malformed address is refused; the address of one account
 * gets "details sent".
 */
@RunWith(RobolectricTestRunner.class)
public class ForgotDetailsTest {

	@Test
	public void detailsAreSentForAnAddressThatHoldsAnAccount() throws Exception {
		StandInServer server = startServer();
		try {
			setUpUser();
			click(home(), R.id.button_home_addaccount);
			click(next(), R.id.button_forgot_account);

			Activity forgot = next();
			assertTrue(texts(forgot).contains("ann@example.com\n"));
			click(forgot, R.id.next_button);
			// Two screens follow Next; the second is the form again, now showing the not-verified
			// dialog.
			next();
			forgot = next();
			assertEquals(app().getString(R.string.emailNotVerified), shadowOf(dialog()).getMessage().toString());
			dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();

			type(forgot, R.id.edit_email, "sam.lee@");
			click(forgot, R.id.next_button);
			// No screen is awaited here: the malformed address is answered by a dialog on the
			// form.
			assertEquals(app().getString(R.string.PleaseProvideValidEmail), shadowOf(dialog()).getMessage().toString());
			type(forgot, R.id.edit_email, "sam.lee@example.com");
			click(forgot, R.id.next_button);
			next();
			Activity done = next();
			// The confirmation text is followed by a space and the address it was sent to.
			assertTrue(texts(done), texts(done).contains(app().getString(R.string.accountDetailsSent) + " sam.lee@example.com\n"));
		} finally {
			server.stop();
		}
	}
}
