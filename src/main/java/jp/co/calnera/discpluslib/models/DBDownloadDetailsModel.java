package jp.co.calnera.discpluslib.models;

/**
 * A row of "download_details": a file of a download.
 */
public class DBDownloadDetailsModel {

    public long id;
    public long downloadId;
    public String filePath;
}
