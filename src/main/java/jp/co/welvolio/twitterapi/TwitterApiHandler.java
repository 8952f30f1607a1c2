/*
 * Wraps Twitter login for a shared AuthorizeCallback. Init sets up the Twitter kit with the
 * consumer key and secret and creates an auth client. Auth starts authorization; the host must
 * forward activity results to onActivityResult so the client can finish and call back. On success
 * the OAuth token and token secret, not a user id, are passed as the two onSuccess strings, tagged
 * PID_TWITTER. Init must run before every other method, since they all use the client.
 */
package jp.co.welvolio.twitterapi;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.Twitter;
import com.twitter.sdk.android.core.TwitterAuthConfig;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterConfig;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterAuthClient;

import jp.co.welvolio.AuthorizeCallback;
import jp.co.welvolio.Constants;

public class TwitterApiHandler {
    private Activity activity;
    private TwitterAuthClient api;
    private AuthorizeCallback callback;

    /**
     * Instance method, so it needs Init first; the host compares result codes against this value.
     */
    public int GetRequestCode(){
        return api.getRequestCode();
    }

    public void Init(final Activity activity, @NonNull final AuthorizeCallback callback, @NonNull String key, @NonNull String secret){
        // Repeated Init calls keep the first configuration and client.
        if (api == null) {
            this.activity = activity;
            this.callback = callback;

            TwitterAuthConfig authConfig = new TwitterAuthConfig(key, secret);
            // The kit is set up first with the key pair, so the client created next uses it.
            Twitter.initialize(new TwitterConfig.Builder(activity).twitterAuthConfig(authConfig).build());

            this.api = new TwitterAuthClient();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        api.onActivityResult(requestCode, resultCode, data);
    }

    private void handleTwitterSession(TwitterSession session) {
        TwitterAuthToken token = session.getAuthToken();
        String key = token.token;
        String secret = token.secret;
        // Here the two strings are the token and its secret, unlike the id and token other
        // providers send.
        callback.onSuccess(Constants.PID_TWITTER, key, secret);
    }

    public void Auth(){
        api.authorize(activity, new Callback<TwitterSession>(){
            @Override
            public void success(Result<TwitterSession> result) {
                handleTwitterSession(result.data);
            }

            @Override
            public void failure(TwitterException exception) {
                callback.onFail(Constants.PID_TWITTER, exception.getMessage());
            }
        });
    }
}
