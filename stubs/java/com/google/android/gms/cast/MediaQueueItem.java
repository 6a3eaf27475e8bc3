package com.google.android.gms.cast;

import org.json.JSONObject;

/**
 * STAND-IN of the Google Cast framework: an item of the queue a Chromecast plays.
 */
public class MediaQueueItem {

    private final MediaInfo mMedia;
    /**
     * Autoplay starts false in this stub, while the Cast framework's queue item builder defaults
     * it to true.
     */
    private boolean mAutoplay;
    private double mStartTime;
    private JSONObject mCustomData;

    private MediaQueueItem(MediaInfo media) {
        mMedia = media;
    }

    public MediaInfo getMedia() {
        return mMedia;
    }

    public boolean getAutoplay() {
        return mAutoplay;
    }

    /** Seconds. */
    public double getStartTime() {
        return mStartTime;
    }

    public JSONObject getCustomData() {
        return mCustomData;
    }

    public static class Builder {
        private final MediaQueueItem mItem;

        public Builder(MediaInfo media) {
            mItem = new MediaQueueItem(media);
        }

        public Builder setAutoplay(boolean autoplay) {
            mItem.mAutoplay = autoplay;
            return this;
        }

        public Builder setStartTime(double startTime) {
            mItem.mStartTime = startTime;
            return this;
        }

        public Builder setCustomData(JSONObject customData) {
            mItem.mCustomData = customData;
            return this;
        }

        public MediaQueueItem build() {
            return mItem;
        }
    }
}
