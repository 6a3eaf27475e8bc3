package jp.co.welnono.ulizaplayer.media;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.SurfaceHolder;
import android.view.View;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import java.util.Map;
import jp.co.welnono.ulizaplayer.PrivateIntentHandleContext;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerBasedIMA;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsConfig;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.loader.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private Handler mHandler;

    private MoviePlayerParam mMoviePlayerParam;

    private EmbeddedAlertView mAlertView;

    private MediaAnalyticsAdapter mMediaAnalytics;

    private MoviePlayerInterface mPlayer;

    private AdManagerInterface mAdManager;
    private AdControllerManagerInterface mAdControllerManager;

    private MovieControllerView mMovieControllerView;
    private View mSurfaceOverlayView;

    private MoviePlayerAsset mCurrentMoviePlayerAsset;

    private VideoTracker mCurrentMediaTracker;

    private Context mContext;

    private PlayerFragmentCallback mPlayerFragmentCallback;
    private PlayerFragmentControlInterface mPlayerFragmentController;

    private MoviePlayerAsset mContentVideoAsset;

    private ContentVideoTracker mContentVideoTracker;

    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;
    private SurfaceHolder mSurfaceHolder;

    private OrientationResetHandler mOrientationResetHandler;

    private WidevineController mWvCtrl;
    private WvRightsLoader mWvRightsLoader;
    private boolean mWaitingReplay;
    private AsyncHeadRequest headReq;
    private boolean mPlayerClosing;

    private VariantPlaylist mPlayList;

    private int mChangeContentPosition;

    /**
     * Local paths, file URIs and Widevine WVM are prepared directly. Any other scheme first needs
     * a head request, and only one is started while headReq is set.
     */
    private void testConnection() {
        Log.enter(TAG, "testConnection", "");

        Uri uri = Uri.parse(mCurrentMoviePlayerAsset.getPath());
        if (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
            _preparePlayer();
        }
        else if (mCurrentMoviePlayerAsset.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            _preparePlayer();
        }
        else if (mCurrentMoviePlayerAsset != null  && headReq == null) {
            headReq = new AsyncHeadRequest(new AsyncHeadRequest.HeadRequestCallbackInterface() {
                @Override
                public void onFallback() {
                    if (!mPlayerClosing) {
                        setupContentVideo(true);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                    }
                }

                @Override
                public void onError(Exception e, int statusCode) {
                    // Cleared first so a later testConnection() can issue a new request.
                    headReq = null;
                    if (!mPlayerClosing) {
                        showAlertHeadRequestError(e, statusCode);
                        // The content asset is rebuilt without fallback so a later prepare uses
                        // the plain content URL.
                        setupContentVideo(false);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                    }
                }

                @Override
                public void onLoadCompleted() {
                    if (mPlayerClosing) {
                        headReq = null;
                    }
                    else {
                        _preparePlayer();
                        headReq = null;
                    }
                }
            });
            headReq.execute(mCurrentMoviePlayerAsset.getPath());
        }
    }

    private void showAlertHeadRequestError(Exception e, int statusCode) {

        // Without an exception, a response-code exception is built only to reuse its message text
        // for the status code.
        String msg = null;
        if (e != null) {
            ExoPlayerErrorStatus status = ExoPlayerErrorStatus.fromException(mContext, e);
            msg = status.message;
        } else {
            e = new HttpDataSource.InvalidResponseCodeException(statusCode, null, null);
            msg = e.getMessage();
        }

        final EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                .setStatus(12001)
                .setDetailCode(String.valueOf(1))
                .setDetailMessage(msg)
                .build();
        performErrorAction(alertViewParam);
    }

    /**
     * Runs the prepare guards in order: lifecycle, alert, external display, asset, ongoing
     * playback. Every exit before initPlayer() leaves no player prepared.
     */
    private void _preparePlayer() {
        Log.enter(TAG, "_preparePlayer", "");
        // Drops any pending what 3 retry so repeated calls cannot stack delayed prepares.
        mHandler.removeMessages(3);
        // onPrepare() fires before the guards, so the callback also sees prepares that are then
        // cancelled.
        mPlayerFragmentCallback.onPrepare();
        if (getActivity().isFinishing() || !isResumed()) {
            Log.d(TAG, "Cancel preparePlayer since activity will finish or fragment is not in resume state");
            return;
        }

        if (isActive() == false) {
            Log.d(TAG, "############### prepare cancelled!! isActive() == false");
            return;
        }

        if (isViolateExternalDisplayConnectivityPolicy()) {
            showAlertStoppedPlaybackExternalDisplayDetected();
            return;
        }

        if (mCurrentMoviePlayerAsset == null) {
            Log.d(TAG, "############### prepare cancelled!! No Media Asset was set yet");
            return;
        }

        if (mPlayer != null && mPlayer.isPlaying()) {
            Log.d(TAG, "############### prepare cancelled!! Playback is ongoing, please release in advance");
            return;
        }

        boolean hasError = true;

        try {
            toggleProgressDialog(true);

            if (getActivity().hasWindowFocus() == false || mSurfaceHolder == null) {
                if (isPanorama()) { // no need surface.
                } else {

                    String message = "Retry prepare: ";
                    if (getActivity().hasWindowFocus() == false) {
                        message += "Lost Window Focus";
                    } else {
                        message += "Surface Holder not available";
                    }
                    Log.d(TAG, message);

                    // retry WHAT_PREPARE_PLAYER after a second
                    Log.d(TAG, "WHAT_PREPARE_PLAYER"); mHandler.sendEmptyMessageDelayed(3, 1000);
                    return;
                }
            }

            mCurrentMoviePlayerAsset.getStartPosition();

            initPlayer();

            hasError = false;

            setSurfaceViewVisibility(false);
            resetPlayerPortraitExpand();
        } catch (IllegalArgumentException e) {
            Log.d(TAG, "Unable to prepare Player", e);
            Log.d(TAG, "WHAT_PREPARE_PLAYER"); mHandler.sendEmptyMessageDelayed(3, 1000);
        } catch (Exception e) {
            Log.e(TAG, "Failed setVideoURI: " + mCurrentMoviePlayerAsset.getPath(), e);

            EmbeddedAlertView.Param alertViewParam =
                    (new EmbeddedAlertView.ParamBuilder())
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(12003)
                            .setDetailMessage(e.getClass().getSimpleName())
                            .build();
            performErrorAction(alertViewParam);
        } finally {
            // hasError is still true on the retry return inside the try block, so the player is
            // also released before a delayed retry.
            if (hasError) {
                // Kill Player
                releasePlayer();
            }
        }

        // Analytics start only for the content video, never for an ad asset. The adapter is built
        // once and reused on later prepares; it is skipped for panorama, background playback,
        // local media, playlists and an empty remote config.
        if (!hasError && mCurrentMoviePlayerAsset == mContentVideoAsset) {
            if (! isPanorama() && !RemoteEnv.enableBackgroundPlayback()) {
                if (mMediaAnalytics == null &&
                        ! TextUtils.isEmpty(RemoteEnv.getAkamaiMediaAnalyticsConfig()) &&
                        ! mMoviePlayerParam.isLocalMedia() && ! mMoviePlayerParam.isPlayList()) {
                    MediaAnalyticsConfig.Builder configBuilder = new MediaAnalyticsConfig.Builder()
                            .setConfigPath(RemoteEnv.getAkamaiMediaAnalyticsConfig())
                            .setPlayerId("ULIZAPlayer(Android)_2.10.1");
                    // Content types other than HLS, WVM and MP4 leave the analytics content type
                    // unset.
                    if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.HLS) {
                        configBuilder.setContentType(MediaAnalyticsConfig.ContentType.HLS);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
                        configBuilder.setContentType(MediaAnalyticsConfig.ContentType.WVM);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.MP4) {
                        configBuilder.setContentType(MediaAnalyticsConfig.ContentType.MP4);
                    }
                    String advertisingId = mAdControllerManager.getAdvertisingInfo()
                            .getAdvertisingId();
                    // The viewer id is sent only when an advertising id is available.
                    if (! TextUtils.isEmpty(advertisingId)) {
                        configBuilder.setViewerId(advertisingId);
                    }
                    configBuilder.setUserAgent(Util.makeUserAgent(null));

                    Map<String, String> customData = mMoviePlayerParam.getAkamaiCustomData();
                    if (customData != null) {
                        configBuilder.addCustomDataAll(customData);
                    }
                    mMediaAnalytics = new MediaAnalyticsAdapter(getActivity()
                            .getApplicationContext(),
                            configBuilder.build());
                }

                if (mMediaAnalytics != null) {
                    mMediaAnalytics.startProcess(mPlayer);
                }
            }
        }

    }

    /**
     * With IMA, nothing happens until every ad has completed. Otherwise the player is released on
     * the handler, and the content asset and tracker are restored for replay.
     */
    private void onCompletedContentVideoAndAdvertisement() {
        if (mPlayerFragmentCallback != null) {
            boolean isCompletionAllAd = true;
            if (mAdManager != null && mAdManager.isIMA()) {
                AdManagerBasedIMA impl = (AdManagerBasedIMA)mAdManager;
                Log.d(TAG, "isCompletionAllAd:" + impl.isCompletionAllAd());
                isCompletionAllAd = impl.isCompletionAllAd();
            }

            if (isCompletionAllAd == false) {
                return;
            }

            mPlayerFragmentCallback.onCompletePlayback();
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("complete"));
        }

        if (mContentVideoAsset != null) {
            // A zero size marks the content video as having no current dimensions until it is
            // prepared again.
            mContentVideoAsset.setVideoSize(new Point(0, 0));
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!getActivity().isFinishing()) {
                    releasePlayer();
                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    mCurrentMediaTracker = mContentVideoTracker;

                    mMovieControllerView.setTitle(mContentVideoAsset.getTitle());
                    mWaitingReplay = true;
                    toggleProgressDialog(false);
                    // keep the controller shown without timeout
                    showMovieController(-1);
                }
            }
        });
    }

    public boolean isAlertShowing() {
        return mAlertView != null && mAlertView.isShowing();
    }

    /**
     * A visible alert blocks playback even when the fragment is resumed.
     */
    private boolean isActive() {
        if (mAlertView != null && mAlertView.isShowing()) {
            return false;
        }

        return isResumed();
    }

    /**
     * Requires mWvCtrl, otherwise IllegalStateException. The ticket is reused only for a single
     * streamed asset; playlists and local media acquire a new one.
     */
    private void acquireWvmRights() {
        Log.enter(TAG, "acquireWvmRights", "");

        if (mWvCtrl == null) throw new IllegalStateException();

        WvRightsLoader.Params params = new WvRightsLoader.Params();
        params.assetPath = mMoviePlayerParam.getContentUrl();
        params.wvStreamId = mMoviePlayerParam.getWidevineStreamId();

        if (mPlayList == null) {
            if (mMoviePlayerParam.isLocalMedia()) {
                // チケットを取得する
                params.ticket = null;
                params.needTicketAcquisition = true;
            } else {
                // Ticketを使い回す
                params.ticket = mMoviePlayerParam.getSecureToken();
                params.needTicketAcquisition = false;
            }
        } else {
            // プレイリスト再生時はTicketを取得する
            params.ticket = null;
            params.needTicketAcquisition = true;
        }

        mWvRightsLoader = new WvRightsLoader(mContext, mWvCtrl, params, mWvRightsLoaderCb);
        mWvRightsLoader.startAcquire();
    }

    /**
     * The what codes must match the ones posted elsewhere: 3 is sent for prepare retries, and
     * 100000 carries the key data in arg1 and arg2.
     */
    protected void handleMessage(Message msg) {
        switch (msg.what) {
            case 10:
                Log.enter(TAG, "handleMessage", "WHAT_INITIALIZE");
                initialize();
                break;

            case 3:
                Log.enter(TAG, "handleMessage", "WHAT_PREPARE_PLAYER");
                preparePlayer();
                break;

            case 4:
                Log.enter(TAG, "handleMessage", "WHAT_TOGGLE_SCREEN_ORIENTATION");
                toggleScreenOrientation();
                break;

            case 10001:
                Log.enter(TAG, "handleMessage", "WHAT_HIDE_CONTROLLER");
                hideMovieController();
                break;

            case 10002: // update progress
                updateProgress();
                break;

            case 2:
                Log.enter(TAG, "handleMessage", "WHAT_CLOSE_PLAYER");
                closePlayer();
                break;

            case 100000: // dispatch media key
                if (mMediaKeyDispatcher != null) {
                    mMediaKeyDispatcher.onHandleKeyEvent(msg.arg1, msg.arg2);
                }
                break;

            default:
                Log.enter(TAG, "handleMessage", "");
                break;
        }
    }



    /**
     * A session renewal is tried only when the activity implements PrivateIntentHandleContext and
     * the action string is not empty. If the launch fails, this falls through to the alert.
     */
    protected void handleAuthFailed(boolean attemptRenewSession, int status) {
        boolean launchAttempt = false;

        if (attemptRenewSession) {
            if (getActivity() instanceof PrivateIntentHandleContext) {
                String action = ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
                if (! TextUtils.isEmpty(action)) {
                    launchAttempt = ((PrivateIntentHandleContext) getActivity()).
                            startActivityWithPrivateAction(action);
                }
            }

            if (launchAttempt) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        releasePlayer();
                        // result code asking for reauthorization
                        getActivity().setResult(-2);
                        getActivity().finish();
                    }
                });
                return;
            }
        }

        if (! launchAttempt) {
            if (allowBackgroundFunc()) {
                toggleBackgroundController(false);
            }

            final EmbeddedAlertView.Param alertViewParam =
                    (new EmbeddedAlertView.ParamBuilder())
                            .setTitle(getString(R.string.playbackerror_title_fail_playback))
                            .setStatus(status)
                            .build();

            performErrorAction(alertViewParam);
        }
    }

    /**
     * Flips to the sensor variant of the opposite orientation, then lets the reset handler decide
     * whether to restore sensor rotation.
     */
    private void toggleScreenOrientation() {
        Log.enter(TAG, "toggleScreenOrientation", "current=" + getActivity().getRequestedOrientation());
        if (mOrientationResetHandler == null) {
            Log.e(TAG, "Orientation Reset Handler has not been initialized");
        } else {
            int requestOrientation;
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
            {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            } else {
                requestOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            }
            getActivity().setRequestedOrientation(requestOrientation);

            mOrientationResetHandler.enableIfNecessary();
        }
    }

    /**
     * With no attached activity, the player counts as closing.
     */
    protected boolean isPlayerClosing() {

        if (mPlayerClosing == true) {
            return true;
        } else if (getActivity() != null) {
            return getActivity().isFinishing();
        } else {
            return true;
        }
    }

    /**
     * The player volume follows the overlay, so a hidden surface never plays at full volume.
     */
    private void setSurfaceViewVisibility(boolean visibility) {
        if (visibility) {
            if (mPlayer != null) {
                mPlayer.setVolume(1.0F, 1.0F);
            }

            mSurfaceOverlayView.setVisibility(View.INVISIBLE);
        } else {
            // nearly silent while the overlay covers the surface
            if (mPlayer != null) {
                mPlayer.setVolume(0.01F, 0.01F);
            }

            mSurfaceOverlayView.setVisibility(View.VISIBLE);
        }
    }
    private boolean isSurfaceViewHidden() {
        return mSurfaceOverlayView != null && mSurfaceOverlayView.getVisibility() == View.VISIBLE;
    }

    private void setupContentVideo() {
        setupContentVideo(false);
    }

    private void setupContentVideo(boolean httpFallback) {
        Log.enter(TAG, "setupContentVideo", "httpFallback=" + httpFallback);

        String uri;
        // Streamed WVM content is addressed with the widevine scheme, with query and fragment
        // removed. Local WVM keeps its URL unchanged.
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM &&
                ! mMoviePlayerParam.isLocalMedia()) {
            Uri origUri = Uri.parse(mMoviePlayerParam.getContentUrl());
            uri = origUri.buildUpon().scheme("widevine").clearQuery().fragment(null)
                    .toString();
        } else {
            uri = mMoviePlayerParam.getContentUrl();
        }
        // Fallback applies only to SSL URLs; other URLs are kept even when httpFallback is true.
        if (httpFallback && UriUtils.isUrlOverSsl(uri)) {
            uri = UriUtils.fallbackURL(uri);
        }

        // mChangeContentPosition is already in milliseconds and wins over the parameter, which is
        // in seconds. A parameter of 5 gives 5000.
        int startPosition = 0;
        if (mChangeContentPosition > 0) {
            startPosition = mChangeContentPosition;

        } else if (mMoviePlayerParam.getStartPosition() > 0) {
            startPosition = mMoviePlayerParam.getStartPosition() * 1000;
        }
        // start positions up to one second play from the beginning
        if (startPosition > 0 && startPosition <= 1000) {
            startPosition = 0;
        }
        mContentVideoAsset = (new MoviePlayerAsset.Builder())
                .setTitle(mMoviePlayerParam.getTitle())
                .setPlaybackRate(mMoviePlayerParam.getSpeed())
                .setPath(uri)
                .setContentType(mMoviePlayerParam.getContentType())
                .setStartPosition(startPosition)
                .setSkippablePosition(-1)
                .setAllowPause(true)
                .setAllowSeekForward(true)
                .setAllowSeekRewind(true)
                .setRewindPeriodIfSeekEnd(getRewindPeriodIfSeekEnd(mMoviePlayerParam.getContentType()))
                .setPanoramaParam(mMoviePlayerParam.getPanoramaParam())
                .setIsPlayListContents(mPlayList == null ? false : true)
                .build();
    }

    /**
     * Each content type takes its own remotely configured rewind period. Types not listed use the
     * "other" value.
     */
    private int getRewindPeriodIfSeekEnd(MediaType.MediaContentType contentType) {

        int rewindPeriod;
        switch (contentType) {
            case MP4:
                rewindPeriod = RemoteEnv.getRewindPeriodIfSeekEndByMp4();
                break;

            case HLS:
                rewindPeriod = RemoteEnv.getRewindPeriodIfSeekEndByHls();
                break;

            case DASH:
                rewindPeriod = RemoteEnv.getRewindPeriodIfSeekEndByDash();
                break;

            case WIDEVINE_WVM:
                rewindPeriod = RemoteEnv.getRewindPeriodIfSeekEndByWvm();
                break;

            default:
                rewindPeriod = RemoteEnv.getRewindPeriodIfSeekEndByOther();
                break;
        }
        return rewindPeriod;
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);

        if (mMovieControllerView != null) {
            // The navigation stays hidden only in landscape while the overlay web view is shown.
            // Hiding system UI is allowed only in landscape.
            boolean isOverlayShowingAtFullscreen =
                    (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
                            && isShowingOverlayWebView();
            mMovieControllerView.setNavVisibility(!isOverlayShowingAtFullscreen);
            mMovieControllerView.allowHideSystemUi(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
            toggleCompanionAdVisibility(newConfig);
        }

        if (mPlayerFragmentController != null) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                resetPlayerPortraitExpand();
            }
        }

        // Fullscreen mode keeps its layout and only shows the controller. Otherwise the layout
        // expands or collapses to match the new orientation.
        if (mPlayerFragmentController != null && mPlayerFragmentController.isPlayerFullscreenMode()) {
            showMovieController();
        } else {
            toggleExpandOrCollapseFromOrientation(newConfig);
        }

        updateTitleStyle(newConfig.orientation);

        updateSubtitleView(newConfig.orientation);

        toggleControllerFitsSystemWindow(newConfig);
    }

    public void updateTitleStyle(int orientation) {
        Log.enter(TAG, "updateTitleStyle");
        if (mMovieControllerView != null) {
            boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
            mMovieControllerView.setTitleStyle(isLandscape, isPlayingLinearAd());
        }
    }

    /**
     * Does nothing when resources or their configuration are unavailable.
     */
    private void toggleCompanionAdVisibility() {
        Configuration config = null;
        if (getResources() != null) {
            config = getResources().getConfiguration();
        }

        if (config != null) {
            toggleCompanionAdVisibility(config);
        }
    }

    /**
     * The companion ad frame is shown only in portrait.
     */
    private void toggleCompanionAdVisibility(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMovieControllerView.toggleCompanionAdFrameVisibility(true);
        } else {
            mMovieControllerView.toggleCompanionAdFrameVisibility(false);
        }
    }


    protected boolean isPlayingContentVideo() {
        final boolean result = mPlayer != null
                && mPlayer.getAsset() != null
                && mContentVideoAsset != null
                && mPlayer.getAsset().equals(mContentVideoAsset);
        return result;
    }

    protected boolean isPlayingAdvertisement() {
        final boolean result = mPlayer != null
                && mPlayer.getAsset() != null
                && mPlayer.getAsset() instanceof LinearAdAsset;
        return result;
    }

    /**
     * Integer.MIN_VALUE means there is no content asset. When an ad or nothing is playing, the
     * last saved content position is returned.
     */
    protected int getContentVideoCurrentPosition() {
        int result;
        if (isPlayingContentVideo()) {
            result = mPlayer.getCurrentPosition();
        } else {
            if (mContentVideoAsset != null) {
                result = mContentVideoAsset.getLastPlaybackPosition();
            } else {
                result = Integer.MIN_VALUE;
            }
        }

        return result;
    }


    /**
     * Without a player asset, this falls back to the current asset, so a pending ad that is not
     * finished still counts as playing.
     */
    protected boolean isPlayingLinearAd() {
        final boolean result;
        if (mPlayer != null && mPlayer.getAsset() != null) {
            result = (mPlayer.getAsset() instanceof LinearAdAsset) &&
                    ! mPlayer.getAsset().isPlaybackFinished();
        }
        else {
            result = (mCurrentMoviePlayerAsset != null &&
                    mCurrentMoviePlayerAsset instanceof LinearAdAsset) &&
                    ! mCurrentMoviePlayerAsset.isPlaybackFinished();
        }
        return result;
    }

    /**
     * Having no content asset counts as completed.
     */
    protected boolean isContentVideoCompleted() {
        final boolean result = mContentVideoAsset == null ||
                mContentVideoAsset.isPlaybackFinished();
        return result;
    }
}
