package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.auth.WbConnectErrorMessage;

/**
 * Stand-in for the Weibo SDK's sign-in. The provider's sign-in screen is started for result under
 * REQUEST_CODE; its answer (extras error_code and error_message, or uid, access_token and
 * refresh_token) becomes onFailure, cancel or onSuccess.
 */
public class SsoHandler {
    public static final int REQUEST_CODE = 32973;
    public static final String ACTION_AUTHORIZE = "com.sina.weibo.sdk.action.AUTHORIZE";

    private final Activity activity;
    private WbAuthListener listener;

    public SsoHandler(Activity activity) {
        this.activity = activity;
    }

    public void authorize(WbAuthListener listener) {
        this.listener = listener;
        AuthInfo info = WbSdk.getAuthInfo();
        Intent intent = new Intent(ACTION_AUTHORIZE)
                .putExtra("app_key", info.getAppKey())
                .putExtra("redirect_uri", info.getRedirectUrl())
                .putExtra("scope", info.getScope());
        // This one screen is always started, while the real handler falls back to a web sign-in
        // when the Weibo app is missing.
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || listener == null) {
            return;
        }
        if (data != null && data.hasExtra("error_code")) {
            listener.onFailure(new WbConnectErrorMessage(data.getStringExtra("error_code"), data.getStringExtra("error_message")));
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.cancel();
        } else {
            listener.onSuccess(new Oauth2AccessToken(data.getStringExtra("uid"), data.getStringExtra("access_token"),
                    data.getStringExtra("refresh_token")));
        }
    }
}
