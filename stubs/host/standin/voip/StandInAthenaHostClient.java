/*
 * Stand-in for the native Athena host client (library "AthenaHostClient_jni", the object AthenaHostClient.create
 * returns): a share session to the target server of the connection parameters, and the tiling of each scraped frame
 * into the tile size set, sending the tiles that changed since the last frame. Listener calls arrive on the main
 * looper, after a delay, as the native threads would deliver them.
 */
package standin.voip;

import android.os.Handler;
import android.os.Looper;

import com.rendavo.AthenaHostClient.AppShareRect;
import com.rendavo.AthenaHostClient.AthenaConnectionListener;
import com.rendavo.AthenaHostClient.AthenaHostClient;
import com.rendavo.AthenaHostClient.AthenaShareListener;
import com.rendavo.AthenaHostClient.AtlasErrorCode;
import com.rendavo.AthenaHostClient.ConnectionParameters;
import com.rendavo.AthenaHostClient.ProxyCredentials;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class StandInAthenaHostClient extends AthenaHostClient
{
	static final long EVENT_DELAY_MS = 50;

	private final Handler m_events = new Handler(Looper.getMainLooper());
	private final List<AthenaConnectionListener> m_connectionListeners = new ArrayList<AthenaConnectionListener>();
	private final List<AthenaShareListener> m_shareListeners = new ArrayList<AthenaShareListener>();
	private final String m_tmpFolder;
	private final String m_logPath;
	private final int m_sendTimeout;
	private String m_confId;
	private String m_userAgent;
	private int[] m_ports = new int[4];
	private int m_tileWidth = 256;
	private int m_tileHeight = 256;
	private int m_depth = 32;
	private int m_canvasWidth;
	private int m_canvasHeight;
	private AppShareRect m_rect;
	private boolean m_sharing;
	private String m_server;
	private String m_sessionId;
	private int m_frameWidth;
	private int m_frameHeight;
	private int[] m_tiles = new int[0];
	private int m_tilesSent;

	StandInAthenaHostClient(String tmpFolder, String logPath, int sendTimeout)
	{
		m_tmpFolder = tmpFolder;
		m_logPath = logPath;
		m_sendTimeout = sendTimeout;
	}

	/** Connects to the target server; without one the connect fails with ERR_MISSING_TARGET_SERVER. */
	@Override
	public void startSession(ConnectionParameters params)
	{
		final String server = params.getStrTargetServer();
		if (server == null || server.length() == 0) {
			post(new Runnable() {
				public void run() {
					for (AthenaConnectionListener l : new ArrayList<AthenaConnectionListener>(m_connectionListeners)) {
						l.clientCommunicationError(AtlasErrorCode.ERR_MISSING_TARGET_SERVER);
						l.sessionConnectResult(AtlasErrorCode.ERR_MISSING_TARGET_SERVER, m_confId, "");
					}
				}
			});
			return;
		}
		m_server = server;
		m_sessionId = UUID.randomUUID().toString();
		m_tiles = new int[0];
		final String sessionId = m_sessionId;
		post(new Runnable() {
			public void run() {
				for (AthenaConnectionListener l : new ArrayList<AthenaConnectionListener>(m_connectionListeners))
					l.sessionConnectResult(0, m_confId, sessionId);
			}
		});
	}

	/** The session is closed, and its listeners told, before this returns. */
	@Override
	public void stopSession()
	{
		if (m_sessionId == null)
			return;
		m_events.removeCallbacksAndMessages(this);
		m_sessionId = null;
		m_server = null;
		for (AthenaConnectionListener l : new ArrayList<AthenaConnectionListener>(m_connectionListeners))
			l.sessionClosed(false);
	}

	/**
	 * Cuts the frame (image depth bits a pixel, rows of width pixels) into tiles of the tile size and sends those that
	 * differ from the last frame; tilesChanged then tilesSent follow. Outside a sharing session nothing is sent.
	 */
	@Override
	public void handleScrapedImageData(byte[] bytes, int height, int width)
	{
		final ArrayList<Integer> changed = new ArrayList<Integer>();
		int columns = (width + m_tileWidth - 1) / m_tileWidth;
		int rows = (height + m_tileHeight - 1) / m_tileHeight;
		final int total = columns * rows;
		int bpp = m_depth / 8;
		if (bytes.length < width * height * bpp) {
			post(new Runnable() {
				public void run() {
					for (AthenaConnectionListener l : new ArrayList<AthenaConnectionListener>(m_connectionListeners))
						l.clientCommunicationError(AtlasErrorCode.ERR_BAD_PARSING_OR_RECEIVED_DATA);
					for (AthenaShareListener l : new ArrayList<AthenaShareListener>(m_shareListeners))
						l.tilesChanged(changed, total);
				}
			});
			return;
		}
		if (m_sessionId != null && m_sharing) {
			int[] tiles = new int[total];
			for (int i = 0; i < total; i++) {
				int x0 = (i % columns) * m_tileWidth, y0 = (i / columns) * m_tileHeight;
				int x1 = Math.min(x0 + m_tileWidth, width), y1 = Math.min(y0 + m_tileHeight, height);
				int hash = 1;
				for (int y = y0; y < y1; y++)
					for (int b = (y * width + x0) * bpp; b < (y * width + x1) * bpp; b++)
						hash = 31 * hash + bytes[b];
				tiles[i] = hash;
				if (width != m_frameWidth || height != m_frameHeight || i >= m_tiles.length || m_tiles[i] != hash)
					changed.add(i);
			}
			m_tiles = tiles;
			m_frameWidth = width;
			m_frameHeight = height;
			m_tilesSent += changed.size();
		}
		post(new Runnable() {
			public void run() {
				for (AthenaShareListener l : new ArrayList<AthenaShareListener>(m_shareListeners)) {
					l.tilesChanged(changed, total);
					l.tilesSent();
				}
			}
		});
	}

	@Override
	public void setClientConferenceId(String vstrConfId)
	{
		m_confId = vstrConfId;
	}

	@Override
	public void registerConnectionListener(AthenaConnectionListener connListener)
	{
		m_connectionListeners.add(connListener);
	}

	@Override
	public void registerShareListener(AthenaShareListener profListener)
	{
		m_shareListeners.add(profListener);
	}

	@Override
	public void unregisterConnectionListener(AthenaConnectionListener connListener)
	{
		m_connectionListeners.remove(connListener);
	}

	@Override
	public void unregisterShareListener(AthenaShareListener profListener)
	{
		m_shareListeners.remove(profListener);
	}

	@Override
	public void setCanvasSize(int width, int height)
	{
		m_canvasWidth = width;
		m_canvasHeight = height;
	}

	@Override
	public void useSharedRect(AppShareRect rect)
	{
		m_rect = rect;
	}

	@Override
	public void setTileSize(int width, int height)
	{
		m_tileWidth = width;
		m_tileHeight = height;
	}

	@Override
	public void setImageDepth(int depth)
	{
		m_depth = depth;
	}

	@Override
	public void setPortNumbers(int tcpPortNumber, int httpPortNumber, int httpsPortNumber, int udpPortNumber)
	{
		m_ports = new int[] { tcpPortNumber, httpPortNumber, httpsPortNumber, udpPortNumber };
	}

	@Override
	public void setUserAgent(String userAgent)
	{
		m_userAgent = userAgent;
	}

	@Override
	public void setSharingStatus(boolean isSharing)
	{
		m_sharing = isSharing;
	}

	/** Id of the open session, null when none. */
	public String getSessionId()
	{
		return m_sessionId;
	}

	/** Tiles sent in this client's sessions so far. */
	public int getTilesSent()
	{
		return m_tilesSent;
	}

	private void post(Runnable event)
	{
		m_events.postAtTime(event, this, android.os.SystemClock.uptimeMillis() + EVENT_DELAY_MS);
	}

	// Not called by the app.
	@Override public boolean isUserControlAllowed() { return false; }
	@Override public boolean isPauseOnMove() { return false; }
	@Override public boolean isDesktopSharingAllowed() { return true; }
	@Override public boolean isRegionSharingAllowed() { return true; }
	@Override public boolean isMonitorSharingAllowed() { return false; }
	@Override public boolean isUseExcludeFilter() { return false; }
	@Override public void startRecording(String path, String vstrFileName) {}
	@Override public void stopRecording() {}
	@Override public void setMaxSendBPS(int maxBPS) {}
	@Override public void setProxyCredentials(ProxyCredentials credentials) {}
	@Override public void changeUserName(String participantId, String newName) {}
	@Override public void setShowViewerTooltips(boolean show) {}
	@Override public void setParticipantActive(String participantPublicId, boolean active) {}
	@Override public void updateCursorLocationInShare(int x, int y) {}
	@Override public void updateCursorAndLocationInShare(byte[] cursorData, int x, int y, int cursorDataSize) {}
	@Override public void cursorMovedOutOfShare() {}
}
