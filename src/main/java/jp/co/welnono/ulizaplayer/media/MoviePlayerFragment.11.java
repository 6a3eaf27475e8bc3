package jp.co.welnono.ulizaplayer.media;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import java.net.HttpURLConnection;
import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.ads.companion.CompanionAdSlotInterface;
import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.WeakReferenceHandler;
import jp.co.welnono.ulizaplayer.view.EmbeddedAlertView;
import jp.co.welnono.ulizaplayer.view.MovieControllerView;

public class MoviePlayerFragment extends Fragment implements CompanionAdSlotInterface {
    protected static final String TAG = MoviePlayerFragment.class.getSimpleName();

    private MovieControllerView mMovieControllerView;
    private EmbeddedAlertView mAlertView;

    private MoviePlayerInterface mPlayer;
    private Handler mHandler;

    private MovieThumbnailData mMovieThumbnailData = null;
    private boolean mShouldAutoPlay = true;

    public interface PlayerFragmentCallback {
        /**
         * Called when particular plugin needs to perform something
         * @param params a set of JSON object which needed for plugin function
         */
        void onCallbackEvent(OverlayWebViewJSBuilder params);

        /**
         * Called when media is preparing or ready
         */
        void onPrepare();

        /**
         * Called when completion media occurred
         */
        void onCompletePlayback();
    }

    public interface PlayerFragmentControlInterface {
        boolean isPlayerFullscreenMode();
        void togglePlayerFullscreen(boolean fullscreen);
        void showExternalView(String url);
    }

    public interface OverlayWebViewFragmentControlInterface {
        boolean isOverlayWebViewAvailable();
        boolean getOverlayWebViewVisibility();
        boolean isShowingOverlayWebView();
        void setOverlayWebViewVisibility(boolean show);
    }

    class DefaultMediaKeyDispatcher {
        private static final int TIMEOUT_PENDING_SEEK_MSEC = 10000;

        private static final int LONG_PRESSING = -1;
        private static final int LONG_PRESS_FINISHED = 0;
        private static final int MULTI_TIMES_PRESS = 1;
        private static final int SINGLE_PRESS = 2;

        private boolean isLongPressed = false;

        private PendingSeekRunner mPendingSeekRunner = null;
        private Runnable mPendingSeekRunnerUpdater = null;
        private Runnable mPendingSeekWatchDog = null;

        /*
         * Dispatch key event to MoviePlayer. This customizable
         */
        public boolean dispatchKeyEvent(KeyEvent event) {
            boolean willDispatch = false;
            boolean result = false;

            int keyCode = event.getKeyCode();
            int action = event.getAction();
            int repeatCount = event.getRepeatCount();
            boolean eventLongPress = event.isLongPress();

            for (int i = 0; i < DISPATCH_KEY_EVENT.length; i++) {
                if (DISPATCH_KEY_EVENT[i] == keyCode) {
                    willDispatch = true;
                    break;
                }
            }

            // Message 100000 is handled by handleMessage() as a default key dispatch
            if (willDispatch) {
                // The first ACTION_DOWN sends nothing. A plain press acts on ACTION_UP, and only
                // auto-repeat downs (repeatCount > 0) act while the key is held.
                if (action == KeyEvent.ACTION_DOWN) {
                    if (eventLongPress) {
                        isLongPressed = true;
                    }
                    // Each auto-repeat sends a LONG_PRESSING message at the front of the queue, so
                    // holding a seek key keeps stepping without waiting behind queued messages.
                    if (repeatCount > 0) {
                        Message m = mHandler.obtainMessage(100000, keyCode, LONG_PRESSING);
                        mHandler.sendMessageAtFrontOfQueue(m);
                    }
                    result = true;
                } else if (action == KeyEvent.ACTION_UP) {
                    // After a long press the release sends LONG_PRESS_FINISHED instead of counting
                    // as a tap, so a held key never also fires a single press.
                    if (isLongPressed) {
                        isLongPressed = false;
                        Message m = mHandler.obtainMessage(100000, keyCode, LONG_PRESS_FINISHED);
                        mHandler.sendMessageAtFrontOfQueue(m);
                    } else {
                        // Is multi times press ?
                        if (mHandler.hasMessages(100000)) {
                            mHandler.removeMessages(100000);
                            Message m = mHandler.obtainMessage(100000, keyCode, MULTI_TIMES_PRESS);
                            mHandler.sendMessageAtFrontOfQueue(m);
                        } else {
                            // Single press / Double press
                            Message m = mHandler.obtainMessage(100000, keyCode, SINGLE_PRESS);
                            // The 300 ms delay is the window in which a second release turns this
                            // into MULTI_TIMES_PRESS.
                            mHandler.sendMessageDelayed(m, 300);
                        }
                    }
                    result = true;
                }
            }

            return result;
        }

