/*
 * Shares the device screen through a native sharing client that is loaded in a static block and
 * reached from bound, same-process callers through LocalBinder. The caller first runs initClient
 * with an Activity, which configures the client, registers both listeners and starts a session;
 * the connect result comes back later through the connection listener, which then asks
 * MeetingControl to start the share. Frames come from an ImageView, a WebView or a captured Image,
 * are turned into packed 4-byte pixel arrays and are handed to the client. The shared sending flag
 * lets only one frame be outstanding: it is set when a frame is handed over and cleared by the
 * listener callbacks, bind, unbind and initClient.
 */
package com.rendavo.android.mobileassistant.services;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Shader;
import android.media.Image;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageView;

import com.rendavo.AthenaHostClient.AppShareRect;
import com.rendavo.AthenaHostClient.AthenaConnectionListener;
import com.rendavo.AthenaHostClient.AthenaHostClient;
import com.rendavo.AthenaHostClient.AthenaShareListener;
import com.rendavo.AthenaHostClient.ConnectionMode;
import com.rendavo.AthenaHostClient.ConnectionParameters;
import com.rendavo.android.mobileassistant.ScreenSlidePagerFragment;
import com.rendavo.android.mobileassistant.models.ConferenceParticipant;
import com.rendavo.android.mobileassistant.models.MeetingControl;
import com.rendavo.android.mobileassistant.models.ValidationManagerResponse;
import com.rendavo.android.mobileassistant.models.validation.ValidationManager;
import com.rendavo.android.mobileassistant.util.LoggerUtils;
import com.rendavo.android.mobilemeet.R;

import daldario.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;

public class AppShareService extends Service {

    private static final String TAG = "mm.athena.debug";
    /**
     * Null until initClient runs; every send path and onUnbind check for null, so calls made
     * before initClient do nothing.
     */
    AthenaHostClient athenaHostClient;
    Activity mActivity;
    private ByteBuffer m_buffer;
    private Bitmap m_otherBitmap;
    /**
     * Set only by a successful connect and cleared on session close, so error and usage logs carry
     * null outside a live session.
     */
    String m_sessionId;
    ConnectionParameters params;
    public Handler m_handler = new Handler();
    String m_logFileName = "AthenaClientLog.log";
    String defaultServer = new String();
    String defaultAthenaToken = new String();
    String defaultUserAgent = "AndroidUserAgent";
    /**
     * Passed as the timeout argument of AthenaHostClient.create in initClient.
     */
    int m_sendTilesTimeout = 500;
    /**
     * Size of the last ImageView scrape; both stay 0 until scrapeData(ImageView) runs, and
     * initClient reuses them for the shared rectangle only when both are positive.
     */
    int oldWidth = 0;
    int oldHeight = 0;
    private final IBinder mBinder = new AppShareService.LocalBinder();
    private final Random mGenerator = new Random();
    /**
     * True while a frame handed to the client has not been acknowledged; any frame scraped while
     * it is true is dropped rather than queued.
     */
    boolean sending = false;
    static {
        // Runs when the class is first initialized; if the native library cannot be loaded, the
        // class fails to initialize and the service cannot start.
        System.loadLibrary("AthenaHostClient_jni");
    }

    public AppShareService() {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Calls the native method once as a load check, then resets the send gate so a new binding
        // never starts blocked.
        Log.e ("MobileMeet Native ", String.valueOf(intFromJNI()));
        sending = false;
        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stops the session and detaches both listeners so no callback reaches this service after
        // unbinding; stopSelf then ends the service.
        if (athenaHostClient != null) {
            athenaHostClient.stopSession();
            athenaHostClient.unregisterConnectionListener(m_athenaConnectionListener);
            athenaHostClient.unregisterShareListener(m_athenaShareListener);
            sending = false;
        }
        stopSelf();
        return super.onUnbind(intent);
    }
    /**
     * Hands callers in the same process the service instance itself, so they call initClient and
     * the scrape methods directly.
     */
    public class LocalBinder extends Binder {
        public AppShareService getService() {
            return AppShareService.this;
        }
    }

