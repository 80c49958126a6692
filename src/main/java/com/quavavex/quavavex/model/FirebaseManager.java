/*
 * Signs the stored user in to Firebase in two asynchronous steps. A Retrofit request sends the
 * user's id and session token to the backend for a custom token, and its success callback passes
 * that token to authWithCustomToken on a new reference to the app's Firebase root. A failure in
 * either step is only logged under the "Quavavex" tag, so callers get no result and cannot tell
 * when or whether sign-in finished.
 */
package com.quavavex.quavavex.model;

import android.util.Log;

import com.firebase.client.AuthData;
import com.firebase.client.Firebase;
import com.firebase.client.FirebaseError;
import com.quavavex.quavavex.QuavavexClient;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Signs the stored user in to Firebase with a token from the backend. Failures are only logged.
 */
public class FirebaseManager {

    private static final String FIREBASE_URL = "https://quavavex.firebaseio.com";

    /**
     * Returns at once; the sign-in happens later, on the callbacks.
     */
    public static void authenticate() {
        User user = User.get();
        QuavavexClient.getClient().getFirebaseAuthToken(user.getUserId(), user.getSessionToken(),
                new Callback<QuavavexClient.GetFirebaseAuthTokenResponse>() {
                    @Override
                    public void success(QuavavexClient.GetFirebaseAuthTokenResponse tokenResponse, Response response) {
                        new Firebase(FIREBASE_URL).authWithCustomToken(tokenResponse.getAuthToken(), new Firebase.AuthResultHandler() {
                            @Override
                            public void onAuthenticated(AuthData authData) {
                                Log.i("Quavavex", "Signed in to Firebase.");
                            }

                            @Override
                            public void onAuthenticationError(FirebaseError error) {
                                Log.e("Quavavex", "Firebase sign-in failed: " + error.getMessage());
                            }
                        });
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Log.e("Quavavex", "Failed to get Firebase auth token.");
                    }
                });
    }
}
