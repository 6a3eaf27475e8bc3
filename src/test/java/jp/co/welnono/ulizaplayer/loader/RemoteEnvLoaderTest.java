/*
 * Tests RemoteEnvLoader against a MockWebServer started before and shut down after each test. load
 * runs the loader outside a LoaderManager: it registers a completion listener and then polls for
 * up to about 4 s, idling the main looper, until a result arrives. Each load takes the next queued
 * response, and the tests then check the loader's status and the values RemoteEnv gives.
 */
package jp.co.welnono.ulizaplayer.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.content.Loader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.atomic.AtomicReference;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteEnvLoaderTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own server.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** Runs the loader on its own, as DownloadService does. */
    private RemoteEnvLoader.Result load() throws Exception {
        RemoteEnvLoader loader = new RemoteEnvLoader(RuntimeEnvironment.getApplication(),
                server.url("/env").toString());
        final AtomicReference<RemoteEnvLoader.Result> result = new AtomicReference<>();
        loader.registerListener(1, new Loader.OnLoadCompleteListener<RemoteEnvLoader.Result>() {
            @Override
            public void onLoadComplete(Loader<RemoteEnvLoader.Result> l, RemoteEnvLoader.Result data) {
                result.set(data);
            }
        });
        // startLoading is called directly because no LoaderManager drives this loader.
        loader.startLoading();
        for (int i = 0; i < 200 && result.get() == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(result.get());
        return result.get();
    }

    @Test
    public void remoteValuesOverrideTheBundledOnes() throws Exception {
        // From this body the loader takes loginpage, while homepage keeps its bundled value and
        // UseIMA stays false, as the assertions below show.
        server.enqueue(new MockResponse().setBody(
                "{\"homepage\":[\"ignored\"],\"loginpage\":\"http://remote/login\",\"UseIMA\":true}"));
        assertEquals(RemoteEnvLoader.STATUS_SUCCESS, load().status);
        assertEquals("http://remote/login", RemoteEnv.getLoginPageUrl());
        assertEquals("http://localhost:18080/home", RemoteEnv.getHomePageUrl());
        assertEquals(false, RemoteEnv.isUseIMA());
    }

    @Test
    public void unauthorizedAndFailedLoads() throws Exception {
        // Each load takes one queued response: 401 gives STATUS_UNAUTHORIZED and 500 gives
        // STATUS_FAILED.
        server.enqueue(new MockResponse().setResponseCode(401));
        assertEquals(RemoteEnvLoader.STATUS_UNAUTHORIZED, load().status);
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals(RemoteEnvLoader.STATUS_FAILED, load().status);
    }
}
