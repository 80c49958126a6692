/*
 * Robolectric tests for the topics list and the tutor-picking screen, run against a StubBackend
 * that AppTestBase starts from its seed data. The topics test opens MainActivity, waits for the
 * list adapter to fill, flattens the rows to strings with rows(), and checks that a tap starts
 * PickTutorsActivity for a result carrying the topic as JSON. The PickTutors tests build the
 * activity from pickTutorsIntent(), wait with waitFor for work done off the main thread, and check
 * both the views and the request bodies the backend recorded. Some tests call restartBackend first
 * to change the seed. It replaces the shared backend field and the endpoint property, so it has to
 * run before the activity under test is built.
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.quavavex.model.QuavavexContent;
import com.quavavex.quavavex.model.Tutor;
import com.quavavex.stub.StubBackend;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class TopicsTest extends AppTestBase {

    /** Each list row as text: "# header" or "title | tag". */
    private static List<String> rows(ListView list) {
        // Each row is inflated fresh with a null convertView, so recycled views cannot leak text
        // from an earlier position.
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView header = (TextView) row.findViewById(R.id.tutors_section_header_title);
            // A row counts as a section header only if it has the header title view; any other row
            // must have both title and tag views, or the cast chain throws. For example, "Ordering
            // food | Vocabulary ◆" is a topic row.
            rows.add(header != null ? "# " + header.getText()
                    : ((TextView) row.findViewById(R.id.title)).getText() + " | " + ((TextView) row.findViewById(R.id.tag)).getText());
        }
        return rows;
    }

    /**
     * Every adapter item is cast to Tutor. Names are joined with spaces and the trailing space is
     * trimmed, so two tutors give "Ana Carmen" and an empty list gives "".
     */
    private static String usernames(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((Tutor) list.getAdapter().getItem(i)).getUsername()).append(' ');
        }
        return names.toString().trim();
    }

    /**
     * Parses with a fresh Gson, so any field missing from the JSON keeps the model's default
     * value.
     */
    private static QuavavexContent topic(String json) {
        return new Gson().fromJson(json, QuavavexContent.class);
    }

    /** The intent TopicsFragment sends for the seed's "Ordering food" topic. */
    private Intent pickTutorsIntent() {
        // The URL is built from backend.url(), so the topic link points at the running stub, which
        // the link-click assertion depends on.
        QuavavexContent food = topic("{\"id\":\"topic-food\",\"url\":\"" + backend.url() + "/topics/food\",\"title\":\"Ordering food\","
                + "\"tag\":\"Vocabulary\",\"difficulty\":1,\"displayPath\":\"Spanish: Everyday\"}");
        return new Intent(app, PickTutorsActivity.class).putExtra("topic", new Gson().toJson(food));
    }

    /** Restarts the backend on the seed as the change leaves it. */
    private void restartBackend(Consumer<JsonObject> change) throws Exception {
        // The seed is parsed into a mutable tree, and the change edits it in place before it is
        // written out.
        JsonObject seed = JsonParser.parseString(seedText()).getAsJsonObject();
        change.accept(seed);
        // StubBackend.start takes a path, so the edited seed goes through a temp file that is
        // deleted once start returns.
        Path seedFile = Files.createTempFile("seed", ".json");
        Files.write(seedFile, seed.toString().getBytes(StandardCharsets.UTF_8));
        backend.stop();
        backend = StubBackend.start(seedFile);
        Files.delete(seedFile);
        // The endpoint property is set to the new backend's URL so that clients created afterwards
        // reach the restarted backend.
        System.setProperty(QuavavexClient.ENDPOINT_PROPERTY, backend.url());
    }

    private void waitForRequests(final String path, final int count) throws Exception {
        // Uses >= rather than ==, so extra requests, such as repeated polls, do not make the wait
        // time out.
        waitFor(() -> backend.received(path).size() >= count);
    }

    @Test
    public void topicsListedUnderTreePathsAndTapOpensPickTutors() throws Exception {
        // The student is stored before the activity is built, so the first load runs as a
        // signed-in user.
        storeStudent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.selectItem(NavDrawerActivity.TOPICS, null);
        // Idling the main looper runs the queued work from selectItem, including the fragment
        // switch, before the container is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.fragment_container) instanceof TopicsFragment);
        final ListView list = (ListView) main.findViewById(android.R.id.list);
        // The topics load asynchronously, so rows only appear after the backend answers.
        waitFor(() -> list.getAdapter().getCount() > 0);

        // Headers come from displayPath and diamonds from difficulty. The expected order puts
        // "Spanish: Business: Travel" ahead of "Spanish: Business", so headers are not sorted
        // alphabetically.
        assertEquals(Arrays.asList("# Spanish: Everyday", "Ordering food | Vocabulary \u25C6", "Asking for directions | Conversation \u25C6\u25C6",
                "# Spanish: Business: Travel", "Checking in at a hotel | Travel \u25C6\u25C6",
                "# Spanish: Business", "Running a meeting | Business \u25C6\u25C6\u25C6"), rows(list));

        // Header rows take adapter positions too, so position 2 is "Asking for directions":
        // position 0 is a header and position 1 is "Ordering food".
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, list.getAdapter().getItemId(2));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        assertEquals(PickTutorsActivity.class.getName(), started.intent.getComponent().getClassName());
        // The started intent's topic JSON is parsed back, so the check covers the topic the tapped
        // row carried and not just the target class.
        QuavavexContent picked = topic(started.intent.getStringExtra(PickTutorsActivity.EXTRA_TOPIC));
        assertEquals("topic-directions", picked.getId());
    }

    @Test
    public void failedTopicsHideLoadingAndShowServerError() throws Exception {
        // openFailing comes from AppTestBase and opens the Topics screen against a failing
        // backend. The only check is the server_error toast.
        MainActivity main = openFailing(NavDrawerActivity.TOPICS);
        assertEquals(main.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void makeTagPrefersTagAndAddsOneDiamondPerDifficulty() {
        // A tag wins over displayCategory, and displayCategory is used when there is no tag. With
        // difficulty 0 no diamonds are added, but the separating space stays: "Grammar ".
        assertEquals("Grammar \u25C6\u25C6\u25C6", TopicsFragment.makeTag(topic("{\"tag\":\"Grammar\",\"displayCategory\":\"Other\",\"difficulty\":3}")).toString());
        assertEquals("Business \u25C6", TopicsFragment.makeTag(topic("{\"displayCategory\":\"Business\",\"difficulty\":1}")).toString());
        assertEquals("Grammar ", TopicsFragment.makeTag(topic("{\"tag\":\"Grammar\",\"difficulty\":0}")).toString());
    }

    @Test
    public void pickTutorsShowsTopicPollsWhileResumedAndShowsMoreOptions() throws Exception {
        // Ana and Carmen are available, one above the fold; Bruno is chatting.
        restartBackend(seed -> {
            seed.addProperty("aboveFold", 1);
            seed.getAsJsonArray("tutors").get(2).getAsJsonObject().addProperty("status", "available");
        });
        storeStudent();
        ActivityController<PickTutorsActivity> controller = Robolectric.buildActivity(PickTutorsActivity.class, pickTutorsIntent()).setup();
        PickTutorsActivity activity = controller.get();
        TextView topicView = (TextView) activity.findViewById(R.id.topic);
        // The topic view shows the title followed by the word "Link", and only that word carries
        // the ClickableSpan.
        assertEquals("Ordering food Link", topicView.getText().toString());
        Spanned text = (Spanned) topicView.getText();
        ClickableSpan link = text.getSpans(0, text.length(), ClickableSpan.class)[0];
        assertEquals("Link", text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString());
        // The span's click sends ACTION_VIEW for the topic URL, which the shadow application
        // records as the next started activity.
        link.onClick(topicView);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse(backend.url() + "/topics/food"), browser.getData());

        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // The first pickTutors request body names the topic in contentId.
        assertEquals("topic-food", backend.received("/pickTutors").get(0).get("contentId").getAsString());
        assertEquals("Ana", usernames(list));
        // The connect button stays hidden while tutors are listed.
        assertEquals(View.GONE, activity.findViewById(R.id.connect_button).getVisibility());
        // After more options is pressed, the rest of the available tutors are listed and the
        // button hides itself.
        activity.findViewById(R.id.more_options_button).performClick();
        assertEquals("Ana Carmen", usernames(list));
        assertEquals(View.GONE, activity.findViewById(R.id.more_options_button).getVisibility());

        // Polling check: 5 seconds of looper time while resumed must cause at least one more
        // request. After pause, 15 more seconds must add none.
        int polls = backend.received("/pickTutors").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        waitForRequests("/pickTutors", polls + 1);
        controller.pause();
        polls = backend.received("/pickTutors").size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        // The wall-clock sleep gives any request already on its way time to reach the backend, so
        // a poll fired after pause would still be counted.
        Thread.sleep(500);
        assertEquals(polls, backend.received("/pickTutors").size());
    }

    @Test
    public void tutorRowOpensProfileInTopicsModeAndConnectReturnsTutorAndTopic() throws Exception {
        storeStudent();
        PickTutorsActivity activity = Robolectric.buildActivity(PickTutorsActivity.class, pickTutorsIntent()).setup().get();
        final ListView list = (ListView) activity.findViewById(android.R.id.list);
        waitFor(() -> list.getAdapter().getCount() > 0);
        // Row 0 is Ana, the seed's first available tutor, and the result checks below depend on
        // that.
        View row = list.getAdapter().getView(0, null, list);

        row.findViewById(R.id.profile_button).performClick();
        TutorProfileActivity profile = startedActivity(TutorProfileActivity.class);
        // Waiting for the schedule request means the profile has loaded before its button
        // visibilities are checked.
        waitForRequests("/getTutorSchedule", 1);
        assertEquals(View.GONE, profile.findViewById(R.id.practice_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.message_button).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.notify).getVisibility());
        // In topics mode, notify is hidden and its state is never requested from the backend.
        assertTrue(backend.received("/getNotifyTutorOnline").isEmpty());

        row.findViewById(R.id.connect_button).performClick();
        assertTrue(activity.isFinishing());
        // The connect button finishes with result code 1 and returns both the tutor and the topic
        // as JSON extras.
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("tutor-ana", Tutor.fromJson(result.getStringExtra(PickTutorsActivity.EXTRA_TUTOR)).getUserId());
        assertEquals("topic-food", topic(result.getStringExtra(PickTutorsActivity.EXTRA_TOPIC)).getId());
    }

    @Test
    public void noTutorsShowsConnectWhichReturnsOnlyTheTopic() throws Exception {
        // An empty tutors array leaves no rows to wait for, so the test waits for the loading view
        // to go instead.
        restartBackend(seed -> seed.add("tutors", new JsonArray()));
        storeStudent();

        final PickTutorsActivity activity = Robolectric.buildActivity(PickTutorsActivity.class, pickTutorsIntent()).setup().get();
        waitFor(() -> activity.findViewById(R.id.loading).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.connect_button).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.more_options_button).getVisibility());

        activity.findViewById(R.id.connect_button).performClick();
        assertEquals(1, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // With no tutor chosen, the result carries only the topic.
        assertFalse(result.hasExtra(PickTutorsActivity.EXTRA_TUTOR));
        assertEquals("topic-food", topic(result.getStringExtra(PickTutorsActivity.EXTRA_TOPIC)).getId());
    }
}
