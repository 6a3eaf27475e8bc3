/*
 * Keeps the app's configuration in one shared key/value map and answers typed lookups from it.
 * loadDefault fills the map from the bundled raw JSON resource "application". loadRemote and
 * fromJson then overlay only the remote keys listed in mConfigurableKey, renaming each to its
 * local key. The static getters read the map held by sInstance, check the stored value's type and
 * fall back to a default, so they return defaults until an instance exists and has loaded. The
 * intended order is createInstance first and loadRemote after it: calling loadDefault again later
 * overwrites the remote values for any key the resource also holds.
 */
package jp.co.welnono.ulizaplayer.net;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.AppOption;
import jp.co.welnono.ulizaplayer.AppStartParam;
import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;
import jp.co.welnono.ulizaplayer.utility.UiManagerHelper;

public class RemoteEnv {
    /**
     * Together with BuildConfig.DEBUG this gates the dump() calls in createInstance and fromJson;
     * while it is false, neither call runs.
     */
    private static final boolean DDEBUG = false;

    /**
     * getPlaybackRates returns this when no list is stored under KEY_PLAYBACK_RATE, so as written
     * callers get null in that case.
     */
    public static final List<Float> DEFAULT_PLAYBACK_RATE =
            null;

    // URLキー↓
    public final static String KEY_ENVIRONMENT_URL = "EnvironmentURL";

    /**
     * REMOTE_ENV_KEY_* constants are field names in the remote environment JSON, and KEY_*
     * constants are the keys of the local map; mConfigurableKey pairs each remote name with the
     * local key it overwrites.
     */
    public final static String REMOTE_ENV_KEY_WVPORTALKEY = "wvportalkey";
    public final static String KEY_WVPORTALKEY = "WvPortalKey";
    public final static String DEFAULT_WV_PORTAL_KEY = "YOUR_WV_PORTAL_KEY";

    public final static String REMOTE_ENV_KEY_WVDRMSERVER = "wvdrmserver";
    public final static String KEY_WVDRMSERVER_URL = "WvDrmServerURL";
    public final static String REMOTE_ENV_KEY_WVDRMSERVER2 = "wvdrmserver2";
    public final static String KEY_WVDRMSERVER_URL2 = "WvDrmServerURL2";

    public final static String REMOTE_ENV_KEY_HOMEPAGE_URL = "homepage";
    public final static String KEY_MAINWEBVIEW_URL = "MainWebViewURL";

    public final static String REMOTE_ENV_KEY_LOGIN_URL = "loginpage";
    public final static String KEY_LOGIN_URL = "LoginURL";

    public final static String REMOTE_ENV_KEY_LOGAPI = "logapi";
    public final static String KEY_TRACK_URL = "TrackURL";

    public final static String REMOTE_ENV_KEY_METAAPI = "metaapi";
    public final static String KEY_META_URL = "WvMetaURL";
    public final static String REMOTE_ENV_KEY_DELAPI = "delapi";
    public final static String KEY_DELETENOTIFY_URL = "DeleteNotifyURL";
    public final static String REMOTE_ENV_KEY_TICKETAPI = "ticketapi";
    public final static String KEY_TICKET_URL = "WvTicketURL";
    public final static String REMOTE_ENV_KEY_TICKETAPI2 = "ticketapi2";
    public final static String KEY_TICKET_URL2 = "WvTicketURL2";

    public final static String REMOTE_ENV_KEY_CASTRECEIVERCONFIG = "googlecast_ulizareceiver_config";
    public final static String KEY_CAST_RECEIVERCONFIG_API = "CastReceiverConfigApi";
    public final static String REMOTE_ENV_KEY_CASTMEDIAINFO = "googlecast_mediainfoapi";
    public final static String KEY_CAST_MEDIAINFO_API = "CastMediaInfoApi";

    public final static String REMOTE_ENV_KEY_AKAMAI_MEDIAANALYTICS_CONFIG = "akamai_mediaanalytics_config";
    public final static String KEY_AKAMAI_MEDIAANALYTICS_CONFIG = "AkamaiMediaAnalyticsConfigURL";

    public final static String KEY_ALLOW_ENLARGEMENT_FUNC = "AllowEnlargementFunction";
    public final static String KEY_ALLOW_ENLARGEMENT_FUNC_ADVERTISEMENT = "AllowEnlargementFunctionAdvertisement";

    public final static String KEY_APP_FIXED_ORIENTATION = "AppFixedOrientation";

    public final static String KEY_USE_IMA = "UseIMA";

    public final static String KEY_SESSION_NAME = "SessionName";
    public final static String DEFAULT_SESSION_NAME = "sid";
    public final static String KEY_SESSION_DOMAIN = "SessionDomain";
    public final static String KEY_SESSION_PATH = "SessionPath";

    public final static String KEY_LAUNCH_URI_SCHEME = "LaunchUriScheme";

    public final static String KEY_CUSTOM_USER_AGENT_ENABLED = "CustomUserAgentEnabled";

