package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for Google Play services' GoogleCloudMessaging: one per process; register makes a
 * registration id of its own, the same for every call in this process.
 */
public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;
    private static int registerCount;

    private final String registrationId = "gcm-" + UUID.randomUUID();

    private GoogleCloudMessaging() {
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    public String register(String... senderIds) throws IOException {
        synchronized (GoogleCloudMessaging.class) {
            registerCount++;
        }
        return registrationId;
    }

    /** How many times register has been called in this process. */
    public static synchronized int getRegisterCount() {
        return registerCount;
    }

    /** The id register returns. */
    public String getRegistrationId() {
        return registrationId;
    }
}
