/*
 * Wraps Facebook login and reports its outcome to a shared AuthorizeCallback. Init sets the app
 * id, starts the SDK, creates a callback manager and registers a login callback that tags every
 * result with PID_FACEBOOK. Auth then opens the login flow; the host activity must pass its
 * onActivityResult through this class so the callback manager can deliver the result to that
 * registered callback. Init must run before Auth or onActivityResult, since both use the activity
 * and manager it stores.
 */
package jp.co.welvolio.facebookapi;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;

import jp.co.welvolio.AuthorizeCallback;
import jp.co.welvolio.Constants;

public class FacebookApiHandler {
    private Activity activity;
    private CallbackManagerImpl api;
    private AuthorizeCallback callback;

    /**
     * Static, so the host can route activity results by this Login request code before any
     * instance has been initialized.
     */
    public static int GetRequestCode(){
        return CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode();
    }

    public void Init(final Activity activity, @NonNull final AuthorizeCallback callback, @NonNull String appid){
        // A second Init is a no-op and keeps the first activity and callback, so the login
        // callback is registered only once.
        if (api == null) {
            this.activity = activity;
            this.callback = callback;

            // The app id is set before sdkInitialize so the SDK starts with it.
            FacebookSdk.setApplicationId(appid);
            FacebookSdk.sdkInitialize(activity.getApplicationContext());

            // The manager is kept as the implementation type and is the same object later fed
            // activity results, which is how the registered callback gets reached.
            api = (CallbackManagerImpl) CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(api,
                    new FacebookCallback<LoginResult>() {
                        @Override
                        public void onSuccess(LoginResult loginResult) {
                            AccessToken token = loginResult.getAccessToken();
                            // Every result from this handler is tagged PID_FACEBOOK, so the shared
                            // callback can tell which provider answered.
                            callback.onSuccess(Constants.PID_FACEBOOK, token.getUserId(), token.getToken());
                        }

                        @Override
                        public void onCancel() {
                            // A user cancel counts as a failure, with a fixed message instead of
                            // an exception text.
                            callback.onFail(Constants.PID_FACEBOOK, "facebook:onCancel");
                        }

                        @Override
                        public void onError(FacebookException e) {
                            callback.onFail(Constants.PID_FACEBOOK, e.getMessage());
                        }
                    });
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Throws if Init has not run, because api is still null.
        api.onActivityResult(requestCode, resultCode, data);
    }

    public void Auth(){
        ArrayList<String> permissions = new ArrayList<String>(){{
            add("email");
            add("public_profile");
        }};
        // Returns at once; the outcome arrives later through onActivityResult and the callback
        // registered in Init.
        LoginManager.getInstance().logInWithReadPermissions(activity, permissions);
    }
}
