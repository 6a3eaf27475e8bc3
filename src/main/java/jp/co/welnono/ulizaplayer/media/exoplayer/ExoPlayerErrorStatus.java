package jp.co.welnono.ulizaplayer.media.exoplayer;

import android.content.Context;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * The detail code and message of a playback failure, as the error alert and the error beacon
 * show them: the HTTP status of a refused request, else the kind of ExoPlayer failure (0 source,
 * 1 renderer, 2 unexpected, 3 remote), else the exception's class.
 */
public class ExoPlayerErrorStatus {

    public String code;
    public String message;

    public static ExoPlayerErrorStatus fromException(Context context, Exception e) {
        ExoPlayerErrorStatus status = new ExoPlayerErrorStatus();
        Throwable cause = e;
        if (e instanceof ExoPlaybackException) {
            ExoPlaybackException exo = (ExoPlaybackException) e;
            status.code = String.valueOf(exo.type);
            cause = exo.getCause() != null ? exo.getCause() : e;
        } else {
            status.code = e.getClass().getSimpleName();
        }
        for (Throwable t = cause; t != null; t = t.getCause()) {
            if (t instanceof HttpDataSource.InvalidResponseCodeException) {
                status.code = String.valueOf(((HttpDataSource.InvalidResponseCodeException) t).responseCode);
                break;
            }
        }
        status.message = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getSimpleName();
        return status;
    }
}
