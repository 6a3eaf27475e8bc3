/*
 * Defines the callback through which a player reports events. Each call carries a PlayerStateInfo
 * whose what field holds one of the eight WHAT codes. For the two seek codes, obj holds a
 * SeekOperation with the from and to positions and whether the seek has finished.
 */
package jp.co.welnono.ulizaplayer.media;

/**
 * Hears what happens inside a player.
 */
public interface IPlayerStateChangedListener {

    /**
     * The codes are plain ints rather than an enum, so PlayerStateChangedListenerHelper switches
     * on them and passes over any other value without a call.
     */
    int WHAT_PREPARED = 1;
    int WHAT_VIDEO_SIZE_CHANGED = 2;
    int WHAT_BUFFERING_STARTED = 3;
    int WHAT_BUFFERING_COMPLETED = 4;
    int WHAT_SEEK_STARTED = 5;
    int WHAT_SEEK_COMPLETED = 6;
    int WHAT_STARTED = 7;
    int WHAT_PAUSED = 8;

    class PlayerStateInfo {
        /** One of the WHAT constants. */
        public final int what;
        /** A SeekOperation for the seek events, else null. */
        public final Object obj;

        public PlayerStateInfo(int what, Object obj) {
            this.what = what;
            this.obj = obj;
        }

        @Override
        public String toString() {
            return "PlayerStateInfo{what=" + what + ", obj=" + obj + "}";
        }
    }

    class SeekOperation {
        public final int from;
        public final int to;
        public final boolean seekDone;

        public SeekOperation(int from, int to, boolean seekDone) {
            this.from = from;
            this.to = to;
            this.seekDone = seekDone;
        }

        @Override
        public String toString() {
            return "SeekOperation{from=" + from + ", to=" + to + ", seekDone=" + seekDone + "}";
        }
    }

    void onStateChanged(MoviePlayerInterface player, PlayerStateInfo info);
}
