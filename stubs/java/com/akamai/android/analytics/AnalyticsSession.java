package com.akamai.android.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN of the Akamai media analytics library, which no registry serves: it sends nothing, it
 * keeps the session data and the playback events it is handed ("play", "pause", "resume",
 * "seekStart 12000", "seekEnd 30000", "end completed", ...) so a run can read them back.
 */
public class AnalyticsSession {

    /** What the session reads from the player. */
    public interface PlayerState {
        long getPosition();

        boolean isLive();
    }

    private static final List<AnalyticsSession> sSessions = new ArrayList<>();

    private final String mConfigUrl;
    private final PlayerState mPlayerState;
    private final Map<String, String> mData = new LinkedHashMap<>();
    private final List<String> mEvents = new ArrayList<>();

    public AnalyticsSession(Context context, String configUrl, PlayerState playerState) {
        mConfigUrl = configUrl;
        mPlayerState = playerState;
        synchronized (sSessions) {
            sSessions.add(this);
        }
    }

    public void setData(String name, String value) {
        mData.put(name, value);
    }

    public void report(String event) {
        mEvents.add(event);
    }

    /** The sessions opened so far, oldest first. */
    public static List<AnalyticsSession> sessions() {
        synchronized (sSessions) {
            return new ArrayList<>(sSessions);
        }
    }

    public String getConfigUrl() {
        return mConfigUrl;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public List<String> getEvents() {
        return mEvents;
    }
}
