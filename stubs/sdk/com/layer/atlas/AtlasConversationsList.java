// Stand-in for the Atlas UI kit's conversation list: a ListView of the client's conversations, each
// row the names of the other participants. Refreshes on the change events it is registered for.
package com.layer.atlas;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerChangeEventListener;
import com.layer.sdk.messaging.Conversation;

public class AtlasConversationsList extends ListView implements LayerChangeEventListener {

    public interface ConversationClickListener {
        void onItemClick(Conversation conversation);
    }

    private LayerClient client;
    private ArrayAdapter<Conversation> adapter;

    public AtlasConversationsList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(LayerClient layerClient, final Atlas.ParticipantProvider participantProvider) {
        client = layerClient;
        adapter = new ArrayAdapter<Conversation>(getContext(), android.R.layout.simple_list_item_1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                // Each row shows only the other participants' names, while the Atlas list also
                // shows the conversation's last message and its time.
                row.setText(names(getItem(position), participantProvider));
                return row;
            }
        };
        setAdapter(adapter);
        refresh();
    }

    public void setClickListener(final ConversationClickListener listener) {
        setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemClick(adapter.getItem(position));
            }
        });
    }

    public void destroy() {
        setAdapter(null);
        adapter = null;
        client = null;
    }

    @Override
    public void onChange(Uri changedId) {
        if (adapter != null) {
            refresh();
        }
    }

    private void refresh() {
        adapter.clear();
        adapter.addAll(client.getConversations());
    }

    private String names(Conversation conversation, Atlas.ParticipantProvider participantProvider) {
        StringBuilder names = new StringBuilder();
        for (String userId : conversation.getParticipants()) {
            if (!userId.equals(client.getAuthenticatedUserId())) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(participantProvider.getName(userId));
            }
        }
        return names.toString();
    }
}
