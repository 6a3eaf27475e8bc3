/*
 * Checks under Robolectric that the discplus database file exists, that it holds exactly the
 * expected twelve tables, and that after two saves of one DBSettingModel, a load by its id returns
 * the second value.
 */
package jp.co.calnera.discpluslib.models;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.FlowManager;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class MyDatabaseTest {

    @Test
    public void databaseOpensAtTheStartWithItsTablesAndKeepsWhatIsSaved() {
        Context context = RuntimeEnvironment.getApplication();
        // Checked before this test touches FlowManager, so the file must already have been created
        // when the application started.
        assertTrue(context.getDatabasePath("discplus.db").exists());
        SQLiteDatabase db = FlowManager.getDatabase("discplus").getWritableDatabase();
        Set<String> tables = new TreeSet<>();
        try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ?", new String[]{"table"})) {
            while (cursor.moveToNext()) {
                tables.add(cursor.getString(0));
            }
        }
        // Drops the tables that Android and SQLite keep for themselves; removeAll ignores any that
        // are absent.
        tables.removeAll(Arrays.asList("android_metadata", "sqlite_sequence"));
        // Compared as sorted sets, so order does not matter, but an extra or missing table fails.
        assertEquals(new TreeSet<>(Arrays.asList("auditions", "user", "contents", "user_contents", "download_details",
                "download", "download_history", "user_package", "track", "package", "settings", "notification")), tables);

        ModelAdapter<DBSettingModel> adapter = FlowManager.getModelAdapter(DBSettingModel.class);
        DBSettingModel setting = new DBSettingModel();
        setting.key = "autoplay";
        setting.value = "on";
        adapter.save(setting);
        setting.value = "off";
        adapter.save(setting);
        DBSettingModel read = new DBSettingModel();
        // load fills read by this id, so it must return what the second save wrote.
        read.id = setting.id;
        adapter.load(read);
        assertEquals("autoplay", read.key);
        assertEquals("off", read.value);
    }
}
