/*
 * Runs a foreground service that shows a media-style notification with a single play-or-pause
 * button during background playback and relays button presses to the player. All messages are URIs
 * with scheme SCHEME_ULIZA_BG_CONTROLLER, and onStartCommand dispatches them by path.
 * fragment2BGController URIs from the player carry a show flag, title and playing state, and show
 * or hide the notification. notification2BGController URIs come from the notification buttons'
 * PendingIntents, which restart this same service. Button presses are then re-broadcast
 * synchronously through LocalBroadcastManager as ACTION_CONTROL_PLAYER with a service2Player URI.
 * A single MediaSessionCompat is created lazily for the notification style and released in
 * onDestroy.
 */
package jp.co.welnono.ulizaplayer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.TextUtils;

import jp.co.welnono.ulizaplayer.utility.Log;
import jp.co.welnono.ulizaplayer.utility.ResourceUtils;

/**
 *  ULIZA HLS Player
 *
 *  バックグラウンド動画再生のためにBG Controllerを実装
 *  Notification BarにController（再生・中止ボタン含む）を表示
 */

public class BGControllerService extends Service {

    /**
     * The scheme, paths and query keys below make up the URI protocol shared by the player, the
     * notification buttons and this service.
     */
    public static final String SCHEME_ULIZA_BG_CONTROLLER   = "scheme_uliza_bg_controller";

    public static final String PATH_FRAGMENT_TO_BG_CONTROLLER   = "fragment2BGController";
    public static final String PATH_NOTIFICATION_TO_BG_CONTROLLER   = "notification2BGController";
    public static final String PATH_SERVICE_TO_PLAYER   = "service2Player";

    public static final String QUERY_KEY_SHOW_BG_CONTROLLER = "key_show_bg_controller";
    public static final String QUERY_KEY_NOTIFICATION_BUTTON = "what_clicked_notification_button";
    public static final String QUERY_KEY_PLAYER_INFO_ISPLAYING = "player_info_isPlaying";
    public static final String QUERY_KEY_PLAYER_INFO_TITLE = "player_info_title";
    public static final String KEY_ACTION = "key_action";

    public static final String ONCLICKED_PLAY_BUTTON = "onClicked_play_button";
    public static final String ONCLICKED_PAUSE_BUTTON = "onClicked_pause_button";

    public static final String ACTION_CONTROL_PLAYER = "action_control_player";
    public static final String ACTION_PLAY = "action_play";
    public static final String ACTION_PAUSE = "action_pause";

    private static final String TAG = BGControllerService.class.getSimpleName();

    /**
     * The same NOTIFICATION_ID is passed to startForeground on every show, so each call replaces
     * the visible notification instead of adding one.
     */
    public final static String NOTIFICATION_CHANNEL_ID = "media";
    public final static int NOTIFICATION_ID = 123456;

    /**
     * Replaced by the application name in onCreate and used as the media session tag.
     */
    private String mediaSessionTag = "unknown";
    /**
     * The one media session of the notifications, made with the first and released at destroy.
     */
    private MediaSessionCompat mMediaSession = null;

    /**
     * Both actions are built once in onCreate; generateNotification attaches whichever one matches
     * the playing state.
     */
    private NotificationCompat.Action mPlayAction = null;
    private NotificationCompat.Action mPauseAction = null;

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        super.onCreate();
        mediaSessionTag = Util.getApplicationName(BGControllerService.this);
        // Both PendingIntents use request code 0 but carry different URI data, so the system keeps
        // them as two distinct intents.
        mPlayAction = new NotificationCompat.Action(R.drawable.cast_ic_notification_play,
                getString(R.string.playback_command_on_background_controller),
                getPendingIntentWithService(ONCLICKED_PLAY_BUTTON));
        mPauseAction = new NotificationCompat.Action(R.drawable.cast_ic_notification_pause,
                getString(R.string.pause_command_on_background_controller),
                getPendingIntentWithService(ONCLICKED_PAUSE_BUTTON));

        NotificationManager notificationManager = (NotificationManager)getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The channel is created once and skipped
        // when it is already registered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (shouldRegisterNotificationChannel(notificationManager))
                registerNotificationChannel(notificationManager);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        // Binding is not supported; clients talk to the service only through startService intents.
        return null;
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory level : " + level);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        // The foreground notification is removed before the media session it references is
        // released.
        hideNotification();
        if (mMediaSession != null) {
            mMediaSession.release();
            mMediaSession = null;
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved");
        // When the app's task is removed, the notification is dropped and the service stops
        // itself.
        hideNotification();
        stopSelf();
    }

