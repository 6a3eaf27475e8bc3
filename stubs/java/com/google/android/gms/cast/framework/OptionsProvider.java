package com.google.android.gms.cast.framework;

import android.content.Context;

/**
 * STAND-IN of the Google Cast framework: the app's class, named by the manifest meta-data
 * OPTIONS_PROVIDER_CLASS_NAME, that tells the framework its options.
 */
public interface OptionsProvider {
    CastOptions getCastOptions(Context context);
}