    /**
     * Turns byte array into a bitmap and compresses it
     * @return the bitmap bytes as a JPEG
     */
    public byte[] getBitmapArray(int scrapedWidth, int scrapedHeight, byte[] pixelsArray) {
        byte[] ret = new byte[0];
        m_otherBitmap = null;
        // The pixel array must hold at least width × height × 4 bytes in ARGB_8888 layout, or
        // copyPixelsFromBuffer throws; for example 100×50 needs 20000 bytes.
        m_otherBitmap = Bitmap.createBitmap(scrapedWidth, scrapedHeight, Bitmap.Config.ARGB_8888);
        m_buffer = ByteBuffer.wrap(pixelsArray);
        m_otherBitmap.copyPixelsFromBuffer(m_buffer);

        if (m_otherBitmap != null) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Quality 100 is the highest JPEG quality setting; the result is an empty array only
            // if no bitmap was made.
            m_otherBitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            ret = bytes.toByteArray();
            try {
                bytes.flush();
                bytes.close();
                // Recycling frees the bitmap's pixel memory at once instead of waiting for garbage
                // collection; the bytes were already copied into ret.
                m_otherBitmap.recycle();
                m_otherBitmap = null;
                m_buffer.clear();
            } catch (IOException e) {

            }
        }
        return ret;
    }

    /**
     * @param w - sizeX of background
     * @param h - sizeY of background
     * @param tileTopColor - top color of tile (packed 32 bit value, see getColorFromValue)
     * @param tileBottomColor - bottom color of tile (packed 32 bit value, see getColorFromValue)
     * @return bytes as a PNG
     */
    public byte[] getBackground(int w, int h, int tileTopColor, int tileBottomColor) {
        byte[] ret;
        // A 16×16 tile is split into two 8-row halves, top half in tileTopColor and bottom half in
        // tileBottomColor.
        int tileSize = 16;
        m_otherBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvasBg = new Canvas(m_otherBitmap);
        Bitmap bm = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bm);
        int rectHeight = tileSize / 2;

        Paint p1 = new Paint();
        p1.setColor(getColorFromValue(tileTopColor));
        c.drawRect(0, 0, tileSize, rectHeight, p1);

        Paint p2 = new Paint();
        p2.setColor(getColorFromValue(tileBottomColor));
        c.drawRect(0, rectHeight, tileSize, tileSize, p2);

        Paint p3 = new Paint();
        // REPEAT in both directions repeats the tile across the whole canvas, giving horizontal
        // stripes 8 pixels tall that alternate colours; a 32×32 background gets four stripes, top
        // colour first.
        BitmapShader shader1 = new BitmapShader(bm, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        p3.setShader(shader1);
        canvasBg.drawRect(0,  0, w, h, p3);

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        m_otherBitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        ret = bytes.toByteArray();
        try {
            bytes.close();
            m_otherBitmap.recycle();
            m_otherBitmap = null;
            bm.recycle();
            c = null;

        } catch (IOException e) {

        }

        return ret;
    }

    /**
     * Converts a packed 32 bit color value (red in the highest byte, alpha in the lowest) to an int that can be used for color
     * @param colorValue - packed 32 bit color value
     * @return integer value with is a color
     */
    public int getColorFromValue(int colorValue) {
        // The input is read as RRGGBBAA, not Android's AARRGGBB; for example 0x11223344 gives red
        // 0x11, green 0x22, blue 0x33, alpha 0x44. The mask after each shift removes sign bits
        // carried down from a negative input.
        int alpha = (0xFF & colorValue);
        int red = (0xFF & (colorValue >> 24));
        int green = (0xFF & (colorValue >> 16));
        int blue = (0xFF & (colorValue >> 8));

        return Color.argb(alpha, red, green, blue);
    }

    public int getRandomNumber(){
        // Returns a value from 0 to 99 inclusive.
        return mGenerator.nextInt(100);
    }

    /**
     * @param c
     * Initialize the client and set values from participant and the session information
     */
    public AthenaHostClient initClient(Activity c) {
        ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
        File file = new File(c.getExternalFilesDir(null), m_logFileName);
        File cache = c.getCacheDir();
        this.mActivity = c;

        // The client writes its log into the app's external files directory and uses the cache
        // directory as its working directory.
        athenaHostClient = AthenaHostClient.create(cache.getAbsolutePath(), file.getAbsolutePath(),
                m_sendTilesTimeout, false, true);
        athenaHostClient.registerConnectionListener(m_athenaConnectionListener);
        athenaHostClient.registerShareListener(m_athenaShareListener);
        athenaHostClient.setPortNumbers(80, 443, 80, 443);
        athenaHostClient.setUserAgent(defaultUserAgent);
        // The conference id is set only when a local participant exists; otherwise the client
        // keeps whatever default it has.
        if (localParticipant!= null)
            athenaHostClient.setClientConferenceId(localParticipant.getPID());
        // Server and token are refreshed from the active validation only when one exists;
        // otherwise the values from an earlier call or the field initializers are used.
        ValidationManagerResponse athenaValidation = MeetingControl.getInstance().getActiveValidation();
        if (athenaValidation != null) {
            defaultAthenaToken = athenaValidation.getAthenaTokenString();
            defaultServer = athenaValidation.getAthenaServerString();
        }
        // Tiles are 1080 wide and 256 tall at 32 bits per pixel, so one full tile holds 1080 × 256
        // × 4 = 1105920 bytes.
        int tileWidth = 1080;
        int tileHeight = 256;
        athenaHostClient.setTileSize(tileWidth, tileHeight);
        athenaHostClient.setImageDepth(32);

        Point p = new Point();
        c.getWindowManager().getDefaultDisplay().getRealSize(p);
        float screenWidth = (float) p.x;
        float screenHeight  = (float)p.y;
        //Dynamic width and height
        athenaHostClient.setCanvasSize((int) screenHeight , (int) screenHeight);
        int canvasWidth = (int) screenWidth;
        int canvasHeight = (int) screenHeight;

        // Reuse the size of the last scraped view if there was one
        if (oldWidth>0 && oldHeight>0) {
            canvasHeight = oldHeight;
            canvasWidth = oldWidth;
        }

        // The shared rectangle starts at the origin and spans the real screen size, or the last
        // ImageView size once one has been scraped.
        AppShareRect rect = new AppShareRect(0, 0, canvasWidth, canvasHeight);
        athenaHostClient.useSharedRect(rect);
        Log.i("mm.athena.debug", "Init Client Rectangle --> "+rect.toString());
        // Sharing is turned on and the send gate cleared before the session starts, so the first
        // frame after connecting is not dropped.
        athenaHostClient.setSharingStatus(true);
        sending = false;
        // The CA file must exist on disk before the connection parameters are built, because only
        // its path is passed to the client.
        String rootCAPath = processAndGetCAFilePath(c);


        params =  new ConnectionParameters(defaultServer, ConnectionMode.HTTP, true, defaultAthenaToken, 30000, 10000,
                30001, 10001, rootCAPath);
        // Connecting is asynchronous; success or failure arrives in sessionConnectResult, so
        // callers should not expect a session id when this returns.
        athenaHostClient.startSession(params);

        return athenaHostClient;
    }

    /**
     * Because the Root Cert must be processed on the file system, we do it here and return the file path of the .pem file
     */
    public String processAndGetCAFilePath(Context mContext) {
        String path = "";
        // Returns the empty path when there is no context, and ConnectionParameters then receives
        // that empty path.
        if (mContext == null) {
            return path;
        }
        InputStream inputStream = null;
        File file = new File(mContext.getFilesDir(), "rootcert.pem");
        // The certificate is copied from the raw resource only on first use; later calls return
        // the existing file's path without touching the resource.
        if (!file.exists()) {
            /*Read the file from resources into the data directory of the app so it can be accessed by Athena.
              This is to copy it over the application memory so the path can be read from the file system*/
            inputStream = mContext.getResources().openRawResource(R.raw.rootcert);
        } else {
            path = file.getAbsolutePath();
        }
        if (path.isEmpty()) {
            if (inputStream != null) {
                try {
                    int nextData = 0;
                    FileOutputStream fout = mContext.openFileOutput("rootcert.pem", Context.MODE_PRIVATE);
                    byte[] buffer = new byte[1024];
                    // Copies in 1 KB chunks until read returns -1 at end of stream.
                    while( (nextData = inputStream.read( buffer )) > 0 ) {
                        fout.write(buffer, 0, nextData);
                    }
                    fout.close();
                    inputStream.close();
                    return file.getAbsolutePath();
                } catch (Exception e) {
                    e.printStackTrace();
                    // Deletes a partly written file so the next call copies again instead of
                    // returning a broken file; this call then returns the empty path.
                    file.delete();
                }
            }
        }

        return path;
    }

    public boolean isSending(){
        return sending;
    }

    /**
     * This is what is reading off the View into the set of bytes for AthenaHostClient
     */
    public void scrapeData(ImageView yourView) {
        int canvasWidth = 0;
        int canvasHeight = 0;
        //Dynamic width and height
        byte[] pixels = imageToBytes(yourView);
        // The size is read after the drawing cache is built; width and height are passed to the
        // client in height-then-width order, the same order the other send paths use.
        canvasWidth = yourView.getWidth();
        canvasHeight = yourView.getHeight();
        // The size is remembered even when the frame itself is dropped because a send is
        // outstanding.
        oldWidth = canvasWidth;
        oldHeight = canvasHeight;
        // The flag is checked and set in one step here, so a later scrape is ignored until a
        // listener callback clears it.
        if (athenaHostClient != null && !sending) {
            sending = true;
            athenaHostClient.handleScrapedImageData(pixels, canvasHeight, canvasWidth);
        }
    }

    /**
     * Takes an ImageView and puts it into 32 bit RGBa for AthenaHostClient
     * @param yourView
     * @return bytes of data view as bytes
     */
    public byte[] imageToBytes(ImageView yourView) {
        byte[] ret = new byte[0];

        // Forces a drawing-cache render; the copy is made before the cache is destroyed, so the
        // returned bytes stay valid afterwards.
        yourView.buildDrawingCache(true);
        if (yourView.getDrawingCache(true) != null) {
            Bitmap bitmap = yourView.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, true);
            yourView.destroyDrawingCache();
            if (bitmap != null) {
                // The buffer is sized from the bitmap's row bytes times its height, so any row
                // padding in the copied bitmap is included in the returned array.
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes()*bitmap.getHeight());
                bitmap.copyPixelsToBuffer(buffer);
                ret = buffer.array();
                bitmap.recycle();
                buffer.clear();
            }
        }
        return ret;
    }

    public void scrapeCapture(Image image) {
        captureToBytes(image);
    }

    public void captureToBytes(Image image) {
        byte[] ret = new byte[0];

        if (image != null) {
            Logger.defaultLogger.log(TAG, "in captureToBytes --> Parsing Image");
            Image.Plane[] planes = image.getPlanes();
            int pWidth = image.getWidth();
            int pHeight = image.getHeight();
            // Pixel stride and row stride come from the first plane only, so the copy reads a
            // single interleaved pixel plane.
            int pixelStride = planes[0].getPixelStride();
            int rowStride = planes[0].getRowStride();
            // Bytes at the end of each row beyond the visible pixels; for a width of 1080, a pixel
            // stride of 4 and a row stride of 4352, the padding is 4352 − 4320 = 32 bytes per row.
            int rowPadding = rowStride - pixelStride * pWidth;
            ByteBuffer buffer = planes[0].getBuffer();
            ByteBuffer buffer2 = null;
            try {
                // Sized to the source capacity, which includes the row padding, so packed output
                // always fits; any space left over stays zero at the end of the array.
                buffer2 = ByteBuffer.allocate(buffer.capacity());
                //Create the byte array for Athena, dropping the row padding
                int offset = 0;
                // Copies four bytes per pixel in their source order and jumps over the row padding
                // after each row, so the output holds rows with no gaps between them.
                for (int i = 0; i < pHeight; ++i) {
                    for (int j = 0; j < pWidth; ++j) {
                        int r = buffer.get(offset) & 0xff;
                        int g = buffer.get(offset + 1) & 0xff;
                        int b = buffer.get(offset + 2) & 0xff;
                        int a = buffer.get(offset + 3) & 0xff;
                        buffer2.put((byte)(r & 0xff));
                        buffer2.put((byte)(g & 0xff));
                        buffer2.put((byte)(b & 0xff));
                        buffer2.put((byte)(a & 0xff));
                        offset += pixelStride;
                    }
                    offset += rowPadding;
                }
                ret = buffer2.array();
                // The image is closed only after all pixels have been copied, because the plane
                // buffers belong to the image.
                image.close();
                buffer.clear();
                buffer2.clear();

                // Same single-outstanding-frame gate as the view scrapers; the converted frame is
                // dropped while a send is pending.
                if (athenaHostClient != null && !sending) {
                    sending = true;
                    athenaHostClient.handleScrapedImageData(ret, pHeight, pWidth);
                    Logger.defaultLogger.log(TAG,"in captureToBytes --> sent");
                }
                Logger.defaultLogger.log(TAG,"in captureToBytes --> End Parsing");
            } catch (Exception e) {
                Logger.defaultLogger.log(TAG,"in captureToBytes --> Exception {0}", e.getLocalizedMessage());
                logAppShareError(e.getLocalizedMessage());
            }
        }
    }

    /**
     * This is what is reading off the WebView into the set of bytes for AthenaHostClient
     */
    public void scrapeData(WebView yourView) {
        int canvasWidth = yourView.getWidth();
        int canvasHeight = yourView.getHeight();
        // A WebView that has not been laid out yet reports zero size and is skipped entirely, with
        // no pixel copy.
        if (canvasWidth > 0 && canvasHeight > 0) {
            byte[] pixels = pictureToBytes(yourView);
            if (athenaHostClient != null && !sending) {
                sending = true;
                athenaHostClient.handleScrapedImageData(pixels, canvasHeight, canvasWidth);
            }
        }
    }

    /**
     * Takes a WebView and puts it into 32 bit RGBa for AthenaHostClient
     * @param yourView
     * @return bytes of data view as bytes
     */
    public byte[] pictureToBytes(WebView yourView) {
        // Works the same way as imageToBytes, but on a WebView.
        byte[] ret = new byte[0];

        yourView.buildDrawingCache(true);
        if (yourView.getDrawingCache(true) != null) {
            Bitmap bitmap = yourView.getDrawingCache(true).copy(Bitmap.Config.ARGB_8888, true);
            yourView.destroyDrawingCache();
            if (bitmap != null) {
                ByteBuffer buffer = ByteBuffer.allocate(bitmap.getRowBytes()*bitmap.getHeight());
                bitmap.copyPixelsToBuffer(buffer);
                ret = buffer.array();
                bitmap.recycle();
                buffer.clear();
            }
        }
        return ret;
    }

    public void saveImage(Bitmap bitmaps)
    {
        FileOutputStream fout = null;
        String filepath = String.valueOf(new Date().getTime()) ;
        // Writes a PNG named with the current time in milliseconds into the Activity's files
        // directory; mActivity is set only by initClient, so that call must come first.
        File file = new File(mActivity.getFilesDir().getAbsolutePath(), filepath+".png");
        try {
            fout = new FileOutputStream(file);
            if(fout!=null){
                bitmaps.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.close();
            }
        }
        catch (Exception e) {
            System.out.println("-----error--"+e);
        }
    }

    /**
     * Receives session events from the native client; the connect result and session close tie the
     * share into MeetingControl and the usage logs.
     */
    AthenaConnectionListener m_athenaConnectionListener = new AthenaConnectionListener() {
        //Called with the result of the asynchronous session connect
        @Override
        public void sessionConnectResult(int result, String clientSessionId, String mSessionId) {
            Log.i(TAG,"result --> " + String.valueOf(result) +" ClientSessionID --> "+ clientSessionId +" SessionID --> "+mSessionId);
            // A non-negative result means the session connected; a negative result is only
            // reported as an error and nothing else changes.
            if (result >= 0) {
                m_sessionId = mSessionId;
                Logger.defaultLogger.log(TAG, "SESSION ID --> "+m_sessionId);
                ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                ValidationManagerResponse athenaValidation = ValidationManager.getInstance().getLastValidationResponse();
                String roomID = MeetingControl.getInstance().getParticipantManager().getMainRoom().getRoomID();
                MeetingControl.getInstance().requestStartAppShare(mSessionId, 4, 0, roomID, localParticipant.getPID(),
                        athenaValidation.getAthenaTokenString(), localParticipant.getName().toString(),
                        athenaValidation.getAthenaServerString());
                // Clears the gate once the share request is issued, so the next scrape goes out on
                // the new session.
                sending = false;
                logAppShareUsage("AppshareStart");
            } else {
                logAppShareError(String.valueOf(result));
            }
        }
        @Override
        public void sessionClosed(boolean isRejoining) {
            String strLog = "sessionClosed isRejoining --> " + isRejoining;
            Logger.defaultLogger.log(TAG, strLog);
            if (MeetingControl.getInstance().getParticipantManager().getMainRoom() != null) {
                ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
                String roomID = MeetingControl.getInstance().getParticipantManager().getMainRoom().getRoomID();
                // Tells MeetingControl the share has ended, using session id "0" and empty token,
                // name and server.
                MeetingControl.getInstance().requestStartAppShare("0", 0, 0, roomID, localParticipant.getPID(),
                        new String(), new String(), new String());
                // The leave usage log is written before m_sessionId is cleared below, so it still
                // carries the id of the session that closed.
                logAppShareUsage("AppshareLeave");
            }
            if (athenaHostClient != null) {
                // Sharing is switched off in the client, but the client is not stopped; a new
                // startSession can reuse it.
                athenaHostClient.setSharingStatus(false);
            }
            m_sessionId = null;
        }

        @Override
        public void participantJoined(String participantId) {
        }
        @Override
        public void participantLeft(String participantId) {

        }
        @Override
        public void participantIsActiveController(String participantId, boolean isActive) {

        }
        @Override
        public void participantNameChange(String participantId, String name) {

        }
        @Override
        public void participantConfIdUpdate(String participantId, String confId) {

        }
        @Override
        public void propertyUpdated(String name, String value) {
        }
        @Override
        public void sendOfDataBlocked(boolean blocked) {
            String strLog = "SendOfDataBlocked --> " + blocked;
            // The blocked state is forwarded to the pager fragment so the UI side can react.
            ScreenSlidePagerFragment.setDataBlocked(blocked);
            Logger.defaultLogger.log(TAG, strLog);
            Logger.defaultLogger.log(TAG, "pausing share to catch up --> " +blocked);
            // The gate is cleared whether sending became blocked or unblocked; only the blocked
            // case is logged as a restart.
            sending = false;
            if (blocked) {
                logAppShareUsage("AppshareRestart");
            }
        }

        @Override
        public void archiveStatusChange(int status, int detail) {
            //not implemented
        }

        @Override
        public void clientCommunicationError(int errorCode) {
            String strLog = "clientCommunicationError --> " + errorCode;
            Logger.defaultLogger.log(TAG, strLog);
            logAppShareError(String.valueOf(errorCode));
        }

        @Override
        public void onConnectionEvent(int eventType, int eventValue) {
            //not implemented
        }
    };

    /**
     * Receives the client's tile progress; its callbacks are what reopen the send gate after each
     * frame.
     */
    AthenaShareListener m_athenaShareListener = new AthenaShareListener() {

        /**
         * Reports the tiles that changed; an empty list allows the next scrape to be sent.
         * @param tiles
         * Integer array of tile ids that changed
         * @param totalTileCount
         * Total number of tiles in the image
         */
        public void tilesChanged(ArrayList<Integer> tiles, int totalTileCount) {
            String strLog = "tilesChanged --> " + tiles.size();

            // An empty change list means the frame produced no tiles to send, so the gate is
            // opened at once rather than waiting for tilesSent.
            if (tiles.size() == 0) {
                sending = false;
            }
            Logger.defaultLogger.log(TAG, strLog);
        }

        /**
         * Called when tiles have been sent; allows the next scrape to be sent.
         */
        public void tilesSent(){
            String strLog = "tilesSent";
            Logger.defaultLogger.log(TAG, strLog);
            // Frame fully sent, so the next scrape can be handed to the client.
            sending = false;
        }

        public void resetAppShareState() {}

        public void keyEventReceived(int keyCode, boolean pressed, int modifiers) {}

        public void mouseEventReceived(int x, int y, int button, int eventType) {}
    };

    /**
     * Log error on current app share session
     * @param errorMessage
     */
    public void logAppShareError(String errorMessage){
        // Logs only while a main room exists; otherwise the error is silently dropped. The session
        // id is null before a connect succeeds and after close.
        if (MeetingControl.getInstance().getParticipantManager().getMainRoom() != null) {
            ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            ValidationManagerResponse athenaValidation = ValidationManager.getInstance().getLastValidationResponse();

            LoggerUtils.logAppshareError("AppshareError", localParticipant.getPID(), m_sessionId,
                    athenaValidation.getServerTargetName(), athenaValidation.getAthenaServerString(),
                    athenaValidation.getSessionIdString(), errorMessage);
        }
    }
    
    /**
     * Log usage on current app share session
     * @param type
     *           AppshareStart - Starting app share
     *           AppshareRestart - Sending of data was blocked
     *           AppshareLeave - The app share session was closed
     */
    public void logAppShareUsage(String type) {
        // Same main-room condition as error logging; the usage type string is passed through
        // unchanged.
        if (MeetingControl.getInstance().getParticipantManager().getMainRoom() != null) {
            ConferenceParticipant localParticipant = MeetingControl.getInstance().getParticipantManager().getLocalParticipant();
            ValidationManagerResponse athenaValidation = ValidationManager.getInstance().getLastValidationResponse();
            LoggerUtils.logAppshareUsage(type, localParticipant.getPID(), m_sessionId,
                    athenaValidation.getServerTargetName(), athenaValidation.getAthenaServerString(),
                    athenaValidation.getSessionIdString());
        }
    }

    public int getInt() {
        return 42;
    }

    /**
     * Implemented in the native library loaded by the static block; onBind calls it once and logs
     * the result.
     */
    public native int intFromJNI();
}
