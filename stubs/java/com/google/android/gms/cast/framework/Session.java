package com.google.android.gms.cast.framework;

/**
 * STAND-IN of the Google Cast framework: a session with a receiver device.
 */
public class Session {

    boolean mConnecting = true;
    boolean mConnected;

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }
}
