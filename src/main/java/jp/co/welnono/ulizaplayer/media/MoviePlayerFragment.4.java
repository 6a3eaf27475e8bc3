package jp.co.welnono.ulizaplayer.media;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageButton;
import java.security.cert.Extension;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdEventListener;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgress;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgressInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;

/**
 * Plays content and ads in one player. Player and ad events go to the trackers, the analytics
 * adapter and the JS callback, and the fragment also acts as a companion ad slot.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface
{
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private MoviePlayerInterface mPlayer;

    private Handler mHandler;

    private AdManagerInterface mAdManager;

    private MoviePlayerParam mMoviePlayerParam;

    private AdControllerManagerInterface mAdControllerManager;

    private ClickThroughHandler mClickThroughHandler;

    private MovieControllerView mMovieControllerView;

    private boolean mIsMovieControllerVisible = false;

    private float currentPlaybackRate = -1;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    private MediaAnalyticsAdapter mMediaAnalytics;

    private CompanionAdTrackerAdapter mCompanionAdTracker;

    private VideoTracker mCurrentMediaTracker;
    private ContentVideoTracker mContentVideoTracker;

    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    private MoviePlayerAsset mContentVideoAsset;

    /**
     * Handles control events from the player itself. Ad events coming through the ad manager are
     * handled by mAdEventListener.
     */
    private IPlayerControlListener mPlayerControlEventListener = new PlayerControlListenerHelper()
    {
        @Override
        protected void onStop(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStop", "pos=" + event.msec);
            if (mCurrentMediaTracker != null)
            {
                // A stop counts as a real stop only while the player is closing. Otherwise it is
                // reported to the tracker and the JS callback as a pause.
                if (isPlayerClosing())
                {
                    mCurrentMediaTracker.sendStopEvent(event.msec);
                }
                else
                {
                    mCurrentMediaTracker.sendPauseEvent(event.msec);
                    if (mPlayerFragmentCallback != null)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                    }
                }

                // When closing during an ad, the content tracker is stopped at the last saved
                // content position. It is stopped only if content has played at least once. The
                // inequality check keeps it from getting a second stop when it is already the
                // current tracker stopped above.
                if (isPlayerClosing() && mContentVideoTracker != null && mContentVideoTracker != mCurrentMediaTracker && mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce())
                {

                    mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                }
            }

        }

        @Override
        public void onSeek(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onSeek", "pos=" + event.msec);
            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendSeekEvent(event.msec);
            }

            // After every seek the stored rate is applied to the player again, and the speed
            // button is refreshed and shown, but only when the intent params allow rate changes.
            if (isPlaybackRateAvailableByIntentParams())
            {
                mPlayer.setPlaybackRate(currentPlaybackRate);
                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);

                mMovieControllerView.toggleSpeedButtonVisibility(true);

            }

        }

        @Override
        public void onPlaying(IPlayerControlListener.PlayerControlEvent event)
        {
            // Ads are queried on each playing event of the content video. Ad playback never
            // triggers a query here.
            if (isPlayingContentVideo())
            {
                queryAd();
            }
        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onCompletion", "");

            // Analytics completion fires only when the finished asset is the content asset itself,
            // compared by reference. Ad completions are not reported.
            if (mCurrentMoviePlayerAsset == mContentVideoAsset && mMediaAnalytics != null)
            {
                mMediaAnalytics.handleCompletion();
            }

            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendCompleteEvent(event.msec);
            }

            if (mPlayerFragmentCallback != null)
            {
                if (isPlayingContentVideo())
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));
                    
                    if(mContentVideoAsset != null)
                    {
						// The stored content video size is reset to 0x0 once content finishes.
						mContentVideoAsset.setVideoSize(new Point(0,0));
                    }
                    
                }
                else
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
                }

            }

            // The background controller is hidden once playback completes.
            if (allowBackgroundFunc())
            {
                toggleBackgroundController(false);
            }

            // With IMA, the player is not released here and completion is handed to the ad
            // manager. Otherwise the player is released first, then playback either moves on or
            // another ad is queried.
            if (mAdManager != null && mAdManager.isIMA())
            {
                mAdManager.completeContent();
            }
            else
            {
                releasePlayer();

                // ad urlが未設定の場合は、すぐにクエリーしない
                if (mAdManager == null || TextUtils.isEmpty(mAdManager.getAdUrl()))
                {
                    handleNextPlayback();
                }
                else
                {
                    queryAd();
                }
            }

        }

        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onSkip", "");
            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendSkipEvent(event.msec);
            }
            // The player is released before querying, so the next ad starts on a fresh player.
            releasePlayer();

            queryAd();
        }

        @Override
        protected void onStart(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStart", "");

            if (isPlayingContentVideo() && mMediaAnalytics != null)
            {
                mMediaAnalytics.handlePlay();
            }

            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendStartEvent(event.msec);
            }

            if (mPlayerFragmentCallback != null)
            {
                if (isPlayingContentVideo())
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                }
                else
                {
                    // For ads, "play" is sent only when the position is not 0. The first start of
                    // an ad raises no "play", only a resume part way through does.
                    if (mPlayer != null && mPlayer.getCurrentPosition() != 0)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                    }
                }
            }

            showMovieController();

            if (allowBackgroundFunc())
            {
                if (isInBackground())
                {
                    // バックグラウンド再生時のコントローラ表示
                    toggleBackgroundController(true);
                }
            }

        }

        @Override
        protected void onPause(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onPause", "");

            showMovieController(-1);

            // Only content pauses reach the content tracker. Pauses during ads are not tracked,
            // but still go to the JS callback.
            if (isPlayingContentVideo() && mContentVideoTracker != null)
            {
                mContentVideoTracker.sendPauseEvent(event.msec);
            }

            if (mPlayerFragmentCallback != null)
            {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }

            if (allowBackgroundFunc())
            {
                if (isInBackground())
                {
                    // バックグラウンド再生時のコントローラ表示
                    toggleBackgroundController(true);
                }
            }
        }
    };

    /**
     * With no content asset, position and duration read as -1 and the stream is reported as live
     * and DVR.
     */
    private ContentVideoTracker.ContentVideoAccessorInterface mContentVideoAccessor = new ContentVideoTracker.ContentVideoAccessorInterface()
    {

        @Override
        public long getCurrentPosition()
        {
            return mContentVideoAsset == null ? -1 : mContentVideoAsset.getLastPlaybackPosition();
        }

        @Override
        public long getDuration()
        {
            return mContentVideoAsset == null ? -1 : mContentVideoAsset.getDuration();
        }

        @Override
        public boolean isLive()
        {
            return mContentVideoAsset == null ? true : mContentVideoAsset.isLive();
        }

        @Override
        public boolean isDVR()
        {
            return mContentVideoAsset == null ? true : mContentVideoAsset.isDVR();
        }

        @Override
        public int getApplicationStatus()
        {
            // 1: foreground, 0: background
            return isResumed() ? 1 : 0;
        }
    };

    /**
     * A new AdProgress is built on each call from the fields at that moment, so it follows player
     * and asset changes.
     */
    AdProgressInterface mAdProgress = new AdProgressInterface()
    {

        @Override
        public AdProgress getAdProgress()
        {
            AdProgress adProgress = new AdProgress();
            adProgress.setPlayer(mPlayer);
            adProgress.setContentVideoAsset(mContentVideoAsset);
            adProgress.setCurrentMoviePlayerAsset(mCurrentMoviePlayerAsset);
            adProgress.setMoviePlayerParam(mMoviePlayerParam);

            return adProgress;
        }

    };

    /**
     * Receives events from the ad manager. Load, error, resume and completion of ads lead either
     * to pulling an ad or to moving on to the next playback.
     */
    AdEventListener mAdEventListener = new AdEventListener()
    {
		private String TAG_AdEventListener = "AdEventListener";

        @Override
        public void onStart(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG_AdEventListener, "onStart", "");

            if (isPlayingContentVideo() && mMediaAnalytics != null)
            {
                mMediaAnalytics.handlePlay();
            }

            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendStartEvent(event.msec);
            }

            if (mPlayerFragmentCallback != null)
            {
                if (isPlayingContentVideo())
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                }
                else
                {
                    if (mPlayer != null && mPlayer.getCurrentPosition() != 0)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("play"));
                    }
                }
            }

            showMovieController();

        }

        @Override
        public void onStop(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG_AdEventListener, "onStop", "");

            if (mCurrentMediaTracker != null)
            {
                if (isPlayerClosing())
                {
                    mCurrentMediaTracker.sendStopEvent(event.msec);
                }
                else
                {
                    mCurrentMediaTracker.sendPauseEvent(event.msec);
                    if (mPlayerFragmentCallback != null)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
                    }
                }

                // Same closing rule as the control listener: the content tracker gets its own stop
                // only when it differs from the current tracker and content has played once.
                if (isPlayerClosing() && mContentVideoTracker != null && mContentVideoTracker != mCurrentMediaTracker && mContentVideoAsset != null && mContentVideoAsset.isPlayedOnce())
                {
                    mContentVideoTracker.sendStopEvent(mContentVideoAsset.getLastPlaybackPosition());
                }
            }

        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG_AdEventListener, "onCompletion", "");

            if (mCurrentMoviePlayerAsset == mContentVideoAsset && mMediaAnalytics != null)
            {
                mMediaAnalytics.handleCompletion();
            }

            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendCompleteEvent(event.msec);
            }

            if (mPlayerFragmentCallback != null)
            {
                if (isPlayingContentVideo())
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("stop"));

                    if(mContentVideoAsset != null)
                    {
						mContentVideoAsset.setVideoSize(new Point(0,0));
                    }
                }
                else
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstop"));
                }

            }

            // Unlike content completion, ad completion always releases the player and queries the
            // next ad, whether or not IMA is used.
            releasePlayer();
            queryAd();

        }

        @Override
        public void onSkip(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG_AdEventListener, "onSkip", "");

            if (mCurrentMediaTracker != null)
            {
                mCurrentMediaTracker.sendSkipEvent(event.msec);
            }
            releasePlayer();

            queryAd();
        }

        @Override
        public void onPause(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG_AdEventListener, "onPause", "");

            showMovieController(-1);

            // The play/pause button is detached and re-added as the last child of the controller
            // view, so it is drawn over the other children while an IMA ad is paused. It must be
            // removed from its old parent first, because addView throws IllegalStateException for
            // a view that already has a parent.
            if (mAdManager != null && mAdManager.isIMA())
            {
                mMovieControllerView.togglePlayPauseButtonImage(false);
                mMovieControllerView.togglePlayPauseButtonVisibility(true);
                mIsMovieControllerVisible = true;
                ImageButton playPauseButton = mMovieControllerView.getPlayPauseButton();
                ViewGroup parent = (ViewGroup) playPauseButton.getParent();
                if (parent != null)
                {
                    parent.removeView(playPauseButton);
                }
                mMovieControllerView.addView(playPauseButton, mMovieControllerView.getChildCount());
            }

            if (isPlayingContentVideo() && mContentVideoTracker != null)
            {
                mContentVideoTracker.sendPauseEvent(event.msec);
            }

            if (mPlayerFragmentCallback != null)
            {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("pause"));
            }
        }

        @Override
        public void error()
        {
            Log.enter(TAG_AdEventListener, "error", "");

            handleNextPlayback();
        }

        @Override
        public void loaded(final Ad ad)
        {
            Log.enter(TAG_AdEventListener, "loaded", "" + ad);
            // An ad that loads while the fragment is not resumed is not pulled and is dropped
            // here.
            if (isResumed())
            {
                pullAd(ad);
            }
        }

        @Override
        public void pauseContent()
        {
            Log.enter(TAG_AdEventListener, "pauseContent", "");
            // Content is held for an ad only while it has not completed and the ad manager is IMA.
            // A missing player leaves the state unchanged.
            if (!isContentVideoCompleted())
            {
                if (mAdManager != null && mAdManager.isIMA())
                {
                    if (mPlayer != null)
                    {
                        mPlayer.pause();

                        toggleProgressDialog(true);
                        hideMovieController();
                    }
                }
            }
        }

        @Override
        public void resumeContent()
        {
            Log.enter(TAG_AdEventListener, "resumeContent", "");
            // When the ad manager releases the content, playback continues with the next item.
            handleNextPlayback();
        }

        @Override
        public void completionAllAd()
        {
            Log.enter(TAG_AdEventListener, "completionAllAd", "");
            handleNextPlayback();
        }

        @Override
        public void error(int errorType, Extension e)
        {
            Log.enter(TAG_AdEventListener, "error:" + e, "");

            // Only error type 1 is acted on; any other type is logged and ignored.
            if (errorType == 1)
            {
                if (mPlayer != null && mPlayer.getAsset() != null)
                {
                    // resume the player if it is paused
                    if (mPlayer.getCurrentState() == 4)
                    {
                        mPlayer.start();
                    }
                }
                else
                {
                    // At most one message 3 is queued, so repeated errors do not stack duplicate
                    // requests.
                    if (!mHandler.hasMessages(3))
                    {
                        Log.d(TAG, "WHAT_PREPARE_PLAYER");
                        mHandler.sendEmptyMessage(3);
                    }
                }

            }

        }

        @Override
        public boolean isResumedFragment()
        {
            return isResumed();
        }

        @Override
        public ViewGroup getCompanionView()
        {
            Log.enter(TAG_AdEventListener, "getCompanionView", "");

            ViewGroup companionContainer = null;

            // A null container means no companion slot. This is the case in fullscreen mode or
            // when no params are set.
            if (mMoviePlayerParam != null)
            {
                if (mMoviePlayerParam.isFullscreenMode())
                {
                    companionContainer = null;
                }
                else
                {
                    companionContainer = mAdControllerManager.getCompanionAdView();
                }
            }
            return companionContainer;
        }

        @Override
        public void showCompanionByIMA(int width, int height)
        {
            Log.enter(TAG_AdEventListener, "showCompanionByIMA", "");

            if (mMoviePlayerParam != null)
            {
                // IMA companions are shown only outside fullscreen mode; in fullscreen the call
                // does nothing.
                if (!mMoviePlayerParam.isFullscreenMode())
                {
                    mAdControllerManager.showCompanionByIMA(width, height);
                }
            }
        }

        @Override
        public void onTapped()
        {
            if (mMovieControllerView != null)
            {
                int orientation = getResources().getConfiguration().orientation;
                // Taps toggle the navigation only in landscape; in portrait they are ignored.
                if (orientation == Configuration.ORIENTATION_LANDSCAPE)
                {
                    boolean isShowNavigation = mMovieControllerView.isShowNavigation();
                    Log.d(TAG_AdEventListener, "onTapped isShowNavigation:" + isShowNavigation);
                    mMovieControllerView.setNavVisibility(!isShowNavigation);
                }
            }
        }

    };
    
    // ----------------------------------------------------
    // コンパニオンバナー関連
    // ----------------------------------------------------

    private final CompanionImageView.CompanionListener mCompanionListener = new CompanionImageView.CompanionListener()
    {

        @Override
        public void onCompanionDraw(CompanionImageView companionImage, Companion companion)
        {
            Log.enter(TAG, "onCompanionDraw", "");
            if (mCompanionAdTracker != null)
            {
                // Companion tracking starts only if the image is actually shown, which means it
                // and all its ancestors are visible.
                if (companionImage.isShown())
                {
                    mCompanionAdTracker.onStart();
                }
            }
        }

        @Override
        public void onCompanionClicked(CompanionImageView companionImage, Companion companion)
        {
            Log.enter(TAG, "onCompanionClicked", "");
            // Click tracking and opening the link both need a non-empty click-through URL. The
            // click is tracked before the link is opened.
            if (mCompanionAdTracker != null && !TextUtils.isEmpty(companion.getClickThroughUrl()))
            {
                mCompanionAdTracker.onOpenClickThroughUrl();

                // タップ時に広告リンク先表示
                if (mClickThroughHandler != null)
                {
                    mClickThroughHandler.openClickThrough(companion.getClickThroughUrl());
                }
            }
        }

    };

}
