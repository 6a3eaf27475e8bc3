/*
 * Runs movie playback from a start URI in the launching intent. The URI is parsed into start
 * parameters, then loaders fetch advertising-id info (when RemoteEnv allows it) and the remote
 * environment. Only then does one fragment transaction build the player, ad client, companion-ad
 * controller and an optional overlay web view. The chain is onCreate, onCreateInner, the
 * advertising-info loader, startUpdateRemoteEnv, the remote-env loader, postProcessUpdateRemoteEnv
 * and initializeFragments; onNewIntent reruns it from the loaders after removing the old
 * fragments. finish() is deferred through a handler message and isFinishing() also reports a
 * queued one, so each later step checks isFinishing(). The activity also answers the fragments'
 * callbacks: playback control, fullscreen and external-view layout, overlay visibility, ad info,
 * and starting activities by private action names.
 */
package jp.co.welnono.ulizaplayer;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.widget.ProgressBar;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.ads.AdClientFragment;
import jp.co.welnono.ulizaplayer.ads.AdClientInterface;
import jp.co.welnono.ulizaplayer.ads.AdControllerManagerInterface;
import jp.co.welnono.ulizaplayer.ads.ClickThroughHandler;
import jp.co.welnono.ulizaplayer.ads.GoogleServiceAdvertisingInfo;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerFragment;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.ulizaplayer.ads.loader.AdvertisingInfoLoader;
import jp.co.welnono.ulizaplayer.app.UlizaPlayerApplication;
import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.loader.RemoteEnvLoader;
import jp.co.welnono.ulizaplayer.media.MoviePlayerAccessorInterface;
import jp.co.welnono.ulizaplayer.media.MoviePlayerExternalViewFragment;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewFragment;
import jp.co.welnono.ulizaplayer.media.OverlayWebViewJSBuilder;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.videoads.IAdvertisingInfo;

public class MovieActivity extends AppCompatActivity implements
		AdControllerManagerInterface,
		MoviePlayerFragment.PlayerFragmentControlInterface,
        MoviePlayerFragment.PlayerFragmentCallback,
		ClickThroughHandler,
		PrivateIntentHandleContext,
		OverlayWebViewFragment.OverlayWebViewCallback,
		MoviePlayerFragment.OverlayWebViewFragmentControlInterface

