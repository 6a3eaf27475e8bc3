package com.google.android.gms.cast.framework;

import com.google.android.gms.cast.framework.media.RemoteMediaClient;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN of the Google Cast framework: a session with the stand-in Chromecast. It keeps the
 * messages it is sent.
 */
public class CastSession extends Session {

    private final RemoteMediaClient mRemoteMediaClient = new RemoteMediaClient();
    private final List<String> mMessages = new ArrayList<>();

    public int getActiveInputState() {
        return -1;
    }

    public int getStandbyState() {
        return -1;
    }

    public RemoteMediaClient getRemoteMediaClient() {
        return mRemoteMediaClient;
    }

    public void sendMessage(String namespace, String message) {
        mMessages.add(namespace + " " + message);
    }

    /** "namespace message" of each message sent. */
    public List<String> getSentMessages() {
        return mMessages;
    }
}
