package jp.co.calnera.discpluslib.models;

/**
 * A row of "user_package": a package the user bought.
 */
public class DBUserPackageModel {

    public long id;
    public String userId;
    public long packageId;
}
