/*
 * Runs Google Cast for the app as one shared manager object. initialize registers cast-state and
 * session listeners on the shared CastContext and stores the receiver app ID in default
 * SharedPreferences. Each newly started session is sent receiver configuration JSON over a custom
 * message channel. That JSON is downloaded once and cached, with a local resource or "{}" used
 * when it is missing. startCast fetches media info on an AsyncTask, parses it into CastVideoData
 * and loads a one-item queue through the session's RemoteMediaClient. The status listener then
 * detects the first media session of that self-started cast, opens CastControllerActivity and
 * reports success through main-thread callbacks.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.MediaRouteButton;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.gms.cast.framework.IntroductoryOverlay;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;

import java.io.IOException;
import java.net.HttpURLConnection;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.HttpException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.GooglePlayUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;

import org.json.JSONObject;

/**
 * Cast関連の処理を統括します。
 */
public class CastManager {
    private static final String TAG = CastManager.class.getSimpleName();

    /**
     * castSdkの初期化を行うApplicationContext。
     * releaseの度にnullにします。
     */
    private Context mContext;

    /**
     * Created lazily by getInstance and set back to null by release, so the next getInstance after
     * a release returns a new manager that must be initialized again.
     */
    private static CastManager sInstance;

    /**
     * initializeの結果。
     */
    private int mInitResult = -1;

    /**
     * Return codes of initialize, also kept in mInitResult, where -1 means not initialized yet.
     * Only SUCCESS makes a later initialize call return early.
     */
    public static final int CAST_INIT_RESULT_SUCCESS = 0;
    public static final int CAST_INIT_RESULT_GENERAL_ERROR = 1;
    public static final int CAST_INIT_RESULT_APP_ID_ERROR = 2;
    public static final int CAST_INIT_RESULT_GOOGLE_PLAY_SERVICES_ERROR = 3;
    public static final int CAST_INIT_RESULT_UNSUPPORTED_ERROR = 4;

    /**
     * startCastの結果をコールバックするListener。
     */
    private CastManagerListener mCastManagerListener;

    /**
     * Receiver configuration body from the last successful download. Once it is non-null, every
     * later session start reuses it without a new request. A failed download leaves it null, so
     * the next session start tries again.
     */
    private String mCastReceiverConfig;

    /**
     * MediaRouteButton。これを以て隠すキャストボタンを個別制御することが可能です。
     */
    private MediaRouteButton mMediaRouteButton;

    /**
     * CastButtonの表示を隠すための制御機構。
     */
    private boolean mCastButtonEnabled = true;

    /**
     * ランタイム中のRemoteMediaClient
     */
    private RemoteMediaClient mRemoteMediaClient;

    /**
     * ランタイム中のMediaItemId。
     */
    private int mCurrentItemId;

    /**
     * AKAMAI ANALYTICS 用ViewerID
     */
    public String viewerId;

    /**
     * コンテンツ動画再生用トラッカー
     */
    public ContentVideoTracker contentVideoTracker;

    /**
     * Both callbacks arrive on the main thread. onStartCastResult comes through callbackResult,
     * and onCastConfigLoaded comes only after the config message was actually sent on a live
     * session.
     */
    public interface CastManagerListener {
        /**
         * startCastMediaの結果を通知します。
         * @param result startCastの呼び出し結果。
         * @see #CAST_START_RESULT_FAILURE
         * @see #CAST_START_RESULT_SUCCESS
         */
        void onStartCastResult(int result);

        /**
         * receiverアプリ動作用のCastConfigのロードが終わりました。
         * これを持ってコントロールUIを表示することが可能となります。
         */
        void onCastConfigLoaded();
    }

    /**
     * Codes passed to onStartCastResult. SUCCESS comes when a self-started cast gets its first
     * media session. UNAUTHORIZED and NO_MEDIA map HTTP 401 and 204 from the media info request.
     * FAILURE covers every other error.
     */
    public static final int CAST_START_RESULT_SUCCESS = 0;
    public static final int CAST_START_RESULT_FAILURE = 1;
    public static final int CAST_START_RESULT_HTTP_UNAUTHORIZED = 2;
    public static final int CAST_START_RESULT_NO_MEDIA = 3;

