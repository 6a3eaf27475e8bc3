package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * A loader that POSTs data. acquireData does the request on the calling thread, so call it off
 * the main thread.
 */
public class HttpPostAsyncTaskLoader<T> extends AsyncTaskLoader<T> {

    private static final String TAG = HttpPostAsyncTaskLoader.class.getSimpleName();
    private static final int TIMEOUT_MS = 30 * 1000;

    public HttpPostAsyncTaskLoader(Context context) {
        super(context);
    }

    @Override
    public T loadInBackground() {
        return null;
    }

    /**
     * POSTs body to url and puts as much of the answer as fits into out, advancing its position.
     *
     * @return the HTTP status, or -1 when the request failed
     */
    public int acquireData(String url, byte[] body, ByteBuffer out) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/octet-stream");
            if (body != null) {
                con.setFixedLengthStreamingMode(body.length);
                OutputStream os = con.getOutputStream();
                os.write(body);
                os.close();
            }
            int status = con.getResponseCode();
            InputStream in = status < 400 ? con.getInputStream() : con.getErrorStream();
            if (in != null) {
                byte[] buffer = new byte[1024];
                int read;
                while ((read = in.read(buffer)) != -1 && out.hasRemaining()) {
                    out.put(buffer, 0, Math.min(read, out.remaining()));
                }
                in.close();
            }
            return status;
        } catch (IOException e) {
            Log.d(TAG, "acquireData failed: " + url, e);
            return -1;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
