/*
 * Classifies the device as a television or a normal device from the current mode type reported by
 * the UiModeManager system service.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.app.UiModeManager;
import android.content.Context;
import android.content.res.Configuration;

/**
 * What kind of device the app runs on.
 */
public final class UiManagerHelper {

    public enum UiMode {
        NORMAL,
        TELEVISION,
    }

    private UiManagerHelper() {
    }

    public static UiMode getUiMode(Context context) {
        UiModeManager manager = (UiModeManager) context.getSystemService(Context.UI_MODE_SERVICE);
        // If the service is unavailable, the device counts as normal.
        if (manager != null && manager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION) {
            return UiMode.TELEVISION;
        }
        return UiMode.NORMAL;
    }

    public static boolean isAndroidTv(Context context) {
        return getUiMode(context) == UiMode.TELEVISION;
    }
}
