package jp.co.welnono.ulizaplayer.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import com.google.vr.sdk.widgets.video.VrVideoView;
import java.util.List;
import jp.co.welnono.ulizaplayer.BGControllerService;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.loader.WvRightsLoader;
import jp.co.welnono.ulizaplayer.media.exoplayer.MoviePlayerBasedExoPlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.HlsMoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.media.movieplayer.WidevineWvmMoviePlayer;
import jp.co.welnono.ulizaplayer.mediadrm.DashDrmLicenseLoader;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.mediadrm.WidevineMediaDrmRequestExecutor;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.UriUtils;
import jp.co.welnono.ulizaplayer.subtitle.IMediaClock;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleHandler;
import jp.co.welnono.ulizaplayer.subtitle.SubtitleLayout;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;
import jp.co.welnono.ulizaplayer.view.MovieSurfaceContainer;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private OrientationResetHandler mOrientationResetHandler;

    private final static int LODER_ID_PLAYLIST = 302;
    private final static int LODER_ID_THUMBNAIL = 303;

    private Context mContext;
    private WvRightsLoader mWvRightsLoader;
    private PlayerFragmentControlInterface mPlayerFragmentController;
    private SurfaceView mSurfaceView;
    private MovieSurfaceContainer mSurfaceContainer;
    private SurfaceHolder mSurfaceHolder;
    private View mSurfaceOverlayView;
    private MoviePlayerParam mMoviePlayerParam;
    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MovieControllerView mMovieControllerView;
    private EmbeddedAlertView mAlertView;


    private Handler mHandler;
    private boolean mShouldInitialize = false;

    private ContentVideoTracker mContentVideoTracker;
    private VideoTracker mCurrentMediaTracker;

    private AdManagerInterface mAdManager;

    private MoviePlayerAsset mContentVideoAsset;

    private GestureDetector mGestureDetector;

    private DrmSessionManager2 mMediaDrmSessionManager = null;
    private DashDrmLicenseLoader dashDrmLicenseLoader=null;

    private VrVideoView mVrVideoView=null;

    private AsyncHeadRequest headReq=null;
    private boolean mPlayerClosing = false;

    private SubtitleLayout mSubtitleView;

    private MoviePlayerInterface mPlayer;
    /**
     * -1.0 means no rate has been chosen yet; initPlayer replaces it with 1.0 the first time, and
     * the chosen rate is then kept when the player is recreated.
     */
    private float currentPlaybackRate=-1.0f;
    private SubtitleHandler mSubtitleHandler;

    private boolean mSubtitleInitialized = false;
    private boolean mCastInitialized = false;
    private boolean mBackgroundServiceInitialized = false;



    private void initialize() {
        Log.enter(TAG, "initialize", "");
        mHandler.removeMessages(10);

        toggleProgressDialog(true);

        if (mMoviePlayerParam == null) {
            if (getArguments()==null || getArguments().getParcelable("_param")==null
                    || !(getArguments().getParcelable("_param") instanceof MoviePlayerParam)) {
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
                    = getArguments().getParcelable("_param");
            // Returns before mMoviePlayerParam is set, so it stays null and a later call reads the
            // arguments again.
            if (newParam.getContentType() == MediaType.MediaContentType.PLAYLIST) {
                Bundle args = new Bundle();
                args.putString("playlist_url", newParam.getContentUrl());
                getLoaderManager().restartLoader(LODER_ID_PLAYLIST, args, mPlayListLoaderCb);
                return;
            }
            mMoviePlayerParam = newParam;
        }

        // The flag is set before initializeCast, so when cast takes over and initialization stops
        // here, the next call skips cast and continues.
        if (!mCastInitialized) {
            mCastInitialized = true;
            boolean start = initializeCast();
            if(start){
                return;
            }
        }

        // The background service and its receiver are registered at most once per fragment
        // instance, and only when background playback is allowed.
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
            performErrorAction(param, false);
            return;
        }

        if(mAdManager == null) {
            initAdManager();
        }
        // The thumbnail loader is created only if one does not already exist, so repeated
        // initialize calls do not restart it.
        if(mMoviePlayerParam.getSeekPreviewParams() != null && getLoaderManager().getLoader(LODER_ID_THUMBNAIL) == null) {
            getLoaderManager().initLoader(LODER_ID_THUMBNAIL, null, mThumbnailDownloaderCb);
        }

        if(!mSubtitleInitialized) {
            mSubtitleInitialized = true;
            initializeSubtitle();
        }
        toggleControllerFitsSystemWindow(getResources().getConfiguration());

        // The external view is used only with non-empty start params, outside TV mode and without
        // a panorama param; otherwise the player is forced fullscreen and the fullscreen button is
        // hidden.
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

        // Runs once per request: the old Widevine rights loader and DRM session are dropped before
        // setupContentVideo, so a new asset never reuses license state from the previous one.
        if (mShouldInitialize) {
            mShouldInitialize = false;  //avoid to execute other times

            if (mWvRightsLoader!=null) mWvRightsLoader.reset();
            mWvRightsLoader = null;

            if (mMediaDrmSessionManager!=null) mMediaDrmSessionManager.closeSession();

            mMediaDrmSessionManager = null;

            setupContentVideo();
            mContentVideoTracker = setupContentVideoBeacon(true);
        }

        if (mMoviePlayerParam.getContentType() == MediaType.MediaContentType.WIDEVINE_WVM) {
            if (mWvRightsLoader != null) {
                // Any other status, or no loader at all, falls through to a fresh rights
                // acquisition below.
                if (mWvRightsLoader.getStatus() == 2) {
                    // rights already acquired
                    queryAd();
                    return;
                } else if (mWvRightsLoader.getStatus() == 1) {
                    // acquisition in progress
                    return;
                }
            }

            if (isNeedAcquireRights()) {
                // Posted rather than called directly, so acquisition starts only after initialize
                // has returned, on the handler's looper.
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
                    // The head request decides whether the DASH manifest is loaded from the
                    // content URL or from its fallback URL; every callback checks mPlayerClosing
                    // so a reply arriving after the player closed starts nothing.
                    headReq = new AsyncHeadRequest(new AsyncHeadRequest.HeadRequestCallbackInterface() {
                        boolean isFallbacked = false;

                        @Override
                        public void onError(Exception e, int response) {
                            // Clearing headReq on error and on completion, but not on fallback,
                            // keeps the request referenced until it finishes.
                            headReq = null;

                            /* Head request caused some error instead of fallback */

                            if (!mPlayerClosing) {
                                showAlertHeadRequestError(e, response);
                                setupContentVideo(false);
                                mCurrentMoviePlayerAsset = mContentVideoAsset;
                            }

                        }

                        @Override
                        public void onFallback() {
                            if (!mPlayerClosing) {
                                // onLoadCompleted reads this flag, so a fallback reported before
                                // completion makes startLoadMpd use UriUtils.fallbackURL.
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
            queryAd();
        }
    }


    private boolean isAllowShowingController() {
        boolean isAllowShowController = true;
                // A linear ad always shows the controller; otherwise a control mask of 1 hides it.
                if(isPlayingLinearAd()) {
            mMovieControllerView.setControllerVisibility(true);
        } else {
            if(mMoviePlayerParam.getPlayerControlMask() == 1) {
                isAllowShowController = false;
            }else {
                isAllowShowController = true;
            }
            mMovieControllerView.setControllerVisibility(isAllowShowController);
        }

        return isAllowShowController;

    }

    private void initializeSubtitle() {
        Log.enter(TAG, "initializeSubtitle");
        mSubtitleHandler = new SubtitleHandler(getContext());
        // A parse that returns false is turned into an exception so both failure paths leave
        // mSubtitleHandler null, which keeps the subtitle button hidden in updateSubtitleButton.
        try {
            if (!mSubtitleHandler.parseJson(mContext, mMoviePlayerParam.mSubtitleParamsJson)) {
                throw new Exception();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
            mSubtitleHandler = null;
            return;
        }

        String defaultLang = mSubtitleHandler.setDefaultLanguage();
        mMovieControllerView.setSubtitle(defaultLang);

        mSubtitleHandler.loadLangs(new SubtitleHandler.SubtitleStateListener() {
            @Override
            public void onReady(SubtitleLayout layout) {
                Log.enter(TAG, "onReady");
                MoviePlayerFragment.this.mSubtitleView = layout;

                mSurfaceContainer.addView(layout);

                //setup subtitle layout for the current orientation
                updateSubtitleView( getResources().getConfiguration().orientation );

                mSubtitleHandler.setMediaClock(new IMediaClock() {
                    @Override
                    public long getCurrentPosition() {
                        // Before a player exists the subtitle clock reports position 0.
                        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
                    }
                });
            }

        });
    }

    private void updateSubtitleButton() {
        Log.enter(TAG, "updateSubtitleButton");
        if (mSubtitleHandler != null) {
            boolean visible = Boolean.valueOf("true");
            // The subtitle button and layout are shown only while a player exists, its state is at
            // least 2 and no ad is playing.
            visible &= (mPlayer != null) && (mPlayer.getCurrentState() >= 2);
            visible &= !mVideoAccessor.isPlayingAdvertise();

            mMovieControllerView.toggleSubtitleButtonVisibility(visible);
            if (mSubtitleView != null) {
                mSubtitleView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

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

            // The margin is scaled by display density, e.g. the landscape margin of 25 on a 3.0
            // density screen becomes 75 px; portrait keeps a zero margin.
            int bottomMarginPx = (int)(bottomMarginSp*getResources().getDisplayMetrics().density);
            lp.setMargins(0,0,0,bottomMarginPx);
            lp.gravity = Gravity.BOTTOM;
            mSubtitleView.setLayoutParams(lp);
        }
    }


    private void startLoadMpd( boolean isFallbacked)
    {
        Context context = mContext;
        String userAgent = Util.makeUserAgent( null );
        String url = mMoviePlayerParam.getContentUrl();
        if (isFallbacked) {
            url = UriUtils.fallbackURL(url);
        }

        Looper looper = mHandler.getLooper();

        WidevineMediaDrmRequestExecutor.Params wvMediaDrmReqParam = new WidevineMediaDrmRequestExecutor.Params();
        wvMediaDrmReqParam.ticket = mMoviePlayerParam.getSecureToken();
        wvMediaDrmReqParam.licenseServerUrl = RemoteEnv.getWvDrmServerUrl2();
        wvMediaDrmReqParam.ticketApi = RemoteEnv.getTicketApi2();
        wvMediaDrmReqParam.videoId = mMoviePlayerParam.getWidevineStreamId();
        // Ticket acquisition is requested only for local media.
        wvMediaDrmReqParam.needTicketAcquisition = mMoviePlayerParam.isLocalMedia();

        DashDrmLicenseLoader.LicenseRequestExecutor licRequestExecutor
                = new WidevineMediaDrmRequestExecutor(mContext,wvMediaDrmReqParam);

        // License loader callbacks are delivered on the looper of mHandler.
        dashDrmLicenseLoader = new DashDrmLicenseLoader(context, userAgent, url, looper,
                licRequestExecutor, dashDrmLicenseLoaderCb);
        dashDrmLicenseLoader.startAcquire();
    }

    /**
     * Turning fitsSystemWindows off does not remove insets already applied as padding, so portrait
     * clears the padding explicitly.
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
        // setSecure exists from API 17; it keeps the video surface out of screenshots and
        // non-secure displays.
        if (Build.VERSION.SDK_INT >= 17) {
            mSurfaceView.setSecure(true);
        }
        mSurfaceContainer.addView(mSurfaceView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mSurfaceOverlayView = new View(mContext, null);
        mSurfaceOverlayView.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams surfaceOverlayViewParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        surfaceOverlayViewParam.gravity = Gravity.CENTER;


        // Child order sets the stacking: video container, black overlay, touch interceptor,
        // controller background, then the controller with the alert view inside it.
        frameMoviePlayerFragment.addView(mSurfaceContainer);
        frameMoviePlayerFragment.addView(mSurfaceOverlayView, surfaceOverlayViewParam);

        View interceptTouchView = new View(mContext);
        interceptTouchView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.enter(TAG, "onTouch", "");
                // Touches are consumed only when the gesture detector accepts them; in panorama
                // mode they are left to the views below unless the controller is showing, so
                // dragging can move the view.
                return mGestureDetector != null && (!isPanorama() || isMovieControllerVisible()) && mGestureDetector.onTouchEvent(event);
            }
        });
        frameMoviePlayerFragment.addView(interceptTouchView, surfaceOverlayViewParam);


        View background = new View(mContext);
        background.setBackground(getResources().getDrawable(R.drawable.background_movie_controller));
        // Starts hidden; the controller view receives it as its overlay.
        background.setVisibility(View.INVISIBLE);
        frameMoviePlayerFragment.addView(background, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));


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

        // The surface callback is added on every start, and a new OrientationResetHandler is
        // created each time.
        mSurfaceView.getHolder().addCallback(mSurfaceHolderCb);

        registerReceiver();

        //add orientation reset handler
        mOrientationResetHandler = new OrientationResetHandler(mContext);
        mOrientationResetHandler.setActivity(getActivity());

    }

    private void stopPlaybackIfExternalDisplayConnected(){
        if(isViolateExternalDisplayConnectivityPolicy()) {
            releasePlayer();
            showAlertStoppedPlaybackExternalDisplayDetected();
        }
    }

    private boolean havingSensorRequiredInPanorama()
    {
        if (mContext == null) return false;
        SensorManager sm = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        // Panorama needs both an accelerometer and a gyroscope; a missing service, a null list or
        // an empty list all give false.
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


    private boolean isPanorama()
    {
            return (mCurrentMoviePlayerAsset != null)
                    && (Build.VERSION.SDK_INT>=19 )
                    && mCurrentMoviePlayerAsset.getPanoramaParam() != null;
    }


    private void initPlayer() throws Exception {
        Log.enter(TAG, "initPlayer", "");

        MediaType.MediaContentType contentType = mCurrentMoviePlayerAsset.getContentType();

        // Panorama playback needs API 19 and is bypassed while a linear ad plays, so ads always
        // use the flat surface.
        if ( isPanorama() && (Build.VERSION.SDK_INT>=19) && !isPlayingLinearAd() ) {
            if (mVrVideoView == null) {
                mVrVideoView = new VrVideoView(mContext);

                mVrVideoView.setFullscreenButtonEnabled(false);
                mVrVideoView.setStereoModeButtonEnabled(false);
                mVrVideoView.setInfoButtonEnabled(false);
                mVrVideoView.setTransitionViewEnabled(false);

                // Inserted at index 0 so the VR view sits beneath the other children of the
                // surface container, such as the subtitle layout.
                mSurfaceContainer.addView(mVrVideoView, 0, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
            }

            if (contentType == MediaType.MediaContentType.HLS || contentType == MediaType.MediaContentType.MP4) {
                mPlayer = new VRPlayer(mContext, mCurrentMoviePlayerAsset, mVrVideoView, vrPlayerListener);
            } else {
                // Only HLS and MP4 can be shown in VR; any other type fails here and the caller's
                // exception handling decides what happens.
                throw new IllegalStateException("VR not supported " + contentType.name());
            }

            mSurfaceView.setVisibility(View.INVISIBLE);
            mVrVideoView.setVisibility(View.VISIBLE);
        } else if(contentType == MediaType.MediaContentType.WIDEVINE_WVM ) {
            mPlayer = new WidevineWvmMoviePlayer(mContext, mCurrentMoviePlayerAsset);
        } else if(contentType == MediaType.MediaContentType.HLS ) {
            if(Build.VERSION.SDK_INT >= 16) {
                mPlayer = new MoviePlayerBasedExoPlayer(mContext, mCurrentMoviePlayerAsset);
            } else {
                mPlayer = new HlsMoviePlayer(mContext, mCurrentMoviePlayerAsset);
            }
        } else if(contentType == MediaType.MediaContentType.DASH ){
            // DASH goes through the DRM session manager and has no fallback player below API 19.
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
        // During a linear ad, player control events go to the ad manager instead of the fragment's
        // own listener.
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

        // The rate is applied after prepare; the -1 sentinel becomes normal speed on first use.
        if (isPlaybackRateAvailableByIntentParams()) {
            if (currentPlaybackRate == -1.0f) {
                currentPlaybackRate = 1.0f;
            }
            mPlayer.setPlaybackRate(currentPlaybackRate);
        }

        Log.d(TAG, "setVideoURI: " + mCurrentMoviePlayerAsset.getPath());

        if (mCurrentMediaTracker != null){
            mCurrentMediaTracker.setMoviePlayer(mPlayer);
        }

        if ( mMovieControllerView!=null ) mMovieControllerView.setIsPanorama(isPanorama());

    }

}
