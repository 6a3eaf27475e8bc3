package com.raizlabs.android.dbflow.config;

import android.content.Context;

import com.raizlabs.android.dbflow.structure.ModelAdapter;

/**
 * STAND-IN of DBFlow's entry point (DBFlow is not served): creates the app's database
 * definitions at its start and opens their databases.
 */
public final class FlowManager {

    private static Context sContext;
    private static DatabaseHolder sDatabaseHolder;

    private FlowManager() {
    }

    public static synchronized void init(Context context) {
        sContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        sDatabaseHolder = new GeneratedDatabaseHolder();
        for (DatabaseDefinition definition : sDatabaseHolder.getDatabaseDefinitions()) {
            definition.getWritableDatabase();
        }
    }

    static Context getContext() {
        return sContext;
    }

    public static DatabaseDefinition getDatabase(String databaseName) {
        return sDatabaseHolder.getDatabase(databaseName);
    }

    @SuppressWarnings("unchecked")
    public static <TModel> ModelAdapter<TModel> getModelAdapter(Class<TModel> table) {
        // An unknown class gives a NullPointerException or null here; DBFlow throws its
        // InvalidDBConfiguration error instead.
        return sDatabaseHolder.getDatabaseForTable(table).getModelAdapterForTable(table);
    }
}
