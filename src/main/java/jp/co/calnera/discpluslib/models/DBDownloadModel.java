package jp.co.calnera.discpluslib.models;

/**
 * A row of "download": a download of a content.
 */
public class DBDownloadModel {

    public long id;
    public long contentsId;
    public int status;
}
