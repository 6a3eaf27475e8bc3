package com.google.vr.sdk.widgets.video;

/**
 * STAND-IN of the Google VR SDK's video widget (not served): what the widget reports.
 */
public class VrVideoEventListener {

    public void onLoadSuccess() {
    }

    public void onLoadError(String errorMessage) {
    }

    public void onClick() {
    }

    public void onNewFrame() {
    }

    public void onCompletion() {
    }
}