{
	// Message.what
	private static final int WHAT_FINISH_ACTIVITY = 1;

	private static final String TAG_FRAGMENT_COMPANION_ADS_CONTROLLER = "tag_companion_ads_controller";

	/**
     * Key for additional param
     */
    public static final String KEY_DOWNLOAD_URL_PARAM = "download_data";

	// Loader ids and request code for activity result
	private static final int LOADER_ID_REMOTE_ENV_LOADER = 1;
	/**
	 * Passed to restartLoader and destroyLoader; the two loader ids differ, so restarting one
	 * loader never replaces the other, and each loader is destroyed once its result arrives.
	 */
	private static final int LOADER_ID_ADVERTISING_INFO_LOADER = 500;
	/**
	 * Request code for the click-through page; onActivityResult matches it and sets mIsRestarting
	 * when the result is RESULT_CANCELED.
	 */
	public static final int CODE_OPEN_CLICK_THROUGH_URL = 1000;

    // fragment tags
    private static final String TAG_FRAGMENT_VIDEO_PLAYER = "tag_video_player";
	private static final String TAG_FRAGMENT_ADS_CLIENT = "tag_ads_client";
	/**
	 * isPlayerFullscreenMode and showExternalView look the external view up by this tag; when
	 * nothing is registered under it, the player counts as fullscreen.
	 */
	private static final String TAG_FRAGMENT_EXTERNAL_VIEW = "tag_external_view";

	/**
	 * Preferences key of the UUID that syncLocalGeneratedId creates once and reuses as advertising
	 * id when the advertising-id feature is off and no device id was passed.
	 */
	private static final String LOCAL_GENERATED_ADVERTISING_ID = "local_generated_advertising_id";

	// Activity results
	public static final int ACTIVITY_RESULT_UNKNOWN = 0;
	/**
	 * Codes passed to setResult before finish: playback completed, download started (set only
	 * after the download activity launched), unauthorized (set only after a session-renewal
	 * activity launched), and general error for a missing or unusable start URI.
	 */
	public static final int ACTIVITY_RESULT_PLAYBACK_COMPLETED = 1;
	public static final int ACTIVITY_RESULT_STOP_BY_USER = 2;
	public static final int ACTIVITY_RESULT_START_CAST = 3;
	public static final int ACTIVITY_RESULT_START_DOWNLOAD = 4;
	public static final int ACTIVITY_RESULT_GENERAL_ERROR = -1;
	public static final int ACTIVITY_RESULT_UNAUTHORIZED_ERROR = -2;

	/**
	 * Tag used both when adding the overlay and when toggleOverlayWebViewVisibility finds its view
	 * again.
	 */
	private static final String TAG_FRAGMENT_OVERLAY_WEBVIEW = "tag_overlay_webview";

	protected static final String TAG = MovieActivity.class.getSimpleName();

    /**
     * Created in onCreateInner; until then dispatchTouchEvent skips gesture detection.
     */
    private GestureDetector gestureDetector;

	/**
	 * Set true when the click-through page returns with RESULT_CANCELED; cleared on every resume
	 * and stop.
	 */
	private boolean mIsRestarting = false;

	private boolean isPaused = false;

	/**
	 * Runs the deferred finish and the posted loader and fragment steps; onStop removes every
	 * message and runnable still pending in it.
	 */
	private Handler mHandler = new MyHandler(this);

	private ProgressBar mActivityProgressBar;
	private Context mContext;

    /**
     * Parsed start parameters; null until a playback URI is accepted, and reset to null each time
     * loadAppStartParamFromIntent runs, so a download link or a rejected URI leaves it null.
     */
    private AppStartParam mAppStartParam;

	/**
	 * Replaced together with the player fragment, so key dispatch and ad info always go to the
	 * newest player; null means no player yet.
	 */
	private MoviePlayerAccessorInterface mMoviePlayerAccessor;

	/**
	 * Ad客户端接口
	 */
	private AdClientInterface mAdClient;

	/**
	 * 创建的Fragment列表
	 */
	private List<WeakReference<Fragment>> mAttachedFragment = new ArrayList<WeakReference<Fragment>>();

    /**
     * Assigned only when the content is not panorama; while it is null, onAttachFragment registers
     * no companion ad slots.
     */
    private CompanionAdsControllerInterface mCompanionAdsController;

	/**
	 * OverlayWebViewFragment
	 */
	private OverlayWebViewFragment mOverlayWebViewFragment = null;

	/**
	 * MoviePlayerFragment
	 */
	private MoviePlayerFragment mMoviePlayerFragment = null;

	/**
	 * MoviePlayerExternalViewFragment
	 */
	private MoviePlayerExternalViewFragment mMoviePlayerExternalViewFragment = null;

	/**
	 * Result of the advertising-info loader; null until it delivers and cleared in onNewIntent and
	 * onDestroy, and getAdvertisingId returns null in its advertising-id branch while it is null.
	 */
	private GoogleServiceAdvertisingInfo mGoogleServiceAdvertisingInfo = null;
	/**
	 * When true, isOverlayWebViewAvailable treats an ad as not playing; it starts false.
	 */
	private boolean allowShowingOverlayWithAd = false;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// File logging is turned on only in debug builds compiled with file output and with a log
		// upload URL configured.
		if (Log.FILE_OUTPUT == 1 && BuildConfig.DEBUG)
		{
			if (!TextUtils.isEmpty(RemoteEnv.getLogUploadUrl()))
			{
				Log.enableFileOut(BuildConfig.DEBUG);
			}
		}

		Log.d(TAG, "UlizaPlayer_Android Version=2.10.1");

		Log.enter(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Log.d(TAG, "DeviceInfo DISPLAY=" + Build.DISPLAY);
		Log.d(TAG, "DeviceInfo MANUFACTURER=" + Build.MANUFACTURER);
		Log.d(TAG, "DeviceInfo MODEL=" + Build.MODEL);
		Log.d(TAG, "DeviceInfo VERSION.RELEASE=" + Build.VERSION.RELEASE);
		if (getIntent() != null)
		{
			Log.d(TAG, "onCreate : intent=" + getIntent());
		}
		setContentView(R.layout.activity_movie);
		// Applies the fullscreen flag for the starting orientation; onConfigurationChanged repeats
		// this after each rotation.
		configureSystemBar(getResources().getConfiguration());
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mContext = this;

		BGControllerService.forceHideNotification(mContext);
		BGControllerService.finishBGControllerService(this);

        if (RemoteEnv.isAllowGoogleCast())
		{
			// If this returns true, onCreate stops here, and the rest of start-up runs only from
			// the cancel listener, without Cast initialization; onActivityResult finishes the
			// activity when the Play services request code comes back.
			boolean playServicesError = GooglePlayUtil.updateGooglePlayServices(this, new DialogInterface.OnCancelListener() {
				// GooglePlayサービスでエラーの場合
				@Override
				public void onCancel(DialogInterface dialog) {
					// エラーの場合、CastSDKの初期化をせず、先に進む
					Log.enter(TAG, "onCancel");
					onCreateInner();
				}
			}, true);
			if(playServicesError)return;
		}
        // Cast is initialized only on this path, after the Play services check passed or was not
        // needed.
        if (CastManager.isCastAvailable(mContext))
        {
            CastManager.getInstance().initialize(this, RemoteEnv.getCastAppId());
        }

        onCreateInner();
	}

	/**
	 * Second half of start-up, reached either directly from onCreate or from the Play services
	 * cancel listener. It shows the progress bar, clears the stored session id and parses the
	 * intent. It then starts the advertising-info loader or, without that feature, the remote-env
	 * load.
	 */
	private void onCreateInner()
	{
		Log.enter(TAG, "onCreateInner");
		mActivityProgressBar = (ProgressBar) findViewById(R.id.activity_movie_progressbar);
        mActivityProgressBar.setVisibility(View.VISIBLE);

        // createInstance returns the cookie sync manager for this context, which must exist before
        // sync can be called.
        CookieSyncManager.createInstance(mContext).sync();
        gestureDetector = new GestureDetector(mContext, gestureListener);

		if (BuildConfig.DEBUG)
		{
			LoaderManager.enableDebugLogging(true);
			FragmentManager.enableDebugLogging(true);
		}
		// 每次启动时清除存储的session ID.
		SessionIdManager.clear();

        if (BuildConfig.DEBUG)
        {
            ResourceUtils.assetsFilesToLocal(getApplicationContext(), ".vtt");
        }

        // get param from intent
        loadAppStartParamFromIntent(getIntent());
        // loadAppStartParamFromIntent leaves the params null on every error and on download links,
        // so a download link also ends here, whether or not the download activity started;
        // finish() may then be queued a second time.
        if (mAppStartParam == null)
        {
            // error
            Log.e(TAG, "Could not obtain start param from intent");
            finish();
        }
        else
        {
            // start loading env
            if (RemoteEnv.isAllowAdvertisingId()) {
				// restartLoader, not initLoader, so every start runs a fresh lookup; its callback
				// goes on to startUpdateRemoteEnv.
				getSupportLoaderManager().restartLoader(LOADER_ID_ADVERTISING_INFO_LOADER, null, mAdvertisingInfoLoaderCb);
			} else {
                startUpdateRemoteEnv();
            }
        }
    }

	/**
	 * Removes, in one transaction, every still-live fragment that onAttachFragment recorded, then
	 * forgets all the references, including ones already collected. Because every attached
	 * fragment is recorded, this removes fragments from any source, not only those built in
	 * initializeFragments.
	 */
	protected void recycleFragments()
	{
		Log.enter(TAG, "recycleFragments", "");
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		for (WeakReference<Fragment> ref : mAttachedFragment)
		{
			Fragment f = ref.get();
			if (f != null)
			{
				ft.remove(f);
			}
		}
		mAttachedFragment.clear();
		// commit only schedules the removals; initializeFragments commits its own transaction
		// after this one, and the two run in commit order.
		ft.commit();
	}

	/**
	 * Builds the playback screen once the remote environment is loaded. It requests landscape for
	 * panorama content, clears the old fragments and hides the progress bar. One transaction then
	 * replaces the player and adds the ad client, the companion-ad controller (not for panorama)
	 * and, when the overlay param has a URL, the overlay web view.
	 */
	private void initializeFragments()
	{
		Log.enter(TAG, "initializeFragments", "");

		if (mAppStartParam == null)
		{
			// error
			finish();
		}
		else if (!isFinishing())
		{
			// The player parameters come from the same start params whose ad part becomes the ad
			// client's arguments below.
			MoviePlayerParam moviePlayerParam = MoviePlayerParam.Builder.buildFromAppStartParam(mAppStartParam);

            if (isPanorama())
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
            else
            {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
			recycleFragments();

            if (mActivityProgressBar != null)
            {
                mActivityProgressBar.setVisibility(View.GONE);
            }

			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			Bundle moviePlayerArgs = new Bundle();
            moviePlayerArgs.putParcelable(MoviePlayerFragment.KEY_MOVIE_PLAYER_PARAM, moviePlayerParam);
            mMoviePlayerFragment = new MoviePlayerFragment();
			// The accessor is replaced with the fragment, so dispatchKeyEvent and the advertising
			// info follow the new player.
			mMoviePlayerAccessor = mMoviePlayerFragment.getVideoAccessor();
            mMoviePlayerFragment.setArguments(moviePlayerArgs);

			ft.replace(R.id.frame_movie_player_fragment, mMoviePlayerFragment, TAG_FRAGMENT_VIDEO_PLAYER);

			final Bundle adsClientArgs = new Bundle();
			adsClientArgs.putParcelable(AdClientFragment.KEY_PARAM, mAppStartParam.getAdParams());
			AdClientFragment adClientFragment = new AdClientFragment();
			adClientFragment.setArguments(adsClientArgs);
			// Added without a container: the ad client has no view and is reached through
			// mAdClient and getAdClient.
			ft.add(adClientFragment, TAG_FRAGMENT_ADS_CLIENT);
			mAdClient = adClientFragment;

            if (!isPanorama())
            {
                CompanionAdsControllerFragment companionAdsCtrlFragment = new CompanionAdsControllerFragment();
                ft.add(companionAdsCtrlFragment, TAG_FRAGMENT_COMPANION_ADS_CONTROLLER);
                mCompanionAdsController = companionAdsCtrlFragment;
            }

			// An overlay is added only when its param carries a non-empty URL; otherwise an
			// overlay kept from an earlier start is removed and the field cleared, so all
			// visibility checks see none.
			if (mAppStartParam.getOverlayWebViewParam() != null && !TextUtils.isEmpty(mAppStartParam.getOverlayWebViewParam().getUrl()))
			{
				OverlayWebViewFragment overlayWebViewFragment = OverlayWebViewFragment.newInstance(mAppStartParam.getOverlayWebViewParam());
				ft.add(R.id.frame_overlay_view_parent_fragment, overlayWebViewFragment, TAG_FRAGMENT_OVERLAY_WEBVIEW);
				mOverlayWebViewFragment = overlayWebViewFragment;
			}
			else if (mOverlayWebViewFragment != null)
			{
				ft.remove(mOverlayWebViewFragment);
				mOverlayWebViewFragment = null;
			}

			ft.commit();
		}
	}

	/**
	 * Turns the intent's data URI into mAppStartParam. No data gives a general error and finish. A
	 * launch from history sets no params. An unparsable or non-playback URI gives a general error.
	 * Download mode restores the cookie session and hands off to handlePressDownloadLink with
	 * params left null. Playback mode keeps the params and stores the session id.
	 */
	private void loadAppStartParamFromIntent(Intent intent)
	{
		// Each intent starts without parameters; only a play link sets them.
		mAppStartParam = null;
		// check intent
		if (intent == null || intent.getData() == null)
		{
			// error
			setResult(ACTIVITY_RESULT_GENERAL_ERROR);
			finish();
			return;
		}

		Log.d(TAG, "intent: " + intent);
		// A relaunch from recents carries the old URI, which is not replayed; if a home page and a
		// scheme are configured, a view intent is sent to the scheme joined to the page by "+",
		// e.g. scheme s and page p give "s+p".
		if (intent != null && (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0)
		{
			String homePageUri = RemoteEnv.getHomePageUrl();
			String appScheme = RemoteEnv.getLaunchUriScheme();
			if (!TextUtils.isEmpty(homePageUri) && !TextUtils.isEmpty(appScheme)) {
				Uri homePageScheme = Uri.parse(appScheme + "+" + homePageUri);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW, homePageScheme);
				startActivity(viewIntent);
			}
		}
		else
		{
			AppStartParam appStartParam = AppStartParam.fromUri(intent.getData());
			if (appStartParam == null)
			{
				mAppStartParam = null;
				// error
				setResult(ACTIVITY_RESULT_GENERAL_ERROR);
				finish();
				return;
			}
			else if (appStartParam.getMode() == AppStartParam.Mode.DOWNLOAD)
			{
				// The session cookie is restored before the hand-off, even when the download
				// cannot start.
				if (!TextUtils.isEmpty(appStartParam.getSid()))
				{
					WebApiHelper.restoreSessionIdInCookie(this, appStartParam.getSid());
				}
				int result;
		        // Both values must be non-empty; ACTIVITY_RESULT_UNKNOWN makes
		        // handlePressDownloadLink do nothing.
		        if (!TextUtils.isEmpty(appStartParam.getWvstreamid()) && !TextUtils.isEmpty(appStartParam.getAssetPath()))
		        {
		            result = ACTIVITY_RESULT_START_DOWNLOAD;
		        }
		        else
		        {
		            Log.d(TAG, "Failed to start download due to illegal params: wvstreamid=" + appStartParam.getWvstreamid() + ", assetpath=" + appStartParam.getAssetPath());
		            result = ACTIVITY_RESULT_UNKNOWN;
		        }
		        handlePressDownloadLink(result, intent);
			}
			else if (!appStartParam.isPlaybackMode())
			{
				mAppStartParam = null;
				// error
				setResult(ACTIVITY_RESULT_GENERAL_ERROR);
				finish();
				return;
			}
			else
			{
				mAppStartParam = appStartParam;
				// set current session-id for receiving unauthorized response
				SessionIdManager.getInstance();
				SessionIdManager.setSessionId(appStartParam.getSid());
				// An empty sid still replaces the stored session id but leaves the cookie as it
				// was.
				if (!TextUtils.isEmpty(mAppStartParam.getSid()))
				{
					WebApiHelper.restoreSessionIdInCookie(this, mAppStartParam.getSid());
				}
			}
		}
	}

	/**
	 * Starts the private download action and passes the original URI under KEY_DOWNLOAD_URL_PARAM.
	 * The result is set and finish queued only when an activity actually started. A missing action
	 * name, no resolving activity or a denied permission therefore has no effect here. The
	 * instanceof test always holds, as this class implements PrivateIntentHandleContext.
	 */
	private void handlePressDownloadLink(int result, Intent intent)
    {
        Log.enter(TAG, "handlePressDownloadLink");
        boolean launchedActivity = false;
        // A link without its stream id or asset path starts no download.
        if (result == ACTIVITY_RESULT_START_DOWNLOAD && this instanceof PrivateIntentHandleContext)
		{
			// The action name is read from a string resource looked up by name; an empty name
			// skips the launch.
			String action = ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_DOWNLOAD");
			if (!TextUtils.isEmpty(action))
			{
				Bundle bundle = new Bundle();
				if (intent != null && (intent.getData() != null))
				{
					Log.d(TAG, "path :" + intent.getData());
					bundle.putParcelable(KEY_DOWNLOAD_URL_PARAM, intent.getData());
				}
				launchedActivity = startActivityWithPrivateAction(action, bundle);
			}
		}
		if (launchedActivity)
		{
			setResult(result);
			finish();
		}
    }

	/**
	 * Callbacks of the remote-environment loader; the loader fetches from the jpath in the start
	 * params when present, else from RemoteEnv's environment API.
	 */
	private final LoaderManager.LoaderCallbacks<RemoteEnvLoader.Result> mRemoteEnvLoaderCb = new LoaderManager.LoaderCallbacks<RemoteEnvLoader.Result>()
	{
		@Override
		public Loader<RemoteEnvLoader.Result> onCreateLoader(int id, Bundle args)
		{
			Log.enter(TAG, "onCreateLoader", "Loader<RemoteEnvLoader.Result>");
			String remoteEnvUrl;
			if (mAppStartParam == null || TextUtils.isEmpty(mAppStartParam.getJpath()))
            {
                remoteEnvUrl = RemoteEnv.getEnvironmentApi();
            }
            else
            {
                remoteEnvUrl = mAppStartParam.getJpath();
            }
            return new RemoteEnvLoader(mContext, remoteEnvUrl);
		}

		@Override
		public void onLoadFinished(Loader<RemoteEnvLoader.Result> loader, RemoteEnvLoader.Result result)
		{
			Log.enter(TAG, "onLoadFinished", "Loader<RemoteEnvLoader.Result>");
			// check result (authentication error)
			if (result.status == RemoteEnvLoader.STATUS_UNAUTHORIZED)
			{
                // If the renewal activity starts, handleAuthFailed queues finish, and the
                // isFinishing check below skips building the player; if it cannot start, loading
                // continues as for a normal result.
                handleAuthFailed(true);
			}
			// unless the session renewal took over, destroy request and continue
			if (!isFinishing())
			{
				// Destroying the loader keeps LoaderManager from delivering its cached result to
				// this callback again, which would build the fragments a second time.
				getSupportLoaderManager().destroyLoader(LOADER_ID_REMOTE_ENV_LOADER);
				postProcessUpdateRemoteEnv();
			}
		}

		@Override
		public void onLoaderReset(Loader<RemoteEnvLoader.Result> loader)
		{
			Log.enter(TAG, "onLoaderReset", "Loader<RemoteEnvLoader.Result>");
		}
	};

    /**
     * 広告ID
     */
    private final IAdvertisingInfo mAdvertisingInfo = new IAdvertisingInfo()
    {
        // Cache of the persisted local id, filled on first use by getAdvertisingId.
        String mLocalGeneratedId;

        @Override
        public String getAdvertiseAssetUrl()
        {
        	Log.enter(TAG, "getAdvertiseAssetUrl", "");
            // The ad asset URL and position are reported only while the player plays an ad;
            // otherwise they are null and 0.
            return mMoviePlayerAccessor != null && mMoviePlayerAccessor.isPlayingAdvertise() ?
                mMoviePlayerAccessor.getAssetUrl() : null;
        }

        @Override
        public int getAdvertiseVideoPosition()
        {
            return mMoviePlayerAccessor != null && mMoviePlayerAccessor.isPlayingAdvertise() ?
                mMoviePlayerAccessor.getCurrentPosition() : 0;
        }

        @Override
        public int getLastError()
        {
        	Log.enter(TAG, "getLastError", "");
            // Always 0; no error is tracked here.
            return 0;
        }

        // Chooses the id by priority. First comes a device id from the start params. Next, when
        // advertising ids are allowed, the Play services id, unless limit-ad-tracking is on or the
        // info is not loaded. Otherwise the UUID persisted in preferences is used. Example: no
        // device id, feature allowed and tracking limited gives null rather than the local id.
        @Override
        public String getAdvertisingId()
        {
        	Log.enter(TAG, "getAdvertisingId", "");
            String advertisingId = null;
            if (!TextUtils.isEmpty(mAppStartParam.getDeviceId()))
            {
                advertisingId = mAppStartParam.getDeviceId();
            }
            else if (RemoteEnv.isAllowAdvertisingId())
            {
                if (mGoogleServiceAdvertisingInfo != null)
                {
                    if (!mGoogleServiceAdvertisingInfo.isLimitAdTrackingEnabled())
                    {
                        advertisingId = mGoogleServiceAdvertisingInfo.getAdvertisingId();
                    }
                }
            }
            else
            {
                if (TextUtils.isEmpty(mLocalGeneratedId))
                {
                    mLocalGeneratedId = syncLocalGeneratedId();
                }
                advertisingId = mLocalGeneratedId;
            }

            return advertisingId;
        }
    };

	// 加载广告ID信息，完成后更新远程环境
	private LoaderManager.LoaderCallbacks<GoogleServiceAdvertisingInfo> mAdvertisingInfoLoaderCb = new LoaderManager.LoaderCallbacks<GoogleServiceAdvertisingInfo>()
	{
		@Override
		public Loader<GoogleServiceAdvertisingInfo> onCreateLoader(int id, Bundle args)
		{
			Log.enter(TAG, "onCreateLoader", "Loader<GoogleServiceAdvertisingInfo>");
			return new AdvertisingInfoLoader(mContext);
		}

		@Override
		public void onLoadFinished(Loader<GoogleServiceAdvertisingInfo> loader, GoogleServiceAdvertisingInfo data)
		{
			Log.enter(TAG, "onLoadFinished", "Loader<GoogleServiceAdvertisingInfo>");
			// The loader is destroyed before its result is used, so the next restartLoader runs a
			// new lookup; the remote-env load follows whatever the result holds.
			getSupportLoaderManager().destroyLoader(LOADER_ID_ADVERTISING_INFO_LOADER);
			mGoogleServiceAdvertisingInfo = data;
			startUpdateRemoteEnv();
		}

		@Override
		public void onLoaderReset(Loader<GoogleServiceAdvertisingInfo> loader)
		{
			Log.enter(TAG, "onLoaderReset", "Loader<GoogleServiceAdvertisingInfo>");
		}
	};

	/**
	 * Handles a new start URI while the activity is alive. An intent without data is ignored, and
	 * current playback goes on. Otherwise the params are parsed again. A rejected URI removes the
	 * fragments and finishes. An accepted one removes them, shows the progress bar and reruns the
	 * loader chain that rebuilds the screen.
	 */
	@Override
	protected void onNewIntent(Intent newIntent)
	{
		Log.enter(TAG, "onNewIntent", "");
		mGoogleServiceAdvertisingInfo = null;
		super.onNewIntent(newIntent);

		if (newIntent != null)
		{
			Log.d(TAG, "onNewIntent : intent=" + newIntent);
		}
		// check intent
		if (newIntent == null || newIntent.getData() == null)
		{
			Log.d(TAG, "Intent is empty");
		}
		else
		{
			setIntent(newIntent);
			// load param from data
			loadAppStartParamFromIntent(getIntent());

			// 每次启动时清除存储的session ID.
			SessionIdManager.clear();
			if (mAppStartParam == null)
			{
				// error, or a link that is no play link: the video shown goes with the screen
				recycleFragments();
				finish();
			}
			else
			{
				// set current session-id for receiving unauthorized response
				SessionIdManager.getInstance();
				// Set again because SessionIdManager.clear() just erased the id that
				// loadAppStartParamFromIntent stored.
				SessionIdManager.setSessionId(mAppStartParam.getSid());

				// 清除先前创建的Fragment.
				recycleFragments();

				if (mActivityProgressBar != null)
				{
	                mActivityProgressBar.setVisibility(View.VISIBLE);
				}
				// call update remote env
				if (RemoteEnv.isAllowAdvertisingId())
				{
					getSupportLoaderManager().restartLoader(LOADER_ID_ADVERTISING_INFO_LOADER, null, mAdvertisingInfoLoaderCb);
				}
				else
				{
					startUpdateRemoteEnv();
				}
			}
		}
	}

	/**
	 * Records every fragment attached to this activity for recycleFragments, and hands companion
	 * ad slot fragments to the companion controller; initializeFragments assigns that controller
	 * before committing the transaction that attaches the new fragments.
	 */
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		Log.enter(TAG, "onAttachFragment", "fragment=" + fragment);
		mAttachedFragment.add(new WeakReference<Fragment>(fragment));
        if (mCompanionAdsController != null && fragment instanceof CompanionAdSlotInterface)
        {
            mCompanionAdsController.addCompanionAdSlot((CompanionAdSlotInterface)fragment);
        }
	}

	// サマリ：ライフサイクル Restart
	@Override
	protected void onRestart()
	{
		Log.enter(TAG, "onRestart", "");
		super.onRestart();
		// Only a restart tells the player it is in the foreground again; the first start does not.
		if (mMoviePlayerFragment != null)
		{
			mMoviePlayerFragment.activityDidEnterForeground();
		}
	}

	// サマリ：ライフサイクル Start
	@Override
	protected void onStart()
	{
		Log.enter(TAG, "onStart", "");
		super.onStart();
	}

	// サマリ：ライフサイクル Resume
	@Override
	protected void onResume()
	{
		Log.enter(TAG, "onResume", "isRestarting=" + mIsRestarting);
		super.onResume();

		isPaused = false;

		mIsRestarting = false;
		if (mAppStartParam != null)
		{
			// スマホ縦向き、デフォルトはInlineFullScreen状態の場合の処理
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT &&
					isShowingOverlayWebView() &&
					!isFullscreenPlayback())
			{
				// In portrait without fullscreen playback the inline layout is in use, where
				// isOverlayWebViewAvailable also reports the overlay unavailable, so it is hidden.
				toggleOverlayWebViewVisibility(false);
			}
		}
	}

	// サマリ：ライフサイクル Pause
	@Override
	protected void onPause()
	{
		Log.enter(TAG, "onPause", "");
		super.onPause();

		isPaused = true;
	}

	// サマリ：ライフサイクル Stop
	@Override
	protected void onStop()
	{
		Log.enter(TAG, "onStop", "");
		super.onStop();
		mIsRestarting = false;
		// Every pending handler message and posted runnable is removed, including a queued finish
		// or a pending loader or fragment step; none of them is posted again on restart.
		mHandler.removeCallbacksAndMessages(null);

        if (mMoviePlayerFragment != null)
		{
			mMoviePlayerFragment.activityDidEnterBackground();
		}
	}

	// サマリ：ライフサイクル Destroy
	@Override
	protected void onDestroy()
	{
		Log.enter(TAG, "onDestroy", "");
		mGoogleServiceAdvertisingInfo = null;

		// The Cast manager is released with the activity only when the application is not an
		// UlizaPlayerApplication; otherwise it stays as it is.
		if (!(getApplication() instanceof UlizaPlayerApplication) && CastManager.isCastAvailable(this))
        {
            CastManager.getInstance().release();
        }

		// File output is turned off for every build type, ending what onCreate may have enabled.
		if (Log.FILE_OUTPUT == 1)
		{
			Log.enableFileOut(false);
		}

		super.onDestroy();

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		Log.enter(TAG, "onWindowFocusChanged", "hasFocus=" + hasFocus);

		super.onWindowFocusChanged(hasFocus);
	}

	/**
	 * Shows or hides the overlay fragment's view, found by tag; nothing happens while no overlay
	 * is set or its view is not created yet. Hiding also hides the player controls unless an ad is
	 * playing.
	 */
	private void toggleOverlayWebViewVisibility(boolean shouldVisible)
	{
		if (mOverlayWebViewFragment != null)
		{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_OVERLAY_WEBVIEW);
            if (fragment != null && fragment.getView() != null)
            {
                if (shouldVisible)
                {
                	fragment.getView().setVisibility(View.VISIBLE);
                }
                else
                {
                	fragment.getView().setVisibility(View.GONE);

                	// 広告再生中でなければコントローラーも隠す
                	if (mMoviePlayerFragment != null) {
                        boolean isPlayingAdvertise = mMoviePlayerFragment.getVideoAccessor().isPlayingAdvertise();
                        if (!isPlayingAdvertise) {
							mMoviePlayerFragment.hideMovieController();
                        }
                    }
                }
            }
		}
	}


	/**
     * シングルタップ対応（Playerviewタップ時）
     */
	protected boolean onSingleTapUp(MotionEvent e)
	{
		// A tap while the overlay is hidden brings it back and reports the tap as used; only the
		// gesture listener sees that value, since dispatchTouchEvent ignores it.
		if (mOverlayWebViewFragment != null && mOverlayWebViewFragment.getView() != null &&
				mOverlayWebViewFragment.getView().getVisibility() != View.VISIBLE)
		{
			toggleOverlayWebViewVisibility(true);
			return true;
		}
		return false;
	}

	private final GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener()
	{
		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return MovieActivity.this.onSingleTapUp(e);
		}
	};


	// The player view's taps reach onSingleTapUp through the detector.
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		if (gestureDetector != null)
		{
			// The detector sees each event first, but the event always goes on to the views as
			// well.
			gestureDetector.onTouchEvent(ev);
		}
		return super.dispatchTouchEvent(ev);
	}

	// サマリ：KeyEvent
	@Override
	public boolean dispatchKeyEvent(KeyEvent event)
	{
		Log.enter(TAG, "dispatchKeyEvent", "event=" + event);
		if (mMoviePlayerAccessor != null)
		{
			// The player gets each key first; the activity's default handling runs only when the
			// player does not consume it.
			return mMoviePlayerAccessor.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Log.enter(TAG, "onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode + ", Intent=" + data);
		if (requestCode == CODE_OPEN_CLICK_THROUGH_URL)
		{
			// A cancelled click-through page marks the return; any other result code is ignored.
			if (resultCode == RESULT_CANCELED)
			{
				mIsRestarting = true;
			}
		}
        else if (requestCode == GooglePlayUtil.REQUEST_CODE_GOOGLE_PLAY)
        {
            // Coming back from the Play services request always closes the screen, whatever the
            // result.
            finish();
        }
	}

	@Override
	public void openClickThrough(String clickThroughUrl)
	{
		Log.enter(TAG, "openClickThrough", "");
		// An empty URL does nothing; otherwise any activity that handles ACTION_VIEW opens it, and
		// its result comes back under CODE_OPEN_CLICK_THROUGH_URL.
		if (!TextUtils.isEmpty(clickThroughUrl))
		{
			Intent openPageIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            {
                // With FLAG_ACTIVITY_NEW_TASK the platform returns RESULT_CANCELED at once instead
                // of waiting for the page, so onActivityResult sets mIsRestarting as soon as the
                // page starts.
                openPageIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
			startActivityForResult(openPageIntent, CODE_OPEN_CLICK_THROUGH_URL);
		}
	}

	// Set system bar / navigation bar
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
		Log.enter(TAG, "onConfigurationChanged", "");
        super.onConfigurationChanged(newConfig);
        // Runs only for configuration changes the activity handles itself. It reapplies fullscreen
        // and bar colors and hides the overlay when rotated into the inline portrait layout. It
        // then sends the overlay a configuration-changed event built by the player.
        configureSystemBar(newConfig);
        configureSystemBarColor(newConfig);

        // スマホ縦向き、デフォルトはInlineFullScreen状態の場合の処理
        if (mAppStartParam != null &&
        		newConfig.orientation == Configuration.ORIENTATION_PORTRAIT &&
				isShowingOverlayWebView() &&
				!isFullscreenPlayback())
        {
        	toggleOverlayWebViewVisibility(false);
		}
        if(mOverlayWebViewFragment != null && mMoviePlayerFragment != null)
		{
			OverlayWebViewJSBuilder builder = mMoviePlayerFragment.getJSBuilder(OverlayWebViewJSBuilder.CONFIGURATION_CHANGED_EVENT);
			mOverlayWebViewFragment.onCallbackEvent(builder);
		}
    }

	/**
	 * From Android M on, it draws the system bars black in portrait and in the
	 * landscape_system_bar color in landscape. Other orientation values leave the colors
	 * unchanged, and older versions are untouched. It is called on rotation and when the player
	 * reports onPrepare.
	 */
	private void configureSystemBarColor(Configuration config)
	{
		Log.enter(TAG, "configureSystemBarColor");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			switch (config.orientation)
			{
				case Configuration.ORIENTATION_PORTRAIT:
					getWindow().setStatusBarColor(Color.BLACK);
					getWindow().setNavigationBarColor(Color.BLACK);
					break;
				case Configuration.ORIENTATION_LANDSCAPE:
					int color = getResources().getColor(R.color.landscape_system_bar);
					getWindow().setStatusBarColor(color);
					getWindow().setNavigationBarColor(color);
					break;
			}
		}
	}

	private void configureSystemBar(Configuration newConfig)
    {
		// From Jelly Bean on, this method changes nothing.
		Log.enter(TAG, "configureSystemBar");
        // 古いOSでは横向きの時だけフルスクリーンにする
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            switch (newConfig.orientation)
            {
                case Configuration.ORIENTATION_PORTRAIT:
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    break;
            }
        }
    }

	// サマリ：Handler
	protected void handleMessage(Message msg) {
		switch (msg.what)
		{
		case WHAT_FINISH_ACTIVITY:
			Log.enter(TAG, "handleMessage", "WHAT_FINISH_ACTIVITY");
			// super.finish is needed here; calling the override would only queue another message.
			super.finish();
			break;
		}
	}

	@Override
	public void finish()
	{
		// Defers the finish as a handler message, so code after a finish() call keeps running and
		// the activity closes on a later loop turn.
		Log.enter(TAG, "finish", "");
		Log.d(TAG, "WHAT_FINISH_ACTIVITY");
		mHandler.sendEmptyMessage(WHAT_FINISH_ACTIVITY);
	}

	@Override
	public boolean isFinishing() {
		Log.enter(TAG, "isFinishing", "");
		// Example: after finish() and before the message runs, super.isFinishing() is still false,
		// but the queued message makes this return true, which stops onLoadFinished and
		// postProcessUpdateRemoteEnv from building the player.
		return super.isFinishing() || mHandler.hasMessages(WHAT_FINISH_ACTIVITY);
	}

	/**
	 * Fullscreen means no fragment is registered under the external-view tag; makePlayerFullscreen
	 * only hides an existing external view, so once one exists this returns false until
	 * recycleFragments removes it.
	 */
	@Override
	public boolean isPlayerFullscreenMode()
	{
		Log.enter(TAG, "isPlayerFullscreenMode", "");
		// サマリ：フラグメントを探す
		Fragment fragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_EXTERNAL_VIEW);
		return fragment == null;
	}

	@Override
	public void togglePlayerFullscreen(boolean fullscreen)
	{
		Log.enter(TAG, "togglePlayerFullscreen", "");
		if (fullscreen)
		{
			makePlayerFullscreen();
		}
		else
		{
			makePlayerCollapse();
		}
	}

	// サマリ：ExternalView
	@Override
	public void showExternalView(String argsString)
	{
		Log.enter(TAG, "showExternalView", "");
		// A new external-view fragment is created only when the URL differs from the one the
		// current fragment got under "_url"; an equal URL keeps the existing view.
		Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(TAG_FRAGMENT_EXTERNAL_VIEW);

		if (oldFragment != null && oldFragment.getArguments() != null &&
				oldFragment.getArguments().getString("_url").equals(argsString))
		{
			Log.d(TAG, "Argument to launch external view is same with old argument");
		}
		else
		{
			Bundle args = new Bundle();
			args.putString("_url", argsString);
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			// サマリ：ExternalViewFragment作成
			mMoviePlayerExternalViewFragment = new MoviePlayerExternalViewFragment();
			mMoviePlayerExternalViewFragment.setArguments(args);
			ft.replace(R.id.frame_external_view_fragment, mMoviePlayerExternalViewFragment, TAG_FRAGMENT_EXTERNAL_VIEW);
			// The player frame is resized here, before the transaction runs.
			calculateFragmentSizeFromDisplay();
			ft.commit();
		}
	}

	/**
	 * Stretches the player frame to fill its parent and makes the external view INVISIBLE, so its
	 * fragment stays and still takes its space; makePlayerCollapse reverses this.
	 */
	private void makePlayerFullscreen()
	{
		View playerView = findViewById(R.id.frame_movie_player_fragment);
		ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		playerView.setLayoutParams(layoutParams);

		// external view
		Fragment externalFragment = getSupportFragmentManager().findFragmentById(R.id.frame_external_view_fragment);
		if (externalFragment != null)
		{
			externalFragment.getView().setVisibility(View.INVISIBLE);
		}
	}

	// サマリ：ExternalView
	private void makePlayerCollapse()
	{
		calculateFragmentSizeFromDisplay();

		// external view
		Fragment externalFragment = getSupportFragmentManager().findFragmentById(R.id.frame_external_view_fragment);
		if (externalFragment != null)
		{
			externalFragment.getView().setVisibility(View.VISIBLE);
		}
	}

	private void calculateFragmentSizeFromDisplay()
	{
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		View playerView = findViewById(R.id.frame_movie_player_fragment);
		ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
		// 16:9
		layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		// Multiplying first keeps the 16:9 ratio in integer math: a display 1080 px wide gives
		// 1080 * 9 / 16 = 607 px.
		layoutParams.height = displayMetrics.widthPixels * 9 / 16;
		playerView.setLayoutParams(layoutParams);
	}

	// サマリ：Implement
	@Override
	public AdClientInterface getAdClient()
	{
		Log.enter(TAG, "getAdClient", "");
		return mAdClient;
	}

	@Override
	public CompanionAdsControllerInterface getCompanionAdsController()
    {
		Log.enter(TAG, "getCompanionAdsController", "");
        // Null until a non-panorama initializeFragments has run.
        return mCompanionAdsController;
    }

	// サマリ：Implement
	@Override
	public IAdvertisingInfo getAdvertisingInfo()
	{
		Log.enter(TAG, "getAdvertisingInfo", "");
		return mAdvertisingInfo;
	}

	@Override
	public ViewGroup getCompanionAdView()
	{
		Log.enter(TAG, "getCompanionAdView", "");
		// Null while no external view has been created, so the companion ad then has no container.
		return mMoviePlayerExternalViewFragment != null ? mMoviePlayerExternalViewFragment.getCompanionAdView() : null;
	}

	// サマリ：コンパニオン広告同時表示
	@Override
	public void showCompanionByIMA(int companionWidth, int companionHeight)
	{
		Log.enter(TAG, "showCompanionByIMA");
		// Ignored when no external view exists, so companion sizes reported then are dropped.
		if (mMoviePlayerExternalViewFragment != null)
		{
			mMoviePlayerExternalViewFragment.showCompanion(companionWidth, companionHeight);
		}
	}

	/**
	 * Returns the stored UUID, creating it and saving it with a synchronous commit the first time,
	 * so later calls return the same id. synchronized only serializes calls on this activity
	 * instance.
	 */
	private synchronized String syncLocalGeneratedId()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        String localGeneratedId = prefs.getString(LOCAL_GENERATED_ADVERTISING_ID, "");
        if (TextUtils.isEmpty(localGeneratedId))
        {
            localGeneratedId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(LOCAL_GENERATED_ADVERTISING_ID, localGeneratedId);
            editor.commit();
        }
        return localGeneratedId;
    }

	private boolean isFullscreenPlayback()
	{
		// Counts as fullscreen on devices in TV mode or when no external-view parameters were
		// given; only the other case, with an external view, uses the inline portrait layout.
		// Needs mAppStartParam set.
		return UiManagerHelper.getUiMode(mContext) == UiManagerHelper.UiMode.TELEVISION
            || TextUtils.isEmpty(mAppStartParam.getExternalViewStartParams());
	}

	public boolean isPanorama()
	{
		// Below KitKat a panorama param is ignored, and the normal layout with the companion-ad
		// controller is built.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&
				mAppStartParam.getPanoramaParam() != null;
	}

	// サマリ：Fragment implement
	@Override
	public void onCompletePlayback()
	{
		Log.enter(TAG, "onCompletePlayback", "");
		// Finishes with ACTIVITY_RESULT_PLAYBACK_COMPLETED only when all of these hold: no overlay
		// param, not panorama, the player not in the background, and either fullscreen playback or
		// the params asking to close on completion. E.g. an inline player with an external view
		// stays open unless shouldClosePlayerWhenCompleted is set.
		if (mAppStartParam.getOverlayWebViewParam() == null &&
				!isPanorama() &&
                                (mMoviePlayerFragment == null || !mMoviePlayerFragment.isInBackground()) &&
                                (isFullscreenPlayback() || mAppStartParam.shouldClosePlayerWhenCompleted()))
		{
			setResult(ACTIVITY_RESULT_PLAYBACK_COMPLETED);
			finish();
		}
	}

	@Override
	public void onCallbackEvent(OverlayWebViewJSBuilder builder)
	{
		// Player events go to the overlay page; they are dropped when no overlay exists or after
		// onErrorHttpConnection cleared it.
		if (mOverlayWebViewFragment != null)
		{
			mOverlayWebViewFragment.onCallbackEvent(builder);
		}
	}

	@Override
	public void onPrepare()
	{
		Log.enter(TAG, "onPrepare");
		// Bar colors are first set when the player prepares and afterwards on each rotation.
		configureSystemBarColor(getResources().getConfiguration());
	}

	@Override
	public boolean startActivityWithPrivateAction(String action)
	{
		Log.enter(TAG, "startActivityWithPrivateAction", "");
		return startActivityWithPrivateAction(action, null);
	}

	@Override
	public boolean startActivityWithPrivateAction(String action, Bundle bundle)
	{
		// Starts an activity by implicit action name and reports whether it started. The target
		// must resolve. If perm_name_receive_intent names a permission, the target's package must
		// hold it, or nothing starts. ActivityNotFoundException becomes false, so callers decide
		// by the return value alone.
		Log.enter(TAG, "startActivityWithPrivateAction", "action=" + action);
		boolean started = false;
		if (!TextUtils.isEmpty(action))
		{
			Intent intent = new Intent(action);
			if (bundle != null)
			{
				intent.putExtras(bundle);
			}
			PackageManager pm = getPackageManager();
			// resolveActivity returns the component that would handle the intent; null means no
			// match, and false is returned.
			ComponentName component = intent.resolveActivity(pm);
			if (component != null)
			{
				boolean isPermitted = true;
				String permName = ResourceUtils.getString(mContext, "perm_name_receive_intent");
				if (!TextUtils.isEmpty(permName))
				{
					// checkPermission asks whether the resolving package was granted the named
					// permission; a denied package is not started.
					if (pm.checkPermission(permName, component.getPackageName()) == PackageManager.PERMISSION_DENIED)
					{
						isPermitted = false;
						Log.w(TAG, "Not granted receiving intent: intent=" + intent + ", component=" + component);
					}
				}

				if (isPermitted)
				{
					try
					{
						startActivity(intent);
						started = true;
					}
					catch (ActivityNotFoundException e)
					{
						// unable start activity
						Log.w(TAG, "Could not start activity: " + intent);
					}
				}
			}
		}
		return started;
	}

	/**
	 * Both service overloads always return false, so callers see every service request as not
	 * started.
	 */
	@Override
	public boolean startServiceWithPrivateIntent(String action)
	{
		Log.enter(TAG, "startServiceWithPrivateIntent", "");
		// not implement
		return false;
	}

	@Override
	public boolean startServiceWithPrivateIntent(String action, Bundle bundle)
	{
		Log.enter(TAG, "startServiceWithPrivateIntent", "");
		// not implement
		return false;
	}

    /**
     * EnvironmentのLogin情報取得失敗のハンドル
     * @param attemptRenewSession セッション更新あり
     */
    private void handleAuthFailed(boolean attemptRenewSession)
    {
        // Launches the session-renewal action when asked to; the screen finishes with
        // ACTIVITY_RESULT_UNAUTHORIZED_ERROR only if an activity started. With false, or with no
        // renewal screen, nothing happens and the caller goes on loading.
        boolean launchedActivity = false;
        if (attemptRenewSession)
        {
            if (this instanceof PrivateIntentHandleContext)
            {
                String action = ResourceUtils.getString(mContext, "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
                if (!TextUtils.isEmpty(action))
                {
                    launchedActivity = startActivityWithPrivateAction(action);
                }
            }
        }

        if (launchedActivity)
        {
            setResult(ACTIVITY_RESULT_UNAUTHORIZED_ERROR);
            finish();
        }
    }

    /**
     * 環境動的コンテンツ取得
     * LoaderManagerによって制御される
     */
    protected void startUpdateRemoteEnv()
    {
    	// Posted so that the restart runs on a later loop turn, after the advertising loader's
    	// onLoadFinished has returned; onStop discards it if it has not run yet.
    	mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				getSupportLoaderManager().restartLoader(LOADER_ID_REMOTE_ENV_LOADER, null, mRemoteEnvLoaderCb);
			}
		});
    }

    /**
     * 環境の動的コンテンツ取得完了後の処理
     */
    protected void postProcessUpdateRemoteEnv()
    {
		Log.enter(TAG, "postProcessUpdateRemoteEnv", "");
		if (!isFinishing())
		{
            // Posted because initializeFragments commits a fragment transaction, which is not
            // allowed inside a loader's onLoadFinished; initializeFragments checks isFinishing
            // again when it runs.
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    initializeFragments();
                }
            });
		}
    }

    /**
     * 播放器要求执行播放
     */
	@Override
	public void playPlayback()
	{
		// This and the following playback commands do nothing until the player fragment exists.
		if (mMoviePlayerFragment != null)
		{
			mMoviePlayerFragment.playPlayback();
		}
	}

	@Override
	public void pausePlayback()
	{
		if (mMoviePlayerFragment != null)
		{
			mMoviePlayerFragment.pausePlayback();
		}
	}

	@Override
	public void seekPlayback(int position)
	{
		if (mMoviePlayerFragment != null)
		{
			mMoviePlayerFragment.seekPlayback(position);
		}
	}

	@Override
	public void stopPlayback()
	{
        // A stop request is skipped while the player shows an alert.
        if (mMoviePlayerFragment != null && !mMoviePlayerFragment.isAlertShowing())
		{
			mMoviePlayerFragment.stopPlayback();
		}
	}

	@Override
	public void setVisibility(boolean visibility)
	{
		// Requests through this path apply only when isOverlayWebViewAvailable allows;
		// setOverlayWebViewVisibility below applies them without that check.
		if (isOverlayWebViewAvailable()) {
			toggleOverlayWebViewVisibility(visibility);
		}
	}

	/**
	 * 如果显示弹出层则返回true，否则返回false。
	 */
	@Override
	public boolean isShowingOverlayWebView()
	{
		// False when no overlay exists, its view is not created yet, or the view is INVISIBLE or
		// GONE.
		boolean isShowing = false;
		if (mOverlayWebViewFragment != null && mOverlayWebViewFragment.getView() != null
				&& mOverlayWebViewFragment.getView().getVisibility() == View.VISIBLE)
		{
			isShowing = true;
		}
		return isShowing;
	}

	/**
	 * 如果可以显示弹出层，
	 * 则返回true，否则返回false。
	 */
	@Override
	public boolean isOverlayWebViewAvailable()
	{
		// Available means all of these: an overlay exists, its page has finished loading, no
		// player alert shows, no ad plays (unless allowShowingOverlayWithAd), and the screen is
		// not in the inline portrait layout. E.g. a phone in portrait with external-view params is
		// unavailable; in landscape it becomes available once the page loads.
		boolean available = false;
		if (mOverlayWebViewFragment != null)
		{
			boolean isPlayingAdvertise = mMoviePlayerFragment.getVideoAccessor().isPlayingAdvertise();
			if (allowShowingOverlayWithAd){
				isPlayingAdvertise = false;
			}
			boolean isAlertShowing = mMoviePlayerFragment.isAlertShowing();
			boolean isPageLoadedComplete = mOverlayWebViewFragment.isPageLoadedComplete();
			boolean isInlineFullScreen = false;
			if (mAppStartParam != null)
			{
				isInlineFullScreen = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
						&& !isFullscreenPlayback());
			}

			if (!isPlayingAdvertise && !isAlertShowing && !isInlineFullScreen &&isPageLoadedComplete)
			{
				available = true;
			}
		}
		return available;
	}

	@Override
	public void setOverlayWebViewVisibility(boolean visibility)
	{
		toggleOverlayWebViewVisibility(visibility);
	}

	@Override
	public OverlayWebViewJSBuilder getJSBuilder()
	{
		// Null before the player exists; otherwise a get-player-info event built by the player.
		return mMoviePlayerFragment == null ? null
				: mMoviePlayerFragment.getJSBuilder(OverlayWebViewJSBuilder.GET_PLAYER_INFO_EVENT);
	}

	@Override
	public boolean getOverlayWebViewVisibility()
	{
		boolean overlayWebViewVisibility = false;
		// Initial visibility from the start params: true only for Visibility.visible; hidden, any
		// other value, or no overlay param gives false.
		if (mAppStartParam.getOverlayWebViewParam() != null)
		{
			AppStartParam.OverlayWebViewParam.Visibility visibility = mAppStartParam.getOverlayWebViewParam().getVisibility();
			if (visibility == AppStartParam.OverlayWebViewParam.Visibility.visible)
			{
				overlayWebViewVisibility = true;
			}
			else if (visibility == AppStartParam.OverlayWebViewParam.Visibility.hidden)
			{
				overlayWebViewVisibility = false;
			}
		}
		return overlayWebViewVisibility;
	}

	@Override
	public void onErrorHttpConnection()
	{
		Log.d(TAG, "onErrorHttpConnection");
		// When the overlay's view exists, the view is hidden and the field dropped, after which
		// every overlay check treats the overlay as absent; the fragment itself stays in the
		// fragment manager until recycleFragments.
		if (mOverlayWebViewFragment != null && mOverlayWebViewFragment.getView() != null)
		{
			mOverlayWebViewFragment.getView().setVisibility(View.GONE);
			mOverlayWebViewFragment = null;
		}
	}

	@Override
	public void hideMovieController()
	{
		if (mMoviePlayerFragment != null)
        {
            // Hidden only when visible, so the player gets no hide request it does not need.
            if (mMoviePlayerFragment.isMovieControllerVisible())
            {
                mMoviePlayerFragment.hideMovieController();
            }
        }
	}

	@Override
	public void setNavVisibility(boolean visibility)
	{
		if (mMoviePlayerFragment != null)
        {
            mMoviePlayerFragment.setNavVisibility(visibility);
        }
	}

	/**
	 * Forwards each message to the handleMessage of the activity passed to the superclass
	 * constructor.
	 */
	private static class MyHandler extends WeakReferenceHandler<MovieActivity> {
		public MyHandler(MovieActivity ref) {
			super(ref);
		}

		@Override
		protected void handleMessage(Message msg, MovieActivity ref) {
			ref.handleMessage(msg);
		}
	}
}
