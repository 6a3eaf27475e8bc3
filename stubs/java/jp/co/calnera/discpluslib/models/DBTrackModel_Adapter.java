package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBTrackModel.
 */
public final class DBTrackModel_Adapter extends ModelAdapter<DBTrackModel> {

    public DBTrackModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "track";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `track`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `contentsId` INTEGER, `title` TEXT)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBTrackModel model) {
        values.put("id", model.id);
        values.put("contentsId", model.contentsId);
        values.put("title", model.title);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBTrackModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.contentsId = cursor.getLong(cursor.getColumnIndexOrThrow("contentsId"));
        model.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }

    @Override
    public long getAutoIncrementingId(DBTrackModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBTrackModel model, long id) {
        model.id = id;
    }
}
