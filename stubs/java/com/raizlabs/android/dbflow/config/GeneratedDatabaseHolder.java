package com.raizlabs.android.dbflow.config;

/**
 * STAND-IN of the holder DBFlow's annotation processor (not served) generates for the app: it
 * creates the app's database definitions.
 */
public final class GeneratedDatabaseHolder extends DatabaseHolder {

    public GeneratedDatabaseHolder() {
        new MyDatabasediscplus_Database(this);
    }
}
