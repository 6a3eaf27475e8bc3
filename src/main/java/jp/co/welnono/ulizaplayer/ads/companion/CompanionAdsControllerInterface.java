package jp.co.welnono.ulizaplayer.ads.companion;

import jp.co.welnono.videoads.Ad;

/**
 * Shows the companion banners of an ad in the slots it knows.
 */
public interface CompanionAdsControllerInterface {

    void showCompanionAds(Ad ad);

    void addCompanionAdSlot(CompanionAdSlotInterface slot);
}
