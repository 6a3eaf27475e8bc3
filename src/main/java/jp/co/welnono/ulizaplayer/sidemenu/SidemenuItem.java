/*
 * Holds one side-menu entry's display name, title, thumbnail alias and URL, and exposes them
 * through SidemenuItemInterface getters. Instances come only from the nested Builder because the
 * constructor is private, and Builder.create requires a non-empty display name and URL. equals and
 * hashCode compare all four fields, with two nulls counting as equal.
 */
package jp.co.welnono.ulizaplayer.sidemenu;

import android.text.TextUtils;

public class SidemenuItem implements SidemenuItemInterface {

    /**
     * Builder of {@link SidemenuItem}
     *
     */
    public static class Builder {
        /** item being built */
        private final SidemenuItem mItem = new SidemenuItem();

        /**
         * Sets display name
         *
         * @param displayName display name
         * @return builder object
         */
        public Builder setDisplayName(final String displayName) {
        	mItem.mDisplayName = displayName;
            return this;
        }

        /**
         * Sets title
         *
         * @param title title
         * @return builder object
         */
        public Builder setTitle(final String title) {
        	mItem.mTitle = title;
            return this;
        }

        /**
         * Optional: create does not check the thumbnail alias, so it may stay null.
         */
        public Builder setThumbnailAlias(final String thumbnailAlias) {
        	mItem.mThumbnailAlias = thumbnailAlias;
            return this;
        }

        /**
         * Sets url
         *
         * @param url url
         * @return builder object
         */
        public Builder setUrl(final String url) {
        	mItem.mUrl = url;
            return this;
        }

        /**
         * Create an instance
         *
         * @return sidemenuItem
         */
        public SidemenuItem create() {
        	// Title and thumbnail alias may stay null, but an empty or null display name or URL
        	// throws; for example, a builder given only setUrl fails here.
        	if (TextUtils.isEmpty(mItem.mDisplayName) || TextUtils.isEmpty(mItem.mUrl)) {
        		throw new IllegalStateException("DisplayName and URL must be set");
        	}

            return mItem;
        }
    }

    /**
     * These fields are public and writable, so changes made after create bypass its checks and
     * alter equals and hashCode, which matters for an item held in a hash-based collection.
     */
    public String mDisplayName;
    public String mTitle;
    public String mThumbnailAlias;
    public String mUrl;

    private SidemenuItem() {
    }

    @Override
    public String getThumbnailAlias() {
        return mThumbnailAlias;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    @Override
    public String getUrl() {
        return mUrl;
    }

    @Override
    public String getTitle() {
        return mTitle;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields that equals compares, with 31 as the multiplier and null
        // counted as 0, so equal items get equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((mDisplayName == null) ? 0 : mDisplayName.hashCode());
        result = prime * result + ((mThumbnailAlias == null) ? 0 : mThumbnailAlias.hashCode());
        result = prime * result + ((mTitle == null) ? 0 : mTitle.hashCode());
        result = prime * result + ((mUrl == null) ? 0 : mUrl.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // An exact class match, not instanceof, so an instance of any subclass is never equal to a
        // plain SidemenuItem.
        if (getClass() != obj.getClass()) {
            return false;
        }
        SidemenuItem other = (SidemenuItem) obj;
        // For each field, two nulls count as equal; otherwise String.equals decides.
        if (mDisplayName == null) {
            if (other.mDisplayName != null) {
                return false;
            }
        } else if (!mDisplayName.equals(other.mDisplayName)) {
            return false;
        }
        if (mThumbnailAlias == null) {
            if (other.mThumbnailAlias != null) {
                return false;
            }
        } else if (!mThumbnailAlias.equals(other.mThumbnailAlias)) {
            return false;
        }
        if (mTitle == null) {
            if (other.mTitle != null) {
                return false;
            }
        } else if (!mTitle.equals(other.mTitle)) {
            return false;
        }
        if (mUrl == null) {
            if (other.mUrl != null) {
                return false;
            }
        } else if (!mUrl.equals(other.mUrl)) {
            return false;
        }
        return true;
    }
}
