// Stand-in for Google sign-in's GoogleSignInResult: the account signed in, if any, and the status.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Status;

public class GoogleSignInResult {
    private final GoogleSignInAccount account;
    private final Status status;

    GoogleSignInResult(GoogleSignInAccount account, Status status) {
        this.account = account;
        this.status = status;
    }

    /**
     * Ignores status here; the library's isSuccess asks the status.
     */
    public boolean isSuccess() {
        return account != null;
    }

    public Status getStatus() {
        return status;
    }
}
