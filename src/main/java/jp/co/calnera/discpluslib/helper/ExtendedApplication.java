package jp.co.calnera.discpluslib.helper;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.raizlabs.android.dbflow.config.FlowManager;

/**
 * The Application of an app that uses the library: it opens the library's database at the start
 * and keeps the library's preferences, such as the session ID.
 */
public class ExtendedApplication extends Application {

    private static final String PREFERENCES_NAME = "discpluslib";

    private static Context sContext;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        FlowManager.init(this);
    }

    private static SharedPreferences getPreferences() {
        return sContext.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getPreferencesString(String key, String defaultValue) {
        return getPreferences().getString(key, defaultValue);
    }

    public static void setPreferencesString(String key, String value) {
        getPreferences().edit().putString(key, value).apply();
    }

    public static void removePreference(String key) {
        getPreferences().edit().remove(key).apply();
    }
}
