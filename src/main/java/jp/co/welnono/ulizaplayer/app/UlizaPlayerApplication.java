package jp.co.welnono.ulizaplayer.app;

import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineApplication;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Sets up the log, the bundled environment and the settings before any screen starts, and gives
 * the player its Widevine classic controller; as the library's application it opens the library's
 * database.
 */
public class UlizaPlayerApplication extends ExtendedApplication implements WidevineApplication {

    @Override
    public void onCreate() {
        super.onCreate();
        Log.createInstance(this);
        if (BuildConfig.DEBUG) {
            Log.registerUncaughtException();
        }
        RemoteEnv.createInstance(this);
        AppSettings.createInstance(this, true);
    }

    @Override
    public WidevineController initialize() {
        return new WidevineController(this);
    }
}
