/*
 * Exercises the seek-preview thumbnail sprite and its loader. The first test paints a sprite so
 * that each tile's red value equals its index. It then checks which tile getBitmap returns for
 * positions from 0 to 1, and that release empties the data. The static helpers deliver,
 * loadAgainAfterCancel and slowBody drive any support Loader from a test thread while idling the
 * main looper, and PlaylistLoaderTest reuses them. The loader test queues three MockWebServer
 * responses, consumed in order by a cancelled load, its reload and a second loader.
 */
package jp.co.welnono.ulizaplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.content.Loader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieThumbnailDataTest {

    @Test
    public void positionPicksItsTileFromTheSprite() {
        // 20 tiles of 4x4, 10 to a row (the default); each tile painted with its own index
        Bitmap sprite = Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 8; y++) {
                // Tile row y/4 and column x/4 give the index row*10+column, written into red; for
                // example pixel (25, 6) lies in row 1, column 6, so its red is 16.
                sprite.setPixel(x, y, Color.rgb((y / 4) * 10 + x / 4, 0, 0));
            }
        }
        MovieThumbnailData data = new MovieThumbnailData(sprite,
                new SeekPreviewParams.Builder().setUrl("http://host/t.jpg").setCount(20).build());
        assertEquals(0, Color.red(data.getBitmap(0f).getPixel(1, 1)));
        // 0.68 of 20 tiles is 13.6, and the expected tile is 13; position 1 is expected to give
        // the last tile, 19, rather than an index of 20.
        assertEquals(13, Color.red(data.getBitmap(0.68f).getPixel(1, 1)));
        assertEquals(19, Color.red(data.getBitmap(1f).getPixel(1, 1)));
        // A tile's width is the sprite width of 40 divided by the 10 tiles to a row.
        assertEquals(4, data.getBitmap(0.5f).getWidth());
        data.release();
        // After release there is no sprite to cut a tile from, so getBitmap gives null.
        assertNull(data.getBitmap(0.5f));
    }

    /** Runs start and waits, as the main looper runs, for the result that the loader delivers. */
    @SuppressWarnings("unchecked")
    static <D> D deliver(Loader<D> loader, Runnable start) throws InterruptedException {
        // A one-slot array lets the lambda store the result, since the locals it captures must be
        // effectively final.
        final Object[] delivered = new Object[1];
        Loader.OnLoadCompleteListener<D> listener = (l, data) -> delivered[0] = data;
        loader.registerListener(0, listener);
        start.run();
        // Polls at most 1000 times, 10 ms apart, so for about ten seconds. Each pass runs the main
        // looper, where the loader posts its delivery, and the loop ends once a non-null result
        // arrives. A null return means nothing was delivered in time.
        for (int i = 0; i < 1000 && delivered[0] == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A support Loader holds one listener, so it is removed before a later call registers
        // another.
        loader.unregisterListener(listener);
        return (D) delivered[0];
    }

    /** Starts the loader, cancels its load as it reads, loads again and gives what that delivers. */
    static <D> D loadAgainAfterCancel(final Loader<D> loader, final MockWebServer server) throws InterruptedException {
        return deliver(loader, () -> {
            loader.startLoading();
            try {
                // takeRequest blocks until the loader's first request reaches the server; the 300
                // ms wait then lets the throttled body start arriving, so the cancel lands while
                // the load is reading.
                server.takeRequest();
                Thread.sleep(300);
            } catch (InterruptedException e) {
                // Runnable cannot throw a checked exception, so an interrupt becomes a test
                // failure.
                throw new AssertionError(e);
            }
            loader.cancelLoad();
            loader.forceLoad();
        });
    }

    /** A body that arrives a kilobyte every 100 ms, for a load that is cancelled while it reads. */
    static MockResponse slowBody() {
        // 20 KB at 1 KB per 100 ms takes about two seconds to send, far longer than the 300 ms
        // before the cancel.
        return new MockResponse().setBody(new Buffer().write(new byte[20 * 1024])).throttleBody(1024, 100, TimeUnit.MILLISECONDS);
    }

    @Test
    public void loaderDeliversTheImageAgainAndReportsWhatIsNoImage() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        MockWebServer server = new MockWebServer();
        // Responses are served in order: the slow body goes to the cancelled load, the PNG to its
        // reload and the HTML to the second loader.
        server.enqueue(slowBody());
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        server.enqueue(new MockResponse().setBody("<html>not an image</html>"));
        server.start();
        try {
            final MovieThumbnailDownloader loader = new MovieThumbnailDownloader(RuntimeEnvironment.getApplication(),
                    new SeekPreviewParams.Builder().setUrl(server.url("/t.png").toString()).setCount(20).build());
            // a load cancelled while it reads leaves the next one to load
            MovieThumbnailDownloader.Result result = loadAgainAfterCancel(loader, server);
            assertEquals(MovieThumbnailDownloader.NO_ERROR, result.status);
            assertEquals(4, result.movieThumbnailData.getBitmap(0f).getWidth());

            // started again, it hands on the image that it holds
            loader.stopLoading();
            // The HTML response is still queued for the second loader below only if this restart
            // delivers the held result without making a new request.
            assertNotNull(deliver(loader, loader::startLoading).movieThumbnailData);

            MovieThumbnailDownloader other = new MovieThumbnailDownloader(RuntimeEnvironment.getApplication(),
                    new SeekPreviewParams.Builder().setUrl(server.url("/t.png").toString()).setCount(20).build());
            result = deliver(other, other::startLoading);
            assertEquals(MovieThumbnailDownloader.NO_DATA, result.status);
            assertNull(result.movieThumbnailData);
        } finally {
            server.shutdown();
        }
    }
}
