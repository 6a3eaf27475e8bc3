/*
 * Holds one parsed WebVTT cue whose text and times are final, with a reusable Builder that
 * collects the text and times while a block is read.
 */
package jp.co.welnono.ulizaplayer.subtitle.webvtt;

import jp.co.welnono.ulizaplayer.subtitle.Cue;

/**
 * A WebVTT cue: its text and its time span in milliseconds.
 */
public class WebVttCue extends Cue {

    public final long startTime;
    public final long endTime;
    /** The cue's place in its track. */
    public int index;

    public WebVttCue(CharSequence text, long startTime, long endTime) {
        super(text);
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public static class Builder {
        private CharSequence text;
        private long startTime;
        private long endTime;

        /**
         * Clears the fields so the builder can be reused for the next cue; build does not clear
         * them itself.
         */
        public void reset() {
            text = null;
            startTime = 0;
            endTime = 0;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setStartTime(long startTime) {
            this.startTime = startTime;
            return this;
        }

        public Builder setEndTime(long endTime) {
            this.endTime = endTime;
            return this;
        }

        /**
         * index is not set here and stays 0 until assigned.
         */
        public WebVttCue build() {
            return new WebVttCue(text, startTime, endTime);
        }
    }
}
