// Stand-in for the Layer SDK conversation: an id (layer:///conversations/<uuid>) and its
// participants' user ids. Made by LayerClient.newConversation.
package com.layer.sdk.messaging;

import android.net.Uri;

import java.util.Collections;
import java.util.List;
import java.util.UUID;

public class Conversation {
    private final Uri id = Uri.parse("layer:///conversations/" + UUID.randomUUID());
    private final List<String> participants;

    public Conversation(List<String> participants) {
        this.participants = Collections.unmodifiableList(participants);
    }

    public Uri getId() {
        return id;
    }

    public List<String> getParticipants() {
        return participants;
    }
}
