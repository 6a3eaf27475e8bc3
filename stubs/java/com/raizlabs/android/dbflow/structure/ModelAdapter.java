package com.raizlabs.android.dbflow.structure;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.raizlabs.android.dbflow.config.DatabaseDefinition;

/**
 * STAND-IN of DBFlow's model adapter (DBFlow is not served): saves a model to its table and loads
 * it back by its "id" primary key, over Android's SQLite.
 */
public abstract class ModelAdapter<TModel> {

    private final DatabaseDefinition databaseDefinition;

    public ModelAdapter(DatabaseDefinition databaseDefinition) {
        this.databaseDefinition = databaseDefinition;
    }

    public abstract String getTableName();

    public abstract String getCreationQuery();

    public abstract void bindToContentValues(ContentValues values, TModel model);

    public abstract void loadFromCursor(Cursor cursor, TModel model);

    public abstract long getAutoIncrementingId(TModel model);

    public abstract void updateAutoIncrement(TModel model, long id);

    /** Inserts the model, or replaces the row of its id; a model with id 0 gets a new one. */
    public void save(TModel model) {
        ContentValues values = new ContentValues();
        bindToContentValues(values, model);
        if (getAutoIncrementingId(model) == 0) {
            values.remove("id");
        }
        long id = databaseDefinition.getWritableDatabase()
                .insertWithOnConflict(getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        updateAutoIncrement(model, id);
    }

    /** Fills the model from the row of its id. */
    public void load(TModel model) {
        try (Cursor cursor = databaseDefinition.getWritableDatabase().query(getTableName(), null, "id=?",
                new String[]{String.valueOf(getAutoIncrementingId(model))}, null, null, null)) {
            if (cursor.moveToFirst()) {
                loadFromCursor(cursor, model);
            }
        }
    }
}
