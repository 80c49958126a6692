package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for Google Play services' CampaignTrackingReceiver: keeps the install referrer it
 * receives instead of reporting it.
 */
public class CampaignTrackingReceiver extends BroadcastReceiver {

    private static String referrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        referrer = intent.getStringExtra("referrer");
    }

    /** The "referrer" extra of the last broadcast received, or null. */
    public static String getReferrer() {
        return referrer;
    }
}
