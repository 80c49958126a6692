/*
 * Exercises messaging end to end under Robolectric: tutor-side LayerClient instances post
 * messages, and MainActivity's drawer, conversation list and ConversationFragment must show them
 * and send replies that the tutor's client can read. The push tests broadcast intents shaped like
 * Layer pushes and read the newest posted notification, checking its title, text, avatar request
 * and tap intent. Most tests first call launch or storeStudent so that a student session exists.
 * The main looper is advanced by hand with idle, idleFor or waitTicking, because the screens'
 * polls and timeouts run on the looper's clock.
 */
package com.quavavex.quavavex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.ProgressDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.quavavex.model.AtlasParticipantProvider;
import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.quavavex.quavavex.model.User;
import com.google.gson.Gson;
import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MessagesTest extends AppTestBase {

    /** A tutor's own messaging client, authenticated as the tutor. */
    private static LayerClient tutorClient(final String tutorId) {
        // The listener is registered before authenticate so that the challenge callback is in
        // place when the challenge arrives.
        LayerClient client = new LayerClient();
        client.registerAuthenticationListener(new LayerAuthenticationListener() {
            @Override
            public void onAuthenticationChallenge(LayerClient layerClient, String nonce) {
                // The answer joins "layer-identity:", the tutor id and the nonce with colons, so
                // for tutor-ana and nonce n1 it is "layer-identity:tutor-ana:n1".
                layerClient.answerAuthenticationChallenge("layer-identity:" + tutorId + ":" + nonce);
            }
        });
        client.authenticate();
        return client;
    }

    /** MainActivity with the stored student, once messaging is authenticated and the contacts loaded. */
    private MainActivity launch(Intent intent) throws Exception {
        // Storing the student before building the activity means MainActivity starts signed in;
        // setup drives create, start and resume.
        storeStudent();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Returning only once both the app's Layer client and the contact tutor-ana exist lets
        // later drawer and push steps rely on an authenticated client and a known participant
        // name.
        waitFor(() -> QuavavexLayerClient.getClient(app) != null
                && AtlasParticipantProvider.getInstance(app).getUser("tutor-ana") != null);
        return main;
    }

    /** Like waitFor, but lets the main looper's clock run on, for the screens' 500 ms polls. */
    private void waitTicking(Callable<Boolean> condition) throws Exception {
        // Each round checks the condition first, then advances the looper clock by 100 ms and
        // sleeps 20 ms of real time for background work, so a 500 ms poll fires about every fifth
        // round.
        for (int i = 0; !condition.call(); i++) {
            // After 300 failed rounds (30 s of looper time and at least 6 s of real time) the test
            // fails with "timed out".
            assertTrue("timed out", i < 300);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    private static Fragment shown(MainActivity main) {
        // Running pending transactions first makes findFragmentById see the screen that was just
        // chosen instead of the previous one.
        main.getFragmentManager().executePendingTransactions();
        return main.getFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** A ListView row's text: the row itself, or "text1: text2" for two-line rows. */
    private static String row(ListView list, int position) {
        // Passing a null convertView inflates a fresh row, independent of what the ListView has
        // laid out so far.
        android.view.View view = list.getAdapter().getView(position, null, list);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
        // For a one-line row text2 is absent and the result is text1 alone; a row with text1 "Ana"
        // and text2 "Hola" gives "Ana: Hola".
        return ((TextView) view.findViewById(android.R.id.text1)).getText() + (text2 != null ? ": " + text2.getText() : "");
    }

    private static ListView messages(Fragment fragment) {
        return (ListView) fragment.getView().findViewById(R.id.messages_list);
    }

    @Test
    public void addContactPostsTheContact() throws Exception {
        // Both callbacks ignore the outcome, because the test checks only the body the backend
        // recorded for /contacts, whose contactId must be the id passed as the third argument.
        QuavavexClient.getClient().addContact(new QuavavexClient.AddContactData(storeStudent(), "es", "tutor-ana"),
                new Callback<QuavavexClient.GetContactsData>() {
                    @Override
                    public void success(QuavavexClient.GetContactsData contacts, Response response) {
                    }

                    @Override
                    public void failure(RetrofitError error) {
                    }
                });
        // addContact is asynchronous, so the test waits until the backend has recorded the post
        // before reading it.
        waitFor(() -> !backend.received("/contacts").isEmpty());
        assertEquals("tutor-ana", backend.received("/contacts").get(0).get("contactId").getAsString());
    }

    @Test
    public void drawerListsConversationsOpensOneAndSends() throws Exception {
        // The tutor sends before the app launches, so the conversation already exists when the
        // list first loads.
        LayerClient ana = tutorClient("tutor-ana");
        Conversation conversation = ana.newConversation("user-student");
        ana.sendMessage(conversation, "Hola");
        MainActivity main = launch(new Intent(app, MainActivity.class));

        shadowOf(main.drawerList).performItemClick(NavDrawerActivity.MESSAGES);
        assertEquals("Messages", main.getSupportActionBar().getTitle().toString());
        final ListView list = (ListView) shown(main).getView().findViewById(R.id.conversations_list);
        // The adapter appears only after conversations load, so the wait covers both a null
        // adapter and an empty one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        assertEquals("Ana", row(list, 0));

        // A null view at position 0 opens the first conversation, which replaces the list fragment
        // in the container.
        list.performItemClick(null, 0, 0);
        final Fragment opened = shown(main);
        assertTrue(opened instanceof ConversationFragment);
        waitFor(() -> messages(opened).getAdapter().getCount() == 1);
        assertEquals("Ana: Hola", row(messages(opened), 0));

        ((EditText) opened.getView().findViewById(R.id.message_text)).setText("Hola Ana");
        // The next lines read the reply through the tutor's client without waiting, so the send
        // must reach the shared store synchronously; index 1 is the reply that follows "Hola" at
        // index 0.
        opened.getView().findViewById(R.id.send_button).performClick();
        List<Message> seen = ana.getMessages(ana.getConversation(conversation.getId()));
        assertEquals("Hola Ana", seen.get(1).getText());
        assertEquals("user-student", seen.get(1).getSender().getUserId());
        // The app's own list refreshes later, hence the wait for a second row labelled with the
        // student's username.
        waitFor(() -> messages(opened).getAdapter().getCount() == 2);
        assertEquals("student: Hola Ana", row(messages(opened), 1));
    }

    @Test
    public void messageOnTutorProfileOpensTheConversationWithThatTutor() throws Exception {
        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra("showTutor", "{\"userId\":\"tutor-bruno\",\"username\":\"Bruno\"}");
        MainActivity main = launch(intent);
        // Peeking leaves the started intent queued, so startedActivity can still consume it; the
        // peeked request is kept so the profile's result can be routed back.
        ShadowActivity.IntentForResult request = shadowOf(main).peekNextStartedActivityForResult();
        TutorProfileActivity profile = startedActivity(TutorProfileActivity.class);
        profile.findViewById(R.id.message_button).performClick();
        assertEquals(TutorProfileActivity.MESSAGE_PRESSED, shadowOf(profile).getResultCode());

        LayerClient client = QuavavexLayerClient.getClient(app);
        // before counts conversations with tutor-bruno that already exist, so the loop's check
        // holds whether or not one is present at the start.
        int before = client.getConversationsWithParticipants("tutor-bruno").size();
        for (int i = 0; i < 2; i++) { // the second time finds the conversation made the first time
            shadowOf(main).receiveResult(request.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
            List<Conversation> withBruno = client.getConversationsWithParticipants("tutor-bruno");
            // The expected size is max(before, 1): if none existed, the first round creates one
            // and the second reuses it, giving 1 both times. The shown fragment must hold the
            // first such conversation each round.
            assertEquals(Math.max(before, 1), withBruno.size());
            assertEquals(withBruno.get(0).getId(), ((ConversationFragment) shown(main)).conversationId);
        }
    }

    @Test
    public void messagesShowNetworkErrorWhenMessagingNeverAuthenticates() throws Exception {
        // A session token the backend does not accept makes messaging authentication fail, so the
        // client stays null.
        new Gson().fromJson("{\"userId\":\"user-student\",\"sessionToken\":\"expired\",\"username\":\"student\"}",
                User.class).save(app);
        QuavavexLayerClient.authenticate(app); // as a login with that session does
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
        main.selectItem(NavDrawerActivity.MESSAGES, null);
        // After 29 s of looper time the client is still null and the progress dialog still shows,
        // so the error must not appear before then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertNull(QuavavexLayerClient.getClient(app));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Two more seconds, 31 s in all, must be enough for the dialog's message to become the
        // network error string.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(main.getString(R.string.network_error), dialogMessage());
    }

    private void push(Intent intent) {
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test reads any notification.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent layerPush(String text, Uri conversationId, Uri messageId) {
        // A null conversation or message id leaves its extra out entirely, which the last test
        // uses to send a push with neither.
        Intent intent = new Intent("com.layer.sdk.PUSH");
        intent.putExtra("layer-push-message", text);
        if (conversationId != null) {
            intent.putExtra("layer-conversation-id", conversationId);
        }
        if (messageId != null) {
            intent.putExtra("layer-message-id", messageId);
        }
        return intent;
    }

    private Notification notification() {
        List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Returns null when nothing has been posted, otherwise the last notification in the
        // manager's list, which the tests treat as the newest push's.
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private static String extra(Notification notification, String key) {
        // getCharSequence returns null for an absent key, so toString would throw and fail the
        // test.
        return notification.extras.getCharSequence(key).toString();
    }

    @Test
    public void messagePushPostsNotificationWhoseTapOpensTheConversation() throws Exception {
        // The app is launched first so that its client is authenticated and contacts are loaded
        // when the push arrives.
        launch(new Intent(app, MainActivity.class));
        LayerClient ana = tutorClient("tutor-ana");
        Conversation conversation = ana.newConversation("user-student");
        Message message = ana.sendMessage(conversation, "see you");

        push(layerPush("Ana: see you", conversation.getId(), message.getId()));
        Notification notification = notification();
        // The push text is "Ana: see you", but the title carries the sender alone and the text
        // only the body.
        assertEquals("Ana", extra(notification, Notification.EXTRA_TITLE));
        assertEquals("see you", extra(notification, Notification.EXTRA_TEXT));
        // Ana's avatar is asked for; the stub has none, so the round silhouette stands in.
        assertEquals(1, backend.received("/avatars/ana.png").size());
        Bitmap icon = notification.getLargeIcon().getBitmap();
        // The large icon must be 48 by 48 pixels.
        assertEquals(48, icon.getWidth());
        assertEquals(48, icon.getHeight());

        // Counting identity-token requests before the tap lets the later check show that opening
        // the conversation requested no new token.
        int asked = backend.received("/getLayerIdentityToken").size();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The tap's saved intent is built into a new MainActivity, which must show the
        // conversation straight away.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        Fragment opened = shown(main);
        assertTrue(opened instanceof ConversationFragment);
        // waitTicking is used instead of waitFor because the conversation screen fills on 500 ms
        // polls that need the looper clock moving.
        waitTicking(() -> messages(opened).getAdapter().getCount() == 1);
        assertEquals("Ana: see you", row(messages(opened), 0));
        assertEquals("a tap keeps the signed-in client", asked, backend.received("/getLayerIdentityToken").size());

        // Back leads to the list, which does not open the conversation again.
        main.onBackPressed();
        assertTrue(shown(main) instanceof ConversationsFragment);
        // Idling runs any queued work after back; the list must still be shown afterwards, so no
        // pending open request reopens the conversation.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(main) instanceof ConversationsFragment);
    }

    @Test
    public void pushTapOnAColdStartShowsTheConversationWithNoDialogLeft() throws Exception {
        LayerClient ana = tutorClient("tutor-ana");
        Conversation conversation = ana.newConversation("user-student");
        ana.sendMessage(conversation, "see you");
        // No authenticated client yet, as in a new process: an expired session fails the challenge.
        new Gson().fromJson("{\"userId\":\"user-student\",\"sessionToken\":\"expired\"}", User.class).save(app);
        // Authenticating with the expired session leaves no signed-in client; storeStudent then
        // restores a valid session for the activity's own sign-in.
        QuavavexLayerClient.authenticate(app);
        storeStudent();

        // The extra carries the conversation's Uri directly, as a notification tap does.
        Intent tap = new Intent(app, MainActivity.class).putExtra("showConversation", conversation.getId());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        // The progress dialog shows while messaging authenticates and must be dismissed once the
        // conversation's message has loaded.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
        Fragment opened = shown(main);
        waitTicking(() -> messages(opened).getAdapter().getCount() == 1);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void messagePushTitleSplitAndSender() throws Exception {
        launch(new Intent(app, MainActivity.class));
        LayerClient bruno = tutorClient("tutor-bruno");
        Conversation pair = bruno.newConversation("user-student");
        Conversation group = bruno.newConversation("user-student", "tutor-ana");

        // Not in the local store: the sender is the other one of a pair.
        push(layerPush(": hi", pair.getId(), Uri.parse("layer:///messages/unknown")));
        assertEquals("", extra(notification(), Notification.EXTRA_TITLE));
        assertEquals(": hi", extra(notification(), Notification.EXTRA_TEXT));
        assertEquals(1, backend.received("/avatars/bruno.png").size());

        // A group has no single sender: no avatar is asked for; still the round silhouette.
        String longPrefix = "A rather long prefix of thirty: text";
        push(layerPush(longPrefix, group.getId(), null));
        assertEquals("", extra(notification(), Notification.EXTRA_TITLE));
        assertEquals(longPrefix, extra(notification(), Notification.EXTRA_TEXT));
        assertTrue(backend.received("/avatars/ana.png").isEmpty());
        // The bruno.png count is still 1, so the group push made no avatar request of its own.
        assertEquals(1, backend.received("/avatars/bruno.png").size());
        assertNotNull(notification().getLargeIcon());
    }

    @Test
    public void bootAndPushWithoutConversationPostNothing() throws Exception {
        // Neither a boot broadcast nor a push without a conversation id may post a notification.
        push(new Intent(Intent.ACTION_BOOT_COMPLETED));
        push(layerPush("Ana: see you", null, null));
        assertNull(notification());
    }
}
