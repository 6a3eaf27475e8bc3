package jp.co.welnono.ulizaplayer.ads.linear;

import jp.co.welnono.ulizaplayer.Util;
import jp.co.welnono.ulizaplayer.media.MediaType;
import jp.co.welnono.ulizaplayer.media.movieplayer.MoviePlayerAsset;
import jp.co.welnono.videoads.Ad;

/**
 * A linear ad as the player plays it: its media, its page, and the position from which it can be
 * skipped (negative when it can't).
 */
public class LinearAdAsset extends MoviePlayerAsset {

    protected LinearAdAsset() {
    }

    public static class Builder {

        public static LinearAdAsset fromAd(Ad ad) {
            LinearAdAsset asset = new LinearAdAsset();
            asset.mTitle = ad.getTitle();
            asset.mPath = ad.getMediaFileUrl();
            asset.mContentType = Util.isHls(asset.mPath) || "application/x-mpegurl".equals(ad.getMediaFileType())
                    ? MediaType.MediaContentType.HLS : MediaType.MediaContentType.MP4;
            asset.mWebPageUrl = ad.getClickThroughUrl();
            asset.mSkippablePosition = ad.getSkipOffset();
            asset.mAllowSkip = ad.getSkipOffset() >= 0;
            asset.mAllowPause = true;
            asset.mAllowSeekForward = false;
            asset.mAllowSeekRewind = false;
            asset.mDuration = ad.getDuration();
            asset.mIsLive = false;
            asset.mIsDVR = false;
            return asset;
        }
    }
}
