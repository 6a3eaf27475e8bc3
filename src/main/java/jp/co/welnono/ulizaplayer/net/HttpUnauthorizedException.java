package jp.co.welnono.ulizaplayer.net;

import java.net.HttpURLConnection;

/**
 * A 401 answer: the session has expired.
 */
public class HttpUnauthorizedException extends HttpException {

    public HttpUnauthorizedException() {
        super(HttpURLConnection.HTTP_UNAUTHORIZED);
    }
}
