package jp.co.welnono.ulizaplayer;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import jp.co.welnono.ulizaplayer.net.HttpUnauthorizedException;
import jp.co.welnono.ulizaplayer.net.WebApiHelper;
import jp.co.welnono.ulizaplayer.utility.Log;

/**
 * Tells the service's delete-notify URL about deleted movies, off the main thread.
 */
public class WebNotifyService extends IntentService {

    private static final String TAG = WebNotifyService.class.getSimpleName();
    private static final String EXTRA_VIDEO_IDS = "video_ids";

    public WebNotifyService() {
        super(TAG);
    }

    public static void notifyDelete(Context context, String videoId) {
        ArrayList<String> videoIds = new ArrayList<>();
        videoIds.add(videoId);
        notifyDelete(context, videoIds);
    }

    public static void notifyDelete(Context context, ArrayList<String> videoIds) {
        Intent intent = new Intent(context, WebNotifyService.class);
        intent.putStringArrayListExtra(EXTRA_VIDEO_IDS, videoIds);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ArrayList<String> videoIds = intent == null ? null : intent.getStringArrayListExtra(EXTRA_VIDEO_IDS);
        if (videoIds == null) {
            return;
        }
        for (String videoId : videoIds) {
            try {
                WebApiHelper.notifyDelete(videoId, getApplicationContext());
            } catch (HttpUnauthorizedException e) {
                Log.d(TAG, "notifyDelete: session expired, videoid=" + videoId);
            }
        }
    }
}
