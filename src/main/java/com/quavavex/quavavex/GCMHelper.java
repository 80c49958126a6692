package com.quavavex.quavavex;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.quavavex.quavavex.model.User;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Registers the device for GCM push and reports the registration ID to the backend. It
 * re-registers when the stored ID is empty or was saved under another versionCode.
 */
public class GCMHelper {

    private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

    final GoogleCloudMessaging gcm;
    final Context context;

    public GCMHelper(Context context){
        this.gcm = GoogleCloudMessaging.getInstance(context);
        this.context = context;
    }

    public void registerForPushNotifications() {
        // Check device for Play Services APK.
        if (checkPlayServices()) {
            registerInBackground();
        } else {
            Log.i("Quavavex", "No valid Google Play Services APK found.");
        }

    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in local storage.
     */
    private void registerInBackground() {
        new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                String msg = "";
                try {
                    // If the current application version or registration ID is
                    // empty
                    // request a new registration ID
                    String registrationId = "";
                    int registrationIdAppVersion = 0;
                    try {
                        registrationId = getRegistrationId(context);
                        int currentAppVersion = getAppVersion(context);
                        // If no version was stored, unboxing the null Integer throws
                        // NullPointerException. The catch below turns that into a fresh
                        // registration.
                        registrationIdAppVersion = LocalStorage.loadObject(context,
                                LocalStorage.GCM_REG_ID_APP_VERSION_KEY, Integer.class);

                        // The stored ID is reused only when it is non-empty and was saved under
                        // the current versionCode.
                        if (currentAppVersion == registrationIdAppVersion
                                && !registrationId.isEmpty()) {
                            // If there is no need to update the registration ID
                            return registrationId;
                        }
                    } catch (Exception e) {
                        // if an exception is thrown, it means the registration ID needs
                        // to be updated
                    }
                    // Blocking network call, hence the AsyncTask. An IOException skips sending and
                    // storing, and only the error text is returned.
                    registrationId = gcm.register(SENDER_ID);

                    // The backend call is asynchronous and failure is only logged. The ID is
                    // stored regardless, so a later run reuses it without resending.
                    sendRegistrationIdToBackend(registrationId);

                    storeRegistrationId(context, registrationId);

                    return registrationId;

                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }


        }.execute(null, null, null);
    }

    /**
     * Sends the registration ID to the backend together with the user,
     * language code and app version name.
     */
    final void sendRegistrationIdToBackend(String regId) {
        User user = LocalStorage.loadObject(context, LocalStorage.USER_SP_KEY, User.class);
        String appVersion = null;
        try {
            // If the lookup fails, the backend receives a null version name.
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Fail silently
        }
        QuavavexClient.getClient().registerGCMRegistrationID(
                new QuavavexClient.RegisterGCMRegistrationIDData(
                        user, context.getString(R.string.language_code),regId, appVersion),
                new Callback<Response>() {
                    @Override
                    public void success(Response result, Response response) {
                        Log.i("Quavavex", "Registration ID updated.");
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Quavavex", "Failed to update registration ID.");
                    }
                });
    }

    /**
     * Checks whether the device has a usable Google Play Services APK.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
         if (resultCode == ConnectionResult.SUCCESS) {
                return true;
            } else {
                return false;
            }
    }

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the registration has failed.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    final String getRegistrationId(Context context) {
        String registrationId = LocalStorage.loadObject(context, LocalStorage.GCM_REG_ID_KEY, String.class);
        if (registrationId == null || registrationId.isEmpty()){
            Log.i("Quavavex", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = LocalStorage.loadObject(context, LocalStorage.GCM_REG_ID_APP_VERSION_KEY, Integer.class);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Quavavex", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // should never happen
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in local storage.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    final void storeRegistrationId(Context context, String regId) {
        // This versionCode is what later runs compare against to decide whether to re-register.
        int appVersion = getAppVersion(context);
        LocalStorage.saveObject(context, LocalStorage.GCM_REG_ID_APP_VERSION_KEY, appVersion);
        LocalStorage.saveObject(context, LocalStorage.GCM_REG_ID_KEY, regId);
    }
}