    public final static String KEY_LOG_UPLOAD_URL = "LogUploadURL";

    public final static String KEY_ALLOW_NOTIFICATION = "AllowNotification";

    public final static String INTERVAL_SPLASH_SCREEN = "IntervalSplashScreen";
    public final static long DEFAULT_INTERVAL_SPLASH_SCREEN = 1000L;

    /**
     * The resource must hold this key as a JSON array of numbers; loadDefault stores it as a List
     * of Double. It is not in mConfigurableKey, so the remote JSON cannot change it.
     */
    public final static String KEY_PLAYBACK_RATE = "Playbackrates";

    public final static String KEY_INTERVAL_CONTROLLER_VIEW_CONTENTS = "IntervalMovieControllerViewInContents";
    private final static int DEFAULT_INTERVAL_CONTROLLER_VIEW_CONTENTS = 4000; // 4sec
    public final static String KEY_INTERVAL_CONTROLLER_VIEW_AD = "IntervalMovieControllerViewInAd";
    private final static int DEFAULT_INTERVAL_CONTROLLER_VIEW_AD = 4000; // 4sec

    public final static String KEY_LIVE_BUTTON_HALO_COLOR = "PlayerLiveButtonHaloColor";
    public final static String DEFAULT_LIVE_BUTTON_HALO_COLOR = "0xffAA11ff";

    public final static long THRESHOLD_SHOW_HALO = 60*1000; // 60 sec
    public final static long THRESHOLD_RESET_PLAYBACKRATE = 30*1000; // 30 sec
    public final static long THRESHOLD_OF_LIVE_AND_DVR = 3*60*1000; // 3 min

    public final static String KEY_ENABLE_BACKGROUND_PLAYBACK = "EnableBackgroundPlayback";
    private final static boolean DEFAULT_ENABLE_BACKGROUND_PLAYBACK = false;

    public final static String KEY_CAST_APPID = "CastAppId";
    public final static String KEY_CAST_FEATURE_ENABLED = "CastFeatureEnabled";

    public final static String SIDEMENU_BACKGROUND_COLOR_CHECKED = "SideMenuBgColorChecked";
    public final static String SIDEMENU_THUMB_COLOR_CHECKED = "SideMenuThumbColorChecked";
    public final static String SIDEMENU_BACKGROUND_COLOR = "SideMenuBgColor";
    public final static String SIDEMENU_THUMB_COLOR = "SideMenuThumbColor";
    public final static String SIDEMENU_TITLE_COLOR_CHECKED = "SideMenuTitleColorChecked";
    public final static String SIDEMENU_TITLE_COLOR = "SideMenuTitleColor";

    public final static String APPLICATION_THEME_COLOR = "ApplicationThemeColor";
    public final static String APPLICATION_TEXT_THEME_COLOR = "ApplicationTextThemeColor";
    public final static String KEY_PLAYER_TITLE_FONT_COLOR =
            "PlayerTitleFontColor";

    /**
     * Values under the skip keys are read as whole seconds and accepted only from 0 to 999
     * inclusive. Outside that range, the getters fall back to the matching seek-offset key.
     */
    public final static String KEY_SKIP_BACKWARD_SECONDS = "SkipBackwardSeconds";
    public static final long DEFAULT_SKIP_BACKWARD_SECONDS = 15L;
    public final static String KEY_SKIP_FORWARD_SECONDS = "SkipForwardSeconds";
    public static final long DEFAULT_SKIP_FORWARD_SECONDS = 45L;

    /**
     * Used only as second choices by getSkipBackwardSeconds and getSkipForwardSeconds, after the
     * skip-seconds keys.
     */
    public final static String KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE = "SeekOffsetSecondsLeftSwipe";
    public final static String KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE = "SeekOffsetSecondsRightSwipe";

    /**
     * Each rewind default is passed to getLong and then narrowed back to int by its getter.
     */
    public final static String KEY_REWIND_PERIOD_IF_SEEK_END_MP4 = "RewindPeriodIfSeekEndByMp4";
    public final static int DEFAULT_REWIND_PERIOD_IF_SEEK_END_MP4 = 16000;
    public final static String KEY_REWIND_PERIOD_IF_SEEK_END_HLS = "RewindPeriodIfSeekEndByHls";
    public final static int DEFAULT_REWIND_PERIOD_IF_SEEK_END_HLS = 16000;
    public final static String KEY_REWIND_PERIOD_IF_SEEK_END_WVM = "RewindPeriodIfSeekEndByWvm";
    public final static int DEFAULT_REWIND_PERIOD_IF_SEEK_END_WVM = 16000;
    public final static String KEY_REWIND_PERIOD_IF_SEEK_END_DASH = "RewindPeriodIfSeekEndByDash";
    public final static int DEFAULT_REWIND_PERIOD_IF_SEEK_END_DASH = 16000;
    public final static String KEY_REWIND_PERIOD_IF_SEEK_END_OTHER = "RewindPeriodIfSeekEndByOther";
    public final static int DEFAULT_REWIND_PERIOD_IF_SEEK_END_OTHER = 16000;

