/*
 * Wraps one DrmManagerClient for Widevine classic rights. The constructor routes the client's
 * info, event and error callbacks to a single replaceable Listener. acquireRights builds the
 * plugin's rights-acquisition request from the WidevineSettings set beforehand. hasRights,
 * removeRights and dumpConstraints pass the path straight to the client. release clears the
 * listener, then releases the client.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.content.ContentValues;
import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Rights of Widevine classic (WVM) content, through the framework's DrmManagerClient and the
 * device's Widevine classic plugin. Devices without that plugin refuse every request.
 */
public class WidevineController {

    private static final String TAG = WidevineController.class.getSimpleName();

    /** The names of the Widevine classic plugin's request fields. */
    private static final String KEY_DRM_SERVER = "WVDRMServerKey";
    private static final String KEY_ASSET_URI = "WVAssetURIKey";
    private static final String KEY_DEVICE_ID = "WVDeviceIDKey";
    private static final String KEY_PORTAL = "WVPortalKey";
    private static final String KEY_STREAM_ID = "WVStreamIDKey";
    private static final String KEY_USER_DATA = "WVCAUserDataKey";

    /**
     * The error overload carries extra text. For plugin errors it is the event message; for a
     * request the plugin refused, it is the content path.
     */
    public interface Listener {
        void onEvent(DrmErrorEvent event, String extra);

        void onEvent(DrmEvent event);

        void onEvent(DrmInfoEvent event);
    }

    private final DrmManagerClient mDrmManager;
    /**
     * This must be set before acquireRights, which returns false without it.
     */
    private WidevineSettings mSettings;
    /**
     * Volatile because client callbacks may come on another thread. Each callback copies it to a
     * local once, so a concurrent setListener or release cannot null it between the check and the
     * call.
     */
    private volatile Listener mListener;

    public WidevineController(Context context) {
        mDrmManager = new DrmManagerClient(context);
        mDrmManager.setOnInfoListener(new DrmManagerClient.OnInfoListener() {
            @Override
            public void onInfo(DrmManagerClient client, DrmInfoEvent event) {
                Listener listener = mListener;
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        });
        mDrmManager.setOnEventListener(new DrmManagerClient.OnEventListener() {
            @Override
            public void onEvent(DrmManagerClient client, DrmEvent event) {
                Listener listener = mListener;
                if (listener != null) {
                    listener.onEvent(event);
                }
            }
        });
        mDrmManager.setOnErrorListener(new DrmManagerClient.OnErrorListener() {
            @Override
            public void onError(DrmManagerClient client, DrmErrorEvent event) {
                Listener listener = mListener;
                if (listener != null) {
                    listener.onEvent(event, event.getMessage());
                }
            }
        });
    }

    public void setWidevineSettings(WidevineSettings settings) {
        mSettings = settings;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public boolean hasRights(String path) {
        // Only RIGHTS_VALID counts. Expired, not-acquired or any other status gives false.
        return mDrmManager.checkRightsStatus(path) == DrmStore.RightsStatus.RIGHTS_VALID;
    }

    public int removeRights(String path) {
        // Returns the client's own result code, where ERROR_NONE means the rights were removed.
        return mDrmManager.removeRights(path);
    }

    /**
     * Asks the plugin for the rights of path. True when the request was taken: the plugin then
     * reports the installed rights or its error to the listener. A request the plugin does not
     * take is reported to the listener too, as rights not installed.
     */
    public boolean acquireRights(String path, String wvStreamId, String ticket) {
        if (mSettings == null) {
            Log.d(TAG, "acquireRights: no settings");
            return false;
        }
        // The mime type in the settings decides which DRM plugin the client routes the request to.
        DrmInfoRequest request = new DrmInfoRequest(DrmInfoRequest.TYPE_RIGHTS_ACQUISITION_INFO, mSettings.mimeType);
        request.put(KEY_DRM_SERVER, mSettings.drmServerUri);
        request.put(KEY_ASSET_URI, path);
        request.put(KEY_DEVICE_ID, mSettings.deviceId);
        request.put(KEY_PORTAL, mSettings.portal);
        // Stream id and ticket are optional. When null, their keys are left out of the request
        // rather than sent empty.
        if (wvStreamId != null) {
            request.put(KEY_STREAM_ID, wvStreamId);
        }
        if (ticket != null) {
            request.put(KEY_USER_DATA, ticket);
        }
        int result = mDrmManager.acquireRights(request);
        // The refusal is known right here, so a DrmErrorEvent with unique id 0 is made and sent
        // with the path as extra. Callers can then handle it the same way as plugin errors.
        if (result != DrmManagerClient.ERROR_NONE) {
            Log.d(TAG, "acquireRights: refused, result=" + result);
            Listener listener = mListener;
            if (listener != null) {
                listener.onEvent(new DrmErrorEvent(0, DrmErrorEvent.TYPE_RIGHTS_NOT_INSTALLED,
                        "The Widevine classic plugin did not take the request: " + result), path);
            }
            return false;
        }
        return true;
    }

    public void dumpConstraints(String path) {
        // Reads the constraints for the PLAY action only. When the client returns null, nothing is
        // logged.
        ContentValues values = mDrmManager.getConstraints(path, DrmStore.Action.PLAY);
        if (values != null) {
            for (String key : values.keySet()) {
                Log.d(TAG, "constraint " + key + "=" + values.get(key));
            }
        }
    }

    public void release() {
        // The listener is cleared first, so callbacks arriving during or after release find no
        // listener.
        mListener = null;
        mDrmManager.release();
    }
}
