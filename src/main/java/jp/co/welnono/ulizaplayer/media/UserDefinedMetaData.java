package jp.co.welnono.ulizaplayer.media;

import java.util.List;

/**
 * The HLS user-defined metadata the player acts on: a live mid-roll (its VAST URLs and the
 * content position it starts at) or a cuetone for the overlay page.
 */
public class UserDefinedMetaData {

    public enum MetaDataType {
        LIVEMIDROLL,
        CUETONE,
    }

    private final MetaDataType mType;
    private final String mCuetoneStr;
    private final List<String> mUrls;
    private final int mStartPosition;

    public UserDefinedMetaData(String cuetoneStr) {
        mType = MetaDataType.CUETONE;
        mCuetoneStr = cuetoneStr;
        mUrls = null;
        mStartPosition = 0;
    }

    public UserDefinedMetaData(List<String> urls, int startPosition) {
        mType = MetaDataType.LIVEMIDROLL;
        mCuetoneStr = null;
        mUrls = urls;
        mStartPosition = startPosition;
    }

    public MetaDataType getMetaDataType() {
        return mType;
    }

    public String getCuetoneStr() {
        return mCuetoneStr;
    }

    /** The VAST URLs of a mid-roll. */
    public List<String> getUrls() {
        return mUrls;
    }

    /** The content position a mid-roll starts at, in milliseconds. */
    public int getStartPosition() {
        return mStartPosition;
    }
}