    public final static String KEY_ENABLE_DOWNLOAD_WHEN_3G = "EnableDownloadWhen3g";

    /**
     * Read as a number and truncated to int. An absent key reads as 0, which matches none of the
     * three constants below, so buttons are off and swipe is on.
     */
    public static final String SKIP_OPERATION_TYPE = "SkipOperationType";
    // 1:スワイプのみ
    public static final int SKIP_WITH_SWIPE = 1;
    // 2:ボタンのみ
    public static final int SKIP_WITH_BUTTON = 2;
    // 3:スワイプ + ボタン
    public static final int SKIP_WITH_SWIPE_AND_BUTTON = 3;

    public static final String KEY_ALLOW_HIDE_CONTROLLER_VIEW_AD =
            "AllowHideMovieControllerViewInAd";
    private static final boolean DEFAULT_ALLOW_HIDE_CONTROLLER_VIEW_AD = true;

    /** ---------- STREAMING/DOWNLOADのidからServer側SECRT=SSLを動的に切り替え ----------------- */
    // Server側のシークレット設定制御キー
    public final static String KEY_USE_SSL_HLS_STREAMING = "UseSslHlsStreaming";
    /**
     * These defaults apply in useSslProtocolMediaStreaming when the key is absent or not stored as
     * a boolean.
     */
    public final static boolean DEFAULT_USE_SSL_HLS_STREAMING = true;
    public final static String KEY_USE_SSL_WVM_STREAMING = "UseSslWvmStreaming";
    public final static boolean DEFAULT_USE_SSL_WVM_STREAMING = false;
    public final static String KEY_USE_SSL_WVM_DOWNLOAD = "UseSslWvmDownload";
    public final static boolean DEFAULT_USE_SSL_WVM_DOWNLOAD = false;
    public final static String KEY_USE_SSL_MP4_STREAMING = "UseSslMp4Streaming";
    public final static boolean DEFAULT_USE_SSL_MP4_STREAMING = false;
    public final static String KEY_USE_SSL_MP4_DOWNLOAD = "UseSslMp4Download";
    public final static boolean DEFAULT_USE_SSL_MP4_DOWNLOAD = false;
    public final static String KEY_USE_SSL_PLAYLIST_DOWNLOAD = "UseSslPlaylistDownload";
    public final static boolean DEFAULT_USE_SSL_PLAYLIST_DOWNLOAD = true;
    public final static String KEY_USE_SSL_DASH_STREAMING = "UseSslDashStreaming";
    public final static boolean DEFAULT_USE_SSL_DASH_STREAMING = true;
    public final static String KEY_USE_SSL_DASH_DOWNLOAD = "UseSslDashDownload";
    public final static boolean DEFAULT_USE_SSL_DASH_DOWNLOAD =
            false;

    public final static String KEY_STREAMING_ONLY = "StreamingOnly";

    public final static String KEY_ALLOW_SCREEN_MIRRORING_HDMI = "AllowScreenMirroringHdmi";
    public final static String KEY_ALLOW_SCREEN_MIRRORING_MIRACAST = "AllowScreenMirroringMiracast";
    public final static String KEY_ALLOW_RESET_MIDROLL_STATUS = "AllowResetMidRollStatus";
    /**
     * Used by isAllowNotification when the resource has no boolean under KEY_ALLOW_NOTIFICATION.
     */
    private static final boolean DEFAULT_ALLOW_NOTIFICATION = false;
    public final static String KEY_ALLOW_ADVERTISING_ID = "AllowAdvertisingId";

    public final static boolean DEFAULT_ALLOW_ADVERTISING_ID = true;
    private final static boolean DEFAULT_AVAILABLE_ENLARGEMENT_FUNC = false;

    private final static boolean DEFAULT_AVAILABLE_ENLARGEMENT_FUNC_ADVERTISEMENT = false;

    /**
     * getAppFixedOrientation builds its result from the same constant directly and does not read
     * this field.
     */
    public final static int DEFAULT_APP_FIXED_ORIENTATION = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
    private final static boolean DEFAULT_USE_IMA = false;

    /**
     * Lists the remote field names fromJson accepts; any other name is skipped. The values it
     * reads land in mMap, the instance's map of local key to String, Double, Boolean, List of
     * Double, or null.
     */
    private final Map<String, String> mConfigurableKey = new HashMap<>();

    // Remote Environment 設定情報
    private final Map<String, Object> mMap = new HashMap<>();

    /**
     * Stays null until getInstance or createInstance runs. Every static getter checks it, so reads
     * before that return their defaults.
     */
    private static RemoteEnv sInstance;
    private static final String TAG = RemoteEnv.class.getSimpleName();

