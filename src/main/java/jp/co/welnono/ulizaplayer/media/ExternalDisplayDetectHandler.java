/*
 * Reports external displays in two ways. While monitoring, a DisplayManager listener calls the
 * listener for each newly added non-default display. The is…Connected queries scan the current
 * presentation-category displays on demand. The kind of each display comes from typeOf, which
 * falls back to KIND_UNKNOWN.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;

import java.lang.reflect.Method;

/**
 * Watches the displays for an external one: HDMI, Wi-Fi Display (Miracast) or another kind, and
 * tells the listener when one appears.
 */
public class ExternalDisplayDetectHandler {

    /** Display types, as Display.getType gives them. */
    public static final int KIND_UNKNOWN = 0;
    public static final int KIND_HDMI = 2;
    public static final int KIND_WIFI = 3;

    public interface ExternalDisplayDetectListener {
        void onExternalDisplayDetected(int kind);
    }

    private final DisplayManager mDisplayManager;
    private ExternalDisplayDetectListener mListener;
    private boolean mMonitoring;

    public ExternalDisplayDetectHandler(Context context) {
        mDisplayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
    }

    public void setListener(ExternalDisplayDetectListener listener) {
        mListener = listener;
    }

    /**
     * Only additions are reported; removals and changes are ignored. mListener is read on each
     * callback, so setListener works even after monitoring has started.
     */
    private final DisplayManager.DisplayListener mDisplayListener = new DisplayManager.DisplayListener() {
        @Override
        public void onDisplayAdded(int displayId) {
            Display display = mDisplayManager.getDisplay(displayId);
            // The default display is skipped. A display already gone when looked up comes back
            // null and is skipped too.
            if (display != null && display.getDisplayId() != Display.DEFAULT_DISPLAY && mListener != null) {
                mListener.onExternalDisplayDetected(typeOf(display));
            }
        }

        @Override
        public void onDisplayRemoved(int displayId) {
        }

        @Override
        public void onDisplayChanged(int displayId) {
        }
    };

    public void startMonitoring() {
        if (!mMonitoring) {
            // Callbacks are posted to the main looper whatever thread starts monitoring. The flag
            // keeps a repeated start from registering twice, and a stop without a start does
            // nothing.
            mDisplayManager.registerDisplayListener(mDisplayListener, new Handler(Looper.getMainLooper()));
            mMonitoring = true;
        }
    }

    public void stopMonitoring() {
        if (mMonitoring) {
            mDisplayManager.unregisterDisplayListener(mDisplayListener);
            mMonitoring = false;
        }
    }

    public boolean isHdmiConnected() {
        return isConnected(KIND_HDMI);
    }

    public boolean isWfdConnected() {
        return isConnected(KIND_WIFI);
    }

    public boolean isUnknownConnected() {
        // Counts any presentation display whose kind is neither HDMI nor Wi-Fi, including one
        // whose type could not be read.
        for (Display display : mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            int type = typeOf(display);
            if (type != KIND_HDMI && type != KIND_WIFI) {
                return true;
            }
        }
        return false;
    }

    private boolean isConnected(int kind) {
        // Returns true at the first presentation display of the wanted kind, and false when there
        // are none.
        for (Display display : mDisplayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)) {
            if (typeOf(display) == kind) {
                return true;
            }
        }
        return false;
    }

    /** Display.getType is not in the public API, so it is asked by reflection. */
    private static int typeOf(Display display) {
        try {
            // Any failure, such as a missing method or a null or non-Integer result, gives
            // KIND_UNKNOWN instead of an exception.
            Method getType = Display.class.getMethod("getType");
            return (Integer) getType.invoke(display);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return KIND_UNKNOWN;
        }
    }
}
