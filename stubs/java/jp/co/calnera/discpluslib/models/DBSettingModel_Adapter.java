package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBSettingModel.
 */
public final class DBSettingModel_Adapter extends ModelAdapter<DBSettingModel> {

    public DBSettingModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "settings";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `settings`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `key` TEXT, `value` TEXT)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBSettingModel model) {
        values.put("id", model.id);
        values.put("key", model.key);
        values.put("value", model.value);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBSettingModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
        model.value = cursor.getString(cursor.getColumnIndexOrThrow("value"));
    }

    @Override
    public long getAutoIncrementingId(DBSettingModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBSettingModel model, long id) {
        model.id = id;
    }
}
