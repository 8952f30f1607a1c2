package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the QQ SDK (com.tencent.tauth), which no registry here serves. The provider's
 * sign-in screen is started for result under REQUEST_LOGIN; its answer carries the response JSON
 * in the extra key_response, or error_code and error_msg. A response with ret 0 becomes the
 * session (open id, token) until logout. The provider's servers can't be had, so API requests
 * answer from that session.
 */
public class Tencent {
    public static final int REQUEST_LOGIN = 11101;
    public static final String ACTION_LOGIN = "com.tencent.open.LOGIN";

    /** The last instance made; sign-in answers go to its session. */
    private static Tencent instance;

    private final String appId;
    private JSONObject session;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        instance = new Tencent(appId);
        return instance;
    }

    public boolean isSessionValid() {
        return session != null;
    }

    public String getOpenId() {
        return session == null ? null : session.optString("openid");
    }

    public String getAccessToken() {
        return session == null ? null : session.optString("access_token");
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        Intent intent = new Intent(ACTION_LOGIN)
                .putExtra("app_id", appId)
                .putExtra("scope", scope)
                .putExtra("qrcode", qrcode);
        activity.startActivityForResult(intent, REQUEST_LOGIN);
        return 0;
    }

    public void logout(Context context) {
        session = null;
    }

    public void requestAsync(String graphPath, Bundle params, String httpMethod, final IRequestListener listener) {
        final JSONObject answer = session;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (answer == null) {
                    listener.onUnknowException(new IllegalStateException("session invalid"));
                } else {
                    listener.onComplete(answer);
                }
            }
        });
    }

    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN) {
            return false;
        }
        if (data != null && data.hasExtra("error_code")) {
            listener.onError(new UiError(data.getIntExtra("error_code", 0), data.getStringExtra("error_msg"), null));
        } else if (resultCode != Activity.RESULT_OK || data == null) {
            listener.onCancel();
        } else {
            try {
                JSONObject response = new JSONObject(String.valueOf(data.getStringExtra("key_response")));
                if (response.optInt("ret", -1) == 0 && instance != null) {
                    instance.session = response;
                }
                listener.onComplete(response);
            } catch (JSONException e) {
                listener.onError(new UiError(-4, e.getMessage(), null));
            }
        }
        return true;
    }
}
