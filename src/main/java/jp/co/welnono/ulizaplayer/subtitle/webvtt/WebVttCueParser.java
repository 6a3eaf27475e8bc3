package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import android.text.Html;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Reads the cues of a WebVTT track block by block: an optional identifier, the timing line
 * "start --> end [settings]" and the text up to a blank line. NOTE and STYLE blocks are skipped,
 * REGION blocks go to the region parser, and a block whose timing line can't be read is dropped.
 */
public class WebVttCueParser {

    private static final String TAG = WebVttCueParser.class.getSimpleName();
    private static final String ARROW = "-->";

    private final WebVttRegionParser mRegionParser = new WebVttRegionParser();

    public WebVttRegionParser getRegionParser() {
        return mRegionParser;
    }

    /**
     * Reads up to the next cue that can be read and puts it in builder.
     *
     * @return false at the end of the track
     */
    public boolean parseNextValidCue(BufferedReader input, WebVttCue.Builder builder) throws IOException {
        List<String> block;
        while ((block = readBlock(input)) != null) {
            String first = block.get(0);
            if (first.startsWith("NOTE") || first.startsWith("STYLE")) {
                continue;
            }
            if (first.startsWith("REGION")) {
                for (String line : block.subList(1, block.size())) {
                    mRegionParser.parseRegionSetting(line);
                }
                continue;
            }
            int timing = first.contains(ARROW) ? 0 : 1;
            if (block.size() <= timing || !block.get(timing).contains(ARROW)) {
                Log.d(TAG, "Skipping a block without timing: " + first);
                continue;
            }
            String[] times = block.get(timing).split(ARROW, 2);
            try {
                builder.setStartTime(WebVttParserUtil.parseTimestampMs(times[0].trim()));
                builder.setEndTime(WebVttParserUtil.parseTimestampMs(times[1].trim().split("[ \t]", 2)[0]));
            } catch (NumberFormatException e) {
                Log.d(TAG, "Skipping a cue with a bad timing line: " + block.get(timing));
                continue;
            }
            builder.setText(Html.fromHtml(TextUtils.join("<br>", block.subList(timing + 1, block.size()))).toString());
            return true;
        }
        return false;
    }

    /** The next lines up to a blank line; null at the end of the track. */
    private static List<String> readBlock(BufferedReader input) throws IOException {
        String line;
        while ((line = input.readLine()) != null && line.trim().isEmpty()) {
            // blank lines between blocks
        }
        if (line == null) {
            return null;
        }
        List<String> block = new ArrayList<>();
        do {
            block.add(line);
        } while ((line = input.readLine()) != null && !line.trim().isEmpty());
        return block;
    }
}
