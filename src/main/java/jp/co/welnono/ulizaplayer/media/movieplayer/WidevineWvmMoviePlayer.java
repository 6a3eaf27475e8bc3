package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;

/**
 * Plays Widevine classic (WVM) content with android.media.MediaPlayer, which hands it to the
 * device's Widevine classic plugin once WvRightsLoader has installed its rights. Devices without
 * that plugin refuse the content, which reaches the error listener.
 */
public class WidevineWvmMoviePlayer extends MoviePlayer {

    public WidevineWvmMoviePlayer(Context context, MoviePlayerAsset asset) {
        super(context, asset);
    }
}
