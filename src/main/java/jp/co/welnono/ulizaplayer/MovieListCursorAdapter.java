package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * Rows of the downloaded-movies list: thumbnail, title, status with the progress, duration and
 * size. In edit mode the rows are checkable.
 */
public class MovieListCursorAdapter extends CursorAdapter {

    private static final int STATUS_PREPARATION = 0;
    private static final int STATUS_LOADING = 1;
    private static final int STATUS_FAILED = 2;
    private static final int STATUS_COMPLETED = 3;

    private boolean mClickable;
    private final LruCache<String, Bitmap> mThumbnailCache = new LruCache<>(30);

    public MovieListCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor, 0);
    }

    /**
     * In edit mode every row is checkable; otherwise only completed movies can be tapped.
     */
    public void setClickable(boolean clickable) {
        mClickable = clickable;
    }

    public void clearThumbnailCache() {
        mThumbnailCache.evictAll();
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(R.layout.movie_list_item, parent, false);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        CheckBox check = (CheckBox) view.findViewById(R.id.movie_check);
        check.setVisibility(mClickable ? View.VISIBLE : View.GONE);
        check.setChecked(((ListView) parent).isItemChecked(position));
        return view;
    }

    @Override
    public boolean isEnabled(int position) {
        Cursor cursor = (Cursor) getItem(position);
        return mClickable || cursor.getInt(cursor.getColumnIndex("download_status")) == STATUS_COMPLETED;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        String title = cursor.getString(cursor.getColumnIndex("title"));
        ((TextView) view.findViewById(R.id.movie_title)).setText(TextUtils.isEmpty(title)
                ? cursor.getString(cursor.getColumnIndex("videoid")) : title);

        ImageView thumbnail = (ImageView) view.findViewById(R.id.movie_thumbnail);
        thumbnail.setImageBitmap(loadThumbnail(cursor.getString(cursor.getColumnIndex("thumbnail_file_name"))));

        int status = cursor.getInt(cursor.getColumnIndex("download_status"));
        long total = cursor.getLong(cursor.getColumnIndex("movie_byte_total"));
        long downloaded = cursor.getLong(cursor.getColumnIndex("movie_byte_downloaded"));
        long fileTotal = cursor.getLong(cursor.getColumnIndex("movie_file_total"));
        long fileDownloaded = cursor.getLong(cursor.getColumnIndex("movie_file_downloaded"));
        ProgressBar progress = (ProgressBar) view.findViewById(R.id.movie_progress);
        TextView statusView = (TextView) view.findViewById(R.id.movie_status);
        switch (status) {
            case STATUS_COMPLETED:
                progress.setVisibility(View.GONE);
                // the size the meta gives, else the bytes on the storage
                long size = cursor.getLong(cursor.getColumnIndex("size"));
                statusView.setText(context.getString(R.string.movie_list_status_completed,
                        formatDuration(cursor.getLong(cursor.getColumnIndex("duration"))),
                        Formatter.formatFileSize(context, size > 0 ? size : total)));
                break;
            case STATUS_FAILED:
                progress.setVisibility(View.GONE);
                statusView.setText(R.string.movie_list_status_failed);
                break;
            case STATUS_LOADING:
                progress.setVisibility(View.VISIBLE);
                // HLS counts segments, the others count bytes.
                int percent = fileTotal > 0 ? (int) (fileDownloaded * 100 / fileTotal)
                        : total > 0 ? (int) (downloaded * 100 / total) : 0;
                progress.setProgress(percent);
                statusView.setText(context.getString(R.string.movie_list_status_loading, percent));
                break;
            case STATUS_PREPARATION:
            default:
                progress.setVisibility(View.GONE);
                statusView.setText(R.string.movie_list_status_preparation);
                break;
        }
    }

    private static String formatDuration(long seconds) {
        return seconds >= 3600
                ? String.format("%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60)
                : String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    private Bitmap loadThumbnail(String fileName) {
        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(AppSettings.getSavePath())) {
            return null;
        }
        String path = new File(AppSettings.getSavePath(), fileName).getPath();
        Bitmap bitmap = mThumbnailCache.get(path);
        if (bitmap == null) {
            bitmap = BitmapFactory.decodeFile(path);
            if (bitmap != null) {
                mThumbnailCache.put(path, bitmap);
            }
        }
        return bitmap;
    }
}
