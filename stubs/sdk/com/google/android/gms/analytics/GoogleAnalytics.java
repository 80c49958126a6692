package com.google.android.gms.analytics;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' GoogleAnalytics: one per process; its trackers keep the
 * screen views they send here instead of sending them to a server.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private final List<String> screenViews = new ArrayList<>();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /**
     * The configuration resource is not read: every tracker keeps its hits in this instance.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(this);
    }

    /** The screen names of the screen views sent by all trackers, oldest first. */
    public List<String> getScreenViews() {
        return screenViews;
    }

    void recordScreenView(String screenName) {
        screenViews.add(screenName);
    }
}
