/*
 * Builds one beacon URL per playback event and requests it on a background thread. Each beacon
 * reads the position, duration, stream type and app state from the accessor at the moment the
 * event is sent. The parameters set through addQueryParam and addQueryParams stay on the tracker
 * and go into every later beacon, so they should be set before the first event. Only the failure
 * broadcast comes back from the request, addressed to this application's own package.
 */
package jp.co.welnono.ulizaplayer.track;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Sends the content beacons to the service's log URL: a GET with the event, the position and
 * duration in seconds (-1 for live), the stream type and the application status, then the query
 * parameters it was given and the preset string. A beacon that fails is reported by the broadcast
 * ACTION_TRACKING_EVENT_SEND_FAILED.
 */
public class ContentVideoTracker extends VideoTracker {

    private static final String TAG = ContentVideoTracker.class.getSimpleName();

    public static final String ACTION_TRACKING_EVENT_SEND_FAILED = "jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED";
    public static final String EXTRA_REQUEST_URL = "request_url";
    public static final String EXTRA_STATUS_CODE = "status_code";

    /**
     * Used for both the connect and the read timeout of each beacon.
     */
    private static final int TIMEOUT_MS = 10 * 1000;
    /** One thread, so the beacons go out in the order of the events. */
    private static final ExecutorService sExecutor = Executors.newSingleThreadExecutor();

    /**
     * The player state a beacon reads; it is called on the thread that sends the event, not on the
     * executor.
     */
    public interface ContentVideoAccessorInterface {
        long getCurrentPosition();

        long getDuration();

        boolean isLive();

        boolean isDVR();

        /** 1 in the foreground, 0 in the background. */
        int getApplicationStatus();
    }

    private final Context mContext;
    private final String mLogApi;
    private final ContentVideoAccessorInterface mAccessor;
    private final Map<String, String> mQueryParams = new LinkedHashMap<>();
    private String mPresetParams;

    public ContentVideoTracker(Context context, String logApi, ContentVideoAccessorInterface accessor) {
        // The application context is kept because the failure broadcast is sent later, from the
        // executor thread.
        mContext = context.getApplicationContext();
        mLogApi = logApi;
        mAccessor = accessor;
    }

    /** A parameter of every beacon; a second value of a name replaces the first. */
    public void addQueryParam(String name, String value) {
        // LinkedHashMap keeps first-insertion order, so parameters appear in the order their names
        // were first added.
        mQueryParams.put(name, value);
    }

    /** A query string added as it is to every beacon. */
    public void addQueryParams(String presetParams) {
        // Replaces any earlier preset string, which is appended raw and not encoded.
        mPresetParams = presetParams;
    }

    /** The log URL with the parameters of every beacon, as a cast receiver sends them. */
    public String getBeaconUrl() {
        Uri.Builder builder = Uri.parse(mLogApi).buildUpon();
        for (Map.Entry<String, String> param : mQueryParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        String url = builder.build().toString();
        // With no query yet the preset starts with "?", otherwise with "&": a log URL without a
        // query and the preset "a=1" end in "?a=1".
        return TextUtils.isEmpty(mPresetParams) ? url : url + (url.contains("?") ? "&" : "?") + mPresetParams;
    }

    @Override
    public void sendStartEvent(int msec) {
        send("start", msec, null);
    }

    @Override
    public void sendPauseEvent(int msec) {
        send("pause", msec, null);
    }

    @Override
    public void sendStopEvent(int msec) {
        send("stop", msec, null);
    }

    @Override
    public void sendSeekEvent(int msec) {
        send("seek", msec, null);
    }

    @Override
    public void sendCompleteEvent(int msec) {
        send("complete", msec, null);
    }

    @Override
    public void sendSkipEvent(int msec) {
        send("skip", msec, null);
    }

    public void sendChangePlaybackRateEvent(int msec) {
        send("playbackrate", msec, null);
    }

    /** detail is "status_detailCode_detailMessage". */
    public void sendErrorEvent(String detail, int msec) {
        send("error", msec, detail);
    }

    private void send(String event, int msec, String error) {
        // event always comes first, so the URL already has a query and the preset below can be
        // joined with "&".
        Uri.Builder builder = Uri.parse(mLogApi).buildUpon().appendQueryParameter("event", event);
        for (Map.Entry<String, String> param : mQueryParams.entrySet()) {
            builder.appendQueryParameter(param.getKey(), param.getValue());
        }
        // For live and DVR streams, position and duration are both sent as -1.
        boolean live = mAccessor.isLive() || mAccessor.isDVR();
        // Milliseconds become whole seconds by integer division, so 65999 ms is sent as 65.
        // streamtype checks DVR first, so a stream that is both reports "dvr".
        builder.appendQueryParameter("position", String.valueOf(live ? -1 : msec / 1000))
                .appendQueryParameter("duration", String.valueOf(live ? -1 : mAccessor.getDuration() / 1000))
                .appendQueryParameter("streamtype", mAccessor.isDVR() ? "dvr" : mAccessor.isLive() ? "live" : "vod")
                .appendQueryParameter("appstatus", String.valueOf(mAccessor.getApplicationStatus()));
        if (error != null) {
            builder.appendQueryParameter("error", error);
        }
        final String url = builder.build().toString()
                + (TextUtils.isEmpty(mPresetParams) ? "" : "&" + mPresetParams);
        // The URL is built now, on the caller's thread, so it carries the state at the event; only
        // the request waits its turn on the single executor.
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                request(url);
            }
        });
    }

    private void request(String url) {
        int status;
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            // Cookies the app's WebView holds for this URL go with the beacon.
            String cookie = CookieManager.getInstance().getCookie(url);
            if (cookie != null) {
                con.setRequestProperty("Cookie", cookie);
            }
            if (RemoteEnv.isCustomUserAgentEnabled()) {
                con.setRequestProperty("User-Agent", Util.makeUserAgent(null));
            }
            status = WebApiHelper.getResponseCode(con);
        } catch (IOException e) {
            Log.d(TAG, "Beacon failed: " + url, e);
            // -1 marks a request that never got a status, and it is broadcast like any other
            // failure.
            status = -1;
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Any status other than 200 counts as a failure, 204 included.
        if (status != HttpURLConnection.HTTP_OK) {
            Log.d(TAG, "Beacon failed: status=" + status + " url=" + url);
            Intent intent = new Intent(ACTION_TRACKING_EVENT_SEND_FAILED);
            // setPackage limits the broadcast to receivers in this application.
            intent.setPackage(mContext.getPackageName());
            intent.putExtra(EXTRA_REQUEST_URL, url);
            intent.putExtra(EXTRA_STATUS_CODE, status);
            mContext.sendBroadcast(intent);
        }
    }
}
