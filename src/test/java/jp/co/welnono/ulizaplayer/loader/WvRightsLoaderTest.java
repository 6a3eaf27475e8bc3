/*
 * Runs WvRightsLoader against the StandInServer with the Widevine controller that the application
 * builds. acquire sets up the controller from RemoteEnv, starts acquisition, waits up to 10 s on a
 * latch, then releases the controller and resets the loader. It then checks that the worker thread
 * that loader started has ended. The callback stores the status and error code in fields, and the
 * tests read them, along with the server's recorded requests, after acquire returns.
 */
package jp.co.welnono.ulizaplayer.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineSettings;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class WvRightsLoaderTest {

    /**
     * Written by the callback on another thread. The latch's countDown and await make these writes
     * visible to the test thread.
     */
    private int mStatus;
    private WvRightsLoader.ErrorCode mErrorCode;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
    }

    private void acquire(String videoId) throws Exception {
        // the controller the player gets from the app
        WidevineController controller = ((WidevineApplication) RuntimeEnvironment.getApplication()).initialize();
        controller.setWidevineSettings(new WidevineSettings.Builder(RuntimeEnvironment.getApplication())
                .setMimeType("video/wvm").setDrmServerUri(RemoteEnv.getWvDrmServerUrl())
                .setPortal(RemoteEnv.getWvPortalKey()).build());
        WvRightsLoader.Params params = new WvRightsLoader.Params();
        // Points at /media/<id>.wvm, so wvm1 gives /media/wvm1.wvm?x=1.
        params.assetPath = StandInServer.BASE_URL + "/media/" + videoId + ".wvm?x=1";
        params.wvStreamId = videoId;
        params.needTicketAcquisition = true;
        final CountDownLatch done = new CountDownLatch(1);
        // Threads already running before this load are left out, so workers from earlier loads do
        // not fail the check.
        Set<Thread> before = workers(null);
        WvRightsLoader loader = new WvRightsLoader(RuntimeEnvironment.getApplication(), controller, params, new WvRightsLoader.Callbacks() {
            @Override
            public void onLoadCompleted(int status, WvRightsLoader.ErrorCode errorCode) {
                mStatus = status;
                mErrorCode = errorCode;
                done.countDown();
            }
        });
        loader.startAcquire();
        assertTrue(done.await(10, TimeUnit.SECONDS));
        controller.release();
        // the player resets the loader that it drops, and its worker thread ends
        loader.reset();
        // Polls up to 100 times at 10 ms, about 1 s, for the new worker to end after reset.
        for (int i = 0; i < 100 && !workers(before).isEmpty(); i++) {
            Thread.sleep(10);
        }
        assertTrue(workers(before).isEmpty());
    }

    /** The loaders' worker threads that run, other than those given. */
    private static Set<Thread> workers(Set<Thread> others) {
        Set<Thread> workers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // A worker is any live thread named exactly like the loader's simple class name.
            if (thread.getName().equals(WvRightsLoader.class.getSimpleName()) && thread.isAlive()
                    && (others == null || !others.contains(thread))) {
                workers.add(thread);
            }
        }
        return workers;
    }

    @Test
    public void streamingRightsTakeATicketAndReportTheResult() throws Exception {
        acquire("wvm1");
        // The ticket request comes first; the license POST then carries that ticket as optdata.
        assertEquals("GET /ticket?videoid=wvm1", StandInServer.requests().get(0));
        // the host's Widevine classic plugin gets the rights from the DRM server with the ticket
        assertTrue(StandInServer.requests().get(1).startsWith("POST /widevine/license?streamid=wvm1&optdata=TICKET-wvm1"));
        // A successful acquisition reports STATUS_ALREADY_ACQUIRED with a null error code.
        assertEquals(WvRightsLoader.STATUS_ALREADY_ACQUIRED, mStatus);
        assertEquals(null, mErrorCode);
    }

    @Test
    public void expiredSessionAndMissingTicket() throws Exception {
        // Clearing the session id afterwards keeps the expired one out of the next acquire and
        // later tests.
        SessionIdManager.setSessionId("expired");
        acquire("wvm1");
        SessionIdManager.clear();
        assertEquals(WvRightsLoader.STATUS_UNAUTHORIZED, mStatus);

        // An id the server has no ticket for ends in STATUS_TICKET_FAILED.
        acquire("unknown");
        assertEquals(WvRightsLoader.STATUS_TICKET_FAILED, mStatus);
    }
}
