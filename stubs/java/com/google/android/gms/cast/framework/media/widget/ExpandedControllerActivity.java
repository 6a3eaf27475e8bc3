package com.google.android.gms.cast.framework.media.widget;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;

/**
 * STAND-IN of the Google Cast framework: the screen that controls what the Chromecast plays.
 * It shows which media is cast.
 */
public class ExpandedControllerActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A plain text view of content ids only; the framework's expanded controller shows
        // playback controls, which this lacks.
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setTextSize(18);
        CastSession session = CastContext.getSharedInstance(this).getSessionManager().getCurrentCastSession();
        StringBuilder sb = new StringBuilder("Casting");
        if (session != null) {
            for (MediaQueueItem item : session.getRemoteMediaClient().getQueue()) {
                sb.append('\n').append(item.getMedia().getContentId());
            }
        }
        text.setText(sb);
        setContentView(text);
    }
}
