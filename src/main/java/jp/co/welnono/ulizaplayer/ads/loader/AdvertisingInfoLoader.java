/*
 * Asks Play services for the advertising id on the loader's background thread and wraps it in
 * GoogleServiceAdvertisingInfo; any exception, not only an unavailable service, gives a null
 * result callers must handle.
 */
package jp.co.welnono.ulizaplayer.ads.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import jp.co.welnono.ulizaplayer.ads.GoogleServiceAdvertisingInfo;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Asks Google Play services for the advertising id, off the main thread; null when it can't.
 */
public class AdvertisingInfoLoader extends AsyncTaskLoader<GoogleServiceAdvertisingInfo> {

    private static final String TAG = AdvertisingInfoLoader.class.getSimpleName();

    public AdvertisingInfoLoader(Context context) {
        super(context);
    }

    @Override
    protected void onStartLoading() {
        // Forcing the load on each start means every start of the loader asks Play services again
        // rather than keeping an earlier result.
        forceLoad();
    }

    @Override
    public GoogleServiceAdvertisingInfo loadInBackground() {
        try {
            return new GoogleServiceAdvertisingInfo(AdvertisingIdClient.getAdvertisingIdInfo(getContext()));
        } catch (Exception e) {
            Log.d(TAG, "No advertising id", e);
            return null;
        }
    }
}
