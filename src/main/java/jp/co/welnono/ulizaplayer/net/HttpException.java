/*
 * Carries the status code of a non-200 HTTP answer, for callers that branch on the code.
 */
package jp.co.welnono.ulizaplayer.net;

import java.io.IOException;

/**
 * An HTTP answer other than 200.
 */
public class HttpException extends IOException {

    public final int statusCode;

    public HttpException(int statusCode) {
        super("HTTP status " + statusCode);
        this.statusCode = statusCode;
    }
}
