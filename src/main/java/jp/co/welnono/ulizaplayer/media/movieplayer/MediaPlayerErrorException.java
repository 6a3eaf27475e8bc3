package jp.co.welnono.ulizaplayer.media.movieplayer;

/**
 * An error of android.media.MediaPlayer, with its what and extra codes.
 */
public class MediaPlayerErrorException extends Exception {

    public final int what;
    public final int extra;

    public MediaPlayerErrorException(int what, int extra) {
        super("MediaPlayer error: what=" + what + ", extra=" + extra);
        this.what = what;
        this.extra = extra;
    }
}
