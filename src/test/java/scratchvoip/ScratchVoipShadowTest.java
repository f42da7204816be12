package scratchvoip;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.rendavo.AthenaHostClient.*;
import com.rendavo.android.voipclient.interfaces.*;
import com.rendavo.android.voipclient.nativeimpl.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import standin.voip.*;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = { ShadowSoftphoneAPINative.class, ShadowSoftphoneConfigNative.class, ShadowResplusCallSetupNative.class,
		ShadowAthenaHostClient.class, ShadowAppShareService.class })
public class ScratchVoipShadowTest {
	@Test
	public void engine() {
		final List<String> ev = new ArrayList<>();
		SoftphoneAPINative.LoadNative();
		SoftphoneAPINative api = new SoftphoneAPINative();
		api.registerEventHandler((IVoipEvents) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { IVoipEvents.class }, (p, m, a) -> { ev.add(m.getName() + (a == null ? "" : java.util.Arrays.toString(a))); return null; }));
		SoftphoneConfigNative cfg = new SoftphoneConfigNative();
		cfg.setSipMainAuthenticationData("127.0.0.1", "mm123", "pw", "127.0.0.1");
		cfg.enableCodec("dvc2");
		assertEquals(0, api.getCoreStatus());
		assertEquals(0, api.init("/tmp/voiplog.txt", 5, 5, org.robolectric.RuntimeEnvironment.getApplication()));
		api.start(cfg);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		ResplusCallSetupNative c = new ResplusCallSetupNative();
		c.init("sip:123@127.0.0.1", "123", false, "", "", "", "", "", "", "", 1, "", "", "", "");
		assertEquals(0, api.placeCall(c));
		c.destroy();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, api.sendDtmf("12#"));
		api.setMute(true);
		assertTrue(api.getMute());
		assertEquals(0, api.endCall());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("EVENTS " + ev);
		AthenaHostClient a = AthenaHostClient.create("/tmp", "/tmp/x.log", 500, false, true);
		System.out.println("ATHENA " + a.getClass());
	}
}
