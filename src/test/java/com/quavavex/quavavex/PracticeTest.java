/*
 * Drives the practice flow from MainActivity through ChatActivity, SharingActivity,
 * FacebookShareActivity and RateTutorActivity, checking the request bodies the backend records and
 * the intents each screen starts. Robolectric only records started activities, so the helpers
 * build each started screen from its intent, act on it, and hand its result back to the caller
 * with returnResult. setAfterChatActions changes which screens follow a chat: with all three flags
 * off none opens, and with only the first set the rating screen opens directly. The Facebook test
 * first closes any active Facebook session, which is process-wide state.
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.quavavex.quavavex.model.QuavavexChat;
import com.quavavex.quavavex.model.User;
import com.facebook.Session;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** Jobs 9 (practice), 16 (rate a tutor) and 17 (share after a chat). */
public class PracticeTest extends AppTestBase {

    private MainActivity launchMain(Intent intent) {
        // Storing the student before building the activity makes it start signed in.
        storeStudent();
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Waits for the next intent the app starts and checks which activity it names. */
    private Intent nextStarted(Class<? extends Activity> type) throws Exception {
        // A one-element array lets the lambda hand out the intent it polled, since a lambda may
        // capture only effectively final locals.
        final Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent from the queue, so each started intent is seen
        // once and later calls see only newer ones.
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    /** Hands a finished activity's result back to the activity that started it, as Android does. */
    private void returnResult(Activity caller, Intent request, Activity finished) {
        // The screen must already have called finish; otherwise its result would not be meaningful
        // to deliver.
        assertTrue(finished.isFinishing());
        // receiveResult looks up the request code the caller used for this intent and calls the
        // caller's onActivityResult with the finished screen's code and data.
        shadowOf(caller).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    /** Brings up the session screen, waits until it names Ana and presses its end button. */
    private void endChat(MainActivity main, Intent chatIntent) throws Exception {
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, chatIntent).setup().get();
        TextView tutor = chat.findViewById(android.R.id.text1);
        // The header is filled in asynchronously once the chat's tutor is known, so the button is
        // pressed only after that.
        waitFor(() -> tutor.getText().toString().equals("Practising with Ana"));
        // button1 is the end button; pressing it must finish the chat screen, which returnResult
        // then asserts.
        chat.findViewById(android.R.id.button1).performClick();
        returnResult(main, chatIntent, chat);
    }

    /** Practises (what Home's button calls) and ends the chat; returns its id. */
    private String practiseAndEnd(MainActivity main) throws Exception {
        // practicePressed is called directly, without going through the button view.
        main.practicePressed();
        Intent chatIntent = nextStarted(ChatActivity.class);
        endChat(main, chatIntent);
        return chatIntent.getStringExtra(ChatActivity.EXTRA_CHAT_ID);
    }

    private SharingActivity sharingAfterChat() throws Exception {
        practiseAndEnd(launchMain(new Intent(app, MainActivity.class)));
        // Ending the chat makes MainActivity start the sharing screen, which startedActivity then
        // builds.
        return startedActivity(SharingActivity.class);
    }

    /** Opens the Facebook share screen from the sharing screen and answers its feed dialog. */
    private FacebookShareActivity shareToFacebook(SharingActivity sharing, int button) throws Exception {
        sharing.findViewById(R.id.share_picture_button).performClick();
        Intent request = nextStarted(FacebookShareActivity.class);
        FacebookShareActivity facebook = Robolectric.buildActivity(FacebookShareActivity.class, request).setup().get();
        // The feed dialog is the latest alert dialog, and the given button decides whether the
        // post is made.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // The Facebook screen finishes asynchronously after the dialog is answered, so the test
        // waits before returning its result.
        waitFor(facebook::isFinishing);
        returnResult(sharing, request, facebook);
        return facebook;
    }

    @Test
    public void practiceAnswersAgainAfterAFailedRequest() throws Exception {
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        // The button view is kept so that its clickability can be checked after the failed
        // request.
        View practice = main.findViewById(R.id.practice_button);
        // A session the backend does not know makes the request fail.
        new Gson().fromJson("{\"userId\":\"user-student\",\"sessionToken\":\"expired\"}", User.class).save(app);
        practice.performClick();
        assertEquals(main.getString(R.string.server_error), dialogMessage());
        // After the error the button must be clickable again, so the user can retry.
        assertTrue(practice.isClickable());

        storeStudent();
        practice.performClick();
        nextStarted(ChatActivity.class);
        // One createChatRequest per click: the failed one and the one that started the chat.
        assertEquals(2, backend.received("/createChatRequest").size());
    }

    @Test
    public void practiceFromHomeRunsChatThenOffersSharingLeadingToRating() throws Exception {
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        main.findViewById(R.id.practice_button).performClick();
        Intent chatIntent = nextStarted(ChatActivity.class);
        JsonObject request = backend.received("/createChatRequest").get(0);
        // A plain practice request names the account type student-es and carries neither a tutor
        // nor a topic.
        assertEquals("student-es", request.get("accountType").getAsString());
        assertFalse(request.has("tutorRequest"));
        assertFalse(request.has("contentRequest"));
        String chatId = chatIntent.getStringExtra(ChatActivity.EXTRA_CHAT_ID);

        endChat(main, chatIntent);
        Intent sharing = nextStarted(SharingActivity.class);
        // Returning the ended chat makes MainActivity end it on the backend and open sharing with
        // texts that name the chat's tutor.
        assertEquals(chatId, backend.received("/endChat").get(0).get("chatId").getAsString());
        assertEquals("Nice work!", sharing.getStringExtra(SharingActivity.HEADER_TEXT_EXTRA));
        assertEquals("Tell your friends you practised Spanish with Ana.", sharing.getStringExtra(SharingActivity.BODY_TEXT_EXTRA));
        assertEquals(chatId, sharing.getStringExtra(SharingActivity.CHAT_ID_EXTRA));
        assertEquals("Ana", sharing.getStringExtra(SharingActivity.TUTOR_NAME_EXTRA));
        // COMPLETION_INTENT_EXTRA holds the screen sharing starts when it is done, here the rating
        // screen for the same chat.
        Intent rate = sharing.getParcelableExtra(SharingActivity.COMPLETION_INTENT_EXTRA);
        assertEquals(RateTutorActivity.class.getName(), rate.getComponent().getClassName());
        assertEquals(chatId, rate.getStringExtra(RateTutorActivity.CHAT_ID_EXTRA));

        // The ended chat is in the history that Stats reads.
        User user = User.get(app);
        List<QuavavexChat> history = new ArrayList<>();
        // History is read straight from the client with the stored user's id and token and the
        // language "es".
        QuavavexClient.getClient().getHistory(user.getUserId(), user.getSessionToken(), "es",
                new Callback<QuavavexClient.GetHistoryResponse>() {
                    @Override
                    public void success(QuavavexClient.GetHistoryResponse answer, Response response) {
                        history.addAll(answer.getChats());
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        // Rethrowing on the callback thread makes a failed request surface as an
                        // error instead of a silent wait that times out.
                        throw error;
                    }
                });
        waitFor(() -> !history.isEmpty());
        assertEquals(chatId, history.get(0).getChatId());
    }

    @Test
    public void topicAndProfileResultsRequestChatsWithTheirTutorAndTopic() throws Exception {
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        main.selectItem(NavDrawerActivity.TOPICS, null);
        // Waits until the list exists and has at least two rows, since row 1 is the one clicked.
        waitFor(() -> main.findViewById(android.R.id.list) != null
                && ((ListView) main.findViewById(android.R.id.list)).getAdapter().getCount() > 1);
        ListView topics = main.findViewById(android.R.id.list);
        // The row view, position and id are passed as a real tap would pass them; the asserted
        // request shows that row 1 is topic-food.
        topics.performItemClick(topics.getAdapter().getView(1, null, topics), 1, topics.getAdapter().getItemId(1));
        Intent pickRequest = nextStarted(PickTutorsActivity.class);
        PickTutorsActivity pick = Robolectric.buildActivity(PickTutorsActivity.class, pickRequest).setup().get();
        ListView tutors = pick.findViewById(android.R.id.list);
        waitFor(() -> tutors.getAdapter().getCount() > 0);
        // The first tutor row's connect button ends the picker with that tutor as its result.
        tutors.getAdapter().getView(0, null, tutors).findViewById(R.id.connect_button).performClick();
        // Handing the pick back to main makes it request a chat with the picked tutor and topic.
        returnResult(main, pickRequest, pick);
        nextStarted(ChatActivity.class);
        JsonObject request = backend.received("/createChatRequest").get(0);
        assertEquals("Ana", request.get("tutorRequest").getAsString());
        assertEquals("topic-food", request.get("contentRequest").getAsString());

        // A notification tap opens that tutor's profile; its Practice button requests a chat with them.
        String tutorJson = shadowOf(pick).getResultIntent().getStringExtra(PickTutorsActivity.EXTRA_TUTOR);
        MainActivity tapped = launchMain(new Intent(app, MainActivity.class).putExtra("showTutor", tutorJson));
        Intent profileRequest = nextStarted(TutorProfileActivity.class);
        TutorProfileActivity profile = Robolectric.buildActivity(TutorProfileActivity.class, profileRequest).setup().get();
        profile.findViewById(R.id.practice_button).performClick();
        returnResult(tapped, profileRequest, profile);
        nextStarted(ChatActivity.class);
        // Index 1 is this test's second request, which comes from the profile and names the tutor
        // but no topic.
        request = backend.received("/createChatRequest").get(1);
        assertEquals("Ana", request.get("tutorRequest").getAsString());
        assertFalse(request.has("contentRequest"));
    }

    @Test
    public void ratingPromptAloneOpensRatingWhichSubmitsOnceBothRatingsAreSet() throws Exception {
        MainActivity main = launchMain(new Intent(app, MainActivity.class));
        backend.setAfterChatActions(false, false, false);
        practiseAndEnd(main);
        // Waiting for the after-chat query ensures the first chat's handling is finished before
        // the settings change.
        waitFor(() -> backend.received("/getAfterChatActions").size() == 1);
        backend.setAfterChatActions(true, false, false);
        // The chat without prompts opened nothing: the next screen started is the second chat's.
        String chatId = practiseAndEnd(main);
        RateTutorActivity rate = startedActivity(RateTutorActivity.class);

        View submit = rate.findViewById(R.id.submit_button);
        // Submit stays hidden until both ratings are set; the connection rating alone leaves it
        // hidden.
        assertEquals(View.GONE, submit.getVisibility());
        ((RatingBar) rate.findViewById(R.id.connection_rating)).setRating(4);
        assertEquals(View.GONE, submit.getVisibility());
        ((RatingBar) rate.findViewById(R.id.tutor_rating)).setRating(5);
        assertEquals(View.VISIBLE, submit.getVisibility());
        ((EditText) rate.findViewById(R.id.review_text)).setText("Muy bien");
        submit.performClick();
        // The screen finishes only after the submission, so the recorded body can be read once it
        // has finished.
        waitFor(rate::isFinishing);
        JsonObject rating = backend.received("/submitTutorRating").get(0);
        assertEquals(chatId, rating.get("chatId").getAsString());
        assertEquals(4, rating.get("connectionRating").getAsInt());
        assertEquals(5, rating.get("tutorRating").getAsInt());
        assertEquals("Muy bien", rating.get("reviewText").getAsString());
    }

    @Test
    public void sharePictureCancelStaysAndPostConfirmsThenLeadsToRating() throws Exception {
        // The active Facebook session is process-wide, so closing it makes the share start from a
        // closed session whatever ran before.
        Session open = Session.getActiveSession();
        if (open != null) {
            open.closeAndClearTokenInformation();
        }
        practiseAndEnd(launchMain(new Intent(app, MainActivity.class)));
        Intent sharingIntent = nextStarted(SharingActivity.class);
        SharingActivity sharing;
        // The backend answers the post only after the tap (it waits for this lock).
        synchronized (backend) {
            sharing = Robolectric.buildActivity(SharingActivity.class, sharingIntent).setup().get();
            sharing.findViewById(R.id.share_picture_button).performClick();
        }
        // The video share button is hidden in this flow, so only the picture share is available.
        assertEquals(View.GONE, sharing.findViewById(R.id.share_video_button).getVisibility());
        // The share opens the closed session; coming back to the screen then shows no second dialog.
        ActivityController<FacebookShareActivity> first = Robolectric.buildActivity(FacebookShareActivity.class,
                nextStarted(FacebookShareActivity.class)).setup();
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // Pausing and resuming the first share screen must not raise a second dialog: the latest
        // dialog is the same object, and the screen has finished.
        first.pause().resume();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(first.get().isFinishing());

        // Cancelling gives RESULT_CANCELED; sharing stays open and starts nothing, so the user can
        // try again.
        FacebookShareActivity cancelled = shareToFacebook(sharing, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertFalse(sharing.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());

        // Posting gives RESULT_OK; sharing then confirms the post id with the backend, finishes
        // and starts the rating screen.
        FacebookShareActivity posted = shareToFacebook(sharing, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(posted).getResultCode());
        waitFor(() -> backend.received("/confirmFacebookPost").size() == 1);
        assertTrue(backend.received("/confirmFacebookPost").get(0).get("postId").getAsString().startsWith("post-"));
        assertTrue(sharing.isFinishing());
        nextStarted(RateTutorActivity.class);
    }

    @Test
    public void shareVideoPublishesIntoChooserAndDismissLeadsToRating() throws Exception {
        // With all three flags set, the sharing screen offers the video share.
        backend.setAfterChatActions(true, true, true);
        SharingActivity sharing = sharingAfterChat();
        String chatId = sharing.getIntent().getStringExtra(SharingActivity.CHAT_ID_EXTRA);

        sharing.findViewById(R.id.share_video_button).performClick();
        Intent[] chooser = new Intent[1];
        // The chooser starts only after publishing, so the test polls for the next started intent.
        waitFor(() -> (chooser[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(chatId, backend.received("/publishSession").get(0).get("chatId").getAsString());
        assertEquals(Intent.ACTION_CHOOSER, chooser[0].getAction());
        // The chooser wraps the send intent under EXTRA_INTENT; its text is the fixed phrase, then
        // the backend's base URL, "/sessions/" and the chat id.
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Watch my practice session: " + backend.url() + "/sessions/" + chatId,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // Dismissing finishes sharing and starts its completion intent, the rating screen.
        sharing.findViewById(R.id.dismiss_button).performClick();
        assertTrue(sharing.isFinishing());
        nextStarted(RateTutorActivity.class);
    }
}
