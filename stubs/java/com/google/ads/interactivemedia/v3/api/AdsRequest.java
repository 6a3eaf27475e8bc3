package com.google.ads.interactivemedia.v3.api;

/**
 * STAND-IN of the Google IMA SDK, an ad service client served only in versions built on androidx.
 * The ad service is not rebuilt here: every ad request fails with an AdError, so the content
 * plays without the SDK's ads.
 */
public class AdsRequest {

    private String mAdTagUrl;
    private AdDisplayContainer mContainer;

    public void setAdTagUrl(String adTagUrl) {
        mAdTagUrl = adTagUrl;
    }

    public void setAdDisplayContainer(AdDisplayContainer container) {
        mContainer = container;
    }
}
