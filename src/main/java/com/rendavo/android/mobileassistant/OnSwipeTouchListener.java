/*
 * Sorts flings into four swipe directions and calls a matching empty hook that subclasses
 * override. The nested listener compares the gesture's total movement and speed on each axis and
 * picks one direction or none. The detector is public so code holding this listener can pass touch
 * events to it.
 */
package com.rendavo.android.mobileassistant;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class OnSwipeTouchListener implements View.OnTouchListener {

    public final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context ctx){
        gestureDetector = new GestureDetector(ctx, new GestureListener());
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) { 
    	// Returning false leaves the touch event unconsumed, so the view's own handling still
    	// runs.
    	return false; 
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Minimum travel along the chosen axis, in pixels, for a fling to count as a swipe.
         */
        private static final int SWIPE_THRESHOLD = 100;
        private static final int SWIPE_VELOCITY_THRESHOLD = 500;

        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true for the down event lets the detector go on to report the fling that
            // follows.
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // The axis with the larger movement wins; a fling of 150 px across and 40 px down
                // is tested only as a horizontal swipe.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                	//left or right swipe
                    if (Math.abs(diffX) > SWIPE_THRESHOLD && Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                        // Positive movement means the finger moved right (or down in the vertical
                        // branch); for example 150 px at 800 px/s calls onSwipeRight, while 150 px
                        // at 300 px/s calls nothing.
                        if (diffX > 0) {
                            onSwipeRight();
                        } 
                        else {
                            onSwipeLeft();
                        }
                    }
                }
                else if (Math.abs(diffY) > SWIPE_THRESHOLD && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                	//top or bottom swipe
                    if (diffY > 0) {
                        onSwipeBottom();
                    } else {
                        onSwipeTop();
                    }
                }
                // Any fling that gets here without an exception is reported as handled, even when
                // it was too short or too slow for a hook.
                result = true;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return result;
        }
    }

    public void onSwipeRight() {
    }

    public void onSwipeLeft() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

}
