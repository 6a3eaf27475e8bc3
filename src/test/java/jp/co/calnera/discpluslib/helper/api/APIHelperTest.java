package jp.co.calnera.discpluslib.helper.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import jp.co.calnera.discpluslib.helper.ExtendedApplication;
import jp.co.calnera.discpluslib.helper.exception.DPException;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class APIHelperTest {

    /**
     * Read when the instance is built, which is before setUp replaces it, so tearDown can put the
     * old host back.
     */
    private final String mHost = APIConstants.BASE_URL;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        // Clearing the record means each test's assertions see only its own requests.
        StandInServer.clearRequests();
        // the library's host setting, pointed at this machine
        APIConstants.BASE_URL = StandInServer.BASE_URL;
    }

    @After
    public void tearDown() {
        APIConstants.BASE_URL = mHost;
    }

    private static String[] get(String api) throws Exception {
        // Completed from the callback's thread. A failure resurfaces from get wrapped in an
        // ExecutionException, and after ten seconds a TimeoutException fails the test instead of
        // hanging it.
        final CompletableFuture<String[]> answer = new CompletableFuture<>();
        APIHelper.get(api, Collections.singletonMap("page", "1"), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answer.completeExceptionally(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                answer.complete(new String[]{String.valueOf(response.code()), response.body().string()});
            }
        });
        return answer.get(10, TimeUnit.SECONDS);
    }

    @Test
    public void userApiLogsInFirstAndSendsTheRenewedSession() throws Exception {
        // the session of the user's earlier login
        ExtendedApplication.setPreferencesString(APIConstants.SESSION_KEY, "W1");

        String[] answer = get(APIConstants.API_USERPACKAGELIST);

        assertEquals("200", answer[0]);
        assertEquals(new String(Files.readAllBytes(Paths.get("stubs/server/data/api/userpackagelist.json")), "UTF-8"), answer[1]);
        // The expected cookie is read back after the call, so it is whatever the login stored
        // rather than a fixed value.
        String session = ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "");
        // Expects the login, carrying the old session W1, before the API call, which carries the
        // page=1 query that get adds.
        assertEquals(Arrays.asList("GET /api/login cookie=PHPSESSID=W1",
                "GET /api/userpackagelist?page=1 cookie=PHPSESSID=" + session), StandInServer.requests());
    }

    @Test
    public void withoutASessionTheUserApiGoesOutAsItIsAndIsRefused() throws Exception {
        APIHelper.removeCookie();

        assertEquals("401", get(APIConstants.API_USERPACKAGELIST)[0]);
        // The recorded line has no cookie part, meaning no cookie was sent.
        assertEquals(Collections.singletonList("GET /api/userpackagelist?page=1"), StandInServer.requests());
    }

    @Test
    public void sessionThatTheServiceClearsIsKeptEmpty() {
        ExtendedApplication.setPreferencesString(APIConstants.SESSION_KEY, "W1");
        // A hand-built login response with an empty PHPSESSID is passed straight to setCookie,
        // with no network involved.
        APIHelper.setCookie(new Response.Builder().request(new Request.Builder().url(StandInServer.BASE_URL + "/api/login").build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").header("Set-Cookie", "PHPSESSID=; path=/").build());
        // The default "none" tells an empty stored value apart from a missing one.
        assertEquals("", ExtendedApplication.getPreferencesString(APIConstants.SESSION_KEY, "none"));
    }

    @Test
    public void hostThatRefusesGivesCode652() {
        try {
            // Nothing is expected to listen on port 1, so the connection is refused. fail() makes
            // a call that does not throw count as a failure.
            APIHelper.headUrl("http://localhost:1" + APIConstants.API_APPVER);
            fail();
        } catch (DPException e) {
            assertEquals("652", e.getMessage());
        }
    }
}
