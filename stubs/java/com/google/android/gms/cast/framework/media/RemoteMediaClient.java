package com.google.android.gms.cast.framework.media;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * STAND-IN of the Google Cast framework: the media player of the stand-in Chromecast. It keeps the
 * queue it is given and, as the device does, starts a media session playing it, which its
 * listeners hear on the main thread.
 */
public class RemoteMediaClient {

    public interface Listener {
        void onStatusUpdated();

        void onMetadataUpdated();

        void onQueueStatusUpdated();

        void onPreloadStatusUpdated();

        void onSendingRemoteMediaRequest();

        void onAdBreakStatusUpdated();
    }

    private final List<Listener> mListeners = new ArrayList<>();
    private final List<MediaQueueItem> mQueue = new ArrayList<>();
    private MediaStatus mMediaStatus;

    public MediaStatus getMediaStatus() {
        return mMediaStatus;
    }

    public boolean hasMediaSession() {
        return mMediaStatus != null;
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void queueLoad(MediaQueueItem[] items, int startIndex, int repeatMode, JSONObject customData) {
        mQueue.clear();
        mQueue.addAll(Arrays.asList(items));
        for (Listener listener : new ArrayList<>(mListeners)) {
            listener.onSendingRemoteMediaRequest();
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                mMediaStatus = new MediaStatus(MediaStatus.PLAYER_STATE_PLAYING, 1);
                for (Listener listener : new ArrayList<>(mListeners)) {
                    listener.onQueueStatusUpdated();
                    listener.onStatusUpdated();
                }
            }
        });
    }

    /** The queue it was given last. */
    public List<MediaQueueItem> getQueue() {
        return mQueue;
    }
}
