package jp.co.calnera.discpluslib.models;

/**
 * A row of "contents": a content of the service.
 */
public class DBContentsModel {

    public long id;
    public String title;
}
