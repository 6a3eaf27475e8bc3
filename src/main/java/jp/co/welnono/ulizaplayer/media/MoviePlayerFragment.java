package jp.co.welnono.ulizaplayer.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import com.google.vr.sdk.widgets.video.VrVideoView;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.loader.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

/**
 * Fragment that hosts content and ad playback, DRM license loading, key handling, audio focus and
 * the video surface. It also serves as a companion ad slot.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {

    /**
     * Events reported to the hosting activity: overlay JS calls, end of playback, and preparation.
     */
    public interface PlayerFragmentCallback {
        void onCallbackEvent(OverlayWebViewJSBuilder builder);

        void onCompletePlayback();

        void onPrepare();
    }

    public interface OverlayWebViewFragmentControlInterface {
        boolean getOverlayWebViewVisibility();

        boolean isOverlayWebViewAvailable();

        boolean isShowingOverlayWebView();

        void setOverlayWebViewVisibility(boolean visible);
    }

    /**
     * Lets the host control fullscreen and open URLs outside the player.
     */
    public interface PlayerFragmentControlInterface {
        boolean isPlayerFullscreenMode();

        void showExternalView(String url);

        void togglePlayerFullscreen(boolean fullscreen);
    }

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private final static int SHOW_CONTROLLER_DISABLE = 1;

    public static final String PATH_FROM_MAIN_ACTIVITY = "mainactivity2movieplayerfragment";
    public static final String SCHEME_FROM_MAIN_ACTIVITY = "scheme_from_main_activity";

    public static final String KEY_ACTION_FROM_MAIN_ACTIVITY = "movie_player_key_action";
    public static final String ACTION_FROM_MAIN_ACTIVITY = "action_from_main_activity";
    public static final String ACTION_CLOSE_PLAYER = "action_close_player";
    public static final String KEY_MOVIE_PLAYER_PARAM = "_param";

    private static final String KEY_PLAYLIST_URL = "playlist_url";

    private static final int WHAT_PREPARE_PLAYER = 3;
    private static final int WHAT_TOGGLE_SCREEN_ORIENTATION = 4;
    private static final int LOADER_ID_PLAYLIST_LOADER = 302;
    private static final int LOADER_ID_THUMBNAIL_LOADER = 303;
    private static final int WHAT_UPDATE_PROGRESS = 10002;
    private static final int WHAT_HIDE_CONTROLLER = 10001;
    private static final int WHAT_HANDLE_KEYEVENT = 100000;

    public static final String USER_DEFINED_METADATA_KEY = "suvt";

    private static final int WHAT_INITIALIZE = 10;
    /** メディアプレーヤー準備のリトライ間隔(ミリ秒) */
    private static final int PERIOD_RETRY_PREPARE_MEDIAPLAYER = 1000;

    private static final int APPLICATION_STATUS_FOREGROUND = 1;
    private static final int APPLICATION_STATUS_BACKGROUND = 0;

    private static final float INIT_PLAYBACK_RATE = 1.0f;

    private static final int[] DISPATCH_KEY_EVENT = {KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,    //90
            KeyEvent.KEYCODE_MEDIA_REWIND,                                                  //89
            KeyEvent.KEYCODE_DPAD_CENTER,                                                   //23
            KeyEvent.KEYCODE_DPAD_RIGHT,                                                    //22
            KeyEvent.KEYCODE_DPAD_LEFT,                                                     //21
            KeyEvent.KEYCODE_DPAD_UP,                                                       //19
            KeyEvent.KEYCODE_DPAD_DOWN,                                                     //20
            KeyEvent.KEYCODE_MEDIA_PLAY,                                                    //126
            KeyEvent.KEYCODE_MEDIA_PAUSE,                                                   //127
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,                                              //85
            KeyEvent.KEYCODE_MEDIA_STOP,                                                    //86
            KeyEvent.KEYCODE_MEDIA_NEXT,                                                    //87
            KeyEvent.KEYCODE_MEDIA_PREVIOUS};                                               //88

    private final static int WHAT_CLOSE_PLAYER = 2;

    /** エラー詳細コード */
    private final static int ERROR_DETAIL_CODE_FAILED_HEAD_REQUEST = 1;
    private static final int ERROR_DETAIL_CODE_FAILED_GET_TICKET = 2;

    private MoviePlayerAsset mContentVideoAsset;
    private boolean mShouldInitialize = false;
    private DrmSessionManager2 mMediaDrmSessionManager = null;
    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private BroadcastReceiver controlPlayerReceiver;
    private BroadcastReceiver mCallStateReceiver;
    private GestureDetector mGestureDetector;

    private boolean mIsMovieControllerVisible = false;
    private boolean mWaitingReplay = false;

    private MovieControllerView mMovieControllerView;
    private VideoTracker mCurrentMediaTracker;
    private SubtitleLayout mSubtitleView;

    private VrVideoView mVrVideoView = null;

    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;
    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;
    private BroadcastReceiver mTrackingFailedReceiver;
    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    private AsyncHeadRequest headReq = null;

    private AdManagerInterface mAdManager;                  // アドマネージャ
    private AdControllerManagerInterface mAdControllerManager;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    private MovieThumbnailData mMovieThumbnailData = null;
    private boolean mPlayerClosing = false;

    private View mSurfaceOverlayView;

    private boolean mHorizontalVideo = false;
    private int mPlayListIndex = 0;

    private VariantPlaylist mPlayList = null;
    private int mFirstIndexVariantDuration = 0;
    private Handler mHandler;

    private PlayerFragmentControlInterface mPlayerFragmentController;
    private boolean mIsExpanding;

    private int mChangeContentPosition = 0;

    private float currentPlaybackRate = -1.0f;

    private boolean mLastPortraitExpandMode = false;
    private CastManager mCastManager;
    private boolean mCastInitialized = false;
    private boolean mShouldAutoPlay = true;
    private CompanionAdTrackerAdapter mCompanionAdTracker;
    private ClickThroughHandler mClickThroughHandler;

    private BroadcastReceiver mLocaleReceiver;
    private MovieSurfaceContainer mSurfaceContainer;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ContentVideoTracker mContentVideoTracker;
    private Context mContext;
    // 再生中、再生準備中のアイテム
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private SubtitleHandler mSubtitleHandler;
    private boolean mSubtitleInitialized = false;
    private AudioFocusHelper mAudioFocusHelper;
    private MediaAnalyticsAdapter mMediaAnalytics;
    private OrientationResetHandler mOrientationResetHandler;
    private WvRightsLoader mWvRightsLoader;
    private boolean mBackgroundServiceInitialized = false;

    private EmbeddedAlertView mAlertView;
    private MoviePlayerInterface mPlayer;

    private MoviePlayerParam mMoviePlayerParam;
    private MovieGestureHandler mMovieGestureHandler;
    private WidevineController mWvCtrl;

    private EmbeddedAlertView.Listener mAlertViewListener = new EmbeddedAlertView.Listener() {
        @Override
        public void onClickPositive() {
            Log.enter(TAG, "onClickPositive", "EmbeddedAlertView.Listener");
            mShouldAutoPlay = true;
            // A retry waits 1000 ms and then re-runs initialization through the handler. It sets
            // auto-play first so the retried content starts once it is prepared.
            mHandler.sendEmptyMessageDelayed(WHAT_INITIALIZE, 1000);
        }

        @Override
        public void onClickNegative() {
            Log.enter(TAG, "onClickNegative", "EmbeddedAlertView.Listener");
            // Closing returns RESULT_OK even after an error. This requires the fragment to still
            // be attached to its activity.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onChangeVisibility(boolean visible) {
            Log.enter(TAG, "onChangeVisibility", "EmbeddedAlertView.Listener visible=" + visible);
            // The progress dialog is hidden whether the alert is shown or hidden, so the two never
            // appear at once.
            toggleProgressDialog(false);
        }
    };

    private MoviePlayerAccessorInterface mVideoAccessor = new MoviePlayerAccessorInterface() {
        @Override
        public String getAssetUrl() {
            Log.enter(TAG, "getAssetUrl", "");
            // Returns null when no asset is playing or being prepared.
            return (mCurrentMoviePlayerAsset == null ? null : mCurrentMoviePlayerAsset.getPath());
        }

        @Override
        public int getCurrentPosition() {
            // Returns 0 when there is no current asset, so callers cannot tell "no asset" from
            // "start of stream".
            return (mCurrentMoviePlayerAsset == null ? 0 : mCurrentMoviePlayerAsset.getLastPlaybackPosition());
        }

        @Override
        public boolean isPlayingAdvertise() {
            // An ad counts as playing exactly when the current asset is a linear ad asset. With no
            // current asset this returns false.
            return (mCurrentMoviePlayerAsset == null ? false : mCurrentMoviePlayerAsset instanceof LinearAdAsset);
        }


        /* (非 Javadoc)
         * @see jp.co.welnono.ulizaplayer.media.MoviePlayerAccessorInterface#dispatchKeyEvent(android.view.KeyEvent)
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean isHandled = false;

            if (event != null) {

                // The back key is always reported as handled, for both down and up, so the
                // activity never handles it too. The close action runs only on the first ACTION_UP
                // (repeat count 0), so holding the key cannot fire it twice.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        if (event.getRepeatCount() == 0) {
                            onBackButtonClicked();

                        }
                    }
                    isHandled = true;
                } else {
                    // オーバーレイWebView表示中は、再生/一時停止系のキーのみ処理する
                    boolean notMediaIgnoredKey = true;
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        notMediaIgnoredKey = false;
                    }
                    // While the overlay WebView is showing, only play, pause and play/pause reach
                    // the key dispatcher; every other key returns false so the host can handle it.
                    // With no dispatcher set, nothing is handled.
                    if (!(isShowingOverlayWebView() && notMediaIgnoredKey)) {
                        if (mMediaKeyDispatcher != null) {
                            isHandled = mMediaKeyDispatcher.dispatchKeyEvent(event);
                        }
                    }
                }
            }
            return isHandled;
        }
    };

    // ダッシュ再生のときのライセンス取り
    private final DashDrmLicenseLoader.Callback dashDrmLicenseLoaderCb = new DashDrmLicenseLoader.Callback() {
        @Override
        public void onLoadCompleted(DrmSessionManager2 sessionManager) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadCompleted", "sessionManager=" + sessionManager);
            mMediaDrmSessionManager = sessionManager;
            // The loader is stopped before the ad query starts, so ad loading never runs beside
            // it. The session manager must be stored first, because the steps that follow use it.
            dashDrmLicenseLoader.quit();
            queryAd();
        }

        @Override
        public void onLoadFailed(int failedReason, Exception exception) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadFailed", "failedReason=" + failedReason + ", exception=" + exception);

            dashDrmLicenseLoader.quit();
            // Failure reason 2 does not stop playback: the DRM session is cleared and the ad query
            // goes ahead as on success. Every other reason is an error, and playback stops there.
            if (failedReason == 2) {
                mMediaDrmSessionManager = null;
                queryAd();
            } else {
                // Flag a full initialization for the next retry and drop the loader. Unlike the
                // success path, the loader is not kept after a failure.
                mShouldInitialize = true;
                dashDrmLicenseLoader = null;
                // Reason -3 goes to the authentication-failure path instead of the generic alert.
                if (failedReason == -3) {
                    handleAuthFailed(true, 12001);
                } else if (exception != null && exception instanceof WidevineMediaDrmRequestExecutor.TicketAcquisitionFailedException) {
                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder().setTitle(getString(R.string.playbackerror_title_fail_playback)).setStatus(12001).setDetailCode(String.valueOf(ERROR_DETAIL_CODE_FAILED_GET_TICKET)).setDetailMessage(exception.getMessage()).build();
                    performErrorAction(alertViewParam);
                } else {
                    int status = 12002;
                    String detailMessage = null;
                    if (exception != null) {
                        // The detail message falls back to the exception's simple class name when
                        // its message is empty, and stays null when no exception was given.
                        if(!TextUtils.isEmpty(exception.getMessage())) {
                            detailMessage = exception.getMessage();
                        } else {
                            detailMessage = exception.getClass().getSimpleName();
                        }
                    }

                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder().setTitle(getString(R.string.playbackerror_title_fail_playback)).setStatus(status).setDetailCode("40003").setDetailMessage(detailMessage).build();
                    performErrorAction(alertViewParam);
                }
            }
        }
    };

    private final ExternalDisplayDetectHandler.ExternalDisplayDetectListener mExternalDisplayDetectObserver = new ExternalDisplayDetectHandler.ExternalDisplayDetectListener() {
        @Override
        public void onExternalDisplayDetected(int kind) {
            Log.enter(TAG, "onExternalDisplayDetected", "");
            stopPlaybackIfExternalDisplayConnected();
        }
    };

    private final VRPlayer.VrPlayerListener vrPlayerListener = new VRPlayer.VrPlayerListener() {

        @Override
        public void onClickVrPlayerMono() {
            if (mGestureListener != null) {
                // A tap in mono VR mode is routed through the normal single-tap handling with a
                // null MotionEvent, so that handler must not read the event.
                mGestureListener.onSingleTapConfirmed(null);
            }
        }

        @Override
        public void onClickRePlay() {
            // Replay from the VR view is accepted only after the content video has completed, and
            // only while the controller listener exists.
            if (isContentVideoCompleted() && mMovieControllerViewListener != null) {
                mMovieControllerViewListener.onReplayClicked();
            }
        }
    };

    /**
     * Adjusts the player when audio focus changes or audio hardware is unplugged. Each handler
     * does nothing while there is no player.
     */
    private final AudioFocusHelper.LocalAudioStateChangeListener mAudioStateChangeListener = new AudioFocusHelper.LocalAudioStateChangeListener() {

        @Override
        public void onObtainAudioFocus() {
            Log.enter(TAG, "onObtainAudioFocus", "");
            if (mPlayer != null) {
                mPlayer.setVolume(1.0f, 1.0f);
            }
        }

        @Override
        public void onLossAudioFocusTransientCanDuck() {
            Log.enter(TAG, "onLossAudioFocusTransientCanDuck", "");
            if (mPlayer != null) {
                // Ducking lowers both channels to 10% instead of pausing. Volume goes back to 1.0
                // when focus returns.
                mPlayer.setVolume(0.1f, 0.1f);
            }
        }

        @Override
        public void onLossAudioFocusTransient() {
            Log.enter(TAG, "onLossAudioFocusTransient", "");
            // Transient loss pauses exactly as full loss does. Playback is not resumed
            // automatically when focus comes back.
            pauseVideo();
        }

        @Override
        public void onLossAudioFocus() {
            Log.enter(TAG, "onLossAudioFocus", "");
            pauseVideo();
        }

        @Override
        public void onUnpluggedAudioHardware() {
            Log.enter(TAG, "onUnpluggedAudioHardware", "");
            pauseVideo();
        }

        // Pause only while playing, so a stopped or preparing player does not get a pause call.
        private void pauseVideo() {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
        }
    };

    private final SurfaceHolder.Callback2 mSurfaceHolderCb = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceRedrawNeeded", "");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceCreated", "");
            // The holder is valid only between surfaceCreated and surfaceDestroyed. Outside that
            // window it is null, and code that renders must check it.
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceDestroyed", "");
            mSurfaceHolder = null;
        }
    };

}
