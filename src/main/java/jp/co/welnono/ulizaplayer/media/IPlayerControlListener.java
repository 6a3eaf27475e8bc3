package jp.co.welnono.ulizaplayer.media;

/**
 * Hears the playback of an asset: start, pause, stop, seek, playing, completion and skip.
 */
public interface IPlayerControlListener {

    class PlayerControlEvent {
        public static final int START = 1;
        public static final int PAUSE = 2;
        public static final int STOP = 3;
        public static final int SEEK = 4;
        public static final int PLAYING = 5;
        public static final int COMPLETION = 6;
        public static final int SKIP = 7;

        /** One of the kinds above. */
        public final int type;
        /** The playback position, in milliseconds. */
        public final int msec;

        public PlayerControlEvent(int type, int msec) {
            this.type = type;
            this.msec = msec;
        }
    }

    void onPlayerControlEvent(PlayerControlEvent event);
}
