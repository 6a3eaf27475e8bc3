/*
 * Exercises the download path from a ulizaplayer:download link to a finished row in the
 * PlayerContract provider and the movie list, for MP4, WVM, DASH and HLS sources served by
 * StandInServer. It also covers links that are refused, a failing fetch, a session renewal and
 * resuming after the services are killed. Each test starts from Host.reset and an empty request
 * log, and waits for progress by polling the provider through Host.runUntil. The static helpers
 * downloadLink, column and completed are shared with AppStartTest and MovieListFragmentTest.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.co.welnono.ulizaplayer.host.Host;
import jp.co.welnono.ulizaplayer.mediadrm.ShadowWidevineCdm;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import jp.co.welnono.ulizaplayer.utility.EncryptionUtil;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
        Host.reset();
    }

    @After
    public void tearDown() {
        // SessionIdManager is reached statically, so its state is cleared after each test to keep
        // the tests independent.
        SessionIdManager.clear();
    }

    /**
     * Builds the link the web page hands on: the video id as wvstreamid, and the full asset URL as
     * assetpath. Uri.encode escapes the URL's own colon, slashes and query characters so they
     * cannot break the outer query.
     */
    static Uri downloadLink(String videoId, String path) {
        return Uri.parse("ulizaplayer:download?wvstreamid=" + videoId + "&assetpath="
                + Uri.encode(StandInServer.BASE_URL + path));
    }

    /** The row's column, or null when there is no row. */
    static String column(String videoId, String column) {
        // Queries by videoid, which the provider keeps unique, so moveToFirst reads the only
        // match. The value is read as a string whatever its stored type: the integer status 3
        // reads as "3". The cursor is closed in finally even if reading throws.
        Context context = RuntimeEnvironment.getApplication();
        Cursor c = context.getContentResolver().query(PlayerContract.getContentUri(context), null,
                "videoid=?", new String[]{videoId}, null);
        try {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        } finally {
            c.close();
        }
    }

    static Callable<Boolean> completed(final String videoId, final String fileName) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both checks must hold: status "3" in the row and the named file under the save
                // path. A row marked done before its file exists does not count.
                return "3".equals(column(videoId, "download_status"))
                        && new File(AppSettings.getSavePath(), fileName).exists();
            }
        };
    }

    /** The list's loader reloads its rows in the background, after the database has changed. */
    private static Callable<Boolean> listedAsCompleted(final ListView list) {
        return () -> {
            // Reads the first row from the adapter's cursor, not from the provider. Polling this
            // waits until the list's loader has reloaded.
            Cursor row = (Cursor) list.getItemAtPosition(0);
            return row.getInt(row.getColumnIndex("download_status")) == 3;
        };
    }

    private MainActivity2 openLink(Uri link) {
        // setup() delivers the link as the activity's starting intent, not through onNewIntent as
        // in AppStartTest.
        return Robolectric.buildActivity(MainActivity2.class,
                new Intent(mContext, MainActivity2.class).setData(link)).setup().get();
    }

    @Test
    public void mp4LinkEndsAsACompletedRowInTheList() throws Exception {
        MainActivity2 activity = openLink(downloadLink("movie1", "/media/mp4/movie1.mp4"));
        assertTrue(Host.runUntil(completed("movie1", "movie1.mp4"), 20000));

        assertEquals("Test pattern (MP4)", column("movie1", "title"));
        // The size column holds the downloaded byte count, read back as text.
        assertEquals("40759", column("movie1", "size"));
        // The thumbnail file name recorded in the row must point to a file that was actually
        // saved.
        assertTrue(new File(AppSettings.getSavePath(), column("movie1", "thumbnail_file_name")).exists());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(Host.runUntil(listedAsCompleted(list), 5000));
        assertEquals(1, list.getAdapter().getCount());
        TextView title = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.movie_title);
        assertEquals("Test pattern (MP4)", title.getText().toString());
    }

    @Test
    public void wvmLinkDownloadsAndPlaysFromTheListWithRightsForItsTicket() throws Exception {
        MainActivity2 activity = openLink(downloadLink("wvm1", "/media/wvm/wvm1.wvm"));
        assertTrue(Host.runUntil(completed("wvm1", "wvm1.wvm"), 20000));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(Host.runUntil(listedAsCompleted(list), 5000));
        // The click passes the row's own adapter id, so the list starts that row's launch URI.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        StandInServer.clearRequests();
        // The launch URI started by the tap is opened in the player. The complete beacon must
        // carry the video id, rate 1.0, and equal position and duration, so the file was played to
        // its end.
        PlayerScreen.open(shadowOf(activity).getNextStartedActivity().getData().toString())
                .awaitRequest("GET /beacon?event=complete&videoid=wvm1&playbackrate=1.0&position=4&duration=4");
        // the rights of the file, for a ticket of its own
        List<String> requests = StandInServer.requests();
        // The license request must directly follow the ticket request in the log and carry
        // TICKET-wvm1 as optdata. This shows that playing from the list fetches a ticket before
        // the rights.
        int ticket = requests.indexOf("GET /ticket?videoid=wvm1");
        assertTrue(ticket >= 0 && requests.get(ticket + 1).startsWith("POST /widevine/license?streamid=wvm1&optdata=TICKET-wvm1"));
    }

    @Test
    @Config(shadows = ShadowWidevineCdm.class)
    public void dashLinkDownloadsEachTrackAndPlaysFromTheListWithItsOfflineKey() throws Exception {
        MainActivity2 activity = openLink(downloadLink("dash2", "/media/dash/dash2/manifest.mpd"));
        // audio.mp4 is checked through completed and video.mp4 separately, so both tracks named by
        // the manifest must be saved under the dash2 folder.
        assertTrue(Host.runUntil(completed("dash2", "dash2/audio.mp4"), 20000));
        assertTrue(new File(AppSettings.getSavePath(), "dash2/video.mp4").exists());
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        assertTrue(Host.runUntil(listedAsCompleted(list), 5000));
        TextView status = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.movie_status);
        // The expected status text is built from the completed-status string resource, with the
        // duration and the byte total run through Formatter.formatFileSize. This checks the list's
        // formatting, not only the stored values.
        assertEquals(mContext.getString(R.string.movie_list_status_completed, "0:04",
                android.text.format.Formatter.formatFileSize(mContext, 40723)), status.getText().toString());
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));

        StandInServer.clearRequests();
        PlayerScreen screen = PlayerScreen.open(shadowOf(activity).getNextStartedActivity().getData().toString());
        // The license request must carry TICKET-dash2 as optdata. Its query parameters come in a
        // different order from the WVM license request above, so each is matched in its own form.
        screen.awaitRequest("POST /license?optdata=TICKET-dash2&streamid=dash2");
        screen.awaitRequest("GET /beacon?event=complete&videoid=dash2&playbackrate=1.0&position=4&duration=4");
        // played from the files, with the offline key kept beside them
        assertEquals(0, StandInServer.requests().stream().filter(r -> r.contains("/media/")).count());
        // The offline key set id is kept as movie.mpd.keysetid inside the dash2 folder.
        assertTrue(new File(AppSettings.getSavePath(), "dash2/movie.mpd.keysetid").exists());
    }

    @Test
    public void dashTrackOfUnknownLengthFailsTheRowBeforeAnyTrackIsFetched() throws Exception {
        // the server does not have the first track
        assertTrue(DownloadService.startDownload(mContext, "dash3", StandInServer.BASE_URL + "/media/dash/dash3/manifest.mpd"));
        // Status "2" is the value the failing-row tests wait for. movie_byte_total staying "0"
        // shows the row failed while the track lengths were still being gathered.
        assertTrue(Host.runUntil(() -> "2".equals(column("dash3", "download_status")), 20000));
        assertEquals("0", column("dash3", "movie_byte_total"));
        assertFalse(StandInServer.requests().contains("GET /media/dash/dash2/audio.mp4"));
    }

    @Test
    public void hlsLinkGetsItsSegmentsAndItsKeyEncrypted() throws Exception {
        openLink(downloadLink("hls1", "/media/hls/hls1/index.m3u8"));
        assertTrue(Host.runUntil(completed("hls1", "hls1/seg1.ts"), 20000));

        // For HLS, the row's movie file is the rewritten media playlist, not the index.m3u8 that
        // the link named.
        assertEquals("hls1/media.m3u8", column("hls1", "movie_file_name"));
        assertTrue(new File(AppSettings.getSavePath(), "hls1/seg0.ts").exists());
        String playlist = new String(Files.readAllBytes(new File(AppSettings.getSavePath(), "hls1/media.m3u8").toPath()));
        // The saved playlist keeps the key URI pointing at the server, while the key bytes
        // themselves are stored beside the segments.
        assertTrue(playlist.contains("URI=\"" + StandInServer.BASE_URL + "/media/hls/hls1/key.bin\""));

        // The key's file name is the MD5 of "key.bin" written as hex through BigInteger.
        // toString(16) drops leading zeros, so a digest starting with a zero nibble gives fewer
        // than 32 characters.
        byte[] name = MessageDigest.getInstance("MD5").digest("key.bin".getBytes("UTF-8"));
        File keyFile = new File(AppSettings.getSavePath(), "hls1/" + new BigInteger(1, name).toString(16));
        android.content.SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The AES key and IV are stored Base64 in the default shared preferences, under keys named
        // by string resources. Decrypting the saved key file with them must give back the server's
        // key.bin byte for byte.
        byte[] key = Base64.decode(sp.getString(mContext.getString(R.string.pref_key_hls_Key_Encryption_Key), null), Base64.DEFAULT);
        byte[] iv = Base64.decode(sp.getString(mContext.getString(R.string.pref_key_hls_Key_Encryption_IV), null), Base64.DEFAULT);
        assertTrue(java.util.Arrays.equals(Files.readAllBytes(new File("stubs/server/data/media/hls/hls1/key.bin").toPath()),
                EncryptionUtil.decryptAES(key, iv, Files.readAllBytes(keyFile.toPath()))));
    }

    @Test
    public void refusedLinks() throws Exception {
        // A row already at status 3 makes a second request for the same video be refused, with the
        // already-downloaded toast.
        ContentValues done = new ContentValues();
        done.put("videoid", "movie1");
        done.put("download_status", 3);
        mContext.getContentResolver().insert(PlayerContract.getContentUri(mContext), done);
        assertFalse(DownloadService.startDownload(mContext, "movie1", StandInServer.BASE_URL + "/media/mp4/movie1.mp4"));
        assertEquals(mContext.getString(R.string.msg_already_downloaded_movie), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network, together with KEY_ENABLE_DOWNLOAD_WHEN_3G set to false in
        // RemoteEnv's private map (written by reflection), makes the HLS request be refused.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        Map<String, Object> env = ReflectionHelpers.getField(RemoteEnv.getInstance(), "mMap");
        env.put(RemoteEnv.KEY_ENABLE_DOWNLOAD_WHEN_3G, false);
        assertFalse(DownloadService.startDownload(mContext, "hls1", StandInServer.BASE_URL + "/media/hls/hls1/index.m3u8"));
        assertEquals(mContext.getString(R.string.msg_not_allowed_3g_download), ShadowToast.getTextOfLatestToast());

        // With no active network, the refusal shows the connection-error toast. The empty service
        // queue then shows that none of the three refused requests started a service.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(DownloadService.startDownload(mContext, "hls1", StandInServer.BASE_URL + "/media/hls/hls1/index.m3u8"));
        assertEquals(mContext.getString(R.string.msg_network_connection_error), ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void secondLinkLeavesTheDownloadBeingPreparedToItsTask() throws Exception {
        // The HLS download is started and the service run once, so its row is still being prepared
        // when the second link arrives.
        assertTrue(DownloadService.startDownload(mContext, "hls1", StandInServer.BASE_URL + "/media/hls/hls1/index.m3u8"));
        // the service runs; the first row waits for its meta
        Host.runStartedServices();
        assertTrue(DownloadService.startDownload(mContext, "movie1", StandInServer.BASE_URL + "/media/mp4/movie1.mp4"));
        Host.runStartedServices();
        // After the second link, the first row still reads "0": the new request neither resets nor
        // takes over the one in preparation, and both rows then finish.
        assertEquals("0", column("hls1", "download_status"));
        assertTrue(Host.runUntil(completed("hls1", "hls1/seg1.ts"), 20000));
        assertTrue(Host.runUntil(completed("movie1", "movie1.mp4"), 20000));
    }

    @Test
    public void linkThatTheDownloaderTakesNotFailsItsRow() throws Exception {
        // the downloads are fetched over http
        assertTrue(DownloadService.startDownload(mContext, "movie1", "https://localhost:18080/media/mp4/movie1.mp4"));
        Host.runStartedServices();
        assertEquals("2", column("movie1", "download_status"));
        assertEquals(mContext.getString(R.string.msg_failed_downloaded_movie), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void expiredSessionAtTheMetaUrlRenewsTheSession() throws Exception {
        // the stand-in answers the meta of expired1 with 401
        assertTrue(DownloadService.startDownload(mContext, "expired1", StandInServer.BASE_URL + "/media/mp4/movie1.mp4"));
        // The renew-session action comes from a string resource. The loop polls the
        // started-activity queue until any start appears, and only then is its action compared.
        final String renew = mContext.getString(R.string.ulizaplayer_intent_ACTION_ATTEMPT_RENEW_SESSION);
        final Intent[] started = new Intent[1];
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return started[0] != null;
            }
        }, 20000));
        assertEquals(renew, started[0].getAction());
        // After the refused meta request, no row is left for expired1, and the log confirms the
        // meta URL was actually asked for.
        assertEquals(null, column("expired1", "videoid"));
        assertTrue(StandInServer.requests().contains("GET /meta?videoid=expired1"));
    }

    @Test
    public void downloadGoesOnAfterTheServiceRestarts() throws Exception {
        assertTrue(DownloadService.startDownload(mContext, "movie1", StandInServer.BASE_URL + "/media/mp4/movie1.mp4"));
        // until the movie itself is asked for
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A movie_download_id other than null or "0" means the file fetch itself has
                // begun. The services are killed at that point.
                String id = column("movie1", "movie_download_id");
                return id != null && !"0".equals(id);
            }
        }, 20000));
        Host.killServices();

        // the app starts again
        DownloadService.startDownload(mContext, null, null);
        assertTrue(Host.runUntil(completed("movie1", "movie1.mp4"), 20000));
        // The byte total is filled in by the resumed download.
        assertNotNull(column("movie1", "movie_byte_total"));
    }
}
