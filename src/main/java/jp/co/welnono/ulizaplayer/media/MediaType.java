/*
 * Holds two enums: media content formats, which MoviePlayerParam picks from a URL's extension, and
 * stream kinds.
 */
package jp.co.welnono.ulizaplayer.media;

public class MediaType {

    public enum MediaContentType {
        UNKNOWN,
        WIDEVINE_WVM,
        HLS,
        PLAYLIST,
        MP4,
        DASH,
        SMOOTH_STREAMING
    }

    public enum MediaStreamType {
        UNKNOWN,
        VOD,
        LIVE,
        DVR
    }
}
