package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the Weibo SDK's token store, in SharedPreferences. The provider's servers can't be
 * had, so refreshToken plays the server: for the installed app's key it issues and stores a new
 * access token for the stored refresh token.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Only uid and the two tokens are kept, while the real keeper also stores the expiry time.
     */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        preferences(context).edit()
                .putString("uid", token.getUid())
                .putString("access_token", token.getToken())
                .putString("refresh_token", token.getRefreshToken())
                .apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        SharedPreferences pref = preferences(context);
        return new Oauth2AccessToken(pref.getString("uid", ""), pref.getString("access_token", ""),
                pref.getString("refresh_token", ""));
    }

    public static void clear(Context context) {
        preferences(context).edit().clear().apply();
    }

    /**
     * The listener is called before this method returns, while the real SDK sends the refresh as a
     * network request and answers later.
     */
    public static void refreshToken(String appKey, Context context, RequestListener listener) {
        Oauth2AccessToken token = readAccessToken(context);
        if (token.getRefreshToken().isEmpty()) {
            listener.onWeiboException(new WeiboException("no refresh token"));
            return;
        }
        if (WbSdk.getAuthInfo() == null || !WbSdk.getAuthInfo().getAppKey().equals(appKey)) {
            listener.onWeiboException(new WeiboException("invalid app key"));
            return;
        }
        token = new Oauth2AccessToken(token.getUid(), UUID.randomUUID().toString(), token.getRefreshToken());
        writeAccessToken(context, token);
        try {
            listener.onComplete(new JSONObject()
                    .put("uid", token.getUid())
                    .put("access_token", token.getToken())
                    .put("refresh_token", token.getRefreshToken())
                    .toString());
        } catch (JSONException e) {
            listener.onWeiboException(new WeiboException(e.getMessage()));
        }
    }
}
