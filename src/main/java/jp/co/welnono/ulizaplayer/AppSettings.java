package jp.co.welnono.ulizaplayer;

import android.app.ActivityManager;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * The app's settings: where downloads are saved, the user's choices on the Settings screen, the
 * launch scheme and the memory the seek preview may take.
 */
public class AppSettings {

    private static final String TAG = AppSettings.class.getSimpleName();

    private static AppSettings sInstance;

    private final Context mContext;
    private final String mSavePath;
    private final String mPrivateSavePath;

    private AppSettings(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File external = mContext.getExternalFilesDir(null);
        mSavePath = external != null ? external.getPath() : null;
        mPrivateSavePath = mContext.getFilesDir().getPath();
        PreferenceManager.setDefaultValues(mContext, R.xml.preferences, false);
    }

    /**
     * Makes the shared settings, once; with reload set it reads them again.
     */
    public static synchronized AppSettings createInstance(Context context, boolean reload) {
        if (sInstance == null || reload) {
            sInstance = new AppSettings(context);
            Log.d(TAG, "savePath=" + sInstance.mSavePath);
        }
        return sInstance;
    }

    /**
     * The folder of the downloaded movies on the external storage, which DownloadManager can
     * write. Null while the storage is unavailable.
     */
    public static String getSavePath() {
        return sInstance == null ? null : sInstance.mSavePath;
    }

    /**
     * The save path with links resolved, as the DRM plugin sees the files.
     */
    public static String getCorrectSavePath() {
        String path = getSavePath();
        if (TextUtils.isEmpty(path)) {
            return path;
        }
        try {
            return new File(path).getCanonicalPath();
        } catch (IOException e) {
            return path;
        }
    }

    /**
     * The app's internal folder, for meta files and decrypted keys.
     */
    public static String getPrivateSavePath() {
        return sInstance == null ? null : sInstance.mPrivateSavePath;
    }

    /**
     * The user's background-playback switch, which counts only while the remote environment
     * shows that switch.
     */
    public static boolean allowBackgroundPlaybackByUser() {
        return sInstance != null && RemoteEnv.isShowBGPlaybackSwitch(sInstance.mContext)
                && getBoolean(R.string.pref_key_allow_background_playback);
    }

    public static boolean allowDownloadViaMobileNetwork() {
        return sInstance != null && getBoolean(R.string.pref_key_allow_download_via_mobile_network);
    }

    private static boolean getBoolean(int keyId) {
        return PreferenceManager.getDefaultSharedPreferences(sInstance.mContext)
                .getBoolean(sInstance.mContext.getString(keyId), false);
    }

    /**
     * The scheme of the launch URIs, in lower case.
     */
    public static String getLaunchPlayerScheme() {
        String scheme = RemoteEnv.getLaunchUriScheme();
        return scheme == null ? null : scheme.toLowerCase(Locale.US);
    }

    /**
     * Bytes the seek-preview sprite may take: a quarter of the app's heap.
     */
    public static int getSeekPreviewMaxMemory() {
        int memoryClass = 16;
        if (sInstance != null) {
            ActivityManager am = (ActivityManager) sInstance.mContext.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null && am.getMemoryClass() > 0) {
                memoryClass = am.getMemoryClass();
            }
        }
        return memoryClass * 1024 * 1024 / 4;
    }
}
