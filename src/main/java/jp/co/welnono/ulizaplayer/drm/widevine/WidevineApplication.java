package jp.co.welnono.ulizaplayer.drm.widevine;

/**
 * An Application that gives the player its Widevine classic controller.
 */
public interface WidevineApplication {

    /**
     * A new controller; the caller releases it.
     */
    WidevineController initialize();
}
