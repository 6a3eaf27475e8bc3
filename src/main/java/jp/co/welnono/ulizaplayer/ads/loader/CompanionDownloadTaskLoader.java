/*
 * Fetches one banner URL on the loader's background thread with 30-second connect and read
 * timeouts, reading the body chunk by chunk into a ByteBuffer that grows as needed; a non-200
 * status or an IOException yields null, and the connection is disconnected on every path.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Downloads a companion banner. The buffer is filled from index 0 and left with its position after
 * the last byte; null when the download failed.
 */
public class CompanionDownloadTaskLoader extends AsyncTaskLoader<ByteBuffer> {

    private static final String TAG = CompanionDownloadTaskLoader.class.getSimpleName();
    private static final int TIMEOUT_MS = 30 * 1000;

    private final String mUrl;

    public CompanionDownloadTaskLoader(Context context, String url) {
        super(context);
        mUrl = url;
    }

    /**
     * Lets a caller match a finished result to the banner URL it asked for.
     */
    public String getUrl() {
        return mUrl;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public ByteBuffer loadInBackground() {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(mUrl).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // Starts at the announced length, but never below 64 KiB, so an unknown length (-1)
            // gives 64 KiB; e.g. 200000 gives 200000.
            ByteBuffer buffer = ByteBuffer.allocate(Math.max(con.getContentLength(), 64 * 1024));
            try (InputStream in = con.getInputStream()) {
                byte[] chunk = new byte[8192];
                int read;
                while ((read = in.read(chunk)) != -1) {
                    // When a chunk doesn't fit, the new capacity is double plus the chunk; e.g.
                    // 65536 full up to 65000 with 8192 read grows to 139264, and flip makes the
                    // old bytes readable so put copies them.
                    if (buffer.remaining() < read) {
                        ByteBuffer bigger = ByteBuffer.allocate(buffer.capacity() * 2 + read);
                        buffer.flip();
                        bigger.put(buffer);
                        buffer = bigger;
                    }
                    buffer.put(chunk, 0, read);
                }
            }
            return buffer;
        } catch (IOException e) {
            Log.d(TAG, "Companion download failed: " + mUrl, e);
            return null;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
    }
}
