package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN of the Google IMA SDK, an ad service client served only in versions built on androidx.
 * The ad service is not rebuilt here: every ad request fails with an AdError, so the content
 * plays without the SDK's ads.
 */
public class AdsLoader {

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }

    private final List<AdErrorEvent.AdErrorListener> mErrorListeners = new ArrayList<>();

    AdsLoader() {
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        mErrorListeners.add(listener);
    }

    public void requestAds(AdsRequest request) {
        final AdErrorEvent event = new AdErrorEvent(new AdError("No IMA ad service here"));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (AdErrorEvent.AdErrorListener listener : new ArrayList<>(mErrorListeners)) {
                    listener.onAdError(event);
                }
            }
        });
    }
}
