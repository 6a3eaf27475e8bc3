/*
 * onPlayerControlEvent switches on event.type and forwards the event to one of seven hooks, START
 * through SKIP, each with an empty default body. Any other type is dropped without a call. The
 * first three hooks are protected and the last four public, so outside code can also call onSeek,
 * onPlaying, onCompletion and onSkip directly.
 */
package jp.co.welnono.ulizaplayer.media;

/**
 * Calls one hook per kind of control event; override the ones needed.
 */
public class PlayerControlListenerHelper implements IPlayerControlListener {

    @Override
    public void onPlayerControlEvent(PlayerControlEvent event) {
        switch (event.type) {
            case PlayerControlEvent.START:
                onStart(event);
                break;
            case PlayerControlEvent.PAUSE:
                onPause(event);
                break;
            case PlayerControlEvent.STOP:
                onStop(event);
                break;
            case PlayerControlEvent.SEEK:
                onSeek(event);
                break;
            case PlayerControlEvent.PLAYING:
                onPlaying(event);
                break;
            case PlayerControlEvent.COMPLETION:
                onCompletion(event);
                break;
            case PlayerControlEvent.SKIP:
                onSkip(event);
                break;
            // An unknown type lands here and is ignored, so a new event type needs both its own
            // case and its own hook.
            default:
                break;
        }
    }

    protected void onStart(PlayerControlEvent event) {
    }

    protected void onPause(PlayerControlEvent event) {
    }

    protected void onStop(PlayerControlEvent event) {
    }

    public void onSeek(PlayerControlEvent event) {
    }

    public void onPlaying(PlayerControlEvent event) {
    }

    public void onCompletion(PlayerControlEvent event) {
    }

    public void onSkip(PlayerControlEvent event) {
    }
}
