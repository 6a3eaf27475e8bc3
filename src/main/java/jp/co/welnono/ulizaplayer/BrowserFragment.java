/*
 * Shows web content in a WebView and hands links that are not http or https to other activities.
 * onCreateView builds and configures the WebView. onActivityCreated restores saved state or loads
 * a starting page, onStop saves the state into mWebViewBundle, and onDestroy stops loading and
 * detaches the client. Back requests from the host are posted as messages to MyHandler, and goBack
 * runs when the message is handled. When casting is available, a listener added in onCreate and
 * removed in onDestroy shows an introductory overlay on the cast menu item that
 * onCreateOptionsMenu creates.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastState;
import com.google.android.gms.cast.framework.CastStateListener;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.cast.CastManager;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class BrowserFragment extends Fragment implements BackActionInterface {

    private static final String TAG = BrowserFragment.class.getSimpleName();
    private static final boolean DDEBUG = false;
    /**
     * Key of the start URL in the fragment arguments. It is read in onActivityCreated and when
     * MyHandler handles ACTION_WEBVIEW_OPEN.
     */
    protected static final String ARG_URL = "_url";
    /**
     * Message codes for MyHandler's what field; onStop removes pending ACTION_WEBVIEW_GO_BACK
     * messages.
     */
    private static final int ACTION_WEBVIEW_GO_BACK = 1;
    private static final int ACTION_WEBVIEW_OPEN = 2;
    /**
     * Created in onCreate, so doBack and onStop need onCreate to have run first.
     */
    private Handler mHandler;

    /**
     * Set only when the attaching activity implements the interface and cleared in onDetach, so it
     * may be null at any time.
     */
    private AlertDialogControlInterface mAlertDialogController;

    private WebView mWebView;

    /**
     * Default SharedPreferences key whose value is mailed when a page opens the scheme's mailto
     * link with the fcmtoken payload.
     */
    private final String FCMTOKEN = "FcmnotificationToken";
    /**
     * Null until the first onStop. It lives in the fragment instance rather than in
     * savedInstanceState, so it carries history across view recreation of the same instance but is
     * lost with the instance.
     */
    private Bundle mWebViewBundle = null;
    /**
     * Subject line of the mail that carries the token.
     */
    private String FCM_SUBJECT = "ULIZA Player FCM registration token";


    /**
     * The customized WebView for detecting scroll event.
     */
    private static class ScrollCallbackWebView extends WebView {

        private static final boolean DDEBUG = false;

        public ScrollCallbackWebView(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
        }

        public ScrollCallbackWebView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ScrollCallbackWebView(Context context) {
            super(context);
        }

        @Override
        protected void onScrollChanged(int l, int t, int oldl, int oldt) {
            super.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface WebViewScrollListener {

        void onScrollDown();

        void onScrollUp();
    }

    /**
     * Uses the Activity overload of onAttach. The controller is stored only if the activity
     * implements AlertDialogControlInterface.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.enter(TAG, "onAttach", "");
        super.onAttach(activity);
        if (activity instanceof AlertDialogControlInterface) {
            mAlertDialogController = (AlertDialogControlInterface) activity;
        }
    }

    @Override
    public void onDetach() {
        Log.enter(TAG, "onDetach", "");
        mAlertDialogController = null;
        super.onDetach();
    }

    /**
     * The cast manager is initialized with the remote app id before the CastContext is fetched,
     * and the state listener added here is removed in onDestroy under the same availability check.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "" + savedInstanceState);
        super.onCreate(savedInstanceState);
        mHandler = new MyHandler(this);

        // Cast API setup
        if (CastManager.isCastAvailable(getContext())) {
            CastManager.getInstance().initialize(getActivity(), RemoteEnv.getCastAppId());

            CastContext castContext = CastManager.getCastContext(getContext());
            if (null != castContext) {
                castContext.addCastStateListener(mCastStateListener);
            }
        }

        setHasOptionsMenu(true);
    }

    /**
     * A new WebView is built each time the view is created and stored in mWebView, so getWebView
     * returns null before this runs.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "" + savedInstanceState);

        ScrollCallbackWebView webView = new ScrollCallbackWebView(getActivity());
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyChromeClient());
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setBuiltInZoomControls(false);
        // Lets page scripts open windows without a user gesture; window.open requests go through
        // MyChromeClient.
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        // Before KitKat, WebView needs an explicit database path for DOM storage, so it is placed
        // in the app's database directory under the name ulizaLocalStorage.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File dbPath = getContext().getDatabasePath("ulizaLocalStorage");
            settings.setDatabasePath(dbPath.getPath());
        }

        // The default agent string is passed to Util.makeUserAgent, which builds the custom string
        // from it.
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            settings.setUserAgentString(Util.makeUserAgent(settings.getUserAgentString()));
        }

        // Disable long click in streaming-only mode.
        if (RemoteEnv.isStreamingOnly()) {
            // Returning true consumes the long press, so the WebView's own long-press handling
            // does not run.
            webView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    return true;
                }
            });
            webView.setLongClickable(false);
        }

        mWebView = webView;
        return webView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);

        // Order of precedence: saved WebView state first, then the ARG_URL argument, then the
        // remote login page URL, and otherwise a blank page.
        if (mWebViewBundle != null) {
            getWebView().restoreState(mWebViewBundle);
        } else {
            String url;
            if (getArguments() != null) {
                url = getArguments().getString(ARG_URL);
            } else {
                url = null;
            }
            if (!TextUtils.isEmpty(url)) {
                getWebView().loadUrl(url);
            } else if (!TextUtils.isEmpty(RemoteEnv.getLoginPageUrl())) {
                getWebView().loadUrl(RemoteEnv.getLoginPageUrl());
            } else {
                Log.w(TAG, "NO specific URL could be obtained. Show blank page...");
            }
        }
    }

    /**
     * Inflates the browser menu, tints the reload icon, and adds the cast button when casting is
     * available.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.v(TAG, "onCreateOptionsMenu");
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.browser, menu);

        // apply the application theme color to the reload icon.
        MenuItem item = menu.findItem(R.id.action_reload);
        applyApplicationColorForIcon(item);

        // add cast button if available.
        if (CastManager.isCastAvailable(getContext())) {
            // mediaRouteMenuItem stays null when casting is unavailable or the menu has not been
            // created yet; the cast listener passes it on as is.
            mediaRouteMenuItem = CastManager.getInstance().setUpCastButton(menu, R.id.media_route_menu_item);
        }
    }

    private MenuItem mediaRouteMenuItem;

    /**
     * Reload is handled here and reports true. Every other item goes to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");
        final int itemId = item.getItemId();

        final boolean retValue;
        if (itemId == R.id.action_reload) {
            final WebView webView = getWebView();
            webView.reload();
            retValue = true;
        } else {
            retValue = super.onOptionsItemSelected(item);
        }

        return retValue;
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();
    }

    /**
     * Pending go-back messages are dropped so they do not run after the fragment stops. The
     * WebView state is saved into a fresh Bundle for onActivityCreated to restore.
     */
    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
        mHandler.removeMessages(ACTION_WEBVIEW_GO_BACK);
        WebView webView = getWebView();
        if (webView != null) {
            mWebViewBundle = new Bundle();
            webView.saveState(mWebViewBundle);
        }
    }

    /**
     * Loading is stopped and the client removed first, so callbacks from an in-flight load no
     * longer reach MyWebViewClient after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        Log.enter(TAG, "onDestroy", "");
        final WebView webView = getWebView();
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
        }

        if(CastManager.isCastAvailable(getContext())) {
            CastContext castContext = CastManager.getCastContext(getContext());
            if (null != castContext) {
                castContext.removeCastStateListener(mCastStateListener);
            }
        }

        super.onDestroy();
    }

    /**
     * Returns true only when AppStartParam parses the URI and startActivity does not throw.
     * DOWNLOAD mode sends an explicit intent to MainActivity2 with the URI; other modes send an
     * implicit ACTION_VIEW. A false result makes shouldOverrideUrlLoading let the WebView load the
     * URL itself.
     */
    private boolean startSchemeAction(Uri uri) {
        boolean bParsed = false;
        if (getActivity() != null) {
            Intent intent = new Intent();
            AppStartParam param = AppStartParam.fromUri(uri);
            if (param != null) {
                if (param.getMode() == AppStartParam.Mode.DOWNLOAD) {
                    intent.setClass(getActivity().getApplicationContext(), MainActivity2.class);
                    intent.setData(uri);
                } else {
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(uri);
                }
                try {
                    startActivity(intent);
                    bParsed = true;
                } catch (Exception ex) {
                    // failed to start activity.
                }
            }
        }
        return bParsed;
    }

    /**
     * Does nothing before onCreateView has created the WebView.
     */
    public void loadPage(String url) {
        if (mWebView != null) {
            mWebView.loadUrl(url);
        }
    }

    /**
     * Reports false when there is no view or no history, so the host can then handle back itself.
     */
    @Override
    public boolean canBack() {
        WebView webView = getWebView();
        return (webView != null && webView.canGoBack());
    }

    /**
     * Only posts the request; the handler checks canGoBack again because the history can change
     * before the message is handled.
     */
    @Override
    public void doBack() {
        Log.enter(TAG, "doBack", "");
        mHandler.sendEmptyMessage(ACTION_WEBVIEW_GO_BACK);
    }

    /**
     * handleMessage receives the fragment as ref and acts on its current WebView.
     */
    private static class MyHandler extends WeakReferenceHandler<BrowserFragment> {

        public MyHandler(BrowserFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, BrowserFragment ref) {
            switch (msg.what) {
                case ACTION_WEBVIEW_GO_BACK:
                    Log.enter(TAG, "handleMessage", "ACTION_WEBVIEW_GO_BACK");
                    WebView webView = ref.getWebView();
                    if (webView != null && webView.canGoBack()) {
                        webView.goBack();
                    }
                    break;
                // Loads the argument URL only when it differs from the page already shown, so the
                // same page is not reloaded.
                case ACTION_WEBVIEW_OPEN:
                    Log.enter(TAG, "handleMessage", "ACTION_WEBVIEW_OPEN");
                    WebView wb = ref.getWebView();
                    if (wb != null) {
                        String nextPage = ref.getArguments().getString(ARG_URL);
                        if (nextPage != null && !nextPage.equals(wb.getUrl())) {
                            Log.d(TAG, "load url=" + nextPage);
                            wb.loadUrl(nextPage);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {

        /**
         * Returning true means the URL was handled here; false lets the WebView load it. http and
         * https URLs always return false. The prefix checks run on a lowercased copy, so scheme
         * case does not matter, while the substrings are cut from the original url.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Log.enter(TAG, "shouldOverrideUrlLoading", "url=" + url);
            boolean retValue = false;
            final String destUrlInLowerCase = url.toLowerCase(Locale.getDefault());
            if (!(destUrlInLowerCase.startsWith("http:") || destUrlInLowerCase.startsWith("https:"))) {
                if (destUrlInLowerCase.startsWith(AppSettings.getLaunchPlayerScheme() + ":")) {
                    Uri uri = Uri.parse(url);
                    retValue = startSchemeAction(uri);
                } else if (destUrlInLowerCase.startsWith(AppSettings.getLaunchPlayerScheme() + "+browser+")) {
                    // if user selects "browser" option, original URI will be passed to User's chosen
                    // browser application.
                    int offset = (AppSettings.getLaunchPlayerScheme() + "+browser+").length();
                    String originalUri = url.substring(offset);
                    Uri uri = Uri.parse(originalUri);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        startActivity(i);
                    } catch (ActivityNotFoundException ex) {
                        Log.d(TAG, "Could not find activity ", ex);
                    }
                    retValue = true;
                } else if (destUrlInLowerCase.startsWith(AppSettings.getLaunchPlayerScheme() + "+mailto:")) {
                    int offset = (AppSettings.getLaunchPlayerScheme() + "+mailto:").length();
                    String originalUri = url.substring(offset);
                    Uri uri = Uri.parse(originalUri);
                    if (uri != null && !uri.toString().isEmpty()) {
                        if (uri.toString().equals("fcmtoken")){
                            String token = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(FCMTOKEN, "");

                            Intent sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("message/rfc822");
                            sendIntent.putExtra(Intent.EXTRA_SUBJECT, FCM_SUBJECT);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, token);

                            try {
                                startActivity(sendIntent);
                                retValue = true;
                            } catch (Exception ne) {
                                Log.e(TAG, "", ne);
                                retValue = false;
                            }

                        } else {
                            retValue = false;
                        }
                    }
                } else {
                    // Other schemes, including intent: URIs, are parsed as intents. The component
                    // and selector are cleared and BROWSABLE is added, so resolution goes through
                    // implicit matching rather than a target named in the URL.
                    Log.d(TAG, "Dispatch URL to ActivityManager: " + url);
                    try {
                        Intent intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        intent.setComponent(null);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                            intent.setSelector(null);
                        }
                        // Set before startActivity, so an ActivityNotFoundException still reports
                        // the URL as handled. A URISyntaxException from parseUri leaves it false.
                        retValue = true;
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Log.d(TAG, "Could not find activity ", ex);
                    } catch (URISyntaxException ex) {
                        Log.d(TAG, "Could not handle URL starting with \"intent:\"", ex);
                    }
                }
            }
            return retValue;
        }

        /**
         * Only logs; the WebView shows its own error page.
         */
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Log.enter(TAG, "onReceivedError", "errorCode=" + errorCode + ", url=" + failingUrl);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.enter(TAG, "onPageStarted", "");
            super.onPageStarted(view, url, favicon);
        }

        /**
         * On television devices the WebView takes focus once the page finishes, so remote D-pad
         * input reaches the page.
         */
        @Override
        public void onPageFinished(WebView view, String url) {
            Log.enter(TAG, "onPageFinished", "");
            super.onPageFinished(view, url);
            final Context context = getContext();
            if (context != null) {
                final UiManagerHelper.UiMode uiMode = UiManagerHelper.getUiMode(context);
                if (uiMode == UiManagerHelper.UiMode.TELEVISION) {
                    if (!view.hasFocus()) {
                        view.requestFocus();
                    }
                }
            }
        }
    }


    private class MyChromeClient extends WebChromeClient {

        /**
         * Returning true marks the console message as handled after it is written to the log.
         */
        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // log message for debug.
            Log.d(TAG, cm.sourceId() + ":" + cm.lineNumber() + "[" + cm.messageLevel() + "] " + cm.message());
            return true;
        }
    }

    /**
     * Null until onCreateView runs; callers check for null.
     */
    protected WebView getWebView() {
        return mWebView;
    }

    /**
     * アプリケーションテーマに従って、アイコンの色を変更する。
     *
     * @param item 対象のメニュー
     */
    private void applyApplicationColorForIcon(MenuItem item) {
        if (item != null) {
            int applicationTextColor = ColorUtil.getApplicationTextThemeColor(getActivity());
            Drawable d = item.getIcon();
            // mutate gives this menu item its own drawable state, so the color filter does not
            // tint other uses of the same icon resource.
            d = d.mutate();
            d.setColorFilter(applicationTextColor, PorterDuff.Mode.SRC_IN);
        }
    }


    /**
     * Cast button appearance listener.
     */
    private CastStateListener mCastStateListener = new CastStateListener() {
        @Override
        public void onCastStateChanged(int newState) {
            Log.enter(TAG, "onCastStateChanged newState=" + CastState.toString(newState));
            if (newState != CastState.NO_DEVICES_AVAILABLE) {
                CastManager.showIntroductoryOverlay(BrowserFragment.this.getActivity(),
                        mediaRouteMenuItem);
            }
        }
    };
}
