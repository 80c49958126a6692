package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Play services' analytics HitBuilders: builds the hit maps a Tracker sends.
 */
public class HitBuilders {

    static final String KEY_HIT_TYPE = "hitType";
    static final String HIT_TYPE_SCREEN_VIEW = "screenview";

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<>();
            hit.put(KEY_HIT_TYPE, HIT_TYPE_SCREEN_VIEW);
            return hit;
        }
    }
}
