package com.mixpanel.android.mpmetrics;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the Mixpanel MixpanelAPI: one instance per project token; it keeps the tracked
 * events and the identities set instead of posting them to a server.
 */
public class MixpanelAPI {

    private static final Map<String, MixpanelAPI> instances = new HashMap<>();

    private final List<String> trackedEvents = new ArrayList<>();
    private final List<JSONObject> trackedProperties = new ArrayList<>();
    private final People people = new People();
    private String distinctId;
    private String alias;

    private MixpanelAPI() {
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        MixpanelAPI instance = instances.get(token);
        if (instance == null) {
            instance = new MixpanelAPI();
            instances.put(token, instance);
        }
        return instance;
    }

    public void track(String eventName) {
        track(eventName, null);
    }

    /**
     * Properties may be null.
     */
    public synchronized void track(String eventName, JSONObject properties) {
        trackedEvents.add(eventName);
        trackedProperties.add(properties);
    }

    public void trackMap(String eventName, Map<String, Object> properties) {
        track(eventName, new JSONObject(properties));
    }

    /**
     * Links alias to the current identity; the alias becomes the distinct id.
     */
    public synchronized void alias(String alias, String original) {
        this.alias = alias;
        distinctId = alias;
    }

    public synchronized void identify(String distinctId) {
        this.distinctId = distinctId;
    }

    /**
     * Nothing to send: the events stay in this instance.
     */
    public void flush() {
    }

    public People getPeople() {
        return people;
    }

    /** The tracked event names, oldest first. */
    public synchronized List<String> getTrackedEvents() {
        return new ArrayList<>(trackedEvents);
    }

    /** The properties of the tracked events (null where none), in the order of getTrackedEvents. */
    public synchronized List<JSONObject> getTrackedProperties() {
        return new ArrayList<>(trackedProperties);
    }

    /** The id set by identify or alias, or null. */
    public synchronized String getDistinctId() {
        return distinctId;
    }

    /** The alias set by alias, or null. */
    public synchronized String getAlias() {
        return alias;
    }

    /**
     * The people profile of this instance.
     */
    public static class People {
        private String distinctId;

        public synchronized void identify(String distinctId) {
            this.distinctId = distinctId;
        }

        /** The id set by identify, or null. */
        public synchronized String getDistinctId() {
            return distinctId;
        }
    }
}
