/*
 * Runs RemoteEnv.loadRemote on the loader's background thread and reports the outcome as a status
 * code. The status is success, failure, or unauthorised when HttpUnauthorizedException is thrown.
 * The last result is cached, so a restart redelivers it instead of loading again, until reset
 * clears it.
 */
package jp.co.welnono.ulizaplayer.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Loads the remote environment over the bundled one. Works with a LoaderManager or, after
 * registerListener, on its own through startLoading.
 */
public class RemoteEnvLoader extends AsyncTaskLoader<RemoteEnvLoader.Result> {

    private static final String TAG = RemoteEnvLoader.class.getSimpleName();

    public static final int STATUS_SUCCESS = 0;
    public static final int STATUS_FAILED = 1001;
    /** The session has expired and must be renewed. */
    public static final int STATUS_UNAUTHORIZED = 1002;

    public static class Result {
        public int status;

        public Result(int status) {
            this.status = status;
        }

        @Override
        public String toString() {
            return "Result{status=" + status + "}";
        }
    }

    private final String mEnvUrl;
    private Result mResult;

    public RemoteEnvLoader(Context context, String envUrl) {
        super(context);
        mEnvUrl = envUrl;
    }

    @Override
    public Result loadInBackground() {
        try {
            boolean loaded = RemoteEnv.getInstance().loadRemote(getContext(), mEnvUrl);
            return new Result(loaded ? STATUS_SUCCESS : STATUS_FAILED);
        } catch (HttpUnauthorizedException e) {
            return new Result(STATUS_UNAUTHORIZED);
        } catch (RuntimeException e) {
            Log.e(TAG, "loadRemote failed", e);
            return new Result(STATUS_FAILED);
        }
    }

    @Override
    public void deliverResult(Result data) {
        // The result is cached even while stopped, so onStartLoading can hand it over later
        // without a new request.
        mResult = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        // A cached result is delivered at once; a new background load starts only when there is
        // none.
        if (mResult != null) {
            deliverResult(mResult);
        } else {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Stopping cancels a load in flight but keeps any cached result.
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        // Clearing the cache makes the next start load from the network again.
        mResult = null;
    }
}
