/*
 * Keeps at most one delayed finish on the main looper: onActivity removes the pending one and
 * posts it again five minutes ahead, and cancel only removes it.
 */
package com.yzq.zxinglibrary.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Finishes the scan screen after some minutes without a scan. onActivity restarts the count.
 */
public final class InactivityTimer {
    private static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish;

    public InactivityTimer(final Activity activity) {
        finish = new Runnable() {
            @Override
            public void run() {
                activity.finish();
            }
        };
        // The count starts at construction, so an unused screen closes without any onActivity
        // call.
        onActivity();
    }

    public void onActivity() {
        cancel();
        handler.postDelayed(finish, INACTIVITY_DELAY_MS);
    }

    public void cancel() {
        handler.removeCallbacks(finish);
    }
}
