/*
 * Stand-in for the frames of android.media.ImageReader's native buffer queue when a virtual display draws into its
 * surface (Robolectric's own ImageReader shadow gives images without pixels): each frame shown on the reader's
 * surface becomes the reader's latest image, one RGBA plane of the frame's pixels.
 */
package standin.capture;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.Image;
import android.media.ImageReader;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

@Implements(ImageReader.class)
public class ShadowCaptureImageReader extends ShadowImageReader
{
	private static final Map<Surface, ShadowCaptureImageReader> s_readers = new WeakHashMap<Surface, ShadowCaptureImageReader>();

	private Image m_latest;

	@Implementation
	protected Surface nativeGetSurface()
	{
		Surface surface = super.nativeGetSurface();
		s_readers.put(surface, this);
		return surface;
	}

	@Implementation
	protected Image acquireLatestImage()
	{
		Image latest = m_latest;
		m_latest = null;
		return latest;
	}

	/** The frame becomes the latest image of the reader behind the surface, whose listener is then told. */
	static void show(Surface surface, Bitmap frame)
	{
		ShadowCaptureImageReader reader = s_readers.get(surface);
		if (reader == null)
			return;
		ByteBuffer pixels = ByteBuffer.allocate(frame.getByteCount());
		frame.copyPixelsToBuffer(pixels);
		pixels.rewind();
		reader.m_latest = new Frame(frame.getWidth(), frame.getHeight(), pixels);
		surface.unlockCanvasAndPost(surface.lockCanvas(null));
	}

	static final class Frame extends Image
	{
		private final int m_width;
		private final int m_height;
		private final long m_timestamp = System.nanoTime();
		private final Plane[] m_planes;

		Frame(int width, int height, final ByteBuffer pixels)
		{
			m_width = width;
			m_height = height;
			final int rowStride = width * 4;
			m_planes = new Plane[] { new Plane() {
				public int getRowStride() { return rowStride; }
				public int getPixelStride() { return 4; }
				public ByteBuffer getBuffer() { return pixels; }
			} };
		}

		public int getFormat() { return PixelFormat.RGBA_8888; }
		public int getWidth() { return m_width; }
		public int getHeight() { return m_height; }
		public long getTimestamp() { return m_timestamp; }
		public int getTransform() { return 0; }
		public int getScalingMode() { return 0; }
		public Plane[] getPlanes() { return m_planes; }
		public void close() { }
	}
}
