/*
 * Shows the conversation list once the Layer client is available, and first opens a single
 * conversation when the fragment's arguments name one. onCreateView inflates the list, may push a
 * ConversationFragment, then starts waitForLayer. waitForLayer polls QuavavexLayerClient every 500
 * ms behind a progress dialog until a client appears or its 30-second budget runs out. Once a
 * client exists, initConversationsList wires up the list and its click listener, and onResume and
 * onPause register and unregister the list as the client's event listener. The conversationShown
 * flag survives recreation, and onDestroyView tears down the list and the dialog.
 */
package com.quavavex.quavavex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavavex.quavavex.model.AtlasParticipantProvider;
import com.quavavex.quavavex.model.QuavavexLayerClient;
import com.layer.atlas.Atlas;
import com.layer.atlas.AtlasConversationsList;
import com.layer.sdk.LayerClient;
import com.layer.sdk.messaging.Conversation;

public class ConversationsFragment extends BaseFragment {
    View view;
    ProgressDialog layerProgressDialog;
    AtlasConversationsList conversationsList;
    /**
     * Set once the conversation named in the arguments has been pushed; it is restored from saved
     * state so a recreated view does not push it a second time.
     */
    boolean conversationShown;

    /**
     * Guards destroy() in onDestroyView, so only a list that went through init() is destroyed.
     */
    boolean conversationsListInitialized = false;
    /**
     * Stays null until waitForLayer finds a client; registerListeners and unregisterListeners do
     * nothing while it is null.
     */
    LayerClient layerClient;
    Atlas.ParticipantProvider participantProvider;

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Fetched once per fragment instance and handed to the list in initConversationsList.
        participantProvider = AtlasParticipantProvider.getInstance(getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState != null){
            // Defaults to false when the key is absent, so a fresh bundle behaves like a first
            // creation.
            conversationShown = savedInstanceState.getBoolean("conversationShown", false);
        }

        view = inflater.inflate(R.layout.fragment_conversations, container, false);
        conversationsList = (AtlasConversationsList) view.findViewById(R.id.conversations_list);

        //they might have gotten here from a message
        if (ConversationFragment.hasConversation(getArguments()) && !conversationShown){
            // Forwards the same arguments so the new fragment opens the conversation they name;
            // the back stack entry is named after the current action bar title.
            ConversationFragment conversationFragment = new ConversationFragment();
            conversationFragment.setArguments(getArguments());
            getFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, conversationFragment)
                    .addToBackStack(((BaseActivity)getActivity()).getSupportActionBar().getTitle().toString())
                    .commit();
            // Set right after the commit, so a later onCreateView with the same arguments skips
            // this branch.
            conversationShown = true;
        }

        // 30000 ms in 500 ms steps allows 60 retries: the first retry runs with 29500, and the
        // 60th reaches 0 and ends the wait.
        waitForLayer(30000);

        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("conversationShown", conversationShown);
    }

    /**
     * Each call either finishes or reschedules itself with waitMillis reduced by 500. It stops
     * when a client is found, which initialises the list, or when waitMillis is zero or below with
     * no client, which shows the error dialog. A null conversationsList ends the chain silently.
     */
    private void waitForLayer(final long waitMillis){
        if (conversationsList != null) {
            layerClient = QuavavexLayerClient.getClient(getContext());
            if (layerClient != null || waitMillis <= 0) {
                dismissLayerProgressDialog();
                // Only the timeout case reaches this point with a null client; the OK button pops
                // the back stack and leaves this screen.
                if (layerClient == null){
                    // Layer is not initialized after 30 seconds
                    if (getActivity() != null){
                        // Guarded by getActivity(), so a detached fragment shows no dialog.
                        new AlertDialog.Builder(getContext())
                                .setMessage(R.string.network_error)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFragmentManager().popBackStack();
                                    }
                                })
                                .create()
                                .show();
                    }
                } else {
                    initConversationsList();
                }

            } else {
                // Created on the first retry only; later retries reuse it until it is dismissed on
                // success, on timeout, or in onDestroyView.
                if (layerProgressDialog == null) {
                    layerProgressDialog = ProgressDialog.show(getContext(), null, getString(R.string.loading));
                }
                // The Handler binds to the calling thread's looper, so each retry runs on the same
                // thread as onCreateView.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        waitForLayer(waitMillis - 500);
                    }
                }, 500);
            }
        }
    }

    /**
     * Marks the list as initialised before init(), so onDestroyView destroys it even if later
     * steps fail.
     */
    void initConversationsList() {
        conversationsListInitialized = true;
        conversationsList.init(layerClient, participantProvider);
        conversationsList.setClickListener(new AtlasConversationsList.ConversationClickListener() {
            @Override
            public void onItemClick(Conversation conversation) {
                ConversationFragment conversationFragment = new ConversationFragment();
                // Builds fresh arguments from the clicked conversation's id, unlike the
                // argument-forwarding path in onCreateView.
                conversationFragment.setArguments(
                        ConversationFragment.forConversation(conversation.getId()));
                getFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, conversationFragment)
                        .addToBackStack(((BaseActivity)getActivity()).getSupportActionBar().getTitle().toString())
                        .commit();
            }
        });

        // When isRunning is set, the list is registered right away, because registerListeners in
        // onResume may have run while layerClient was still null.
        if (isRunning) {
            layerClient.registerEventListener(conversationsList);
        }

    }
    @Override
    public void onResume() {
        super.onResume();
        registerListeners();
    }

    private void registerListeners() {
        // A null client means waitForLayer has not finished, and initConversationsList will
        // register the list later.
        if (layerClient != null) {
            layerClient.registerEventListener(conversationsList);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterListeners();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (conversationsListInitialized){
            conversationsList.destroy();
            conversationsListInitialized = false;
        }
        // Nulling this also stops any waitForLayer retry still queued on the Handler, so its
        // progress dialog is dismissed here.
        conversationsList = null;
        dismissLayerProgressDialog();
    }

    private void dismissLayerProgressDialog() {
        // The isShowing check lets this run repeatedly, for example from both waitForLayer and
        // onDestroyView.
        if (layerProgressDialog != null && layerProgressDialog.isShowing()) {
            layerProgressDialog.dismiss();
        }
    }

    private void unregisterListeners() {
        if (layerClient != null) {
            layerClient.unregisterEventListener(conversationsList);
        }
    }
}
