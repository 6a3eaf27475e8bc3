package jp.co.welnono.ulizaplayer;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.DownloadManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;
import com.google.android.exoplayer2.source.dash.manifest.Representation;
import com.google.android.exoplayer2.source.hls.playlist.HlsMasterPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;
import com.google.android.exoplayer2.util.UriUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import jp.co.welnono.ulizaplayer.loader.RemoteEnvLoader;
import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.net.NetworkUtils;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.DebugUtils;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 * A started-only service: onBind returns null, so it lives between startService calls and
 * stopSelf, which happens in onStartCommand when nothing waits and in mRootReceiver when the last
 * receiver is gone and the provider has no row in status 0 or 1.
 */
public class DownloadService extends Service {
    private static final String TAG = DownloadService.class.getSimpleName();
    /**
     * Delay in milliseconds (5 s) before a completion broadcast is handled again when
     * DownloadManager still reports the download as RUNNING.
     */
    private static final int RUNNING_RETRY_DELAY = 5 * 1000;
    /**
     * Limit on how many times a download may go from pending or paused back to running;
     * checkDownloadManagerStatus fails the row when mContentsRequestRetryCount reaches 10.
     */
    private static final int CONTENTS_REQUEST_RETRY_COUNT_MAX = 10;
    /**
     * Limit on re-enqueues made by retryDownload; the checker runs about every PENDING_TIMEOUT (5
     * s), so 720 retries allow roughly 720 × 5 s = 3600 s of a download staying pending or paused
     * before the row is failed.
     */
    private static final int TRACK_REQUEST_RETRY_COUNT_MAX = 720;
    /**
     * renameTrack gives up after 10 attempts spaced TRACK_RENAME_RETRY_DELAY apart, i.e. about 10
     * × 100 ms = 1 s of waiting for the temporary file, then fails the row.
     */
    private static final int TRACK_RENAME_RETRY_COUNT_MAX = 10;
    private static final int TRACK_RENAME_RETRY_DELAY = 100;
    /**
     * Extensions passed to renameTrack and the directory size helpers; with TEMPORARY_FILE_PATH
     * appended they also match the files still being written, such as ".ts_tmp".
     */
    private static final String DASH_TRACK_EXTENSION = ".mp4";
    private static final String HLS_TRACK_EXTENSION = ".ts";
    private static final String MP4_EXTENSION = ".mp4";
    private static final String WVM_EXTENSION = ".wvm";

    /**
     * Intent actions and extras shared by the static helpers and onStartCommand;
     * EXTRA_DOWNLOAD_RUNNING carries whether the service was already alive when the request was
     * sent, and EXTRA_DATA_IDS carries provider row ids to drop.
     */
    public static final String ACTION_DOWNLOAD_REQUEST = "ACTION_DOWNLOAD_REQUEST";
    public static final String ACTION_DOWNLOAD_REMOVE = "ACTION_DOWNLOAD_REMOVE";
    public static final String EXTRA_DOWNLOAD_VIDEO_ID = "EXTRA_DOWNLOAD_VIDEO_ID";
    public static final String EXTRA_DOWNLOAD_URL = "EXTRA_DOWNLOAD_URL";
    public static final String EXTRA_DOWNLOAD_RUNNING = "EXTRA_DOWNLOAD_RUNNING";
    public static final String EXTRA_DATA_IDS = "EXTRA_DATA_IDS";

    /**
     * Obtained in onCreate; every enqueue, query, remove and openDownloadedFile call in this
     * service and its tasks goes through it.
     */
    private DownloadManager mDownloadManager;

    /**
     * Id under which mRemoteEnvLoaderListener is registered on the loader.
     */
    public static final int ID_REMOTE_ENV_LOADER = 10;

    /**
     * Provider URI cached in onCreate; createDownloadEntry, deleteRowWithVideoId and
     * stopServiceIfDownloadNotRunning read it, while some static and Task paths ask PlayerContract
     * again.
     */
    private Uri playerProviderContentUri = null;

    /**
     * Allowed-network masks for DownloadManager requests: meta and thumbnail use NETWORK_ALL,
     * while the movie, manifest and tracks use mAllowedNetworkTypesFlags, chosen from the user
     * setting.
     */
    private static final int NETWORK_WIFI = DownloadManager.Request.NETWORK_WIFI;
    private static final int NETWORK_ALL = DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI;

    /**
     * Unit written to movie_duration_unit whenever a duration is stored in seconds.
     */
    public String DURATION_UNIT_SECOND = "second";

    /**
     * Subdirectory under the private save path where changeLocalKeyFilePath places the key files
     * referred to by the playlist written for 360 content.
     */
    private String PRIVATE_DIRECTORY_HLS_KEY_FOR_360 = "/Uliza360Keys";

    /**
     * A movie_download_id of 0 is read as "no movie request was made", so
     * checkStatusAboutDownloadingItem fails such a row.
     */
    private long EMPTY_DOWNLOAD_ID = 0;

    /**
     * Built in an instance initializer, so it is bound to the Looper of the thread that constructs
     * the service, which for a started service is the main thread; receivers, retries and renames
     * are posted here.
     */
    private Handler mHandler;
    {
        mHandler = new Handler();
    }

    /**
     * Set once in setupDownloadSettings from AppSettings.allowDownloadViaMobileNetwork; later
     * changes to that setting reach only a newly created service.
     */
    private int mAllowedNetworkTypesFlags;
    /**
     * File URI of the save directory, or null when the setting is empty; movie, thumbnail, track
     * and version-file paths are all built by appending to it.
     */
    private Uri savePathUri = null;

