/*
 * Tests the in-app browser that MainActivity2 shows in content_frame: the home page it loads
 * first, the reload menu action, and how its WebViewClient routes ulizaplayer links. setUp builds
 * a fresh activity for each test and keeps the fragment and its WebView. tap hands a URL to the
 * client as a tapped link would, and the tests then read the intents Robolectric records as
 * started.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import jp.co.welnono.ulizaplayer.host.Host;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class BrowserFragmentTest {

    private ActivityController<MainActivity2> mController;
    private BrowserFragment mBrowser;
    private WebView mWebView;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.reset();
        mController = Robolectric.buildActivity(MainActivity2.class).setup();
        ShadowLooper.idleMainLooper();
        // The fragment in content_frame right after startup must be a BrowserFragment, or this
        // cast throws.
        mBrowser = (BrowserFragment) mController.get().getSupportFragmentManager().findFragmentById(R.id.content_frame);
        mWebView = mBrowser.getWebView();
    }

    /** The page's link is followed, as a tap on it does. */
    private boolean tap(String url) {
        WebViewClient client = shadowOf(mWebView).getWebViewClient();
        // When shouldOverrideUrlLoading returns true, the client handled the URL itself instead of
        // letting the WebView load it.
        return client.shouldOverrideUrlLoading(mWebView, url);
    }

    @Test
    public void homePageShowsFirstAndReloads() {
        assertEquals(StandInServer.BASE_URL + "/home", shadowOf(mWebView).getLastLoadedUrl());
        mBrowser.onOptionsItemSelected(new RoboMenuItem(R.id.action_reload));
        // The shadow counts reload calls instead of performing them, so one invocation shows the
        // menu item reached the WebView.
        assertEquals(1, shadowOf(mWebView).getReloadInvocations());
    }

    @Test
    public void launchSchemeLinksAreRouted() throws Exception {
        MainActivity2 activity = mController.get();
        // This play link has a percent-encoded asset path. It must be passed on unchanged as the
        // data of an ACTION_VIEW intent.
        String play = "ulizaplayer:streaming?wvstreamid=movie1&assetpath=http%3A%2F%2Flocalhost%3A18080%2Fmedia%2Fmp4%2Fmovie1.mp4";
        assertTrue(tap(play));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(play, intent.getDataString());

        // The ulizaplayer+browser+ prefix is stripped, and the remaining address is opened as the
        // data of the next started activity.
        assertTrue(tap("ulizaplayer+browser+http://localhost:18080/home"));
        assertEquals("http://localhost:18080/home", shadowOf(activity).getNextStartedActivity().getDataString());
        // an address that no app on the device opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(tap("ulizaplayer+browser+unknownscheme://x"));
        // Checking is turned off again so later activity starts are not resolved.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        assertTrue(tap("ulizaplayer:download?wvstreamid=movie1&assetpath=http%3A%2F%2Flocalhost%3A18080%2Fmedia%2Fmp4%2Fmovie1.mp4"));
        intent = shadowOf(activity).getNextStartedActivity();
        // Download links are sent back to MainActivity2 by class name, not as a view intent.
        assertEquals(MainActivity2.class.getName(), intent.getComponent().getClassName());
        // MainActivity2 takes it on and starts the download
        mController.newIntent(intent);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The queue of started services may hold entries without a download URL extra, and the
        // loop skips them. If no download request is found, service ends up null and the assertion
        // below throws.
        while (service != null && service.getStringExtra(DownloadService.EXTRA_DOWNLOAD_URL) == null) {
            service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        }
        assertEquals("movie1", service.getStringExtra(DownloadService.EXTRA_DOWNLOAD_VIDEO_ID));
    }
}
