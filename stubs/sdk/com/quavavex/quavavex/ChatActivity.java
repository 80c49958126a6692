/*
 * Fetches the state of the chat named by the chatId extra with User.get's id and session token,
 * then shows that chat's tutor name or a server-error text; the end button finishes with
 * RESULT_OK.
 */
package com.quavavex.quavavex;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavavex.quavavex.model.User;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stand-in for the video session screen, whose video SDK and device this project does not hold.
 * It names the tutor of the running chat (getChatState) and its end button closes the session,
 * after which MainActivity ends the chat.
 */
public class ChatActivity extends BaseActivity {
    public static final String EXTRA_CHAT_ID = "chatId";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        final TextView tutorView = new TextView(this);
        tutorView.setId(android.R.id.text1);
        tutorView.setText(R.string.loading);
        Button endButton = new Button(this);
        endButton.setId(android.R.id.button1);
        endButton.setText(R.string.end_chat);
        endButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        layout.addView(tutorView);
        layout.addView(endButton);
        setContentView(layout);

        User user = User.get(this);
        QuavavexClient.getClient().getChatState(user.getUserId(), user.getSessionToken(),
                getIntent().getStringExtra(EXTRA_CHAT_ID), new Callback<QuavavexClient.GetChatStateResponse>() {
                    @Override
                    public void success(QuavavexClient.GetChatStateResponse state, Response response) {
                        tutorView.setText(getString(R.string.chatting_with, state.getTutorName()));
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        tutorView.setText(R.string.server_error);
                    }
                });
    }
}
