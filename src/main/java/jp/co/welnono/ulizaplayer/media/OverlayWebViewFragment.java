/*
 * Shows a transparent WebView page over the player and connects it to the hosting activity through
 * OverlayWebViewCallback. onAttach restores the page parameters from the arguments and picks up
 * the callback. onCreateView then builds the WebView and sends a HEAD request to the start URL;
 * only a 200 reply leads to loadUrl, which starts a 30-second timeout before loading. The page
 * controls the player by navigating to special-scheme URLs, which are parsed into RequestParam
 * events and run on the handler. The player talks back by running builder-made JavaScript in the
 * page. isPageLoadedComplete, timeoutChecker and mWebView are shared by the client callbacks, the
 * Timer thread and the handler.
 */
package jp.co.welnono.ulizaplayer.media;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.AppStartParam;
import jp.co.welnono.ulizaplayer.MainActivity2;
import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * WebViewの管理用Fragmentクラス
 */
public class OverlayWebViewFragment extends Fragment implements View.OnSystemUiVisibilityChangeListener {
    // ローカルストレージの保存先(Android4.3以下)
    public static final String LOCAL_STORAGE_DB_DIR = "ulizaLocalStorage";
    private static final String TAG = OverlayWebViewFragment.class.getSimpleName();
    // ネットワーク接続チェックリクエストのコネクションタイムアウト(msec)
    private static final int HEAD_REQUEST_CONNECT_TIMEOUT = 5000;
    // ネットワーク接続チェックリクエストの受信タイムアウト(msec)
    private static final int HEAD_REQUEST_READ_TIMEOUT = 5000;
    // WebViewページ読み込みのタイムアウト時間 (msec)
    private static final long TIMEOUT_DELAY = 30 * 1000;
    // <<Player間連携用パラメータ >>
    private static final String OVERLAY_WEBVIEW_REQUEST_SCHEME_NAME = "+player";
    private static final String OVERLAY_WEBVIEW_REQUEST_HOST_NAME = "overlaywebview";
    /**
     * Query key whose value must spell an Event constant exactly, because Event.valueOf is
     * case-sensitive.
     */
    private static final String PARAM_KEY_EVENT = "requestEvent";
    /**
     * Query key for a seek position in seconds, which parseRequestParam turns into milliseconds.
     */
    private static final String PARAM_KEY_SEEK_POSITION = "pos";
    private static final String ARG_PARAM = "overlay_webview_param";
    /**
     * Set in newInstance and again in onAttach from the arguments, so a recreated instance has it
     * before onCreateView uses it.
     */
    private String startUrl = null;
    // Overlay WebViewのメタデータ情報
    private AppStartParam.OverlayWebViewParam overlayWebViewParam = null;
    /**
     * Null before onCreateView, after a timeout runs cancelLoadUrl and after onDestroyView, so
     * each use checks for null first.
     */
    private WebView mWebView;
    // OverlayWebViewの管理用Callback interface
    private OverlayWebViewCallback callback = null;
    // WebView: ページ読み込み完了フラグ
    private volatile boolean isPageLoadedComplete = false;
    // WebView: タイムアウトチェックタスク
    private volatile Timer timeoutChecker = null;
    /**
     * Created with no Looper argument, so it posts to the thread that built the fragment; the
     * Timer task and the AsyncTask use it to get their work back onto that thread.
     */
    private Handler handler = new Handler();
    /*
 * Listens for when the system UI visibility flags changed. When the nav bar
 * comes on, hide it again after a few seconds.
 */
    private int mLastSystemUiVis;
    /**
     * Posted by setNavHider; when it runs, it asks the host to hide the navigation bar, and it
     * does nothing once the callback has been cleared.
     */
    Runnable mNavHider = new Runnable() {
        public void run() {
            Log.d(TAG, "setNavVisibility");
            if (callback != null) {
                callback.setNavVisibility(false);
            }
        }
    };

