package com.facebook;

/**
 * Stand-in for the Facebook SDK 3 SessionState: the states a stand-in Session goes through.
 */
public enum SessionState {
    CREATED,
    OPENED,
    CLOSED;

    public boolean isOpened() {
        return this == OPENED;
    }

    public boolean isClosed() {
        return this == CLOSED;
    }
}
