package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBAuditionModel.
 */
public final class DBAuditionModel_Adapter extends ModelAdapter<DBAuditionModel> {

    public DBAuditionModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "auditions";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `auditions`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `trackId` INTEGER)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBAuditionModel model) {
        values.put("id", model.id);
        values.put("trackId", model.trackId);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBAuditionModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.trackId = cursor.getLong(cursor.getColumnIndexOrThrow("trackId"));
    }

    @Override
    public long getAutoIncrementingId(DBAuditionModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBAuditionModel model, long id) {
        model.id = id;
    }
}
