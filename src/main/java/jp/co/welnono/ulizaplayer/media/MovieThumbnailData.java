package jp.co.welnono.ulizaplayer.media;

import android.graphics.Bitmap;

/**
 * The seek-preview sprite: count tiles, countHorizontal to a row, in time order.
 */
public class MovieThumbnailData {

    public static class Rect {
        public int width;
        public int height;
    }

    private Bitmap mBitmap;
    private final int mCount;
    private final int mCountHorizontal;

    public MovieThumbnailData(Bitmap bitmap, SeekPreviewParams params) {
        mBitmap = bitmap;
        mCount = Math.max(1, params.getCount());
        mCountHorizontal = Math.max(1, Math.min(params.getCountHorizontal(), mCount));
    }

    /**
     * The tile for a position given as a fraction of the duration, 0 to 1; null once released.
     */
    public Bitmap getBitmap(float fraction) {
        if (mBitmap == null) {
            return null;
        }
        int index = (int) (Math.max(0f, Math.min(1f, fraction)) * mCount);
        index = Math.min(index, mCount - 1);
        int rows = (mCount + mCountHorizontal - 1) / mCountHorizontal;
        int width = mBitmap.getWidth() / mCountHorizontal;
        int height = mBitmap.getHeight() / rows;
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(mBitmap, (index % mCountHorizontal) * width,
                (index / mCountHorizontal) * height, width, height);
    }

    public void release() {
        if (mBitmap != null) {
            mBitmap.recycle();
            mBitmap = null;
        }
    }
}
