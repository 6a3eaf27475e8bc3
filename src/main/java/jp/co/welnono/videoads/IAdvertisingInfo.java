package jp.co.welnono.videoads;

/**
 * What the ad trackers put in the VAST macros: the device's advertising id ([DEVICEID]), the ad
 * media that plays ([ASSETURI]), its position ([CONTENTPLAYHEAD]) and the last error
 * ([ERRORCODE]).
 */
public interface IAdvertisingInfo {

    String getAdvertisingId();

    String getAdvertiseAssetUrl();

    /** Milliseconds. */
    int getAdvertiseVideoPosition();

    int getLastError();
}
