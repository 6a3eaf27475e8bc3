/*
 * onStateChanged switches on info.what and forwards both the player and the info to one of eight
 * hooks, one per WHAT code, each with an empty default body. Any other code is dropped. onStarted
 * and onPaused are protected, while the six other hooks are public and can be called from outside.
 */
package jp.co.welnono.ulizaplayer.media;

/**
 * Calls one hook per kind of player event; override the ones needed.
 */
public class PlayerStateChangedListenerHelper implements IPlayerStateChangedListener {

    @Override
    public void onStateChanged(MoviePlayerInterface player, PlayerStateInfo info) {
        // Only the code is checked here, so a hook receives info.obj as it came, a SeekOperation
        // for the two seek hooks by the contract of PlayerStateInfo.
        switch (info.what) {
            case WHAT_PREPARED:
                onPrepared(player, info);
                break;
            case WHAT_VIDEO_SIZE_CHANGED:
                onVideoSizeChanged(player, info);
                break;
            case WHAT_BUFFERING_STARTED:
                onBufferingStarted(player, info);
                break;
            case WHAT_BUFFERING_COMPLETED:
                onBufferingCompleted(player, info);
                break;
            case WHAT_SEEK_STARTED:
                onSeekStarted(player, info);
                break;
            case WHAT_SEEK_COMPLETED:
                onSeekCompleted(player, info);
                break;
            case WHAT_STARTED:
                onStarted(player, info);
                break;
            case WHAT_PAUSED:
                onPaused(player, info);
                break;
            // An unknown code lands here and is ignored, so adding a WHAT constant also needs a
            // case and a hook here.
            default:
                break;
        }
    }

    public void onPrepared(MoviePlayerInterface player, PlayerStateInfo info) {
    }

    public void onVideoSizeChanged(MoviePlayerInterface player, PlayerStateInfo info) {
    }

    public void onBufferingStarted(MoviePlayerInterface player, PlayerStateInfo info) {
    }

    public void onBufferingCompleted(MoviePlayerInterface player, PlayerStateInfo info) {
    }

    public void onSeekStarted(MoviePlayerInterface player, PlayerStateInfo info) {
    }

    public void onSeekCompleted(MoviePlayerInterface player, PlayerStateInfo info) {
    }

    protected void onStarted(MoviePlayerInterface player, PlayerStateInfo info) {
    }

    protected void onPaused(MoviePlayerInterface player, PlayerStateInfo info) {
    }
}
