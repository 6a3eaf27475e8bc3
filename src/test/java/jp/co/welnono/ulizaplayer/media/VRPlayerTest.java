/*
 * Plays a short MP4 from StandInServer through VRPlayer into a VrVideoView and checks the control
 * events and the view's click handling. The player is prepared and polled with Host.runUntil until
 * it reports prepared. It is then started and clicked once while playing, polled until completed,
 * and clicked again.
 */
package jp.co.welnono.ulizaplayer.media;

import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.COMPLETION;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.PLAYING;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.vr.sdk.widgets.video.VrVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.host.Host;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VRPlayerTest {

    @Test
    public void playsInItsViewAndOffersAReplayOnceEnded() throws Exception {
        StandInServer.ensureStarted();
        Host.installDecoders();
        VrVideoView view = new VrVideoView(RuntimeEnvironment.getApplication());
        final StringBuilder clicks = new StringBuilder();
        final VRPlayer player = new VRPlayer(RuntimeEnvironment.getApplication(), new MoviePlayerAsset.Builder()
                .setPath(StandInServer.BASE_URL + "/media/mp4/movie1.mp4").setContentType(MediaType.MediaContentType.MP4).build(),
                view, new VRPlayer.VrPlayerListener() {
            @Override
            public void onClickVrPlayerMono() {
                clicks.append("mono ");
            }

            @Override
            public void onClickRePlay() {
                clicks.append("replay");
            }
        });
        PlayerEvents events = PlayerEvents.listenTo(player);
        player.prepare();
        // Polls until the player reports prepared, failing if the 30000 limit passes first.
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getCurrentState() == MoviePlayerInterface.STATE_PREPARED;
            }
        }, 30000));
        player.start();
        // A click during playback is expected to reach onClickVrPlayerMono, which appends mono.
        view.performClick();
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.getCurrentState() == MoviePlayerInterface.STATE_COMPLETED;
            }
        }, 30000));

        // Exactly these three control events, in this order, with nothing between them.
        assertEquals(Arrays.asList(START, PLAYING, COMPLETION), events.controls);
        // After completion the same click is expected to call onClickRePlay instead, so the string
        // ends as mono followed by replay.
        view.performClick();
        assertEquals("mono replay", clicks.toString());
        player.release();
        view.shutdown();
    }
}
