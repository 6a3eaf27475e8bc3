package jp.co.welnono.ulizaplayer.track;

import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;

/**
 * Reports the playback of one asset. Positions are in milliseconds.
 */
public abstract class VideoTracker {

    protected MoviePlayerInterface mMoviePlayer;

    /** The player of the asset, for what the tracker reads while it plays. */
    public void setMoviePlayer(MoviePlayerInterface player) {
        mMoviePlayer = player;
    }

    public abstract void sendStartEvent(int msec);

    public abstract void sendPauseEvent(int msec);

    public abstract void sendStopEvent(int msec);

    public abstract void sendSeekEvent(int msec);

    public abstract void sendCompleteEvent(int msec);

    public abstract void sendSkipEvent(int msec);
}
