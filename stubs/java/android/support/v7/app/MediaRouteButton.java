package android.support.v7.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * STAND-IN of the support library's mediarouter-v7 (not served): the cast button, a plain button
 * labelled "Cast". CastButtonFactory makes its click connect the Chromecast.
 */
public class MediaRouteButton extends Button {

    public MediaRouteButton(Context context) {
        this(context, null);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setText("Cast");
    }
}
