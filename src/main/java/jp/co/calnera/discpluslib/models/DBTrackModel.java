package jp.co.calnera.discpluslib.models;

/**
 * A row of "track": a track of a content.
 */
public class DBTrackModel {

    public long id;
    public long contentsId;
    public String title;
}
