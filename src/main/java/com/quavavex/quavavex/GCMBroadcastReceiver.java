/*
 * Turns incoming push message extras into system notifications for two message types.
 * showNotification dispatches on the notifType value. Tutor-available messages are parsed from
 * JSON on a background task, checked against a tutor list kept in LocalStorage, and merged into
 * one notification. Custom messages get a plain notification that may carry a URL. Other types are
 * logged and dropped, and tapping a notification opens MainActivity with extras saying what to
 * show.
 */
package com.quavavex.quavavex;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.quavavex.quavavex.model.Tutor;
import com.quavavex.quavavex.view.RoundedImageView;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Joiner;
import com.google.gson.Gson;
import com.newrelic.com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.stripe.android.compat.AsyncTask;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class GCMBroadcastReceiver extends BroadcastReceiver{
    /**
     * Keys read from the push message extras.
     */
    private static final String NOTIF_KEY_NOTIF_TYPE = "notifType";
    private static final String NOTIF_KEY_TUTOR = "tutor";
    private static final String NOTIF_KEY_NOTIF_TEXT = "notifText";
    private static final String NOTIF_KEY_URL = "url";

    /**
     * Recognised values of the notifType extra.
     */
    private static final String NOTIF_TYPE_TUTOR_AVAILABLE = "tutorAvailable";
    private static final String NOTIF_TYPE_CUSTOM = "custom";

    @Override
    public void onReceive(Context context, Intent intent) {
        GoogleCloudMessaging.getInstance(context);

        Bundle data = intent.getExtras();
        showNotification(context, data);
    }

    private void showNotification(final Context context, final Bundle data){
        final Gson gson = new Gson();

        String notifType = data.getString(NOTIF_KEY_NOTIF_TYPE);
        // Calling equals on the constant lets a missing notifType fall through to the unknown-type
        // branch.
        if (NOTIF_TYPE_TUTOR_AVAILABLE.equals(notifType)){

            // Runs off the main thread because getAvatarFromUrl loads the image synchronously.
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    // A missing tutor extra makes Gson return null, which ends the task without a
                    // notification.
                    Tutor tutor = gson.fromJson(data.getString(NOTIF_KEY_TUTOR), Tutor.class);

                    if (tutor == null) {
                        return null;
                    }
                    showTutorAvailableNotif(context, tutor);
                    return null;
                }
            }.execute();

        } else if (NOTIF_TYPE_CUSTOM.equals(notifType)){

            String notifText = data.getString(NOTIF_KEY_NOTIF_TEXT);
            String url = data.getString(NOTIF_KEY_URL);
            showCustomNotif(context, notifText, url);
        } else {
            // Unknown notif type. ignore
            Log.e("Quavavex", "Unknown notification type: " + notifType);
        }
    }

    private void showTutorAvailableNotif(final Context context, final Tutor tutor){
        Type tutorListType = new TypeToken<ArrayList<Tutor>>(){}.getType();
        // Returns null before the first tutor has been stored, so an empty list is started.
        ArrayList<Tutor> tutorNotifs = LocalStorage.loadObject(context, LocalStorage.TUTOR_NOTIFICATIONS_KEY, tutorListType);
        if (tutorNotifs == null){
            tutorNotifs = new ArrayList<Tutor>();
        }

        // If this tutor has already been notified about, ignore this notification
        for (Tutor t: tutorNotifs){
            // Matches on user id and skips null entries; a repeat tutor leaves both the stored
            // list and the current notification unchanged.
            if (t != null && t.getUserId().equals(tutor.getUserId())) {
                return;
            }
        }
        // The stored list grows by one for each new tutor and is only read and extended in this
        // class.
        tutorNotifs.add(tutor);
        LocalStorage.saveObject(context, LocalStorage.TUTOR_NOTIFICATIONS_KEY, tutorNotifs);


        NotificationCompat.Builder mBuilder;
        Intent resultIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP brings an existing MainActivity forward and removes any activities above it.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


        mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notif)
                        .setColor(context.getResources().getColor(R.color.primary))
                        .setContentTitle(context.getString(R.string.tutor_available_title))
                        .setAutoCancel(true);
        // One tutor gets an avatar, a text with their name and their JSON in "showTutor". Several
        // tutors, for example two named Ann and Bob, get the text "Ann, Bob" and an empty
        // "showTutor".
        if (tutorNotifs.size() == 1) {

            mBuilder.setLargeIcon(getAvatarFromUrl(context, tutor.getAvatarUrl()))
                    .setContentText(context.getString(R.string.tutor_available, tutor.getUsername()))
                    .setTicker(context.getString(R.string.tutor_available, tutor.getUsername()));

            Gson gson = new Gson();
            resultIntent.putExtra("showTutor", gson.toJson(tutor));
        } else {
            ArrayList<String> tutorNames = new ArrayList<String>();
            for (Tutor t: tutorNotifs){
                tutorNames.add(t.getUsername());
            }
            String tutorList = Joiner.on(", ").join(tutorNames);
            mBuilder.setContentText(tutorList)
                    .setTicker(tutorList);
            resultIntent.putExtra("showTutor", "");
        }


        // The request code and the notification id are both the hash of the same constant, so each
        // new tutor replaces the previous notification, and FLAG_CANCEL_CURRENT replaces the old
        // intent's extras.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, NOTIF_TYPE_TUTOR_AVAILABLE.hashCode(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(NOTIF_TYPE_TUTOR_AVAILABLE.hashCode(), mBuilder.build());
    }

    private void showCustomNotif(final Context context, String notifText, String url){
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.notif)
                        .setColor(context.getResources().getColor(R.color.primary))
                        .setContentTitle(context.getString(R.string.app_name))
                        .setContentText(notifText)
                        .setTicker(notifText)
                        .setAutoCancel(true);


        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // "openURL" is added only when the message carried a url.
        if (url != null){
            resultIntent.putExtra("openURL", url);
        }

        // The notification id comes from the text's hash, so a repeat of the same text replaces
        // its notification while different texts appear side by side.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, notifText.hashCode(), resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        mBuilder.setContentIntent(pendingIntent);
        NotificationManager mNotificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notifText.hashCode(), mBuilder.build());
    }

    /**
     * Loads the image synchronously, which is why the tutor path runs in a background task. Any
     * exception falls back to the silhouette drawable, and the result is cropped to a circle.
     */
    private Bitmap getAvatarFromUrl(final Context ctx, String url){
        Bitmap avatar;
        try {
            avatar = ImageLoader.getInstance().loadImageSync(url);
        } catch (Exception e) {
            avatar = BitmapFactory.decodeResource(
                    ctx.getResources(), R.drawable.silhouette);
        }

        return RoundedImageView.getCircularBitmap(avatar);
    }
}
