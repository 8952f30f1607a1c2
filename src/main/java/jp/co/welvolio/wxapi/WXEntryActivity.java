/*
 * Activity that WeChat opens to deliver results: it forwards its intent to the shared handler and
 * closes itself.
 */
package jp.co.welvolio.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class WXEntryActivity  extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.e("WXEntryActivity", "Process.myPid() = " + android.os.Process.myPid());

        // Exceptions are caught so that finish still runs.
        try {
            WXAPIHandler.getInstance().handleIntent(getIntent());
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // A new intent closes the activity only when handling fails.
        if (!WXAPIHandler.getInstance().handleIntent(intent)) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
