package com.quavavex.quavavex.model;

import android.content.Context;
import android.util.Log;

import com.quavavex.quavavex.QuavavexClient;
import com.quavavex.quavavex.R;
import com.layer.atlas.Atlas;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Names conversation participants from the stored user's contacts, which are loaded from the
 * backend once, when the provider is made.
 */
public class AtlasParticipantProvider implements Atlas.ParticipantProvider {
    private static AtlasParticipantProvider instance;

    private final Context context;
    private Map<String, User> contacts = new HashMap<>();

    /**
     * The context may be null once the provider exists. A different application context (a new
     * application, as between tests) makes a new provider.
     */
    public static AtlasParticipantProvider getInstance(Context context) {
        if (instance == null || (context != null && instance.context != context.getApplicationContext())) {
            instance = new AtlasParticipantProvider(context.getApplicationContext());
        }
        return instance;
    }

    private AtlasParticipantProvider(Context context) {
        this.context = context;
        User user = User.get(context);
        QuavavexClient.getClient().getContacts(user.getUserId(), user.getSessionToken(),
                context.getString(R.string.language_code), new Callback<QuavavexClient.GetContactsData>() {
                    @Override
                    public void success(QuavavexClient.GetContactsData data, Response response) {
                        if (data.contacts != null) {
                            contacts = data.contacts;
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Quavavex", "Failed to load contacts.");
                    }
                });
    }

    /**
     * The contact with this user id, or null when there is none (or the contacts are not loaded yet).
     */
    public User getUser(String userId) {
        return contacts.get(userId);
    }

    /**
     * The contact's username; the stored user's own for itself; otherwise the user id.
     */
    @Override
    public String getName(String userId) {
        User user = getUser(userId);
        if (user == null) {
            User self = User.get(context);
            if (self != null && userId.equals(self.getUserId())) {
                user = self;
            }
        }
        return user != null ? user.getUsername() : userId;
    }
}
