/*
 * Checks CastManager end to end against the StandInServer and the cast framework under
 * Robolectric. The first test starts a session, then maps each server answer for the media lookup
 * to a start result, checking the media queued and the controller activity launched on success.
 * The second test checks that the cast button follows the reported cast state. Callbacks come on
 * the main looper, so each wait sleeps and then idles that looper until a listener field changes
 * or about 4 s pass.
 */
package jp.co.welnono.ulizaplayer.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.MediaRouteButton;
import android.view.View;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.CastState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import jp.co.welnono.ulizaplayer.AppStartParam;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CastManagerTest {

    /**
     * Starts at -1 so that any result of zero or above ends the polling in startCast; the helper
     * resets it before each start.
     */
    private int mResult = -1;
    private boolean mConfigLoaded;

    /**
     * The asset path is percent-encoded so that it stays a single query value when the URI is
     * parsed.
     */
    private static MoviePlayerParam param(String sid, String castVideoId) {
        return MoviePlayerParam.Builder.buildFromAppStartParam(AppStartParam.fromUri(android.net.Uri.parse(
                "ulizaplayer:streaming?sid=" + sid + "&castvideoid=" + castVideoId + "&assetpath=http%3A%2F%2Fhost%2Fv.m3u8")));
    }

    /**
     * Polls 200 times at 20 ms, about 4 s, and returns -1 if no result arrived by then.
     */
    private int startCast(CastManager manager, String sid, String castVideoId) throws Exception {
        mResult = -1;
        manager.startCast(param(sid, castVideoId), 5000);
        for (int i = 0; i < 200 && mResult < 0; i++) {
            Thread.sleep(20);
            // Idling runs the result callback once it has been posted to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return mResult;
    }

    @Test
    public void startedSessionTakesTheMediaOfTheServer() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
        CastManager manager = CastManager.getInstance();
        assertTrue(CastManager.isCastAvailable(RuntimeEnvironment.getApplication()));
        // The manager must be initialized before the listener is set and the session is started.
        assertEquals(CastManager.CAST_INIT_RESULT_SUCCESS,
                manager.initialize(RuntimeEnvironment.getApplication(), "CC1AD845"));
        manager.setCastManagerListener(new CastManager.CastManagerListener() {
            @Override
            public void onCastConfigLoaded() {
                mConfigLoaded = true;
            }

            @Override
            public void onStartCastResult(int result) {
                mResult = result;
            }
        });

        // the user picks the Chromecast
        CastContext.getSharedInstance(RuntimeEnvironment.getApplication()).getSessionManager().startSession();
        // Waits for onCastConfigLoaded, which follows the session start.
        for (int i = 0; i < 200 && !mConfigLoaded; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        CastSession session = CastContext.getSharedInstance(RuntimeEnvironment.getApplication())
                .getSessionManager().getCurrentCastSession();
        // The first message sent on the session uses the custom namespace and carries a JSON body.
        assertTrue(session.getSentMessages().get(0).startsWith("urn:x-cast:jp.uliza.cast.mediaplayer {"));

        // The 5000 passed by startCast becomes the item's start time: 5000 ms gives 5.0 s, as
        // checked below.
        assertEquals(CastManager.CAST_START_RESULT_SUCCESS, startCast(manager, "S1", "hls1"));
        assertTrue(StandInServer.requests().contains("GET /cast/mediainfo?castvideoid=hls1&sid=S1"));
        MediaQueueItem item = session.getRemoteMediaClient().getQueue().get(0);
        assertEquals(StandInServer.BASE_URL + "/media/hls/hls1/index.m3u8", item.getMedia().getContentId());
        assertEquals(5.0, item.getStartTime(), 0);
        Intent controller = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CastControllerActivity.class.getName(), controller.getComponent().getClassName());

        // Each server answer gives its own result: gone1 gives NO_MEDIA, an expired sid gives
        // HTTP_UNAUTHORIZED, and an unknown id gives FAILURE.
        assertEquals(CastManager.CAST_START_RESULT_NO_MEDIA, startCast(manager, "S1", "gone1"));
        assertEquals(CastManager.CAST_START_RESULT_HTTP_UNAUTHORIZED, startCast(manager, "expired", "hls1"));
        assertEquals(CastManager.CAST_START_RESULT_FAILURE, startCast(manager, "S1", "unknown"));
        manager.releaseCurrentSession();
        // with no session, the media found is not cast
        assertEquals(CastManager.CAST_START_RESULT_FAILURE, startCast(manager, "S1", "hls1"));

        // a result that release overtakes is dropped
        manager.startCast(param("S1", "unknown"), 0);
        // Waits while the main looper is idle, which means until the worker has posted something.
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).runOneTask();
        // Work is still queued after one task, so the release below comes before that work runs.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        manager.release();
        // Drains what is left after release.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What the framework reports as devices come and go. */
    private static void setCastState(CastContext cast, int state) {
        // Calls the context's setCastState by reflection, with its int parameter, to report a
        // device change.
        ReflectionHelpers.callInstanceMethod(cast, "setCastState", ReflectionHelpers.ClassParameter.from(int.class, state));
    }

    @Test
    public void castButtonShowsWhileDevicesAreInReach() throws Exception {
        CastManager manager = CastManager.getInstance();
        manager.initialize(RuntimeEnvironment.getApplication(), "CC1AD845");
        MediaRouteButton button = new MediaRouteButton(RuntimeEnvironment.getApplication());
        manager.setUpCastButton(button);
        CastContext cast = CastContext.getSharedInstance(RuntimeEnvironment.getApplication());
        // the Chromecast goes out of reach and comes back
        setCastState(cast, CastState.NO_DEVICES_AVAILABLE);
        // NO_DEVICES_AVAILABLE hides the button; NOT_CONNECTED shows it again.
        assertEquals(View.GONE, button.getVisibility());
        setCastState(cast, CastState.NOT_CONNECTED);
        assertEquals(View.VISIBLE, button.getVisibility());

        // a button that the player turned off stays off
        manager.setCastButtonEnable(false);
        setCastState(cast, CastState.NO_DEVICES_AVAILABLE);
        setCastState(cast, CastState.NOT_CONNECTED);
        assertEquals(View.GONE, button.getVisibility());
        manager.release();
    }
}
