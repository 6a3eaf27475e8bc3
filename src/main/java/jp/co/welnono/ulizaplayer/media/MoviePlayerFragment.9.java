package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ViewGroup;

import java.io.File;
import java.util.List;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ExtensionParser;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerBasedIMA;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;

/**
 * 動画プレイヤーの実装 Fragment
 */
public class MoviePlayerFragment extends Fragment
    implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private Handler mHandler;
    private Context mContext;
    private ContentVideoTracker mContentVideoTracker;
    private AdControllerManagerInterface mAdControllerManager;
    private CompanionAdTrackerAdapter mCompanionAdTracker;
    private MediaAnalyticsAdapter mMediaAnalytics;
    private AdManagerInterface mAdManager;
    private VideoTracker mCurrentMediaTracker;
    private MoviePlayerParam mMoviePlayerParam;
    private MoviePlayerAsset mContentVideoAsset, mCurrentMoviePlayerAsset;
    private int mFirstIndexVariantDuration = 0;

    private WidevineController mWvCtrl;

    private MovieControllerView mMovieControllerView;
    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;
    private boolean mIsMovieControllerVisible = false;

    private EmbeddedAlertView mAlertView;
    private boolean mWaitingReplay = false;

    private boolean mIsExpanding;
    private PlayerFragmentControlInterface mPlayerFragmentController;
    private MoviePlayerInterface mPlayer;

    private PlayerFragmentCallback mPlayerFragmentCallback;

    /**
     * 再生パラメータの検証
     * @return エラーメッセージ。問題がなければnull
     */
    private String findParamError() {
        Log.enter(TAG, "findParamError", "");
        String errorMessage = null;
        // A missing param returns null, the same as valid input.
        if (mMoviePlayerParam == null) {
            Log.d(TAG, "MoviePlayerParam was not set yet");
        } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM
                && TextUtils.isEmpty(mMoviePlayerParam.getWidevineStreamId())) {
            errorMessage = "WidevineStreamId is empty";
        } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.DASH
                && !AppOption.isDashPlaybackSupported()) {
            errorMessage = getString(R.string.playbackerror_desc_unsupport_content);
        } else if (mMoviePlayerParam.getPanoramaParam() != null && Build.VERSION.SDK_INT < 19) {
            errorMessage = getString(R.string.playbackerror_desc_unsupport_content);
        } else if (mMoviePlayerParam.getContentType() != MediaType.MediaContentType.HLS
                && mMoviePlayerParam.getContentType() != MediaType.MediaContentType.MP4
                && mMoviePlayerParam.getPanoramaParam() != null) {
            errorMessage = getString(R.string.playbackerror_desc_unsupport_content);
        } else if (!mMoviePlayerParam.isLocalMedia()) {
            // Only remote media checks the network, and any non-zero status is an error.
            int networkStat = NetworkUtils.checkNetworkStat(mContext);
            if (networkStat != 0) {
                // 1003: モバイル回線での再生が許可されていない
                errorMessage = networkStat == 1003 ? getString(R.string.msg_not_allowed_3g_playback)
                        : getString(R.string.msg_network_connection_error);
            }
        } else {
            // For local media, the content URL is used as a file path.
            File file = new File(mMoviePlayerParam.getContentUrl());
            if (!file.exists()) {
                errorMessage = getString(R.string.msg_not_found_play_contents);
            } else if (!file.canRead()) {
                errorMessage = getString(R.string.msg_not_readable_contents);
            }
        }
        return errorMessage;
    }

    private void toggleExpandOrCollapseFromOrientation(Configuration newConfig) {
        Log.enter(TAG, "toggleExpandOrCollapseFromOrientation", "isExpanding=" + mIsExpanding);
        // Landscape expands. Any other orientation, including undefined, collapses.
        boolean isExpanding = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        toggleExpandOrCollapse(isExpanding);
    }

    private void toggleExpandOrCollapse(boolean isExpanding) {
        // Returning when the state is unchanged keeps repeated configuration changes from
        // re-applying the button image and fullscreen toggle.
        if (isExpanding == mIsExpanding) {
            return;
        } else {
            mIsExpanding = isExpanding;
        }

        mMovieControllerView.toggleFullscreenButtonImage(mIsExpanding);
        if (mIsExpanding) {
            mPlayerFragmentController.togglePlayerFullscreen(true);
        } else {
            mPlayerFragmentController.togglePlayerFullscreen(false);
        }
    }

    private void performErrorAction(EmbeddedAlertView.Param alertViewParam) {
        performErrorAction(alertViewParam, true);
    }

    private void performErrorAction(final EmbeddedAlertView.Param alertViewParam, final boolean canRetry) {
        Log.enter(TAG, "performErrorAction", "canRetry=" + canRetry + " " +  alertViewParam);
        // ステータス12004の場合はエラービーコンを送信しない
        if (alertViewParam.status != 12004) {
            // Reuses the cached tracker. With no log API URL this is null and no beacon is sent.
            ContentVideoTracker tracker = setupContentVideoBeacon(false);
            if (tracker != null) {
                StringBuilder detailForBeaconParam = new StringBuilder();
                detailForBeaconParam.append(alertViewParam.status);
                detailForBeaconParam.append("_");
                detailForBeaconParam.append(alertViewParam.detailCode);
                detailForBeaconParam.append("_");
                detailForBeaconParam.append(alertViewParam.detailMessage);
                // Position 0 is reported when there is no content asset.
                tracker.sendErrorEvent(detailForBeaconParam.toString(), (mContentVideoAsset == null) ? 0 : mContentVideoAsset.getLastPlaybackPosition());
            }
        }

        if (isShowingOverlayWebView()) setOverlayWebViewVisibility(false);

        // 保留中のメッセージをすべて破棄し、アラート表示はHandlerにPostする
        mHandler.removeCallbacksAndMessages(null);
        // Showing the alert only when it is not already showing keeps repeated errors from
        // stacking.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAlertView != null && !mAlertView.isShowing()) {
                    if (RemoteEnv.isUseIMA() && isPlayingLinearAd()) {
                        // A view can have only one parent, so it is detached before being added as
                        // the topmost child of the controller view while an IMA linear ad plays.
                        ViewGroup parent = (ViewGroup) mAlertView.getParent();
                        if (parent != null) {
                            parent.removeView(mAlertView);
                        }
                        mMovieControllerView.addView(mAlertView, mMovieControllerView.getChildCount());
                    }
                    // Retry errors get only a retry button, and the others get only a close
                    // button.
                    if (canRetry) {
                        mAlertView.show(alertViewParam, getString(R.string.action_retry), null);
                    } else {
                        mAlertView.show(alertViewParam, null, getString(R.string.action_close));
                    }
                }
            }
        });

    }

    private ContentVideoTracker setupPlaylistErrorBeacon() {
        Log.enter(TAG, "setupPlaylistErrorBeacon");

        ContentVideoTracker tracker = null;
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
        } else {
            tracker = new ContentVideoTracker(mContext, RemoteEnv.getLogApi(), mContentVideoAccessor);
            // The param comes from the fragment arguments, not mMoviePlayerParam. The instanceof
            // check keeps the assignment below from failing on another Parcelable.
            if (getArguments() != null
                    && getArguments().getParcelable("_param") != null
                    && getArguments().getParcelable("_param") instanceof MoviePlayerParam) {
                MoviePlayerParam param = getArguments().getParcelable("_param");
                tracker = setupStaticBeaconParam(tracker, param);
            }
        }
        return tracker;
    }

    private ContentVideoTracker setupContentVideoBeacon(boolean isForceUpdate) {
        Log.enter(TAG, "setupContentVideoBeacon");

        ContentVideoTracker tracker = null;
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
        } else if (!isForceUpdate && mContentVideoTracker != null) {
            tracker = mContentVideoTracker;
        } else {
            tracker = new ContentVideoTracker(mContext, RemoteEnv.getLogApi(), mContentVideoAccessor);
            if (mMoviePlayerParam != null) {
                tracker = setupStaticBeaconParam(tracker, mMoviePlayerParam);
            }
        }
        return tracker;
    }

    private ContentVideoTracker setupStaticBeaconParam(ContentVideoTracker tracker, MoviePlayerParam param) {
        Log.enter(TAG, "setupStaticBeaconParam");

        // Each query parameter is added only when its value is non-empty. Preset params are
        // appended last.
        if (!TextUtils.isEmpty(param.getWidevineStreamId())) {
            tracker.addQueryParam("videoid", param.getWidevineStreamId());
        }

        String sessionId = SessionIdManager.getSessionId(mContext);
        if (!TextUtils.isEmpty(sessionId)){
            tracker.addQueryParam(RemoteEnv.getSessionName(), sessionId);
        }
        if (!TextUtils.isEmpty(param.getSpeedString())) {
            tracker.addQueryParam("playbackrate", String.valueOf(param.getSpeed()));
        }

        // Requires mAdControllerManager to be set.
        String advertisingIdString = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
        if (!TextUtils.isEmpty(advertisingIdString)) {
            tracker.addQueryParam("deviceid", advertisingIdString);
        }

        if (!TextUtils.isEmpty(param.getBeaconPresetParams())) {
            tracker.addQueryParams(param.getBeaconPresetParams());
        }
        return tracker;
    }

    /**
     * ライセンス発行判定
     * @return true: Widevineコンテンツの場合
     *         false: それ以外
     */
    private boolean isNeedAcquireRights() {
        // Throws whenever the Widevine controller is missing, even for non-Widevine content. It
        // also requires mMoviePlayerParam to be set.
        if (mWvCtrl == null) {
            throw new IllegalStateException("Widevine Controller is not initialized yet");
        }
        return mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM;
    }

    private void queryAd() {
        Log.enter(TAG, "queryAd");
        if (mAdManager != null) {
            mAdManager.queryAd();
        }
    }

    private void initAdManager() {
        Log.enter(TAG, "initAdManager", "");
        // Under IMA, the manager is created only when mAdControllerManager is set. Panorama
        // content gets no ad client.
        if (RemoteEnv.isUseIMA()) {
            if (mAdControllerManager != null) {
                if (mMoviePlayerParam != null && mMoviePlayerParam.getPanoramaParam() != null) {
                    mAdManager = new AdManagerBasedIMA(mContext
                            , mAdProgress, mAdEventListener, mMovieControllerView, null);
                } else {
                    mAdManager = new AdManagerBasedIMA(mContext, mAdProgress, mAdEventListener, mMovieControllerView, mAdControllerManager.getAdClient());
                }
            }
        } else {
            // The non-IMA path requires mAdControllerManager to be set.
            mAdManager = new AdManager(this, mAdProgress, mAdEventListener, mAdControllerManager.getAdClient());
        }
    }

    public void pullAd(final Ad ad) {
        // A null ad means no ad to play, so playback moves on.
        if (ad == null) {
            handleNextPlayback();
        } else {
            if (isPlayingContentVideo() && mMediaAnalytics != null) {
                mMediaAnalytics.handlePause();
            }
            // Read before releasePlayer() so the value reflects the player that was running.
            final boolean isLive = mPlayer != null && mPlayer.isLive();
            releasePlayer();
            // ライブ再生中だった場合は最終再生位置を特殊値で更新する
            if (isLive) {
                // Requires mContentVideoAsset to be set whenever the stream was live.
                mContentVideoAsset.updateLastPlaybackPosition(2147478647);
            }
            resetPlayerPortraitExpand();

            final CompanionAdsControllerInterface companionAdsController = getCompanionAdsController();
            if (companionAdsController != null) {
                toggleCompanionAdVisibility();
                companionAdsController.showCompanionAds(ad);
            }

            // Button text, asset and tracker are set inside the posted task before message 3 is
            // sent, so player preparation sees them.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run", "");
                    String buttonText = getDetailButtonTextFromAd(ad);
                    if (buttonText != null) {
                        mMovieControllerView.setWebPageButtonText(buttonText);
                    } else {
                        // Falls back to the default button text when the ad extension supplies
                        // none.
                        Resources r = getResources();
                        if (r != null) {
                            mMovieControllerView.setWebPageButtonText(r.getString(R.string.ad_video_controller_jump_ad_web_page));
                        }
                    }
                    LinearAdTrackerAdapter linearAdTracker = new LinearAdTrackerAdapter(mContext, ad, mAdControllerManager.getAdvertisingInfo());
                    LinearAdAsset linearAdAsset = LinearAdAsset.Builder.fromAd(ad);
                    mCurrentMoviePlayerAsset = linearAdAsset;

                    // Under IMA, the current media tracker is left unchanged.
                    if (mAdManager != null && !mAdManager.isIMA()) {
                        mCurrentMediaTracker = linearAdTracker;
                    }
                    Log.d(TAG, "WHAT_PREPARE_PLAYER");
                    // 3: プレイヤー準備
                    mHandler.sendEmptyMessage(3);
                }
            });
        }
    }

    private String getDetailButtonTextFromAd(Ad ad) {
        String detailButtonTextFromAd = null;

        // Only the first extension is parsed.
        if (ad != null && ad.getExtensions() != null
            && !ad.getExtensions().isEmpty()) {
            ExtensionParser extensionParser = new ExtensionParser();
            extensionParser.parse(ad.getExtensions().get(0));
            detailButtonTextFromAd = extensionParser.getDetailButtonTextFromAd();
        }
        return detailButtonTextFromAd;
    }

    public CompanionAdsControllerInterface getCompanionAdsController() {
        return mAdControllerManager == null ? null : mAdControllerManager.getCompanionAdsController();
    }

    public void onBackButtonClicked() {
        Log.enter(TAG, "onBackButtonClicked", "");

        // Back handling order: close the overlay web view first. On TV, a visible controller is
        // hidden and any pending seek is cancelled. Otherwise playback closes.
        if (isShowingOverlayWebView()) {
            setOverlayWebViewVisibility(false);
        } else if (UiManagerHelper.getUiMode(getActivity()) == UiManagerHelper.UiMode.TELEVISION
                && isMovieControllerVisible()) {
            if (mMediaKeyDispatcher != null) mMediaKeyDispatcher.cancelPendingSeek();
            hideMovieController();
        } else {
            finishPlaybackImmediately();
        }
    }

    /**
     * 再生を即時終了する
     */
    private void finishPlaybackImmediately() {
        Log.d(TAG, "WHAT_CLOSE_PLAYER");
        // 再生を終了 (2: プレイヤーを閉じる)
        mHandler.sendEmptyMessage(2);
    }

    @Override
    public boolean canPlay() {
        Log.enter(TAG, "canPlay", "");
        return mMovieControllerView != null && mMoviePlayerParam.isFullscreenMode();
    }

    @Override
    public Companion.Resource preferResource(List<Companion.Resource> resources) {
        Log.enter(TAG, "preferResource", "");
        Companion.Resource preferResource = null;
        // Returns the first GIF, JPG or PNG resource, or null if there is none or the list is
        // empty.
        for (Companion.Resource companionResource : resources) {
            if (companionResource.getType() == Companion.ResourceType.GIF
                    || companionResource.getType() == Companion.ResourceType.JPG
                    || companionResource.getType() == Companion.ResourceType.PNG)  {

                preferResource = companionResource;
                break;
            }
        }
        return preferResource;
    }

    @Override
    public int play(Companion companion, byte[] companionData) {
        Log.enter(TAG, "play", "");
        // Callers must pass non-empty image bytes.
        if (companionData == null || companionData.length == 0) {
            throw new IllegalArgumentException("invalid arguments");
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(companionData, 0, companionData.length);
        // Returns 1 when the bytes do not decode to a bitmap and 0 on success. adstart is only
        // reported on success.
        int status = 1;
        if (bitmap != null) {
            CompanionImageView companionImageView = new CompanionImageView(mContext);
            companionImageView.setAdjustViewBounds(true);
            companionImageView.setCompanion(companion);
            // The image is clickable only when there is a click-through URL.
            boolean isClickThroughUrlValid = !TextUtils.isEmpty(companion.getClickThroughUrl());
            companionImageView.setEnabled(isClickThroughUrlValid);
            companionImageView.setClickable(isClickThroughUrlValid);
            companionImageView.setCompanionListener(mCompanionListener);
            companionImageView.setImageBitmap(bitmap);

            mCompanionAdTracker = new CompanionAdTrackerAdapter(mContext, companion, mAdControllerManager.getAdvertisingInfo());

            if (mMovieControllerView != null) {
                mMovieControllerView.setCompanionAd(companionImageView, bitmap.getWidth(), bitmap.getHeight());
            }
            status = 0;

            // Companion広告表示開始時のイベント(adstart)をコールバック
            if (mPlayerFragmentCallback != null) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("adstart"));
            }
        }

        return status;
    }

    @Override
    public void clear() {
        Log.enter(TAG, "clear", "");
        if (mMovieControllerView != null) {
            mMovieControllerView.removeViewsFromCompanionAdFrame();
        }
    }

    private void updateProgress() {
        // 10002: 再生進捗の更新
        mHandler.removeMessages(10002);

        if (mPlayer == null || (mMovieControllerView == null)) return;

        // While a seek is pending, nothing is redrawn and no next tick is queued, so polling stops
        // until updateProgress is called again.
        if (mMediaKeyDispatcher != null && mMediaKeyDispatcher.isSeekPending()) return;

        int duration = mPlayer.getDuration();
        int position = mPlayer.getCurrentPosition();

        MediaType.MediaStreamType streamType = MediaType.MediaStreamType.UNKNOWN;
        if (mPlayer.isDVR()) {
            streamType = MediaType.MediaStreamType.DVR;
        } else if (mPlayer.isLive()) {
            streamType = MediaType.MediaStreamType.LIVE;
        } else {
            streamType = MediaType.MediaStreamType.VOD;
        }

        // 0, 1, -2: 再生準備前・準備中・エラー状態
        if (mPlayer.getCurrentState() == 0
                || mPlayer.getCurrentState() == 1
                || mPlayer.getCurrentState() == -2) {
            mMovieControllerView.enableSeekBar(false);
            // -1 is passed to the time label to mean no value.
            updateTimeLabel(-1L, -1L);
        } else {

            // With the surface view hidden, the bar and labels are left as they are, but the next
            // tick is still queued below.
            if (!isSurfaceViewHidden()) {
                double speed = mMoviePlayerParam.getSpeed();
                // 再生速度が基準と異なる場合は位置と長さを補正
                if (Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE.doubleValue()) != 0) {
                    position = position < 0 ? position : (int) (position * speed);
                    duration = mFirstIndexVariantDuration;
                }
                switch(streamType) {
                    case DVR :
                        // A paused DVR stream shows the asset's last recorded position and
                        // duration instead of the player's.
                        if (!mPlayer.isPlaying() && mCurrentMoviePlayerAsset != null) {
                            position = mCurrentMoviePlayerAsset.getLastPlaybackPosition();
                            duration = mCurrentMoviePlayerAsset.getDuration();
                        }
                        updateTimeLabel(position, duration);
                        updateLiveButton();
                        mMovieControllerView.setSeekBarProgress(position, duration);
                        mMovieControllerView.enableSeekBar(true);
                        mMovieControllerView.isAllowSkipButton(true);
                        break;
                    case LIVE :
                        mMovieControllerView.enableSeekBar(false);
                        mMovieControllerView.isAllowSkipButton(false);
                        updateTimeLabel(-1L, -1L);
                        break;
                    case VOD : {
                        // The seek bar is enabled only when both forward and rewind seeking are
                        // allowed. Otherwise it is left in its current state, not disabled.
                        if (mCurrentMoviePlayerAsset.isAllowSeekForward()
                                && mCurrentMoviePlayerAsset.isAllowSeekRewind()) {
                            mMovieControllerView.enableSeekBar(true);
                            mMovieControllerView.isAllowSkipButton(true);
                        }
                        mMovieControllerView.setSeekBarProgress(position, duration);
                        updateTimeLabel(position, duration);
                        if (mCurrentMoviePlayerAsset != null
                                && mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                            updateSkipViewLabel(position, duration);
                        }
                        updateRemainingTimeLabel(position, duration);
                    } break;
                    case UNKNOWN :
                        mMovieControllerView.enableSeekBar(false);
                        updateTimeLabel(-1L, -1L);
                        break;
                    default :
                        break;
                }
            }

            // Time left to the next whole second of media time, divided by speed. Example: raw
            // position 1150 at speed 2.0 is scaled to 2300 above, so the delay is (1000 - 300) / 2
            // = 350 ms. A negative position gives a negative remainder, so the delay goes past
            // 1000.
            int delay = (int) ((1000 - (position % 1000)) / mMoviePlayerParam.getSpeed());

            mHandler.sendEmptyMessageDelayed(10002, delay);
        }
    }

    public boolean isMovieControllerVisible() {
        return mIsMovieControllerVisible;
    }

    public void showMovieController() {
        // The hide timeout depends on what is playing, and is 4000 ms when neither an ad nor
        // content is playing.
        if (isPlayingAdvertisement()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInAd());
        } else if (isPlayingContentVideo()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInContents());
        } else {
            showMovieController(4000);
        }
    }

    public void showMovieController(int timeout) {
        Log.enter(TAG, "showMovieController", "timeout=" + timeout);
        if (mMovieControllerView != null) {
            updateProgress();
            _showMovieController();

            if (mCurrentMoviePlayerAsset != null
                    && mCurrentMoviePlayerAsset.getSkippablePosition() >= 0) {
                mMovieControllerView.enableSkipButton(true);
            }
            // 10001: コントローラ非表示
            mHandler.removeMessages(10001);

            // A timeout of 0 or less, or waiting for replay, leaves the controller shown with no
            // hide queued.
            if (timeout > 0 && !mWaitingReplay) {
                hideMovieControllerWithDelay(timeout);
            }
        }
    }

    public void hideMovieControllerWithDelay(int delay) {
        // The passed delay is replaced while an ad or content plays. A delay of 0 or less queues
        // no hide and leaves any pending one in place.
        if (isPlayingAdvertisement()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInAd();
        } else if (isPlayingContentVideo()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInContents();
        }
        if (delay > 0) {
            mHandler.removeMessages(10001);
            Log.d(TAG, "WHAT_HIDE_CONTROLLER");
            mHandler.sendEmptyMessageDelayed(10001, delay);
        }
    }

}
