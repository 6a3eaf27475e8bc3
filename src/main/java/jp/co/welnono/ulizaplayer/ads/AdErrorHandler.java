package jp.co.welnono.ulizaplayer.ads;

/**
 * Reports an ad that could not be shown.
 */
public interface AdErrorHandler {

    void sendError(String url, int errorCode);
}
