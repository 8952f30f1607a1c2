package com.sina.weibo.sdk.auth;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Weibo SDK's token: uid, access token and refresh token; empty when new.
 */
public class Oauth2AccessToken {
    private final String uid;
    private final String token;
    private final String refreshToken;

    public Oauth2AccessToken() {
        this("", "", "");
    }

    public Oauth2AccessToken(String uid, String token, String refreshToken) {
        this.uid = uid;
        this.token = token;
        this.refreshToken = refreshToken;
    }

    /** The token in a token response's JSON; empty when the text is not JSON. */
    public static Oauth2AccessToken parseAccessToken(String json) {
        try {
            JSONObject response = new JSONObject(json);
            return new Oauth2AccessToken(response.optString("uid"), response.optString("access_token"),
                    response.optString("refresh_token"));
        } catch (JSONException e) {
            return new Oauth2AccessToken();
        }
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}
