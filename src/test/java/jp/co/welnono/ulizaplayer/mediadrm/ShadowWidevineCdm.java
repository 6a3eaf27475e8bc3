/*
 * Replaces MediaDrm's native calls under Robolectric so that a licence can be requested, stored
 * offline, restored and removed. Key requests record each scope's key type and return the init
 * data as the request body. provideKeyResponse accepts only responses starting with license: and,
 * for the offline key type, adds a new key set id to storedKeySets. restoreKeys binds a stored id
 * to a session, and removeKeys moves that session's id from storedKeySets to removedKeySets. The
 * lists and counters are static and shared by every MediaDrm; reset clears the lists and the
 * instance count between tests.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.media.DeniedByServerException;
import android.media.MediaDrm;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's Widevine CDM for tests: Robolectric's MediaDrm has no native side. A key request
 * carries the init data; the licence must start with "license:"; an offline licence gets a key
 * set id that restoreKeys and removeKeys accept.
 */
@Implements(MediaDrm.class)
public class ShadowWidevineCdm {

    static final Map<String, Integer> keyTypes = new HashMap<>();
    static final List<String> storedKeySets = new ArrayList<>();
    static final List<String> removedKeySets = new ArrayList<>();
    /**
     * Not cleared by reset, so session ids stay distinct for the whole run.
     */
    private static int sessionCount;
    /** The MediaDrm objects made and not released. */
    static int liveInstances;

    /**
     * Per MediaDrm: maps each session id to the key set restored into it, which removeKeys looks
     * up.
     */
    private final Map<String, String> restored = new HashMap<>();

    static void reset() {
        keyTypes.clear();
        storedKeySets.clear();
        removedKeySets.clear();
        liveInstances = 0;
    }

    @Implementation
    protected void native_setup(Object mediaDrm, byte[] uuid, String appPackageName) {
        // Paired with native_release so that a test can check every MediaDrm made was also
        // released.
        liveInstances++;
    }

    @Implementation
    protected void native_release() {
        liveInstances--;
    }

    @Implementation
    protected byte[] openSessionNative(int level) {
        // Ids run session1, session2 and so on.
        return ("session" + (++sessionCount)).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected void closeSessionNative(byte[] sessionId) {
    }

    @Implementation
    protected MediaDrm.KeyRequest getKeyRequestNative(byte[] scope, byte[] init, String mimeType, int keyType,
                                                     HashMap<String, String> optionalParameters) {
        keyTypes.put(new String(scope, StandardCharsets.UTF_8), keyType);
        // KeyRequest has no public constructor, so it is built and filled through reflection.
        MediaDrm.KeyRequest request = ReflectionHelpers.callConstructor(MediaDrm.KeyRequest.class);
        // The request body is the init data unchanged, with no default URL.
        ReflectionHelpers.setField(request, "mData", init);
        ReflectionHelpers.setField(request, "mDefaultUrl", "");
        ReflectionHelpers.setField(request, "mRequestType", MediaDrm.KeyRequest.REQUEST_TYPE_INITIAL);
        return request;
    }

    @Implementation
    protected byte[] provideKeyResponse(byte[] scope, byte[] response) throws DeniedByServerException {
        if (!new String(response, StandardCharsets.UTF_8).startsWith("license:")) {
            throw new DeniedByServerException("not a licence");
        }
        Integer keyType = keyTypes.get(new String(scope, StandardCharsets.UTF_8));
        // keyType is null when no key request was made for this scope.
        if (keyType != null && keyType == MediaDrm.KEY_TYPE_OFFLINE) {
            // The id counts the key sets stored at this moment; for example, the first one is
            // keyset0.
            String keySetId = "keyset" + storedKeySets.size();
            storedKeySets.add(keySetId);
            return keySetId.getBytes(StandardCharsets.UTF_8);
        }
        // Any other key type gets an empty key set id.
        return new byte[0];
    }

    @Implementation
    protected void restoreKeys(byte[] sessionId, byte[] keySetId) {
        String id = new String(keySetId, StandardCharsets.UTF_8);
        if (!storedKeySets.contains(id)) {
            // Restoring an id that was removed or never stored fails.
            throw new IllegalArgumentException("unknown key set " + id);
        }
        restored.put(new String(sessionId, StandardCharsets.UTF_8), id);
    }

    @Implementation
    protected void removeKeys(byte[] sessionId) {
        String id = restored.remove(new String(sessionId, StandardCharsets.UTF_8));
        // An id is removed and recorded only if it was restored into this session and is still
        // stored.
        if (id != null && storedKeySets.remove(id)) {
            removedKeySets.add(id);
        }
    }

    @Implementation
    protected HashMap<String, String> queryKeyStatus(byte[] sessionId) {
        return new HashMap<>();
    }
}
