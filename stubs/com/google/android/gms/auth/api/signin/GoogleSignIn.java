// Stand-in for Google sign-in's GoogleSignIn and its client: keeps the signed-in account (see GoogleSignInApi for how a run signs in); no Google sign-in service here.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    /** The account signed in through the sign-in screen and not signed out since; null when none. */
    public static GoogleSignInAccount account;

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return account;
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /**
     * Nested here, whereas the library's GoogleSignInClient is a top-level class in this package.
     */
    public static final class GoogleSignInClient {
        /** Succeeds only for an account signed in before and not signed out since. */
        public Task<GoogleSignInAccount> silentSignIn() {
            if (account == null) {
                return Tasks.forException(new ApiException(new Status(4, "SIGN_IN_REQUIRED")));
            }
            return Tasks.forResult(account);
        }

        public Intent getSignInIntent() {
            return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN");
        }

        public Task<Void> signOut() {
            Log.i("GoogleSignIn", "signed out " + (account == null ? null : account.getEmail()));
            account = null;
            return Tasks.forResult(null);
        }
    }
}
