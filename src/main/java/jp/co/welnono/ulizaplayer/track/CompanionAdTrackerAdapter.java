package jp.co.welnono.ulizaplayer.track;

import android.content.Context;

import jp.co.welnono.videoads.Companion;
import jp.co.welnono.videoads.IAdvertisingInfo;

/**
 * Reports a companion banner to the URLs of its VAST answer: its view once, and each click.
 */
public class CompanionAdTrackerAdapter {

    private final Companion mCompanion;
    private final IAdvertisingInfo mInfo;
    private boolean mStarted;

    public CompanionAdTrackerAdapter(Context context, Companion companion, IAdvertisingInfo info) {
        mCompanion = companion;
        mInfo = info;
    }

    public void onStart() {
        if (!mStarted) {
            mStarted = true;
            VideoTracker.sendTrackingUrls(mCompanion.getCreativeViewTrackings(), mInfo);
        }
    }

    public void onOpenClickThroughUrl() {
        VideoTracker.sendTrackingUrls(mCompanion.getClickTrackings(), mInfo);
    }
}
