package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBUserContentsModel.
 */
public final class DBUserContentsModel_Adapter extends ModelAdapter<DBUserContentsModel> {

    public DBUserContentsModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "user_contents";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `user_contents`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `userId` TEXT, `contentsId` INTEGER)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBUserContentsModel model) {
        values.put("id", model.id);
        values.put("userId", model.userId);
        values.put("contentsId", model.contentsId);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBUserContentsModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
        model.contentsId = cursor.getLong(cursor.getColumnIndexOrThrow("contentsId"));
    }

    @Override
    public long getAutoIncrementingId(DBUserContentsModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBUserContentsModel model, long id) {
        model.id = id;
    }
}