        public boolean isSeekPending() {
            return (mPendingSeekRunner != null || mPendingSeekRunnerUpdater != null);
        }

        /**
         * Removes the queued callbacks and nulls the fields. Runnables that still run check their
         * field for null and then do nothing.
         */
        public void cancelPendingSeek() {
            if (mPendingSeekRunnerUpdater != null) {
                mHandler.removeCallbacks(mPendingSeekRunnerUpdater);
                mPendingSeekRunnerUpdater = null;
            }
            if (mPendingSeekRunner != null) {
                mHandler.removeCallbacks(mPendingSeekRunner);
                mPendingSeekRunner = null;
            }
            if (mPendingSeekWatchDog != null) {
                mHandler.removeCallbacks(mPendingSeekWatchDog);
                mPendingSeekWatchDog = null;
            }
        }

        public void onHandleKeyEvent(int keyCode, int press) {
            boolean dispatch;
            switch (keyCode) {
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    finishPlaybackImmediately();
                    break;
                case KeyEvent.KEYCODE_MEDIA_REWIND:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }

                        // MULTI_TIMES_PRESS and LONG_PRESS_FINISHED do not seek.
                        if (press == DefaultMediaKeyDispatcher.LONG_PRESSING
                                || press == DefaultMediaKeyDispatcher.SINGLE_PRESS) {
                            // The step is 1% of the duration, e.g. a duration of 600000 gives
                            // -6000. A duration of 0 or less gives a step of 0, which
                            // seekWithOffset rejects, so no seek starts.
                            int step = (mPlayer.getDuration() > 0)? -(int)(mPlayer.getDuration() / 100) : 0;
                            seekWithOffset(step);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    // During an advertisement FF/right only handles skipping and breaks before the
                    // content seek path. A double press skips, and a single press focuses the skip
                    // button.
                    if (isPlayingAdvertisement()) {
                        if (press == MULTI_TIMES_PRESS) {
                            skipCurrentMedia();
                        } else if (press == SINGLE_PRESS) {
                            focusSkipButton();
                        }
                        break;
                    }

                    if (isPlayingContentVideo()) {
                        if (!isMovieControllerVisible()) {
                            showMovieController();
                        }

                        if (press == DefaultMediaKeyDispatcher.LONG_PRESSING
                                || press == DefaultMediaKeyDispatcher.SINGLE_PRESS) {
                            int step = (mPlayer.getDuration() > 0)? (int)(mPlayer.getDuration() / 100) : 0;
                            seekWithOffset(step);
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    if (mAlertView != null && mAlertView.isShowing()) {
                        MoviePlayerFragment.this.mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (mAlertView != null) {
                                    mAlertView.selectPositive();
                                }
                            }
                        });
                    } else if (mPendingSeekRunner != null) {
                        Runnable runner = mPendingSeekRunner;
                        cancelPendingSeek();
                        MoviePlayerFragment.this.mHandler.post(runner);
                    } else if (isPlayingAdvertisement()) {
                        dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                        if (dispatch) {
                            if (isSkipButtonFocused()) {
                                skipCurrentMedia();
                            } else if (isMovieControllerVisible()) {
                                hideMovieController();
                            } else {
                                showMovieController();
                            }
                        }
                    } else {
                        dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                        if (!dispatch) {
                            break;
                        }

                        if (isMovieControllerVisible()) {
                            hideMovieController();
                            // Hiding the controller on content playback brings the overlay web
                            // view back if it is not already shown.
                            if (!isShowingOverlayWebView()) {
                                setOverlayWebViewVisibility(true);
                            }
                        } else {
                            showMovieController();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_UP:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (!dispatch) {
                        break;
                    }

                    if (isOverlayWebViewAvailable()) {
                        if (!isShowingOverlayWebView()) {
                            // Opening the overlay ends any pending seek first, so the watchdog
                            // will not hide the controller behind it.
                            cancelPendingSeek();
                            hideMovieController();
                            setOverlayWebViewVisibility(true);
                        }
                    } else {
                        if (isPlayingContentVideo() && !isMovieControllerVisible()) {
                            showMovieController();
                        }
                    }
                    break;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (!dispatch) {
                        break;
                    }

                    if (isPlayingContentVideo() && !isMovieControllerVisible()) {
                        showMovieController();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (dispatch && mPlayer != null) {
                        if (mPlayer.isPlaying() && mPlayer.canPause()) {
                            mPlayer.pause();
                        } else {
                            mShouldAutoPlay = true;
                            // Live streams, and DVR playback outside the live window, jump to the
                            // live position before starting.
                            if (mPlayer.isLive()
                                    || (mPlayer.isDVR()  && !mPlayer.isPlayingWithinLiveWindow())) {
                                mPlayer.seekToLivePosition(false);
                            }
                            mPlayer.start();
                        }
                    }
                    // Replay is checked even for LONG_PRESSING and when mPlayer is null.
                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (dispatch && mPlayer != null) {
                        mShouldAutoPlay = true;
                        if (mPlayer.isLive()
                                || (mPlayer.isDVR()  && !mPlayer.isPlayingWithinLiveWindow())) {
                            mPlayer.seekToLivePosition(false);
                        }
                        mPlayer.start();
                    }

                    if (isContentVideoCompleted()) {
                        mMovieControllerViewListener.onReplayClicked();
                    }
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    dispatch = (press != DefaultMediaKeyDispatcher.LONG_PRESSING);
                    if (!dispatch || mPlayer == null) {
                        break;
                    }
                    if (mPlayer.canPause()) {
                        mPlayer.pause();
                    }
                    break;
                default:
                    break;
            }
        }


        /**
         * Returns true if the player is in a state where it can be seek
         */
        private boolean canSeekNow() {
            // Seeking is refused while a seek is in progress, while an alert is showing, or when
            // the player is neither playing nor paused.
            return (mPlayer != null && !mPlayer.isSeeking()
                    && (mAlertView == null || !mAlertView.isShowing())
                    && isPlayInPlayingOrPauseState());
        }

        private void seekWithOffset(final int offset) {
            if (!canSeekNow() || offset == 0
                    || (offset < 0 && !mPlayer.canSeekBackward())
                    || (offset > 0 && !mPlayer.canSeekForward())) {
                return;
            }

            showMovieController(-1);

            // Only one updater is queued at a time. Offsets that arrive while it is still queued
            // are dropped, so fast key repeats do not pile up seek steps.
            if (mPendingSeekRunnerUpdater == null) {
                mPendingSeekRunnerUpdater = new Runnable() {
                    @Override
                    public void run() {
                        if (mPendingSeekRunnerUpdater != null) {
                            if (mPendingSeekRunner == null) {
                                mPendingSeekRunner = new PendingSeekRunner();
                            }
                            mPendingSeekRunner.update(offset);
                            mPendingSeekRunnerUpdater = null;
                        }
                    }
                };
                mHandler.post(mPendingSeekRunnerUpdater);
            }
        }

        /**
         * Collects seek steps into one target position. The player only seeks when run() is
         * posted, and the watchdog otherwise discards the target 10 seconds after the last step.
         */
        private class PendingSeekRunner implements Runnable {
            int seekPosition = -1;

            void update(int offset) {
                final MoviePlayerInterface player = mPlayer;
                if (player == null) {
                    mPendingSeekRunner = null;
                    return;
                }

                // -1 marks "no target yet". The first step starts from the current position and
                // later steps add to the target, e.g. position 30000 with step 6000 gives 36000,
                // then 42000.
                if (mPendingSeekRunner.seekPosition == -1) {
                    mPendingSeekRunner.seekPosition = player.getCurrentPosition() + offset;
                } else {
                    mPendingSeekRunner.seekPosition += offset;
                }

                // The target is clamped to [0, duration] before it is shown or used.
                if (seekPosition < 0) {
                    mPendingSeekRunner.seekPosition = 0;
                } else if (seekPosition > player.getDuration()) {
                    mPendingSeekRunner.seekPosition = player.getDuration();
                }

                updateTimeLabel(mPendingSeekRunner.seekPosition, (int) player.getDuration());
                mMovieControllerView.setSeekBarProgress(mPendingSeekRunner.seekPosition, player.getDuration());

                // The fraction 0..1 of the duration selects the thumbnail for the target.
                float position = ((float) mPendingSeekRunner.seekPosition) / player.getDuration();

                if (mMovieThumbnailData != null) {
                    mMovieControllerView.updateThumbnail(mMovieThumbnailData.getBitmap(position), position);
                }

                // Each step restarts the 10 second timeout, so it counts from the last key press.
                postPendingSeekCancelWatchDog();
            }

            @Override
            public void run() {
                // Re-checked at commit time because the player state may have changed since the
                // steps were collected. If the check fails, nothing seeks.
                if (canSeekNow() && seekPosition >= 0) {
                    mPlayer.seekTo(seekPosition);
                    mMovieControllerView.hideThumbnail();
                }
            }

            /**
             * Posts a watchdog which cancels the pending seek and hides the controller
             * after TIMEOUT_PENDING_SEEK_MSEC
             */
            private void postPendingSeekCancelWatchDog() {
                if (mPendingSeekRunner != null) {
                    // Only one watchdog is queued at a time; the earlier one is replaced.
                    if (mPendingSeekWatchDog != null) {
                        mHandler.removeCallbacks(mPendingSeekWatchDog);
                    }

                    mPendingSeekWatchDog = new Runnable() {
                        @Override
                        public void run() {
                            // A null field means the seek was already cancelled, so a late run
                            // does nothing.
                            if (mPendingSeekWatchDog != null) {
                                cancelPendingSeek();
                                hideMovieController();
                            }
                        }
                    };
                    mHandler.postDelayed(mPendingSeekWatchDog, TIMEOUT_PENDING_SEEK_MSEC);
                }
            }
        }
    }

    protected class CallStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            String action = intent.getAction();
            if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                Bundle bundle = intent.getExtras();
                if (bundle == null || !bundle.containsKey(TelephonyManager.EXTRA_STATE)) {
                    Log.d(TAG, "Received ACTION_PHONE_STATE_CHANGED, however state is not provided");
                } else {
                    String callState = bundle.getString(TelephonyManager.EXTRA_STATE);
                    Log.d(TAG, "Received ACTION_PHONE_STATE_CHANGED, callState=" + callState);
                    // Only an incoming ringing call pauses, and only if playing. Nothing here
                    // resumes playback.
                    if (TelephonyManager.EXTRA_STATE_RINGING.equals(callState)
                            && mPlayer != null
                            && mPlayer.isPlaying()) {
                        mPlayer.pause();
                    }
                }
            }
        }
    }

    protected class LocaleChangeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (mPlayer == null) return;

            // Only acts when background functions are allowed and the player is in the background.
            if (allowBackgroundFunc()) {
                if (isInBackground()) {
                    toggleBackgroundController(true);
                }
            }
        }
    }

    protected class TrackingFailedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.enter(TAG, "onReceive", "");

            if (intent == null || TextUtils.isEmpty(intent.getAction())) {
                return;
            }

            if ("jp.co.welnono.ulizaplayer.action.TRACKING_EVNET_SEND_FAILED".equals(intent.getAction())) {
                if (intent != null && intent.hasExtra("request_url")
                        && intent.hasExtra("status_code")) {

                    // Only HTTP 401 is acted on. The 1000 default is not 401, so a value that
                    // cannot be read as an int is ignored.
                    int error = intent.getIntExtra("status_code", 1000);
                    if (error == HttpURLConnection.HTTP_UNAUTHORIZED) {
                        // The background controller is removed and the player released before the
                        // error is shown.
                        if (allowBackgroundFunc()) {
                            toggleBackgroundController(false);
                        }

                        releasePlayer();
                        EmbeddedAlertView.Param alertViewParam = new EmbeddedAlertView.ParamBuilder()
                                .setTitle(getString(R.string.playbackerror_title_fail_playback))
                                .setStatus(12004)
                                .build();

                        performErrorAction(alertViewParam);
                    }
                } else {
                    Log.d(TAG, "missing any data: " + intent.toString());
                }
            }
        }
    }

    /**
     * Keys consumed by dispatchKeyEvent. NEXT and PREVIOUS are consumed but fall to the default
     * branch of onHandleKeyEvent, so they do nothing.
     */
    private static final int DISPATCH_KEY_EVENT[] = {
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD,
            KeyEvent.KEYCODE_MEDIA_REWIND,
            KeyEvent.KEYCODE_DPAD_CENTER,
            KeyEvent.KEYCODE_DPAD_RIGHT,
            KeyEvent.KEYCODE_DPAD_LEFT,
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE,
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE,
            KeyEvent.KEYCODE_MEDIA_STOP,
            KeyEvent.KEYCODE_MEDIA_NEXT,
            KeyEvent.KEYCODE_MEDIA_PREVIOUS
    };

    /**
     * Delivers messages, including the 100000 key messages, to the fragment's handleMessage.
     */
    private static class MyHandler extends WeakReferenceHandler<MoviePlayerFragment> {
        public MyHandler(MoviePlayerFragment ref) {
            super(ref);
        }

        @Override
        protected void handleMessage(Message msg, MoviePlayerFragment ref) {
            ref.handleMessage(msg);
        }
    }

}
