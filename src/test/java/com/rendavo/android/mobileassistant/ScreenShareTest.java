package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.communication.CommunicationManager;
import com.rendavo.android.mobileassistant.services.AppShareService;
import com.rendavo.android.mobileassistant.services.OverlayService;
import com.rendavo.android.mobilemeet.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;
import standin.voip.StandInAthenaHostClient;

/** The moderator shares the screen from the meeting screen and stops it from the floating overlay. */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareTest {

	@Test
	public void sharesTheScreenAndStopsFromTheOverlay() throws Exception {
		StandInServer server = startServer();
		try {
			// the system binds the share service and the user lets the app draw over other apps
			AppShareService service = Robolectric.buildService(AppShareService.class).create().get();
			// Registering the binder returned by this hand-built service means the app's
			// bindService gets this very instance, so the field reads below see the live share
			// state.
			shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AppShareService.class), service.onBind(new Intent()));
			// Set before the meeting screen opens, so the share flow finds drawing over other apps
			// already allowed.
			ShadowSettings.setCanDrawOverlays(true);
			TabsMeetingControlActivity screen = MeetingSupport.moderatorMeeting(true);
			final ConferenceParticipant me = MeetingSupport.control().getParticipantManager().getLocalParticipant();

			click(screen, R.id.button_share_wrapper2);
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // sharing is charged: OK
			idle();
			click(screen, R.id.button_screen);
			// the system's capture consent, first declined: no share is started or announced
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
			idle();
			// A null host client shows the service never opened a share connection for the
			// cancelled consent.
			assertNull(ReflectionHelpers.getField(service, "athenaHostClient"));
			assertFalse("active".equals(me.getAppshareStatus()));
			// The charge dialog and the screen button are gone through again to reach a fresh
			// consent request.
			click(screen, R.id.button_share_wrapper2);
			dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
			idle();
			click(screen, R.id.button_screen);
			// the system's capture consent, answered "start now"
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
			idle();
			// Read once, after the granted consent, into a final local so the polling lambda can
			// use it.
			final StandInAthenaHostClient athena = ReflectionHelpers.getField(service, "athenaHostClient");
			waitFor(() -> "active".equals(me.getAppshareStatus()) && athena.getTilesSent() > 0);

			Intent started;
			// Each call consumes one started-service intent, so this skips any other services
			// until the overlay's intent, which is kept for building it.
			while (!OverlayService.class.getName().equals((started = shadowOf(app()).getNextStartedService()).getComponent().getClassName()))
				;
			// startCommand(0, 1) delivers the kept intent with flags 0 and start id 1, so
			// onStartCommand runs as after a real start.
			OverlayService overlay = Robolectric.buildService(OverlayService.class, started).create().startCommand(0, 1).get();
			View share = ReflectionHelpers.getField(overlay, "m_view");
			View pause = share.findViewById(R.id.share_overlay_pause), stop = share.findViewById(R.id.share_overlay_stop);
			// The controls start collapsed; pressing the overlay button is what shows the stop
			// control.
			assertEquals(View.GONE, pause.getVisibility());
			share.findViewById(R.id.share_overlay_button).performClick();
			assertEquals(View.VISIBLE, stop.getVisibility());
			stop.performClick();
			idle();
			assertEquals(TabsMeetingControlActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
			assertTrue(shadowOf(overlay).isStoppedBySelf());
			// the share page let go of the share service, which the system then unbinds
			assertEquals(1, shadowOf(app()).getUnboundServiceConnections().size());
			// Called by hand to play the system's part once the last binding is gone.
			service.onUnbind(new Intent());
			waitFor(() -> "inactive".equals(me.getAppshareStatus()));
			assertEquals(null, athena.getSessionId());
		} finally {
			// Shut down while the server still runs, so the singleton's connection closes before
			// its server disappears.
			CommunicationManager.getInstance().shutdown();
			server.stop();
		}
	}
}
