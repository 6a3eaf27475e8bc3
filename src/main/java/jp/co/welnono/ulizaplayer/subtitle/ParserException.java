package jp.co.welnono.ulizaplayer.subtitle;

/**
 * A subtitle track that can't be read.
 */
public class ParserException extends Exception {

    public ParserException(String message) {
        super(message);
    }
}
