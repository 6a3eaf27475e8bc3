/*
 * Downloads a seek-preview thumbnail image over HTTP or HTTPS on a loader background thread and
 * decodes it into a bitmap wrapped in MovieThumbnailData. loadInBackground validates the URL from
 * SeekPreviewParams, opens a GET connection and passes it to loadThumbnailData, which reads the
 * body into a growing ByteBuffer capped by the seek-preview memory limit from AppSettings.
 * loadThumbnailBitmap then reads the image bounds, picks a power-of-two sample size that keeps the
 * decoded bitmap under the same limit, and decodes. A successful bitmap is kept so onStartLoading
 * can deliver it again without downloading, and a volatile flag set by cancelLoadInBackground lets
 * the read loop stop early.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.AsyncTaskLoader;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

public class MovieThumbnailDownloader extends AsyncTaskLoader<MovieThumbnailDownloader.Result>
{
    /**
     * Outcome handed to the loader's consumer: status is NO_ERROR or one of the negative error
     * codes, and movieThumbnailData is non-null only when status is NO_ERROR.
     */
    public static class Result
    {
        int status;
        MovieThumbnailData movieThumbnailData;

        /**
         * Reports only the status; the thumbnail data is left out.
         */
        public String toString()
        {
            StringBuilder sb = new StringBuilder();
            sb.append("Result { status=")
              .append(status)
              .append(" }");
            return sb.toString();
        }
    }

    /**
     * The body buffer starts at 1 MiB and grows in 100 KiB steps whenever a chunk no longer fits.
     */
    private static final int INITIAL_LENGTH_THUMBNAIL_BUFF = 1024 * 1024;
    private static final int INCREMENT_LENGTH_THUMBNAIL_BUFF = 100 * 1024;
    private static final int CONNECT_TIMEOUT_MILLIS = 30000;
    private static final int READ_TIMEOUT_MILLIS = 30000;
    private static final String TAG = MovieThumbnailDownloader.class.getSimpleName();
    private static final Bitmap.Config BITMAP_LOADING_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Every failure code is negative; only NO_ERROR is zero.
     */
    public static final int NO_ERROR = 0;
    public static final int ILLEGAL_PARAM = -1000;
    public static final int FAILED_DOWNLOAD = -1001;
    public static final int NO_DATA = -1002;
    public static final int LOAD_CANCELLED = -1003;

    /**
     * Byte limit shared by the download buffer and the estimated decoded bitmap size; the
     * constructor replaces this default with AppSettings.getSeekPreviewMaxMemory().
     */
    private int mSeekPreviewMaxHeapSize = 4096 * 1024;
    /**
     * Volatile because cancelLoadInBackground writes it from a different thread than the one
     * running loadInBackground, which reads it.
     */
    private volatile boolean mCancelled = false;
    private final SeekPreviewParams mSeekPreviewParams;
    /**
     * Last successfully decoded bitmap, reused by onStartLoading; it is set only in
     * loadThumbnailBitmap.
     */
    private Bitmap mThumbnailBitmap = null;

    public MovieThumbnailDownloader(Context context, SeekPreviewParams seekPreviewParams)
    {
        super(context);
        mSeekPreviewParams = seekPreviewParams;
        mSeekPreviewMaxHeapSize = AppSettings.getSeekPreviewMaxMemory();
    }

    /**
     * Runs on the loader's worker thread and maps each failure to a status: missing params or a
     * URL that is malformed or not http/https give ILLEGAL_PARAM, a non-200 response or a read
     * error gives FAILED_DOWNLOAD, a cancelled read gives LOAD_CANCELLED, and an empty or
     * undecodable body gives NO_DATA.
     */
    @Override
    public Result loadInBackground()
    {
        Log.enter(TAG, "loadInBackground", null);
        Result result = new Result();
        if (mSeekPreviewParams == null) {
            result.status = ILLEGAL_PARAM;
            return result;
        }

        URL url = null;
        try {
            url = new URL(mSeekPreviewParams.getUrl());
            if (url == null) {
                Log.d(TAG, "[FAILED] uri is null");
                result.status = ILLEGAL_PARAM;
                return result;
            }
            // Only http and https are accepted because the connection is cast to HttpURLConnection
            // below; a file: URL, for example, stops here with ILLEGAL_PARAM.
            if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https")) {
                Log.d(TAG, "[FAILED] unsupported scheme: url=" + url);
                result.status = ILLEGAL_PARAM;
                return result;
            }
        } catch (MalformedURLException e) {
            // A malformed URL leaves url null, which the check below turns into ILLEGAL_PARAM.
            Log.d(TAG, "[FAILED] Failed to parse URL : " + mSeekPreviewParams.getUrl(), e);
        }

        if (url == null) {
            result.status = ILLEGAL_PARAM;
            return result;
        }

        HttpURLConnection conn = null;
        ByteBuffer thumbnailBuff = null;
        try {
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            conn.setReadTimeout(READ_TIMEOUT_MILLIS);
            conn.setUseCaches(false);

            // The User-Agent header is replaced only when the remote environment enables a custom
            // one.
            if (RemoteEnv.isCustomUserAgentEnabled()) {
                conn.setRequestProperty("User-Agent", Util.makeUserAgent(null));
            }
            conn.connect();
            int responseCode = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes such as 204, counts as a failed
            // download.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                Log.d(TAG, "[FAILED] Failed to download thumbnail: responseCode=" + responseCode);
                result.status = FAILED_DOWNLOAD;
                return result;
            }

            dumpHttpResponseHeaders(conn);
            thumbnailBuff = loadThumbnailData(conn);
        } catch (MovieThumbnailDownloaderException e) {
            logd(e.getMessage(), e);
            // The same exception type carries both read errors and cancellation, so the flag
            // decides between LOAD_CANCELLED and FAILED_DOWNLOAD.
            if (isCancelled()) {
                result.status = LOAD_CANCELLED;
                return result;
            }
            result.status = FAILED_DOWNLOAD;
            return result;
        } catch (Exception e) {
            Log.d(TAG, "[FAILED] Failed to connect url: " + url.toString(), e);
            result.status = FAILED_DOWNLOAD;
            return result;
        } finally {
            // Runs on every exit, including the early return for a non-200 response.
            if (conn != null) {
                conn.disconnect();
            }
        }

        // position equals the number of bytes written because the buffer is never flipped; zero
        // means the body was empty.
        if (thumbnailBuff == null || thumbnailBuff.position() <= 0) {
            Log.d(TAG, "[FAILED] No data was downloaded");
            result.status = NO_DATA;
        }

        result.movieThumbnailData = loadThumbnailBitmap(thumbnailBuff);
        if (result.movieThumbnailData != null) {
            result.status = NO_ERROR;
        } else {
            // Data that does not decode as an image is no data either.
            result.status = NO_DATA;
        }

        return result;
    }

    /**
     * Decodes the bytes written so far and returns null for an empty buffer, a decode that yields
     * no bitmap, an exception or an OutOfMemoryError; on success it also stores the bitmap in
     * mThumbnailBitmap.
     */
    private MovieThumbnailData loadThumbnailBitmap(ByteBuffer buff)
    {
        Log.enter(TAG, "loadThumbnailBitmap", "buff=" + buff);
        if (buff == null || buff.position() == 0) {
            Log.d(TAG, "[ERROR] No buffer in downloader");
            return null;
        }

        Bitmap bitmap = null;
        boolean success = false;
        MovieThumbnailData.Rect fullBitmapRect = new MovieThumbnailData.Rect();
        try {
            // Bounds are read first so the sample size is chosen before any pixel memory is
            // allocated.
            loadThumbnailRect(buff, fullBitmapRect);
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPreferredConfig = BITMAP_LOADING_PREFERRED_CONFIG;
            opt.inSampleSize = estimateSampleSize(fullBitmapRect);
            Log.d(TAG, "Estimated sampleSize=" + opt.inSampleSize);
            // buff.array() works because loadThumbnailData allocates heap buffers; only the first
            // position() bytes hold data.
            bitmap = BitmapFactory.decodeByteArray(buff.array(), 0, buff.position(), opt);
            if (bitmap != null) {
                mThumbnailBitmap = bitmap;
                Log.d(TAG,"[SUCCESS] loaded thumbnail completely with sampleSize=" + opt.inSampleSize);
                success = true;
            }
        } catch (OutOfMemoryError e) {
            Log.d(TAG, "Unable to decode thumbnail with OOM", e);
        } catch (Exception e) {
            Log.d(TAG, "Unable to decode thumbnail", e);
        } finally {
            // On any failure, release the partially decoded bitmap and give up
            if (!success) {
                if (bitmap != null) {
                    Log.d(TAG, "[INFO] thumbnail recycle!!");
                    bitmap.recycle();
                }
                return null;
            }
        }
        return new MovieThumbnailData(bitmap, mSeekPreviewParams);
    }

    /**
     * With inJustDecodeBounds set, decodeByteArray fills only outWidth and outHeight and allocates
     * no pixels.
     */
    private void loadThumbnailRect(ByteBuffer buff, MovieThumbnailData.Rect rect)
    {
        if (rect == null || buff == null || buff.position() == 0) return;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buff.array(), 0, buff.position(), opt);
        rect.width = opt.outWidth;
        rect.height = opt.outHeight;
    }

    /**
     * Halves both dimensions and doubles the sample size until the estimated decoded size fits the
     * limit, leaving rect with the reduced size. With a 4,194,304-byte limit, 2000x1500 at 4 bytes
     * is 12,000,000, so it halves to 1000x750, which is 3,000,000, and returns 2.
     */
    private int estimateSampleSize(MovieThumbnailData.Rect rect)
    {
        int sampleSize = 1;
        while ((rect.width * rect.height * getBytesPerPixel(BITMAP_LOADING_PREFERRED_CONFIG)) > mSeekPreviewMaxHeapSize) {
            rect.width /= 2;
            rect.height /= 2;
            sampleSize *= 2;
        }
        Log.d(TAG, "SampleSize: " + sampleSize);
        return sampleSize;
    }

    /**
     * Logs each response header by name; the connection is not changed.
     */
    private void dumpHttpResponseHeaders(HttpURLConnection conn)
    {
        if (conn == null) return;
        for (String key : conn.getHeaderFields().keySet()) {
            Log.d(TAG, "[DUMP] Response Header: " + key + "=" + conn.getHeaderField(key));
        }
    }

    /**
     * Reads the whole body in 1 KiB chunks into outBuff and returns it with position at the byte
     * count. Cancellation, a body that would need a buffer of at least mSeekPreviewMaxHeapSize, an
     * IOException or an OutOfMemoryError all surface as MovieThumbnailDownloaderException.
     */
    private ByteBuffer loadThumbnailData(URLConnection conn) throws MovieThumbnailDownloaderException
    {
        if (conn == null) {
            throw new MovieThumbnailDownloaderException("[FAILED] Illegal parameter");
        }

        ByteBuffer outBuff;
        InputStream is = null;
        outBuff = ByteBuffer.allocate(INITIAL_LENGTH_THUMBNAIL_BUFF);
        try {
            is = conn.getInputStream();
            if (is == null) {
                throw new MovieThumbnailDownloaderException("[FAILED] Unable to open InputStream");
            }

            byte[] buff = new byte[1024];
            int len = 0;
            while ((len = is.read(buff, 0, buff.length)) != -1) {
                // Checked after each chunk, so a cancel takes effect once the current blocking
                // read returns or times out after READ_TIMEOUT_MILLIS.
                if (isCancelled()) {
                    throw new MovieThumbnailDownloaderException("[FAILED] Download cancelled");
                }
                // With capacity 1,048,576 and 500 bytes remaining, a 1024-byte chunk grows the
                // buffer to 1,150,976 and copies the existing bytes over before the chunk is
                // added; one step always suffices since a chunk is at most 1 KiB.
                if (outBuff.remaining() < len) {
                    int extendSize = (outBuff.capacity() + INCREMENT_LENGTH_THUMBNAIL_BUFF);
                    // The limit is checked against the new capacity, so the buffer never grows to
                    // mSeekPreviewMaxHeapSize or beyond.
                    if (extendSize >= mSeekPreviewMaxHeapSize) {
                        throw new MovieThumbnailDownloaderException("[FAILED] Out buffer is larger");
                    }
                    Log.d(TAG, "Out buffer extended: from=" + outBuff.capacity() + ", to=" + extendSize);
                    ByteBuffer tmp = outBuff;
                    outBuff = ByteBuffer.allocate(extendSize);
                    outBuff.put(tmp.array(), 0, tmp.position());
                    tmp.clear();
                }
                outBuff.put(buff, 0, len);
            }
        } catch (OutOfMemoryError e) {
            throw new MovieThumbnailDownloaderException("[FAILED] Unable to read data due to OOM", e);
        } catch (IOException e) {
            throw new MovieThumbnailDownloaderException("[FAILED] Unable to read data from connection", e);
        } finally {
            if (is != null) {
                // Close errors are ignored so they cannot replace the returned buffer or the
                // exception already being thrown.
                try {
                    is.close();
                } catch (Exception e) {}
            }
        }
        return outBuff;
    }

    /**
     * Inner exception thrown only by loadThumbnailData to carry read failures and cancellation out
     * to loadInBackground.
     */
    private class MovieThumbnailDownloaderException extends Exception
    {
        public MovieThumbnailDownloaderException()
        {
            super();
        }

        public MovieThumbnailDownloaderException(String detailMessage)
        {
            super(detailMessage);
        }

        public MovieThumbnailDownloaderException(String detailMessage, Throwable throwable)
        {
            super(detailMessage, throwable);
        }

        public MovieThumbnailDownloaderException(Throwable throwable)
        {
            super(throwable);
        }
    }

    /**
     * Bytes per pixel for a decode config, used by estimateSampleSize; configs not listed count as
     * 1.
     */
    private static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return 2;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        }
        return 1;
    }

    private boolean isCancelled()
    {
        return mCancelled;
    }

    /**
     * Clears the cancel flag so a loader started again after a reset can download.
     */
    @Override
    protected void onReset()
    {
        Log.enter(TAG, "onReset", null);
        mCancelled = false;
        super.onReset();
    }

    @Override
    protected void onStartLoading()
    {
        Log.enter(TAG, "onStartLoading", null);
        // A bitmap from an earlier load skips the download and is delivered again.
        if (mThumbnailBitmap != null) {
            Result result = new Result();
            result.status = NO_ERROR;
            result.movieThumbnailData = new MovieThumbnailData(mThumbnailBitmap, mSeekPreviewParams);
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public void cancelLoadInBackground()
    {
        // Set while the cancelled load still runs; loadThumbnailData polls this flag.
        mCancelled = true;
    }

    @Override
    public void onCanceled(Result data)
    {
        Log.enter(TAG, "onCancel", "data=" + data);
        // The cancelled load has ended; the next one starts uncancelled.
        mCancelled = false;
        super.onCanceled(data);
    }

    /**
     * Debug-only logging; in release builds both overloads do nothing.
     */
    private void logd(String message)
    {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, message);
        }
    }

    private void logd(String message, Throwable e)
    {
        if (BuildConfig.DEBUG) {
            Log.d(TAG, message, e);
        }
    }

}
