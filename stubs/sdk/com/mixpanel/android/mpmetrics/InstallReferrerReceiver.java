package com.mixpanel.android.mpmetrics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the Mixpanel InstallReferrerReceiver: keeps the install referrer it receives.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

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
