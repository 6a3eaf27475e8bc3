package com.google.ads.interactivemedia.v3.api;

/**
 * STAND-IN of the Google IMA SDK, an ad service client served only in versions built on androidx.
 * The ad service is not rebuilt here: every ad request fails with an AdError, so the content
 * plays without the SDK's ads.
 */
public class AdEvent {

    public enum AdEventType {
        LOADED,
        CONTENT_PAUSE_REQUESTED,
        CONTENT_RESUME_REQUESTED,
        STARTED,
        PAUSED,
        RESUMED,
        COMPLETED,
        SKIPPED,
        TAPPED,
        ALL_ADS_COMPLETED,
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }

    private final AdEventType mType;

    AdEvent(AdEventType type) {
        mType = type;
    }

    public AdEventType getType() {
        return mType;
    }
}
