/*
 * Wraps an OrientationEventListener. Once enabled, it compares each sensor reading with the
 * activity's requested orientation. When the device is physically held the way a forced
 * sensor-portrait or sensor-landscape request asks, it clears the request to UNSPECIFIED and stops
 * listening. enableIfNecessary does nothing until setActivity has been called, and release stops
 * the listener and drops the activity.
 */
package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.OrientationEventListener;

/**
 * After the player forces an orientation, waits until the device is held that way, then gives
 * the rotation back to the sensor.
 */
public class OrientationResetHandler {

    private final OrientationEventListener mListener;
    private Activity mActivity;

    public OrientationResetHandler(Context context) {
        mListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (mActivity == null || degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                int requested = mActivity.getRequestedOrientation();
                // A reading within 30 degrees of 0 or 180 counts as portrait, and within 30 of 90
                // or 270 as landscape. Readings in the bands between, such as 45, match neither,
                // so nothing changes until the device settles.
                boolean portrait = degrees < 30 || degrees > 330 || (degrees > 150 && degrees < 210);
                boolean landscape = (degrees > 60 && degrees < 120) || (degrees > 240 && degrees < 300);
                if ((requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && portrait)
                        || (requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && landscape)) {
                    // Disabling inside the callback makes the reset one-shot, so enableIfNecessary
                    // must be called again after the next forced orientation.
                    mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                    disable();
                }
            }
        };
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /** Starts watching while an orientation is forced. */
    public void enableIfNecessary() {
        if (mActivity == null) {
            return;
        }
        int requested = mActivity.getRequestedOrientation();
        if ((requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE) && mListener.canDetectOrientation()) {
            mListener.enable();
        }
    }

    public void disable() {
        mListener.disable();
    }

    public void release() {
        disable();
        mActivity = null;
    }
}
