package com.facebook;

import android.content.Context;

/**
 * Stand-in for the Facebook SDK, which no registry here serves: it keeps the app id and whether
 * the SDK was initialised.
 */
public final class FacebookSdk {
    private static String applicationId;
    private static boolean initialized;

    public static void setApplicationId(String applicationId) {
        FacebookSdk.applicationId = applicationId;
    }

    public static String getApplicationId() {
        return applicationId;
    }

    public static void sdkInitialize(Context context) {
        initialized = true;
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
