package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.net.Uri;

/**
 * Names of PlayerProvider: its authority and the URI of its movie table.
 */
public final class PlayerContract {

    public static final String PATH_MOVIE = "movie";

    private PlayerContract() {
    }

    /**
     * The authority the manifest gives PlayerProvider: the package name plus ".provider".
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".provider";
    }

    /**
     * content://&lt;authority&gt;/movie
     */
    public static Uri getContentUri(Context context) {
        return new Uri.Builder().scheme("content").authority(getAuthority(context))
                .appendPath(PATH_MOVIE).build();
    }
}
