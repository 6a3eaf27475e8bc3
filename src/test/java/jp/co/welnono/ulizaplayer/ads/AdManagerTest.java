/*
 * Tests the ad flow outside the player screen: an AdManager queries a VAST URL from the
 * StandInServer through an AdClientFragment and reports to a listener that records each callback
 * as a string in mHeard. The loaded Ad is then fed to LinearAdAsset, ExtensionParser, the tracker
 * adapters and a CompanionAdsControllerFragment, whose effects are checked through the server's
 * request log or a slot's received bytes. The until helper drives the main looper while polling,
 * so callbacks and tracking requests have time to happen.
 */
package jp.co.welnono.ulizaplayer.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.ads.admanager.AdEventListener;
import jp.co.welnono.ulizaplayer.ads.admanager.AdManager;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgress;
import jp.co.welnono.ulizaplayer.ads.admanager.AdProgressInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerFragment;
import jp.co.welnono.ulizaplayer.ads.linear.LinearAdAsset;
import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.track.CompanionAdTrackerAdapter;
import jp.co.welnono.ulizaplayer.track.LinearAdTrackerAdapter;
import jp.co.welnono.videoads.Ad;
import jp.co.welnono.videoads.Companion;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest {

    /** What the player screen hears from the ad manager. */
    private final List<String> mHeard = new ArrayList<>();
    /**
     * The Ad passed to loaded, kept for the checks that follow a query; it is overwritten on every
     * load.
     */
    private Ad mAd;

    /**
     * Records each callback by name; heardAfterQuery reads only the first entry, and
     * isResumedFragment returns true so the manager treats the screen as resumed.
     */
    private final AdEventListener mListener = new AdEventListener() {
        public void onStart(IPlayerControlListener.PlayerControlEvent e) { mHeard.add("start"); }
        public void onStop(IPlayerControlListener.PlayerControlEvent e) { mHeard.add("stop"); }
        public void onCompletion(IPlayerControlListener.PlayerControlEvent e) { mHeard.add("completion"); }
        public void onSkip(IPlayerControlListener.PlayerControlEvent e) { mHeard.add("skip"); }
        public void onPause(IPlayerControlListener.PlayerControlEvent e) { mHeard.add("pause"); }
        public void error() { mHeard.add("error"); }
        public void error(int type, Exception e) { mHeard.add("error " + type); }
        public void loaded(Ad ad) { mAd = ad; mHeard.add("loaded"); }
        public void pauseContent() { mHeard.add("pauseContent"); }
        public void resumeContent() { mHeard.add("resumeContent"); }
        public void completionAllAd() { mHeard.add("completionAllAd"); }
        public boolean isResumedFragment() { return true; }
        public ViewGroup getCompanionView() { return null; }
        public void showCompanionByIMA(int width, int height) { }
        public void onTapped() { }
    };

    /**
     * Gives AdManager an AdProgress whose only set field is an MP4 content asset, built fresh on
     * each call.
     */
    private final AdProgressInterface mNotStarted = new AdProgressInterface() {
        @Override
        public AdProgress getAdProgress() {
            AdProgress progress = new AdProgress();
            progress.setContentVideoAsset(new MoviePlayerAsset.Builder()
                    .setContentType(MediaType.MediaContentType.MP4).setPath("http://host/v.mp4").build());
            return progress;
        }
    };

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
    }

    /**
     * The manager reads ad_url from a Bundle stored under _param in the fragment arguments; a null
     * path leaves ad_url out entirely.
     */
    private AdClientFragment client(String path) {
        Bundle params = new Bundle();
        if (path != null) {
            params.putString("ad_url", StandInServer.BASE_URL + path);
        }
        Bundle args = new Bundle();
        args.putParcelable("_param", params);
        AdClientFragment client = new AdClientFragment();
        client.setArguments(args);
        return client;
    }

    /**
     * Polls up to 250 times, sleeping 20 ms and idling the main looper each time, about 5 s in
     * all; it returns quietly on timeout, so the caller's next assert is what fails.
     */
    private static void until(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 250 && !done.call(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Clears what was heard, runs one query and returns the first callback; if nothing arrives
     * before until gives up, mHeard.get(0) throws IndexOutOfBoundsException.
     */
    private String heardAfterQuery(String path) throws Exception {
        mHeard.clear();
        new AdManager(null, mNotStarted, mListener, client(path)).queryAd();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mHeard.isEmpty();
            }
        });
        return mHeard.get(0);
    }

    @Test
    public void preRollComesWithItsSkipOffsetCompanionAndTracking() throws Exception {
        assertEquals("loaded", heardAfterQuery("/vast/preroll1.xml"));
        LinearAdAsset asset = LinearAdAsset.Builder.fromAd(mAd);
        assertEquals(StandInServer.BASE_URL + "/media/mp4/ad1.mp4", asset.getPath());
        // The skip offset is 2000, matching the 2 s after which the player screen test expects
        // Skip ad to be enabled.
        assertEquals(2000, asset.getSkippablePosition());
        assertTrue(asset.isAllowSkip());
        Companion companion = mAd.getCompanionAds().getCompanionList().get(0);
        assertEquals(300, companion.getWidth());
        assertEquals(Companion.ResourceType.PNG, companion.getResources().get(0).getType());
        ExtensionParser extension = new ExtensionParser();
        extension.parse(mAd.getExtensions().get(0));
        assertEquals("Visit the sponsor", extension.getDetailButtonTextFromAd());

        // Start at 0 and complete at 3000 are sent directly, and the quartile events must still
        // reach the server, so the adapter sends them as well.
        LinearAdTrackerAdapter tracker = new LinearAdTrackerAdapter(null, mAd, null);
        tracker.sendStartEvent(0);
        tracker.sendCompleteEvent(3000);
        new CompanionAdTrackerAdapter(null, companion, null).onStart();
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Waits for at least eight recorded requests, then checks seven exact tracking
                // URLs among them.
                return StandInServer.requests().size() >= 8;
            }
        });
        List<String> requests = StandInServer.requests();
        for (String event : new String[]{"impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "companionView"}) {
            assertTrue(event, requests.contains("GET /track?ad=ad1&event=" + event));
        }
    }

    @Test
    public void contentGoesOnWithoutAdsOrWithBrokenOnes() throws Exception {
        // No ad_url and an empty VAST both end in completionAllAd so content can start, while a
        // broken or missing VAST calls the no-argument error().
        assertEquals("completionAllAd", heardAfterQuery(null));
        assertEquals("completionAllAd", heardAfterQuery("/vast/empty.xml"));
        assertEquals("error", heardAfterQuery("/vast/broken.xml"));
        assertEquals("error", heardAfterQuery("/vast/missing.xml"));
    }

    @Test
    public void companionIsShownInASlot() throws Exception {
        assertEquals("loaded", heardAfterQuery("/vast/preroll1.xml"));
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CompanionAdsControllerFragment controller = new CompanionAdsControllerFragment();
        // commitNow attaches the controller at once, so the slot can be added and the ad shown in
        // the same test step.
        activity.getSupportFragmentManager().beginTransaction().add(controller, "companions").commitNow();
        final List<byte[]> shown = new ArrayList<>();
        // A slot that accepts any companion, picks the first resource and keeps the bytes it is
        // given to play.
        controller.addCompanionAdSlot(new CompanionAdSlotInterface() {
            public boolean canPlay() { return true; }
            public Companion.Resource preferResource(List<Companion.Resource> resources) { return resources.get(0); }
            public int play(Companion companion, byte[] data) { shown.add(data); return 0; }
            public void clear() { }
        });
        controller.showCompanionAds(mAd);
        until(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shown.isEmpty();
            }
        });
        // A non-null decode shows that the slot received image bytes, not an empty or text body.
        assertNotNull(android.graphics.BitmapFactory.decodeByteArray(shown.get(0), 0, shown.get(0).length));
    }
}
