/*
 * Carries the settings for one playback. They are built from an AppStartParam through Builder and
 * passed between components as a Parcelable. builderFromAppStartParam copies and normalises the
 * start values, such as the content type picked from the URL, the local-or-streaming flag and a
 * start position of at least zero. The Parcel constructor must read fields in the order and
 * encoding writeToParcel uses, so adding a field means changing both together. Builder fills one
 * instance in place, and build returns that same instance.
 */
package jp.co.welnono.ulizaplayer.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.welnono.ulizaplayer.AppStartParam;

public class MoviePlayerParam implements Parcelable {

    private String mTitle;
    private String mContentUrl;
    private MediaType.MediaContentType mContentType;
    private boolean mIsLocalMedia;
    private int mStartPosition;
    private String mWidevineStreamId;
    private String mCastVideoId;
    private String mSecureToken;
    /**
     * Starts at VariantPlaylist.FIRST_INDEX_KEYVALUE in both constructors until a setter or the
     * parcel replaces it.
     */
    private double mSpeed;
    private int mPlayerControlMask;
    private String mBeaconPresetParams;
    /**
     * Null means the content has no panorama settings.
     */
    private AppStartParam.PanoramaParam mPanoramaParam = null;

    private String mSid;
    private String mExternalViewStartParams;
    /**
     * Final and never replaced: the builder adds entries with putAll, the parcel constructor reads
     * into it, and the getter hands out this same map.
     */
    private final Map<String, String> mAkamaiCustomData;
    private List<Float> playbackRates;

    /**
     * builderFromAppStartParam always sets this to 0.
     */
    private int mIndex;

    private SeekPreviewParams mSeekPreviewParams;

    // 字幕パラメータのJSON形式文字列
    public String mSubtitleParamsJson;

    // バックグランド再生禁止
    private boolean mDisableBackgroundPlayback;

    /**
     * mContentType is left null here; writeToParcel calls name() on it, so a content type must be
     * set before the object is parcelled.
     */
    public MoviePlayerParam() {
        mSpeed = VariantPlaylist.FIRST_INDEX_KEYVALUE;
        mSid = null;
        mExternalViewStartParams = null;
        mAkamaiCustomData = new HashMap<>();
        mIndex = 0;
        mDisableBackgroundPlayback = false;
    }
    public static final Parcelable.Creator<MoviePlayerParam> CREATOR = new Parcelable.Creator<MoviePlayerParam> () {

        @Override
        public MoviePlayerParam createFromParcel(Parcel source) {
            return new MoviePlayerParam(source);
        }

        @Override
        public MoviePlayerParam[] newArray(int size) {
            return new MoviePlayerParam[size];
        }

    };


