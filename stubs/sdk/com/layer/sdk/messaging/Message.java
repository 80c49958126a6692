// Stand-in for the Layer SDK message: a text message with an id (layer:///messages/<uuid>) and its
// sender. Made by LayerClient.sendMessage.
package com.layer.sdk.messaging;

import android.net.Uri;

import java.util.UUID;

public class Message {
    private final Uri id = Uri.parse("layer:///messages/" + UUID.randomUUID());
    private final Sender sender;
    private final String text;

    public Message(String senderId, String text) {
        this.sender = new Sender(senderId);
        this.text = text;
    }

    public Uri getId() {
        return id;
    }

    public Sender getSender() {
        return sender;
    }

    public String getText() {
        return text;
    }

    public static class Sender {
        private final String userId;

        Sender(String userId) {
            this.userId = userId;
        }

        public String getUserId() {
            return userId;
        }
    }
}
