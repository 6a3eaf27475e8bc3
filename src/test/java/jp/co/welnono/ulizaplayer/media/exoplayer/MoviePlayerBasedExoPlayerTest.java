/*
 * Drives MoviePlayerBasedExoPlayer against MP4 and HLS media served by StandInServer, checking its
 * states, listener events and errors. open builds an asset that allows pausing and seeking both
 * ways, wraps it in a new player kept in mPlayer, attaches a PlayerEvents and calls prepare.
 * waitForState then polls the player's state through Host.runUntil. tearDown releases whatever
 * player the last open made, so a test that fails an assertion still leaves no player running.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.COMPLETION;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.PLAYING;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.SEEK;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.START;
import static jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener.WHAT_PREPARED;
import static jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener.WHAT_SEEK_COMPLETED;
import static jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener.WHAT_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.android.exoplayer2.ExoPlaybackException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.host.Host;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.PlayerEvents;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MoviePlayerBasedExoPlayerTest {

    /**
     * Set by open and released in tearDown; stays null if a test fails before open.
     */
    private MoviePlayerBasedExoPlayer mPlayer;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        Host.installDecoders();
    }

    @After
    public void tearDown() {
        if (mPlayer != null) {
            mPlayer.release();
        }
    }

    private PlayerEvents open(String path, MediaType.MediaContentType type) {
        MoviePlayerAsset asset = new MoviePlayerAsset.Builder().setPath(StandInServer.BASE_URL + path)
                .setContentType(type).setAllowPause(true).setAllowSeekForward(true).setAllowSeekRewind(true).build();
        mPlayer = new MoviePlayerBasedExoPlayer(RuntimeEnvironment.getApplication(), asset);
        PlayerEvents events = PlayerEvents.listenTo(mPlayer);
        mPlayer.prepare();
        // prepare returns before preparation ends and leaves the player preparing; the prepared
        // state comes later and is awaited with waitForState.
        assertEquals(MoviePlayerInterface.STATE_PREPARING, mPlayer.getCurrentState());
        return events;
    }

    private boolean waitForState(final int state) throws Exception {
        return Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return mPlayer.getCurrentState() == state;
            }
        }, 60000);
    }

    @Test
    public void mp4GoesThroughPreparedAndPlayingToTheEnd() throws Exception {
        PlayerEvents events = open("/media/mp4/movie1.mp4", MediaType.MediaContentType.MP4);
        assertTrue(waitForState(MoviePlayerInterface.STATE_PREPARED));
        // The movie is about four seconds long, and 100 ms either way is tolerated.
        assertEquals(4000, mPlayer.getDuration(), 100);

        mPlayer.start();
        // start changes the state at once, without waiting for the looper.
        assertEquals(MoviePlayerInterface.STATE_PLAYING, mPlayer.getCurrentState());
        assertTrue(waitForState(MoviePlayerInterface.STATE_COMPLETED));

        // Only the first two states and controls are checked exactly; of the rest, only the last
        // control is checked, and it must be COMPLETION.
        assertEquals(Arrays.asList(WHAT_PREPARED, WHAT_STARTED), events.states.subList(0, 2));
        assertEquals(Arrays.asList(START, PLAYING), events.controls.subList(0, 2));
        assertEquals(COMPLETION, (int) events.controls.get(events.controls.size() - 1));
        // Reaching the end also marks the asset's playback as finished.
        assertTrue(mPlayer.getAsset().isPlaybackFinished());
    }

    @Test
    public void encryptedHlsSeeksAndPlaysOn() throws Exception {
        PlayerEvents events = open("/media/hls/hls1/index.m3u8", MediaType.MediaContentType.HLS);
        assertTrue(waitForState(MoviePlayerInterface.STATE_PREPARED));
        mPlayer.start();
        mPlayer.seekTo(2500);

        assertTrue(Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !mPlayer.isSeeking();
            }
        }, 60000));
        // A seek yields two SeekOperation events: the first, not done, when it starts, and the
        // second, done and targeting 2500, when it ends. The last state event is the completion of
        // that seek.
        assertEquals(WHAT_SEEK_COMPLETED, (int) events.states.get(events.states.size() - 1));
        assertEquals(2, events.seeks.size());
        assertTrue(!events.seeks.get(0).seekDone && events.seeks.get(1).seekDone);
        assertEquals(2500, events.seeks.get(1).to);
        assertTrue(events.controls.contains(SEEK));
        assertTrue(mPlayer.getCurrentPosition() >= 2500);
        assertTrue(waitForState(MoviePlayerInterface.STATE_COMPLETED));
        // This playlist is expected to report neither live nor DVR, unlike live.m3u8 below.
        assertTrue(!mPlayer.isLive() && !mPlayer.isDVR());
    }

    @Test
    public void aDvrStreamGoesBackToTheNormalRateNearTheLiveEdge() throws Exception {
        open("/media/hls/hls1/live.m3u8", MediaType.MediaContentType.HLS);
        assertTrue(waitForState(MoviePlayerInterface.STATE_PREPARED));
        // live.m3u8 is expected to be reported as DVR rather than live, with playback beginning
        // inside the live window.
        assertTrue(mPlayer.isDVR() && !mPlayer.isLive());
        assertTrue(mPlayer.isPlayingWithinLiveWindow());
        // A one-element array lets the anonymous listener set a flag that the polling callable
        // reads.
        final boolean[] reset = {false};
        mPlayer.setResetPlaybackRateListener(new MoviePlayerInterface.ResetPlaybackRateListener() {
            @Override
            public void onResetPlaybackRate() {
                reset[0] = true;
            }
        });

        // Double speed moves playback toward the live edge. Near the edge, the player is expected
        // to drop back to the normal rate, call the listener and stop offering a playback rate.
        mPlayer.setPlaybackRate(2.0f);
        mPlayer.start();
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return reset[0];
            }
        }, 10000));
        assertTrue(!mPlayer.isPlaybackRateAvailable());
    }

    @Test
    public void aMissingMovieReachesTheErrorListener() throws Exception {
        PlayerEvents events = open("/media/mp4/missing1.mp4", MediaType.MediaContentType.MP4);
        assertTrue(waitForState(MoviePlayerInterface.STATE_ERROR));

        assertTrue(events.error instanceof ExoPlaybackException);
        // ExoPlayerErrorStatus turns the exception into a code, and the server's 404 for the
        // missing file is expected there.
        ExoPlayerErrorStatus status = ExoPlayerErrorStatus.fromException(RuntimeEnvironment.getApplication(), events.error);
        assertEquals("404", status.code);
    }
}
