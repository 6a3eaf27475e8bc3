/*
 * prepare builds a new SimpleExoPlayer from several parts: an HTTP data source that follows
 * cross-protocol redirects (with a custom user agent when RemoteEnv enables it), a media source
 * factory with the optional DRM session manager, the surface held so far, the asset URI with an
 * HLS or DASH MIME type, the start position and the stored rate. mListener then maps ExoPlayer's
 * playback states to this class's states and events. mRateChecker polls while a DVR stream plays
 * faster than normal. The control methods return or do nothing until prepare has run and after
 * release, except setPlaybackRate and setSurfaceHolder, which store their value for the next
 * prepare.
 */
package jp.co.welnono.ulizaplayer.media.exoplayer;

import android.content.Context;
import android.graphics.Point;
import android.view.SurfaceHolder;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.video.VideoSize;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.movieplayer.BaseMoviePlayer;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.ulizaplayer.mediadrm.DrmSessionManager2;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Plays HLS, DASH (with the DRM session it is given) and progressive MP4 with ExoPlayer, live and
 * DVR streams included. The HLS user-defined metadata (ID3 TXXX frames) goes to the metadata
 * listener by description, such as "suvt".
 */
public class MoviePlayerBasedExoPlayer extends BaseMoviePlayer {

    private static final String TAG = MoviePlayerBasedExoPlayer.class.getSimpleName();
    /**
     * mRateChecker checks again after this many milliseconds while the rate stays above normal.
     */
    private static final int RATE_CHECK_INTERVAL_MS = 1000;

    private final DrmSessionManager2 mDrmSessionManager;
    private SimpleExoPlayer mPlayer;
    /**
     * This field is kept so that a surface given before prepare is attached when the player is
     * built.
     */
    private SurfaceHolder mSurfaceHolder;
    private Point mVideoSize;
    /**
     * Set at the first READY, so that only that READY reports PREPARED and later ones only end
     * buffering.
     */
    private boolean mPrepared;
    /**
     * True between BUFFERING_STARTED and BUFFERING_COMPLETED, so each is sent once per stall.
     */
    private boolean mBuffering;

    public MoviePlayerBasedExoPlayer(Context context, MoviePlayerAsset asset) {
        this(context, asset, null);
    }

    public MoviePlayerBasedExoPlayer(Context context, MoviePlayerAsset asset, DrmSessionManager2 drmSessionManager) {
        super(context, asset);
        mDrmSessionManager = drmSessionManager;
    }

    @Override
    public void prepare() {
        Log.enter(TAG, "prepare", "path=" + mAsset.getPath());
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory().setAllowCrossProtocolRedirects(true);
        if (RemoteEnv.isCustomUserAgentEnabled()) {
            http.setUserAgent(jp.co.welnono.ulizaplayer.Util.makeUserAgent(null));
        }
        DefaultMediaSourceFactory sources = new DefaultMediaSourceFactory(new DefaultDataSourceFactory(mContext, http));
        if (mDrmSessionManager != null) {
            sources.setDrmSessionManager(mDrmSessionManager);
        }
        mPlayer = new SimpleExoPlayer.Builder(mContext).setMediaSourceFactory(sources).build();
        // the subtitles read the position from their own thread
        mPlayer.setThrowsWhenUsingWrongThread(false);
        mPlayer.addListener(mListener);
        if (mSurfaceHolder != null) {
            mPlayer.setVideoSurfaceHolder(mSurfaceHolder);
        }
        MediaItem.Builder item = new MediaItem.Builder().setUri(getUri());
        if (mAsset.getContentType() == MediaType.MediaContentType.HLS) {
            item.setMimeType(MimeTypes.APPLICATION_M3U8);
        } else if (mAsset.getContentType() == MediaType.MediaContentType.DASH) {
            item.setMimeType(MimeTypes.APPLICATION_MPD);
        }
        // A negative start position is clamped to 0, so playback starts at the beginning.
        mPlayer.setMediaItem(item.build(), Math.max(0, mAsset.getStartPosition()));
        // A rate set before prepare takes effect here.
        mPlayer.setPlaybackParameters(new PlaybackParameters(mPlaybackRate));
        setState(STATE_PREPARING);
        mPlayer.prepare();
    }

