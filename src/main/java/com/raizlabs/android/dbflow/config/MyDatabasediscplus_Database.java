/*
 * Registers twelve model classes with one SQLite database definition named "discplus". The
 * constructor first registers this definition in the shared holder under each model class. It then
 * fills the inherited model list, the table-name-to-class map and the class-to-adapter map, one
 * model at a time. The overridden getters fix the database's settings: version 1, stored on disk
 * rather than in memory, and foreign keys, consistency checks and backup all reported as off.
 */
package com.raizlabs.android.dbflow.config;

import jp.co.calnera.discpluslib.models.DBAuditionModel;
import jp.co.calnera.discpluslib.models.DBAuditionModel_Adapter;
import jp.co.calnera.discpluslib.models.DBContentsModel;
import jp.co.calnera.discpluslib.models.DBContentsModel_Adapter;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel;
import jp.co.calnera.discpluslib.models.DBDownloadDetailsModel_Adapter;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel;
import jp.co.calnera.discpluslib.models.DBDownloadHistoryModel_Adapter;
import jp.co.calnera.discpluslib.models.DBDownloadModel;
import jp.co.calnera.discpluslib.models.DBDownloadModel_Adapter;
import jp.co.calnera.discpluslib.models.DBNotificationModel;
import jp.co.calnera.discpluslib.models.DBNotificationModel_Adapter;
import jp.co.calnera.discpluslib.models.DBPackageModel;
import jp.co.calnera.discpluslib.models.DBPackageModel_Adapter;
import jp.co.calnera.discpluslib.models.DBSettingModel;
import jp.co.calnera.discpluslib.models.DBSettingModel_Adapter;
import jp.co.calnera.discpluslib.models.DBTrackModel;
import jp.co.calnera.discpluslib.models.DBTrackModel_Adapter;
import jp.co.calnera.discpluslib.models.DBUserContentsModel;
import jp.co.calnera.discpluslib.models.DBUserContentsModel_Adapter;
import jp.co.calnera.discpluslib.models.DBUserModel;
import jp.co.calnera.discpluslib.models.DBUserModel_Adapter;
import jp.co.calnera.discpluslib.models.DBUserPackageModel;
import jp.co.calnera.discpluslib.models.DBUserPackageModel_Adapter;
import jp.co.calnera.discpluslib.models.MyDatabase;

/**
 * Binds the model classes and their adapters to the "discplus" database.
 */
public final class MyDatabasediscplus_Database extends DatabaseDefinition {

