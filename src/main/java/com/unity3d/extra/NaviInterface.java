package com.unity3d.extra;

import android.app.Activity;

/**
 * Static bridge that keeps the host Activity for navigation.
 */
public class NaviInterface {
    private static Activity activity;

    public static void Init(Activity activity) {
        NaviInterface.activity = activity;
    }
}
