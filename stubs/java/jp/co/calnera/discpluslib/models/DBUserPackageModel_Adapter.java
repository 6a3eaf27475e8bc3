package jp.co.calnera.discpluslib.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;
import com.raizlabs.android.dbflow.config.DatabaseHolder;
import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of the adapter DBFlow's annotation processor (not served) generates for DBUserPackageModel.
 */
public final class DBUserPackageModel_Adapter extends ModelAdapter<DBUserPackageModel> {

    public DBUserPackageModel_Adapter(DatabaseHolder holder, DatabaseDefinition databaseDefinition) {
        super(databaseDefinition);
    }

    @Override
    public String getTableName() {
        return "user_package";
    }

    @Override
    public String getCreationQuery() {
        return "CREATE TABLE IF NOT EXISTS `user_package`(`id` INTEGER PRIMARY KEY AUTOINCREMENT, `userId` TEXT, `packageId` INTEGER)";
    }

    @Override
    public void bindToContentValues(ContentValues values, DBUserPackageModel model) {
        values.put("id", model.id);
        values.put("userId", model.userId);
        values.put("packageId", model.packageId);
    }

    @Override
    public void loadFromCursor(Cursor cursor, DBUserPackageModel model) {
        model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
        model.userId = cursor.getString(cursor.getColumnIndexOrThrow("userId"));
        model.packageId = cursor.getLong(cursor.getColumnIndexOrThrow("packageId"));
    }

    @Override
    public long getAutoIncrementingId(DBUserPackageModel model) {
        return model.id;
    }

    @Override
    public void updateAutoIncrement(DBUserPackageModel model, long id) {
        model.id = id;
    }
}
