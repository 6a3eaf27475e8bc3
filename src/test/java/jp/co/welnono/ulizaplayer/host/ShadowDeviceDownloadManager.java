/*
 * All state is static and shared by every DownloadManager instance; it is guarded by the class
 * lock and cleared only by reset. enqueue copies the request's private fields by reflection into a
 * Download record, query and openDownloadedFile read those records, and completeQueued changes
 * them. completeQueued takes its list of pending ids under the lock but fetches outside it, so
 * queries do not wait on network reads. Ids keep growing across resets because reset does not
 * touch sNextId.
 */
package jp.co.welnono.ulizaplayer.host;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Pair;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's DownloadManager for tests and the start command: Robolectric's keeps requests but
 * never downloads. Requests wait until completeQueued fetches them into their destination (or a
 * file of its own when there is none) and broadcasts ACTION_DOWNLOAD_COMPLETE, as the device does;
 * an HTTP error fails the download with the status as its reason.
 */
@Implements(DownloadManager.class)
public class ShadowDeviceDownloadManager {

    /**
     * One record per id. Status begins as PENDING, size stays -1 and file stays null until a fetch
     * succeeds.
     */
    private static class Download {
        Uri uri;
        Uri destination;
        List<Pair<String, String>> headers;
        /**
         * reason stays 0 unless the download fails. A failure stores the HTTP status (400 or more)
         * or ERROR_HTTP_DATA_ERROR.
         */
        int status = DownloadManager.STATUS_PENDING;
        int reason;
        long size = -1;
        File file;
    }

    /**
     * Insertion order keeps query rows and completions in enqueue order.
     */
    private static final Map<Long, Download> sDownloads = new LinkedHashMap<>();
    private static long sNextId = 1;

    public static synchronized void reset() {
        sDownloads.clear();
    }

    /**
     * Reads mUri, mDestinationUri and mRequestHeaders from the request by reflection.
     */
    @Implementation
    protected long enqueue(DownloadManager.Request request) {
        Download d = new Download();
        d.uri = ReflectionHelpers.getField(request, "mUri");
        d.destination = ReflectionHelpers.getField(request, "mDestinationUri");
        d.headers = ReflectionHelpers.getField(request, "mRequestHeaders");
        synchronized (ShadowDeviceDownloadManager.class) {
            // The id is stored and incremented under the same lock, so ids are unique; the first
            // enqueue returns 1 and the next returns 2.
            sDownloads.put(sNextId, d);
            return sNextId++;
        }
    }

    @Implementation
    protected int remove(long... ids) {
        // Counts only ids actually removed. Unknown ids add 0, and a repeated id counts once
        // because its second removal finds nothing.
        int count = 0;
        synchronized (ShadowDeviceDownloadManager.class) {
            for (long id : ids) {
                count += sDownloads.remove(id) != null ? 1 : 0;
            }
        }
        return count;
    }

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        // mIds is null when the query filters by no id, and then every download gets a row.
        long[] ids = ReflectionHelpers.getField(query, "mIds");
        MatrixCursor cursor = new MatrixCursor(new String[]{DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
                DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_URI});
        synchronized (ShadowDeviceDownloadManager.class) {
            for (Map.Entry<Long, Download> e : sDownloads.entrySet()) {
                boolean wanted = ids == null;
                for (int i = 0; ids != null && i < ids.length; i++) {
                    // A linear scan of the requested ids marks this entry as wanted if any of them
                    // match.
                    wanted |= ids[i] == e.getKey();
                }
                Download d = e.getValue();
                if (wanted) {
                    // Bytes downloaded equal size only on success and are 0 otherwise. Size is -1
                    // until then, and the local URI is null until a file exists.
                    cursor.addRow(new Object[]{e.getKey(), d.status, d.reason, d.size,
                            d.status == DownloadManager.STATUS_SUCCESSFUL ? d.size : 0,
                            d.file == null ? null : Uri.fromFile(d.file).toString(), d.uri.toString()});
                }
            }
        }
        return cursor;
    }

    @Implementation
    protected ParcelFileDescriptor openDownloadedFile(long id) throws FileNotFoundException {
        Download d;
        synchronized (ShadowDeviceDownloadManager.class) {
            d = sDownloads.get(id);
        }
        // Unknown, pending and failed downloads all have no file and raise FileNotFoundException.
        if (d == null || d.file == null) {
            throw new FileNotFoundException("download " + id);
        }
        return ParcelFileDescriptor.open(d.file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    /**
     * Completes the downloads queued so far and tells the app of each.
     *
     * @return how many were completed
     */
    public static int completeQueued(Context context) {
        // Takes a snapshot of the pending ids under the lock, so the fetches below run without
        // holding it.
        List<Long> pending = new ArrayList<>();
        synchronized (ShadowDeviceDownloadManager.class) {
            for (Map.Entry<Long, Download> e : sDownloads.entrySet()) {
                if (e.getValue().status == DownloadManager.STATUS_PENDING) {
                    pending.add(e.getKey());
                }
            }
        }
        for (long id : pending) {
            Download d;
            synchronized (ShadowDeviceDownloadManager.class) {
                // Looks the id up again, because remove may have dropped it since the snapshot; a
                // removed id is neither fetched nor broadcast.
                d = sDownloads.get(id);
            }
            if (d != null) {
                fetch(context, id, d);
                // Broadcast after every fetch, whether it failed or not; the receiver must query
                // the status.
                context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                        .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            }
        }
        // Counts every id found pending in the snapshot, including any removed before fetching.
        return pending.size();
    }

    private static void fetch(Context context, long id, Download d) {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(d.uri.toString()).openConnection();
            for (Pair<String, String> header : d.headers) {
                con.setRequestProperty(header.first, header.second);
            }
            // An HTTP status of 400 or more fails the download with that status as reason, for
            // example 404; the body is not read and no file is made.
            if (con.getResponseCode() >= 400) {
                d.status = DownloadManager.STATUS_FAILED;
                d.reason = con.getResponseCode();
                return;
            }
            // Uses the request's destination path, or else the cache directory as download-<id>,
            // for example download-3.
            File file = d.destination != null ? new File(d.destination.getPath())
                    : new File(context.getCacheDir(), "download-" + id);
            // Creates any missing parent directories so that a destination in a new directory can
            // be written.
            file.getParentFile().mkdirs();
            long size = 0;
            try (InputStream in = con.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    size += read;
                }
            }
            // These are set only after the copy ends, so an IOException partway leaves file null.
            d.file = file;
            d.size = size;
            d.status = DownloadManager.STATUS_SUCCESSFUL;
        } catch (IOException e) {
            d.status = DownloadManager.STATUS_FAILED;
            d.reason = DownloadManager.ERROR_HTTP_DATA_ERROR;
        }
    }
}
