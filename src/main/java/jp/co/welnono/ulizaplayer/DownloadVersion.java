/*
 * Records the format version of a download. The version is read from a small JSON object stored as
 * a file and written by createVersionData. Whenever the file is missing, empty or cannot be read
 * as expected, the version is NO_VERSION_FILE (1). Otherwise it is the stored number, and
 * CURRENT_VERSION is 2.
 */
package jp.co.welnono.ulizaplayer;

import android.net.Uri;
import android.util.JsonReader;
import android.util.JsonToken;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import jp.co.welnono.ulizaplayer.utility.Log;

public class DownloadVersion {
    private static final String TAG = DownloadVersion.class.getSimpleName();
    public static final int NO_VERSION_FILE = 1;
    public static final int KEY_ROTATE_BUG_FIX_VERSION = 2;
    /**
     * The version written for new downloads; comparing a parsed version with it tells whether a
     * download uses the current format.
     */
    public static final int CURRENT_VERSION = KEY_ROTATE_BUG_FIX_VERSION;

    /**
     * Public and mutable, set by the constructors and by parse.
     */
    public int version;

    public DownloadVersion(int version) {
        this.version = version;
    }

    public DownloadVersion(String data) {
        parse(data);
    }

    /**
     * Check Download Version from file Uri
     * @param uri uri of Downloaded extra_file.
     * @return
     */
    public static DownloadVersion fromFileUri(Uri uri) {
        // Only the path part of the URI is used; its scheme is ignored.
        File file = new File(uri.getPath());
        return fromFile(file);
    }
    /**
     * Check Download Version from File
     * @param file Downloaded extra_file.
     * @return
     */
    public static DownloadVersion fromFile(File file) {
        // A missing file gives NO_VERSION_FILE directly without reading anything.
        DownloadVersion version;
        if(file.exists()) {
            String data = Util.loadFileToString(file);
            version = new DownloadVersion(data);
        } else {
            version = new DownloadVersion(NO_VERSION_FILE);
        }
        return version;
    }
    /**
     * Parse Version Json Data.
     */
    private void parse(String content) {
        Log.d(TAG,  "parse");

        // Reset first, so every early return and every caught exception leaves NO_VERSION_FILE.
        this.version = NO_VERSION_FILE;

        if (null == content || content.isEmpty()) {
            Log.e(TAG, "load playlist Error. ");
            return;
        }

        JsonReader reader = null;
        try {
            // try JSON parse.
            reader = new JsonReader(new StringReader(content));
            // A top level that is not a JSON object leaves NO_VERSION_FILE.
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                reader.beginObject();
                while (reader.hasNext()) {
                    // Only the DownloadVersion value is read. With any other key the value stays
                    // unread, so the next nextName throws IllegalStateException, which the outer
                    // catch turns into NO_VERSION_FILE.
                    final String currentName = reader.nextName();
                    if (currentName.equals("DownloadVersion")) {
                        try {
                            // nextInt accepts a number or a numeric string; a fraction or a
                            // non-numeric value throws, and this catch gives NO_VERSION_FILE.
                            this.version = reader.nextInt();
                            Log.d(TAG, "parsed:" + this.version);
                        } catch (Exception e) {
                            Log.e(TAG, "Failed to parse JSON ", e);
                            this.version = NO_VERSION_FILE;
                            return;
                        }
                    }

                }
            }

        } catch (IOException e) {
            Log.e(TAG, "Failed to parse JSON ", e);
            this.version = NO_VERSION_FILE;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to parse JSON ", e);
            this.version = NO_VERSION_FILE;
        } catch (IllegalArgumentException e) {
            Log.e(TAG, "Failed to parse JSON ", e);
            this.version = NO_VERSION_FILE;
        } finally {
            try {
                if (reader != null ) {
                    reader.close();
                }
            } catch (IOException e) {
                // ignore.
            }
        }
    }

    /**
     * Produces {"DownloadVersion":2}, which parse reads back as 2.
     */
    public static String createVersionData() {

        return "{\"DownloadVersion\":" + CURRENT_VERSION + "}";
    }

}
