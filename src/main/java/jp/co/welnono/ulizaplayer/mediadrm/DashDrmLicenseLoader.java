/*
 * Runs a single licence acquisition on a HandlerThread of its own. startAcquire posts acquire,
 * which loads and parses the MPD, picks the Widevine scheme data, opens a MediaDrmCryptoSession,
 * and either restores a stored key set or requests a key through the caller's executor. The result
 * goes back through the callback handler; if quit came first, the result is dropped and any opened
 * session is closed. Whether the MPD path is local decides how it is read, whether the key is
 * offline, and whether a key set id file is used. removeKeyForContent undoes that stored key
 * without creating a loader.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.NotProvisionedException;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.drm.ExoMediaDrm;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

import jp.co.welnono.ulizaplayer.net.HttpException;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Gets the Widevine licence of a DASH movie before it plays. On its own thread it reads the MPD,
 * takes its Widevine pssh, opens a MediaDrmCryptoSession (provisioning the device through the
 * executor when it asks), and requests a key: an offline one for a downloaded movie, whose key set
 * id is kept beside its MPD, a streaming one otherwise. The result is posted to the callback on the
 * given looper.
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public class DashDrmLicenseLoader {

    private static final String TAG = DashDrmLicenseLoader.class.getSimpleName();

    /** The MPD is not protected: play it without DRM. */
    public static final int FAILED_REASON_NOT_PROTECTED = 2;
    /**
     * Reported for any other failure: parsing, network, DRM, or executor errors other than a 401.
     */
    public static final int FAILED_REASON_ERROR = -1;
    /** The MPD is protected, but gives no Widevine pssh. */
    public static final int FAILED_REASON_NO_PSSH = -2;
    /** A request was answered with 401. */
    public static final int FAILED_REASON_UNAUTHORIZED = -3;

    /**
     * Appended to a local MPD path. For example, /x/movie.mpd keeps its key set id in
     * /x/movie.mpd.keysetid.
     */
    private static final String KEY_SET_ID_SUFFIX = ".keysetid";
    /**
     * Used as both the connect and the read timeout when fetching a remote MPD.
     */
    private static final int TIMEOUT_MS = 30 * 1000;
    /**
     * Every DRM call in this class uses this scheme.
     */
    private static final UUID UUID = DashDrmConstants.WIDEVINE_UUID;

    /**
     * Runs on the callback looper. Each acquire posts exactly one of these two calls, and the post
     * is dropped if quit came first.
     */
    public interface Callback {
        void onLoadCompleted(DrmSessionManager2 sessionManager);

        /**
         * failedReason is one of the FAILED_REASON values. The exception is null for
         * FAILED_REASON_NOT_PROTECTED.
         */
        void onLoadFailed(int failedReason, Exception exception);
    }

    /**
     * Called on the loader thread, so a call may block on the network. An exception thrown here
     * becomes a load failure, and a 401 anywhere in its cause chain becomes
     * FAILED_REASON_UNAUTHORIZED.
     */
    public interface LicenseRequestExecutor {
        byte[] executeProvisionRequest(UUID uuid, ExoMediaDrm.ProvisionRequest request) throws MediaDrmRequestFailedException;

        /**
         * psshData is the data of the chosen Widevine scheme entry.
         */
        byte[] executeKeyRequest(UUID uuid, ExoMediaDrm.KeyRequest request, byte[] psshData) throws MediaDrmRequestFailedException;
    }

    private final String mUserAgent;
    private final String mMpdUrl;
    private final Handler mCallbackHandler;
    private final LicenseRequestExecutor mExecutor;
    private final Callback mCallback;
    /**
     * One thread per loader. HandlerThread.start may run only once, so each loader acquires only
     * once.
     */
    private final HandlerThread mThread = new HandlerThread(TAG);
    /**
     * Volatile, because quit and the posted results may run on different threads from the ones
     * that read these flags.
     */
    private volatile boolean mCompleted;
    private volatile boolean mCanceled;

    public DashDrmLicenseLoader(Context context, String userAgent, String mpdUrl, Looper callbackLooper,
                                LicenseRequestExecutor executor, Callback callback) {
        mUserAgent = userAgent;
        mMpdUrl = mpdUrl;
        mCallbackHandler = new Handler(callbackLooper);
        mExecutor = executor;
        mCallback = callback;
    }

    public void startAcquire() {
        Log.enter(TAG, "startAcquire", "mpd=" + mMpdUrl);
        // getLooper blocks until the new thread's looper is ready, so the post below cannot be
        // lost.
        mThread.start();
        new Handler(mThread.getLooper()).post(new Runnable() {
            @Override
            public void run() {
                acquire();
            }
        });
    }

    /** The licence was loaded. */
    public boolean completed() {
        return mCompleted;
    }

    /** Quit before the licence was loaded. */
    public boolean canceled() {
        return mCanceled;
    }

    /**
     * Stops the loader; a result not yet delivered is dropped.
     */
    public void quit() {
        // After a result has been delivered, canceled stays false. quit drops an acquire that has
        // not started yet; one already running finishes, and its result is then discarded by the
        // check at delivery.
        if (!mCompleted) {
            mCanceled = true;
        }
        mThread.quit();
    }

    private boolean isLocal() {
        return !(mMpdUrl.startsWith("http:") || mMpdUrl.startsWith("https:"));
    }

    private void acquire() {
        MediaDrmCryptoSession session = null;
        try {
            DrmInitData.SchemeData schemeData = findWidevineSchemeData(loadManifest());
            // Null means no representation carries DRM init data, so the movie is played without
            // DRM.
            if (schemeData == null) {
                deliverFailure(FAILED_REASON_NOT_PROTECTED, null);
                return;
            }
            // Scheme data without data is the placeholder that findWidevineSchemeData returns when
            // the MPD is protected but has no Widevine pssh.
            if (!schemeData.hasData()) {
                deliverFailure(FAILED_REASON_NO_PSSH, new MediaDrmRequestFailedException("No Widevine pssh in the MPD"));
                return;
            }
            session = new MediaDrmCryptoSession(UUID);
            // An unprovisioned device throws NotProvisionedException here. The code provisions
            // once and retries, and a second failure goes to the catch below.
            try {
                session.openSession();
            } catch (NotProvisionedException e) {
                provision(session);
                session.openSession();
            }

            // Only local MPDs get a key set id file. A remote MPD always requests a streaming key.
            File keySetIdFile = isLocal() ? new File(mMpdUrl + KEY_SET_ID_SUFFIX) : null;
            byte[] keySetId = null;
            // A stored key set id restores the offline key without any network request. The same
            // id is then passed on to the manager.
            if (keySetIdFile != null && keySetIdFile.exists()) {
                keySetId = readFile(keySetIdFile);
                session.restoreKey(keySetId);
            } else {
                int keyType = isLocal() ? ExoMediaDrm.KEY_TYPE_OFFLINE : ExoMediaDrm.KEY_TYPE_STREAMING;
                ExoMediaDrm.KeyRequest keyRequest;
                try {
                    keyRequest = session.getKeyRequest(schemeData.data, schemeData.mimeType, keyType, null);
                } catch (NotProvisionedException e) {
                    provision(session);
                    keyRequest = session.getKeyRequest(schemeData.data, schemeData.mimeType, keyType, null);
                }
                // The response's key set id is written only when it is non-empty and the MPD is
                // local, so a later play of that movie takes the restore branch.
                byte[] response = mExecutor.executeKeyRequest(UUID, keyRequest, schemeData.data);
                keySetId = session.provideKeyResponse(response);
                if (keySetIdFile != null && keySetId != null && keySetId.length > 0) {
                    writeFile(keySetIdFile, keySetId);
                }
            }
            // The crypto session is initialised only after its keys are in place, and the result
            // is delivered last.
            session.initCryptoSession();
            deliverSuccess(new DrmSessionManager2(session, keySetId));
        } catch (Exception e) {
            Log.d(TAG, "Unable to acquire the licence", e);
            if (session != null) {
                // No manager owns the session yet, so it must be closed here or it stays open.
                session.closeSession();
            }
            // isUnauthorized walks the cause chain, so a 401 that the executor wrapped still maps
            // to UNAUTHORIZED.
            deliverFailure(isUnauthorized(e) ? FAILED_REASON_UNAUTHORIZED : FAILED_REASON_ERROR, e);
        }
    }

    private void provision(MediaDrmCryptoSession session) throws Exception {
        // Whatever the executor throws passes through to acquire's catch. A null response is
        // turned into a failure.
        byte[] response = mExecutor.executeProvisionRequest(UUID, session.getProvisionRequest());
        if (response == null) {
            throw new MediaDrmRequestFailedException("No provisioning response");
        }
        session.provideProvisionResponse(response);
    }

    private DashManifest loadManifest() throws IOException {
        InputStream in;
        HttpURLConnection con = null;
        if (isLocal()) {
            in = new FileInputStream(mMpdUrl);
        } else {
            con = (HttpURLConnection) new URL(mMpdUrl).openConnection();
            con.setConnectTimeout(TIMEOUT_MS);
            con.setReadTimeout(TIMEOUT_MS);
            if (!TextUtils.isEmpty(mUserAgent)) {
                con.setRequestProperty("User-Agent", mUserAgent);
            }
            int status = WebApiHelper.getResponseCode(con);
            // A 401 throws HttpUnauthorizedException, which acquire maps to its own reason. Any
            // other status besides 200 throws HttpException; a 404, for example, gives the message
            // HTTP status 404.
            if (status == HttpURLConnection.HTTP_UNAUTHORIZED) {
                throw new HttpUnauthorizedException();
            } else if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpException(status);
            }
            in = con.getInputStream();
        }
        try {
            // The MPD URL is the base that relative URLs inside the manifest resolve against.
            return new DashManifestParser().parse(Uri.parse(mMpdUrl), in);
        } finally {
            in.close();
            if (con != null) {
                con.disconnect();
            }
        }
    }

    /**
     * The Widevine scheme data of the first protected representation; null when none is
     * protected.
     */
    private static DrmInitData.SchemeData findWidevineSchemeData(DashManifest manifest) {
        boolean isProtected = false;
        // Periods, adaptation sets and representations are scanned in order. The first Widevine
        // entry that has data wins, even if an earlier representation carries only other schemes.
        for (int i = 0; i < manifest.getPeriodCount(); i++) {
            for (AdaptationSet adaptationSet : manifest.getPeriod(i).adaptationSets) {
                for (Representation representation : adaptationSet.representations) {
                    DrmInitData drmInitData = representation.format.drmInitData;
                    if (drmInitData == null) {
                        continue;
                    }
                    isProtected = true;
                    for (int j = 0; j < drmInitData.schemeDataCount; j++) {
                        DrmInitData.SchemeData schemeData = drmInitData.get(j);
                        if (schemeData.matches(UUID) && schemeData.hasData()) {
                            return schemeData;
                        }
                    }
                }
            }
        }
        // If the MPD is protected but has no usable Widevine entry, for example when it carries
        // only other DRM schemes, a data-less placeholder is returned so that acquire can report
        // FAILED_REASON_NO_PSSH.
        return isProtected ? new DrmInitData.SchemeData(UUID, "video/mp4", null) : null;
    }

    private static boolean isUnauthorized(Throwable e) {
        // For example, a MediaDrmRequestFailedException caused by an HttpUnauthorizedException
        // returns true.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof HttpUnauthorizedException) {
                return true;
            }
        }
        return false;
    }

    private void deliverSuccess(final DrmSessionManager2 sessionManager) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // If quit came first, nobody takes the session, so it is closed here on the
                // callback looper.
                if (mCanceled) {
                    sessionManager.closeSession();
                    return;
                }
                // Set before the callback runs, so completed() already returns true inside
                // onLoadCompleted.
                mCompleted = true;
                mCallback.onLoadCompleted(sessionManager);
            }
        });
    }

    private void deliverFailure(final int reason, final Exception exception) {
        mCallbackHandler.post(new Runnable() {
            @Override
            public void run() {
                // A failure after quit is dropped silently; there is no session to close.
                if (!mCanceled) {
                    mCallback.onLoadFailed(reason, exception);
                }
            }
        });
    }

    /**
     * Releases the offline key kept for a downloaded movie's MPD, before the movie is deleted.
     */
    public static void removeKeyForContent(String mpdAbsolutePath) {
        File keySetIdFile = new File(mpdAbsolutePath + KEY_SET_ID_SUFFIX);
        // A movie with no stored key set id, such as one that was streamed, needs nothing removed.
        if (!keySetIdFile.exists()) {
            return;
        }
        try {
            MediaDrmCryptoSession.removeKeys(UUID, readFile(keySetIdFile));
        } catch (IOException e) {
            // A read failure is only logged, and the file is still deleted below.
            Log.d(TAG, "Unable to read the key set id of " + mpdAbsolutePath, e);
        }
        keySetIdFile.delete();
    }

    private static byte[] readFile(File file) throws IOException {
        // The size comes from the file's length. The loop exists because read may return fewer
        // bytes than asked; on an early end of file, the remaining bytes stay zero.
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            while (offset < data.length) {
                int read = in.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
        }
        return data;
    }

    private static void writeFile(File file, byte[] data) throws IOException {
        // Overwrites any existing file of that name.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
