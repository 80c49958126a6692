package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Facebook SDK 3 AppEventsLogger: keeps the app activations and logged events in
 * this process instead of sending them.
 */
public class AppEventsLogger {

    private static final List<String> activatedAppIds = new ArrayList<>();
    private static final List<String> loggedEventNames = new ArrayList<>();
    private static final List<Bundle> loggedEventParams = new ArrayList<>();

    AppEventsLogger() {
    }

    public static void activateApp(Context context, String applicationId) {
        activatedAppIds.add(applicationId);
    }

    public void logEvent(String eventName, Bundle parameters) {
        loggedEventNames.add(eventName);
        loggedEventParams.add(parameters);
    }

    /** The app ids passed to activateApp, oldest first. */
    public static List<String> getActivatedAppIds() {
        return activatedAppIds;
    }

    /** The names of the logged events, oldest first. */
    public static List<String> getLoggedEventNames() {
        return loggedEventNames;
    }

    /** The parameters of the logged events, in the order of getLoggedEventNames. */
    public static List<Bundle> getLoggedEventParams() {
        return loggedEventParams;
    }
}
