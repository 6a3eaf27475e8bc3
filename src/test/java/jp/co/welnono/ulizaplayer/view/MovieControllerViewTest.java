/*
 * Exercises three views on their own: MovieControllerView's visibility rules and listener calls,
 * EmbeddedAlertView's buttons and listener calls, and MovieSurfaceContainer's fitting of the
 * video. Listeners are dynamic proxies that log each method name into mCalls and return null, so
 * the tests compare the order of callbacks; a listener method with a primitive return type would
 * fail on that null. Controls are found with PlayerScreen.find by their text or class.
 */
package jp.co.welnono.ulizaplayer.view;

import static jp.co.welnono.ulizaplayer.PlayerScreen.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.net.RemoteEnv;

/** The views the player builds its screen from. */
@RunWith(RobolectricTestRunner.class)
public class MovieControllerViewTest {

    private final Application mApp = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for each test, so the call log starts empty every time.
     */
    private final List<String> mCalls = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private <T> T recorder(Class<T> type) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            mCalls.add(method.getName());
            return null;
        });
    }

    @Test
    public void controllerShowsItsControlsAndCallsItsListener() {
        MovieControllerView controller = new MovieControllerView(mApp);
        controller.initView();
        controller.reset();
        // The controller is placed in a started activity so that isShown reflects a real window.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(controller);
        controller.setListener(recorder(MovieControllerView.MovieControllerViewListener.class));
        View overlay = new View(mApp);
        controller.setOverlay(overlay);
        // Setting the overlay is expected to hide it until the controller is shown.
        assertEquals(View.INVISIBLE, overlay.getVisibility());

        controller.toggleControllerVisibility(true);
        controller.togglePlayPauseButtonVisibility(true);
        controller.toggleSkipButtonVisibility(true);
        controller.toggleSpeedButtonVisibility(true);
        controller.setSpeedButtonValue(1.5f);
        controller.updateTimeLabel("00:10", "01:00");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertTrue(find(controller, "00:10 / 01:00").isShown());
        // the skip buttons show where RemoteEnv allows skipping with buttons, but not for live
        View skipForward = find(controller, "+" + RemoteEnv.getSkipForwardSeconds() + "s");
        // The skip button's visibility follows RemoteEnv.allowSeekWithButton, and
        // isAllowSkipButton(false) hides it in either case.
        assertEquals(RemoteEnv.allowSeekWithButton(mApp), skipForward.isShown());
        controller.isAllowSkipButton(false);
        assertFalse(skipForward.isShown());

        // Each action below is expected to reach the listener once, in this order, and setting the
        // seek bar's progress is reported as onProgressChanged.
        controller.getPlayPauseButton().performClick();
        find(controller, "1.5x").performClick();
        find(controller, "Close").performClick();
        controller.enableSeekBar(true);
        SeekBar seekBar = find(controller, SeekBar.class);
        controller.setSeekBarProgress(30000, 60000);
        // 30000 of 60000 ms puts the bar at half its max, whatever that max is.
        assertEquals(seekBar.getMax() / 2, seekBar.getProgress());
        assertEquals(Arrays.asList("onPlayPauseClicked", "onChangeContentSpeed", "onCloseClicked", "onProgressChanged"), mCalls);

        // a control mask keeps the bars hidden; the play button still shows
        controller.setControllerVisibility(false);
        // setControllerVisibility(false) is expected to hide Close while leaving the play button
        // shown.
        assertFalse(find(controller, "Close").isShown());
        assertTrue(controller.getPlayPauseButton().isShown());
        controller.toggleControllerVisibility(false);
        assertEquals(View.INVISIBLE, overlay.getVisibility());
    }

    @Test
    public void alertOffersRetryOrCloseAndHidesOnEither() {
        EmbeddedAlertView alert = new EmbeddedAlertView(mApp);
        alert.setListener(recorder(EmbeddedAlertView.Listener.class));
        EmbeddedAlertView.Param param = new EmbeddedAlertView.ParamBuilder().setTitle("Playback failed")
                .setStatus(12003).setDetailCode("404").setDetailMessage("Not Found").build();

        // Every show and hide reports onChangeVisibility. With only a negative label "Close",
        // selectPositive is expected to call onClickNegative, as the list below shows.
        alert.show(param, "Retry", null);
        assertTrue(alert.isShowing());
        // The body shows the status, the detail code in parentheses and the message on the next
        // line.
        assertTrue(find(alert, "12003 (404)\nNot Found") != null);
        alert.selectPositive();
        assertFalse(alert.isShowing());
        alert.show(param, null, "Close");
        alert.selectPositive();

        assertEquals(Arrays.asList("onChangeVisibility", "onChangeVisibility", "onClickPositive",
                "onChangeVisibility", "onChangeVisibility", "onClickNegative"), mCalls);
    }

    @Test
    public void surfaceContainerFitsTheVideoInTheMiddle() {
        MovieSurfaceContainer container = new MovieSurfaceContainer(mApp, null);
        View surface = new View(mApp);
        container.addView(surface);
        container.setVideoSize(1920, 1080);
        // A 1920×1080 video in a 1000×1000 box fills the width. Height is 1000 × 1080 / 1920 =
        // 562.5, truncated to 562, and top is (1000 − 562) / 2 = 219.
        container.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        container.layout(0, 0, 1000, 1000);

        assertEquals(1000, surface.getWidth());
        assertEquals(562, surface.getHeight());
        assertEquals(219, surface.getTop());
    }
}
