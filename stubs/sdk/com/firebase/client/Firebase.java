package com.firebase.client;

/**
 * Stand-in for the Firebase client's sign-in: a custom token signs this process in as the user
 * the token names (the text before its first '.', or the whole token). The signed-in user is
 * shared by every Firebase reference, as no data is ever read or written.
 */
public class Firebase {

    public interface AuthResultHandler {
        void onAuthenticated(AuthData authData);

        void onAuthenticationError(FirebaseError error);
    }

    private static AuthData auth;

    /**
     * The database address is not used: nothing is read or written.
     */
    public Firebase(String url) {
    }

    /**
     * Signs in with the token; an empty or missing token is refused.
     */
    public void authWithCustomToken(String token, AuthResultHandler handler) {
        if (token == null || token.isEmpty()) {
            handler.onAuthenticationError(new FirebaseError("Invalid custom token."));
            return;
        }
        int dot = token.indexOf('.');
        AuthData authData = new AuthData(dot > 0 ? token.substring(0, dot) : token, token);
        synchronized (Firebase.class) {
            auth = authData;
        }
        handler.onAuthenticated(authData);
    }

    /** The signed-in user, or null. */
    public AuthData getAuth() {
        synchronized (Firebase.class) {
            return auth;
        }
    }
}
