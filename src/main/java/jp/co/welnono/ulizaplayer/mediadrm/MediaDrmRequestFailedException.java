package jp.co.welnono.ulizaplayer.mediadrm;

/**
 * A provisioning or licence request that did not give what the DRM needs.
 */
public class MediaDrmRequestFailedException extends Exception {

    public MediaDrmRequestFailedException(String message) {
        super(message);
    }

    public MediaDrmRequestFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
