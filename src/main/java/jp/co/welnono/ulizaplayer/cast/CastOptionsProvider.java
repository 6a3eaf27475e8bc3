/*
 * Gives the Cast framework options that carry only the receiver application id CastManager loads
 * from the context. Every other option keeps the framework default.
 */
package jp.co.welnono.ulizaplayer.cast;

import android.content.Context;

import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;

/**
 * Tells the Cast framework the receiver application that CastManager saved.
 */
public class CastOptionsProvider implements OptionsProvider {

    @Override
    public CastOptions getCastOptions(Context context) {
        return new CastOptions.Builder()
                .setReceiverApplicationId(CastManager.loadCastApplicationId(context))
                .build();
    }
}
