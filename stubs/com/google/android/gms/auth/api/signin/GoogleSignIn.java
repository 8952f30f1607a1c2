package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

/**
 * Stand-in for Google Sign-In's entry point. The sign-in screen's answer carries the extras id and
 * id_token, or error; the account it signs in stays until signOut.
 */
public final class GoogleSignIn {
    static GoogleSignInAccount account;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null || data.hasExtra("error") || !data.hasExtra("id")) {
            String error = data == null ? null : data.getStringExtra("error");
            return new Task<>(null, new ApiException(error != null ? error : "sign-in cancelled"));
        }
        account = new GoogleSignInAccount(data.getStringExtra("id"), data.getStringExtra("id_token"));
        return new Task<>(account, null);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }
}
