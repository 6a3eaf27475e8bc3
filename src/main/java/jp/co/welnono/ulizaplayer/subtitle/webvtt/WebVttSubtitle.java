/*
 * Answers time queries over a track's cues. The constructor flattens every start and end into one
 * sorted array used to find the next change. findCues scans the cue list, which it expects sorted
 * by start time, for the cues active at a position.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.ISubtitle;

/**
 * The cues of a WebVTT track, sorted by start time; cues may overlap.
 */
public class WebVttSubtitle implements ISubtitle {

    private final List<WebVttCue> mCues;
    /** Every cue start and end, sorted. */
    private final long[] mEventTimes;
    private List<String> mRegions = new ArrayList<>();

    public WebVttSubtitle(List<WebVttCue> cues) {
        mCues = cues;
        // Two entries per cue; equal times are kept, each in its own slot.
        mEventTimes = new long[cues.size() * 2];
        for (int i = 0; i < cues.size(); i++) {
            mEventTimes[i * 2] = cues.get(i).startTime;
            mEventTimes[i * 2 + 1] = cues.get(i).endTime;
        }
        Arrays.sort(mEventTimes);
    }

    public void setRegions(List<String> regions) {
        mRegions = regions;
    }

    @Override
    public int getNextEventIndex(long positionMs) {
        // Upper-bound search for the first index whose time is strictly greater than positionMs.
        // With events 1000, 2000, 3000 and 5000, position 2000 gives 2, and 6000 gives 4, the
        // array length.
        int low = 0;
        int high = mEventTimes.length;
        while (low < high) {
            int mid = (low + high) >>> 1;
            if (mEventTimes[mid] <= positionMs) {
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    @Override
    public List<WebVttCue> findCues(long positionMs, List<WebVttCue> previousCues) {
        List<WebVttCue> cues = new ArrayList<>();
        for (WebVttCue cue : mCues) {
            // Because starts are sorted, the scan can stop at the first cue that begins later.
            if (cue.startTime > positionMs) {
                break;
            }
            // A cue is active on [startTime, endTime), so at exactly endTime it is gone.
            if (positionMs < cue.endTime) {
                cues.add(cue);
            }
        }
        // List.equals compares element by element, and the cue classes do not override equals, so
        // null means the same cue objects in the same order.
        return cues.equals(previousCues) ? null : cues;
    }
}
