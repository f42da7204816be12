/*
 * Shows a floating control window over other apps during screen sharing, built from the
 * sharing_overlay_container layout and pinned to the right edge of the screen. Dragging the share
 * button moves the window vertically. Its offset is saved under "overlayY" in the default shared
 * preferences, so the next onCreate restores it. A short tap on the share button shows or hides
 * the pause and stop buttons. Pause and stop call static methods on ScreenSlidePagerFragment, open
 * TabsMeetingControlActivity, remove the overlay and stop the service. Configuration changes pass
 * the real display size to ScreenSharePageFragment.
 */
package com.rendavo.android.mobileassistant.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.rendavo.android.mobileassistant.ScreenSharePageFragment;
import com.rendavo.android.mobileassistant.ScreenSlidePagerFragment;
import com.rendavo.android.mobileassistant.TabsMeetingControlActivity;
import com.rendavo.android.mobileassistant.models.AppClass;
import com.rendavo.android.mobilemeet.R;

public class OverlayService extends Service {

    /**
     * Fetched in onCreate, so the click listeners, onConfigurationChanged, onUnbind and onDestroy
     * all rely on onCreate having run first.
     */
    private WindowManager windowManager;
    private ImageButton m_shareButton;
    private ImageButton m_pauseButton;
    private ImageButton m_stopButton;
    /**
     * Root of the overlay window; the same instance is added, moved and removed through
     * windowManager.
     */
    private View m_view;

    @Override
    public void onCreate() {
        super.onCreate();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance());
        // Offset saved by the last drag, or 250 px on first run; with TOP gravity it counts down
        // from the top edge.
        int m_sharedPreferenceOverlayY = prefs.getInt("overlayY", 250);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes the root of its own window.
        m_view = inflater.inflate(R.layout.sharing_overlay_container, null);
        m_shareButton = (ImageButton) m_view.findViewById(R.id.share_overlay_button);
        m_shareButton.setColorFilter(Color.parseColor("#227DCD"));
        m_shareButton.setOnClickListener(m_shareOverlayClick);

