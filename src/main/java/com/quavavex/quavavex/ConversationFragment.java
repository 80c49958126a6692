package com.quavavex.quavavex;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavavex.quavavex.model.AtlasParticipantProvider;
import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.layer.atlas.Atlas;
import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.messaging.Conversation;
import com.layer.sdk.messaging.Message;

/**
 * Shows one conversation's messages with their senders' names, and a box to send a text message
 * into it. Its arguments come from forConversation.
 */
public class ConversationFragment extends BaseFragment implements LayerChangeEventListener {
    private static final String ARG_CONVERSATION_ID = "conversationId";

    private final Handler handler = new Handler();
    private final Runnable attachClient = new Runnable() {
        @Override
        public void run() {
            attachClient();
        }
    };

    Uri conversationId;
    LayerClient layerClient;
    Atlas.ParticipantProvider participantProvider;
    ArrayAdapter<Message> adapter;
    EditText messageText;

    public static boolean hasConversation(Bundle args) {
        return args != null && args.containsKey(ARG_CONVERSATION_ID);
    }

    public static Bundle forConversation(Uri conversationId) {
        Bundle args = new Bundle();
        args.putParcelable(ARG_CONVERSATION_ID, conversationId);
        return args;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        conversationId = getArguments().getParcelable(ARG_CONVERSATION_ID);
        participantProvider = AtlasParticipantProvider.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_conversation, container, false);

        adapter = new ArrayAdapter<Message>(getContext(), android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                Message message = getItem(position);
                ((TextView) row.findViewById(android.R.id.text1))
                        .setText(participantProvider.getName(message.getSender().getUserId()));
                ((TextView) row.findViewById(android.R.id.text2)).setText(message.getText());
                return row;
            }
        };
        ((ListView) view.findViewById(R.id.messages_list)).setAdapter(adapter);

        messageText = (EditText) view.findViewById(R.id.message_text);
        view.findViewById(R.id.send_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        attachClient();
    }

    @Override
    public void onPause() {
        super.onPause();
        handler.removeCallbacks(attachClient);
        if (layerClient != null) {
            layerClient.unregisterEventListener(this);
        }
    }

    /**
     * Once the client is authenticated, registers for change events and shows the messages; until
     * then it checks again every 500 ms while resumed.
     */
    void attachClient() {
        layerClient = QuavavexLayerClient.getClient(getContext());
        if (layerClient == null) {
            handler.postDelayed(attachClient, 500);
            return;
        }
        layerClient.registerEventListener(this);
        refresh();
    }

    @Override
    public void onChange(Uri changedId) {
        refresh();
    }

    void refresh() {
        adapter.clear();
        Conversation conversation = layerClient.getConversation(conversationId);
        if (conversation != null) {
            adapter.addAll(layerClient.getMessages(conversation));
        }
    }

    /**
     * Sends the typed text, if any, and clears the box. The list shows it on the change event.
     */
    void sendMessage() {
        String text = messageText.getText().toString().trim();
        if (text.isEmpty() || layerClient == null) {
            return;
        }
        layerClient.sendMessage(layerClient.getConversation(conversationId), text);
        messageText.setText("");
    }
}
