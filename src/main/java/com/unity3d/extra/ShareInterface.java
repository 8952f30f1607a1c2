package com.unity3d.extra;

import android.app.Activity;

/**
 * Static bridge that keeps the host Activity for sharing.
 */
public class ShareInterface {
    private static Activity activity;

    public static void Init(Activity activity) {
        ShareInterface.activity = activity;
    }

    public static void UnInit() {
        activity = null;
    }
}
