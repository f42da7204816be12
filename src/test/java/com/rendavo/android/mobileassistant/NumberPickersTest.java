/*
 * A Robolectric test starts a meeting as leader against a local server and checks how the call-me
 * and dial-in numbers are picked. The user has three saved phones, with country codes 1, 49 and
 * 33. Picking the Work phone replaces the shown call-me number. Picking the Home phone brings up
 * the country-code restriction dialog, and its positive button leads to a dial-in screen whose
 * number list is searched for United Kingdom. tearDown shuts the CommunicationManager down before
 * stopping the server that the test started.
 */
package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.verification;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.test.platform.app.InstrumentationRegistry;

import com.rendavo.android.mobileassistant.models.Phone;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

/**
 * Starting a meeting, the leader picks the call-me number among the saved phones; a French
 * phone is refused for this meeting, the leader chooses dial-in instead and picks a dial-in number
 * from the list downloaded for the conference.
 */
@RunWith(RobolectricTestRunner.class)
public class NumberPickersTest {

	/**
	 * Set by the test and stopped in tearDown, so the server is stopped even when an assertion
	 * fails.
	 */
	private StandInServer m_server;

	@After
	public void tearDown() {
		CommunicationManager.getInstance().shutdown();
		m_server.stop();
	}

	@Test
	public void callMeAndDialInNumbersArePicked() throws Exception {
		m_server = startServer();
		// The code-1 number is shown formatted as "+1 (212) 555-0199", while the code-49 number
		// shows as "+49 305550199".
		setUpUser(new Phone("Mobile", "1", "2125550199"), new Phone("Work", "49", "305550199"), new Phone("Home", "33", "612345678"));
		leader("5550100", "1234");
		click(home(), R.id.button_home_start_meeting);
		Activity start = verification();
		// Passing texts(start) as the message puts the screen's full text into the failure report.
		assertTrue(texts(start), texts(start).contains("Call me\n") && texts(start).contains("+1 (212) 555-0199"));

		click(start, R.id.layout_dialin_number);
		Activity callMe = nextForResult(start);
		assertTrue(row(callMe, R.id.phones_list, "Work").performClick());
		click(callMe, R.id.doneButton);
		giveResult(start, callMe);
		assertTrue(texts(start), texts(start).contains("Work\n+49 305550199"));

		click(start, R.id.layout_dialin_number);
		callMe = nextForResult(start);
		// The Home phone has country code 33, and choosing it opens the restriction dialog instead
		// of returning a result.
		assertTrue(row(callMe, R.id.phones_list, "Home").performClick());
		AlertDialog refused = dialog();
		assertEquals(app().getString(R.string.countryCodeRestrictedMessage), shadowOf(refused).getMessage().toString());
		// idle() lets the button's action run before next() looks for the dial-in screen.
		refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Activity dialIn = next();
		assertTrue(texts(dialIn), texts(dialIn).contains(app().getString(R.string.countryCodeRestrictionStartJoin)));
		click(dialIn, R.id.layout_dialin_number);
		Activity numbers = nextForResult(dialIn);
		// The numbers screen is run for its result and then resumed by hand before its search
		// button is used.
		runForResult(numbers);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(numbers);
		click(numbers, R.id.button_search);
		type(numbers, R.id.edittext_search, "kingdom");
		idle();
		assertTrue(row(numbers, R.id.search_list, "United Kingdom").performClick());
		giveResult(dialIn, numbers);
		assertTrue(texts(dialIn), texts(dialIn).contains("United Kingdom\n+44 2079460100"));
	}
}
