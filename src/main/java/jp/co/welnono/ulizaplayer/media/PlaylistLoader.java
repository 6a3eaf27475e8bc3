/*
 * Loads a playlist on a loader background thread: it accepts only http or https URLs, sends a GET
 * with 30-second connect and read timeouts, reads the body into a growing ByteBuffer, and parses
 * it as a JSON array whose first object holds a "videos" array. That array becomes a
 * VariantPlaylist, sorted with IndexComparator and checked for a first index and duplicate
 * indexes, and the outcome is reported through Result as one of the error codes. Cancellation is a
 * volatile flag set by cancelLoadInBackground, checked per read chunk and again before parsing,
 * and cleared by onCanceled and onReset.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.Collections;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlaylistLoader extends AsyncTaskLoader<PlaylistLoader.Result> {

    private static final String TAG = PlaylistLoader.class.getSimpleName();

    private static final int CONNECT_TIMEOUT_MILLIS = 30 * 1000;
    private static final int READ_TIMEOUT_MILLIS = 30 * 1000;
    /**
     * Starting capacity of the response buffer; loadPlaylistData grows it in 1024-byte steps when
     * a chunk does not fit.
     */
    private static final int INITIAL_BUFF_LENGTH = 10 * 1024;

    // Error code
    public static final int NO_ERROR = 0;
    public static final int ERROR_UNAUTHORIZED = 1;
    public static final int ERROR_LOADING_FAILED = 2;
    public static final int ERROR_REQUEST_TIMEOUT = 3;
    public static final int ERROR_INVALID_DATA = 4;
    public static final int ERROR_EMPTY_DATA = 5;
    /**
     * Also the outcome for an empty or non-http(s) URL, for an IOException other than a refused
     * connection or timeout, and for a load cancelled during or after download, because
     * loadPlaylist starts from this value.
     */
    public static final int ERROR_UNKNOWN = Integer.MIN_VALUE;


    private final String mUrl;
    /**
     * Written by the thread that cancels and read on the background thread, hence volatile.
     */
    private volatile boolean mCancelled = false;

    /**
     * result which returned to the client
     */
    public static class Result {
        /**
         * -1 only until loadPlaylist overwrites it; playlist is non-null only together with
         * NO_ERROR.
         */
        public int loaderError = -1;
        public VariantPlaylist playlist = null;
    }

    /**
     * constructor
     * @param context context
     * @param url url of playlist
     */
    public PlaylistLoader(final Context context, final String url) {
        super(context);

        mUrl = url;
    }

    @Override
    public Result loadInBackground() {
        Log.enter(TAG, "loadInBackground", null);

        return loadPlaylist(mUrl);
    }

    /**
     * load playlist
     */
    private Result loadPlaylist(String urlString) {
        Log.enter(TAG, "loadPlaylist", "urlString=" + urlString);

        final Result result = new Result();
        result.loaderError = ERROR_UNKNOWN;

        ByteBuffer buff ;
        URL url = null;

        // check validation of url
        if (TextUtils.isEmpty(urlString)) {
            Log.d(TAG, "url is empty");
        } else {
            try {
                url = new URL(urlString);
                if (null == url) {
                    Log.d(TAG, "uri is null");
                }

                if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
                    Log.d(TAG, "unsupported scheme: url=" + url);
                    url = null;
                }
            } catch (MalformedURLException e) {
                Log.d(TAG, "Failed to parse URL : " + urlString, e);
                url = null;
            }
        }

        // fetch playlist
        if (null != url) {
            HttpURLConnection urlConnection = null;

            try {
                // open connection
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
                urlConnection.setReadTimeout(READ_TIMEOUT_MILLIS);
                urlConnection.setUseCaches(false);

                // The custom User-Agent is set only when RemoteEnv enables it; otherwise the
                // connection's default header is sent.
                if (RemoteEnv.isCustomUserAgentEnabled()) {
                    urlConnection.setRequestProperty("User-Agent", Util.makeUserAgent(null));
                }

                urlConnection.connect();

                // fetch data from server
                int code = WebApiHelper.getResponseCode(urlConnection);
                // Only 200 reads the body; 401 maps to ERROR_UNAUTHORIZED and any other status to
                // ERROR_LOADING_FAILED without reading it.
                if (code == HttpURLConnection.HTTP_OK) {
                    dumpHttpResponseHeaders(urlConnection);
                    buff = loadPlaylistData(urlConnection);
                } else if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    result.loaderError = ERROR_UNAUTHORIZED;
                    return result;
                } else {
                    result.loaderError = ERROR_LOADING_FAILED;
                    return result;
                }
            } catch (ConnectException e) {
                // A refused https connection is not retried over plain http.
                result.loaderError = ERROR_LOADING_FAILED;
                return result;
            } catch (SocketTimeoutException e) {
                // This catch and the ConnectException one come before IOException because both are
                // its subclasses; a timeout while connecting or reading maps to
                // ERROR_REQUEST_TIMEOUT.
                Log.d(TAG, "Read timeout", e);
                result.loaderError = ERROR_REQUEST_TIMEOUT;
                return result;
            } catch (IOException e) {
                Log.d(TAG, "Unexpected exception caught", e);
                return result;
            } finally {
                // Runs on every exit from the try, the early returns included, so the connection
                // is disconnected for each outcome.
                if (null != urlConnection) {
                    urlConnection.disconnect();
                }
            }

            // Checked again because cancellation can arrive after the last read; the result then
            // keeps ERROR_UNKNOWN and nothing is parsed.
            if (!isCancelled()) {
                // position() is the number of bytes written, so a 200 response with an empty body
                // gives ERROR_EMPTY_DATA.
                if (null == buff || buff.position() == 0) {
                    Log.d(TAG, "No data was downloaded");
                    result.loaderError = ERROR_EMPTY_DATA;
                } else {
                    try {
                        // parse JSON
                        final String jsonString = new String(buff.array(), 0, buff.position());
                        final JSONArray jsonArray = new JSONArray(jsonString);

                        // to get "videos" key in the json data
                        final JSONObject json = jsonArray.getJSONObject(0);
                        final String jsonData = json.getJSONArray("videos").toString();

                        final VariantPlaylist playlist = VariantPlaylist.buildFromJson(jsonData);

                        if (playlist != null) {
                            Collections.sort(playlist, new VariantPlaylist.IndexComparator());
                            // Sorting comes before the index checks; a first index of -1 or a
                            // failed duplicate check rejects the playlist.
                            if (playlist.getFirstIndex() == -1 || !playlist.checkDuplicateIndex()) {
                                Log.d(TAG, "Invalid Playlist Format.(Index Error).");
                                result.loaderError = ERROR_INVALID_DATA;
                            } else {
                                result.loaderError = NO_ERROR;
                                result.playlist = playlist;

                            }
                        } else {
                            Log.d(TAG, "Invalid Playlist Format");
                            result.loaderError = ERROR_INVALID_DATA;
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Unable to parse json", e);
                        result.loaderError = ERROR_INVALID_DATA;
                    }
                }
            }
        }

        return result;
    }

    private void dumpHttpResponseHeaders(HttpURLConnection con) {
        if (con != null) {
            // Logs each response header name with its value; it does not affect the result.
            for (String key : con.getHeaderFields().keySet()) {
                Log.d(TAG, "[DUMP] Response Header: " + key + "=" + con.getHeaderField(key));
            }
        }
    }

    /**
     * load playlist data
     *
     * @param  urlConnection URLConnection class
     * @return               ByteBuffer class
     */
    private ByteBuffer loadPlaylistData(final URLConnection urlConnection)
            throws IOException
    {

        InputStream is = null;

        if (null == urlConnection) {
            return null;
        }

        // The buffer is returned without flip(): position() is the byte count and array() holds
        // the data, which is how loadPlaylist reads it.
        ByteBuffer outBuff = ByteBuffer.allocate(INITIAL_BUFF_LENGTH);
        try {
            is = urlConnection.getInputStream();
            if (null == is) {
                throw new IOException("Unable to open InputStream");
            }

            int bufLen;
            byte[] buf = new byte[1024];
            while ((bufLen = is.read(buf, 0, buf.length)) != -1) {
                // Cancellation surfaces as an IOException, which loadPlaylist catches as an
                // unexpected error, giving ERROR_UNKNOWN.
                if (isCancelled()) {
                    throw new IOException("Download cancelled");
                }

                // Growth adds buf.length, which is at least any bufLen, so one extension always
                // fits the chunk. Example: capacity 10240 at position 10000 receiving 1024 bytes
                // grows to 11264, copies the 10000 bytes and ends at position 11024.
                if (outBuff.remaining() < bufLen) {
                    final ByteBuffer tmpOut = outBuff;
                    final int newCapacity = tmpOut.capacity() + buf.length;
                    Log.d(TAG, "Out buffer extended: from=" + tmpOut.capacity() + ", to=" + newCapacity);
                    outBuff = ByteBuffer.allocate(newCapacity);
                    outBuff.put(tmpOut.array(), 0, tmpOut.position());
                    tmpOut.clear();
                }

                outBuff.put(buf, 0, bufLen);
            }
        } finally {
            // Close failures are swallowed so they cannot replace an exception already thrown from
            // the read loop.
            if (null != is) {
                try {
                    is.close();
                } catch (Exception ignore) {
                    // nothing to do
                }
            }
        }

        return outBuff;
    }

    @Override
    public void cancelLoadInBackground() {
        // Set while the cancelled load still runs, so loadPlaylistData stops reading.
        mCancelled = true;
    }

    @Override
    public void onCanceled(Result data) {
        Log.enter(TAG, "onCancel", "data=" + data);

        // The cancelled load has ended; the next one starts uncancelled.
        mCancelled = false;
        super.onCanceled(data);
    }

    @Override
    protected void onReset() {
        Log.enter(TAG, "onReset", null);

        // Clears the flag so a reset loader starts its next load uncancelled.
        mCancelled = false;
        super.onReset();
    }

    @Override
    protected void onStartLoading() {
        Log.enter(TAG, "onStartLoading", null);
        // forceLoad runs without looking for an earlier result, so every start triggers a fresh
        // download.
        forceLoad();
    }

    public boolean isCancelled() {
        return mCancelled;
    }

}
