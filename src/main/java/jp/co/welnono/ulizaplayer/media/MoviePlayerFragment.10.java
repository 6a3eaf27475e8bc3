package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.util.Formatter;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment hosting the movie player; it drives controller visibility, cast handoff, overlay web
 * view events and the background controller notification.
 */
public class MoviePlayerFragment extends Fragment
        implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * This builder is static, so the formatter of every instance writes into the same buffer;
     * stringForTime clears it before each format.
     */
    private static final StringBuilder       mFormatBuilder = new StringBuilder();

    private final Formatter                  mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    private Context mContext;
    private MoviePlayerAsset                 mContentVideoAsset;
    private MoviePlayerAsset                 mCurrentMoviePlayerAsset;
    private Handler                          mHandler;
    private MovieControllerView              mMovieControllerView;
    private MoviePlayerInterface             mPlayer;
    private MoviePlayerParam                 mMoviePlayerParam;
    private EmbeddedAlertView                mAlertView;
    private boolean                          mIsMovieControllerVisible = false;
    private boolean                          mWaitingReplay = false;
    private CastManager                      mCastManager;
    private AdManagerInterface               mAdManager;
    private ContentVideoTracker              mContentVideoTracker;
    private VrVideoView                      mVrVideoView = null;
    private boolean                          mShouldAutoPlay = true;

    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;
    private AdControllerManagerInterface mAdControllerManager;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    /**
     * No-op unless the VR view exists and is VISIBLE.
     */
    private void setVrTouchTrackingEnabled(boolean enabled) {
        if (mVrVideoView != null && mVrVideoView.getVisibility() == View.VISIBLE) {
            mVrVideoView.setTouchTrackingEnabled(enabled);
        }
    }

    public void hideMovieController() {
    	Log.enter(TAG, "hideMovieController", "");
    	
        // Pending 10001 messages are dropped before the alert check, so they are cancelled even
        // when the controller stays up for an alert.
        mHandler.removeMessages(10001);
        
        // While an alert is showing the controller is left visible and the flag unchanged.
        if (mAlertView != null && mAlertView.isShowing()) {
            return;
        }
    	
        if (mIsMovieControllerVisible) {
            mIsMovieControllerVisible = false;
            mMovieControllerView.hideThumbnail();
            mMovieControllerView.toggleControllerVisibility(false);
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            mMovieControllerView.toggleReplayButtonVisibility(false);
            if(isPlayingLinearAd()) {
                mMovieControllerView.enableRemainingTimeView(false);
            }
            
            // Touch tracking returns to the VR view only when the controller was actually visible.
            setVrTouchTrackingEnabled(true);
        }
    }

    /**
    * Shows the controller on screen.
    */
    private void _showMovieController() {

        // An overlay web view takes priority; nothing changes, including the visibility flag.
        if (isShowingOverlayWebView()) {
            return;
        }
        if (mAdManager != null && mAdManager.isIMA() && isPlayingLinearAd()) {
            // For IMA, the video controller is disabled during a linear ad
            mMovieControllerView.toggleControllerVisibility(false);
            mIsMovieControllerVisible = false;
            return;
        }

        mIsMovieControllerVisible = true;
        mMovieControllerView.toggleControllerVisibility(true);
        // isPlaying is true only for state 3 and isPaused only for state 4; any other state counts
        // as neither.
        final boolean isPlaying = mPlayer != null && mPlayer.getCurrentState() == 3;

        final boolean isPaused = mPlayer != null && mPlayer.getCurrentState() == 4;

        final boolean canPause = mPlayer != null && mPlayer.canPause();
        // The visibility flag is already true here; only the play/pause button is offered, and
        // only while paused.
        if (!isAllowShowingController()) {
            mMovieControllerView.toggleBottomBarVisibility(false);
            mMovieControllerView.togglePlayPauseButtonImage(isPlaying);
            mMovieControllerView.togglePlayPauseButtonVisibility(isPaused);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            return;
        }
        
        // Still loading video
        if (mMovieControllerView.isProgressVisible()) {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            mMovieControllerView.toggleReplayButtonVisibility(false);
            return;
        }
        
        // Disabled only after the loading check, so touch tracking keeps its previous setting
        // while progress is shown.
        setVrTouchTrackingEnabled(false);

        // Show replay button
        if (mWaitingReplay) {
            // Only the replay button is shown; cardboard, speed and subtitle buttons are hidden
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            mMovieControllerView.toggleReplayButtonVisibility(true);
            mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
            mMovieControllerView.toggleSpeedButtonVisibility(false);
            mMovieControllerView.toggleSubtitleButtonVisibility(false);
            return;
        }

        // invisible play/pause button when player is null
        if (mPlayer == null) {
            mMovieControllerView.togglePlayPauseButtonVisibility(false);
            mMovieControllerView.toggleSkipButtonVisibility(false);
            return;
        }

        // Show play button
        if (!isPlaying){
            mMovieControllerView.togglePlayPauseButtonImage(false);
            mMovieControllerView.togglePlayPauseButtonVisibility(true);
            mMovieControllerView.toggleSkipButtonVisibility(true);
        } else {
            // isPlaying is already true in this branch, so canPause alone decides.
            if (canPause && isPlaying) {
                mMovieControllerView.togglePlayPauseButtonImage(true);
                mMovieControllerView.togglePlayPauseButtonVisibility(true);
                mMovieControllerView.toggleSkipButtonVisibility(true);
            } else {
                mMovieControllerView.togglePlayPauseButtonVisibility(false);
                mMovieControllerView.toggleSkipButtonVisibility(false);
            }
        }
        // During a linear ad the skip button is hidden whatever the branches above set.
        if (isPlayingLinearAd()) {
            mMovieControllerView.enableRemainingTimeView(true);
            mMovieControllerView.toggleSkipButtonVisibility(false);
        }
    }


    /**
    * Update the text displayed in the TextView associated with the skip button
    */
    private void updateSkipViewLabel(int currentPositionInMillis, int totalDurationInMillis) {
        if (mMovieControllerView != null) {
            // mCurrentMoviePlayerAsset must be non-null whenever the controller view exists.
            int skipThresholdInMillis = mCurrentMoviePlayerAsset.getSkippablePosition();
            if (currentPositionInMillis < skipThresholdInMillis) {
                // The sub-second part of the duration is added before rounding down to seconds
                int skipDurationInSec = ((skipThresholdInMillis + totalDurationInMillis % 1000 - currentPositionInMillis) / 1000);
                mMovieControllerView.setSkipViewLabel(ResourceUtils.getString(mContext, "ad_video_controller_can_skip_later_message", String.valueOf(skipDurationInSec)), false);
            } else {
                mMovieControllerView.setSkipViewLabel(ResourceUtils.getString(mContext, "ad_video_controller_can_skip_now_message"), true);
            }
        }
    }

    private void updateRemainingTimeLabel(int currentPositionInMillis, int totalDurationInMillis) {
        // A negative total skips the update, and a negative remaining time leaves the label
        // unchanged because stringForTime returns null outside DVR.
        if (totalDurationInMillis >= 0) {
            String remainingTime = stringForTime(totalDurationInMillis - currentPositionInMillis);

            if (!TextUtils.isEmpty(remainingTime)) {
                remainingTime = ResourceUtils.getString(mContext, "ad_video_controller_remaining_play_time_message", remainingTime);
                mMovieControllerView.setRemainingTimeViewLabel(remainingTime);
            }
        }
    }

    /**
     * Give skip button focus when the current asset can be skipped.
     */
    private void focusSkipButton() {
        Log.enter(TAG, "focusSkipButton", "");
        // Focus moves only when the player's current asset reports it can be skipped.
        MoviePlayerAsset currentAsset  = mPlayer == null ? null : mPlayer.getAsset();
        if (null != currentAsset && currentAsset.canSkip(mPlayer)) {
            if (mMovieControllerView != null) {
                mMovieControllerView.focusSkipButton();
            }
        }
    }

    private boolean isSkipButtonFocused() {
        return mMovieControllerView != null ? mMovieControllerView.isSkipButtonFocused() : false;
    }

    private void updateCastButton() {
        Log.enter(TAG, "updateCastButton");
        if (mCastManager != null) {
            boolean visible = Boolean.valueOf("true");
            // Enabled only when a player exists, its state is at least 2, and no advertisement is
            // playing.
            visible &= mPlayer == null ? false : mPlayer.getCurrentState() >= 2;
            visible &= !(mVideoAccessor.isPlayingAdvertise());
            mCastManager.setCastButtonEnable(visible);
        }
    }

    /**
     * Set up the cast button and listener, and start casting unless the cast state is 1 or 2.
     * @return true if casting was started
     */
    private boolean initializeCast() {
        Log.enter(TAG, "initializeCast");

        boolean started = false;

        if (mCastManager != null) {
            mCastManager.setUpCastButton(mMovieControllerView.getCastButton());
            mCastManager.setCastManagerListener(mCastManagerListener);
            int castState = mCastManager.getCastState();
            // Casting starts for every cast state except 1 and 2, and only then is true returned.
            if (castState != 1 && castState != 2) {
                startCast();
                started = true;
            }
        }

        return started;
    }

    /**
     * start casting from the last playback position or the requested start position
     */
    private void startCast() {
        Log.enter(TAG, "startCast");

        if (mCastManager != null) {
            int startPositionInMSec = 0;
            // A saved position in milliseconds wins unless playback finished; otherwise the start
            // position is in seconds, so 90 becomes 90000 ms, and 0 is used when neither is
            // positive.
            if (mContentVideoAsset != null && mContentVideoAsset.getLastPlaybackPosition() > 0 && !mContentVideoAsset.isPlaybackFinished()) {
                startPositionInMSec = mContentVideoAsset.getLastPlaybackPosition();
            } else if (mMoviePlayerParam != null && mMoviePlayerParam.getStartPosition() > 0) {
                startPositionInMSec = mMoviePlayerParam.getStartPosition() * 1000;
            }
            if (mAdControllerManager != null && mAdControllerManager.getAdvertisingInfo() != null){
                mCastManager.viewerId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
            }

            // An existing tracker is reused; otherwise one is built via
            // setupContentVideoBeacon(true) just for the cast.
            ContentVideoTracker contentVideoTracker = mContentVideoTracker != null ? mContentVideoTracker : setupContentVideoBeacon(true);
            mCastManager.contentVideoTracker = contentVideoTracker;

            mCastManager.startCast(mMoviePlayerParam, startPositionInMSec);
        }
    }

    /**
     * Release the current cast session.
     */
    private void disconnectCastConnection() {
        Log.enter(TAG, "disConnectCast");
        if (mCastManager != null) {
            mCastManager.releaseCurrentSession();
        }
    }

    /**
     * Handle the result of starting a cast session
     * @param result 0 on success, 2 on auth failure, 3 on unsupported content, other values on data error
     */
    private void afterCastStart(int result) {
        Log.enter(TAG, "afterCastStart");

        switch (result) {
        case 0:
            break;
        case 2:
            // Auth failure returns early, so this method does not disconnect or run the failure
            // post-processing here.
            handleAuthFailed(true, 12001);
            return;
        case 3:
        {
            String message = getString(R.string.playbackerror_desc_unsupport_cast_content);
            Log.e(TAG, message);
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            break;
        }
        default:
        {
            String message = getString(R.string.playbackerror_title_cast_data_error);
            Log.e(TAG, message);
            Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
            break;
        }
        }

        // Results 3 and any unknown value reach this branch after their toast, disconnecting and
        // possibly resending message 10.
        if (result != 0) {
            // disconnect Cast connection
            disconnectCastConnection();
            postProcessLoadCastMediaInfoFailed();
        } else {
            Activity activity = getActivity();
            // On success the activity finishes with result 3, so getActivity() must be attached
            // when the cast callback arrives.
            activity.setResult(3);
            // close Player
            activity.finish();
        }
    }

    /**
     * Post process when cast failed
     */
    private void postProcessLoadCastMediaInfoFailed() {
        Log.enter(TAG, "postProcessLoadCastMediaInfoFailed");
        if (mContentVideoAsset == null) {
            // The message is posted only when no content asset has been set yet.
            mHandler.sendEmptyMessage(10);
        }
    }


    /**
     * Update TimeLabel showing on Progress Bar
     */
    private void updateTimeLabel(long currentPositionInMillis, long totalDurationInMillis) {
        String currentDurationStr = null;
        String totalDurationStr = null;
        if(isPlayingLinearAd()) {
            mMovieControllerView.updateTimeLabel(null, null);
        } else {
            if (totalDurationInMillis > 0 &&
                    currentPositionInMillis >= 0 &&
                    currentPositionInMillis <= totalDurationInMillis &&
                    !mPlayer.isDVR()) {
                currentDurationStr = stringForTime(currentPositionInMillis);
                totalDurationStr = stringForTime(totalDurationInMillis);
            } else if (mPlayer != null && mPlayer.isLive()) {
                currentDurationStr = ResourceUtils.getString(mContext, "ulizaplayer_timelabel_live");
            } else if (mPlayer != null && mPlayer.isDVR()) {
                mMovieControllerView.toggleLiveButton(true);

                // DVR clamps a negative position to 0 and shows no total; returning here keeps the
                // live button on.
                if (currentPositionInMillis < 0) {
                    currentPositionInMillis = 0;
                }
                currentDurationStr = stringForTime(currentPositionInMillis);
                totalDurationStr = null;

                mMovieControllerView.updateTimeLabel(currentDurationStr, totalDurationStr);
                return;
            }
            // Reached for VOD and live; if neither branch above matched, both labels are null and
            // the time text is cleared.
            mMovieControllerView.toggleLiveButton(false);
            mMovieControllerView.updateTimeLabel(currentDurationStr, totalDurationStr);
        }
    }

    private String stringForTime(long timeMs) {
        // Negative times give null except for DVR, where they are still formatted.
        if (timeMs < 0 && !mPlayer.isDVR()) {
            return null;
        }

        // Hours are not wrapped: 3725000 ms gives 3725 s and "1:02:05", 125000 ms gives "02:05",
        // and 90000 s gives "25:00:00".
        long totalSeconds = timeMs / 1000;
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);
        // Clearing the buffer is required, since Formatter appends to it and the previous result
        // would otherwise stay in front.
        mFormatBuilder.setLength(0);
        return hours > 0
                ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns null when the string is not a JSON object or the key is absent or not an object,
     * since the exception is swallowed.
     */
    private String getSubJsonStr(String str, String key) {
        JSONObject json = null;
        String sub = null;
        try {
            json = new JSONObject(str);
            JSONObject subJson = json.getJSONObject(key);
            if (subJson != null) {
                sub = subJson.toString();
            }
        } catch (JSONException e) {

        }

        return sub;
    }

    public OverlayWebViewJSBuilder getJSBuilder(String type){
        OverlayWebViewJSBuilder builder = new OverlayWebViewJSBuilder();
        builder.setEvent(type);

        // "adstart" forces the ad flag and playing status to true regardless of player state.
        if (type.equals("adstart")){
            builder.setIsAd(true);
            builder.setPlaybackStatus(true);
        } else {
            // A negative content duration is reported as an ad even when no advertisement is
            // playing.
            if (mContentVideoAsset != null && mContentVideoAsset.getDuration() < 0) {
                builder.setIsAd(true);
            } else {
                builder.setIsAd(isPlayingAdvertisement());
            }
            if (mPlayer != null) {
                builder.setPlaybackStatus(mPlayer.isPlaying());
            } else {
                builder.setPlaybackStatus(false);
            }
        }

        if (mContentVideoAsset != null) {
            builder.setTitle(mContentVideoAsset.getTitle()).setUrl(mContentVideoAsset.getPath());

            // Positions are sent in seconds: a negative saved position gives -1, live or DVR gives
            // 0 during an ad and -1 otherwise, and VOD is capped at the duration, so 12345 ms
            // becomes 12.345.
            if (mContentVideoAsset.getLastPlaybackPosition() < 0) {
                builder.setPosition(-1);
            } else {
                if (mContentVideoAsset.isLive() || mContentVideoAsset.isDVR()) {
                    if (isPlayingAdvertisement()) {
                        builder.setPosition(0);
                    } else {
                        builder.setPosition(-1);
                    }
                } else if (mContentVideoAsset.getDuration() < mContentVideoAsset.getLastPlaybackPosition()) {
                    builder.setPosition(new Float(mContentVideoAsset.getDuration()) / 1000);
                } else {
                    builder.setPosition(new Float(mContentVideoAsset.getLastPlaybackPosition()) / 1000);
                }
            }

            // A negative duration or any DVR content is reported as -1.
            if (mContentVideoAsset.getDuration() < 0 || mContentVideoAsset.isDVR()) {
                builder.setDuration(-1);
            } else {
                builder.setDuration(new Float(mContentVideoAsset.getDuration()) / 1000);
            }

            // With a saved position of 0 only the "play" event reports a real stream type, checked
            // in the order unknown duration, DVR, live, then VOD; other events report unknown.
            if (mContentVideoAsset.getLastPlaybackPosition() == 0) {
                if (type.equals("play")){
                    if (mContentVideoAsset.getDuration() == -1) {
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
                    } else if (mContentVideoAsset.isDVR()) {
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
                    } else if (mContentVideoAsset.isLive()) {
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
                    } else {
                        builder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);
                    }
                } else {
                    builder.setContentsType(OverlayWebViewJSBuilder.StreamType.unknown);
                }
            } else if (mContentVideoAsset.isDVR()) {
                builder.setContentsType(OverlayWebViewJSBuilder.StreamType.dvr);
            } else if (mContentVideoAsset.isLive()) {
                builder.setContentsType(OverlayWebViewJSBuilder.StreamType.live);
            } else {
                builder.setContentsType(OverlayWebViewJSBuilder.StreamType.vod);
            }

            if (mContentVideoAsset != null && mContentVideoAsset.getVideoSize() != null){
                builder.setVideoSize(mContentVideoAsset.getVideoSize());
            }else{
                Point videoSize = new Point(0, 0);
                builder.setVideoSize(videoSize);
            }
        }

        if (mContext != null) {
            String sid = SessionIdManager.getSessionId(mContext);
            builder.setSid(sid);
            // Orientation is sent only while the fragment is added and has a configuration.
            if (isAdded() && getResources() != null) {
                if (getResources().getConfiguration() != null) {
                    builder.setOrientation(getResources().getConfiguration().orientation);
                }
            }
        }

        // App status is 1 only while the fragment is resumed.
        builder.setAppStatus((isResumed()) ? 1 : 0);

        return builder;
    }

    /**
     * Start or resume the content video, or replay it when it has completed
     */
    public void playPlayback() {
        // Replay needs both a completed video and the waiting flag; otherwise start happens only
        // from state 4 or 2.
        if (isContentVideoCompleted() && mWaitingReplay) {
            mMovieControllerViewListener.onReplayClicked();

        } else if (mPlayer != null &&
                (mPlayer.getCurrentState() == 4 ||
                        mPlayer.getCurrentState() == 2)) {
            mShouldAutoPlay = true;

            // Live content, or DVR outside its live window, jumps to the live edge before
            // starting.
            if (mPlayer.isLive() || (mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow())) {
                mPlayer.seekToLivePosition(false);
            }
            mPlayer.start();

        }
    }

    /**
     * Pause the content video if it is playing and can be paused
     */
    public void pausePlayback() {
        if (mPlayer != null && mPlayer.isPlaying() && mPlayer.canPause()) {
            mPlayer.pause();
        }
    }

    /**
     * Seek the content video to a certain position, unless it is a DVR content
     * @param msec  the offset in milliseconds from the start to seek to for content video
     */
    public void seekPlayback(int msec) {
        // Seeks are ignored for DVR content.
        if ((mPlayer != null) && (!(mPlayer.isDVR()))) {
            mPlayer.seekTo(msec);
        }
    }

    /**
     * Stop current content video by closing the player
     */
    public void stopPlayback() {
        closePlayer();
    }

    /**
     * Set navigation bar visibility while the movie controller is hidden.
     */
    public void setNavVisibility(boolean visible) {
        // Navigation visibility is changed only while the controller is hidden.
        if (mMovieControllerView != null && !isMovieControllerVisible()) {
            mMovieControllerView.setNavVisibility(visible);
        }
    }

    private Boolean isOverlayWebViewAvailable(){
        return (mOverlayWebViewFragmentController != null) ? mOverlayWebViewFragmentController.isOverlayWebViewAvailable() : false;
    }

    private Boolean isShowingOverlayWebView(){
        return (mOverlayWebViewFragmentController != null) ? mOverlayWebViewFragmentController.isShowingOverlayWebView() : false;
    }

    private void setOverlayWebViewVisibility(boolean isVisible) {
        if (mOverlayWebViewFragmentController != null) {
            mOverlayWebViewFragmentController.setOverlayWebViewVisibility(isVisible);
        }
    }

    /**
     * Seek to the live edge when the current position is more than 60s behind it
     */
    private void seekToLivePosition(){
        if (mPlayer != null) {
            // The threshold for seek to live edge is: live edge duration minus 60s
            final long ThresholdLivePosition = mPlayer.getDuration() - 60000L;
            if (ThresholdLivePosition >= mPlayer.getCurrentPosition()) {
                mPlayer.seekToLivePosition(true);
            }
        }
    }

    /**
     * Update the state of live button
     */
    private void updateLiveButton(){
        if (mMovieControllerView != null && mPlayer != null) {
            // The threshold for seek to live edge is: live edge duration minus 60s
            // The halo is shown when the current position is within 60s of the live edge
            final long ThresholdLivePosition = mPlayer.getDuration() - 60000L;
            // Strictly greater, so a position equal to the threshold gets no halo, matching the >=
            // that triggers a seek in seekToLivePosition.
            if (mPlayer.getCurrentPosition() > ThresholdLivePosition) {
                mMovieControllerView.toggleHaloTolivebutton(true);
            } else {
                mMovieControllerView.toggleHaloTolivebutton(false);

            }
        }
    }

    /**
     * Any non-resumed state counts as background, including a paused fragment that is still
     * visible.
     */
    public boolean isInBackground() {
        return !(isResumed());
    }

    public boolean isBackgroundPlayback(){
        return (mPlayer != null && isInBackground() && mPlayer.isPlaying());
    }

    private boolean allowBackgroundFunc(){
        // Every condition must hold; any non-empty ad URL, a playlist, WVM content or panorama
        // disables background playback.
        return ( mMoviePlayerParam != null && AppOption.isBackgroundPlaybackSupported()&&
                (mMoviePlayerParam.getContentType() != MediaType.MediaContentType.WIDEVINE_WVM) &&
                (!mMoviePlayerParam.isPlayList() && AppSettings.allowBackgroundPlaybackByUser()) &&
                (!mMoviePlayerParam.ismDisableBackgroundPlayback()) &&
                !((mAdManager != null) && !(TextUtils.isEmpty(mAdManager.getAdUrl()))) &&
                !isPanorama());
    }

    private void toggleBackgroundController(boolean willShow){
        Log.enter(TAG, "toggleBackgroundController");
        if ( mContentVideoAsset != null && allowBackgroundFunc()){
            Uri.Builder builder = new Uri.Builder().scheme("scheme_uliza_bg_controller")
                    .path("fragment2BGController")
                    .appendQueryParameter("key_show_bg_controller", String.valueOf(willShow));

            // Showing requires a player and an activity that is not finishing; otherwise nothing
            // is sent, while hiding is always sent.
            if (willShow){

                if (mPlayer != null && !getActivity().isFinishing()) {
                    // An empty title is sent when the asset title is null or empty.
                    String title = "";
                    if(!TextUtils.isEmpty(mContentVideoAsset.getTitle())) {
                        title = mContentVideoAsset.getTitle();
                    }

                    builder.appendQueryParameter("player_info_isPlaying", String.valueOf(mPlayer.isPlaying()))
                            .appendQueryParameter("player_info_title", title);
                }else{
                    return;
                }
            }

            Intent intent = new Intent(mContext, BGControllerService.class);
            intent.setData(builder.build());
            BGControllerService.sendNotificationToService(mContext, intent);
        }
    }

    public void activityDidEnterForeground() {
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("enterforeground"));
        }
    }

    public void activityDidEnterBackground() {
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("enterbackground"));
        }
    }

    protected class ControlPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");
            // Broadcasts with no intent or no data are ignored.
            if (intent == null || intent.getData() == null) {
                return;
            }

            Uri uri = intent.getData();

            if ("scheme_from_main_activity".equals(uri.getScheme())) {
                final String host = uri.getPath();
                // The value is the URI path, which starts with "/", so substring(1) strips that
                // before comparing.
                if (!TextUtils.isEmpty(host) && host.substring(1).equals("mainactivity2movieplayerfragment")) {
                    String key = uri.getQueryParameter("movie_player_key_action");

                    // Only the close action is handled; other keys are ignored.
                    if ("action_close_player".equals(key)) {
                        closePlayer();
                    }
                }
            }
        }
    }
}