    private final Player.Listener mListener = new Player.Listener() {
        @Override
        public void onPlaybackStateChanged(int state) {
            // The first READY reports PREPARED, and later ones end a stall if one was reported.
            // completeSeek runs on every READY, so a seek counts as finished once the player is
            // ready again.
            if (state == Player.STATE_READY) {
                if (!mPrepared) {
                    mPrepared = true;
                    setState(STATE_PREPARED);
                    notifyState(IPlayerStateChangedListener.WHAT_PREPARED, null);
                } else if (mBuffering) {
                    mBuffering = false;
                    notifyState(IPlayerStateChangedListener.WHAT_BUFFERING_COMPLETED, null);
                }
                completeSeek();
            } else if (state == Player.STATE_BUFFERING && mPrepared && !mBuffering) {
                mBuffering = true;
                notifyState(IPlayerStateChangedListener.WHAT_BUFFERING_STARTED, null);
            } else if (state == Player.STATE_ENDED && mState != STATE_COMPLETED) {
                int position = getCurrentPosition();
                setState(STATE_COMPLETED);
                notifyControl(IPlayerControlListener.PlayerControlEvent.COMPLETION, position);
            }
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            // Only the change to playing is reported here; a pause is reported by pause itself
            // through notifyPaused.
            if (isPlaying) {
                notifyControl(IPlayerControlListener.PlayerControlEvent.PLAYING, getCurrentPosition());
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            Log.d(TAG, "onPlayerError", error);
            notifyError(error);
        }

        @Override
        public void onVideoSizeChanged(VideoSize videoSize) {
            mVideoSize = new Point(videoSize.width, videoSize.height);
            notifyState(IPlayerStateChangedListener.WHAT_VIDEO_SIZE_CHANGED, null);
        }

        @Override
        public void onMetadata(Metadata metadata) {
            // Each ID3 text frame with a description becomes one entry keyed by that description.
            // A later frame with the same description overwrites an earlier one, and an event with
            // no such frame is not passed on.
            Map<String, String> values = new HashMap<>();
            for (int i = 0; i < metadata.length(); i++) {
                Metadata.Entry entry = metadata.get(i);
                if (entry instanceof TextInformationFrame && ((TextInformationFrame) entry).description != null) {
                    values.put(((TextInformationFrame) entry).description, ((TextInformationFrame) entry).value);
                }
            }
            if (!values.isEmpty()) {
                notifyMetaData(values, getCurrentPosition());
            }
        }

        @Override
        public void onCues(List<com.google.android.exoplayer2.text.Cue> cues) {
        }
    };

    /** A DVR stream played faster than normal goes back to the normal rate near the live edge. */
    private final Runnable mRateChecker = new Runnable() {
        @Override
        public void run() {
            // Polling ends once the player is released or the rate is back at 1.0 or below.
            if (mPlayer == null || mPlaybackRate <= 1.0f) {
                return;
            }
            // Near the live edge the rate drops to 1.0 and the listener is told, which also ends
            // polling, since the rate is no longer above 1.0. Otherwise the check repeats after
            // RATE_CHECK_INTERVAL_MS; at rate 2.0, for example, it repeats each second until the
            // edge is near.
            if (isPlayingWithinDurationToResetPlaybackRate()) {
                setPlaybackRate(1.0f);
                notifyResetPlaybackRate();
            } else {
                mHandler.postDelayed(this, RATE_CHECK_INTERVAL_MS);
            }
        }
    };

    @Override
    public void start() {
        if (mPlayer == null) {
            return;
        }
        // Starting after completion rewinds to 0 first, so start replays the asset.
        if (mState == STATE_COMPLETED) {
            mPlayer.seekTo(0);
        }
        notifyStarted();
        mPlayer.play();
        if (isDVR()) {
            // Removing the pending run first keeps a single checker going when start is called
            // more than once.
            mHandler.removeCallbacks(mRateChecker);
            mHandler.post(mRateChecker);
        }
    }

    @Override
    public void pause() {
        if (mPlayer == null) {
            return;
        }
        mPlayer.pause();
        notifyPaused();
    }

    @Override
    public void release() {
        // The checker is removed even when no player exists, so no poll runs after release.
        mHandler.removeCallbacks(mRateChecker);
        if (mPlayer != null) {
            stopIfPlaying();
            mPlayer.removeListener(mListener);
            mPlayer.release();
            mPlayer = null;
        }
        mState = STATE_IDLE;
    }

    @Override
    public void seekTo(int positionMs) {
        if (mPlayer == null) {
            return;
        }
        int target = startSeek(positionMs);
        // completeSeek is not called here; it runs when the listener next sees READY.
        mPlayer.seekTo(target);
        notifyControl(IPlayerControlListener.PlayerControlEvent.SEEK, target);
    }

    @Override
    public void seekToLivePosition(boolean byUser) {
        if (mPlayer != null) {
            // For a live window the default position is the live edge.
            mPlayer.seekToDefaultPosition();
        }
    }

    @Override
    public void setPlaybackRate(float rate) {
        mPlaybackRate = rate;
        if (mPlayer != null) {
            mPlayer.setPlaybackParameters(new PlaybackParameters(rate));
        }
    }

    @Override
    public void setVolume(float left, float right) {
        if (mPlayer != null) {
            // ExoPlayer takes a single volume, so the louder channel wins; for example, 0.3 and
            // 0.8 give 0.8.
            mPlayer.setVolume(Math.max(left, right));
        }
    }

    @Override
    public void setSurfaceHolder(SurfaceHolder holder) {
        mSurfaceHolder = holder;
        if (mPlayer != null) {
            if (holder == null) {
                mPlayer.clearVideoSurface();
            } else {
                mPlayer.setVideoSurfaceHolder(holder);
            }
        }
    }

    @Override
    public int getCurrentPosition() {
        // This returns 0 before prepare and after release.
        return mPlayer == null ? 0 : (int) mPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        // C.TIME_UNSET, which ExoPlayer returns while the duration is unknown, maps to -1, as does
        // having no player.
        if (mPlayer == null || mPlayer.getDuration() == C.TIME_UNSET) {
            return -1;
        }
        return (int) mPlayer.getDuration();
    }

    @Override
    public Point getVideoSize() {
        // This is null until the first onVideoSizeChanged arrives.
        return mVideoSize;
    }

    @Override
    public boolean isLive() {
        // A live window that cannot be sought counts as live and a seekable one as DVR, so at most
        // one of isLive and isDVR is true.
        return mPlayer != null && mPlayer.isCurrentWindowLive() && !mPlayer.isCurrentWindowSeekable();
    }

    @Override
    public boolean isDVR() {
        return mPlayer != null && mPlayer.isCurrentWindowLive() && mPlayer.isCurrentWindowSeekable();
    }
}
