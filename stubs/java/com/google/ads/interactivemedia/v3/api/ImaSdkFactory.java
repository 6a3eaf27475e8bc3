package com.google.ads.interactivemedia.v3.api;

import android.content.Context;

/**
 * STAND-IN of the Google IMA SDK, an ad service client served only in versions built on androidx.
 * The ad service is not rebuilt here: every ad request fails with an AdError, so the content
 * plays without the SDK's ads.
 */
public class ImaSdkFactory {

    private static final ImaSdkFactory INSTANCE = new ImaSdkFactory();

    public static ImaSdkFactory getInstance() {
        return INSTANCE;
    }

    public AdDisplayContainer createAdDisplayContainer() {
        return new AdDisplayContainer();
    }

    public AdsLoader createAdsLoader(Context context) {
        return new AdsLoader();
    }

    public AdsRequest createAdsRequest() {
        return new AdsRequest();
    }
}
