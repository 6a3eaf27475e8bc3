/*
 * queryAd is the single entry point: each call either hands out the next pending ad, ends the
 * running break, or starts a new one. startBreak fetches the VAST answers on one background thread
 * and posts the outcome back through a main-looper Handler, where mLoading, mInBreak and
 * mPendingAds change. Live breaks are queued by addLiveAdBreak and polled by mLiveBreakChecker
 * against the player position. Every answer to the listener is posted and dropped once stopContent
 * has set mStopped.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.PlayerControlListenerHelper;
import jp.co.welnono.ulizaplayer.media.UserDefinedMetaData;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.VastParser;

/**
 * Plays VAST ads around the content: the pre-roll before it starts, the live mid-rolls of the
 * stream's metadata when the content reaches them, and the post-roll when it completes. Each break
 * plays the ads of its VAST answers one after the other, then hands the content back; a break
 * with no ad, no URL or a broken answer hands it back at once.
 */
public class AdManager implements AdManagerInterface {

    private static final String TAG = AdManager.class.getSimpleName();
    /**
     * The live-break checker runs twice a second while breaks are queued.
     */
    private static final int LIVE_BREAK_CHECK_INTERVAL_MS = 500;
    /**
     * Used as both connect and read timeout for each VAST request, so one URL can hold the break
     * for up to about 20 seconds.
     */
    private static final int TIMEOUT_MS = 10 * 1000;

    private final AdProgressInterface mProgress;
    private final AdEventListener mListener;
    private final AdClientInterface mClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * One thread, so the VAST requests of different breaks never run at the same time and finish
     * in the order they were started.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Ads of the running break not yet handed out; queryAd takes one from the front per call, so
     * they play in the order the VAST answers listed them.
     */
    private final List<Ad> mPendingAds = new ArrayList<>();
    /**
     * Only the first entry is compared with the position, so a later break waits behind an earlier
     * one even when its own position has been reached.
     */
    private final List<UserDefinedMetaData> mLiveBreaks = new ArrayList<>();
    /**
     * True from the moment a break's ads arrive until the queryAd after its last ad, which clears
     * it and answers completion.
     */
    private boolean mInBreak;
    /**
     * True while a break's VAST requests run; queryAd and checkLiveBreaks do nothing meanwhile,
     * since the posted result will answer.
     */
    private boolean mLoading;
    /**
     * Each roll plays at most once, until a replay seek clears both flags.
     */
    private boolean mPreRollDone;
    private boolean mPostRollDone;
    /**
     * Set by stopContent and never cleared in this class, so a stopped manager stays silent for
     * good.
     */
    private boolean mStopped;

    /**
     * @param playerFragment the player screen the ads play in
     */
    public AdManager(Fragment playerFragment, AdProgressInterface progress, AdEventListener listener, AdClientInterface client) {
        mProgress = progress;
        mListener = listener;
        mClient = client;
    }

    @Override
    public boolean isIMA() {
        return false;
    }

    @Override
    public String getAdUrl() {
        if (mClient == null) {
            return null;
        }
        // The pre-roll URL wins; e.g. a pre-roll of "" and a post-roll of "x" give "x".
        return !TextUtils.isEmpty(mClient.getPreRollUrl()) ? mClient.getPreRollUrl() : mClient.getPostRollUrl();
    }

    @Override
    public void queryAd() {
        Log.enter(TAG, "queryAd", "loading=" + mLoading + " inBreak=" + mInBreak + " pending=" + mPendingAds.size());
        if (mLoading || mStopped) {
            return;
        }
        // A call after an ad has played hands out the next one of the same break.
        if (!mPendingAds.isEmpty()) {
            deliver(mPendingAds.remove(0));
            return;
        }
        // Nothing pending but still in a break means its last ad has played, so the break ends and
        // the content goes on.
        if (mInBreak) {
            mInBreak = false;
            answerCompletion();
            return;
        }
        MoviePlayerAsset content = mProgress.getAdProgress().getContentVideoAsset();
        // Example: an asset at position 0 that was never played and isn't finished is neither
        // completed nor started, so the pre-roll branch runs if it hasn't yet.
        boolean completed = content == null || content.isPlaybackFinished();
        boolean started = content != null && (content.isPlayedOnce() || content.getLastPlaybackPosition() > 0);
        if (completed) {
            if (!mPostRollDone) {
                mPostRollDone = true;
                // A null client yields one null URL, which startBreak filters out and answers
                // completion at once.
                startBreak(Collections.singletonList(mClient == null ? null : mClient.getPostRollUrl()));
            } else {
                answerCompletion();
            }
        } else if (!mPreRollDone && !started) {
            mPreRollDone = true;
            startBreak(Collections.singletonList(mClient == null ? null : mClient.getPreRollUrl()));
        } else if (!started) {
            // the content is about to start again after the ads
            answerCompletion();
        } else {
            // Content already under way: only a due live break starts here, and if none is due
            // this call posts no answer.
            checkLiveBreaks();
        }
    }

    /**
     * A mid-roll of a live stream, played when the content reaches its position.
     */
    public void addLiveAdBreak(UserDefinedMetaData metaData) {
        Log.enter(TAG, "addLiveAdBreak", "position=" + metaData.getStartPosition());
        mLiveBreaks.add(metaData);
        // Removing before posting keeps a single checker queued, so repeated adds don't start
        // parallel polling loops.
        mHandler.removeCallbacks(mLiveBreakChecker);
        mHandler.post(mLiveBreakChecker);
    }

    /**
     * Re-posts itself every interval until the queue is empty or the manager is stopped; pause
     * removes it and resume posts it again.
     */
    private final Runnable mLiveBreakChecker = new Runnable() {
        @Override
        public void run() {
            checkLiveBreaks();
            if (!mLiveBreaks.isEmpty() && !mStopped) {
                mHandler.postDelayed(this, LIVE_BREAK_CHECK_INTERVAL_MS);
            }
        }
    };

