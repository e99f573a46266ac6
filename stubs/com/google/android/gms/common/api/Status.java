// Stand-in for Google Play services' Status: a status code and its message.
package com.google.android.gms.common.api;

public final class Status {
    final int code;
    private final String message;

    public Status(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public String getStatusMessage() {
        return message;
    }
}
