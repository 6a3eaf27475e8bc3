/*
 * Carries the fixed inputs of a Widevine classic rights request, filled in through Builder and
 * read by WidevineController from package-private fields. The device id cannot be set by callers.
 * The builder reads the device's ANDROID_ID from Settings.Secure when it is constructed, while
 * mime type, server and portal stay null unless set.
 */
package jp.co.welnono.ulizaplayer.drm.widevine;

import android.content.Context;
import android.provider.Settings;

/**
 * What the Widevine classic plugin needs to acquire rights: the mime type of the content, the
 * licence server, the portal and the device id.
 */
public class WidevineSettings {

    final String mimeType;
    final String drmServerUri;
    final String portal;
    final String deviceId;

    private WidevineSettings(Builder builder) {
        mimeType = builder.mimeType;
        drmServerUri = builder.drmServerUri;
        portal = builder.portal;
        deviceId = builder.deviceId;
    }

    public static class Builder {
        private String mimeType;
        private String drmServerUri;
        private String portal;
        private final String deviceId;

        public Builder(Context context) {
            // The id is read once per builder, so every settings object built from one builder
            // shares the same id.
            deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public Builder setMimeType(String mimeType) {
            this.mimeType = mimeType;
            return this;
        }

        public Builder setDrmServerUri(String drmServerUri) {
            this.drmServerUri = drmServerUri;
            return this;
        }

        public Builder setPortal(String portal) {
            this.portal = portal;
            return this;
        }

        public WidevineSettings build() {
            return new WidevineSettings(this);
        }
    }
}
