package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBDownloadDetailsModel.
 */
public final class DBDownloadDetailsModel_Adapter extends ModelAdapter<DBDownloadDetailsModel> {

    public DBDownloadDetailsModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "download_details";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `download_details`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `downloadId` INTEGER, `filePath` TEXT)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBDownloadDetailsModel model) {
        values.put("id", model.id);
        values.put("downloadId", model.downloadId);
        values.put("filePath", model.filePath);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBDownloadDetailsModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.downloadId = cursor.getLong(cursor.getColumnIndexOrThrow("downloadId"));
        model.filePath = cursor.getString(cursor.getColumnIndexOrThrow("filePath"));
    }

    @Override
    public long getAutoIncrementingId(DBDownloadDetailsModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBDownloadDetailsModel model, long id) {
        model.id = id;
    }
}
