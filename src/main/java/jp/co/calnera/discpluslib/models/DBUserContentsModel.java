package jp.co.calnera.discpluslib.models;

/**
 * A row of "user_contents": a content the user owns.
 */
public class DBUserContentsModel {

    public long id;
    public String userId;
    public long contentsId;
}