    /**
     * Keyed by DownloadManager id; each value carries the provider rowId so
     * removeDownloadingItem(s) can drop all receivers of a row, and the next step of a task adds
     * its own new entry.
     */
    private final HashMap<Long, DownloadReceiver> mDownloadReceiverMap = new HashMap<>();
    /**
     * Registered in onCreate for ACTION_DOWNLOAD_COMPLETE and unregistered in onDestroy; it is the
     * only entry point for completion broadcasts, forwarding each to the receiver stored under its
     * id.
     */
    private final BroadcastReceiver mRootReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            final String action = intent.getAction();
            // We only handle ACTION_DOWNLOAD_COMPLETE from DownloadManager
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // A broadcast without an id yields -1, which matches no entry, so nothing is
                // called.
                long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                BroadcastReceiver receiver = mDownloadReceiverMap.get(id);
                // HLS track receivers are removed by themselves when their download has completed
                if (!(receiver instanceof HlsTrackDownloadReceiver)) {
                    // The entry is dropped before the callback runs, so an entry the callback adds
                    // for the next step (for example the next DASH track) is not removed
                    // afterwards.
                    mDownloadReceiverMap.remove(id);
                }
                if (receiver != null) {
                    try {
                        // An exception from a task step is logged and swallowed so the empty-map
                        // check below still runs for this broadcast.
                        receiver.onReceive(context, intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Only when no receiver waits is the provider queried; the service then stops
                    // only if no row is in status 0 or 1.
                    if (mDownloadReceiverMap.isEmpty()) {
                        stopServiceIfDownloadNotRunning();
                    }
                }
            } else {
                Log.e(TAG, "NOT ACTION_DOWNLOAD_COMPLETE: action = " + action);
            }
        }
    };
    // =============================================================================================
    // Request parameters information
    // =============================================================================================
    static class ItemWithDownloadingStatus{
        /**
         * checkStatusAboutDownloadingItem assigns only UNKNOWN, MP4 or WVM;
         * checkDownloadingContentsAndRestartDownload uses MP4 to decide whether to read the
         * duration.
         */
        enum MediaType {
            UNKNOWN, WVM, HLS, MP4 ,DASH
        }
        public MediaType mediaType = MediaType.UNKNOWN;
        public String videoId;
        public String srcUrl;
        /**
         * movieDownloadId mirrors the movie_download_id column and status mirrors download_status;
         * checkStatusAboutDownloadingItem overwrites status with the recomputed value.
         */
        public long movieDownloadId;
        public int status;

        /**
         * Filled from one provider row by getDownloadingItem.
         */
        public ItemWithDownloadingStatus(String videoId, String srcUrl, long movieDownloadId, int status) {
            this.videoId = videoId;
            this.srcUrl = srcUrl;
            this.movieDownloadId = movieDownloadId;
            this.status = status;
        }

        public void setStatus(int status) {
            this.status = status;
        }

        public void setMediaType(MediaType type) {
            this.mediaType = type;
        }
    }

    // =============================================================================================
    // Loader for Remote Environment Variables
    // =============================================================================================
    private RemoteEnvLoader mRemoteEnvLoader;
    public Loader.OnLoadCompleteListener<RemoteEnvLoader.Result> mRemoteEnvLoaderListener
            = new Loader.OnLoadCompleteListener<RemoteEnvLoader.Result>() {
        @Override
        public void onLoadComplete(Loader<RemoteEnvLoader.Result> loader, RemoteEnvLoader.Result data) {
            Log.enter(TAG, "onLoadComplete", "result=" + data);

            // Resetting leaves the loader stopped, so the next request's isStarted() check starts
            // a fresh load instead of waiting on this finished one.
            mRemoteEnvLoader.reset();

            // On success every task queued while loading starts its meta download. On failure the
            // queued rows are deleted, so none is left in status 0.
            if (data.status == RemoteEnvLoader.STATUS_SUCCESS) {
                // The same lock guards additions in onStartCommand and restartDownload, so tasks
                // queued during this loop wait for the next load.
                synchronized (mTaskListLock) {
                    if (!mTaskListWaitingRemoteEnv.isEmpty()) {
                        for (Task t : mTaskListWaitingRemoteEnv) {
                            t.startDownloadMeta();
                        }

                        mTaskListWaitingRemoteEnv.clear();
                    }
                }
            } else {
                Log.e(TAG, "Failed to obtain RemoteEnv, clear stacked task");
                // An expired session triggers a session renewal; any other failure shows the
                // network error toast.
                if (data.status == RemoteEnvLoader.STATUS_UNAUTHORIZED) {
                    renewSession();
                } else {
                    String string = getString(R.string.msg_network_connection_error);
                    Toast.makeText(DownloadService.this, string, Toast.LENGTH_LONG).show();
                }
                synchronized (mTaskListLock) {
                    if (!mTaskListWaitingRemoteEnv.isEmpty()) {
                        for (Task t : mTaskListWaitingRemoteEnv) {
                            // Deletes every row with this videoid, including the status-0 row
                            // created for the request.
                            deleteRowWithVideoId(t.mVideoId);
                        }

                        mTaskListWaitingRemoteEnv.clear();
                    }
                }
            }
        }
    };

    /**
     * Tasks created before the remote environment is known; drained by mRemoteEnvLoaderListener on
     * success or failure and guarded by mTaskListLock.
     */
    private List<Task> mTaskListWaitingRemoteEnv = new ArrayList<>();
    private final Object mTaskListLock = new Object();

    /**
     * Only logs; setup happens in onCreate.
     */
    public DownloadService() {
        Log.enter(TAG, "DownloadService", "");
    }

    // =============================================================================================
    // Static methods for Activity/Fragment
    // =============================================================================================

    public static boolean startDownload(Context ctx, String videoId, String movieSrcUrl) {
        // Checks run in this order: both arguments null, streaming-only mode, provider URI, save
        // path, network state, DASH/HLS support, duplicate row; each failure after the first shows
        // a toast and returns false. True is returned only when a new request was sent to the
        // service together with the "started" toast.
        Log.enter(TAG, "startDownload", "videoId:" + videoId + " movieSrcUrl:" + movieSrcUrl);

        // With both values null the service is still started without a URL, so onStartCommand only
        // rechecks unfinished rows (or stops when there are none), and the caller gets false.
        if(videoId == null && movieSrcUrl == null){
            Log.d(TAG,"videoId and movieSrcUrl is null");
            startDownloadService(ctx,videoId,movieSrcUrl);
            return false;
        }

        if (RemoteEnv.isStreamingOnly()) {
            Toast.makeText(ctx, R.string.msg_not_allowed_download, Toast.LENGTH_LONG).show();
            return false;
        } else {
            Uri contentUri = PlayerContract.getContentUri(ctx);
            if (contentUri == null) {
                Log.w(TAG, "Failed to get contentUri, abandon starting download");
                // Thrown rather than returned as false, so callers must expect
                // IllegalStateException when the provider cannot be resolved.
                throw new IllegalStateException("Failed to get contentUri");
            }

            if (TextUtils.isEmpty(AppSettings.getSavePath())) {
                Toast.makeText(ctx, R.string.msg_unable_download_storage_unavailable, Toast.LENGTH_LONG).show();
                return false;
            }

            int status = NetworkUtils.checkNetworkStat(ctx);
            if (status != NetworkUtils.NETWORK_OK) {
                if (status == NetworkUtils.NETWORK_MOBILE_NOT_ALLOWED) {
                    Toast.makeText(ctx, R.string.msg_not_allowed_3g_download, Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(ctx, R.string.msg_network_connection_error, Toast.LENGTH_LONG).show();
                }
                return false;
            }

            // DASH is detected from the whole URL and HLS from its last path segment, and each
            // format is refused separately when its option is off; an empty or null URL skips both
            // checks.
            if(movieSrcUrl != null && !movieSrcUrl.isEmpty()) {
                if(Util.isDash(movieSrcUrl)) {
                    if(!AppOption.isDashPlaybackSupported()) {
                        Toast.makeText(ctx, R.string.playbackerror_desc_unsupport_content, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }

                if(Util.isHls(Uri.parse(movieSrcUrl).getLastPathSegment())) {
                    if(!AppOption.isHlsDownloadSupported()) {
                        Toast.makeText(ctx, R.string.playbackerror_desc_unsupport_content, Toast.LENGTH_LONG).show();
                        return false;
                    }
                }
            }

            // checkDownloadDuplication returns true when a matching row exists; only then is
            // nothing started.
            if (!checkDownloadDuplication(ctx, videoId, contentUri)) {
                startDownloadService(ctx,videoId,movieSrcUrl);
                Toast.makeText(ctx, R.string.msg_downloaded_started, Toast.LENGTH_LONG).show();
            } else {
                return false;
            }

            return true;
        }
    }

    /**
     * stopService is sent only when ActivityManager lists this service as running.
     */
    public static void stopDownloadService(Context ctx){
        boolean isRunning = isServiceRunning(ctx, DownloadService.class.getName());
        Log.enter(TAG, "stopDownloadService isServiceRunning:" + isRunning);

        if(isRunning) {
            Intent it = new Intent(ctx, DownloadService.class);
            ctx.stopService(it);
        }
    }

    private static void startDownloadService(Context ctx,String videoId,String movieSrcUrl){
        Log.enter(TAG, "startDownloadService");

        Intent it = new Intent(ctx, DownloadService.class);
        it.setAction(ACTION_DOWNLOAD_REQUEST);
        it.putExtra(EXTRA_DOWNLOAD_VIDEO_ID, videoId);
        it.putExtra(EXTRA_DOWNLOAD_URL, movieSrcUrl);
        // Computed before startService, so it tells onStartCommand whether the service was alive
        // before this request; when true, unfinished rows are left to the running tasks.
        it.putExtra(EXTRA_DOWNLOAD_RUNNING, isServiceRunning(ctx, DownloadService.class.getName()));
        ctx.startService(it);
    }

    /**
     * Linear scan of getRunningServices by class name; a null list counts as not running.
     */
    private static boolean isServiceRunning(Context ctx,String serviceName){
        Log.enter(TAG, "isServiceRunning");

        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if(services != null) {
            for (int i = 0; i < services.size(); i++) {
                if (services.get(i).service.getClassName().equals(serviceName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns true (duplicate) in two cases: while the service runs, failed rows are purged and
     * any remaining row with this videoid counts, including one still in progress; while it is
     * stopped, only completed rows (status 3) count and a null videoId never matches. Example:
     * videoid "a" with a status-1 row and no running service is not a duplicate, so a second row
     * is created and later rechecked.
     */
    private static boolean checkDownloadDuplication(Context ctx, String videoId, Uri contentUri) {
        Log.enter(TAG, "checkDownloadDuplication");

        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = null;
        try {
            boolean isRunning = isServiceRunning(ctx, DownloadService.class.getName());
            if(isRunning){
                // Purging status-2 rows lets a video whose download failed be requested again.
                deleteRowInStatusFailed(contentUri,cr);

                cursor = cr.query(contentUri, null,
                        "videoid=?",
                        new String[] {videoId}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    Log.d(TAG, "already exist videoid = " + cursor.getString(cursor.getColumnIndex("videoid")));
                    Toast.makeText(ctx, R.string.msg_already_downloaded_movie, Toast.LENGTH_LONG).show();
                    return true;
                }
            }else{
                // While the service is stopped, only completed rows are loaded and compared one by
                // one against videoId.
                final String selection = "download_status=?  ";
                String[] val ={String.valueOf(3)};
                cursor = cr.query(contentUri, null,selection,val, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        if (videoId != null) {
                            String completeVideoid = cursor.getString(cursor.getColumnIndex("videoid"));
                            Log.d(TAG,"videoId :" + videoId + " completeVideoid:" + completeVideoid);
                            if (videoId.equals(completeVideoid)) {
                                Log.d(TAG, "already exist videoid = " + cursor.getString(cursor.getColumnIndex("videoid")));
                                Toast.makeText(ctx, R.string.msg_already_downloaded_movie, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }while(cursor.moveToNext());
                }
            }
        } finally{
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    /**
     * The ids are provider row ids, matched against DownloadReceiver.rowId; the service only
     * forgets the receivers, leaving DownloadManager requests and provider rows as they are.
     */
    public static void removeDownload(Context ctx, long... id) {
        Intent it = new Intent(ctx, DownloadService.class);
        it.setAction(ACTION_DOWNLOAD_REMOVE);
        it.putExtra(EXTRA_DATA_IDS, id);
        ctx.startService(it);
    }

    /**
     * Rows in status 0 or 1 keep the service alive; otherwise stopSelf is called. Called from
     * mRootReceiver after the receiver map becomes empty.
     */
    private void stopServiceIfDownloadNotRunning() {
        final ContentResolver cr = this.getContentResolver();
        Cursor cursor = null;
        try {
            final String selection = "download_status=? OR download_status=?";
            String[] val = {String.valueOf(0), String.valueOf(1)};

            cursor = cr.query(playerProviderContentUri, null, selection, val, null);
            if (cursor != null && cursor.moveToFirst() && cursor.getCount() > 0) {
                Log.d(TAG, "Any download process might be running");
                return;
            }
            Log.d(TAG, "No download process might be running, stop service");
            stopSelf();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onCreate() {
        // Settings are read first so savePathUri and the network mask exist before any task builds
        // a path, and the receiver is registered before any request can complete.
        Log.enter(TAG, "onCreate", "");

        setupDownloadSettings();
        mDownloadManager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);

        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        registerReceiver(mRootReceiver, filter);

        // A null provider URI is only logged here; createDownloadEntry then returns null for every
        // request.
        playerProviderContentUri = PlayerContract.getContentUri(this);
        if (playerProviderContentUri == null) {
            Log.w(TAG, "Unable to get contentUri to access provider");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // For a request, unfinished rows are rechecked, a status-0 row and a Task are created, the
        // Task waits for RemoteEnvLoader and a version file is written; for a removal, receivers
        // of the given rows are dropped. Any exception is logged, the service stops when nothing
        // waits, and START_STICKY lets the system restart it with a null intent.
        Log.enter(TAG, "onStartCommand", "start id " + startId + ": " + intent);

        if (intent != null) {
            try {
                String action = intent.getAction();
                if (ACTION_DOWNLOAD_REQUEST.equals(action)) {
                    String videoid = intent.getStringExtra(EXTRA_DOWNLOAD_VIDEO_ID);
                    String url = intent.getStringExtra(EXTRA_DOWNLOAD_URL);
                    // Defaults to false for intents that did not come from startDownloadService.
                    boolean isRunningDownload = intent.getBooleanExtra(EXTRA_DOWNLOAD_RUNNING,false);

                    Log.v(TAG, "videoid=" + videoid + " url=" + url);

                    // Throws IllegalStateException without a provider URI; the catch below only
                    // logs it, so the rest of this request is skipped.
                    HashMap<Integer,Object> itemList = DownloadService.getDownloadingItem(getApplicationContext());
                    if (itemList != null && !itemList.isEmpty()){
                        // Unfinished rows are rechecked before the new task is added. While the
                        // service runs, they belong to its own tasks and are left to them.
                        checkDownloadingContentsAndRestartDownload(itemList ,isRunningDownload);
                    }else{
                        if(url == null){
                            Log.d(TAG, "Downloading Item is not exist. Finish DownloadService");
                            stopSelf();
                        }
                    }

                    if(url!= null) {
                        // The row is inserted before the URL is validated; a Task constructor
                        // failure turns this row to status 2 instead of leaving it at 0.
                        Uri playerUri = createDownloadEntry(videoid);
                        final Task task;
                        try {
                            task = new Task(videoid, url, playerUri);
                        } catch (IllegalArgumentException e) {
                            // The row inserted for this request fails with it.
                            updateDatabaseWithStatus(getContentResolver(), playerUri, 2);
                            Toast.makeText(this, R.string.msg_failed_downloaded_movie, Toast.LENGTH_LONG).show();
                            // Rethrown so the outer catch ends this request after the row has been
                            // marked failed.
                            throw e;
                        }

                        synchronized (mTaskListLock) {
                            mTaskListWaitingRemoteEnv.add(task);
                        }

                        // Created once and reused by later requests; onDestroy clears it.
                        if (mRemoteEnvLoader == null) {
                            Log.v(TAG, "new RemoteEnvLoader");
                            mRemoteEnvLoader = new RemoteEnvLoader(getApplicationContext(), RemoteEnv.getEnvironmentApi());
                            mRemoteEnvLoader.registerListener(ID_REMOTE_ENV_LOADER, mRemoteEnvLoaderListener);
                        }

                        Log.v(TAG, "mRemoteEnvLoader.isStarted()=" + mRemoteEnvLoader.isStarted());

                        // If a load is already running, the task simply waits in the list and the
                        // single completion starts all waiting tasks.
                        if (! mRemoteEnvLoader.isStarted()) {
                            mRemoteEnvLoader.startLoading();
                        }

                        // Version file path is <save>/<videoid>/<videoid>.v; it is written only
                        // when absent, so an existing file of another version is left for the
                        // restart check.
                        Uri versionUri = Uri.withAppendedPath(savePathUri, videoid + "/" + videoid + ".v");
                        DownloadVersion version = DownloadVersion.fromFileUri(versionUri);
                        if (version.version == DownloadVersion.NO_VERSION_FILE) {
                            saveVersionFile(videoid);
                        }
                    }
                } else if (ACTION_DOWNLOAD_REMOVE.equals(action)) {
                    long[] ids = intent.getLongArrayExtra(EXTRA_DATA_IDS);
                    removeDownloadingItems(ids);
                }
            } catch (Exception e) {
                Log.d(TAG, "onStartCommand" + e);
            }
        } else {
            Log.v(TAG, "Intent is null");
        }

        // Reads both collections without the lock; a task still waiting for RemoteEnvLoader keeps
        // the service running.
        if (mDownloadReceiverMap.isEmpty() && mTaskListWaitingRemoteEnv.isEmpty()) {
            stopSelf();
        }
        Log.d(TAG,"onStartCommand out");
        // START_STICKY asks the system to recreate the service after it is killed, calling this
        // method again with a null intent.
        return START_STICKY;
    }

    private void checkDownloadingContentsAndRestartDownload(HashMap<Integer,Object> idList ,boolean isRunningDownload) {
        // For each row in status 0 or 1: when the service was not already running, the version
        // file may cause a full restart; otherwise the status is recomputed and written, and a
        // loading single movie gets its receiver back, a completed MP4 gets its file renamed and
        // duration stored, and a failed row shows a toast.
        Log.enter(TAG, "checkDownloadingContentsAndRestartDownload");

        if (idList != null && !idList.isEmpty()){
            for (Integer rowId : idList.keySet()) {
                final ItemWithDownloadingStatus item = (ItemWithDownloadingStatus)idList.get(rowId);

                Uri versionUri = Uri.withAppendedPath(savePathUri, item.videoId + "/" + item.videoId + ".v");
                boolean isExecutedRetryDownload = false;
                // A request sent while the service was already running skips both the version
                // check and the status recheck for every row.
                if(!isRunningDownload){
                    isExecutedRetryDownload = checkVersionFileAndRestartDownload(versionUri, item.videoId, item.srcUrl);
                }

                if(!isExecutedRetryDownload && !isRunningDownload) {
                    // Recomputed from the row and DownloadManager; the result is written to the
                    // provider before acting on it.
                    final ItemWithDownloadingStatus status = checkStatusAboutDownloadingItem(item);
                    final Uri playerUri = createPlayerUri(rowId);
                    ContentResolver contentResolver =  this.getContentResolver();

                    updateDatabaseWithStatus(contentResolver,playerUri,status.status);

                    switch (status.status) {
                        case 1: // loading
                            // Only single MP4/WVM downloads are resumed here, by re-attaching a
                            // receiver to the DownloadManager id stored in the row; DASH and HLS
                            // rows are restarted earlier by checkVersionFileAndRestartDownload
                            // when their version file matches.
                            if (!Util.isHls(status.srcUrl) && !Util.isDash(status.srcUrl)) {
                                // This Task is not queued for RemoteEnvLoader; it only owns the
                                // re-attached receiver and its retry data.
                                final Task task = new Task(status.videoId, status.srcUrl, playerUri);
                                task.createDownloadReceiverSingleMovie(status.srcUrl, status.movieDownloadId);
                            }
                            break;
                        case 2: // failed
                            Log.e(TAG,"checkDownloadingContentsAndRestartDownload DOWNLOAD_STATUS_FAILED");
                            Toast.makeText(this, R.string.msg_failed_downloaded_movie, Toast.LENGTH_LONG).show();
                            break;
                        case 3: // completed
                            if(status.mediaType == ItemWithDownloadingStatus.MediaType.MP4
                                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Renames the _tmp file left when DownloadManager finished while
                                // no receiver was registered, and stores the duration.
                                updateDurationWhenDownloadMp4(rowId, status.videoId, status.srcUrl);
                            }
                            // Drops any receiver still registered for this row, since its download
                            // is finished.
                            removeDownloadingItem(rowId);
                            break;
                        default:
                            Log.d(TAG, "Unexpected status");
                            break;
                    }
                }
            }
        }else {
            Log.d(TAG, "Downloading Item is not exist. Finish DownloadService");
        }
    }

    private boolean checkVersionFileAndRestartDownload(Uri versionUri,String videoId,String srcUrl){
        // Returns true when the row was deleted and a new download queued. No version file: one is
        // written and false returned. Current version: only DASH and HLS restart from scratch,
        // since a single movie can resume through its DownloadManager id. Example: an HLS row with
        // the current version is deleted, a new status-0 row is inserted and a new Task waits for
        // RemoteEnvLoader.
        Log.enter(TAG, "checkVersionFileAndRestartDownload");
        boolean isExecutedRetryDownload = false;
        DownloadVersion version = DownloadVersion.fromFileUri(versionUri);
        // Any version other than these is a different version.
        switch (version.version){
            case DownloadVersion.NO_VERSION_FILE:
                Log.d(TAG, "resume onStartCommand : no version file");
                saveVersionFile(videoId);
                isExecutedRetryDownload = false;
                break;
            case DownloadVersion.CURRENT_VERSION:
                Log.d(TAG, "resume onStartCommand : version file exit and download version equal current version");
                if (Util.isDash(srcUrl) || Util.isHls(srcUrl)) {
                    isExecutedRetryDownload = true;
                    // The caller iterates a map built before this deletion, so removing the row
                    // does not disturb the loop.
                    deleteRowWithVideoId(videoId);
                    restartDownload(videoId, srcUrl);
                }
                break;
            default:
                Log.d(TAG, "resume onStartCommand : version file exit and download version not equal current version");

                isExecutedRetryDownload = true;
                deleteRowWithVideoId(videoId);
                restartDownload(videoId, srcUrl);

                break;
        }
        return isExecutedRetryDownload;
    }

    private void restartDownload(String videoid , String srcUrl){
        // Same steps as the request branch of onStartCommand, with the version file rewritten
        // first; an IllegalArgumentException from the Task constructor propagates to
        // onStartCommand's catch.
        Log.enter(TAG, "restartDownload", "videoId : " + videoid + " url : " + srcUrl);

        saveVersionFile(videoid);
        Uri playerUri = createDownloadEntry(videoid);
        final Task task = new Task(videoid, srcUrl, playerUri);
        synchronized (mTaskListLock) {
            mTaskListWaitingRemoteEnv.add(task);
        }
        if (mRemoteEnvLoader == null) {
            Log.v(TAG, "new RemoteEnvLoader");
            mRemoteEnvLoader = new RemoteEnvLoader(getApplicationContext(), RemoteEnv.getEnvironmentApi());
            mRemoteEnvLoader.registerListener(ID_REMOTE_ENV_LOADER, mRemoteEnvLoaderListener);
        }

        Log.v(TAG, "mRemoteEnvLoader.isStarted()=" + mRemoteEnvLoader.isStarted());

        if (! mRemoteEnvLoader.isStarted()) {
            mRemoteEnvLoader.startLoading();
        }
    }

    private ItemWithDownloadingStatus checkStatusAboutDownloadingItem(ItemWithDownloadingStatus item){
        // Rules in order: missing download id, URL or videoid gives 2; a row still at 0 gives 2; a
        // single movie takes DownloadManager's state (SUCCESSFUL → 3, FAILED → 2, anything else →
        // 1); DASH and HLS give 1. The passed item is modified and returned.
        String videoId = item.videoId;
        String srcUrl = item.srcUrl;
        long downloadId = item.movieDownloadId;
        Log.enter(TAG, "checkStatusAboutDownloadingItem", "videoId : " + videoId + " url : " + srcUrl + " downloadId : " + downloadId);

        ItemWithDownloadingStatus.MediaType mediaType = ItemWithDownloadingStatus.MediaType.UNKNOWN;

        if(downloadId == EMPTY_DOWNLOAD_ID || srcUrl == null || videoId == null){
            Log.e(TAG, "checkStatusAboutDownloadingItem setStatus DOWNLOAD_STATUS_FAILED" + " downloadId:" + downloadId + " srcUrl:" + srcUrl + " videoId:" + videoId);
            item.setStatus(2);
            item.setMediaType(mediaType);
            return item;
        }

        // A row still at 0 means the meta step never finished before the service went away, so it
        // is marked failed.
        if (item.status == 0) {
            Log.e(TAG, "checkStatusAboutDownloadingItem setStatus DOWNLOAD_STATUS_FAILED downloadStatus is DOWNLOAD_STATUS_PREPARATION");
            item.setStatus(2);
        } else {
            if (Util.isMp4(srcUrl)) {
                Log.d(TAG, "downloading MP4 contents ");
                mediaType = ItemWithDownloadingStatus.MediaType.MP4;
            } else if (Util.isWvm(srcUrl)) {
                Log.d(TAG, "downloading Wvm contents ");
                mediaType = ItemWithDownloadingStatus.MediaType.WVM;
            }

            int status;
            if( !Util.isDash(srcUrl) && !Util.isHls(srcUrl)) {
                // getStatusForDownloadManager returns STATUS_FAILED for an unknown id or a query
                // error, so a download DownloadManager no longer knows becomes 2.
                int dmstatus = getStatusForDownloadManager(downloadId);
                switch (dmstatus) {
                    case DownloadManager.STATUS_SUCCESSFUL:
                        status = 3;
                        break;
                    case DownloadManager.STATUS_FAILED:
                        status = 2;
                        Log.e(TAG, "DownloadManager status is Failed. setStatus DOWNLOAD_STATUS_FAILED");
                        break;
                    default:
                        status = 1;
                }
            }else{
                status = 1;
            }
            item.setStatus(status);
            item.setMediaType(mediaType);
        }
        return item;
    }

    private int getStatusForDownloadManager(long downloadId){
        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(downloadId);
        Cursor cursor = null;
        try {
            cursor =  mDownloadManager.query(q);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
        } catch (Exception e) {
            Log.d(TAG, "Exception " + e);
        }finally{
            if (cursor != null) {
                cursor.close();
            }
        }
        return DownloadManager.STATUS_FAILED;
    }

    public static HashMap<Integer, Object> getDownloadingItem(Context ctx){
        // Returns provider _id → ItemWithDownloadingStatus for every row in status 0 or 1, typed
        // as Object so callers cast; throws IllegalStateException when the provider URI is
        // unavailable.
        Log.enter(TAG, "getDownloadingItem");

        ContentResolver cr = ctx.getContentResolver();
        Uri contentUri = PlayerContract.getContentUri(ctx);
        if (contentUri == null) {
            Log.w(TAG, "Failed to get contentUri, abandon starting download");
            throw new IllegalStateException("Failed to get contentUri");
        }

        Cursor cursor = null;
        HashMap<Integer, Object> downloadingItemList = null;

        try {
            final String selection = "download_status=? OR download_status=?";

            String[] val ={String.valueOf(1),String.valueOf(0)};
            cursor = cr.query(contentUri, null,selection, val,null);
            // Created before the cursor is read, so a query that matches nothing yields an empty
            // map rather than null.
            downloadingItemList = new HashMap<>();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String video_id = cursor.getString(cursor.getColumnIndex("videoid"));
                    String src_url = cursor.getString(cursor.getColumnIndex("movie_src_url"));
                    long movie_id = cursor.getLong(cursor.getColumnIndex("movie_download_id"));
                    int movie_status = cursor.getInt(cursor.getColumnIndex("download_status"));
                    ItemWithDownloadingStatus item = new ItemWithDownloadingStatus(video_id,src_url,movie_id,movie_status);
                    downloadingItemList.put(cursor.getInt(cursor.getColumnIndex("_id")), item);
                } while (cursor.moveToNext());
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return downloadingItemList;
    }

    private Uri createPlayerUri(long id){
        // Builds contentUri/<id>, the row URI that updates in this service use.
        Uri contentUri = PlayerContract.getContentUri(this);
        Uri playerUri = ContentUris.withAppendedId(contentUri, id);

        Log.d(TAG, "createPlayerUri : " + playerUri.getPath());
        return playerUri;
    }

    private void updateDurationWhenDownloadMp4(long id ,String videoId,String srcUrl){
        // Used at restart for an MP4 that completed while no receiver was registered. The
        // movie_file_name column is updated only when the rename succeeded, and duration only when
        // the extractor returned a value; example: 95,000,000 µs is stored as 95 with unit
        // "second". Nothing is written when neither applies.
        Uri contentUri = PlayerContract.getContentUri(this);
        ContentResolver contentResolver = this.getContentResolver();
        Uri playerUri = ContentUris.withAppendedId(contentUri, id);
        ContentValues cv = new ContentValues();

        if (Util.isMp4(srcUrl) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            String destFileName = videoId + "." + Util.getExtension(srcUrl);
            Uri destPathUri = Uri.withAppendedPath(savePathUri, destFileName);
            // DownloadManager finished while the service was away, so the file still has its
            // temporary name.
            File tmpFile = new File(destPathUri.getPath() + Task.TEMPORARY_FILE_PATH);
            if (tmpFile.exists() && tmpFile.renameTo(new File(destPathUri.getPath()))) {
                cv.put("movie_file_name", destFileName);
            }
            // Reads the final path even when no rename happened; a missing file yields -1 and no
            // duration.
            long duration = getDurationMP4(new File(destPathUri.getPath()), true);
            if(duration != -1){
                Log.d(TAG,"duration :" + duration);
                cv.put("duration", duration / 1000000);
                cv.put("movie_duration_unit", DURATION_UNIT_SECOND);
            }
            if (cv.size() > 0) {
                contentResolver.update(playerUri, cv, null, null);
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static long getDurationMP4(File file, boolean requireVideoTrack) {
        long durationUs = -1;
        if (file.exists() && file.isFile()) {
            MediaExtractor extractor = null;
            try {
                extractor = new MediaExtractor();
                extractor.setDataSource(file.getAbsolutePath());
                // Use the first track, or the first video track when requireVideoTrack is set
                for (int i = 0; i < extractor.getTrackCount(); i++) {
                    MediaFormat format = extractor.getTrackFormat(i);
                    boolean isVideo = false;
                    if(format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
                        if(format.getInteger(MediaFormat.KEY_WIDTH) > 0 && format.getInteger(MediaFormat.KEY_HEIGHT) > 0) {
                            isVideo = true;
                        }
                    }
                    if (!requireVideoTrack || isVideo) {
                        durationUs = format.getLong(MediaFormat.KEY_DURATION);
                        break;
                    }
                }
            } catch (IOException e) {
                Log.d(TAG, "Unable to extract file: " + file.getAbsolutePath(), e);
            } finally {
                if (extractor != null) {
                    extractor.release();
                }
            }
        } else {
            Log.d(TAG, "File not found: " + file.getAbsolutePath());
        }
        return durationUs;
    }

    @Override
    public void onDestroy() {
        // Unregistering and resetting the loader stops a pending load from calling back into this
        // destroyed instance; the completion receiver is unregistered last.
        Log.enter(TAG, "onDestroy", "");

        if (mRemoteEnvLoader != null) {
            mRemoteEnvLoader.unregisterListener(mRemoteEnvLoaderListener);
            mRemoteEnvLoader.reset();
            mRemoteEnvLoader = null;
        }

        unregisterReceiver(mRootReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through startService intents.
        Log.enter(TAG, "onBind", "This service ignore bind");
        return null;
    }

    private void setupDownloadSettings() {
        // Read once per service instance from AppSettings; a blank save path leaves savePathUri
        // null.
        Log.enter(TAG, "setupDownloadSettings", "");

        if (AppSettings.allowDownloadViaMobileNetwork()) {
            mAllowedNetworkTypesFlags = NETWORK_ALL;
        } else {
            mAllowedNetworkTypesFlags = NETWORK_WIFI;
        }

        String savePath = AppSettings.getSavePath();
        Log.d(TAG, "setupDownloadSettings savePath=" + savePath);
        if (!TextUtils.isEmpty(savePath)) {
            File file = new File(savePath);
            savePathUri = Uri.fromFile(file);
        }
    }

    private Uri createDownloadEntry(String videoid) {
        // Inserts a row with register_date (ms), videoid and status 0 and returns its URI; Task
        // reads the row id from the URI's last path segment. Null when the provider URI is
        // unknown.
        Uri contentUri = playerProviderContentUri;
        if (contentUri == null) {
            // This must not happen
            Log.w(TAG, "createDownloadEntry: Unable to create entry since failed to get contentUri");
            return null;
        }

        ContentResolver cr = getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("register_date", System.currentTimeMillis());
        cv.put("videoid", videoid);
        cv.put("download_status", 0);

        Uri playerUri = cr.insert(contentUri, cv);
        Log.d(TAG, "create: " + playerUri);

        return playerUri;
    }

    private void removeDownloadingItem(long id) {
        // Iterator removal lets several entries of one row be dropped while the map is being
        // walked.
        Iterator<Map.Entry<Long, DownloadReceiver>> it = mDownloadReceiverMap.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, DownloadReceiver> r = it.next();
            if (r.getValue().rowId == id) {
                Log.d(TAG, "Removed receiver for waiting Download Completion: id=" + id);
                it.remove();
            }
        }
    }

    private void removeDownloadingItems(long[] ids) {
        // A null array is ignored, and ids without a receiver are skipped.
        if (ids != null) {
            for (int i = 0; i < ids.length; i++) {
                long id = ids[i];
                Iterator<Map.Entry<Long, DownloadReceiver>> it = mDownloadReceiverMap.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<Long, DownloadReceiver> r = it.next();
                    if (r.getValue().rowId == id) {
                        Log.d(TAG, "Removed receiver for waiting Download Completion: id=" + id);
                        it.remove();
                    }
                }
            }
        }
    }

    private void deleteRowWithVideoId(String videoId) {
        // Null or empty ids are ignored; otherwise every row with that videoid is deleted.
        if (!TextUtils.isEmpty(videoId)) {
            Uri contentUri = playerProviderContentUri;
            if (contentUri == null) {
                // This must not happen
                Log.w(TAG, "Unable to delete because contentUri is empty: videoid=" + videoId);
            } else {
                String selection = "videoid=?";
                getContentResolver().delete(contentUri, selection, new String[] {videoId});
            }
        }
    }
    private static void deleteRowInStatusFailed(@NonNull Uri contentUri, ContentResolver cr){
        // Deletes every failed row of every video, not only one videoid.
        if (cr != null) {
            String selection = "download_status" + '=' + 2;
            cr.delete(contentUri, selection, null);
        }
    }

    private void renewSession() {
        // The intent action is read from a string resource by name; when it resolves empty nothing
        // is started. FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
        // service context.
        String actionRenewSession = ResourceUtils.getString(getApplicationContext(),
                "ulizaplayer.intent.ACTION_ATTEMPT_RENEW_SESSION");
        if (!TextUtils.isEmpty(actionRenewSession)) {
            Intent intentRenewSession = new Intent(getApplicationContext(), MainActivity2.class);
            intentRenewSession.setAction(actionRenewSession);
            intentRenewSession.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intentRenewSession);
        }
    }

    public static void updateDatabaseWithStatus(ContentResolver cr, Uri uri, int status) {
        // Changes only download_status; other columns such as file names or ids keep their values.
        ContentValues cv = new ContentValues();
        cv.put("download_status", status);
        cr.update(uri, cv, null, null);
    }

    /**
     * Rewrites the segment and key URIs of the playlist to local paths for 360 contents.
     * @return Texts of playlist that will be written to M3U8
     */
    private String generate360PlaylistData(HlsMediaPlaylist mediaPlaylist, File downloadedPlaylistFile) {
        if (mediaPlaylist == null) {
            return null;
        }

        List<HlsMediaPlaylist.Segment> segments = mediaPlaylist.segments;
        if (segments.isEmpty()) {
            return null;
        }

        String playlistString = Util.loadFileToString(downloadedPlaylistFile);
        if (playlistString == null || playlistString.isEmpty()) {
            Log.e(TAG,"load playlist Error. ");
            return null;
        }

        String encryptionKeyUriString = "";
        Log.d(TAG,"playlistString:\n"+playlistString);
        for (HlsMediaPlaylist.Segment segment : segments) {
            String replaceString = Uri.parse(segment.url).getLastPathSegment();
            Log.d(TAG,"segmentUrl : " + segment.url + "replaceString : " + replaceString);
            // Stops at the first segment with no URL or path segment, keeping the replacements
            // made so far.
            if(segment.url == null || replaceString == null ){
                break;
            }
            if(!segment.url.equals(replaceString)) {
                playlistString = playlistString.replace(segment.url, replaceString);
            }

            if(segment.fullSegmentEncryptionKeyUri == null || segment.fullSegmentEncryptionKeyUri.isEmpty()){
                continue;
            }

            // Consecutive segments sharing one key URI are rewritten once; the key URI becomes a
            // local path from changeLocalKeyFilePath.
            if(!segment.fullSegmentEncryptionKeyUri.equals(encryptionKeyUriString)) {
                String replaceKeyUriString = changeLocalKeyFilePath(segment.fullSegmentEncryptionKeyUri);
                Log.d(TAG, "encryptionKeyUriString:" + segment.fullSegmentEncryptionKeyUri + "replaceKeyUriString:" +replaceKeyUriString);
                if(!segment.fullSegmentEncryptionKeyUri.equals(replaceKeyUriString)) {
                    playlistString = playlistString.replace(segment.fullSegmentEncryptionKeyUri, replaceKeyUriString);
                }
            }
            encryptionKeyUriString = segment.fullSegmentEncryptionKeyUri;
        }
        Log.d(TAG,"playlistString:\n"+playlistString);
        return playlistString;
    }
    private String replaceUrlPlaylistData(HlsMediaPlaylist mediaPlaylist, File downloadedPlaylistFile, String srcUrlStr) {
        Log.d(TAG,"replaceUrlPlaylistData");
        if(mediaPlaylist == null){
            return null;
        }

        List<HlsMediaPlaylist.Segment> segments = mediaPlaylist.segments;
        if (segments.isEmpty()) {
            return null;
        }

        String playlistString = Util.loadFileToString(downloadedPlaylistFile);
        if (playlistString == null || playlistString.isEmpty()) {
            Log.e(TAG,"load playlist Error");
            return null;
        }

        String lastUri = "";
        for (HlsMediaPlaylist.Segment segment : segments) {
            if (segment.fullSegmentEncryptionKeyUri != null && !lastUri.equals(segment.fullSegmentEncryptionKeyUri)){
                String replaceUri = UriUtil.resolve(srcUrlStr, segment.fullSegmentEncryptionKeyUri);
                Log.d(TAG,"key url : "+segment.fullSegmentEncryptionKeyUri + " replace to : " + replaceUri);
                // Pattern.quote makes the URI match literally, and replaceFirst changes only its
                // first occurrence, which pairs each key tag with one replacement.
                playlistString = playlistString.replaceFirst(Pattern.quote(segment.fullSegmentEncryptionKeyUri),replaceUri);
                lastUri = segment.fullSegmentEncryptionKeyUri;
            }
        }
        Log.d(TAG,"replaced play list String:\n" + playlistString);
        return playlistString;
    }

    // Key
    private String changeLocalKeyFilePath(String url){
        // File name is the MD5 hex of the URL's last path segment, placed under
        // <privateSavePath>/PRIVATE_DIRECTORY_HLS_KEY_FOR_360.
        String keyFileName = createFileNameHashed(Uri.parse(url).getLastPathSegment());
        String privateSavePath = AppSettings.getPrivateSavePath();
        String savePath = privateSavePath + PRIVATE_DIRECTORY_HLS_KEY_FOR_360 + File.separator + keyFileName;
        Log.d(TAG,"savePath :" + savePath);
        return savePath;
    }

    // m3u8
    private boolean savePlaylistFor360(String playlist , String parent){
        // Writes media_360.m3u8 next to the rewritten playlist; false for a null or empty playlist
        // or parent, or when writing fails.
        Log.enter(TAG, "savePlaylistFor360", "");

        if (playlist != null && playlist.length() >= 1 && parent != null && !parent.isEmpty()) {
            String path = "media_360.m3u8";
            File file = new File(parent,path);
            return saveFile(file,playlist);
        }
        return false;
    }

    // Version
    private boolean saveVersionFile(String videoid) {
        // Recreates <save>/<videoid>/<videoid>.v with the current version data; the old file is
        // deleted first.
        Log.d(TAG, "saveVersionFile:"+videoid);

        File destDir = new File(Uri.withAppendedPath(savePathUri, videoid).getPath());
        if(!destDir.exists()) {
            // mkdir creates one level, so the save directory itself must already exist.
            destDir.mkdir();
        }

        Uri versionFileUri = Uri.withAppendedPath(savePathUri, videoid + "/" + videoid + ".v");
        File versionFile = new File(versionFileUri.getPath());
        if(versionFile.exists()){
            Log.d(TAG,"version file exist");
            versionFile.delete();
        }
        return saveFile(versionFile,DownloadVersion.createVersionData());
    }
    private boolean saveFile(File file,String data) {
        // Overwrites the file and returns false on any exception, including null data; errors
        // while closing are ignored.
        Log.d(TAG, "saveFile:" + file.getAbsolutePath());

        boolean status = true;
        BufferedWriter bwFile = null;
        try {
            FileOutputStream fos = new FileOutputStream(file, false);
            bwFile = new BufferedWriter(new OutputStreamWriter(fos));
            bwFile.write(data);
        } catch (FileNotFoundException e) {
            status = false;
            Log.d(TAG, "exception " + e);
        } catch (Exception e) {
            status = false;
            Log.d(TAG, "exception " + e);
        } finally {
            if (bwFile != null) {
                try {
                    bwFile.close();
                } catch (IOException e) {
                }
            }
        }
        return status;
    }
    private String createFileNameHashed(String name) {
        // Returns null for a null or empty name or when hashing fails. BigInteger.toString(16)
        // drops leading zeros, so the hex name can be shorter than 32 characters.
        String hashedName = null;
        if (name == null || name.isEmpty()) {
            return null;
        }
        try {
            byte[] bytesOfMessage = name.getBytes("UTF-8");
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hash = md.digest(bytesOfMessage);
            BigInteger hashBigInt = new BigInteger(1, hash);
            hashedName = hashBigInt.toString(16);
            Log.d(TAG,"name : " + name +" hashedName : "+hashedName);

        } catch (Exception e) {
            Log.d(TAG,"Exception :" + e);
        }
        return hashedName;
    }

    /**
     * Callback pair for the AsyncTask downloads: the first onDone reports a playlist with its
     * cookies, the second reports key files; each use overrides the one it needs and leaves the
     * other empty. srcUrl and destUrl are read inside the overrides.
     */
    abstract class IDownloadListener {
        IDownloadListener(String srcUrl, String destUrl) {
            this.srcUrl = srcUrl;
            this.destUrl = destUrl;
        }
        abstract void onDone(boolean result, String destPath, List<HttpCookie> cookieList);
        abstract void onDone(boolean result, List<String> destKeys);
        String srcUrl;
        String destUrl;
    }

    // =============================================================================================
    // Internal class for downloading tasks
    // =============================================================================================
    private class Task {
        /**
         * Suffix appended by changeTemporaryPath and stripped by length in renameFile, renameTrack
         * and elsewhere; example: "/s/v1/movie.mpd_tmp" becomes "/s/v1/movie.mpd".
         */
        private static final String TEMPORARY_FILE_PATH = "_tmp";
        /**
         * Starts as a plain RetryData and is replaced each time a movie or track is enqueued; it
         * is never set to null, and the completion handlers use its id to ignore broadcasts for
         * replaced downloads.
         */
        private RetryData mRetryData;
        /**
         * Rename attempts for the current track, re-enqueues of the current request (reset when a
         * track is received and by startDownloadMovie), and pending-to-running transitions (reset
         * at the limit and by startDownloadMovie).
         */
        private int mTrackRenameRetryCount = 0;
        private int mTrackRequestRetryCount = 0;
        private int mContentsRequestRetryCount = 0;
        /**
         * Remembers that the last checker run saw PENDING or PAUSED, so a later RUNNING is counted
         * once as a contents retry.
         */
        private boolean isLastStatusPendingOrPaused = false;
        /**
         * Interval in milliseconds (5 s) between status checker runs.
         */
        private static final int PENDING_TIMEOUT = 5 * 1000;
        /**
         * Parsed in onReceiveDownloadMeta; onReceiveDownloadM3u8 reads its panorama parameters to
         * decide whether to write the 360 playlist.
         */
        private Meta meta  = null ;
        private String DURATION_UNIT_SECOND = "second";


        private final ContentResolver mContentResolver;
        private final Uri mPlayerUri;
        /**
         * Provider row id taken from the player URI; stored in each DownloadReceiver so a row's
         * receivers can be dropped together.
         */
        private final long mRowId;
        private final String mVideoId;
        private final String mVideoUrl;

        private DownloadManagerStatusChecker mDownloadManagerStatusChecker;
        /**
         * Runs on mHandler after PENDING_TIMEOUT; removing pending callbacks first keeps at most
         * one queued run of this checker.
         */
        private class DownloadManagerStatusChecker implements Runnable {
            @Override
            public void run() {
                mHandler.removeCallbacks(mDownloadManagerStatusChecker);
                checkDownloadManagerStatus();
            }
        }

        /**
         * Throws IllegalArgumentException for an empty videoid or a scheme other than exactly
         * "http", which is why onStartCommand catches that type.
         */
        public Task(String videoid, String videoUrl, Uri playerUri) {
            mDownloadManagerStatusChecker = new DownloadManagerStatusChecker();
            mRetryData = new RetryData();

            if (TextUtils.isEmpty(videoid)) {
                throw new IllegalArgumentException("videoid is empty");
            }
            mVideoId = videoid;

            Uri videoUri = Uri.parse(videoUrl);
            if (!"http".equals(videoUri.getScheme())) {
                throw new IllegalArgumentException("Scheme must be 'http': Scheme = " + videoUri.getScheme());
            }
            mVideoUrl = videoUri.toString();

            mContentResolver = getContentResolver();
            mPlayerUri = playerUri;
            // A non-numeric last segment throws NumberFormatException, a subclass of
            // IllegalArgumentException, so onStartCommand's handler also marks the row failed
            // then.
            mRowId = Long.parseLong(playerUri.getLastPathSegment());
        }

        /**
         * Start to download Meta file
         */
        private void startDownloadMeta() {
            // Without a meta API the row is deleted. Otherwise <metaApi>?videoid=… (plus the
            // session parameter when a session id exists) is enqueued and its receiver stored
            // under the new DownloadManager id.
            Log.enter(TAG, "startDownloadMeta", "Videoid=" + mVideoId);
            if(TextUtils.isEmpty(RemoteEnv.getMetaApi())){
                Log.e(TAG, "RemoteEnv is empty. Could not start download Meta");
                deleteRowWithVideoId(mVideoId);
            }else {
                Uri.Builder builder = Uri.parse(RemoteEnv.getMetaApi()).buildUpon();
                builder.appendQueryParameter("videoid", mVideoId);
                String sessionId = SessionIdManager.getSessionId(DownloadService.this);
                if (!TextUtils.isEmpty(sessionId)) {
                    builder.appendQueryParameter(RemoteEnv.getSessionName(), sessionId);
                }

                Uri srcUri = builder.build();
                String mimeType = null;
                // No destination is set, so DownloadManager picks the location and the result is
                // read back with openDownloadedFile.
                final long downloadId = enqueueDownloadRequest(srcUri, null, mimeType, NETWORK_ALL, "Meta");
                DownloadReceiver receiver = new DownloadReceiver(mRowId) {
                    @Override
                    public void onReceive(Context ctx, Intent intent) {
                        onReceiveDownloadMeta(ctx, intent);
                    }
                };

                mDownloadReceiverMap.put(downloadId, receiver);
            }
        }

        private void onReceiveDownloadMeta(Context ctx, Intent intent) {
            // On success the JSON is read, copied to <privateSavePath>/<videoid>.j, parsed into
            // meta, and title, description, duration, size and status 1 are written before the
            // thumbnail starts. On a failed download the row becomes 2 and the request is removed;
            // an HTTP 401 reason deletes the row and starts a session renewal instead.
            Log.enter(TAG, "onReceiveDownloadMeta", "");

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            Log.d(TAG, "End Meta downloadId = " + downloadId + ", videoid = " + mVideoId);
            boolean failedDownload = false;
            int reason = 0;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = null;

            FileOutputStream outputStream = null;
            try {
                cursor = mDownloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        // Wrapped below in AutoCloseInputStream and closed by readInputStream.
                        ParcelFileDescriptor jsonFile = mDownloadManager.openDownloadedFile(downloadId);
                        if(BuildConfig.DEBUG) {
                            Log.d(TAG, "######################## JSON DUMP ########################");
                            // A second descriptor is opened so the debug dump does not consume the
                            // stream read below.
                            ParcelFileDescriptor dumpFile = mDownloadManager.openDownloadedFile(downloadId);
                            DebugUtils.dumpFile(dumpFile);
                        }

                        InputStream inputStream = new ParcelFileDescriptor.AutoCloseInputStream(jsonFile);
                        byte[] jsonStream = readInputStream(inputStream);
                        Uri saveMetaPathUri = Uri.parse(AppSettings.getPrivateSavePath());
                        Uri destPathUri = Uri.withAppendedPath(saveMetaPathUri, mVideoId + ".j");
                        File destFile = new File(destPathUri.toString());
                        Log.d(TAG, "saveMetaPathUri : " + destPathUri);
                        destFile.createNewFile();
                        outputStream = new FileOutputStream(destFile);

                        // The bytes are held in memory, so they can be copied to the .j file here
                        // and parsed again below.
                        byte[] buffer = new byte[512];
                        int len = -1;
                        ByteArrayInputStream bis = new ByteArrayInputStream(jsonStream);
                        while (true) {
                            len = bis.read(buffer);
                            if (len < 0) {
                                break;
                            }
                            outputStream.write(buffer, 0, len);
                        }

                        // Update title, description, duration and size from meta
                        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(jsonStream), "UTF-8");
                        meta = Meta.fromJson(reader);
                        reader.close();

                        ContentValues cv = new ContentValues();
                        cv.put("title", meta.getTitle());
                        cv.put("description", meta.getDescription());

                        cv.put("duration", meta.getDuration());
                        cv.put("size", meta.getVideoSize());
                        // Status 1 marks the meta step as done; from here a restart treats the row
                        // as loading.
                        cv.put("download_status", 1);

                        mContentResolver.update(mPlayerUri, cv, null, null);

                        String thumbnailUrl = meta.getThumbnailUrl();
                        startDownloadThumbnail(thumbnailUrl);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        Log.e(TAG, "onReceiveDownloadMeta: " + DownloadManagerHelper.getErrorReason(reason));
                        failedDownload = true;
                    }
                } else {
                    Log.e(TAG, "onReceiveDownloadMeta: Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                }
            } catch (Exception e) {
                Log.e(TAG, "onReceiveDownloadMeta: exception ", e);
                failedDownload = true;
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException ignore) {}
                }

                if (cursor != null) {
                    cursor.close();
                }
            }

            if (failedDownload) {
                Log.e(TAG, "onReceiveDownloadMeta failedDownload. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                mDownloadManager.remove(downloadId);
                // For HTTP errors DownloadManager reports the HTTP status code as the reason, so
                // 401 means the session was rejected.
                if(reason == HttpURLConnection.HTTP_UNAUTHORIZED){
                    deleteRowWithVideoId(mVideoId);
                    renewSession();
                }
            }
        }
        /**
         * Returns every byte of the stream and closes it; a read error is logged and null
         * returned, which makes the caller's ByteArrayInputStream throw and its catch fail the
         * row.
         */
        private byte[] readInputStream(InputStream inputStream) throws IOException {
            byte[] data = null;

            ByteArrayOutputStream byteOutputStream = null;
            try {
                byteOutputStream = new ByteArrayOutputStream();
                byte[] bytes = new byte[1024];
                int readableByteNum;
                while ((readableByteNum = inputStream.read(bytes)) >= 0) {
                    byteOutputStream.write(bytes, 0, readableByteNum);
                }

                data = byteOutputStream.toByteArray();

            } catch (Exception e) {
                Log.d(TAG, "Exception :" + e);
            } finally {
                if (byteOutputStream != null) {
                    byteOutputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            }

            return data;
        }
        private void startDownloadThumbnail(String srcUrl) {
            // Enqueues the thumbnail to <save>/<videoid>.t_tmp on any network; the row gets the id
            // and URL but keeps its status.
            Log.enter(TAG, "startDownloadThumbnail", "srcUrl=" + srcUrl);

            final String destFileName = changeTemporaryPath(mVideoId + ".t");

            Uri destPathUri = Uri.withAppendedPath(savePathUri, destFileName);
            String mimeType = null;
            final long downloadId = enqueueDownloadRequest(Uri.parse(srcUrl), destPathUri, mimeType, NETWORK_ALL,"Thumbnail");
            DownloadReceiver receiver = new DownloadReceiver(mRowId, srcUrl, destPathUri.getPath()) {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    onReceiveDownloadThumbnail(ctx, intent, srcUrl, destUrl);
                }
            };

            mDownloadReceiverMap.put(downloadId, receiver);
            // Update database, but does not update status
            ContentValues cv = new ContentValues();
            cv.put("thumbnail_download_id", downloadId);
            cv.put("thumbnail_src_url", srcUrl);
            mContentResolver.update(mPlayerUri, cv, null, null);
        }

        private void onReceiveDownloadThumbnail(Context ctx, Intent intent, String srcUrl, String destUrl) {
            // A successful download renames the file, writes its name with status 1 (or 2 when the
            // file is missing) and starts the movie; a failed or unknown download fails the row
            // and no movie starts.
            Log.enter(TAG, "onReceiveDownloadThumbnail", "destUrl=" + destUrl);

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor cursor = null;
            try {
                cursor = mDownloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        ContentValues cv = new ContentValues();

                        File thumbnailFile = new File(destUrl);

                        if (thumbnailFile.exists()) {
                            // Renamed before the entry is removed in finally;
                            // DownloadManager.remove deletes the file at the path it recorded,
                            // which no longer exists after the rename.
                            thumbnailFile = renameFile(thumbnailFile, destUrl);
                            cv.put("thumbnail_file_name", thumbnailFile.getName());
                            cv.put("download_status", 1);
                        } else {
                            Log.e(TAG, "onReceiveDownloadThumbnail: not exists " + thumbnailFile.getPath() +
                                    "setStatus DOWNLOAD_STATUS_FAILED");
                            cv.put("download_status", 2);
                        }

                        mContentResolver.update(mPlayerUri, cv, null, null);
                        // Start downloading the movie
                        startDownloadMovie(mVideoUrl);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String message = DownloadManagerHelper.getErrorReason(reason);
                        Log.e(TAG, "onReceiveDownloadThumbnail: " + message + "setStatus DOWNLOAD_STATUS_FAILED");
                        updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                    }
                } else {
                    Log.e(TAG, "onReceiveDownloadThumbnail: Unable to find record: downloadId=" + downloadId
                            + " setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                // Removes the request whether it succeeded or failed, so the thumbnail is not kept
                // in DownloadManager.
                mDownloadManager.remove(downloadId);
            }
        }

        private void startDownloadMovie(String srcUrl) {
            // Counters belong to the movie step, so each new movie starts with zero retries.
            mContentsRequestRetryCount = 0;
            mTrackRequestRetryCount = 0;
            mTrackRenameRetryCount = 0;

            // Chosen by the last path segment, so a query does not hide the extension:
            // ".../manifest.mpd?x=1" still goes to DASH.
            if(Uri.parse(srcUrl).getLastPathSegment().endsWith(".mpd")) { //dash
                startDownloadDashManifest(srcUrl);
            }else if(Uri.parse(srcUrl).getLastPathSegment().endsWith(".m3u8")){ //hls
                startDownloadHlsPlaylist(srcUrl);
            } else { //mp4/wvm
                startDownloadSingleMovie(srcUrl);
            }
        }

        private void startDownloadSingleMovie(String srcUrl) {
            // Target is <save>/<videoid>.<ext>_tmp using the user's network setting; also called
            // by retryDownload to re-enqueue the same URL with fresh retry data.
            String destFileName = changeTemporaryPath(mVideoId + "." + Util.getExtension(srcUrl));

            Uri destPathUri = Uri.withAppendedPath(savePathUri, destFileName);
            String mimeType = null;
            final long downloadId = enqueueDownloadRequest(Uri.parse(srcUrl), destPathUri, mimeType, mAllowedNetworkTypesFlags, "Movie");

            DownloadReceiver receiver = new DownloadReceiver(mRowId, srcUrl, destPathUri.getPath()) {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    onReceiveDownloadMovie(ctx, intent, srcUrl, destUrl);
                }
            };
            mDownloadReceiverMap.put(downloadId, receiver);

            if(mRetryData != null) {
                mRetryData = new RetrySingleData(srcUrl, downloadId);
            }
            // Starts the 5 s checker that re-enqueues the request if it stays pending or paused.
            startDownloadManagerStatusChecker();

            // Update database, but does not update status
            ContentValues cv = new ContentValues();
            cv.put("movie_download_id", downloadId);
            cv.put("movie_src_url", srcUrl);
            // The stored name still has the _tmp suffix until onReceiveDownloadMovie replaces it.
            cv.put("movie_file_name", destFileName);

            Log.v(TAG, "start download : " + destFileName);
            mContentResolver.update(mPlayerUri, cv, null, null);
        }

        /**
         * Registers a receiver for a single movie download that is already running.
         */
        private void createDownloadReceiverSingleMovie(String srcUrl, long downloadId) {
            Log.enter(TAG, "createDownloadReceiverSingleMovie", "srcUrl : " + srcUrl + "downloadId : " + downloadId);
            // Computed the same way as startDownloadSingleMovie, so destUrl matches the file
            // DownloadManager is writing; unlike that method, no status checker is started here.
            String destFileName = mVideoId + "." + Util.getExtension(srcUrl);
            Uri destPathUri = Uri.withAppendedPath(savePathUri, changeTemporaryPath(destFileName));
            DownloadReceiver receiver = new DownloadReceiver(mRowId, srcUrl, destPathUri.getPath()) {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    onReceiveDownloadMovie(ctx, intent, srcUrl, destUrl);
                }
            };
            mDownloadReceiverMap.put(downloadId, receiver);
            // onReceiveDownloadMovie accepts only the download that the retry data waits for.
            mRetryData = new RetrySingleData(srcUrl, downloadId);
        }

        private void onReceiveDownloadMovie(final Context ctx, final Intent intent, final String srcUrl, final String destUrl) {
            // Handles a single movie's completion: stale or retried ids are ignored, RUNNING is
            // polled again after 5 s, success writes the final name, MP4 duration, total bytes and
            // status 3, and failure writes 2. The rename to the final name is scheduled 100 ms
            // later.
            Log.enter(TAG, "onReceiveDownloadMovie", "");
            final long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // The id is consumed by setting it to -1 and marking the data downloaded, which also
            // stops the checker from retrying it.
            if(mRetryData != null) {
                if(mRetryData.isRetrying()){
                    return;
                }else{
                    if(mRetryData.getLastDownloadId() != downloadId) {
                        Log.d(TAG, "Receive downloadid:"+downloadId + " is not equal retryData downloadid:" + mRetryData.getLastDownloadId());
                        return;
                    }

                    mRetryData.setLastDownloadId(-1);
                    mRetryData.setDownloaded(true);
                }
            }
            // This download has reached an end state (or is being polled), so the pending check is
            // no longer needed.
            stopDownloadManagerStatusChecker();

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);
            Cursor cursor = null;
            String localPath = null;
            try {
                cursor = mDownloadManager.query(query);
                if (cursor != null && cursor.moveToFirst()) {
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // If the record still reads RUNNING when the completion broadcast is handled,
                    // the same id is polled again after RUNNING_RETRY_DELAY (5 s). lastDownloadId
                    // was set to -1 above, so it is restored here; otherwise the next call would
                    // reject its own id as stale.
                    if(status == DownloadManager.STATUS_RUNNING){
                        Log.d(TAG,"DownloadManager (id:"+downloadId + ") status is RUNNING. onReceive Retry");
                        mRetryData.setLastDownloadId(downloadId);
                        Handler handler=new Handler();
                        handler.postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                onReceiveDownloadMovie(ctx, intent, srcUrl, destUrl);
                            }
                        }, RUNNING_RETRY_DELAY);
                    }else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                        isLastStatusPendingOrPaused = false;
                        ContentValues cv = new ContentValues();
                        localPath = Uri.parse(destUrl).getPath();
                        File file = new File(localPath);

                        if(file != null) {
                            // Example: "/s/v1.mp4_tmp" gives "/s/v1.mp4", the name the row will
                            // refer to after renameTrack runs.
                            File renamedFile = new File(localPath.substring(0,localPath.length() - TEMPORARY_FILE_PATH.length()));
                            cv.put("movie_file_name", renamedFile.getName());

                            if (Util.isMp4(srcUrl) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                // Read from the _tmp file, since the rename has not happened yet.
                                long duration = getDurationMP4(file, true);
                                if(duration != -1){
                                    Log.d(TAG,"duration :" + duration);
                                    cv.put("duration", duration / 1000000);
                                    cv.put("movie_duration_unit", DURATION_UNIT_SECOND);
                                }
                            }

                            long length = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            cv.put("movie_byte_total", length);
                            // Status 3 is written before the delayed rename; readers of the row
                            // may briefly see a file name that does not exist yet.
                            cv.put("download_status", 3);
                        }else{
                            Log.e(TAG, "Downloaded file was not found: " + file.toString() + " setStatus DOWNLOAD_STATUS_FAILED");
                            cv.put("download_status", 2);
                        }

                        mContentResolver.update(mPlayerUri, cv, null, null);
                    } else if (status == DownloadManager.STATUS_FAILED) {
                        int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
                        String message = DownloadManagerHelper.getErrorReason(reason);
                        Log.e(TAG, "onReceiveDownloadMovie: " + message + "setStatus DOWNLOAD_STATUS_FAILED");
                        updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                    }
                } else {
                    Log.e(TAG, "onReceiveDownloadMovie: Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                }

            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                final String path = localPath;
                // The rename waits TRACK_RENAME_RETRY_DELAY (100 ms) and runs only when a local
                // path was set, i.e. after a success.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (path != null && destUrl != null) {
                            if (Util.isMp4(srcUrl)) {
                                renameTrack(downloadId, path, destUrl, 0, MP4_EXTENSION);
                            } else if (Util.isWvm(srcUrl)) {
                                renameTrack(downloadId, path, destUrl, 0, WVM_EXTENSION);
                            }
                        }
                    }
                }, TRACK_RENAME_RETRY_DELAY);
            }
        }

        private long enqueueDownloadRequest(Uri srcUri, Uri dstUri, String mimeType, int allowedNetworkTypes, String title) {
            // Returns the DownloadManager id for a request configured with an optional custom
            // User-Agent, optional destination, hidden notification and UI entry, the given
            // network mask, a MIME type defaulting to application/octet-stream, and any WebView
            // cookies for the source URL.
            Log.enter(TAG, "enqueueDownloadRequest", "title=" + title + ", srcUri=" + srcUri + ", dstUri=" + dstUri);

            DownloadManager.Request req = new DownloadManager.Request(srcUri);

            if (RemoteEnv.isCustomUserAgentEnabled()) {
                req.addRequestHeader("User-Agent", Util.makeUserAgent(null));
            }

            if (dstUri != null) {
                req.setDestinationUri(dstUri);
            }

            req.setTitle(title);
            req.setVisibleInDownloadsUi(false);
            req.setAllowedNetworkTypes(allowedNetworkTypes);
            // VISIBILITY_HIDDEN requires the DOWNLOAD_WITHOUT_NOTIFICATION permission on the app.
            req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_HIDDEN);

            if (TextUtils.isEmpty(mimeType)) {
                req.setMimeType("application/octet-stream");
                Log.d(TAG, "no mime type");
            } else {
                req.setMimeType(mimeType);
            }

            // Cookies set in WebView for this URL are forwarded, so downloads carry the same
            // session as browsed pages.
            CookieManager cookieManager = CookieManager.getInstance();
            String cookie = cookieManager.getCookie(srcUri.toString());
            if (!TextUtils.isEmpty(cookie)) {
                Log.d(TAG, "Download cookie attached");
                req.addRequestHeader("Cookie", cookie);
            }

            return mDownloadManager.enqueue(req);
        }


        // =========================================================================================
        // DASH
        // =========================================================================================
        private void startDownloadDashManifest(String srcUrl) {
            // Saves the manifest to <save>/<videoid>/movie.mpd_tmp, creating the video directory;
            // the row records movie.mpd as the file name and the manifest's id and URL. A path
            // that is not DASH fails the row at once.
            Log.enter(TAG, "startDashDownload", "srcUrl=" + srcUrl);

            if (!Util.isDash(Uri.parse(srcUrl).getPath())) {
                Log.e(TAG, "startDashDownload: srcUrl might not be MPD. setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;
            }

            // The relative path stored in movie_file_name has no _tmp suffix, since it names the
            // file after onReceiveDownloadMpd renames it.
            String destRelativePath = mVideoId + "/movie.mpd";
            String destRelativeTemporaryPath = changeTemporaryPath(destRelativePath);
            Uri destPathUri = Uri.withAppendedPath(savePathUri, destRelativeTemporaryPath);

            File destDir = new File(destPathUri.getPath()).getParentFile();
            destDir.mkdirs();

            String mimeType = null;
            final long downloadId = enqueueDownloadRequest(Uri.parse(srcUrl), destPathUri, mimeType, mAllowedNetworkTypesFlags, "Movie");
            DownloadReceiver receiver = new DownloadReceiver(mRowId, srcUrl, destPathUri.getPath()) {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    onReceiveDownloadMpd(ctx, intent, srcUrl, destUrl);
                }
            };
            mDownloadReceiverMap.put(downloadId, receiver);

            // Update database, but does not update status
            ContentValues cv = new ContentValues();
            cv.put("movie_download_id", downloadId);
            cv.put("movie_src_url", srcUrl);
            cv.put("movie_file_name", destRelativePath);

            Log.v(TAG, "start download : " + destPathUri.getPath());
            mContentResolver.update(mPlayerUri, cv, null, null);
        }

        private void onReceiveDownloadMpd(Context ctx, Intent intent, String srcUrl, String destUrl) {
            // Renames and parses the manifest with the source URL as base; more than one period
            // fails the row, otherwise the duration is stored and each representation's URL is
            // collected before the sizes are checked.
            Log.enter(TAG, "onReceiveDownloadMpd", "destUrl=" + destUrl);

            File mpdFile = new File(destUrl);
            // The rename result is not checked; parsing reads the renamed path.
            mpdFile = renameFile(mpdFile, destUrl);

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            // Removed after the rename so DownloadManager's cleanup does not delete the manifest.
            mDownloadManager.remove(downloadId);

            DashManifestParser parser = new DashManifestParser();
            DashManifest mpd;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(mpdFile);
                mpd = parser.parse(Uri.parse(srcUrl), fis);

            } catch (IOException ioe) {
                Log.e(TAG, "onReceiveDownloadMpd: Unable to parse MPD. setStatus DOWNLOAD_STATUS_FAILED", ioe);

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {}
                }
            }

            if (mpd.getPeriodCount() > 1) {
                // TODO Update data for the other periods
                Log.e(TAG, "onReceiveDownloadMpd: more than one Period in manifest, aborting download. setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;
            } else {
                ContentValues cv = new ContentValues();
                // mpd.durationMs is treated as milliseconds here, so 90000 is stored as 90 seconds.
                cv.put("duration", (mpd.durationMs / 1000));
                cv.put("movie_duration_unit", DURATION_UNIT_SECOND);
                mContentResolver.update(mPlayerUri, cv, null, null);
                Log.d(TAG,"duration is " + mpd.durationMs);
            }

            final List<String> trackList = new ArrayList<String>();
            List<AdaptationSet> adaptationSets = mpd.getPeriod(0).adaptationSets;
            for (AdaptationSet as : adaptationSets) {
                for (Representation rep : as.representations) {
                    // One URL per representation across all adaptation sets of the first period,
                    // resolved against the representation's base URL.
                    String contentUriString  = rep.getIndexUri().resolveUriString(rep.baseUrl);
                    Log.d(TAG, "onReceiveDownloadMpd: Adding track: " + contentUriString);
                    trackList.add(contentUriString);
                }
            }

            // The content-length lookups run off the main thread; the first DASH track is then
            // enqueued on the main thread, where the receivers are kept.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkTrackTotalBytesAndStartDownload(trackList);
                }
            }).start();
        }


        private void checkTrackTotalBytesAndStartDownload(List<String> trackList) {
            // Sums WebApiHelper.getContentLength over all tracks; any result of 0 or less fails
            // the row and nothing is enqueued. Example: tracks of 1,000,000, 2,000,000 and 500,000
            // bytes store movie_byte_total 3,500,000.
            Log.enter(TAG, "checkTrackTotalBytesAndStartDownload", "");
            long totalBytes = 0;
            for(String trackUrl : trackList) {
                int length = WebApiHelper.getContentLength(trackUrl);
                // The row is failed as soon as one track's length cannot be read, before any track
                // is downloaded.
                if (length <= 0) {
                    Log.e(TAG, "checkTrackTotalBytesAndStartDownload: Unable to check length: trackUrl=" + trackUrl
                                    + " setStatus DOWNLOAD_STATUS_FAILED");

                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                    return;
                }
                totalBytes += length;
            }

            Log.d(TAG, "checkTrackTotalBytesAndStartDownload: totalBytes=" + totalBytes);
            ContentValues cv = new ContentValues();
            cv.put("movie_byte_total", totalBytes);
            getContentResolver().update(mPlayerUri, cv, null, null);

            // Handing the list to mHandler moves the enqueue and receiver registration back onto
            // the Handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDownloadDashTrack(trackList);
                }
            });
        }
        /**
         * Start to download track data
         */
        private void startDownloadDashTrack(List<String> trackList) {
            // Downloads tracks one at a time: null fails the row, an empty list completes it with
            // status 3, otherwise the head is removed and enqueued. Example: [a.mp4, b.mp4]
            // enqueues a.mp4 with a receiver holding [b.mp4]; its success enqueues b.mp4, and that
            // success finds the list empty.
            Log.enter(TAG, "startDownloadDashTrack", "");

            if (trackList == null) {
                Log.e(TAG, "trackList should not be null. setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;

            } else if (trackList.isEmpty()) {
                Log.d(TAG, "trackList is empty, completed download");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,3);
                return;
            }

            // Removing the head changes the caller's list; RetryTrackData keeps that same list so
            // retryDownload can put the head back.
            final Uri trackUri = Uri.parse(trackList.remove(0));
            final String trackFileName = trackUri.getLastPathSegment();


            Uri destPathUri = Uri.withAppendedPath(savePathUri, changeTemporaryPath(mVideoId + "/" + trackFileName));

            String mimeType = null;
            final long downloadId = enqueueDownloadRequest(trackUri, destPathUri, mimeType, mAllowedNetworkTypesFlags, "Movie");
            // The receiver copies the remaining list, so it is not affected by other holders of
            // the list.
            DashTrackDownloadReceiver receiver = new DashTrackDownloadReceiver(mRowId, trackUri.toString(), destPathUri.getPath(), trackList) {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    onReceiveDownloadDashTrack(ctx, intent, srcUrl, destUrl, remainingTrackList);
                }
            };
            mDownloadReceiverMap.put(downloadId, receiver);

            if(mRetryData != null) {
                // Points retry handling at this track's id so stale broadcasts from earlier ids
                // are ignored.
                mRetryData = new RetryTrackData(trackList, trackUri.toString(), downloadId);
            }
            startDownloadManagerStatusChecker();

            // Update database, but does not update status
            ContentValues cv = new ContentValues();
            cv.put("movie_download_id", downloadId);

            Log.v(TAG, "start download : " + destPathUri.getPath() + "downloadId:" + downloadId);
            mContentResolver.update(mPlayerUri, cv, null, null);
        }

        private void onReceiveDownloadDashTrack(Context ctx, Intent intent, String srcUrl, String destUrl, List<String> remainingTrackList) {
            // Same gate as onReceiveDownloadMovie; on success the downloaded byte total is updated
            // and the next track enqueued, and the rename of this track runs 100 ms later with
            // trackSize set to the tracks still left.
            Log.enter(TAG, "onReceiveDownloadDashTrack", "srcUrl=" + srcUrl + ", destUrl=" + destUrl);

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mRetryData != null){
                if(mRetryData.isRetrying()){
                    return;
                }else{
                    if(mRetryData.getLastDownloadId() != downloadId) {
                        Log.d(TAG, "Receive downloadid:"+downloadId + " is not equal retryData downloadid:" + mRetryData.getLastDownloadId());
                        return;
                    }

                    mRetryData.setLastDownloadId(-1);
                    mRetryData.setDownloaded(true);
                }
            }
            stopDownloadManagerStatusChecker();
            // A track that reached the handler ends its re-enqueue series, so the next track
            // starts at zero.
            mTrackRequestRetryCount = 0;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor cursor = mDownloadManager.query(query);
            // Taken before startDownloadDashTrack removes the next head from this same list, so it
            // counts the tracks left after this one.
            int trackSize = remainingTrackList.size();
            String localPath = null;
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.e(TAG, "Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");

                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                    return;
                }
                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

                if(status == DownloadManager.STATUS_RUNNING){
                    Log.d(TAG,"DownloadManager (id:"+downloadId + ") status is RUNNING. onReceive Retry");
                    mRetryData.setLastDownloadId(downloadId);
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            onReceiveDownloadDashTrack(ctx, intent, srcUrl, destUrl, remainingTrackList);
                        }
                    }, RUNNING_RETRY_DELAY);
                }else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.d(TAG, "Download was successful");
                    isLastStatusPendingOrPaused = false;
                    localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    localPath = localPath.substring("file://".length(),localPath.length());

                    File file = new File(destUrl);
                    if (file != null) {
                        // Counts both finished .mp4 files and .mp4_tmp files, so the track just
                        // completed is included before it is renamed.
                        long trackTotalBytes = Util.getTotalBytesUnderDir(file.getParentFile(), DASH_TRACK_EXTENSION) + Util.getTotalBytesUnderDir(file.getParentFile(), DASH_TRACK_EXTENSION + TEMPORARY_FILE_PATH);
                        Log.d(TAG, "File existing, total bytes=" + trackTotalBytes);

                        if (trackTotalBytes > 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("movie_byte_downloaded", trackTotalBytes);
                            mContentResolver.update(mPlayerUri, cv, null, null);

                            Log.d(TAG, "Updating downloaded totalBytes=" + trackTotalBytes);
                        }

                        // The next track is enqueued before this one is renamed.
                        startDownloadDashTrack(remainingTrackList);
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    Log.e(TAG, "Download was failed. setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                final String path = localPath;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (path != null && destUrl != null) {
                            // When trackSize is 0 this was the last track, and renameTrack also
                            // deletes leftover .mp4_tmp files.
                            renameTrack(downloadId, path, destUrl, trackSize, DASH_TRACK_EXTENSION);
                        }
                    }
                }, TRACK_RENAME_RETRY_DELAY);
            }

        }


        // =========================================================================================
        // HLS
        // =========================================================================================
        /**
         * Start to download Playlist file
         */
        private void startDownloadHlsPlaylist(String srcUrl) {
            // Downloads the playlist with AsyncDownloadPlaylist on the thread pool rather than
            // DownloadManager, to <save>/<videoid>/media.m3u8_tmp; the row records the URL and
            // media.m3u8. A last segment that is not HLS fails the row.
            Log.enter(TAG, "startHlsDownload", "srcUrl=" + srcUrl);

            if (!Util.isHls(Uri.parse(srcUrl).getLastPathSegment())) {
                Log.e(TAG, "startHlsDownload: srcUrl might not be m3u8. setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;
            }

            String destRelativePath = mVideoId + "/media.m3u8";
            String destRelativeTemporaryPath = changeTemporaryPath(destRelativePath);
            Uri destPathUri = Uri.withAppendedPath(savePathUri, destRelativeTemporaryPath);
            File destDir = new File(destPathUri.getPath()).getParentFile();
            destDir.mkdirs();

            // destUrl here is the listener's temporary path; the result and cookies go to
            // onReceiveDownloadM3u8.
            IDownloadListener downloadListener =  new IDownloadListener(srcUrl, destPathUri.getPath()) {
                @Override
                void onDone(boolean result, String url, List<HttpCookie> cookieList) {
                    onReceiveDownloadM3u8(result, url, destUrl,cookieList);
                }
                @Override
                void onDone(boolean result, List<String> destKeys) {
                    Log.enter(TAG, "onDone", "");
                }
            };
            AsyncDownloadPlaylist task = new AsyncDownloadPlaylist(srcUrl, destPathUri.getPath(),downloadListener);
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            // Update database, but does not update status
            ContentValues cv = new ContentValues();
            cv.put("movie_src_url", srcUrl);
            cv.put("movie_file_name", destRelativePath);

            Log.v(TAG, "start download : " + destPathUri.getPath());
            mContentResolver.update(mPlayerUri, cv, null, null);
        }

        private void onReceiveDownloadM3u8(boolean result, String srcUrl, String destUrlString, List<HttpCookie> cookieList) {
            // A failed fetch, unparsable file or master playlist fails the row. A media playlist
            // is rewritten with absolute key URIs to media.m3u8 and the temporary file deleted;
            // 360 content also gets media_360.m3u8. The duration is stored and the keys are
            // fetched.
            Log.enter(TAG, "onReceiveDownload m3u8", "destUrlString=" + destUrlString);
            if (!result){
                Log.e(TAG, "onReceiveDownload m3u8: download failed. setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;
            }

            File downloadedPlaylistFile = new File(destUrlString);

            HlsPlaylist playlist;
            FileInputStream fis = null;
            HlsPlaylistParser parser = new HlsPlaylistParser();

            try {
                fis = new FileInputStream(downloadedPlaylistFile);
                playlist = parser.parse(Uri.parse(srcUrl), fis);

            } catch (IOException ioe) {
                Log.e(TAG, "onReceiveDownload m3u8: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", ioe);

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);

                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {}
                }
            }

            if( playlist instanceof HlsMasterPlaylist) {
                Log.d(TAG, "onReceiveDownload m3u8: playlist type is not media.");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;
            }

            final HlsMediaPlaylist mediaPlayList = (HlsMediaPlaylist)playlist;

            // Example: ".../v1/media.m3u8_tmp" gives ".../v1/media.m3u8".
            String replacedStringPath = destUrlString.substring(0,destUrlString.length() - TEMPORARY_FILE_PATH.length());
            File replacedFile = new File(replacedStringPath);

            // The temporary copy is still read here, before it is deleted below.
            String replacedPlaylistString = replaceUrlPlaylistData(mediaPlayList, downloadedPlaylistFile, srcUrl);
            saveFile(replacedFile,replacedPlaylistString);

            if (downloadedPlaylistFile.exists()) {
                downloadedPlaylistFile.delete();
            }

            ContentValues cv = new ContentValues();
            String path = null;

            // Panorama parameters in meta mark 360 content, whose row then points to the playlist
            // with local key paths.
            if(meta != null && meta.getPanoramaParams() != null) { // if 360 contents
                String playlistString = generate360PlaylistData(mediaPlayList, replacedFile);
                if(playlistString != null && !playlistString.isEmpty()) {
                    savePlaylistFor360(playlistString, replacedFile.getParent());

                    path = mVideoId + "/media_360.m3u8";
                    cv.put("movie_file_name", path);
                } else {
                    return;
                }
            }

            Log.d(TAG,"duration is " + (mediaPlayList.durationUs/1000000));
            // Microseconds to whole seconds, e.g. 125,500,000 µs is stored as 125.
            cv.put("duration", (mediaPlayList.durationUs / 1000000));
            cv.put("movie_duration_unit", DURATION_UNIT_SECOND);
            mContentResolver.update(mPlayerUri, cv, null, null);

            // The rewritten playlist path is passed on, and onReceiveDownloadAeskey parses it
            // again to list the segments.
            downloadAESKey(mediaPlayList , cookieList ,srcUrl ,replacedStringPath);
        }

        private void onReceiveDownloadAeskey(boolean result, String srcUrl, String destUrl,List<String> list) {
            // After the keys are fetched, parses the rewritten playlist, builds absolute segment
            // URLs and hands them to a background thread that stores the count and starts the
            // first segment; a failed key fetch, parse error or master playlist fails the row.
            Log.enter(TAG, "onReceiveDownloadAeskey", "destUrl=" + destUrl);
            if (!result){
                Log.e(TAG, "onReceiveDownload m3u8: download failed. setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);

                return;
            }
            File downloadedPlaylistFile = new File(destUrl);

            HlsPlaylist playlist;
            FileInputStream fis = null;
            HlsPlaylistParser parser = new HlsPlaylistParser();

            try {
                fis = new FileInputStream(downloadedPlaylistFile);
                playlist = parser.parse(Uri.parse(srcUrl), fis);

            } catch (IOException ioe) {
                Log.e(TAG, "onReceiveDownloadAeskey: Unable to parse m3u8. setStatus DOWNLOAD_STATUS_FAILED", ioe);

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);

                return;
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ignore) {}
                }
            }

            if( playlist instanceof HlsMasterPlaylist) {
                Log.d(TAG, "onReceiveDownloadAeskey m3u8: playlist type is not media.");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);

                return;
            }

            final HlsMediaPlaylist mediaPlayList = (HlsMediaPlaylist)playlist;
            final List<String> trackList = new ArrayList<String>();
            for (HlsMediaPlaylist.Segment segment : mediaPlayList.segments) {
                String contentUriString = segment.url;
                if (Uri.parse(segment.url).isRelative()) {
                    contentUriString = UriUtil.resolve(playlist.baseUri, segment.url);
                }
                Log.d(TAG, "onReceiveDownload m3u8: Adding track: " + contentUriString);
                trackList.add(contentUriString);
            }

            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkTrackTotalFilesAndStartDownload(trackList);
                }
            }).start();
        }

        private void checkTrackTotalFilesAndStartDownload(List<String> trackList) {
            // HLS progress is counted in files: movie_file_total holds the segment count, and
            // movie_file_downloaded is updated as segments finish.
            Log.enter(TAG, "checkTrackTotalBytesAndStartDownload", "");

            long totalFiles = trackList.size();

            Log.d(TAG, "checkTrackTotalBytesAndStartDownload: totalFiles=" + totalFiles);
            ContentValues cv = new ContentValues();
            cv.put("movie_file_total", totalFiles);
            getContentResolver().update(mPlayerUri, cv, null, null);

            // Enqueued on the main thread, where the receivers are kept.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    startDownloadHlsTrack(trackList);
                }
            });
        }

        /**
         * Start to download track data
         */
        private void startDownloadHlsTrack(List<String> trackList) {
            // Same one-at-a-time scheme as startDownloadDashTrack; when the list is empty the
            // sizes of the .ts files are stored as movie_byte_total before status 3.
            Log.enter(TAG, "startDownloadHlsTrack", "");

            if (trackList == null) {
                Log.e(TAG, "trackList should not be null. setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);

                return;

            } else if (trackList.isEmpty()) {
                Log.d(TAG, "trackList is empty, completed download");

                Uri destPathUri = Uri.withAppendedPath(savePathUri, mVideoId);
                File destDir = new File(destPathUri.getPath());
                // Only final .ts files are summed; files still ending in _tmp are not included.
                long trackTotalBytes = Util.getTotalBytesUnderDir(destDir, HLS_TRACK_EXTENSION);
                Log.d(TAG, "File existing, total files=" + trackTotalBytes);

                if (trackTotalBytes > 0) {
                    ContentValues cv = new ContentValues();
                    cv.put("movie_byte_total", trackTotalBytes);
                    mContentResolver.update(mPlayerUri, cv, null, null);

                    Log.d(TAG, "Updating downloaded totalBytes=" + trackTotalBytes);
                }
                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,3);
                return;
            }

            // Head removed from the caller's list, which RetryTrackData shares so retryDownload
            // can put it back.
            final Uri trackUri = Uri.parse(trackList.remove(0));
            final String trackFileName = trackUri.getLastPathSegment();
            Uri destPathUri = Uri.withAppendedPath(savePathUri, changeTemporaryPath(mVideoId + "/" + trackFileName));

            String mimeType = null;
            final long downloadId = enqueueDownloadRequest(trackUri, destPathUri, mimeType, mAllowedNetworkTypesFlags, "Movie");

            HlsTrackDownloadReceiver receiver = new HlsTrackDownloadReceiver(mRowId, trackUri.toString(), destPathUri.getPath(), trackList) {
                @Override
                public void onReceive(Context ctx, Intent intent) {
                    onReceiveDownloadHlsTrack(ctx, intent, srcUrl, destUrl, remainingTrackList);
                }
            };
            mDownloadReceiverMap.put(downloadId, receiver);

            if(mRetryData != null) {
                mRetryData = new RetryTrackData(trackList, trackUri.toString(), downloadId);
            }
            startDownloadManagerStatusChecker();

            // Update database, but does not update status
            ContentValues cv = new ContentValues();
            cv.put("movie_download_id", downloadId);

            Log.v(TAG, "start download : " + destPathUri.getPath());
            mContentResolver.update(mPlayerUri, cv, null, null);
        }

        private void onReceiveDownloadHlsTrack(Context ctx, Intent intent, String srcUrl, String destUrl, List<String> remainingTrackList) {
            // Same gate as the DASH handler; on success this receiver removes its own map entry,
            // updates the finished-file count and starts the next segment unless the final-named
            // file already exists. The rename follows 100 ms later.
            Log.enter(TAG, "onReceiveDownloadHlsTrack", "srcUrl=" + srcUrl + ", destUrl=" + destUrl);

            long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (mRetryData != null){
                if(mRetryData.isRetrying()){
                    return;
                }else{
                    if(mRetryData.getLastDownloadId() != downloadId) {
                        Log.d(TAG, "Receive downloadid:"+downloadId + " is not equal retryData downloadid:" + mRetryData.getLastDownloadId());
                        return;
                    }

                    mRetryData.setLastDownloadId(-1);
                    mRetryData.setDownloaded(true);
                }
            }
            stopDownloadManagerStatusChecker();
            mTrackRequestRetryCount = 0;

            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(downloadId);

            Cursor cursor = mDownloadManager.query(query);
            String localPath = null;
            int trackSize = remainingTrackList.size();
            try {
                if (cursor == null || !cursor.moveToFirst()) {
                    Log.e(TAG, "Unable to find record: downloadId=" + downloadId + " setStatus DOWNLOAD_STATUS_FAILED");

                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);

                    return;
                }

                int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                if(status == DownloadManager.STATUS_RUNNING){
                    Log.d(TAG,"DownloadManager (id:"+downloadId + ") status is RUNNING. onReceive Retry");
                    mRetryData.setLastDownloadId(downloadId);
                    Handler handler=new Handler();
                    handler.postDelayed(new Runnable(){
                        @Override
                        public void run(){
                            onReceiveDownloadHlsTrack(ctx, intent, srcUrl, destUrl, remainingTrackList);
                        }
                    }, RUNNING_RETRY_DELAY);
                }else if (status == DownloadManager.STATUS_SUCCESSFUL) {
                    Log.d(TAG, "Download was successful");
                    isLastStatusPendingOrPaused = false;

                    localPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                    localPath = localPath.substring("file://".length(),localPath.length());

                    File file = new File(localPath);

                    if (file != null) {
                        boolean isStartedNextDownload = false;
                        String fileName = destUrl.substring(0,destUrl.length() - TEMPORARY_FILE_PATH.length());
                        // If this segment's final-named file is already present, the next segment
                        // is not started from this call.
                        if(new File(fileName).exists()){
                            isStartedNextDownload = true;
                        }
                        // mRootReceiver leaves HLS entries in place, so they are removed only
                        // here, after success.
                        mDownloadReceiverMap.remove(downloadId);
                        long trackTotalFiles = Util.getTotalFilesUnderDir(file.getParentFile(), HLS_TRACK_EXTENSION);
                        Log.d(TAG, "File existing, total bytes=" + trackTotalFiles);

                        if (trackTotalFiles > 0) {
                            ContentValues cv = new ContentValues();
                            cv.put("movie_file_downloaded", trackTotalFiles);
                            mContentResolver.update(mPlayerUri, cv, null, null);

                            Log.d(TAG, "Updating downloaded totalBytes=" + trackTotalFiles);
                        }

                        // Only this branch continues the chain; a failed segment leaves the
                        // remaining list unstarted.
                        if(!isStartedNextDownload) {
                            startDownloadHlsTrack(remainingTrackList);
                        }
                    }
                } else if (status == DownloadManager.STATUS_FAILED) {
                    Log.e(TAG, "Download was failed. setStatus DOWNLOAD_STATUS_FAILED");
                    updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }

                final String path = localPath;
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (path != null && destUrl != null) {
                            renameTrack(downloadId, path, destUrl, trackSize, HLS_TRACK_EXTENSION);
                        }
                    }
                }, TRACK_RENAME_RETRY_DELAY);
            }
        }

        private void renameTrack(long downloadId, String localFilePath, String destFilePath, int trackSize, String extension) {
            // Finds the temporary file in the destination's directory whose name matches the
            // destination with an optional numeric suffix and renames it to the final name.
            // Example: dest "/s/v1/seg1.ts_tmp" with ".ts" builds
            // "/s/v1/seg1(|[^0-9][0-9]+)\.ts_tmp", which matches "/s/v1/seg1.ts_tmp" and
            // "/s/v1/seg1-2.ts_tmp"; both are renamed to "/s/v1/seg1.ts".
            Log.d(TAG, "renameTrack: downloadId:" + downloadId + " destFilePath:" + destFilePath + " trackSize:"+trackSize + " extension:"+extension);
            final File localFile = new File(localFilePath);
            final File destFile = new File(destFilePath.substring(0,destFilePath.length() - TEMPORARY_FILE_PATH.length()));

            // After TRACK_RENAME_RETRY_COUNT_MAX failed attempts the whole row is failed.
            if(mTrackRenameRetryCount >= TRACK_RENAME_RETRY_COUNT_MAX){
                Log.e(TAG, "over retry count max:" + TRACK_RENAME_RETRY_COUNT_MAX + " count:" +mTrackRenameRetryCount + "setStatus DOWNLOAD_STATUS_FAILED");

                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                return;

            }else if(localFile == null || !localFile.exists()){
                Log.e(TAG, "not found local path:" + localFilePath);

                mRetryData.setLastDownloadId(downloadId);
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mTrackRenameRetryCount ++;
                        renameTrack(downloadId, localFilePath, destFilePath, trackSize, extension);
                    }
                }, TRACK_RENAME_RETRY_DELAY);
                return;
            }

            String localFileDir = localFilePath.substring(0,localFilePath.lastIndexOf("/"));
            // Keeps the leading "/", so joining it with localFileDir gives a full path.
            String destFileName = destFilePath.substring(destFilePath.lastIndexOf("/"),destFilePath.length());
            String destFileNameForRegex = destFileName.substring(0,destFileName.lastIndexOf(extension));
            // The directory and name are inserted without quoting, so characters in them keep
            // their regex meaning.
            String nameRegex = localFileDir + destFileNameForRegex;
            // Matches the temporary track file, optionally with a numeric suffix added to its name
            String findTmpFileRegex = nameRegex + "(|[^0-9][0-9]+)\\" + extension + TEMPORARY_FILE_PATH;

            File localDirFile= new File(localFileDir);
            int renamedFileCount = 0;
            // Matches of zero length are skipped and count as not found, so the method retries
            // after TRACK_RENAME_RETRY_DELAY until the file holds data. An existing final file is
            // deleted first so the rename can take its name.
            if(localDirFile != null && localDirFile.exists() && localDirFile.isDirectory() && localDirFile.listFiles() != null){
                for(File f: localDirFile.listFiles()){
                    Pattern fileNamePattern = Pattern.compile(findTmpFileRegex);
                    if(fileNamePattern.matcher(f.getPath()).find()){
                        Log.d(TAG,"rename file:" + f.getAbsolutePath() + " size:" + f.length());
                        if(f.length() > 0){
                            if(destFile.exists()){
                                destFile.delete();
                            }
                            renamedFileCount ++;
                            renameFile(f,destFilePath);
                        }
                    }
                }
                Log.d(TAG,"renamedFileCount:"+renamedFileCount);
                // A rename resets the counter; when no tracks remain (or for a single movie, which
                // passes 0), leftover temporary files with this extension are deleted.
                if(renamedFileCount > 0){
                    mTrackRenameRetryCount = 0;
                    if(trackSize <= 0){
                        removeDownloadTrackTmpFile(localFileDir,extension);
                    }
                } else{
                    mRetryData.setLastDownloadId(downloadId);
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mTrackRenameRetryCount ++;
                            renameTrack(downloadId, localFilePath, destFilePath, trackSize, extension);
                        }
                    }, TRACK_RENAME_RETRY_DELAY);
                }
            } else{
                Log.e(TAG, "local Directory not exist. setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
            }
        }

        private void removeDownloadTrackTmpFile(String dirPath ,String extension){
            // Deletes every file in the directory ending with the extension plus _tmp, for example
            // "a.ts_tmp".
            Log.d(TAG,"removeDownloadTrackTmpFile");
            File file = new File(dirPath);
            if(file != null) {
                for (File f : file.listFiles()) {
                    if(f != null && f.exists() && f.getAbsolutePath().endsWith(extension + TEMPORARY_FILE_PATH)){
                        Log.d(TAG,"remove tmp file:"+f.getAbsolutePath());
                        f.delete();
                    }
                }
            }
        }

        // =========================================================================================
        // Common
        // =========================================================================================
        private String changeTemporaryPath(String path) {
            // Appends _tmp; a path with a query loses it first, e.g. "v1.mp4?x=1" becomes
            // "v1.mp4_tmp".
            Uri u = Uri.parse(path);
            if (u.getQuery() == null || u.getQuery().isEmpty()) {
                return path + TEMPORARY_FILE_PATH;
            } else {
                return u.getPath() + TEMPORARY_FILE_PATH;
            }
        }

        private File renameFile(File file, String path) {
            // Strips the suffix by length, without checking that the path ends with it, and
            // returns the target File whether or not renameTo succeeded.
            File newFile = new File(path.substring(0,path.length() - TEMPORARY_FILE_PATH.length()));
            file.renameTo(newFile);

            Log.d(TAG,"renameFile :"+file.getAbsolutePath() + " to " + newFile.getAbsolutePath());
            return newFile;
        }

        private void startDownloadManagerStatusChecker() {
            // Cancels any queued run and schedules one PENDING_TIMEOUT (5 s) ahead, so each new
            // request restarts the timer.
            if (mDownloadManagerStatusChecker != null) {
                mHandler.removeCallbacks(mDownloadManagerStatusChecker);
                mHandler.postDelayed(mDownloadManagerStatusChecker, PENDING_TIMEOUT);
            }
        }

        private void stopDownloadManagerStatusChecker() {
            if (mDownloadManagerStatusChecker != null) {
                mHandler.removeCallbacks(mDownloadManagerStatusChecker);
            }
        }

        private void checkDownloadManagerStatus() {
            // Acts only while the current retry data waits for an id. PENDING or PAUSED triggers a
            // re-enqueue; RUNNING right after one of those counts a contents retry, and at 10 the
            // row fails. Otherwise the check is scheduled again in 5 s; an id DownloadManager no
            // longer knows ends the checks.
            Log.d(TAG, "checkDownloadManagerStatus");

            DownloadManager.Query query = new DownloadManager.Query();
            if (mRetryData != null){
                // Consumed ids (-1) and downloads already marked done need no check.
                if(!mRetryData.isDownloaded() && mRetryData.getLastDownloadId() >= 0) {
                    long downloadId = mRetryData.getLastDownloadId();
                    query.setFilterById(downloadId);

                    Cursor dmCur = null;
                    boolean shouldRetry = false;
                    try {
                        dmCur = mDownloadManager.query(query);
                        if (dmCur == null || !dmCur.moveToFirst()) {
                            return;
                        }
                        final int downloadStatus = dmCur.getInt(dmCur.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        String status = toStatusString(downloadStatus);
                        String url;
                        if(mRetryData instanceof  RetrySingleData) {
                            url = ((RetrySingleData)mRetryData).getSrcUrl();
                        } else {
                            url = ((RetryTrackData)mRetryData).getLastTrack();
                        }
                        Log.d(TAG, "url:" + url + " id:" + downloadId + " status:" + status);
                        // Returning here still runs the finally block below, which closes the
                        // cursor and re-enqueues the download.
                        if(downloadStatus == DownloadManager.STATUS_PENDING || downloadStatus == DownloadManager.STATUS_PAUSED){
                            isLastStatusPendingOrPaused = true;
                            shouldRetry = true;
                            return;
                        }
                        // Counts a pending or paused period that ended, not the time spent in it.
                        if(isLastStatusPendingOrPaused && downloadStatus == DownloadManager.STATUS_RUNNING) {
                            // retry count up
                            mContentsRequestRetryCount++;
                            Log.d(TAG,"contents retry count:"+mContentsRequestRetryCount);
                        }
                        isLastStatusPendingOrPaused = false;

                        // At the limit the row is failed and the checker is not scheduled again.
                        if(mContentsRequestRetryCount < CONTENTS_REQUEST_RETRY_COUNT_MAX){
                            mHandler.postDelayed(mDownloadManagerStatusChecker, PENDING_TIMEOUT);
                        }else{
                            Log.e(TAG, "over retry count max:" + CONTENTS_REQUEST_RETRY_COUNT_MAX + " count:" + mContentsRequestRetryCount + " setStatus DOWNLOAD_STATUS_FAILED");
                            updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                            mContentsRequestRetryCount = 0;
                        }
                    } finally {
                        if (dmCur != null) {
                            dmCur.close();
                        }

                        if(shouldRetry){
                            retryDownload();
                        }
                    }
                }
            }
        }

        private void retryDownload(){
            // Up to TRACK_REQUEST_RETRY_COUNT_MAX times, removes the stalled request and enqueues
            // it again; past that the row fails and the counter resets.
            Log.d(TAG, "retryDownload");
            if(mTrackRequestRetryCount >= TRACK_REQUEST_RETRY_COUNT_MAX){
                Log.e(TAG, "over retry count max:" + TRACK_REQUEST_RETRY_COUNT_MAX + " count:" + mTrackRequestRetryCount + " setStatus DOWNLOAD_STATUS_FAILED");
                updateDatabaseWithStatus(getContentResolver(),mPlayerUri,2);
                mTrackRequestRetryCount = 0;
            }else{
                mTrackRequestRetryCount ++;
                // Only a request that is still awaited is retried.
                if (mRetryData != null && !mRetryData.isDownloaded() && mRetryData.getLastDownloadId() >= 0) {
                    mRetryData.setRetrying(true);
                    // DownloadManager.remove cancels the request and deletes its partial file
                    // before the new request is made.
                    mDownloadManager.remove(mRetryData.getLastDownloadId());
                    if(mRetryData instanceof RetryTrackData){
                        RetryTrackData retryTrackData = (RetryTrackData)mRetryData;
                        Log.d(TAG, "retryUrl:" + retryTrackData.getLastTrack() + " TrackRetryCount:" + mTrackRequestRetryCount + " ContentsRetryCount:" + mContentsRequestRetryCount);
                        final List<String> trackList = retryTrackData.getLastTrackList();
                        if(trackList != null && !trackList.isEmpty()){
                            if(retryTrackData.getLastTrack() != null) {
                                // The stalled track is put back at the head, and
                                // startDownload*Track then takes it off again and enqueues it with
                                // new retry data; this happens only when the stored list is
                                // non-empty.
                                trackList.add(0, retryTrackData.getLastTrack());
                            }
                            // HLS or DASH is chosen by the track URL, via Util.isHlsTrack and
                            // Util.isDashTrack.
                            if (Util.isHlsTrack(retryTrackData.getLastTrack())) {
                                startDownloadHlsTrack(trackList);
                            } else if (Util.isDashTrack(retryTrackData.getLastTrack())) {
                                startDownloadDashTrack(trackList);
                            }
                        }
                    }else if(mRetryData instanceof RetrySingleData){
                        RetrySingleData retryData = (RetrySingleData)mRetryData;
                        Log.d(TAG, "retryUrl:" + retryData.getSrcUrl() + " TrackRetryCount:" + mTrackRequestRetryCount + " ContentsRetryCount:" + mContentsRequestRetryCount);
                        startDownloadSingleMovie(retryData.getSrcUrl());
                    }
                }
            }
        }

        private String toStatusString(int downloadStatus) {
            // Log text for a DownloadManager status; null for other values.
            String status = null;
            switch (downloadStatus) {
                case DownloadManager.STATUS_PENDING:
                    status = "PENDING";
                    break;
                case DownloadManager.STATUS_PAUSED:
                    status = "PAUSED";
                    break;
                case DownloadManager.STATUS_RUNNING:
                    status = "RUNNING";
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    status = "SUCCESSFUL";
                    break;
                case DownloadManager.STATUS_FAILED:
                    status = "FAILED";
                    break;
            }
            return status;
        }

        private class RetryData{
            /**
             * lastDownloadId is the request the task waits for (-1 when consumed), isDownloaded is
             * set when its completion is accepted, and isRetrying is set by retryDownload while
             * the request is replaced; the completion handlers check all three.
             */
            protected long lastDownloadId = -1;
            protected boolean isDownloaded = false;
            protected boolean isRetrying = false;

            public long getLastDownloadId() {
                return lastDownloadId;
            }
            public void setLastDownloadId(long downloadId){
                lastDownloadId = downloadId;
            }
            public  boolean isDownloaded(){
                return isDownloaded;
            }
            public void setDownloaded(boolean isDownloaded){
                this.isDownloaded = isDownloaded;
            }
            public  boolean isRetrying(){
                return isRetrying;
            }
            public void setRetrying(boolean isRetrying){
                this.isRetrying = isRetrying;
            }
        }
        private class RetryTrackData extends RetryData{
            /**
             * Holds the list passed in, not a copy, so retryDownload can insert the failed track
             * back into it.
             */
            private List<String> lastTrackList = new ArrayList<String>();
            private String lastTrack;
            public RetryTrackData(List<String> lastTrackList,String lastTrack,long lastDownloadId){
                this.lastTrackList = lastTrackList;
                this.lastTrack = lastTrack;
                this.lastDownloadId = lastDownloadId;
                isDownloaded = false;
                isRetrying = false;
            }

            public List<String> getLastTrackList(){
                return lastTrackList;
            }
            public String getLastTrack(){
                return lastTrack;
            }
        }


        private class RetrySingleData extends RetryData{
            /**
             * Remembers the single movie URL so retryDownload can enqueue it again.
             */
            private String srcUrl;
            public RetrySingleData(String srcUrl,long lastDownloadId){
                this.srcUrl = srcUrl;
                this.lastDownloadId = lastDownloadId;
                isDownloaded = false;
                isRetrying = false;
            }

            public String getSrcUrl(){
                return srcUrl;
            }
        }

        private void downloadAESKey(HlsMediaPlaylist mediaPlayList , List<HttpCookie> cookieList ,final String srcUrl ,final String destUrl){
            // Collects key URIs that differ from the previous segment's, resolving relative ones
            // against srcUrl; example: keys k1, k1, k2, k1 give [k1, k2, k1]. Then it makes sure a
            // stored key and IV exist and starts AsyncDownloadAESKey, whose completion calls
            // onReceiveDownloadAeskey. Null segments start nothing.
            List<String> trackList = new ArrayList<>();
            String lastUri = "";
            if(mediaPlayList.segments != null) {
                for (HlsMediaPlaylist.Segment segment : mediaPlayList.segments) {
                    if (segment.fullSegmentEncryptionKeyUri != null && !segment.fullSegmentEncryptionKeyUri.equals(lastUri)) {
                        Log.d(TAG, "downloadAESKey : Adding track: " + segment.fullSegmentEncryptionKeyUri);
                         if (Uri.parse(segment.fullSegmentEncryptionKeyUri).isRelative()) {
                             trackList.add(UriUtil.resolveToUri(srcUrl ,segment.fullSegmentEncryptionKeyUri).toString());
                         } else {
                             trackList.add(segment.fullSegmentEncryptionKeyUri);
                         }
                        lastUri = segment.fullSegmentEncryptionKeyUri;
                    }
                }

                IDownloadListener downloadListener =  new IDownloadListener(srcUrl, destUrl) {
                    @Override
                    void onDone(boolean result, List<String> destKeys) {
                        Log.d(TAG,"download key ");
                        onReceiveDownloadAeskey(result, srcUrl, destUrl,destKeys);
                    }

                    @Override
                    void onDone(boolean result, String destPath, List<HttpCookie> cookieList) {
                    }
                };


                 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DownloadService.this.getApplicationContext());
                 String prefEncryptionKey = DownloadService.this.getString(R.string.pref_key_hls_Key_Encryption_Key);
                 String prefEncryptionIv = DownloadService.this.getString(R.string.pref_key_hls_Key_Encryption_IV);
                 // Both values are generated again when either is missing, so the pair stays
                 // consistent.
                 if (pref.getString(prefEncryptionKey,null) == null || pref.getString(prefEncryptionIv,null) == null){
                     Log.d(TAG,"Encrypt key,iv are null. Generate EncryptKey");
                     byte[] encryptKey = EncryptionUtil.generateKey();
                     byte[] encryptIv = EncryptionUtil.generateIv();

                     pref.edit().putString(prefEncryptionKey, Base64.encodeToString(encryptKey, Base64.DEFAULT)).apply();
                     pref.edit().putString(prefEncryptionIv, Base64.encodeToString(encryptIv, Base64.DEFAULT)).apply();
                 }

                 // apply updates the in-memory preferences at once, so these reads see values
                 // written just above.
                 byte[] keyEncrypt = Base64.decode(pref.getString(prefEncryptionKey,null),Base64.DEFAULT);
                 byte[] ivEncrypt = Base64.decode(pref.getString(prefEncryptionIv,null),Base64.DEFAULT);

                // Runs on the thread pool with the key list, destination path, the key/IV pair and
                // the playlist's cookies.
                AsyncDownloadAESKey task = new AsyncDownloadAESKey(trackList, destUrl, keyEncrypt, ivEncrypt, cookieList, downloadListener);
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
    }

    /**
     * Internal class to hold the parameters to start downloading DASH tracks and the remaining URLs
     */
    abstract class DashTrackDownloadReceiver extends DownloadReceiver {
        /**
         * Remaining DASH track URLs after this one; the constructor makes a copy.
         */
        final List<String> remainingTrackList;

        public DashTrackDownloadReceiver(long rowId, List<String> remainingTrackList) {
            this(rowId, null, null, remainingTrackList);
        }

        public DashTrackDownloadReceiver(long rowId, String srcUrl, String destUrl, List<String> remainingTrackList) {
            super(rowId, srcUrl, destUrl);
            // The copy is what onReceiveDownloadDashTrack passes on, so the next
            // startDownloadDashTrack removes its head from this list.
            this.remainingTrackList = new ArrayList<String>(remainingTrackList);
        }
    }

    /**
     * Same as the DASH variant, but mRootReceiver leaves these in mDownloadReceiverMap and
     * onReceiveDownloadHlsTrack removes them.
     */
    abstract class HlsTrackDownloadReceiver extends DownloadReceiver {
        final List<String> remainingTrackList;

        public HlsTrackDownloadReceiver(long rowId, List<String> remainingTrackList) {
            this(rowId, null, null, remainingTrackList);
        }

        public HlsTrackDownloadReceiver(long rowId, String srcUrl, String destUrl, List<String> remainingTrackList) {
            super(rowId, srcUrl, destUrl);
            this.remainingTrackList = new ArrayList<String>(remainingTrackList);
        }
    }

    abstract class DownloadReceiver extends BroadcastReceiver {
        /**
         * rowId links a receiver to its provider row for removeDownloadingItem(s); srcUrl and
         * destUrl, a temporary file path, are read by the anonymous onReceive overrides.
         */
        final long rowId;
        final String srcUrl;
        final String destUrl;

        public DownloadReceiver(long rowId) {
            this(rowId, null, null);
        }

        public DownloadReceiver(long rowId, String srcUrl, String destUrl) {
            this.rowId = rowId;
            this.srcUrl = srcUrl;
            this.destUrl = destUrl;
        }
    }
}
