package jp.co.calnera.discpluslib.models;

/**
 * A row of "notification": a notice of the service.
 */
public class DBNotificationModel {

    public long id;
    public String message;
}
