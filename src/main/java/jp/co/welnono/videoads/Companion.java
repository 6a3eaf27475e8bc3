/*
 * Holds one companion banner from a VAST answer: its size, its resources each tagged with a
 * ResourceType, its click-through URL, and its click and creativeView tracking URLs. The
 * package-private fields are filled by the parser in this package and read through the getters.
 * The getters hand out the stored lists themselves, not copies. Resource.typeOf maps a
 * StaticResource's creativeType to a ResourceType.
 */
package jp.co.welnono.videoads;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A companion banner of an ad: its size, its resources, where a click goes and what is tracked.
 */
public class Companion {

    /**
     * typeOf never yields HTML or IFRAME; the parser assigns those from the element kind
     * (HTMLResource, IFrameResource). UNKNOWN covers any static type whose ending is not
     * recognised.
     */
    public enum ResourceType {
        GIF,
        JPG,
        PNG,
        HTML,
        IFRAME,
        UNKNOWN,
    }

    public static class Resource {
        private final String mUri;
        private final ResourceType mType;

        public Resource(String uri, ResourceType type) {
            mUri = uri;
            mType = type;
        }

        public String getUri() {
            return mUri;
        }

        public ResourceType getType() {
            return mType;
        }

        /** The type of a StaticResource's creativeType, such as image/png. */
        static ResourceType typeOf(String creativeType) {
            // A null type becomes empty, which matches no suffix and gives UNKNOWN. Lower-casing
            // with Locale.US lets "image/PNG" match, whatever the device's language.
            String type = creativeType == null ? "" : creativeType.toLowerCase(Locale.US);
            // Matching on the suffix maps both "image/gif" and a bare "gif" to GIF, and both
            // "image/jpeg" and "image/jpg" to JPG.
            if (type.endsWith("gif")) {
                return ResourceType.GIF;
            } else if (type.endsWith("jpeg") || type.endsWith("jpg")) {
                return ResourceType.JPG;
            } else if (type.endsWith("png")) {
                return ResourceType.PNG;
            }
            return ResourceType.UNKNOWN;
        }

        @Override
        public String toString() {
            return mType + " " + mUri;
        }
    }

    /**
     * The parser stores 0 here when the attribute is missing or not an integer.
     */
    int width;
    int height;
    String clickThroughUrl;
    final List<Resource> resources = new ArrayList<>();
    final List<String> clickTrackings = new ArrayList<>();
    final List<String> creativeViewTrackings = new ArrayList<>();

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public List<Resource> getResources() {
        return resources;
    }

    public String getClickThroughUrl() {
        return clickThroughUrl;
    }

    public List<String> getClickTrackings() {
        return clickTrackings;
    }

    public List<String> getCreativeViewTrackings() {
        return creativeViewTrackings;
    }

    @Override
    public String toString() {
        return "Companion{" + width + "x" + height + ", resources=" + resources + "}";
    }
}
