/*
 * Writes the text behind a file descriptor to the debug log, one entry per line, reading it as
 * UTF-8 and closing the descriptor when done; a null descriptor is ignored.
 */
package jp.co.welnono.ulizaplayer.utility;

import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Debug helpers.
 */
public final class DebugUtils {

    private static final String TAG = DebugUtils.class.getSimpleName();

    private DebugUtils() {
    }

    /**
     * Logs the file's text line by line and closes it.
     */
    public static void dumpFile(ParcelFileDescriptor file) {
        if (file == null) {
            return;
        }
        // The try-with-resources closes the reader, which closes the auto-close stream and so the
        // descriptor, even when reading fails part way.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new ParcelFileDescriptor.AutoCloseInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                Log.d(TAG, line);
            }
        } catch (IOException e) {
            Log.d(TAG, "dumpFile", e);
        }
    }
}
