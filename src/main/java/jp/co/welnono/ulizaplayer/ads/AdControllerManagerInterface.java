package jp.co.welnono.ulizaplayer.ads;

import android.view.ViewGroup;

import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdsControllerInterface;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * The host of the player's ads: the ad client, the companion banners and the advertising id.
 */
public interface AdControllerManagerInterface {

    AdClientInterface getAdClient();

    CompanionAdsControllerInterface getCompanionAdsController();

    IAdvertisingInfo getAdvertisingInfo();

    /** The frame for companion banners under the player; null when there is none. */
    ViewGroup getCompanionAdView();

    void showCompanionByIMA(int width, int height);
}
