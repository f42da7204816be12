package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static com.rendavo.android.mobileassistant.MeetingSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/** Starting with connect now: an account with a billing prompt and a security code asks for both before connecting. */
@RunWith(RobolectricTestRunner.class)
public class StartMeetingCodesTest {

	@Test
	public void connectNowAsksBillingReferenceAndSecurityCode() throws Exception {
		StandInServer server = startServer();
		try {
			userWithPhone();
			leader("5550200", "4321");
			// A start naming 5550200 (as the calendar sends it) while 5550100 is active: the location explanation is shown, Deny goes on with 5550200.
			leader("5550100", "1234");
			// Makes the app show its own location explanation dialog first; the negative button
			// below answers it.
			shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
			open(AccountVerificationActivity.class, new Intent().putExtra(AccountVerificationActivity.VERIFICATION_SOURCE,
					AccountVerificationActivity.VerificationSource.StartMeeting.ordinal()).putExtra("com.rendavo.android.mobileassistant.conference_code", "5550200"));
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			assertEquals(StartJoinMeetingActivity.class, next().getClass());
			// The code from the intent extra wins over the active account's 5550100.
			assertEquals("5550200", ValidationManager.getInstance().getLastValidationResponse().getConfCode());
			// Turned off so the next verification goes straight to the system prompt.
			shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
			// The system's location prompt pauses the screen, its Deny comes back, and the meeting starts once, not asked again.
			ActivityController<AccountVerificationActivity> prompted = Robolectric.buildActivity(AccountVerificationActivity.class, new Intent().putExtra(
					AccountVerificationActivity.VERIFICATION_SOURCE, AccountVerificationActivity.VerificationSource.StartMeeting.ordinal())).setup();
			// The system prompt appears as a started activity with the request-permissions action.
			assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(app()).getNextStartedActivity().getAction());
			// Pause, result, resume mirrors the system dialog covering the screen; after the
			// resume exactly one start screen must follow.
			prompted.pause();
			prompted.get().onRequestPermissionsResult(12, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_DENIED});
			prompted.resume();
			assertEquals(StartJoinMeetingActivity.class, next().getClass());
			// From the home tab of the tabs screen (HomeScreenFragment).
			click(open(TabsActivity.class, new Intent()), R.id.button_home_start_meeting);
			Activity start = verification();
			click(start, R.id.layout_already_dialed);
			click(start, R.id.button_meeting_connect_now);
			Activity billing = next();
			assertEquals(BillingReferenceSelectionActivity.class, billing.getClass());
			// Skipping the billing reference leads straight to the security code screen.
			click(billing, R.id.bill_ref_skip);
			Activity security = next();
			assertEquals(SecurityPasscodeActivity.class, security.getClass());
			// A two-digit code such as "98" is refused with the required-code hint; "9876" below
			// is accepted.
			type(security, R.id.edit_security_passcode, "98");
			click(security, R.id.button_done_cancel_start_post);
			assertEquals(security.getString(R.string.securityCodeRequiredHint), shadowOf(dialog()).getMessage());
			dialog().dismiss();
			type(security, R.id.edit_security_passcode, "9876");
			click(security, R.id.button_done_cancel_start_post);
			assertEquals(ServerConnectNowActivity.class, focused(next()).getClass());
			// The code the user typed travels on the meeting control intent as an extra.
			Intent control = meetingControl();
			assertEquals("9876", control.getStringExtra(SecurityPasscodeActivity.SECURITY_CODE_INTENT_EXTRA));
			waitFor(() -> server.participants("5550200").contains("Ann Lee"));
		} finally {
			// Shut down while the server still runs, so the singleton's connection closes first.
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
