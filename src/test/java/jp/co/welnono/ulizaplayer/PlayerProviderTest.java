/*
 * Tests the PlayerContract content provider through a ContentResolver. It covers the MIME types of
 * item and directory URIs, the uniqueness of videoid, updates addressed by row id, and that
 * deleting the whole table removes each row's files. insert fills the videoid, the movie file name
 * and a thumbnail name of id + ".t", which the delete test relies on.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class PlayerProviderTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();
    private final Uri mUri = PlayerContract.getContentUri(mContext);

    private Uri insert(String videoId, String movieFileName) {
        ContentValues row = new ContentValues();
        row.put("videoid", videoId);
        row.put("movie_file_name", movieFileName);
        row.put("thumbnail_file_name", videoId + ".t");
        return mResolver.insert(mUri, row);
    }

    /**
     * Creates the file and any missing parent folders. An existing file is left unchanged.
     */
    private static File touch(File file) throws Exception {
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void rowsAreUniquePerVideoAndAddressedById() {
        Uri item = insert("v1", "v1.mp4");
        assertEquals("vnd.android.cursor.item/vnd.uliza.wvplayer.movie", mResolver.getType(item));
        assertEquals("vnd.android.cursor.dir/vnd.uliza.wvplayer.movie", mResolver.getType(mUri));
        // A second insert for the same videoid must surface as an SQLException, not as a null
        // result.
        try {
            insert("v1", "other.mp4");
            fail("a second row for v1");
        } catch (SQLException expected) {
        }
        ContentValues values = new ContentValues();
        values.put("download_status", 3);
        assertEquals(1, mResolver.update(item, values, null, null));
        // An id with no row, such as 99, updates zero rows without throwing.
        assertEquals(0, mResolver.update(ContentUris.withAppendedId(mUri, 99), values, null, null));
    }

    @Test
    public void deletingRemovesTheFilesInsideTheSaveFolderOnly() throws Exception {
        File save = new File(AppSettings.getSavePath());
        // These files are the ones the hls1 row names: thumbnail hls1.t, meta hls1.j in the
        // private folder, and the hls1 folder holding its playlist and segment.
        File thumbnail = touch(new File(save, "hls1.t"));
        File meta = touch(new File(AppSettings.getPrivateSavePath(), "hls1.j"));
        File segment = touch(new File(save, "hls1/seg0.ts"));
        touch(new File(save, "hls1/media.m3u8"));
        File outside = touch(new File(save.getParentFile(), "outside.mp4"));
        insert("hls1", "hls1/media.m3u8");
        // This row's file name climbs out of the save folder with ../, and the delete must not
        // follow it.
        insert("evil", "../outside.mp4");

        // Both rows are deleted. The missing hls1 folder shows the whole folder of the playlist
        // goes, not only the playlist file, while the file outside the save folder stays.
        assertEquals(2, mResolver.delete(mUri, null, null));
        assertFalse(thumbnail.exists());
        assertFalse(meta.exists());
        assertFalse(segment.getParentFile().exists());
        assertTrue(outside.exists());
    }
}
