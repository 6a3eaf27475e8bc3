/*
 * Parses a video metadata JSON object into a Meta, reading it as a stream and dispatching on each
 * top-level member name to fill the private fields, which the getters then expose. Any value of an
 * unexpected type, a negative number or an unsupported panorama field sets an error flag, and
 * fromJson then returns null instead of a partly filled object. Unknown members are skipped and
 * absent ones keep their field defaults. skipRest drains the nested "playbackrates" object and its
 * array, and toString feeds the debug log written after a successful parse.
 */
package jp.co.welnono.ulizaplayer.net;

import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.MalformedJsonException;

import java.io.IOException;
import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import jp.co.welnono.ulizaplayer.AppStartParam;
import jp.co.welnono.ulizaplayer.utility.Log;

/*! Video meta data parsed from JSON.\n
*/
public class Meta {
    /**
     * Log tag for every message in this class.
     */
    private static final String TAG = Meta.class.getSimpleName();
    private String mVideoId;                 //!< video ID
    private String mTitle;                   //!< video title
    private String mDescription;             //!< video description
    /**
     * Filled from "duration" as a number or numeric string, truncated toward zero and capped at
     * Integer.MAX_VALUE; stays 0 when absent or unparsable.
     */
    private long mDuration;                   //!< video duration
    /**
     * Filled from "size"; values that cannot be read as a whole number leave 0.
     */
    private long mFileSize;                   //!< video file size
    private String mThumbnailUrl;            //!< thumbnail URL
    /**
     * Stays null when "playbackrates" is absent or its first member is not "values"; an empty
     * "values" array gives an empty list.
     */
    private List<Double> mPlaybackrate = null;            //!< playback rate list
    /**
     * Stays -1 when "expirationtime" is absent; parsed values are clamped to the range 0 to
     * 4294967295.
     */
    private long mExpirationTime = -1;        //!< video expiration time
    /**
     * Stays null unless a "panorama" object was parsed on an API 19 or newer device.
     */
    private AppStartParam.PanoramaParam mPanoramaParams;

