/*
 * Receives the callbacks of an Android GestureDetector and forwards them to one listener. A fling
 * is reported as a left or right swipe only when it is long, fast and mostly horizontal. Returning
 * true from onDown lets the detector go on to report the later taps, flings and long presses. With
 * no listener set, the callbacks only return.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Turns the touches on the video into the player's gestures: horizontal flings, taps, double taps
 * and long presses.
 */
public class MovieGestureHandler extends GestureDetector.SimpleOnGestureListener {

    /**
     * Distance is in pixels along x, and speed is in pixels per second; a 100 px swipe fails
     * however fast it is.
     */
    private static final int FLING_MIN_DISTANCE = 120;
    private static final int FLING_MIN_VELOCITY = 200;

    public interface OnGestureDetectedListener {
        void onFlingRightToLeft();

        void onFlingLeftToRight();

        void onSingleTap();

        void onDoubleTap(MotionEvent e);

        void onLongPress();

        /** A single tap, not the start of a double tap; e may be null. */
        void onSingleTapConfirmed(MotionEvent e);
    }

    private OnGestureDetectedListener mListener;

    public void setGestureDetectedListener(OnGestureDetectedListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (mListener == null || e1 == null || e2 == null) {
            return false;
        }
        float dx = e2.getX() - e1.getX();
        // The horizontal move must also be at least as large as the vertical one: dx 150 with dy
        // 200 counts as vertical and is not reported.
        if (Math.abs(dx) < FLING_MIN_DISTANCE || Math.abs(velocityX) < FLING_MIN_VELOCITY
                || Math.abs(dx) < Math.abs(e2.getY() - e1.getY())) {
            return false;
        }
        // Negative dx means the finger ended to the left of where it started.
        if (dx < 0) {
            mListener.onFlingRightToLeft();
        } else {
            mListener.onFlingLeftToRight();
        }
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (mListener != null) {
            mListener.onSingleTap();
        }
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (mListener != null) {
            mListener.onSingleTapConfirmed(e);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mListener != null) {
            mListener.onDoubleTap(e);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mListener != null) {
            mListener.onLongPress();
        }
    }
}
