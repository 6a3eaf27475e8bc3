package jp.co.welnono.ulizaplayer.subtitle;

import java.io.InputStream;

/**
 * Reads a subtitle track.
 */
public interface ISubtitleParser {

    ISubtitle parse(InputStream in) throws ParserException;
}
