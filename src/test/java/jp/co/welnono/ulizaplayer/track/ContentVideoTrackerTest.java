/*
 * Checks the tracking side of the player: ContentVideoTracker's beacons as StandInServer records
 * them, the broadcast sent when the log server refuses a beacon, and the order of events
 * MediaAnalyticsAdapter hands to an AnalyticsSession. The beacon tests start the shared server and
 * then poll its request log or the main looper, because beacons arrive off the test thread. VOD
 * describes fixed content of 4000 ms that is neither live nor DVR, with application status 1.
 */
package jp.co.welnono.ulizaplayer.track;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.akamai.android.analytics.AnalyticsSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsAdapter;
import jp.co.welnono.ulizaplayer.akamai.MediaAnalyticsConfig;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import stubserver.StandInServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ContentVideoTrackerTest {

    private static final ContentVideoTracker.ContentVideoAccessorInterface VOD = new ContentVideoTracker.ContentVideoAccessorInterface() {
        @Override
        public long getCurrentPosition() {
            return 0;
        }

        @Override
        public long getDuration() {
            return 4000;
        }

        @Override
        public boolean isLive() {
            return false;
        }

        @Override
        public boolean isDVR() {
            return false;
        }

        @Override
        public int getApplicationStatus() {
            return 1;
        }
    };

    /**
     * Polls at most 100 × 20 ms until count requests are logged, then returns the whole log, so a
     * test clears it first or earlier requests break the comparison.
     */
    private List<String> beacons(int count) throws Exception {
        for (int i = 0; i < 100 && StandInServer.requests().size() < count; i++) {
            Thread.sleep(20);
        }
        return StandInServer.requests();
    }

    @Test
    public void beaconsCarryTheEventAndTheParameters() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
        ContentVideoTracker tracker = new ContentVideoTracker(RuntimeEnvironment.getApplication(), RemoteEnv.getLogApi(), VOD);
        tracker.addQueryParam("videoid", "movie1");
        tracker.addQueryParam("playbackrate", "1.0");
        // addQueryParams takes a ready query string. The expected URLs place it after the
        // tracker's own fields, while addQueryParam values follow right after event.
        tracker.addQueryParams("site=test");
        tracker.sendStartEvent(0);
        tracker.sendPauseEvent(2500);
        tracker.sendSeekEvent(3000);
        tracker.sendCompleteEvent(4000);

        // Positions and the duration appear in whole seconds, truncated: 2500 ms gives position=2
        // and 4000 ms gives duration=4, with streamtype=vod because isLive is false.
        String params = "&videoid=movie1&playbackrate=1.0&position=";
        assertEquals(Arrays.asList(
                "GET /beacon?event=start" + params + "0&duration=4&streamtype=vod&appstatus=1&site=test",
                "GET /beacon?event=pause" + params + "2&duration=4&streamtype=vod&appstatus=1&site=test",
                "GET /beacon?event=seek" + params + "3&duration=4&streamtype=vod&appstatus=1&site=test",
                "GET /beacon?event=complete" + params + "4&duration=4&streamtype=vod&appstatus=1&site=test"),
                beacons(4));
    }

    @Test
    public void refusedBeaconIsBroadcast() throws Exception {
        StandInServer.ensureStarted();
        // A one-slot array lets the anonymous receiver hand the intent back to the test.
        final Intent[] received = new Intent[1];
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received[0] = intent;
            }
        }, new IntentFilter("jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED"));
        ContentVideoTracker tracker = new ContentVideoTracker(RuntimeEnvironment.getApplication(), RemoteEnv.getLogApi(), VOD);
        // The expected 401 depends on the server refusing this sid.
        tracker.addQueryParam("sid", "expired");
        tracker.sendStartEvent(0);
        // The broadcast is delivered on the main looper, so each poll idles it, for at most 2 s.
        for (int i = 0; i < 100 && received[0] == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(401, received[0].getIntExtra("status_code", 0));
        assertTrue(received[0].getStringExtra("request_url").contains("event=start&sid=expired"));
    }

    @Test
    public void analyticsHearEachEventOnceInItsSession() {
        // No beacon server is involved: the session only records in memory what the adapter
        // reports.
        MediaAnalyticsAdapter adapter = new MediaAnalyticsAdapter(RuntimeEnvironment.getApplication(),
                new MediaAnalyticsConfig.Builder().setConfigPath("http://localhost:18080/analytics/config.xml")
                        .setContentType(MediaAnalyticsConfig.ContentType.HLS).setViewerId("viewer").build());
        // The play before startProcess, the repeated play, the repeated pause and the second
        // seekEnd are expected to be dropped. The play after a pause is reported as resume.
        adapter.handlePlay();
        adapter.startProcess(null);
        adapter.handlePlay();
        adapter.handlePause();
        adapter.handlePause();
        adapter.handlePlay();
        adapter.handleSeekStart(1000);
        adapter.handleSeekEnd(3000);
        adapter.handleSeekEnd(3000);
        adapter.handleCompletion();
        adapter.handleStopByApplicationClosed();

        // Sessions are kept in static state shared across tests, so the last one opened belongs to
        // this adapter.
        List<AnalyticsSession> sessions = AnalyticsSession.sessions();
        AnalyticsSession session = sessions.get(sessions.size() - 1);
        assertEquals("HLS", session.getData().get("contentType"));
        assertEquals(Arrays.asList("play", "pause", "resume", "seekStart 1000", "seekEnd 3000", "end completed"),
                session.getEvents());
        // A second startProcess is expected to open a new session.
        adapter.startProcess(null);
        assertEquals(sessions.size() + 1, AnalyticsSession.sessions().size());
    }
}
