/*
 * Wraps the Play services answer so the rest of the player reads the advertising id and the
 * limit-ad-tracking flag through one type; both getters ask the wrapped Info on each call.
 */
package jp.co.welnono.ulizaplayer.ads;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

/**
 * The advertising id of Google Play services.
 */
public class GoogleServiceAdvertisingInfo {

    private final AdvertisingIdClient.Info mInfo;

    public GoogleServiceAdvertisingInfo(AdvertisingIdClient.Info info) {
        mInfo = info;
    }

    public String getAdvertisingId() {
        return mInfo.getId();
    }

    public boolean isLimitAdTrackingEnabled() {
        return mInfo.isLimitAdTrackingEnabled();
    }
}