        m_pauseButton = (ImageButton) m_view.findViewById(R.id.share_overlay_pause);
        m_pauseButton.setOnClickListener(m_pauseOverlayClick);
        m_stopButton = (ImageButton) m_view.findViewById(R.id.share_overlay_stop);
        m_stopButton.setOnClickListener(m_stopOverlayClick);

        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);

        //params
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Oreo on, the overlay uses TYPE_APPLICATION_OVERLAY; FLAG_NOT_FOCUSABLE leaves
            // key input with the app underneath.
            WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With right gravity and x fixed at 0 the window hugs the right edge; only y changes
            // afterwards.
            myParams.gravity = Gravity.TOP | Gravity.RIGHT;
            myParams.x = 0;
            myParams.y = m_sharedPreferenceOverlayY;
            windowManager.addView(m_view, myParams);

            try {
                // Returning true for the down event consumes the gesture, so the button's click
                // listener never fires by itself; the up case calls performClick to stand in for
                // it.
                m_shareButton.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                // Window and pointer positions at gesture start are the reference
                                // for every later move and for the tap test.
                                initialX = myParams.x;
                                initialY = myParams.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                // a release close to the starting position counts as a tap
                                if(betweenInclusive(myParams.y, initialY - 20, initialY + 20)) {
                                    // The test compares window positions, not finger positions: a
                                    // gesture starting at y=250 and ending at y=265 falls in
                                    // 230..270 and toggles the buttons, while one ending at y=300
                                    // does not.
                                    m_shareButton.performClick();
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                // Raw screen coordinates are used so the moving window does not
                                // shift the reference point; from initialY 250 with the touch at
                                // rawY 600 moving to 640, y becomes 290.
                                myParams.y = initialY + Math.round(event.getRawY() - initialTouchY);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("overlayY", myParams.y);
                                // Written synchronously on every move event, so the latest
                                // position is stored before the service can stop.
                                editor.commit();

                                windowManager.updateViewLayout(m_view, myParams);
                                return true;
                        }
                        // Any other action, such as a cancel, is left unhandled.
                        return false;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        //BELOW OREO
        else {
            // Before Oreo the window is TYPE_SYSTEM_ALERT; FLAG_NOT_TOUCH_MODAL and
            // FLAG_WATCH_OUTSIDE_TOUCH let touches outside the overlay reach the windows behind
            // it.
            WindowManager.LayoutParams myParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                    PixelFormat.TRANSLUCENT);
            myParams.gravity = Gravity.TOP | Gravity.RIGHT;
            myParams.x = 0;
            myParams.y = m_sharedPreferenceOverlayY;
            windowManager.addView(m_view, myParams);

            try {
                // Same drag-and-tap handling as the Oreo branch, bound to this branch's params
                // object.
                m_shareButton.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                initialX = myParams.x;
                                initialY = myParams.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                return true;
                            case MotionEvent.ACTION_UP:
                                // a release close to the starting position counts as a tap
                                if(betweenInclusive(myParams.y, initialY - 20, initialY + 20)) {
                                    m_shareButton.performClick();
                                }
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                myParams.y = initialY + Math.round(event.getRawY() - initialTouchY);
                                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppClass.getInstance());
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("overlayY", myParams.y);
                                editor.commit();

                                windowManager.updateViewLayout(m_view, myParams);
                                return true;
                        }
                        return false;
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * Shows or hides the pause and stop buttons as a pair.
     */
    public View.OnClickListener m_shareOverlayClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            // Both are shown only when both are GONE; any other mix, such as one visible and one
            // GONE, hides both.
            if(m_pauseButton.getVisibility() == View.GONE && m_stopButton.getVisibility() == View.GONE) {
                m_pauseButton.setVisibility(View.VISIBLE);
                m_stopButton.setVisibility(View.VISIBLE);
            }
            else {
                m_pauseButton.setVisibility(View.GONE);
                m_stopButton.setVisibility(View.GONE);
            }
        }
    };


    public View.OnClickListener m_pauseOverlayClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(OverlayService.this.getApplicationContext(), TabsMeetingControlActivity.class);
            // FLAG_IMMUTABLE keeps the pending intent's contents fixed once created.
            PendingIntent pendingIntent = PendingIntent.getActivity(OverlayService.this.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            try {
                // The share is paused before the activity opens; if send throws CanceledException,
                // the view removal and stopSelf are skipped and the overlay stays on screen.
                ScreenSlidePagerFragment.pauseMyShare();
                pendingIntent.send();
                windowManager.removeView(m_view);
                stopSelf();
            } catch (PendingIntent.CanceledException e) {
            }

        }
    };

    public View.OnClickListener m_stopOverlayClick = new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
            Intent intent = new Intent(OverlayService.this.getApplicationContext(), TabsMeetingControlActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(OverlayService.this.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            try {
                // Ends the session, then follows the same open, remove and stop order as pause,
                // with the same outcome if send is canceled.
                ScreenSlidePagerFragment.stopMySession();
                pendingIntent.send();
                windowManager.removeView(m_view);
                stopSelf();
            } catch (PendingIntent.CanceledException e) {
            }

        }
    };

    /**
     * Both bounds count: betweenInclusive(270, 230, 270) and betweenInclusive(230, 230, 270) are
     * true, and 271 is false.
     */
    public static boolean betweenInclusive(int number, int lower, int upper) {
        return number >= lower && number <= upper;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("OVERLAY -->> ", "Config Changed --> " + newConfig.orientation);
        Point size = new Point();
        // getRealSize gives the full display size, including areas taken by system bars, in the
        // new orientation.
        windowManager.getDefaultDisplay().getRealSize(size);
        ScreenSharePageFragment.updateRectangleDirection(size);
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binder is offered, so clients cannot call into this service.
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent){
        try{
            // Removing a view that pause, stop or an earlier call already removed throws
            // IllegalArgumentException, which is ignored.
            windowManager.removeView(m_view);
            stopSelf();
        }catch (IllegalArgumentException e){

        }
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        try {
            // The view may already be gone after pause, stop or unbind removed it.
            windowManager.removeView(m_view);
        } catch (IllegalArgumentException e) {
        }
        super.onDestroy();
    }
}
