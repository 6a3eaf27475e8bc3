package jp.co.welnono.ulizaplayer.subtitle;

/**
 * A subtitle track of the subtitle JSON: its language label and its URL.
 */
public class SubItem {

    private final String mLanguage;
    private final String mUrl;

    public SubItem(String language, String url) {
        mLanguage = language;
        mUrl = url;
    }

    public String getLanguage() {
        return mLanguage;
    }

    public String getURL() {
        return mUrl;
    }
}
