/*
 * Tests the list of downloaded movies. open seeds one completed movie1 row, its file under the
 * save path and its meta JSON under the private save path, then opens the list from the side menu
 * and waits for the loader. The tests play a row through its launch URI, delete an expired movie
 * from a dialog, delete checked rows in edit mode, and check that choosing the list while the
 * remote environment is still loading keeps it shown. Deletions are confirmed by the /delete
 * requests StandInServer logs, matched through notified.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.widget.Button;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import jp.co.welnono.ulizaplayer.host.Host;
import jp.co.welnono.ulizaplayer.net.RemoteEnv;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MovieListFragmentTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private MainActivity2 mActivity;
    private File mMovie;

    @Before
    public void setUp() throws Exception {
        StandInServer.ensureStarted();
        StandInServer.clearRequests();
        Host.reset();
    }

    /** A movie downloaded before, and the list showing it. */
    private MovieListFragment open(String metaJson) throws Exception {
        // The meta JSON passed in decides play rates and expiry and is written as movie1.j. The
        // row names movie1.mp4 relative to the save path. Files.copy throws if the target exists,
        // so open can run only once per test.
        mMovie = new File(AppSettings.getSavePath(), "movie1.mp4");
        Files.copy(new File("stubs/server/data/media/mp4/movie1.mp4").toPath(), mMovie.toPath());
        Files.write(new File(AppSettings.getPrivateSavePath(), "movie1.j").toPath(), metaJson.getBytes("UTF-8"));
        ContentValues row = new ContentValues();
        row.put("videoid", "movie1");
        row.put("title", "Test pattern");
        row.put("movie_file_name", "movie1.mp4");
        row.put("download_status", 3);
        mContext.getContentResolver().insert(PlayerContract.getContentUri(mContext), row);
        mActivity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ShadowLooper.idleMainLooper();
        ((ListView) mActivity.findViewById(R.id.side_menu)).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // the list's loader reads the rows in the background
        assertTrue(Host.runUntil(() -> list().getCount() == 1, 5000));
        // The fragment is returned so tests can call its menu handler directly.
        return (MovieListFragment) mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void listChosenAsTheEnvironmentLoadsStaysOverTheHomePage() throws Exception {
        // The latch holds every mock server response until it is released, so the environment
        // request is still unanswered while the activity starts. countDown then lets it answer
        // "{}".
        final CountDownLatch answer = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
                answer.await();
                return new MockResponse().setBody("{}");
            }
        });
        Map<String, Object> env = ReflectionHelpers.getField(RemoteEnv.getInstance(), "mMap");
        // RemoteEnv's environment URL is pointed at the mock server by writing its private map
        // directly.
        env.put(RemoteEnv.KEY_ENVIRONMENT_URL, server.url("/env").toString());
        mActivity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        answer.countDown();
        // the environment's result waits on the main looper when the Downloads row is tapped
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        ((ListView) mActivity.findViewById(R.id.side_menu)).performItemClick(null, 1, 1);
        ShadowLooper.idleMainLooper();
        // Once the posted environment result has run, content_frame must still hold the movie
        // list.
        assertTrue(mActivity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof MovieListFragment);
        server.shutdown();
    }

    private ListView list() {
        return (ListView) mActivity.findViewById(android.R.id.list);
    }

    /** The request was sent, with nothing more in its query ("..." + " " + any cookie). */
    private Callable<Boolean> notified(final String request) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (String sent : StandInServer.requests()) {
                    if ((sent + " ").startsWith(request)) {
                        return true;
                    }
                }
                return false;
            }
        };
    }

    @Test
    public void completedMovieIsPlayedFromTheFileThroughItsLaunchUri() throws Exception {
        open("{\"videoid\":\"movie1\",\"playbackrates\":{\"values\":[1.0,1.5]}}");
        list().performItemClick(null, 0, list().getAdapter().getItemId(0));

        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // AppStartParam parses the launch URI back, so each field the list put in can be checked:
        // playback mode, the file's full path as asset path, the stream id, the title, and the
        // rates from the meta JSON as floats.
        AppStartParam param = AppStartParam.fromUri(intent.getData());
        assertTrue(param.isPlaybackMode());
        assertEquals(mMovie.getPath(), param.getAssetPath());
        assertEquals("movie1", param.getWvstreamid());
        assertEquals("Test pattern", param.getTitle());
        assertEquals(Arrays.asList(1.0f, 1.5f), param.getPlaybackRates());

        // the player plays the file
        PlayerScreen.open(intent.getData().toString()).awaitRequest("GET /beacon?event=complete&videoid=movie1");
    }

    @Test
    public void expiredMovieOffersItsDeletion() throws Exception {
        // With an expirationtime of 1000 in the meta, the tap starts no activity and shows a
        // dialog fragment tagged "test" instead.
        open("{\"videoid\":\"movie1\",\"expirationtime\":1000}");
        list().performItemClick(null, 0, list().getAdapter().getItemId(0));
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(mActivity).getNextStartedActivity());

        AlertDialog dialog = (AlertDialog) ((android.support.v4.app.DialogFragment) mActivity
                .getSupportFragmentManager().findFragmentByTag("test")).getDialog();
        // the web view holds a cookie of the site that is no session
        CookieManager.getInstance().setCookie(StandInServer.BASE_URL + "/", "lang=ja");
        // Confirming sends a delete request with no sid, because the lang cookie is not taken as
        // the session. It also removes the row and the movie file.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(notified("GET /delete?videoid=movie1 "), 10000));
        assertEquals(null, DownloadServiceTest.column("movie1", "videoid"));
        assertFalse(mMovie.exists());
    }

    @Test
    public void editModeDeletesTheCheckedMovies() throws Exception {
        MovieListFragment fragment = open("{\"videoid\":\"movie1\"}");
        // The delete button, found by its text, turns on edit mode, where tapping a row checks it
        // instead of playing it.
        findButton(mActivity.getWindow().getDecorView(), mContext.getString(R.string.action_delete)).performClick();
        list().performItemClick(null, 0, list().getAdapter().getItemId(0));
        assertTrue(list().isItemChecked(0));

        // the session cookie comes after one whose name begins with the session's name
        CookieManager.getInstance().setCookie(StandInServer.BASE_URL + "/", "sidx=1");
        CookieManager.getInstance().setCookie(StandInServer.BASE_URL + "/", "sid=S9");
        fragment.onOptionsItemSelected(new RoboMenuItem(R.id.action_delete));
        // Only sid=S9 may be sent: sidx is not taken as the session cookie, although its name
        // begins with sid. Deleting also removes movie1.j and empties the list.
        assertTrue(Host.runUntil(notified("GET /delete?videoid=movie1&sid=S9 "), 10000));
        assertEquals(null, DownloadServiceTest.column("movie1", "videoid"));
        assertFalse(mMovie.exists());
        assertFalse(new File(AppSettings.getPrivateSavePath(), "movie1.j").exists());
        assertEquals(0, list().getAdapter().getCount());
    }

    /**
     * Depth-first search of the view tree for the first Button whose text equals the given text.
     * It returns null when none matches, so a caller's performClick would then throw
     * NullPointerException.
     */
    private static Button findButton(View view, String text) {
        if (view instanceof Button && text.equals(((Button) view).getText().toString())) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = findButton(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
