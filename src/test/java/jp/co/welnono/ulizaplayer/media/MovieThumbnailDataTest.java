package jp.co.welnono.ulizaplayer.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MovieThumbnailDataTest {

    @Test
    public void positionPicksItsTileFromTheSprite() {
        // 20 tiles of 4x4, 10 to a row (the default); each tile painted with its own index
        Bitmap sprite = Bitmap.createBitmap(40, 8, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 8; y++) {
                sprite.setPixel(x, y, Color.rgb((y / 4) * 10 + x / 4, 0, 0));
            }
        }
        MovieThumbnailData data = new MovieThumbnailData(sprite,
                new SeekPreviewParams.Builder().setUrl("http://host/t.jpg").setCount(20).build());
        assertEquals(0, Color.red(data.getBitmap(0f).getPixel(1, 1)));
        assertEquals(13, Color.red(data.getBitmap(0.68f).getPixel(1, 1)));
        assertEquals(19, Color.red(data.getBitmap(1f).getPixel(1, 1)));
        assertEquals(4, data.getBitmap(0.5f).getWidth());
        data.release();
        assertNull(data.getBitmap(0.5f));
    }
}
