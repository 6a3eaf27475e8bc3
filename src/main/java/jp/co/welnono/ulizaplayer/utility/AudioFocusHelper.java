/*
 * Wraps the platform audio focus for music playback and turns its changes, and the
 * headphones-unplugged broadcast, into calls on one listener. requestAudioFocus asks for focus and
 * starts listening for unplugging; releaseAudioFocus gives both up. Either may be called
 * repeatedly, since a flag guards the receiver. hasAudioFocus reflects the last grant or change,
 * not a fresh query.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Holds the audio focus for playback and tells what happens to it, and when the headphones are
 * unplugged.
 */
public class AudioFocusHelper {

    public interface LocalAudioStateChangeListener {
        void onObtainAudioFocus();

        void onLossAudioFocusTransientCanDuck();

        void onLossAudioFocusTransient();

        void onLossAudioFocus();

        /** The audio becomes noisy: the headphones were unplugged. */
        void onUnpluggedAudioHardware();
    }

    private final Context mContext;
    private final AudioManager mAudioManager;
    private LocalAudioStateChangeListener mListener;
    private boolean mHasAudioFocus;
    private boolean mReceiverRegistered;

    public AudioFocusHelper(Context context) {
        // The application context registers the receiver, so the receiver is not tied to any one
        // activity.
        mContext = context.getApplicationContext();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    private final AudioManager.OnAudioFocusChangeListener mFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Only a gain counts as holding focus; every loss, even a duckable one, clears the
            // flag.
            mHasAudioFocus = focusChange == AudioManager.AUDIOFOCUS_GAIN;
            // Read once into a local, so the listener cannot become null between the check and the
            // call.
            LocalAudioStateChangeListener listener = mListener;
            if (listener == null) {
                return;
            }
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    listener.onObtainAudioFocus();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    listener.onLossAudioFocusTransientCanDuck();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    listener.onLossAudioFocusTransient();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    listener.onLossAudioFocus();
                    break;
                default:
                    break;
            }
        }
    };

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without a listener, the event is dropped.
            if (mListener != null && AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
                mListener.onUnpluggedAudioHardware();
            }
        }
    };

    @SuppressWarnings("deprecation")
    public void requestAudioFocus() {
        // The flag follows the immediate answer, so a request that is not granted leaves it false
        // until a later gain arrives.
        mHasAudioFocus = mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // Without this flag, repeated requests would register the receiver twice.
        if (!mReceiverRegistered) {
            mContext.registerReceiver(mNoisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            mReceiverRegistered = true;
        }
    }

    public boolean hasAudioFocus() {
        return mHasAudioFocus;
    }

    public void setAudioFocusChangeListener(LocalAudioStateChangeListener listener) {
        mListener = listener;
    }

    @SuppressWarnings("deprecation")
    public void releaseAudioFocus() {
        mAudioManager.abandonAudioFocus(mFocusListener);
        mHasAudioFocus = false;
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, hence the flag check.
        if (mReceiverRegistered) {
            mContext.unregisterReceiver(mNoisyReceiver);
            mReceiverRegistered = false;
        }
    }
}
