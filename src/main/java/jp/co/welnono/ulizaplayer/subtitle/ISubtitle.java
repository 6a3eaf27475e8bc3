package jp.co.welnono.ulizaplayer.subtitle;

import java.util.List;

import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;

/**
 * The cues of one subtitle track, by time in milliseconds.
 */
public interface ISubtitle {

    /**
     * The index of the first cue start or end after positionMs, in time order; the number of
     * those times when none is left.
     */
    int getNextEventIndex(long positionMs);

    /**
     * The cues shown at positionMs, or null when they are previousCues again.
     */
    List<? extends Cue> findCues(long positionMs, List<WebVttCue> previousCues);
}
