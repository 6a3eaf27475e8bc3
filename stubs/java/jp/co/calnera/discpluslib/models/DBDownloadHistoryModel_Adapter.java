package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBDownloadHistoryModel.
 */
public final class DBDownloadHistoryModel_Adapter extends ModelAdapter<DBDownloadHistoryModel> {

    public DBDownloadHistoryModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "download_history";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `download_history`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `contentsId` INTEGER, `downloadedAt` INTEGER)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBDownloadHistoryModel model) {
        values.put("id", model.id);
        values.put("contentsId", model.contentsId);
        values.put("downloadedAt", model.downloadedAt);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBDownloadHistoryModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.contentsId = cursor.getLong(cursor.getColumnIndexOrThrow("contentsId"));
        model.downloadedAt = cursor.getLong(cursor.getColumnIndexOrThrow("downloadedAt"));
    }

    @Override
    public long getAutoIncrementingId(DBDownloadHistoryModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBDownloadHistoryModel model, long id) {
        model.id = id;
    }
}
