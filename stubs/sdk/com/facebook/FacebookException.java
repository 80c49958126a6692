package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 FacebookException: the error a sign-in or sharing step reports.
 */
public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}
