/*
 * Tests the settings screen that MainActivity2 shows after a click on the third side-menu item,
 * reading and writing the default SharedPreferences directly. One test checks that restore
 * defaults asks first and then clears the preferences while keeping the HLS key and IV; the other
 * inserts a downloading row through PlayerContract and checks that the whole preference screen is
 * disabled with an alert.
 */
package jp.co.welnono.ulizaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

    @Test
    public void restoreDefaultsAsksThenKeepsOnlyTheHlsKey() {
        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((ListView) activity.findViewById(R.id.side_menu)).performItemClick(null, 2, 2);
        // Runs the posted fragment transaction so the settings list exists before it is read.
        ShadowLooper.idleMainLooper();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        String keyName = activity.getString(R.string.pref_key_hls_Key_Encryption_Key);
        String ivName = activity.getString(R.string.pref_key_hls_Key_Encryption_IV);
        String mobile = activity.getString(R.string.pref_key_allow_download_via_mobile_network);
        // Seeds an HLS key and IV, a non-default mobile-download value and an unrelated key, so
        // the restore can be checked against each kind.
        sp.edit().putString(keyName, "K").putString(ivName, "I").putBoolean(mobile, false)
                .putString("other", "x").commit();

        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Searches the adapter for the preference whose key is the restore key; restore stays -1
        // if none is found, and the last match wins.
        int restore = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && activity.getString(R.string.pref_key_restore_default_settings)
                    .equals(((Preference) item).getKey())) {
                restore = i;
            }
        }
        list.performItemClick(null, restore, restore);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog only asks; until it is confirmed every preference, including the unrelated
        // key, remains.
        assertTrue(sp.contains("other"));

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(sp.contains("other"));
        // After confirmation the unrelated key is gone and the mobile-download value reads true
        // again, while the HLS key and IV keep their seeded values.
        assertTrue(sp.getBoolean(mobile, false));
        assertEquals("K", sp.getString(keyName, null));
        assertEquals("I", sp.getString(ivName, null));
        assertTrue(list.getAdapter().getCount() >= 4);
    }

    @Test
    public void settingsAreLockedWhileADownloadRuns() {
        android.content.Context context = org.robolectric.RuntimeEnvironment.getApplication();
        android.content.ContentValues row = new android.content.ContentValues();
        row.put("videoid", "movie1");
        row.put("download_status", 1);
        // A row with download_status 1 is inserted before the activity opens, so the settings
        // fragment sees a download in progress when it starts.
        context.getContentResolver().insert(PlayerContract.getContentUri(context), row);

        MainActivity2 activity = Robolectric.buildActivity(MainActivity2.class).setup().get();
        ((ListView) activity.findViewById(R.id.side_menu)).performItemClick(null, 2, 2);
        ShadowLooper.idleMainLooper();
        SettingsFragment settings = (SettingsFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertFalse(settings.getPreferenceScreen().isEnabled());
        assertEquals(activity.getString(R.string.dlg_settings_alert_downloading),
                org.robolectric.Shadows.shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
    }
}
