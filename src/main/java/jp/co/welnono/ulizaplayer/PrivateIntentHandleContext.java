package jp.co.welnono.ulizaplayer;

import android.os.Bundle;

/**
 * Starts the app's own components through the actions named by string resources.
 */
public interface PrivateIntentHandleContext {

    boolean startActivityWithPrivateAction(String action);

    boolean startActivityWithPrivateAction(String action, Bundle extras);

    boolean startServiceWithPrivateIntent(String action);

    boolean startServiceWithPrivateIntent(String action, Bundle extras);
}
