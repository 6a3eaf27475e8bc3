package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;

/**
 * Plays an HLS stream with android.media.MediaPlayer; a stream without a duration is live.
 */
public class HlsMoviePlayer extends MoviePlayer {

    public HlsMoviePlayer(Context context, MoviePlayerAsset asset) {
        super(context, asset);
    }

    @Override
    public boolean isLive() {
        return mMediaPlayer != null && mState >= STATE_PREPARED && mMediaPlayer.getDuration() <= 0;
    }
}
