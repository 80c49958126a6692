package com.quavavex.quavavex.model;

import android.content.Context;
import android.util.Log;

import com.quavavex.quavavex.QuavavexClient;
import com.layer.sdk.LayerClient;
import com.layer.sdk.listeners.LayerAuthenticationListener;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Holds the process's messaging client, authenticated as the stored user through an identity
 * token from the backend.
 */
public class QuavavexLayerClient {
    private static LayerClient client;
    // the latest caller's application context, which the challenge reads the stored user from
    private static Context appContext;

    /**
     * Authenticates the process's client (made on the first call) as the stored user, and starts
     * loading the contacts that name the participants.
     */
    public static void authenticate(Context context) {
        appContext = context.getApplicationContext();
        AtlasParticipantProvider.getInstance(appContext);
        if (client == null) {
            client = new LayerClient();
            client.registerAuthenticationListener(new LayerAuthenticationListener() {
                @Override
                public void onAuthenticationChallenge(final LayerClient layerClient, String nonce) {
                    User user = User.get(appContext);
                    QuavavexClient.getClient().getLayerIdentityToken(user.getUserId(), user.getSessionToken(), nonce,
                            new Callback<QuavavexClient.GetLayerIdentityTokenResponse>() {
                                @Override
                                public void success(QuavavexClient.GetLayerIdentityTokenResponse tokenResponse, Response response) {
                                    layerClient.answerAuthenticationChallenge(tokenResponse.getIdentityToken());
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    Log.e("Quavavex", "Failed to get the Layer identity token.");
                                }
                            });
                }
            });
        }
        client.authenticate();
    }

    /**
     * Returns the client once it is authenticated, otherwise null.
     */
    public static LayerClient getClient(Context context) {
        return client != null && client.isAuthenticated() ? client : null;
    }
}
