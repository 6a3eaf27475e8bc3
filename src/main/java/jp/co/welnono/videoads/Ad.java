package jp.co.welnono.videoads;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A linear ad of a VAST answer: its media, duration and skip offset, the URLs it reports to, and
 * its companion banners and extensions.
 */
public class Ad {

    String id;
    String title;
    String mediaFileUrl;
    String mediaFileType;
    int durationMs;
    /** -1 when the ad can't be skipped. */
    int skipOffsetMs = -1;
    String clickThroughUrl;
    final List<String> impressions = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    final List<String> clickTrackings = new ArrayList<>();
    final Map<String, List<String>> trackingEvents = new HashMap<>();
    CompanionAds companionAds;
    final List<String> extensions = new ArrayList<>();

    public String getTitle() {
        return title;
    }

    public String getMediaFileUrl() {
        return mediaFileUrl;
    }

    /** Such as video/mp4. */
    public String getMediaFileType() {
        return mediaFileType;
    }

    public int getDuration() {
        return durationMs;
    }

    public int getSkipOffset() {
        return skipOffsetMs;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<String> getImpressions() {
        return impressions;
    }

    public List<String> getErrors() {
        return errors;
    }

    public List<String> getClickTrackings() {
        return clickTrackings;
    }

    /** The URLs of a tracking event such as start, firstQuartile, complete or skip. */
    public List<String> getTrackingEvents(String event) {
        List<String> urls = trackingEvents.get(event);
        return urls == null ? new ArrayList<String>() : urls;
    }

    public CompanionAds getCompanionAds() {
        return companionAds;
    }

    /** The XML of each Extension element. */
    public List<String> getExtensions() {
        return extensions;
    }

    @Override
    public String toString() {
        return "Ad{id=" + id + ", media=" + mediaFileUrl + ", skipOffset=" + skipOffsetMs + "}";
    }
}
