package com.firebase.client;

/**
 * Stand-in for the Firebase client's FirebaseError: why a sign-in failed.
 */
public class FirebaseError {

    private final String message;

    FirebaseError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
