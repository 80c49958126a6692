/*
 * Handles the install-referrer broadcast. It first passes the intent to the analytics libraries'
 * own receivers. It then sends the device ID and referrer string to the backend through
 * QuavavexClient, and logs whether that succeeded.
 */
package com.quavavex.quavavex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // Both library receivers handle the intent before the report below starts, so their
        // tracking does not depend on the backend call.
        new InstallReferrerReceiver().onReceive(context, intent);
        new CampaignTrackingReceiver().onReceive(context, intent);

        String referrer = intent.getStringExtra("referrer");
        // A missing referrer extra becomes an empty string, so InstallData never receives a null
        // referrer.
        if (referrer == null) {
            referrer = "";
        }
        Log.e("Quavavex", "I was referred by: " + referrer);

        TelephonyManager telephonyManager = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        String imei = telephonyManager.getDeviceId();

        // The request is asynchronous and its callbacks only log the outcome; a failed report is
        // not retried.
        QuavavexClient.getClient().reportInstall(new QuavavexClient.InstallData(imei, referrer),
                new Callback<Response>() {
                    @Override
                    public void success(Response data, Response response) {
                        Log.i("Quavavex", "Install reported.");
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Log.e("Quavavex", "Error reporting install.");
                    }
                }
        );

    }
}
