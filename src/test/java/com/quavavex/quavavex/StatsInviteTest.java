/*
 * Tests the Stats and Invite screens of MainActivity. For Stats, chats seeded in the stub backend,
 * or assigned straight to StatsFragment.chats, feed a table of total minutes and streak and a bar
 * chart grouped by day, week or month. The chart's numbers are read by drawing it onto a Canvas
 * subclass that records drawText calls. For Invite, the tests register fake apps that accept
 * plain-text sends. They then check the incentive text, the invite link, the clipboard, and the
 * order of the share chooser's targets.
 */
package com.quavavex.quavavex;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.quavavex.quavavex.model.QuavavexChat;

import org.achartengine.GraphicalView;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class StatsInviteTest extends AppTestBase {

    /**
     * Kept so that the first stats test can replay pause, stop, restart and resume on the same
     * activity.
     */
    private ActivityController<MainActivity> controller;

    private MainActivity open(int item) {
        storeStudent();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.selectItem(item, null);
        shadowOf(getMainLooper()).idle();
        return main;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    // ---- Stats ----

    /** Noon (local time, in epoch seconds) of a day counted back from today. */
    private static long noon(Calendar day) {
        // Mutates the Calendar it is given; zeroing minutes, seconds and milliseconds sets it to
        // exactly 12:00:00.000 local time.
        day.set(Calendar.HOUR_OF_DAY, 12);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTimeInMillis() / 1000;
    }

    /**
     * For example, noon(1) is yesterday at 12:00:00 local time, in epoch seconds.
     */
    private static long noon(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return noon(day);
    }

    /** Chats newest first, from pairs of start time (seconds) and length (seconds). */
    private static List<QuavavexChat> chats(long... startAndLength) {
        List<QuavavexChat> chats = new ArrayList<>();
        // Reads the values two at a time; endTime is start plus length, so (noon(0), 150) gives
        // endTime noon(0) + 150.
        for (int i = 0; i < startAndLength.length; i += 2) {
            // Going through Gson sets only startTime and endTime on each chat.
            chats.add(new Gson().fromJson("{\"startTime\":" + startAndLength[i] + ",\"endTime\":"
                    + (startAndLength[i] + startAndLength[i + 1]) + "}", QuavavexChat.class));
        }
        return chats;
    }

    private static StatsFragment stats(MainActivity main) {
        return (StatsFragment) main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static View chart(MainActivity main) {
        return ((ViewGroup) main.findViewById(R.id.minutes_chart)).getChildAt(0);
    }

    /** The values drawn above the bars of the chart, left to right. */
    private static List<String> barValues(MainActivity main) {
        final List<String> values = new ArrayList<>();
        // The chart draws onto a 400 by 400 bitmap, and the overridden drawText records values
        // instead of drawing them.
        chart(main).draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                if (paint.getColor() != Color.GRAY) { // gray is the x labels
                    values.add(text);
                }
            }
        });
        return values;
    }

    private static String streakOf(StatsFragment fragment, long... startAndLength) {
        // Replaces the fragment's chats and rebuilds the table without asking the backend.
        fragment.chats = chats(startAndLength);
        fragment.generateStatsTable();
        ViewGroup table = (ViewGroup) fragment.getView().findViewById(R.id.stats_table);
        // Reads the last table row, which the first stats test shows to be Streak.
        return text(table.getChildAt(table.getChildCount() - 1), R.id.data);
    }

    @Test
    public void statsShowTotalStreakAndChartsFromHistory() throws Exception {
        // 90 seconds yesterday and 150 seconds today.
        backend.addEndedChat("user-student", "tutor-ana", noon(1), noon(1) + 90);
        backend.addEndedChat("user-student", "tutor-bruno", noon(0), noon(0) + 150);
        MainActivity main = open(NavDrawerActivity.STATS);
        waitFor(() -> main.findViewById(R.id.stats_table).getVisibility() == View.VISIBLE);

        ViewGroup table = (ViewGroup) main.findViewById(R.id.stats_table);
        assertEquals("Total", text(table.getChildAt(0), R.id.header));
        assertEquals("3 minutes", text(table.getChildAt(0), R.id.data)); // 1 + 2 whole minutes
        assertEquals("Streak", text(table.getChildAt(1), R.id.header));
        // Yesterday and today each have a chat, so the streak is 2 days.
        assertEquals("2 days", text(table.getChildAt(1), R.id.data));

        // Weekly is the bucket checked when the screen opens.
        assertEquals(R.id.weekly, ((RadioGroup) main.findViewById(R.id.bucket_toggle)).getCheckedRadioButtonId());
        View weekly = chart(main);
        assertTrue(weekly instanceof GraphicalView);
        main.findViewById(R.id.daily).performClick();
        // Each bucket switch replaces the chart with a new view rather than updating the old one.
        assertNotSame(weekly, chart(main));
        // The daily bars are 1 minute for yesterday's 90 seconds and 2 for today's 150.
        assertEquals(List.of("1", "2"), barValues(main));
        View daily = chart(main);
        main.findViewById(R.id.monthly).performClick();
        assertTrue(chart(main) instanceof GraphicalView);
        assertNotSame(daily, chart(main));

        // Back on Stats with weekly still checked, the chart is drawn from the reloaded history.
        main.findViewById(R.id.weekly).performClick();
        View before = chart(main);
        List<String> values = barValues(main);
        // Adds a 300-second chat today, from noon + 600 to noon + 900.
        backend.addEndedChat("user-student", "tutor-ana", noon(0) + 600, noon(0) + 900);
        // Replaying the lifecycle makes the screen fetch its history again.
        controller.pause().stop().restart().resume();
        waitFor(() -> chart(main) != before);
        List<String> reloaded = barValues(main);
        // The newest weekly bar must grow by 300 / 60 = 5 minutes.
        assertEquals(Integer.parseInt(values.get(values.size() - 1)) + 5, Integer.parseInt(reloaded.get(reloaded.size() - 1)));
    }

    @Test
    public void failedHistoryShowsServerError() throws Exception {
        storeStudent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Stopping the backend before Stats opens makes the history request fail, so the table
        // stays hidden.
        backend.stop();
        main.selectItem(NavDrawerActivity.STATS, null);
        waitFor(() -> main.getString(R.string.server_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.GONE, main.findViewById(R.id.stats_table).getVisibility());
    }

    @Test
    public void streakStartsTodayOrYesterdayAndSkipsShortChats() throws Exception {
        MainActivity main = open(NavDrawerActivity.STATS);
        waitFor(() -> main.findViewById(R.id.stats_table).getVisibility() == View.VISIBLE);
        StatsFragment fragment = stats(main);

        // Chats yesterday and the day before count for 2 days even with none today.
        assertEquals("2 days", streakOf(fragment, noon(1), 120, noon(2), 120));
        // When the newest chat is two days old, the streak is 0.
        assertEquals("0 days", streakOf(fragment, noon(2), 120, noon(3), 120));
        // Today's 60-second chat is skipped while yesterday's 61 seconds counts, so the streak is
        // yesterday plus the day before.
        assertEquals("2 days", streakOf(fragment, noon(0), 60, noon(1), 61, noon(2), 120));
        // A 60-second chat yesterday breaks the streak, leaving only today.
        assertEquals("1 days", streakOf(fragment, noon(0), 120, noon(1), 60, noon(2), 120));
        // Two chats on the same day count as one day, and the gap yesterday ends the streak at 1.
        assertEquals("1 days", streakOf(fragment, noon(0), 120, noon(0) - 3600, 120, noon(2), 120));
    }

    @Test
    public void chartBucketsStartOnFirstDayOfWeekAndMonth() throws Exception {
        MainActivity main = open(NavDrawerActivity.STATS);
        waitFor(() -> main.findViewById(R.id.stats_table).getVisibility() == View.VISIBLE);
        StatsFragment fragment = stats(main);

        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        long thisMonthFirst = noon(month);
        // One day back from the 1st is the last day of the previous month; setting day 1 below
        // then gives that month's first day.
        month.add(Calendar.DAY_OF_MONTH, -1);
        long lastMonthLast = noon(month);
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Last month gets 120 + 180 seconds, or 5 minutes, and this month 60 seconds, or 1 minute,
        // giving bars "5" and "1".
        fragment.chats = chats(thisMonthFirst, 60, lastMonthLast, 120, noon(month), 180);
        main.findViewById(R.id.monthly).performClick();
        assertEquals(List.of("5", "1"), barValues(main));

        Calendar week = Calendar.getInstance();
        week.add(Calendar.WEEK_OF_YEAR, -2);
        // getFirstDayOfWeek follows the default locale, so the bucket edges move with it.
        week.set(Calendar.DAY_OF_WEEK, week.getFirstDayOfWeek());
        long firstDay = noon(week);
        long day = 24 * 3600;
        // firstDay and firstDay + 6 days fall in the week two weeks ago (2 + 3 = 5 minutes);
        // firstDay + 7 days is the first day of last week (1 minute).
        fragment.chats = chats(firstDay + 7 * day, 60, firstDay + 6 * day, 120, firstDay, 180);
        main.findViewById(R.id.weekly).performClick();
        // two weeks ago, last week, and this week without chats
        assertEquals(List.of("5", "1", "0"), barValues(main));
    }

    // ---- Invite ----

    /** Installs an app with an activity that sends plain text. */
    private void installShareApp(String packageName) throws Exception {
        // An activity with an ACTION_SEND filter for text/plain in the default category, so a
        // query for plain-text senders finds it.
        ComponentName component = new ComponentName(packageName, packageName + ".Share");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(component, filter);
    }

    private String inviteLink() {
        // The invite link is expected to be the backend URL followed by /invite/user-student.
        return backend.url() + "/invite/user-student";
    }

    private String clipboardText() {
        // Reads the first clip item as text.
        return app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).coerceToText(app).toString();
    }

    private Intent shareChooser(MainActivity main) throws Exception {
        main.findViewById(R.id.share).performClick();
        final Intent[] started = new Intent[1];
        // The assignment inside the lambda keeps the intent, because each call to
        // getNextStartedActivity removes it from the queue.
        waitFor(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        // The test expects the share click to make the second getFacebookPost request, flagged
        // with track.
        assertEquals("true", backend.received("/getFacebookPost").get(1).get("track").getAsString());
        return started[0];
    }

    private static String target(Parcelable intent) {
        return ((Intent) intent).getComponent().getClassName();
    }

    @Test
    public void inviteShowsIncentiveLinkCopiesAndShares() throws Exception {
        installShareApp("com.example.notes");
        MainActivity main = open(NavDrawerActivity.INVITE);
        waitFor(() -> main.findViewById(R.id.copy).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.incentive_text).getVisibility() == View.VISIBLE);
        assertEquals("Give your friends 10 free minutes, and get 10 minutes for each friend who joins.",
                text(main.findViewById(android.R.id.content), R.id.incentive_text));
        assertEquals(inviteLink(), text(main.findViewById(android.R.id.content), R.id.invite_url));

        main.findViewById(R.id.copy).performClick();
        assertEquals(inviteLink(), clipboardText());
        assertEquals(main.getString(R.string.invite_copied), ShadowToast.getTextOfLatestToast());

        Intent chooser = shareChooser(main);
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser's main intent goes to the only installed app that is not among the preferred
        // ones.
        assertEquals("com.example.notes.Share", target(send));
        assertEquals("Practise Spanish with a live tutor\n" + inviteLink(), send.getStringExtra(Intent.EXTRA_TEXT));
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(1, initial.length);
        // With no preferred app installed, the one initial intent is the in-app
        // FacebookShareActivity.
        assertEquals(FacebookShareActivity.class.getName(), target(initial[0]));
    }

    @Test
    public void chooserPutsPreferredAppsFirstWithFacebookAsInAppShare() throws Exception {
        installShareApp("com.example.notes");
        installShareApp("com.whatsapp");
        installShareApp("com.twitter.android");
        installShareApp("com.facebook.katana");
        MainActivity main = open(NavDrawerActivity.INVITE);
        waitFor(() -> main.findViewById(R.id.copy).getVisibility() == View.VISIBLE);

        Intent chooser = shareChooser(main);
        // Again the notes app is the main target, and the preferred apps go into the initial
        // intents.
        assertEquals("com.example.notes.Share", target(chooser.getParcelableExtra(Intent.EXTRA_INTENT)));
        List<String> initial = new ArrayList<>();
        for (Parcelable p : chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)) {
            initial.add(target(p));
        }
        // The Facebook app is replaced by the in-app share, and the order differs from the order
        // of installation.
        assertEquals(List.of(FacebookShareActivity.class.getName(), "com.twitter.android.Share", "com.whatsapp.Share"), initial);
    }

    @Test
    public void shareWithoutTextSendersCopiesTheLink() throws Exception {
        MainActivity main = open(NavDrawerActivity.INVITE);
        waitFor(() -> main.findViewById(R.id.copy).getVisibility() == View.VISIBLE);
        // No app that sends plain text is installed, so share copies the link instead of opening a
        // chooser.
        main.findViewById(R.id.share).performClick();
        // Waits for the second getFacebookPost request and for the share button to be enabled
        // again.
        waitFor(() -> backend.received("/getFacebookPost").size() == 2 && main.findViewById(R.id.share).isEnabled());
        assertEquals(inviteLink(), clipboardText());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
