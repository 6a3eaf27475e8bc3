package jp.co.welnono.ulizaplayer.media;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.SSLException;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;

/**
 * Checks with a HEAD request that the media answers before the player opens it. An https URL whose
 * SSL fails is tried again over http, and the callback hears of that fallback first. The callbacks
 * come on the main thread.
 */
public class AsyncHeadRequest extends AsyncTask<String, Void, Object[]> {

    private static final int TIMEOUT_MS = 10 * 1000;

    public interface HeadRequestCallbackInterface {
        /** The request failed: e is its exception, or null when the server answered httpStatus. */
        void onError(Exception e, int httpStatus);

        /** The media answers over http only. */
        void onFallback();

        void onLoadCompleted();
    }

    private final HeadRequestCallbackInterface mCallback;

    public AsyncHeadRequest(HeadRequestCallbackInterface callback) {
        mCallback = callback;
    }

    /** {status, exception, fell back} */
    @Override
    protected Object[] doInBackground(String... urls) {
        String url = urls[0];
        try {
            return new Object[]{head(url), null, false};
        } catch (SSLException e) {
            if (UriUtils.isUrlOverSsl(url)) {
                try {
                    return new Object[]{head(UriUtils.fallbackURL(url)), null, true};
                } catch (IOException e2) {
                    return new Object[]{-1, e2, true};
                }
            }
            return new Object[]{-1, e, false};
        } catch (IOException e) {
            return new Object[]{-1, e, false};
        }
    }

    private static int head(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        try {
            con.setRequestMethod("HEAD");
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (RemoteEnv.isCustomUserAgentEnabled()) {
                con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
            }
            return WebApiHelper.getResponseCode(con);
        } finally {
            con.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Object[] result) {
        int status = (Integer) result[0];
        Exception e = (Exception) result[1];
        if ((Boolean) result[2]) {
            mCallback.onFallback();
        }
        if (e != null || status != HttpURLConnection.HTTP_OK) {
            mCallback.onError(e, status);
        } else {
            mCallback.onLoadCompleted();
        }
    }
}