    /**
     * Registers the URL and key entries the remote document may override. Every other local key
     * can only come from the bundled resource.
     */
    private RemoteEnv() {
        mConfigurableKey.put(REMOTE_ENV_KEY_WVDRMSERVER, KEY_WVDRMSERVER_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_WVDRMSERVER2, KEY_WVDRMSERVER_URL2);
        mConfigurableKey.put(REMOTE_ENV_KEY_WVPORTALKEY, KEY_WVPORTALKEY);
        mConfigurableKey.put(REMOTE_ENV_KEY_HOMEPAGE_URL, KEY_MAINWEBVIEW_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_LOGIN_URL, KEY_LOGIN_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_DELAPI, KEY_DELETENOTIFY_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_LOGAPI, KEY_TRACK_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_METAAPI, KEY_META_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_TICKETAPI, KEY_TICKET_URL);
        mConfigurableKey.put(REMOTE_ENV_KEY_TICKETAPI2, KEY_TICKET_URL2);
        mConfigurableKey.put(REMOTE_ENV_KEY_CASTRECEIVERCONFIG,
                KEY_CAST_RECEIVERCONFIG_API);
        mConfigurableKey.put(REMOTE_ENV_KEY_CASTMEDIAINFO,
                KEY_CAST_MEDIAINFO_API);
        mConfigurableKey.put(REMOTE_ENV_KEY_AKAMAI_MEDIAANALYTICS_CONFIG,
                KEY_AKAMAI_MEDIAANALYTICS_CONFIG);
    }

    /**
     * Creates the instance lazily but loads nothing, so its map stays empty until loadDefault or
     * fromJson fills it.
     */
    public static RemoteEnv getInstance() {
        if (sInstance == null) {
            sInstance = new RemoteEnv();
        }
        return sInstance;
    }

    /**
     * Calls loadDefault every time. A second call re-reads the resource and overwrites any remote
     * values for keys the resource also contains.
     */
    public static RemoteEnv createInstance(Context context) {
        RemoteEnv env = getInstance();
        env.loadDefault(context);
        if (BuildConfig.DEBUG && DDEBUG) {
            env.dump();
        }
        return sInstance;
    }

    /**
     * Prints each entry with the simple class name of its value, such as Double or String, to show
     * what type the getters will see.
     */
    private void dump() {
        for (String key : mMap.keySet()) {
            Log.d(TAG, key + ": " + mMap.get(key) + " ("
                    + mMap.get(key).getClass().getSimpleName() + ")");
        }
    }

