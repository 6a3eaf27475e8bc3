package jp.co.welnono.ulizaplayer.media.movieplayer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.Map;

import jp.co.welnono.ulizaplayer.media.IPlayerControlListener;
import jp.co.welnono.ulizaplayer.media.IPlayerStateChangedListener;
import jp.co.welnono.ulizaplayer.media.MoviePlayerInterface;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/**
 * What the players share: the asset, whose state follows the player's, the listeners and the
 * rules of live and DVR streams. Events reach the listeners on the main thread.
 */
public abstract class BaseMoviePlayer implements MoviePlayerInterface {

    protected final Context mContext;
    protected final MoviePlayerAsset mAsset;
    protected final Handler mHandler = new Handler(Looper.getMainLooper());
    protected int mState = STATE_IDLE;
    protected float mPlaybackRate = 1.0f;
    private boolean mSeeking;
    private int mSeekFrom;
    private int mSeekTo;
    private IPlayerStateChangedListener mStateListener;
    private IPlayerControlListener mControlListener;
    private ErrorListener mErrorListener;
    private MetaDataListener mMetaDataListener;
    private ResetPlaybackRateListener mResetPlaybackRateListener;

    protected BaseMoviePlayer(Context context, MoviePlayerAsset asset) {
        mContext = context;
        mAsset = asset;
    }

    /** The asset's path as a URI; a path without a scheme is a file. */
    protected Uri getUri() {
        String path = mAsset.getPath();
        Uri uri = Uri.parse(path);
        return uri.getScheme() == null ? Uri.fromFile(new File(path)) : uri;
    }

    protected void setState(int state) {
        mState = state;
        mAsset.updateStateFromPlayer(this);
    }

    protected void notifyState(int what, Object obj) {
        if (mStateListener != null) {
            mStateListener.onStateChanged(this, new IPlayerStateChangedListener.PlayerStateInfo(what, obj));
        }
    }

    protected void notifyControl(int type, int msec) {
        if (mControlListener != null) {
            mControlListener.onPlayerControlEvent(new IPlayerControlListener.PlayerControlEvent(type, msec));
        }
    }

    protected void notifyError(Exception e) {
        setState(STATE_ERROR);
        if (mErrorListener != null) {
            mErrorListener.onError(this, e);
        }
    }

    protected void notifyMetaData(Map<String, String> metaData, long positionMs) {
        if (mMetaDataListener != null) {
            mMetaDataListener.onUserDefinedMetaData(metaData, positionMs);
        }
    }

    protected void notifyResetPlaybackRate() {
        if (mResetPlaybackRateListener != null) {
            mResetPlaybackRateListener.onResetPlaybackRate();
        }
    }

    @Override
    public MoviePlayerAsset getAsset() {
        return mAsset;
    }

    @Override
    public int getCurrentState() {
        return mState;
    }

    @Override
    public boolean isSeeking() {
        return mSeeking;
    }

    @Override
    public boolean isPlaying() {
        return mState == STATE_PLAYING;
    }

    @Override
    public boolean canPause() {
        return mAsset.isAllowPause();
    }

    /**
     * A seek to the end or past it goes back by the asset's rewind period, so that it doesn't end
     * the playback at once.
     */
    protected int seekTarget(int positionMs) {
        int duration = getDuration();
        if (duration > 0 && positionMs >= duration) {
            return Math.max(0, duration - mAsset.getRewindPeriodIfSeekEnd());
        }
        return Math.max(0, positionMs);
    }

    @Override
    public boolean canSeekBackward() {
        return !isLive() && mAsset.isAllowSeekRewind();
    }

    @Override
    public boolean canSeekForward() {
        return !isLive() && mAsset.isAllowSeekForward();
    }

    /** Inside the window a DVR stream can still be played from. */
    @Override
    public boolean isPlayingWithinLiveWindow() {
        int position = getCurrentPosition();
        return (isLive() || isDVR()) && position >= 0 && position <= getDuration();
    }

    @Override
    public boolean isPlayingWithinDurationToResetPlaybackRate() {
        return isDVR() && getDuration() - getCurrentPosition() < RemoteEnv.THRESHOLD_RESET_PLAYBACKRATE;
    }

    @Override
    public boolean isPlaybackRateAvailable() {
        return !isLive() && !(isDVR() && isPlayingWithinDurationToResetPlaybackRate());
    }

    /** The player started playing: state and listeners. */
    protected void notifyStarted() {
        setState(STATE_PLAYING);
        notifyState(IPlayerStateChangedListener.WHAT_STARTED, null);
        notifyControl(IPlayerControlListener.PlayerControlEvent.START, getCurrentPosition());
    }

    /** The player paused: state and listeners. */
    protected void notifyPaused() {
        setState(STATE_PAUSED);
        notifyState(IPlayerStateChangedListener.WHAT_PAUSED, null);
        notifyControl(IPlayerControlListener.PlayerControlEvent.PAUSE, getCurrentPosition());
    }

    /**
     * A seek begins: the seek-started event goes out with where it goes from and to.
     *
     * @return the position to seek the engine to
     */
    protected int startSeek(int positionMs) {
        mSeekFrom = getCurrentPosition();
        mSeekTo = seekTarget(positionMs);
        mSeeking = true;
        notifyState(IPlayerStateChangedListener.WHAT_SEEK_STARTED,
                new IPlayerStateChangedListener.SeekOperation(mSeekFrom, mSeekTo, false));
        return mSeekTo;
    }

    /** The engine ended a seek that startSeek began. */
    protected void completeSeek() {
        if (mSeeking) {
            mSeeking = false;
            notifyState(IPlayerStateChangedListener.WHAT_SEEK_COMPLETED,
                    new IPlayerStateChangedListener.SeekOperation(mSeekFrom, mSeekTo, true));
        }
    }

    @Override
    public void seekWithOffset(int offsetMs) {
        if (offsetMs == 0) {
            return;
        }
        seekTo(getCurrentPosition() + offsetMs);
    }

    @Override
    public void skip() {
        int position = getCurrentPosition();
        setState(STATE_COMPLETED);
        notifyControl(IPlayerControlListener.PlayerControlEvent.SKIP, position);
    }

    @Override
    public void setPlayerStateListener(IPlayerStateChangedListener listener) {
        mStateListener = listener;
    }

    @Override
    public void setPlayerControlListener(IPlayerControlListener listener) {
        mControlListener = listener;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        mErrorListener = listener;
    }

    @Override
    public void setMetaDataListener(MetaDataListener listener) {
        mMetaDataListener = listener;
    }

    @Override
    public void setResetPlaybackRateListener(ResetPlaybackRateListener listener) {
        mResetPlaybackRateListener = listener;
    }

    /** Keeps the asset's last position when the player goes while it plays or pauses. */
    protected void stopIfPlaying() {
        if (mState == STATE_PLAYING || mState == STATE_PAUSED) {
            mAsset.updateStateFromPlayer(this);
            notifyControl(IPlayerControlListener.PlayerControlEvent.STOP, getCurrentPosition());
        }
    }
}
