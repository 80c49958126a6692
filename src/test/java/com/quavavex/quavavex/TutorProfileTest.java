/*
 * Robolectric tests for TutorProfileActivity, each built by profile() from one seed tutor,
 * optionally with reservation extras. tutorJson reproduces the tutor JSON the app would pass by
 * reading the seed and round-tripping the chosen entry through the Tutor model. The text,
 * visibility, sections and imageRes helpers read the summary card, the section cards and the
 * status icon. The tests cover the summary, the notify and favorite requests seen by the stub,
 * schedule rows, resolving the intro-video intent, the results of the practice and message
 * buttons, and how the view differs for offline, chatting and reserving cases.
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.quavavex.quavavex.model.Tutor;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TutorProfileTest extends AppTestBase {

    /** The tutor as the app sends it: the seed's entry (what the backend answers), through the app's model. */
    private String tutorJson(String userId) throws Exception {
        // The backend answers the seed's paths as URLs.
        String seed = seedText().replace("\"/", "\"" + backend.url() + "/");
        for (JsonElement entry : JsonParser.parseString(seed).getAsJsonObject().getAsJsonArray("tutors")) {
            // Round-tripping through Tutor means the JSON keeps only the fields the model knows,
            // in the model's form.
            Tutor tutor = new Gson().fromJson(entry, Tutor.class);
            if (tutor.getUserId().equals(userId)) {
                return new Gson().toJson(tutor);
            }
        }
        // An unknown id fails the test, with the id as the message.
        throw new AssertionError(userId);
    }

    private TutorProfileActivity profile(String userId, int reservationMinutes) throws Exception {
        storeStudent();
        Intent intent = new Intent(app, TutorProfileActivity.class).putExtra(TutorProfileActivity.EXTRA_TUTOR, tutorJson(userId));
        // Reservation extras are added only for a positive duration, and the start time is the
        // current moment. With 0, the profile opens in its normal mode.
        if (reservationMinutes > 0) {
            intent.putExtra(TutorProfileFragment.EXTRA_RESERVATION_DURATION, reservationMinutes)
                    .putExtra(TutorProfileFragment.EXTRA_RESERVATION_START_TIME, System.currentTimeMillis());
        }
        return Robolectric.buildActivity(TutorProfileActivity.class, intent).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String text(TutorProfileActivity activity, int id) {
        // Looks up the id only inside the summary card, so ids that also occur in other cards
        // cannot be confused.
        return text(activity.findViewById(R.id.tutor_summary_card), id);
    }

    private static int visibility(TutorProfileActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    /** The sections made with the view (not the schedule): "header: body" or "header: language fluency; ...". */
    private static List<String> sections(TutorProfileActivity activity) {
        // Reads children 1 to 4 only, the sections built with the view. Child 5, the schedule,
        // arrives later and is read separately.
        ViewGroup cards = (ViewGroup) activity.findViewById(R.id.card_container);
        List<String> sections = new ArrayList<>();
        for (int i = 1; i < cards.getChildCount() && i <= 4; i++) {
            View section = cards.getChildAt(i);
            StringBuilder s = new StringBuilder(text(section, R.id.header_text)).append(':');
            // Body text is added only when visible; sections that list languages hide it and fill
            // body_layout instead.
            if (section.findViewById(R.id.body_text).getVisibility() == View.VISIBLE) {
                s.append(' ').append(text(section, R.id.body_text));
            }
            ViewGroup rows = (ViewGroup) section.findViewById(R.id.body_layout);
            for (int r = 0; r < rows.getChildCount(); r++) {
                // Language rows are joined with "; ", giving, for example, "Spoken languages:
                // Spanish Native; English Fluent (US/Canada)".
                s.append(r == 0 ? " " : "; ").append(text(rows.getChildAt(r), R.id.language)).append(' ').append(text(rows.getChildAt(r), R.id.fluency));
            }
            sections.add(s.toString());
        }
        return sections;
    }

    private static int imageRes(TutorProfileActivity activity, int id) {
        // Robolectric's drawable shadow reports the resource id the drawable was created from,
        // which lets the test tell the green and red circles apart.
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void profileShowsSummarySectionsNotifyAndFavorite() throws Exception {
        final TutorProfileActivity activity = profile("tutor-ana", 0);
        assertEquals("Ana", activity.getSupportActionBar().getTitle().toString());
        // The green circle marks an available tutor.
        assertEquals(R.drawable.green_circle, imageRes(activity, R.id.tutor_status));
        assertEquals(View.VISIBLE, visibility(activity, R.id.tutor_favorite_btn));
        assertEquals("Friendly conversation practice for every level.", text(activity, R.id.tutor_extra_info));
        assertEquals("Practice", text(activity, R.id.practice_button));
        assertEquals(View.VISIBLE, visibility(activity, R.id.message_button));
        // Without reservation extras, the reserve button is hidden.
        assertEquals(View.GONE, visibility(activity, R.id.reserve_button));
        assertEquals(Arrays.asList("Teaching experience: Six years teaching Spanish to adults online.",
                "Education: BA in Hispanic Philology.", "Interests: Cooking, travel and cinema.",
                "Spoken languages: Spanish Native; English Fluent (US/Canada)"), sections(activity));

        final CheckBox notify = (CheckBox) activity.findViewById(R.id.notify);
        // Notify appears only after the notify state is loaded; it starts unchecked, so one click
        // sends enable true.
        waitFor(() -> notify.getVisibility() == View.VISIBLE);
        assertEquals(false, notify.isChecked());
        notify.performClick();
        waitFor(() -> !backend.received("/toggleNotifyTutorOnline").isEmpty());
        assertEquals("tutor-ana", backend.received("/toggleNotifyTutorOnline").get(0).get("tutor").getAsString());
        assertTrue(backend.received("/toggleNotifyTutorOnline").get(0).get("enable").getAsBoolean());

        activity.findViewById(R.id.tutor_favorite_btn).performClick();
        // Favoriting posts to a path that ends in the tutor id, with active true.
        waitFor(() -> !backend.received("/favoriteTutor/tutor-ana").isEmpty());
        assertTrue(backend.received("/favoriteTutor/tutor-ana").get(0).get("active").getAsBoolean());
    }

    @Test
    public void scheduleRowsReserveOnlyWhenReservable() throws Exception {
        final TutorProfileActivity activity = profile("tutor-ana", 0);
        final ViewGroup cards = (ViewGroup) activity.findViewById(R.id.card_container);
        // The card count reaches six only once the schedule has loaded; index 5 is the schedule
        // card.
        waitFor(() -> cards.getChildCount() == 6);
        View schedule = cards.getChildAt(5);
        assertEquals("Schedule", text(schedule, R.id.header_text));
        ViewGroup rows = (ViewGroup) schedule.findViewById(R.id.body_layout);
        assertEquals(2, rows.getChildCount());
        // The first row shows its schedule text and is the reservable one; the second hides it.
        assertEquals(View.VISIBLE, rows.getChildAt(0).findViewById(R.id.schedule_text).getVisibility());
        assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.schedule_text).getVisibility());

        // Clicking the row that cannot be reserved leaves the profile fragment in place. Clicking
        // the reservable row swaps in MakeReservationFragment and retitles the action bar.
        rows.getChildAt(1).performClick();
        waitFor(() -> true);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TutorProfileFragment);
        rows.getChildAt(0).performClick();
        waitFor(() -> true);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof MakeReservationFragment);
        assertEquals("Make a reservation", activity.getSupportActionBar().getTitle().toString());
    }

    @Test
    public void introVideoOpensVideoViewActivityWhichPlaysTheUri() throws Exception {
        TutorProfileActivity activity = profile("tutor-ana", 0);
        activity.findViewById(R.id.intro_video).performClick();
        Intent video = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        // The video intent is typed video/mp4, and its data is the absolute URL that tutorJson
        // produced.
        assertEquals("video/mp4", video.getType());
        assertEquals(backend.url() + "/videos/ana.mp4", video.getDataString());
        // Exactly one handler resolves, the app's own VideoViewActivity, so the intent does not
        // depend on any outside player.
        List<ResolveInfo> handlers = app.getPackageManager().queryIntentActivities(video, 0);
        assertEquals(1, handlers.size());
        assertEquals(VideoViewActivity.class.getName(), handlers.get(0).activityInfo.name);

        VideoViewActivity player = Robolectric.buildActivity(VideoViewActivity.class, video).setup().get();
        // The player takes its VideoView URI straight from the intent data.
        assertEquals(video.getDataString(), shadowOf((VideoView) player.findViewById(R.id.video)).getVideoURIString());
    }

    @Test
    public void practiceAndMessageReturnTheTutor() throws Exception {
        TutorProfileActivity practice = profile("tutor-ana", 0);
        practice.findViewById(R.id.practice_button).performClick();
        assertTrue(practice.isFinishing());
        // Practice finishes with RESULT_PRACTICE_PRESSED and returns the tutor as JSON.
        assertEquals(TutorProfileActivity.RESULT_PRACTICE_PRESSED, shadowOf(practice).getResultCode());
        assertEquals("tutor-ana", Tutor.fromJson(shadowOf(practice).getResultIntent().getStringExtra(TutorProfileActivity.EXTRA_TUTOR)).getUserId());

        TutorProfileActivity message = profile("tutor-ana", 0);
        message.findViewById(R.id.message_button).performClick();
        assertTrue(message.isFinishing());
        // Message finishes with MESSAGE_PRESSED and also returns the tutor.
        assertEquals(TutorProfileActivity.MESSAGE_PRESSED, shadowOf(message).getResultCode());
        assertEquals("Ana", Tutor.fromJson(shadowOf(message).getResultIntent().getStringExtra(TutorProfileActivity.EXTRA_TUTOR)).getUsername());
    }

    @Test
    public void offlineChattingAndNoVideoTutors() throws Exception {
        // Carmen is offline in the seed: no practice button, an invisible status icon and no intro
        // video. sections index 3 is the spoken-languages card.
        TutorProfileActivity carmen = profile("tutor-carmen", 0);
        assertEquals(View.GONE, visibility(carmen, R.id.practice_button));
        assertEquals(View.INVISIBLE, visibility(carmen, R.id.tutor_status));
        assertEquals(View.GONE, visibility(carmen, R.id.intro_video));
        assertEquals("Spanish Native; English Basic (Australia/New Zealand)", sections(carmen).get(3).replace("Spoken languages: ", ""));

        TutorProfileActivity bruno = profile("tutor-bruno", 0);
        // Bruno is chatting: the practice button reads "Wait in line" and the status shows a red
        // circle.
        assertEquals("Wait in line", text(bruno, R.id.practice_button));
        assertEquals(R.drawable.red_circle, imageRes(bruno, R.id.tutor_status));
        assertEquals(View.GONE, visibility(bruno, R.id.intro_video));
        assertEquals("Spanish Native; English Conversational (UK)", sections(bruno).get(3).replace("Spoken languages: ", ""));
    }

    @Test
    public void reservationModeShowsOnlyReserve() throws Exception {
        // A 30-minute reservation switches the buttons to reserve only.
        TutorProfileActivity activity = profile("tutor-ana", 30);
        assertEquals(View.VISIBLE, visibility(activity, R.id.reserve_button));
        assertEquals(View.GONE, visibility(activity, R.id.practice_button));
        assertEquals(View.GONE, visibility(activity, R.id.message_button));
    }
}
