/*
 * Adapts the VR video widget to the BaseMoviePlayer contract. prepare builds the widget's options
 * from the asset's content type and panorama setting, then starts loading. The widget's event
 * listener then reports PREPARED (after seeking to any start position) or an error, records
 * completion, and turns each tap into the replay or mono callback depending on whether playback
 * has completed. Playback rate, volume, surface and live seeking are no-ops, the video size is
 * null, and the player never counts as live or DVR.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.Context;
import android.graphics.Point;
import android.view.SurfaceHolder;

import com.google.vr.sdk.widgets.video.VrVideoEventListener;
import com.google.vr.sdk.widgets.video.VrVideoView;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.AppStartParam;
import jp.co.welnono.ulizaplayer.media.movieplayer.BaseMoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.media.movieplayer.MediaPlayerErrorException;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Plays a 360-degree HLS or MP4 video in the VR widget, mono or for a cardboard viewer.
 */
public class VRPlayer extends BaseMoviePlayer {

    private static final String TAG = VRPlayer.class.getSimpleName();

    public interface VrPlayerListener {
        /** A tap on the picture. */
        void onClickVrPlayerMono();

        /** A tap once the video has ended. */
        void onClickRePlay();
    }

    private final VrVideoView mView;
    private final VrPlayerListener mListener;

    public VRPlayer(Context context, MoviePlayerAsset asset, VrVideoView view, VrPlayerListener listener) {
        super(context, asset);
        mView = view;
        mListener = listener;
    }

    /** Shows the video for a cardboard viewer, one picture for each eye. */
    public void setCardBoardViewMode() {
        mView.setDisplayMode(VrVideoView.DisplayMode.FULLSCREEN_STEREO);
    }

    @Override
    public void prepare() {
        VrVideoView.Options options = new VrVideoView.Options();
        // Only HLS gets the HLS format; every other content type, MP4 included, uses the default
        // format.
        options.inputFormat = mAsset.getContentType() == MediaType.MediaContentType.HLS
                ? VrVideoView.Options.FORMAT_HLS : VrVideoView.Options.FORMAT_DEFAULT;
        AppStartParam.PanoramaParam panorama = mAsset.getPanoramaParam();
        // With no panorama parameter, or any input type other than stereo_over_under, the video is
        // treated as mono.
        options.inputType = panorama != null && panorama.getInputType() == AppStartParam.PanoramaParam.InputType.stereo_over_under
                ? VrVideoView.Options.TYPE_STEREO_OVER_UNDER : VrVideoView.Options.TYPE_MONO;
        // The listener is attached before loadVideo, so the load result reaches mEventListener.
        mView.setEventListener(mEventListener);
        setState(STATE_PREPARING);
        try {
            mView.loadVideo(getUri(), options);
        } catch (IOException e) {
            // A load that throws at once is reported through notifyError, and the state stays
            // PREPARING.
            Log.d(TAG, "loadVideo failed", e);
            notifyError(e);
        }
    }

    private final VrVideoEventListener mEventListener = new VrVideoEventListener() {
        @Override
        public void onLoadSuccess() {
            // A start position of 0 or less plays from the beginning without a seek.
            if (mAsset.getStartPosition() > 0) {
                mView.seekTo(mAsset.getStartPosition());
            }
            setState(STATE_PREPARED);
            notifyState(IPlayerStateChangedListener.WHAT_PREPARED, null);
        }

        @Override
        public void onLoadError(String errorMessage) {
            // The widget's message is not passed on; only the exception built here reaches the
            // error listener, and the state is left unchanged.
            notifyError(new MediaPlayerErrorException(1, 0));
        }

        @Override
        public void onClick() {
            // After completion a tap asks the host to replay; any other tap goes to
            // onClickVrPlayerMono.
            if (mState == STATE_COMPLETED) {
                mListener.onClickRePlay();
            } else {
                mListener.onClickVrPlayerMono();
            }
        }

        @Override
        public void onCompletion() {
            // The COMPLETION event carries the widget's position at the end of playback.
            int position = getCurrentPosition();
            setState(STATE_COMPLETED);
            notifyControl(IPlayerControlListener.PlayerControlEvent.COMPLETION, position);
        }
    };

    @Override
    public void start() {
        // start does not rewind after completion, and it sends PLAYING right away with the current
        // position.
        mView.playVideo();
        notifyStarted();
        notifyControl(IPlayerControlListener.PlayerControlEvent.PLAYING, getCurrentPosition());
    }

    @Override
    public void pause() {
        mView.pauseVideo();
        notifyPaused();
    }

    @Override
    public void release() {
        stopIfPlaying();
        // Removing the event listener keeps later widget events from changing the state or
        // reaching the host. The state is then set to IDLE directly, not through setState.
        mView.setEventListener(null);
        mView.pauseVideo();
        mState = STATE_IDLE;
    }

    @Override
    public void seekTo(int positionMs) {
        // startSeek returns the position actually sought, which the SEEK event also reports.
        int target = startSeek(positionMs);
        mView.seekTo(target);
        notifyControl(IPlayerControlListener.PlayerControlEvent.SEEK, target);
        // the widget seeks at once
        completeSeek();
    }

    @Override
    public void seekToLivePosition(boolean byUser) {
    }

    /** The widget plays at the normal rate only. */
    @Override
    public boolean isPlaybackRateAvailable() {
        return false;
    }

    @Override
    public void setPlaybackRate(float rate) {
    }

    @Override
    public void setVolume(float left, float right) {
    }

    /** The widget draws on its own. */
    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
    }

    @Override
    public int getCurrentPosition() {
        // The widget's long position is truncated to int milliseconds.
        return (int) mView.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Before PREPARED the duration is -1, the value that also means "unknown" in the
        // ExoPlayer-based player.
        return mState < STATE_PREPARED ? -1 : (int) mView.getDuration();
    }

    @Override
    public Point getVideoSize() {
        return null;
    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isDVR() {
        return false;
    }
}
