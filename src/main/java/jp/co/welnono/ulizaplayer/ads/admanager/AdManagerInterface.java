package jp.co.welnono.ulizaplayer.ads.admanager;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;

/**
 * Decides when ads play around the content. The content only starts through the listener's
 * answers, so queryAd always answers.
 */
public interface AdManagerInterface {

    int SEEK_STARTED = 1;
    int SEEK_COMPLETED = 2;
    /** The content is played again from the start. */
    int SEEK_REPLAY = 3;

    boolean isIMA();

    /** Plays the ad that is due, or lets the content go on. */
    void queryAd();

    void stopContent();

    void completeContent();

    /** phase is SEEK_STARTED, SEEK_COMPLETED or SEEK_REPLAY. */
    void seekContent(int positionMs, int phase);

    /** Null or empty when no ad is configured. */
    String getAdUrl();

    /** Hears the player while it plays an ad. */
    IPlayerControlListener getPlayerEventListener();

    void resume();

    void pause();
}
