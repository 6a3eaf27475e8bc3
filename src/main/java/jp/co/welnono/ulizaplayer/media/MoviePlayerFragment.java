/*
 * Hosts video playback for one item, or for a variant playlist, inside a support Fragment, and
 * drives each step through message codes posted to mHandler. A step sent as WHAT_INITIALIZE runs
 * initialize(), which reads the MoviePlayerParam (or first loads a playlist), may hand off to
 * Cast, validates the parameters, builds the content asset and beacon, and obtains DRM rights or a
 * license before calling queryAd(). The ad manager answers through pullAd() or
 * handleNextPlayback(), which set mCurrentMoviePlayerAsset to a linear ad or to the content and
 * send WHAT_PREPARE_PLAYER. That message leads through preparePlayer(), testConnection() and
 * _preparePlayer() to initPlayer(). Player, ad, gesture, key and broadcast callbacks then update
 * trackers, analytics, the controller view and the overlay web view. Most failures end in
 * performErrorAction(), which sends an error beacon, clears pending messages and shows the
 * embedded alert.
 */
package jp.co.welnono.ulizaplayer.media;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.upstream.HttpDataSource;
import com.google.android.gms.cast.framework.CastState;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.MovieActivity;
import jp.co.welnono.ulizaplayer.PrivateIntentHandleContext;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.ExtensionParser;
import jp.co.welnono.ulizaplayer.ads.admanager.AdEventListener;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerBasedIMA;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgress;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgressInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsConfig;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.loader.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.exoplayer.ExoPlayerErrorStatus;
import jp.co.welnono.ulizaplayer.media.exoplayer.MoviePlayerBasedExoPlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.HlsMoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MediaPlayerErrorException;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.media.movieplayer.WidevineWvmMoviePlayer;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.subtitle.IMediaClock;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.AudioFocusHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the companion ad slot: the non-IMA AdManager receives this fragment in
 * initAdManager, and then calls canPlay, preferResource, play and clear to render or remove a
 * companion banner inside the controller view.
 */
