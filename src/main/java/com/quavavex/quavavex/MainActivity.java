package com.quavavex.quavavex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.quavavex.quavavex.model.QuavavexChat;
import com.quavavex.quavavex.model.QuavavexContent;
import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.quavavex.quavavex.model.Tutor;
import com.quavavex.quavavex.model.User;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;

import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The launcher. Without a stored user it hands over to LoginActivity. Otherwise it shows Home,
 * registers for push, runs practice chats and acts on the extras that notification taps carry.
 */
public class MainActivity extends NavDrawerActivity {
    static final int REQUEST_TUTOR_PROFILE = 1;
    static final int REQUEST_PICK_TUTORS = 2;
    static final int REQUEST_CHAT = 4;

    private QuavavexChat chat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (User.get(this) == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return;
        }
        new GCMHelper(this).registerForPushNotifications();
        if (QuavavexLayerClient.getClient(this) == null) {
            QuavavexLayerClient.authenticate(this);
        }
        if (savedInstanceState == null) {
            selectItem(HOME, null);
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    /**
     * showTutor opens that tutor's profile (an empty value, from a notification about several
     * tutors, opens nothing more) and lets those tutors be announced again; openURL opens the
     * browser; showConversation opens that conversation.
     */
    private void handleIntent(Intent intent) {
        if (intent.hasExtra("showTutor")) {
            LocalStorage.removeObject(this, LocalStorage.TUTOR_NOTIFICATIONS_KEY);
            String tutorJson = intent.getStringExtra("showTutor");
            if (!Strings.isNullOrEmpty(tutorJson)) {
                Intent profile = new Intent(this, TutorProfileActivity.class);
                profile.putExtra(TutorProfileActivity.EXTRA_TUTOR, tutorJson);
                startActivityForResult(profile, REQUEST_TUTOR_PROFILE);
            }
        }
        if (intent.hasExtra("openURL")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(intent.getStringExtra("openURL"))));
        }
        if (intent.hasExtra("showConversation")) {
            Uri conversationId = intent.getParcelableExtra("showConversation");
            selectItem(MESSAGES, ConversationFragment.forConversation(conversationId));
        }
    }

    public void practicePressed() {
        requestChat(null, null);
    }

    /**
     * Asks the backend for a chat with the tutor and on the topic, either of which may be null,
     * and opens the session screen once it is created.
     */
    void requestChat(Tutor tutor, QuavavexContent topic) {
        User user = User.get(this);
        QuavavexClient.CreateChatData data = new QuavavexClient.CreateChatData(user, getString(R.string.language_code),
                getNetworkType(), tutor == null ? null : tutor.getUsername(), topic);
        QuavavexClient.getClient().createChat(data, new Callback<QuavavexChat.Container>() {
            @Override
            public void success(QuavavexChat.Container container, Response response) {
                chat = container.getChat();
                mixpanel.track("Chat Requested");
                Intent intent = new Intent(MainActivity.this, ChatActivity.class);
                intent.putExtra(ChatActivity.EXTRA_CHAT_ID, chat.getChatId());
                startActivityForResult(intent, REQUEST_CHAT);
            }

            @Override
            public void failure(RetrofitError error) {
                // Home's Practice button, made unclickable by its tap, answers again.
                View practiceButton = findViewById(R.id.practice_button);
                if (practiceButton != null) {
                    practiceButton.setClickable(true);
                }
                showMessage(R.string.server_error);
            }
        });
    }

    private int getNetworkType() {
        NetworkInfo info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }

    /**
     * Ends the chat on the backend, then asks it what to show: the sharing screen (leading on to
     * the rating screen when both are due) or the rating screen alone.
     */
    private void endChat() {
        final User user = User.get(this);
        final QuavavexChat endedChat = chat;
        final int duration = (int) (System.currentTimeMillis() / 1000 - endedChat.getStartTime());
        final String language = getString(R.string.language_code);
        QuavavexClient.getClient().endChat(new QuavavexClient.EndChatData(user, endedChat, false), new Callback<Response>() {
            @Override
            public void success(Response result, Response response) {
                QuavavexClient.getClient().getAfterChatActions(user.getUserId(), user.getSessionToken(),
                        "student-" + language, endedChat.getTutorName(), duration, language,
                        new Callback<QuavavexClient.AfterChatActionsResponse>() {
                            @Override
                            public void success(QuavavexClient.AfterChatActionsResponse actions, Response response) {
                                showAfterChatActions(endedChat, actions);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                showMessage(R.string.server_error);
                            }
                        });
            }

            @Override
            public void failure(RetrofitError error) {
                showMessage(R.string.server_error);
            }
        });
    }

    private void showAfterChatActions(QuavavexChat endedChat, QuavavexClient.AfterChatActionsResponse actions) {
        Intent rate = new Intent(this, RateTutorActivity.class);
        rate.putExtra(RateTutorActivity.CHAT_ID_EXTRA, endedChat.getChatId());
        rate.putExtra(RateTutorActivity.TUTOR_NAME_EXTRA, endedChat.getTutorName());
        if (actions.shouldShowFacebookPrompt()) {
            Intent sharing = new Intent(this, SharingActivity.class);
            sharing.putExtra(SharingActivity.HEADER_TEXT_EXTRA, actions.getFacebookPromptHeader());
            sharing.putExtra(SharingActivity.BODY_TEXT_EXTRA, actions.getFacebookPromptText());
            sharing.putExtra(SharingActivity.SHARE_VIDEO_EXTRA, actions.getShareVideo());
            sharing.putExtra(SharingActivity.CHAT_ID_EXTRA, endedChat.getChatId());
            sharing.putExtra(SharingActivity.TUTOR_NAME_EXTRA, endedChat.getTutorName());
            if (actions.shouldShowRatingPrompt()) {
                sharing.putExtra(SharingActivity.COMPLETION_INTENT_EXTRA, rate);
            }
            startActivity(sharing);
        } else if (actions.shouldShowRatingPrompt()) {
            startActivity(rate);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CHAT) {
            endChat();
        } else if (requestCode == REQUEST_PICK_TUTORS && resultCode == 1) {
            Tutor tutor = data.hasExtra(PickTutorsActivity.EXTRA_TUTOR)
                    ? Tutor.fromJson(data.getStringExtra(PickTutorsActivity.EXTRA_TUTOR)) : null;
            QuavavexContent topic = new Gson().fromJson(data.getStringExtra(PickTutorsActivity.EXTRA_TOPIC), QuavavexContent.class);
            requestChat(tutor, topic);
        } else if (requestCode == REQUEST_TUTOR_PROFILE) {
            if (resultCode == TutorProfileActivity.RESULT_PRACTICE_PRESSED) {
                requestChat(Tutor.fromJson(data.getStringExtra(TutorProfileActivity.EXTRA_TUTOR)), null);
            } else if (resultCode == TutorProfileActivity.MESSAGE_PRESSED) {
                openConversation(Tutor.fromJson(data.getStringExtra(TutorProfileActivity.EXTRA_TUTOR)));
            } else if (resultCode == TutorProfileActivity.BUY_MINUTES_PRESSED) {
                buyMinutes();
            } else if (resultCode == RESULT_OK) {
                // A reservation was made from the profile: back to the reservations list.
                TutorProfileActivity.tryToPopTitledFragmentStack(this);
            }
        }
    }

    /**
     * Opens the conversation with the tutor, starting one when there is none.
     */
    private void openConversation(Tutor tutor) {
        LayerClient layerClient = QuavavexLayerClient.getClient(this);
        if (layerClient == null) {
            showMessage(R.string.network_error);
            return;
        }
        List<Conversation> conversations = layerClient.getConversationsWithParticipants(tutor.getUserId());
        Conversation conversation = conversations.isEmpty()
                ? layerClient.newConversation(tutor.getUserId()) : conversations.get(0);
        selectItem(MESSAGES, ConversationFragment.forConversation(conversation.getId()));
    }

    private void showMessage(int message) {
        if (isRunning) {
            new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
        }
    }
}
