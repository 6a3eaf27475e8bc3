package jp.co.welnono.ulizaplayer.mediadrm;

import android.drm.DrmInfo;
import android.drm.DrmInfoEvent;
import android.drm.DrmInfoRequest;
import android.drm.DrmInfoStatus;
import android.drm.DrmManagerClient;
import android.drm.DrmStore;
import android.media.MediaPlayer;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * The device's Widevine classic (WVM) plugin for tests: Robolectric's DrmManagerClient and
 * MediaPlayer have no native side. Registered for the whole host in robolectric.properties.
 */
public final class ShadowWidevineClassic {

    private static final String MIME_TYPE = "video/wvm";
    private static final Set<String> sRights = Collections.synchronizedSet(new HashSet<String>());

    private ShadowWidevineClassic() {
    }

    /**
     * The plugin behind DrmManagerClient: a rights request for video/wvm that names the DRM
     * server, the asset and the portal is sent to the DRM server with its stream id and
     * ticket; when the server grants it, the asset's rights are installed and reported as
     * DrmInfoEvent.TYPE_RIGHTS_INSTALLED, otherwise processing fails, which the framework reports
     * as DrmErrorEvent.TYPE_PROCESS_DRM_INFO_FAILED.
     */
    @Implements(DrmManagerClient.class)
    public static class Rights {

        @RealObject
        private DrmManagerClient mClient;

        @Resetter
        public static void reset() {
            sRights.clear();
        }

        @Implementation
        protected DrmInfo _acquireDrmInfo(int uniqueId, DrmInfoRequest request) {
            if (!MIME_TYPE.equals(request.getMimeType())) {
                return null;
            }
            DrmInfo info = new DrmInfo(request.getInfoType(), "rights".getBytes(StandardCharsets.UTF_8), MIME_TYPE);
            for (Iterator<String> keys = request.keyIterator(); keys.hasNext(); ) {
                String key = keys.next();
                info.put(key, request.get(key));
            }
            return info;
        }

        @Implementation
        protected DrmInfoStatus _processDrmInfo(int uniqueId, DrmInfo info) {
            String asset = (String) info.get("WVAssetURIKey");
            if (info.get("WVDRMServerKey") == null || asset == null || info.get("WVPortalKey") == null || !granted(info)) {
                return new DrmInfoStatus(DrmInfoStatus.STATUS_ERROR, info.getInfoType(), null, MIME_TYPE);
            }
            sRights.add(asset);
            DrmManagerClient.notify(new WeakReference<>(mClient), uniqueId, DrmInfoEvent.TYPE_RIGHTS_INSTALLED, asset);
            return new DrmInfoStatus(DrmInfoStatus.STATUS_OK, info.getInfoType(), null, MIME_TYPE);
        }

        /** Asks the DRM server: its answer starts with a 4-byte status, 1 when it grants. */
        private static boolean granted(DrmInfo info) {
            Uri server = Uri.parse((String) info.get("WVDRMServerKey")).buildUpon()
                    .appendQueryParameter("streamid", (String) info.get("WVStreamIDKey"))
                    .appendQueryParameter("optdata", (String) info.get("WVCAUserDataKey"))
                    .build();
            try {
                HttpURLConnection con = (HttpURLConnection) new URL(server.toString()).openConnection();
                con.setRequestMethod("POST");
                con.setDoOutput(true);
                con.getOutputStream().write(((String) info.get("WVAssetURIKey")).getBytes(StandardCharsets.UTF_8));
                try (InputStream in = con.getInputStream()) {
                    byte[] answer = in.readAllBytes();
                    return answer.length >= 4 && ByteBuffer.wrap(answer).getInt() == 1;
                }
            } catch (IOException e) {
                return false;
            }
        }

        @Implementation
        protected int _checkRightsStatus(int uniqueId, String path, int action) {
            return sRights.contains(path) ? DrmStore.RightsStatus.RIGHTS_VALID : DrmStore.RightsStatus.RIGHTS_NOT_ACQUIRED;
        }

        @Implementation
        protected int _removeRights(int uniqueId, String path) {
            sRights.remove(path);
            return DrmManagerClient.ERROR_NONE;
        }
    }

    /**
     * MediaPlayer with the plugin: a widevine:// stream (fetched over http) or a .wvm file plays
     * for the length its movie header gives; one that can't be read fails to open. The stand-in
     * server's .wvm files hold an MP4 movie.
     */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {

        @Override
        public void setDataSource(DataSource source) throws IOException {
            String path = ReflectionHelpers.getField(source, "dataSource");
            if (path.startsWith("widevine://") || path.endsWith(".wvm")) {
                String url = path.startsWith("widevine://") ? "http" + path.substring("widevine".length()) : path;
                try (InputStream in = new URL(url).openStream()) {
                    addMediaInfo(source, new MediaInfo(durationMs(in.readAllBytes()), 100));
                }
            }
            super.setDataSource(source);
        }

        /** The duration in the MP4 movie header (mvhd). */
        private static int durationMs(byte[] movie) throws IOException {
            for (int i = 4; i + 32 <= movie.length; i++) {
                if (movie[i] == 'm' && movie[i + 1] == 'v' && movie[i + 2] == 'h' && movie[i + 3] == 'd') {
                    ByteBuffer header = ByteBuffer.wrap(movie, i + 4, movie.length - i - 4);
                    boolean version1 = header.getInt() >>> 24 == 1;
                    header.position(header.position() + (version1 ? 16 : 8));
                    long timescale = header.getInt() & 0xffffffffL;
                    long duration = version1 ? header.getLong() : header.getInt() & 0xffffffffL;
                    return (int) (duration * 1000 / timescale);
                }
            }
            throw new IOException("no movie header");
        }
    }
}
