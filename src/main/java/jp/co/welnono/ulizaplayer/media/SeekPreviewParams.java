/*
 * Holds seek-preview thumbnail settings: a URL, thumbnail width and height (default -1), a total
 * count (default 200) and a horizontal count (default 10). Instances come from Builder, whose
 * build() returns null when the URL is empty or the count is zero or less. As a Parcelable it
 * carries the URL, width, height and count; the horizontal count is not written, so a copy read
 * from a Parcel has 10.
 */
package jp.co.welnono.ulizaplayer.media;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.Log;

public class SeekPreviewParams implements Parcelable {

    private static final String TAG = "SeekPreviewParams";

    // constants of default number of thumbnails
    private static final int DEFAULT_THUMBNAIL_COUNT = 200;
    private static final int DEFAULT_THUMBNAIL_COUNT_HORIZONTAL = 10;

    private String mUrl;
    private int mThumbnailWidth = -1;
    private int mThumbnailHeight = -1;
    private int mCount = DEFAULT_THUMBNAIL_COUNT;
    private int mCountHorizontal = DEFAULT_THUMBNAIL_COUNT_HORIZONTAL;

    // Constructor
    public SeekPreviewParams() {
        // nothing to do
    }

    // Constructor is created by Parcel object
    public SeekPreviewParams(Parcel parcel) {
        // Reads in the same order writeToParcel writes; changing one without the other shifts
        // every field.
        mUrl = parcel.readString();
        mThumbnailWidth = parcel.readInt();
        mThumbnailHeight = parcel.readInt();
        mCount = parcel.readInt();
    }

    public String getUrl() {
        return mUrl;
    }

    public int getThumbnailWidth() {
        return mThumbnailWidth;
    }

    public int getThumbnailHeight() {
        return mThumbnailHeight;
    }

    public int getCount() {
        return mCount;
    }

    public int getCountHorizontal() { return mCountHorizontal; }

    /**
     * Returns this or null rather than throwing, so Builder.build() callers must check for null;
     * width and height are not checked, so -1 passes.
     */
    private SeekPreviewParams validate() {
        if (TextUtils.isEmpty(mUrl)) {
            Log.d(TAG, "URL is empty");
            return null;
        }

        if (mCount <= 0) {
            Log.d(TAG, "count is less than or equal to zero");
            return null;
        }

        return this;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUrl);
        dest.writeInt(mThumbnailWidth);
        dest.writeInt(mThumbnailHeight);
        dest.writeInt(mCount);
    }

    public static final Parcelable.Creator<SeekPreviewParams> CREATOR
            = new Parcelable.Creator<SeekPreviewParams>() {
        @Override
        public SeekPreviewParams createFromParcel(Parcel in) {
            return new SeekPreviewParams(in);
        }

        @Override
        public SeekPreviewParams[] newArray(int i) {
            return new SeekPreviewParams[i];
        }
    };

    /**
     * Builder pattern
     */
    public static class Builder {
        /**
         * One instance per Builder: build() returns this same object, so setters called after
         * build() change the params already returned.
         */
        SeekPreviewParams params = new SeekPreviewParams();

        public Builder setUrl(String url) {
            params.mUrl = url;
            return this;
        }

        public Builder setThumbnailWidth(int thumbnailWidth) {
            params.mThumbnailWidth = thumbnailWidth;
            return this;
        }

        public Builder setThumbnailHeight(int thumbnailHeight) {
            params.mThumbnailHeight = thumbnailHeight;
            return this;
        }

        public Builder setCount(int count) {
            params.mCount = count;
            return this;
        }

        public SeekPreviewParams build() {
            return params.validate();
        }
    }
}
