/*
 * Checks a WebVTT header line and turns cue timestamps into milliseconds, reporting bad input by
 * exception.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Helpers of the WebVTT format.
 */
public final class WebVttParserUtil {

    private WebVttParserUtil() {
    }

    /**
     * Reads the first line, which must be "WEBVTT", alone or followed by a space or a tab.
     */
    public static void validateWebVttHeaderLine(BufferedReader input) throws IOException {
        String line = input.readLine();
        // A leading byte order mark is dropped before the check.
        if (line != null && line.startsWith("\uFEFF")) {
            line = line.substring(1);
        }
        // "WEBVTT" and "WEBVTT - title" pass; "WEBVTTX" or an empty stream throws.
        if (line == null || !line.startsWith("WEBVTT")
                || (line.length() > 6 && line.charAt(6) != ' ' && line.charAt(6) != '\t')) {
            throw new IOException("Expected WEBVTT, got: " + line);
        }
    }

    /**
     * Milliseconds of a timestamp "[hh:]mm:ss.ttt".
     */
    public static long parseTimestampMs(String timestamp) throws NumberFormatException {
        String[] parts = timestamp.split("\\.", 2);
        // The fraction must be exactly three digits, so "00:01.5" is rejected.
        if (parts.length != 2 || parts[1].length() != 3) {
            throw new NumberFormatException("Bad timestamp: " + timestamp);
        }
        String[] fields = parts[0].split(":");
        if (fields.length < 2 || fields.length > 3) {
            throw new NumberFormatException("Bad timestamp: " + timestamp);
        }
        // Fields fold as base 60: "01:02:03.456" gives (1*60+2)*60+3 = 3723 seconds, then 3723456
        // ms; "02:03.456" gives 123456 ms.
        long seconds = 0;
        for (String field : fields) {
            seconds = seconds * 60 + Long.parseLong(field);
        }
        return seconds * 1000 + Long.parseLong(parts[1]);
    }
}
