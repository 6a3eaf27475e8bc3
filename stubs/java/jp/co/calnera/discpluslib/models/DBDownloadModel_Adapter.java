package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBDownloadModel.
 */
public final class DBDownloadModel_Adapter extends ModelAdapter<DBDownloadModel> {

    public DBDownloadModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "download";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `download`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `contentsId` INTEGER, `status` INTEGER)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBDownloadModel model) {
        values.put("id", model.id);
        values.put("contentsId", model.contentsId);
        values.put("status", model.status);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBDownloadModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.contentsId = cursor.getLong(cursor.getColumnIndexOrThrow("contentsId"));
        model.status = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
    }

    @Override
    public long getAutoIncrementingId(DBDownloadModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBDownloadModel model, long id) {
        model.id = id;
    }
}
