package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.net.WebApiHelper;

/**
 * Holds the session id that the launch URI gave, for the web API requests and beacons.
 */
public class SessionIdManager {

    private static SessionIdManager sInstance;

    private String mSessionId;

    private SessionIdManager() {
    }

    public static synchronized SessionIdManager getInstance() {
        if (sInstance == null) {
            sInstance = new SessionIdManager();
        }
        return sInstance;
    }

    public static void setSessionId(String sessionId) {
        getInstance().mSessionId = sessionId;
    }

    public static void clear() {
        getInstance().mSessionId = null;
    }

    /**
     * The id given by the launch URI, else the session cookie of the web view.
     */
    public static String getSessionId(Context context) {
        String sid = getInstance().mSessionId;
        if (TextUtils.isEmpty(sid) && context != null) {
            sid = WebApiHelper.getCookiesFromWebkit(context);
        }
        return sid;
    }
}
