// Stand-in for the Layer SDK client: a small in-memory messaging service. All clients of the
// process share one store of conversations and text messages. A client is authenticated by a
// nonce challenge that its authentication listener answers with an identity token of the form
// "layer-identity:<userId>:<nonce>"; change events go to the registered listeners on the main thread.
package com.layer.sdk;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.layer.sdk.listeners.LayerAuthenticationListener;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class LayerClient {
    private static final String TOKEN_PREFIX = "layer-identity:";

    // The process-wide store: conversations with the latest activity first, and their messages.
    private static final List<Conversation> conversations = new ArrayList<>();
    private static final Map<Uri, List<Message>> messagesByConversation = new HashMap<>();
    private static final Map<Uri, Message> messages = new HashMap<>();
    private static final List<LayerClient> clients = new ArrayList<>();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<LayerAuthenticationListener> authenticationListeners = new ArrayList<>();
    private final List<LayerChangeEventListener> eventListeners = new ArrayList<>();
    private String nonce;
    private String userId;

    public LayerClient() {
        clients.add(this);
    }

    public void registerAuthenticationListener(LayerAuthenticationListener listener) {
        authenticationListeners.add(listener);
    }

    /**
     * Drops the current user and gives the authentication listeners a new challenge.
     */
    public void authenticate() {
        userId = null;
        nonce = UUID.randomUUID().toString();
        for (LayerAuthenticationListener listener : new ArrayList<>(authenticationListeners)) {
            listener.onAuthenticationChallenge(this, nonce);
        }
    }

    /**
     * Authenticates the user the token names when the token names the pending nonce.
     * Returns whether it did.
     */
    public boolean answerAuthenticationChallenge(String identityToken) {
        String suffix = ":" + nonce;
        if (nonce == null || identityToken == null || !identityToken.startsWith(TOKEN_PREFIX)
                || !identityToken.endsWith(suffix)
                || identityToken.length() <= TOKEN_PREFIX.length() + suffix.length()) {
            return false;
        }
        userId = identityToken.substring(TOKEN_PREFIX.length(), identityToken.length() - suffix.length());
        nonce = null;
        return true;
    }

    public boolean isAuthenticated() {
        return userId != null;
    }

    /**
     * The authenticated user's id, or null.
     */
    public String getAuthenticatedUserId() {
        return userId;
    }

    /**
     * Listeners hear, on the main thread, of every change to a conversation of the authenticated
     * user. Registering a listener twice has no effect.
     */
    public void registerEventListener(LayerChangeEventListener listener) {
        if (!eventListeners.contains(listener)) {
            eventListeners.add(listener);
        }
    }

    public void unregisterEventListener(LayerChangeEventListener listener) {
        eventListeners.remove(listener);
    }

    /**
     * The authenticated user's conversations, the latest activity first.
     */
    public List<Conversation> getConversations() {
        List<Conversation> result = new ArrayList<>();
        for (Conversation conversation : conversations) {
            if (conversation.getParticipants().contains(userId)) {
                result.add(conversation);
            }
        }
        return result;
    }

    /**
     * The authenticated user's conversations with exactly these other participants.
     */
    public List<Conversation> getConversationsWithParticipants(String... participantIds) {
        Set<String> wanted = participants(participantIds);
        List<Conversation> result = new ArrayList<>();
        for (Conversation conversation : getConversations()) {
            if (new HashSet<>(conversation.getParticipants()).equals(wanted)) {
                result.add(conversation);
            }
        }
        return result;
    }

    /**
     * Starts a conversation between the authenticated user and these participants.
     */
    public Conversation newConversation(String... participantIds) {
        Conversation conversation = new Conversation(new ArrayList<>(participants(participantIds)));
        conversations.add(0, conversation);
        messagesByConversation.put(conversation.getId(), new ArrayList<Message>());
        notifyChange(conversation, conversation.getId());
        return conversation;
    }

    public Conversation getConversation(Uri conversationId) {
        for (Conversation conversation : conversations) {
            if (conversation.getId().equals(conversationId)) {
                return conversation;
            }
        }
        return null;
    }

    public Message getMessage(Uri messageId) {
        return messages.get(messageId);
    }

    /**
     * The conversation's messages, oldest first.
     */
    public List<Message> getMessages(Conversation conversation) {
        return new ArrayList<>(messagesByConversation.get(conversation.getId()));
    }

    /**
     * Sends a text message from the authenticated user into the conversation.
     */
    public Message sendMessage(Conversation conversation, String text) {
        Message message = new Message(userId, text);
        messagesByConversation.get(conversation.getId()).add(message);
        messages.put(message.getId(), message);
        conversations.remove(conversation);
        conversations.add(0, conversation);
        notifyChange(conversation, message.getId());
        return message;
    }

    private Set<String> participants(String... participantIds) {
        Set<String> result = new LinkedHashSet<>();
        result.add(userId);
        result.addAll(Arrays.asList(participantIds));
        return result;
    }

    /**
     * Tells every client whose user takes part in the conversation.
     */
    private static void notifyChange(Conversation conversation, final Uri changedId) {
        for (final LayerClient client : clients) {
            if (conversation.getParticipants().contains(client.userId)) {
                client.mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        for (LayerChangeEventListener listener : new ArrayList<>(client.eventListeners)) {
                            listener.onChange(changedId);
                        }
                    }
                });
            }
        }
    }
}
