/*
 * Turns the server's media-info JSON into a Cast MediaInfo and a custom-data object. Callers then
 * add beacon and analytics entries to that object before reading both back. parse must succeed
 * first, because the setters write into mCustomData and only parse creates it.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.text.TextUtils;

import com.google.android.gms.cast.MediaInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.track.ContentVideoTracker;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * The media-info answer for a cast: {"url": ..., "contentType": ..., "streamType": "BUFFERED" or
 * "LIVE", "customData": {...}}, made into the MediaInfo and the custom data the receiver gets,
 * to which the beacon and analytics parameters are added.
 */
public class CastVideoData {

    private static final String TAG = CastVideoData.class.getSimpleName();

    private MediaInfo mMediaInfo;
    private JSONObject mCustomData;

    /**
     * @return false when the answer gives no media URL
     */
    public boolean parse(String body) {
        try {
            JSONObject json = new JSONObject(body);
            String url = json.optString("url");
            if (TextUtils.isEmpty(url)) {
                return false;
            }
            String contentType = json.optString("contentType");
            if (TextUtils.isEmpty(contentType)) {
                // With no content type in the answer, it is guessed from the URL. An HLS URL gives
                // application/x-mpegurl, a DASH URL gives application/dash+xml, and anything else
                // gives video/mp4.
                contentType = Util.isHls(url) ? "application/x-mpegurl"
                        : Util.isDash(url) ? "application/dash+xml" : "video/mp4";
            }
            // Any streamType other than exactly "LIVE", including a missing one, is treated as
            // buffered.
            mMediaInfo = new MediaInfo.Builder(url)
                    .setContentType(contentType)
                    .setStreamType("LIVE".equals(json.optString("streamType"))
                            ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
                    .build();
            JSONObject customData = json.optJSONObject("customData");
            // A missing or non-object customData becomes an empty object, so later puts have a
            // target.
            mCustomData = customData != null ? customData : new JSONObject();
            return true;
        } catch (JSONException e) {
            Log.d(TAG, "Unreadable media info", e);
            return false;
        }
    }

    /** The receiver sends the content beacons to this URL with these parameters. */
    public void setBeaconParam(ContentVideoTracker tracker) {
        // A null tracker leaves the custom data unchanged.
        if (tracker != null) {
            put("beaconUrl", tracker.getBeaconUrl());
        }
    }

    public void setAkamaiMediaAnalyticsParams(MoviePlayerParam param, String viewerId) {
        String config = RemoteEnv.getAkamaiMediaAnalyticsConfig();
        // Without a configured analytics config URL, no analytics entry is added.
        if (TextUtils.isEmpty(config)) {
            return;
        }
        try {
            // Produces {"configUrl", "viewerId", then each Akamai custom-data pair} nested under
            // "analytics". A custom key named configUrl or viewerId overwrites that entry because
            // it is put later.
            JSONObject analytics = new JSONObject().put("configUrl", config).put("viewerId", viewerId);
            if (param != null) {
                for (Map.Entry<String, String> data : param.getAkamaiCustomData().entrySet()) {
                    analytics.put(data.getKey(), data.getValue());
                }
            }
            mCustomData.put("analytics", analytics);
        } catch (JSONException e) {
            Log.d(TAG, "analytics", e);
        }
    }

    /**
     * A failed put is only logged, so a value that JSONObject rejects is dropped rather than
     * thrown.
     */
    private void put(String name, Object value) {
        try {
            mCustomData.put(name, value);
        } catch (JSONException e) {
            Log.d(TAG, name, e);
        }
    }

    public MediaInfo getMediaInfo() {
        return mMediaInfo;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }
}
