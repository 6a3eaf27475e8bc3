package com.raizlabs.android.dbflow.config;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * STAND-IN of DBFlow's database holder (DBFlow is not served): which database each model is in.
 */
public class DatabaseHolder {

    /**
     * Type converters are not held here; DBFlow's holder also maps field types to their
     * converters.
     */
    private final Map<Class<?>, DatabaseDefinition> databaseDefinitionMap = new HashMap<>();
    private final Map<String, DatabaseDefinition> databaseNameMap = new LinkedHashMap<>();

    public void putDatabaseForTable(Class<?> table, DatabaseDefinition databaseDefinition) {
        databaseDefinitionMap.put(table, databaseDefinition);
        databaseNameMap.put(databaseDefinition.getDatabaseName(), databaseDefinition);
    }

    public DatabaseDefinition getDatabaseForTable(Class<?> table) {
        return databaseDefinitionMap.get(table);
    }

    public DatabaseDefinition getDatabase(String databaseName) {
        return databaseNameMap.get(databaseName);
    }

    Collection<DatabaseDefinition> getDatabaseDefinitions() {
        return databaseNameMap.values();
    }
}
