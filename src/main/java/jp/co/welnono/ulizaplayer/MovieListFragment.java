/*
 * Lists the movies stored by the player's content provider, newest registration first, through a
 * CursorLoader that feeds MovieListCursorAdapter. The shared flag mIsEditMode decides three
 * things: the list's choice mode, which options menu is inflated and whether adapter rows are
 * clickable. The menu button enters that mode, back or pause leaves it, and the delete action
 * removes the checked rows. While visible rows are still downloading, a Handler task polls
 * DownloadManager once per second and writes the progress back to the provider. Tapping a finished
 * row reads its JSON metadata file and either offers to delete an expired item or starts the
 * player with a VIEW intent; for 360 HLS content it first decrypts the key files into a private
 * directory, which onStart empties again.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.google.android.exoplayer2.source.hls.playlist.HlsMediaPlaylist;
import com.google.android.exoplayer2.source.hls.playlist.HlsPlaylistParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.net.Meta;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.ColorUtil;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * list of movie to playback.
 *
 */
public class MovieListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>,
                                                               BackActionInterface,
                                                               View.OnClickListener {

    /**
     * Bundle key that carries mIsEditMode across recreation; onSaveInstanceState writes it and
     * onCreate reads it back before onActivityCreated uses it.
     */
    private static final String SIS_IS_EDIT_MODE = "mIsEditMode";

    // download progress update
    private static final int DOWNLOAD_PROGRESS_UPDATE_PERIOD = 1000;

    // for debugging
    private static final String TAG = MovieListFragment.class.getSimpleName();

    /**
     * Loader id shared by initLoader, restartLoader and destroyLoader; all three must use the same
     * value to reach the same loader.
     */
    public static final int LOADER_ID = 1;

    /**
     * Obtained in onCreate and used only by onProgressUpdate to look up one download row by its
     * id.
     */
    private DownloadManager mDownloadManager;

    /**
     * Used for the per-row progress writes; the delete paths fetch their own resolver from the
     * activity.
     */
    private ContentResolver mContentResolver;

    /**
     * Created in onActivityCreated with no cursor; onLoadFinished and onLoaderReset swap its
     * cursor.
     */
    private MovieListCursorAdapter mAdapter;

    /**
     * Created in onCreate, so the progress task runs on that thread's looper and can read the
     * ListView directly.
     */
    private Handler mHandler;

    /**
     * When true, the list allows multiple checks, the edit menu with the delete action is shown
     * and the adapter rows are clickable. disableEditMode, discardListSelectionMode and
     * onLoadFinished (on an empty list) reset the relevant parts.
     */
    private boolean mIsEditMode = false;

    // For 360 Playback
    private final String PRIVATE_DIRECTORY_HLS_KEY_FOR_360 = "/Uliza360Keys";

    /**
     * Sentinel expiration value meaning "no expiration set", so isExpirationDate never reports
     * such metadata as expired.
     */
    private final long INVALID_EXPIRATION_TIME = -1;

    // Determine alpha value of button pressed
    private final int DELETE_BUTTON_PRESSED_ALPHA = 127;

    /**
     * Provider URI resolved in onCreate before the loader starts. It is used for the loader query,
     * both delete paths, the videoid lookup and, with a row id appended, the per-row progress
     * update.
     */
    private Uri playerProviderContentUri;

    /*--------------------------------------------------------*/
    /* Timer class                                            */
    /*--------------------------------------------------------*/
    // class for download progress update task
    private ProgressUpdateTask mProgressUpdateTask;
    /**
     * A single instance is posted through mHandler, so removeCallbacks can cancel any pending run
     * before a new post, which keeps at most one poll queued.
     */
    private class ProgressUpdateTask implements Runnable {

        @Override
        public void run() {
            // Rescheduling is decided inside onProgressUpdate, not here.
            onProgressUpdate();
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.enter(TAG, "onCreate", "" + savedInstanceState);
        super.onCreate(savedInstanceState);

        // Restores the mode before onActivityCreated and onCreateOptionsMenu read it, so a
        // rotation keeps edit mode and its menu.
        if(savedInstanceState != null) {
            mIsEditMode = savedInstanceState.getBoolean(SIS_IS_EDIT_MODE, false);
        }

        // Both services come from the attached activity, so this must run after attachment;
        // onProgressUpdate depends on mDownloadManager being set.
        mDownloadManager = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
        mContentResolver = getActivity().getContentResolver();

        mHandler = new Handler();
        mProgressUpdateTask = new ProgressUpdateTask();

        // Must be set before onActivityCreated calls initLoader, because onCreateLoader queries
        // this URI.
        playerProviderContentUri = PlayerContract.getContentUri(this.getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.enter(TAG, "onCreateView", "" + savedInstanceState);
        return inflater.inflate(R.layout.fragment_movie_list, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.enter(TAG, "onActivityCreated", "" + savedInstanceState);
        super.onActivityCreated(savedInstanceState);

        // Choice mode must follow the restored flag, or checked rows could not be kept or made
        // after a rotation in edit mode.
        getListView().setChoiceMode(mIsEditMode ? ListView.CHOICE_MODE_MULTIPLE : ListView.CHOICE_MODE_NONE);

        // The adapter starts with a null cursor; rows appear once onLoadFinished swaps in the
        // query result.
        mAdapter = new MovieListCursorAdapter(getActivity(), null);
        mAdapter.setClickable(mIsEditMode);
        setListAdapter(mAdapter);

        // initLoader reuses an existing loader with this id after a configuration change; onResume
        // restarts it anyway to re-query.
        getLoaderManager().initLoader(LOADER_ID, null, this);

        // Without this the fragment's onCreateOptionsMenu and onPrepareOptionsMenu callbacks are
        // not invoked.
        setHasOptionsMenu(true);

    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Log.enter(TAG, "onCreateOptionsMenu", "");
        super.onCreateOptionsMenu(menu, inflater);
        // Chooses one of two menu resources by mode; each invalidateOptionsMenu after a mode
        // change rebuilds the menu through here.
        if (mIsEditMode) {
            inflater.inflate(R.menu.movie_list_edit, menu);
        } else {
            inflater.inflate(R.menu.movie_list, menu);
        }


    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        Log.enter(TAG, "onPrepareOptionsMenu", "");
        super.onPrepareOptionsMenu(menu);
        // In edit mode the delete action is enabled only while at least one row is checked;
        // onListItemClick invalidates the menu after every tap so this is re-evaluated.
        if (mIsEditMode) {
            MenuItem item = menu.findItem(R.id.action_delete);
            if (item != null) {
                item.setEnabled(getListView().getCheckedItemCount() > 0);
            }
            applyApplicationColorForIcon(item);
        } else {
            // In normal mode the edit item's view is replaced by a new button on each prepare. Its
            // clicks reach onClick, which switches to edit mode.
            MenuItem item = menu.findItem(R.id.action_edit);
            item.setActionView(createDeleteButton());
        }
    }

    /**
     * Builds the action-view button shown in normal mode. Its enabled state is a snapshot of the
     * row count taken when the menu is prepared, so it is refreshed only by the
     * invalidateOptionsMenu calls in onLoadFinished and elsewhere.
     */
    private Button createDeleteButton() {
        Log.enter(TAG, "createDeleteButton");

        int colorText = ColorUtil.getApplicationTextThemeColor(getActivity());

        Button deleteButton = new Button(getContext());
        // If the number of entry is zero, the button is disabled.
        deleteButton.setEnabled(getListView().getCount() > 0);
        deleteButton.setTextColor(colorText);
        deleteButton.setBackgroundColor(Color.TRANSPARENT);
        deleteButton.setText(getString(R.string.action_delete));
        deleteButton.setClickable(true);
        deleteButton.setOnClickListener(this);

        return deleteButton;
    }

    @Override
    public void onResume() {
        Log.enter(TAG, "onResume", "");
        super.onResume();
        //for storage capacity
        StorageCapacityView storageCapacityView = (StorageCapacityView)getView().findViewById(R.id.storage_capacity);
        // Storage usage is watched only between onResume and onPause, and the matching
        // stopWatching call is in onPause.
        storageCapacityView.setStoragePath(AppSettings.getSavePath());
        storageCapacityView.startWatching();
        // Restarting rather than initializing forces a fresh query each time the fragment comes
        // back, so rows changed while it was hidden are shown.
        getLoaderManager().restartLoader(LOADER_ID, null, this);

    }

    @Override
    public void onPause() {
        Log.enter(TAG, "onPause", "");
        super.onPause();

        //for storage capacity
        StorageCapacityView storageCapacityView = (StorageCapacityView)getView().findViewById(R.id.storage_capacity);
        storageCapacityView.stopWatching();

        // Removes any pending poll; onProgressUpdate also checks isResumed in case a run still
        // fires.
        stopProgressUpdateTimer();
        // when closing and another app will be launched, cancel the EditMode
        disableEditMode();
    }

    @Override
    public void onStart() {
        Log.enter(TAG, "onStart", "");
        super.onStart();
        // Remove encryption key files left in private storage
        deleteKeyFileInPrivateStorage();
    }

    @Override
    public void onStop() {
        Log.enter(TAG, "onStop", "");
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        Log.enter(TAG, "onDestroyView", "");
        super.onDestroyView();
        // Destroying the loader releases its cursor, and the adapter's thumbnail cache is dropped
        // along with the views.
        getLoaderManager().destroyLoader(LOADER_ID);

        if (mAdapter != null) {
            mAdapter.clearThumbnailCache();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Log.enter(TAG, "onSaveInstanceState", "");
        super.onSaveInstanceState(outState);
        // Pairs with the restore in onCreate.
        outState.putBoolean(SIS_IS_EDIT_MODE, mIsEditMode);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.enter(TAG, "onOptionsItemSelected", "");
        boolean handled = false;
        int itemId = item.getItemId();
        // After deleting, the menu is rebuilt so the delete action is re-evaluated against the
        // checked count; any other item goes to the superclass.
        if (itemId == R.id.action_delete) {
            deleteSelectedItems();
            getActivity().invalidateOptionsMenu();
            handled = true;
        }  else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onClick(View v) {
        Log.enter(TAG, "onClick");
        // Enter editing mode
        if (!mIsEditMode && getListView().getCount() > 0) {
            mIsEditMode = true;
            getListView().setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            getActivity().invalidateOptionsMenu();
            mAdapter.setClickable(true);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Log.enter(TAG, "onListItemClick", "");
        // In edit mode the ListView toggles the check itself, so only the menu needs refreshing
        // for the delete action's enabled state.
        if (mIsEditMode) {
            getActivity().invalidateOptionsMenu();
        } else {
            // Assume video data already downloaded
            Cursor cursor = (Cursor)getListView().getItemAtPosition(position);
            int statusColIdx = cursor.getColumnIndex("download_status");
            int status = cursor.getInt(statusColIdx);
            // Only rows whose download_status is 3 go on to playback; any other status is logged
            // and the tap is ignored.
            if (status != 3) {
                // Assume video data is already downloaded when a user selects an item
                Log.d(TAG, "Downloading selected content is not completed: status=" + status);
                return;
            }
            String videoId = cursor.getString(cursor.getColumnIndex("videoid"));
            // The playable file is the movie_file_name column resolved under the public save
            // directory.
            String filePath = AppSettings.getSavePath() + "/" + cursor.getString(cursor.getColumnIndex("movie_file_name"));
            String title = null;
            int titleColIdx = cursor.getColumnIndex("title");
            if (titleColIdx > 0) {
                title = cursor.getString(titleColIdx);
            }

            //check expiration time
            Meta meta = createMetadata(AppSettings.getPrivateSavePath(), videoId);

            // An expired item cannot be played: the dialog is keyed by the list row id, and its
            // positive button deletes that row and its download.
            if(isExpirationDate(meta)) {
                // Display delete dialog.
                showDialog(id);
            } else {
                List<Float> playbackrate = getPlaybackRates(meta);
                AppStartParam.PanoramaParam panoramaParam = getPanoramaParams(meta);

                // The builder gathers path, id, title, rates and panorama settings; createUri on
                // the result produces the URI the player intent opens.
                AppStartParam appStartParam = new AppStartParam.Builder()
                        .setAssetPath(filePath)
                        .setWvstreamId(videoId)
                        .setTitle(title)
                        .setPlaybackRates(playbackrate)
                        .setPanoramaParam(panoramaParam)
                        .build();

                // In the case of 360 playback, key save
                if (is360playbackOfHls(appStartParam)) {
                    // Save external key file to private storage
                    saveKeyToPrivateStorage(appStartParam.getAssetPath());
                }

                // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target
                // activity forward rather than stacking a new one.
                Intent intent = new Intent(Intent.ACTION_VIEW, appStartParam.createUri());
                Log.d(TAG, "url is " + appStartParam.createUri().toString());
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getActivity().startActivity(intent);
                Log.d(TAG, "onListItemClick : " + videoId + ", " + filePath);
            }
        }
    }

    /**
     * Remove selected items from list.
     */
    private void deleteSelectedItems() {

        // getCheckedItemIds returns the adapter's stable ids for the checked rows; with none
        // checked the method returns without touching the provider.
        long[] ids = getListView().getCheckedItemIds();
        if (ids == null || ids.length == 0) {
            return;
        }
        // _id=a OR _id=b ...

        StringBuilder sb = new StringBuilder();
        // Builds an OR of equality tests, for example ids {4, 9} become "_id=4 OR _id=9"; the ids
        // are longs, so no quoting or arguments are needed.
        for (int i = 0; i < ids.length; i++) {
            if (i != 0) {
                sb.append(" OR ");
            }
            String id = String.valueOf(ids[i]);
            sb.append("_id").append('=').append(id);
        }
        String selection = sb.toString();
        String[] selectionArgs = null;
        // The rows' videoids are what is passed to WebNotifyService, read before the rows go.
        ArrayList<String> videoIdList = queryVideoIds(selection);

        // delete from play-list
        ContentResolver cr = getActivity().getContentResolver();
        // The same selection removes the provider rows. DownloadService then gets the raw ids, and
        // WebNotifyService gets the video ids collected before the delete.
        cr.delete(playerProviderContentUri, selection, selectionArgs);

        // delete from download list (including delete files)
        DownloadService.removeDownload(getActivity(), ids);

        // update status of download to MW
        WebNotifyService.notifyDelete(getActivity(), videoIdList);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        Log.enter(TAG, "onCreateLoader", "");
        String selection = null;
        String[] selectionArgs = null;

        // Newest registrations come first. The null projection returns every column, which
        // onListItemClick and onProgressUpdate read by name.
        String sortOrder = "register_date DESC";

        return new CursorLoader(
                getActivity(),
                playerProviderContentUri,
                null/*projection*/,
                selection,
                selectionArgs,
                sortOrder);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        Log.enter(TAG, "onLoadFinished", "");
        mAdapter.swapCursor(cursor);

        // An empty or missing result forces the edit flag off and rows unclickable, so the edit
        // state cannot outlive the last row.
        if (cursor == null || cursor.getCount() == 0) {
            mIsEditMode = false;
            mAdapter.setClickable(false);
        } else {
            // If any items are still being downloaded, start progress update timer.
            int downloadStatus;
            int statusColIdx;
            // Scans from the first row and stops at the first row with download_status 1; one such
            // row is enough to start polling, and the poll then keeps itself going.
            cursor.moveToFirst();
            while(!cursor.isAfterLast()) {
                statusColIdx = cursor.getColumnIndex("download_status");
                downloadStatus = cursor.getInt(statusColIdx);

                if (downloadStatus == 1) {
                    startProgressUpdateTimer();
                    break;
                }
                cursor.moveToNext();
            }
        }
        // Rebuilds the menu so the normal-mode button's enabled state follows the new row count.
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        Log.enter(TAG, "onLoaderReset", "");
        mAdapter.swapCursor(null);
    }

    /**
     * Removing before posting keeps a single pending run even when both onLoadFinished and
     * onProgressUpdate schedule the next poll.
     */
    private void startProgressUpdateTimer() {
        Log.enter(TAG, "startProgressUpdateTimer");
        if (mProgressUpdateTask != null) {
            mHandler.removeCallbacks(mProgressUpdateTask);
            mHandler.postDelayed(mProgressUpdateTask, DOWNLOAD_PROGRESS_UPDATE_PERIOD);
        }
    }

    private void stopProgressUpdateTimer() {
        // stop progress update timer
        if (mProgressUpdateTask != null) {
            mHandler.removeCallbacks(mProgressUpdateTask);
        }
    }

    @Override
    public boolean canBack() {
        Log.enter(TAG, "canBack", "");
        // edit mode can be canceled when back button(physical) is pressed
        return mIsEditMode;
    }

    @Override
    public void doBack() {
        Log.enter(TAG, "doBack", "");
        disableEditMode();
    }

    /**
     * The activity may be null when this runs during teardown from onPause, hence the check before
     * invalidating the menu.
     */
    private void disableEditMode() {
        mIsEditMode = false;

        Activity activity = getActivity();
        if (activity != null) {
            activity.invalidateOptionsMenu();
        }

        discardListSelectionMode();
    }

    /**
     * List selection mode turned off and clear check
     */
    private void discardListSelectionMode() {
        // Every row is unchecked before the choice mode is reset, so the next edit session starts
        // with no checked ids.
        final int count = getListView().getCount();
        for(int i = 0; i < count; i++) {
            getListView().setItemChecked(i, false);
        }
        getListView().setChoiceMode(ListView.CHOICE_MODE_NONE);

        mAdapter.setClickable(false);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Update download progress of the visible items.
     */
    private void onProgressUpdate() {

        Log.enter(TAG, "onProgressUpdate", "");

        // A run posted before pausing can still fire; without resumed state the list may be gone,
        // so the poll stops and is not rescheduled.
        if (!isResumed()) {
            Log.enter(TAG, "MovieListFragment is not in resume state", "");
            return;
        }

        ListView lv = getListView();
        if (lv == null) {
            return;
        }
        // Only on-screen rows are polled. For an empty list the first position is 0 and the last
        // is -1, so start > end and nothing is scheduled.
        int start = lv.getFirstVisiblePosition();
        int end = lv.getLastVisiblePosition();
        if (start > end) {
            return;
        }

        // One query and one ContentValues are reused for every row; values is cleared after each
        // provider update so a row never inherits another's columns.
        DownloadManager.Query query = new DownloadManager.Query();
        ContentValues values = new ContentValues();
        Cursor listCur = null;

        boolean shouldUpdateProgress = false;

        for(int i = start; i <= end; i++) {

            listCur = (Cursor)lv.getItemAtPosition(i);
            // Rows with no DownloadManager id are skipped.
            if (listCur.isNull(listCur.getColumnIndex("movie_download_id"))) {
                continue;
            }

            long downloadId = listCur.getLong(listCur.getColumnIndex("movie_download_id"));
            query.setFilterById(downloadId);
            Cursor c = mDownloadManager.query(query);

            try {
                // A continue inside the try still runs the finally block, so the DownloadManager
                // cursor is closed on every path.
                if (c == null) continue;
                if (!c.moveToFirst()) continue;

                long rowId = listCur.getLong(listCur.getColumnIndex("_id"));
                Uri uri = Uri.withAppendedPath(playerProviderContentUri, Long.toString(rowId));

                int movieStatus = listCur.getInt(listCur.getColumnIndex("download_status"));

                // Rows with status 2 or 3 are left alone. Any other status counts as an ongoing
                // download and keeps polling alive, whatever DownloadManager reports.
                switch (movieStatus) {
                    case 2:
                    case 3:{
                        // Do not update progress for these entries.
                        break;
                    }
                    default:{
                        // Assume download is in progress (it can be pending, running, paused...)
                        shouldUpdateProgress = true;

                        String filePath = AppSettings.getSavePath() + "/" + listCur.getString(listCur.getColumnIndex("movie_file_name"));
                        String downloadingFile = null;
                        long bytesCurrentDownloading = 0;
                        long totalBytesUnderDir = 0;

                        // Three file kinds are handled. DASH stores the bytes of the file now
                        // downloading plus the .mp4 byte count Util reports for the movie's
                        // directory. HLS only checks that a local file is reported and writes
                        // nothing. Anything else copies the byte counts straight from
                        // DownloadManager.
                        if (Util.isDash(filePath)) {
                            downloadingFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            bytesCurrentDownloading = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));

                            if ( TextUtils.isEmpty(downloadingFile) ) {
                                Log.d(TAG,"Downloading File is empty");
                                // This break leaves the outer switch and skips the provider
                                // update, but shouldUpdateProgress is already true, so polling
                                // continues.
                                break;
                            }
                            Log.d(TAG, "downloadingFile: " + downloadingFile);
                            Log.d(TAG, "bytesCurrentDownloading: " + bytesCurrentDownloading);
                            // Getting total numbers of bytes that downloaded so far.
                            totalBytesUnderDir = Util.getTotalBytesUnderDir(new File(filePath).getParentFile(), ".mp4",  new File(Uri.parse(downloadingFile).getPath()));
                            Log.d(TAG, "Util.getTotalBytesUnderDir: " + totalBytesUnderDir);
                            // The stored value is the sum, for example 3,000,000 bytes of the
                            // current file plus 20,000,000 reported under the directory gives
                            // 23,000,000.
                            values.put("movie_byte_downloaded",bytesCurrentDownloading + totalBytesUnderDir);
                        } else if(Util.isHls(filePath)) {
                            downloadingFile = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if ( TextUtils.isEmpty(downloadingFile) ) {
                                Log.d(TAG,"Downloading File is empty");
                                break;
                            }
                        } else {
                            values.put("movie_byte_downloaded", c.getLong(c.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));

                            long byteTotal = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                            // DownloadManager reports -1 for the total size until it is known, so
                            // the total is written only once it is positive.
                            if (byteTotal > 0) {
                                values.put("movie_byte_total", byteTotal);
                            }

                            switch (c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS))) {
                                case DownloadManager.STATUS_RUNNING:
                                    // download is in progress
                                    shouldUpdateProgress = true;
                                    break;

                                default:
                                    break;
                            }

                        }

                        // download done or in progress - update only if this one had values changed
                        if (values.keySet().size() > 0) {
                            mContentResolver.update(uri, values, null, null);
                            values.clear();
                        }
                        break;
                    }
                }
            } finally {
                // close download manager cursor
                if (c != null) {
                    c.close();
                }
            }
        }
        // The poll is rescheduled while any visible row is still counted as downloading; otherwise
        // any pending run is cancelled, and the next onLoadFinished can start polling again.
        if (shouldUpdateProgress) {
            // Schedule timer to examine download progress
            startProgressUpdateTimer();

        } else {
            // there are no in-progress download
            if (mProgressUpdateTask != null) {
                mHandler.removeCallbacks(mProgressUpdateTask);
            }
        }

    }

    /**
     * Uses the RemoteEnv default rates when there is no metadata or it has no rates; otherwise the
     * metadata rates pass through AppStartParam's validation.
     */
    private List<Float> getPlaybackRates(Meta meta) {
        if (meta == null || meta.getPlaybackrate() == null) {
            return RemoteEnv.getPlaybackRates();
        } else {
            return AppStartParam.validationCheckForPlaybackrates(meta.getPlaybackrate());
        }
    }

    /**
     * Reads <savePath>/<videoId>.j as JSON, for example id "abc" gives "<savePath>/abc.j". A
     * missing file or any exception while opening or parsing yields null.
     */
    private Meta createMetadata(String savePath,String videoId) {
        File file = null;
        Meta meta = null;

        String filePath = savePath + "/" + videoId + ".j";
        file = new File(filePath);

        if (!file.exists()) {
            Log.d(TAG, "json is not exist");
            return meta;
        }

        try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "UTF-8")) {
            meta = Meta.fromJson(reader);
        } catch (Exception e) {
            Log.e(TAG, "getPlaybackRates error");
            meta = null;
        }

        return meta;
    }

    /**
     * check expiration time.
     * expiration time is unix time.
     * @param metadata play back metadata
     * @return true:expirationDate < unixNowTime
     *         false:Expiration date is not set
     */
    private boolean isExpirationDate(Meta metadata) {
        // Compares the metadata expiration, in Unix seconds, with the current time in seconds. For
        // example, an expiration of 1000 with a current time of 1500 gives true; -1 or null
        // metadata gives false.
        boolean result = false;

        if (metadata != null) {
            long expirationDate = metadata.getExpirationTime();
            long unixNowTime = System.currentTimeMillis() / 1000L;
            Log.d(TAG, "ExpirationDate =" + expirationDate + "  unixNowTime =" + unixNowTime);
            if (expirationDate != INVALID_EXPIRATION_TIME) {
                result = (expirationDate < unixNowTime);
            }
        }
        return result;
    }

    /**
     * get panoramaParams.
     * @param metadata playback metadata
     * @return panoramaParams
     */
    private AppStartParam.PanoramaParam getPanoramaParams(Meta metadata) {

        // A null result makes is360playbackOfHls false, so no key files are prepared.
        if (metadata == null || metadata.getPanoramaParams() == null) {
            return null;
        } else {
            return metadata.getPanoramaParams();
        }
    }

    /**
     * Single-row form of deleteSelectedItems. The videoid is read before the delete, and it is
     * null if the row is already gone.
     */
    private void deleteExpiredItems(long id) {

        // The list row id is used in the selection; the row's videoid is sent to WebNotifyService.
        String selection = "_id=" + id;
        String[] selectionArgs = null;
        ArrayList<String> videoIds = queryVideoIds(selection);
        String videoId = videoIds.isEmpty() ? null : videoIds.get(0);

        // delete from play-list
        ContentResolver cr = getActivity().getContentResolver();
        cr.delete(playerProviderContentUri, selection, selectionArgs);

        // delete from download list (including delete files)
        DownloadService.removeDownload(getActivity(), id);

        // update status of download to MW
        WebNotifyService.notifyDelete(getActivity(), videoId);
    }

    /**
     * The projection has only videoid, so column 0 is that value. The result is an empty list when
     * the query returns null or matches nothing.
     */
    private ArrayList<String> queryVideoIds(String selection) {
        ArrayList<String> videoIds = new ArrayList<String>();
        Cursor c = getActivity().getContentResolver().query(playerProviderContentUri, new String[]{"videoid"}, selection, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                videoIds.add(c.getString(0));
            }
            c.close();
        }
        return videoIds;
    }

    /**
     * Holds the dialog while it is in use; both button listeners reset it to null, and showDialog
     * checks it to avoid stacking dialogs.
     */
    private DialogFragment mErrorDialogFragment = null;

    /**
     * Confirmation dialog whose title and message resource ids travel in the arguments Bundle. The
     * two button listeners are kept only in instance fields set by newInstance.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        private static final String TITLE = "title";
        private static final String MESSAGE = "message";

        private DialogInterface.OnClickListener mPositiveButtonListener = null;
        private DialogInterface.OnClickListener mNegativeButtonListener = null;

        public static ErrorDialogFragment newInstance(int titleId, int messageId, DialogInterface.OnClickListener positiveButtonListener, DialogInterface.OnClickListener negativeButtonListener) {
            ErrorDialogFragment e = new ErrorDialogFragment();
            e.mPositiveButtonListener = positiveButtonListener;
            e.mNegativeButtonListener = negativeButtonListener;

            Bundle b = new Bundle();
            b.putInt(TITLE, titleId);
            b.putInt(MESSAGE, messageId);
            e.setArguments(b);

            return e;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            int titleId = getArguments().getInt(TITLE);
            int messageId = getArguments().getInt(MESSAGE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());

            // A negative id omits that part; showDialog passes -1 as the title, so only the
            // message is shown.
            if (titleId > -1) {
                dialog.setTitle(getString(titleId));
            }
            if (messageId > -1) {
                dialog.setMessage(getString(messageId));
            }

            // Both buttons always use the delete-dialog labels, whichever listeners the caller
            // supplied.
            dialog.setPositiveButton(R.string.movie_delete_dialog_button_positive, mPositiveButtonListener);
            dialog.setNegativeButton(R.string.movie_delete_dialog_button_negative, mNegativeButtonListener);

            return dialog.create();
        }
    }

    private void showDialog(final long id) {

        // A dialog that is already visible is not stacked again by a repeated tap.
        if (mErrorDialogFragment != null && mErrorDialogFragment.isVisible()) {
            Log.w(TAG, "mErrorDialogFragment is visible");
            return;
        }

        // The row id is captured by the positive listener so the right row is deleted when it is
        // pressed.
        mErrorDialogFragment = ErrorDialogFragment.newInstance(-1, R.string.movie_delete_dialog_message, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                deleteExpiredItems(id);
                mErrorDialogFragment = null;
            }
        }, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mErrorDialogFragment = null;
            }
        });

        mErrorDialogFragment.show(getFragmentManager(), "test");


    }

    /**
     * Check whether the content is 360 playback of HLS
     * @param appStartParam start parameters of playback
     * @return - true (asset path is HLS and panorama parameters are set)
     *         - false (empty asset path, no panorama parameters or not HLS)
     */
    private boolean is360playbackOfHls(final AppStartParam appStartParam) {
        // True only when the asset path is non-empty, panorama parameters are present and Util
        // identifies the path as HLS.
        boolean status = true;

        if (appStartParam.getAssetPath() == null || appStartParam.getAssetPath().isEmpty()) {
            status = false;
        } else if (!(appStartParam.getPanoramaParam() != null && Util.isHls(appStartParam.getAssetPath()))) {
            status = false;
        }
        return status;
    }

    /**
     * Get a list of external encryption key file
     * @return - A list of file path
     *         - null (Failed to load external key file)
     */
    private List<String> getExternalKeyUrls(final String contentUrl) {
        // Parses the local playlist with ExoPlayer's HlsPlaylistParser and maps each key URI to a
        // file of the same last path segment beside the playlist. A path is added whenever the key
        // URI differs from the previous segment's, so keys A, A, B give two entries while A, B, A
        // give three. The parse fails with null on IOException.
        List<String> destUrls = new ArrayList<>();
        HlsPlaylistParser parser = new HlsPlaylistParser();
        File destDir = new File(contentUrl).getParentFile();

        HlsMediaPlaylist playlist;

        try {
            playlist = (HlsMediaPlaylist)parser.parse(Uri.parse(contentUrl), new FileInputStream(contentUrl));
        } catch (IOException ex) {
            return null;
        }

        String lastKeyUriString = "";
        for (HlsMediaPlaylist.Segment segment: playlist.segments) {
            // A null segment ends the scan; segments without a key are skipped but do not reset
            // the last key seen.
            if (segment == null) {
                break;
            }
            if (segment.fullSegmentEncryptionKeyUri == null) {
                continue;
            }
            if (!lastKeyUriString.equals(segment.fullSegmentEncryptionKeyUri)) {
                lastKeyUriString = segment.fullSegmentEncryptionKeyUri;
                String fileName = Uri.parse(segment.fullSegmentEncryptionKeyUri).getLastPathSegment();
                File keyFile = new File(destDir, fileName);
                destUrls.add(keyFile.getPath());
            }
        }

        return destUrls;
    }

    /**
     * External save of stream encryption key to private storage
     */
    private void saveKeyToPrivateStorage(String assetPathString) {
        Log.enter(TAG, "saveKeyToPrivateStorage", "");

        if (assetPathString == null || assetPathString.isEmpty()) {
            return;
        }

        List<String> externalKeyUrls = getExternalKeyUrls(assetPathString);
        if (externalKeyUrls == null || externalKeyUrls.isEmpty()) {
            return;
        }

        // The AES key and IV used to decrypt the key files are stored Base64-encoded in the
        // default shared preferences under string-resource keys.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        byte[] key = Base64.decode(sp.getString(getActivity().getString(R.string.pref_key_hls_Key_Encryption_Key), null), Base64.DEFAULT);
        byte[] iv = Base64.decode(sp.getString(getActivity().getString(R.string.pref_key_hls_Key_Encryption_IV), null), Base64.DEFAULT);

        // Loop each external key file
       for (String externalKeyUrlString: externalKeyUrls) {

           // Each key file is read, decrypted with EncryptionUtil and written to the private
           // directory. A load or decrypt failure stops the whole loop, leaving any keys already
           // saved until the next onStart clears them.
           byte[] encryptedKeyData = loadExternalKeyData(externalKeyUrlString);
           if (encryptedKeyData == null) {
               Log.d(TAG, "Encrypted Key load Error ");
               return;
           }
           byte[] keyData = EncryptionUtil.decryptAES(key, iv, encryptedKeyData);
           if (keyData == null) {
               Log.d(TAG, "Encryption Key Error ");
               return;
           }

           // save to private storage
           saveToPrivateStorage(keyData, externalKeyUrlString);
       }
    }

    /**
     * Loading external encryption key file
     * @return - file data (Key loading success)
     *         - null (Invalid key file, Empty key file, Failure of file opening and file reading)
     */
    private byte[] loadExternalKeyData(final String path) {

        byte[] keyData = null;

        File keyFile = new File(path);
        // Missing paths and directories are rejected before reading.
        if (!(keyFile.exists()) || keyFile.isDirectory()) {
            Log.d(TAG, "key file is not available");
            return keyData;
        }

        // FileSize return long type, therefore if the file is smaller than 2G, convert it to int
        final int keyFileSize = (int)keyFile.length();

        // An empty key file counts as unavailable, and null is returned.
        if (0 == keyFileSize) {
            Log.e(TAG, "keyFileSize:" + keyFileSize);
            return keyData;
        }
        // Key data read to buffer
        final byte[] data = new byte[keyFileSize];
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        int nRead;

        try (InputStream input = new FileInputStream(keyFile)) {
            while ((nRead = input.read(data)) != -1) {
                out.write(data, 0, nRead);
            }
            keyData = out.toByteArray();

        } catch (Exception e) {
            Log.d(TAG, "key file is not available");
            keyData = null;
        }
        return keyData;
    }

    /**
     * Save to private storage of encrypted key data
     * @return - true (save successfull)
     *         - false (save failure)
     */
    private boolean saveToPrivateStorage(final byte[] keyDataToSave, final String destUrl) {
        Log.enter(TAG, "saveToPrivateStorage", "");

        boolean result = false;

        // A null key writes nothing and returns false; the file is opened without append, so an
        // existing key of the same name is overwritten.
        if (keyDataToSave != null) {
            // Path determination
            final String saveKeyFilePath = createKeySavePath(destUrl);
            final File saveKeyFile = new File(saveKeyFilePath);
            Log.d(TAG, "path : " + saveKeyFile.getPath());

            // Key data file writing
            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(saveKeyFile, false);
                outputStream.write(keyDataToSave, 0, keyDataToSave.length);
                outputStream.flush();
                Log.d(TAG, "saveKeyDataToLocal: save key to private storage properly");
                result = true;
            } catch (IOException e) {
                Log.d(TAG, "saveKeyDataToLocal: failed to save key to private storage", e);
            } finally {
                // Closing happens in finally so the stream is released whether or not the write
                // succeeded; a close failure is ignored and does not change the result.
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return result;
    }

    /**
     * Path creating for save of stream encryption key
     * @return - completed path of key file saving
     */
    private String createKeySavePath(final String url) {

        // Keeps only the last path segment, for example ".../media/key1.bin" becomes
        // "<private>/Uliza360Keys/key1.bin". The directory is created when missing.
        final Uri parseUrl = Uri.parse(url);
        final String lastSegment = parseUrl.getLastPathSegment();
        String privateSavePath = AppSettings.getPrivateSavePath();
        final File saveFile = new File(privateSavePath + PRIVATE_DIRECTORY_HLS_KEY_FOR_360);
        if (!saveFile.exists()) {
            saveFile.mkdirs();
        }

        return  saveFile.getPath() + File.separator + lastSegment;
    }

    /**
     * Delete stream encryption key file saved in private storage
     * @remark Key being not necessary cleared at the beginning of playback, can be invoked on Activity.onStart etc
     *
     */
    private void deleteKeyFileInPrivateStorage() {
        Log.enter(TAG, "deleteKeyFileInPrivateStorage", "");
        // Called from onStart so decrypted keys from an earlier playback are removed each time the
        // list becomes visible.
        File parentFile = new File(AppSettings.getPrivateSavePath() + PRIVATE_DIRECTORY_HLS_KEY_FOR_360);
        File[] files = parentFile.listFiles();

        // listFiles returns null when the directory does not exist, and then there is nothing to
        // delete.
        if (files == null || files.length == 0 )
        {
            return;
        }

        for (File file:files)
        {
            // Deletes each direct entry of the directory without recursing, and each delete result
            // is ignored.
            file.delete();
        }
    }

    /**
     * Tints the menu icon with the app's text theme color when the item exists.
     */
    private void applyApplicationColorForIcon(MenuItem item) {

        if (item != null) {
            int colorText = ColorUtil.getApplicationTextThemeColor(getActivity());
            Drawable icon = item.getIcon();
            // mutate gives this item its own drawable state, so the color filter does not change
            // other users of the same icon resource.
            icon.mutate().setColorFilter(colorText, PorterDuff.Mode.SRC_IN);
        }
    }
}
