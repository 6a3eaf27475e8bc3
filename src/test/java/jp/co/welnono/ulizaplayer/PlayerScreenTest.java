/*
 * Drives the app through play links opened with PlayerScreen and checks each feature by the HTTP
 * requests the StandInServer records (beacons, ad tracking, licence and media requests) and by the
 * views the screen shows. Each test opens a screen with PlayerScreen.open, then waits with
 * awaitRequest or runUntil; both poll through Host.runUntil and create any new video surfaces
 * while they poll, so playback can advance. awaitRequest passes as soon as any recorded request
 * starts with the given text, so query parameters must be written in the order the app sends them.
 * Requests stay in the log until clearRequests, which setUp calls and some tests call again
 * mid-way.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.drm.DrmErrorEvent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.google.android.gms.cast.framework.CastContext;
import com.google.vr.sdk.widgets.video.VrVideoView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.ads.companion.CompanionImageView;
import jp.co.welnono.ulizaplayer.host.Host;
import jp.co.welnono.ulizaplayer.media.MoviePlayerExternalViewFragment;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.mediadrm.ShadowWidevineCdm;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import stubserver.StandInServer;

/** Play links, opened as the browser opens them, and what the player screen does with them. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayerScreenTest {

    /**
     * Media files served by the StandInServer; tests pass these URLs as the assetpath parameter of
     * a play link.
     */
    private static final String MP4 = StandInServer.BASE_URL + "/media/mp4/movie1.mp4";
    private static final String HLS = StandInServer.BASE_URL + "/media/hls/hls1/index.m3u8";
    private static final String WVM = StandInServer.BASE_URL + "/media/wvm/wvm1.wvm";

    /**
     * Runs before every test: clearing the request log means a beacon recorded by an earlier test
     * cannot satisfy this test's awaitRequest prefixes.
     */
    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
        Host.reset();
    }

    /**
     * A runUntil condition that turns true once a shown view's text equals the given text as a
     * whole, since withText uses contentEquals and find(String) requires isShown; a view with
     * longer text does not match.
     */
    private static Callable<Boolean> shown(final PlayerScreen screen, final String text) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.find(text) != null;
            }
        };
    }

    @Test
    public void mp4PlaysToTheEnd() throws Exception {
        // link URL-encodes each value with Uri.encode, e.g. title Movie 1 becomes title=Movie%201,
        // giving ulizaplayer:streaming?assetpath=...&title=Movie%201.
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4, "title", "Movie 1"));
        // awaitRequest gives up after 30000 ms and fails with the whole request log in its
        // message.
        screen.awaitRequest("GET /beacon?event=start");
        assertNotNull(screen.find("Movie 1"));
        // The full prefix fixes the order and values of playbackrate, position, duration and
        // streamtype in the complete beacon; any change in their order breaks this match.
        screen.awaitRequest("GET /beacon?event=complete&playbackrate=1.0&position=4&duration=4&streamtype=vod");
    }

    @Test
    public void hlsShowsItsSubtitlesInTheLanguageChosen() throws Exception {
        // The subtitle parameter is a JSON object with two tracks, each a label and a vtt URL on
        // the StandInServer; link encodes the whole string as one value.
        String subtitles = "{\"subtitles\":{\"src\":["
                + "{\"label\":\"English\",\"url\":\"" + StandInServer.BASE_URL + "/media/subtitles/movie1_en.vtt\"},"
                + "{\"label\":\"Japanese\",\"url\":\"" + StandInServer.BASE_URL + "/media/subtitles/movie1_ja.vtt\"}]}}";
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", HLS, "subtitle", subtitles));
        // the subtitles start off
        assertTrue(screen.runUntil(shown(screen, "Off"), 30000));
        // Clicking the Off label opens the subtitle choice; the wait then passes only when a view
        // showing exactly World & more is on screen.
        screen.click("Off");
        assertTrue(screen.runUntil(shown(screen, "World & more"), 10000));
        screen.screenshot("player_subtitles");
        // showController taps only when the controller is hidden, so the labels Eng and Jap are
        // reachable; after Eng is clicked a shown Jap view must be found.
        screen.showController();
        screen.click("Eng");
        assertNotNull(screen.find("Jap"));
    }

    @Test
    public void playlistSpeedButtonSwitchesToTheOtherVariant() throws Exception {
        // Playlist mode takes a JSON playlist URL instead of a media file; its first item must
        // start with a playbackrate=1.0 start beacon.
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("playlist", "assetpath", StandInServer.BASE_URL + "/playlist/speed1.json"));
        screen.awaitRequest("GET /beacon?event=start&playbackrate=1.0");
        screen.showController();
        // Clicking the 1.0x label must make the player fetch the movie1_x2.mp4 file and later send
        // a complete beacon with playbackrate=2.0.
        screen.click("1.0x");
        screen.awaitRequest("GET /media/mp4/movie1_x2.mp4");
        screen.awaitRequest("GET /beacon?event=complete&playbackrate=2.0");
    }

    /**
     * ShadowWidevineCdm replaces the Widevine CDM class for this test only, so the DASH licence
     * flow can run under Robolectric.
     */
    @Test
    @Config(shadows = ShadowWidevineCdm.class)
    public void dashGetsItsLicenceAndPlays() throws Exception {
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath",
                StandInServer.BASE_URL + "/media/dash/dash1/manifest.mpd", "wvstreamid", "dash1", "ticket", "TICKET-dash1"));
        // The licence POST must carry the ticket as optdata before the wvstreamid as streamid; the
        // WVM test below expects the opposite order, and prefix matching makes either order
        // significant.
        screen.awaitRequest("POST /license?optdata=TICKET-dash1&streamid=dash1");
        screen.awaitRequest("GET /beacon?event=complete&videoid=dash1");
    }

    @Test
    public void wvmStreamGetsItsRightsWithItsTicketAndPlays() throws Exception {
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", WVM,
                "wvstreamid", "wvm1", "ticket", "TICKET-wvm1", "title", "WVM"));
        screen.awaitRequest("POST /widevine/license?streamid=wvm1&optdata=TICKET-wvm1");
        screen.awaitRequest("GET /beacon?event=complete&videoid=wvm1&playbackrate=1.0&position=4&duration=4");
    }

    @Test
    public void wvmTicketThatTheServerRefusesShowsTheAlert() throws Exception {
        // Same stream as the test above but with a ticket other than TICKET-wvm1.
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", WVM,
                "wvstreamid", "wvm1", "ticket", "TICKET-other"));
        assertTrue(screen.runUntil(shown(screen, "Playback failed"), 30000));
        // The last recorded request at this point must end with an error field built from
        // DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED followed by an underscore.
        assertTrue(StandInServer.requests().get(StandInServer.requests().size() - 1)
                .endsWith("error=12002_" + DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED + "_"));
    }

    @Test
    public void preRollAdWithItsCompanionPlaysAndSkipsBeforeTheContent() throws Exception {
        // The ad_url parameter points at a VAST document served by the StandInServer, so the ad
        // plays before the MP4.
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4,
                "ad_url", StandInServer.BASE_URL + "/vast/preroll1.xml"));
        screen.awaitRequest("GET /track?ad=ad1&event=start");
        // The typed find only returns shown views, so this waits until the companion image is
        // actually on screen, not just inflated.
        assertTrue(screen.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.find(CompanionImageView.class) != null;
            }
        }, 10000));
        assertNotNull(screen.find("Visit the sponsor"));
        // the ad can be skipped after 2 s
        assertTrue(screen.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The Skip ad view may exist while still disabled; the condition waits until it is
                // both shown and enabled.
                return screen.find("Skip ad") != null && screen.find("Skip ad").isEnabled();
            }
        }, 10000));
        screen.click("Skip ad");
        screen.awaitRequest("GET /track?ad=ad1&event=skip");
        screen.awaitRequest("GET /beacon?event=complete");
        // contains needs the whole request string, unlike the prefix match of awaitRequest.
        assertTrue(StandInServer.requests().contains("GET /track?ad=ad1&event=companionView"));
    }

    @Test
    public void withImaTheContentPlaysWhenTheAdServiceGivesNoAds() throws Exception {
        // Reads the private mMap of the RemoteEnv instance by reflection and sets KEY_USE_IMA
        // there, so the player takes its IMA path without changing how RemoteEnv loads its values.
        Map<String, Object> env = ReflectionHelpers.getField(RemoteEnv.getInstance(), "mMap");
        env.put(RemoteEnv.KEY_USE_IMA, true);
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4, "title", "IMA",
                "ad_url", StandInServer.BASE_URL + "/vast/preroll1.xml"));
        screen.awaitRequest("GET /beacon?event=complete&playbackrate=1.0&position=4&duration=4");
        // The first activity is paused, stopped and destroyed before the second opens, and the log
        // is cleared, so the second awaitRequest can only match a beacon from the second playback.
        screen.controller.pause().stop().destroy();

        StandInServer.clearRequests();
        PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4, "title", "IMA"))
                .awaitRequest("GET /beacon?event=complete&playbackrate=1.0&position=4&duration=4");
    }

    @Test
    public void overlayPageControlsThePlayerAndHearsItsEvents() throws Exception {
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4,
                "overlayurl", StandInServer.BASE_URL + "/home", "overlaycallback", "onPlayerEvent", "overlayvisibility", "visible"));
        screen.awaitRequest("GET /beacon?event=start");
        // The static find searches the overlay parent whether or not its views are shown, since
        // the overlay WebView is hidden at this point.
        WebView overlay = PlayerScreen.find(screen.activity.findViewById(R.id.frame_overlay_view_parent_fragment), WebView.class);
        assertTrue(StandInServer.requests().contains("HEAD /home"));

        // with the controller shown, the loaded page shows itself; a tap hides both, and the next
        // shows the overlay again
        screen.showController();
        // The WebViewClient is called by hand to act as the page: first finishing its load, then
        // navigating to a ulizaplayer+player URL; a true result from shouldOverrideUrlLoading
        // means the app took that URL itself.
        shadowOf(overlay).getWebViewClient().onPageFinished(overlay, StandInServer.BASE_URL + "/home");
        assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "ulizaplayer+player:overlaywebview?requestEvent=showView"));
        // Runs the tasks the overlay request posted to the main looper, so isShowingOverlayWebView
        // reflects them before the assert.
        ShadowLooper.idleMainLooper();
        assertTrue(screen.activity.isShowingOverlayWebView());
        // Each tap idles the main looper for 400 ms after the touch, so the show and hide toggles
        // have settled before the asserts.
        screen.tap();
        assertFalse(screen.fragment().isMovieControllerVisible());
        assertFalse(screen.activity.isShowingOverlayWebView());
        screen.tap();
        assertTrue(screen.activity.isShowingOverlayWebView());

        // the page navigates to an overlay URL
        assertTrue(shadowOf(overlay).getWebViewClient().shouldOverrideUrlLoading(overlay, "ulizaplayer+player:overlaywebview?requestEvent=pause"));
        screen.awaitRequest("GET /beacon?event=pause");
        // After the pause the app hands the event to the page as a javascript: URL that fills
        // info.event and calls the overlaycallback function named in the link.
        String js = shadowOf(overlay).getLastLoadedUrl();
        assertTrue(js.startsWith("javascript:") && js.contains("info.event = \"pause\";") && js.endsWith("onPlayerEvent(info);"));
    }

    @Test
    public void inlineLayoutShowsTheExternalViewUnderThePlayer() throws Exception {
        // The externalview parameter gives the page loaded in the external view fragment below the
        // player.
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4,
                "externalview", StandInServer.BASE_URL + "/home"));
        screen.awaitRequest("GET /beacon?event=start");
        MoviePlayerExternalViewFragment external = (MoviePlayerExternalViewFragment) screen.activity
                .getSupportFragmentManager().findFragmentById(R.id.frame_external_view_fragment);
        // The page WebView is looked up inside the external fragment's own view, shown or not.
        WebView page = PlayerScreen.find(external.getView(), WebView.class);
        assertEquals(StandInServer.BASE_URL + "/home", shadowOf(page).getLastLoadedUrl());
        View player = screen.activity.findViewById(R.id.frame_movie_player_fragment);
        // The player frame's height is 9/16 of the screen width with integer division, e.g. 1080
        // px wide gives 9720 / 16 = 607.
        assertEquals(screen.activity.getResources().getDisplayMetrics().widthPixels * 9 / 16, player.getLayoutParams().height);
        screen.screenshot("player_inline");
    }

    @Test
    public void panoramaLinkPlaysInTheVrView() throws Exception {
        // Both panorama parameters are set, and the test expects a VrVideoView on screen instead
        // of the plain video view, with playback still reaching the complete beacon.
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4,
                "panoramavideotype", "equirectangular", "panoramainputtype", "mono"));
        screen.awaitRequest("GET /beacon?event=start");
        assertNotNull(screen.find(VrVideoView.class));
        screen.awaitRequest("GET /beacon?event=complete");
    }

    @Test
    public void connectedCastSessionTakesOverTheVideo() throws Exception {
        // castvideoid and sid are passed with the HLS stream before a cast session starts.
        final PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", HLS,
                "castvideoid", "hls1", "sid", "S1"));
        screen.awaitRequest("GET /beacon?event=start");
        // the user picks the Chromecast
        CastContext.getSharedInstance(screen.activity).getSessionManager().startSession();
        // Waits until the player activity is finishing after the session starts, then checks the
        // result code it set.
        assertTrue(screen.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return screen.activity.isFinishing();
            }
        }, 10000));
        assertEquals(3, shadowOf(screen.activity).getResultCode());
        // The first item queued on the cast session's RemoteMediaClient must carry the HLS URL as
        // its content id, so the video moved to the cast device.
        assertEquals(HLS, CastContext.getSharedInstance(screen.activity).getSessionManager().getCurrentCastSession()
                .getRemoteMediaClient().getQueue().get(0).getMedia().getContentId());
    }

    @Test
    public void backgroundPlaybackGoesOnUnderTheNotification() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit writes the preference synchronously before the player opens, so the player sees
        // background playback allowed from its start.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.pref_key_allow_background_playback), true).commit();
        final PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", HLS, "title", "HLS 1"));
        screen.awaitRequest("GET /beacon?event=start");

        // the user leaves the player
        screen.controller.pause().stop();
        final NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(screen.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        }, 10000));
        // The first action of the first posted notification must be titled Pause; sending its
        // PendingIntent has to pause playback, which shows as a pause beacon.
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Pause", notification.actions[0].title.toString());
        notification.actions[0].actionIntent.send();
        screen.awaitRequest("GET /beacon?event=pause");
        // The last recorded request at this point must contain appstatus=0.
        assertTrue(StandInServer.requests().get(StandInServer.requests().size() - 1).contains("appstatus=0"));
    }

    @Test
    public void controllerPlaysPausesSeeksSkipsChangesSpeedAndCloses() throws Exception {
        // playbackrates lists the speeds the speed button steps through, here 1.0 and 1.5.
        final PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4, "playbackrates", "1.0,1.5"));
        screen.awaitRequest("GET /beacon?event=start");
        screen.showController();
        // The first shown ImageButton in tree order is clicked as the play/pause button; a pause
        // beacon must follow.
        screen.find(ImageButton.class).performClick();
        screen.awaitRequest("GET /beacon?event=pause");

        screen.showController();
        SeekBar seekBar = screen.find(SeekBar.class);
        // The seek bar listener is called by hand in the order a drag produces: start tracking,
        // progress change, stop tracking.
        SeekBar.OnSeekBarChangeListener drag = shadowOf(seekBar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(seekBar);
        // Half of the bar's max, e.g. max 1000 gives progress 500; the seek beacon must then
        // report position=2.
        seekBar.setProgress(seekBar.getMax() / 2);
        drag.onStopTrackingTouch(seekBar);
        screen.awaitRequest("GET /beacon?event=seek&playbackrate=1.0&position=2");
        // a skip is taken once the seek has ended
        final MoviePlayerInterface player = ReflectionHelpers.getField(screen.fragment(), "mPlayer");
        assertTrue(screen.runUntil(() -> !player.isSeeking(), 10000));
        screen.showController();
        // The skip label is built from the configured skip seconds, e.g. 10 gives -10s; skipping
        // back from position 2 must give a seek beacon with position=0.
        screen.click("-" + RemoteEnv.getSkipBackwardSeconds() + "s");
        screen.awaitRequest("GET /beacon?event=seek&playbackrate=1.0&position=0");

        // Cleared so the start beacon awaited next can only come from the resume, not from the
        // first start.
        StandInServer.clearRequests();
        screen.showController();
        screen.find(ImageButton.class).performClick();
        screen.awaitRequest("GET /beacon?event=start");
        screen.showController();
        // Clicking the 1.0x label must switch to the next listed rate, reported as
        // playbackrate=1.5.
        screen.click("1.0x");
        screen.awaitRequest("GET /beacon?event=playbackrate&playbackrate=1.5");
        screen.showController();
        screen.click("Close");
        screen.awaitRequest("GET /beacon?event=stop");
        assertEquals(2, shadowOf(screen.activity).getResultCode());
    }

    @Test
    public void expiredSessionWithoutItsRenewalStillOpensThePlayer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // no screen of the app renews the session
        shadowOf(context.getPackageManager()).removeActivity(new ComponentName(context, MainActivity2.class));
        PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4, "sid", "expired"))
                .awaitRequest("GET /beacon?event=start");
    }

    @Test
    public void downloadLinkTakesThePlayerToTheDownloadAndOneWithoutItsIdsToNothing() throws Exception {
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", MP4));
        screen.awaitRequest("GET /beacon?event=start");
        StandInServer.clearRequests();
        // A download link is delivered to the running player through onNewIntent; the player must
        // start the attempt-download action and finish.
        screen.controller.newIntent(new Intent(Intent.ACTION_VIEW, DownloadServiceTest.downloadLink("movie1", "/media/mp4/movie1.mp4")));
        assertEquals(screen.activity.getString(R.string.ulizaplayer_intent_ACTION_ATTEMPT_DOWNLOAD),
                shadowOf(screen.activity).getNextStartedActivity().getAction());
        assertTrue(screen.activity.isFinishing());
        // the video played before is not loaded again
        assertFalse(screen.runUntil(() -> StandInServer.requests().contains("GET /env"), 3000));

        // A download-mode link without its ids must start no activity and just finish.
        screen = PlayerScreen.open(PlayerScreen.link("download", "assetpath", MP4));
        assertNull(shadowOf(screen.activity).getNextStartedActivity());
        assertTrue(screen.activity.isFinishing());
    }

    @Test
    public void unreachableMovieShowsTheErrorAlert() throws Exception {
        PlayerScreen screen = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", StandInServer.BASE_URL + "/media/mp4/missing1.mp4"));
        assertTrue(screen.runUntil(shown(screen, "Playback failed"), 30000));
        screen.screenshot("player_error");
        // The last request before Retry must contain the error field error=12001_1_.
        assertTrue(StandInServer.requests().get(StandInServer.requests().size() - 1).contains("error=12001_1_"));
        // Retry must send a new HEAD request for the missing file, checked against a freshly
        // cleared log.
        screen.click("Retry");
        StandInServer.clearRequests();
        screen.awaitRequest("HEAD /media/mp4/missing1.mp4");
    }
}
