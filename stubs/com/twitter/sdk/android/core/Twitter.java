package com.twitter.sdk.android.core;

/**
 * Stand-in for Twitter Kit, which no registry here serves: it keeps the app's TwitterAuthConfig,
 * which must be set with initialize before any client is made.
 */
public class Twitter {
    private static TwitterAuthConfig authConfig;

    public static void initialize(TwitterConfig config) {
        authConfig = config.authConfig;
    }

    public static TwitterAuthConfig getAuthConfig() {
        if (authConfig == null) {
            throw new IllegalStateException("Must initialize Twitter before using getAuthConfig()");
        }
        return authConfig;
    }
}
