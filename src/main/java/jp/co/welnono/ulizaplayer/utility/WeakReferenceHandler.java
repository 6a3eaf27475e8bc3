/*
 * Subclasses implement the two-argument handleMessage, which gets the owner only while it is still
 * reachable. The weak reference keeps queued messages from holding the owner in memory.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its owner weakly and drops messages once the owner is gone.
 */
public abstract class WeakReferenceHandler<T> extends Handler {

    private final WeakReference<T> mReference;

    public WeakReferenceHandler(T reference) {
        mReference = new WeakReference<>(reference);
    }

    /**
     * Binds the handler to the given looper instead of the calling thread's.
     */
    public WeakReferenceHandler(T reference, Looper looper) {
        super(looper);
        mReference = new WeakReference<>(reference);
    }

    @Override
    public void handleMessage(Message msg) {
        T reference = mReference.get();
        if (reference != null) {
            handleMessage(msg, reference);
        }
    }

    protected abstract void handleMessage(Message msg, T reference);
}
