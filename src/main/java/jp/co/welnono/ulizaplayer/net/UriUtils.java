package jp.co.welnono.ulizaplayer.net;

import android.net.Uri;
import android.text.TextUtils;

public class UriUtils {

    /**
     * Verify that the URI is using the SSL (https) protocol.
     * @param url The URI to verify.
     * @return boolean true if the URI is over SSL else false
     * @throws IllegalArgumentException The URI is null
     */
    public static boolean isUrlOverSsl(String url) {
        return isUrlOverSsl(Uri.parse(url));
    }

    /**
     * Verify that the URI is using the SSL (https) protocol.
     * @param uri The URI to verify.
     * @return boolean true if the URI is over SSL else false
     * @throws IllegalArgumentException The URI is null
     */
    public static boolean isUrlOverSsl(Uri uri) {

        if (uri == null) {
            throw new IllegalArgumentException();
        }

        final String scheme = uri.getScheme();

        if (!TextUtils.isEmpty(scheme) && "https".equals(scheme)) {
            return true;

        } else {
            return false;
        }
    }

    /**
     * When the protocol of the received URL is https, replace with http
     * If it is other than https, it will be returned as it is
     * @param url Url that seems to have https
     * @return http URL
     */
    public static String fallbackURL(String url) {
        if (!UriUtils.isUrlOverSsl(url)) {
            return url;
        }
        Uri uri = Uri.parse(url);
        if ("https".equals(uri.getScheme())) {
            return uri.buildUpon().scheme("http").build().toString();
        } else {
            return url;
        }
    }

}
