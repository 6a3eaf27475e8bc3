/*
 * Holds the settings of one media-analytics session. They are filled in once through Builder and
 * then read straight from the package-private final fields by code in the same package. Every
 * Builder setter returns the builder so calls can be chained, and any value left unset reaches the
 * config as null.
 */
package jp.co.welnono.ulizaplayer.akamai;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a media-analytics session is told about the viewing: the config URL, the player, the
 * content type, the viewer, the user agent and the custom data of the launch URI.
 */
public class MediaAnalyticsConfig {

    public enum ContentType {
        HLS,
        WVM,
        MP4,
    }

    final String configPath;
    final String playerId;
    final ContentType contentType;
    final String viewerId;
    final String userAgent;
    final Map<String, String> customData;

    private MediaAnalyticsConfig(Builder builder) {
        configPath = builder.configPath;
        playerId = builder.playerId;
        contentType = builder.contentType;
        viewerId = builder.viewerId;
        userAgent = builder.userAgent;
        // The builder's map reference is handed over, not copied. A builder that gets more custom
        // data after build() therefore changes the custom data of configs it has already built.
        customData = builder.customData;
    }

    public static class Builder {
        private String configPath;
        private String playerId;
        private ContentType contentType;
        private String viewerId;
        private String userAgent;
        /**
         * A LinkedHashMap keeps custom data in the order it was added. A key added twice keeps its
         * first position but takes the last value.
         */
        private final Map<String, String> customData = new LinkedHashMap<>();

        public Builder setConfigPath(String configPath) {
            this.configPath = configPath;
            return this;
        }

        public Builder setPlayerId(String playerId) {
            this.playerId = playerId;
            return this;
        }

        public Builder setContentType(ContentType contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setViewerId(String viewerId) {
            this.viewerId = viewerId;
            return this;
        }

        public Builder setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        /**
         * putAll throws NullPointerException when given a null map.
         */
        public Builder addCustomDataAll(Map<String, String> data) {
            customData.putAll(data);
            return this;
        }

        public MediaAnalyticsConfig build() {
            return new MediaAnalyticsConfig(this);
        }
    }
}