    /**
     * Copies every top-level field of the resource into the map. Numbers are stored as Double,
     * strings as String, booleans as Boolean and arrays as a List of Double. Nested objects and
     * nulls are skipped.
     */
    public void loadDefault(Context context) {
        InputStream inputStream =
                ResourceUtils.openInputStreamFromRawResource(context,
                        "application");
        // A missing resource stops startup with an exception instead of leaving an empty
        // configuration.
        if (inputStream == null) {
            throw new IllegalStateException(
                    "Raw Resource was not found: application");
        }
        JsonReader reader = null;
        try {
            reader =
                    new JsonReader(new InputStreamReader(inputStream, "UTF-8"));
            // A top-level value that is not an object leaves the map unchanged, and no error
            // reaches the caller.
            if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return;
            }

            reader.beginObject();
            while (reader.hasNext()) {
                String key = reader.nextName();
                JsonToken token = reader.peek();
                switch (token) {
                    // Each element is read with nextDouble. A non-numeric element throws, and the
                    // catch below keeps the fields already stored but drops the rest of the
                    // document.
                    case BEGIN_ARRAY:
                        List<Double> array = new ArrayList<>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            array.add(reader.nextDouble());
                        }
                        reader.endArray();
                        mMap.put(key, array);
                        break;
                    case STRING:
                        mMap.put(key, reader.nextString());
                        break;
                    // Integer-looking numbers become Double too (4000 becomes 4000.0). getLong and
                    // the int getters truncate them back.
                    case NUMBER:
                        mMap.put(key, reader.nextDouble());
                        break;
                    case BOOLEAN:
                        mMap.put(key, reader.nextBoolean());
                        break;
                    // Covers nested objects and JSON null. skipValue consumes the whole value so
                    // the loop stays on the next name.
                    default:
                        reader.skipValue();
                }
            }
            reader.endObject();
        } catch (Exception ex) {
            Log.e(TAG, "Failed to parse JSON", ex);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
    }

    /**
     * A null response leaves the current values unchanged and returns false. HttpUnauthorizedException
     * from the request is passed on to the caller.
     */
    public boolean loadRemote(Context context, String envApi)
            throws HttpUnauthorizedException {
        // The fetched body and the URL are written to the verbose log before parsing.
        String json = WebApiHelper.loadRemoteEnv(envApi, context);
        Log.v(TAG, "RemoteEnv loaded: url=" + envApi + " json=" + json);
        if (json != null) {
            fromJson(json);
        }
        // True means a body arrived, not that it parsed. fromJson can still skip every field or
        // stop on malformed input.
        return json != null;
    }

    /**
     * Wraps the string so both overloads share one parser.
     */
    public RemoteEnv fromJson(String json) {
        return fromJson(new StringReader(json));
    }

    /**
     * Overlays the remote values onto the current map. Fields are processed in document order, so
     * a name repeated in the JSON ends with its last value.
     */
    public RemoteEnv fromJson(Reader reader) {
        JsonReader jsonReader = null;
        try {
            jsonReader = new JsonReader(reader);
            // Returns null here, while every other path returns this, so callers chaining on the
            // result must handle both.
            if (jsonReader.peek() != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return null;
            }

            jsonReader.beginObject();
            while (jsonReader.hasNext()) {
                String key = jsonReader.nextName();
                JsonToken token = jsonReader.peek();
                // Only registered remote names pass; each is rewritten to its local key before it
                // is stored.
                if (mConfigurableKey.containsKey(key)) {
                    String localKey = mConfigurableKey.get(key);
                    Object value = null;
                    switch (token) {
                        case STRING:
                            value = jsonReader.nextString();
                            break;
                        case NUMBER:
                            value = jsonReader.nextDouble();
                            break;
                        case BOOLEAN:
                            value = jsonReader.nextBoolean();
                            break;
                        // value stays null, so the put below stores null under the local key. The
                        // getters then find the key but fail the type check and return their
                        // default: {"wvportalkey": null} makes getWvPortalKey return
                        // DEFAULT_WV_PORTAL_KEY.
                        case NULL:
                            jsonReader.nextNull();
                            break;
                        // Arrays and objects are skipped, and continue jumps past the put, so the
                        // value loaded earlier for that key is kept.
                        default:
                            jsonReader.skipValue();
                            continue;
                    }
                    mMap.put(localKey, value);
                    Log.d(TAG, "##### Updating " + localKey + " with value=" + value);
                } else {
                    Log.d(TAG, "##### Skipping value: key=" + key);
                    jsonReader.skipValue();
                }
            }
            jsonReader.endObject();
        } catch (IOException ex) {
            Log.e(TAG, "Failed to parse JSON", ex);
        } finally {
            if (jsonReader != null) {
                try {
                    jsonReader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        if (BuildConfig.DEBUG && DDEBUG) {
            dump();
        }

        // Returned even after a parse error, so a non-null result does not prove the whole
        // document was applied.
        return this;
    }

    /**
     * Returns the default when no instance exists, the key is absent, or the stored value is not a
     * String. For example, a number stored under a string key yields defaultValue.
     */
    public static String getString(String key, String defaultValue) {
        String value = defaultValue;
        if (sInstance != null && sInstance.mMap != null
                && sInstance.mMap.containsKey(key)) {
            Object v = sInstance.mMap.get(key);
            if (v instanceof String) {
                value = (String) v;
            }
        }

        return value;
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    /**
     * Tests presence only, so a key holding null or a value of another type still counts as
     * present.
     */
    private static boolean hasKey(String key) {
        return sInstance != null && sInstance.mMap.containsKey(key);
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    /**
     * Only a stored Boolean overrides the default. A JSON string such as "true" is stored as a
     * String and is ignored here.
     */
    public static boolean getBoolean(String key, boolean defaultValue) {
        boolean val = defaultValue;
        if (sInstance != null && sInstance.mMap != null
                && sInstance.mMap.containsKey(key)) {
            Object v = sInstance.mMap.get(key);
            if (v instanceof Boolean) {
                val = (Boolean) v;
            }
        }

        return val;
    }

    public static long getLong(String key) {
        return getLong(key, 0);
    }

    /**
     * Reads through getDouble and truncates toward zero. 4000.9 becomes 4000, and -1.5 becomes -1.
     */
    public static long getLong(String key, long defaultValue) {
        return (long) getDouble(key, defaultValue);
    }

    public static double getDouble(String key) {
        return getDouble(key, 0);
    }

    /**
     * Every number this class stores is a Double, so the instanceof test matches all numeric
     * entries; anything else yields the default.
     */
    public static double getDouble(String key, double defaultValue) {
        double value = defaultValue;
        if (sInstance != null && sInstance.mMap != null
                && sInstance.mMap.containsKey(key)) {
            Object v = sInstance.mMap.get(key);
            if (v instanceof Double) {
                value = (Double) v;
            }
        }

        return value;
    }

    public static String getEnvironmentApi() {
        return getString(KEY_ENVIRONMENT_URL);
    }

    public static String getWvDrmServerUrl() {
        return getString(KEY_WVDRMSERVER_URL);
    }

    public static String getWvDrmServerUrl2() {
        return getString(KEY_WVDRMSERVER_URL2);
    }

    /**
     * A missing key, a JSON null, or a non-string value makes this return DEFAULT_WV_PORTAL_KEY.
     */
    public static String getWvPortalKey() {
        return getString(KEY_WVPORTALKEY, DEFAULT_WV_PORTAL_KEY);
    }

    public static String getHomePageUrl() {
        return getString(KEY_MAINWEBVIEW_URL);
    }

    public static String getLoginPageUrl() {
        return getString(KEY_LOGIN_URL);
    }

    public static String getLogApi() {
        return getString(KEY_TRACK_URL);
    }

    public static String getMetaApi() {
        return getString(KEY_META_URL);
    }

    public static String getDeleteApi() {
        return getString(KEY_DELETENOTIFY_URL);
    }

    public static String getTicketApi() {
        return getString(KEY_TICKET_URL);
    }

    public static String getTicketApi2() {
        return getString(KEY_TICKET_URL2);
    }

    public static String getCastAppId() {
        return getString(KEY_CAST_APPID);
    }

    public static String getCastReceiverConfig() {
        return getString(KEY_CAST_RECEIVERCONFIG_API);
    }

    public static String getCastMediaInfo() {
        return getString(KEY_CAST_MEDIAINFO_API);
    }

    public static String getSessionDomain() {
        return getString(KEY_SESSION_DOMAIN);
    }

    /**
     * Falls back to DEFAULT_SESSION_NAME when the resource provides no string.
     */
    public static String getSessionName() {
        return getString(KEY_SESSION_NAME, DEFAULT_SESSION_NAME);
    }

    public static String getSessionPath() {
        return getString(KEY_SESSION_PATH);
    }

    /**
     * Downloads on 3G stay enabled unless the resource sets this key to false.
     */
    public static boolean enableDownloadWhen3G() {
        return getBoolean(KEY_ENABLE_DOWNLOAD_WHEN_3G, true);
    }

    public static boolean enableBackgroundPlayback() {
        return getBoolean(KEY_ENABLE_BACKGROUND_PLAYBACK,
                DEFAULT_ENABLE_BACKGROUND_PLAYBACK);
    }

    public static boolean isStreamingOnly() {
        return getBoolean(KEY_STREAMING_ONLY, false);
    }

    /**
     * No default is given, so the feature is off unless the resource sets true.
     */
    public static boolean isAllowGoogleCast() {
        return getBoolean(KEY_CAST_FEATURE_ENABLED);
    }

    public static boolean isCustomUserAgentEnabled() {
        return getBoolean(KEY_CUSTOM_USER_AGENT_ENABLED);
    }

    public static boolean isAllowScreenMirroringHdmi() {
        return getBoolean(KEY_ALLOW_SCREEN_MIRRORING_HDMI);
    }

    public static boolean isAllowScreenMirroringMiracast() {
        return getBoolean(KEY_ALLOW_SCREEN_MIRRORING_MIRACAST);
    }

    /**
     * Defaults to true, unlike the mirroring flags above, which default to false.
     */
    public static boolean isAllowResetMidRollStatus() {
        return getBoolean(
                KEY_ALLOW_RESET_MIDROLL_STATUS, true);
    }

    public static boolean isAllowAdvertisingId() {
        return getBoolean(KEY_ALLOW_ADVERTISING_ID,
                DEFAULT_ALLOW_ADVERTISING_ID);
    }

    /**
     * 後方スキップ秒数を返す
     *
     * @return 後方スキップ秒数
     */
    public static long getSkipBackwardSeconds() {
        // Trace: SkipBackwardSeconds = 10 returns 10. A value of 1000 fails the range check and
        // moves on to the left-swipe key. If that key is also absent or out of range, the result
        // is 15.
        if (hasKey(KEY_SKIP_BACKWARD_SECONDS)
                && (getLong(KEY_SKIP_BACKWARD_SECONDS) >= 0L
                && getLong(KEY_SKIP_BACKWARD_SECONDS) <= 999L)) {
            return getLong(KEY_SKIP_BACKWARD_SECONDS);
        }

        // Second choice; it uses the same 0..999 range as the primary key.
        if (hasKey(KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE) && (getLong(KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE) >= 0L
                && getLong(KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE) <= 999L)) {
            return getLong(KEY_SEEK_OFFSET_SECONDS_LEFT_SWIPE);
        }

        // Reached only when neither key holds an in-range value.
        return DEFAULT_SKIP_BACKWARD_SECONDS;
    }

    /**
     * 前方スキップ秒数を返す
     *
     * @return 前方スキップ秒数
     */
    public static long getSkipForwardSeconds() {
        // Same two-step lookup as getSkipBackwardSeconds, using the right-swipe key as the
        // fallback and 45 as the final default.
        if (hasKey(KEY_SKIP_FORWARD_SECONDS)
                && (getLong(KEY_SKIP_FORWARD_SECONDS) >= 0L
                && getLong(KEY_SKIP_FORWARD_SECONDS) <= 999L)) {
            return getLong(KEY_SKIP_FORWARD_SECONDS);
        }

        if (hasKey(KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE) && (getLong(KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE) >= 0L
                && getLong(KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE) <= 999L)) {
            return getLong(KEY_SEEK_OFFSET_SECONDS_RIGHT_SWIPE);
        }

        return DEFAULT_SKIP_FORWARD_SECONDS;
    }

    /**
     * ボタンでスキップ可能
     */
    public static boolean allowSeekWithButton(Context context) {
        // Android TV never gets skip buttons, whatever SkipOperationType says.
        if (UiManagerHelper.isAndroidTv(context)) {
            return false;
        }
        // The value is truncated to int, so 2.0 and 2.7 both select SKIP_WITH_BUTTON.
        switch ((int) getLong(SKIP_OPERATION_TYPE)) {
            case SKIP_WITH_BUTTON:
            case SKIP_WITH_SWIPE_AND_BUTTON:
                return true;
            default:
                break;
        }
        return false;
    }

    /**
     * スワイプでスキップ可能
     */
    public static boolean allowSeekWithSwipe() {
        // Only a button-only setting turns swipe off. An absent key (0), 1, 3 or any other number
        // keeps swipe on.
        switch ((int) getLong(SKIP_OPERATION_TYPE)) {
            case SKIP_WITH_BUTTON:
                return false;
            default:
                break;
        }
        return true;
    }

    /**
     * The rewind getters all narrow a long to int, so a configured value beyond the int range
     * would wrap.
     */
    public static int getRewindPeriodIfSeekEndByMp4() {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_MP4, DEFAULT_REWIND_PERIOD_IF_SEEK_END_MP4);
    }

    public static int getRewindPeriodIfSeekEndByHls() {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_HLS, DEFAULT_REWIND_PERIOD_IF_SEEK_END_HLS);
    }

    public static int getRewindPeriodIfSeekEndByWvm() {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_WVM, DEFAULT_REWIND_PERIOD_IF_SEEK_END_WVM);
    }

    public static int getRewindPeriodIfSeekEndByDash() {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_DASH, DEFAULT_REWIND_PERIOD_IF_SEEK_END_DASH);
    }

    public static int getRewindPeriodIfSeekEndByOther() {
        return (int) getLong(KEY_REWIND_PERIOD_IF_SEEK_END_OTHER, DEFAULT_REWIND_PERIOD_IF_SEEK_END_OTHER);
    }

    public static String getLaunchUriScheme() {
        return getString(KEY_LAUNCH_URI_SCHEME);
    }

    /** ---------- STREAMING/DOWNLOADのAppParamsを元にServer側SECRT=SSLを動的に切り替え ----- */
    // STREAMING/DOWNLOADを元にSSLを切り替え
    public static boolean useSslProtocolMediaStreaming(
            final AppStartParam appParam) {
        // Starts as true, so a STREAMING media type not matched below and any unmatched mode keep
        // SSL on.
        boolean sslType = true;
        switch (appParam.getMode()) {
            // Each streaming media type reads its own key and uses its own default when the key is
            // absent.
            case STREAMING:
                switch (appParam.getMediaType()) {
                    case WVM:
                        sslType = getBoolean(KEY_USE_SSL_WVM_STREAMING,
                                DEFAULT_USE_SSL_WVM_STREAMING);
                        break;
                    case HLS:
                        sslType = getBoolean(KEY_USE_SSL_HLS_STREAMING,
                                DEFAULT_USE_SSL_HLS_STREAMING);
                        break;
                    case MP4:
                        sslType = getBoolean(KEY_USE_SSL_MP4_STREAMING,
                                DEFAULT_USE_SSL_MP4_STREAMING);
                        break;
                    case DASH:
                        sslType = getBoolean(KEY_USE_SSL_DASH_STREAMING,
                                DEFAULT_USE_SSL_DASH_STREAMING);
                        break;
                    default:
                        break;
                }
                break;
            case DOWNLOAD:
                switch (appParam.getMediaType()) {
                    case WVM:
                        sslType = getBoolean(KEY_USE_SSL_WVM_DOWNLOAD,
                                DEFAULT_USE_SSL_WVM_DOWNLOAD);
                        break;
                    // HLS downloads ignore configuration and always use plain transport.
                    case HLS:
                        sslType = false;
                        break;
                    case MP4:
                        sslType = getBoolean(KEY_USE_SSL_MP4_DOWNLOAD,
                                DEFAULT_USE_SSL_MP4_DOWNLOAD);
                        break;
                    case DASH:
                        sslType = getBoolean(KEY_USE_SSL_DASH_DOWNLOAD,
                                DEFAULT_USE_SSL_DASH_DOWNLOAD);
                        break;
                    // Unlike streaming, download media types not listed here fall to false.
                    default:
                        sslType = false;
                        break;
                }
                break;
            // Playlist mode depends only on the playlist key and does not look at the media type.
            case PLAYLIST:
                sslType = getBoolean(KEY_USE_SSL_PLAYLIST_DOWNLOAD,
                        DEFAULT_USE_SSL_PLAYLIST_DOWNLOAD);
                break;
            default:
                break;
        }
        return sslType;
    }

    public static String getLogUploadUrl() {
        return getString(KEY_LOG_UPLOAD_URL);
    }

    public static String getAkamaiMediaAnalyticsConfig() {
        return getString(KEY_AKAMAI_MEDIAANALYTICS_CONFIG);
    }

    public static int getAppFixedOrientation() {
        String value = getString(KEY_APP_FIXED_ORIENTATION);
        int orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        // Matching ignores case, so "Portrait" and "PORTRAIT" both select portrait. An empty or
        // absent value, "all" and "none" leave the orientation unspecified.
        if (TextUtils.isEmpty(value)
                || "all".equals(value.toLowerCase())
                || "none".equals(value.toLowerCase())) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        } else if ("portrait".equals(value.toLowerCase())) {
            orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if ("landscape".equals(value.toLowerCase())) {
            // Any other text, such as "sensor", matches no branch and leaves the orientation
            // unspecified.
            orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        }
        return orientation;
    }

    public static boolean isAvailableEnlargementFunc() {
        return getBoolean(KEY_ALLOW_ENLARGEMENT_FUNC,
                DEFAULT_AVAILABLE_ENLARGEMENT_FUNC);
    }

    public static boolean isAvailableEnlargementFuncAdvertisement() {
        return getBoolean(KEY_ALLOW_ENLARGEMENT_FUNC_ADVERTISEMENT,
                DEFAULT_AVAILABLE_ENLARGEMENT_FUNC_ADVERTISEMENT);
    }

    public static boolean isAllowNotification() {
        return getBoolean(KEY_ALLOW_NOTIFICATION,
                DEFAULT_ALLOW_NOTIFICATION);
    }

    /**
     * Falls back to DEFAULT_INTERVAL_SPLASH_SCREEN (1000) when the key is absent or not numeric.
     */
    public static Long getIntervalSplashScreen() {
        // Returned boxed as a Long.
        return (getLong(INTERVAL_SPLASH_SCREEN,
                DEFAULT_INTERVAL_SPLASH_SCREEN));
    }

    /**
     * Returns DEFAULT_PLAYBACK_RATE when no instance exists, the key is absent, or the stored
     * value is not a List.
     */
    public static List<Float> getPlaybackRates() {
        if (sInstance != null && sInstance.mMap != null) {
            if (!sInstance.mMap
                    .containsKey(KEY_PLAYBACK_RATE)) {
                return DEFAULT_PLAYBACK_RATE;
            }
            Object v = sInstance.mMap
                    .get(KEY_PLAYBACK_RATE);
            if (v instanceof List) {
                @SuppressWarnings("unchecked")
                final List<Double> mapValues = (List<Double>) v;
                // The stored list holds Doubles from loadDefault. Turning it into the returned
                // Float list is left to AppStartParam.validationCheckForPlaybackrates.
                return AppStartParam.validationCheckForPlaybackrates(mapValues);
            }
        }
        return DEFAULT_PLAYBACK_RATE;
    }

    public static String getHaloColor() {
        if (sInstance != null && sInstance.mMap != null) {
            // A present, non-empty string is returned as is. The color text is not parsed or
            // validated here.
            if (sInstance.mMap.containsKey(KEY_LIVE_BUTTON_HALO_COLOR) &&
                    !getString(KEY_LIVE_BUTTON_HALO_COLOR).isEmpty()) {
                return getString(KEY_LIVE_BUTTON_HALO_COLOR);
            }
            return DEFAULT_LIVE_BUTTON_HALO_COLOR;
        }
        return DEFAULT_LIVE_BUTTON_HALO_COLOR;
    }

    /**
     * Returns the constant directly, regardless of configuration, for callers that need the fixed
     * fallback.
     */
    public static String getDefaultHaloColor() {
        return DEFAULT_LIVE_BUTTON_HALO_COLOR;
    }

    public static int getIntervalMovieControllerViewInContents() {
        // The stored number is truncated and narrowed to int; 4000 when absent.
        return (int) getLong(KEY_INTERVAL_CONTROLLER_VIEW_CONTENTS,
                DEFAULT_INTERVAL_CONTROLLER_VIEW_CONTENTS);
    }

    public static int getIntervalMovieControllerViewInAd() {
        return (int) getLong(KEY_INTERVAL_CONTROLLER_VIEW_AD,
                DEFAULT_INTERVAL_CONTROLLER_VIEW_AD);
    }

    public static boolean isAllowHideMovieControllerViewInAd() {
        // Defaults to true, so the controller may hide during ads unless the resource sets false.
        return getBoolean(KEY_ALLOW_HIDE_CONTROLLER_VIEW_AD,
                DEFAULT_ALLOW_HIDE_CONTROLLER_VIEW_AD);
    }

    public static boolean isUseIMA() {
        return getBoolean(KEY_USE_IMA, DEFAULT_USE_IMA);
    }

    public static boolean isShowBGPlaybackSwitch(Context context) {
        // Needs both the app option and a non-TV device; otherwise the switch is hidden no matter
        // what the configuration says.
        if (AppOption.isBackgroundPlaybackSupported()
                && !UiManagerHelper.isAndroidTv(context)) {
            return getBoolean(KEY_ENABLE_BACKGROUND_PLAYBACK,
                    DEFAULT_ENABLE_BACKGROUND_PLAYBACK);
        }
        return false;
    }

}
