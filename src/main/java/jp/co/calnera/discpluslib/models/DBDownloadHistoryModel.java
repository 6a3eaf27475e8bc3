package jp.co.calnera.discpluslib.models;

/**
 * A row of "download_history": a finished download.
 */
public class DBDownloadHistoryModel {

    public long id;
    public long contentsId;
    public long downloadedAt;
}
