/*
 * Acquires Widevine rights for one asset on a private HandlerThread and reports the outcome
 * through Callbacks. startAcquire only queues a message; onStartAcquire then runs on the worker
 * thread, builds the path the controller expects, gets a ticket when needed and asks the
 * WidevineController to acquire rights. When the controller accepts that request, status stays
 * ACQUIRING and the result arrives later through the controller listener, which posts back onto
 * the same thread before it touches status and queues the notify message. Status changes after
 * construction and all callbacks run on that one thread, so they never interleave; reset ends the
 * thread.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.drm.DrmErrorEvent;
import android.drm.DrmEvent;
import android.drm.DrmInfoEvent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.AppSettings;
import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.drm.widevine.WidevineController;
import jp.co.welnono.ulizaplayer.net.HttpException;
import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;

public class WvRightsLoader {

    private static final String TAG = WvRightsLoader.class.getSimpleName();

    /**
     * Input for one acquisition: an assetPath starting with http: or https: is handled as
     * streaming, anything else as a local file. needTicketAcquisition is read only on the
     * streaming path; for local files a ticket is requested only when ticket is empty.
     */
    public static class Params {
        public String assetPath;
        public String wvStreamId;
        public boolean needTicketAcquisition;
        public String ticket;
    }

    /**
     * Negative values are failures, zero means not started, and positive values mean a request is
     * pending or rights are present. Status leaves NOT_START once, at the start of onStartAcquire,
     * and never returns to it.
     */
    public static final int STATUS_NOT_START = 0;
    public static final int STATUS_FAILED = -1;
    public static final int STATUS_UNAUTHORIZED = -2;
    public static final int STATUS_NOTFOUND = -3;
    public static final int STATUS_TICKET_FAILED = -4;
    public static final int STATUS_ACQUIRING = 1;
    public static final int STATUS_ALREADY_ACQUIRED = 2;

    /**
     * type holds the DrmErrorEvent type for controller errors, or 0 for exceptions caught while
     * starting; detailMessage holds the event's extra text or the exception message.
     */
    public static class ErrorCode {
        public int type;
        public String detailMessage;

        public ErrorCode(int type, String detailMessage) {
            this.type = type;
            this.detailMessage = detailMessage;
        }
    }

    /**
     * Called on the loader's worker thread; errorCode is null when the notify message carried
     * none, as on success.
     */
    public interface Callbacks {
        void onLoadCompleted(int status, ErrorCode errorCode);
    }

    private final Context context;
    private final HandlerThread handlerThread;
    private final Handler handler;
    private final WidevineController mWvCtrl;
    private final Params mParams;
    /**
     * Written on the worker thread and read from any thread through getStatus; volatile makes each
     * write visible to those readers.
     */
    private volatile int status;
    private final Callbacks callbacks;

    private static final int WHAT_START_ACQUIRE = 1;
    private static final int WHAT_NOTIFY_LOAD_DONE = 2;

    public WvRightsLoader(final Context context, final WidevineController wvCtrl, final Params params, final Callbacks callbacks) {
        this.context = context;
        // The worker thread starts here and runs until reset quits it, whether or not startAcquire
        // is ever called.
        handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        handler = new MyHandler(this, handlerThread.getLooper());
        mWvCtrl = wvCtrl;
        // Field initialisers run before this body, so the listener is already non-null; with a
        // null controller no events arrive and onStartAcquire sets FAILED.
        if (mWvCtrl != null) {
            mWvCtrl.setListener(mWidevineControllerListener);
        }
        mParams = params;
        this.callbacks = callbacks;
        status = STATUS_NOT_START;
    }

    private void handleMessage(final Message msg) {
        switch (msg.what) {
            case WHAT_START_ACQUIRE:
                onStartAcquire();
                break;

            case WHAT_NOTIFY_LOAD_DONE:
                notifyToCallback(msg.obj);
                break;

            default:
                break;
        }
    }

    /**
     * Status is read when the message is handled, not when it was sent, so the callback sees the
     * latest value; a non-ErrorCode obj, including null, gives a null errorCode.
     */
    private void notifyToCallback(final Object obj) {
        ErrorCode errorCode = null;
        if (obj instanceof ErrorCode) {
            errorCode = (ErrorCode) obj;
        }
        if (callbacks != null) {
            callbacks.onLoadCompleted(status, errorCode);
        }
    }

    private class MyHandler extends WeakReferenceHandler<WvRightsLoader> {
        public MyHandler(final WvRightsLoader ref, final Looper looper) {
            super(ref, looper);
        }

        @Override
        protected void handleMessage(Message msg, final WvRightsLoader ref) {
            if (ref != null) {
                ref.handleMessage(msg);
            }
        }
    }

    public final Context getContext() {
        return this.context;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Each branch that changes status posts a Runnable, so the change runs on the worker thread in
     * order with onStartAcquire, wherever the controller delivers the event.
     */
    private WidevineController.Listener mWidevineControllerListener = new WidevineController.Listener() {
        @Override
        public void onEvent(final DrmErrorEvent event, final String extra) {
            Log.enter(TAG, "onEvent", "DrmErrorEvent=" + event + " extra=" + extra);
            // Streaming assets fail on any error event. For local files a
            // TYPE_ACQUIRE_DRM_INFO_FAILED event is ignored and leaves status unchanged, while
            // other error types fail.
            if (isAssetPathForStreaming() || event.getType() != DrmErrorEvent.TYPE_ACQUIRE_DRM_INFO_FAILED) {
                final ErrorCode errorCode = new ErrorCode(event.getType(), extra);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        status = STATUS_FAILED;
                        handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode).sendToTarget();
                    }
                });
            }
        }

        @Override
        public void onEvent(DrmEvent event) {
            Log.enter(TAG, "onEvent", "DrmEvent=" + event);
        }

        @Override
        public void onEvent(DrmInfoEvent event) {
            Log.enter(TAG, "onEvent", "DrmInfoEvent=" + event);
            if ((event != null) && (event.getType() == DrmInfoEvent.TYPE_RIGHTS_INSTALLED)) {
                if (BuildConfig.DEBUG) {
                    Log.d(TAG, "Notified rights installed");
                    String assetPath = getWidevineContentPath();
                    if ((mWvCtrl != null) && !TextUtils.isEmpty(assetPath))
                        mWvCtrl.dumpConstraints(assetPath);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Only a pending request moves to ALREADY_ACQUIRED, so an install event
                        // after a failure or after an earlier install sends no second callback.
                        if (status != STATUS_ACQUIRING) {
                            Log.d(TAG, "DrmInfoEvent.TYPE_RIGHTS_INSTALLED notified,however status already has not been in acquiring");
                        } else {
                            status = STATUS_ALREADY_ACQUIRED;
                            handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
                        }
                    }
                });
            }
        }
    };

    private boolean isAssetPathForStreaming() {
        return (mParams != null) && !TextUtils.isEmpty(mParams.assetPath) &&
                (mParams.assetPath.startsWith("http:") || mParams.assetPath.startsWith("https:"));
    }

    public String getWidevineContentPath() {
        String assetPath = null;
        if ((mParams != null) && !TextUtils.isEmpty(mParams.assetPath)) {
            if (isAssetPathForStreaming()) {
                Uri assetPathUri = Uri.parse(mParams.assetPath);
                assetPath =  assetPathUri.buildUpon().scheme("widevine").clearQuery().fragment(null).toString();
            } else {
                assetPath = mParams.assetPath;
                if (!TextUtils.isEmpty(AppSettings.getSavePath())
                        && !TextUtils.isEmpty(AppSettings.getCorrectSavePath())) {
                    assetPath = assetPath.replace(AppSettings.getSavePath(), AppSettings.getCorrectSavePath());
                }
            }
        }
        return assetPath;
    }

    public void startAcquire() {
        Log.enter(TAG, "startAcquire", "");
        // Repeated calls may queue several start messages; onStartAcquire removes the rest, and
        // its status check limits acquisition to one run.
        handler.sendEmptyMessage(WHAT_START_ACQUIRE);
    }

    protected void onStartAcquire() {
        Log.enter(TAG, "onStartAcquire", "");

        handler.removeMessages(WHAT_START_ACQUIRE);

        // Any status other than NOT_START, including a finished or failed run, makes this return
        // without a callback.
        if (status != STATUS_NOT_START) {
            Log.d(TAG, "Loader has been started already: status=" + status);
            return;
        }

        status = STATUS_ACQUIRING;

        if ((mWvCtrl != null) && (mParams != null)) {
            // An empty asset path sets NOTFOUND and sends no notify message.
            if (TextUtils.isEmpty(mParams.assetPath)) {
                status = STATUS_NOTFOUND;
                Log.d(TAG, "Asset path is empty: params=" + mParams);
            } else {
                ErrorCode errorCode = null;
                try {
                    String assetPath = getWidevineContentPath();
                    if (TextUtils.isEmpty(assetPath)) {
                        status = STATUS_NOTFOUND;
                        Log.d(TAG, "Asset path is empty: params=" + mParams);
                        return;
                    }
                    if (isAssetPathForStreaming()) {
                        status = acquireStreamingRights(mWvCtrl, assetPath);
                    } else {
                        status = acquireRights(mWvCtrl, assetPath);
                    }
                    // Only rights already present are reported here; ACQUIRING waits for the
                    // listener, and TICKET_FAILED or FAILED from the acquire methods stay in
                    // status without a callback.
                    if (status == STATUS_ALREADY_ACQUIRED) {
                        handler.sendEmptyMessage(WHAT_NOTIFY_LOAD_DONE);
                    }
                    return;
                } catch (HttpUnauthorizedException e) {
                    Log.d(TAG, "Exception caught due to auth error", e);
                    status = STATUS_UNAUTHORIZED;
                    errorCode = new ErrorCode(0, e.getMessage());
                } catch (HttpException e) {
                    Log.d(TAG, "Exception caught due to http error", e);
                    status = STATUS_TICKET_FAILED;
                    errorCode = new ErrorCode(0, e.getMessage());
                } catch (IOException e) {
                    Log.d(TAG, "Exception caught due to io error", e);
                    status = STATUS_FAILED;
                    errorCode = new ErrorCode(0, e.getMessage());
                }
                if (errorCode != null) {
                    handler.obtainMessage(WHAT_NOTIFY_LOAD_DONE, errorCode).sendToTarget();
                }
            }
        } else {
            // A null controller or null params sets FAILED without a notify message, so only
            // getStatus reports it.
            status = STATUS_FAILED;
            Log.d(TAG, "Parameter might be null: wvCtrl=" + mWvCtrl + ", params=" + mParams);
        }
    }

    /**
     * For streaming, installed rights are removed first, so every run requests fresh rights. The
     * ticket comes from the ticket API when needTicketAcquisition is set, and an empty reply gives
     * TICKET_FAILED; otherwise params.ticket is passed as it is, even when empty.
     */
    private int acquireStreamingRights(WidevineController wvCtrl, String assetPath) throws HttpUnauthorizedException, IOException {
        if (wvCtrl.hasRights(assetPath)) {
            Log.d(TAG, "Rights already installed, refresh: " + assetPath);
            wvCtrl.removeRights(assetPath);
        }
        String ticket = null;
        if (mParams.needTicketAcquisition) {
            ticket = WebApiHelper.requestTicket(getContext(), RemoteEnv.getTicketApi(), mParams.wvStreamId);
            if (TextUtils.isEmpty(ticket)) {
                Log.e(TAG, "Ticket request failed");
                return STATUS_TICKET_FAILED;
            }
        } else {
            ticket = mParams.ticket;
        }
        Log.d(TAG, "get ticket");

        int result = STATUS_NOT_START;

        if (wvCtrl.acquireRights(assetPath, mParams.wvStreamId, ticket)) {
            Log.d(TAG, "acquireRights ok: " + assetPath);
            result = STATUS_ACQUIRING;
        } else {
            Log.e(TAG, "acquireRights failed: " + assetPath);
            result = STATUS_FAILED;
        }

        return result;
    }

    /**
     * For local files, installed rights are reused and ALREADY_ACQUIRED is returned without any
     * network call. Otherwise a ticket is requested only when params.ticket is empty, regardless
     * of needTicketAcquisition.
     */
    private int acquireRights(WidevineController wvCtrl, String assetPath) throws HttpUnauthorizedException, IOException {
        int result = STATUS_NOT_START;
        if (wvCtrl.hasRights(assetPath)) {
            Log.d(TAG, "Rights already acquired: " + assetPath);
            if (BuildConfig.DEBUG) {
                wvCtrl.dumpConstraints(assetPath);
            }
            result = STATUS_ALREADY_ACQUIRED;
        } else {
            Log.d(TAG, "Rights not installed");
            String ticket = null;
            if (TextUtils.isEmpty(mParams.ticket)) {
                ticket = WebApiHelper.requestTicket(getContext(), RemoteEnv.getTicketApi(), mParams.wvStreamId);
                if (TextUtils.isEmpty(ticket)) {
                    Log.e(TAG, "Ticket request failed");
                    return STATUS_TICKET_FAILED;
                }
            } else {
                ticket = mParams.ticket;
            }
            Log.d(TAG, "get ticket");

            if (wvCtrl.acquireRights(assetPath, mParams.wvStreamId, ticket)) {
                Log.d(TAG, "acquireRights ok: " + assetPath);
                result = STATUS_ACQUIRING;
            } else {
                Log.e(TAG, "acquireRights failed: " + assetPath);
                result = STATUS_FAILED;
            }
        }
        return result;
    }

    /**
     * Drops pending starts and notifications without calling back, and ends the worker thread.
     * Status is kept, so a started loader still ignores startAcquire.
     */
    public void reset() {
        handler.removeCallbacksAndMessages(null);
        // After quit, Runnables posted by later listener events do not run, so status stops
        // changing even though the listener stays registered on the controller.
        handlerThread.quit();
    }
}
