package jp.co.welnono.ulizaplayer.ads;

/**
 * Gives the ad managers the ad request of the launch URI.
 */
public interface AdClientInterface {

    /** The VAST URL of the ads before the content; null when none. */
    String getPreRollUrl();

    /** The VAST URL of the ads after the content; null when none. */
    String getPostRollUrl();
}
