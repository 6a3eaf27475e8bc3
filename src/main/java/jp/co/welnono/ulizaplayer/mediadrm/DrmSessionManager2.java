/*
 * Lets ExoPlayer use a MediaDrmCryptoSession that is already open and keyed. For any format
 * carrying DRM init data, it returns one shared DrmSession whose state, scheme, crypto and key
 * status are read straight from the crypto session. Formats without DRM init data get no session
 * and no crypto type, so clear tracks play without DRM. ExoPlayer's acquire and release calls
 * change nothing, and only closeSession ends the crypto session.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.drm.DrmSessionEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.ExoMediaCrypto;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Hands ExoPlayer the DRM session that DashDrmLicenseLoader opened and loaded with keys. The
 * session stays open until closeSession, whatever ExoPlayer acquires and releases.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DrmSessionManager2 implements DrmSessionManager {

    private static final String TAG = DrmSessionManager2.class.getSimpleName();

    private final MediaDrmCryptoSession mCryptoSession;
    private final byte[] mOfflineKeySetId;
    private final DrmSession mDrmSession = new Session();

    /**
     * Package-private, so it is built inside mediadrm, as DashDrmLicenseLoader does once the keys
     * are loaded. The key set id may be null.
     */
    DrmSessionManager2(MediaDrmCryptoSession cryptoSession, byte[] offlineKeySetId) {
        mCryptoSession = cryptoSession;
        mOfflineKeySetId = offlineKeySetId;
    }

    @Nullable
    @Override
    public DrmSession acquireSession(Looper playbackLooper, @Nullable DrmSessionEventListener.EventDispatcher eventDispatcher, Format format) {
        // Clear formats get null, which tells ExoPlayer that no DRM session is needed.
        if (format.drmInitData == null) {
            return null;
        }
        // Every caller gets the same instance. The acquire call is a no-op.
        mDrmSession.acquire(eventDispatcher);
        return mDrmSession;
    }

    @Nullable
    @Override
    public Class<? extends ExoMediaCrypto> getExoMediaCryptoType(Format format) {
        return format.drmInitData == null ? null : FrameworkMediaCrypto.class;
    }

    public void closeSession() {
        Log.enter(TAG, "closeSession", "");
        mCryptoSession.closeSession();
    }

    private class Session implements DrmSession {

        @Override
        public int getState() {
            // Read from the crypto session on each call, so it reflects that session's current
            // state.
            return mCryptoSession.state;
        }

        @Nullable
        @Override
        public DrmSessionException getError() {
            // No error is ever reported through ExoPlayer; licence errors surface in the loader
            // before this manager exists.
            return null;
        }

        @Override
        public UUID getSchemeUuid() {
            return mCryptoSession.uuid;
        }

        @Nullable
        @Override
        public ExoMediaCrypto getMediaCrypto() {
            return mCryptoSession.mediaCrypto;
        }

        @Nullable
        @Override
        public Map<String, String> queryKeyStatus() {
            // Returns an empty map while either the framework DRM or the session id is null,
            // instead of querying.
            if (mCryptoSession.frameworkMediaDrm == null || mCryptoSession.sessionId == null) {
                return Collections.emptyMap();
            }
            return mCryptoSession.frameworkMediaDrm.queryKeyStatus(mCryptoSession.sessionId);
        }

        @Nullable
        @Override
        public byte[] getOfflineLicenseKeySetId() {
            return mOfflineKeySetId;
        }

        // The session belongs to the player screen, which closes it with closeSession, so ExoPlayer's
        // references don't count.
        @Override
        public void acquire(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        }

        @Override
        public void release(@Nullable DrmSessionEventListener.EventDispatcher eventDispatcher) {
        }
    }
}
