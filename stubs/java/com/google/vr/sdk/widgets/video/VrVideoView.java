package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.IOException;

/**
 * STAND-IN of the Google VR SDK's 360-degree video widget, a renderer that is not served and not
 * rebuilt: it plays the video's sound and clock with android.media.MediaPlayer and shows a plain
 * panel instead of the 360-degree picture.
 */
public class VrVideoView extends FrameLayout {

    public static class Options {
        public static final int FORMAT_DEFAULT = 1;
        public static final int FORMAT_HLS = 2;
        public static final int TYPE_MONO = 1;
        public static final int TYPE_STEREO_OVER_UNDER = 2;

        public int inputFormat = FORMAT_DEFAULT;
        public int inputType = TYPE_MONO;
    }

    public static class DisplayMode {
        public static final int EMBEDDED = 1;
        public static final int FULLSCREEN_MONO = 2;
        public static final int FULLSCREEN_STEREO = 3;
    }

    private final TextView mPanel;
    private MediaPlayer mMediaPlayer;
    private VrVideoEventListener mListener;
    private int mDisplayMode = DisplayMode.EMBEDDED;

    public VrVideoView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0x26, 0x32, 0x38));
        mPanel = new TextView(context);
        mPanel.setTextColor(Color.WHITE);
        mPanel.setGravity(Gravity.CENTER);
        mPanel.setText("360°");
        addView(mPanel, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onClick();
                }
            }
        });
    }

    public void setEventListener(VrVideoEventListener listener) {
        mListener = listener;
    }

    public void loadVideo(Uri uri, Options options) throws IOException {
        releasePlayer();
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onLoadSuccess();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                if (mListener != null) {
                    mListener.onLoadError("what=" + what + " extra=" + extra);
                }
                return true;
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (mListener != null) {
                    mListener.onCompletion();
                }
            }
        });
        mMediaPlayer.setDataSource(getContext(), uri);
        mMediaPlayer.prepareAsync();
    }

    public void playVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.start();
        }
    }

    public void pauseVideo() {
        if (mMediaPlayer != null) {
            mMediaPlayer.pause();
        }
    }

    public void seekTo(long positionMs) {
        if (mMediaPlayer != null) {
            mMediaPlayer.seekTo((int) positionMs);
        }
    }

    public long getCurrentPosition() {
        return mMediaPlayer == null ? 0 : mMediaPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mMediaPlayer == null ? -1 : mMediaPlayer.getDuration();
    }

    public void setDisplayMode(int displayMode) {
        mDisplayMode = displayMode;
        mPanel.setText(displayMode == DisplayMode.FULLSCREEN_STEREO ? "360° | 360°" : "360°");
    }


    public void setFullscreenButtonEnabled(boolean enabled) {
    }

    public void setStereoModeButtonEnabled(boolean enabled) {
    }

    public void setInfoButtonEnabled(boolean enabled) {
    }

    public void setTransitionViewEnabled(boolean enabled) {
    }

    public void setTouchTrackingEnabled(boolean enabled) {
    }

    public void pauseRendering() {
    }

    public void shutdown() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
