package jp.co.calnera.discpluslib.models;

/**
 * A row of "auditions": an audition of a track.
 */
public class DBAuditionModel {

    public long id;
    public long trackId;
}