  /**
   * Used to create references to models within this database.
   */
  public MyDatabasediscplus_Database(DatabaseHolder holder) {
   // Each call records this definition in the shared holder under one model class. All twelve
   // classes that get adapters below are registered here first, so adding a table means adding a
   // line here as well as the three lines further down.
   holder.putDatabaseForTable(DBAuditionModel.class, this);
   holder.putDatabaseForTable(DBUserModel.class, this);
   holder.putDatabaseForTable(DBContentsModel.class, this);
   holder.putDatabaseForTable(DBUserContentsModel.class, this);
   holder.putDatabaseForTable(DBDownloadDetailsModel.class, this);
   holder.putDatabaseForTable(DBDownloadModel.class, this);
   holder.putDatabaseForTable(DBDownloadHistoryModel.class, this);
   holder.putDatabaseForTable(DBUserPackageModel.class, this);
   holder.putDatabaseForTable(DBTrackModel.class, this);
   holder.putDatabaseForTable(DBPackageModel.class, this);
   holder.putDatabaseForTable(DBSettingModel.class, this);
   holder.putDatabaseForTable(DBNotificationModel.class, this);
   // Every model goes through the same three steps: add its class to the model list, map its table
   // name to the class, and build its adapter with the same holder and this definition. The string
   // is the key for lookups by table name, so "auditions" resolves to DBAuditionModel.
   this.models.add(DBAuditionModel.class);
   this.modelTableNames.put("auditions", DBAuditionModel.class);
   // Adapters are built in the order listed while the constructor is still running, so when an
   // early adapter is created, the later models are not yet in these collections.
   this.modelAdapters.put(DBAuditionModel.class, new DBAuditionModel_Adapter(holder,this));
   this.models.add(DBUserModel.class);
   this.modelTableNames.put("user", DBUserModel.class);
   this.modelAdapters.put(DBUserModel.class, new DBUserModel_Adapter(holder,this));
   this.models.add(DBContentsModel.class);
   this.modelTableNames.put("contents", DBContentsModel.class);
   this.modelAdapters.put(DBContentsModel.class, new DBContentsModel_Adapter(holder,this));
   this.models.add(DBUserContentsModel.class);
   this.modelTableNames.put("user_contents", DBUserContentsModel.class);
   this.modelAdapters.put(DBUserContentsModel.class, new DBUserContentsModel_Adapter(holder,this));
   this.models.add(DBDownloadDetailsModel.class);
   this.modelTableNames.put("download_details", DBDownloadDetailsModel.class);
   this.modelAdapters.put(DBDownloadDetailsModel.class, new DBDownloadDetailsModel_Adapter(holder,this));
   this.models.add(DBDownloadModel.class);
   this.modelTableNames.put("download", DBDownloadModel.class);
   this.modelAdapters.put(DBDownloadModel.class, new DBDownloadModel_Adapter(holder,this));
   this.models.add(DBDownloadHistoryModel.class);
   this.modelTableNames.put("download_history", DBDownloadHistoryModel.class);
   this.modelAdapters.put(DBDownloadHistoryModel.class, new DBDownloadHistoryModel_Adapter(holder,this));
   this.models.add(DBUserPackageModel.class);
   this.modelTableNames.put("user_package", DBUserPackageModel.class);
   this.modelAdapters.put(DBUserPackageModel.class, new DBUserPackageModel_Adapter(holder,this));
   this.models.add(DBTrackModel.class);
   this.modelTableNames.put("track", DBTrackModel.class);
   this.modelAdapters.put(DBTrackModel.class, new DBTrackModel_Adapter(holder,this));
   this.models.add(DBPackageModel.class);
   this.modelTableNames.put("package", DBPackageModel.class);
   this.modelAdapters.put(DBPackageModel.class, new DBPackageModel_Adapter(holder,this));
   this.models.add(DBSettingModel.class);
   this.modelTableNames.put("settings", DBSettingModel.class);
   this.modelAdapters.put(DBSettingModel.class, new DBSettingModel_Adapter(holder,this));
   this.models.add(DBNotificationModel.class);
   this.modelTableNames.put("notification", DBNotificationModel.class);
   this.modelAdapters.put(DBNotificationModel.class, new DBNotificationModel_Adapter(holder,this));
  }

  /**
   * Returns MyDatabase.class, the class this definition is tied to.
   */
  @Override
  public final Class getAssociatedDatabaseClassFile() {
   return MyDatabase.class;
  }

  /**
   * Returns a constant false, so the definition reports foreign keys as unsupported for this
   * database.
   */
  @Override
  public final boolean isForeignKeysSupported() {
   return false;
  }

  /**
   * Constant false: consistency checks are reported as disabled.
   */
  @Override
  public final boolean areConsistencyChecksEnabled() {
   return false;
  }

  /**
   * Constant false: backup is reported as disabled.
   */
  @Override
  public final boolean backupEnabled() {
   return false;
  }

  /**
   * Constant false, so the database is file-backed rather than held only in memory.
   */
  @Override
  public final boolean isInMemory() {
   return false;
  }

  /**
   * The schema version is fixed at 1 here and is set nowhere else in this definition.
   */
  @Override
  public final int getDatabaseVersion() {
   return 1;
  }

  /**
   * Any change to this name makes the definition refer to a different database from the one
   * already created as "discplus".
   */
  @Override
  public final String getDatabaseName() {
   return "discplus";
  }
}
