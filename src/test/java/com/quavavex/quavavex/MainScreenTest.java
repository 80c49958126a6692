/*
 * Drives MainActivity with the seed's student stored: drawer screens and titles, the back stack,
 * the home screen's minutes and plan text, buying minutes, the extras a notification tap carries,
 * and push registration. Checks read the shown fragment, view text, alert dialogs, started
 * intents, the stub backend's received requests and the stored user. Where a backend reply is
 * involved, they wait on a condition instead of a single idle.
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.quavavex.quavavex.model.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainScreenTest extends AppTestBase {

    private MainActivity launch(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    private MainActivity launch() {
        return launch(new Intent(app, MainActivity.class));
    }

    private String title(MainActivity main) {
        return main.getSupportActionBar().getTitle().toString();
    }

    private Fragment shown(MainActivity main) {
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * True while the list of already announced tutors is still in the package-named preferences
     * file.
     */
    private boolean announcedTutorsKept() {
        return app.getSharedPreferences(app.getPackageName(), 0).contains(LocalStorage.TUTOR_NOTIFICATIONS_KEY);
    }

    /** Waits for an alert dialog other than the given one. */
    private AlertDialog nextDialog(final AlertDialog previous) throws Exception {
        // With previous null, any alert satisfies the wait.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AlertDialog productDialog(MainActivity main) throws Exception {
        main.findViewById(R.id.buy_more_minutes_button).performClick();
        return nextDialog(null);
    }

    @Test
    public void drawerItemsShowTheirScreensWithTitles() throws Exception {
        storeStudent();
        MainActivity main = launch();
        List<String> names = Arrays.asList("Home", "Topics", "Messages", "Reservations", "Stats", "Invite");
        List<Class<?>> screens = Arrays.<Class<?>>asList(HomeFragment.class, TopicsFragment.class,
                ConversationsFragment.class, ReservationsFragment.class, StatsFragment.class, ReferralFragment.class);
        // The drawer adapter's items are the plain titles.
        ListAdapter items = main.drawerList.getAdapter();
        assertEquals(names.size(), items.getCount());
        // Going from Invite back to Home means each click switches away from a different screen,
        // and the loop ends on Home, the launch screen.
        for (int i = names.size() - 1; i >= 0; i--) {
            assertEquals(names.get(i), items.getItem(i));
            // The shadow click reaches the list's item listener; the idle then runs the fragment
            // swap.
            shadowOf(main.drawerList).performItemClick(i);
            waitFor(() -> true);
            assertEquals(screens.get(i), shown(main).getClass());
            assertEquals(names.get(i), title(main));
        }
    }

    @Test
    public void backPopsTitledFragmentAndRestoresTitle() throws Exception {
        storeStudent();
        MainActivity main = launch();
        // The helper pushes a fragment with its own title onto the back stack. The first back pops
        // it and restores "Home"; the second back, with nothing to pop, finishes the activity.
        TutorProfileActivity.pushFragmentAndTitle(main, new StatsFragment(), R.string.make_a_reservation);
        waitFor(() -> true);
        assertEquals(main.getString(R.string.make_a_reservation), title(main));
        assertTrue(shown(main) instanceof StatsFragment);

        main.onBackPressed();
        waitFor(() -> true);
        assertEquals("Home", title(main));
        assertTrue(shown(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());

        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShowsMinutesAndPlanForEachPlanType() throws Exception {
        User stored = storeStudent();
        // The stored minutes differ from the backend's, so the wait below tells which copy is
        // shown.
        stored.setMinutes(5);
        stored.save(app);
        final MainActivity main = launch();
        // Home redraws from the backend's copy of the user (30 minutes, no plan).
        waitFor(() -> text(main, R.id.minutes_view).equals("30 minutes remaining"));
        assertEquals(View.GONE, main.findViewById(R.id.subscription_view).getVisibility());

        HomeFragment home = (HomeFragment) shown(main);
        // Five days ahead: 5 × 24 × 3,600,000 = 432,000,000 ms added to now; the expected date
        // uses the default locale's short format.
        long until = System.currentTimeMillis() + 5 * 24 * 3600000L;
        String date = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(new Date(until));
        // Each case saves a user with 12 minutes plus the given plan fields: a renewing daily
        // plan, a per-week plan without renewal, a renewing unlimited plan and a plain unlimited
        // one; only the two unlimited cases hide the minutes line.
        String[][] cases = {
                // stored plan fields, plan text, minutes shown
                {"\"planUntil\":" + until + ",\"planMinutesPerDay\":20,\"planWillRenew\":true",
                        "20 minutes a day, renews on " + date, "visible"},
                {"\"planType\":\"perWeek\",\"planUntil\":" + until + ",\"planMinutesPerDay\":15,\"planPerWeek\":3",
                        "15 minutes a day until " + date, "visible"},
                {"\"unlimitedUntil\":" + until + ",\"planUntil\":" + until + ",\"planWillRenew\":true",
                        "Unlimited, renews on " + date, "gone"},
                {"\"unlimitedUntil\":" + until, "Unlimited until " + date, "gone"},
        };
        for (String[] c : cases) {
            new Gson().fromJson("{\"userId\":\"user-student\",\"sessionToken\":\"session-student\",\"minutes\":12,"
                    + c[0] + "}", User.class).save(app);
            // The redraw is checked at once and shows the stored 12 minutes, not the backend's 30.
            home.updateMinutesView();
            // The case's fields serve as the assertion message, so a failure names its case.
            assertEquals(c[0], c[1], text(main, R.id.subscription_view));
            assertEquals(View.VISIBLE, main.findViewById(R.id.subscription_view).getVisibility());
            assertEquals(c[0], c[2].equals("visible") ? View.VISIBLE : View.GONE,
                    main.findViewById(R.id.minutes_view).getVisibility());
            assertEquals("12 minutes remaining", text(main, R.id.minutes_view));
        }
    }

    @Test
    public void buyMinutesListsProductsAndShowsUnpaidMessage() throws Exception {
        storeStudent();
        MainActivity main = launch();
        AlertDialog products = productDialog(main);
        ListAdapter items = products.getListView().getAdapter();
        // Five products, each labelled with minutes or plan name and price.
        assertEquals(5, items.getCount());
        assertEquals("30 minutes - $9.99", items.getItem(0));
        assertEquals("Unlimited practice - $99.99", items.getItem(4));

        // Row 1 is the product with id minutes-60; without setBillingPays the stub does not charge
        // and answers with the unpaid message.
        shadowOf(products).clickOnItem(1);
        AlertDialog answer = nextDialog(products);
        assertEquals("The card was not charged.",
                ((TextView) answer.findViewById(android.R.id.message)).getText().toString());
        JsonObject sent = backend.received("/purchaseProduct").get(0);
        assertEquals("minutes-60", sent.getAsJsonObject("product").get("productId").getAsString());
        assertEquals("user-student", sent.get("userId").getAsString());
    }

    @Test
    public void paidPurchaseShowsNewMinutesOnHome() throws Exception {
        storeStudent();
        // With billing paying, the 60 bought minutes are added to the student's 30, giving 90.
        backend.setBillingPays(true);
        final MainActivity main = launch();
        // Waiting for home's fetch first means its reply, which carries 30 minutes, is already in
        // before the purchase, so the 90 checked below comes from the purchase.
        waitFor(() -> User.get(app).getAvatarUrl() != null); // Home's own fetch is done
        shadowOf(productDialog(main)).clickOnItem(1);
        waitFor(() -> text(main, R.id.minutes_view).equals("90 minutes remaining"));
        assertEquals(90, User.get(app).getMinutes());
    }

    @Test
    public void notificationExtrasOpenTutorProfileOrBrowser() throws Exception {
        storeStudent();
        // A tutor is marked as announced so the test can see the notification tap clear the list.
        LocalStorage.saveObject(app, LocalStorage.TUTOR_NOTIFICATIONS_KEY, Arrays.asList("announced"));
        Intent tap = new Intent(app, MainActivity.class)
                .putExtra("showTutor", "{\"userId\":\"tutor-ana\",\"username\":\"Ana\"}");
        launch(tap);
        TutorProfileActivity profile = startedActivity(TutorProfileActivity.class);
        assertEquals("Ana", profile.getSupportActionBar().getTitle().toString());
        assertFalse(announcedTutorsKept());

        LocalStorage.saveObject(app, LocalStorage.TUTOR_NOTIFICATIONS_KEY, Arrays.asList("announced"));
        // An empty showTutor starts nothing, yet still clears the announced list.
        launch(new Intent(app, MainActivity.class).putExtra("showTutor", ""));
        waitFor(() -> true);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(announcedTutorsKept());

        // openURL becomes a view intent for the given address.
        launch(new Intent(app, MainActivity.class).putExtra("openURL", "https://example.com/offer"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/offer"), browser.getData());
    }

    @Test
    public void storedUserRegistersForPush() throws Exception {
        storeStudent();
        launch();
        // Registration runs after launch with no user action and posts the registration id and the
        // user id.
        waitFor(() -> !backend.received("/registerDeviceToken").isEmpty());
        JsonObject sent = backend.received("/registerDeviceToken").get(0);
        assertEquals(GoogleCloudMessaging.getInstance(app).getRegistrationId(), sent.get("deviceToken").getAsString());
        assertEquals("user-student", sent.get("userId").getAsString());
    }
}
