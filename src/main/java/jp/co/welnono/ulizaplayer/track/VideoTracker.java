/*
 * Defines the six playback events every tracker answers and holds the player a subclass may read.
 * It also gives the ad trackers one shared way to request VAST tracking URLs. sendTrackingUrls
 * fills the macros on the caller's thread and queues one request per URL on a single background
 * thread shared by all trackers, so the requests leave in the order they were queued.
 */
package jp.co.welnono.ulizaplayer.track;

import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Reports the playback of one asset. Positions are in milliseconds.
 */
public abstract class VideoTracker {

    private static final String TAG = VideoTracker.class.getSimpleName();
    private static final ExecutorService sTrackingExecutor = Executors.newSingleThreadExecutor();
    private static final Random sRandom = new Random();

    /**
     * Null until setMoviePlayer is called, so subclasses must check it.
     */
    protected MoviePlayerInterface mMoviePlayer;

    /** The player of the asset, for what the tracker reads while it plays. */
    public void setMoviePlayer(MoviePlayerInterface player) {
        mMoviePlayer = player;
    }

    public abstract void sendStartEvent(int msec);

    public abstract void sendPauseEvent(int msec);

    public abstract void sendStopEvent(int msec);

    public abstract void sendSeekEvent(int msec);

    public abstract void sendCompleteEvent(int msec);

    public abstract void sendSkipEvent(int msec);

    /**
     * Requests the ad tracking URLs with the VAST macros filled: [ASSETURI], [CONTENTPLAYHEAD],
     * [ERRORCODE], [DEVICEID], [CACHEBUSTING] and [TIMESTAMP].
     */
    protected static void sendTrackingUrls(List<String> urls, IAdvertisingInfo info) {
        // With no info, every macro still gets a value: playhead 0, error 0, and an empty asset
        // URL and device id.
        long position = info == null ? 0 : info.getAdvertiseVideoPosition();
        // Milliseconds are split into hh:mm:ss.mmm, so 3723456 becomes "01:02:03.456".
        String playhead = String.format(Locale.US, "%02d:%02d:%02d.%03d", position / 3600000,
                position / 60000 % 60, position / 1000 % 60, position % 1000);
        for (String url : urls) {
            // replace swaps every occurrence of a macro, and the asset URL, playhead and device id
            // are percent-encoded. [CACHEBUSTING] gets a random number below 100000000,
            // zero-padded to eight digits.
            final String request = url
                    .replace("[ASSETURI]", Uri.encode(info == null || info.getAdvertiseAssetUrl() == null ? "" : info.getAdvertiseAssetUrl()))
                    .replace("[CONTENTPLAYHEAD]", Uri.encode(playhead))
                    .replace("[ERRORCODE]", String.valueOf(info == null ? 0 : info.getLastError()))
                    .replace("[DEVICEID]", Uri.encode(info == null || info.getAdvertisingId() == null ? "" : info.getAdvertisingId()))
                    .replace("[CACHEBUSTING]", String.format(Locale.US, "%08d", sRandom.nextInt(100000000)))
                    .replace("[TIMESTAMP]", String.valueOf(System.currentTimeMillis()));
            sTrackingExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpURLConnection con = (HttpURLConnection) new URL(request).openConnection();
                        con.setConnectTimeout(10000);
                        con.setReadTimeout(10000);
                        // Reading the response code makes the request happen; the body is not
                        // read, and a failure is only logged.
                        con.getResponseCode();
                        con.disconnect();
                    } catch (Exception e) {
                        Log.d(TAG, "Tracking failed: " + request, e);
                    }
                }
            });
        }
    }
}
