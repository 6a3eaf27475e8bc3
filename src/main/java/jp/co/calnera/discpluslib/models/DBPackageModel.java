package jp.co.calnera.discpluslib.models;

/**
 * A row of "package": a package of the service.
 */
public class DBPackageModel {

    public long id;
    public String title;
}
