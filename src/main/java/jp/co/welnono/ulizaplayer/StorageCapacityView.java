package jp.co.welnono.ulizaplayer;

import android.content.Context;
import android.os.FileObserver;
import android.os.StatFs;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Shows the free and total space of the storage where the movies are saved, updated while it
 * watches that folder.
 */
public class StorageCapacityView extends TextView {

    private String mStoragePath;
    private FileObserver mObserver;

    public StorageCapacityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setStoragePath(String path) {
        mStoragePath = path;
        update();
    }

    public void startWatching() {
        stopWatching();
        if (TextUtils.isEmpty(mStoragePath)) {
            return;
        }
        mObserver = new FileObserver(mStoragePath, FileObserver.CREATE | FileObserver.DELETE
                | FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO) {
            @Override
            public void onEvent(int event, String path) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        };
        mObserver.startWatching();
        update();
    }

    public void stopWatching() {
        if (mObserver != null) {
            mObserver.stopWatching();
            mObserver = null;
        }
    }

    private void update() {
        if (TextUtils.isEmpty(mStoragePath)) {
            setText(R.string.storage_unavailable);
            return;
        }
        StatFs stat = new StatFs(mStoragePath);
        setText(getContext().getString(R.string.storage_capacity,
                Formatter.formatFileSize(getContext(), stat.getAvailableBytes()),
                Formatter.formatFileSize(getContext(), stat.getTotalBytes())));
    }
}
