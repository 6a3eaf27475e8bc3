package com.google.android.gms.cast.framework;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN of the Google Cast framework: the session with the one stand-in Chromecast in reach.
 * startSession connects it, as when the user picks it from the cast button.
 */
public class SessionManager {

    private final CastContext mCastContext;
    private final List<SessionManagerListener<CastSession>> mListeners = new ArrayList<>();
    private CastSession mSession;
    private int mSessionCount;

    SessionManager(CastContext castContext) {
        mCastContext = castContext;
    }

    @SuppressWarnings("unchecked")
    public <T extends Session> void addSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.add((SessionManagerListener<CastSession>) listener);
    }

    public <T extends Session> void removeSessionManagerListener(SessionManagerListener<T> listener, Class<T> sessionClass) {
        mListeners.remove(listener);
    }

    public CastSession getCurrentCastSession() {
        return mSession;
    }

    /** Connects the stand-in Chromecast. */
    public void startSession() {
        mSession = new CastSession();
        mCastContext.setCastState(CastState.CONNECTING);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionStarting(mSession);
        }
        mSession.mConnecting = false;
        mSession.mConnected = true;
        mCastContext.setCastState(CastState.CONNECTED);
        String id = "session-" + (++mSessionCount);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionStarted(mSession, id);
        }
    }

    /**
     * stopCasting is ignored; the framework uses it to choose whether the receiver application
     * stops.
     */
    public void endCurrentSession(boolean stopCasting) {
        CastSession session = mSession;
        if (session == null) {
            return;
        }
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionEnding(session);
        }
        session.mConnected = false;
        mSession = null;
        mCastContext.setCastState(CastState.NOT_CONNECTED);
        for (SessionManagerListener<CastSession> listener : new ArrayList<>(mListeners)) {
            listener.onSessionEnded(session, 0);
        }
    }
}
