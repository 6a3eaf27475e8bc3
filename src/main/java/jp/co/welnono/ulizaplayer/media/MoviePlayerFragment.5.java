package jp.co.welnono.ulizaplayer.media;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.GestureDetector;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManagerInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.track.VideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.MovieGestureHandler;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private BroadcastReceiver controlPlayerReceiver;

    private static final StringBuilder mFormatBuilder = new StringBuilder();
    private MoviePlayerInterface mPlayer;
    private AdManagerInterface mAdManager;
    private CastManager mCastManager;
    private WidevineController mWvCtrl;

    private Handler mHandler;
    private Context mContext;

    private MovieControllerView mMovieControllerView;

    private GestureDetector mGestureDetector;
    private MovieGestureHandler mMovieGestureHandler;
    private DefaultMediaKeyDispatcher mMediaKeyDispatcher;

    // ExternalDisplayDetectHandler
    private ExternalDisplayDetectHandler mExternalDisplayDetectHandler;

    private boolean mShouldInitialize = false;

    private VideoTracker mCurrentMediaTracker;
    private ContentVideoTracker mContentVideoTracker;

    private PlayerFragmentControlInterface mPlayerFragmentController;
    private AdControllerManagerInterface mAdControllerManager;
    private ClickThroughHandler mClickThroughHandler;
    private PlayerFragmentCallback mPlayerFragmentCallback;
    private OverlayWebViewFragmentControlInterface mOverlayWebViewFragmentController;

    private float currentPlaybackRate = -1f;

    private MoviePlayerAsset mCurrentMoviePlayerAsset;
    private MoviePlayerAsset mContentVideoAsset;

    protected class ControlPlayerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");
            if (null == intent || null == intent.getData())
                return;
            Uri uri = intent.getData();
            if(uri.getScheme().equals("scheme_from_main_activity")){
                String host = uri.getPath();
                // The path keeps its leading slash, so substring(1) drops it before comparing.
                if(!TextUtils.isEmpty(host) && host.substring(1).equals("mainactivity2movieplayerfragment")) {
                    String key = uri.getQueryParameter("movie_player_key_action");
                    switch (key) {
                        case "action_close_player":
                            closePlayer();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public interface PlayerFragmentControlInterface {
        boolean isPlayerFullscreenMode();
        void togglePlayerFullscreen(boolean toFullscreen);
        void showExternalView(String view);
    }

    public interface OverlayWebViewFragmentControlInterface {
        boolean isShowingOverlayWebView();
        boolean getOverlayWebViewVisibility();
        void setOverlayWebViewVisibility(boolean visible);
        boolean isOverlayWebViewAvailable();
    }

    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        public MyHandler(MoviePlayerFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment ref) {
            ref.handleMessage(msg);
        }
    }

    private CastManager.CastManagerListener mCastManagerListener = new CastManager.CastManagerListener() {
        @Override
        public void onCastConfigLoaded() {
            Log.enter(TAG, "onCastConfigLoaded");
            startCast();
        }

        @Override
        public void onStartCastResult(int resut) {
            Log.enter(TAG, "onStartCastResult", "resut=" + resut);
            // The cast result is applied only while the fragment is attached to an activity, since
            // the callback can arrive after detach.
            Activity activity = getActivity();
            if (activity != null) {
                afterCastStart(resut);
            }
        }
    };

    public static interface PlayerFragmentCallback{
        void onPrepare();
        void onCompletePlayback();
        void onCallbackEvent(OverlayWebViewJSBuilder builder);
    }

    private final Formatter mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());

    private MoviePlayerInterface.MetaDataListener mMetaDataListener
            = new MoviePlayerInterface.MetaDataListener() {

        @Override
        public void onUserDefinedMetaData(Map<String, String> userDefinedMetadata, long position) {
            Log.d(TAG, "onUserDefinedMetaData");
            UserDefinedMetaData metaData = null;
            if (userDefinedMetadata == null || userDefinedMetadata.isEmpty())
                return;
            // Only the "suvt" entry is used; maps without it are ignored.
            if (userDefinedMetadata.containsKey("suvt")) {
                metaData = parseUserDefinedMetaData(
                        userDefinedMetadata.get("suvt"), position);
            } else {
                return;
            }

            if (metaData != null) {
                // for live midroll
                if (metaData.getMetaDataType() == UserDefinedMetaData.MetaDataType.LIVEMIDROLL) {
                    Log.d(TAG, "metaData is live midroll");
                    // Live midrolls are queued on the ad manager only when IMA is not in use and
                    // the player is not in background mode. The cast assumes the ad manager is the
                    // concrete AdManager type.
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
                        // Cuetones are forwarded to the host as a JS event and are dropped when no
                        // callback is attached.
                        mPlayerFragmentCallback.onCallbackEvent(getJSBuilder("cuetone").setCuetone(metaData.getCuetoneStr()));
                    }
                }
            }
        }

        public UserDefinedMetaData parseUserDefinedMetaData(String metaDataStr, long position) {
            Log.enter(TAG, "parseUserDefinedMetaData", "position=" + position);
            if (TextUtils.isEmpty(metaDataStr))
                return null;

            try {
                JsonReader jsonReader = new JsonReader(new StringReader(metaDataStr));
                String name;
                int offset = -1;
                List<String> urls = new ArrayList<>();
                // Metadata that is not a JSON object yields null. The catch below also turns every
                // reader failure into null, so callers only ever see a result or null.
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
                        } else if (name.equals("cuetone")) {
                            // A cuetone entry ends parsing at once and is taken as raw text from
                            // the whole metadata string rather than from the reader. Any later
                            // keys are ignored.
                            String cuetoneStr = getSubJsonStr(metaDataStr, "cuetone");
                            Log.d(TAG, "cuetone metaDataStr " + cuetoneStr);
                            if (null == cuetoneStr)
                                return null;
                            return new UserDefinedMetaData(cuetoneStr);
                        }
                    }

                    jsonReader.endObject();

                    // A midroll is built only when both an offset and at least one URL were read.
                    // -1 marks a missing offset, so an offset of -1 in the data is treated as
                    // absent.
                    if (offset != -1 && !urls.isEmpty()) {
                        // The offset is in seconds and is added as milliseconds to the cue
                        // position, which is narrowed from long to int. For example, position
                        // 60000 with offset 5 gives an ad start of 65000.
                        int startPosition = Long.valueOf(position).intValue();
                        Log.d(TAG, "parseUserDefinedMetaData urls:" + urls
                                + " AdPlayPosition:" + (startPosition + offset * 1000));
                        return new UserDefinedMetaData(urls, startPosition + offset * 1000);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to parse JSON", e);
            }

            return null;
        }
    };

    private MoviePlayerInterface.ResetPlaybackRateListener mResetPlaybackRateListener
            = new MoviePlayerInterface.ResetPlaybackRateListener() {
        @Override
        public void onResetPlaybackRate() {
            Log.enter(TAG, "onResetPlaybackRate");

            if (null != mPlayer && null != mMovieControllerView) {
                // The rate goes back to 1.0 on both the player and the speed button, so the UI
                // matches playback.
                currentPlaybackRate = 1.0f;
                mPlayer.setPlaybackRate(currentPlaybackRate);
                mMovieControllerView.setSpeedButtonValue(currentPlaybackRate);
                mMovieControllerView.toggleSpeedButtonVisibility(true);
                // player state 3: ready
                if (null != mContentVideoTracker
                        && mPlayer.getCurrentState() == 3) {
                    mContentVideoTracker.addQueryParam("playbackrate",
                            String.valueOf(currentPlaybackRate));
                    mContentVideoTracker.sendChangePlaybackRateEvent(
                            mContentVideoAsset.getLastPlaybackPosition());
                }
            }
        }
    };

    private BroadcastReceiver receiverFromBGService = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "onReceive");
            if (null == intent || null == intent.getData())
                return;
            Uri uri = intent.getData();
            if (uri.getScheme().equals("scheme_uliza_bg_controller")) {
                String path = uri.getPath();
                // The path keeps its leading slash, so substring(1) drops it before comparing.
                if (!TextUtils.isEmpty(path) && path.substring(1).equals("service2Player")) {
                    String command = uri.getQueryParameter("key_action");
                    switch (command) {
                        case "action_pause":
                            pausePlayback();
                            break;
                        case "action_play":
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
     * Skip intervals are read from RemoteEnv once, when the fragment is constructed.
     */
    private final long skipBackwardButtonSeconds = RemoteEnv.getSkipBackwardSeconds();
    private final long skipForwardButtonSeconds = RemoteEnv.getSkipForwardSeconds();

    /**
     * When the content is finished, the whole session completes. When a non-content item such as
     * an ad is current, the player is released and the content asset and tracker become current
     * before preparation is requested. When content is already playing, nothing happens.
     */
    private void handleNextPlayback() {
        if (isContentVideoCompleted()) {
            onCompletedContentVideoAndAdvertisement();
        } else if (!isPlayingContentVideo()) {
            releasePlayer();
            mCurrentMoviePlayerAsset = mContentVideoAsset;
            mCurrentMediaTracker = mContentVideoTracker;
            Log.d(TAG, "WHAT_PREPARE_PLAYER");
            // message 3: prepare player
            mHandler.sendEmptyMessage(3);
        }
    }

    public MoviePlayerAccessorInterface getVideoAccessor() {
        return mVideoAccessor;
    }

    @Override
    public void onAttach(Context context) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(context);

        // The host activity must implement ClickThroughHandler or attaching fails. The other host
        // interfaces are optional, so their fields may stay null and must be null-checked before
        // use.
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

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "");
        super.onCreate(savedInstanceState);
        mContext = getActivity();

        // The handler holds the fragment through a weak reference, so queued messages do not keep
        // a destroyed fragment alive.
        mHandler = new MyHandler(this);

        mExternalDisplayDetectHandler = new ExternalDisplayDetectHandler(mContext);
        mExternalDisplayDetectHandler.setListener(mExternalDisplayDetectObserver);

        mMovieGestureHandler = new MovieGestureHandler();
        mMovieGestureHandler.setGestureDetectedListener(mGestureListener);

        mGestureDetector = new GestureDetector(mContext, mMovieGestureHandler);

        mMediaKeyDispatcher = new DefaultMediaKeyDispatcher();

        // DRM setup happens only when the application provides Widevine, so mWvCtrl may be null
        // afterwards.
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

        if (CastManager.isCastAvailable(getContext())) {
            mCastManager = CastManager.getInstance();
            int result = mCastManager.initialize(getActivity(), RemoteEnv.getCastAppId());
            // Any non-zero result from initialize leaves casting disabled for this fragment, with
            // mCastManager set to null.
            if (result != 0) {
                mCastManager = null;
            }
        }

        // The flag is set before the message is queued. The message is handled on a later looper
        // pass after onCreate returns, where the flag is read.
        mShouldInitialize = true;
        // message 10: send playback event
        mHandler.sendEmptyMessage(10);

        // The null check keeps the receiver from being registered twice. It is registered on the
        // application context's LocalBroadcastManager.
        if (null == controlPlayerReceiver) {
            controlPlayerReceiver = new ControlPlayerReceiver();
            IntentFilter controlPlayerIntentFilter = new IntentFilter();
            controlPlayerIntentFilter.addAction("action_from_main_activity");
            controlPlayerIntentFilter.addDataScheme("scheme_from_main_activity");
            LocalBroadcastManager.getInstance(mContext.getApplicationContext()).registerReceiver(controlPlayerReceiver, controlPlayerIntentFilter);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "");
        super.onActivityCreated(savedInstanceState);
    }

}
