package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Stand-in for Google Play services' analytics Tracker: a screen view hit sent through it is kept
 * by its GoogleAnalytics under the current screen name.
 */
public class Tracker {

    private final GoogleAnalytics analytics;
    private String screenName;

    Tracker(GoogleAnalytics analytics) {
        this.analytics = analytics;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> hit) {
        if (HitBuilders.HIT_TYPE_SCREEN_VIEW.equals(hit.get(HitBuilders.KEY_HIT_TYPE))) {
            analytics.recordScreenView(screenName);
        }
    }
}
