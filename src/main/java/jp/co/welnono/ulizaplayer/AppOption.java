package jp.co.welnono.ulizaplayer;

import android.os.Build;

/**
 * Features this build of the player offers.
 */
public final class AppOption {

    private AppOption() {
    }

    /**
     * DASH is played with a Widevine MediaDrm session, which needs API 19.
     */
    public static boolean isDashPlaybackSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    public static boolean isHlsDownloadSupported() {
        return true;
    }

    public static boolean isBackgroundPlaybackSupported() {
        return true;
    }
}
