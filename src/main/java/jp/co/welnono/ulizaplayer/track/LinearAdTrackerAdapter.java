/*
 * Turns the player's start, pause, stop, complete and skip calls into VAST tracking requests for
 * one ad. While the ad plays, it polls the player on the main thread and sends each quartile as
 * the position passes it. A set of sent event names makes the quartiles, complete and skip go out
 * at most once, while resume, pause and close are sent on every call. setMoviePlayer must be
 * called for the quartile polling to send anything.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Reports a linear ad to the URLs of its VAST answer: the impressions and start on its first
 * start, resume, pause, the quartiles as the player passes them, complete, skip, close and the
 * click-throughs.
 */
public class LinearAdTrackerAdapter extends VideoTracker {

    private static final int QUARTILE_CHECK_INTERVAL_MS = 250;
    private static final String[] QUARTILES = {"firstQuartile", "midpoint", "thirdQuartile"};

    private final Ad mAd;
    private final IAdvertisingInfo mInfo;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Names of the events already sent through sendOnce.
     */
    private final Set<String> mSent = new HashSet<>();
    /**
     * The first sendStartEvent sends the impressions and start; later calls send resume.
     */
    private boolean mStarted;

    public LinearAdTrackerAdapter(Context context, Ad ad, IAdvertisingInfo info) {
        mAd = ad;
        mInfo = info;
    }

    private void send(String event) {
        sendTrackingUrls(mAd.getTrackingEvents(event), mInfo);
    }

    private void sendOnce(String event) {
        if (mSent.add(event)) {
            send(event);
        }
    }

    private final Runnable mQuartileChecker = new Runnable() {
        @Override
        public void run() {
            if (mMoviePlayer != null && mMoviePlayer.getDuration() > 0) {
                long position = mMoviePlayer.getCurrentPosition();
                for (int i = 0; i < QUARTILES.length; i++) {
                    // Quartile i+1 is passed when position is at least (i+1)/4 of duration. With
                    // duration 40000 and position 20000, 80000 >= 40000 and 80000 >= 80000, so
                    // firstQuartile and midpoint are sent. The long cast keeps duration*(i+1) from
                    // overflowing int.
                    if (position * 4 >= (long) mMoviePlayer.getDuration() * (i + 1)) {
                        sendOnce(QUARTILES[i]);
                    }
                }
            }
            // Reschedules itself every 250 ms until pause, stop, complete or skip removes it;
            // without a player or before the duration is known, it only waits.
            mHandler.postDelayed(this, QUARTILE_CHECK_INTERVAL_MS);
        }
    };

    @Override
    public void sendStartEvent(int msec) {
        if (!mStarted) {
            mStarted = true;
            sendTrackingUrls(mAd.getImpressions(), mInfo);
            send("creativeView");
            send("start");
        } else {
            send("resume");
        }
        // Removing first leaves only one pending checker, however often start is called.
        mHandler.removeCallbacks(mQuartileChecker);
        mHandler.post(mQuartileChecker);
    }

    @Override
    public void sendPauseEvent(int msec) {
        mHandler.removeCallbacks(mQuartileChecker);
        send("pause");
    }

    @Override
    public void sendStopEvent(int msec) {
        mHandler.removeCallbacks(mQuartileChecker);
        send("close");
    }

    @Override
    public void sendSeekEvent(int msec) {
    }

    @Override
    public void sendCompleteEvent(int msec) {
        mHandler.removeCallbacks(mQuartileChecker);
        // Quartiles the polling missed, such as when the ad ends between two checks, go out before
        // complete.
        for (String quartile : QUARTILES) {
            sendOnce(quartile);
        }
        sendOnce("complete");
    }

    @Override
    public void sendSkipEvent(int msec) {
        mHandler.removeCallbacks(mQuartileChecker);
        sendOnce("skip");
    }

    /**
     * The user opened the ad's page at positionMs.
     */
    public void onOpenClickThroughUrl(int positionMs, int errorCode) {
        sendTrackingUrls(mAd.getClickTrackings(), mInfo);
    }
}
