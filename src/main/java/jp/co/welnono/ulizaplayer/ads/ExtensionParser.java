package jp.co.welnono.ulizaplayer.ads;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of the ad's web-page button from a VAST Extension:
 * {@code <Extension type="..."><DetailButtonText>Learn more</DetailButtonText></Extension>}.
 */
public class ExtensionParser {

    private static final Pattern DETAIL_BUTTON_TEXT = Pattern.compile(
            "<DetailButtonText>\\s*(?:<!\\[CDATA\\[)?(.*?)(?:\\]\\]>)?\\s*</DetailButtonText>", Pattern.DOTALL);

    private String mDetailButtonText;

    public void parse(Object extension) {
        mDetailButtonText = null;
        if (extension != null) {
            Matcher m = DETAIL_BUTTON_TEXT.matcher(extension.toString());
            if (m.find() && !m.group(1).trim().isEmpty()) {
                mDetailButtonText = m.group(1).trim();
            }
        }
    }

    /** Null when the extension gives no text. */
    public String getDetailButtonTextFromAd() {
        return mDetailButtonText;
    }
}
