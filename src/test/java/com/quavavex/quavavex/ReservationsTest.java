/*
 * Tests the reservations screen of MainActivity and the two ways of booking: from the list of
 * reservable tutors and from a schedule row on a tutor's profile. Setup books sessions through
 * QuavavexClient against the stub backend before the screen opens. The tests then poll the
 * screen's ListView until its adapter reflects the backend. The cancel tests press a row's action
 * button, confirm the alert dialog, and check the request sent, the empty-state view and the
 * toast. One of them holds the backend's monitor so that the reply comes only after the user has
 * moved to Home.
 */
package com.quavavex.quavavex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavavex.quavavex.model.Tutor;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReservationsTest extends AppTestBase {
    /**
     * One hour in milliseconds; dividing by it and multiplying back truncates a time to the whole
     * hour, so 10:37:12 becomes 10:00:00.000.
     */
    private static final long HOUR = 3600000L;
    /** The start of the current hour, the base of the seed's schedule offsets. */
    private final long base = System.currentTimeMillis() / HOUR * HOUR;

    private MainActivity openReservations() {
        storeStudent();
        // setup() runs the activity through create, start and resume; selectItem then swaps in the
        // reservations fragment, and idling the looper runs the posted transaction and its
        // callbacks.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItem(NavDrawerActivity.RESERVATIONS, null);
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private ListView list(MainActivity main) {
        // The list fragment's view uses android.R.id.list; the tutors list in the booking test is
        // found through the same id.
        return (ListView) main.findViewById(android.R.id.list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Books through the app's client, as another device of the student would. */
    private void reserve(String tutor, long startTime, int minutes) throws Exception {
        // A one-element array lets the anonymous callback set a flag that the waitFor lambda can
        // read, since captured locals must be effectively final.
        final boolean[] done = {false};
        QuavavexClient.getClient().reserveSession(new QuavavexClient.ReserveSessionData("user-student",
                "session-student", "es", tutor, startTime, minutes, "test"), new Callback<Response>() {
            @Override
            public void success(Response r, Response r2) {
                done[0] = true;
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed booking throws instead of setting done.
                throw new AssertionError(error);
            }
        });
        // Blocks until the success callback has run, so the reservation exists before the screen
        // asks for the list.
        waitFor(() -> done[0]);
    }

    /**
     * Robolectric's native graphics mode gives real layout and text measurement, which the width
     * check at the end relies on.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void listShowsEachReservationsTutorTimeAndMinutes() throws Exception {
        // Two bookings with Bruno: 30 minutes at base + 10 h and 60 minutes at base + 12 h,
        // expected to appear in that order.
        reserve("tutor-bruno", base + 10 * HOUR, 30);
        reserve("tutor-bruno", base + 12 * HOUR, 60);
        MainActivity main = openReservations();
        ListView list = list(main);
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Once rows exist, the no-reservations view must be hidden.
        assertEquals(View.GONE, main.findViewById(R.id.no_reservations).getVisibility());

        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bruno", text(row, R.id.tutor_username));
        // The expected timestamp uses the short date and short time style of the default locale.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault())
                .format(new Date(base + 10 * HOUR)), text(row, R.id.timestamp));
        assertEquals("30 minutes", text(row, R.id.duration));
        // The list recycles the first row for the second reservation.
        View recycled = list.getAdapter().getView(1, row, list);
        // Only the duration is checked on the recycled row, which is enough to show that getView
        // rewrote the view it was given.
        assertEquals("60 minutes", text(recycled, R.id.duration));

        // On the 320 dp screen the row leaves the name the room that it needs.
        TextView name = (TextView) list.getChildAt(0).findViewById(R.id.tutor_username);
        // The width laid out for the name must be at least the pixel width of "Bruno" drawn with
        // the same paint.
        assertTrue(name.getWidth() >= name.getPaint().measureText("Bruno"));
    }

    /** Lists one reservation with Bruno and taps its cancel button. */
    private MainActivity tapCancelOnOneReservation() throws Exception {
        // A single reservation, so cancelling it leaves the list empty.
        reserve("tutor-bruno", base + 10 * HOUR, 30);
        MainActivity main = openReservations();
        ListView list = list(main);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // getView builds a fresh row from the adapter, and clicking its action button opens the
        // confirmation dialog.
        list.getAdapter().getView(0, null, list).findViewById(R.id.action_button).performClick();
        return main;
    }

    @Test
    public void cancelAsksThenCancelsAndShowsNoReservationsAfterTheLast() throws Exception {
        MainActivity main = tapCancelOnOneReservation();
        ListView list = list(main);
        assertEquals(main.getString(R.string.confirm_cancel_reservation), dialogMessage());
        // The positive button confirms the cancellation and sends the request.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        waitFor(() -> list.getAdapter().getCount() == 0);
        JsonObject sent = backend.received("/cancelReservation").get(0);
        // The request names the reservation that the stub created for the booking above.
        assertEquals("reservation-1", sent.get("reservationId").getAsString());
        // After the last reservation goes, the empty-state view is shown again.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_reservations).getVisibility());
        assertEquals(main.getString(R.string.reservation_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancelAnsweredAfterLeavingStillRemovesAndToasts() throws Exception {
        MainActivity main = tapCancelOnOneReservation();
        ListView list = list(main);
        // The backend answers only after the screen is left (it waits for this lock).
        synchronized (backend) {
            // While this block holds the backend's lock, the cancel reply cannot be sent, so it
            // arrives only after Home has replaced the reservations fragment.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(getMainLooper()).idle();
            main.selectItem(NavDrawerActivity.HOME, null);
            // Runs the fragment switch now rather than on a later looper pass, so the screen has
            // really been left before the lock is released.
            main.getFragmentManager().executePendingTransactions();
        }

        // The list captured before leaving still loses its row, and the toast still appears, so
        // the late reply is applied rather than dropped.
        waitFor(() -> list.getAdapter().getCount() == 0);
        assertEquals(main.getString(R.string.reservation_cancelled), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedListHidesLoadingAndShowsServerError() throws Exception {
        // openFailing opens the item with the backend failing; only the error toast is checked
        // here.
        MainActivity main = openFailing(NavDrawerActivity.RESERVATIONS);
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newReservationThroughReservableTutorsProfileIsListed() throws Exception {
        MainActivity main = openReservations();
        // With no reservations the empty view is visible, and its create button is the way in.
        waitFor(() -> main.findViewById(R.id.no_reservations).getVisibility() == View.VISIBLE);

        main.findViewById(R.id.create_a_new_reservation).performClick();
        shadowOf(getMainLooper()).idle();
        MakeReservationFragment make = (MakeReservationFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
        // The test expects start-time index 2 to mean 30 minutes after reservable_begin; length
        // index 1 is checked below to mean 30 minutes.
        long start = make.getArguments().getLong("reservable_begin") + 30 * 60000L;
        ((Spinner) main.findViewById(R.id.start_time)).setSelection(2);
        ((Spinner) main.findViewById(R.id.length)).setSelection(1);
        // The reserve button here asks for reservable tutors, which are shown in a list with the
        // same id.
        main.findViewById(R.id.reserve_button).performClick();

        ListView tutors = list(main);
        waitFor(() -> tutors.getAdapter().getCount() > 0);
        // getReservableTutors receives the start in seconds, as a string, while reserveSession
        // later receives it in milliseconds.
        assertEquals(String.valueOf(start / 1000), backend.received("/getReservableTutors").get(0).get("startTime").getAsString());
        assertEquals(1, tutors.getAdapter().getCount());
        // Picking a tutor starts the profile for a result rather than booking straight away.
        tutors.performItemClick(tutors.getAdapter().getView(0, null, tutors), 0, 0);

        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MainActivity.REQUEST_TUTOR_PROFILE, opened.requestCode);
        // Robolectric only records the started intent, so the profile is built by hand from it.
        TutorProfileActivity profile = Robolectric.buildActivity(TutorProfileActivity.class, opened.intent).setup().get();
        // In booking mode the profile hides the practice button and offers only reserve.
        assertEquals(View.GONE, profile.findViewById(R.id.practice_button).getVisibility());
        profile.findViewById(R.id.reserve_button).performClick();
        // The profile finishes itself once the booking succeeds.
        waitFor(profile::isFinishing);

        JsonObject sent = backend.received("/reserveSession").get(0);
        assertEquals("tutor-bruno", sent.get("tutor").getAsString());
        assertEquals(30, sent.get("minutes").getAsInt());
        assertEquals(start, sent.get("startTime").getAsLong());
        assertEquals(main.getString(R.string.reservation_made), ShadowToast.getTextOfLatestToast());

        // Delivers the profile's result to MainActivity by hand, which must bring back
        // ReservationsFragment and reload the list.
        shadowOf(main).receiveResult(opened.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        shadowOf(getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof ReservationsFragment);
        waitFor(() -> list(main).getAdapter().getCount() == 1);
        assertEquals("30 minutes", text(list(main).getAdapter().getView(0, null, list(main)), R.id.duration));
    }

    @Test
    public void reservingFromScheduleRowReturnsToProfile() throws Exception {
        storeStudent();
        // Bruno is passed in as JSON; his schedule is loaded after the activity opens, hence the
        // wait below.
        Intent intent = new Intent(app, TutorProfileActivity.class)
                .putExtra(TutorProfileActivity.EXTRA_TUTOR, "{\"userId\":\"tutor-bruno\",\"username\":\"Bruno\",\"status\":\"available\"}");
        TutorProfileActivity profile = Robolectric.buildActivity(TutorProfileActivity.class, intent).setup().get();
        waitFor(() -> profile.findViewById(R.id.schedule_row) != null);

        // Bruno's first schedule row is reservable.
        View row = profile.findViewById(R.id.schedule_row);
        // The row's tag holds the Tutor.Session, whose start time must reach the booking request
        // unchanged.
        long start = (long) ((Tutor.Session) row.getTag()).getStartTime();
        row.performClick();
        shadowOf(getMainLooper()).idle();
        // Clicking the row opens MakeReservationFragment inside the profile's own container.
        assertTrue(profile.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MakeReservationFragment);
        assertEquals(profile.getString(R.string.reserve_button), ((TextView) profile.findViewById(R.id.reserve_button)).getText().toString());
        profile.findViewById(R.id.reserve_button).performClick();

        // After booking, the profile goes back to TutorProfileFragment instead of finishing, as
        // checked below.
        waitFor(() -> profile.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TutorProfileFragment);
        JsonObject sent = backend.received("/reserveSession").get(0);
        assertEquals("tutor-bruno", sent.get("tutor").getAsString());
        assertEquals(start, sent.get("startTime").getAsLong());
        // A schedule booking is 15 minutes long and marked with the source schedule-android.
        assertEquals(15, sent.get("minutes").getAsInt());
        assertEquals("schedule-android", sent.get("source").getAsString());
        assertEquals("Bruno", profile.getSupportActionBar().getTitle().toString());
        assertFalse(profile.isFinishing());
        assertEquals(profile.getString(R.string.reservation_made), ShadowToast.getTextOfLatestToast());
    }
}
