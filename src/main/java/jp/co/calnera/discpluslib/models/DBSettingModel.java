package jp.co.calnera.discpluslib.models;

/**
 * A row of "settings": a setting of the library.
 */
public class DBSettingModel {

    public long id;
    public String key;
    public String value;
}