    private void checkLiveBreaks() {
        // A break that falls due while another loads or plays stays queued and is checked again on
        // the next tick.
        if (mLiveBreaks.isEmpty() || mLoading || mInBreak) {
            return;
        }
        AdProgress progress = mProgress.getAdProgress();
        MoviePlayerInterface player = progress.getPlayer();
        // The asset is compared by identity, so while the player holds an ad asset, ad positions
        // are never taken for content positions.
        if (player == null || player.getAsset() != progress.getContentVideoAsset()) {
            return;
        }
        UserDefinedMetaData due = mLiveBreaks.get(0);
        // Example: a break at 30000 ms with the player at 30500 ms is removed and started; at
        // 29500 ms it waits for the next tick.
        if (player.getCurrentPosition() >= due.getStartPosition()) {
            mLiveBreaks.remove(0);
            startBreak(due.getUrls());
        }
    }

    private void startBreak(final List<String> urls) {
        final List<String> vastUrls = new ArrayList<>();
        for (String url : urls) {
            if (!TextUtils.isEmpty(url)) {
                vastUrls.add(url);
            }
        }
        // No usable URL means nothing to fetch, so the content goes on at once.
        if (vastUrls.isEmpty()) {
            answerCompletion();
            return;
        }
        // Set before the work is queued so that queryAd calls in the meantime return without
        // answering twice.
        mLoading = true;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                final List<Ad> ads = new ArrayList<>();
                int failed = 0;
                for (String url : vastUrls) {
                    try {
                        ads.addAll(load(url));
                    } catch (IOException e) {
                        Log.d(TAG, "VAST failed: " + url, e);
                        failed++;
                    }
                }
                // Example: of two URLs, one failing and one giving two ads, the break plays those
                // two; both failing calls error(); both answering with no ads ends the break with
                // completionAllAd.
                final boolean allFailed = failed == vastUrls.size();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared even after a stop, so the flag never stays set once the requests
                        // are over.
                        mLoading = false;
                        if (mStopped) {
                            return;
                        }
                        if (allFailed) {
                            mListener.error();
                        } else if (ads.isEmpty()) {
                            mListener.completionAllAd();
                        } else {
                            // The first ad goes out now; the rest wait in mPendingAds for later
                            // queryAd calls.
                            mInBreak = true;
                            mPendingAds.addAll(ads);
                            deliver(mPendingAds.remove(0));
                        }
                    }
                });
            }
        });
    }

    /**
     * A non-200 status is thrown as IOException so it counts as a failed URL; the connection is
     * disconnected whether parsing succeeds or throws.
     */
    private static List<Ad> load(String vastUrl) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(vastUrl).openConnection();
        try {
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            // The player's own User-Agent is sent only when the remote environment turns it on.
            if (RemoteEnv.isCustomUserAgentEnabled()) {
                con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
            }
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + con.getResponseCode());
            }
            try (InputStream in = con.getInputStream()) {
                return VastParser.parse(in);
            }
        } finally {
            con.disconnect();
        }
    }

    /**
     * Posting delivers the ad after the current call returns, and the stop check at run time drops
     * ads queued before a stop.
     */
    private void deliver(final Ad ad) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStopped) {
                    mListener.loaded(ad);
                }
            }
        });
    }

    /**
     * Same posting and stop check as deliver, so completion never reaches the listener
     * synchronously from queryAd.
     */
    private void answerCompletion() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mStopped) {
                    mListener.completionAllAd();
                }
            }
        });
    }

    @Override
    public void stopContent() {
        mStopped = true;
        mPendingAds.clear();
        // Clearing the Handler drops queued deliveries, answers and the live checker; mStopped
        // covers VAST results still being fetched, whose post comes later.
        mHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void completeContent() {
        // Finished content makes queryAd take the post-roll branch, once per content run.
        queryAd();
    }

    @Override
    public void seekContent(int positionMs, int phase) {
        // Replaying the content plays its ads again when the environment allows it.
        if (phase == SEEK_REPLAY && RemoteEnv.isAllowResetMidRollStatus()) {
            // Only the pre- and post-roll flags reset; live breaks already played were removed
            // from the queue and don't come back.
            mPreRollDone = false;
            mPostRollDone = false;
        }
    }

    @Override
    public void resume() {
        // Polling restarts only when live breaks are still waiting.
        if (!mLiveBreaks.isEmpty()) {
            mHandler.removeCallbacks(mLiveBreakChecker);
            mHandler.post(mLiveBreakChecker);
        }
    }

    @Override
    public void pause() {
        // Queued live breaks stay; only the polling stops.
        mHandler.removeCallbacks(mLiveBreakChecker);
    }

    @Override
    public IPlayerControlListener getPlayerEventListener() {
        return mAdPlayerListener;
    }

    /** The player's events while it plays an ad. */
    private final IPlayerControlListener mAdPlayerListener = new PlayerControlListenerHelper() {
        // Each player event during an ad is passed on unchanged; the manager keeps no state of its
        // own from these events.
        @Override
        protected void onStart(PlayerControlEvent event) {
            mListener.onStart(event);
        }

        @Override
        protected void onPause(PlayerControlEvent event) {
            mListener.onPause(event);
        }

        @Override
        protected void onStop(PlayerControlEvent event) {
            mListener.onStop(event);
        }

        @Override
        public void onCompletion(PlayerControlEvent event) {
            mListener.onCompletion(event);
        }

        @Override
        public void onSkip(PlayerControlEvent event) {
            mListener.onSkip(event);
        }
    };
}
