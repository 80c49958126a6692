package com.firebase.client;

/**
 * Stand-in for the Firebase client's AuthData: who is signed in, and with which token.
 */
public class AuthData {

    private final String uid;
    private final String token;

    AuthData(String uid, String token) {
        this.uid = uid;
        this.token = token;
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }
}
