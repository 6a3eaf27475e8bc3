/*
 * Checks that a PlaylistLoader cancelled while the first response is still arriving completes its
 * next load with the second response. It reuses MovieThumbnailDataTest's slow body and its
 * cancel-and-reload helper against a MockWebServer.
 */
package jp.co.welnono.ulizaplayer.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    @Test
    public void loadCancelledWhileItReadsLeavesTheNextOneToLoad() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(MovieThumbnailDataTest.slowBody());
        // The reload gets this playlist JSON, read from a path relative to the test's working
        // directory; the test expects it to hold two entries.
        server.enqueue(new MockResponse().setBody(new String(Files.readAllBytes(
                new File("stubs/server/data/playlist/speed1.json").toPath()), "UTF-8")));
        server.start();
        try {
            final PlaylistLoader loader = new PlaylistLoader(RuntimeEnvironment.getApplication(),
                    server.url("/playlist").toString());
            PlaylistLoader.Result result = MovieThumbnailDataTest.loadAgainAfterCancel(loader, server);
            assertEquals(PlaylistLoader.NO_ERROR, result.loaderError);
            assertEquals(2, result.playlist.size());
        } finally {
            server.shutdown();
        }
    }
}
