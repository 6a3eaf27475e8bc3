package jp.co.welnono.ulizaplayer.ads.admanager;

import android.view.ViewGroup;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.videoads.Ad;

/**
 * Hears an ad manager: the ads it has for the player, the playback of each, and when the content
 * goes on.
 */
public interface AdEventListener {

    void onStart(IPlayerControlListener.PlayerControlEvent event);

    void onStop(IPlayerControlListener.PlayerControlEvent event);

    void onCompletion(IPlayerControlListener.PlayerControlEvent event);

    void onSkip(IPlayerControlListener.PlayerControlEvent event);

    void onPause(IPlayerControlListener.PlayerControlEvent event);

    /** The ads can't be had; the content goes on. */
    void error();

    /** An error of the ad SDK; type 1 means the content goes on. */
    void error(int errorType, Exception e);

    /** The next ad to play; null when there is none. */
    void loaded(Ad ad);

    void pauseContent();

    void resumeContent();

    /** The ads of the break are over. */
    void completionAllAd();

    boolean isResumedFragment();

    ViewGroup getCompanionView();

    void showCompanionByIMA(int width, int height);

    void onTapped();
}
