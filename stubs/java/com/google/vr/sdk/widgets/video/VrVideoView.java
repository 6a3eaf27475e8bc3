package com.google.vr.sdk.widgets.video;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.util.MimeTypes;

import java.io.IOException;

/**
 * STAND-IN of the Google VR SDK's 360-degree video widget, a renderer that is not served and not
 * rebuilt: it plays the video's sound and clock with ExoPlayer and shows a plain panel instead of
 * the 360-degree picture.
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
    private SimpleExoPlayer mPlayer;
    private VrVideoEventListener mListener;
    private boolean mLoaded;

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
        mLoaded = false;
        mPlayer = new SimpleExoPlayer.Builder(getContext()).build();
        // onNewFrame is never called, though the VR SDK calls it on each rendered frame.
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (mListener == null) {
                    return;
                }
                if (state == Player.STATE_READY && !mLoaded) {
                    mLoaded = true;
                    mListener.onLoadSuccess();
                } else if (state == Player.STATE_ENDED) {
                    mListener.onCompletion();
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
                if (mListener != null) {
                    mListener.onLoadError(String.valueOf(error.getMessage()));
                }
            }
        });
        // inputType is ignored, where the VR SDK uses it to split stereo frames.
        mPlayer.setMediaItem(new MediaItem.Builder().setUri(uri)
                .setMimeType(options.inputFormat == Options.FORMAT_HLS ? MimeTypes.APPLICATION_M3U8 : null).build());
        mPlayer.prepare();
    }

    public void playVideo() {
        if (mPlayer != null) {
            mPlayer.play();
        }
    }

    public void pauseVideo() {
        if (mPlayer != null) {
            mPlayer.pause();
        }
    }

    public void seekTo(long positionMs) {
        if (mPlayer != null) {
            mPlayer.seekTo(positionMs);
        }
    }

    public long getCurrentPosition() {
        return mPlayer == null ? 0 : mPlayer.getCurrentPosition();
    }

    public long getDuration() {
        return mPlayer == null ? -1 : mPlayer.getDuration();
    }

    /**
     * Only relabels the panel; the VR SDK switches between embedded and fullscreen display.
     */
    public void setDisplayMode(int displayMode) {
        mPanel.setText(displayMode == DisplayMode.FULLSCREEN_STEREO ? "360° | 360°" : "360°");
    }


    /**
     * Empty here; in the VR SDK these setters show or hide the widget's controls and switch touch
     * tracking.
     */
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

    /**
     * Empty here; the VR SDK pauses its renderer with it.
     */
    public void pauseRendering() {
    }

    public void shutdown() {
        releasePlayer();
    }

    private void releasePlayer() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }
}
