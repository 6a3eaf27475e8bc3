package jp.co.welnono.ulizaplayer.utility;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Looks up the app's resources by name, so that a build may leave some of them out.
 */
public final class ResourceUtils {

    private static final String TAG = ResourceUtils.class.getSimpleName();

    private ResourceUtils() {
    }

    /**
     * The raw resource of that name, or null when there is none.
     */
    public static InputStream openInputStreamFromRawResource(Context context, String name) {
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        if (id == 0) {
            return null;
        }
        try {
            return context.getResources().openRawResource(id);
        } catch (Resources.NotFoundException e) {
            return null;
        }
    }

    /**
     * The raw resource of that name read as a JSON object, or null when it is missing or broken.
     */
    public static JSONObject loadJsonObjFromLocal(Context context, String name) {
        InputStream in = openInputStreamFromRawResource(context, name);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            return new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            Log.d(TAG, "loadJsonObjFromLocal: " + name, e);
            return null;
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * The string resource of that name, formatted with the arguments; null when there is none.
     */
    public static String getString(Context context, String name, Object... formatArgs) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (id == 0) {
            return null;
        }
        return formatArgs.length == 0 ? context.getString(id) : context.getString(id, formatArgs);
    }

    public static int getLaunchIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    /**
     * Copies the assets whose name ends with suffix into the app's files folder.
     */
    public static void assetsFilesToLocal(Context context, String suffix) {
        AssetManager assets = context.getAssets();
        try {
            String[] names = assets.list("");
            if (names == null) {
                return;
            }
            for (String name : names) {
                if (!name.endsWith(suffix)) {
                    continue;
                }
                InputStream in = null;
                OutputStream out = null;
                try {
                    in = assets.open(name);
                    out = new FileOutputStream(new File(context.getFilesDir(), name));
                    copy(in, out);
                } finally {
                    closeQuietly(in);
                    closeQuietly(out);
                }
            }
        } catch (IOException e) {
            Log.d(TAG, "assetsFilesToLocal", e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // ignore
            }
        }
    }
}
