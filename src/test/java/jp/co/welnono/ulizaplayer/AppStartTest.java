package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import stubserver.StandInServer;

/**
 * Starts the stand-in server and the app the way the launcher does, and saves a screenshot of each
 * screen it shows in target/screenshots. The README's start command runs this class.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest {

    @Test
    public void launcherShowsSideMenuAndSettings() throws Exception {
        StandInServer.ensureStarted();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull(launch);
        assertEquals(MainActivity2.class.getName(), launch.getComponent().getClassName());

        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class, launch).setup();
        MainActivity2 activity = controller.get();
        ShadowLooper.idleMainLooper();

        ListView menu = (ListView) activity.findViewById(R.id.side_menu);
        assertTrue(menu.getAdapter().getCount() > 0);
        screenshot(activity, "main_settings");

        ((android.support.v4.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout))
                .openDrawer(android.support.v4.view.GravityCompat.START, false);
        ShadowLooper.idleMainLooper();
        screenshot(activity, "main_side_menu");

        ListView settings = (ListView) activity.findViewById(android.R.id.list);
        assertNotNull(settings);
        assertTrue(settings.getAdapter().getCount() >= 4);
    }

    static void screenshot(android.app.Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screenshots");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
