/*
 * Drives SubtitleHandler end to end against subtitle files served by StandInServer, with a fake
 * media clock the test moves by hand, and checks the WebVTT parser's rules on inline text. The
 * handler test runs its steps in order: parse the JSON, pick the default language, load the
 * languages and wait for the layout, set the clock, then start. toggleLanguage is expected to step
 * from Off to Eng to Jap and back to Off. Background threads and the main looper are both advanced
 * by short sleeps followed by idling the looper.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttSubtitleParser;
import stubserver.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SubtitleHandlerTest {

    /**
     * Two subtitle sources with one color and one font family; the setup loop waits until the
     * handler lists at least three labels.
     */
    private static final String JSON = "{\"subtitles\":{\"src\":["
            + "{\"label\":\"English\",\"url\":\"" + StandInServer.BASE_URL + "/media/subtitles/movie1_en.vtt\"},"
            + "{\"label\":\"Japanese\",\"url\":\"" + StandInServer.BASE_URL + "/media/subtitles/movie1_ja.vtt\"}],"
            + "\"color\":[\"#FFFF00\"],\"font_family\":[\"serif\"]}}";

    /**
     * The position the fake clock reports; writing it is how the test moves playback.
     */
    private long mPosition;
    private SubtitleLayout mLayout;

    /** The text the layout shows once the handler has caught up with the clock at position. */
    private String shownAt(long position) throws InterruptedException {
        mPosition = position;
        // Twenty rounds of a 10 ms sleep plus 50 ms of main-looper time, about 1 s of looper time
        // in all, give the handler's worker time to see the new position and post its update
        // before the view is read.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // The layout's first child holds the cue text; a view that is not VISIBLE counts as no cue
        // and is returned as "".
        TextView text = (TextView) mLayout.getChildAt(0);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void handlerShowsTheCueOfTheClockInTheChosenLanguage() throws Exception {
        StandInServer.ensureStarted();
        SubtitleHandler handler = new SubtitleHandler(RuntimeEnvironment.getApplication());
        assertTrue(handler.parseJson(RuntimeEnvironment.getApplication(), JSON));
        assertEquals("Off", handler.setDefaultLanguage());
        handler.loadLangs(new SubtitleHandler.SubtitleStateListener() {
            @Override
            public void onReady(SubtitleLayout layout) {
                mLayout = layout;
            }
        });
        // Waits at most 200 × 20 ms, idling the main looper each time so onReady can be delivered,
        // until the layout exists and at least three labels are loaded.
        for (int i = 0; i < 200 && (mLayout == null || handler.getLabels().size() < 3); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(mLayout);
        handler.setMediaClock(new IMediaClock() {
            @Override
            public long getCurrentPosition() {
                return mPosition;
            }
        });
        handler.startWhenReady();

        // chosen while the update of Off still waits on the main thread, and found before it runs
        Thread.sleep(100);
        mPosition = 1000;
        assertEquals("Eng", handler.toggleLanguage());
        Thread.sleep(100);
        // The expected texts mean the English file has a cue covering 1000 ms, none at 1800 ms,
        // and another at 2500 ms.
        assertEquals("Hello", shownAt(1000));
        assertEquals("", shownAt(1800));
        assertEquals("World & more", shownAt(2500));
        assertEquals("Jap", handler.toggleLanguage());
        // After the switch to Japanese the cue at 2600 ms shows without any seek, and Off then
        // blanks the layout even at a position that had a cue.
        assertEquals("世界", shownAt(2600));
        assertEquals("Off", handler.toggleLanguage());
        assertEquals("", shownAt(1000));
        handler.release();
    }

    /**
     * Parses VTT text and returns the cues active at position, passing null as findCues' second
     * argument.
     */
    private static List<? extends Cue> parse(String vtt, long position) throws ParserException {
        return new WebVttSubtitleParser().parse(new ByteArrayInputStream(vtt.getBytes()))
                .findCues(position, null);
    }

    @Test
    public void parserRules() throws Exception {
        try {
            // A WEBVTTX header must throw ParserException; fail runs only if the parser accepts
            // it.
            parse("WEBVTTX\n\n00:01.000 --> 00:02.000\nA\n", 1500);
            fail("header");
        } catch (ParserException expected) {
        }
        // hours are optional, settings follow the end time, identifiers and notes are skipped
        assertEquals("A", parse("WEBVTT - title\n\nNOTE a note\n\nid\n01:00:01.000 --> 01:00:02.000 line:0\nA\n", 3601500).get(0).text);
        // a malformed timing line drops its cue only
        assertEquals("B", parse("WEBVTT\n\n00:01.00 --> 00:02.000\nA\n\n00:01.000 --> 00:02.000\nB\n", 1500).get(0).text);
        // overlapping cues show together; one starting before the previous one is dropped,
        // and so is one that ends before it starts
        String vtt = "WEBVTT\n\n00:01.000 --> 00:03.000\nA\n\n00:02.000 --> 00:04.000\nB\n\n"
                + "00:00.500 --> 00:05.000\nC\n\n00:02.500 --> 00:02.400\nD\n";
        // At 2450 ms A (1000–3000) and B (2000–4000) overlap. C starts at 500, before B, so it is
        // dropped, and D ends before it starts, so two cues remain.
        List<? extends Cue> cues = parse(vtt, 2450);
        assertEquals(2, cues.size());
        assertEquals("A", cues.get(0).text);
        // The second active cue, the one starting at 2000 ms, is expected to carry index 1.
        assertEquals(1, ((WebVttCue) cues.get(1)).index);
    }
}
