/*
 * Builds a single javascript: URL that recreates a player-state object inside a web page and
 * passes it to a named page function. The constructor seeds the script with JavaScript constructor
 * definitions and an info instance. Each setter appends assignment statements to that one shared
 * buffer, so they run in call order and a later assignment to the same property wins. build() adds
 * a default cuetone when none was set, then returns javascript:<script><name>(info);, or null
 * while no function name is set.
 */
package jp.co.welnono.ulizaplayer.media;

import android.content.res.Configuration;
import android.graphics.Point;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OverlayWebViewJSBuilder {

    /**
     * Constant names are lower case because setContentsType writes name() straight into the
     * script, e.g. StreamType.dvr becomes info.streamType = "dvr".
     */
    enum StreamType { live, vod, dvr, unknown }

    /**
     * Written through toString(), which for these constants is the lower-case name, so the page
     * sees "portrait" or "landscape".
     */
    enum Orientation { landscape, portrait }

    /**
     * Same scheme as Orientation: setWebViewParam maps true to "visible" and false to "hidden".
     */
    enum Visibility { visible, hidden }


    // Event Type
    public static final String PLAY_EVENT = "play";
    public static final String STOP_EVENT = "stop";
    public static final String PAUSE_EVENT = "pause";
    public static final String COMPLETE_EVENT = "complete";
    public static final String AD_START_EVENT = "adstart";
    public static final String AD_STOP_EVENT = "adstop";
    public static final String SKIP_EVENT = "adskip";
    public static final String CUETONE = "cuetone";
    public static final String CONFIGURATION_CHANGED_EVENT = "orientationchange";
    public static final String GET_PLAYER_INFO_EVENT = "getplayerinfo";
    public static final String ENTER_BACKGROUND = "enterbackground";
    public static final String ENTER_FOREGROUND = "enterforeground";



    /**
     * JavaScript source for the VideoSize, WebView and UlizaPlayerInfo constructors. Each accessor
     * reads and writes a property on the constructor function object itself (for example
     * UlizaPlayerInfo.duration), not on the instance, so all instances in one script run share
     * those values; the streamType accessors store under the key contentsType. The var lines
     * inside the constructors only declare locals, so a property read before its setter ran yields
     * undefined.
     */
    private static final String PLAYER_INFO_CLASS_DEFINITION =
            "function VideoSize() {" +
                    "var width = 0;" +
                    "var height  = 0;" +
                    "};" +
                    "VideoSize.prototype = {" +
                    "get width() { return VideoSize.width; }," +
                    "set width(arg) { VideoSize.width = arg; }," +
                    "get height() { return VideoSize.height; }," +
                    "set height(arg) { VideoSize.height = arg; }" +
                    "};" +
                    "function WebView() {" +
                    "var url = new String(\"\");" +
                    "var visibility = new String(\"\");" +
                    "};" +
                    "WebView.prototype = {" +
                    "get url() { return WebView.url; }," +
                    "set url(arg) { WebView.url = arg; }," +
                    "get visibility() { return WebView.visibility; }," +
                    "set visibility(arg) { WebView.visibility = arg; }" +
                    "};" +
                    "function UlizaPlayerInfo() {" +
                    "var streamType = new String(\"\");" +
                    "var isPlaying  = false;" +
                    "var currentPosition = 0;" +
                    "var duration = 0;" +
                    "var title = new String(\"\");" +
                    "var url = new String(\"\");" +
                    "var isAd = false;" +
                    "var sid = new String(\"\");" +
                    "var videoSize = new VideoSize();" +
                    "var orientation = new String(\"\");" +
                    "var event = new String(\"\");" +
                    "var webview = new WebView();" +
                    "var appStatus = new String();" +
                    "var cuetone = {};" +
                    "};" +
                    "UlizaPlayerInfo.prototype = {" +
                    "get streamType() { return UlizaPlayerInfo.contentsType; }," +
                    "set streamType(arg) { UlizaPlayerInfo.contentsType = arg; }," +
                    "get isPlaying() { return UlizaPlayerInfo.isPlaying; }," +
                    "set isPlaying(arg) { UlizaPlayerInfo.isPlaying = arg; }," +
                    "get currentPosition() { return UlizaPlayerInfo.currentPosition; }," +
                    "set currentPosition(arg) { UlizaPlayerInfo.currentPosition = arg; }," +
                    "get duration() { return UlizaPlayerInfo.duration; }," +
                    "set duration(arg) { UlizaPlayerInfo.duration = arg; }," +
                    "get title() { return UlizaPlayerInfo.title; }," +
                    "set title(arg) { UlizaPlayerInfo.title = arg; }," +
                    "get url() { return UlizaPlayerInfo.url; }," +
                    "set url(arg) { UlizaPlayerInfo.url = arg; }," +
                    "get isAd() { return UlizaPlayerInfo.isAd; }," +
                    "set isAd(arg) { UlizaPlayerInfo.isAd = arg; }," +
                    "get sid() { return UlizaPlayerInfo.sid; }," +
                    "set sid(arg) { UlizaPlayerInfo.sid = arg; }," +
                    "get videoSize() { return UlizaPlayerInfo.videoSize; }," +
                    "set videoSize(arg) { UlizaPlayerInfo.videoSize = arg; }," +
                    "get orientation() { return UlizaPlayerInfo.orientation; }," +
                    "set orientation(arg) { UlizaPlayerInfo.orientation = arg; }," +
                    "get event() { return UlizaPlayerInfo.event; }," +
                    "set event(arg) { UlizaPlayerInfo.event = arg; }," +
                    "get webview() { return UlizaPlayerInfo.webview; }," +
                    "set webview(arg) { UlizaPlayerInfo.webview = arg; }," +
                    "get appStatus(){return UlizaPlayerInfo.appStatus;}," +
                    "set appStatus(val){UlizaPlayerInfo.appStatus = val;}," +
                    "get cuetone() { return UlizaPlayerInfo.cuetone; }," +
                    "set cuetone(arg) { UlizaPlayerInfo.cuetone = arg; }" +
                    "};";

    /**
     * Accumulated script; it starts with the definitions and the info declaration and only grows,
     * since no method removes text.
     */
    private StringBuilder playerInfoStrBuilder;
    /**
     * Name of the page function that receives info; build() produces nothing while this is null or
     * empty.
     */
    private String functionName = null;
    /**
     * Set by the first setCuetone call so build() knows whether info.cuetone still needs its {}
     * default.
     */
    private boolean settingCuetone = false;

    /**
     * The buffer is never reassigned, so after this seeding the null checks in the setters always
     * pass.
     */
    OverlayWebViewJSBuilder() {
        playerInfoStrBuilder = new StringBuilder();
        playerInfoStrBuilder.append(PLAYER_INFO_CLASS_DEFINITION);
        playerInfoStrBuilder.append("var info = new UlizaPlayerInfo();");
    }

    // escapes a value so that it stays inside a double-quoted JavaScript string literal
    private static String escapeJsString(String value) {
        // Only backslash, double quote, CR, LF and U+2028/U+2029 are rewritten, the last two
        // because they end a line inside a JavaScript string literal; every other character is
        // copied, so a"b\ becomes a\"b\\. value must be non-null, which every caller checks first.
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c); break;
            }
        }
        return sb.toString();
    }

    // re-serializes a JSON value so that it can be embedded as a JavaScript expression
    private static String toJsValue(String json) {
        try {
            // nextValue reads only the first JSON value: a string is re-quoted with
            // JSONObject.quote, while objects, arrays, numbers and booleans go back out through
            // their toString, so {"a":1} stays {"a":1}. Raw U+2028/U+2029 are then escaped for the
            // same reason as in escapeJsString, and unparsable input falls back to {}.
            Object value = new JSONTokener(json).nextValue();
            String out;
            if (value instanceof String) {
                out = JSONObject.quote((String) value);
            } else {
                out = String.valueOf(value);
            }
            return out.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029");
        } catch (JSONException e) {
            return "{}";
        }
    }

    OverlayWebViewJSBuilder setContentsType(StreamType type) {
        if (type != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.streamType = \"").append(type.name()).append("\";");
        }
        return this;
    }

    /**
     * Booleans, floats and points are appended unquoted, so the page receives real booleans and
     * numbers, e.g. info.isPlaying = true; or info.duration = 12.5;.
     */
    OverlayWebViewJSBuilder setPlaybackStatus(Boolean status) {
        if (status != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.isPlaying = ").append(status).append(";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setDuration(Float duration) {
        if (duration != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.duration = ").append(duration).append(";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setPosition(Float position) {
        if (position != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.currentPosition = ").append(position).append(";");
        }
        return this;
    }

    /**
     * Unlike the other string setters, a null title still writes info.title = "", so the page gets
     * an empty string rather than no assignment.
     */
    OverlayWebViewJSBuilder setTitle(String title) {
        if (playerInfoStrBuilder != null) {
            if (title != null) {
                playerInfoStrBuilder.append("info.title = \"").append(escapeJsString(title)).append("\";");
            } else {
                playerInfoStrBuilder.append("info.title = \"").append("\";");
            }
        }
        return this;
    }

    OverlayWebViewJSBuilder setUrl(String url) {
        if (url != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.url = \"").append(escapeJsString(url)).append("\";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setIsAd(Boolean isAd) {
        if (isAd != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.isAd = ").append(isAd).append(";");
        }
        return this;
    }

    OverlayWebViewJSBuilder setSid(String sid) {
        if (sid != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.sid = \"").append(escapeJsString(sid)).append("\";");
        }
        return this;
    }

    /**
     * x becomes width and y height on a fresh VideoSize; a second call re-declares the script
     * variable videoSize, which var allows, and its assignment to info.videoSize wins.
     */
    OverlayWebViewJSBuilder setVideoSize(Point videoSize) {
        if (videoSize != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("var videoSize = new VideoSize();")
                    .append("videoSize.width = ").append(videoSize.x).append(";")
                    .append("videoSize.height = ").append(videoSize.y).append(";")
                    .append("info.videoSize = videoSize;");
        }
        return this;
    }

    /**
     * Only ORIENTATION_PORTRAIT and ORIENTATION_LANDSCAPE produce a statement; any other value,
     * such as ORIENTATION_UNDEFINED, appends nothing.
     */
    OverlayWebViewJSBuilder setOrientation(Integer orientation) {
        if (orientation != null) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                playerInfoStrBuilder.append("info.orientation = \"").append(Orientation.portrait.toString()).append("\";");
            } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                playerInfoStrBuilder.append("info.orientation = \"").append(Orientation.landscape.toString()).append("\";");
            }
        }
        return this;
    }

    /**
     * The int is written inside quotes, so status 1 reaches the page as the string "1", not a
     * number.
     */
    OverlayWebViewJSBuilder setAppStatus(int status) {
        playerInfoStrBuilder.append("info.appStatus = \"").append(status).append("\";");
        return this;
    }

    /**
     * The value is escaped, so any text is accepted; the *_EVENT constants are plain lower-case
     * words that escaping leaves unchanged.
     */
    OverlayWebViewJSBuilder setEvent(String eventType) {
        if (eventType != null && playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("info.event = \"").append(escapeJsString(eventType)).append("\";");
        }
        return this;
    }

    /**
     * A null url leaves webview.url unset, while visibility is always written, so info.webview
     * always carries a visibility string.
     */
    OverlayWebViewJSBuilder setWebViewParam(String url, boolean visibility) {
        if (playerInfoStrBuilder != null) {
            playerInfoStrBuilder.append("var webview = new WebView();");
            if (url != null) {
                playerInfoStrBuilder.append("webview.url = \"").append(escapeJsString(url)).append("\";");
            }
            if (visibility) {
                playerInfoStrBuilder.append("webview.visibility = \"").append(Visibility.visible.toString()).append("\";");
            } else {
                playerInfoStrBuilder.append("webview.visibility = \"").append(Visibility.hidden.toString()).append("\";");
            }
            playerInfoStrBuilder.append("info.webview = webview;");
        }
        return this;
    }

    /**
     * The argument is JSON text, not a plain string: toJsValue turns objects and arrays into
     * literals, and null or unparsable text yields {}. The flag is set even for null, so build()
     * will not add a second default.
     */
    OverlayWebViewJSBuilder setCuetone(String cuetone) {
        if (playerInfoStrBuilder != null) {
            settingCuetone = true;
            if (cuetone != null) {
                playerInfoStrBuilder.append("info.cuetone = " + toJsValue(cuetone) + ";");
            } else {
                playerInfoStrBuilder.append("info.cuetone = {};");
            }
        }
        return this;
    }

    /**
     * The name is inserted verbatim before (info) in build(), so it has to be a callable
     * JavaScript expression such as a global function name.
     */
    public OverlayWebViewJSBuilder setFunctionName(String functionName) {
        this.functionName = functionName;
        return this;
    }

    public String getFunctionName() {
        return functionName;
    }

    String build() {
        if (TextUtils.isEmpty(getFunctionName()) ||
                TextUtils.isEmpty(playerInfoStrBuilder.toString())) {
            return null;
        }

        // Supplies info.cuetone = {} when no cuetone was set, so the page always sees an object;
        // because this sets the flag, later build() calls do not append it again.
        if (!settingCuetone) {
            setCuetone(null);
        }

        // Example: name onInfo after setEvent("play") gives javascript:<definitions>var info = new
        // UlizaPlayerInfo();info.event = "play";info.cuetone = {};onInfo(info);. The buffer is not
        // cleared, so a later build() returns the same script plus whatever was appended since.
        return "javascript:"
                + playerInfoStrBuilder.toString()
                + getFunctionName()
                + "(info);";
    }
}
