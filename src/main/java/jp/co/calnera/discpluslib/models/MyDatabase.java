package jp.co.calnera.discpluslib.models;

/**
 * The library's database, "discplus" (MyDatabasediscplus_Database defines it).
 */
public class MyDatabase {
}
