package jp.co.welnono.ulizaplayer.ads.admanager;

/**
 * Gives an ad manager where the player is now.
 */
public interface AdProgressInterface {

    AdProgress getAdProgress();
}