    @Override
    public void onLowMemory() {
        Log.d(TAG, "onLowMemory");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Intents without data, such as the one from startBGControllerService or a system restart
        // with a null intent, only start the service and are otherwise ignored.
        if (null == intent || null == intent.getData()) {
            return super.onStartCommand(intent, flags, startId);
        }

        Log.d(TAG, "onStartCommand Flag : " + flags + " intent : " + intent.getAction());
        Uri uri = intent.getData();

        //Scheme判定
        if (!(uri.getScheme().equals(SCHEME_ULIZA_BG_CONTROLLER))) {
             return super.onStartCommand(intent, flags, startId);
        }

        // Path判定
        String path = uri.getPath();

        // 文字列の先頭にある/を削除
        if (!TextUtils.isEmpty(path))
            path = path.substring(1);

        // The path arrives as "/fragment2BGController" and is compared after the leading slash is
        // removed; any other path is ignored.
        switch (path) {
            // Service が呼ばれた origin を判別
            case PATH_FRAGMENT_TO_BG_CONTROLLER :
                // Fragment-BGController
                onReceiveIntentFromPlayer(uri);
                break;

            case PATH_NOTIFICATION_TO_BG_CONTROLLER :
                // Notification-BGController
                onReceiveIntentFromNotification(uri);
                break;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void onReceiveIntentFromPlayer(Uri uri) {
        Log.enter(TAG, "onReceiveIntentFromPlayer", "uri = " + uri);
        // A missing show parameter counts as false, so such a message hides the notification.
        boolean bShow =
                uri.getBooleanQueryParameter(QUERY_KEY_SHOW_BG_CONTROLLER, false);

        if (bShow) {
            // Without a title parameter the notification gets an empty title.
            String title = "";
            if (!TextUtils.isEmpty(uri.getQueryParameter(QUERY_KEY_PLAYER_INFO_TITLE))) {
                title = uri.getQueryParameter(QUERY_KEY_PLAYER_INFO_TITLE);
            }

            boolean isPlaying =
                    uri.getBooleanQueryParameter(QUERY_KEY_PLAYER_INFO_ISPLAYING, false);

            showNotification(isPlaying, title);
        } else {
            hideNotification();
        }
    }

    private void onReceiveIntentFromNotification(Uri uri) {
        Log.enter(TAG, "onReceiveIntentFromNotification", "uri = " + uri);
        // Only the two button values trigger a broadcast; any other value is ignored.
        String msg = uri.getQueryParameter(QUERY_KEY_NOTIFICATION_BUTTON);

        switch (msg) {
            case ONCLICKED_PLAY_BUTTON :
                sendLocalNotification(ACTION_PLAY);
                break;
            case ONCLICKED_PAUSE_BUTTON :
                sendLocalNotification(ACTION_PAUSE);
                break;
        }
    }

    // プレイヤーに対して, 再生あるいはポーズの指令を送る
    private void sendLocalNotification(String actionType) {
        // The player side reads KEY_ACTION from this URI to choose between play and pause.
        Uri uri = new Uri.Builder()
                .scheme(SCHEME_ULIZA_BG_CONTROLLER)
                .path(PATH_SERVICE_TO_PLAYER)
                .appendQueryParameter(KEY_ACTION, actionType)
                .build();

        Intent intent = new Intent(ACTION_CONTROL_PLAYER);
        intent.setData(uri);

        // sendBroadcastSync calls every matching registered receiver before it returns.
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcastSync(intent);
    }

    private void showNotification(boolean isPlaying, String title) {
        Log.enter(TAG, "showNotification");
        Notification notification = generateNotification(isPlaying, title);

        // startForeground both moves the service to the foreground and posts or updates the
        // notification, so calling it again refreshes the title and button.
        startForeground(NOTIFICATION_ID, notification);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private boolean shouldRegisterNotificationChannel(NotificationManager notificationManager) {
        // Returns true only when the manager is available and no channel with this ID exists yet.
        if (notificationManager != null) {
            final NotificationChannel notificationChannel = notificationManager
                    .getNotificationChannel(NOTIFICATION_CHANNEL_ID);
            if (notificationChannel == null)
                return true;
        }
        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void registerNotificationChannel(NotificationManager notificationManager) {
        Log.enter(TAG, "registerNotificationChannel");
        if (notificationManager != null) {
            String channelName = getResources().getString(R.string.background_notification_channel_name);
            // Low importance posts without sound; lights, vibration and the badge are also turned
            // off.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(
                    NOTIFICATION_CHANNEL_ID, channelName, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            notificationManager.createNotificationChannel(channel);

        }
    }

    private Notification generateNotification(boolean isPlaying, String title){
        int icon = getNotificationIcon();
        String appName = Util.getApplicationName(BGControllerService.this);
        String textNotification = getString(R.string.now_playing_by_appName);
        // Japanese puts the app name first; with app name A and text T this gives "A T" in
        // Japanese and "T A" in every other locale.
        if (Util.getLocaleId().equals("ja")){
            textNotification = appName +" "+textNotification;
        } else {
            textNotification = textNotification +" "+appName;
        }

        PendingIntent contentIntent = getPendingIntentWithActivities();
        // Dismissing the notification sends the same pause message as the pause button.
        PendingIntent deleteIntent = getPendingIntentWithService(ONCLICKED_PAUSE_BUTTON);

        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setSmallIcon(icon)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), getControllerThumb()))
                        .setContentTitle(title)
                        .setContentText(textNotification)
                        .setContentIntent(contentIntent)
                        .setDeleteIntent(deleteIntent)
                        .setShowWhen(false)
                ;

        // While playing the single button is pause, otherwise it is play.
        builder.addAction(isPlaying ? mPauseAction : mPlayAction);

        // MediaStyle linked to the session token is applied only from Lollipop; index 0 shows the
        // single action in the compact view too.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaSession == null) {
                mMediaSession = new MediaSessionCompat(getApplicationContext(), mediaSessionTag);
            }
            MediaSessionCompat.Token token = mMediaSession.getSessionToken();

            builder.setStyle(new android.support.v4.media.app.NotificationCompat.MediaStyle()
                    .setMediaSession(token)
                    .setShowActionsInCompactView(0));
        }

