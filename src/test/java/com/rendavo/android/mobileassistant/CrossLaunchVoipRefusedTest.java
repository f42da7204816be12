package com.rendavo.android.mobileassistant;

import static com.rendavo.android.mobileassistant.JobSupport.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.rendavo.android.mobileassistant.models.VoipManager;
import com.rendavo.android.mobileassistant.models.VoipManager.EVoipStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The VoIP deep link's location rule: it gets no call where the device's network is in a country VoIP may not be used from. */
@RunWith(RobolectricTestRunner.class)
public class CrossLaunchVoipRefusedTest {

	@Test
	public void refusedOnANetworkOfAForbiddenCountry() throws Exception {
		CrossLaunchVoipTest.connect("460001", "6661e105");
		idle();
		assertEquals("Voice Over IP is not allowed from this location", shadowOf(dialog()).getMessage());
		assertEquals(EVoipStatus.kVoipStatusInactive, VoipManager.getInstance().voipStatus());
	}
}