    /**
     * Keeps the button visibility in step with device availability, and attaches or drops the
     * media status listener as the connection comes and goes.
     */
    private CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            Log.enter(TAG, "onCastStateChanged newState=" + CastState.toString(newState));
            // Runs on every state change, because NO_DEVICES_AVAILABLE alone decides whether a
            // tracked MediaRouteButton is hidden.
            updateCastButton();
            // Only CONNECTED attaches the listener and only the two disconnected states drop it,
            // so states such as CONNECTING leave the current client as it is.
            if (newState == CastState.CONNECTED) {
                listenRemoteMediaClient();
            } else if (newState == CastState.NOT_CONNECTED || newState == CastState.NO_DEVICES_AVAILABLE) {
                releaseSession();
            }
        }
    };

    /**
     * Most callbacks here only log. onSessionStarted is the one that acts, sending the receiver
     * config to each newly started session. A resumed session is not sent it again.
     */
    private SessionManagerListener<CastSession> mSessionManagerListener = new SessionManagerListener<CastSession>() {

        private void onApplicationConnected(CastSession castSession) {
            Log.enter(TAG, "onApplicationConnected");
        }

        private void onApplicationDisconnected() {
            Log.v(TAG, "onApplicationDisconnected");
        }

        // Debug-only logging. It is skipped while the cast state is NO_DEVICES_AVAILABLE or
        // NOT_CONNECTED, so the session getters are read only while some connection exists.
        private void dump(CastSession session) {
            if (BuildConfig.DEBUG) {
                int castState = getCastState();
                if (!(castState == CastState.NO_DEVICES_AVAILABLE ||
                        castState == CastState.NOT_CONNECTED)) {
                    Log.d(TAG, "ActiveInputState=" + session.getActiveInputState() +
                            " StandbyState=" + session.getStandbyState());
                }
            }
        }

        @Override
        public void onSessionResumed(CastSession session, boolean wasSuspended) {
            Log.enter(TAG, "onSessionResumed");
            dump(session);
            onApplicationConnected(session);
        }

        @Override
        public void onSessionResumeFailed(CastSession session, int error) {
            Log.enter(TAG, "onSessionResumeFailed");
            dump(session);
            onApplicationDisconnected();
        }

        @Override
        public void onSessionStarted(CastSession session, String sessionId) {
            Log.enter(TAG, "onSessionStarted", "sessionId=" + sessionId);
            dump(session);
            onApplicationConnected(session);

            // Runs once per new session. Only the first successful call downloads; later sessions
            // are sent the cached mCastReceiverConfig straight away.
            startDownloadReceiverConfig();
        }

        @Override
        public void onSessionStartFailed(CastSession session, int error) {
            Log.enter(TAG, "onSessionStartFailed");
            dump(session);
            onApplicationDisconnected();
        }

        @Override
        public void onSessionStarting(CastSession session) {
            Log.enter(TAG, "onSessionStarting");
            dump(session);
        }

        @Override
        public void onSessionEnded(CastSession session, int error) {
            Log.enter(TAG, "onSessionEnded");
            dump(session);
            onApplicationDisconnected();
        }

        @Override
        public void onSessionEnding(CastSession session) {
            Log.enter(TAG, "onSessionEnding");
            dump(session);
        }

        @Override
        public void onSessionResuming(CastSession session, String sessionId) {
            Log.enter(TAG, "onSessionResuming", "sessionId=" + sessionId);
            dump(session);
        }

        @Override
        public void onSessionSuspended(CastSession session, int reason) {
            Log.enter(TAG, "onSessionSuspended");
        }
    };

    /**
     * 立ち上がっているメディアセッションが存在するか否か。
     */
    private boolean mHasMediaSession = false;

    /**
     * 自身がCastを開始したか。
     */
    private boolean mIsCastStartMyself = false;

    private RemoteMediaClient.Listener mRemoteMediaClientListener = new RemoteMediaClient.Listener() {
        /**
         * メディアセッションが立ち上がったことを前提に、
         * 自身がCastを開始した場合はCastControllerActivityを起動します。
         */
        @Override
        public void onStatusUpdated() {
            // releaseSession can null mRemoteMediaClient while this listener is still queued, so a
            // late callback does nothing.
            if (mRemoteMediaClient != null) {
                MediaStatus mediaStatus = mRemoteMediaClient.getMediaStatus();
                if (mediaStatus != null) {
                    boolean hasMediaSession = mRemoteMediaClient.hasMediaSession();
                    int playerState = mediaStatus.getPlayerState();
                    int currentItemId = mediaStatus.getCurrentItemId();
                    // Edge detection: true only on the update where a media session first appears
                    // after none. It compares against mHasMediaSession, which is stored only at
                    // the end of this method, so moving that assignment above this line would keep
                    // isStart from ever being true.
                    boolean isStart = !mHasMediaSession && hasMediaSession;
                    Log.d(TAG, "onStatusUpdated()"
                            + " currentItemId=" + currentItemId
                            + " hasMediaSession=" + hasMediaSession
                            + " isStart=" + isStart
                            + " playerState=" + playerState(playerState));

                    // Example: startCast sets mIsCastStartMyself, and the first update with a
                    // session after none clears it, opens the controller and reports SUCCESS. A
                    // session seen while the flag is false, such as one already running when the
                    // listener attaches, only updates the stored state.
                    if (isStart) {
                        if (mIsCastStartMyself) {
                            // Cleared before launching, so a later session edge without a new
                            // startCast does not open the controller or report success again.
                            mIsCastStartMyself = false;

                            startExpandedControlsActivity();

                            callbackResult(CAST_START_RESULT_SUCCESS);
                        }
                    }

                    // Stored only after the edge test, so the next update compares against this
                    // one.
                    mHasMediaSession = hasMediaSession;
                    mCurrentItemId = currentItemId;
                }
            }
        }

        @Override
        public void onMetadataUpdated() {
            Log.enter(TAG, "onMetadataUpdated");
        }

        @Override
        public void onQueueStatusUpdated() {
            Log.enter(TAG, "onQueueStatusUpdated");
        }

        @Override
        public void onPreloadStatusUpdated() {
            Log.enter(TAG, "onPreloadStatusUpdated");
        }

        @Override
        public void onSendingRemoteMediaRequest() {
            Log.enter(TAG, "onSendingRemoteMediaRequest");
        }

        @Override
        public void onAdBreakStatusUpdated() {
            Log.enter(TAG, "onAdBreakStatusUpdated");
        }
    };

    /**
     * インスタンスを取得します。
     * @return このクラスのインスタンス。
     */
    public static CastManager getInstance() {
        // No other construction path exists, because the constructor is private.
        if (sInstance == null) {
            sInstance = new CastManager();
        }
        return sInstance;
    }

    private CastManager() {
    }

    /**
     * カスタムデータを流すためのCastSDK初期化。
     * @param context カスタムデータを流すためにはApplicationContextを担保する必要があります。
     *
     * @return 初期化成功時は0を返す。
     * CastApplicationIdに空文字列を渡した場合エラーとする。
     * 0（成功）以外が返った場合はCastを利用してはならない。
     */
    public int initialize(Context context, String receiverApplicationId) {
        Log.enter(TAG, "initialize", "receiverApplicationId=" + receiverApplicationId);
        // The argument checks run before the already-initialized check. A bad argument therefore
        // replaces an earlier SUCCESS, and the next valid call goes through the whole setup again.
        if (context == null) {
            mInitResult = CAST_INIT_RESULT_GENERAL_ERROR;
            return mInitResult;
        }

        if (TextUtils.isEmpty(receiverApplicationId)) {
            mInitResult = CAST_INIT_RESULT_APP_ID_ERROR;
            return mInitResult;
        }

        // Only SUCCESS returns early. After any error code, a later call retries the full setup.
        if (mInitResult == CAST_INIT_RESULT_SUCCESS) {
            // already initialized.
            return mInitResult;
        }

        // The application context is kept rather than the caller's, so the manager can outlive
        // activities and start CastControllerActivity with FLAG_ACTIVITY_NEW_TASK.
        mContext = context.getApplicationContext();

        // Written before getCastContext is called, and kept even if that call fails.
        // loadCastApplicationId reads it back from the same preference key.
        saveCastApplicationId(mContext, receiverApplicationId);

        CastContext castContext = getCastContext(mContext);
        // A null here means getSharedInstance threw and getCastContext turned that into null.
        if (castContext == null) {
            mInitResult = CAST_INIT_RESULT_GENERAL_ERROR;
            return mInitResult;
        }
        // Both listeners are registered on the shared context, and release removes the same
        // instances.
        castContext.addCastStateListener(mCastStateListener);

        // Set up the SessionManagerListener
        castContext.getSessionManager().addSessionManagerListener(mSessionManagerListener, CastSession.class);

        mInitResult = CAST_INIT_RESULT_SUCCESS;

        return mInitResult;
    }

    /**
     * mContext serves as the initialized marker, so releasing twice, or before initialize, does
     * nothing.
     */
    public void release() {
        Log.enter(TAG, "release");
        if (mContext == null) {
            return;
        }

        CastContext castContext = getCastContext(mContext);
        if (castContext != null) {
            castContext.removeCastStateListener(mCastStateListener);
            castContext.getSessionManager().removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        // The media listener is removed, but the field itself is left as it is. The whole instance
        // is dropped when sInstance is cleared below.
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
        }

        mCastManagerListener = null;
        mInitResult = -1;
        mContext = null;
        // Callers that still hold the old reference keep a manager whose mContext is null, so most
        // of its methods return early or do nothing.
        sInstance = null;
    }

    /**
     * Null when Cast cannot be set up or no session is current.
     */
    private CastSession getCastSession() {
        CastContext castContext = getCastContext(mContext);
        return castContext == null ? null : castContext.getSessionManager().getCurrentCastSession();
    }

    /**
     * CastContextを取得します。
     * Androidアプリケーション側では端末がCastを利用可能かどうか実行時判断しなければならない為、
     * 取得に失敗した場合はnullを返します。
     *
     * @param context SDK利用のためのcontext。
     * @return CastContext。Cast機能が初期化できない場合はnullを返す為チェック必要。
     */
    public static CastContext getCastContext(Context context) {
        // getSharedInstance throws a RuntimeException when Cast cannot be set up on the device. It
        // is caught and turned into a null return. Debug builds also show the message in a toast.
        CastContext castContext = null;
        try {
            castContext = CastContext.getSharedInstance(context);
        } catch (RuntimeException e) {
            Log.e(TAG, e.getMessage());
            if (BuildConfig.DEBUG) {
                Toast.makeText(context, "[DBG]" + e.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
        return castContext;
    }

    /**
     * Chromecastの利用可否を取得します。
     * Google Play Servicesが利用できないもしくは端末がAndroid TVの場合は使用できません。
     * @return Chromecastを利用可能か否か。
     */
    public static boolean isCastAvailable(Context context) {
        // Uses non-short-circuit &, so all three checks always run. In the last line == binds
        // tighter than &, so the value is true only if remote config allows Cast, the device is
        // not Android TV, and Play services report SUCCESS.
        boolean result = RemoteEnv.isAllowGoogleCast();
        result = result & !UiManagerHelper.isAndroidTv(context);  // Androidテレビは除外

        result = result & GooglePlayUtil.isGooglePlayServicesAvailable(context) ==
                ConnectionResult.SUCCESS;
        return result;
    }

    private static void saveCastApplicationId(Context context, String castApplicationId) {
        Log.enter(TAG, "saveCastApplicationId");
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            // apply writes asynchronously, but the in-memory preferences already hold the new
            // value for loadCastApplicationId.
            sp.edit().putString("pref_key_cast_application_id", castApplicationId).apply();
        }
    }

    /**
     * Returns null when context is null or when no ID has been stored by initialize yet.
     */
    public static String loadCastApplicationId(Context context) {
        String castApplicationId = null;
        if (context != null) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            castApplicationId = sp.getString("pref_key_cast_application_id", null);
        }
        return castApplicationId;
    }

    /**
     * 結果通知用のcastManagerListenerを設定します。
     * 通知処理は、castManagerListenerをhandler経由で呼び出すことでUIThreadにて処理させます。
     */
    public void setCastManagerListener(CastManagerListener castManagerListener) {
        Log.enter(TAG, "setCastManagerListener");
        // Replaces any earlier listener. release clears it, so it has to be set again after a new
        // initialize.
        mCastManagerListener = castManagerListener;
    }

    /**
     * 第二引数は、MenuItemが複数の場合に使用してください。
     */
    public MenuItem setUpCastButton(Menu menu, int id) {
        Log.enter(TAG, "setUpCastButton");

        // Stays null before initialize or when CastButtonFactory throws. In that case the
        // exception is only logged and the caller gets null.
        MenuItem menuItem = null;
        if (mContext != null) {
            try {
                menuItem = CastButtonFactory.setUpMediaRouteButton(mContext, menu, id);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return menuItem;
    }

    public void setUpCastButton(MediaRouteButton mediaRouteButton) {
        Log.enter(TAG, "setUpCastButton");
        if (mContext != null) {
            // The button is remembered only after initialize, so updateCastButton can hide it. A
            // button passed earlier is neither set up nor tracked.
            mMediaRouteButton = mediaRouteButton;
            try {
                CastButtonFactory.setUpMediaRouteButton(mContext, mediaRouteButton);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * CastButtonのEnable/Disableを切り替えます。
     * キャストデバイスが無い場合もCastButtonは隠れます。
     * @param enable ボタンのenable。true ボタンを表示する。
     */
    public void setCastButtonEnable(boolean enable) {
        Log.enter(TAG, "setCastButtonEnable", "enable=" + enable);
        mCastButtonEnabled = enable;
        // Applies the new flag at once instead of waiting for the next cast state change.
        updateCastButton();
    }

    private void updateCastButton() {
        Log.enter(TAG, "updateCastButton");
        if (mMediaRouteButton != null) {
            // Both operands are evaluated by the non-short-circuit &. For example, enabled while
            // the state is NO_DEVICES_AVAILABLE gives GONE, and disabled gives GONE whatever the
            // state.
            int visibility = mCastButtonEnabled & (getCastState() != CastState.NO_DEVICES_AVAILABLE)
                    ? View.VISIBLE : View.GONE;
            mMediaRouteButton.setVisibility(visibility);
        }
    }

    /**
     * Session からメディア制御を行うクラスである
     * RemoteMediaClientのリスナを設定します。
     */
    private void listenRemoteMediaClient() {
        Log.enter(TAG, "listenRemoteMediaClient");
        CastSession castSession = getCastSession();

        // Called from the CONNECTED state change, yet still checks the session, because it may be
        // missing or already dropped by the time this runs.
        if (castSession == null || !castSession.isConnected()) {
            Log.w(TAG, "castSession == null || !castSession.isConnected()");
            return;
        }

        mRemoteMediaClient = castSession.getRemoteMediaClient();
        if (mRemoteMediaClient == null) {
            Log.w(TAG, "mRemoteMediaClient == null");
        } else {
            Log.d(TAG, "RemoteMediaClient available");
            // Removed before being added, so repeated CONNECTED events never register the same
            // listener twice on one client.
            mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
            mRemoteMediaClient.addListener(mRemoteMediaClientListener);
        }
    }

    /**
     * Drops the media client. The cast button and its enable setting stay, so the button shows
     * again when devices come back.
     */
    private void releaseSession() {
        Log.enter(TAG, "releaseSession");
        if (mRemoteMediaClient != null) {
            mRemoteMediaClient.removeListener(mRemoteMediaClientListener);
            mRemoteMediaClient = null;
        }
        // Reset so that the first status update of a later session is seen as a new media session
        // edge.
        mHasMediaSession = false;
        mCurrentItemId = 0;
    }

    /**
     * Unlike getCastContext, this calls getSharedInstance directly without catching its
     * RuntimeException. It is reached from updateCastButton, dump and public callers.
     */
    public int getCastState() {
        CastContext castContext = CastContext.getSharedInstance(mContext);
        return castContext.getCastState();
    }

    /**
     * キャストボタンの紹介Overlayを表示します。
     * @param activity マウントView。
     * @param mediaRouteMenuItem CastButton。
     * ボタンがnullもしくは非表示の場合OverlayViewを表示しません。
     */
    public static void showIntroductoryOverlay(final Activity activity, final MenuItem mediaRouteMenuItem) {
        Log.enter(TAG, "showIntroductoryOverlay");
        if (mediaRouteMenuItem != null && mediaRouteMenuItem.isVisible()) {
            // 表示タイミングを次のメッセージループまで遅らせる
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run");
                    // The activity is captured by the posted runnable, so the null check runs when
                    // the post runs rather than at call time.
                    if (activity != null) {
                        // setSingleTime lets the SDK show this overlay only once for the item, so
                        // later calls after the first display show nothing.
                        IntroductoryOverlay introductoryOverlay = new IntroductoryOverlay.Builder(
                                activity, mediaRouteMenuItem)
                                .setOverlayColor(R.color.cast_intro_overlay_background_color)
                                .setTitleText(R.string.cast_introduction_message)
                                .setSingleTime()
                                .setButtonText(R.string.cast_introduction_button)
                                .setOnOverlayDismissedListener(
                                        new IntroductoryOverlay.OnOverlayDismissedListener() {
                                            @Override
                                            public void onOverlayDismissed() {
                                                Log.v(TAG, "onOverlayDismissed");
                                            }
                                        })
                                .build();
                        introductoryOverlay.show();
                    }
                }
            });
        }
    }

    /**
     * receiver用jsonをCastConfigAPIから取得し、レシーバに送信します。
     * APIでの通信が利用可能な場合はサーバから、利用不可の場合はアプリ内リソースから取得します。
     */
    private void startDownloadReceiverConfig() {
        Log.enter(TAG, "startDownloadReceiverConfig");
        //既にダウンロードせずに持っていたらそれを送る
        if (mCastReceiverConfig != null) {
            Log.d(TAG, "use existent castReceiverConfig");
            sendCastReceiverConfig(mCastReceiverConfig);
            return;
        }

        // The network read runs in doInBackground, and the result is handled in onPostExecute on
        // the main thread, where the cache field is written.
        AsyncTask<String, Integer, WebApiHelper.Result<String>> task = new AsyncTask<String, Integer, WebApiHelper.Result<String>>() {
            @Override
            protected WebApiHelper.Result<String> doInBackground(String... urls) {
                Log.enter(TAG, "doInBackground");
                // The single argument is RemoteEnv.getCastReceiverConfig(), passed by execute
                // below.
                String urlString = urls[0];
                String bodyUtf8 = null;
                int statusCode = 0;
                Exception exception = null;

                // Header無しで取得
                try {
                    bodyUtf8 = WebApiHelper.httpGetUtf8String(urlString);
                    // Set only after the read returns without throwing, so it marks a successful
                    // body.
                    statusCode = HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    // A plain IOException leaves statusCode at 0. Only an HttpException carries
                    // the server's status.
                    if (e instanceof HttpException) {
                        statusCode = ((HttpException) e).statusCode;
                    }
                    exception = e;
                }
                return new WebApiHelper.Result<>(statusCode, bodyUtf8, exception);
            }

            @Override
            protected void onPostExecute(WebApiHelper.Result<String> result) {
                Log.enter(TAG, "onPostExecute");
                // Any exception sends null, so sendCastReceiverConfig falls back to the local
                // resource. Nothing is cached in that case.
                if (result != null && result.e == null) {
                    // An empty body is cached as well. From then on each session sends the local
                    // config, because sendCastReceiverConfig treats an empty string as missing.
                    mCastReceiverConfig = result.body;

                    sendCastReceiverConfig(mCastReceiverConfig);
                } else {
                    // リモートの設定情報が取得できない場合、ローカルの設定情報が送信されるようにnullで送る
                    sendCastReceiverConfig(null);
                }
            }
        };
        task.execute(RemoteEnv.getCastReceiverConfig());
    }

    /**
     * 設定情報(空の場合はローカルの設定情報)をUIスレッドでレシーバに送信します。
     */
    private void sendCastReceiverConfig(String jsonString) {
        Log.enter(TAG, "sendCastReceiverConfig");
        Log.d(TAG, "jsonString=" + jsonString);

        // Fallback order: null or empty goes to the local cast_receiver_config resource, then to
        // "{}" if that resource gives nothing. A whitespace-only remote body is not empty here, so
        // it is trimmed to "" and becomes "{}" without the local resource.
        if (TextUtils.isEmpty(jsonString)) {
            JSONObject jsonObject = ResourceUtils.loadJsonObjFromLocal(mContext, "cast_receiver_config");
            if (jsonObject != null) {
                jsonString = jsonObject.toString();
            }
        }
        if (jsonString != null) {
            jsonString = jsonString.trim();
        }
        final String json = TextUtils.isEmpty(jsonString) ? "{}" : jsonString;

        // キャスト送信はUIスレッドで行う
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Log.enter(TAG, "sendCastReceiverConfig run");
                // The session is looked up when the runnable runs. If it ended in between, nothing
                // is sent and onCastConfigLoaded is not called.
                CastSession castSession = getCastSession();
                if (castSession != null) {
                    // Custom namespace on which the receiver app listens for this configuration
                    // message.
                    castSession.sendMessage("urn:x-cast:jp.uliza.cast.mediaplayer", json);

                    if (mCastManagerListener != null) {
                        mCastManagerListener.onCastConfigLoaded();
                    }
                }
            }
        });
    }

    /**
     *
     * @param moviePlayerParam Api呼び出しを行うために必要。
     * @param position 再生開始位置(ミリ秒)。
     */
    public void startCast(final MoviePlayerParam moviePlayerParam, final int position) {
        Log.enter(TAG, "startCast");
        // まずカスタムデータを入手
        AsyncTask<MoviePlayerParam, Integer, WebApiHelper.Result<String>> task = new AsyncTask<MoviePlayerParam, Integer, WebApiHelper.Result<String>>() {
            @Override
            protected WebApiHelper.Result<String> doInBackground(MoviePlayerParam... params) {
                Log.enter(TAG, "doInBackground");
                // A null result maps to CAST_START_RESULT_FAILURE in onPostExecute.
                if (params == null) {
                    return null;
                }

                // generateUrl returns null when the media info API is not configured or the URI
                // cannot be built. That null is passed on to httpGetUtf8String as it is.
                String url = generateUrl(params[0]);
                String bodyUtf8 = null;
                int statusCode = 0;
                Exception exception = null;

                // Header無しで取得
                try {
                    bodyUtf8 = WebApiHelper.httpGetUtf8String(url);
                    statusCode = HttpURLConnection.HTTP_OK;
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage());
                    if (e instanceof HttpException) {
                        statusCode = ((HttpException) e).statusCode;
                    }
                    exception = e;
                }
                return new WebApiHelper.Result<>(statusCode, bodyUtf8, exception);
            }


            // Example: a configured base B with castVideoId "abc" and sid "s1" gives
            // B?castvideoid=abc&sid=s1. A null or empty value is left out rather than sent empty,
            // and a null param leaves both out.
            private String generateUrl(MoviePlayerParam moviePlayerParam) {
                String castVideoId = null;
                if (moviePlayerParam != null) {
                    castVideoId = moviePlayerParam.getCastVideoId();
                }

                String videoSid = null;
                if (moviePlayerParam != null) {
                    videoSid = moviePlayerParam.getSid();
                }

                String castMediaInfo = RemoteEnv.getCastMediaInfo();
                if (TextUtils.isEmpty(castMediaInfo)) {
                    Log.d(TAG, "CastMediaInfo API is empty");
                    return null;
                }

                Log.d(TAG, "CastMediaInfo=" + castMediaInfo + ", castvideoid=" + castVideoId
                        + ", sid=" + videoSid);
                String url = null;
                try {
                    Uri.Builder builder = Uri.parse(castMediaInfo).buildUpon();
                    if (!TextUtils.isEmpty(castVideoId)) {
                        builder.appendQueryParameter("castvideoid", castVideoId);
                    }
                    if (!TextUtils.isEmpty(videoSid)) {
                        builder.appendQueryParameter("sid", videoSid);
                    }
                    url = builder.build()
                            .toString();
                } catch (Exception e) {
                    Log.d(TAG, "Failed to construct url for loading CastMediaInfo", e);
                }
                return url;
            }

            @Override
            protected void onPostExecute(WebApiHelper.Result<String> result) {
                Log.enter(TAG, "onPostExecute");

                if (mContext == null) {
                    // リリース後にasyncTaskで通知が来ることを考慮。
                    return;
                }

                // Null only when doInBackground got a null params array.
                if (result == null) {
                    callbackResult(CAST_START_RESULT_FAILURE);
                    return;
                }

                Log.d(TAG, "jsonString=" + result.body);
                // statusCode is HTTP_OK after any successful read, so 401 and 204 only arrive here
                // when an HttpException carries them. They are tested before the generic exception
                // branch so they map to their own results.
                if (result.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    callbackResult(CAST_START_RESULT_HTTP_UNAUTHORIZED);
                } else if (result.statusCode == HttpURLConnection.HTTP_NO_CONTENT) {
                    callbackResult(CAST_START_RESULT_NO_MEDIA);
                } else if (result.e != null) {
                    Log.e(TAG, mContext.getString(R.string.playbackerror_title_cast_data_error));
                    callbackResult(CAST_START_RESULT_FAILURE);
                } else {
                    // CastMediaAPIの結果をCastSDKで扱える形にパースして持っておく
                    CastVideoData castVideoData = new CastVideoData();
                    // Converts the API body into media info plus custom data for the queue item.
                    // Any parse failure is reported as FAILURE.
                    if (!castVideoData.parse(result.body)) {
                        Log.e(TAG, mContext.getString(R.string.playbackerror_title_cast_data_error));
                        callbackResult(CAST_START_RESULT_FAILURE);
                    } else {
                        // The tracker and viewer ID go to this one cast and are then cleared, so
                        // callers set them again before each startCast. A start that fails before
                        // this point leaves them set.
                        castVideoData.setBeaconParam(CastManager.this.contentVideoTracker);
                        contentVideoTracker = null;
                        castVideoData.setAkamaiMediaAnalyticsParams(moviePlayerParam, viewerId);
                        viewerId = null;
                        startCastMedia(castVideoData, position);
                    }
                }
            }
        };
        // The same moviePlayerParam is also captured by onPostExecute for the analytics
        // parameters.
        task.execute(moviePlayerParam);
    }

    /**
     * The listener is checked when the result is posted and again when it runs, since release may
     * clear it in between; delivery always happens on the main thread.
     */
    private void callbackResult(final int result) {
        Log.enter(TAG, "callbackResult");
        // A listener set only after this check never gets this result.
        if (mCastManagerListener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Log.enter(TAG, "run");
                    if (mCastManagerListener != null) {
                        mCastManagerListener.onStartCastResult(result);
                    }
                }
            });
        }
    }

    private void startCastMedia(final CastVideoData castVideoData, int position) {
        Log.enter(TAG, "startCastMedia", "position=" + position);
        // mContext can already be null if release ran while the media info request was in flight.
        if (mContext == null) {
            // 不安定だが有り得るので。
            return;
        }

        final CastSession castSession = getCastSession();
        if (castSession == null) {
            Log.w(TAG, "castSession == null");
            callbackResult(CAST_START_RESULT_FAILURE);
            return;
        }
        // Overwrites the client attached in listenRemoteMediaClient but adds no listener here. The
        // SUCCESS callback therefore relies on the listener registered on CONNECTED.
        mRemoteMediaClient = castSession.getRemoteMediaClient();

        if (mRemoteMediaClient != null) {
            // Set before queueLoad, so the first status update with a media session can tell that
            // this manager started the cast.
            mIsCastStartMyself = true;
            // setStartTime takes seconds, and the millisecond position is integer-divided. For
            // example, 90500 ms starts at 90 s, dropping the fraction.
            MediaQueueItem mediaQueueItem = new MediaQueueItem.Builder(castVideoData.getMediaInfo())
                    .setAutoplay(true)
                    .setStartTime(position / 1000)
                    .setCustomData(castVideoData.getCustomData()).build();
            MediaQueueItem[] mediaQueueItems = new MediaQueueItem[] { mediaQueueItem };
            // A one-item queue starts at index 0 with repeat off. The returned pending result is
            // not observed, and success is reported only from onStatusUpdated.
            mRemoteMediaClient.queueLoad(mediaQueueItems, 0, MediaStatus.REPEAT_MODE_REPEAT_OFF, null);
        } else {
            callbackResult(CAST_START_RESULT_FAILURE);
        }

    }

    /**
     * Debug label for a MediaStatus player state, used in the status log. Any value not listed
     * gives an empty string.
     */
    public static String playerState(int playerState) {
        String ret = "";
        switch (playerState) {
            case MediaStatus.PLAYER_STATE_UNKNOWN:
                ret = "PLAYER_STATE_UNKNOWN";
                break;
            case MediaStatus.PLAYER_STATE_IDLE:
                ret = "PLAYER_STATE_IDLE";
                break;
            case MediaStatus.PLAYER_STATE_PLAYING:
                ret = "PLAYER_STATE_PLAYING";
                break;
            case MediaStatus.PLAYER_STATE_PAUSED:
                ret = "PLAYER_STATE_PAUSED";
                break;
            case MediaStatus.PLAYER_STATE_BUFFERING:
                ret = "PLAYER_STATE_BUFFERING";
                break;
            default:
        }
        return ret;
    }

    /**
     * このメソッドを実行するときは既にメディアセッションが立ち上がっている状態とする。
     */
    private void startExpandedControlsActivity() {
        Log.enter(TAG, "startExpandedControlsActivity");
        if (mContext != null) {
            CastSession castSession = getCastSession();

            // Re-checked because the session can drop between the status update that triggered
            // this and the call itself.
            if (castSession == null
                    || (!castSession.isConnected() && !castSession.isConnecting())) {
                Log.w(TAG, "!castSession.isConnected() && !castSession.isConnecting()");
                return;
            }

            // Also re-checked, since releaseSession may have nulled the client or the media
            // session may already be gone.
            if (mRemoteMediaClient == null || !mRemoteMediaClient.hasMediaSession()) {
                Log.w(TAG, "!mRemoteMediaClient.hasMediaSession()");
                return;
            }

            Intent intent = new Intent(mContext, CastControllerActivity.class);

            // ApplicationContextから起動するため
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The flag set on the intent above is needed because mContext is the application
            // context, not an activity.
            mContext.startActivity(intent);
        }
    }

    /**
     * Castにつながっているデバイスを切り離す
     */
    public void releaseCurrentSession() {
        Log.d(TAG, "releaseCurrentSession");
        CastContext castContext = getCastContext(mContext);
        if (castContext != null) {
            // false ends this sender's session without asking the receiver to stop casting.
            // Cleanup then follows through the session and cast state callbacks.
            castContext.getSessionManager().endCurrentSession(false);
        }
    }
}
