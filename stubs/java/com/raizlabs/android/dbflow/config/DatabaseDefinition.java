package com.raizlabs.android.dbflow.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN of DBFlow's database definition (DBFlow is not served): the models of a database and
 * their adapters; it opens the database over Android's SQLite and creates the models' tables.
 * Consistency checks and backups are not done.
 */
public abstract class DatabaseDefinition {

    protected final List<Class<?>> models = new ArrayList<>();
    protected final Map<String, Class<?>> modelTableNames = new HashMap<>();
    protected final Map<Class<?>, ModelAdapter> modelAdapters = new LinkedHashMap<>();
    private SQLiteOpenHelper openHelper;

    public abstract Class<?> getAssociatedDatabaseClassFile();

    public abstract boolean isForeignKeysSupported();

    public abstract boolean areConsistencyChecksEnabled();

    public abstract boolean backupEnabled();

    public abstract boolean isInMemory();

    public abstract int getDatabaseVersion();

    public abstract String getDatabaseName();

    /**
     * Returns the platform SQLiteDatabase, where DBFlow returns its own DatabaseWrapper.
     */
    public synchronized SQLiteDatabase getWritableDatabase() {
        if (openHelper == null) {
            openHelper = new SQLiteOpenHelper(FlowManager.getContext(), isInMemory() ? null : getDatabaseName() + ".db",
                    null, getDatabaseVersion()) {
                @Override
                public void onConfigure(SQLiteDatabase db) {
                    db.setForeignKeyConstraintsEnabled(isForeignKeysSupported());
                }

                @Override
                public void onCreate(SQLiteDatabase db) {
                    for (ModelAdapter adapter : modelAdapters.values()) {
                        db.execSQL(adapter.getCreationQuery());
                    }
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                    // Only reruns the creation queries; DBFlow runs the database's migrations on
                    // upgrade, which this does not.
                    onCreate(db);
                }
            };
        }
        return openHelper.getWritableDatabase();
    }

    public ModelAdapter getModelAdapterForTable(Class<?> table) {
        return modelAdapters.get(table);
    }
}