        return builder.build();
    }

    private int getNotificationIcon() {
        // getIdentifier returns 0 when the app defines no such drawable, and the launcher icon is
        // used instead.
        int id = getResources().getIdentifier("bg_statusbar_icon", "drawable", getPackageName());
        if (id == 0) {
            Log.d(TAG, "Notification icon is not found");
            id = ResourceUtils.getLaunchIcon(this);
        }
        return id;
    }

    private int getControllerThumb() {
        int id = getResources().getIdentifier("bg_controller_thumb", "drawable", getPackageName());
        if (id == 0) {
            Log.d(TAG, "Controller Thumb is not found");
            id = ResourceUtils.getLaunchIcon(this);
        }
        return id;
    }

    private PendingIntent getPendingIntentWithActivities() {
        Intent intent = new Intent(getApplicationContext(), MovieActivity.class);
        // Tapping the notification body opens MovieActivity.
        return PendingIntent.getActivity(this, 0, intent, 0);
    }

    private PendingIntent getPendingIntentWithService(String msg) {
        Uri uri = new Uri.Builder()
                .scheme(SCHEME_ULIZA_BG_CONTROLLER)
                .path(PATH_NOTIFICATION_TO_BG_CONTROLLER)
                .appendQueryParameter(QUERY_KEY_NOTIFICATION_BUTTON, msg)
                .build();

        Intent intent = new Intent(this, BGControllerService.class);
        intent.setData(uri);
        return PendingIntent.getService(getApplicationContext(), 0, intent, 0);
    }

    /**
     * The intent has no data, so onStartCommand only creates the service; the notification appears
     * after a later show message.
     */
    public static void startBGControllerService(Context context) {
        Log.enter(TAG, "startBGControllerService");
        //Serviceを開始
        Intent intent = new Intent(context, BGControllerService.class);
        context.startService(intent);
    }

    public static void finishBGControllerService(Context context) {
        Log.enter(TAG, "finishBGControllerService");
        //Serviceを終了
        Intent intent = new Intent(context, BGControllerService.class);
        context.stopService(intent);
    }

    /**
     * Messages without data are dropped here, before the service is started.
     */
    public static void sendNotificationToService(Context context, Intent intent) {
        // intentまたはそのデータがない場合は何もしない
        if (null == intent || null == intent.getData()) {
            return;
        }
        Log.enter(TAG, "sendNotificationToService", "intent : " + intent.toString());
        context.startService(intent);
    }

    private void hideNotification() {
        Log.enter(TAG, "hideNotification");
        // Passing true removes the notification while leaving foreground state; the service itself
        // keeps running.
        stopForeground(true);
    }

    /**
     * Sends a show=false message through the normal path, so onReceiveIntentFromPlayer calls
     * hideNotification. If the service is not running, startService creates it first.
     */
    public static void forceHideNotification(Context context) {
        // 通知を非表示にするようServiceへ依頼する
        Log.enter(TAG, "forceHideNotification");
        if (null != context) {
            Uri.Builder uriBuilder =  new Uri.Builder()
                    .scheme(SCHEME_ULIZA_BG_CONTROLLER)
                    .path(PATH_FRAGMENT_TO_BG_CONTROLLER)
                    .appendQueryParameter(QUERY_KEY_SHOW_BG_CONTROLLER, String.valueOf(false));

            final Intent intent = new Intent(context, BGControllerService.class);
            intent.setData(uriBuilder.build());
            BGControllerService.sendNotificationToService(context, intent);
        }
    }
}
