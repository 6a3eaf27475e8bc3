/*
 * Each handler checks the current state before reporting and moving on, so calls that come out of
 * order are dropped rather than reported. startProcess is the only way out of NONE and ENDED, and
 * every report comes from a state it leads to, so mSession is set whenever report runs. The
 * session reads position and liveness through callbacks on mPlayer, which startProcess may swap
 * while a session continues.
 */
package jp.co.welnono.ulizaplayer.akamai;

import android.content.Context;

import com.akamai.android.analytics.AnalyticsSession;

import java.util.Map;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Hands the player's events to the media-analytics library, one session per viewing. It keeps
 * the session's state, so that the library hears each play, pause, resume and seek once and in
 * order, and nothing after the session has ended; the next startProcess opens a new session.
 */
public class MediaAnalyticsAdapter {

    private static final String TAG = MediaAnalyticsAdapter.class.getSimpleName();

    private enum State {
        NONE,
        STARTED,
        PLAYING,
        PAUSED,
        ENDED,
    }

    private final Context mContext;
    private final MediaAnalyticsConfig mConfig;
    /**
     * Replaced by startProcess only once the previous session has ended.
     */
    private AnalyticsSession mSession;
    /**
     * Read by the open session's callbacks, so a player swapped in by startProcess changes what
     * that session sees.
     */
    private MoviePlayerInterface mPlayer;
    private State mState = State.NONE;
    /**
     * A seek end is reported only after a reported seek start.
     */
    private boolean mSeeking;

    public MediaAnalyticsAdapter(Context context, MediaAnalyticsConfig config) {
        mContext = context;
        mConfig = config;
    }

    /**
     * Binds the player that now plays the content; opens a session unless one is going on.
     */
    public void startProcess(MoviePlayerInterface player) {
        mPlayer = player;
        // Example: a new player while PLAYING only rebinds mPlayer, and the same session goes on.
        if (mSession != null && mState != State.ENDED) {
            return;
        }
        mSession = new AnalyticsSession(mContext, mConfig.configPath, new AnalyticsSession.PlayerState() {
            @Override
            public long getPosition() {
                // Without a player the session sees position 0 and a non-live stream.
                return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
            }

            @Override
            public boolean isLive() {
                return mPlayer != null && mPlayer.isLive();
            }
        });
        mSession.setData("playerId", mConfig.playerId);
        // The enum's name, or null when no content type is set.
        mSession.setData("contentType", mConfig.contentType == null ? null : mConfig.contentType.name());
        mSession.setData("viewerId", mConfig.viewerId);
        mSession.setData("userAgent", mConfig.userAgent);
        // Custom entries are set after the fixed keys.
        for (Map.Entry<String, String> data : mConfig.customData.entrySet()) {
            mSession.setData(data.getKey(), data.getValue());
        }
        mState = State.STARTED;
        // A seek left open in the previous session isn't carried into the new one.
        mSeeking = false;
    }

    public void handlePlay() {
        if (mState == State.STARTED) {
            report("play");
            mState = State.PLAYING;
        } else if (mState == State.PAUSED) {
            // Play while paused is reported as a resume, not a second play.
            handleResume();
        }
    }

    public void handlePause() {
        if (mState == State.PLAYING) {
            report("pause");
            mState = State.PAUSED;
        }
    }

    public void handleResume() {
        if (mState == State.PAUSED) {
            report("resume");
            mState = State.PLAYING;
        }
    }

    public void handleSeekStart(int fromMs) {
        // Seeks before the first play or after the end aren't reported.
        if (mState == State.PLAYING || mState == State.PAUSED) {
            report("seekStart " + fromMs);
            mSeeking = true;
        }
    }

    public void handleSeekEnd(int toMs) {
        if (mSeeking) {
            report("seekEnd " + toMs);
            mSeeking = false;
        }
    }

    public void handleCompletion() {
        end("completed");
    }

    public void handleStopByApplicationClosed() {
        end("closed");
    }

    public void handleStopByApplicationEnteredBackground() {
        end("background");
    }

    private void end(String reason) {
        // Example: completion then app close reports only "end completed"; a session still STARTED
        // reports nothing, stays open, and the next startProcess keeps it.
        if (mState == State.PLAYING || mState == State.PAUSED) {
            report("end " + reason);
            mState = State.ENDED;
        }
    }

    private void report(String event) {
        Log.d(TAG, "analytics: " + event);
        mSession.report(event);
    }
}
