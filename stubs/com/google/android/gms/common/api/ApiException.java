// Stand-in for Google Play services' ApiException: a failure with its status.
package com.google.android.gms.common.api;

public class ApiException extends Exception {
    private final Status status;

    public ApiException(Status status) {
        super(status.code + ": " + status.getStatusMessage());
        this.status = status;
    }

    public int getStatusCode() {
        return status.code;
    }
}
