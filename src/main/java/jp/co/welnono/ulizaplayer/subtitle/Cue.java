package jp.co.welnono.ulizaplayer.subtitle;

/**
 * A piece of subtitle text.
 */
public class Cue {

    public final CharSequence text;

    public Cue(CharSequence text) {
        this.text = text;
    }
}
