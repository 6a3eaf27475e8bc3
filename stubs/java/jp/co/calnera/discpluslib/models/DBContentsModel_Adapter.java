package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBContentsModel.
 */
public final class DBContentsModel_Adapter extends ModelAdapter<DBContentsModel> {

    public DBContentsModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "contents";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `contents`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBContentsModel model) {
        values.put("id", model.id);
        values.put("title", model.title);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBContentsModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }

    @Override
    public long getAutoIncrementingId(DBContentsModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBContentsModel model, long id) {
        model.id = id;
    }
}
