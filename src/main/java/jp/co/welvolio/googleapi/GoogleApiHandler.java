/*
 * Wraps Google Sign-In for a shared AuthorizeCallback. Init builds a client that asks for the
 * email and an ID token for the given server id. Auth launches the sign-in screen with request
 * code AUTH. The host forwards activity results to onActivityResult, which reports the account id
 * and ID token, or the failure, tagged PID_GOOGLE. Init must run before Auth or SignOut, which use
 * the client.
 */
package jp.co.welvolio.googleapi;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

import jp.co.welvolio.AuthorizeCallback;
import jp.co.welvolio.Constants;

public class GoogleApiHandler {
    /**
     * Request code used both to launch sign-in and to recognise its result.
     */
    public static final int AUTH = 9001;
    private Activity activity;
    private GoogleSignInClient api;
    private AuthorizeCallback callback;

    public void Init(final Activity activity, @NonNull final AuthorizeCallback callback, String serverid){
        // Repeated Init calls keep the first client, activity and callback.
        if (api == null) {
            this.activity = activity;
            this.callback = callback;

            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(serverid)
                    .requestEmail()
                    .build();

            api = GoogleSignIn.getClient(activity, gso);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data){
        // Results for any other request code are ignored, so one host can forward every result
        // here.
        if (requestCode == AUTH){
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Failure or cancel throws ApiException and is reported as onFail tagged
                // PID_GOOGLE.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                callback.onSuccess(Constants.PID_GOOGLE, account.getId(), account.getIdToken());
            } catch (ApiException e) {
                callback.onFail(Constants.PID_GOOGLE, e.getMessage());
            }
        }
    }

    public void Auth(){
        // Throws if Init has not run, since api is null until then.
        Intent intent = api.getSignInIntent();
        activity.startActivityForResult(intent, AUTH);
    }

    public void SignOut(){
        api.signOut();
    }
}
