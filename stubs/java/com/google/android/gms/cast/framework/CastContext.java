package com.google.android.gms.cast.framework;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN of the Google Cast framework, which no registry serves in a version that fits the
 * support library. A Chromecast is a device and is not rebuilt: one stand-in device is in reach,
 * and SessionManager.startSession connects it. Like the framework, getSharedInstance needs the
 * app's OptionsProvider (manifest meta-data OPTIONS_PROVIDER_CLASS_NAME) and a receiver
 * application id, and throws otherwise.
 */
public class CastContext {

    public static final String OPTIONS_PROVIDER_CLASS_NAME_KEY =
            "com.google.android.gms.cast.framework.OPTIONS_PROVIDER_CLASS_NAME";

    private static CastContext sInstance;

    private final CastOptions mOptions;
    private final SessionManager mSessionManager = new SessionManager(this);
    private final List<CastStateListener> mListeners = new ArrayList<>();
    /**
     * Starts at NOT_CONNECTED, as if the one device were found at once; the Cast framework reports
     * NO_DEVICES_AVAILABLE until discovery finds a receiver.
     */
    private int mCastState = CastState.NOT_CONNECTED;

    private CastContext(CastOptions options) {
        mOptions = options;
    }

    /**
     * No thread is checked here, though the Cast framework requires this call on the main thread.
     */
    public static synchronized CastContext getSharedInstance(Context context) {
        if (sInstance == null) {
            Context app = context.getApplicationContext();
            String providerName;
            try {
                ApplicationInfo info = app.getPackageManager().getApplicationInfo(app.getPackageName(),
                        PackageManager.GET_META_DATA);
                providerName = info.metaData == null ? null : info.metaData.getString(OPTIONS_PROVIDER_CLASS_NAME_KEY);
            } catch (PackageManager.NameNotFoundException e) {
                providerName = null;
            }
            if (providerName == null) {
                throw new IllegalStateException("The manifest names no " + OPTIONS_PROVIDER_CLASS_NAME_KEY);
            }
            CastOptions options;
            try {
                options = ((OptionsProvider) Class.forName(providerName).newInstance()).getCastOptions(app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to create " + providerName, e);
            }
            if (options == null || TextUtils.isEmpty(options.getReceiverApplicationId())) {
                throw new IllegalStateException("No receiver application id");
            }
            sInstance = new CastContext(options);
        }
        return sInstance;
    }

    public CastOptions getCastOptions() {
        return mOptions;
    }

    public SessionManager getSessionManager() {
        return mSessionManager;
    }

    public int getCastState() {
        return mCastState;
    }

    public void addCastStateListener(CastStateListener listener) {
        mListeners.add(listener);
    }

    public void removeCastStateListener(CastStateListener listener) {
        mListeners.remove(listener);
    }

    void setCastState(int state) {
        mCastState = state;
        for (CastStateListener listener : new ArrayList<>(mListeners)) {
            listener.onCastStateChanged(state);
        }
    }
}