    /**
     * A recreated instance comes through here with no fields set; onAttach restores them from the
     * arguments.
     */
    public OverlayWebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param Overlay WebViewのパラメータ
     * @return A new instance of fragment OverlayWebViewFragment.
     */
    public static OverlayWebViewFragment newInstance(AppStartParam.OverlayWebViewParam param) {
        // A null parameter or an empty URL is rejected, so startUrl is never empty afterwards.
        if (param == null || TextUtils.isEmpty(param.getUrl())) {
            throw new IllegalArgumentException("startUrl should not be empty");
        }
        OverlayWebViewFragment fragment = new OverlayWebViewFragment();
        fragment.overlayWebViewParam = param;
        fragment.startUrl = param.getUrl();
        // Kept in the arguments too, so an instance that the system recreates has them.
        Bundle args = new Bundle();
        args.putSerializable(ARG_PARAM, param);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        Log.enter(TAG, "onSystemUiVisibilityChange", "visibility=" + visibility);
        // Detect when the navigation bar comes back in landscape, to hide it again.
        // We only do this when the hide-navigation flag is changing from its
        // last state, and turning off.
        int diff = mLastSystemUiVis ^ visibility;
        mLastSystemUiVis = visibility;
        boolean isLandscape = false;
        if (getResources() != null) {
            isLandscape = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
        // Example: old flags had HIDE_NAVIGATION set and new ones don't, so the bit is in diff and
        // missing from visibility, and the hider is scheduled if the fragment is visible in
        // landscape. When the bar becomes hidden instead, nothing happens.
        if ((diff & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0
                && (visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0
                && isVisible() && isLandscape) {
            setNavHider();
        }
    }

    /**
     * Removes any pending hider before posting a new one, so repeated calls move the deadline to
     * 4000 ms after the latest call rather than stacking runs.
     */
    private void setNavHider() {
        // Reset the timeout to hide the navigation bar.
        if (handler != null) {
            handler.removeCallbacks(mNavHider);
            handler.postDelayed(mNavHider, 4000);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "");

        // Create the WebView for this fragment
        mWebView = new WebView(getActivity());
        mWebView.setVisibility(View.INVISIBLE);
        // Passing true also clears disk-cached files, so each new view fetches the page again.
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new MyWebViewClient());
        mWebView.setWebChromeClient(new MyChromeClient());
        // A transparent background lets whatever is laid out beneath the fragment show through the
        // parts the page doesn't paint.
        mWebView.setBackgroundColor(Color.TRANSPARENT);
        mWebView.setOnSystemUiVisibilityChangeListener(this);
        WebSettings settings = mWebView.getSettings();
        // JavaScript must be on both for the page scripts and for the builder-made JavaScript that
        // callbackEventByJavascript hands to loadUrl.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        // check environment variable
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            // The custom agent is built from the WebView's default string, which it takes as
            // input.
            settings.setUserAgentString(Util.makeUserAgent(settings.getUserAgentString()));
        }
        mWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Each touch restarts the 4-second hide delay, and returning false lets the
                // WebView still handle the touch.
                setNavHider();
                return false;
            }
        });

        // WebViewのストレージ保存先指定(Android4.3以下専用)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            // Below KitKat the DOM storage database path has to be set here; the directory name
            // comes from preferences, with LOCAL_STORAGE_DB_DIR as the default.
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());
            String localDb = sp.getString("local_storage_db", LOCAL_STORAGE_DB_DIR);
            File webviewDbDir = getContext().getDatabasePath(localDb);
            settings.setDatabasePath(webviewDbDir.getPath());
        }

        // Nothing is loaded here; the page loads only if the HEAD check in AsyncHttpHeadRequest
        // gets a 200.
        AsyncHttpHeadRequest headReq = new AsyncHttpHeadRequest(this);
        headReq.execute(startUrl);
        return mWebView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // Only the change to shown is passed on; hiding the fragment triggers nothing.
        if (!hidden && callback != null)
            callback.hideMovieController();
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        // cancelTimer runs after the view is destroyed, so a pending timeout can't later report an
        // error for a view that no longer exists.
        super.onDestroyView();
        // The fragment's view is the WebView, also once a timed-out load has dropped mWebView.
        if (getView() != null) {
            ((WebView) getView()).destroy();
            mWebView = null;
        }
        cancelTimer();
    }

    @Override
    public void onAttach(Context context) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(context);
        // getArguments is used without a null check, so an instance must come from newInstance;
        // one built with the bare constructor fails here when attached.
        overlayWebViewParam = (AppStartParam.OverlayWebViewParam) getArguments().getSerializable(ARG_PARAM);
        startUrl = overlayWebViewParam.getUrl();
        // If the host activity doesn't implement the interface, callback stays null and every
        // player and error notification is quietly dropped.
        if (context instanceof OverlayWebViewCallback) {
            this.callback = (OverlayWebViewCallback) context;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        // Cleared before detaching so that later posts, such as mNavHider or a timeout error,
        // don't reach an activity that is gone.
        this.callback = null;
        super.onDetach();
    }

    /*
  MoviePlayerFragment -> OverlayWebView内JavaScriptへのシグナル送信
  */

    /**
     * JavascriptEventを発行する
     */
    public void onCallbackEvent(OverlayWebViewJSBuilder builder) {
        // Entry point for the player side; a null builder is ignored further down.
        callbackEventByJavascript(builder);
    }

    /**
     * {@link OverlayWebViewJSBuilder}で構築したJavascriptをOverlayWebView内で実行する
     */
    private synchronized void callbackEventByJavascript(OverlayWebViewJSBuilder builder) {
        if (builder != null) {
            // 登録したイベントコールバック関数名をbuilderに設定し、Javascriptを発行する。
            String functionName = overlayWebViewParam.getRegisterCallback();
            builder.setFunctionName(functionName);
            builder.setWebViewParam(startUrl, isVisible()); // 内部で使う情報をbuilderへ追加
            String jsStr = builder.build();
            // Skipped when the builder gives nothing or when the WebView has been dropped by a
            // timeout or destroy.
            if (!TextUtils.isEmpty(jsStr) && mWebView != null) {
                mWebView.loadUrl(jsStr);
            }
        }
    }

    /*
    OverlayWebView -> MoviePlayerFragment へのイベント通知
     */
    public void onClickPlay() {
        Log.d(TAG, "onClickPlay");
        if (callback != null) {
            callback.playPlayback();
        }
    }

    public void onClickPause() {
        Log.d(TAG, "onClickPause");
        if (callback != null) {
            callback.pausePlayback();
        }
    }

    /**
     * pos is in milliseconds, from parseRequestParam; a request that had no pos gives null, and
     * the seek is skipped.
     */
    public void onClickSeek(Integer pos) {
        Log.d(TAG, "onClickSeek");
        if (callback != null && pos != null) {
            callback.seekPlayback(pos);
        }
    }

    public void onClickStop() {
        Log.d(TAG, "onClickStop");
        if (callback != null) {
            callback.stopPlayback();
        }
    }

    public void setPlayerInfo() {
        Log.d(TAG, "setPlayerInfo");
        // The builder comes from the host, so a null callback gives a null builder and no
        // JavaScript runs.
        callbackEventByJavascript(getJSBuilder());
    }

    /**
     * WebViewの表示/非表示を設定する
     *
     * @param visibility true: 表示, false: 非表示
     */
    public void setVisibility(boolean visibility) {
        Log.d(TAG, "setVisibility :" + visibility);
        if (callback != null) {
            // The host is asked only for a real change. Showing while already visible and hiding
            // while already hidden both do nothing; for example, setVisibility(false) on a visible
            // fragment reaches the host.
            if (!(visibility && isVisible())) {
                if (!(!visibility && isHidden())) {
                    callback.setVisibility(visibility);
                }
            }
        }
    }

    private OverlayWebViewJSBuilder getJSBuilder() {
        return ((callback == null) ? null : callback.getJSBuilder());
    }

    private void event(RequestParam requestParam) {
        if (requestParam != null) {
            // parseRequestParam returns either null or a param whose event is set, so the switch
            // never sees a null event; each Event constant has a case.
            switch (requestParam.getEventName()) {
                case play:
                    onClickPlay();
                    break;
                case pause:
                    onClickPause();
                    break;
                case seekTo:
                    onClickSeek(requestParam.getSeekPosition());
                    break;
                case stop:
                    onClickStop();
                    break;
                case getPlayerInfo:
                    setPlayerInfo();
                    break;
                case showView:
                    setVisibility(true);
                    break;
                case hideView:
                    setVisibility(false);
                    break;
            }
        }
    }

    /**
     * 接続しようとしているurlがOverlay用WebViewのScheme定義を利用しているかどうか
     */
    private boolean isOverlayUrl(String url) {
        // With an empty launch scheme no URL counts as an overlay request, so such URLs go to the
        // other branches of shouldOverrideUrlLoading.
        String scheme = RemoteEnv.getLaunchUriScheme();
        return !TextUtils.isEmpty(scheme) && !TextUtils.isEmpty(url)
                && url.startsWith(scheme + OVERLAY_WEBVIEW_REQUEST_SCHEME_NAME + ":" + OVERLAY_WEBVIEW_REQUEST_HOST_NAME);
    }

    /**
     * Example: query "requestEvent=seekTo&pos=12.5" gives seekTo with 12500 ms. A pos below 0
     * becomes 0, and one above 2147483 (Integer.MAX_VALUE / 1000) is capped there so that times
     * 1000 still fits an int. A bad pos or event name throws NumberFormatException or
     * IllegalArgumentException, both caught, and gives null. Values come from the encoded query
     * and are not percent-decoded.
     */
    private RequestParam parseRequestParam(Uri uri) {
        RequestParam requestParam = null;
        Map<String, String> param = getQueryMap(uri.getEncodedQuery());
        if (param != null) {
            requestParam = new RequestParam();
            String eventName = param.get(PARAM_KEY_EVENT);
            if (eventName == null) {
                requestParam = null;
                Log.d(TAG, "Inappropriate request parameter");
            } else {
                String position = param.get(PARAM_KEY_SEEK_POSITION);
                try {
                    requestParam.setEventName(RequestParam.Event.valueOf(eventName));
                    if (position != null) {
                        float pos = Float.parseFloat(position);
                        if (0.0f > pos) {
                            pos = 0.0f;
                        } else if (pos > (float) (Integer.MAX_VALUE / 1000)) {
                            pos = (float) (Integer.MAX_VALUE / 1000);
                        }
                        pos *= 1000;
                        requestParam.setSeekPosition((int) pos);
                    }
                } catch (IllegalArgumentException e) {
                    requestParam = null;
                    Log.d(TAG, "Inappropriate request parameter");
                }
            }
        }
        return requestParam;
    }

    /**
     * Splits on "&" and then "=", and keeps only pairs with exactly two parts. "a=" gives one
     * part, since split drops trailing empty strings, and "a=b=c" gives three, so both are
     * dropped. A repeated key keeps its last value. A null query gives null, while an empty one
     * gives an empty map.
     */
    public static Map<String, String> getQueryMap(String query) {
        Map<String, String> map = null;
        if (query != null) {
            String[] params = query.split("&");
            map = new HashMap<String, String>();
            for (String param : params) {
                String[] nameValue = param.split("=");
                if (nameValue != null) {
                    if (nameValue.length == 2) {
                        map.put(nameValue[0], nameValue[1]);
                    }
                }
            }
        }
        return map;
    }

    /**
     * OverlayWebViewの戻る履歴がまだあるかどうか判定しOverlayWebViewの戻る処理を行う
     *
     * @return 戻る処理を行った場合はtrue
     */
    public boolean onBackButton() {
        // Returns false when the page has no history or the WebView is gone, so the caller can
        // handle the back press itself.
        boolean result = false;
        if (mWebView != null) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
                result = true;
            }
        }
        return result;
    }

    /**
     * True from onPageFinished until the next http(s) navigation, error or HTTP error on the start
     * URL sets it back to false.
     */
    public boolean isPageLoadedComplete() {
        return isPageLoadedComplete;
    }

    /**
     * Timer.cancel drops any task not yet run, and clearing the field lets the next load start a
     * new timer.
     */
    private void cancelTimer() {
        if (timeoutChecker != null) {
            timeoutChecker.cancel();
            timeoutChecker = null;
        }
    }

    private void loadUrl() {
        if (mWebView != null && startUrl != null) {
            // 指定Urlへの接続確認がうまくいきかつネットワーク接続状態が良好な場合、WebViewのページ遷移する (30秒たってloadUrlが終了しなかった場合は強制停止する)
            cancelTimer();
            // The timer runs as a daemon thread, and it is started before loadUrl so that the 30
            // seconds cover the whole load.
            timeoutChecker = new Timer(true);
            timeoutChecker.schedule(new TimeoutCheckTask(this), TIMEOUT_DELAY);
            mWebView.loadUrl(startUrl);
        }
    }

    /**
     * Only stops loading and drops the field; the view itself is still destroyed in onDestroyView
     * through getView.
     */
    private void cancelLoadUrl() {
        if (mWebView != null) {
            mWebView.stopLoading();
            mWebView = null;
        }
    }

    private void onErrorHttpConnection() {
        Log.e(TAG, "onErrorHttpConnection");
        // The flag is cleared here as well, since this is also reached from the HEAD check and the
        // timeout, not only from WebView errors.
        isPageLoadedComplete = false;
        if (callback != null) {
            callback.onErrorHttpConnection();
        }
    }

    /**
     * Event constant names are matched word for word against the requestEvent value of an overlay
     * URL.
     */
    private static class RequestParam {
        enum Event {
            getPlayerInfo,
            play,
            pause,
            stop,
            seekTo,
            showView,
            hideView,
        }

        private Event eventName = null;
        private Integer seekPosition = null;

        public Event getEventName() {
            return eventName;
        }

        public void setEventName(Event eventName) {
            this.eventName = eventName;
        }

        public Integer getSeekPosition() {
            return seekPosition;
        }

        public void setSeekPosition(Integer seekPosition) {
            this.seekPosition = seekPosition;
        }
    }

    /*
    ***************************************************************
    WebView 関連
    ***************************************************************
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.d(TAG, "shouldOverrideUrlLoading: url=" + url);
            boolean ret = false;
            if (getActivity() == null || getActivity().isFinishing()) {
                return false;
            }
            final Uri uri = Uri.parse(url);
            if (!url.startsWith("http:") && !url.startsWith("https:")) {
                if (isOverlayUrl(url)) {
                    // プレーヤー間連携用URLが来た場合は、リクエストパラメータを解析しプレーヤーを操作する。
                    final RequestParam requestParam = parseRequestParam(uri);
                    // The event is posted rather than run inline, so player calls happen after
                    // this callback returns, on the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            event(requestParam);
                        }
                    });
                    ret = true;

                } else if (url.startsWith(AppSettings.getLaunchPlayerScheme() + "+browser+")) {
                    // "+browser+"以降のURLをブラウザで開くように取り扱う
                    url = url.substring((AppSettings.getLaunchPlayerScheme() + "+browser+").length());
                    Uri browserUri = Uri.parse(url);
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, browserUri));
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                    ret = true;
                } else {
                    Activity activity = getActivity();
                    if (activity == null) {
                        return false;
                    }
                    Intent intent = new Intent();
                    try {
                        boolean download = false;
                        // A URI that AppStartParam reads as DOWNLOAD mode goes to MainActivity2 in
                        // this app; any other URI gets an ACTION_VIEW intent for whichever app
                        // handles it.
                        AppStartParam appStartParam = AppStartParam.fromUri(uri);
                        if (appStartParam != null) {
                            AppStartParam.Mode mode = appStartParam.getMode();
                            if (mode == AppStartParam.Mode.DOWNLOAD) {
                                download = true;
                            }
                        }
                        if (download) {
                            intent.setClass(getActivity().getApplicationContext(), MainActivity2.class);
                        } else {
                            intent.setAction(Intent.ACTION_VIEW);
                        }
                        intent.setData(uri);
                        activity.startActivity(intent);
                        ret = true;
                    } catch (ActivityNotFoundException e) {
                        // ret stays false here, so the WebView tries to load the URL itself.
                        e.printStackTrace();
                    }
                }
            } else {
                // http and https URLs load in the WebView (ret false), and each one restarts the
                // 30-second timeout with the completion flag cleared.
                isPageLoadedComplete = false;
                if (mWebView != null) {
                    // 30秒たってページ読み込みが終了しなかった場合はエラーとする
                    // The check of an earlier page ends first.
                    cancelTimer();
                    timeoutChecker = new Timer(true);
                    timeoutChecker.schedule(new TimeoutCheckTask(OverlayWebViewFragment.this), TIMEOUT_DELAY);
                }
            }
            return ret;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Log.d(TAG, "onPageFinished");
            // Setting the flag is what makes a later TimeoutCheckTask skip its error.
            isPageLoadedComplete = true;
            super.onPageFinished(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.e(TAG, "onReceivedError");
            isPageLoadedComplete = false;
            cancelTimer();
            OverlayWebViewFragment.this.onErrorHttpConnection();
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            Log.e(TAG, "onReceivedError");
            isPageLoadedComplete = false;
            cancelTimer();
            OverlayWebViewFragment.this.onErrorHttpConnection();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            Log.e(TAG, "onReceivedHttpError");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Only an exact match with startUrl counts, so HTTP errors on images, scripts or
                // pages reached later are ignored.
                if (request.getUrl().toString().equals(startUrl)) {
                    isPageLoadedComplete = false;
                    cancelTimer();
                    OverlayWebViewFragment.this.onErrorHttpConnection();
                }
            }
        }
    }

    /*
    ***************************************************************
    WebChromeClient 定義
    ***************************************************************
     */
    private class MyChromeClient extends WebChromeClient {
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            Log.d(TAG, cm.sourceId() + ":" + cm.lineNumber() + "[" + cm.messageLevel() + "] " + cm.message());
            // Returning true marks the message as handled, so it is written through the app's Log
            // only.
            return true;
        }
    }

    /*
    ***************************************************************
    WebViewの接続状態監視のための非同期タスク、タイムアウトチェックタスク定義
    ***************************************************************
     */
    /**
     * 指定のURLに対するHeadリクエストを送信する。レスポンスのステータスがコード200の場合は、正常にネットワーク接続ができる状態にあるとみなす。
     */
    private class AsyncHttpHeadRequest extends AsyncTask<String, Void, String> {
        /**
         * Stays 0 if the request throws, which onPostExecute then treats as an error.
         */
        private int status = 0;
        private OverlayWebViewFragment fragment;

        public AsyncHttpHeadRequest(OverlayWebViewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected String doInBackground(String... strings) {
            Log.d(TAG, "doInBackground");
            HttpURLConnection con = null;
            try {
                URL url = new URL(strings[0]);
                con = (HttpURLConnection) url.openConnection();
                con.setConnectTimeout(HEAD_REQUEST_CONNECT_TIMEOUT);
                con.setReadTimeout(HEAD_REQUEST_READ_TIMEOUT);

                //check environment variable
                if (RemoteEnv.isCustomUserAgentEnabled()) {
                    con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
                }

                // A HEAD request gets only the status line and headers, which is all the check
                // needs.
                con.setRequestMethod("HEAD");
                con.connect();
                status = con.getResponseCode();
            } catch (Exception e) {
                Log.e(TAG, "Test Connection Exception");
            } finally {
                if (con != null) {
                    con.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d(TAG, "onPostExecute HTTP STATUS CODE:" + status);
            super.onPostExecute(s);
            if (status != HttpURLConnection.HTTP_OK) {
                fragment.onErrorHttpConnection();
            } else {
                if (fragment != null) {
                    // Posted rather than called directly, so loadUrl runs as a separate message on
                    // the handler's thread.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.loadUrl();
                        }
                    });
                }
            }
        }
    }
    /**
     * WebView読み込みタイムアウト判定用TimerTask
     */
    private class TimeoutCheckTask extends TimerTask {
        /**
         * Holds the fragment whose cancelLoadUrl is posted when the page times out.
         */
        private OverlayWebViewFragment fragment = null;

        public TimeoutCheckTask(OverlayWebViewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void run() {
            // Reads the volatile flag on the Timer thread; if onPageFinished set it before the 30
            // seconds ran out, no error is raised.
            if (!isPageLoadedComplete) {
                Log.d(TAG, "WebView page load timeout");
                if (fragment != null) {
                    // Handler posts run in order, so cancelLoadUrl runs before the error is
                    // reported and before the timer is cleared.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fragment.cancelLoadUrl();
                        }
                    });
                }
                // The error goes to the callback on the handler's thread too, as it changes views.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        OverlayWebViewFragment.this.onErrorHttpConnection();
                    }
                });
            }
            // The timer field is changed on the handler's thread only.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    cancelTimer();
                }
            });
        }
    }
    /*
    ***************************************************************
    OverlayWebViewのイベント用コールバック
    ***************************************************************
     */
    public interface OverlayWebViewCallback {
        /**
         * Called for a failed HEAD check, WebView errors and timeouts.
         */
        void onErrorHttpConnection();

        /**
         * May return null, in which case setPlayerInfo does nothing.
         */
        OverlayWebViewJSBuilder getJSBuilder();

        void playPlayback();

        void pausePlayback();

        void stopPlayback();

        /**
         * The position is in milliseconds.
         */
        void seekPlayback(int position);

        void setVisibility(boolean visibility);

        /**
         * Called only with false, by mNavHider.
         */
        void setNavVisibility(boolean visibility);

        /**
         * Called when a hidden fragment is shown again.
         */
        void hideMovieController();
    }
}
