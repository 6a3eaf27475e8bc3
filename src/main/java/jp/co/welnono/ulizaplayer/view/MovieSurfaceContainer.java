/*
 * Sizes every child to the video's aspect ratio within the space the container is given, and
 * centres it there. setVideoSize stores the video dimensions and requests a new layout. onMeasure
 * then works out one child size from those dimensions, and onLayout centres each child at that
 * size. Until both video dimensions are positive, children fill the whole space.
 */
package jp.co.welnono.ulizaplayer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Holds the video surface and fits it, centred, to the video's aspect ratio within the space it is
 * given. Until the video size is known the surface fills it.
 */
public class MovieSurfaceContainer extends FrameLayout {

    /**
     * Public and zero until setVideoSize is called. While either dimension is not positive,
     * onMeasure skips the fitting.
     */
    public int mVideoWidth;
    public int mVideoHeight;

    public MovieSurfaceContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setVideoSize(int width, int height) {
        mVideoWidth = width;
        mVideoHeight = height;
        // Without this, the new ratio would only be used at the next layout pass that something
        // else triggers.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size is taken whatever the spec's mode, so the container always claims all the space
        // offered. A size of zero skips the fitting and gives the children zero.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        int childWidth = width;
        int childHeight = height;
        if (mVideoWidth > 0 && mVideoHeight > 0 && width > 0 && height > 0) {
            // Compares the two aspect ratios by cross-multiplying instead of dividing, and uses
            // long so that large sizes cannot overflow. For example, a 1920x1080 video in a
            // 1000x1000 container is wider, so childHeight = 1000*1080/1920 = 562. Equal ratios
            // take the else branch, which leaves the width exact.
            if ((long) mVideoWidth * height > (long) mVideoHeight * width) {
                childHeight = (int) ((long) width * mVideoHeight / mVideoWidth);
            } else {
                childWidth = (int) ((long) height * mVideoWidth / mVideoHeight);
            }
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            int childWidth = getChildAt(i).getMeasuredWidth();
            int childHeight = getChildAt(i).getMeasuredHeight();
            // Offsets are relative to the container. An odd leftover pixel goes to the far side:
            // (1000-563)/2 = 218 above and 219 below.
            int x = (right - left - childWidth) / 2;
            int y = (bottom - top - childHeight) / 2;
            getChildAt(i).layout(x, y, x + childWidth, y + childHeight);
        }
    }
}
