/*
 * Checks how Meta.fromJson reads a video's meta JSON. Members it does not know, and nested members
 * it passes over, are skipped so the members after them are still read. A value of the wrong type
 * on a member it does read makes the whole parse return null.
 */
package jp.co.welnono.ulizaplayer.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.StringReader;
import java.util.Arrays;

import jp.co.welnono.ulizaplayer.AppStartParam;

/** The meta of a video as the download service and the list read it. */
@RunWith(RobolectricTestRunner.class)
public class MetaTest {

    /**
     * Wraps inline JSON in a StringReader; the tests treat a null result as a failed parse.
     */
    private static Meta parse(String json) {
        return Meta.fromJson(new StringReader(json));
    }

    @Test
    public void membersOfOtherTypesOrNamesAreSkippedAndWhatFollowsIsRead() {
        // A null duration is expected to read as 0. Panorama is read down to inputType despite the
        // extra stereo member, and the playbackrates default is skipped, so title and size after
        // them still arrive.
        Meta meta = parse("{\"videoid\":\"v1\",\"duration\":null,"
                + "\"panorama\":{\"videoType\":\"equirectangular\",\"stereo\":true,\"inputType\":\"mono\"},"
                + "\"playbackrates\":{\"values\":[1.0,1.5],\"default\":1.0},\"title\":\"T\",\"size\":42}");
        assertEquals("v1", meta.getVideoId());
        assertEquals(0, meta.getDuration());
        assertEquals(AppStartParam.PanoramaParam.InputType.mono, meta.getPanoramaParams().getInputType());
        assertEquals(Arrays.asList(1.0, 1.5), meta.getPlaybackrate());
        assertEquals("T", meta.getTitle());
        assertEquals(42, meta.getVideoSize());

        // With an unknown steps member ahead of values, playbackrate is expected to be null, yet
        // title after it is still read.
        meta = parse("{\"playbackrates\":{\"steps\":[1.0],\"values\":[2.0]},\"title\":\"T\"}");
        assertNull(meta.getPlaybackrate());
        assertEquals("T", meta.getTitle());
    }

    @Test
    public void valueOfAWrongTypeGivesNoMeta() {
        // Each case puts videoid after the faulty value, and the null result shows the parse gives
        // up rather than skipping. A null title fails here, while a null duration above reads as
        // 0.
        assertNull(parse("{\"title\":null,\"videoid\":\"v1\"}"));
        assertNull(parse("{\"panorama\":{\"videoType\":1,\"inputType\":\"mono\"},\"videoid\":\"v1\"}"));
        assertNull(parse("{\"playbackrates\":{\"values\":[1.0,\"fast\",2.0]},\"videoid\":\"v1\"}"));
    }
}
