/*
 * Runs DashDrmLicenseLoader end to end for an MPD written to the app's external files, with ticket
 * and licence requests served by StandInServer and MediaDrm handled by ShadowWidevineCdm. setUp
 * clears the server's request log, the CDM's records and the session id, so each test counts only
 * its own effects. writeMpd and widevine build a single-representation static MPD with a chosen
 * ContentProtection. load runs the loader on the main looper until a callback reports. The tests
 * check the requests made, offline key storage, reuse and removal, and which failure reason each
 * bad case gives.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.util.Base64;

import com.google.android.exoplayer2.drm.DrmSession;
import com.google.android.exoplayer2.extractor.mp4.PsshAtomUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

import jp.co.welnono.ulizaplayer.SessionIdManager;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineCdm.class)
public class DashDrmLicenseLoaderTest {

    /**
     * A Widevine pssh box around the UTF-8 bytes of content-key-id, in Base64 without line breaks
     * so that it fits inside one XML element.
     */
    private static final String PSSH = Base64.encodeToString(PsshAtomUtil.buildPsshAtom(
            DashDrmConstants.WIDEVINE_UUID, "content-key-id".getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);

    /**
     * Set by onLoadCompleted; null until a load succeeds.
     */
    private DrmSessionManager2 mLoaded;
    /**
     * Set by onLoadFailed; load treats 0 as no failure reported yet.
     */
    private int mFailedReason;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
        ShadowWidevineCdm.reset();
        SessionIdManager.clear();
    }

    private File writeMpd(String contentProtection) throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "dash1");
        // Each call rewrites the same dash1/movie.mpd, so a test that writes twice loads the later
        // content.
        dir.mkdirs();
        File mpd = new File(dir, "movie.mpd");
        try (FileWriter w = new FileWriter(mpd)) {
            w.write("<?xml version=\"1.0\"?><MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" xmlns:cenc=\"urn:mpeg:cenc:2013\""
                    + " type=\"static\" mediaPresentationDuration=\"PT10S\"><Period><AdaptationSet mimeType=\"video/mp4\">"
                    + contentProtection + "<Representation id=\"v\" bandwidth=\"100000\" codecs=\"avc1.42c01e\">"
                    + "<BaseURL>video.mp4</BaseURL><SegmentBase indexRange=\"0-99\"/></Representation>"
                    + "</AdaptationSet></Period></MPD>");
        }
        return mpd;
    }

    private static String widevine(String pssh) {
        return "<ContentProtection schemeIdUri=\"urn:uuid:edef8ba9-79d6-4ace-a3c8-27dcd51d21ed\">"
                + (pssh == null ? "" : "<cenc:pssh>" + pssh + "</cenc:pssh>") + "</ContentProtection>";
    }

    private void load(String mpdPath, String videoId, String ticket, boolean needTicket) throws Exception {
        // Both results are cleared so that a value from an earlier load in the same test cannot
        // end the wait.
        mLoaded = null;
        mFailedReason = 0;
        WidevineMediaDrmRequestExecutor.Params params = new WidevineMediaDrmRequestExecutor.Params();
        params.licenseServerUrl = RemoteEnv.getWvDrmServerUrl2();
        params.ticketApi = RemoteEnv.getTicketApi2();
        params.videoId = videoId;
        params.ticket = ticket;
        params.needTicketAcquisition = needTicket;
        DashDrmLicenseLoader loader = new DashDrmLicenseLoader(RuntimeEnvironment.getApplication(), null, mpdPath,
                Looper.getMainLooper(), new WidevineMediaDrmRequestExecutor(RuntimeEnvironment.getApplication(), params),
                new DashDrmLicenseLoader.Callback() {
                    @Override
                    public void onLoadCompleted(DrmSessionManager2 sessionManager) {
                        mLoaded = sessionManager;
                    }

                    @Override
                    public void onLoadFailed(int failedReason, Exception exception) {
                        mFailedReason = failedReason;
                    }
                });
        loader.startAcquire();
        // Waits for at most 500 passes of 10 ms, idling the main looper each time because the
        // loader's callbacks run there; it stops as soon as either callback has fired.
        for (int i = 0; i < 500 && mLoaded == null && mFailedReason == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        // The loader is quit after every run, whether or not a callback came.
        loader.quit();
    }

    @Test
    public void downloadedMovieGetsAnOfflineKeyThatDeletionReleases() throws Exception {
        File mpd = writeMpd(widevine(PSSH));
        // No ticket is given and acquisition is on, so the loader fetches a ticket before
        // requesting the licence.
        load(mpd.getAbsolutePath(), "dash1", null, true);

        assertNotNull(mLoaded);
        // A session for a format with empty DrmInitData is expected to open with the loaded keys
        // already in place.
        DrmSession session = mLoaded.acquireSession(Looper.getMainLooper(), null,
                new com.google.android.exoplayer2.Format.Builder()
                        .setDrmInitData(new com.google.android.exoplayer2.drm.DrmInitData()).build());
        assertEquals(DrmSession.STATE_OPENED_WITH_KEYS, session.getState());
        List<String> requests = StandInServer.requests();
        // The first request fetches the ticket for dash1; the second posts for the licence,
        // carrying that ticket, the stream id and the pssh.
        assertTrue(requests.get(0).startsWith("GET /ticket2?videoid=dash1"));
        assertTrue(requests.get(1), requests.get(1).startsWith("POST /license?optdata=TICKET-dash1&streamid=dash1&pssh="));
        // The offline licence produced exactly one stored key set.
        assertEquals(1, ShadowWidevineCdm.storedKeySets.size());
        mLoaded.closeSession();

        // played again: the stored key is restored, with no request
        load(mpd.getAbsolutePath(), "dash1", null, true);
        assertNotNull(mLoaded);
        // The count is still the two requests of the first load, so the second load restored the
        // stored key set instead of asking again.
        assertEquals(2, StandInServer.requests().size());

        mLoaded.closeSession();

        // Removing the content's key releases its key set and deletes the .keysetid file kept
        // beside the MPD.
        DashDrmLicenseLoader.removeKeyForContent(mpd.getAbsolutePath());
        assertEquals(1, ShadowWidevineCdm.removedKeySets.size());
        assertFalse(new File(mpd.getAbsolutePath() + ".keysetid").exists());
        // each MediaDrm is released
        assertEquals(0, ShadowWidevineCdm.liveInstances);
    }

    @Test
    public void failuresAreToldApart() throws Exception {
        String path = writeMpd(widevine(PSSH)).getAbsolutePath();
        // dash401 with ticket T and no acquisition is expected to fail as unauthorized.
        load(path, "dash401", "T", false);
        assertEquals(DashDrmLicenseLoader.FAILED_REASON_UNAUTHORIZED, mFailedReason);

        // An expired session id also makes the load fail as unauthorized; the id is cleared
        // afterwards so the loads below start without it.
        SessionIdManager.setSessionId("expired");
        load(path, "dash1", null, true);
        assertEquals(DashDrmLicenseLoader.FAILED_REASON_UNAUTHORIZED, mFailedReason);
        SessionIdManager.clear();

        // A wrong ticket is reported as a plain error, not as unauthorized.
        load(path, "dash1", "wrong-ticket", false);
        assertEquals(DashDrmLicenseLoader.FAILED_REASON_ERROR, mFailedReason);

        // Widevine protection with no pssh, and then an MPD with no ContentProtection at all, each
        // give their own failure reason.
        load(writeMpd(widevine(null)).getAbsolutePath(), "dash1", null, true);
        assertEquals(DashDrmLicenseLoader.FAILED_REASON_NO_PSSH, mFailedReason);

        load(writeMpd("").getAbsolutePath(), "dash1", null, true);
        assertEquals(DashDrmLicenseLoader.FAILED_REASON_NOT_PROTECTED, mFailedReason);
    }
}
