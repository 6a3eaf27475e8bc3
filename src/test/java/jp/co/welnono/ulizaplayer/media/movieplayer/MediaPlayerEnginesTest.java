/*
 * Checks MoviePlayer, HlsMoviePlayer and WidevineWvmMoviePlayer over Robolectric's
 * ShadowMediaPlayer, whose playback advances with the main looper's clock. For each URL a test
 * uses, asset registers a media duration with a 100 ms preparation delay. It also builds an asset
 * that allows pausing, seeking both ways and a 1000 ms rewind from the end. Tests then advance the
 * looper by set amounts and compare the player's state with the events PlayerEvents recorded.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.COMPLETION;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.PLAYING;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.SEEK;
import static jp.co.welnono.ulizaplayer.media.IPlayerControlListener.PlayerControlEvent.START;
import static jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener.WHAT_PREPARED;
import static jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener.WHAT_SEEK_COMPLETED;
import static jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener.WHAT_SEEK_STARTED;
import static jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener.WHAT_STARTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.media.MediaPlayer;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.media.PlayerEvents;
import stubserver.StandInServer;

/**
 * The players over android.media.MediaPlayer, whose host stand-in plays a stream of the duration
 * it is told for a URL.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaPlayerEnginesTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    private MoviePlayerAsset asset(String path, MediaType.MediaContentType type, int durationMs) {
        String url = StandInServer.BASE_URL + path;
        // A duration of 0 registers nothing, leaving the URL unknown to ShadowMediaPlayer; -1
        // registers a stream without a duration.
        if (durationMs != 0) {
            // MediaInfo takes the duration and the preparation delay, both in milliseconds.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mApp, Uri.parse(url)), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
        }
        return new MoviePlayerAsset.Builder().setPath(url).setContentType(type).setAllowPause(true)
                .setAllowSeekForward(true).setAllowSeekRewind(true).setRewindPeriodIfSeekEnd(1000).build();
    }

    @Test
    public void mp4GoesThroughPreparedPlayingAndSeekToCompletion() {
        MoviePlayer player = new MoviePlayer(mApp, asset("/media/mp4/movie1.mp4", MediaType.MediaContentType.MP4, 4000));
        PlayerEvents events = PlayerEvents.listenTo(player);
        player.prepare();
        assertEquals(MoviePlayerInterface.STATE_PREPARING, player.getCurrentState());
        // 200 ms passes the 100 ms preparation delay, so the prepared callback has run.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        assertEquals(MoviePlayerInterface.STATE_PREPARED, player.getCurrentState());
        assertEquals(4000, player.getDuration());

        player.start();
        player.setPlaybackRate(1.5f);
        assertEquals(MoviePlayerInterface.STATE_PLAYING, player.getCurrentState());
        // a seek to the end goes back by the rewind period
        player.seekTo(4000);
        ShadowLooper.idleMainLooper();
        assertEquals(3000, events.seeks.get(1).to);
        assertTrue(events.seeks.get(1).seekDone);
        // 1500 ms of looper time covers the 1000 ms left between 3000 and the end.
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);

        assertEquals(MoviePlayerInterface.STATE_COMPLETED, player.getCurrentState());
        // Each list is compared whole, so no extra state or control event may appear.
        assertEquals(Arrays.asList(WHAT_PREPARED, WHAT_STARTED, WHAT_SEEK_STARTED, WHAT_SEEK_COMPLETED), events.states);
        assertEquals(Arrays.asList(START, PLAYING, SEEK, COMPLETION), events.controls);
        assertTrue(player.getAsset().isPlaybackFinished());
        player.release();
    }

    @Test
    public void hlsWithoutADurationIsLiveAndCannotSeek() {
        // With a duration of -1 the stream is expected to be live, so the player offers neither
        // seek direction nor a playback rate.
        HlsMoviePlayer player = new HlsMoviePlayer(mApp, asset("/media/hls/hls1/live.m3u8", MediaType.MediaContentType.HLS, -1));
        player.prepare();
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        assertTrue(player.isLive());
        assertFalse(player.canSeekForward() || player.canSeekBackward());
        assertFalse(player.isPlaybackRateAvailable());
        player.release();
    }

    @Test
    public void refusedContentReachesTheErrorListener() {
        // the stand-in server has no such movie
        String missing = StandInServer.BASE_URL + "/media/mp4/missing1.mp4";
        // setDataSource for this URL throws the IOException, so prepare fails at once and the
        // state is already ERROR when it returns.
        ShadowMediaPlayer.addException(DataSource.toDataSource(mApp, Uri.parse(missing)), new IOException("404"));
        MoviePlayer player = new MoviePlayer(mApp, new MoviePlayerAsset.Builder().setPath(missing).build());
        PlayerEvents events = PlayerEvents.listenTo(player);
        player.prepare();
        assertEquals(MoviePlayerInterface.STATE_ERROR, player.getCurrentState());
        // The IOException is reported as a MediaPlayerErrorException whose extra is
        // MEDIA_ERROR_IO.
        assertEquals(MediaPlayer.MEDIA_ERROR_IO, ((MediaPlayerErrorException) events.error).extra);

        // the Widevine classic plugin can't open a WVM movie that the stand-in server doesn't have
        WidevineWvmMoviePlayer wvm = new WidevineWvmMoviePlayer(mApp, asset("/media/wvm/movie1.wvm", MediaType.MediaContentType.WIDEVINE_WVM, 0));
        events = PlayerEvents.listenTo(wvm);
        wvm.prepare();
        assertTrue(events.error instanceof MediaPlayerErrorException);
    }
}
