package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the ids of the REGION blocks of a WebVTT track.
 */
public class WebVttRegionParser {

    private final List<String> mRegions = new ArrayList<>();

    void parseRegionSetting(String line) {
        for (String setting : line.trim().split("\\s+")) {
            if (setting.startsWith("id:")) {
                mRegions.add(setting.substring(3));
            }
        }
    }

    public List<String> getRegions() {
        return mRegions;
    }
}
