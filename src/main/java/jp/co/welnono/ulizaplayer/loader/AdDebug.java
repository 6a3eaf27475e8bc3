/*
 * Shows a message as a long Android toast, but only in debug builds; release builds show nothing.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.widget.Toast;

import jp.co.welnono.ulizaplayer.BuildConfig;

public class AdDebug {

    public static void log(final Context context, final String msg) {
        if (BuildConfig.DEBUG) {
           Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }
    }
}
