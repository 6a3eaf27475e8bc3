package jp.co.welnono.ulizaplayer.media;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.widget.SeekBar;
import java.util.List;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

/**
 * Player screen that wires the controller view and touch gestures to the player, ads, subtitles,
 * tracking and analytics. Most work is sent to mHandler as numbered messages rather than run in
 * place.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private AdManagerInterface mAdManager;
    private MoviePlayerInterface mPlayer;
    private ClickThroughHandler mClickThroughHandler;
    private MoviePlayerAsset mContentVideoAsset;
    private ContentVideoTracker mContentVideoTracker;
    private VideoTracker mCurrentMediaTracker;
    private Handler mHandler;
    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    private SubtitleHandler mSubtitleHandler;
    private MoviePlayerParam mMoviePlayerParam;
    private boolean mShouldInitialize = false;
    private boolean mWaitingReplay = false;
    private MovieControllerView mMovieControllerView;
    private MovieThumbnailData mMovieThumbnailData = null;
    private VariantPlaylist mPlayList = null;
    private int mPlayListIndex = 0;
    private int mFirstIndexVariantDuration = 0;
    private int mChangeContentPosition = 0;

    private MediaAnalyticsAdapter mMediaAnalytics;

    /**
     * -1f is never in the rate list, so the first speed change picks the first configured rate.
     */
    private float currentPlaybackRate = -1f;

    private boolean mShouldAutoPlay = true;

    /**
     * Read once when the fragment is created; a value of zero or less turns off the matching skip
     * button.
     */
    private final long skipBackwardButtonSeconds =
            RemoteEnv.getSkipBackwardSeconds();
    private final long skipForwardButtonSeconds =
            RemoteEnv.getSkipForwardSeconds();

    private MovieControllerView.MovieControllerViewListener mMovieControllerViewListener
            = new MovieControllerView.MovieControllerViewListener() {
        @Override
        public void onCloseClicked() {
            Log.enter(TAG, "onCloseClicked", "");
            Log.d(TAG, "WHAT_CLOSE_PLAYER");
            mHandler.sendEmptyMessage(2);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pending messages 10001 and 10002 are dropped so they cannot fire while the user
            // drags the seek bar.
            mHandler.removeMessages(10001);
            mHandler.removeMessages(10002);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (mPlayer == null) {
                return;
            }

            if(fromUser){
                // Thumbnail
                if(mMovieThumbnailData != null) {
                    // Fraction of the bar from 0 to 1, used to pick the thumbnail frame.
                    float position = (float)progress / seekBar.getMax();
                    mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(position), position);
                }


                long duration = mPlayer.getDuration();
                if(duration <= 0){
                    return;
                }
                double speed = mMoviePlayerParam.getSpeed();
                // Only the first variant's own duration is shown directly. Other speed variants
                // label the drag on the first variant's timeline, whose duration was saved when
                // leaving it.
                if(Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE.doubleValue()) == 0) {
                    // duration is a long, so the product does not overflow int. For example,
                    // progress 500 of max 1000 with duration 60000 gives 30000 ms.
                    long newPosition = (progress * duration) / seekBar.getMax();
                    updateTimeLabel(newPosition, duration);
                }else{
                    // Cast to long before multiplying so the product cannot overflow int.
                    long newPosition = (long) mFirstIndexVariantDuration * progress / seekBar.getMax();
                    updateTimeLabel(newPosition, mFirstIndexVariantDuration);
                }
            }

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (mPlayer == null) {
                return;
            }

            long duration = mPlayer.getDuration();
            // The actual seek uses the current variant's own duration, not the first variant's.
            // The result is cast to int for seekTo.
            long newPosition = (seekBar.getProgress() * duration) / seekBar.getMax();
            mPlayer.seekTo((int) newPosition);
            mMovieControllerView.hideThumbnail();
        }

        @Override
        public void onPlayPauseClicked() {
            Log.enter(TAG, "onPlayPauseClicked", "");

            if (mPlayer == null || isSurfaceViewHidden()) {
                return;
            }
            if (mPlayer.isPlaying()) {
                if (mPlayer.canPause()) {
                    mPlayer.pause();
                    if (isPlayingContentVideo() && mMediaAnalytics != null) {
                        mMediaAnalytics.handlePause();
                    }
                }
            } else {
                mShouldAutoPlay = true;
                // Only states 4 and 2 can be started directly. State 5 first goes through message
                // 3, the prepare step.
                if (mPlayer.getCurrentState() == 4
                        || mPlayer.getCurrentState() == 2) {
                    // Live streams, and DVR playback that has fallen out of the live window, jump
                    // to the live edge before resuming.
                    if (mPlayer.isLive() || (mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow())) {
                        mPlayer.seekToLivePosition(false);
                    }
                    mPlayer.start();
                    if (isPlayingContentVideo() && mMediaAnalytics != null) {
                        mMediaAnalytics.handleResume();
                    }
                    showMovieController();
                    if (mAdManager != null){
                        if( mAdManager.isIMA() ){
                            mMovieControllerView.togglePlayPauseButtonImage(true);
                            mMovieControllerView.togglePlayPauseButtonVisibility(false);
                            mMovieControllerView.toggleSkipButtonVisibility(false);
                        }
                    }


                } else if (mPlayer.getCurrentState() == 5) {
                    Log.d(TAG, "WHAT_PREPARE_PLAYER");
                    mHandler.sendEmptyMessage(3);
                }
            }
        }

        @Override
        public void onSkipForwardButtonClicked() {

            Log.enter(TAG, "onSkipForwardButtonClicked", "");

            if (mPlayer == null || skipForwardButtonSeconds <= 0) {
                return;
            }
            double speed = mMoviePlayerParam.getSpeed();

            // Speed 0 would give an infinite offset. Skipping while a seek is in progress is
            // ignored so seeks do not stack.
            if (0 != speed && !mPlayer.isSeeking()) {
                // The offset is in the variant's timeline. For example, 10 s at speed 2.0 gives
                // 5000 ms.
                mPlayer.seekWithOffset((int) ((skipForwardButtonSeconds * 1000) / speed));
            }

        }

        @Override
        public void onSkipBackwardButtonClicked() {

            Log.enter(TAG, "onSkipBackwardButtonClicked", "");

            if (mPlayer == null || skipBackwardButtonSeconds <= 0) {
                return;
            }
            double speed = mMoviePlayerParam.getSpeed();

            if (0 != speed && !mPlayer.isSeeking()) {
                mPlayer.seekWithOffset((int) ((-skipBackwardButtonSeconds * 1000) / speed));
            }

        }


        @Override
        public void onSkipClicked() {

            Log.enter(TAG, "onSkipClicked", "");

            skipCurrentMedia();

        }

        @Override
        public void onChangeContentSpeed() {

            Log.enter(TAG, "onChangeContentSpeed", "");

            if (mPlayer == null || !isPlayInPlayingOrPauseState()) {
                return;
            }
            if (isPlaybackRateAvailableByIntentParams()) {
                if (mPlayer.isLive()) {
                    return;
                }
                // No rate change happens while the DVR position is within the reset range of the
                // live edge.
                if(mPlayer.isDVR() && mPlayer.isPlayingWithinDurationToResetPlaybackRate()){
                    Log.d(TAG, "Do not change the playbackRate because it may be out off live windows");
                    return;
                }

                // not DVR or DVR and play position is within live window.
                List<Float> rates = mMoviePlayerParam.getPlaybackRates();
                // Float boxing makes indexOf match by value; an unknown rate gives -1 and wraps to
                // the first entry. The list must not be empty, or get(0) throws.
                int currentRate = rates.indexOf(currentPlaybackRate);
                if (currentRate >= rates.size() - 1) {
                    currentPlaybackRate = rates.get(0);
                } else {
                    currentPlaybackRate = rates.get(currentRate + 1);
                }
                mPlayer.setPlaybackRate(currentPlaybackRate);
                if (mMovieControllerView != null) {
                    mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                    mMovieControllerView.toggleSpeedButtonVisibility(true);
                }
                if (mContentVideoTracker != null){
                    // The rate change is only reported to the tracker in state 3.
                    if(mPlayer.getCurrentState() == 3) {
                        mContentVideoTracker.addQueryParam("playbackrate", String.valueOf(currentPlaybackRate));
                        mContentVideoTracker.sendChangePlaybackRateEvent(mContentVideoAsset.getLastPlaybackPosition());
                    }
                }

            } else {
                // Every queued message and callback is cleared before the player is released and
                // rebuilt for the next speed variant.
                mHandler.removeCallbacksAndMessages(null);
                toggleProgressDialog(true);
                int lastPosition = mPlayer.getCurrentPosition();
                double lastSpeedValue = mMoviePlayerParam.getSpeed();
                int firstIndex = mPlayList.getFirstIndex();
                // The duration is saved only while on the first variant, because other variants
                // map the seek bar labels onto it.
                if(mPlayListIndex == firstIndex){
                    mFirstIndexVariantDuration = mPlayer.getDuration();
                }
                releasePlayer();
                mPlayListIndex = mPlayList.getNextIndex(mPlayListIndex);
                mMoviePlayerParam = (MoviePlayerParam) mPlayList.get(mPlayListIndex);
                mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
                mMovieControllerView.toggleSpeedButtonVisibility(true);

                // The position is converted between speed variants. For example, 60000 ms at speed
                // 1.0 moving to speed 2.0 gives 60000 / 2.0 * 1.0 = 30000 ms.
                mChangeContentPosition = (int)(((double)lastPosition / mMoviePlayerParam.getSpeed()) * lastSpeedValue);
                // The new variant's session id, if any, is put back in the cookie before it is
                // initialised.
                if(!TextUtils.isEmpty(((MoviePlayerParam) mPlayList.get(mPlayListIndex)).getSid())){
                    WebApiHelper.restoreSessionIdInCookie(MoviePlayerFragment.this.getActivity(),((MoviePlayerParam) mPlayList.get(mPlayListIndex)).getSid());
                }
                // Must be set before message 10 is handled so the handler re-initialises rather
                // than reusing state.
                mShouldInitialize = true;
                Log.d(TAG, "WHAT_INITIALIZE");
                mHandler.sendEmptyMessage(10);
            }
            // Reached by both branches unless an early return occurs.
            hideMovieControllerWithDelay(4000);

        }

        @Override
        public void onChangeSubtitle() {

            Log.enter(TAG, "onChangeSubtitle", "");

            if (mSubtitleHandler != null) {
                String title = mSubtitleHandler.toggleLanguage();
                mMovieControllerView.setSubtitle(title);
                hideMovieControllerWithDelay(4000);
            }

        }

        @Override
        public void onLiveButtonClicked() {

            Log.enter(TAG, "onLiveButtonClicked", "");

            seekToLivePosition();
        }

        @Override
        public void onFullscreenClicked() {
            Log.enter(TAG, "onFullscreenClicked", "");
            toggleFullscreen();
        }

        @Override
        public void onCardBoardViewClicked() {
            Log.enter(TAG, "onCardBoardViewClicked", "");

            if (mPlayer != null
                    && mPlayer instanceof VRPlayer) {
                ((VRPlayer) mPlayer).setCardBoardViewMode();
            }
        }

        @Override
        public void onReplayClicked() {
            Log.enter(TAG, "onReplayClicked", "");

            mWaitingReplay = false;
            mShouldAutoPlay = true;
            // Posted so the ad manager reset and prepare run after the click handler returns.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    Log.enter(TAG, "run", "");
                    if (mAdManager != null) {
                        // An IMA manager is stopped and replaced; other managers are only asked to
                        // seek.
                        if (mAdManager.isIMA()) {
                            mAdManager.stopContent();
                            mAdManager = null;
                            initAdManager();
                        } else {
                            mAdManager.seekContent(1, 3);
                        }
                    }
                    toggleProgressDialog(true);
                    Log.d(TAG, "WHAT_PREPARE_PLAYER");
                    mHandler.sendEmptyMessage(3);
                }
            });
        }

        @Override
        public void onOpenWebPageClicked() {
            Log.enter(TAG, "onOpenWebPageClicked", "");

            if (mCurrentMediaTracker != null
                    && mCurrentMediaTracker instanceof LinearAdTrackerAdapter) {
                ((LinearAdTrackerAdapter) mCurrentMediaTracker).onOpenClickThroughUrl(mPlayer.getCurrentPosition(), 0);
            }

            if (mClickThroughHandler != null) {
                mClickThroughHandler.openClickThrough(mPlayer.getAsset().getWebPageUrl());
            }
        }

        @Override
        public void onShownNavigation() {
            Log.enter(TAG, "onShownNavigation", "");
            // With IMA ads the controller is not shown on navigation.
            if (mAdManager == null || !mAdManager.isIMA()) {
                showMovieController();
            }
        }

    };

    protected final MovieGestureHandler.OnGestureDetectedListener mGestureListener
            = new MovieGestureHandler.OnGestureDetectedListener() {

        @Override
        public void onFlingRightToLeft() {
            Log.enter(TAG, "onFlingRightToLeft", "");

            if (mPlayer == null || isPanorama() || !isAllowShowingController() || isPlayingLinearAd()) {
                return;
            }
            double speed = mMoviePlayerParam.getSpeed();
            // String.valueOf of a long is never empty, so only the speed check can stop this seek.
            // Unlike the buttons, a non-positive setting is not filtered.
            if (0 != speed && !TextUtils.isEmpty(String.valueOf(skipBackwardButtonSeconds))) {
                mPlayer.seekWithOffset((int) ((-skipBackwardButtonSeconds * 1000) / speed));
            }
        }

        @Override
        public void onFlingLeftToRight() {
            Log.enter(TAG, "onFlingLeftToRight", "");

            if (mPlayer == null || isPanorama() || !isAllowShowingController() || isPlayingLinearAd()) {
                return;
            }
            double speed = mMoviePlayerParam.getSpeed();
            if (0 != speed && !TextUtils.isEmpty(String.valueOf(skipForwardButtonSeconds))) {
                mPlayer.seekWithOffset((int) ((skipForwardButtonSeconds * 1000) / speed));
            }
        }

        @Override
        public void onSingleTap() {
            Log.enter(TAG, "onSingleTap", "");
        }

        @Override
        public void onDoubleTap(MotionEvent e) {
            Log.enter(TAG, "onDoubleTap", "");
            if (isPanorama()) {
                return;
            }
            togglePlayerPortraitExpand(e);
        }

        @Override
        public void onLongPress() {
            Log.enter(TAG, "onLongPress", "");

            // In panorama mode, long press acts only while the controller is visible.
            if (mPlayer == null || (isPanorama() && !isMovieControllerVisible())) {
                return;
            }
            // When the controller may not be shown, long press can start playback but never pause
            // it.
            if(!isAllowShowingController() && mPlayer.isPlaying()){
                return;
            }

            if (mPlayer.isPlaying()) {
                if (mPlayer.canPause()) {
                    mPlayer.pause();
                }
            } else {
                mShouldAutoPlay = true;
                if (mPlayer.isLive() || (mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow())) {
                    mPlayer.seekToLivePosition(false);
                }
                mPlayer.start();
            }

        }

        @Override
        public void onSingleTapConfirmed(MotionEvent e) {

            Log.enter(TAG, "onSingleTapConfirmed", "");
            if (isMovieControllerVisible()) {
                if (mOverlayWebViewFragmentController != null) {
                    boolean visible = mOverlayWebViewFragmentController.getOverlayWebViewVisibility();
                    boolean available = mOverlayWebViewFragmentController.isOverlayWebViewAvailable();

                    if (visible && available) {
                        mOverlayWebViewFragmentController.setOverlayWebViewVisibility(true);
                    }
                }

                // During a linear ad the controller hides only if remote settings allow it.
                if (!isPlayingLinearAd() || RemoteEnv.isAllowHideMovieControllerViewInAd()) {
                    hideMovieController();
                }
            } else {
                if (mAdManager != null) {
                    // A tap during an IMA linear ad does not show the controller.
                    if (mAdManager.isIMA() && isPlayingLinearAd()) {
                        return;
                    }
                }
                showMovieController();
            }

        }

    };
}
