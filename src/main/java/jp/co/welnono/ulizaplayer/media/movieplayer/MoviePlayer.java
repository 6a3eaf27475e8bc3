/*
 * Wraps an android.media.MediaPlayer in the shared player base. prepare builds the engine, routes
 * its callbacks into the base's state and listener notifications, and starts asynchronous
 * preparation. start, pause, seek and volume calls return at once while there is no engine, and
 * position and duration read as 0 and -1 until the state reaches prepared. Seeks go through
 * startSeek, so that the engine's seek-complete callback can end them with completeSeek. release
 * sends the stop event, frees the engine and sets the state back to idle, so prepare must run
 * again before the next playback.
 */
package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.view.SurfaceHolder;

import java.io.IOException;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Plays an asset with android.media.MediaPlayer, for devices ExoPlayer doesn't run on. Its errors
 * reach the error listener as MediaPlayerErrorException.
 */
public class MoviePlayer extends BaseMoviePlayer {

    private static final String TAG = MoviePlayer.class.getSimpleName();

    /**
     * Null before prepare and after release. The HLS subclass reads it to tell whether a stream is
     * live.
     */
    protected MediaPlayer mMediaPlayer;
    /**
     * Kept so that a holder set before prepare is attached to the engine that prepare creates.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Null until the engine first reports a size. getVideoSize returns it as it is.
     */
    private Point mVideoSize;

    public MoviePlayer(Context context, MoviePlayerAsset asset) {
        super(context, asset);
    }

    @Override
    public void prepare() {
        Log.enter(TAG, "prepare", "path=" + mAsset.getPath());
        // Each call creates a new engine and replaces the reference. The listeners below capture
        // this class, not the engine.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The start position is applied only once the engine is prepared. This seek
                // bypasses startSeek, so when its seek-complete callback arrives, completeSeek
                // finds no seek in progress and sends no events.
                if (mAsset.getStartPosition() > 0) {
                    mp.seekTo(mAsset.getStartPosition());
                }
                // The state is set before the listener is told. A listener that calls getDuration
                // or getCurrentPosition therefore gets real values instead of -1 or 0.
                setState(STATE_PREPARED);
                notifyState(IPlayerStateChangedListener.WHAT_PREPARED, null);
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // The position is read before the state changes, as skip also does, so the
                // completion event carries where playback ended.
                int position = getCurrentPosition();
                setState(STATE_COMPLETED);
                notifyControl(IPlayerControlListener.PlayerControlEvent.COMPLETION, position);
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning true marks the error as handled, so MediaPlayer does not go on to call
                // the completion listener. notifyError also puts the base into its error state.
                notifyError(new MediaPlayerErrorException(what, extra));
                return true;
            }
        });
        mMediaPlayer.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only buffering start and end are forwarded. Every other info code is ignored and
                // reported back as unhandled.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    notifyState(IPlayerStateChangedListener.WHAT_BUFFERING_STARTED, null);
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    notifyState(IPlayerStateChangedListener.WHAT_BUFFERING_COMPLETED, null);
                }
                return false;
            }
        });
        mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                // This ends a seek that seekTo began. A seek that came from the start position or
                // from seekToLivePosition sends no event here, because mSeeking is false for it.
                completeSeek();
            }
        });
        mMediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
            @Override
            public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                // The size is stored before the event is sent, so a listener that calls
                // getVideoSize sees the new size.
                mVideoSize = new Point(width, height);
                notifyState(IPlayerStateChangedListener.WHAT_VIDEO_SIZE_CHANGED, null);
            }
        });
        if (mSurfaceHolder != null) {
            mMediaPlayer.setDisplay(mSurfaceHolder);
        }
        try {
            // getUri turns a path with no scheme into a file URI. The state becomes preparing only
            // after the data source is accepted, and onPrepared follows later from prepareAsync.
            mMediaPlayer.setDataSource(mContext, getUri());
            setState(STATE_PREPARING);
            mMediaPlayer.prepareAsync();
        } catch (IOException | RuntimeException e) {
            Log.d(TAG, "Unable to open " + mAsset.getPath(), e);
            // Open failures, whether an IOException or a runtime exception, become the same
            // exception type that engine errors produce. Listeners therefore handle a single type.
            notifyError(new MediaPlayerErrorException(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO));
        }
    }

    @Override
    public void start() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.start();
        // Each start sends two control events: START from notifyStarted, then PLAYING, both
        // carrying the current position.
        notifyStarted();
        notifyControl(IPlayerControlListener.PlayerControlEvent.PLAYING, getCurrentPosition());
    }

    @Override
    public void pause() {
        if (mMediaPlayer == null) {
            return;
        }
        mMediaPlayer.pause();
        notifyPaused();
    }

    @Override
    public void release() {
        if (mMediaPlayer != null) {
            // This must run before the engine is released, because stopIfPlaying reads the
            // position from it.
            stopIfPlaying();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        // The field is assigned directly rather than through setState, so the asset is not updated
        // with the idle state.
        mState = STATE_IDLE;
    }

    @Override
    public void seekTo(int positionMs) {
        if (mMediaPlayer == null) {
            return;
        }
        // startSeek clamps the target. For example, with a duration of 60000, a request for 65000
        // and a rewind period of 3000, the target is 57000; a negative request becomes 0. The SEEK
        // event carries the clamped value.
        int target = startSeek(positionMs);
        mMediaPlayer.seekTo(target);
        notifyControl(IPlayerControlListener.PlayerControlEvent.SEEK, target);
    }

    @Override
    public void seekToLivePosition(boolean byUser) {
        if (mMediaPlayer != null && getDuration() > 0) {
            // Jumps to the duration. When no duration is known (-1 before prepare, or 0 or less
            // for a live HLS stream), nothing happens. No seek events are sent, and byUser is not
            // used.
            mMediaPlayer.seekTo(getDuration());
        }
    }

    @Override
    public void setPlaybackRate(float rate) {
        mPlaybackRate = rate;
        // Before API 23 or before preparation the rate is only stored. PlaybackParams exists only
        // from API 23 on.
        if (mMediaPlayer != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mState >= STATE_PREPARED) {
            boolean playing = mMediaPlayer.isPlaying();
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(rate));
            if (!playing) {
                // setting a speed starts MediaPlayer
                mMediaPlayer.pause();
            }
        }
    }

    @Override
    public void setVolume(float left, float right) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(left, right);
        }
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mMediaPlayer != null) {
            mMediaPlayer.setDisplay(holder);
        }
    }

    @Override
    public int getCurrentPosition() {
        // MediaPlayer is queried only from the prepared state on. Earlier calls return 0.
        return mMediaPlayer == null || mState < STATE_PREPARED ? 0 : mMediaPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // Before preparation this returns -1. That makes seekTarget skip its end-of-stream rule
        // and seekToLivePosition do nothing.
        return mMediaPlayer == null || mState < STATE_PREPARED ? -1 : mMediaPlayer.getDuration();
    }

    @Override
    public Point getVideoSize() {
        return mVideoSize;
    }

    @Override
    public boolean isLive() {
        // This player never reports live, so seeking depends only on the asset's flags.
        // HlsMoviePlayer overrides this.
        return false;
    }

    @Override
    public boolean isDVR() {
        // Never DVR, so the DVR playback-rate and live-window rules of the base never apply to
        // this class.
        return false;
    }
}
