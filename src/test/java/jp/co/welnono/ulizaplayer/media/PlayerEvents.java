/*
 * Collects each callback a player gives into public fields that tests read after driving it;
 * listenTo registers one instance as a player's state, control and error listener. states keeps
 * every info.what in arrival order, and seeks keeps only the state events whose obj is a
 * SeekOperation. controls keeps every control event type, and error keeps only the last exception
 * reported.
 */
package jp.co.welnono.ulizaplayer.media;

import java.util.ArrayList;
import java.util.List;

/** Records what a player tells its listeners, in order. */
public class PlayerEvents implements IPlayerStateChangedListener, IPlayerControlListener, MoviePlayerInterface.ErrorListener {

    public final List<Integer> states = new ArrayList<>();
    public final List<Integer> controls = new ArrayList<>();
    public final List<SeekOperation> seeks = new ArrayList<>();
    public Exception error;

    public static PlayerEvents listenTo(MoviePlayerInterface player) {
        PlayerEvents events = new PlayerEvents();
        player.setPlayerStateListener(events);
        player.setPlayerControlListener(events);
        player.setErrorListener(events);
        return events;
    }

    @Override
    public void onStateChanged(MoviePlayerInterface player, PlayerStateInfo info) {
        states.add(info.what);
        if (info.obj instanceof SeekOperation) {
            seeks.add((SeekOperation) info.obj);
        }
    }

    @Override
    public void onPlayerControlEvent(PlayerControlEvent event) {
        controls.add(event.type);
    }

    @Override
    public void onError(MoviePlayerInterface player, Exception e) {
        error = e;
    }
}
