// Stand-in for Google sign-in's GoogleSignInApi: reads the sign-in screen's result; no Google sign-in service here.
//
// There is no sign-in screen: a run plays its part by delivering the result of the intent from
// getSignInIntent() to the activity, with request code 9001, as the system would, e.g. in Robolectric
// shadowOf(activity).receiveResult(signInIntent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "player@example.com")).
// A result intent holding an account name ("authAccount") signs that account in: GoogleSignIn
// keeps it until signOut, and silent sign-in succeeds for it. A null intent is a cancel (status 12501),
// an intent without an account name a failure (status 12500); either has the status message held in
// the intent's "statusMessage" extra, or none.
package com.google.android.gms.auth.api.signin;

import android.accounts.AccountManager;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.Status;

/**
 * A class here, whereas the library's GoogleSignInApi is an interface reached through
 * Auth.GoogleSignInApi.
 */
public class GoogleSignInApi {
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
        if (name == null || name.isEmpty()) {
            Log.i("GoogleSignIn", "sign-in screen brought no account");
            return new GoogleSignInResult(null, data == null ? new Status(12501, null)
                    : new Status(12500, data.getStringExtra("statusMessage")));
        }
        GoogleSignIn.account = new GoogleSignInAccount(name);
        Log.i("GoogleSignIn", "signed in " + name);
        return new GoogleSignInResult(GoogleSignIn.account, new Status(0, null));
    }
}
