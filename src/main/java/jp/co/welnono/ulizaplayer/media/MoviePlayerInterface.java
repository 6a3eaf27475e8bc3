package jp.co.welnono.ulizaplayer.media;

import android.graphics.Point;
import android.view.SurfaceHolder;

import java.util.Map;

import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;

/**
 * A player of one MoviePlayerAsset. Positions and durations are in milliseconds.
 */
public interface MoviePlayerInterface {

    int STATE_ERROR = -2;
    int STATE_IDLE = 0;
    int STATE_PREPARING = 1;
    int STATE_PREPARED = 2;
    int STATE_PLAYING = 3;
    int STATE_PAUSED = 4;
    int STATE_COMPLETED = 5;

    interface ErrorListener {
        void onError(MoviePlayerInterface player, Exception e);
    }

    /**
     * Timed metadata of the stream, such as the HLS user-defined metadata, with its position.
     */
    interface MetaDataListener {
        void onUserDefinedMetaData(Map<String, String> metaData, long positionMs);
    }

    /**
     * DVR playback has reached the live edge, where only the normal rate is possible.
     */
    interface ResetPlaybackRateListener {
        void onResetPlaybackRate();
    }

    final class Util {
        private Util() {
        }

        public static String stateToString(int state) {
            switch (state) {
                case STATE_ERROR:
                    return "ERROR";
                case STATE_IDLE:
                    return "IDLE";
                case STATE_PREPARING:
                    return "PREPARING";
                case STATE_PREPARED:
                    return "PREPARED";
                case STATE_PLAYING:
                    return "PLAYING";
                case STATE_PAUSED:
                    return "PAUSED";
                case STATE_COMPLETED:
                    return "COMPLETED";
                default:
                    return "UNKNOWN(" + state + ")";
            }
        }
    }

    MoviePlayerAsset getAsset();

    int getCurrentState();

    int getCurrentPosition();

    int getDuration();

    Point getVideoSize();

    boolean isPlaying();

    boolean canPause();

    boolean canSeekBackward();

    boolean canSeekForward();

    boolean isSeeking();

    boolean isLive();

    boolean isDVR();

    /** Playing close enough to the live edge to count as live. */
    boolean isPlayingWithinLiveWindow();

    /** Playing so close to the live edge that only the normal rate is possible. */
    boolean isPlayingWithinDurationToResetPlaybackRate();

    boolean isPlaybackRateAvailable();

    void prepare();

    void start();

    void pause();

    /** Ends the playing asset as a skip. */
    void skip();

    void release();

    void seekTo(int positionMs);

    /** Seeks by offsetMs from the current position; an offset of 0 does nothing. */
    void seekWithOffset(int offsetMs);

    /**
     * Seeks to the live edge. byUser is true when the user asked for it.
     */
    void seekToLivePosition(boolean byUser);

    void setPlaybackRate(float rate);

    void setVolume(float left, float right);

    /** The surface to draw on; null detaches it. */
    void setSurfaceHolder(SurfaceHolder holder);

    void setPlayerStateListener(IPlayerStateChangedListener listener);

    void setPlayerControlListener(IPlayerControlListener listener);

    void setErrorListener(ErrorListener listener);

    void setMetaDataListener(MetaDataListener listener);

    void setResetPlaybackRateListener(ResetPlaybackRateListener listener);
}