public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    /**
     * Taken from the attached context in onAttach when it implements this interface;
     * _preparePlayer calls onPrepare on it before any of its guards run.
     */
    public interface PlayerFragmentCallback {
        /**
         * Called when particular plugin needs to perform something
         * @param params a set of JSON object which needed for plugin function
         */
        void onCallbackEvent(OverlayWebViewJSBuilder params);

        /**
         * Called when media is preparing or ready
         */
        void onPrepare();

        /**
         * Called when completion media occurred
         */
        void onCompletePlayback();
    }

    /**
     * Taken from the attached context in onAttach; the private helpers below report false when no
     * controller is attached, so key handling and controller display then behave as if no overlay
     * exists.
     */
    public interface OverlayWebViewFragmentControlInterface {
        boolean isOverlayWebViewAvailable();
        boolean getOverlayWebViewVisibility();
        boolean isShowingOverlayWebView();
        void setOverlayWebViewVisibility(boolean show);
    }

    /**
     * Taken from the attached context in onAttach; toggleExpandOrCollapse uses it to switch
     * fullscreen, and initialize uses it to open the external view.
     */
    public interface PlayerFragmentControlInterface {
        boolean isPlayerFullscreenMode();
        void togglePlayerFullscreen(boolean fullscreen);
        void showExternalView(String url);
    }

    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    /**
     * Value of getPlayerControlMask() that hides the playback controls; isAllowShowingController
     * compares against it for everything except a linear ad.
     */
    private final static int SHOW_CONTROLLER_DISABLE = 1;

    /**
     * ControlPlayerReceiver acts only on a URI whose scheme is SCHEME_FROM_MAIN_ACTIVITY and whose
     * path, with its leading slash removed, equals this value.
     */
    public static final String PATH_FROM_MAIN_ACTIVITY = "mainactivity2movieplayerfragment";
    public static final String SCHEME_FROM_MAIN_ACTIVITY = "scheme_from_main_activity";

    /**
     * Name of the query parameter read from that URI; ACTION_CLOSE_PLAYER as its value closes the
     * player.
     */
    public static final String KEY_ACTION_FROM_MAIN_ACTIVITY = "movie_player_key_action";
    /**
     * Intent action registered with the local broadcast manager in onCreate, alongside the data
     * scheme below.
     */
    public static final String ACTION_FROM_MAIN_ACTIVITY = "action_from_main_activity";
    public static final String ACTION_CLOSE_PLAYER = "action_close_player";
    /**
     * Arguments key for the Parcelable MoviePlayerParam; both initialize and
     * setupPlaylistErrorBeacon read it and check its type before use.
     */
    public static final String KEY_MOVIE_PLAYER_PARAM = "_param";

    /**
     * Bundle key that carries the playlist URL from initialize to the playlist loader's
     * onCreateLoader.
     */
    private static final String KEY_PLAYLIST_URL = "playlist_url";

    /**
     * Message codes for handleMessage and loader IDs for the LoaderManager; since each value is
     * distinct, hasMessages and removeMessages can target one step without touching the others.
     */
    private static final int WHAT_PREPARE_PLAYER = 3;
    private static final int WHAT_TOGGLE_SCREEN_ORIENTATION = 4;
    private static final int LOADER_ID_PLAYLIST_LOADER = 302;
    private static final int LOADER_ID_THUMBNAIL_LOADER = 303;
    /**
     * Self-repeating progress tick: updateProgress removes any queued copy, then reschedules
     * itself at the next whole second of playback.
     */
    private static final int WHAT_UPDATE_PROGRESS = 10002;
    /**
     * Delayed auto-hide for the controller; hideMovieControllerWithDelay replaces any queued copy,
     * and hideMovieController removes it.
     */
    private static final int WHAT_HIDE_CONTROLLER = 10001;
    /**
     * Key message from DefaultMediaKeyDispatcher; arg1 holds the key code and arg2 holds the press
     * kind.
     */
    private static final int WHAT_HANDLE_KEYEVENT = 100000;

    /**
     * Key in the user-defined metadata map; its string value is the JSON that
     * parseUserDefinedMetaData reads for a live midroll or a cuetone.
     */
    public static final String USER_DEFINED_METADATA_KEY = "suvt";

    /**
     * Queued from onCreate, onResume, the alert retry, the loader callbacks and cast failure;
     * initialize() removes any duplicate copy first.
     */
    private static final int WHAT_INITIALIZE = 10;
    /** メディアプレーヤー準備のリトライ間隔(ミリ秒) */
    private static final int PERIOD_RETRY_PREPARE_MEDIAPLAYER = 1000;

    /**
     * App status values sent to the overlay web view through getJSBuilder: foreground while
     * resumed, background otherwise.
     */
    private static final int APPLICATION_STATUS_FOREGROUND = 1;
    private static final int APPLICATION_STATUS_BACKGROUND = 0;

    private static final float INIT_PLAYBACK_RATE = 1.0f;

    /**
     * Key codes that DefaultMediaKeyDispatcher takes over; dispatchKeyEvent reports any other key
     * as unhandled, so the activity can process it.
     */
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

    /**
     * Handled by closePlayer(); both the close button and finishPlaybackImmediately go through the
     * handler rather than calling closePlayer directly.
     */
    private final static int WHAT_CLOSE_PLAYER = 2;

    /** エラー詳細コード */
    private final static int ERROR_DETAIL_CODE_FAILED_HEAD_REQUEST = 1;
    /**
     * Detail code attached to alerts whenever ticket acquisition fails, both on the DASH license
     * path and on the Widevine rights path.
     */
    private static final int ERROR_DETAIL_CODE_FAILED_GET_TICKET = 2;

    /**
     * Main content asset, rebuilt by setupContentVideo; mCurrentMoviePlayerAsset either points to
     * this object or to a linear ad, and identity comparisons between the two decide what is
     * playing.
     */
    private MoviePlayerAsset mContentVideoAsset;
    /**
     * When true, the next initialize() resets DRM state, rebuilds the content asset and forces a
     * new beacon; it is cleared once used, and set again by license failures and playlist speed
     * switches.
     */
    private boolean mShouldInitialize = false;
    /**
     * Session handed to the DASH player in initPlayer; it is null when the MPD has no protection
     * or before a license has loaded.
     */
    private DrmSessionManager2 mMediaDrmSessionManager = null;
    /**
     * Null until startLoadMpd runs; initialize starts a new HEAD request and MPD load only while
     * it is null.
     */
    private DashDrmLicenseLoader dashDrmLicenseLoader = null;

    /**
     * Static, so every instance shares it; stringForTime clears it before each format, and this
     * only works because all calls happen on the main thread.
     */
    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private BroadcastReceiver controlPlayerReceiver;
    private BroadcastReceiver mCallStateReceiver;
    private GestureDetector mGestureDetector;

    /**
     * Tracks visibility separately from the view; hideMovieController does its work only while
     * this is true, and _showMovieController sets it.
     */
    private boolean mIsMovieControllerVisible = false;
    /**
     * Set once content and ads have completed; while it is true the controller shows only the
     * replay button, no auto-hide is scheduled, and onResume does not queue a new initialize.
     */
    private boolean mWaitingReplay = false;

    private MovieControllerView mMovieControllerView;
    private VideoTracker mCurrentMediaTracker;
    private SubtitleLayout mSubtitleView;

    /**
     * Created lazily in initPlayer for panorama content and inserted beneath the surface; it stays
     * in place across players until onDestroy shuts it down.
     */
    private VrVideoView mVrVideoView = null;

    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;
    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;
    private BroadcastReceiver mTrackingFailedReceiver;
    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    /**
     * Non-null while a HEAD request is in flight; testConnection starts none while one is pending,
     * and each callback clears it.
     */
    private AsyncHeadRequest headReq = null;

    private AdManagerInterface mAdManager;                  // アドマネージャ
    private AdControllerManagerInterface mAdControllerManager;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    /**
     * Seek preview bitmaps from the thumbnail loader; the seek bar and the pending key seek both
     * look up a frame by fractional position.
     */
    private MovieThumbnailData mMovieThumbnailData = null;
    /**
     * Set by closePlayer and onDetach; HEAD request callbacks and isPlayerClosing check it so that
     * no work starts on a closing player.
     */
    private boolean mPlayerClosing = false;

    /**
     * Black view that covers the surface from a successful initPlayer until onPrepared;
     * isSurfaceViewHidden reads its visibility to block play/pause and progress labels.
     */
    private View mSurfaceOverlayView;

    /**
     * Set in onPrepared when the video is judged horizontal; the portrait double-tap expand runs
     * only when this is true.
     */
    private boolean mHorizontalVideo = false;
    /**
     * Current index into mPlayList; it starts at the playlist's first index, and
     * onChangeContentSpeed moves it forward.
     */
    private int mPlayListIndex = 0;

    private VariantPlaylist mPlayList = null;
    /**
     * Duration of the first-index variant, stored before the first speed switch; progress and seek
     * labels use it as the timeline whenever the speed differs from the first index.
     */
    private int mFirstIndexVariantDuration = 0;
    /**
     * MyHandler created in onCreate and set to null in onDestroy; every step above runs through it
     * on the main thread.
     */
    private Handler mHandler;

    private PlayerFragmentControlInterface mPlayerFragmentController;
    /**
     * Last fullscreen state sent to the controller; toggleExpandOrCollapse does nothing when asked
     * for the same state again.
     */
    private boolean mIsExpanding;

    /**
     * Start position in ms carried into setupContentVideo after a playlist speed switch; when
     * positive, it wins over the parameter's start position.
     */
    private int mChangeContentPosition = 0;

    /**
     * Rate for in-player speed changes; -1 means not yet chosen, and initPlayer replaces it with
     * 1.0 the first time rates are available.
     */
    private float currentPlaybackRate = -1.0f;

    /**
     * True while the portrait double-tap zoom is active; resetPlayerPortraitExpand clears it.
     */
    private boolean mLastPortraitExpandMode = false;
    private CastManager mCastManager;
    /**
     * Makes initialize() attempt cast setup only once per fragment, even though initialize runs
     * many times.
     */
    private boolean mCastInitialized = false;
    /**
     * Read by onPrepared: true starts playback, false leaves the player paused; onPause clears it,
     * and every user play action sets it again.
     */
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

    /**
     * Buttons of the embedded alert: the positive button retries and the negative button closes
     * the activity.
     */
    private EmbeddedAlertView.Listener mAlertViewListener = new EmbeddedAlertView.Listener() {
        @Override
        public void onClickPositive() {
            Log.enter(TAG, "onClickPositive", "EmbeddedAlertView.Listener");
            mShouldAutoPlay = true;
            // Retries from the start: WHAT_INITIALIZE runs one second later with auto-play
            // enabled, so the whole setup sequence repeats.
            mHandler.sendEmptyMessageDelayed(WHAT_INITIALIZE, 1000);
        }

        @Override
        public void onClickNegative() {
            Log.enter(TAG, "onClickNegative", "EmbeddedAlertView.Listener");
            // The negative button closes the player activity with RESULT_OK instead of retrying.
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
        }

        @Override
        public void onChangeVisibility(boolean visible) {
            Log.enter(TAG, "onChangeVisibility", "EmbeddedAlertView.Listener visible=" + visible);
            // Whether the alert appears or goes away, the loading indicator is removed so that it
            // does not sit on top of the alert.
            toggleProgressDialog(false);
        }
    };

    /**
     * Read-only view of playback for the activity, returned by getVideoAccessor; it also routes
     * hardware keys into DefaultMediaKeyDispatcher.
     */
    private MoviePlayerAccessorInterface mVideoAccessor = new MoviePlayerAccessorInterface() {
        @Override
        public String getAssetUrl() {
            Log.enter(TAG, "getAssetUrl", "");
            return (mCurrentMoviePlayerAsset == null ? null : mCurrentMoviePlayerAsset.getPath());
        }

        @Override
        public int getCurrentPosition() {
            // Reports the asset's last recorded position rather than asking the player, so it
            // still answers after the player has been released; with no asset it returns 0.
            return (mCurrentMoviePlayerAsset == null ? 0 : mCurrentMoviePlayerAsset.getLastPlaybackPosition());
        }

        @Override
        public boolean isPlayingAdvertise() {
            // A linear ad is recognised by asset type alone, so this stays true for an ad asset
            // even before its player exists.
            return mCurrentMoviePlayerAsset instanceof LinearAdAsset;
        }


        /* (非 Javadoc)
         * @see jp.co.welnono.ulizaplayer.media.MoviePlayerAccessorInterface#dispatchKeyEvent(android.view.KeyEvent)
         */
        @Override
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean isHandled = false;

            if (event != null) {

                // BACK is always consumed, on both down and up events, but only a non-repeated
                // ACTION_UP calls onBackButtonClicked, so a held key fires once.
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
                    // Play, pause and play/pause are marked as the keys that still work while the
                    // overlay web view is showing.
                    if (event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY) {
                        notMediaIgnoredKey = false;
                    }
                    // While the overlay web view is showing, only those three keys reach the
                    // dispatcher; others return false, which leaves them to the overlay.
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
        // On success the session is stored for the DASH player in initPlayer, the loader's worker
        // is stopped, and the ad query starts the move toward playback.
        @Override
        public void onLoadCompleted(DrmSessionManager2 sessionManager) {
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadCompleted", "sessionManager=" + sessionManager);
            mMediaDrmSessionManager = sessionManager;
            // The loader is quit but kept, so a later initialize() sees completed() and calls
            // queryAd instead of loading the license again.
            dashDrmLicenseLoader.quit();
            queryAd();
        }

        @Override
        public void onLoadFailed(int failedReason, Exception exception) {
            // Each failure reason quits the loader first; only a result without protection moves
            // on to playback.
            Log.enter(TAG, "DashDrmLicenseLoader.Callback#onLoadFailed", "failedReason=" + failedReason + ", exception=" + exception);

            dashDrmLicenseLoader.quit();
            // An MPD without protection does not stop playback: the DRM session is cleared and the
            // ad query goes ahead as on success. Every other reason is an error, and playback stops
            // there.
            if (failedReason == DashDrmLicenseLoader.FAILED_REASON_NOT_PROTECTED) {
                mMediaDrmSessionManager = null;
                queryAd();
            } else {
                // Requests a full rebuild on the next initialize, so a retry from the alert resets
                // DRM state and creates a new content asset.
                mShouldInitialize = true;
                // Dropping the loader lets the next initialize() start a new HEAD request and MPD
                // load instead of taking the queryAd shortcut.
                dashDrmLicenseLoader = null;
                // An unauthorized request goes to the authentication-failure path instead of the
                // generic alert.
                if (failedReason == DashDrmLicenseLoader.FAILED_REASON_UNAUTHORIZED) {
                    handleAuthFailed(true, 12001);
                } else if (exception instanceof WidevineMediaDrmRequestExecutor.TicketAcquisitionFailedException) {
                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder().setTitle(getString(R.string.playbackerror_title_fail_playback)).setStatus(12001).setDetailCode(String.valueOf(ERROR_DETAIL_CODE_FAILED_GET_TICKET)).setDetailMessage(exception.getMessage()).build();
                    performErrorAction(alertViewParam);
                } else {
                    // Generic license failure: the detail message is the exception text, or the
                    // exception's simple class name when that text is empty, or null when no
                    // exception was passed.
                    int status = 12002;
                    String detailMessage = null;
                    if (exception != null) {
                        if(!TextUtils.isEmpty(exception.getMessage())) {
                            detailMessage = exception.getMessage();
                        } else {
                            detailMessage = exception.getClass().getSimpleName();
                        }
                    }

                    // Sent with a fixed detail code that differs from the ticket and HEAD request
                    // codes.
                    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder().setTitle(getString(R.string.playbackerror_title_fail_playback)).setStatus(status).setDetailCode("40003").setDetailMessage(detailMessage).build();
                    performErrorAction(alertViewParam);
                }
            }
        }
    };

    /**
     * Monitoring starts in registerReceiver; each detection event re-checks the mirroring policy
     * and may stop playback.
     */
    private final ExternalDisplayDetectHandler.ExternalDisplayDetectListener mExternalDisplayDetectObserver = new ExternalDisplayDetectHandler.ExternalDisplayDetectListener() {
        @Override
        public void onExternalDisplayDetected(int kind) {
            Log.enter(TAG, "onExternalDisplayDetected", "");
            stopPlaybackIfExternalDisplayConnected();
        }
    };

    /**
     * Callbacks from the VR player's own UI, routed into the same handlers as the normal
     * controller.
     */
    private final VRPlayer.VrPlayerListener vrPlayerListener = new VRPlayer.VrPlayerListener() {

        @Override
        public void onClickVrPlayerMono() {
            if (mGestureListener != null) {
                // Passes a null MotionEvent; onSingleTapConfirmed never reads the event, so the
                // tap simply toggles the controller.
                mGestureListener.onSingleTapConfirmed(null);
            }
        }

        @Override
        public void onClickRePlay() {
            // Replay from the VR view works only once the content has completed, matching the
            // replay button shown by _showMovieController.
            if (isContentVideoCompleted() && mMovieControllerViewListener != null) {
                mMovieControllerViewListener.onReplayClicked();
            }
        }
    };

    /**
     * Registered on the AudioFocusHelper only after onStarted confirms that focus was granted.
     */
    private final AudioFocusHelper.LocalAudioStateChangeListener mAudioStateChangeListener = new AudioFocusHelper.LocalAudioStateChangeListener() {

        @Override
        public void onObtainAudioFocus() {
            Log.enter(TAG, "onObtainAudioFocus", "");
            if (mPlayer != null) {
                // Regaining focus restores full volume after a duck.
                mPlayer.setVolume(1.0f, 1.0f);
            }
        }

        @Override
        public void onLossAudioFocusTransientCanDuck() {
            Log.enter(TAG, "onLossAudioFocusTransientCanDuck", "");
            if (mPlayer != null) {
                // A transient loss that allows ducking drops volume to one tenth instead of
                // pausing.
                mPlayer.setVolume(0.1f, 0.1f);
            }
        }

        @Override
        public void onLossAudioFocusTransient() {
            Log.enter(TAG, "onLossAudioFocusTransient", "");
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

        // Every loss other than ducking pauses, and only when the player is currently playing.
        private void pauseVideo() {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    mPlayer.pause();
                }
            }
        }
    };

    /**
     * Keeps mSurfaceHolder current: _preparePlayer retries while it is null, and initPlayer and
     * onResume hand it to the player.
     */
    private final SurfaceHolder.Callback2 mSurfaceHolderCb = new SurfaceHolder.Callback2() {
        @Override
        public void surfaceRedrawNeeded(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceRedrawNeeded", "");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceCreated", "");
            mSurfaceHolder = holder;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            Log.enter(TAG, "surfaceDestroyed", "");
            // Clearing the holder makes the next prepare wait, retrying after one second, until a
            // new surface is created.
            mSurfaceHolder = null;
        }
    };

    /**
     * Skip distances in seconds, read once at construction; a value of zero or less disables the
     * skip buttons in the listener below.
     */
    private final long skipBackwardButtonSeconds =
            RemoteEnv.getSkipBackwardSeconds();
    private final long skipForwardButtonSeconds =
            RemoteEnv.getSkipForwardSeconds();

    /**
     * Receives every control on MovieControllerView; most actions end in player calls or handler
     * messages.
     */
    private MovieControllerView.MovieControllerViewListener mMovieControllerViewListener
            = new MovieControllerView.MovieControllerViewListener() {
        @Override
        public void onCloseClicked() {
            Log.enter(TAG, "onCloseClicked", "");
            Log.d(TAG, "WHAT_CLOSE_PLAYER");
            // Closing goes through the handler so it runs after the messages already queued.
            mHandler.sendEmptyMessage(WHAT_CLOSE_PLAYER);
        }

        // Drag start on the seek bar.
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Pending hide and progress messages are dropped so they cannot fire while the user
            // drags the seek bar.
            mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
            mHandler.removeMessages(WHAT_UPDATE_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            if (mPlayer == null) {
                return;
            }

            if(fromUser){
                // Thumbnail
                if(mMovieThumbnailData != null) {
                    // Preview frame chosen by fraction of the bar: progress 250 on a bar of max
                    // 1000 gives 0.25.
                    float position = (float)progress / seekBar.getMax();
                    mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(position), position);
                }


                // Live or unknown duration (zero or less) shows neither a preview time nor a
                // label.
                long duration = mPlayer.getDuration();
                if(duration <= 0){
                    return;
                }
                double speed = mMoviePlayerParam.getSpeed();
                // At the first-index speed the bar maps straight onto the player duration:
                // progress 500 of 1000 with duration 120000 ms labels 60000 ms; at other speeds it
                // maps onto mFirstIndexVariantDuration instead.
                if(Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE.doubleValue()) == 0) {
                    long newPosition = (progress * duration) / seekBar.getMax();
                    updateTimeLabel(newPosition, duration);
                }else{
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
            // The committed seek always maps onto the current player's duration; for example
            // progress 300 of 1000 with duration 90000 seeks to 27000 ms.
            long newPosition = (seekBar.getProgress() * duration) / seekBar.getMax();
            mPlayer.seekTo((int) newPosition);
            mMovieControllerView.hideThumbnail();
        }

        @Override
        public void onPlayPauseClicked() {
            Log.enter(TAG, "onPlayPauseClicked", "");

            // Ignored while the black overlay still covers the surface, that is, before
            // onPrepared.
            if (mPlayer == null || isSurfaceViewHidden()) {
                return;
            }
            if (mPlayer.isPlaying()) {
                // Pause happens only when the player allows it, and analytics hear about it only
                // for the content video.
                if (mPlayer.canPause()) {
                    mPlayer.pause();
                    if (isPlayingContentVideo() && mMediaAnalytics != null) {
                        mMediaAnalytics.handlePause();
                    }
                }
            } else {
                mShouldAutoPlay = true;
                // Only paused and prepared players can be started directly. A completed one first
                // goes through WHAT_PREPARE_PLAYER, the prepare step.
                if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED
                        || mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PREPARED) {
                    // A live stream, or a DVR stream outside its live window, jumps to the live
                    // edge before starting.
                    if (mPlayer.isLive() || (mPlayer.isDVR() && !mPlayer.isPlayingWithinLiveWindow())) {
                        mPlayer.seekToLivePosition(false);
                    }
                    mPlayer.start();
                    if (isPlayingContentVideo() && mMediaAnalytics != null) {
                        mMediaAnalytics.handleResume();
                    }
                    showMovieController();
                    // With IMA, the play/pause and skip buttons are hidden again once play has
                    // resumed.
                    if (mAdManager != null){
                        if( mAdManager.isIMA() ){
                            mMovieControllerView.togglePlayPauseButtonImage(true);
                            mMovieControllerView.togglePlayPauseButtonVisibility(false);
                            mMovieControllerView.toggleSkipButtonVisibility(false);
                        }
                    }


                } else if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_COMPLETED) {
                    Log.d(TAG, "WHAT_PREPARE_PLAYER");
                    // A completed player has to be prepared again, so the request goes through
                    // WHAT_PREPARE_PLAYER rather than start().
                    mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
                }
            }
        }

        @Override
        public void onSkipForwardButtonClicked() {

            Log.enter(TAG, "onSkipForwardButtonClicked", "");

            // Skipping is unavailable without a player or when the configured distance is zero or
            // negative.
            if (mPlayer == null || skipForwardButtonSeconds <= 0) {
                return;
            }
            double speed = mMoviePlayerParam.getSpeed();

            // The offset is scaled by playlist speed: 10 s at speed 2.0 gives a 5000 ms jump;
            // nothing happens at speed 0 or while a seek is running.
            if (0 != speed && !mPlayer.isSeeking()) {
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
                // Mirrors the forward case with a negative offset, so 10 s back at speed 1.0 seeks
                // -10000 ms.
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

            // Speed changes are accepted only while playing or paused.
            if (mPlayer == null || !isPlayInPlayingOrPauseState()) {
                return;
            }
            // Two modes: rates from the intent parameters change the running player in place,
            // while a speed playlist switches to another variant stream.
            if (isPlaybackRateAvailableByIntentParams()) {
                if (mPlayer.isLive()) {
                    return;
                }
                // In DVR, no change is made while the player reports it is within the reset-rate
                // window.
                if(mPlayer.isDVR() && mPlayer.isPlayingWithinDurationToResetPlaybackRate()){
                    Log.d(TAG, "Do not change the playbackRate because it may be out off live windows");
                    return;
                }

                // not DVR or DVR and play position is within live window.
                List<Float> rates = mMoviePlayerParam.getPlaybackRates();
                // Cycles through the list: with rates [1.0, 1.5, 2.0], current 2.0 sits at the
                // last index and wraps to 1.0; a rate not in the list (indexOf -1) moves to the
                // first entry.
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
                    // The rate change is only reported to the tracker while playing.
                    if(mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PLAYING) {
                        mContentVideoTracker.addQueryParam("playbackrate", String.valueOf(currentPlaybackRate));
                        mContentVideoTracker.sendChangePlaybackRateEvent(mContentVideoAsset.getLastPlaybackPosition());
                    }
                }

            } else {
                // Switching variant tears the player down: all pending messages, including
                // progress and auto-hide, are dropped and the spinner is shown.
                mHandler.removeCallbacksAndMessages(null);
                toggleProgressDialog(true);
                int lastPosition = mPlayer.getCurrentPosition();
                double lastSpeedValue = mMoviePlayerParam.getSpeed();
                int firstIndex = mPlayList.getFirstIndex();
                // The first variant's duration is stored while it is still playing, since later
                // variants use it as the shared timeline.
                if(mPlayListIndex == firstIndex){
                    mFirstIndexVariantDuration = mPlayer.getDuration();
                }
                releasePlayer();
                // The playlist decides the next index, and its entry becomes the new
                // MoviePlayerParam.
                mPlayListIndex = mPlayList.getNextIndex(mPlayListIndex);
                mMoviePlayerParam = mPlayList.get(mPlayListIndex);
                mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
                mMovieControllerView.toggleSpeedButtonVisibility(true);

                // Position is converted between speeds as last / newSpeed × lastSpeed: 60000 ms at
                // speed 1.0 switching to 2.0 gives 30000 ms, which setupContentVideo uses as the
                // start position.
                mChangeContentPosition = (int)(((double)lastPosition / mMoviePlayerParam.getSpeed()) * lastSpeedValue);
                // The new entry's session id, if present, is written back into the cookie before
                // its stream is requested.
                if(!TextUtils.isEmpty(mPlayList.get(mPlayListIndex).getSid())){
                    WebApiHelper.restoreSessionIdInCookie(MoviePlayerFragment.this.getActivity(),mPlayList.get(mPlayListIndex).getSid());
                }
                // Must be set before WHAT_INITIALIZE is handled so the handler re-initialises rather
                // than reusing state.
                mShouldInitialize = true;
                Log.d(TAG, "WHAT_INITIALIZE");
                mHandler.sendEmptyMessage(WHAT_INITIALIZE);
            }
            // hideMovieControllerWithDelay replaces the 4000 ms with the configured ad or content
            // interval whenever an ad or content is playing.
            hideMovieControllerWithDelay(4000);

        }

        @Override
        public void onChangeSubtitle() {

            Log.enter(TAG, "onChangeSubtitle", "");

            if (mSubtitleHandler != null) {
                // toggleLanguage returns the label of the newly selected subtitle language, which
                // is shown on the button.
                String title = mSubtitleHandler.toggleLanguage();
                mMovieControllerView.setSubtitle(title);
                hideMovieControllerWithDelay(4000);
            }

        }

        @Override
        public void onLiveButtonClicked() {

            Log.enter(TAG, "onLiveButtonClicked", "");

            // Goes to the live edge only when playback is at least 60 s behind it.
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

            // The cardboard button works only with a VRPlayer; for other players it does nothing.
            if (mPlayer != null
                    && mPlayer instanceof VRPlayer) {
                ((VRPlayer) mPlayer).setCardBoardViewMode();
            }
        }

        @Override
        public void onReplayClicked() {
            Log.enter(TAG, "onReplayClicked", "");

            // Clearing the waiting flag lets the controller show normal buttons and auto-hide
            // again.
            mWaitingReplay = false;
            mShouldAutoPlay = true;
            // Posted, so the ad manager reset and the prepare request run after the current
            // message finishes.
            mHandler.post(new Runnable() {

                @Override
                public void run() {

                    Log.enter(TAG, "run", "");
                    if (mAdManager != null) {
                        // An IMA manager is stopped and replaced with a new one; any other manager
                        // is given seekContent(1, 3) instead.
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
                    // Re-prepares whatever mCurrentMoviePlayerAsset currently holds; after
                    // completion that is the content asset.
                    mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
                }
            });
        }

        @Override
        public void onOpenWebPageClicked() {
            Log.enter(TAG, "onOpenWebPageClicked", "");

            // The click-through is first reported to the linear-ad tracker together with the
            // current position, and only then opened.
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
            // Showing the system navigation also shows the controller, except with IMA, where the
            // controller stays hidden.
            if (mAdManager == null || !mAdManager.isIMA()) {
                showMovieController();
            }
        }

    };

    /**
     * Touch gestures from MovieGestureHandler, which receives events from the interceptor view
     * created in onCreateView.
     */
    protected final MovieGestureHandler.OnGestureDetectedListener mGestureListener
            = new MovieGestureHandler.OnGestureDetectedListener() {

        @Override
        public void onFlingRightToLeft() {
            Log.enter(TAG, "onFlingRightToLeft", "");

            // Flings do nothing for panorama, when the control mask hides the controller, or
            // during a linear ad.
            if (mPlayer == null || isPanorama() || !isAllowShowingController() || isPlayingLinearAd()) {
                return;
            }
            // A right-to-left fling rewinds by the backward skip distance, scaled by speed like
            // the skip button.
            double speed = mMoviePlayerParam.getSpeed();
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
            // A left-to-right fling goes forward by the forward skip distance, divided by playlist
            // speed.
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
            // Double tap toggles the portrait zoom; togglePlayerPortraitExpand applies its own
            // further conditions.
            togglePlayerPortraitExpand(e);
        }

        @Override
        public void onLongPress() {
            Log.enter(TAG, "onLongPress", "");

            // Panorama uses long press only while the controller is visible, since otherwise
            // touches steer the view.
            if (mPlayer == null || (isPanorama() && !isMovieControllerVisible())) {
                return;
            }
            // When the controller is masked, long press can start playback but cannot pause it.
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
            // A tap on a visible controller hides it and closes an overlay web view that is
            // visible and available.
            if (isMovieControllerVisible()) {
                if (mOverlayWebViewFragmentController != null) {
                    boolean visible = mOverlayWebViewFragmentController.getOverlayWebViewVisibility();
                    boolean available = mOverlayWebViewFragmentController.isOverlayWebViewAvailable();

                    if (visible && available) {
                        mOverlayWebViewFragmentController.setOverlayWebViewVisibility(false);
                    }
                }

                // During a linear ad the controller stays up unless RemoteEnv allows hiding it in
                // ads.
                if (!isPlayingLinearAd() || RemoteEnv.isAllowHideMovieControllerViewInAd()) {
                    hideMovieController();
                }
            } else {
                if (mAdManager != null) {
                    // With IMA, a tap during a linear ad does not bring the controller back.
                    if (mAdManager.isIMA() && isPlayingLinearAd()) {
                        return;
                    }
                }
                showMovieController();
            }

        }

    };

    /**
     * Player state events: video size, buffering, seek, prepare, start and pause.
     */
    private PlayerStateChangedListenerHelper mPlayerStateChangedListener
            = new PlayerStateChangedListenerHelper() {

        @Override
        public void onVideoSizeChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onVideoSizeChanged", "");
            Point p = player.getVideoSize();
            if (p != null) {
                // The native video size sizes the container and fixes the surface buffer size.
                mSurfaceContainer.setVideoSize(p.x, p.y);
                if (mSurfaceHolder != null) {
                    mSurfaceHolder.setFixedSize(p.x, p.y);
                }

                // The content asset records the video size only while content plays; without a
                // player it is reset to 0×0 for the overlay web view events.
                if (mContentVideoAsset == null || mPlayer == null) {
                    if (mContentVideoAsset != null) {
                        mContentVideoAsset.setVideoSize(new Point(0, 0));
                    }
                } else if (!isPlayingAdvertisement()) {
                    mContentVideoAsset.setVideoSize(mPlayer.getVideoSize());
                }
            }
        }

        @Override
        public void onBufferingStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {

            Log.enter(TAG, "onBufferingStarted", "");
            // Buffering shows the spinner; it is removed only once the player is in the playing or
            // paused state.
            toggleProgressDialog(true);
        }

        @Override
        public void onBufferingCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onBufferingCompleted", "");
            if(isPlayInPlayingOrPauseState()) {
                toggleProgressDialog(false);
            }
        }

        @Override
        public void onSeekStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekStarted", "");
            IPlayerStateChangedListener.SeekOperation positions;
            int position;
            int from;

            // -1 is sent for both positions when the event carries no SeekOperation.
            position = -1;
            from = -1;
            if (playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                positions = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                if(BuildConfig.DEBUG)Log.d(TAG, positions.toString());
                position = positions.to;
                from = positions.from;
            }
            if(isPlayingContentVideo()) {
                if (mMediaAnalytics != null) {
                    mMediaAnalytics.handleSeekStart(from);
                }
            }
            if(mAdManager != null) {
                // The ad manager receives seekContent with 1 here and with 2 in onSeekCompleted,
                // framing each seek.
                mAdManager.seekContent(position, 1);
            }
            toggleProgressDialog(true);
            // Skip stays disabled until a finished seek re-enables it in onSeekCompleted.
            mMovieControllerView.setDisableSkipButton(true);
        }

        @Override
        public void onSeekCompleted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onSeekCompleted", "");
            IPlayerStateChangedListener.SeekOperation seekOp;
            int position;
            int from;

            position = -1;
            from = -1;
            if (playerStateInfo.obj instanceof IPlayerStateChangedListener.SeekOperation) {
                seekOp = (IPlayerStateChangedListener.SeekOperation) playerStateInfo.obj;
                if (BuildConfig.DEBUG) Log.d(TAG, "onSeekCompleted: SeekOperation=" + seekOp);
                position = seekOp.to;
                from = seekOp.from;

                // A seek that has not finished returns here, so the skip button stays disabled,
                // and neither analytics nor the ad manager gets the end event. The dialog is
                // dropped only when the player reports it is paused.
                if(!seekOp.seekDone) {
                    if(mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED)
                        toggleProgressDialog(false);
                    return;
                }
            }
            if(isPlayingContentVideo()) {
                if (mMediaAnalytics != null) {
                    Log.d("Akamai", "call handleSeekEnd");
                    mMediaAnalytics.handleSeekEnd(position);
                }
            }

            toggleProgressDialog(false);
            mMovieControllerView.setDisableSkipButton(false);
            // Refreshes the time label at once and restarts the progress tick from the new
            // position.
            updateProgress();
            if (isMovieControllerVisible()) {
                hideMovieControllerWithDelay(4000);
            }

            if (mSubtitleHandler != null) {
                // Subtitles are re-synced to the new position.
                mSubtitleHandler.refresh();
            }

            if(mAdManager != null) {
                mAdManager.seekContent(position, 2);
            }
        }

        @Override
        public void onPrepared(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {

            Log.enter(TAG, "onPrepared", "");
            // Removing the overlay also restores full volume, which setSurfaceViewVisibility
            // lowered while hidden.
            toggleProgressDialog(false);
            setSurfaceViewVisibility(true);
            if (isHorizontalVideo()) {
                mHorizontalVideo = true;
            }

            if (mPlayer != null) {
                // The controller is rebuilt for the prepared asset, which may be a linear ad or
                // the content.
                setupViewController(mPlayer.getAsset());
                mMovieControllerView.setDisableSkipButton(false);
                // Auto-play decides between start and pause; onPause clears it, so a prepare that
                // finishes in the background does not start playback.
                if (mShouldAutoPlay) {
                    mPlayer.start();
                } else {
                    mPlayer.pause();
                }

                // Ads force the overlay web view shut and show the controller.
                if (mVideoAccessor.isPlayingAdvertise()) {
                    setOverlayWebViewVisibility(false);
                    showMovieController();
                } else {
                    if(!isShowingOverlayWebView()) {
                        showMovieController();
                    } else {
                        // The flag is set first because hideMovieController acts only when it is
                        // true; this makes the hide take effect while the overlay web view is
                        // showing.
                        mIsMovieControllerVisible = true;
                        hideMovieController();
                    }
                }
            }
        }

        @Override
        protected void onStarted(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStarted", "");
            // Created on first start and dropped by releasePlayer, so each new player asks for
            // focus again.
            if (mAudioFocusHelper == null) {
                mAudioFocusHelper = new AudioFocusHelper(mContext);
            }

            mAudioFocusHelper.requestAudioFocus();
            // Without audio focus the start is undone: the background notification is removed, the
            // player is released and an alert is shown.
            if (!mAudioFocusHelper.hasAudioFocus()) {
                if(allowBackgroundFunc()){
                    toggleBackgroundController(false);
                }
                releasePlayer();
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12005)
                        .build();
                performErrorAction(alertViewParam);
            } else {
                // The listener is attached only after focus is granted, and subtitles start at the
                // same moment.
                mAudioFocusHelper.setAudioFocusChangeListener(mAudioStateChangeListener);
                if (mSubtitleHandler != null) {
                    mSubtitleHandler.startWhenReady();
                }
            }
        }

        @Override
        protected void onPaused(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onPaused", "");
            if (mSubtitleHandler != null) {
                mSubtitleHandler.pause();
            }
        }

        @Override
        public void onStateChanged(MoviePlayerInterface player, IPlayerStateChangedListener.PlayerStateInfo playerStateInfo) {
            Log.enter(TAG, "onStateChanged", "info=" + playerStateInfo);
            // After the helper's own handling, each state change is passed to the activity when it
            // implements IPlayerStateChangedListener.
            super.onStateChanged(player, playerStateInfo);

            if (getActivity() instanceof IPlayerStateChangedListener) {
                ((IPlayerStateChangedListener) getActivity()).onStateChanged(player, playerStateInfo);
            }
        }

    };

    /**
     * Playback errors: this either falls back and retries, or shows an alert with status 12003.
     */
    private MoviePlayerInterface.ErrorListener mMoviePlayerErrorListener
            = new MoviePlayerInterface.ErrorListener() {
        @Override
        public void onError(MoviePlayerInterface player, Exception e) {
            Log.enter(TAG, "onError", "");
            // Low-level media player errors carry what/extra codes and take the HTTPS fallback
            // path below.
            if (e instanceof MediaPlayerErrorException) {
                MediaPlayerErrorException error = (MediaPlayerErrorException) e;
                onMediaPlayerError(player, error.what, error.extra);
            } else {
                Log.d(TAG, "Playback failed with exception", e);
                if(allowBackgroundFunc()){
                    toggleBackgroundController(false);
                }
                // An ad that fails before it has ever played is dropped; the content becomes
                // current again and the ad manager is asked what comes next.
                if (isPlayingAdvertisement() && !mCurrentMoviePlayerAsset.isPlayedOnce()) {
                    releasePlayer();

                    mCurrentMoviePlayerAsset = mContentVideoAsset;
                    queryAd();
                } else {
                    releasePlayer();
                    toggleProgressDialog(false);
                    // A BehindLiveWindowException rebuilds the content asset without an HTTP
                    // fallback and prepares it again.
                    if (retryWithBehindWindowFallback(e, mCurrentMoviePlayerAsset)) {
                        Log.w(TAG, "Behind live Window, try fallback");
                        toggleProgressDialog(true);
                        setupContentVideo(false);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                        mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
                    } else {
                        // Any other exception becomes an alert whose detail code and message come
                        // from ExoPlayerErrorStatus.
                        ExoPlayerErrorStatus errorStatus = ExoPlayerErrorStatus.fromException(mContext, e);
                        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12003)
                                .setDetailCode(errorStatus.code)
                                .setDetailMessage(errorStatus.message)
                                .build();
                        performErrorAction(alertViewParam);
                    }
                }
            }
        }

        // True only when an asset exists and an ExoPlaybackException has a
        // BehindLiveWindowException in its source cause chain.
        private boolean retryWithBehindWindowFallback(Exception e, MoviePlayerAsset asset) {
            return asset != null && e instanceof ExoPlaybackException
                    && isBehindLiveWindow((ExoPlaybackException) e);
        }

        private void onMediaPlayerError(MoviePlayerInterface player, int what, int extra) {
            Log.enter(TAG, "onMediaPlayerError", "what=" + what + ", extra=" + extra);
            boolean tryFallback = false;
            // The HTTP fallback is tried only when the content asset failed over SSL and has not
            // yet played; ads and content that already played show the alert instead.
            if (mContentVideoAsset != null && player != null && player.getAsset() == mContentVideoAsset) {
                if (UriUtils.isUrlOverSsl(mContentVideoAsset.getPath()) && !mContentVideoAsset.isPlayedOnce()) {
                    tryFallback = true;
                }
            }

            releasePlayer();
            toggleProgressDialog(false);
            if (tryFallback) {
                Log.w(TAG, "Failed to playback, try fallback");
                toggleProgressDialog(true);
                // The retry rebuilds the content asset with true, where the live-window retry uses
                // false. WHAT_PREPARE_PLAYER then restarts playback.
                setupContentVideo(true);
                mCurrentMoviePlayerAsset = mContentVideoAsset;
                mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
            } else {
                // The media player's extra code becomes the alert's detail code.
                EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12003)
                        .setDetailCode(String.valueOf(extra))
                        .build();
                performErrorAction(alertViewParam);
            }
        }

    };

    /**
     * Loads the variant playlist when the parameter's content type is PLAYLIST; initialize()
     * starts it and returns until the result arrives.
     */
    private final LoaderManager.LoaderCallbacks<PlaylistLoader.Result> mPlayListLoaderCb
            = new LoaderManager.LoaderCallbacks<PlaylistLoader.Result>() {
        @Override
        public Loader<PlaylistLoader.Result> onCreateLoader(int id, Bundle args) {
            Log.enter(TAG, "onCreateLoader", "Loader<PlaylistLoader.Result>");
            // Without arguments the loader is given a null URL.
            String playlistUrl = (args != null) ? args.getString(KEY_PLAYLIST_URL) : null;
            return new PlaylistLoader(mContext, playlistUrl);
        }

        @Override
        public void onLoadFinished(Loader<PlaylistLoader.Result> loader, PlaylistLoader.Result loadResult) {
            Log.enter(TAG, "onLoadFinished", "Loader<PlaylistLoader.Result>");
            // The loader is destroyed on the first result, so the LoaderManager does not deliver
            // the result again.
            getLoaderManager().destroyLoader(LOADER_ID_PLAYLIST_LOADER);
            EmbeddedAlertView.Param alertViewParam;
            // A null result is treated as error Integer.MIN_VALUE, so it shows the generic
            // playlist alert.
            int playlistError = (loadResult != null) ? loadResult.loaderError : Integer.MIN_VALUE;
            // ERROR_UNAUTHORIZED is an auth failure. Every other error code shows 12006 with that
            // code as detail.
            if (playlistError == PlaylistLoader.ERROR_UNAUTHORIZED) {
                handleAuthFailed(true, 12006);
            } else if (playlistError != PlaylistLoader.NO_ERROR) {
                // mMoviePlayerParam is not yet set here, so the error beacon is built from the
                // fragment arguments.
                mContentVideoTracker = setupPlaylistErrorBeacon();
                alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12006)
                        .setDetailCode(String.valueOf(playlistError))
                        .build();
                performErrorAction(alertViewParam);
            } else if (loadResult.playlist == null) {
                mContentVideoTracker = setupPlaylistErrorBeacon();
                alertViewParam = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12006)
                        .setDetailCode(String.valueOf(Integer.MIN_VALUE))
                        .setDetailMessage("Playlist is empty")
                        .build();
                performErrorAction(alertViewParam);
            } else {
                mPlayList = loadResult.playlist;
                // Playback begins at the playlist's first index, not at 0. WHAT_INITIALIZE then starts
                // initialization with that entry's parameters.
                mPlayListIndex = mPlayList.getFirstIndex();
                mMoviePlayerParam = mPlayList.get(mPlayListIndex);
                Log.d(TAG, "WHAT_INITIALIZE");
                mHandler.sendEmptyMessage(WHAT_INITIALIZE);
            }

        }

        @Override
        public void onLoaderReset(Loader<PlaylistLoader.Result> loader) {
            Log.enter(TAG, "onLoaderReset", "");
        }
    };

    /**
     * Result of Widevine rights acquisition started by acquireWvmRights.
     */
    private final WvRightsLoader.Callbacks mWvRightsLoaderCb = new WvRightsLoader.Callbacks() {
        @Override
        public void onLoadCompleted(int loadResult, WvRightsLoader.ErrorCode errorCode) {
            Log.enter(TAG, "WvRightsLoader.Callbacks#onLoadCompleted", "status=" + loadResult);
            EmbeddedAlertView.ParamBuilder alertViewParamBuilder
                    = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback));

            // Rights results map to alert statuses as follows: a failed ticket gives 12001 with its
            // detail code, not found gives 12000, unauthorized is an auth failure (12001), and
            // failed gives 12002 with the error type (0 if none).
            switch (loadResult) {
                case WvRightsLoader.STATUS_TICKET_FAILED:
                    alertViewParamBuilder.setStatus(12001)
                                         .setDetailCode(String.valueOf(ERROR_DETAIL_CODE_FAILED_GET_TICKET))
                                         .setDetailMessage((errorCode != null) ? errorCode.detailMessage : null);
                    break;
                case WvRightsLoader.STATUS_NOTFOUND:
                    alertViewParamBuilder.setStatus(12000)
                                         .setDetailMessage((errorCode != null) ? errorCode.detailMessage : null);
                    break;
                case WvRightsLoader.STATUS_UNAUTHORIZED:
                    handleAuthFailed(true, 12001);
                    return;
                case WvRightsLoader.STATUS_FAILED:
                    alertViewParamBuilder.setStatus(12002)
                                         .setDetailCode(String.valueOf((errorCode != null) ? errorCode.type : 0))
                                         .setDetailMessage((errorCode != null) ? errorCode.detailMessage : null);
                    break;
                // Not started and acquiring need no action.
                case WvRightsLoader.STATUS_NOT_START:
                case WvRightsLoader.STATUS_ACQUIRING:
                    return;
                // Acquired rights start initialization.
                case WvRightsLoader.STATUS_ALREADY_ACQUIRED:
                    mHandler.sendEmptyMessage(WHAT_INITIALIZE);
                    return;
                default:
                    break;
            }

            // Reached by the error cases and by any unlisted status, which shows the alert with
            // only its title.
            performErrorAction(alertViewParamBuilder.build());
        }
    };

    /**
     * Downloads seek preview frames from getSeekPreviewParams; initialize starts it only once per
     * fragment.
     */
    private LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>
            mThumbnailDownloaderCb =
            new LoaderManager.LoaderCallbacks<MovieThumbnailDownloader.Result>() {

                @Override
                public Loader<MovieThumbnailDownloader.Result> onCreateLoader(int i, Bundle bundle) {
                    return new MovieThumbnailDownloader(mContext,
                            mMoviePlayerParam.getSeekPreviewParams());
                }

                @Override
                public void onLoadFinished(Loader<MovieThumbnailDownloader.Result> loader,
                                           MovieThumbnailDownloader.Result result) {
                    // A null result keeps any frames already held.
                    if (result.movieThumbnailData != null) {
                        mMovieThumbnailData = result.movieThumbnailData;
                    }
                }

                @Override
                public void onLoaderReset(Loader<MovieThumbnailDownloader.Result> loader) {

                }
            };

    /**
     * Listener for content players, and for ad players when no ad manager is set; initPlayer gives
     * linear ads the ad manager's listener instead.
     */
    private IPlayerControlListener mPlayerControlEventListener = new PlayerControlListenerHelper()
    {
        @Override
        protected void onStop(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStop", "pos=" + event.msec);
            if (mCurrentMediaTracker != null)
            {
                // While closing the tracker receives stop; otherwise a stop counts as a pause and
                // the overlay web view is told so.
                if (isPlayerClosing())
                {
                    mCurrentMediaTracker.sendStopEvent(event.msec);
                }
                else
                {
                    mCurrentMediaTracker.sendPauseEvent(event.msec);
                    if (mPlayerFragmentCallback != null)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PAUSE_EVENT));
                    }
                }

                // On close, the content tracker is also stopped when another tracker, such as an
                // ad's, is current, provided the content has played once.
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

            // After each seek the chosen rate is applied again and the speed button shown.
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
            // Each playing event from the content calls queryAd, so the ad manager can check for
            // ads during content.
            if (isPlayingContentVideo())
            {
                queryAd();
            }
        }

        @Override
        public void onCompletion(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onCompletion", "");

            // Completion analytics fire only for the content asset, which is compared by identity.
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
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.STOP_EVENT));
                    
                    if(mContentVideoAsset != null)
                    {
						// The stored video size is reset to 0×0 once content ends, which
						// getJSBuilder reports from then on.
						mContentVideoAsset.setVideoSize(new Point(0,0));
                    }
                    
                }
                else
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.AD_STOP_EVENT));
                }

            }

            if (allowBackgroundFunc())
            {
                toggleBackgroundController(false);
            }

            // IMA is told that the content is complete and decides the next step itself; otherwise
            // the player is released here.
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
                    // With no ad URL there is nothing to query, so the next step follows at once.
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
                // The skip is reported before release; the ad manager then chooses what comes
                // next.
                mCurrentMediaTracker.sendSkipEvent(event.msec);
            }
            releasePlayer();

            queryAd();
        }

        @Override
        protected void onStart(IPlayerControlListener.PlayerControlEvent event)
        {
            Log.enter(TAG, "onStart", "");

            if (isPlayingContentVideo() && mMediaAnalytics != null)
            {
                // Play analytics count only the content video.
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
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PLAY_EVENT));
                }
                else
                {
                    // An ad start sends the play event to the overlay web view only when the
                    // position is non-zero.
                    if (mPlayer != null && mPlayer.getCurrentPosition() != 0)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PLAY_EVENT));
                    }
                }
            }

            showMovieController();

            if (allowBackgroundFunc())
            {
                // When started while in the background, the background notification controller is
                // refreshed.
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

            // A timeout of -1 keeps the controller on screen while paused, with no auto-hide.
            showMovieController(-1);

            if (isPlayingContentVideo() && mContentVideoTracker != null)
            {
                mContentVideoTracker.sendPauseEvent(event.msec);
            }

            if (mPlayerFragmentCallback != null)
            {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PAUSE_EVENT));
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
     * Content state for ContentVideoTracker; with no asset it reports -1 for position and duration
     * and true for both live and DVR.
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
     * Each call builds a fresh AdProgress snapshot of the current player, assets and parameters
     * for the ad manager.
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
     * Callbacks from the ad manager; for linear ads the ad manager's player listener plays the
     * role of mPlayerControlEventListener.
     */
    AdEventListener mAdEventListener = new AdEventListener()
    {
		// Separate log tag so ad manager callbacks stand apart from player callbacks.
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
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PLAY_EVENT));
                }
                else
                {
                    if (mPlayer != null && mPlayer.getCurrentPosition() != 0)
                    {
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PLAY_EVENT));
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
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PAUSE_EVENT));
                    }
                }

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
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.STOP_EVENT));

                    if(mContentVideoAsset != null)
                    {
						mContentVideoAsset.setVideoSize(new Point(0,0));
                    }
                }
                else
                {
                    mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.AD_STOP_EVENT));
                }

            }

            // After any completion reported here, the player is released and the ad manager is
            // asked for the next ad or for the content.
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

            // With IMA, the play button is made visible and moved to the top by removing it and
            // adding it back as the last child.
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
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.PAUSE_EVENT));
            }
        }

        @Override
        public void error()
        {
            Log.enter(TAG_AdEventListener, "error", "");

            // An ad error moves on, either to the content or to completion.
            handleNextPlayback();
        }

        @Override
        public void loaded(final Ad ad)
        {
            Log.enter(TAG_AdEventListener, "loaded", "" + ad);
            // An ad arriving while not resumed is dropped; playback continues when the fragment
            // resumes.
            if (isResumed())
            {
                pullAd(ad);
            }
        }

        @Override
        public void pauseContent()
        {
            Log.enter(TAG_AdEventListener, "pauseContent", "");
            // With IMA, content is paused and the controller hidden for the ad break unless the
            // content has already completed.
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
            handleNextPlayback();
        }

        @Override
        public void completionAllAd()
        {
            Log.enter(TAG_AdEventListener, "completionAllAd", "");
            handleNextPlayback();
        }

        @Override
        public void error(int errorType, Exception e)
        {
            Log.enter(TAG_AdEventListener, "error:" + e, "");

            // Only error type 1 is handled: a paused player is resumed, or with no asset loaded
            // one prepare is queued.
            if (errorType == 1)
            {
                if (mPlayer != null && mPlayer.getAsset() != null)
                {
                    // resume the player if it is paused
                    if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED)
                    {
                        mPlayer.start();
                    }
                }
                else
                {
                    // At most one WHAT_PREPARE_PLAYER is queued, so repeated errors do not stack duplicate
                    // requests.
                    if (!mHandler.hasMessages(WHAT_PREPARE_PLAYER))
                    {
                        Log.d(TAG, "WHAT_PREPARE_PLAYER");
                        mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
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

            // No companion container is returned in fullscreen mode or before parameters exist.
            ViewGroup companionContainer = null;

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
                if (!mMoviePlayerParam.isFullscreenMode())
                {
                    // IMA companions are shown only outside fullscreen mode, at the size IMA
                    // reports.
                    mAdControllerManager.showCompanionByIMA(width, height);
                }
            }
        }

        @Override
        public void onTapped()
        {
            if (mMovieControllerView != null)
            {
                // In landscape a tap on the ad toggles the system navigation.
                int orientation = getResources().getConfiguration().orientation;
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
            // The companion start is tracked only when the drawn image is actually shown on
            // screen.
            if (mCompanionAdTracker != null)
            {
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
            // Clicks with no click-through URL are ignored; otherwise they are tracked before the
            // link opens.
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

    /**
     * Cast configuration and start results; afterCastStart runs only while the fragment is
     * attached to an activity.
     */
    private CastManager.CastManagerListener mCastManagerListener = new CastManager.CastManagerListener() {
        @Override
        public void onCastConfigLoaded() {
            Log.enter(TAG, "onCastConfigLoaded");
            startCast();
        }

        @Override
        public void onStartCastResult(int result) {
            Log.enter(TAG, "onStartCastResult", "result=" + result);
            Activity activity = getActivity();
            if (activity != null) {
                afterCastStart(result);
            }
        }
    };

    /**
     * Formats into the shared mFormatBuilder with the default locale.
     */
    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    /**
     * In-stream user metadata: live midrolls go to the ad manager, and cuetones go to the overlay
     * web view.
     */
    private MoviePlayerInterface.MetaDataListener mMetaDataListener
            = new MoviePlayerInterface.MetaDataListener() {

        @Override
        public void onUserDefinedMetaData(Map<String, String> userDefinedMetadata, long position) {
            Log.d(TAG, "onUserDefinedMetaData");
            UserDefinedMetaData metaData = null;
            // A null or empty map, or one without USER_DEFINED_METADATA_KEY, is ignored.
            if (userDefinedMetadata == null || userDefinedMetadata.isEmpty())
                return;
            // Only the USER_DEFINED_METADATA_KEY entry is used; maps without it are ignored.
            if (userDefinedMetadata.containsKey(USER_DEFINED_METADATA_KEY)) {
                metaData = parseUserDefinedMetaData(
                        userDefinedMetadata.get(USER_DEFINED_METADATA_KEY), position);
            } else {
                return;
            }

            if (metaData != null) {
                // for live midroll
                if (metaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.LIVEMIDROLL) {
                    Log.d(TAG, "metaData is live midroll");
                    // Live midrolls are queued only with the non-IMA AdManager, and never when
                    // background playback is allowed.
                    if (!RemoteEnv.isUseIMA()) {
                        if (allowBackgroundFunc()) {
                            Log.d(TAG, "Can not play live midroll in background");
                        } else {
                            AdManager am = (AdManager) mAdManager;
                            am.addLiveAdBreak(metaData);
                        }
                    }
                } else if (metaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.CUETONE) {
                    Log.d(TAG, "metaData is cuetone");
                    if (mPlayerFragmentCallback != null) {
                        // The cuetone JSON is passed to the overlay web view as a CUETONE event.
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.CUETONE).setCuetone(metaData.getCuetoneStr()));
                    }
                }
            }
        }

        // Walks the JSON with JsonReader, reading ad.midroll.offset and ad.midroll.urls; a
        // top-level cuetone key returns at once, with its object text extracted through
        // JSONObject.
        public UserDefinedMetaData parseUserDefinedMetaData(String metaDataStr, long position) {
            Log.enter(TAG, "parseUserDefinedMetaData", "position=" + position);
            if (TextUtils.isEmpty(metaDataStr))
                return null;

            try {
                JsonReader jsonReader = new JsonReader(new StringReader(metaDataStr));
                String name;
                int offset = -1;
                List<String> urls = new ArrayList<>();
                if (jsonReader != null && jsonReader.peek() == JsonToken.BEGIN_OBJECT) {
                    jsonReader.beginObject();
                    while (jsonReader.hasNext()) {
                        name = jsonReader.nextName();
                        if (name.equals("ad")) {
                            jsonReader.beginObject();
                            while (jsonReader.hasNext()) {
                                name = jsonReader.nextName();
                                if (name.equals("midroll")) {
                                    jsonReader.beginObject();
                                    while (jsonReader.hasNext()) {
                                        name = jsonReader.nextName();
                                        if (name.equals("offset")) {
                                            offset = jsonReader.nextInt();
                                        }
                                        if (name.equals("urls")) {
                                            jsonReader.beginArray();
                                            while (jsonReader.hasNext()) {
                                                urls.add(jsonReader.nextString());
                                            }
                                            jsonReader.endArray();
                                        }
                                    }
                                    jsonReader.endObject();
                                }
                            }
                            jsonReader.endObject();
                        } else if (name.equals(OverlayWebViewJSBuilder.CUETONE)) {
                            String cuetoneStr = getSubJsonStr(metaDataStr, OverlayWebViewJSBuilder.CUETONE);
                            Log.d(TAG, "cuetone metaDataStr " + cuetoneStr);
                            if (null == cuetoneStr)
                                return null;
                            // The cuetone object is returned as a string; the midroll fields read
                            // so far are discarded.
                            return new UserDefinedMetaData(cuetoneStr);
                        }
                    }

                    jsonReader.endObject();

                    // A midroll needs an offset and at least one URL; it is placed at position +
                    // offset × 1000, so position 30000 with offset 5 gives 35000 ms.
                    if (offset != -1 && !urls.isEmpty()) {
                        int startPosition = Long.valueOf(position).intValue();
                        Log.d(TAG, "parseUserDefinedMetaData urls:" + urls
                                + " AdPlayPosition:" + (startPosition + offset * 1000));
                        return new UserDefinedMetaData(urls, startPosition + offset * 1000);
                    }
                }
            } catch (Exception e) {
                // Any parse error is logged, and the method returns null, so the metadata is
                // ignored.
                Log.e(TAG, "Failed to parse JSON", e);
            }

            return null;
        }
    };

    /**
     * The player's request to reset speed sets the rate back to 1.0 on the player, the button and,
     * while playing, the tracker.
     */
    private MoviePlayerInterface.ResetPlaybackRateListener mResetPlaybackRateListener
            = new MoviePlayerInterface.ResetPlaybackRateListener() {
        @Override
        public void onResetPlaybackRate() {
            Log.enter(TAG, "onResetPlaybackRate");

            if (null != mPlayer && null != mMovieControllerView) {
                currentPlaybackRate = 1.0f;
                mPlayer.setPlaybackRate(currentPlaybackRate);
                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                mMovieControllerView.toggleSpeedButtonVisibility(true);
                if (null != mContentVideoTracker
                        && mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PLAYING) {
                    mContentVideoTracker.addQueryParam("playbackrate",
                            String.valueOf(currentPlaybackRate));
                    mContentVideoTracker.sendChangePlaybackRateEvent(
                            mContentVideoAsset.getLastPlaybackPosition());
                }
            }
        }
    };

    /**
     * Commands from the background notification service, sent over the local broadcast manager
     * while background playback is allowed.
     */
    private BroadcastReceiver receiverFromBGService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (null == intent || null == intent.getData())
                return;
            Uri uri = intent.getData();
            if (uri.getScheme().equals(BGControllerService.SCHEME_ULIZA_BG_CONTROLLER)) {
                String path = uri.getPath();
                // The path is compared after removing its leading slash; pause and play map onto
                // pausePlayback and playPlayback.
                if (!TextUtils.isEmpty(path) && path.substring(1).equals(BGControllerService.PATH_SERVICE_TO_PLAYER)) {
                    String command = uri.getQueryParameter(BGControllerService.KEY_ACTION);
                    switch (command) {
                        case BGControllerService.ACTION_PAUSE:
                            pausePlayback();
                            break;
                        case BGControllerService.ACTION_PLAY:
                            playPlayback();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * Decides what follows an ad or error: completion when content is finished, switching back to
     * content when something else is current, and nothing when content is already playing.
     */
    private void handleNextPlayback() {
        if (isContentVideoCompleted()) {
            onCompletedContentVideoAndAdvertisement();
        } else if (!isPlayingContentVideo()) {
            releasePlayer();
            // Content becomes current with its tracker restored before WHAT_PREPARE_PLAYER is
            // sent.
            mCurrentMoviePlayerAsset = mContentVideoAsset;
            mCurrentMediaTracker = mContentVideoTracker;
            Log.d(TAG, "WHAT_PREPARE_PLAYER");
            mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
        }
    }

    public MoviePlayerAccessorInterface getVideoAccessor() {
        return mVideoAccessor;
    }

    /**
     * The host must implement ClickThroughHandler or attaching fails; every other interface is
     * optional and left null when absent.
     */
    @Override
    public void onAttach(Context context) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(context);

        if (context instanceof ClickThroughHandler) {
            mClickThroughHandler = (ClickThroughHandler) context;
        } else {
            throw new IllegalStateException(
                    "Activity should implement " + ClickThroughHandler.class.getSimpleName());
        }

        if (context instanceof AdControllerManagerInterface) {
            mAdControllerManager = (AdControllerManagerInterface) context;
        }

        if (context instanceof PlayerFragmentControlInterface) {
            mPlayerFragmentController = (PlayerFragmentControlInterface) context;
        }
        if(context instanceof PlayerFragmentCallback){
            mPlayerFragmentCallback = (PlayerFragmentCallback) context;
        }
        if(context instanceof OverlayWebViewFragmentControlInterface){
            mOverlayWebViewFragmentController = (OverlayWebViewFragmentControlInterface) context;
        }

    }

    /**
     * Builds the handler, detectors and dispatcher, sets up Widevine and Cast, then queues the
     * first initialize.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        mHandler = new MyHandler(this);

        mExternalDisplayDetectHandler = new ExternalDisplayDetectHandler(mContext);
        mExternalDisplayDetectHandler.setListener(mExternalDisplayDetectObserver);

        mMovieGestureHandler = new MovieGestureHandler();
        mMovieGestureHandler.setGestureDetectedListener(mGestureListener);

        mGestureDetector = new GestureDetector(mContext, mMovieGestureHandler);

        mMediaKeyDispatcher = new DefaultMediaKeyDispatcher();

        // Widevine settings are applied only when the application is a WidevineApplication that
        // returns a controller.
        if (getActivity().getApplication() instanceof WidevineApplication) {
            // Obtain the WidevineController.
            mWvCtrl = ((WidevineApplication) getActivity().getApplication()).initialize();
            if (null != mWvCtrl) {
                // Initialize the WidevineController with your settings.
                WidevineSettings.Builder settingBuilder = new WidevineSettings.Builder(mContext);
                WidevineSettings settings = settingBuilder.setMimeType("video/wvm").setDrmServerUri(RemoteEnv.getWvDrmServerUrl()).setPortal(RemoteEnv.getWvPortalKey()).build();
                mWvCtrl.setWidevineSettings(settings);
            }
        }

        // A cast initialize that does not succeed leaves mCastManager null.
        if (CastManager.isCastAvailable(getContext())) {
            mCastManager = CastManager.getInstance();
            int result = mCastManager.initialize(getActivity(), RemoteEnv.getCastAppId());
            // Any unsuccessful result from initialize leaves casting disabled for this fragment,
            // with mCastManager set to null.
            if (result != CastManager.CAST_INIT_RESULT_SUCCESS) {
                mCastManager = null;
            }
        }

        // The first initialize rebuilds all content state.
        mShouldInitialize = true;
        mHandler.sendEmptyMessage(WHAT_INITIALIZE);

        // Registered once on the application context's local broadcast manager, and removed only
        // in onDestroy.
        if (null == controlPlayerReceiver) {
            controlPlayerReceiver = new ControlPlayerReceiver();
            IntentFilter controlPlayerIntentFilter = new IntentFilter();
            controlPlayerIntentFilter.addAction(ACTION_FROM_MAIN_ACTIVITY);
            controlPlayerIntentFilter.addDataScheme(SCHEME_FROM_MAIN_ACTIVITY);
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(controlPlayerReceiver, controlPlayerIntentFilter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);
    }



    /**
     * The central setup step, which may return early at any of several points and be re-queued
     * later.
     */
    private void initialize() {
        Log.enter(TAG, "initialize", "");
        // Removes a queued duplicate so that two triggers do not run setup twice in a row.
        mHandler.removeMessages(WHAT_INITIALIZE);

        toggleProgressDialog(true);

        // Parameters come from the arguments only on the first run; missing or wrong-typed
        // arguments show an alert with retry.
        if (mMoviePlayerParam == null) {
            if (getArguments()==null || getArguments().getParcelable(KEY_MOVIE_PLAYER_PARAM)==null
                    || !(getArguments().getParcelable(KEY_MOVIE_PLAYER_PARAM) instanceof MoviePlayerParam)) {
                // arguments carry no usable MoviePlayerParam
                String detailMsg = "MoviePlayerParam error";
                EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                        .setTitle(getString(R.string.playbackerror_title_fail_playback))
                        .setStatus(12000)
                        .setDetailMessage(detailMsg)
                        .build();
                performErrorAction(param);
                return;
            }
            MoviePlayerParam newParam
                    = getArguments().getParcelable(KEY_MOVIE_PLAYER_PARAM);
            // A playlist is loaded first; the loader callback sets mMoviePlayerParam and sends
            // WHAT_INITIALIZE again.
            if (newParam.getContentType() == MediaType.MediaContentType.PLAYLIST) {
                Bundle args = new Bundle();
                args.putString(KEY_PLAYLIST_URL, newParam.getContentUrl());
                getLoaderManager().restartLoader(LOADER_ID_PLAYLIST_LOADER, args, mPlayListLoaderCb);
                return;
            }
            mMoviePlayerParam = newParam;
        }

        // When a cast session starts, local setup stops here and the cast callbacks take over.
        if (!mCastInitialized) {
            mCastInitialized = true;
            boolean start = initializeCast();
            if(start){
                return;
            }
        }

        // The background service and its receiver are started once, and only if background
        // playback is allowed.
        if (!mBackgroundServiceInitialized && allowBackgroundFunc()) {
            mBackgroundServiceInitialized = true;
            // start background service
            BGControllerService.startBGControllerService(mContext);

            registerBGControllerReceiver();
        }

        String errorMessage = findParamError();
        if (!TextUtils.isEmpty(errorMessage)) {
            EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder()
                    .setTitle(getString(R.string.playbackerror_title_fail_playback))
                    .setStatus(12000)
                    .setDetailMessage(errorMessage)
                    .build();
            // Parameter errors show an alert with a close button only, since a retry would find
            // the same problem.
            performErrorAction(param, false);
            return;
        }

        if(mAdManager == null) {
            initAdManager();
        }
        // Thumbnail loading starts only once; an existing loader is kept.
        if(mMoviePlayerParam.getSeekPreviewParams() != null && getLoaderManager().getLoader(LOADER_ID_THUMBNAIL_LOADER) == null) {
            getLoaderManager().initLoader(LOADER_ID_THUMBNAIL_LOADER, null, mThumbnailDownloaderCb);
        }

        if(!mSubtitleInitialized) {
            mSubtitleInitialized = true;
            initializeSubtitle();
        }
        toggleControllerFitsSystemWindow(getResources().getConfiguration());

        // An external view is opened when its parameters exist, the device is not a TV and the
        // content is not panorama; in landscape the player also goes fullscreen.
        if (!TextUtils.isEmpty(mMoviePlayerParam.getExternalViewStartParams())
                && (UiManagerHelper.getUiMode(mContext) != UiManagerHelper.UiMode.TELEVISION)
                && (mMoviePlayerParam == null || mMoviePlayerParam.getPanoramaParam() == null)) {
            mPlayerFragmentController.showExternalView(mMoviePlayerParam.getExternalViewStartParams());
            mMovieControllerView.toggleFullscreenButtonVisibility(true);
            int currentOrientation = getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Auto enable Landscape Mode on landscape media
                toggleExpandOrCollapse(true);
            }
        } else {
            // always fullscreen
            toggleExpandOrCollapse(true);
            mMovieControllerView.toggleFullscreenButtonVisibility(false);
        }

        if (mShouldInitialize) {
            mShouldInitialize = false;  //avoid to execute other times

            // The old rights loader is reset and the DRM session closed before a new content asset
            // and a forced beacon are built.
            if (mWvRightsLoader!=null) mWvRightsLoader.reset();
            mWvRightsLoader = null;

            if (mMediaDrmSessionManager!=null) mMediaDrmSessionManager.closeSession();

            mMediaDrmSessionManager = null;

            setupContentVideo();
            mContentVideoTracker = setupContentVideoBeacon(true);
        }

        // WVM with rights already acquired goes straight to queryAd; acquisition still running
        // waits for its callback.
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            if (mWvRightsLoader != null) {
                if (mWvRightsLoader.getStatus() == WvRightsLoader.STATUS_ALREADY_ACQUIRED) {
                    // rights already acquired
                    queryAd();
                    return;
                } else if (mWvRightsLoader.getStatus() == WvRightsLoader.STATUS_ACQUIRING) {
                    // acquisition in progress
                    return;
                }
            }

            // Acquisition is posted, so it runs after this message; isNeedAcquireRights throws
            // when no Widevine controller exists.
            if (isNeedAcquireRights()) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        acquireWvmRights();
                    }
                });
            }
        } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.DASH ){
            if (dashDrmLicenseLoader==null) {

                Uri uri=Uri.parse( mMoviePlayerParam.getContentUrl() );
                if (TextUtils.isEmpty(uri.getScheme()) || uri.getScheme().equals("file")) {
                    startLoadMpd(false); // don't need fallback on scheme=file
                } else {
                    headReq = new AsyncHeadRequest(new AsyncHeadRequest.HeadRequestCallbackInterface() {
                        // Remembers a fallback reported during the HEAD request, so the MPD load
                        // uses the fallback URL.
                        boolean isFallbacked = false;

                        @Override
                        public void onError(Exception e, int response) {
                            headReq = null;

                            /* Head request caused some error instead of fallback */

                            if (!mPlayerClosing) {
                                // A HEAD request error shows an alert and rebuilds the content
                                // asset without fallback, unless the player is closing.
                                showAlertHeadRequestError(e, response);
                                setupContentVideo(false);
                                mCurrentMoviePlayerAsset = mContentVideoAsset;
                            }

                        }

                        @Override
                        public void onFallback() {
                            if (!mPlayerClosing) {
                                isFallbacked = true;
                                setupContentVideo(true);
                                mCurrentMoviePlayerAsset = mContentVideoAsset;
                            }
                        }

                        @Override
                        public void onLoadCompleted() {
                            headReq = null;

                            /* Continue playback*/
                            if (!mPlayerClosing) {
                                startLoadMpd(isFallbacked);
                            }
                        }
                    });

                    headReq.execute(mMoviePlayerParam.getContentUrl());
                }
            } else if (dashDrmLicenseLoader.completed()  || dashDrmLicenseLoader.canceled()) {
                //転送中は必要なし
                queryAd();
            }
        } else {
            // Content types with no DRM step go straight to the ad query.
            queryAd();
        }
    }


    /**
     * Besides returning the answer, this sets the controller view's visibility: a linear ad always
     * shows it, and otherwise the control mask decides.
     */
    private boolean isAllowShowingController() {
        boolean isAllowShowController = true;
                // A linear ad always shows the controller; otherwise SHOW_CONTROLLER_DISABLE hides it.
                if(isPlayingLinearAd()) {
            mMovieControllerView.setControllerVisibility(true);
        } else {
            if(mMoviePlayerParam.getPlayerControlMask() == SHOW_CONTROLLER_DISABLE) {
                isAllowShowController = false;
            }else {
                isAllowShowController = true;
            }
            mMovieControllerView.setControllerVisibility(isAllowShowController);
        }

        return isAllowShowController;

    }

    /**
     * A parse failure or exception leaves mSubtitleHandler null, so no subtitles and no button are
     * shown.
     */
    private void initializeSubtitle() {
        Log.enter(TAG, "initializeSubtitle");
        mSubtitleHandler = new SubtitleHandler(getContext());
        try {
            if (!mSubtitleHandler.parseJson(mContext, mMoviePlayerParam.mSubtitleParamsJson)) {
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            mSubtitleHandler = null;
            return;
        }

        // The default language label is set on the button before the languages finish loading.
        String defaultLang = mSubtitleHandler.setDefaultLanguage();
        mMovieControllerView.setSubtitle(defaultLang);

        mSubtitleHandler.loadLangs(new SubtitleHandler.SubtitleStateListener() {
            @Override
            public void onReady(SubtitleLayout layout) {
                Log.enter(TAG, "onReady");
                MoviePlayerFragment.this.mSubtitleView = layout;

                // The subtitle layout is added on top of the surface once the languages are ready.
                mSurfaceContainer.addView(layout);

                //setup subtitle layout for the current orientation
                updateSubtitleView( getResources().getConfiguration().orientation );

                mSubtitleHandler.setMediaClock(new IMediaClock() {
                    @Override
                    public long getCurrentPosition() {
                        // The subtitle clock reads the live player position, or 0 between players.
                        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
                    }
                });
            }

        });
    }

    /**
     * The subtitle button and layout are visible only at the prepared state or later and never
     * during an ad; this relies on the order of the state constants.
     */
    private void updateSubtitleButton() {
        Log.enter(TAG, "updateSubtitleButton");
        if (mSubtitleHandler != null) {
            boolean visible = Boolean.valueOf("true");
            visible &= (mPlayer != null) && (mPlayer.getCurrentState() >= MoviePlayerInterface.STATE_PREPARED);
            visible &= !mVideoAccessor.isPlayingAdvertise();

            mMovieControllerView.toggleSubtitleButtonVisibility(visible);
            if (mSubtitleView != null) {
                mSubtitleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Portrait uses 14 text and no margin; landscape uses 20 and 25 units of margin, multiplied by
     * density, so density 3.0 gives 75 px.
     */
    private void updateSubtitleView(int orientation) {
        Log.enter(TAG, "updateSubtitleView", "orientation=" + orientation);
        if (mSubtitleView != null) {
            int portraitTextSize = 14;
            int portraitMarginSp = 0;
            int landscapeTextSize = 20;
            int landscapeMarginSp = 25;

            int size = portraitTextSize;
            int bottomMarginSp = portraitMarginSp;
            if (orientation== Configuration.ORIENTATION_LANDSCAPE) {
                size = landscapeTextSize;
                bottomMarginSp = landscapeMarginSp;
            }
            mSubtitleView.setSubtitleTextSize(size);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mSubtitleView.getLayoutParams());

            int bottomMarginPx = (int)(bottomMarginSp*getResources().getDisplayMetrics().density);
            lp.setMargins(0,0,0,bottomMarginPx);
            lp.gravity = Gravity.BOTTOM;
            mSubtitleView.setLayoutParams(lp);
        }
    }


    /**
     * The license executor is given the ticket, the server URLs and the stream id; local media
     * must first acquire a ticket.
     */
    private void startLoadMpd( boolean isFallbacked)
    {
        Context context = mContext;
        String userAgent = Util.makeUserAgent( null );
        String url = mMoviePlayerParam.getContentUrl();
        if (isFallbacked) {
            // When a fallback was reported during the HEAD request, the MPD is loaded from the
            // fallback URL.
            url = UriUtils.fallbackURL(url);
        }

        Looper looper = mHandler.getLooper();

        WidevineMediaDrmRequestExecutor.Params wvMediaDrmReqParam = new WidevineMediaDrmRequestExecutor.Params();
        wvMediaDrmReqParam.ticket = mMoviePlayerParam.getSecureToken();
        wvMediaDrmReqParam.licenseServerUrl = RemoteEnv.getWvDrmServerUrl2();
        wvMediaDrmReqParam.ticketApi = RemoteEnv.getTicketApi2();
        wvMediaDrmReqParam.videoId = mMoviePlayerParam.getWidevineStreamId();
        wvMediaDrmReqParam.needTicketAcquisition = mMoviePlayerParam.isLocalMedia();

        DashDrmLicenseLoader.LicenseRequestExecutor licRequestExecutor
                = new WidevineMediaDrmRequestExecutor(mContext,wvMediaDrmReqParam);

        // The loader reports on the handler's looper, through dashDrmLicenseLoaderCb.
        dashDrmLicenseLoader = new DashDrmLicenseLoader(context, userAgent, url, looper,
                licRequestExecutor, dashDrmLicenseLoaderCb);
        dashDrmLicenseLoader.startAcquire();
    }

    /**
     * Fits system windows only in landscape; portrait also clears any inset padding applied
     * earlier.
     */
    private void toggleControllerFitsSystemWindow(Configuration config){
        if(mMovieControllerView != null) {
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mMovieControllerView.setFitsSystemWindows(true);
            } else{
                mMovieControllerView.setFitsSystemWindows(false);
                mMovieControllerView.setPadding(0, 0, 0, 0);
                mMovieControllerView.invalidate();
            }
        }
    }

    /**
     * Builds the layer stack from bottom to top: surface container, black overlay, touch
     * interceptor, controller background, controller; the alert lives inside the controller.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "");

        FrameLayout frameMoviePlayerFragment = new FrameLayout(mContext);
        frameMoviePlayerFragment.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mSurfaceContainer = new MovieSurfaceContainer(mContext, null);
        mSurfaceView = new SurfaceView(mContext, null);
        if (Build.VERSION.SDK_INT >= 17) {
            // On API 17 and above the surface is marked secure, which the platform uses to keep it
            // out of screenshots and non-secure displays.
            mSurfaceView.setSecure(true);
        }
        mSurfaceContainer.addView(mSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSurfaceOverlayView = new View(mContext, null);
        mSurfaceOverlayView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams surfaceOverlayViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceOverlayViewParam.gravity = Gravity.CENTER;


        frameMoviePlayerFragment.addView(mSurfaceContainer);
        frameMoviePlayerFragment.addView(mSurfaceOverlayView, surfaceOverlayViewParam);

        View interceptTouchView = new View(mContext);
        interceptTouchView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.enter(TAG, "onTouch", "");
                // Returning false passes the touch on to lower views; for panorama this happens
                // while the controller is hidden, so touches reach the VR view.
                return mGestureDetector != null && (!isPanorama() || isMovieControllerVisible()) && mGestureDetector.onTouchEvent(event);
            }
        });
        frameMoviePlayerFragment.addView(interceptTouchView, surfaceOverlayViewParam);


        View background = new View(mContext);
        // Controller background, hidden until the controller view shows it through setOverlay.
        background.setBackground(getResources().getDrawable(R.drawable.background_movie_controller));
        background.setVisibility(View.INVISIBLE);
        frameMoviePlayerFragment.addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


        // The controller is reset at creation; initialize later sets its fullscreen and subtitle
        // state.
        mMovieControllerView = new MovieControllerView(mContext);
        mMovieControllerView.initView();
        mMovieControllerView.reset();
        mMovieControllerView.setListener(mMovieControllerViewListener);
        mMovieControllerView.setOverlay(background);
        FrameLayout.LayoutParams movieControllerViewParam = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        frameMoviePlayerFragment.addView(mMovieControllerView, movieControllerViewParam);

        mAlertView = new EmbeddedAlertView(mContext);
        mMovieControllerView.addView(mAlertView);
        mAlertView.setListener(mAlertViewListener);

        return frameMoviePlayerFragment;
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();

        // The holder callback is added at each start, which keeps mSurfaceHolder current for
        // prepare.
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCb);

        registerReceiver();

        //add orientation reset handler
        mOrientationResetHandler = new OrientationResetHandler(mContext);
        // A new orientation reset handler is made at each start and disabled in onPause.
        mOrientationResetHandler.setActivity(getActivity());

    }

    /**
     * Used when a display is detected: playback is released and an alert with status 12007 is
     * shown only when policy forbids the display.
     */
    private void stopPlaybackIfExternalDisplayConnected(){
        if(isViolateExternalDisplayConnectivityPolicy()) {
            releasePlayer();
            showAlertStoppedPlaybackExternalDisplayDetected();
        }
    }

    /**
     * The cardboard button needs at least one accelerometer and one gyroscope.
     */
    private boolean havingSensorRequiredInPanorama()
    {
        if (mContext == null) return false;
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if ((sm == null)
                || (sm.getSensorList(Sensor.TYPE_ACCELEROMETER) == null)
                || (sm.getSensorList(Sensor.TYPE_GYROSCOPE) == null)) {
            return false;
        }
        List<Sensor> accelerometers = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
        List<Sensor> gyroscopes = sm.getSensorList(Sensor.TYPE_GYROSCOPE);
        Log.d(TAG, "accelerometer=" + accelerometers.size() + " gyroscope=" + gyroscopes.size());
        if ((accelerometers.size() == 0) || (gyroscopes.size() == 0)) {
            return false;
        }

        return true;
    }


    /**
     * Panorama means the current asset has panorama parameters and the device is on API 19 or
     * above.
     */
    private boolean isPanorama()
    {
            return (mCurrentMoviePlayerAsset != null)
                    && (Build.VERSION.SDK_INT>=19 )
                    && mCurrentMoviePlayerAsset.getPanoramaParam() != null;
    }


    /**
     * Chooses the player for the current asset, wires the listeners and starts preparing;
     * exceptions go to _preparePlayer, which handles them.
     */
    private void initPlayer() throws Exception {
        Log.enter(TAG, "initPlayer", "");

        MediaType.MediaContentType contentType = mCurrentMoviePlayerAsset.getContentType();

        // Panorama other than a linear ad plays in the VR view, for HLS and MP4 only; any other
        // type throws.
        if ( isPanorama() && (Build.VERSION.SDK_INT>=19) && !isPlayingLinearAd() ) {
            if (mVrVideoView == null) {
                mVrVideoView = new VrVideoView(mContext);

                mVrVideoView.setFullscreenButtonEnabled(false);
                mVrVideoView.setStereoModeButtonEnabled(false);
                mVrVideoView.setInfoButtonEnabled(false);
                mVrVideoView.setTransitionViewEnabled(false);

                mSurfaceContainer.addView(mVrVideoView, 0, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            if (contentType == MediaType.MediaContentType.HLS || contentType == MediaType.MediaContentType.MP4) {
                mPlayer = new VRPlayer(mContext, mCurrentMoviePlayerAsset, mVrVideoView, vrPlayerListener);
            } else {
                throw new IllegalStateException("VR not supported " + contentType.name());
            }

            // The normal surface is hidden so only the VR view renders.
            mSurfaceView.setVisibility(View.INVISIBLE);
            mVrVideoView.setVisibility(View.VISIBLE);
        } else if(contentType == MediaType.MediaContentType.WIDEVINE_WVM ) {
            mPlayer = new WidevineWvmMoviePlayer(mContext, mCurrentMoviePlayerAsset);
        } else if(contentType == MediaType.MediaContentType.HLS ) {
            // HLS, DASH and the remaining types use the ExoPlayer-based player; DASH also gets the
            // DRM session and needs API 19.
            if(Build.VERSION.SDK_INT >= 16) {
                mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
            } else {
                mPlayer = new HlsMoviePlayer(mContext, mCurrentMoviePlayerAsset);
            }
        } else if(contentType == MediaType.MediaContentType.DASH ){
            if(Build.VERSION.SDK_INT >= 19) {
                mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset, mMediaDrmSessionManager);
            } else {
                throw new IllegalStateException("DASH not supported on device(Version<19)");
            }
        } else {
            if(Build.VERSION.SDK_INT >= 16) {
                mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
            } else {
                mPlayer = new MoviePlayer(mContext, mCurrentMoviePlayerAsset);
            }
        }
        mPlayer.setPlayerStateListener(mPlayerStateChangedListener);
        // A linear ad with an ad manager reports control events to that manager; everything else
        // reports to this fragment.
        if(isPlayingLinearAd() && mAdManager != null) {
            mPlayer.setPlayerControlListener(mAdManager.getPlayerEventListener());
        }else {
            mPlayer.setPlayerControlListener(mPlayerControlEventListener);
        }

        mPlayer.setErrorListener(mMoviePlayerErrorListener);
        mPlayer.setSurfaceHolder(mSurfaceHolder);
        mPlayer.setMetaDataListener(mMetaDataListener);
        mPlayer.setResetPlaybackRateListener(mResetPlaybackRateListener);

        mPlayer.prepare();

        // The rate is applied right after prepare; an unset rate of -1 becomes 1.0.
        if (isPlaybackRateAvailableByIntentParams()) {
            if (currentPlaybackRate == -1.0f) {
                currentPlaybackRate = 1.0f;
            }
            mPlayer.setPlaybackRate(currentPlaybackRate);
        }

        Log.d(TAG, "setVideoURI: " + mCurrentMoviePlayerAsset.getPath());

        // The current tracker is bound to the new player, so events carry its positions.
        if (mCurrentMediaTracker != null){
            mCurrentMediaTracker.setMoviePlayer(mPlayer);
        }

        if ( mMovieControllerView!=null ) mMovieControllerView.setIsPanorama(isPanorama());

    }

  /**
   * Refreshes the background notification after a locale change, whose strings may have changed,
   * while playing in the background.
   */
  protected class LocaleChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      Log.enter(TAG, "onReceive", "");
      if (mPlayer != null && allowBackgroundFunc() && isInBackground()) {
        toggleBackgroundController(true);
      }
    }
  }

  /**
   * Cancels pending key seeks, releases the player and audio focus, resets the controller and
   * shows it; callers rely on mPlayer being null afterwards.
   */
  private void releasePlayer() {
    if (mMediaKeyDispatcher != null) {
      mMediaKeyDispatcher.cancelPendingSeek();
    }
    if (mPlayer != null) {
      mPlayer.release();
      mPlayer = null;
    }
    if (mMovieControllerView != null) {
      mMovieControllerView.reset();
    }

    if (mAudioFocusHelper != null) {
      mAudioFocusHelper.setAudioFocusChangeListener(null);
      mAudioFocusHelper.releaseAudioFocus();
      mAudioFocusHelper = null;
    }

    // Showing the controller here hides its play button, since mPlayer is now null.
    showMovieController();
  }

  private void showAlertStoppedPlaybackExternalDisplayDetected() {
    if (allowBackgroundFunc()) {
      toggleBackgroundController(false);
    }
    EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
        .setTitle(getString(R.string.playbackerror_title_fail_playback))
        .setStatus(12007)
        .setDetailMessage(
            getString(R.string.playbackerror_desc_not_allowed_external_display))
        .build();
    performErrorAction(alertViewParam);
  }

  /**
   * HDMI and Wi-Fi display each violate policy when their own output is disallowed; an unknown
   * display violates it when either output is disallowed.
   */
  private boolean isViolateExternalDisplayConnectivityPolicy() {

    boolean result = false;

    if (mExternalDisplayDetectHandler != null) {

      if (mExternalDisplayDetectHandler.isHdmiConnected() && !RemoteEnv.isAllowScreenMirroringHdmi()) {

        // HDMI接続あり且つHDMI出力許可されていない → StoppedPlayback
        Log.v(TAG, "HDMI Connection detected, stopped playback");
        result = true;

      } else if (mExternalDisplayDetectHandler.isWfdConnected() && !RemoteEnv.isAllowScreenMirroringMiracast()) {

        // Miracast接続あり且つMiracast出力許可されていない → StoppedPlayback
        Log.v(TAG, "WFD Connection detected, stopped playback");
        result = true;

      } else if (mExternalDisplayDetectHandler.isUnknownConnected()
          && (!RemoteEnv.isAllowScreenMirroringMiracast() || !RemoteEnv.isAllowScreenMirroringHdmi())) {

        // 未知の外部ディスプレイ接続あり且つ、（Miracast出力または、HDMI出力が許可されていない）
        // → StoppedPlayback
        Log.v(TAG, "Unknown Device detected, stopped playback");
        result = true;
      }
    }

    return result;
  }

  @Override
  public void onResume() {
    // Besides the start check, a return from background playback reattaches the surface, and IMA
    // resumes.
    Log.enter(TAG, "onResume", "");
    super.onResume();

    // A finishing activity is left alone.
    if (getActivity().isFinishing()) {
      return;
    }
    // Queue WHAT_INITIALIZE only when no player exists, no replay is awaited, no initialize, prepare
    // or close message is already pending, and the player is not closing. This keeps a second start request from
    // being queued on top of one already in flight.
    if (mPlayer == null && !mWaitingReplay && !mHandler.hasMessages(WHAT_INITIALIZE)
        && !mHandler.hasMessages(WHAT_PREPARE_PLAYER)
        && !mHandler.hasMessages(WHAT_CLOSE_PLAYER)
        && !isPlayerClosing()) {
      mHandler.sendEmptyMessage(WHAT_INITIALIZE);
    }
    // Returning from background playback hides the notification controller and gives the player
    // the surface again.
    if (mPlayer != null && allowBackgroundFunc()) {
      toggleBackgroundController(false);
      mPlayer.setSurfaceHolder(mSurfaceHolder);
      showMovieController();
    }

    if (mSubtitleHandler != null) {
      mSubtitleHandler.startWhenReady();
    }
    if (mAdManager != null && mAdManager.isIMA()) {
      mAdManager.resume();
    }

  }

  /**
   * Clearing auto-play makes any prepare that finishes in the background leave the player paused.
   */
  @Override
  public void onPause() {
    Log.enter(TAG, "onPause", "");
    super.onPause();

    mShouldAutoPlay = false;
    // Analytics record whether the app closed or went to background; the background case is
    // skipped when background playback continues.
    if (mMediaAnalytics != null) {
      if (getActivity().isFinishing()) {
        mMediaAnalytics.handleStopByApplicationClosed();
      } else if (!allowBackgroundFunc()) {
        mMediaAnalytics.handleStopByApplicationEnteredBackground();
      }
    }
    // Without background playback the player is released; with it, the notification controller is
    // shown and the surface detached.
    if (mPlayer != null && !allowBackgroundFunc()) {
      releasePlayer();
    }
    // Bg再生の場合のみ
    if (mPlayer != null && allowBackgroundFunc()) {
      toggleBackgroundController(true);
      mPlayer.setSurfaceHolder(null);
    }
    if (mSubtitleHandler != null) {
      mSubtitleHandler.pause();
    }
    if (mOrientationResetHandler != null) {
      mOrientationResetHandler.disable();
    }

    if (mAdManager != null && mAdManager.isIMA()) {
      mAdManager.pause();
    }
  }

  /**
   * All pending messages are dropped; receivers stay registered when background playback is
   * allowed and are removed in onDestroy.
   */
  @Override
  public void onStop() {
    Log.enter(TAG, "onStop", "");
    super.onStop();
    mHandler.removeCallbacksAndMessages(null);
    if (!allowBackgroundFunc()) {
      unRegisterReceiver();

    }
  }

  @Override
  public void onDestroyView() {
    Log.enter(TAG, "onDestroyView", "");
    super.onDestroyView();
  }

  /**
   * Releases every owned resource in turn; the handler is cleared after the loaders, so posted
   * work cannot run later.
   */
  @Override
  public void onDestroy() {
    Log.enter(TAG, "onDestroy", "");
    super.onDestroy();

    if (mPlayer != null) {
      releasePlayer();
    }
    mCurrentMoviePlayerAsset = null;
    mContentVideoAsset = null;
    if (mMovieThumbnailData != null) {
      mMovieThumbnailData.release();
      mMovieThumbnailData = null;
    }
    mMediaAnalytics = null;
    if (mOrientationResetHandler != null) {
      mOrientationResetHandler.release();
      mOrientationResetHandler = null;
    }

    if (mWvRightsLoader != null) {
      mWvRightsLoader.reset();
      mWvRightsLoader = null;
    }

    try {
      if (mWvCtrl != null) {
        mWvCtrl.setListener(null);
        mWvCtrl.release();
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to release due to unknown exception", e);
      if (BuildConfig.DEBUG) {
        // Debug builds rethrow a failure to release the Widevine controller; release builds only
        // log it.
        throw new RuntimeException("Unexpected state");
      }
    }

    if (mCastManager != null) {
      mCastManager.setCastManagerListener(null);
      mCastManager = null;
    }
    if (dashDrmLicenseLoader != null) {
      dashDrmLicenseLoader.quit();
      dashDrmLicenseLoader = null;
    }
    if (mSubtitleHandler != null) {
      mSubtitleHandler.release();
      mSubtitleHandler = null;
    }

    if (mAdManager != null) {
      if (mAdManager.isIMA()) {
        mAdManager.stopContent();
      }
      mAdManager = null;
    }

    if(mVrVideoView != null) {
      mVrVideoView.setEventListener(null);
      mVrVideoView.pauseRendering();
      mVrVideoView.shutdown();
      mVrVideoView = null;
    }

    if (mHandler != null) {
      mHandler.removeCallbacksAndMessages(null);
      mHandler = null;
    }

    if (mAudioFocusHelper != null) {
      mAudioFocusHelper.setAudioFocusChangeListener(null);
      mAudioFocusHelper.releaseAudioFocus();
      mAudioFocusHelper = null;
    }
    if (allowBackgroundFunc()) {
      unRegisterReceiver();
      unregisterBGControllerReceiver();
    }
    mExternalDisplayDetectHandler = null;
    if (controlPlayerReceiver != null) {
      try {
        LocalBroadcastManager.getInstance(getActivity().getApplicationContext())
            .unregisterReceiver(controlPlayerReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      controlPlayerReceiver = null;
    }
  }

  /**
   * Marks the player as closing, so late callbacks see isPlayerClosing true.
   */
  @Override
  public void onDetach() {
    Log.enter(TAG, "onDetach", "");
    super.onDetach();
    mPlayerClosing = true;
  }

  /**
   * Any state but playing or paused, or no player, returns false.
   */
  public boolean isPlayInPlayingOrPauseState() {
    if (mPlayer != null) {
      int state = mPlayer.getCurrentState();
      return (state == MoviePlayerInterface.STATE_PLAYING
          || state == MoviePlayerInterface.STATE_PAUSED);
    }
    return false;
  }

  /**
   * <p>
   * メディアプレイヤー関連のBroadcastReceiverの登録処理を行います。
   * </p>
   */
  private void registerReceiver() {
    // Each receiver is registered once and reused; display monitoring starts at every call.
    Log.enter(TAG, "registerReceiver");
    if (mContext != null) {
      if (mTrackingFailedReceiver == null) {
        mTrackingFailedReceiver = new TrackingFailedReceiver();
        mContext.registerReceiver(mTrackingFailedReceiver,
            new IntentFilter(ContentVideoTracker.ACTION_TRACKING_EVENT_SEND_FAILED));
      }
      if (mCallStateReceiver == null) {
        mCallStateReceiver = new CallStateReceiver();
        mContext.registerReceiver(mCallStateReceiver, new IntentFilter("android.intent.action.PHONE_STATE"));
      }
      if (mLocaleReceiver == null) {
        mLocaleReceiver = new LocaleChangeReceiver();
        mContext.registerReceiver(mLocaleReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
      }
      mExternalDisplayDetectHandler.startMonitoring();
    }
  }

  /**
   * <p>
   * メディアプレイヤー関連のBroadcastReceiverの開放処理を行います。
   * </p>
   */
  private void unRegisterReceiver() {
    // Each unregister tolerates an IllegalArgumentException for a receiver that is no longer
    // registered.
    Log.enter(TAG, "unRegisterReceiver");
    if (mTrackingFailedReceiver != null) {
      try {
        mContext.unregisterReceiver(mTrackingFailedReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      mTrackingFailedReceiver = null;
    }
    if (mCallStateReceiver != null) {
      try {
        mContext.unregisterReceiver(mCallStateReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      mCallStateReceiver = null;
    }
    if (mLocaleReceiver != null) {
      try {
        mContext.unregisterReceiver(mLocaleReceiver);
      } catch (IllegalArgumentException ex) {
        Log.e(TAG, ex.getMessage());
      }
      mLocaleReceiver = null;
    }
    if (mExternalDisplayDetectHandler != null) {
      mExternalDisplayDetectHandler.stopMonitoring();
    }
  }

  /**
   * Registers only when background playback is allowed, for the same action and scheme that
   * receiverFromBGService checks.
   */
  private void registerBGControllerReceiver() {
    Log.enter(TAG, "registerBGControllerReceiver");
    if (allowBackgroundFunc()) {
      IntentFilter filter = new IntentFilter();
      filter.addAction(BGControllerService.ACTION_CONTROL_PLAYER);
      filter.addDataScheme(BGControllerService.SCHEME_ULIZA_BG_CONTROLLER);
      LocalBroadcastManager.getInstance(mContext.getApplicationContext())
          .registerReceiver(receiverFromBGService, filter);
    }
  }

  /**
   * Also hides the notification controller and stops the service; the receiver field is nulled, so
   * it is unregistered once.
   */
  private void unregisterBGControllerReceiver() {
    Log.enter(TAG, "unregisterBGControllerReceiver");
    if (allowBackgroundFunc()) {
      toggleBackgroundController(false);
      if (receiverFromBGService != null) {
        try {
          LocalBroadcastManager.getInstance(getActivity().getApplicationContext()).unregisterReceiver
              (receiverFromBGService);
        } catch (IllegalArgumentException ex) {
          Log.d(TAG, ex.getMessage());
        }
        receiverFromBGService = null;
      }
      BGControllerService.finishBGControllerService(mContext);
    }
  }

  /**
   * Skips only when the current asset allows it at the player's position, then sends the skip
   * event to the overlay web view.
   */
  private void skipCurrentMedia() {
    Log.d(TAG, "Enter skipCurrentMedia");
    if (mCurrentMoviePlayerAsset != null) {
      if (mPlayer != null) {
        if (mCurrentMoviePlayerAsset.canSkip(mPlayer)) {
          mPlayer.skip();
          // スキップのコールバック呼び出し
          if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(this.getJSBuilder(OverlayWebViewJSBuilder.SKIP_EVENT));
          }
        }
      }
    }
  }

  /**
   * Double-tap zoom needs enlargement allowed for the playing kind, fullscreen, portrait, a
   * horizontal video and no seek in progress.
   */
  private void togglePlayerPortraitExpand(final MotionEvent e) {
    Log.enter(TAG, "togglePlayerPortraitExpand", "");
    if ((isPlayingContentVideo() && !RemoteEnv.isAvailableEnlargementFunc())
        || (isPlayingAdvertisement() && !RemoteEnv.isAvailableEnlargementFuncAdvertisement())) {
      return;
    }

    if (mPlayerFragmentController != null && !mPlayerFragmentController.isPlayerFullscreenMode()) {
      return;
    }

    if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
      return;
    }
    if (!mHorizontalVideo) {
      return;
    }
    if (mPlayer.isSeeking()) {
      return;
    }
    mLastPortraitExpandMode = !mLastPortraitExpandMode;
    if (mLastPortraitExpandMode) {
      Log.d(TAG, "makePlayerPortraitExpand");
      makePlayerPortraitExpand(e);
    } else {
      Log.d(TAG, "resetPlayerPortraitExpand");
      resetPlayerPortraitExpand();
    }
  }

  /**
   * Scales the container to window height and keeps the tap near centre; 1080×1920 window, 608 px
   * container height: scale ≈3.158, width ≈3410, tap x 540 gives -1165 then +1165 ≈ 0.
   */
  private void makePlayerPortraitExpand(final MotionEvent e) {
    if (mSurfaceContainer.getWidth() == 0 || mSurfaceContainer.getHeight() == 0) {
      return;
    }
    final View v = getView();
    if (v != null) {
      int windowWidth = v.getWidth();
      int windowHeight = v.getHeight();
      int containerWidth = mSurfaceContainer.getWidth();
      int containerHeight = mSurfaceContainer.getHeight();
      // A container that already fills the window height is not zoomed.
      if (containerHeight == windowHeight) {
        return;
      }
      double scale = ((double) windowHeight / (double) containerHeight);
      double expandedVideoWidth = (double) containerWidth * scale;

      // keep the touched point near the center, without exposing edges beyond the window
      double x = ((double) windowWidth / 2.0) - ((double) e.getX() * scale);
      // Clamped so no edge of the scaled video shows inside the window.
      if (x > 0) {
        x = 0;
      } else if (x + expandedVideoWidth < windowWidth) {
        x = windowWidth - expandedVideoWidth;
      }
      x = x + (0.5 * (expandedVideoWidth - windowWidth));

      setViewRect(mSurfaceContainer, (int) expandedVideoWidth, windowHeight);
      setViewMargin(mSurfaceContainer, (int) x, 0, 0, 0);
    }

  }

  /**
   * Restores the container to fill its parent with no margin; it is called after prepare, ads and
   * rotation to landscape.
   */
  private void resetPlayerPortraitExpand() {
    mLastPortraitExpandMode = false;
    setViewRect(mSurfaceContainer, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    setViewMargin(mSurfaceContainer, 0, 0, 0, 0);
  }

  private void setViewRect(View view, int width, int height) {
    ViewGroup.LayoutParams lp = view.getLayoutParams();
    lp.width = width;
    lp.height = height;
    view.setLayoutParams(lp);
  }

  /**
   * The container's layout params must be MarginLayoutParams, which FrameLayout children have.
   */
  private void setViewMargin(View view, int left, int top, int right, int bottom) {
    ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
    mlp.setMargins(left, top, right, bottom);
    view.setLayoutParams(mlp);
  }

  /**
   * Only source errors are inspected; the cause chain is searched for BehindLiveWindowException.
   */
  private boolean isBehindLiveWindow(ExoPlaybackException element) {
    if (element.type != ExoPlaybackException.TYPE_SOURCE) {
      return false;
    }
    Throwable cause = element.getSourceException();
    while (cause != null) {
      if (cause instanceof BehindLiveWindowException) {
        return true;
      }
      cause = cause.getCause();
    }
    return false;
  }

  /**
   * Showing the spinner hides the replay button; hiding it re-runs _showMovieController so the
   * play buttons come back.
   */
  private void toggleProgressDialog(boolean visible) {
    Log.enter(TAG, "toggleProgressDialog", "visible=" + visible);
    if (mMovieControllerView != null) {
      if (visible) {
        mMovieControllerView.toggleReplayButtonVisibility(false);
      }
      mMovieControllerView.toggleProgressVisibility(visible);
      if (!visible && isMovieControllerVisible()) {
        // display playback controller again
        _showMovieController();
      }
    }
  }

  protected void closePlayer() {
    Log.enter(TAG, "stopPlaybackWithUserOperation", "");
    // The flag is set before release, so stop callbacks fired during release count as closing
    // rather than pause.
    mPlayerClosing = true;
    releasePlayer();
    if (getActivity() != null) {
      getActivity().setResult(MovieActivity.ACTIVITY_RESULT_STOP_BY_USER);
      getActivity().finish();
    }
  }

  /**
   * Orientation changes go through the handler.
   */
  protected void toggleFullscreen() {
    Log.d(TAG, "WHAT_TOGGLE_SCREEN_ORIENTATION");
    mHandler.sendEmptyMessage(WHAT_TOGGLE_SCREEN_ORIENTATION);
  }

  /**
   * False when the container is not measured, or when the video is portrait and the display is
   * wider than it; 1080×1920 video on a 1920×1080 display gives false.
   */
  protected boolean isHorizontalVideo() {
    DisplayMetrics dm = getResources().getDisplayMetrics();
    double displayAspectRatio = (double) dm.widthPixels / (double) dm.heightPixels;
    double videoAspectRatio =
        (double) mSurfaceContainer.mVideoWidth / (double) mSurfaceContainer.mVideoHeight;
    return (mSurfaceContainer.getHeight() != 0
        && mSurfaceContainer.getWidth() != 0
        && !(mSurfaceContainer.mVideoHeight > mSurfaceContainer.mVideoWidth
        && displayAspectRatio > videoAspectRatio));
  }

  /**
   * Called from onPrepared for each asset; it resets the controller and sets title, skip, seek,
   * speed, cardboard, cast and subtitle for that asset.
   */
  private void setupViewController(MoviePlayerAsset asset) {
    Log.enter(TAG, "setupViewController", "");
    mMovieControllerView.reset();
    mMovieControllerView.setTitle(asset.getTitle());
    // WebPageButton
    mMovieControllerView.toggleWebPageButtonVisibility(!TextUtils.isEmpty(asset.getWebPageUrl()));
    mMovieControllerView.setSeekBarColor(isPlayingLinearAd());
    mMovieControllerView.enableRemainingTimeView(isPlayingLinearAd());
    // Skip広告
    if (asset.getSkippablePosition() < 0) {
      mMovieControllerView.enableSkipButton(false);
    } else {
      mMovieControllerView.enableSkipButton(true);
    }
    // control availability of seek
    if (asset.isAllowSeekForward() && asset.isAllowSeekRewind()) {
      mMovieControllerView.enableSeekBar(true);
    }
    mMovieControllerView.toggleSpeedButtonVisibility(false);
    // Intent rates show the speed button except for live; otherwise a speed playlist shows the
    // current variant's speed.
    if (isPlaybackRateAvailableByIntentParams()) {
      if (!mPlayer.isLive()) {
        mMovieControllerView.toggleSpeedButtonVisibility(true);
        mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
      }
    } else if (isPlaybackRateAvailableByPlayList()) {
      mMovieControllerView.toggleSpeedButtonVisibility(true);
      mMovieControllerView.setSpeedButtonValue(mMoviePlayerParam.getSpeed());
    }

    if (isPanorama()) {
      boolean haveSensor = havingSensorRequiredInPanorama();
      Log.d(TAG, "haveSensor=" + haveSensor);
      mMovieControllerView.toggleCardBoardViewButtonVisibility(haveSensor);
    } else {
      mMovieControllerView.toggleCardBoardViewButtonVisibility(false);
    }
    updateCastButton();
    updateSubtitleButton();
    updateTitleStyle(getResources().getConfiguration().orientation);
  }

  /**
   * Needs a player, parameters with a rate list, a non-ad asset and a player that supports rate
   * changes.
   */
  private boolean isPlaybackRateAvailableByIntentParams() {
    return (mVideoAccessor != null &&
        mPlayer != null &&
        mMoviePlayerParam != null &&
        !mVideoAccessor.isPlayingAdvertise() &&
        mPlayer.isPlaybackRateAvailable() &&
        mMoviePlayerParam.getPlaybackRates() != null);
  }

  /**
   * Needs a speed playlist with more than one entry.
   */
  private boolean isPlaybackRateAvailableByPlayList() {
    return (mPlayList != null && mPlayList.isPlaybackrateList() && mPlayList.size() > 1);
  }

  public void preparePlayer() {
    Log.enter(TAG, "preparePlayer", "");
    // Drops a queued prepare so the connection test is not started twice.
    mHandler.removeMessages(WHAT_PREPARE_PLAYER);
    testConnection();
  }

    /**
     * Local files and WVM prepare at once; any other URL is checked with a HEAD request first, and
     * none starts while one is pending.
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
                    // A fallback always rebuilds and selects the content asset, whatever was
                    // current before.
                    if (!mPlayerClosing) {
                        setupContentVideo(true);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                    }
                }

                @Override
                public void onError(Exception e, int statusCode) {
                    headReq = null;
                    if (!mPlayerClosing) {
                        showAlertHeadRequestError(e, statusCode);
                        setupContentVideo(false);
                        mCurrentMoviePlayerAsset = mContentVideoAsset;
                    }
                }

                @Override
                public void onLoadCompleted() {
                    // A completed check prepares unless the player is closing; headReq is cleared
                    // either way.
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

    /**
     * The detail comes from ExoPlayerErrorStatus for an exception, or from an
     * InvalidResponseCodeException made from the status code.
     */
    private void showAlertHeadRequestError(Exception e, int statusCode) {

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
                .setDetailCode(String.valueOf(ERROR_DETAIL_CODE_FAILED_HEAD_REQUEST))
                .setDetailMessage(msg)
                .build();
        performErrorAction(alertViewParam);
    }

    /**
     * Guards come in order: focus and resume, alert, display policy, asset, ongoing playback; then
     * the player is built, and analytics start for content.
     */
    private void _preparePlayer() {
        Log.enter(TAG, "_preparePlayer", "");
        // Drops any pending prepare retry so repeated calls cannot stack delayed prepares.
        mHandler.removeMessages(WHAT_PREPARE_PLAYER);
        mPlayerFragmentCallback.onPrepare();
        if (getActivity().isFinishing() || !isResumed()) {
            Log.d(TAG, "Cancel preparePlayer since activity will finish or fragment is not in resume state");
            return;
        }

        if (!isActive()) {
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

            // Without window focus or a surface the prepare is retried every second; panorama
            // needs no surface and goes ahead.
            if (!getActivity().hasWindowFocus() || mSurfaceHolder == null) {
                if (isPanorama()) { // no need surface.
                } else {

                    String message = "Retry prepare: ";
                    if (!getActivity().hasWindowFocus()) {
                        message += "Lost Window Focus";
                    } else {
                        message += "Surface Holder not available";
                    }
                    Log.d(TAG, message);

                    // retry WHAT_PREPARE_PLAYER after a second
                    Log.d(TAG, "WHAT_PREPARE_PLAYER"); mHandler.sendEmptyMessageDelayed(WHAT_PREPARE_PLAYER, PERIOD_RETRY_PREPARE_MEDIAPLAYER);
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
            Log.d(TAG, "WHAT_PREPARE_PLAYER"); mHandler.sendEmptyMessageDelayed(WHAT_PREPARE_PLAYER, PERIOD_RETRY_PREPARE_MEDIAPLAYER);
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
            // On any error path, including the retry, the half-built player is released.
            if (hasError) {
                // Kill Player
                releasePlayer();
            }
        }

        // Analytics start only for the content asset when not panorama and background playback is
        // off, and are built only once for remote, non-playlist media with a configuration.
        if (!hasError && mCurrentMoviePlayerAsset == mContentVideoAsset) {
            if (! isPanorama() && !RemoteEnv.enableBackgroundPlayback()) {
                if (mMediaAnalytics == null &&
                        ! TextUtils.isEmpty(RemoteEnv.getAkamaiMediaAnalyticsConfig()) &&
                        ! mMoviePlayerParam.isLocalMedia() && ! mMoviePlayerParam.isPlayList()) {
                    MediaAnalyticsConfig.Builder configBuilder = new MediaAnalyticsConfig.Builder()
                            .setConfigPath(RemoteEnv.getAkamaiMediaAnalyticsConfig())
                            .setPlayerId("ULIZAPlayer(Android)_2.10.1");
                    if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.HLS) {
                        configBuilder.setContentType(MediaAnalyticsConfig.ContentType.HLS);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
                        configBuilder.setContentType(MediaAnalyticsConfig.ContentType.WVM);
                    } else if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.MP4) {
                        configBuilder.setContentType(MediaAnalyticsConfig.ContentType.MP4);
                    }
                    String advertisingId = mAdControllerManager.getAdvertisingInfo()
                            .getAdvertisingId();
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
     * IMA with ads still pending returns here; otherwise callbacks fire and a posted step leaves
     * the player released in the replay-waiting state.
     */
    private void onCompletedContentVideoAndAdvertisement() {
        if (mPlayerFragmentCallback != null) {
            boolean isCompletionAllAd = true;
            if (mAdManager != null && mAdManager.isIMA()) {
                AdManagerBasedIMA impl = (AdManagerBasedIMA)mAdManager;
                Log.d(TAG, "isCompletionAllAd:" + impl.isCompletionAllAd());
                isCompletionAllAd = impl.isCompletionAllAd();
            }

            if (!isCompletionAllAd) {
                return;
            }

            mPlayerFragmentCallback.onCompletePlayback();
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.COMPLETE_EVENT));
        }

        if (mContentVideoAsset != null) {
            mContentVideoAsset.setVideoSize(new Point(0, 0));
        }

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Posted and skipped when the activity is finishing, so completion cannot rebuild
                // the UI on a closing activity.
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
     * Inactive while an alert is showing or the fragment is not resumed; _preparePlayer cancels in
     * that case.
     */
    private boolean isActive() {
        if (mAlertView != null && mAlertView.isShowing()) {
            return false;
        }

        return isResumed();
    }

    /**
     * Local media and playlists acquire a new ticket; a single remote item reuses the secure token
     * from its parameters.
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

        // A loader that ended without the rights is replaced; its worker thread ends first.
        if (mWvRightsLoader != null) mWvRightsLoader.reset();
        mWvRightsLoader = new WvRightsLoader(mContext, mWvCtrl, params, mWvRightsLoaderCb);
        mWvRightsLoader.startAcquire();
    }

    /**
     * WHAT_HANDLE_KEYEVENT carries the key data in arg1 and arg2.
     */
    protected void handleMessage(Message msg) {
        // Runs each step message on the main thread; unknown codes are only logged.
        switch (msg.what) {
            case WHAT_INITIALIZE:
                Log.enter(TAG, "handleMessage", "WHAT_INITIALIZE");
                initialize();
                break;

            case WHAT_PREPARE_PLAYER:
                Log.enter(TAG, "handleMessage", "WHAT_PREPARE_PLAYER");
                preparePlayer();
                break;

            case WHAT_TOGGLE_SCREEN_ORIENTATION:
                Log.enter(TAG, "handleMessage", "WHAT_TOGGLE_SCREEN_ORIENTATION");
                toggleScreenOrientation();
                break;

            case WHAT_HIDE_CONTROLLER:
                Log.enter(TAG, "handleMessage", "WHAT_HIDE_CONTROLLER");
                hideMovieController();
                break;

            case WHAT_UPDATE_PROGRESS:
                updateProgress();
                break;

            case WHAT_CLOSE_PLAYER:
                Log.enter(TAG, "handleMessage", "WHAT_CLOSE_PLAYER");
                closePlayer();
                break;

            case WHAT_HANDLE_KEYEVENT:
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
     * With renewal requested and an action configured, a successful launch finishes the activity
     * with an unauthorized result; otherwise the status is shown as an alert.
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
                        getActivity().setResult(MovieActivity.ACTIVITY_RESULT_UNAUTHORIZED_ERROR);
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
     * Requests the opposite sensor orientation from the current one, then lets the reset handler
     * re-enable free rotation when needed.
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
     * With no activity attached, the player counts as closing.
     */
    protected boolean isPlayerClosing() {

        if (mPlayerClosing) {
            return true;
        } else if (getActivity() != null) {
            return getActivity().isFinishing();
        } else {
            return true;
        }
    }

    /**
     * While hidden the player plays at 0.01 volume behind the black overlay, so nothing audible
     * plays before onPrepared.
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

    /**
     * Remote WVM URLs switch to the widevine scheme without query or fragment; SSL URLs become
     * their fallback when requested.
     */
    private void setupContentVideo(boolean httpFallback) {
        Log.enter(TAG, "setupContentVideo", "httpFallback=" + httpFallback);

        String uri;
        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM &&
                ! mMoviePlayerParam.isLocalMedia()) {
            Uri origUri = Uri.parse(mMoviePlayerParam.getContentUrl());
            uri = origUri.buildUpon().scheme("widevine").clearQuery().fragment(null)
                    .toString();
        } else {
            uri = mMoviePlayerParam.getContentUrl();
        }
        if (httpFallback && UriUtils.isUrlOverSsl(uri)) {
            uri = UriUtils.fallbackURL(uri);
        }

        // A carried variant position wins; otherwise the parameter's start seconds ×1000 are used,
        // and anything up to 1000 ms plays from 0, so 1 s starts at 0 and 5 s at 5000.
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
                .setIsPlayListContents(mPlayList != null)
                .build();
    }

    /**
     * Rewind period per content type, taken from RemoteEnv, with a default for other types.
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


    /**
     * Updates navigation, system UI, companion visibility, zoom, fullscreen, title, subtitles and
     * insets for the new orientation.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);

        if (mMovieControllerView != null) {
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

        // In fullscreen mode the controller is only re-shown; otherwise the orientation decides
        // fullscreen.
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
     * Reads the current configuration and does nothing when none is available.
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
     * The companion frame is shown only in portrait.
     */
    private void toggleCompanionAdVisibility(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMovieControllerView.toggleCompanionAdFrameVisibility(true);
        } else {
            mMovieControllerView.toggleCompanionAdFrameVisibility(false);
        }
    }


    /**
     * Content is playing when the player's asset equals the content asset.
     */
    protected boolean isPlayingContentVideo() {
        return mPlayer != null
                && mPlayer.getAsset() != null
                && mContentVideoAsset != null
                && mPlayer.getAsset().equals(mContentVideoAsset);
    }

    protected boolean isPlayingAdvertisement() {
        return mPlayer != null
                && mPlayer.getAsset() instanceof LinearAdAsset;
    }

    /**
     * Falls back to the content's last position, or Integer.MIN_VALUE when no content asset
     * exists.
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
     * Without a player, the current asset decides; a finished ad never counts.
     */
    protected boolean isPlayingLinearAd() {
        final boolean result;
        if (mPlayer != null && mPlayer.getAsset() != null) {
            result = (mPlayer.getAsset() instanceof LinearAdAsset) &&
                    ! mPlayer.getAsset().isPlaybackFinished();
        }
        else {
            result = (mCurrentMoviePlayerAsset instanceof LinearAdAsset) &&
                    ! mCurrentMoviePlayerAsset.isPlaybackFinished();
        }
        return result;
    }

    /**
     * A missing content asset counts as completed.
     */
    protected boolean isContentVideoCompleted() {
        return mContentVideoAsset == null ||
                mContentVideoAsset.isPlaybackFinished();
    }

    /**
     * 再生パラメータの検証
     * @return エラーメッセージ。問題がなければnull
     */
    private String findParamError() {
        // Checks run in order and the first match wins; remote media check the network, local
        // media check that the file exists and is readable.
        Log.enter(TAG, "findParamError", "");
        String errorMessage = null;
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
            // Only remote media checks the network, and any status but NETWORK_OK is an error.
            int networkStat = NetworkUtils.checkNetworkStat(mContext);
            if (networkStat != NetworkUtils.NETWORK_OK) {
                // モバイル回線での再生が許可されていない
                errorMessage = networkStat == NetworkUtils.NETWORK_MOBILE_NOT_ALLOWED ? getString(R.string.msg_not_allowed_3g_playback)
                        : getString(R.string.msg_network_connection_error);
            }
        } else {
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
        boolean isExpanding = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        toggleExpandOrCollapse(isExpanding);
    }

    /**
     * Does nothing when the state is unchanged, so repeated rotations do not toggle fullscreen
     * twice.
     */
    private void toggleExpandOrCollapse(boolean isExpanding) {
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

    /**
     * The beacon detail is status_detailCode_detailMessage, for example
     * "12006_-2147483648_Playlist is empty"; the alert is posted only if none is already showing.
     */
    private void performErrorAction(final EmbeddedAlertView.Param alertViewParam, final boolean canRetry) {
        Log.enter(TAG, "performErrorAction", "canRetry=" + canRetry + " " +  alertViewParam);
        // ステータス12004の場合はエラービーコンを送信しない
        if (alertViewParam.status != 12004) {
            ContentVideoTracker tracker = setupContentVideoBeacon(false);
            if (tracker != null) {
                StringBuilder detailForBeaconParam = new StringBuilder();
                detailForBeaconParam.append(alertViewParam.status);
                detailForBeaconParam.append("_");
                detailForBeaconParam.append(alertViewParam.detailCode);
                detailForBeaconParam.append("_");
                detailForBeaconParam.append(alertViewParam.detailMessage);
                tracker.sendErrorEvent(detailForBeaconParam.toString(), (mContentVideoAsset == null) ? 0 : mContentVideoAsset.getLastPlaybackPosition());
            }
        }

        if (isShowingOverlayWebView()) setOverlayWebViewVisibility(false);

        // 保留中のメッセージをすべて破棄し、アラート表示はHandlerにPostする
        mHandler.removeCallbacksAndMessages(null);
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mAlertView != null && !mAlertView.isShowing()) {
                    // With IMA during a linear ad, the alert is moved to the top of the controller
                    // view.
                    if (RemoteEnv.isUseIMA() && isPlayingLinearAd()) {
                        ViewGroup parent = (ViewGroup) mAlertView.getParent();
                        if (parent != null) {
                            parent.removeView(mAlertView);
                        }
                        mMovieControllerView.addView(mAlertView, mMovieControllerView.getChildCount());
                    }
                    // Retryable errors offer the retry button; others offer only close.
                    if (canRetry) {
                        mAlertView.show(alertViewParam, getString(R.string.action_retry), null);
                    } else {
                        mAlertView.show(alertViewParam, null, getString(R.string.action_close));
                    }
                }
            }
        });

    }

    /**
     * Builds a beacon from the fragment arguments, since the parameters are not set when the
     * playlist fails.
     */
    private ContentVideoTracker setupPlaylistErrorBeacon() {
        Log.enter(TAG, "setupPlaylistErrorBeacon");

        ContentVideoTracker tracker = null;
        if (TextUtils.isEmpty(RemoteEnv.getLogApi())) {
            Log.v(TAG, "URL for logging is unavailable");
        } else {
            tracker = new ContentVideoTracker(mContext, RemoteEnv.getLogApi(), mContentVideoAccessor);
            if (getArguments() != null
                    && getArguments().getParcelable(KEY_MOVIE_PLAYER_PARAM) != null
                    && getArguments().getParcelable(KEY_MOVIE_PLAYER_PARAM) instanceof MoviePlayerParam) {
                MoviePlayerParam param = getArguments().getParcelable(KEY_MOVIE_PLAYER_PARAM);
                tracker = setupStaticBeaconParam(tracker, param);
            }
        }
        return tracker;
    }

    /**
     * Without a log API there is no beacon; otherwise the existing one is reused unless a new one
     * is forced.
     */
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

    /**
     * Adds video id, session id, playback rate, device id and preset parameters when present.
     */
    private ContentVideoTracker setupStaticBeaconParam(ContentVideoTracker tracker, MoviePlayerParam param) {
        Log.enter(TAG, "setupStaticBeaconParam");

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
        // Throws when Widevine is not set up; otherwise true only for WVM content.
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

    /**
     * IMA needs the ad controller manager and gets no ad client for panorama; non-IMA passes this
     * fragment as the companion slot.
     */
    private void initAdManager() {
        Log.enter(TAG, "initAdManager", "");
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
            mAdManager = new AdManager(this, mAdProgress, mAdEventListener, mAdControllerManager.getAdClient());
        }
    }

    /**
     * A null ad moves on; otherwise content is paused and released, companions shown, and a posted
     * step sets the ad asset and queues prepare.
     */
    public void pullAd(final Ad ad) {
        if (ad == null) {
            handleNextPlayback();
        } else {
            if (isPlayingContentVideo() && mMediaAnalytics != null) {
                mMediaAnalytics.handlePause();
            }
            final boolean isLive = mPlayer != null && mPlayer.isLive();
            releasePlayer();
            // ライブ再生中だった場合は最終再生位置を特殊値で更新する
            if (isLive) {
                // Live content records this fixed position, so resuming it later does not use its
                // real last position.
                mContentVideoAsset.updateLastPlaybackPosition(2147478647);
            }
            resetPlayerPortraitExpand();

            final CompanionAdsControllerInterface companionAdsController = getCompanionAdsController();
            if (companionAdsController != null) {
                toggleCompanionAdVisibility();
                companionAdsController.showCompanionAds(ad);
            }

            // Button text, asset and tracker are set inside the posted task before WHAT_PREPARE_PLAYER is
            // sent, so player preparation sees them.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run", "");
                    String buttonText = getDetailButtonTextFromAd(ad);
                    if (buttonText != null) {
                        mMovieControllerView.setWebPageButtonText(buttonText);
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            mMovieControllerView.setWebPageButtonText(r.getString(R.string.ad_video_controller_jump_ad_web_page));
                        }
                    }
                    LinearAdTrackerAdapter linearAdTracker = new LinearAdTrackerAdapter(mContext, ad, mAdControllerManager.getAdvertisingInfo());
                    LinearAdAsset linearAdAsset = LinearAdAsset.Builder.fromAd(ad);
                    mCurrentMoviePlayerAsset = linearAdAsset;

                    // Non-IMA ads use the linear ad tracker; IMA keeps the current tracker.
                    if (mAdManager != null && !mAdManager.isIMA()) {
                        mCurrentMediaTracker = linearAdTracker;
                    }
                    Log.d(TAG, "WHAT_PREPARE_PLAYER");
                    // 3: プレイヤー準備
                    mHandler.sendEmptyMessage(WHAT_PREPARE_PLAYER);
                }
            });
        }
    }

    /**
     * Text comes from the first extension only; null means the default label.
     */
    private String getDetailButtonTextFromAd(Ad ad) {
        String detailButtonTextFromAd = null;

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

    /**
     * Back closes the overlay first, then on TV hides a visible controller, and otherwise closes
     * playback.
     */
    public void onBackButtonClicked() {
        Log.enter(TAG, "onBackButtonClicked", "");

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
        mHandler.sendEmptyMessage(WHAT_CLOSE_PLAYER);
    }

    @Override
    public boolean canPlay() {
        Log.enter(TAG, "canPlay", "");
        // Companions are allowed only in fullscreen mode with a controller view.
        return mMovieControllerView != null && mMoviePlayerParam.isFullscreenMode();
    }

    @Override
    public Companion.Resource preferResource(List<Companion.Resource> resources) {
        Log.enter(TAG, "preferResource", "");
        // Picks the first GIF, JPG or PNG resource; with none it returns null.
        Companion.Resource preferResource = null;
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

    /**
     * Returns 0 when the bitmap is shown and 1 when it cannot be decoded; empty data throws.
     */
    @Override
    public int play(Companion companion, byte[] companionData) {
        Log.enter(TAG, "play", "");
        if (companionData == null || companionData.length == 0) {
            throw new IllegalArgumentException("invalid arguments");
        }

        Bitmap bitmap = BitmapFactory.decodeByteArray(companionData, 0, companionData.length);
        int status = 1;
        if (bitmap != null) {
            CompanionImageView companionImageView = new CompanionImageView(mContext);
            companionImageView.setAdjustViewBounds(true);
            companionImageView.setCompanion(companion);
            boolean isClickThroughUrlValid = !TextUtils.isEmpty(companion.getClickThroughUrl());
            companionImageView.setEnabled(isClickThroughUrlValid);
            companionImageView.setClickable(isClickThroughUrlValid);
            companionImageView.setCompanionListener(mCompanionListener);
            companionImageView.setImageBitmap(bitmap);

            // A new tracker per companion replaces the old one, so clicks and draws report the
            // latest.
            mCompanionAdTracker = new CompanionAdTrackerAdapter(mContext, companion, mAdControllerManager.getAdvertisingInfo());

            if (mMovieControllerView != null) {
                mMovieControllerView.setCompanionAd(companionImageView, bitmap.getWidth(), bitmap.getHeight());
            }
            status = 0;

            // Companion広告表示開始時のイベント(adstart)をコールバック
            if (mPlayerFragmentCallback != null) {
                mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.AD_START_EVENT));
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

    /**
     * Progress tick: updates bar and labels, then reschedules at the next whole second, unless a
     * key seek is pending.
     */
    private void updateProgress() {
        // 10002: 再生進捗の更新
        mHandler.removeMessages(WHAT_UPDATE_PROGRESS);

        if (mPlayer == null || (mMovieControllerView == null)) return;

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
        if (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_IDLE
                || mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PREPARING
                || mPlayer.getCurrentState() == MoviePlayerInterface.STATE_ERROR) {
            mMovieControllerView.enableSeekBar(false);
            updateTimeLabel(-1L, -1L);
        } else {

            if (!isSurfaceViewHidden()) {
                double speed = mMoviePlayerParam.getSpeed();
                // 再生速度が基準と異なる場合は位置と長さを補正
                if (Double.compare(speed, VariantPlaylist.FIRST_INDEX_KEYVALUE.doubleValue()) != 0) {
                    position = position < 0 ? position : (int) (position * speed);
                    duration = mFirstIndexVariantDuration;
                }
                switch(streamType) {
                    case DVR :
                        // A paused DVR stream shows the asset's last position and duration instead
                        // of the player's.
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
                        if (mCurrentMoviePlayerAsset != null
                                && mCurrentMoviePlayerAsset.isAllowSeekForward()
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

            // Reschedules at the next second of media time: position 12345 at speed 1 waits 655
            // ms, and at speed 2 waits 327 ms.
            int delay = (int) ((1000 - (position % 1000)) / mMoviePlayerParam.getSpeed());

            mHandler.sendEmptyMessageDelayed(WHAT_UPDATE_PROGRESS, delay);
        }
    }

    public boolean isMovieControllerVisible() {
        return mIsMovieControllerVisible;
    }

    /**
     * Chooses the ad or content interval from RemoteEnv, or 4000 ms when neither is playing.
     */
    public void showMovieController() {
        if (isPlayingAdvertisement()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInAd());
        } else if (isPlayingContentVideo()) {
            showMovieController(RemoteEnv.getIntervalMovieControllerViewInContents());
        } else {
            showMovieController(4000);
        }
    }

    /**
     * A timeout of zero or less, or waiting for replay, keeps the controller shown until hidden
     * explicitly.
     */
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
            mHandler.removeMessages(WHAT_HIDE_CONTROLLER);

            if (timeout > 0 && !mWaitingReplay) {
                hideMovieControllerWithDelay(timeout);
            }
        }
    }

    /**
     * The configured ad or content interval overrides the given delay; zero or less schedules no
     * hide.
     */
    public void hideMovieControllerWithDelay(int delay) {
        if (isPlayingAdvertisement()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInAd();
        } else if (isPlayingContentVideo()) {
            delay = RemoteEnv.getIntervalMovieControllerViewInContents();
        }
        if (delay > 0) {
            mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
            Log.d(TAG, "WHAT_HIDE_CONTROLLER");
            mHandler.sendEmptyMessageDelayed(WHAT_HIDE_CONTROLLER, delay);
        }
    }

    /**
     * Only a visible VR view is affected.
     */
    private void setVrTouchTrackingEnabled(boolean enabled) {
        if (mVrVideoView != null && mVrVideoView.getVisibility() == View.VISIBLE) {
            mVrVideoView.setTouchTrackingEnabled(enabled);
        }
    }

    public void hideMovieController() {
    	Log.enter(TAG, "hideMovieController", "");
    	
        mHandler.removeMessages(WHAT_HIDE_CONTROLLER);
        
        // The controller stays while an alert is showing.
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
            
            // Hiding hands touch back to VR tracking.
            setVrTouchTrackingEnabled(true);
        }
    }

    /**
    * Shows the controller on screen.
    */
    private void _showMovieController() {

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
        // Any state but playing or paused counts as neither.
        final boolean isPlaying = mPlayer != null && mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PLAYING;

        final boolean isPaused = mPlayer != null && mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED;

        final boolean canPause = mPlayer != null && mPlayer.canPause();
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
            if (canPause && isPlaying) {
                mMovieControllerView.togglePlayPauseButtonImage(true);
                mMovieControllerView.togglePlayPauseButtonVisibility(true);
                mMovieControllerView.toggleSkipButtonVisibility(true);
            } else {
                mMovieControllerView.togglePlayPauseButtonVisibility(false);
                mMovieControllerView.toggleSkipButtonVisibility(false);
            }
        }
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

    /**
     * Remaining time is shown only for a known duration.
     */
    private void updateRemainingTimeLabel(int currentPositionInMillis, int totalDurationInMillis) {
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

    /**
     * Cast is enabled only from prepared on and never during an ad.
     */
    private void updateCastButton() {
        Log.enter(TAG, "updateCastButton");
        if (mCastManager != null) {
            boolean visible = Boolean.valueOf("true");
            visible &= mPlayer != null && mPlayer.getCurrentState() >= MoviePlayerInterface.STATE_PREPARED;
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
            // Casting starts for every cast state except no devices and not connected, and only
            // then is true returned.
            if (castState != CastState.NO_DEVICES_AVAILABLE && castState != CastState.NOT_CONNECTED) {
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
            if (mContentVideoAsset != null && mContentVideoAsset.getLastPlaybackPosition() > 0 && !mContentVideoAsset.isPlaybackFinished()) {
                startPositionInMSec = mContentVideoAsset.getLastPlaybackPosition();
            } else if (mMoviePlayerParam != null && mMoviePlayerParam.getStartPosition() > 0) {
                startPositionInMSec = mMoviePlayerParam.getStartPosition() * 1000;
            }
            if (mAdControllerManager != null && mAdControllerManager.getAdvertisingInfo() != null){
                mCastManager.viewerId = mAdControllerManager.getAdvertisingInfo().getAdvertisingId();
            }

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
     * @param result a CastManager.CAST_START_RESULT_* value; FAILURE and unknown values are data errors
     */
    private void afterCastStart(int result) {
        Log.enter(TAG, "afterCastStart");

        switch (result) {
        case CastManager.CAST_START_RESULT_SUCCESS:
            break;
        case CastManager.CAST_START_RESULT_HTTP_UNAUTHORIZED:
            handleAuthFailed(true, 12001);
            return;
        case CastManager.CAST_START_RESULT_NO_MEDIA:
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

        // No media and any other failure reach this branch after their toast, disconnecting and
        // possibly resending WHAT_INITIALIZE.
        if (result != CastManager.CAST_START_RESULT_SUCCESS) {
            // disconnect Cast connection
            disconnectCastConnection();
            postProcessLoadCastMediaInfoFailed();
        } else {
            Activity activity = getActivity();
            // On success the activity finishes with ACTIVITY_RESULT_START_CAST, so getActivity()
            // must be attached when the cast callback arrives.
            activity.setResult(MovieActivity.ACTIVITY_RESULT_START_CAST);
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
            mHandler.sendEmptyMessage(WHAT_INITIALIZE);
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

                if (currentPositionInMillis < 0) {
                    currentPositionInMillis = 0;
                }
                currentDurationStr = stringForTime(currentPositionInMillis);
                totalDurationStr = null;

                mMovieControllerView.updateTimeLabel(currentDurationStr, totalDurationStr);
                return;
            }
            mMovieControllerView.toggleLiveButton(false);
            mMovieControllerView.updateTimeLabel(currentDurationStr, totalDurationStr);
        }
    }

    /**
     * Formats h:mm:ss above an hour: 3725000 gives 1:02:05 and 65000 gives 01:05; negative times
     * return null except for DVR.
     */
    private String stringForTime(long timeMs) {
        if (timeMs < 0 && !mPlayer.isDVR()) {
            return null;
        }

        long totalSeconds = timeMs / 1000;
        int seconds = (int) (totalSeconds % 60);
        int minutes = (int) ((totalSeconds / 60) % 60);
        int hours = (int) (totalSeconds / 3600);
        mFormatBuilder.setLength(0);
        return hours > 0
                ? mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString()
                : mFormatter.format("%02d:%02d", minutes, seconds).toString();
    }

    /**
     * Returns the named sub-object as a string, or null on any JSON error or missing key.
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

    /**
     * Positions and durations are in seconds; live and DVR report position -1, or 0 during an ad,
     * and a position past the end is clamped to the duration.
     */
    public OverlayWebViewJSBuilder getJSBuilder(String type){
        OverlayWebViewJSBuilder builder = new OverlayWebViewJSBuilder();
        builder.setEvent(type);

        if (type.equals(OverlayWebViewJSBuilder.AD_START_EVENT)){
            builder.setIsAd(true);
            builder.setPlaybackStatus(true);
        } else {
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

            if (mContentVideoAsset.getLastPlaybackPosition() < 0) {
                builder.setPosition(-1f);
            } else {
                if (mContentVideoAsset.isLive() || mContentVideoAsset.isDVR()) {
                    if (isPlayingAdvertisement()) {
                        builder.setPosition(0f);
                    } else {
                        builder.setPosition(-1f);
                    }
                } else if (mContentVideoAsset.getDuration() < mContentVideoAsset.getLastPlaybackPosition()) {
                    builder.setPosition(mContentVideoAsset.getDuration() / 1000f);
                } else {
                    builder.setPosition(mContentVideoAsset.getLastPlaybackPosition() / 1000f);
                }
            }

            if (mContentVideoAsset.getDuration() < 0 || mContentVideoAsset.isDVR()) {
                builder.setDuration(-1f);
            } else {
                builder.setDuration(mContentVideoAsset.getDuration() / 1000f);
            }

            // Content type is reported at position 0 only for the play event; other events at 0
            // report unknown.
            if (mContentVideoAsset.getLastPlaybackPosition() == 0) {
                if (type.equals(OverlayWebViewJSBuilder.PLAY_EVENT)){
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
            if (isAdded() && getResources() != null) {
                if (getResources().getConfiguration() != null) {
                    builder.setOrientation(getResources().getConfiguration().orientation);
                }
            }
        }

        builder.setAppStatus((isResumed()) ? APPLICATION_STATUS_FOREGROUND : APPLICATION_STATUS_BACKGROUND);

        return builder;
    }

    /**
     * Start or resume the content video, or replay it when it has completed
     */
    public void playPlayback() {
        // Replay needs both a completed video and the waiting flag; otherwise start happens only
        // when paused or prepared.
        if (isContentVideoCompleted() && mWaitingReplay) {
            mMovieControllerViewListener.onReplayClicked();

        } else if (mPlayer != null &&
                (mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PAUSED ||
                        mPlayer.getCurrentState() == MoviePlayerInterface.STATE_PREPARED)) {
            mShouldAutoPlay = true;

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
            if (mPlayer.getCurrentPosition() > ThresholdLivePosition) {
                mMovieControllerView.toggleHaloToLiveButton(true);
            } else {
                mMovieControllerView.toggleHaloToLiveButton(false);

            }
        }
    }

    public boolean isInBackground() {
        return !(isResumed());
    }

    public boolean isBackgroundPlayback(){
        return (mPlayer != null && isInBackground() && mPlayer.isPlaying());
    }

    /**
     * Background playback needs app and user support, no WVM, no playlist, no ad URL, not disabled
     * by parameters, and no panorama.
     */
    private boolean allowBackgroundFunc(){
        return ( mMoviePlayerParam != null && AppOption.isBackgroundPlaybackSupported()&&
                (mMoviePlayerParam.getContentType() != MediaType.MediaContentType.WIDEVINE_WVM) &&
                (!mMoviePlayerParam.isPlayList() && AppSettings.allowBackgroundPlaybackByUser()) &&
                (!mMoviePlayerParam.isDisableBackgroundPlayback()) &&
                !((mAdManager != null) && !(TextUtils.isEmpty(mAdManager.getAdUrl()))) &&
                !isPanorama());
    }

    /**
     * Sends a show/hide URI to the service; show needs a player and an unfinished activity and
     * carries the playing state and title.
     */
    private void toggleBackgroundController(boolean willShow){
        Log.enter(TAG, "toggleBackgroundController");
        if ( mContentVideoAsset != null && allowBackgroundFunc()){
            Uri.Builder builder = new Uri.Builder().scheme(BGControllerService.SCHEME_ULIZA_BG_CONTROLLER)
                    .path(BGControllerService.PATH_FRAGMENT_TO_BG_CONTROLLER)
                    .appendQueryParameter(BGControllerService.QUERY_KEY_SHOW_BG_CONTROLLER, String.valueOf(willShow));

            if (willShow){

                if (mPlayer != null && !getActivity().isFinishing()) {
                    String title = "";
                    if(!TextUtils.isEmpty(mContentVideoAsset.getTitle())) {
                        title = mContentVideoAsset.getTitle();
                    }

                    builder.appendQueryParameter(BGControllerService.QUERY_KEY_PLAYER_INFO_ISPLAYING, String.valueOf(mPlayer.isPlaying()))
                            .appendQueryParameter(BGControllerService.QUERY_KEY_PLAYER_INFO_TITLE, title);
                }else{
                    return;
                }
            }

            Intent intent = new Intent(mContext, BGControllerService.class);
            intent.setData(builder.build());
            BGControllerService.sendNotificationToService(mContext, intent);
        }
    }

    /**
     * Foreground and background events go to the overlay web view when a callback exists.
     */
    public void activityDidEnterForeground() {
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.ENTER_FOREGROUND));
        }
    }

    public void activityDidEnterBackground() {
        if (mPlayerFragmentCallback != null) {
            mPlayerFragmentCallback.onCallbackEvent(getJSBuilder(OverlayWebViewJSBuilder.ENTER_BACKGROUND));
        }
    }

    /**
     * Closes the player on a matching broadcast with the close action.
     */
    protected class ControlPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");
            if (intent == null || intent.getData() == null) {
                return;
            }

            Uri uri = intent.getData();

            if (SCHEME_FROM_MAIN_ACTIVITY.equals(uri.getScheme())) {
                final String host = uri.getPath();
                if (!TextUtils.isEmpty(host) && host.substring(1).equals(PATH_FROM_MAIN_ACTIVITY)) {
                    String key = uri.getQueryParameter(KEY_ACTION_FROM_MAIN_ACTIVITY);

                    if (ACTION_CLOSE_PLAYER.equals(key)) {
                        closePlayer();
                    }
                }
            }
        }
    }

    /**
     * Turns raw key events into press kinds and delivers them through WHAT_HANDLE_KEYEVENT, so
     * timing between presses can be judged.
     */
    class DefaultMediaKeyDispatcher {
        /**
         * A pending key seek is cancelled after 10 s.
         */
        private static final int TIMEOUT_PENDING_SEEK_MSEC = 10000;

        /**
         * Press kinds sent in arg2.
         */
        private static final int LONG_PRESSING = -1;
        private static final int LONG_PRESS_FINISHED = 0;
        private static final int MULTI_TIMES_PRESS = 1;
        private static final int SINGLE_PRESS = 2;

        private boolean isLongPressed = false;

        private PendingSeekRunner mPendingSeekRunner = null;
        private Runnable mPendingSeekRunnerUpdater = null;
        private Runnable mPendingSeekWatchDog = null;

        /*
         * Dispatch key event to MoviePlayer. This customizable
         */
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean willDispatch = false;
            boolean result = false;

            int keyCode = event.getKeyCode();
            int action = event.getAction();
            int repeatCount = event.getRepeatCount();
            boolean eventLongPress = event.isLongPress();

            for (int i = 0; i < DISPATCH_KEY_EVENT.length; i++) {
                if (DISPATCH_KEY_EVENT[i] == keyCode) {
                    willDispatch = true;
                    break;
                }
            }

            // Message 100000 is handled by handleMessage() as a default key dispatch
            if (willDispatch) {
                if (action == KeyEvent.ACTION_DOWN) {
                    if (eventLongPress) {
                        isLongPressed = true;
                    }
                    // Repeated key-downs are sent to the front of the queue as long presses.
                    if (repeatCount > 0) {
                        Message m = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, LONG_PRESSING);
                        mHandler.sendMessageAtFrontOfQueue(m);
                    }
                    result = true;
                } else if (action == KeyEvent.ACTION_UP) {
                    if (isLongPressed) {
                        isLongPressed = false;
                        Message m = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, LONG_PRESS_FINISHED);
                        mHandler.sendMessageAtFrontOfQueue(m);
                    } else {
                        // Is multi times press ?
                        if (mHandler.hasMessages(WHAT_HANDLE_KEYEVENT)) {
                            mHandler.removeMessages(WHAT_HANDLE_KEYEVENT);
                            Message m = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, MULTI_TIMES_PRESS);
                            mHandler.sendMessageAtFrontOfQueue(m);
                        } else {
                            // Single press / Double press
                            Message m = mHandler.obtainMessage(WHAT_HANDLE_KEYEVENT, keyCode, SINGLE_PRESS);
                            // A single press waits 300 ms; another release in that window replaces
                            // it with a multiple-press message.
                            mHandler.sendMessageDelayed(m, 300);
                        }
                    }
                    result = true;
                }
            }

            return result;
        }

        public boolean isSeekPending() {
            return (mPendingSeekRunner != null || mPendingSeekRunnerUpdater != null);
        }

        public void cancelPendingSeek() {
            if (mPendingSeekRunnerUpdater != null) {
                mHandler.removeCallbacks(mPendingSeekRunnerUpdater);
                mPendingSeekRunnerUpdater = null;
            }
            if (mPendingSeekRunner != null) {
                mHandler.removeCallbacks(mPendingSeekRunner);
                mPendingSeekRunner = null;
            }
            if (mPendingSeekWatchDog != null) {
                mHandler.removeCallbacks(mPendingSeekWatchDog);
                mPendingSeekWatchDog = null;
            }
        }

        /**
         * Executes one press kind for a key on the main thread.
         */
        public void onHandleKeyEvent(int keyCode, int press) {
            boolean dispatch;
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    finishPlaybackImmediately();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }

                        if (press == DefaultMediaKeyDispatcher.LONG_PRESSING
                                || press == DefaultMediaKeyDispatcher.SINGLE_PRESS) {
                            // Each step is 1% of the duration, so 600000 ms gives 6000 ms; an
                            // unknown duration gives no step.
                            int step = (mPlayer.getDuration() > 0)? -(int)(mPlayer.getDuration() / 100) : 0;
                            seekWithOffset(step);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // During an ad, a double press skips and a single press focuses the skip
                    // button.
                    if (isPlayingAdvertisement()) {
                        if (press == MULTI_TIMES_PRESS) {
                            skipCurrentMedia();
                        } else if (press == SINGLE_PRESS) {
                            focusSkipButton();
                        }
                        break;
                    }

                    if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }

                        if (press == DefaultMediaKeyDispatcher.LONG_PRESSING
                                || press == DefaultMediaKeyDispatcher.SINGLE_PRESS) {
                            int step = (mPlayer.getDuration() > 0)? (int)(mPlayer.getDuration() / 100) : 0;
                            seekWithOffset(step);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (mAlertView != null && mAlertView.isShowing()) {
                        MoviePlayerFragment.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAlertView != null) {
                                    mAlertView.selectPositive();
                                }
                            }
                        });
                    } else if (mPendingSeekRunner != null) {
                        Runnable runner = mPendingSeekRunner;
                        cancelPendingSeek();
                        MoviePlayerFragment.this.mHandler.post(runner);
                    } else if (isPlayingAdvertisement()) {
                        dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                        if (dispatch) {
                            if (isSkipButtonFocused()) {
                                skipCurrentMedia();
                            } else if (isMovieControllerVisible()) {
                                hideMovieController();
                            } else {
                                showMovieController();
                            }
                        }
                    } else {
                        dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                        if (!dispatch) {
                            break;
                        }

                        if (isMovieControllerVisible()) {
                            hideMovieController();
                            if (!isShowingOverlayWebView()) {
                                setOverlayWebViewVisibility(true);
                            }
                        } else {
                            showMovieController();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (!dispatch) {
                        break;
                    }

                    if (isOverlayWebViewAvailable()) {
                        if (!isShowingOverlayWebView()) {
                            cancelPendingSeek();
                            hideMovieController();
                            setOverlayWebViewVisibility(true);
                        }
                    } else {
                        if (isPlayingContentVideo() && !isMovieControllerVisible()) {
                            showMovieController();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (!dispatch) {
                        break;
                    }

                    if (isPlayingContentVideo() && !isMovieControllerVisible()) {
                        showMovieController();
                    }
                    break;
                // Play/pause toggles the player and starts replay when content has completed.
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (dispatch && mPlayer != null) {
                        if (mPlayer.isPlaying() && mPlayer.canPause()) {
                            mPlayer.pause();
                        } else {
                            mShouldAutoPlay = true;
                            if (mPlayer.isLive()
                                    || (mPlayer.isDVR()  && !mPlayer.isPlayingWithinLiveWindow())) {
                                mPlayer.seekToLivePosition(false);
                            }
                            mPlayer.start();
                        }
                    }
                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (dispatch && mPlayer != null) {
                        mShouldAutoPlay = true;
                        if (mPlayer.isLive()
                                || (mPlayer.isDVR()  && !mPlayer.isPlayingWithinLiveWindow())) {
                            mPlayer.seekToLivePosition(false);
                        }
                        mPlayer.start();
                    }

                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (!dispatch || mPlayer == null) {
                        break;
                    }
                    if (mPlayer.canPause()) {
                        mPlayer.pause();
                    }
                    break;
                default:
                    break;
            }
        }


        /**
         * Returns true if the player is in a state where it can be seek
         */
        private boolean canSeekNow() {
            return (mPlayer != null && !mPlayer.isSeeking()
                    && (mAlertView == null || !mAlertView.isShowing())
                    && isPlayInPlayingOrPauseState());
        }

        /**
         * Offsets accumulate into the pending seek; while an update is queued, later offsets are
         * ignored.
         */
        private void seekWithOffset(final int offset) {
            if (!canSeekNow() || offset == 0
                    || (offset < 0 && !mPlayer.canSeekBackward())
                    || (offset > 0 && !mPlayer.canSeekForward())) {
                return;
            }

            showMovieController(-1);

            if (mPendingSeekRunnerUpdater == null) {
                mPendingSeekRunnerUpdater = new Runnable() {
                    @Override
                    public void run() {
                        if (mPendingSeekRunnerUpdater != null) {
                            if (mPendingSeekRunner == null) {
                                mPendingSeekRunner = new PendingSeekRunner();
                            }
                            mPendingSeekRunner.update(offset);
                            mPendingSeekRunnerUpdater = null;
                        }
                    }
                };
                mHandler.post(mPendingSeekRunnerUpdater);
            }
        }

        /**
         * Holds the target position until centre applies it or the watchdog cancels it.
         */
        private class PendingSeekRunner implements Runnable {
            int seekPosition = -1;

            /**
             * Adds the offset to the held target, clamped to 0..duration: position 60000 with
             * +6000 twice gives 72000.
             */
            void update(int offset) {
                final MoviePlayerInterface player = mPlayer;
                if (player == null) {
                    mPendingSeekRunner = null;
                    return;
                }

                if (mPendingSeekRunner.seekPosition == -1) {
                    mPendingSeekRunner.seekPosition = player.getCurrentPosition() + offset;
                } else {
                    mPendingSeekRunner.seekPosition += offset;
                }

                if (seekPosition < 0) {
                    mPendingSeekRunner.seekPosition = 0;
                } else if (seekPosition > player.getDuration()) {
                    mPendingSeekRunner.seekPosition = player.getDuration();
                }

                updateTimeLabel(mPendingSeekRunner.seekPosition, (int) player.getDuration());
                mMovieControllerView.setSeekBarProgress(mPendingSeekRunner.seekPosition, player.getDuration());

                float position = ((float) mPendingSeekRunner.seekPosition) / player.getDuration();

                if (mMovieThumbnailData != null) {
                    mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(position), position);
                }

                postPendingSeekCancelWatchDog();
            }

            @Override
            public void run() {
                if (canSeekNow() && seekPosition >= 0) {
                    mPlayer.seekTo(seekPosition);
                    mMovieControllerView.hideThumbnail();
                }
            }

            /**
             * Posts a watchdog which cancels the pending seek and hides the controller
             * after TIMEOUT_PENDING_SEEK_MSEC
             */
            private void postPendingSeekCancelWatchDog() {
                if (mPendingSeekRunner != null) {
                    if (mPendingSeekWatchDog != null) {
                        mHandler.removeCallbacks(mPendingSeekWatchDog);
                    }

                    mPendingSeekWatchDog = new Runnable() {
                        @Override
                        public void run() {
                            if (mPendingSeekWatchDog != null) {
                                cancelPendingSeek();
                                hideMovieController();
                            }
                        }
                    };
                    mHandler.postDelayed(mPendingSeekWatchDog, TIMEOUT_PENDING_SEEK_MSEC);
                }
            }
        }
    }

    /**
     * Pauses playback while the phone is ringing.
     */
    protected class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            String action = intent.getAction();
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null || !bundle.containsKey(TelephonyManager.EXTRA_STATE)) {
                    Log.d(TAG, "Received ACTION_PHONE_STATE_CHANGED, however state is not provided");
                } else {
                    String callState = bundle.getString(TelephonyManager.EXTRA_STATE);
                    Log.d(TAG, "Received ACTION_PHONE_STATE_CHANGED, callState=" + callState);
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)
                            && mPlayer != null
                            && mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                }
            }
        }
    }

    /**
     * A 401 from a tracking request releases the player and shows status 12004, for which no error
     * beacon is sent.
     */
    protected class TrackingFailedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            if (ContentVideoTracker.ACTION_TRACKING_EVENT_SEND_FAILED.equals(intent.getAction())) {
                if (intent != null && intent.hasExtra(ContentVideoTracker.EXTRA_REQUEST_URL)
                        && intent.hasExtra(ContentVideoTracker.EXTRA_STATUS_CODE)) {

                    int error = intent.getIntExtra(ContentVideoTracker.EXTRA_STATUS_CODE, 1000);
                    if (error == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        if (allowBackgroundFunc()) {
                            toggleBackgroundController(false);
                        }

                        releasePlayer();
                        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12004)
                                .build();

                        performErrorAction(alertViewParam);
                    }
                } else {
                    Log.d(TAG, "missing any data: " + intent.toString());
                }
            }
        }
    }

    /**
     * Forwards each message to the referenced fragment's handleMessage.
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        public MyHandler(MoviePlayerFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment ref) {
            ref.handleMessage(msg);
        }
    }
}
