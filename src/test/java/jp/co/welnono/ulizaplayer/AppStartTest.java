/*
 * Drives the whole app end to end under Robolectric with native graphics. It starts StandInServer,
 * resolves the launcher intent and builds MainActivity2, then walks the main screen, side menu,
 * settings, two downloads and a player session, writing a PNG of each step through screenshot.
 * Host.reset clears state left by earlier tests, and idling the main looper lets posted work
 * finish before each assertion or screenshot. Download completion is polled with the
 * DownloadServiceTest helpers, and player progress is followed through the requests the server
 * logs.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import jp.co.welnono.ulizaplayer.host.Host;
import stubserver.StandInServer;

/**
 * Starts the stand-in server and the app the way the launcher does, uses it as a user would, and
 * saves a screenshot of each screen it shows in target/screenshots. The README's start command
 * runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void startAndUseTheApp() throws Exception {
        // Every test class calls ensureStarted, so the server is up whichever class runs first.
        StandInServer.ensureStarted();
        Host.reset();
        // the storage the movies are saved to: 16 GB with 12 GB free
        ShadowStatFs.registerStats(AppSettings.getSavePath(), 4000000, 3000000, 3000000);
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent is resolved through the package manager, so the assertions below check
        // the manifest: they fail if MainActivity2 is no longer the launcher entry.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity2.class.getName(), launch.getComponent().getClassName());

        // setup() runs create, start and resume. Idling the main looper afterwards lets posted
        // layout and loader work finish, so the first screenshot shows the settled screen.
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class, launch).setup();
        MainActivity2 activity = controller.get();
        ShadowLooper.idleMainLooper();
        screenshot(activity, "main");

        ListView menu = (ListView) activity.findViewById(R.id.side_menu);
        // The side menu must hold exactly three rows. Position 2, clicked below, is the last of
        // them and opens settings.
        assertEquals(3, menu.getAdapter().getCount());
        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        screenshot(activity, "side_menu");

        // Position and id are both 2, and the row view is passed as null.
        menu.performItemClick(null, 2, 2);
        // the drawer closes
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ListView settings = (ListView) activity.findViewById(android.R.id.list);
        // Only a lower bound of four preference rows is checked, so adding settings does not break
        // the test.
        assertTrue(settings.getAdapter().getCount() >= 4);
        screenshot(activity, "settings");

        // download links, as the web page hands them on
        controller.newIntent(new Intent(context, MainActivity2.class)
                .setData(DownloadServiceTest.downloadLink("movie1", "/media/mp4/movie1.mp4")));
        // Host.runUntil polls completed with a limit of 30000. The download counts as done only
        // once the row status and the file on disk both agree.
        assertTrue(Host.runUntil(DownloadServiceTest.completed("movie1", "movie1.mp4"), 30000));
        controller.newIntent(new Intent(context, MainActivity2.class)
                .setData(DownloadServiceTest.downloadLink("hls1", "/media/hls/hls1/index.m3u8")));
        // For the HLS link, completion is judged by the second segment, hls1/seg1.ts, inside the
        // folder named after the video id.
        assertTrue(Host.runUntil(DownloadServiceTest.completed("hls1", "hls1/seg1.ts"), 30000));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list is looked up again by id after the new intents, and it must now hold exactly
        // the two finished downloads.
        assertEquals(2, ((ListView) activity.findViewById(android.R.id.list)).getAdapter().getCount());
        screenshot(activity, "movie_list");

        // a play link, as the browser opens it: a pre-roll ad, then the movie
        PlayerScreen player = PlayerScreen.open(PlayerScreen.link("streaming", "assetpath", StandInServer.BASE_URL + "/media/mp4/movie1.mp4",
                "title", "Movie 1", "ad_url", StandInServer.BASE_URL + "/vast/preroll1.xml"));
        // awaitRequest waits for this line in the server's request log. The midpoint tracking
        // event of ad1 means the ad is playing when the next screenshot is taken.
        player.awaitRequest("GET /track?ad=ad1&event=midpoint");
        player.screenshot("player_ad");
        // The start beacon marks the movie itself starting after the ad. showController makes the
        // playback controls visible for the screenshot that follows.
        player.awaitRequest("GET /beacon?event=start");
        player.showController();
        player.screenshot("player");
        // The test ends only once the complete beacon arrives, so the movie is played through.
        player.awaitRequest("GET /beacon?event=complete");
    }

    /**
     * Renders the window's decor view off screen at a fixed 1080 by 1920 size: it measures with
     * EXACTLY specs, lays out, draws into an ARGB_8888 bitmap and writes a lossless PNG under
     * target/screenshots, relative to the working directory. Measuring and layout must come first,
     * or getWidth and getHeight could be zero and createBitmap would throw. A file of the same
     * name is overwritten.
     */
    static void screenshot(android.app.Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        // mkdirs returns false when the folder already exists, and the result is not checked.
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
