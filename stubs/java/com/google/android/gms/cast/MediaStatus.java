package com.google.android.gms.cast;

/**
 * STAND-IN of the Google Cast framework: what the Chromecast's player is doing.
 */
public class MediaStatus {

    public static final int PLAYER_STATE_UNKNOWN = 0;
    public static final int PLAYER_STATE_IDLE = 1;
    public static final int PLAYER_STATE_PLAYING = 2;
    public static final int PLAYER_STATE_PAUSED = 3;
    public static final int PLAYER_STATE_BUFFERING = 4;
    public static final int REPEAT_MODE_REPEAT_OFF = 0;

    private final int mPlayerState;
    private final int mCurrentItemId;

    /**
     * This constructor is public only in this stub; the Cast framework offers no public
     * constructor for MediaStatus.
     */
    public MediaStatus(int playerState, int currentItemId) {
        mPlayerState = playerState;
        mCurrentItemId = currentItemId;
    }

    public int getPlayerState() {
        return mPlayerState;
    }

    public int getCurrentItemId() {
        return mCurrentItemId;
    }
}
