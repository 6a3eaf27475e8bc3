package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBPackageModel.
 */
public final class DBPackageModel_Adapter extends ModelAdapter<DBPackageModel> {

    public DBPackageModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "package";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `package`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `title` TEXT)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBPackageModel model) {
        values.put("id", model.id);
        values.put("title", model.title);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBPackageModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
    }

    @Override
    public long getAutoIncrementingId(DBPackageModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBPackageModel model, long id) {
        model.id = id;
    }
}
