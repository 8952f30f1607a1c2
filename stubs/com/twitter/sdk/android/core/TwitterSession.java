package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit's signed-in session.
 */
public class TwitterSession {
    private final TwitterAuthToken authToken;

    /**
     * Unlike Twitter Kit's session, this stub keeps no user id or user name.
     */
    public TwitterSession(TwitterAuthToken authToken) {
        this.authToken = authToken;
    }

    public TwitterAuthToken getAuthToken() {
        return authToken;
    }
}
