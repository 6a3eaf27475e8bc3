package com.google.android.gms.cast.framework;

import android.content.Context;
import android.support.v7.app.MediaRouteButton;
import android.view.Menu;
import android.view.MenuItem;

/**
 * STAND-IN of the Google Cast framework: makes the cast buttons, whose click connects the
 * stand-in Chromecast as picking it from the device list would.
 */
public final class CastButtonFactory {

    private CastButtonFactory() {
    }

    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item == null) {
            throw new IllegalArgumentException("No menu item " + menuResourceId);
        }
        MediaRouteButton button = new MediaRouteButton(context);
        setUpMediaRouteButton(context, button);
        item.setActionView(button);
        item.setVisible(true);
        return item;
    }

    public static void setUpMediaRouteButton(final Context context, MediaRouteButton button) {
        button.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                CastContext.getSharedInstance(context).getSessionManager().startSession();
            }
        });
    }
}
