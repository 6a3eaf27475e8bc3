/*
 * Holds the DRM scheme UUID that the DASH licence code shares.
 */
package jp.co.welnono.ulizaplayer.mediadrm;

import com.google.android.exoplayer2.C;

import java.util.UUID;

/**
 * Constants of the DASH DRM.
 */
public final class DashDrmConstants {

    public static final UUID WIDEVINE_UUID = C.WIDEVINE_UUID;

    private DashDrmConstants() {
    }
}
