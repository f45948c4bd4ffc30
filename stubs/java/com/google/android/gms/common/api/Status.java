// Stand-in for Play services' Status (com.google.android.gms.common.api, a sign-in service library): a call's status
// code, zero or below meaning success.
package com.google.android.gms.common.api;

public final class Status {
    private final int statusCode;

    public Status(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public boolean isSuccess() {
        return statusCode <= 0;
    }
}
