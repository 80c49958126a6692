package com.facebook;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Facebook SDK 3 Session: a sign-in session of this process. Opening it makes an
 * access token of its own ("fb-token-" and a random UUID); every state change is told to the
 * registered callbacks. There is no login screen here, so opening never needs an activity result.
 */
public class Session {

    /**
     * Told of every state change of the session it is registered with.
     */
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static Session activeSession;

    private final List<StatusCallback> callbacks = new ArrayList<>();
    private SessionState state = SessionState.CREATED;
    private String accessToken;

    Session() {
    }

    /**
     * Returns the session of this process, or null before one was created or opened.
     */
    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * Returns the active session, creating an unopened one if there is none.
     */
    static Session getOrCreateActiveSession() {
        if (activeSession == null) {
            activeSession = new Session();
        }
        return activeSession;
    }

    /**
     * Opens the active session (creating it if needed) with a fresh token, registers the callback
     * and tells all callbacks the session is OPENED.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = getOrCreateActiveSession();
        session.addCallback(callback);
        if (!session.isOpened()) {
            session.accessToken = "fb-token-" + UUID.randomUUID();
        }
        session.setState(SessionState.OPENED);
        return session;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public SessionState getState() {
        return state;
    }

    /**
     * The token made when the session opened; null while it is not open.
     */
    public String getAccessToken() {
        return accessToken;
    }

    /**
     * Closes the session, drops its token and tells the callbacks it is CLOSED.
     */
    public void closeAndClearTokenInformation() {
        accessToken = null;
        setState(SessionState.CLOSED);
    }

    /**
     * No login screen is ever started here, so no result is the session's.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void addCallback(StatusCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    private void setState(SessionState newState) {
        state = newState;
        for (StatusCallback callback : new ArrayList<>(callbacks)) {
            callback.call(this, newState, null);
        }
    }
}
