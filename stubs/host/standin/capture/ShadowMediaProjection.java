/*
 * Stand-in for the device's screen mirroring behind android.media.projection.MediaProjection: the virtual display it
 * creates shows the app's top window, drawn into the display's surface a frame at a time (FRAME_MS apart) until the
 * projection is stopped.
 */
package standin.capture;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManagerGlobal;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(MediaProjection.class)
public class ShadowMediaProjection
{
	static final long FRAME_MS = 100;

	private final Handler m_frames = new Handler(Looper.getMainLooper());
	private boolean m_stopped;

	@Implementation
	protected VirtualDisplay createVirtualDisplay(String name, final int width, final int height, int dpi, int flags,
			final Surface surface, VirtualDisplay.Callback callback, Handler handler)
	{
		DisplayManager displays = (DisplayManager) RuntimeEnvironment.getApplication().getSystemService(Context.DISPLAY_SERVICE);
		final VirtualDisplay display = displays.createVirtualDisplay(name, width, height, dpi, surface, flags, callback, handler);
		m_frames.post(new Runnable() {
			public void run() {
				if (m_stopped)
					return;
				Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				String[] windows = WindowManagerGlobal.getInstance().getViewRootNames();
				if (windows.length > 0) {
					// Only the top window is drawn, unlike the platform's whole-screen mirror.
					View top = WindowManagerGlobal.getInstance().getRootView(windows[windows.length - 1]);
					top.draw(new Canvas(frame));
				}
				ShadowCaptureImageReader.show(surface, frame);
				m_frames.postDelayed(this, FRAME_MS);
			}
		});
		return display;
	}

	/**
	 * Stop here only ends the frame loop; the platform's stop also calls onStop on each registered
	 * MediaProjection.Callback.
	 */
	@Implementation
	protected void stop()
	{
		m_stopped = true;
		m_frames.removeCallbacksAndMessages(null);
	}
}
