package jp.co.welnono.ulizaplayer.media;

import android.view.KeyEvent;

/**
 * What the player screen's host asks the player.
 */
public interface MoviePlayerAccessorInterface {

    String getAssetUrl();

    int getCurrentPosition();

    boolean isPlayingAdvertise();

    /** @return whether the player took the key */
    boolean dispatchKeyEvent(KeyEvent event);
}
