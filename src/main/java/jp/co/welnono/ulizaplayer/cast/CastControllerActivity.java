package jp.co.welnono.ulizaplayer.cast;

import com.google.android.gms.cast.framework.media.widget.ExpandedControllerActivity;

/**
 * The screen that controls what the Chromecast plays, opened once a cast has started.
 */
public class CastControllerActivity extends ExpandedControllerActivity {
}
