package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import jp.co.welnono.ulizaplayer.host.Host;
import jp.co.welnono.ulizaplayer.media.MoviePlayerFragment;
import stubserver.StandInServer;

/**
 * The player screen that a play link opens, as the browser opens it, on a host that gives its
 * window the focus and creates its video surface, as a device's window manager does.
 */
public final class PlayerScreen {

    public final ActivityController<MovieActivity> controller;
    public final MovieActivity activity;

    private PlayerScreen(ActivityController<MovieActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** A play link: the launch scheme, the mode and the parameters, name=value in pairs. */
    public static String link(String mode, String... params) {
        StringBuilder sb = new StringBuilder("ulizaplayer:").append(mode);
        for (int i = 0; i < params.length; i += 2) {
            sb.append(i == 0 ? '?' : '&').append(params[i]).append('=').append(Uri.encode(params[i + 1]));
        }
        return sb.toString();
    }

    public static PlayerScreen open(String link) throws Exception {
        StandInServer.ensureStarted();
        Host.installDecoders();
        Context context = RuntimeEnvironment.getApplication();
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo info = context.getPackageManager().resolveActivity(view, 0);
        assertEquals(MovieActivity.class.getName(), info.activityInfo.name);
        PlayerScreen screen = new PlayerScreen(Robolectric.buildActivity(MovieActivity.class, view).setup());
        screen.controller.windowFocusChanged(true);
        return screen;
    }

    public MoviePlayerFragment fragment() {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof MoviePlayerFragment) {
                return (MoviePlayerFragment) f;
            }
        }
        return null;
    }

    /** Lets the app run until done says so; the video surfaces it shows are created. */
    public boolean runUntil(final Callable<Boolean> done, long timeoutMs) throws Exception {
        return Host.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                createSurfaces(activity.getWindow().getDecorView());
                return done.call();
            }
        }, timeoutMs);
    }

    private final List<SurfaceHolder> mCreated = new ArrayList<>();

    private void createSurfaces(View view) {
        if (view instanceof SurfaceView && !mCreated.contains(((SurfaceView) view).getHolder())) {
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            Collection<SurfaceHolder.Callback> callbacks = shadowOf((SurfaceView) view).getFakeSurfaceHolder().getCallbacks();
            if (!callbacks.isEmpty()) {
                mCreated.add(holder);
                for (SurfaceHolder.Callback callback : new ArrayList<>(callbacks)) {
                    callback.surfaceCreated(holder);
                    callback.surfaceChanged(holder, 0, view.getWidth(), view.getHeight());
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                createSurfaces(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** Waits for a request to the stand-in server that starts with the given text. */
    public void awaitRequest(final String start) throws Exception {
        assertTrue("no " + start + " in " + StandInServer.requests(), runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                for (String request : StandInServer.requests()) {
                    if (request.startsWith(start)) {
                        return true;
                    }
                }
                return false;
            }
        }, 30000));
    }

    /** Taps the video, unless the controller shows already. */
    public void showController() throws Exception {
        if (!fragment().isMovieControllerVisible()) {
            tap();
        }
    }

    /** A tap on the video, as a finger gives it. */
    public void tap() throws Exception {
        View root = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        float x = root.getWidth() / 2f;
        float y = root.getHeight() / 4f;
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Clicks the shown view with the given text. */
    public void click(String text) {
        View view = find(text);
        assertNotNull("no " + text + " shown", view);
        view.performClick();
    }

    /** The shown view with the given text, or null. */
    public View find(String text) {
        return find(activity.getWindow().getDecorView(), withText(text), true);
    }

    /** The first shown view of the given type, or null. */
    public <T extends View> T find(Class<T> type) {
        return type.cast(find(activity.getWindow().getDecorView(), type::isInstance, true));
    }

    /** The first view in the tree with the given text, shown or not, or null. */
    public static View find(View view, String text) {
        return find(view, withText(text), false);
    }

    /** The first view of the given type in the tree, shown or not, or null. */
    public static <T extends View> T find(View view, Class<T> type) {
        return type.cast(find(view, type::isInstance, false));
    }

    private static Predicate<View> withText(String text) {
        return view -> view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }

    private static View find(View view, Predicate<View> match, boolean shown) {
        if (match.test(view) && (!shown || view.isShown())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), match, shown);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public void screenshot(String name) throws Exception {
        AppStartTest.screenshot(activity, name);
    }
}
