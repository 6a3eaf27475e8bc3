package jp.co.welnono.ulizaplayer.subtitle;

/**
 * The player's clock.
 */
public interface IMediaClock {

    /** Milliseconds. */
    long getCurrentPosition();
}
