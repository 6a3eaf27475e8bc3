/*
 * An ImageView that shows one companion and reports it to a listener. Clicks are posted to a
 * handler and forwarded as click events. Each draw or visibility change while the view is shown is
 * reported as a draw event, so that event can fire many times. scaleSize fits a width and height
 * into a box while keeping the aspect ratio.
 */
package jp.co.welnono.ulizaplayer.ads.companion;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import jp.co.welnono.ulizaplayer.BuildConfig;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.videoads.Companion;

public class CompanionImageView extends ImageView {

    protected static final String TAG = CompanionImageView.class.getSimpleName();

    public interface CompanionListener {
        /**
         * Called on every draw and visibility change while the view is shown, not only once.
         */
        public void onCompanionDraw(CompanionImageView companionImageView, Companion companion);
        public void onCompanionClicked(CompanionImageView companionImageView, Companion companion);
    }

    private CompanionListener mCompanionListener;

    private Companion mCompanion;

    private View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Log.enter(TAG, "onClick", "");
            // Posting defers the callback to a later turn of the looper of the thread that built
            // the view.
            mHandler.post(new Runnable() {

                @Override
                public void run() {
                    Log.enter(TAG, "run", "");
                    onClickCompanion();
                }
            });
        }
    };
    private Handler mHandler = new Handler();

    public CompanionImageView(Context context) {
        this(context, null);
    }
    public CompanionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(mClickListener);
    }

    public void setCompanionListener(CompanionListener listener) {
        mCompanionListener = listener;
    }

    /**
     * Once a non-null companion is stored, later calls only log a warning and keep the first
     * companion.
     */
    public synchronized void setCompanion(Companion companion) {
        Log.enter(TAG, "setCompanion", "");
        if (mCompanion != null) {
            Log.w(TAG, "Already set Companion: " + companion);
        } else {
            mCompanion = companion;
        }
    }

    private void onClickCompanion() {
        Log.enter(TAG, "onClickCompanion", "");

        if (mCompanionListener != null) {
            // The companion passed may be null if setCompanion was never called.
            mCompanionListener.onCompanionClicked(this, mCompanion);
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        Log.enter(TAG, "onVisibilityChanged", "");
        super.onVisibilityChanged(changedView, visibility);
        // isShown is true only when this view and all its ancestors are visible and it is attached
        // to a window.
        if (isShown() && mCompanionListener != null) {
            mCompanionListener.onCompanionDraw(this, mCompanion);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Log.enter(TAG, "onDraw", "");
        super.onDraw(canvas);
        if (isShown() && mCompanionListener != null) {
            mCompanionListener.onCompanionDraw(this, mCompanion);
        }
    }

    /**
     * Writes only width and height into outParams. Example: 300x250 into a 600x400 box has space
     * ratio 1.5 > 1.2, so height 400 and width 480. Example: 728x90 into the same box has 1.5 <
     * 8.09, so width 600 and height 74, truncated.
     */
    public static void scaleSize(int width, int height, int maxWidthPixel, int maxHeightPixel, ViewGroup.LayoutParams outParams) {
        float availableSpaceRatio = (float)maxWidthPixel / (float)maxHeightPixel;

        float ratio = width / (float)height;

        if(availableSpaceRatio > ratio) {
            outParams.width = (int)((float)maxHeightPixel / (float)height * (float)width);

            outParams.height = maxHeightPixel;
        } else if(availableSpaceRatio < ratio) {
            outParams.width = maxWidthPixel;
            outParams.height = (int)((float)maxWidthPixel / (float)width * (float)height);
        } else {
            // Equal ratios fill the box exactly.
            outParams.width = maxWidthPixel;
            outParams.height = maxHeightPixel;
        }

        if (BuildConfig.DEBUG) {
            Log.d(TAG, "width: " + width);
            Log.d(TAG, "height: " + height);
            Log.d(TAG, "ratio: " + ratio);
            Log.d(TAG, "maxWidthPixel: " + maxWidthPixel);
            Log.d(TAG, "maxHeightPixel: " + maxHeightPixel);
            Log.d(TAG, "availableSpaceRatio: " + availableSpaceRatio);
            Log.d(TAG, "companionImageLayoutParams.width: " + outParams.width);
            Log.d(TAG, "companionImageLayoutParams.height: " + outParams.height);
        }
    }
}
