/*
 * Parses hex colour strings from the remote environment into ARGB ints, falling back to a default
 * when the key is empty or the text is not hex.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * Colours the remote environment sets, written as "0xAARRGGBB" or "#RRGGBB".
 */
public final class ColorUtil {

    private ColorUtil() {
    }

    /**
     * The colour of that RemoteEnv key, or defaultColor when it is absent or unreadable.
     */
    public static int getColor(String key, int defaultColor) {
        String value = RemoteEnv.getString(key);
        if (TextUtils.isEmpty(value)) {
            return defaultColor;
        }
        try {
            String hex = value.trim();
            if (hex.startsWith("#")) {
                hex = hex.substring(1);
            } else if (hex.startsWith("0x") || hex.startsWith("0X")) {
                hex = hex.substring(2);
            }
            // Six or fewer hex digits get full opacity, so "#FF0000" becomes 0xFFFF0000. Eight
            // digits keep their own alpha, and the cast to int keeps the low 32 bits.
            long color = Long.parseLong(hex, 16);
            if (hex.length() <= 6) {
                color |= 0xff000000L;
            }
            return (int) color;
        } catch (NumberFormatException e) {
            return defaultColor;
        }
    }

    public static int getApplicationTextThemeColor(Context context) {
        // The app's resource colour is the fallback when RemoteEnv sets none.
        return getColor(RemoteEnv.APPLICATION_TEXT_THEME_COLOR,
                ContextCompat.getColor(context, R.color.application_text_theme));
    }
}
