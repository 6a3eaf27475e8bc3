package jp.co.welnono.ulizaplayer.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;

import com.google.android.exoplayer2.util.MimeTypes;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What the device does around the app under Robolectric: it runs the services the app starts (and
 * lists them as running) and completes the downloads it queues.
 */
public final class Host {

    private static final Map<Class<?>, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static int sStartId;

    private Host() {
    }

    /** Runs the services started since the last call; a service that stopped itself goes. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        destroyStopped();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = sServices.get(cls);
            if (controller == null) {
                controller = Robolectric.buildService(cls, intent).create();
                sServices.put(cls, controller);
                reportRunning();
            }
            controller.withIntent(intent).startCommand(0, ++sStartId);
            destroyStopped();
        }
    }

    private static void destroyStopped() {
        Iterator<ServiceController<? extends Service>> it = sServices.values().iterator();
        while (it.hasNext()) {
            ServiceController<? extends Service> controller = it.next();
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                controller.destroy();
                it.remove();
            }
        }
        reportRunning();
    }

    /** The services that run are those that ActivityManager lists. */
    private static void reportRunning() {
        Application app = RuntimeEnvironment.getApplication();
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> cls : sServices.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app, cls);
            running.add(info);
        }
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    /**
     * Lets the app run, its services start and its downloads complete until done says so; the
     * main looper's clock goes with the real one.
     *
     * @return whether done said so before the time ran out
     */
    public static boolean runUntil(Callable<Boolean> done, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            runStartedServices();
            ShadowLooper.idleMainLooper();
            if (done.call()) {
                return true;
            }
            ShadowDeviceDownloadManager.completeQueued(RuntimeEnvironment.getApplication());
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
            // the app's delayed work sees the time go by
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        return false;
    }

    /** Stops the running services, as when the system kills them. */
    public static void killServices() {
        for (ServiceController<? extends Service> controller : sServices.values()) {
            controller.destroy();
        }
        sServices.clear();
        reportRunning();
    }

    /**
     * Gives the device an H.264 and an AAC decoder, as a phone has: the video decoder hands on
     * what it is given, the audio decoder gives a frame of silence (1024 mono samples) for each
     * frame, so that the audio output plays the stream for as long as it lasts.
     */
    public static void installDecoders() {
        installDecoder("test.avc", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createVideoFormat(MimeTypes.VIDEO_H264, 160, 90))
                .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible}).build(),
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }
                });
        installDecoder("test.aac", MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat(MimeTypes.AUDIO_AAC, 22050, 1)).build(),
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        in.position(in.limit());
                        out.put(new byte[2048]);
                    }
                });
    }

    private static void installDecoder(String name, MediaCodecInfo.CodecCapabilities capabilities, ShadowMediaCodec.CodecConfig.Codec codec) {
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(capabilities).build());
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64000, 64000, codec));
    }

    /** Forgets the services and downloads of an earlier test. */
    public static void reset() {
        sServices.clear();
        ShadowDeviceDownloadManager.reset();
    }
}
