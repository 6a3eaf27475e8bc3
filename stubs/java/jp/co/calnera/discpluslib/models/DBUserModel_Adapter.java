package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBUserModel.
 */
public final class DBUserModel_Adapter extends ModelAdapter<DBUserModel> {

    public DBUserModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "user";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `user`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `userId` TEXT)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBUserModel model) {
        values.put("id", model.id);
        values.put("userId", model.userId);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBUserModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
    }

    @Override
    public long getAutoIncrementingId(DBUserModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBUserModel model, long id) {
        model.id = id;
    }
}
