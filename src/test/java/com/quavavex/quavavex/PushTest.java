/*
 * Tests the push side of the app: GCM registration reported to the backend, push broadcasts turned
 * into notifications, and install referrers passed on. Each test drives the app the way Android
 * would, by starting MainActivity or GCMHelper or by broadcasting the intents the app listens for.
 * It then polls the stub backend's recorded requests or the shadow NotificationManager until the
 * expected result shows up. The helpers push, notifications, text and tap build these broadcasts
 * and read the notifications back. awaitBackgroundTasks drains the serial AsyncTask executor so
 * that a registration has finished before its effects are checked.
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.JsonObject;
import com.mixpanel.android.mpmetrics.InstallReferrerReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class PushTest extends AppTestBase {
    /**
     * The %s is filled with the stub backend's URL, so the app's avatar download reaches the
     * backend and can be counted.
     */
    private static final String ANA = "{\"userId\":\"tutor-ana\",\"username\":\"Ana\",\"avatarUrl\":\"%s/avatars/ana.png\"}";
    /**
     * Bruno has no avatarUrl, so his pushes trigger no avatar request.
     */
    private static final String BRUNO = "{\"userId\":\"tutor-bruno\",\"username\":\"Bruno\"}";

    /**
     * The id the GCM instance hands out for app, which the app is expected both to send to the
     * backend and to store.
     */
    private String registrationId() {
        return GoogleCloudMessaging.getInstance(app).getRegistrationId();
    }

    /** Waits until the background tasks started so far (GCMHelper's registration) are done. */
    private static void awaitBackgroundTasks() throws Exception {
        // The latch's countDown is queued behind every task already on SERIAL_EXECUTOR, which runs
        // tasks one at a time in order, so the latch opens only after they have all run.
        final CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // The 10 second bound makes a stuck task fail the test instead of hanging it.
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    public void mainActivityRegistersForPushAndStoresTheId() throws Exception {
        // A stored student session supplies the userId and sessionToken that the registration
        // request must carry.
        storeStudent();
        // setup() takes MainActivity through create, start and resume, and that launch is what
        // starts the push registration.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup();
        // Both the backend request and the local save are awaited, so neither of the assertions
        // below races them.
        waitFor(() -> !backend.received("/registerDeviceToken").isEmpty()
                && LocalStorage.loadObject(app, LocalStorage.GCM_REG_ID_KEY, String.class) != null);
        JsonObject sent = backend.received("/registerDeviceToken").get(0);
        assertEquals("user-student", sent.get("userId").getAsString());
        assertEquals("session-student", sent.get("sessionToken").getAsString());
        assertEquals(registrationId(), sent.get("deviceToken").getAsString());
        assertEquals("student-es", sent.get("accountType").getAsString());
        assertEquals("2.11.4", sent.get("appVersion").getAsString());
        assertEquals(registrationId(), LocalStorage.loadObject(app, LocalStorage.GCM_REG_ID_KEY, String.class));
        // The version code is stored next to the id; the next test relies on it to decide whether
        // a stored id may be reused.
        assertEquals(97, (int) LocalStorage.loadObject(app, LocalStorage.GCM_REG_ID_APP_VERSION_KEY, Integer.class));
    }

    @Test
    public void storedIdIsReusedUnderTheSameVersionOnly() throws Exception {
        storeStudent();
        // Seeds a stored id tagged with version code 97, the same code the first test sees stored
        // after a fresh registration.
        LocalStorage.saveObject(app, LocalStorage.GCM_REG_ID_KEY, "gcm-stored");
        LocalStorage.saveObject(app, LocalStorage.GCM_REG_ID_APP_VERSION_KEY, 97);
        // Only the change in this counter is checked, so registrations made by earlier tests do
        // not matter.
        int registered = GoogleCloudMessaging.getRegisterCount();
        new GCMHelper(app).registerForPushNotifications();
        awaitBackgroundTasks();
        // With a matching version there is no new GCM registration, and the stored id is kept.
        assertEquals(registered, GoogleCloudMessaging.getRegisterCount());
        assertEquals("gcm-stored", LocalStorage.loadObject(app, LocalStorage.GCM_REG_ID_KEY, String.class));

        // An older version code (96 against 97) marks the stored id as stale, so the helper must
        // register again.
        LocalStorage.saveObject(app, LocalStorage.GCM_REG_ID_APP_VERSION_KEY, 96);
        new GCMHelper(app).registerForPushNotifications();
        awaitBackgroundTasks();
        assertEquals(registered + 1, GoogleCloudMessaging.getRegisterCount());
        waitFor(() -> !backend.received("/registerDeviceToken").isEmpty());
        // Exactly one backend call is expected: the reuse path above sent nothing.
        assertEquals(1, backend.received("/registerDeviceToken").size());
        assertEquals(registrationId(), LocalStorage.loadObject(app, LocalStorage.GCM_REG_ID_KEY, String.class));
        assertEquals(97, (int) LocalStorage.loadObject(app, LocalStorage.GCM_REG_ID_APP_VERSION_KEY, Integer.class));
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String text(Notification notification) {
        // Reads the body text of the notification and fails with a NullPointerException if it has
        // none.
        return notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private static Intent tap(Notification notification) {
        // The intent wrapped by the notification's PendingIntent, which is what a tap would
        // launch.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    /**
     * Simulates a GCM message as a RECEIVE broadcast with notifType and one payload extra; url is
     * added only when non-null, so tests can cover pushes that carry no link.
     */
    private void push(String type, String key, String value, String url) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.putExtra("notifType", type);
        intent.putExtra(key, value);
        if (url != null) {
            intent.putExtra("url", url);
        }
        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast to its receiver before push returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the tutor notification to say this. */
    private Notification tutorNotification(final String text) throws Exception {
        // The wait also requires a single notification, so a second notification posted in place
        // of an updated one never satisfies it.
        waitFor(() -> notifications().size() == 1 && text.equals(text(notifications().get(0))));
        return notifications().get(0);
    }

    @Test
    public void tutorAvailablePushNamesTheTutorAndItsTapOpensTheProfile() throws Exception {
        storeStudent();
        push("tutorAvailable", "tutor", String.format(ANA, backend.url()), null);
        Notification notification = tutorNotification("Ana is available to practice now.");
        assertEquals("Tutor available", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The avatar is asked for; the stub has none (the loader gives no bitmap), so there is no large icon.
        assertEquals(1, backend.received("/avatars/ana.png").size());

        // A tap on a single-tutor notification targets MainActivity and carries the tutor's JSON
        // in showTutor.
        Intent tap = tap(notification);
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getStringExtra("showTutor").contains("\"userId\":\"tutor-ana\""));
        // Opening MainActivity with that intent must lead on to a TutorProfileActivity titled with
        // the tutor's name.
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        TutorProfileActivity profile = startedActivity(TutorProfileActivity.class);
        assertEquals("Ana", profile.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void furtherTutorsAreJoinedAndEachAnnouncedOnce() throws Exception {
        push("tutorAvailable", "tutor", String.format(ANA, backend.url()), null);
        tutorNotification("Ana is available to practice now.");
        push("tutorAvailable", "tutor", BRUNO, null);
        // Once two tutors are waiting, the text becomes a comma-joined list and showTutor is
        // empty, since there is no single profile to open.
        assertEquals("", tap(tutorNotification("Ana, Bruno")).getStringExtra("showTutor"));
        // Ana is pushed again but must not reappear; only Carmen is appended, giving "Ana, Bruno,
        // Carmen".
        push("tutorAvailable", "tutor", String.format(ANA, backend.url()), null);
        push("tutorAvailable", "tutor", "{\"userId\":\"tutor-carmen\",\"username\":\"Carmen\"}", null);
        tutorNotification("Ana, Bruno, Carmen");
    }

    @Test
    public void customPushShowsItsTextAndUrlAndUnknownTypesAreIgnored() throws Exception {
        push("custom", "notifText", "Half price today", "http://example.com/sale");
        push("custom", "notifText", "New tutors", null);
        // The unknown type "surprise" posts nothing, so only the two custom pushes count toward
        // the size of 2.
        push("surprise", "notifText", "Nothing", null);
        assertEquals(2, notifications().size());
        assertEquals("Half price today", text(notifications().get(0)));
        assertEquals("http://example.com/sale", tap(notifications().get(0)).getStringExtra("openURL"));
        assertEquals("New tutors", text(notifications().get(1)));
        // The second custom push had no url, so its tap intent carries no openURL extra at all.
        assertFalse(tap(notifications().get(1)).hasExtra("openURL"));
    }

    @Test
    public void installReferrerGoesToTrackersAndBackend() throws Exception {
        // The device id set on the TelephonyManager shadow comes back as openudid in the install
        // report.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("device-1");
        Intent install = new Intent("com.android.vending.INSTALL_REFERRER");
        install.putExtra("referrer", "utm_source=friend");
        // One referrer broadcast must reach the Mixpanel receiver, the Analytics receiver and the
        // backend.
        app.sendBroadcast(install);
        waitFor(() -> backend.received("/reportInstall").size() == 1);
        assertEquals("utm_source=friend", InstallReferrerReceiver.getReferrer());
        assertEquals("utm_source=friend", CampaignTrackingReceiver.getReferrer());
        assertEquals("device-1", backend.received("/reportInstall").get(0).get("openudid").getAsString());
        assertEquals("utm_source=friend", backend.received("/reportInstall").get(0).get("androidReferrer").getAsString());

        // A second broadcast has no referrer extra: Mixpanel's stored referrer is cleared to null,
        // and the backend receives an empty string rather than a missing field.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER"));
        waitFor(() -> backend.received("/reportInstall").size() == 2);
        assertNull(InstallReferrerReceiver.getReferrer());
        List<JsonObject> reports = backend.received("/reportInstall");
        assertEquals("", reports.get(1).get("androidReferrer").getAsString());
    }
}
