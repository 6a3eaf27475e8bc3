/*
 * Checks how AppStartParam reads ulizaplayer: URIs and what MoviePlayerParam keeps. The tests
 * build a URI with the Builder and read it back, read one launch URI carrying many parameters,
 * pass a player parameter through a Parcel, refuse URIs that are malformed or null, and check how
 * playback rates are rounded and filtered. Robolectric supplies the android.net.Uri and Parcel
 * classes the code needs.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import jp.co.welnono.ulizaplayer.media.MoviePlayerParam;

@RunWith(RobolectricTestRunner.class)
public class AppStartParamTest {

    @Test
    public void builderUriParsesBackToTheSameValues() {
        AppStartParam.PanoramaParam panorama = new AppStartParam.PanoramaParam();
        panorama.setInputType(AppStartParam.PanoramaParam.InputType.stereo_over_under);
        // The title's &, = and % must be encoded into the URI and decoded back unchanged.
        Uri uri = new AppStartParam.Builder()
                .setAssetPath("/sdcard/movies/v1/media_360.m3u8")
                .setWvstreamId("v1")
                .setTitle("A & B = 100%")
                .setPlaybackRates(Arrays.asList(1.0f, 1.5f))
                .setPanoramaParam(panorama)
                .build().createUri();

        AppStartParam param = AppStartParam.fromUri(uri);
        assertEquals("ulizaplayer", uri.getScheme());
        // The builder sets neither mode nor media type, so STREAMING and HLS must come from
        // reading the URI.
        assertEquals(AppStartParam.Mode.STREAMING, param.getMode());
        assertTrue(param.isPlaybackMode());
        assertEquals("/sdcard/movies/v1/media_360.m3u8", param.getAssetPath());
        assertEquals(AppStartParam.MediaType.HLS, param.getMediaType());
        assertEquals("v1", param.getWvstreamid());
        assertEquals("A & B = 100%", param.getTitle());
        assertEquals(Arrays.asList(1.0f, 1.5f), param.getPlaybackRates());
        assertEquals(AppStartParam.PanoramaParam.InputType.stereo_over_under,
                param.getPanoramaParam().getInputType());
    }

    @Test
    public void launchUriGivesEveryParameter() {
        // assetpath goes through Uri.encode so that its own ?k=1 stays inside the value; the other
        // URL values are percent-encoded by hand.
        AppStartParam param = AppStartParam.fromUri(Uri.parse("ulizaplayer:streaming?assetpath="
                + Uri.encode("https://host/v.mp4?k=1") + "&sid=S1&start=12&playerctrlmask=1"
                + "&thumbnailurl=http%3A%2F%2Fhost%2Ft.jpg&thumbnailcount=100&overlayurl=http%3A%2F%2Fhost%2Fo"
                + "&overlayvisibility=hidden&ad_url=http%3A%2F%2Fhost%2Fvast&akamai_viewer=x&closewhencompleted=1"));
        // UseSslMp4Streaming is false in application.json
        assertEquals("http://host/v.mp4?k=1", param.getAssetPath());
        assertEquals("S1", param.getSid());
        assertEquals(12, param.getStart());
        assertEquals(1, param.getPlayerCtrlMask());
        assertEquals(100, param.getSeekPreviewParams().getCount());
        assertEquals(AppStartParam.OverlayWebViewParam.Visibility.hidden,
                param.getOverlayWebViewParam().getVisibility());
        // ad_url is kept under its own name, while akamai_viewer is read back under the key
        // viewer.
        assertEquals("http://host/vast", param.getAdParams().getString("ad_url"));
        assertEquals("x", param.getAkamaiCustomData().get("viewer"));
        assertTrue(param.shouldClosePlayerWhenCompleted());
        // Without panorama parameters there is no panorama object.
        assertNull(param.getPanoramaParam());
    }

    @Test
    public void playerParamKeepsItsValuesThroughAParcel() {
        // The subtitle JSON is encoded so that its braces and quotes survive the query.
        MoviePlayerParam param = MoviePlayerParam.Builder.buildFromAppStartParam(AppStartParam.fromUri(Uri.parse(
                "ulizaplayer:streaming?assetpath=http%3A%2F%2Fhost%2Fv.m3u8&sid=S1&akamai_viewer=x&playbackrates=1.0,1.5"
                + "&subtitle=" + Uri.encode("{\"subtitles\":{}}") + "&disablebgplayback=1"
                + "&panoramavideotype=equirectangular&panoramainputtype=stereo_over_under")));
        Parcel parcel = Parcel.obtain();
        param.writeToParcel(parcel, 0);
        // Reading starts from the current position, so the parcel must be rewound first.
        parcel.setDataPosition(0);
        MoviePlayerParam read = MoviePlayerParam.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals("S1", read.getSid());
        assertEquals("x", read.getAkamaiCustomData().get("viewer"));
        assertEquals(Arrays.asList(1.0f, 1.5f), read.getPlaybackRates());
        assertEquals("{\"subtitles\":{}}", read.mSubtitleParamsJson);
        assertTrue(read.isDisableBackgroundPlayback());
        assertEquals(AppStartParam.PanoramaParam.InputType.stereo_over_under, read.getPanoramaParam().getInputType());
        // The URI gives no index, so 0 is expected.
        assertEquals(0, read.getIndex());
    }

    @Test
    public void malformedUrisAreRefused() {
        assertNull(AppStartParam.fromUri(Uri.parse("https://host/page?assetpath=x")));
        assertNull(AppStartParam.fromUri(Uri.parse("ulizaplayer:unknown?assetpath=x")));
        assertNull(AppStartParam.fromUri(null));
        // An empty key and a key without a value must not stop parsing. Without assetpath a param
        // is still returned, but it is not in playback mode.
        AppStartParam noAsset = AppStartParam.fromUri(Uri.parse("ulizaplayer:streaming?title=x&=y&z"));
        assertFalse(noAsset.isPlaybackMode());
        // One bad rate in "1,x" makes the whole list null, and a missing start reads as 0.
        AppStartParam badRates = AppStartParam.fromUri(Uri.parse("ulizaplayer:playlist?assetpath=a.json&playbackrates=1,x"));
        assertTrue(badRates.isPlayListUrl());
        assertNull(badRates.getPlaybackRates());
        assertEquals(0, badRates.getStart());
    }

    @Test
    public void playbackRatesAreRoundedAndFiltered() {
        // 0.05 is dropped, while 1.04 and 1.0 both become 1.0 and appear once, leaving [0.3, 1.0].
        assertEquals(Arrays.asList(0.3f, 1.0f), AppStartParam.validationCheckForPlaybackrates(
                Arrays.asList(0.3, 0.05, 1.04, 1.0)));
        // When every rate is filtered out, the result is null, not an empty list.
        assertNull(AppStartParam.validationCheckForPlaybackrates(Arrays.asList(0.01)));
    }
}
