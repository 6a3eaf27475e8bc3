package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the network, as the player and the downloads need it.
 */
public final class NetworkUtils {

    public static final int NETWORK_OK = 0;
    public static final int NETWORK_NOT_CONNECTED = 1001;
    /** Connected through the mobile network, which RemoteEnv does not allow. */
    public static final int NETWORK_MOBILE_NOT_ALLOWED = 1003;

    private NetworkUtils() {
    }

    public static int checkNetworkStat(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NOT_CONNECTED;
        }
        if (info.getType() == ConnectivityManager.TYPE_MOBILE && !RemoteEnv.enableDownloadWhen3G()) {
            return NETWORK_MOBILE_NOT_ALLOWED;
        }
        return NETWORK_OK;
    }
}
