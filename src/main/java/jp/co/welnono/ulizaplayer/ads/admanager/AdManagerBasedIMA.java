/*
 * queryAd builds one IMA request from the pre-roll URL; the loaded listener keeps and initialises
 * the SDK's AdsManager, and the event listener starts it on LOADED and turns SDK events into
 * AdEventListener calls. mCompletionAllAd becomes true when the ads finish, fail or there is no
 * URL, and from then on queryAd and completeContent answer completion. pause, resume and
 * stopContent only reach the SDK once an AdsManager has loaded.
 */
package jp.co.welnono.ulizaplayer.ads.admanager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;

import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.PlayerControlListenerHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Plays the ads through Google's IMA SDK, which shows them itself in the ad container: the
 * content pauses and resumes when the SDK asks, and goes on when its ads are over or fail.
 */
public class AdManagerBasedIMA implements AdManagerInterface {

    private static final String TAG = AdManagerBasedIMA.class.getSimpleName();

    private final Context mContext;
    private final AdEventListener mListener;
    private final ViewGroup mAdContainer;
    private final AdClientInterface mClient;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the SDK has loaded a manager, and again after stopContent.
     */
    private AdsManager mAdsManager;
    /**
     * The request is built at most once per instance; later queryAd calls can only answer.
     */
    private boolean mRequested;
    /**
     * Gates the answers of queryAd and completeContent; set on ALL_ADS_COMPLETED, on any SDK
     * error, or at once when there is no URL.
     */
    private boolean mCompletionAllAd;

    public AdManagerBasedIMA(Context context, AdProgressInterface progress, AdEventListener listener,
                             ViewGroup adContainer, AdClientInterface client) {
        mContext = context;
        mListener = listener;
        mAdContainer = adContainer;
        mClient = client;
    }

    @Override
    public boolean isIMA() {
        return true;
    }

    public boolean isCompletionAllAd() {
        return mCompletionAllAd;
    }

    @Override
    public String getAdUrl() {
        // Only the pre-roll URL is requested; the client's post-roll URL is not read here.
        return mClient == null ? null : mClient.getPreRollUrl();
    }

    @Override
    public void queryAd() {
        // A repeat call answers only when the SDK is done; while its ads still run the content
        // resumes on CONTENT_RESUME_REQUESTED instead.
        if (mRequested) {
            if (mCompletionAllAd) {
                answer();
            }
            return;
        }
        mRequested = true;
        // No URL: the ads count as done and the content goes on through a posted answer.
        if (TextUtils.isEmpty(getAdUrl())) {
            mCompletionAllAd = true;
            answer();
            return;
        }
        ImaSdkFactory factory = ImaSdkFactory.getInstance();
        AdDisplayContainer container = factory.createAdDisplayContainer();
        // The SDK draws its ads and controls into this container.
        container.setAdContainer(mAdContainer);
        AdsLoader loader = factory.createAdsLoader(mContext);
        // The same error listener is added to the loader for request errors and to the manager for
        // playback errors.
        loader.addAdErrorListener(mErrorListener);
        loader.addAdsLoadedListener(new AdsLoader.AdsLoadedListener() {
            @Override
            public void onAdsManagerLoaded(AdsManagerLoadedEvent event) {
                // Kept so pause, resume and stopContent reach it; init prepares the ads, and start
                // waits for the LOADED event.
                mAdsManager = event.getAdsManager();
                mAdsManager.addAdErrorListener(mErrorListener);
                mAdsManager.addAdEventListener(mEventListener);
                mAdsManager.init();
            }
        });
        AdsRequest request = factory.createAdsRequest();
        request.setAdTagUrl(getAdUrl());
        request.setAdDisplayContainer(container);
        loader.requestAds(request);
    }

    private void answer() {
        // Posted to the main looper, so the listener hears completion after the caller has
        // returned.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener.completionAllAd();
            }
        });
    }

    private final AdErrorEvent.AdErrorListener mErrorListener = new AdErrorEvent.AdErrorListener() {
        @Override
        public void onAdError(AdErrorEvent event) {
            Log.d(TAG, "IMA error: " + event.getError().getMessage());
            // Marked done first so a later completeContent or queryAd answers completion; then the
            // content resumes and error type 1 is reported.
            mCompletionAllAd = true;
            // the ads failed: the content goes on without them
            mListener.resumeContent();
            mListener.error(1, event.getError());
        }
    };

    private final AdEvent.AdEventListener mEventListener = new AdEvent.AdEventListener() {
        @Override
        public void onAdEvent(AdEvent event) {
            Log.d(TAG, "IMA event: " + event.getType());
            switch (event.getType()) {
                case LOADED:
                    mAdsManager.start();
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    mListener.pauseContent();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    mListener.resumeContent();
                    break;
                // IMA gives no ad position here, so STARTED and RESUMED both become a START event
                // at position 0, and PAUSED a PAUSE event at 0.
                case STARTED:
                case RESUMED:
                    mListener.onStart(new IPlayerControlListener.PlayerControlEvent(IPlayerControlListener.PlayerControlEvent.START, 0));
                    break;
                case PAUSED:
                    mListener.onPause(new IPlayerControlListener.PlayerControlEvent(IPlayerControlListener.PlayerControlEvent.PAUSE, 0));
                    break;
                case TAPPED:
                    mListener.onTapped();
                    break;
                // Answered directly from the SDK callback, not posted through answer().
                case ALL_ADS_COMPLETED:
                    mCompletionAllAd = true;
                    mListener.completionAllAd();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void stopContent() {
        if (mAdsManager != null) {
            // Destroyed and dropped, so later pause and resume calls do nothing.
            mAdsManager.destroy();
            mAdsManager = null;
        }
    }

    @Override
    public void completeContent() {
        // With no manager or with the ads done the content completion is answered; otherwise no
        // answer is given here.
        if (mAdsManager == null || mCompletionAllAd) {
            answer();
        }
    }

    @Override
    public void seekContent(int positionMs, int phase) {
    }

    @Override
    public void resume() {
        if (mAdsManager != null) {
            mAdsManager.resume();
        }
    }

    @Override
    public void pause() {
        if (mAdsManager != null) {
            mAdsManager.pause();
        }
    }

    /** The SDK plays its ads itself, so the player has none to report. */
    @Override
    public IPlayerControlListener getPlayerEventListener() {
        // A new listener with no overrides on each call.
        return new PlayerControlListenerHelper();
    }
}
