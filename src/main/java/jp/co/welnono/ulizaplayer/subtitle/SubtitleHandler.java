/*
 * Manages WebVTT subtitle tracks for a player. parseJson reads track labels, URLs and styling from
 * a JSON description and builds the SubtitleLayout. loadLangs downloads and parses each track on a
 * background "textParser" thread, and the listener is told on the main thread once the first track
 * is ready. While playing, a self-rescheduling message on that thread calls refreshContent every
 * 50 ms; it reads the media clock, looks up cues in the selected track and posts them to the
 * layout on the main thread. The calls are meant to run parseJson, then setMediaClock and
 * loadLangs, then startWhenReady and pause, with release last; currentLang, the track map, the
 * labels and the cached cues are shared by both threads, and the synchronized methods take the
 * object lock for them.
 */
package jp.co.welnono.ulizaplayer.subtitle;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.R;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttCue;
import jp.co.welnono.ulizaplayer.subtitle.webvtt.WebVttSubtitleParser;
import jp.co.welnono.ulizaplayer.utility.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubtitleHandler implements Handler.Callback {
    private final static String KEY_SUB = "subtitles";
    private final static String KEY_SRC = "src";
    private final static String KEY_LANG = "label";
    private final static String KEY_URL = "url";
    private final static String KEY_TEXT_COLOR = "color";
    private final static String KEY_BG_COLOR = "background_color";
    private final static String KEY_FONT = "font_family";
    private String currentLang;
    /**
     * Static, and overwritten by every constructor with the localized string; it is the label
     * meaning no track, and a constructor always adds it to labels before any loaded track.
     */
    private static String OFF_LABEL = "OFF";
    /**
     * Set equal to OFF_LABEL, so the default selection turns subtitles off.
     */
    private static String DEFAULT_LABEL;
    /**
     * Starts as a Handler on the constructing thread's looper with no callback, so update messages
     * sent before loadLangs never reach handleMessage; loadLangs replaces it with one bound to the
     * loader thread.
     */
    private Handler mLoadCueHandler;
    private HandlerThread mLoadCueThread;
    /**
     * Last cue list found, handed back to findCues on the next lookup; null means no previous list
     * is passed.
     */
    private List<? extends Cue> currentCues;
    private final static String TAG = SubtitleHandler.class.getSimpleName();
    private IMediaClock mMediaClock;
    private final int UPDATE_TEXT_MESSAGE_WHAT = 1;
    /**
     * Milliseconds between refreshes while playing, so the position is checked up to 20 times a
     * second.
     */
    private final static int UPDATE_INTERVAL = 50;
    private SubtitleLayout subtitleView;

    /**
     * Loaded track per language label, in load order; filled on the loader thread.
     */
    private Map<String, ISubtitle> subtitles = new LinkedHashMap<>();
    /**
     * Bound to the main looper; every change to subtitleView is posted through it.
     */
    private Handler mUpdateHandler = new Handler(Looper.getMainLooper());

    // index of the next subtitle event; -2 means not yet determined
    private int mNextEventIndex = -2;
    /**
     * Forces the next refreshContent to post cues even if the event index is unchanged;
     * refreshContent clears it once used.
     */
    private boolean doUpdate = false;
    /**
     * While true, handleMessage stops rescheduling the update loop.
     */
    private boolean isPaused = true;
    private SubtitleStateListener stateListener;
    /**
     * Label and URL pairs kept by parseJson, one per label, which the loader thread downloads in
     * order.
     */
    private ArrayList<SubItem> jsonLangs = new ArrayList<>();
    /**
     * Selectable labels: the off label first, then each track that parsed successfully, in load
     * order.
     */
    private ArrayList<String> labels = new ArrayList<>();

    /**
     * Subtitles start switched off with only the off label selectable.
     */
    public SubtitleHandler(Context context) {
        Log.v(TAG, "SubtitleHandler");
        OFF_LABEL = context.getString(R.string.subtitle_label_off);
        DEFAULT_LABEL = OFF_LABEL;
        currentLang = DEFAULT_LABEL;
        labels.add(DEFAULT_LABEL);
        mLoadCueHandler = new Handler();
        isPaused = true;
    }

    /**
     * select the subtitle language to show
     *
     * @param lang subtitle language
     * @note if subtitles not ready or don't exist, it will not work
     */

    public synchronized void setLanguage(String lang) {
        Log.enter(TAG, "setLanguage", "lang=" + lang);
        // Ignored until at least one track has loaded, or when the label is unknown; with labels
        // [OFF, eng], "fra" is dropped while OFF and eng are accepted.
        if (subtitles.size() == 0 || !labels.contains(lang)) {
            return;
        }
        currentLang = lang;
        // Synchronized with refreshContent on the loader thread, so a refresh of the previous
        // track can't take the forced refresh or put back its cues.
        // Forces a refresh even if the event index is unchanged. Dropping the cues stops the new
        // track from reusing the old track's list.
        doUpdate = true;
        currentCues = null;
        // Removing it first keeps only one pending update loop.
        mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
        // The loader thread's refreshContent then posts the new track's cues, or clears the view
        // when OFF was chosen.
        mLoadCueHandler.sendEmptyMessage(UPDATE_TEXT_MESSAGE_WHAT);
    }

    public String setDefaultLanguage() {
        Log.enter(TAG, "setDefaultLanguage");
        setLanguage(DEFAULT_LABEL);
        return DEFAULT_LABEL;
    }

    public synchronized String toggleLanguage() {
        Log.enter(TAG, "toggleLanguage");
        // With labels [OFF, eng, jpn] the cycle is OFF, eng, jpn, OFF; an unlisted currentLang
        // gives -1, which is never size-1, so it moves to index 0.
        int current = labels.indexOf(currentLang);
        if (current == labels.size() - 1) {
            current = 0;
        } else {
            ++current;
        }
        String label = labels.get(current);
        // Returns the label even when setLanguage ignores it, e.g. OFF while no track has loaded.
        setLanguage(label);
        return label;
    }

    /**
     * if you want to refresh context of subtitle.
     */
    public void refresh() {
        Log.enter(TAG, "refresh");
        // Runs the forced update on the calling thread rather than through the loader handler.
        doUpdate = true;
        refreshContent();
    }

    /**
     * media clock for subtitle to get position to get current subtitle
     */
    public void setMediaClock(IMediaClock mediaClock) {
        Log.enter(TAG, "setMediaClock");
        mMediaClock = mediaClock;
    }

    /**
     * start work of showing subtitle when subtitle is ready. call when play in
     * player
     */
    public void startWhenReady() {
        Log.enter(TAG, "startWhenReady");
        // Cleared before posting so handleMessage keeps rescheduling; removing pending messages
        // first keeps a single loop.
        isPaused = false;
        mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
        mLoadCueHandler.sendEmptyMessage(UPDATE_TEXT_MESSAGE_WHAT);
    }

    /**
     * stop work of showing subtitle call when pause in player
     */
    public void pause() {
        Log.enter(TAG, "pause");
        isPaused = true;
        // Pending ticks are dropped and one last refresh runs on the calling thread, so the view
        // matches the paused position.
        mLoadCueHandler.removeMessages(UPDATE_TEXT_MESSAGE_WHAT);
        refreshContent();
    }

    /**
     * release all resource of subtitle when play is stop
     */
    public void release() {
        Log.enter(TAG, "release");
        pause();
        // Null when loadLangs was never called; quitting discards any queued update messages.
        if (mLoadCueThread != null) {
            mLoadCueThread.quit();
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
            case UPDATE_TEXT_MESSAGE_WHAT:
                refreshContent();
                // The loop ends when paused or switched off; startWhenReady or setLanguage starts
                // it again.
                if (!isPaused && !currentLang.equals(OFF_LABEL)) {
                    mLoadCueHandler.sendEmptyMessageDelayed(
                            UPDATE_TEXT_MESSAGE_WHAT, UPDATE_INTERVAL);
                }
                break;

            default:
                ret = false;
                break;
        }
        return ret;
    }

    private synchronized void refreshContent() {
        // Before any track has loaded nothing is posted, not even an empty cue list.
        if (subtitles.size() == 0) {
            return;
        }
        // Null for the off label or a label with no loaded track, which clears the view.
        ISubtitle subtitle = subtitles.get(currentLang);
        if (subtitle == null) {
            // Posted in order, so an update posted later is never overtaken by this one.
            mUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    List<? extends Cue> currentCue = Collections.emptyList();
                    subtitleView.setCues(currentCue);
                }
            });
            return;
        }
        if (mMediaClock == null) {
            return;
        }
        long currentPlayerTime = mMediaClock.getCurrentPosition();
        // The index changes only when playback crosses a cue boundary, so comparing it with the
        // stored one avoids re-posting the same cues on every 50 ms tick.
        final int nextEvent = subtitle.getNextEventIndex(currentPlayerTime);
        boolean doUpdate = nextEvent != mNextEventIndex || this.doUpdate;
        if (!doUpdate) {
            return;
        } else {
            this.doUpdate = false;
        }
        // playback moved backwards, so the cached cues can't be reused
        if (mNextEventIndex > nextEvent) {
            currentCues = null;
        }
        mNextEventIndex = nextEvent;
        List<? extends Cue> cues = subtitle.findCues(currentPlayerTime,
                (List<WebVttCue>) currentCues);
        // The index is already stored, so the view keeps its old cues until the index changes
        // again or an update is forced.
        if (cues == null) {
            Log.d(TAG, "find cues is null");
            return;
        }
        currentCues = cues;
        // The cues found here are shown, in the order found, even once a language switch or a
        // backward seek has cleared the field.
        mUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                subtitleView.setCues(cues);
            }
        });
    }

    /**
     * Expects subtitles.src entries with label and url, plus optional color, background_color and
     * font_family arrays, of which only the first element is used. Throws JSONException when
     * subtitles or src is missing, returns false when no usable entry remains, and creates a new
     * SubtitleLayout each call.
     */
    public boolean parseJson(Context context, String subJson) throws JSONException {
        Log.enter(TAG, "parseJson");
        Log.v(TAG, subJson);
        subtitleView = new SubtitleLayout(context);
        JSONObject json = new JSONObject(subJson);
        JSONObject subItem = json.getJSONObject(KEY_SUB);
        JSONArray jsonArray = subItem.getJSONArray(KEY_SRC);
        if (jsonArray.length() == 0) {
            return false;
        }
        for (int i = 0; i < jsonArray.length(); i++) {
            String lang, url;
            try {
                JSONObject jsItem = jsonArray.getJSONObject(i);
                lang = jsItem.getString(KEY_LANG);
                url = jsItem.getString(KEY_URL);
            } catch (Exception e) {
                // An entry lacking label or url is logged and skipped; the rest are still read.
                Log.e(TAG, e.getMessage());
                continue;
            }
            // Labels are cut to three characters, so "English" and "Eng" count as the same label
            // and the later one is skipped.
            lang = cut(lang);
            // Keeps the off label unique in labels.
            if (TextUtils.isEmpty(lang) || OFF_LABEL.equals(lang)) {
                continue;
            }
            boolean exists = false;
            for (SubItem item : jsonLangs) {
                if (item.getLanguage().equals(lang)) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                continue;
            }
            jsonLangs.add(new SubItem(lang, url));
        }
        if (jsonLangs.size() == 0) {
            return false;
        }
        // color
        try {
            JSONArray jsTextColor = subItem.getJSONArray(KEY_TEXT_COLOR);
            String colorStr = jsTextColor.getString(0);
            subtitleView.setSubtitleTextColor(colorStr);

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // bg color
        try {
            JSONArray jsBgColor = subItem.getJSONArray(KEY_BG_COLOR);
            String colorStr = jsBgColor.getString(0);
            subtitleView.setSubtitleBgColor(colorStr);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        try {
            JSONArray jsFont = subItem.getJSONArray(KEY_FONT);
            String font = jsFont.getString(0);
            Typeface typeface = null;
            switch (font) {
                case "normal":
                    typeface = Typeface.DEFAULT;
                    break;
                case "sans":
                    typeface = Typeface.SANS_SERIF;
                    break;
                case "serif":
                    typeface = Typeface.SERIF;
                    break;
                case "monospace":
                    typeface = Typeface.MONOSPACE;
                    break;
                // Any other font name leaves the layout's typeface unchanged.
                default:
            }
            if (typeface != null) {
                subtitleView.setSubtitleFont(typeface);
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        // Returns true even when every style block failed.
        return true;
    }

    public ArrayList<String> getLabels() {
        Log.enter(TAG, "getLabels");
        // Returns the live list, which the loader thread appends to as tracks load.
        return labels;
    }

    private String cut(String source) {
        if (TextUtils.isEmpty(source)) {
            return null;
        }
        // "ja" stays "ja"; empty input becomes null, which parseJson then skips.
        return source.substring(0, source.length() < 3 ? source.length() : 3);
    }

    public interface SubtitleStateListener {
        void onReady(SubtitleLayout layout);
    }

    public void loadLangs(SubtitleStateListener listener) {
        Log.enter(TAG, "loadLangs");
        stateListener = listener;
        // onLooperPrepared runs on the new thread before its looper handles messages, so update
        // messages wait until every track has been downloaded.
        mLoadCueThread = new HandlerThread("textParser") {
            @Override
            protected void onLooperPrepared() {
                Log.enter(TAG, "onLooperPrepared");
                for (SubItem lang : jsonLangs) {
                    if (lang != null) {
                        load(lang);
                    }
                }
                if (subtitles.size() == 0) {
                    // With no track loaded the thread ends, and later update messages are not
                    // delivered.
                    quit();
                    return;
                }
            }
        };
        mLoadCueThread.start();
        // getLooper waits until the thread's looper exists, so the handler is bound to the loader
        // thread.
        mLoadCueHandler = new Handler(mLoadCueThread.getLooper(), this);
    }

    /**
     * A track that fails to parse is logged and gets no label, so it can't be selected.
     */
    private void load(SubItem lang) {
        Log.enter(TAG, "load");
        ISubtitle subtitle = null;
        WebVttSubtitleParser parser = new WebVttSubtitleParser();
        try {
            Log.v(TAG, "start parse subtitle for : " + lang.getURL());
            subtitle = parser.parse(lang.getURL());
        } catch (ParserException e) {
            Log.e(TAG, e.getMessage());
        }
        if (subtitle != null) {
            // Under the same lock as the main thread's reads of the tracks and labels.
            synchronized (this) {
                subtitles.put(lang.getLanguage(), subtitle);
                labels.add(lang.getLanguage());
            }
            // notify the listener once the first subtitle is ready
            if (subtitles.size() <= 1) {
                // If playback already started, startWhenReady restarts the loop on the new loader
                // handler now that a track exists.
                mUpdateHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.enter(TAG, "run");
                        if (stateListener != null) {
                            stateListener.onReady(subtitleView);
                        }

                        if (!isPaused) {
                            startWhenReady();
                        }
                    }
                });
            }
        }

    }
}
