/*
 * Runs the user's own share from this page. onCreate reads the share type from the arguments,
 * binds AppShareService (for a screen share only after capture is granted) and starts the file
 * picker or the capture request. Once bound, the service supplies the host client, and a repeating
 * runnable hands it the WebView or ImageView, while a screen share instead feeds each image from
 * an ImageReader on a virtual display. The pager fragment drives this page from outside through
 * setPaused, setDataBlocked and stopShare, and stopShare undoes capture, overlay and binding. The
 * client sits in a static field so a rotation can resize the shared area without a page instance.
 */
package com.rendavo.android.mobileassistant;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.Image;
import android.media.ImageReader;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.rendavo.AthenaHostClient.AppShareRect;
import com.rendavo.AthenaHostClient.AthenaHostClient;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobileassistant.services.AppShareService;
import com.rendavo.android.mobileassistant.services.OverlayService;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.io.InputStream;

/**
 * The user's own share page. It binds the share service and sends it frames of a web page
 * (link), of a picked image (files) or of the screen, until the share is stopped; while paused or
 * while the service holds sending back no frame is sent.
 */
public class ScreenSharePageFragment extends OptionsMenuFragment {

    public enum share_types { SHARE_LINK_ACTION, SHARE_SCREEN_ACTION, SHARE_FILES_ACTION }

    static final String SHARE_TYPE_ARG = "com.rendavo.android.mobileassistant.sharetype";
    private static final String[] DEBUG_TAGS = { "ScreenSharePageFragment", "mm.appshare.debug", "mm.debug" };
    /**
     * The request codes let onActivityResult tell the picker's result from the capture grant.
     */
    private static final int PICK_FILE_REQUEST = 4001;
    private static final int SCREEN_CAPTURE_REQUEST = 4002;
    /**
     * In milliseconds, so link and file shares send about two frames a second.
     */
    private static final int FRAME_INTERVAL = 500;

    /**
     * Static so updateRectangleDirection can reach it. It is set when the service connects and
     * cleared by stopShare.
     */
    private static AthenaHostClient s_client;

    private share_types m_type;
    private AppShareService m_service;
    private boolean m_bound;
    /**
     * Volatile so a change made on another thread is seen at the next frame check.
     */
    private volatile boolean m_paused;
    private volatile boolean m_dataBlocked;
    private WebView m_webView;
    private ImageView m_image;
    private String m_link;
    private Bitmap m_picked;
    private ThumbnailCache m_thumbnails;
    private MediaProjection m_projection;
    private VirtualDisplay m_display;
    private ImageReader m_reader;
    private final Handler m_handler = new Handler();