    /*! Function to parse Json data.\n
     \param jsonReader  Reader of the Json data to parse
     \return parsed Meta, or null on error
    */
    public static Meta fromJson(Reader jsonReader) {
        // A null reader is a caller error and throws, while bad JSON content returns null.
        if (jsonReader == null) {
            throw new IllegalArgumentException("reader should be set");
        }

        // Fields not present in the JSON keep the defaults declared on the fields.
        Meta meta = new Meta();
        JsonReader reader = null;
        // Set by a bad value; branches that end in continue keep reading the remaining members,
        // but any set flag makes the method return null.
        boolean err = false;
        try {
            reader = new JsonReader(jsonReader);
            // An input that is not an object, such as a top-level array, returns null here; the
            // finally block still closes the reader.
            JsonToken token = reader.peek();
            if (token != JsonToken.BEGIN_OBJECT) {
                Log.d(TAG, "Unexpected format JSON was obtained");
                return null;
            }

            reader.beginObject();
            // Each branch either consumes its value and continues, or falls through to the err
            // check below without consuming it.
            while (reader.hasNext()) {
                String name = reader.nextName();
                JsonToken valueToken = reader.peek();
                if ("videoid".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mVideoId = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for videoid: " + valueToken);
                        err = true;
                    }
                } else if ("title".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mTitle = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for title: " + valueToken);
                        err = true;
                    }
                } else if ("description".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mDescription = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for description: " + valueToken);
                        err = true;
                    }
                } else if ("duration".equals(name)) {
                    if (valueToken == JsonToken.NUMBER) {
                        try {
                            // A number like 12.9 becomes 12; 3e10 exceeds the int range and is
                            // stored as 2147483647.
                            double duration = reader.nextDouble();
                            // Invalid if negative number
                            if (duration < 0) {
                                // The value has already been consumed, so parsing continues with
                                // the next member, but the method still returns null.
                                Log.v(TAG, "Duration is a negative number ");
                                err = true;
                                continue;
                            }else if (duration > Integer.MAX_VALUE) {
                                meta.mDuration = Integer.MAX_VALUE;
                                continue;
                            } else {
                                meta.mDuration = (long) duration;
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "duration parse error to double.", e);
                            // Falls back to 0 without setting err, so the loop goes on.
                            meta.mDuration = 0;
                        }
                    } else if (valueToken == JsonToken.STRING) {
                        String durationStr = reader.nextString();
                        // NFKC turns full-width digits into ASCII, so "１２０" is parsed as 120.
                        String durationNorm = Normalizer.normalize(durationStr, Normalizer.Form.NFKC);
                        try {
                            // Text that is not a number, such as "abc", throws and leaves duration
                            // 0 without an error.
                            Double duration = Double.valueOf(durationNorm);
                            // Invalid if negative number
                            if (duration < 0) {
                                Log.v(TAG, "Duration is a negative number ");
                                err = true;
                                continue;
                            }else if (duration > Integer.MAX_VALUE) {
                                meta.mDuration = Integer.MAX_VALUE;
                                continue;
                            } else {
                                meta.mDuration = duration.longValue();
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "duration parse error to double.", e);
                            meta.mDuration = 0;
                            continue;
                        }
                    } else {
                        // Objects, arrays, booleans and null are skipped and give duration 0
                        // rather than an error.
                        reader.skipValue();
                        meta.mDuration = 0;
                    }
                } else if ("size".equals(name)) {
                    if (valueToken == JsonToken.NUMBER) {
                        // A number like 1024.7 is truncated to 1024.
                        meta.mFileSize = (long) reader.nextDouble();
                        continue;
                    } else if (valueToken == JsonToken.STRING) {
                        try {
                            // Unlike duration the text is not normalized and must be a whole
                            // number, so "12.5" or "１２" yields 0.
                            meta.mFileSize = Long.valueOf(reader.nextString());
                            continue;
                        } catch (NumberFormatException e) {
                            meta.mFileSize = 0;
                            continue;
                        }
                    } else {
                        if (valueToken == JsonToken.BEGIN_OBJECT
                                || valueToken == JsonToken.BEGIN_ARRAY
                                || valueToken == JsonToken.BOOLEAN
                                || valueToken == JsonToken.NULL) {
                            // These value types are consumed and treated as size 0, not as an
                            // error.
                            reader.skipValue();
                            meta.mFileSize = 0;
                            continue;
                        } else {
                            meta.mFileSize = 0;
                        }
                    }
                } else if ("thumbnail".equals(name)) {
                    if (valueToken == JsonToken.STRING) {
                        meta.mThumbnailUrl = reader.nextString();
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for thumbnail: " + valueToken);
                        err = true;
                    }
                } else if ("playbackrates".equals(name)) {
                    // Expects an object such as {"values":[0.5,1.0,2.0]}, which gives the list
                    // [0.5, 1.0, 2.0].
                    if (valueToken != JsonToken.BEGIN_OBJECT) {
                        Log.v(TAG, "Unexpected type for playbackrates: "
                                + valueToken);
                        err = true;
                    } else {
                        reader.beginObject();
                        if (!reader.nextName().equals("values")) {
                            // The other members are skipped; only "values" first is read.
                            skipRest(reader);
                            reader.endObject();
                            continue;
                        }
                        // Created only after "values" is found, so a missing "values" leaves the
                        // field null, not empty.
                        meta.mPlaybackrate = new ArrayList<Double>();
                        reader.beginArray();
                        while (reader.hasNext()) {
                            valueToken = reader.peek();
                            // For [1.0,"x",2.0] the list keeps 1.0, err is set and the remaining
                            // elements are skipped below.
                            if (valueToken != JsonToken.NUMBER) {
                                err = true;
                                break;
                            }

                            meta.mPlaybackrate.add(reader.nextDouble());
                        }
                        // What is left after an error, and any member after "values", is skipped.
                        skipRest(reader);
                        reader.endArray();
                        skipRest(reader);
                        reader.endObject();
                        continue;
                    }
                } else if ("expirationtime".equals(name)) {
                    if (valueToken == JsonToken.NUMBER) {
                        // For example 5e9 is clamped to 4294967295, and 1.5e9 is stored as
                        // 1500000000.
                        double time = reader.nextDouble();
                        if (time < 0) {
                            // The number is already consumed, so reading continues, but the result
                            // will be null.
                            err = true;
                        } else if (time > 4294967295L) {
                            meta.mExpirationTime = 4294967295L;
                        } else {
                            meta.mExpirationTime = (long) time;
                        }
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for expirationTime: "
                                + valueToken);
                        err = true;
                    }
                } else if ("panorama".equals(name)) {
                    if (valueToken == JsonToken.BEGIN_OBJECT) {
                        // On devices older than API 19 any panorama object makes the whole parse
                        // fail.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                            Log.d(TAG, "This device does not support 360 degree playback.");
                            reader.skipValue();
                            err = true;
                            continue;
                        }
                        reader.beginObject();

                        // Expects members such as
                        // {"videoType":"equirectangular","inputType":"mono"}; other members are
                        // skipped.
                        AppStartParam.PanoramaParam params = new AppStartParam.PanoramaParam();
                        while (reader.hasNext()) {
                            String objectName = reader.nextName();
                            if (objectName.equals("videoType")){
                                try {
                                    valueToken = reader.peek();
                                    if (valueToken == JsonToken.STRING){
                                        // Enum.valueOf matches names exactly and case-sensitively,
                                        // so any other string throws IllegalArgumentException and
                                        // is handled below.
                                        params.setVideoType(AppStartParam.PanoramaParam.VideoType.valueOf(reader.nextString()));
                                    }else{
                                        Log.d(TAG, "The value of panorama.videoType only allows String type");
                                        reader.skipValue();
                                        err = true;
                                    }
                                } catch (MalformedJsonException e) {
                                    Log.e(TAG, "JSON format error at panorama.videoType", e);
                                    err = true;
                                } catch (IllegalArgumentException e) {
                                    // Reached for an empty or unrecognised name, which falls back
                                    // to equirectangular without an error.
                                    Log.d(TAG, "panorama value is empty. set videoType equirectangular ");
                                    params.setVideoType(AppStartParam.PanoramaParam.VideoType.equirectangular);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to parse videoType", e);
                                    params.setVideoType(AppStartParam.PanoramaParam.VideoType.equirectangular);
                                }
                            }else if (objectName.equals("inputType")){
                                try {
                                    valueToken = reader.peek();
                                    if (valueToken == JsonToken.STRING){
                                        // Same matching as videoType, with mono as the fallback
                                        // for an unrecognised name.
                                        params.setInputType(AppStartParam.PanoramaParam.InputType.valueOf(reader.nextString()));
                                    }else{
                                        Log.d(TAG, "The value of panorama.inputType only allows String type");
                                        reader.skipValue();
                                        // A non-string value sets err but the panorama object is
                                        // still read to its end.
                                        err = true;
                                    }
                                } catch (MalformedJsonException e) {
                                    Log.e(TAG, "JSON format error at panorama.inputType", e);
                                    err = true;
                                } catch (IllegalArgumentException e) {
                                    Log.d(TAG, "panorama value is empty. set InputType mono ");
                                    params.setInputType(AppStartParam.PanoramaParam.InputType.mono);
                                } catch (Exception e) {
                                    Log.e(TAG, "Failed to parse inputType", e);
                                    params.setInputType(AppStartParam.PanoramaParam.InputType.mono);
                                }
                            }else{
                                // ignore unnecessary value
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                        // Stored even when a panorama member set err, though err makes the method
                        // return null.
                        meta.mPanoramaParams = params;
                        continue;
                    } else {
                        Log.v(TAG, "Unexpected type for panorama: "
                                + valueToken);
                        err = true;
                    }
                } else {
                    // Unknown members are tolerated and skipped rather than treated as errors.
                    Log.d(TAG, "Unknown name was included: " + name);
                    reader.skipValue();
                    continue;
                }

                // Reached only by branches that did not continue: type mismatches, which stop the
                // loop, and the size and duration fallbacks, which move on to the next member.
                if (err)
                    break;
            }
            // After an error the value that caused it is still unread, so the object is left open.
            if (!err)
                reader.endObject();
        } catch (IOException e) {
            // Any IOException, including a malformed JSON one, returns null.
            Log.e(TAG, "Failed to parse JSON", e);
            return null;
        } finally {
            if (reader != null) {
                try {
                    // Closing the JsonReader also closes the Reader passed in by the caller.
                    reader.close();
                } catch (IOException e) {
                    // nop
                }
            }
        }

        // Any partly filled Meta is discarded when an error was seen.
        if (err)
            return null;

        // The full metadata, description included, goes to the debug log.
        Log.d(TAG, "Obtained meta: " + meta.toString());
        return meta;
    }

    /** Skips what is left of the object or array being read. */
    private static void skipRest(JsonReader reader) throws IOException {
        // Stops before the closing bracket without consuming it, so the caller must still call
        // endObject or endArray.
        while (reader.hasNext()) {
            reader.skipValue();
        }
    }

    /**
     * Null when "videoid" is absent.
     */
    public String getVideoId() {
        return mVideoId;
    }
    /*! Get video title. */
    public String getTitle() {
        return mTitle;
    }
    /*! Get video description. */
    public String getDescription() {
        return mDescription;
    }
    /*! Get video duration. */
    public long getDuration() {
        // Whole units truncated from the JSON value, 0 when absent or unparsable.
        return mDuration;
    }
    /*! Get video file size. */
    public long getVideoSize() {
        return mFileSize;
    }
    /*! Get thumbnail URL. */
    public String getThumbnailUrl() {
        return mThumbnailUrl;
    }
    /*! Get playback rate list. */
    public List<Double> getPlaybackrate() {
        // Returns the held list itself, not a copy, so changes by the caller alter this Meta; null
        // when no "values" member was read.
        return mPlaybackrate;
    }
    /*! Get expirationtime. */
    public long getExpirationTime() {
        // -1 means no expiration time was given.
        return mExpirationTime;
    }

    /**
     * Null when the JSON had no "panorama" object.
     */
    public AppStartParam.PanoramaParam getPanoramaParams() {
        return mPanoramaParams;
    }
    /*! Function for diagnostic. */
    @Override
    public String toString() {
        // Null string fields appear as "null" in the output.
        StringBuilder builder = new StringBuilder();
        builder.append("videoid=");
        builder.append(mVideoId);
        builder.append(", title=");
        builder.append(mTitle);
        builder.append(", description=");
        builder.append(mDescription);
        builder.append(", duration=");
        builder.append(mDuration);
        builder.append(", size=");
        builder.append(mFileSize);
        builder.append(", thumbnail=");
        builder.append(mThumbnailUrl);
        builder.append(", Playbackrates=");
        builder.append(mPlaybackrate);
        builder.append(", mExpirationTime=");
        builder.append(mExpirationTime);
        // Panorama fields are appended only when a panorama object was parsed.
        if (mPanoramaParams != null) {
            builder.append(", mPanoramaParams.getInputType()=");
            builder.append(mPanoramaParams.getInputType());
            builder.append(", mPanoramaParams.getVideoType()=");
            builder.append(mPanoramaParams.getVideoType());
        }
        return builder.toString();
    }
}
