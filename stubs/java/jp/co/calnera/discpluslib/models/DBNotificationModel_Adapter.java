package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBNotificationModel.
 */
public final class DBNotificationModel_Adapter extends ModelAdapter<DBNotificationModel> {

    public DBNotificationModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "notification";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `notification`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `message` TEXT)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBNotificationModel model) {
        values.put("id", model.id);
        values.put("message", model.message);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBNotificationModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.message = cursor.getString(cursor.getColumnIndexOrThrow("message"));
    }

    @Override
    public long getAutoIncrementingId(DBNotificationModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBNotificationModel model, long id) {
        model.id = id;
    }
}