    private final ServiceConnection m_connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast to the local binder needs the service to run in this process.
            m_service = ((AppShareService.LocalBinder) binder).getService();
            s_client = m_service.initClient(getActivity());
            // The frame loop starts only once bound, so no frame is tried before a service exists.
            // It then reposts itself until stopShare removes it.
            m_handler.post(m_sendFrame);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // The loop keeps ticking but sends nothing while m_service is null.
            m_service = null;
        }
    };

    /**
     * Sends the shown page or image every FRAME_INTERVAL ms; the screen is sent as it changes.
     */
    private final Runnable m_sendFrame = new Runnable() {
        @Override
        public void run() {
            // Paused or blocked ticks are skipped, not queued, and the next tick sends whatever
            // the view shows then.
            if (m_service != null && !m_paused && !m_dataBlocked) {
                // A screen share sends nothing from here because its frames come from the image
                // reader.
                if (m_type == share_types.SHARE_LINK_ACTION && m_webView != null)
                    m_service.scrapeData(m_webView);
                else if (m_type == share_types.SHARE_FILES_ACTION && m_image != null && m_picked != null)
                    m_service.scrapeData(m_image);
            }
            // Reposted on every tick, sent or not, so un-pausing needs no restart.
            m_handler.postDelayed(this, FRAME_INTERVAL);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_type = share_types.valueOf(getArguments().getString(SHARE_TYPE_ARG));
        // The size passed is one eighth of the heap limit in kilobytes: with a 256 MB limit that
        // is 262144 / 8 = 32768.
        m_thumbnails = new ThumbnailCache(this, (int) (Runtime.getRuntime().maxMemory() / 1024 / 8));
        Activity activity = getActivity();
        // binding starts the share session and announces it: the screen share only once the user agrees to the capture
        if (m_type != share_types.SHARE_SCREEN_ACTION)
            bindShareService();
        if (m_type == share_types.SHARE_FILES_ACTION) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_FILE_REQUEST);
        } else if (m_type == share_types.SHARE_SCREEN_ACTION) {
            MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            startActivityForResult(manager.createScreenCaptureIntent(), SCREEN_CAPTURE_REQUEST);
        }
        Logger.defaultLogger.log(DEBUG_TAGS, "share started --> {0}", m_type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.screen_share_page, container, false);
        final EditText url = (EditText) view.findViewById(R.id.share_url);
        m_webView = (WebView) view.findViewById(R.id.share_webview);
        m_image = (ImageView) view.findViewById(R.id.share_image);
        url.setVisibility(m_type == share_types.SHARE_LINK_ACTION ? View.VISIBLE : View.GONE);
        m_webView.setVisibility(m_type == share_types.SHARE_LINK_ACTION ? View.VISIBLE : View.GONE);
        m_image.setVisibility(m_type == share_types.SHARE_FILES_ACTION ? View.VISIBLE : View.GONE);
        m_webView.setWebViewClient(new WebViewClient());
        m_webView.getSettings().setJavaScriptEnabled(true);
        url.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                String link = url.getText().toString().trim();
                m_link = link.contains("://") ? link : "http://" + link;
                m_webView.loadUrl(m_link);
                return true;
            }
        });
        // the pager recreates the page's views when it comes back into range
        if (m_link != null)
            m_webView.loadUrl(m_link);
        if (m_picked != null)
            m_image.setImageBitmap(m_picked);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker or a refused capture ends the whole share and removes this page
        // through the pager.
        if (resultCode != Activity.RESULT_OK) {
            ScreenSlidePagerFragment.stopMySession();
            return;
        }
        if (requestCode == PICK_FILE_REQUEST) {
            String key = data.getData().toString();
            // The content URI text keys the cache, so picking the same image again skips decoding.
            m_picked = m_thumbnails.get(key);
            if (m_picked == null) {
                try {
                    InputStream in = getActivity().getContentResolver().openInputStream(data.getData());
                    m_picked = BitmapFactory.decodeStream(in);
                    in.close();
                    m_thumbnails.put(key, m_picked);
                } catch (Exception e) {
                    // On a read failure m_picked stays null, so the frame loop sends nothing for a
                    // file share.
                    Logger.defaultLogger.log(DEBUG_TAGS, "picked file not read --> {0}", e.getMessage());
                }
            }
            // If the view does not exist yet, onCreateView shows m_picked when it runs.
            if (m_image != null)
                m_image.setImageBitmap(m_picked);
        } else if (requestCode == SCREEN_CAPTURE_REQUEST) {
            startScreenCapture(resultCode, data);
        }
    }

    private void bindShareService() {
        Context context = AppClass.getContext();
        m_bound = context.bindService(new Intent(context, AppShareService.class), m_connection, Context.BIND_AUTO_CREATE);
    }

    private void startScreenCapture(int resultCode, Intent data) {
        bindShareService();
        Activity activity = getActivity();
        MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
        m_projection = manager.getMediaProjection(resultCode, data);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Two full-screen RGBA buffers. acquireLatestImage skips older images, so a slow consumer
        // drops frames rather than falling behind.
        m_reader = ImageReader.newInstance(metrics.widthPixels, metrics.heightPixels, PixelFormat.RGBA_8888, 2);
        m_reader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
            @Override
            public void onImageAvailable(ImageReader reader) {
                Image image = reader.acquireLatestImage();
                if (image == null)
                    return;
                // An image not passed on is closed here at once, because with only two buffers,
                // images left open would leave the reader none to fill. isSending keeps a new
                // image from being passed while the service reports a send in progress.
                if (m_service != null && !m_paused && !m_dataBlocked && !m_service.isSending())
                    m_service.scrapeCapture(image);
                else
                    image.close();
            }
        }, m_handler);
        // Mirrors the screen into the reader's surface at the screen's size and density, and each
        // new frame calls the listener above on m_handler.
        m_display = m_projection.createVirtualDisplay("share", metrics.widthPixels, metrics.heightPixels,
                metrics.densityDpi, DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, m_reader.getSurface(), null, null);
        // the floating pause and stop buttons follow the user into other apps
        if (Settings.canDrawOverlays(activity))
            activity.startService(new Intent(activity, OverlayService.class));
    }

    /**
     * True while the share is playing, false while it is paused.
     */
    public boolean getShareStatusState() {
        return !m_paused;
    }

    void setPaused(boolean paused) {
        m_paused = paused;
    }

    void setDataBlocked(boolean blocked) {
        m_dataBlocked = blocked;
    }

    /**
     * Ends the share: no more frames, the capture released and the service session closed.
     */
    void stopShare() {
        // The loop is stopped first so no tick uses the service after it is released.
        m_handler.removeCallbacks(m_sendFrame);
        // Each capture object is checked because link and file shares never create them.
        if (m_display != null)
            m_display.release();
        if (m_reader != null)
            m_reader.close();
        if (m_projection != null)
            m_projection.stop();
        Context context = AppClass.getContext();
        // Stopping the overlay service does nothing when it was never started.
        context.stopService(new Intent(context, OverlayService.class));
        if (m_bound)
            context.unbindService(m_connection);
        // Cleared so a second call does not unbind again, which Android rejects with an exception.
        m_bound = false;
        m_service = null;
        s_client = null;
    }

    /**
     * After a rotation the shared area takes the new screen size.
     */
    public static void updateRectangleDirection(Point size) {
        // Does nothing while no share is bound. Otherwise a 1920 by 1080 size after turning to
        // landscape gives the rect 0,0,1920,1080.
        if (s_client != null)
            s_client.useSharedRect(new AppShareRect(0, 0, size.x, size.y));
    }
}
