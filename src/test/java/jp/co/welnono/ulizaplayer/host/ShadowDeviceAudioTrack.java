package jp.co.welnono.ulizaplayer.host;

import android.media.AudioFormat;
import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

import java.nio.ByteBuffer;

/**
 * The device's audio output: it plays what it is given at its sample rate, by the clock, and takes
 * no more than its buffer holds. Robolectric's own track plays all it is given at once, which
 * would run a player's clock through a movie in no time.
 */
@Implements(AudioTrack.class)
public class ShadowDeviceAudioTrack extends ShadowAudioTrack {

    @RealObject
    private AudioTrack mTrack;
    private long mFramesWritten;
    private long mFramesPlayed;
    private long mPlayingSince = -1;

    private long played() {
        long played = mFramesPlayed;
        if (mPlayingSince >= 0) {
            played += (SystemClock.uptimeMillis() - mPlayingSince) * mTrack.getSampleRate() / 1000;
        }
        return Math.min(played, mFramesWritten);
    }

    private int frameSize() {
        int bytes = mTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_FLOAT ? 4
                : mTrack.getAudioFormat() == AudioFormat.ENCODING_PCM_8BIT ? 1 : 2;
        return bytes * mTrack.getChannelCount();
    }

    /** What fits in the buffer now, in bytes. */
    private int room(int size) {
        long free = mTrack.getBufferSizeInFrames() - (mFramesWritten - played());
        return (int) Math.max(0, Math.min(size, free * frameSize()));
    }

    @Override
    @Implementation
    protected int getPlaybackHeadPosition() {
        return (int) played();
    }

    @Override
    @Implementation
    protected void play() {
        super.play();
        if (mPlayingSince < 0) {
            mPlayingSince = SystemClock.uptimeMillis();
        }
    }

    @Implementation
    protected void native_pause() {
        mFramesPlayed = played();
        mPlayingSince = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Override
    @Implementation
    protected void flush() {
        super.flush();
        mFramesWritten = mFramesPlayed = played();
    }

    @Override
    @Implementation
    protected int native_write_byte(byte[] audioData, int offsetInBytes, int sizeInBytes, int format, boolean isBlocking) {
        int written = super.native_write_byte(audioData, offsetInBytes, room(sizeInBytes), format, isBlocking);
        mFramesWritten += written / frameSize();
        return written;
    }

    @Override
    @Implementation
    protected int native_write_native_bytes(ByteBuffer audioData, int positionInBytes, int sizeInBytes, int format, boolean blocking) {
        int written = super.native_write_native_bytes(audioData, positionInBytes, room(sizeInBytes), format, blocking);
        mFramesWritten += written / frameSize();
        return written;
    }
}