    /**
     * Reads fields in exactly the order writeToParcel writes them.
     */
    public MoviePlayerParam(Parcel parcel) {
        this.mSpeed = VariantPlaylist.FIRST_INDEX_KEYVALUE;
        mAkamaiCustomData = new HashMap<>();
        mTitle = parcel.readString();
        mContentUrl= parcel.readString();
        // valueOf throws IllegalArgumentException for a name that is not a MediaContentType
        // constant.
        mContentType = MediaType.MediaContentType.valueOf(parcel.readString());
        // Booleans travel as "true" or "false" strings; Boolean.parseBoolean turns any other
        // value, including null, into false.
        mIsLocalMedia = Boolean.parseBoolean(parcel.readString());
        mStartPosition = parcel.readInt();
        mWidevineStreamId = parcel.readString();
        mCastVideoId = parcel.readString();
        mSecureToken = parcel.readString();
        mSpeed = parcel.readDouble();
        mPlayerControlMask = parcel.readInt();
        mBeaconPresetParams = parcel.readString();
        mExternalViewStartParams = parcel.readString();
        mIsPlayList = Boolean.parseBoolean(parcel.readString());
        // A null written by writeParcelable reads back as null.
        mSeekPreviewParams = parcel.readParcelable(SeekPreviewParams.class.getClassLoader());
        mSid = parcel.readString();
        mIndex = parcel.readInt();
        // Entries go into the map created above, not into a new one.
        parcel.readMap(mAkamaiCustomData, String.class.getClassLoader());
        // A list written as null reads back as null.
        playbackRates = parcel.readArrayList(Float.class.getClassLoader());
        mSubtitleParamsJson = parcel.readString();
        mDisableBackgroundPlayback = Boolean.parseBoolean(parcel.readString());
        // The panorama settings travel as their two enum names, or two nulls without them.
        String videoType = parcel.readString();
        // inputType is read even when videoType is null, so both strings are always consumed and
        // later reads stay aligned.
        String inputType = parcel.readString();
        if (videoType != null) {
            mPanoramaParam = new AppStartParam.PanoramaParam();
            mPanoramaParam.setVideoType(AppStartParam.PanoramaParam.VideoType.valueOf(videoType));
            mPanoramaParam.setInputType(AppStartParam.PanoramaParam.InputType.valueOf(inputType));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(mTitle);
        dest.writeString(mContentUrl);
        dest.writeString(mContentType.name());
        dest.writeString(Boolean.toString(mIsLocalMedia));
        dest.writeInt(mStartPosition);
        dest.writeString(mWidevineStreamId);
        dest.writeString(mCastVideoId);
        dest.writeString(mSecureToken);
        dest.writeDouble(mSpeed);
        dest.writeInt(mPlayerControlMask);
        dest.writeString(mBeaconPresetParams);
        dest.writeString(mExternalViewStartParams);
        dest.writeString(Boolean.toString(mIsPlayList));
        dest.writeParcelable(mSeekPreviewParams, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
        dest.writeString(mSid);
        dest.writeInt(mIndex);
        dest.writeMap(mAkamaiCustomData);
        dest.writeList(playbackRates);
        dest.writeString(mSubtitleParamsJson);
        dest.writeString(Boolean.toString(mDisableBackgroundPlayback));
        // When mPanoramaParam is set, both of its enum getters must be non-null, since name() is
        // called on each.
        dest.writeString(mPanoramaParam == null ? null : mPanoramaParam.getVideoType().name());
        dest.writeString(mPanoramaParam == null ? null : mPanoramaParam.getInputType().name());

    }

    public String getTitle() {
        return mTitle;
    }

    public String getContentUrl() {
        return mContentUrl;
    }

    public MediaType.MediaContentType getContentType() {
        return mContentType;
    }

    public boolean isLocalMedia() {
        return mIsLocalMedia;
    }

    public int getStartPosition() {
        return mStartPosition;
    }

    public String getWidevineStreamId() {
        return mWidevineStreamId;
    }

    public String getCastVideoId() {
        return mCastVideoId;
    }

    public String getSecureToken() {
        return mSecureToken;
    }

    public double getSpeed() {
        return mSpeed;
    }

    /**
     * Formats with one decimal place in the default locale: 1.5 gives "1.5", and some locales
     * print "1,5".
     */
    public String getSpeedString() {
        return String.format("%1.1f", mSpeed);
    }

    public int getPlayerControlMask() {
        return mPlayerControlMask;
    }

    public String getBeaconPresetParams() {
        return mBeaconPresetParams;
    }

    /**
     * Null or "" gives true; any non-empty string gives false.
     */
    public boolean isFullscreenMode() {
        return (TextUtils.isEmpty(mExternalViewStartParams));
    }

    public boolean isPlayList() {
        return mIsPlayList;
    }

    public String getSid() {
        return mSid;
    }

    public String getExternalViewStartParams() {
        return mExternalViewStartParams;
    }

    public int getIndex() {
        return mIndex;
    }

    public SeekPreviewParams getSeekPreviewParams() {
        return mSeekPreviewParams;
    }

    /**
     * Returns the internal map itself, so changes made by the caller change this object.
     */
    public Map<String,String> getAkamaiCustomData() {
        return mAkamaiCustomData;
    }

    public List<Float> getPlaybackRates() {
        return playbackRates;
    }

    public AppStartParam.PanoramaParam getPanoramaParam() {
        return mPanoramaParam;
    }

    public boolean isDisableBackgroundPlayback() {
        return mDisableBackgroundPlayback;
    }

    /**
     * builderFromAppStartParam never sets this flag. A playlist URL is marked only by the PLAYLIST
     * content type, and the flag stays false unless setIsPlayList is called.
     */
    private boolean mIsPlayList;

    public static class Builder {
        /**
         * The single instance every setter writes into.
         */
        private MoviePlayerParam newParam;

        public Builder() {
            newParam = new MoviePlayerParam();
        }

        /**
         * Same preconditions as builderFromAppStartParam.
         */
        public static MoviePlayerParam buildFromAppStartParam(final AppStartParam appStartParam) {
            return builderFromAppStartParam(appStartParam).build();
        }

        /**
         * appStartParam and its asset path must be non-null. Playlist URLs get PLAYLIST directly;
         * other paths get their type from the file extension.
         */
        public static Builder builderFromAppStartParam(final AppStartParam appStartParam) {

            Builder builder = new Builder();

            builder.setIndex(0);
            builder.setTitle(appStartParam.getTitle());
            builder.setContentUrl(appStartParam.getAssetPath());
            if (appStartParam.isPlayListUrl()) {
                builder.newParam.mContentType = MediaType.MediaContentType.PLAYLIST;
            } else {
                builder.setMediaContentTypeFromContentUri(appStartParam.getAssetPath());
            }
            if (appStartParam.getAssetPath().startsWith("http:") || appStartParam.getAssetPath().startsWith("https:")) {
                builder.setIsLocalMedia(false);
            } else {
                builder.setIsLocalMedia(true);
            }
            // A negative start such as -5 becomes 0; positive values pass through.
            builder.setStartPosition(appStartParam.getStart() > 0 ? appStartParam.getStart() : 0);
            // When no cast video id is given, the Widevine stream id is used instead.
            builder.setCastVideoId(appStartParam.getCastVideoid() != null ? appStartParam.getCastVideoid() : appStartParam.getWvstreamid());
            builder.setWidevineStreamId(appStartParam.getWvstreamid());
            builder.setSeekPreviewParams(appStartParam.getSeekPreviewParams());
            // The ticket from appStartParam becomes the secure token.
            builder.setSecureToken(appStartParam.getTicket());
            // Speed is always reset here rather than taken from appStartParam.
            builder.setSpeed(VariantPlaylist.FIRST_INDEX_KEYVALUE);
            builder.setPlayerControlMask(appStartParam.getPlayerCtrlMask());
            builder.setBeaconPresetParams(appStartParam.getBeaconPresetParams());
            builder.setSid(appStartParam.getSid());
            builder.setExternalViewStartParams(appStartParam.getExternalViewStartParams());

            builder.setAkamaiCustomData(appStartParam.getAkamaiCustomData());
            builder.setPlaybackRates(appStartParam.getPlaybackRates());
            builder.setPanoramaParam(appStartParam.getPanoramaParam());
            builder.setSubtitleParam(appStartParam.mSubtitleParamsJson);
            builder.setDisableBackgroundPlayback(appStartParam.isDisableBackgroundPlayback());
            return builder;
        }

        /**
         * Private, so code outside MoviePlayerParam cannot set this field through the builder.
         */
        private Builder setSeekPreviewParams(final SeekPreviewParams seekPreviewParams) {
            newParam.mSeekPreviewParams = seekPreviewParams;
            return this;
        }

        public Builder setAkamaiCustomData(final Map<String,String> akamaiCustomData) {
            // Adds to existing entries and overwrites duplicate keys; nothing is cleared, and a
            // null map makes putAll throw NullPointerException.
            newParam.mAkamaiCustomData.putAll(akamaiCustomData);
            return this;
        }

        private Builder setCastVideoId(final String castVideoid) {
            newParam.mCastVideoId = castVideoid;
            return this;
        }

        public Builder setExternalViewStartParams(final String externalViewStartParams) {
            newParam.mExternalViewStartParams = externalViewStartParams;
            return this;
        }

        public Builder setBeaconPresetParams(final String beaconPresetParams) {
            newParam.mBeaconPresetParams = beaconPresetParams;
            return this;
        }

        /**
         * Returns the builder's own instance, not a copy, so later setter calls still change the
         * returned object, and calling build twice returns the same object.
         */
        public MoviePlayerParam build() {
            return newParam;
        }

        public Builder setIsLocalMedia(boolean isLocalMedia) {
            newParam.mIsLocalMedia = isLocalMedia;
            return this;
        }

        public Builder setPlayerControlMask(final int playerCtrlMask) {
            newParam.mPlayerControlMask = playerCtrlMask;
            return this;
        }



        public Builder setSecureToken(final String secureToken) {
            newParam.mSecureToken = secureToken;
            return this;
        }

        public Builder setSpeed(final double speed) {
            newParam.mSpeed = speed;
            return this;
        }

        public Builder setWidevineStreamId(final String streamid) {
            newParam.mWidevineStreamId = streamid;
            return this;
        }

        public Builder setTitle(final String title) {
            newParam.mTitle = title;
            return this;
        }

        public Builder setStartPosition(final int sec) {
            newParam.mStartPosition = sec;
            return this;
        }

        public Builder setMediaContentTypeFromContentUri(final String contentUri) {
            Uri uri = Uri.parse(contentUri).buildUpon().clearQuery().build();
            if (uri.getPath().toLowerCase().endsWith(".wvm")) {
                newParam.mContentType = MediaType.MediaContentType.WIDEVINE_WVM;
            }
            else if (uri.getPath().toLowerCase().endsWith(".m3u8")) {
                newParam.mContentType = MediaType.MediaContentType.HLS;
            }
            else if (uri.getPath().toLowerCase().endsWith(".mp4")) {
                newParam.mContentType = MediaType.MediaContentType.MP4;
            }
            else if (uri.getPath().toLowerCase().endsWith(".mpd")) {
                newParam.mContentType = MediaType.MediaContentType.DASH;
            }
            else {
                newParam.mContentType = MediaType.MediaContentType.UNKNOWN;
            }

            return this;
        }

        public Builder setContentUrl(final String contentUrl) {
            newParam.mContentUrl = contentUrl;
            return this;
        }

        public Builder setIsPlayList(final boolean isPlayList) {
            newParam.mIsPlayList = isPlayList;
            return this;
        }

        public Builder setSid(final String sid) {
            newParam.mSid = sid;
            return this;
        }

        /**
         * プレイリストの開始インデックスをセットします。
         * @param index 開始インデックス
         * @return Builder
         */
        public Builder setIndex(final int index) {
            newParam.mIndex = index;
            return this;
        }

        /**
         * Stores the list reference itself, so later changes to that list show through this
         * object.
         */
        public Builder setPlaybackRates(final List<Float> playbackRates) {
            newParam.playbackRates = playbackRates;
            return this;
        }

        public Builder setPanoramaParam(final AppStartParam.PanoramaParam panoramaParam) {
            newParam.mPanoramaParam = panoramaParam;
            return this;
        }

        public Builder setSubtitleParam(final String json) {
            newParam.mSubtitleParamsJson = json;
            return this;
        }

        public Builder setDisableBackgroundPlayback(final boolean disable) {
            newParam.mDisableBackgroundPlayback = disable;
            return this;
        }
    }

}
