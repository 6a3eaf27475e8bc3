package com.google.android.gms.cast.framework;

/**
 * STAND-IN of the Google Cast framework.
 */
public interface CastStateListener {
    void onCastStateChanged(int newState);
}
