package jp.co.calnera.discpluslib.models;

/**
 * A row of "user": the user of the app.
 */
public class DBUserModel {

    public long id;
    public String userId;
}
