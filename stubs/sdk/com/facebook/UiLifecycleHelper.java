package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

/**
 * Stand-in for the Facebook SDK 3 UiLifecycleHelper: ties the active Session to an activity. While
 * the activity is resumed, the session's state changes are forwarded to the given callback.
 */
public class UiLifecycleHelper {

    private final Activity activity;
    private final Session.StatusCallback callback;
    private final AppEventsLogger appEventsLogger = new AppEventsLogger();
    private FacebookDialog.PendingCall pendingCall;

    /**
     * The callback may be null when the activity does not follow the session.
     */
    public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void onCreate(Bundle savedInstanceState) {
        Session.getOrCreateActiveSession();
    }

    public void onResume() {
        Session.getOrCreateActiveSession().addCallback(callback);
    }

    public void onPause() {
        Session.getOrCreateActiveSession().removeCallback(callback);
    }

    public void onStop() {
    }

    public void onDestroy() {
        Session.getOrCreateActiveSession().removeCallback(callback);
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Session.getOrCreateActiveSession().onActivityResult(activity, requestCode, resultCode, data);
    }

    /**
     * Also hands a result for a tracked dialog call to dialogCallback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data,
                                 FacebookDialog.Callback dialogCallback) {
        onActivityResult(requestCode, resultCode, data);
        if (pendingCall != null && dialogCallback != null) {
            FacebookDialog.PendingCall call = pendingCall;
            pendingCall = null;
            Bundle extras = data != null && data.getExtras() != null ? data.getExtras() : new Bundle();
            dialogCallback.onComplete(call, extras);
        }
    }

    public void trackPendingDialogCall(FacebookDialog.PendingCall pendingCall) {
        this.pendingCall = pendingCall;
    }

    public AppEventsLogger getAppEventsLogger() {
        return appEventsLogger;
    }
}
